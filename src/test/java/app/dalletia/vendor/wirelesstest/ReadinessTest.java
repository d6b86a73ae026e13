/*
 * Feeds Readiness.parse its three inputs: the account dump, the device-policy dump and the package
 * list. It checks the count and account services it derives, the owner kind and whether Chrome is
 * present, and that unreadable text throws IOException. The four constants are the smallest valid
 * piece of each input, so each test changes only the piece it is about.
 */
package app.dalletia.vendor.wirelesstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ReadinessTest {
  private static final String ACCOUNTS = "  Accounts: 0\n";
  private static final String POLICY = "Current Device Policy Manager state:\n";
  private static final String CHROME = "package:com.android.chrome\n";
  private static final String RECEIVER = "/app.dalletia.android.DalleTiaAdminReceiver}\n";

  /**
   * User 0 lists 2 accounts and User 10 says 1, so the total is 2 + 1 = 3. The com.xiaomi line
   * past User 10's count of 1 gets no name, and the two unknown types that are counted share one
   * "Another phone account" entry.
   */
  @Test public void sumsAccountSectionsAndNamesOnlyTheirOwnLines() throws IOException {
    Readiness ready = Readiness.parse("User 0:\n  Accounts: 2\n    Account {name=a@gmail.com, type=com.google}\n"
        + "    Account {name=b, type=com.example}\nUser 10:\n  Accounts: 1\n    Account {name=c, type=com.osp.app.signin}\n"
        + "    Account {name=d, type=com.xiaomi}\n", POLICY, CHROME);
    assertEquals(3, ready.accounts);
    assertEquals("Google, Another phone account, Samsung", ready.accountServices);
  }

  /**
   * Owner kinds in order: none; the ordered package, or its .lab variant, as device owner; another
   * package; a profile owner even of the same package; two device owners at once; a secure-folder
   * profile beside the right owner.
   */
  @Test public void recognisesEachKindOfOwner() throws IOException {
    assertEquals(Readiness.Owner.NONE, owner(""));
    assertEquals(Readiness.Owner.DALLETIA, owner("  Device Owner: \n    admin=ComponentInfo{app.dalletia.android" + RECEIVER));
    assertEquals(Readiness.Owner.DALLETIA, owner("Device Owner (User 0): app.dalletia.android.lab/.DalleTiaAdminReceiver\n"));
    assertEquals(Readiness.Owner.OTHER, owner("  Device Owner: admin=ComponentInfo{com.example.mdm" + RECEIVER));
    assertEquals(Readiness.Owner.OTHER, owner("  Profile Owner (User 10): ComponentInfo{app.dalletia.android" + RECEIVER));
    assertEquals(Readiness.Owner.OTHER, owner("Device Owner: ComponentInfo{app.dalletia.android" + RECEIVER
        + "Device Owner: ComponentInfo{app.dalletia.android.lab" + RECEIVER));
    assertEquals(Readiness.Owner.SECURE_FOLDER, owner("Device Owner: ComponentInfo{app.dalletia.android" + RECEIVER
        + "Profile Owner (User 150): \n  admin=ComponentInfo{com.samsung.knox.securefolder/.Admin}\n"));
  }

  /**
   * Only exact package lines count, so the .beta line alone gives false, and an error instead of a
   * list throws.
   */
  @Test public void readsChromeOnlyFromExactPackageLines() throws IOException {
    assertTrue(Readiness.parse(ACCOUNTS, POLICY, "package:com.android.chrome.beta\n" + CHROME).chrome);
    assertFalse(Readiness.parse(ACCOUNTS, POLICY, "package:com.android.chrome.beta\n").chrome);
    assertThrows(IOException.class, () -> Readiness.parse(ACCOUNTS, POLICY, "Error: unknown user 0\n"));
  }

  /**
   * A count that is not a number, an account section that cannot be read, and a missing
   * device-policy service are each refused instead of guessed.
   */
  @Test public void refusesUnreadableOutput() {
    assertThrows(IOException.class, () -> Readiness.parse("Accounts: none\n", POLICY, CHROME));
    assertThrows(IOException.class, () -> Readiness.parse("Accounts: 999\nAccounts: 2\n", POLICY, CHROME));
    assertThrows(IOException.class, () -> Readiness.parse(ACCOUNTS, "Can't find service: device_policy\n", CHROME));
  }

  private static Readiness.Owner owner(String lines) throws IOException {
    return Readiness.parse(ACCOUNTS, POLICY + lines, CHROME).owner;
  }
}
