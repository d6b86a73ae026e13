package app.dalletia.vendor.wirelesstest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vendor service's answers as VendorService reads them, and the saved sign-in. */
@RunWith(RobolectricTestRunner.class)
public class VendorServiceTest {
  private static final String API = "/api/v1/vendor-companion/";
  private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz-ABCDEFGHIJ_01234";
  private final Context context = RuntimeEnvironment.getApplication();
  private final VendorService service = new VendorService();
  private VendorServiceStandIn vendor;

  @Before public void start() throws Exception {
    vendor = Host.vendor();
  }

  @Test public void a401EndsTheRequestAndErrorBodiesGiveTheirMessage() throws Exception {
    assertThrows(VendorService.SignInRequired.class, () -> service.request("GET", API + "orders/A-100", null));
    // The error text of a 400 body becomes the IOException's message.
    assertEquals("That code is not right. Ask for a new code.", assertThrows(IOException.class, () -> service.request("POST",
        API + "sign-in/verify", new JSONObject().put("email", Host.EMAIL).put("code", "000000"))).getMessage());
    assertEquals("Unexpected service address.", assertThrows(IOException.class,
        () -> service.request("GET", "/api/v2/orders/A-100", null)).getMessage());
  }

  @Test public void downloadKeepsOnlyAVerifiedInstaller() throws Exception {
    service.request("POST", API + "sign-in", new JSONObject().put("email", Host.EMAIL));
    service.token = service.request("POST", API + "sign-in/verify",
        new JSONObject().put("email", Host.EMAIL).put("code", vendor.codes.get(Host.EMAIL))).getString("token");
    JSONObject order = service.request("GET", API + "orders/B-200", null);
    File installer = service.download(context, new InstallOrder(order));
    assertEquals(order.getLong("size"), installer.length());
    // Replacing every hex digit with 0 leaves 64 zeros, which do not match the installer's hash.
    order.put("sha256", order.getString("sha256").replaceAll("[0-9a-f]", "0"));
    assertEquals("Installer verification failed. Nothing was installed.",
        assertThrows(IOException.class, () -> service.download(context, new InstallOrder(order))).getMessage());
    // The failed download leaves no file behind, and only the first installer remains in the
    // cache.
    assertArrayEquals(new File[] {installer}, context.getCacheDir().listFiles());
  }

  @Test public void savedSignInRoundTripsAndAnyDamageClearsIt() throws Exception {
    VendorCredentials credentials = new VendorCredentials(context);
    credentials.save(TOKEN, "Corner Phones");
    assertEquals(TOKEN, credentials.read());
    assertEquals("Corner Phones", credentials.storeName());
    String saved = context.getSharedPreferences("store-login", Context.MODE_PRIVATE).getString("token", "");
    context.getSharedPreferences("store-login", Context.MODE_PRIVATE).edit()
        .putString("token", saved.substring(0, 20) + (saved.charAt(20) == 'A' ? 'B' : 'A') + saved.substring(21)).commit();
    // After any damage, both read and storeName give "" instead of throwing.
    assertEquals("", credentials.read());
    assertEquals("", credentials.storeName());
    assertThrows(IllegalArgumentException.class, () -> credentials.save("short", "Corner Phones"));
  }
}
