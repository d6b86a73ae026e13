/*
 * Runs an ADB client over Wireless debugging. connect() sends a plaintext CNXN, requires an STLS
 * reply, upgrades the same socket to TLS, then requires an encrypted CNXN whose banner lists
 * shell_v2, advancing stage as it goes. read() and setup() each open one shell v2 stream on the
 * shared streams and drive exchange(), which pumps optional stdin, feeds output into ShellV2 and
 * finishes on CLSE. close() may run on another thread; the volatile closed flag and tls field let
 * connect() notice cancellation.
 */
package app.dalletia.vendor.wirelesstest;

import io.github.beltetia.adb.TlsCleanup;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class WirelessAdb implements Closeable {
    private static final byte[] EMPTY = new byte[0];

    private final Socket socket = new Socket();
    private final AtomicBoolean tlsCleanupScheduled = new AtomicBoolean();
    private volatile boolean closed;
    private volatile SSLSocket tls;
    private InputStream input;
    private OutputStream output;
    /**
     * Local stream ids start at 1 and grow by one per command, so ids are not reused within one
     * connection.
     */
    private int nextStream = 1;
    private final ClosedStreams closedStreams = new ClosedStreams();
    private volatile Stage stage = Stage.OPENING;

    Stage stage() { return stage; }

    void connect(Endpoint endpoint, SSLContext context) throws IOException {
        if (closed) throw new IOException("Connection cancelled");
        socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), 10_000);
        // The 12-second read timeout bounds each blocking packet read during the handshake.
        stage = Stage.UPGRADING; socket.setSoTimeout(12_000); socket.setTcpNoDelay(true);
        input = socket.getInputStream(); output = socket.getOutputStream();
        // Protocol version 0x01000001
        AdbPacket.write(output, AdbPacket.CNXN, 0x01000001, AdbPacket.MAX_PAYLOAD,
                bytes("host::features=shell_v2\0"));
        AdbPacket system = AdbPacket.read(input);
        // The phone must ask for a TLS upgrade (STLS)
        if (system.command != AdbPacket.STLS)
            throw new IOException("This is not the encrypted Wireless debugging connection port.");
        AdbPacket.write(output, AdbPacket.STLS, 0x01000000, 0, EMPTY);
        stage = Stage.TLS;
        SSLSocket encrypted = (SSLSocket) context.getSocketFactory()
                .createSocket(socket, endpoint.host, endpoint.port, true);
        tls = encrypted;
        // close() may have run before tls was assigned and so not seen this socket; closing it
        // here keeps it from being left open.
        if (closed) {
            encrypted.close();
            throw new IOException("Connection cancelled");
        }
        encrypted.setSoTimeout(12_000);
        encrypted.startHandshake();
        stage = Stage.HELLO;
        // From here every packet goes through TLS, and the plaintext streams must not be used
        // again.
        input = encrypted.getInputStream(); output = encrypted.getOutputStream();
        AdbPacket encryptedConnect = AdbPacket.read(input);
        // arg1 must be at least 4096 so a stdin frame (5-byte header plus a 4091-byte chunk) fits
        // in one packet.
        if (encryptedConnect.command != AdbPacket.CNXN
                || encryptedConnect.arg0 < 0x01000001 || encryptedConnect.arg1 < 4096)
            throw new IOException("The phone did not establish a supported ADB connection.");
        String banner = new String(encryptedConnect.payload, StandardCharsets.UTF_8).replace('\0', ';');
        // For a banner such as "device::x=y;features=cmd,shell_v2", the part holding "features="
        // is cut after it and split on commas, which finds "shell_v2".
        boolean shellV2 = Arrays.stream(banner.split(";")).anyMatch(part -> part.contains("features=")
                && Arrays.asList(part.substring(part.indexOf("features=") + 9).split(",")).contains("shell_v2"));
        if (!shellV2) throw new IOException("This phone does not advertise the required shell response protocol.");
        stage = Stage.READY;
    }

    ShellV2.Result read(ReadCommand command) throws IOException {
        if (closed || tls == null) throw new IOException("The phone is disconnected.");
        int local = nextStream++;
        return exchange(input, output, local, command.shell, null, closedStreams);
    }

    static ShellV2.Result exchange(InputStream input, OutputStream output, int local,
                                   ReadCommand command) throws IOException {
        return exchange(input, output, local, command.shell, null, new ClosedStreams());
    }

    ShellV2.Result setup(SetupCommand command, InputStream standardInput) throws IOException {
        if (closed || tls == null) throw new IOException("The phone is disconnected.");
        // setup() gets a 60-second read timeout, and the normal 12 seconds are restored afterwards
        // unless the connection was closed meanwhile.
        tls.setSoTimeout(60_000);
        try {
            return exchange(input, output, nextStream++, command.shell, standardInput, closedStreams);
        } finally {
            if (!closed) tls.setSoTimeout(12_000);
        }
    }

    static ShellV2.Result exchange(InputStream input, OutputStream output, int local,
                                   SetupCommand command, InputStream standardInput) throws IOException {
        return exchange(input, output, local, command.shell, standardInput, new ClosedStreams());
    }

    static ShellV2.Result exchange(InputStream input, OutputStream output, int local, String shell,
                                   InputStream standardInput, ClosedStreams closedStreams) throws IOException {
        AdbPacket.write(output, AdbPacket.OPEN, local, 0,
                bytes("shell,v2,raw:" + shell + "\0"));
        AdbPacket opened = readCurrent(input, closedStreams);
        // The OKAY must echo our local id in arg1 and carry a nonzero remote id in arg0.
        if (opened.command != AdbPacket.OKAY || opened.arg1 != local || opened.arg0 == 0)
            throw new IOException("The phone did not open its readiness check.");
        int remote = opened.arg0;
        ShellV2 protocol = new ShellV2();
        boolean inputClosed = false;
        boolean awaitingWriteOkay = false;
        // The overall limit is 25 seconds without stdin and 180 seconds with it.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(standardInput == null ? 25L : 180L);
        while (true) {
            // Only one stdin frame is in flight at a time: the next chunk is read only after the
            // phone's OKAY for the previous WRTE, and nothing more is sent after the close-stdin
            // frame.
            if (!awaitingWriteOkay && !inputClosed && standardInput != null) {
                byte[] chunk = new byte[4091];
                int read = standardInput.read(chunk);
                inputClosed = read < 0;
                // Shell v2 frame: 1-byte id (0 stdin, 4 close stdin), 4-byte little-endian length, data
                ByteBuffer message = ByteBuffer.allocate(5 + Math.max(0, read)).order(ByteOrder.LITTLE_ENDIAN);
                message.put((byte) (inputClosed ? 4 : 0))
                        .putInt(Math.max(0, read));
                if (read > 0) message.put(chunk, 0, read);
                AdbPacket.write(output, AdbPacket.WRTE, local, remote, message.array());
                // The sent bytes are overwritten with zeros so stdin data does not stay in these
                // arrays.
                Arrays.fill(chunk, (byte) 0); Arrays.fill(message.array(), (byte) 0);
                awaitingWriteOkay = true;
            }
            // The deadline is checked only between packets, so a single blocked read is bounded by
            // the socket timeout instead.
            if (System.nanoTime() > deadline) throw new IOException("The phone check timed out.");
            AdbPacket packet = readCurrent(input, closedStreams);
            // Every packet must belong to this stream; a packet for any other pair ends the
            // exchange.
            if (packet.arg0 != remote || packet.arg1 != local)
                throw new IOException("Unexpected ADB stream identity.");
            if (packet.command == AdbPacket.WRTE) {
                protocol.accept(packet.payload);
                // Each WRTE from the phone is acknowledged so it can send the next one.
                AdbPacket.write(output, AdbPacket.OKAY, local, remote, EMPTY);
            } else if (packet.command == AdbPacket.OKAY && awaitingWriteOkay) {
                awaitingWriteOkay = false;
            } else if (packet.command == AdbPacket.CLSE) {
                ShellV2.Result result = protocol.finish();
                AdbPacket.write(output, AdbPacket.CLSE, local, remote, EMPTY);
                // The pair is remembered because the phone may echo this close later, and
                // readCurrent must skip that echo on the next exchange.
                closedStreams.remember(local, remote);
                return result;
            } else {
                throw new IOException("Unexpected ADB response.");
            }
        }
    }

    private static AdbPacket readCurrent(InputStream input, ClosedStreams closedStreams) throws IOException {
        // Up to 32 stale close acknowledgements are skipped before giving up.
        for (int i = 0; i < 32; ++i) {
            AdbPacket packet = AdbPacket.read(input);
            if (!closedStreams.isAcknowledgement(packet)) return packet;
        }
        throw new IOException("The phone sent too many repeated close acknowledgements.");
    }

    private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    @Override
    public void close() {
        closed = true;
        try { socket.close(); } catch (IOException ignored) { }
        SSLSocket current = tls;
        // compareAndSet queues the TLS socket for closing at most once, even if close() is called
        // repeatedly.
        if (current != null && tlsCleanupScheduled.compareAndSet(false, true))
            TlsCleanup.close(current);
    }

    static final class ClosedStreams {
        private final LinkedHashMap<Integer, Integer> streams = new LinkedHashMap<>();

        void remember(int local, int remote) {
            streams.put(local, remote);
            // Insertion order makes the first key the oldest, so only the 16 most recent closed
            // streams are kept.
            if (streams.size() > 16) streams.remove(streams.keySet().iterator().next());
        }

        // A repeated CLSE for a stream that was already closed
        boolean isAcknowledgement(AdbPacket packet) {
            // The phone's packets carry our local id in arg1 and its own remote id in arg0, which
            // is matched against the stored pair.
            Integer remote = streams.get(packet.arg1);
            return packet.command == AdbPacket.CLSE && packet.payload.length == 0
                    && remote != null && remote == packet.arg0;
        }
    }

    enum Stage { OPENING, UPGRADING, TLS, HELLO, READY }
}
