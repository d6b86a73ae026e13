/*
 * Keeps a foreground service with an ongoing notification alive during a customer setup, and holds
 * a partial wake lock while a step is working. update() starts or refreshes the service with a
 * working flag, and end() asks it to stop. The shared requested flag makes end() send a stop only
 * if update() has run since the last end(). Tapping the notification returns to MainActivity.
 */
package app.dalletia.vendor.wirelesstest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps an authorized setup operation from being frozen by routine app switching. */
public final class SetupConnectionService extends Service {
  private static final String CHANNEL = "customer-setup";
  private static final String END = "end-current-setup";
  private static final int NOTIFICATION = 11;
  /**
   * Static, so it is shared by update() and end() across service instances.
   */
  private static final AtomicBoolean requested = new AtomicBoolean();
  private PowerManager.WakeLock wakeLock;

  static void update(Context context, boolean working) {
    requested.set(true);
    // Each call goes through startForegroundService, so the service must call startForeground
    // promptly. showNotification does this in both onCreate and onStartCommand.
    context.startForegroundService(new Intent(context, SetupConnectionService.class)
        .putExtra("working", working));
  }

  static void end(Context context) {
    // getAndSet makes repeated end() calls send at most one END intent.
    if (requested.getAndSet(false)) {
      context.startService(new Intent(context, SetupConnectionService.class).setAction(END));
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Customer setup",
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Keeps the current customer phone setup available when you switch apps.");
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
    wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "DalleTia:customer-setup");
    // Not reference-counted, so a single release() frees the lock no matter how many working
    // updates called acquire().
    wakeLock.setReferenceCounted(false);
    // Shown here so that the service enters the foreground right after startForegroundService.
    showNotification(false);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && END.equals(intent.getAction())) {
      if (wakeLock.isHeld()) wakeLock.release();
      // stopSelfResult stops only if startId is the latest start, so a newer update() keeps the
      // service running.
      stopSelfResult(startId);
      return START_NOT_STICKY;
    }
    // A missing intent or extra counts as not working.
    boolean working = intent != null && intent.getBooleanExtra("working", false);
    showNotification(working);
    // Each working update re-arms the 300,000 ms (five-minute) timeout. A not-working update
    // releases the lock at once.
    if (working) wakeLock.acquire(300_000L);
    else if (wakeLock.isHeld()) wakeLock.release();
    return START_NOT_STICKY;
  }

  private void showNotification(boolean working) {
    // The flags reuse one PendingIntent, and SINGLE_TOP returns to an existing top MainActivity
    // instead of stacking a new one.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_setup_notification)
        .setContentTitle("DalleTia customer setup")
        .setContentText(working
            ? "Setup is running. Tap to return."
            : "Your setup is ready to continue. Tap to return.")
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build();
    // On API 29 and newer, the connected-device service type is passed. Older versions use the
    // untyped call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    } else {
      startForeground(NOTIFICATION, notification);
    }
  }

  @Override public void onDestroy() {
    // Releases any held lock and removes the notification when the service is destroyed.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
