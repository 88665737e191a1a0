/*
 * Launches the app once under Robolectric and prints what Home shows and whether the monitor and
 * periodic check started. The battery level comes from the "battery" system property, 57 by
 * default, with scale 100. No status extra is sent, so Home reads "On battery". WorkManager is
 * initialised before the activity, because onCreate schedules the battery-check work whose state
 * is printed at the end.
 */
package org.melrato.batteryalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The app's start under Robolectric, its host here: see the README. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 57))
        .putExtra(BatteryManager.EXTRA_SCALE, 100));
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (int id : new int[] {R.id.heroPct, R.id.heroState, R.id.heroSub, R.id.summary}) {
      System.out.println(((TextView) a.findViewById(id)).getText());
    }
    System.out.println("Started " + shadowOf(app).getNextStartedService().getComponent().getShortClassName()
        + "; battery-check " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("battery-check").get().get(0).getState());
  }
}
