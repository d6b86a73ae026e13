/*
 * Replacement for the adb library's PairingConnectionCtx, which no registry serves and whose
 * SPAKE2 pairing is native code: only the members that the app calls, written for this project.
 * It runs the pairing exchange that the customer-phone stand-in speaks (README): TLS with the
 * session's certificate, "PAIR <code> <device name>", then "OK <guid>" or "FAIL <reason>".
 */
package io.github.beltetia.adb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

public final class PairingConnectionCtx {
    /** How far start() got. */
    public enum Stage { CONNECTING, HANDSHAKE, EXCHANGE, PAIRED }

    private final String host;
    private final int port;
    private final byte[] password;
    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final String deviceName;
    private final Socket socket = new Socket();
    private volatile Stage stage = Stage.CONNECTING;
    private String peerGuid;

    public PairingConnectionCtx(String host, int port, byte[] password, PrivateKey privateKey,
                                X509Certificate certificate, String deviceName) {
        this.host = host;
        this.port = port;
        // A copy, because the caller zeroes its array as soon as this returns.
        this.password = password.clone();
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.deviceName = deviceName;
    }

    public void start() throws IOException {
        socket.connect(new InetSocketAddress(host, port), 10_000);
        socket.setSoTimeout(12_000);
        stage = Stage.HANDSHAKE;
        SSLSocket tls;
        try {
            tls = (SSLSocket) SslUtils.create(privateKey, certificate).getSocketFactory()
                    .createSocket(socket, host, port, true);
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS is not available for pairing.", e);
        }
        tls.startHandshake();
        stage = Stage.EXCHANGE;
        // The code goes out from the private copy, never as a String.
        OutputStream output = tls.getOutputStream();
        output.write("PAIR ".getBytes(StandardCharsets.UTF_8));
        output.write(password);
        output.write((" " + deviceName + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
        String answer = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (answer == null) throw new IOException("The phone closed the pairing connection.");
        if (!answer.startsWith("OK ")) throw new IOException("The phone refused the pairing: " + answer.replaceFirst("^FAIL ?", ""));
        peerGuid = answer.substring(3).trim();
        stage = Stage.PAIRED;
    }

    public String getPeerGuid() { return peerGuid; }

    public Stage getConnectionStage() { return stage; }

    /** Safe from another thread: a start() blocked on the socket fails at once. */
    public void close() {
        try { socket.close(); } catch (IOException ignored) { }
    }

    public void disposeSecrets() { Arrays.fill(password, (byte) 0); }
}
