/*
 * Builds the whole screen in code: a status line above a sign-in column and a setup column, and
 * only one of the two columns is visible at a time, chosen by whether the service token is empty.
 * Each button reads its fields' trimmed text on the main thread and hands it to run(), which
 * executes the Step on the single worker thread and posts the returned line, or the exception's
 * message, back to the status line. The session, order and live flag are written on the worker and
 * read on the main thread, or the other way round, so they are volatile. While a step runs, the
 * setup foreground service is marked as working; afterwards it is shown as idle if a pairing is
 * live, or ended if not.
 */
package app.dalletia.vendor.wirelesstest;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The vendor's one screen: signs in, loads the order, then runs each step with the customer phone. */
public final class MainActivity extends Activity {
  /**
   * A path prefix joined with each endpoint name. The host it is resolved against is left to
   * VendorService.
   */
  private static final String API = "/api/v1/vendor-companion/";

  /** Receives the fields' text, read on the main thread, and returns the line to show. */
  interface Step { String run(String[] input) throws Exception; }

  /** Slow steps run here, off the main thread and one at a time. */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final VendorService service = new VendorService();
  /**
   * Replaced by a fresh session in endSession() on the main thread while steps read it on the
   * worker. Volatile makes each step see the current object.
   */
  private volatile ProbeSession session = new ProbeSession();
  /**
   * Stays null until the first successful Load order. If a later load throws, the earlier order is
   * kept.
   */
  private volatile InstallOrder order;
  /** True from a successful pairing until the session ends. */
  private volatile boolean live;
  private VendorCredentials credentials;
  private TextView status;
  private LinearLayout signIn;
  private LinearLayout setup;
  /**
   * Progress lines arrive from the worker thread, so each one is posted to the main thread before
   * it touches the TextView.
   */
  private final ProbeSession.Progress progress = line -> runOnUiThread(() -> status.setText(line));

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    credentials = new VendorCredentials(this);
    LinearLayout screen = column();
    status = new TextView(this);
    signIn = column();
    setup = column();
    screen.addView(status);
    screen.addView(signIn);
    screen.addView(setup);

    // One email field feeds both buttons, so verifying sends the same address that the code was
    // requested for.
    EditText email = field(signIn, "Store email");
    button(signIn, "Send code", input -> {
      service.request("POST", API + "sign-in", new JSONObject().put("email", input[0]));
      return "Enter the code that was sent to " + input[0] + ".";
    }, email);
    button(signIn, "Sign in", input -> {
      JSONObject signedIn = service.request("POST", API + "sign-in/verify",
          new JSONObject().put("email", input[0]).put("code", input[1]));
      String token = signedIn.getString("token");
      // The store name is saved with the token so that a later launch can show it without asking
      // the service.
      credentials.save(token, signedIn.getString("storeName"));
      service.token = token;
      return "Signed in to " + signedIn.getString("storeName") + ".";
    }, email, field(signIn, "Email code"));

    // The order is assigned only if both the request and the JSON fields succeed, because the
    // constructor throws on any missing key.
    button(setup, "Load order", input -> {
      order = new InstallOrder(service.request("GET", API + "orders/" + input[0], null));
      return "Order " + order.reference + ": " + order.pkg + ", " + order.size + " bytes.";
    }, field(setup, "Order reference"));
    button(setup, "Pair", input -> {
      session.pair(Endpoint.parse(input[0]), input[1]);
      // Set only after pair() returns without throwing. A failed pairing therefore leaves the
      // foreground service ended, not idle.
      live = true;
      return "Paired. Enter the connection address that Wireless debugging shows.";
    }, field(setup, "Pairing address"), field(setup, "Pairing code"));
    button(setup, "Connect", input -> {
      ProbeSession.Phone phone = session.connect(Endpoint.parse(input[0]), progress);
      return "Connected to " + phone.manufacturer + " " + phone.model + ", Android API level " + phone.sdk + ".";
    }, field(setup, "Connection address"));
    // When accountServices is empty the parentheses are left out, giving for example just
    // "Accounts: 0".
    button(setup, "Run checks", input -> {
      Readiness ready = session.inspect(progress);
      return "Accounts: " + ready.accounts + (ready.accountServices.isEmpty() ? "" : " (" + ready.accountServices + ")")
          + "\n" + ready.ownerMessage() + "\nChrome: " + (ready.chrome ? "ready." : "not found in the main phone profile.");
    });
    button(setup, "Install", input -> {
      // Thrown on the worker like any other failure, so its message reaches the status line
      // through run().
      if (order == null) throw new IOException("Load the order first.");
      session.install(this, service, order, progress);
      return "DalleTia is installed and its review screen is open on the customer phone.";
    });
    // End session calls endSession() straight on the main thread, not through run(), so it does
    // not wait in the queue behind a step that is still running.
    Button end = new Button(this);
    end.setText("End session");
    end.setOnClickListener(view -> {
      endSession();
      status.setText("Session ended. Pair again to start a new one.");
    });
    setup.addView(end);

