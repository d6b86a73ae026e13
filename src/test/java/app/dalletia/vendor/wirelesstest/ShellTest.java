/*
 * Tests ShellV2, which gathers shell v2 frames (a one-byte id, a four-byte little-endian length,
 * then the data) into stdout, stderr and an exit code. It also tests WirelessAdb.exchange, which
 * runs one command over an ADB stream. The phone's side is scripted into in-memory streams built
 * with frame and concat.
 */
package app.dalletia.vendor.wirelesstest;

import static app.dalletia.vendor.wirelesstest.AdbPacket.CLSE;
import static app.dalletia.vendor.wirelesstest.AdbPacket.OKAY;
import static app.dalletia.vendor.wirelesstest.AdbPacket.OPEN;
import static app.dalletia.vendor.wirelesstest.AdbPacket.WRTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Shell v2 framing and the ADB stream exchange that carries it. */
public class ShellTest {
  private static final byte[] EMPTY = new byte[0];

  @Test public void reassemblesFramesSplitAnywhere() throws IOException {
    // Ids 1, 2 and 3 carry stdout, stderr and the exit code, and "\1" makes the exit code 1.
    byte[] frames = concat(frame(1, "34\n"), frame(2, "warning"), frame(3, "\1"));
    ShellV2 shell = new ShellV2();
    // Three bytes end inside the first frame's length field, so ShellV2 must keep a partial header
    // between the two accept calls.
    shell.accept(Arrays.copyOf(frames, 3));
    shell.accept(Arrays.copyOfRange(frames, 3, frames.length));
    ShellV2.Result result = shell.finish();
    assertEquals("34\n", result.stdout);
    assertEquals("warning", result.stderr);
    // A nonzero exit leaves stdout and stderr readable, but checked throws with the code in its
    // message.
    assertEquals("Android did not finish this check (exit 1).", assertThrows(IOException.class, result::checked).getMessage());
  }

  @Test public void refusesBadFramesAndCutShortResponses() {
    // Each of these must throw in accept itself: an unknown id 5, an exit frame of two bytes, a
    // length of 0xffffffff, data after the exit frame, and a stderr frame of 64,001 bytes, since
    // each NUL char encodes as one UTF-8 byte.
    assertRefused(frame(5, "x"));
    assertRefused(frame(3, "\0\0"));
    assertRefused(new byte[] {1, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
    assertRefused(concat(frame(3, "\0"), frame(1, "late")));
    assertRefused(frame(2, new String(new char[64_001])));
    // Data that stops before any exit frame is accepted, and only finish throws.
    assertThrows(IOException.class, () -> {
      ShellV2 shell = new ShellV2();
      shell.accept(frame(1, "no exit"));
      shell.finish();
    });
  }

  @Test public void exchangeSkipsStaleClosesAndRefusesAnotherStream() throws IOException {
    WirelessAdb.ClosedStreams closed = new WirelessAdb.ClosedStreams();
    // Remembers the pair 1 and 9 as closed, so the CLSE below from phone stream 9 to local stream
    // 1 is stale and exchange must skip it.
    closed.remember(1, 9);
    ByteArrayOutputStream phone = new ByteArrayOutputStream();
    AdbPacket.write(phone, CLSE, 9, 1, EMPTY);
    // The phone then accepts local stream 2 as its stream 7, sends stdout "34\n" with exit code 0,
    // and closes.
    AdbPacket.write(phone, OKAY, 7, 2, EMPTY);
    AdbPacket.write(phone, WRTE, 7, 2, concat(frame(1, "34\n"), frame(3, "\0")));
    AdbPacket.write(phone, CLSE, 7, 2, EMPTY);
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    assertEquals("34\n", WirelessAdb.exchange(new ByteArrayInputStream(phone.toByteArray()), sent, 2,
        ReadCommand.SDK.shell, null, closed).checked());
    AdbPacket open = AdbPacket.read(new ByteArrayInputStream(sent.toByteArray()));
    assertEquals(OPEN, open.command);
    assertEquals("shell,v2,raw:getprop ro.build.version.sdk\0", new String(open.payload, StandardCharsets.UTF_8));

    phone.reset();
    // Stream 7 is acknowledged, but the WRTE comes from stream 8, so exchange must refuse it.
    AdbPacket.write(phone, OKAY, 7, 3, EMPTY);
    AdbPacket.write(phone, WRTE, 8, 3, frame(3, "\0"));
    assertEquals("Unexpected ADB stream identity.", assertThrows(IOException.class, () -> WirelessAdb.exchange(
        new ByteArrayInputStream(phone.toByteArray()), new ByteArrayOutputStream(), 3, ReadCommand.SDK)).getMessage());

    byte[] damaged = phone.toByteArray();
    // Flipping the low bit of byte 20 must make read throw rather than return an altered packet.
    damaged[20] ^= 1;
    assertThrows(IOException.class, () -> AdbPacket.read(new ByteArrayInputStream(damaged)));
  }

  private static void assertRefused(byte[] data) {
    assertThrows(IOException.class, () -> new ShellV2().accept(data));
  }

  /**
   * Builds one frame: frame(1, "34\n") gives the 8 bytes 01 03 00 00 00 33 34 0A.
   */
  private static byte[] frame(int id, String data) {
    byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(5 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) id).putInt(bytes.length).put(bytes).array();
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (byte[] part : parts) all.writeBytes(part);
    return all.toByteArray();
  }
}
