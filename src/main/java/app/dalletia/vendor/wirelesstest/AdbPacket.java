package app.dalletia.vendor.wirelesstest;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One ADB message: a 24-byte little-endian header (command, arg0, arg1, payload length, payload
 * checksum, magic) and the payload.
 */
final class AdbPacket {
    /** The largest payload that connect() announces in its CNXN. */
    static final int MAX_PAYLOAD = 0x10000;
    /** Commands: the ASCII of each name, read as a little-endian int. */
    static final int CNXN = 0x4e584e43, STLS = 0x534c5453, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;

    final int command;
    final int arg0;
    final int arg1;
    final byte[] payload;

    private AdbPacket(int command, int arg0, int arg1, byte[] payload) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.payload = payload;
    }

    static void write(OutputStream output, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int checksum = 0;
        for (byte b : payload) checksum += b & 0xff;
        ByteBuffer packet = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum)
                .putInt(command ^ 0xffffffff);
        packet.put(payload);
        // Header and payload go out in one write, so a TLS record never splits a header.
        output.write(packet.array());
        output.flush();
    }

    static AdbPacket read(InputStream input) throws IOException {
        // Reads exactly one message and no further, so the TLS upgrade can follow on the same stream.
        DataInputStream data = new DataInputStream(input);
        byte[] header = new byte[24];
        try {
            data.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = fields.getInt(), arg0 = fields.getInt(), arg1 = fields.getInt(), length = fields.getInt();
            fields.getInt();
            // The checksum is not compared: from protocol version 0x01000001 peers may send 0.
            if (fields.getInt() != (command ^ 0xffffffff)) throw new IOException("The phone sent a damaged ADB message.");
            if (length < 0 || length > MAX_PAYLOAD) throw new IOException("The phone sent an ADB message that is too large.");
            byte[] payload = new byte[length];
            data.readFully(payload);
            return new AdbPacket(command, arg0, arg1, payload);
        } catch (EOFException e) {
            throw new EOFException("The phone closed the connection.");
        }
    }
}
