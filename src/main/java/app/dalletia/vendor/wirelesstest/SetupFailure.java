/*
 * Turns a failed setup shell command into an IOException whose message combines the operation's
 * label, a reason sentence and the Android exit code, and also keeps a compact diagnostic string.
 * The reason comes from scanning stdout and stderr together. INSTALL checks install error markers,
 * OWNER checks account and device-owner phrases, and any operation then falls back to permission
 * markers or UNKNOWN. A caller that has since counted the owner accounts can pass that count to
 * withCurrentAccountCount, which replaces an account failure with ACCOUNTS_REMOVED when the count
 * is zero.
 */
package app.dalletia.vendor.wirelesstest;

import java.io.IOException;
import java.util.Locale;

final class SetupFailure extends IOException {
    /**
     * Each constant carries the sentence placed in the exception message, and its name goes into
     * diagnostic.
     */
    private enum Reason {
        STORAGE("The customer phone does not have enough space for this installation."),
        SIGNATURE("The installed DalleTia app has a different signing identity. Contact support before changing the existing installation."),
        DOWNGRADE("A newer DalleTia version is already installed. Contact support for a matching installer."),
        RESTRICTED("Android blocked this installation. Check the customer phone for an approval prompt or an installation restriction."),
        VERIFICATION("Android's package verification rejected this installer. Contact support with this message."),
        ACCOUNTS("Android reports accounts that prevent Strong setup. Remove them only with the customer's permission, then run checks again."),
        ACCOUNTS_REMOVED("The accounts have been removed, but Android's enrollment check still reports them. Restart the customer phone, unlock it, then pair again and resume this order. Protection has not started."),
        ALREADY_MANAGED("Android reports existing device management. Run phone checks again before continuing."),
        PERMISSION("Android denied permission for this step. Contact support with this message."),
        UNKNOWN("Android did not confirm this step. Contact support with this message.");

        final String message;
        Reason(String message) { this.message = message; }
    }

    private final SetupCommand.Operation operation;
    private final int exitCode;
    private final Reason reason;
    /**
     * Example: an INSTALL step with exit 1 and a storage marker gives "step=INSTALL exit=1
     * reason=STORAGE".
     */
    final String diagnostic;

    SetupFailure(SetupCommand.Operation operation, ShellV2.Result result) {
        this(operation, result.code, reason(operation, result));
    }

    /**
     * reason() never returns ACCOUNTS_REMOVED, so this private constructor, reached through
     * withCurrentAccountCount, is its only source.
     */
    private SetupFailure(SetupCommand.Operation operation, int exitCode, Reason reason) {
        super(operation.label + " did not finish. " + reason.message
                + " (" + operation.name() + ", Android exit " + exitCode + ").");
        this.operation = operation;
        this.exitCode = exitCode;
        this.reason = reason;
        diagnostic = "step=" + operation.name() + " exit=" + exitCode
                + " reason=" + reason.name();
    }

    boolean needsAccountRecheck() {
        return operation == SetupCommand.Operation.OWNER && reason == Reason.ACCOUNTS;
    }

    /**
     * Keeps the operation and exit code but swaps the reason; with a count of 1, or for any
     * non-account failure, the same instance comes back.
     */
    SetupFailure withCurrentAccountCount(int ownerAccounts) {
        return needsAccountRecheck() && ownerAccounts == 0
                ? new SetupFailure(operation, exitCode, Reason.ACCOUNTS_REMOVED)
                : this;
    }

    /**
     * Checks run in a fixed order and the first match wins, so an install marker beats a
     * permission phrase in the same output.
     */
    private static Reason reason(SetupCommand.Operation operation, ShellV2.Result result) {
        String text = result.stdout + "\n" + result.stderr;
        // Install markers are matched case-sensitively against the raw text.
        if (operation == SetupCommand.Operation.INSTALL) {
            if (text.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) return Reason.STORAGE;
            if (text.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) return Reason.SIGNATURE;
            if (text.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) return Reason.DOWNGRADE;
            if (text.contains("INSTALL_FAILED_USER_RESTRICTED")) return Reason.RESTRICTED;
            if (text.contains("INSTALL_FAILED_VERIFICATION_FAILURE")) return Reason.VERIFICATION;
        }
        // Locale.ROOT keeps lowercasing independent of the device language, such as Turkish dotted
        // and dotless i.
        String lower = text.toLowerCase(Locale.ROOT);
        if (operation == SetupCommand.Operation.OWNER) {
            if (lower.contains("already some accounts") || lower.contains("there are already accounts"))
                return Reason.ACCOUNTS;
            if (lower.contains("already set as device owner") || lower.contains("already has a device owner"))
                return Reason.ALREADY_MANAGED;
        }
        // This applies to every operation, including INSTALL and OWNER output that matched none of
        // their own markers; "SecurityException" is matched with its exact case.
        if (text.contains("SecurityException") || lower.contains("permission denial")
                || lower.contains("permission denied")) return Reason.PERMISSION;
        return Reason.UNKNOWN;
    }
}
