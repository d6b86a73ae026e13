/*
 * Tests the SetupCommand builders (install, owner, write, open) and checked(), which returns the
 * output of a successful command or throws a SetupFailure. That failure carries a diagnostic of
 * the form "step=… exit=… reason=…". The reason depends on both the step and the output text, and
 * an owner failure caused by accounts can be re-evaluated with a fresh account count.
 */
package app.dalletia.vendor.wirelesstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SetupCommand's checks and SetupFailure's reasons. */
public class SetupCommandTest {
  @Test public void installMustPrintSuccess() throws Exception {
    assertEquals("Success\n", SetupCommand.install(10).checked(new ShellV2.Result(0, "Success\n", "")));
    // Exit code 0 is not enough: output that is not just "Success" still fails, with reason
    // UNKNOWN.
    assertEquals("step=INSTALL exit=0 reason=UNKNOWN", failure(SetupCommand.install(10), 0, "Success, almost").diagnostic);
  }

  @Test public void failuresNameTheirReasonForTheirStep() {
    assertEquals("step=INSTALL exit=1 reason=STORAGE", failure(SetupCommand.install(10), 1, "Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]").diagnostic);
    assertEquals("step=INSTALL exit=1 reason=SIGNATURE", failure(SetupCommand.install(10), 1, "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: x]").diagnostic);
    // The text that means ACCOUNTS for OWNER gives UNKNOWN under INSTALL, so reasons are looked up
    // per step.
    assertEquals("step=INSTALL exit=1 reason=UNKNOWN", failure(SetupCommand.install(10), 1, "there are already some accounts").diagnostic);
    assertEquals("step=OWNER exit=255 reason=ACCOUNTS", failure(SetupCommand.owner("app.dalletia.android"), 255,
        "java.lang.SecurityException: Not allowed ... there are already some accounts on the device").diagnostic);
    assertEquals("step=OWNER exit=255 reason=ALREADY_MANAGED", failure(SetupCommand.owner("app.dalletia.android"), 255,
        "this device already has a device owner.").diagnostic);
    assertEquals("step=TRANSFER exit=1 reason=PERMISSION", failure(SetupCommand.write("app.dalletia.android"), 1,
        "Permission Denial: writing provider").diagnostic);
  }

  @Test public void onlyAnOwnerAccountFailureIsRecheckedAndZeroAccountsMeansRemoved() {
    SetupFailure accounts = failure(SetupCommand.owner("app.dalletia.android.lab"), 255, "there are already accounts");
    assertTrue(accounts.needsAccountRecheck());
    // A count above zero keeps the same failure object. Only zero turns it into a new
    // ACCOUNTS_REMOVED failure, which no longer asks for a recheck.
    assertSame(accounts, accounts.withCurrentAccountCount(1));
    SetupFailure removed = accounts.withCurrentAccountCount(0);
    assertEquals("step=OWNER exit=255 reason=ACCOUNTS_REMOVED", removed.diagnostic);
    assertTrue(removed.getMessage().startsWith("Preparing Strong protection did not finish. The accounts have been removed"));
    assertFalse(removed.needsAccountRecheck());
    assertFalse(failure(SetupCommand.install(10), 1, "Failure").needsAccountRecheck());
  }

  @Test public void commandsNameOnlyTheDalleTiaPackagesAndABoundedSize() {
    // Owner and open accept only the app's own package names, so a different package or a name
    // with a shell separator throws before any command is built.
    assertThrows(IllegalArgumentException.class, () -> SetupCommand.owner("com.example.mdm"));
    assertThrows(IllegalArgumentException.class, () -> SetupCommand.open("app.dalletia.android;reboot"));
    // The install size must lie within a bound: 0 and 150,000,001 bytes both throw.
    assertThrows(IllegalArgumentException.class, () -> SetupCommand.install(0));
    assertThrows(IllegalArgumentException.class, () -> SetupCommand.install(150_000_001));
  }

  private static SetupFailure failure(SetupCommand command, int exit, String output) {
    // Runs checked() on a made-up result with an empty error stream and returns the SetupFailure
    // it must throw.
    return assertThrows(SetupFailure.class, () -> command.checked(new ShellV2.Result(exit, output, "")));
  }
}
