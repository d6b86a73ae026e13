/*
 * Runs one guided session with a customer phone over wireless ADB. pair() creates fresh session
 * keys and records the peer GUID and host, connect() opens an operation connection authenticated
 * with those keys and confirms it reaches the same phone, inspect() reads readiness, and install()
 * drives the setup commands. Calls must follow that order, because each step refuses to run
 * without the state that earlier steps leave in keys, guid, pairedHost and adb. Fields read across
 * threads are volatile. Once close() sets closed, the repeated checkOpen() calls stop a running
 * step at its next check.
 */
package app.dalletia.vendor.wirelesstest;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.github.beltetia.adb.PairingConnectionCtx;
import io.github.beltetia.adb.SslUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Coordinates the repeated authenticated operations for one short-lived guided session. */
final class ProbeSession implements Closeable {
  /**
   * Receives a short status line before each slow step. setup() passes a no-op instance during its
   * account recheck.
   */
  interface Progress { void step(String message); }

  /**
   * Result of connect(). manufacturer and model have passed label(), so each is non-empty and at
   * most 100 characters.
   */
  static final class Phone {
    final String manufacturer;
    final String model;
    final int sdk;
    Phone(String manufacturer, String model, int sdk) {
      this.manufacturer = manufacturer;
      this.model = model;
      this.sdk = sdk;
    }
  }

  /**
   * Peer GUID from a successful pair(). connect() and install() check the phone against it through
   * PhoneIdentity.verify.
   */
  private String guid;
  /**
   * Host used for pairing. connect() compares it with an exact string match, so a different
   * spelling of the same address also fails.
   */
  private String pairedHost;
  private volatile SessionKeys keys;
  private volatile WirelessAdb adb;
  /**
   * Set only while a pairing handshake runs, so close() can abort it. pair() clears it in its
   * finally block.
   */
  private volatile PairingConnectionCtx pairing;
  private volatile boolean closed;

  /** Pairs with the phone using fresh session keys and remembers its GUID and host. */
  void pair(Endpoint endpoint, String code) throws Exception {
    checkOpen();
    SessionKeys generated = SessionKeys.create();
    // Checked a second time so that keys stay unchanged if close() ran during key generation.
    checkOpen();
    keys = generated;
    // The pairing code exists as bytes only for the constructor and is zeroed right after, even if
    // the constructor throws.
    byte[] password = code.getBytes(StandardCharsets.UTF_8);
    PairingConnectionCtx pairing;
    try {
      pairing = new PairingConnectionCtx(endpoint.host, endpoint.port, password,
          generated.pair.getPrivate(), generated.certificate, "DalleTia-Vendor");
    } finally {
      Arrays.fill(password, (byte) 0);
    }
    // Published before start() so that a concurrent close() can close the handshake while it is in
    // progress.
    this.pairing = pairing;
    try {
      checkOpen();
      pairing.start();
      checkOpen();
      // guid and pairedHost change only after start() returns. On failure they keep their previous
      // values.
      guid = pairing.getPeerGuid();
      pairedHost = endpoint.host;
    } catch (IOException e) {
      // The failure records the stage the handshake reached, read before the finally block closes
      // the context.
      throw new PairingFailure(pairing.getConnectionStage(), e);
    } finally {
      // Runs on success and on failure: the handshake is closed, its secrets are disposed, and the
      // field is cleared so close() no longer targets it.
      pairing.close();
      pairing.disposeSecrets();
      this.pairing = null;
    }
  }

