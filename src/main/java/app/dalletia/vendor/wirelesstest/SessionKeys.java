package app.dalletia.vendor.wirelesstest;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The RSA key pair and self-signed certificate that one session pairs and connects with. */
final class SessionKeys {
  final KeyPair pair;
  final X509Certificate certificate;

  private SessionKeys(KeyPair pair, X509Certificate certificate) {
    this.pair = pair;
    this.certificate = certificate;
  }

  static SessionKeys create() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=DalleTia-Vendor");
    long now = System.currentTimeMillis();
    // Backdated a day so a phone whose clock runs behind still accepts it. The keys live for one
    // session only.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
        new BigInteger(64, new SecureRandom()), new Date(now - 86_400_000L), new Date(now + 86_400_000L),
        name, pair.getPublic());
    X509Certificate certificate = new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    return new SessionKeys(pair, certificate);
  }
}
