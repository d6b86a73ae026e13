/*
 * Builds each setup shell command from fixed text plus values checked here: the package must be
 * one of two allowed names, and the install size must lie within a range. checked() decides
 * whether a command's result counts as success.
 */
package app.dalletia.vendor.wirelesstest;

import java.io.IOException;

/** Constructs only the fixed, verified commands this guided installer is allowed to request. */
final class SetupCommand {
  enum Operation {
    INSTALL("Installing DalleTia"),
    PACKAGES("Checking the installed app"),
    OWNER("Preparing Strong protection"),
    TRANSFER("Transferring activation details"),
    RECEIPT("Confirming activation details"),
    REVIEW("Opening the customer's review screen");

    final String label;
    Operation(String label) { this.label = label; }
  }

  final Operation operation;
  final String shell;

  private SetupCommand(Operation operation, String shell) {
    this.operation = operation;
    this.shell = shell;
  }

  String checked(ShellV2.Result result) throws IOException {
    // Any nonzero exit fails. An install also fails unless its trimmed output is exactly
    // "Success", so an exit of 0 with other text still throws.
    if (result.code != 0 || operation == Operation.INSTALL && !result.stdout.trim().equals("Success")) {
      throw new SetupFailure(operation, result);
    }
    return result.stdout;
  }

  static String pkg(String pkg) {
    // Every builder that takes a package runs this check before the name enters a command. Any
    // other name throws IllegalArgumentException.
    if (!pkg.equals("app.dalletia.android") && !pkg.equals("app.dalletia.android.lab")) {
      throw new IllegalArgumentException("Unexpected DalleTia package.");
    }
    return pkg;
  }

  static SetupCommand install(long size) {
    // Accepts 1 to 150,000,000 bytes. -S gives pm the byte count of the APK streamed on stdin.
    if (size < 1 || size > 150_000_000) throw new IllegalArgumentException("Invalid installer size.");
    return new SetupCommand(Operation.INSTALL, "pm install -r -S " + size);
  }

  static SetupCommand packages(String pkg) {
    return new SetupCommand(Operation.PACKAGES, "pm list packages --user 0 " + pkg(pkg));
  }

  static SetupCommand owner(String pkg) {
    return new SetupCommand(Operation.OWNER, "dpm set-device-owner --user 0 " + pkg(pkg) + "/app.dalletia.android.DalleTiaAdminReceiver");
  }

  static SetupCommand write(String pkg) {
    // write and status use the same content URI, so status reads back the entry that write
    // targets.
    return new SetupCommand(Operation.TRANSFER, "content write --user 0 --uri content://" + pkg(pkg) + ".vendor-activation/pending");
  }

  static SetupCommand status(String pkg) {
    return new SetupCommand(Operation.RECEIPT, "content query --user 0 --uri content://" + pkg(pkg) + ".vendor-activation/pending");
  }

  static SetupCommand open(String pkg) {
    return new SetupCommand(Operation.REVIEW, "am start --user 0 -f 0x24000000 -n " + pkg(pkg)
        + "/app.dalletia.android.MainActivity --ez vendor_phone_setup true");
  }
}
