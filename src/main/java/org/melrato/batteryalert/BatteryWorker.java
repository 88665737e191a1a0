package org.melrato.batteryalert;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Vérificateur périodique (~15 min) de la batterie.
 * La décision (un SMS à chaque seuil atteint, un seul jusqu'au chargement) vit dans evaluate().
 */
public class BatteryWorker extends Worker {
  private static final String WORK_NAME = "battery-check";

  public BatteryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  static void schedule(Context context) {
    PeriodicWorkRequest request =
        new PeriodicWorkRequest.Builder(BatteryWorker.class, 15L, TimeUnit.MINUTES).build();
    // The unique name keeps a single periodic job; UPDATE replaces the existing request instead of
    // adding a second one.
    WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
  }
  @NonNull
  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    // With a null receiver this only returns the last sticky battery intent and registers nothing.
    Intent sticky = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (sticky == null) return Result.success();

    int level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    int status = sticky.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    if (level < 0 || scale <= 0) return Result.success();

    int pct = level * 100 / scale;
    boolean charging =
        status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL;
    evaluate(ctx, pct, charging, false);
    return Result.success();
  }

  /**
   * Décision + envoi, partagés entre le service et le vérificateur périodique.
   * Mode normal : un SMS par seuil atteint, un seul jusqu'au chargement.
   * Mode {@code force} : envoie aussi pour les seuils déjà déclenchés, sans modifier
   * l'état des alertes enregistré.
   */
  static String evaluate(Context ctx, int pct, boolean charging, boolean force) {
    List<Integer> th = Prefs.thresholds(ctx);
    Set<Integer> fired = Prefs.fired(ctx);

    if (charging) {
      if (!force && !fired.isEmpty()) Prefs.setFired(ctx, new HashSet<>()); // un chargement ré-arme les alertes
      return "Charging: no alert.";
    }
    List<Integer> hits = new ArrayList<>();
    boolean changed = false;
    for (int p : th) {
      // A level above a threshold re-arms it. With thresholds [20, 10] and fired {20}, a reading
      // of 35 removes 20.
      if (pct > p) {
        changed |= fired.remove(p);
      } else if (force || !fired.contains(p)) {
        hits.add(p);
      }
    }
    if (hits.isEmpty()) {
      if (!force && changed) Prefs.setFired(ctx, fired);
      return pct + "% : no new alert point reached (points " + th + ").";
    }

    String message = "Battery low: my phone is at " + pct + "%.";
    int sent = SmsSender.sendAll(ctx, message, force);
    // Force mode sends without reading or writing the stored fired set.
    if (!force) {
      // If nothing was sent, the thresholds stay unfired, so the next check tries again.
      if (sent > 0) fired.addAll(hits); // ne consomme l'alerte que si elle a réellement été envoyée
      if (sent > 0 || changed) Prefs.setFired(ctx, fired);
    }
    if (sent > 0)
      return pct + "% reached " + hits + ": alert sent to " + sent + " number(s).";
    return pct + "% reached " + hits + ": nothing sent (no numbers or SMS permission).";
  }
}
