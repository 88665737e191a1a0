/*
 * Runs a foreground service that listens for battery-change broadcasts and refreshes its ongoing
 * notification whenever the whole-number percentage changes. It passes every valid reading to
 * BatteryWorker.evaluate, which decides on the SMS alerts. onCreate creates the channel and goes
 * foreground with a notification that has no percentage yet, then registers the receiver.
 * onDestroy clears the running flag and unregisters.
 */
package org.melrato.batteryalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Moniteur en avant-plan : la notification affiche le % en temps réel.
 */
public class BatteryService extends Service {
  private static final String CHANNEL_ID = "monitor";
  private static final int NOTIFICATION_ID = 1;

  /**
   * Set in onCreate and cleared in onDestroy, so other code can tell whether the service is alive
   * without binding to it.
   */
  static volatile boolean running = false;

  /**
   * -1 means no reading yet, so the first valid broadcast (pct ≥ 0) always posts a notification.
   */
  private int lastPct = -1;

  private final BroadcastReceiver batteryReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
          int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
          // Missing extras or a non-positive scale are ignored, which also prevents division by
          // zero.
          if (level < 0 || scale <= 0) return;
          // Integer division truncates: level 199, scale 200 gives 19900/200 = 99.
          int pct = level * 100 / scale;
          boolean charging =
              status == BatteryManager.BATTERY_STATUS_CHARGING
                  || status == BatteryManager.BATTERY_STATUS_FULL;

          // Reposts only on change, but evaluate below still runs on every broadcast.
          if (pct != lastPct) {
            lastPct = pct;
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.notify(NOTIFICATION_ID, buildNotification(pct));
          }

          // Alerte SMS à chaque seuil atteint.
          BatteryWorker.evaluate(context, pct, charging, false);
        }
      };

  private Notification buildNotification(int pct) {
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pi =
        PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
    java.util.List<Integer> th = Prefs.thresholds(this);
    // With pct -1 the battery part is left out, giving e.g. "texting 2 contact(s) at [20, 10]%".
    String body =
        (pct >= 0 ? "Battery " + pct + "% \u00b7 " : "")
            + "texting " + Prefs.numberList(this).size() + " contact(s) at " + th
            + "%";
    return new Notification.Builder(this, CHANNEL_ID)
        .setContentTitle("Battery Alert is active")
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setSmallIcon(R.drawable.ic_stat_battery)
        .setContentIntent(pi)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }

  static void start(Context context) {
    Intent svc = new Intent(context, BatteryService.class);
    context.startForegroundService(svc);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL_ID, "Battery monitor", NotificationManager.IMPORTANCE_LOW));
    // From API 34 a foreground service type must be passed to startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
          NOTIFICATION_ID,
          buildNotification(-1),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(NOTIFICATION_ID, buildNotification(-1));
    }
    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state right away.
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Redémarre automatiquement après la mort du processus (START_STICKY).
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    unregisterReceiver(batteryReceiver);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null refuses binding, so the service is only started through start().
    return null;
  }
}