    ScrollView scroll = new ScrollView(this);
    scroll.addView(screen);
    setContentView(scroll);
    // A saved sign-in is reused; the service's first 401 ends it.
    service.token = credentials.read();
    // The column must be chosen before the status text is set; with an empty token the status line
    // stays blank.
    showSignedIn();
    if (!service.token.isEmpty()) status.setText("Signed in to " + credentials.storeName() + ".");
    // The setup notification is only shown with this permission from API 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
  }

  /**
   * The service is marked as working before the step is queued, so it is already running in the
   * foreground while the step waits for the worker.
   */
  private void run(Step step, String[] input) {
    SetupConnectionService.update(this, true);
    worker.execute(() -> {
      String message;
      try {
        message = step.run(input);
      } catch (VendorService.SignInRequired e) {
        // Clearing both the saved credentials and the in-memory token makes showSignedIn() switch
        // back to the sign-in column when the step's message is posted.
        credentials.clear();
        service.token = "";
        message = e.getMessage();
      } catch (Exception e) {
        message = e.getMessage();
      }
      // A final copy of the message, because the lambda passed to runOnUiThread cannot capture a
      // variable that is assigned in more than one branch.
      String shown = message;
      runOnUiThread(() -> {
        status.setText(shown);
        showSignedIn();
        // live is read when the step finishes, not when it started. A session ended in the
        // meantime therefore ends the service instead of leaving it shown as idle.
        if (live) SetupConnectionService.update(this, false);
        else SetupConnectionService.end(this);
      });
    });
  }

  private void endSession() {
    // Cleared first, so a step that finishes after this call sees no live pairing and ends the
    // service.
    live = false;
    session.close();
    // A fresh session holds no pairing or connection. The next step on the old session's state
    // will fail with "Connect and confirm the customer phone first" until the vendor pairs again.
    session = new ProbeSession();
    service.cancel();
    SetupConnectionService.end(this);
  }

  /**
   * A non-empty token shows setup and hides sign-in; an empty token does the opposite.
   */
  private void showSignedIn() {
    boolean signedIn = !service.token.isEmpty();
    signIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
    setup.setVisibility(signedIn ? View.VISIBLE : View.GONE);
  }

  private LinearLayout column() {
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  private EditText field(LinearLayout group, String hint) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setSingleLine();
    group.addView(field);
    return field;
  }

  /**
   * The fields are read only at tap time, so each step gets the text as it stands then, in the
   * order the fields are passed.
   */
  private void button(LinearLayout group, String label, Step step, EditText... fields) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(view -> {
      String[] input = new String[fields.length];
      for (int i = 0; i < fields.length; i++) input[i] = fields[i].getText().toString().trim();
      run(step, input);
    });
    group.addView(button);
  }

  @Override protected void onDestroy() {
    // Only a real finish ends the session and stops the worker. A recreation, for example on
    // rotation, keeps both. shutdown() still lets any queued step run.
    if (isFinishing()) {
      endSession();
      worker.shutdown();
    }
    super.onDestroy();
  }
}
