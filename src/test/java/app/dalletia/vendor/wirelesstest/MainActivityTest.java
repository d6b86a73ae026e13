/*
 * Drives the real activity under Robolectric by typing into fields found by their hint and tapping
 * buttons found by their label. It works against the vendor service from Host.vendor(), which is
 * shared by all tests, and a fresh CustomerPhone for each test that listens on local pairing and
 * connection ports. Each tap waits for its step on the worker and then for the main looper, and
 * only after both does it read the status line, so every assertion sees the step's final message.
 */
package app.dalletia.vendor.wirelesstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job as the vendor runs it: typing into the screen and tapping its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private VendorServiceStandIn vendor;
  private CustomerPhone phone;
  private MainActivity activity;

  /**
   * Host.vendor() is created once per run, so codes, tokens and claimed orders carry over from one
   * test to the next.
   */
  @Before public void start() throws Exception {
    vendor = Host.vendor();
    phone = new CustomerPhone();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Closing the phone frees its listening ports before the next test builds a new one.
   */
  @After public void stop() throws Exception {
    phone.close();
  }

  @Test public void opensWithItsThemeOnTheSignInStep() {
    assertEquals(R.style.VendorTheme, activity.getApplicationInfo().theme);
    assertNotNull(activity.getActionBar());
    assertTrue(view("Store email").isShown());
    assertFalse(view("Load order").isShown());
  }

  @Test public void signsInWithAnEmailCodeReusesItAndEndsItOn401() throws Exception {
    // The email field is still empty here, so the message comes from the error the step throws,
    // not from the step's own "Enter the code" line.
    assertTrue(tap("Send code").startsWith("Enter the email address"));
    signIn();
    assertEquals("Signed in to Corner Phones.", status());
    // A second activity must read the token saved by the first and open straight on the setup
    // column.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("Signed in to Corner Phones.", status());
    assertTrue(view("Load order").isShown());
    // With the service's tokens cleared, the next request is refused as unauthorised, which should
    // return the screen to sign-in and erase the saved credentials.
    vendor.tokens.clear();
    type("Order reference", "A-100");
    assertTrue(tap("Load order").startsWith("Your store connection has ended"));
    assertTrue(view("Store email").isShown());
    assertEquals("", new VendorCredentials(activity).read());
  }

  @Test public void loadsTheOrder() throws Exception {
    signIn();
    type("Order reference", "B-200");
    assertTrue(tap("Load order").matches("Order B-200: app\\.dalletia\\.android, [0-9]+ bytes\\."));
  }

  @Test public void pairsOnlyWithTheRightCode() throws Exception {
    signIn();
    type("Pairing address", "127.0.0.1:" + phone.pairing.getLocalPort());
    // Picks a code guaranteed to differ from the phone's: 111111 if the real code is 000000,
    // otherwise 000000.
    type("Pairing code", "000000".equals(phone.code) ? "111111" : "000000");
    assertTrue(tap("Pair").startsWith("The customer phone refused the pairing."));
    type("Pairing code", phone.code);
    assertTrue(tap("Pair").startsWith("Paired."));
  }

  @Test public void connectsAndConfirmsThePairedPhone() throws Exception {
    signIn();
    assertEquals("Connected to Google Pixel 7, Android API level 34.", pairAndConnect());
  }

  @Test public void runsThePhoneChecks() throws Exception {
    // One account of type com.google makes the first line read "Accounts: 1" with one service
    // name.
    phone.accounts.add("com.google");
    signIn();
    pairAndConnect();
    assertEquals("Accounts: 1 (Google)\nNo existing management found. Android’s enrollment decision still needs an installation test.\nChrome: ready.",
        tap("Run checks"));
  }

  @Test public void installsAndOpensTheReviewScreen() throws Exception {
    signIn();
    type("Order reference", "A-100");
    tap("Load order");
    pairAndConnect();
    assertEquals("DalleTia is installed and its review screen is open on the customer phone.", tap("Install"));
    // The phone records the component it was asked to open and the component set as device owner,
    // so both can be compared to the ordered package.
    assertEquals("app.dalletia.android/app.dalletia.android.MainActivity", phone.review);
    assertEquals("app.dalletia.android/app.dalletia.android.DalleTiaAdminReceiver", phone.owner);
    assertTrue(vendor.claimed.contains("A-100"));
  }

  @Test public void keepsTheSetupInTheForegroundWithANotificationBackToTheApp() throws Exception {
    signIn();
    // Clearing the record first means the next two started services are exactly the ones from
    // Pair: first working, then idle.
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    pair();
    assertTrue(shadowOf(activity).getNextStartedService().getBooleanExtra("working", false));
    Intent idle = shadowOf(activity).getNextStartedService();
    assertFalse(idle.getBooleanExtra("working", true));
    // The service is built from the idle intent so its foreground notification, and where tapping
    // it leads, can be checked.
    SetupConnectionService service = Robolectric.buildService(SetupConnectionService.class, idle).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Your setup is ready to continue. Tap to return.", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void endsTheSessionAndCanPairAgain() throws Exception {
    signIn();
    pairAndConnect();
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    // A direct click, not tap(), because End session does not run on the worker.
    view("End session").performClick();
    assertEquals("end-current-setup", shadowOf(activity).getNextStartedService().getAction());
    // The fresh session has no connection, so checks are refused before anything reaches the
    // phone.
    assertEquals("Connect and confirm the customer phone first.", tap("Run checks"));
    // The pairing fields still hold the earlier address and code, so pairing again needs no
    // typing.
    assertTrue(tap("Pair").startsWith("Paired."));
  }

  private void signIn() throws Exception {
    type("Store email", Host.EMAIL);
    tap("Send code");
    type("Email code", vendor.codes.get(Host.EMAIL));
    tap("Sign in");
  }

  private void pair() throws Exception {
    type("Pairing address", "127.0.0.1:" + phone.pairing.getLocalPort());
    type("Pairing code", phone.code);
    tap("Pair");
  }

  private String pairAndConnect() throws Exception {
    pair();
    type("Connection address", "127.0.0.1:" + phone.connection.getLocalPort());
    return tap("Connect");
  }

  private void type(String hint, String text) {
    ((EditText) view(hint)).setText(text);
  }

  /** Taps a button, waits for its step on the worker, then shows what it posted. */
  private String tap(String label) throws Exception {
    view(label).performClick();
    // An empty task on the single-thread worker completes only after the earlier step, so waiting
    // for it waits for the step; the 60-second limit stops a hung step from blocking the run.
    activity.worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
    // The step posts its message with runOnUiThread, and the message reaches the TextView only
    // once the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    return status();
  }

  private String status() {
    // content, then the ScrollView, then its column, whose first view is the status text.
    View screen = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    return ((TextView) ((ViewGroup) screen).getChildAt(0)).getText().toString();
  }

  private TextView view(String label) {
    return find(activity.findViewById(android.R.id.content), label);
  }

  /**
   * A depth-first search that returns the first TextView whose hint or text equals the label, or
   * null if none does. Fields match by hint, buttons by text.
   */
  private static TextView find(View view, String label) {
    if (view instanceof TextView && (label.equals(String.valueOf(((TextView) view).getHint()))
        || label.contentEquals(((TextView) view).getText()))) return (TextView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }
}
