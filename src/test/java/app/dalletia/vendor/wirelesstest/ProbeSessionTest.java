/*
 * Checks what a ProbeSession refuses before it touches the customer phone: connecting without a
 * pairing or to another address, phones below Android 11, a GUID that does not match the paired
 * phone, and an owner that is not the ordered package. PhoneIdentity and Endpoint are exercised
 * directly as well. JUnit builds a new instance for each test, so each test gets its own session,
 * and phone stays null in tests that need none.
 */
package app.dalletia.vendor.wirelesstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a session refuses before it touches the customer phone. */
@RunWith(RobolectricTestRunner.class)
public class ProbeSessionTest {
  private final ProbeSession session = new ProbeSession();
  private final ProbeSession.Progress progress = line -> { };
  private CustomerPhone phone;

  @After public void stop() throws IOException {
    session.close();
    if (phone != null) phone.close();
  }

  @Test public void connectNeedsAPairingOnTheSameHost() throws Exception {
    phone = new CustomerPhone();
    assertEquals("Pair the customer phone first.", assertThrows(IOException.class, () -> connect()).getMessage());
    pair();
    assertTrue(assertThrows(IOException.class, () -> session.connect(Endpoint.parse("127.0.0.2:"
        + phone.connection.getLocalPort()), progress)).getMessage().contains("different phone"));
    // Only an IPv4 address is accepted, so a host name fails at parsing, before any connection is
    // tried.
    assertThrows(IOException.class, () -> Endpoint.parse("phone.local:5555"));
  }

  @Test public void connectRefusesAndDropsAPhoneBelowAndroid11() throws Exception {
    phone = new CustomerPhone("--sdk", "29");
    pair();
    // The refusal is a ConnectionFailure, and the session must not stay connected to that phone,
    // which the next line checks through inspect().
    assertTrue(assertThrows(ConnectionFailure.class, () -> connect()).getMessage().endsWith("requires Android 11 or newer on the customer phone."));
    assertEquals("Connect and confirm the customer phone first.", assertThrows(IOException.class, () -> session.inspect(progress)).getMessage());
  }

  @Test public void identityNeedsThePairedGuidOfThisSerial() throws Exception {
    // Passes, because the GUID equals the paired one and contains the serial, as adb-R58N-suffix.
    // The next two cases change only the suffix, and then only the serial.
    PhoneIdentity.verify("adb-R58N-a1B2c3", command -> new ShellV2.Result(0, command == ReadCommand.GUID ? "adb-R58N-a1B2c3\n" : "R58N\n", ""));
    assertThrows(IOException.class, () -> PhoneIdentity.verify("adb-R58N-a1B2c3",
        command -> new ShellV2.Result(0, command == ReadCommand.GUID ? "adb-R58N-ffffff\n" : "R58N\n", "")));
    assertThrows(IOException.class, () -> PhoneIdentity.verify("adb-R58N-a1B2c3",
        command -> new ShellV2.Result(0, command == ReadCommand.GUID ? "adb-R58N-a1B2c3\n" : "R59X\n", "")));
  }

  @Test public void installRefusesADalleTiaOwnerThatIsNotTheOrderedPackage() throws Exception {
    // The phone reports the .lab package as both installed and device owner, while the order names
    // the plain package.
    phone = new CustomerPhone("--package", "app.dalletia.android.lab",
        "--device-owner", "app.dalletia.android.lab/app.dalletia.android.DalleTiaAdminReceiver");
    pair();
    connect();
    InstallOrder order = new InstallOrder(new JSONObject().put("reference", "A-100").put("package", "app.dalletia.android")
        .put("size", 10).put("sha256", "00").put("download", "/api/v1/vendor-companion/orders/A-100/installer"));
    // A VendorService with no token works here because the refusal happens before any call to the
    // service.
    assertTrue(assertThrows(IOException.class, () -> session.install(RuntimeEnvironment.getApplication(),
        new VendorService(), order, progress)).getMessage().startsWith("The selected DalleTia app does not manage this phone."));
  }

  private void pair() throws Exception {
    session.pair(Endpoint.parse("127.0.0.1:" + phone.pairing.getLocalPort()), phone.code);
  }

  private void connect() throws Exception {
    session.connect(Endpoint.parse("127.0.0.1:" + phone.connection.getLocalPort()), progress);
  }
}
