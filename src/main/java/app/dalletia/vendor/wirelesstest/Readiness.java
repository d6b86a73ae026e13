/*
 * Turns the raw output of the account, device-policy and package-list reads into one readiness
 * result: an account total with service names, a classified owner, and whether the browser package
 * is present in user 0. Parsing throws an IOException when an output lacks the expected shape,
 * rather than guessing a result.
 */
package app.dalletia.vendor.wirelesstest;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Readiness of the customer phone, parsed conservatively from one fresh read per check. */
final class Readiness {
  /**
   * Once SECURE_FOLDER is set, no later line changes it. DALLETIA needs exactly one matching
   * Device owner line.
   */
  enum Owner { NONE, DALLETIA, SECURE_FOLDER, OTHER }

  final int accounts;
  final String accountServices;
  final Owner owner;
  final boolean chrome;

  private Readiness(int accounts, String accountServices, Owner owner, boolean chrome) {
    this.accounts = accounts;
    this.accountServices = accountServices;
    this.owner = owner;
    this.chrome = chrome;
  }

  static Readiness parse(String accountDump, String policy, String packages) throws IOException {
    int total = 0;
    int sections = 0;
    Set<String> services = new LinkedHashSet<>();
    String[] accountLines = accountDump.split("\\r?\\n");
    Pattern header = Pattern.compile("^\\s*Accounts:\\s*([0-9]{1,4})\\s*$");
    for (int i = 0; i < accountLines.length; i++) {
      Matcher section = header.matcher(accountLines[i]);
      if (!section.matches()) continue;
      int count = Integer.parseInt(section.group(1));
      total += count;
      sections++;
      // N has at most four digits, so total cannot overflow before this cap rejects implausible
      // sums.
      if (total > 1_000) throw new IOException("Account check returned an unexpected count.");
      for (int line = i + 1; line <= i + count && line < accountLines.length; line++) {
        Matcher type = Pattern.compile("type=([^}\\s,]+)").matcher(accountLines[line]);
        if (!type.find()) continue;
        // The total comes from the headers. These lines only add service names, which the set
        // keeps in first-seen order without duplicates. Every unknown type maps to one generic
        // name.
        switch (type.group(1)) {
          case "com.google": services.add("Google"); break;
          case "com.osp.app.signin": services.add("Samsung"); break;
          case "com.transsion.phoenix.account.type": services.add("My application (Phoenix)"); break;
          case "com.xiaomi": services.add("Xiaomi"); break;
          default: services.add("Another phone account");
        }
      }
    }
    // Output with no header is treated as unreadable rather than as zero accounts.
    if (sections == 0) throw new IOException("Android’s account readiness could not be read. No readiness result can be confirmed.");
    if (!policy.contains("Current Device Policy Manager state:")) {
      throw new IOException("Android’s management status was not recognized. Ask support to check this phone.");
    }
    Matcher ownerLine = Pattern.compile("(?im)^[ \\t]*(Device|Profile) Owner(?:[ \\t]*\\([^\\r\\n)]*\\))?[ \\t]*:[ \\t]*([^\\r\\n]*)")
        .matcher(policy);
    Owner owner = Owner.NONE;
    int ownerLines = 0;
    while (ownerLine.find()) {
      ownerLines++;
      String value = ownerLine.group(2).trim();
      // When an owner line has an empty value, the first non-blank line after it becomes the
      // value.
      if (value.isEmpty()) {
        for (String next : policy.substring(ownerLine.end()).split("\\r?\\n")) {
          if (!next.trim().isEmpty()) { value = next.trim(); break; }
        }
      }
      // A value like ComponentInfo{p/c} fills groups 1 and 2, and a bare p/c fills groups 3 and 4.
      // Anything else leaves pkg and class empty, which later counts as unsupported.
      Matcher component = Pattern.compile("^(?:admin\\s*=\\s*)?(?:ComponentInfo\\{([^/\\s}]+)/([^\\s}]+)\\}|([^/\\s]+)/([^\\s]+))$")
          .matcher(value);
      String pkg = "";
      String componentClass = "";
      if (component.matches()) {
        pkg = component.group(1) != null ? component.group(1) : component.group(3);
        componentClass = component.group(2) != null ? component.group(2) : component.group(4);
      }
      boolean profile = ownerLine.group(1).equalsIgnoreCase("Profile");
      // A profile owner in the secure-folder package sets SECURE_FOLDER.
      if (profile && pkg.equals("com.samsung.knox.securefolder")) {
        owner = Owner.SECURE_FOLDER;
      } else if (owner != Owner.SECURE_FOLDER) {
        boolean knownPackage = pkg.matches("app\\.dalletia\\.android(?:\\.lab|\\.debug)?");
        boolean knownReceiver = componentClass.equals("app.dalletia.android.DalleTiaAdminReceiver")
            || componentClass.equals(".DalleTiaAdminReceiver");
        boolean supported = knownPackage && knownReceiver;
        // DALLETIA requires the first and only owner line to be a Device owner with a known package
        // and receiver. Any later owner line turns the result into OTHER.
        owner = ownerLines == 1 && !profile && supported ? Owner.DALLETIA : Owner.OTHER;
      }
    }
    boolean chrome = false;
    // Every non-empty line must look like a package line, and an exact browser-package line sets
    // chrome. Empty output therefore means the browser is absent, while unexpected text fails.
    for (String line : packages.split("\\r?\\n")) {
      if (line.equals("package:com.android.chrome")) chrome = true;
      else if (!line.isEmpty() && !line.matches("package:[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")) {
        throw new IOException("Chrome’s installation status could not be read for the main phone profile.");
      }
    }
    return new Readiness(total, String.join(", ", services), owner, chrome);
  }

  /**
   * Maps each owner state to its message for the vendor. The default branch covers OTHER.
   */
  String ownerMessage() {
    switch (owner) {
      case NONE:
        return "No existing management found. Android’s enrollment decision still needs an installation test.";
      case DALLETIA:
        return "DalleTia already manages this phone. Resume its existing session; do not start another installation.";
      case SECURE_FOLDER:
        return "Samsung Secure Folder is configured as a managed profile. Leave it in place for this test; contact DalleTia before preparing this phone for installation.";
      default:
        return "Another app or organization manages this phone. Contact support before installation; do not remove it or reset the phone.";
    }
  }
}
