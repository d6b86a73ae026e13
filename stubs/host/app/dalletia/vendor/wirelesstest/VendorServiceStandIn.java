/*
 * Stand-in for the DalleTia vendor service, a server that can't be had here. It serves the
 * contract in README over HTTPS on 127.0.0.1:443 with the certificate that the build makes for
 * vendor-service.example, "emails" each sign-in code by printing it, and makes each order's
 * installer, a zip whose AndroidManifest.xml names the package. Arguments: the key store, the
 * store's name, then REFERENCE=PACKAGE for each order.
 */
package app.dalletia.vendor.wirelesstest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class VendorServiceStandIn {
  private static final String API = "/api/v1/vendor-companion/";
  private final SecureRandom random = new SecureRandom();
  private final String storeName;
  /** Codes by email, the email of each token, each order's package and installer, and the claimed orders. */
  final Map<String, String> codes = new ConcurrentHashMap<>();
  final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, String> packages = new ConcurrentHashMap<>();
  private final Map<String, byte[]> installers = new ConcurrentHashMap<>();
  final Set<String> claimed = ConcurrentHashMap.newKeySet();

  public VendorServiceStandIn(String keyStore, String storeName, String... orders) throws Exception {
    this.storeName = storeName;
    for (String order : orders) {
      String[] parts = order.split("=", 2);
      ByteArrayOutputStream installer = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(installer)) {
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(("<manifest package=\"" + parts[1] + "\"/>").getBytes(StandardCharsets.UTF_8));
      }
      packages.put(parts[0], parts[1]);
      installers.put(parts[0], installer.toByteArray());
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keyStore)) { store.load(input, "changeit".toCharArray()); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext(API, this::handle);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    new VendorServiceStandIn(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
    System.out.println("Vendor service stand-in: https://vendor-service.example on 127.0.0.1:443");
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(API.length());
    boolean post = exchange.getRequestMethod().equals("POST");
    try {
      JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
      if (post && path.equals("sign-in")) {
        String email = body.optString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
          send(exchange, 400, error("Enter the email address of your DalleTia store account."));
          return;
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        System.out.println("Email to " + email + ": your DalleTia sign-in code is " + code);
        send(exchange, 200, new JSONObject());
      } else if (post && path.equals("sign-in/verify")) {
        String email = body.optString("email").trim();
        // A code is good for one sign-in.
        if (body.optString("code").isEmpty() || !codes.remove(email, body.optString("code"))) {
          send(exchange, 400, error("That code is not right. Ask for a new code."));
          return;
        }
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        tokens.put(token, email);
        send(exchange, 200, new JSONObject().put("token", token).put("storeName", storeName));
      } else {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher order = Pattern.compile("orders/([^/]+)(/installer|/claim)?").matcher(path);
        if (!authorization.startsWith("Bearer ") || !tokens.containsKey(authorization.substring(7))) {
          send(exchange, 401, error("Sign in again."));
        } else if (!order.matches() || !packages.containsKey(order.group(1))) {
          send(exchange, 404, error("No order has this reference. Check it with the customer."));
        } else if (!post && order.group(2) == null) {
          byte[] installer = installers.get(order.group(1));
          StringBuilder hash = new StringBuilder();
          for (byte b : MessageDigest.getInstance("SHA-256").digest(installer)) hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
          send(exchange, 200, new JSONObject().put("reference", order.group(1)).put("package", packages.get(order.group(1)))
              .put("size", installer.length).put("sha256", hash).put("download", API + "orders/" + order.group(1) + "/installer"));
        } else if (!post && order.group(2).equals("/installer")) {
          send(exchange, 200, installers.get(order.group(1)));
        } else if (post && order.group(2).equals("/claim") && claimed.add(order.group(1))) {
          byte[] activation = new byte[24];
          random.nextBytes(activation);
          send(exchange, 200, new JSONObject().put("activation", Base64.getUrlEncoder().withoutPadding().encodeToString(activation)));
        } else {
          send(exchange, 409, error("This order was already claimed. Contact support to recover it."));
        }
      }
    } catch (JSONException | java.security.GeneralSecurityException e) {
      send(exchange, 400, error("The request could not be read."));
    }
  }

  private static JSONObject error(String message) throws IOException {
    try {
      return new JSONObject().put("error", message);
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, code, body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
