/*
 * Closes SSL sockets on one background daemon thread, so callers return without waiting for the
 * TLS close; closes run one at a time in submission order, and the thread does not keep the JVM
 * alive.
 */
package io.github.beltetia.adb;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public final class TlsCleanup {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DalleTia-TLS-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    private TlsCleanup() { }

    public static void close(SSLSocket socket) {
        WORKER.execute(() -> {
            try { socket.close(); } catch (IOException ignored) { }
        });
    }
}
