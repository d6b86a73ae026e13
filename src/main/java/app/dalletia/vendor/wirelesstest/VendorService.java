/*
 * HTTPS client for vendor-companion API paths on one fixed origin. request sends an optional JSON
 * body and returns the parsed JSON reply. download streams an installer into the cache directory
 * and checks it against the order's size and SHA-256 hash. Both go through connect, which checks
 * the path, sets timeouts, turns off redirects, adds the bearer token and records the connection
 * in active, so cancel on another thread can disconnect it. A 401 from either call raises
 * SignInRequired.
 */
package app.dalletia.vendor.wirelesstest;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class VendorService {
    static final String ORIGIN = "https://vendor-service.example";
    /**
     * Volatile so cancel on another thread sees the connection currently in use; only one
     * connection is tracked at a time.
     */
    private volatile HttpsURLConnection active;
    /**
     * Set by the caller; when empty, no Authorization header is sent.
     */
    String token = "";

    JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = connect(method, path);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int code = connection.getResponseCode();
            // A 401 is checked before any body is read, so it always yields SignInRequired.
            if (code == 401) throw new SignInRequired();
            // Statuses of 400 and above read the error stream, which can be null and is handled on
            // the next line.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("DalleTia could not complete this request (" + code + ").");
            byte[] response;
            try (InputStream input = stream; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before each write, so the body never grows past 1,000,000 bytes.
                    if (bytes.size() + count > 1_000_000) throw new IOException("Unexpected service response.");
                    bytes.write(buffer, 0, count);
                }
                response = bytes.toByteArray();
            }
            // A non-JSON body throws here, even for an error status.
            JSONObject result = new JSONObject(new String(response, StandardCharsets.UTF_8));
            // Any status outside 2xx, including an unfollowed 3xx, ends here, using the "error"
            // field, or a default, cut to 300 characters.
            if (code < 200 || code >= 300) throw new IOException(result.optString(
                    "error", "DalleTia could not complete this request.").substring(0, Math.min(300,
                    result.optString("error", "DalleTia could not complete this request.").length())));
            return result;
        } finally {
            connection.disconnect();
            active = null;
        }
    }

    private HttpsURLConnection connect(String method, String path) throws IOException {
        // Example: "/api/v1/vendor-companion/orders?id=5" passes, while a path containing a space,
        // '%' or '#' is rejected.
        if (!path.matches("/api/v1/vendor-companion/[A-Za-z0-9_/?=&.-]+")) {
            throw new IOException("Unexpected service address.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        // Recorded before the response is requested, so cancel can abort a connection that is
        // still being set up.
        active = connection;
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    File download(Context context, InstallOrder order) throws Exception {
        // The order's download path goes through the same path check as any request.
        HttpsURLConnection connection = connect("GET", order.download);
        // The temp file exists before the response arrives and is deleted in finally unless
        // verification completes.
        File file = File.createTempFile("dalletia-installer-", ".apk", context.getCacheDir());
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code == 401) throw new SignInRequired();
            if (code != 200) {
                throw new IOException("The approved installer could not be downloaded. Retry after checking your connection.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long length = 0;
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[32_768]; int count;
                while ((count = input.read(buffer)) != -1) {
                    length += count;
                    // Checking while streaming stops an oversized download early instead of after
                    // the whole file is written.
                    if (length > order.size) throw new IOException("Installer size does not match the approved release.");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            StringBuilder hash = new StringBuilder();
            // The hash is built as lowercase hex, so order.hash must also be lowercase hex to
            // match.
            for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // The length check also catches a download that ended short.
            if (length != order.size || !hash.toString().equals(order.hash)) {
                throw new IOException("Installer verification failed. Nothing was installed.");
            }
            complete = true;
            return file;
        } finally {
            connection.disconnect();
            active = null;
            // A failed or cancelled download never leaves a partial installer in the cache.
            if (!complete) file.delete();
        }
    }

    /**
     * Disconnecting from another thread aborts the request or download using this connection,
     * whose finally block then clears its state.
     */
    void cancel() {
        HttpsURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    static final class SignInRequired extends IOException {
        SignInRequired() { super("Your store connection has ended. Sign in with a new email code."); }
    }
}