  /** Opens a fresh, separately authenticated operation connection and proves it is the paired phone. */
  Phone connect(Endpoint endpoint, Progress progress) throws Exception {
    checkOpen();
    // keys is set even when the handshake fails, so guid is what proves that pairing finished.
    if (keys == null || guid == null) throw new IOException("Pair the customer phone first.");
    if (!endpoint.host.equals(pairedHost)) {
      throw new IOException("This address is for a different phone or Wi-Fi connection. End this session and pair again.");
    }
    WirelessAdb connection = new WirelessAdb();
    // Any earlier operation connection is closed before the new one replaces it, so the session
    // does not keep the previous one.
    WirelessAdb old = adb;
    if (old != null) old.close();
    adb = connection;
    checkOpen();
    try {
      // The operation connection uses the session's pairing key and certificate for TLS.
      connection.connect(endpoint, SslUtils.create(keys.pair.getPrivate(), keys.certificate));
      progress.step("Confirming the paired phone…");
      // Identity is confirmed before any other read, so the details below come only from the
      // paired phone.
      PhoneIdentity.verify(guid, connection::read);
      String manufacturer = label(connection.read(ReadCommand.MANUFACTURER).checked());
      String model = label(connection.read(ReadCommand.MODEL).checked());
      String sdkText = connection.read(ReadCommand.SDK).checked().trim();
      // Accepts two or three digits only. For example "34\n" trims to "34" and passes, while "" or
      // "34.1" is rejected before parseInt could throw.
      if (!sdkText.matches("[0-9]{2,3}")) {
        throw new IOException("The phone’s Android version could not be confirmed.");
      }
      int sdk = Integer.parseInt(sdkText);
      // R, API level 30, is Android 11.
      if (sdk < Build.VERSION_CODES.R) throw new IOException("This connection test requires Android 11 or newer on the customer phone.");
      return new Phone(manufacturer, model, sdk);
    } catch (IOException e) {
      // An unconfirmed connection is not kept, so inspect and install cannot run on it.
      disconnect();
      // The failure carries the stage the connection had reached. disconnect() has already closed
      // it.
      throw new ConnectionFailure(connection.stage(), e);
    }
  }

  /** Reads accounts, device management and Chrome status as separate checks. */
  Readiness inspect(Progress progress) throws IOException {
    checkOpen();
    // adb is read once, so every query below uses the same connection even if the field changes
    // meanwhile.
    WirelessAdb connection = adb;
    if (connection == null) throw new IOException("Connect and confirm the customer phone first.");
    progress.step("Checking accounts…");
    // Each check is a separate read. A failed read aborts inspect() with that check's label
    // prefixed to the message.
    String accounts = query(connection, ReadCommand.ACCOUNTS, "Account check");
    progress.step("Checking device management…");
    String policy = query(connection, ReadCommand.POLICY, "Device-management check");
    progress.step("Checking Chrome in the main phone profile…");
    String chrome = query(connection, ReadCommand.CHROME, "Chrome check");
    // One more check, so that a session closed during the last read returns no result.
    checkOpen();
    return Readiness.parse(accounts, policy, chrome);
  }

