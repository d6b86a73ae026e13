package app.dalletia.vendor.wirelesstest;

import java.io.IOException;
import java.util.regex.Pattern;

/** Proves that a connection reaches the phone that was paired, by its Wireless-debugging GUID. */
final class PhoneIdentity {
  interface Reader { ShellV2.Result read(ReadCommand command) throws IOException; }

  private PhoneIdentity() { }

  static void verify(String guid, Reader reader) throws IOException {
    String current = reader.read(ReadCommand.GUID).checked().trim();
    String serial = reader.read(ReadCommand.SERIAL).checked().trim();
    // Android's form is adb-<serial>-<suffix>, so the GUID also has to name this phone's serial.
    if (serial.isEmpty() || !current.equals(guid)
        || !current.matches("adb-" + Pattern.quote(serial) + "-[A-Za-z0-9]+")) {
      throw new IOException("This is not the phone that was paired. End this session and pair the customer phone again.");
    }
  }
}
