/*
 * Stand-in for the customer's phone, a device that is not rebuilt here: Android 11 or newer with
 * Wireless debugging on. It listens on 127.0.0.1 on a pairing port and a connection port, pairs
 * with the exchange in README, speaks ADB (CNXN, STLS, TLS, shell v2) as WirelessAdb does, and
 * answers the app's fixed commands from, and onto, the state that its options set:
 *   --maker M --model M --sdk N --serial S --account TYPE (repeatable)
 *   --device-owner PKG/CLS --profile-owner PKG/CLS --no-chrome --package PKG (repeatable)
 */
package app.dalletia.vendor.wirelesstest;

import static app.dalletia.vendor.wirelesstest.AdbPacket.CLSE;
import static app.dalletia.vendor.wirelesstest.AdbPacket.CNXN;
import static app.dalletia.vendor.wirelesstest.AdbPacket.OKAY;
import static app.dalletia.vendor.wirelesstest.AdbPacket.OPEN;
import static app.dalletia.vendor.wirelesstest.AdbPacket.STLS;
import static app.dalletia.vendor.wirelesstest.AdbPacket.WRTE;

import io.github.beltetia.adb.SslUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerPhone implements Closeable {
  private static final byte[] EMPTY = new byte[0];

  final String code;
  final String guid;
  final ServerSocket pairing;
  final ServerSocket connection;
  String maker = "Google";
  String model = "Pixel 7";
  String serial = "2B151FDH2004QK";
  int sdk = 34;
  final List<String> accounts = new ArrayList<>();
  /** The owner's component, pkg/cls, or "" for none. */
  String owner = "";
  boolean profileOwner;
  final Set<String> packages = new LinkedHashSet<>(Arrays.asList("com.android.chrome", "com.android.settings"));
  /** What the last content write stored, and the component the last am start opened. */
  volatile String handoff;
  volatile String review;
  private final SSLContext tls;
  private final Set<Certificate> paired = ConcurrentHashMap.newKeySet();

  public CustomerPhone(String... options) throws Exception {
    for (int i = 0; i < options.length; i++) {
      switch (options[i]) {
        case "--maker": maker = options[++i]; break;
        case "--model": model = options[++i]; break;
        case "--sdk": sdk = Integer.parseInt(options[++i]); break;
        case "--serial": serial = options[++i]; break;
        case "--account": accounts.add(options[++i]); break;
        case "--device-owner": owner = options[++i]; break;
        case "--profile-owner": owner = options[++i]; profileOwner = true; break;
        case "--no-chrome": packages.remove("com.android.chrome"); break;
        case "--package": packages.add(options[++i]); break;
        default: throw new IllegalArgumentException("Unknown option " + options[i]);
      }
    }
    SecureRandom random = new SecureRandom();
    code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
    guid = "adb-" + serial + "-" + String.format(Locale.ROOT, "%06x", random.nextInt(0x1000000));
    SessionKeys keys = SessionKeys.create();
    tls = SslUtils.create(keys.pair.getPrivate(), keys.certificate);
    SSLServerSocket pairingServer = (SSLServerSocket) tls.getServerSocketFactory()
        .createServerSocket(0, 10, InetAddress.getLoopbackAddress());
    pairingServer.setNeedClientAuth(true);
    pairing = pairingServer;
    connection = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    serve(pairing, this::pair);
    serve(connection, this::connect);
  }

  public static void main(String[] args) throws Exception {
    CustomerPhone phone = new CustomerPhone(args);
    System.out.println("Pair device with pairing code: 127.0.0.1:" + phone.pairing.getLocalPort() + ", code " + phone.code);
    System.out.println("Wireless debugging, IP address & port: 127.0.0.1:" + phone.connection.getLocalPort());
    Thread.currentThread().join();
  }

  private interface Handler { void handle(Socket socket) throws Exception; }

  private static void serve(ServerSocket server, Handler handler) {
    Thread accepting = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          Thread session = new Thread(() -> {
            try (Socket open = socket) { handler.handle(open); } catch (Exception ignored) { }
          });
          session.setDaemon(true);
          session.start();
        } catch (IOException ignored) { }
      }
    });
    accepting.setDaemon(true);
    accepting.start();
  }

  /** "PAIR <code> <device name>" admits the client's certificate; anything else fails. */
  private void pair(Socket socket) throws IOException {
    SSLSocket secure = (SSLSocket) socket;
    secure.setSoTimeout(12_000);
    String[] request = String.valueOf(new BufferedReader(new InputStreamReader(secure.getInputStream(),
        StandardCharsets.UTF_8)).readLine()).split(" ", 3);
    String answer = "FAIL wrong pairing code";
    if (request.length == 3 && request[0].equals("PAIR") && request[1].equals(code)) {
      paired.add(secure.getSession().getPeerCertificates()[0]);
      answer = "OK " + guid;
    }
    secure.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
    secure.getOutputStream().flush();
  }

  private void connect(Socket socket) throws Exception {
    socket.setSoTimeout(60_000);
    if (AdbPacket.read(socket.getInputStream()).command != CNXN) return;
    AdbPacket.write(socket.getOutputStream(), STLS, 0x01000000, 0, EMPTY);
    if (AdbPacket.read(socket.getInputStream()).command != STLS) return;
    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
    secure.setUseClientMode(false);
    secure.setNeedClientAuth(true);
    secure.startHandshake();
    // As adbd, only a certificate that paired gets further.
    if (!paired.contains(secure.getSession().getPeerCertificates()[0])) return;
    InputStream input = secure.getInputStream();
    OutputStream output = secure.getOutputStream();
    // Real adbd's banner names more properties and a longer features list, while this one gives
    // only the model and three features.
    AdbPacket.write(output, CNXN, 0x01000001, AdbPacket.MAX_PAYLOAD, ("device::ro.product.model=" + model
        + ";features=shell_v2,cmd,stat_v2\0").getBytes(StandardCharsets.UTF_8));
    // Real adbd serves many streams at once, but this loop serves one OPEN at a time, numbering
    // its local ids 1, 2, 3 and so on, and reads the next OPEN only after sending CLSE for the
    // last.
    for (int local = 1; ; local++) {
      AdbPacket open = AdbPacket.read(input);
      // The client's CLSE for the stream that was closed last.
      if (open.command == CLSE) continue;
      String service = new String(open.payload, StandardCharsets.UTF_8).replace("\0", "");
      // Real adbd answers a service it can't open with CLSE and keeps the connection, but here any
      // other packet or service ends the whole connection.
      if (open.command != OPEN || !service.startsWith("shell,v2,raw:")) return;
      String command = service.substring("shell,v2,raw:".length());
      int remote = open.arg0;
      AdbPacket.write(output, OKAY, local, remote, EMPTY);
      ByteArrayOutputStream stdin = new ByteArrayOutputStream();
      // Shell v2 stdin: frames of id 0 with data, until one of id 4 closes it.
      while (command.startsWith("pm install") || command.startsWith("content write")) {
        AdbPacket packet = AdbPacket.read(input);
        if (packet.command != WRTE) return;
        AdbPacket.write(output, OKAY, local, remote, EMPTY);
        // Each WRTE is taken to hold exactly one whole shell v2 frame, read from byte 5 on,
        // whereas real adbd reassembles frames that span or share packets.
        if (packet.payload[0] == 4) break;
        stdin.write(packet.payload, 5, packet.payload.length - 5);
      }
      ShellV2.Result result = shell(command, stdin.toByteArray());
      ByteArrayOutputStream frames = new ByteArrayOutputStream();
      frame(frames, 1, result.stdout.getBytes(StandardCharsets.UTF_8));
      frame(frames, 2, result.stderr.getBytes(StandardCharsets.UTF_8));
      frame(frames, 3, new byte[] {(byte) result.code});
      byte[] response = frames.toByteArray();
      for (int at = 0; at < response.length; at += 4096) {
        AdbPacket.write(output, WRTE, local, remote, Arrays.copyOfRange(response, at, Math.min(response.length, at + 4096)));
        if (AdbPacket.read(input).command != OKAY) return;
      }
      AdbPacket.write(output, CLSE, local, remote, EMPTY);
    }
  }

  private static void frame(ByteArrayOutputStream frames, int id, byte[] data) {
    if (data.length == 0 && id != 3) return;
    frames.write(id);
    frames.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
    frames.writeBytes(data);
  }

  /** One shell command, answered from the phone's state in Android's forms. */
  synchronized ShellV2.Result shell(String command, byte[] stdin) throws IOException {
    if (command.startsWith("getprop ")) {
      Map<String, String> properties = Map.of("persist.adb.wifi.guid", guid, "ro.serialno", serial,
          "ro.product.manufacturer", maker, "ro.product.model", model, "ro.build.version.sdk", String.valueOf(sdk));
      // Only these five properties exist, and any other gives an empty line, as getprop prints for
      // an unset property, so properties that a real phone sets also read as empty here.
      return ok(properties.getOrDefault(command.substring(8), "") + "\n");
    }
    if (command.equals("dumpsys account")) {
      StringBuilder dump = new StringBuilder("User UserInfo{0:Owner:c13}:\n  Accounts: " + accounts.size() + "\n");
      for (int i = 0; i < accounts.size(); i++) {
        dump.append("    Account {name=customer").append(i + 1).append("@example.com, type=").append(accounts.get(i)).append("}\n");
      }
      return ok(dump.toString());
    }
    if (command.equals("dumpsys device_policy")) {
      return ok("Current Device Policy Manager state:\n" + (owner.isEmpty() ? ""
          : (profileOwner ? "  Profile Owner (User 10): \n" : "  Device Owner: \n") + "    admin=ComponentInfo{" + owner + "}\n"));
    }
    if (command.startsWith("pm list packages --user 0 ")) {
      StringBuilder list = new StringBuilder();
      for (String pkg : packages) if (pkg.contains(command.substring(26))) list.append("package:").append(pkg).append('\n');
      return ok(list.toString());
    }
    if (command.startsWith("pm install -r -S ")) {
      int size = Integer.parseInt(command.substring(17));
      String pkg = null;
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stdin, 0, size))) {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
          Matcher manifest = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
          if (entry.getName().equals("AndroidManifest.xml") && manifest.find()) pkg = manifest.group(1);
        }
      } catch (IOException notAnInstaller) {
        pkg = null;
      }
      if (stdin.length < size || pkg == null) return new ShellV2.Result(1, "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse the installer]\n", "");
      packages.add(pkg);
      return ok("Success\n");
    }
    if (command.startsWith("dpm set-device-owner --user 0 ")) {
      String component = command.substring(30);
      String failure = null;
      if (!accounts.isEmpty()) failure = "Not allowed to set the device owner because there are already some accounts on the device.";
      else if (!owner.isEmpty()) failure = "Trying to set the device owner (" + component + "), but this device already has a device owner.";
      else if (!packages.contains(component.split("/")[0])) failure = "Unknown admin: ComponentInfo{" + component + "}";
      if (failure != null) {
        return new ShellV2.Result(255, "", "Exception occurred while executing 'set-device-owner':\njava.lang.IllegalStateException: " + failure + "\n");
      }
      owner = component;
      profileOwner = false;
      return ok("Success: Device owner set to package " + component.split("/")[0] + "\nActive admin set to component {" + component + "}\n");
    }
    Matcher content = Pattern.compile("content (write|query) --user 0 --uri content://(\\S+)\\.vendor-activation/pending").matcher(command);
    if (content.matches()) {
      if (!packages.contains(content.group(2))) {
        return new ShellV2.Result(1, "", "Error while accessing provider:" + content.group(2) + ".vendor-activation\n");
      }
      if (content.group(1).equals("write")) {
        handoff = new String(stdin, StandardCharsets.UTF_8);
        return ok("");
      }
      if (handoff == null) return ok("No result found.\n");
      try {
        JSONObject received = new JSONObject(handoff);
        received.get("activation");
        return ok("Row: 0 state=ready, transferId=" + received.getString("transferId") + "\n");
      } catch (JSONException e) {
        return ok("Row: 0 state=rejected\n");
      }
    }
    Matcher start = Pattern.compile("am start --user 0 -f 0x24000000 -n (\\S+)/(\\S+) --ez vendor_phone_setup true").matcher(command);
    if (start.matches()) {
      if (!packages.contains(start.group(1))) return new ShellV2.Result(1, "", "Error: Activity class {" + start.group(1) + "/" + start.group(2) + "} does not exist.\n");
      review = start.group(1) + "/" + start.group(2);
      System.out.println("Review screen opened: " + review);
      return ok("Starting: Intent { flg=0x24000000 cmp=" + review + " (has extras) }\n");
    }
    // Commands outside the fixed set are not run; they get sh's not-found message and exit code
    // 127 even where a real phone has that command.
    return new ShellV2.Result(127, "", "/system/bin/sh: " + command.split(" ")[0] + ": inaccessible or not found\n");
  }

  private static ShellV2.Result ok(String stdout) { return new ShellV2.Result(0, stdout, ""); }

  @Override public void close() throws IOException {
    pairing.close();
    connection.close();
  }
}