  /**
   * Authorizes the exact current customer handoff, verifies and installs the approved APK, makes the
   * requested DalleTia app device owner when needed, transfers a fresh non-recoverable handoff, and only
   * opens the app after the app receipt matches that transfer.
   */
  void install(Context context, VendorService service, InstallOrder order, Progress progress) throws Exception {
    checkOpen();
    WirelessAdb connection = adb;
    if (connection == null) throw new IOException("Connect the customer phone first.");
    // Readiness is read again here rather than reused from an earlier inspect(), so the checks
    // below match the phone's current state.
    Readiness ready = inspect(progress);
    // OTHER and SECURE_FOLDER stop with the owner message. NONE and DALLETIA continue.
    if (ready.owner == Readiness.Owner.OTHER || ready.owner == Readiness.Owner.SECURE_FOLDER) {
      throw new IOException(ready.ownerMessage());
    }
    // Connected accounts block only a fresh device-owner setup. A phone already owned by DalleTia
    // skips this check.
    if (ready.owner == Readiness.Owner.NONE && ready.accounts != 0) {
      throw new IOException("Remove the customer phone’s connected accounts with their permission, then run checks again. No reset is required by this installer.");
    }
    if (!ready.chrome) throw new IOException("Install Chrome in the main phone profile and finish its welcome screens before continuing.");
    // An existing DalleTia owner must be the ordered package before anything is downloaded or
    // claimed.
    if (ready.owner == Readiness.Owner.DALLETIA) verifyOwner(connection, order.pkg);
    progress.step("Downloading and verifying the approved installer…");
    // The APK is created before the try, so a failed download leaves nothing for the finally block
    // to delete.
    File apk = service.download(context, order);
    byte[] payload = null;
    try {
      checkOpen();
      progress.step("Confirming your store’s installation…");
      // Claims the order on the server with recovery off. The response and a new transfer id
      // become the handoff payload.
      JSONObject claimed = service.request("POST", "/api/v1/vendor-companion/orders/" + order.reference + "/claim",
          new JSONObject().put("assistant", "guided").put("recover", false));
      // A fresh random id per attempt lets the receipt loop tell this transfer's confirmation
      // apart from an earlier one.
      String transferId = UUID.randomUUID().toString();
      payload = order.handoff(claimed, transferId);
      checkOpen();
      // Identity is checked again after the network calls, right before anything is written to the
      // phone.
      PhoneIdentity.verify(guid, connection::read);
      progress.step("Installing DalleTia on the customer phone…");
      // The APK is streamed over stdin. The install command carries order.size as the stream
      // length.
      try (InputStream input = new FileInputStream(apk)) {
        setup(connection, SetupCommand.install(order.size), input);
      }
      checkOpen();
      // The package list is split into lines and must contain an exact "package:<pkg>" line, so a
      // package whose name only starts with pkg does not count.
      if (!Arrays.asList(setup(connection, SetupCommand.packages(order.pkg), null).split("\\r?\\n"))
          .contains("package:" + order.pkg)) {
        throw new IOException("The expected DalleTia app was not found after installation.");
      }
      progress.step("Preparing the customer phone for Strong protection…");
      // The owner command runs only when the phone had no owner. verifyOwner then confirms the
      // result in both cases, which means a second time for an existing owner.
      if (ready.owner == Readiness.Owner.NONE) setup(connection, SetupCommand.owner(order.pkg), null);
      verifyOwner(connection, order.pkg);
      checkOpen();
      progress.step("Transferring activation details…");
      // The payload goes to the app's content provider over stdin, never on the command line.
      try (InputStream input = new ByteArrayInputStream(payload)) {
        setup(connection, SetupCommand.write(order.pkg), input);
      }
      boolean received = false;
      // Polls at most 20 times with 150 ms pauses, about 3 seconds plus command time. It stops
      // early on a ready status naming this transferId, or on a rejected status, which leaves
      // received false.
      for (int attempt = 0; attempt < 20; attempt++) {
        checkOpen();
        String status = setup(connection, SetupCommand.status(order.pkg), null);
        if (status.contains("state=ready") && status.contains("transferId=" + transferId)) { received = true; break; }
        if (status.contains("state=rejected")) break;
        Thread.sleep(150L);
      }
      if (!received) throw new IOException("The customer phone did not confirm receipt. Protection has not started. Retry this installation to resend the details.");
      progress.step("Opening the customer’s review screen…");
      // The app opens only after the receipt matched.
      setup(connection, SetupCommand.open(order.pkg), null);
    } finally {
      // Runs whether or not the install succeeded: the APK is deleted, and the handoff bytes are
      // zeroed if they were built.
      apk.delete();
      if (payload != null) Arrays.fill(payload, (byte) 0);
    }
  }

