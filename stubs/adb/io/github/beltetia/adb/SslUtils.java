/*
 * Replacement for the adb library's SslUtils, which no registry serves: only the member that the
 * app calls, written for this project. See README.
 */
package io.github.beltetia.adb;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class SslUtils {
    private SslUtils() { }

    /**
     * TLS 1.3 that presents the given key and certificate and, as adb does, accepts the peer's
     * self-signed certificate: pairing, not a certificate authority, decides who is trusted.
     */
    public static SSLContext create(PrivateKey privateKey, X509Certificate certificate)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = "adb".toCharArray();
        store.load(null, null);
        store.setKeyEntry("adb", privateKey, password, new Certificate[] {certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(keys.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return context;
    }
}