  /** Runs one reviewed setup command and raises a typed checked failure. */
  private String setup(WirelessAdb connection, SetupCommand command, InputStream stdin) throws IOException {
    // Logs carry the operation name, not the shell text or stdin contents.
    Log.i("DalleTiaSetup", "step=" + command.operation.name() + " started");
    try {
      // checked() turns a nonzero exit, or an install without "Success", into SetupFailure. Any
      // other IOException is rethrown with the operation's label.
      String result = command.checked(connection.setup(command, stdin));
      Log.i("DalleTiaSetup", "step=" + command.operation.name() + " completed");
      return result;
    } catch (SetupFailure failure) {
      // For failures that depend on accounts, inspect() runs again with a no-op progress and the
      // current account count is attached. If the recheck fails, the original failure is thrown.
      if (failure.needsAccountRecheck()) {
        try { failure = failure.withCurrentAccountCount(inspect(text -> {}).accounts); }
        catch (IOException ignored) { /* Keeps the original failure when the recheck fails. */ }
      }
      Log.w("DalleTiaSetup", failure.diagnostic);
      throw failure;
    } catch (IOException failure) {
      Log.w("DalleTiaSetup", "step=" + command.operation.name() + " interrupted");
      throw new IOException(command.operation.label + " did not finish. " + failure.getMessage(), failure);
    }
  }

  /** Re-reads device management and requires the given package to be the only DalleTia device owner. */
  private void verifyOwner(WirelessAdb connection, String pkg) throws IOException {
    String policy = query(connection, ReadCommand.POLICY, "Device-management check");
    // Unlike Readiness.parse, this only matches owner lines naming the admin receiver. The
    // component may sit on the same line or the next, with or without "admin=".
    Matcher owners = Pattern.compile("(?im)^[ \\t]*(Device|Profile) Owner(?:[ \\t]*\\([^\\r\\n)]*\\))?[ \\t]*:[ \\t]*(?:\\r?\\n[ \\t]*)?(?:admin\\s*=\\s*)?ComponentInfo\\{([^/}]+)/(?:app\\.dalletia\\.android\\.DalleTiaAdminReceiver|\\.DalleTiaAdminReceiver)\\}").matcher(policy);
    // Passes only with exactly one match: a Device owner, not a Profile owner, whose package
    // equals pkg. A second DalleTia owner line also fails.
    if (!owners.find() || !owners.group(1).equalsIgnoreCase("Device") || !owners.group(2).equals(pkg) || owners.find()) {
      throw new IOException("The selected DalleTia app does not manage this phone. Use its existing installation or contact support before continuing.");
    }
  }

  /**
   * Checks the session before each read and prefixes the label to a read failure, keeping only the
   * original message.
   */
  private String query(WirelessAdb connection, ReadCommand command, String label) throws IOException {
    checkOpen();
    try { return connection.read(command).checked(); }
    catch (IOException e) { throw new IOException(label + " did not finish. " + e.getMessage()); }
  }

  /**
   * Removes control and format characters, trims, rejects an empty result and caps the length at
   * 100: a 130-character model keeps its first 100 characters.
   */
  private static String label(String raw) throws IOException {
    String safe = raw.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
    if (safe.isEmpty()) throw new IOException("The phone’s identity could not be read.");
    return safe.substring(0, Math.min(100, safe.length()));
  }

  /**
   * Called between steps so that work stops once close() has set closed.
   */
  private void checkOpen() throws IOException {
    if (closed) throw new IOException("This session has ended. Pair again to continue.");
  }

  /**
   * Clears adb before closing it so that other methods stop picking up the old connection.
   * connect() calls this on any failed confirmation.
   */
  void disconnect() {
    WirelessAdb current = adb;
    adb = null;
    if (current != null) current.close();
  }

  /**
   * Sets closed first so running steps fail at their next check, then aborts any handshake, drops
   * the connection and forgets keys, guid and host. After this, every method that checks the
   * session throws.
   */
  @Override public void close() {
    closed = true;
    PairingConnectionCtx currentPairing = pairing;
    if (currentPairing != null) currentPairing.close();
    disconnect();
    keys = null;
    guid = null;
    pairedHost = null;
  }
}
