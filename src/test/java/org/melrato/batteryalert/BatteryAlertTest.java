/*
 * Robolectric tests drive MainActivity, BatteryService, BatteryWorker, SmsSender and Prefs
 * together against shadowed system services. Each test starts with a test WorkManager, SEND_SMS
 * granted, subscription 1 as the default SMS SIM and a sticky battery at 50% and discharging.
 * battery() replaces the sticky broadcast and idles the main looper, so registered receivers have
 * run before the next assertion. Sent texts are read from the shadow SmsManager of subscription 1,
 * so the alert tests depend on that default.
 */
package org.melrato.batteryalert;

import static android.Manifest.permission.*;
import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.*;
import android.view.*;
import android.widget.*;
import androidx.work.*;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class BatteryAlertTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // WorkManager must be initialised before any activity launch, because onCreate schedules the
    // periodic work.
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    shadowOf(app).grantPermissions(SEND_SMS);
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
    battery(50, BATTERY_STATUS_DISCHARGING);
  }

  private void battery(int level, int status) {
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(EXTRA_LEVEL, level).putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_STATUS, status));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static MainActivity launch() {
    // setup() runs create, start and resume, so the send receiver is registered and Home is drawn.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static String lastSms() {
    // Only the most recent text is visible, so repeated assertions show whether a newer text was
    // sent.
    return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams().getText();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static void enter(Activity a, int field, String text, int button) {
    ((TextView) a.findViewById(field)).setText(text);
    a.findViewById(button).performClick();
  }

  private void setSims() {
    // With these two active SIMs, the spinner lists the default at position 0 and ids 1 and 2 at
    // positions 1 and 2.
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
  }

  @Test
  public void startOpensHomeAsksPermissionsAndStartsTheMonitor() throws Exception {
    MainActivity a = launch();
    assertEquals(View.VISIBLE, a.findViewById(R.id.pageHome).getVisibility());
    ViewGroup tabs = a.findViewById(R.id.tabs);
    tabs.getChildAt(4).performClick();
    assertEquals(View.GONE, a.findViewById(R.id.pageHome).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.pageAbout).getVisibility());
    // Tab 4 is About. The selected tab gets bg_tab_selected, while background resource 0 leaves
    // tab 0 with no background.
    assertEquals(R.drawable.bg_tab_selected, shadowOf(tabs.getChildAt(4).getBackground()).getCreatedFromResId());
    assertNull(tabs.getChildAt(0).getBackground());
    // All three permissions are expected, which holds only when the test SDK is 33 or above.
    assertArrayEquals(new String[] {SEND_SMS, READ_PHONE_STATE, POST_NOTIFICATIONS},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("battery-check").get().size());
  }

  @Test
  public void homeShowsTheBatteryTheMonitorAndTheSettings() {
    // The level is set before launch, so the first Home draw reads 57%.
    battery(57, BATTERY_STATUS_DISCHARGING);
    MainActivity a = launch();
    assertEquals("57%", text(a, R.id.heroPct));
    assertEquals("On battery", text(a, R.id.heroSub));
    assertEquals("Monitor stopped", text(a, R.id.heroState));
    assertEquals("Texting [] at [20, 10]%.", text(a, R.id.summary));
    // The service is created after launch, so Home first shows the monitor stopped. Clicking
    // simulate calls show(), which redraws the state as running.
    ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class).create();
    a.findViewById(R.id.simulate).performClick();
    assertEquals(View.VISIBLE, a.findViewById(R.id.pageTest).getVisibility());
    assertEquals("Monitor running", text(a, R.id.heroState));
    assertEquals(R.drawable.bg_pill_ok, shadowOf(a.findViewById(R.id.heroState).getBackground()).getCreatedFromResId());
    service.destroy();
  }

  @Test
  public void notificationFollowsTheBatteryAndOpensTheApp() {
    Prefs.setNumberList(app, List.of("111", "222"));
    ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class).create();
    ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
    battery(40, BATTERY_STATUS_DISCHARGING);
    // After the second change the notification must reflect 39% and the two saved numbers.
    battery(39, BATTERY_STATUS_DISCHARGING);
    Notification n = nm.getNotification(1);
    assertEquals("Battery 39% \u00b7 texting 2 contact(s) at [20, 10]%", shadowOf(n).getContentText());
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    service.destroy();
  }

  @Test
  public void alertTextsEveryNumberOncePerPointUntilCharging() {
    Prefs.setNumberList(app, List.of("111", "222"));
    ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class).create();
    // Reaching 20% sends to every number and records 20 as fired.
    battery(20, BATTERY_STATUS_DISCHARGING);
    assertEquals("Battery low: my phone is at 20%.", lastSms());
    assertEquals(Set.of(20), Prefs.fired(app));
    // 19% is still under the fired 20 point, so no new text is sent.
    battery(19, BATTERY_STATUS_DISCHARGING);
    assertEquals("Battery low: my phone is at 20%.", lastSms());
    // Charging empties the fired set.
    battery(19, BATTERY_STATUS_CHARGING);
    assertEquals(Set.of(), Prefs.fired(app));
    // Once the set is empty, discharging to 18% is under 20 again, and the text uses the current
    // percent.
    battery(18, BATTERY_STATUS_DISCHARGING);
    assertEquals("Battery low: my phone is at 18%.", lastSms());
    service.destroy();
  }

  @Test
  public void periodicCheckEvaluatesTheStickyBattery() throws Exception {
    Prefs.setNumberList(app, List.of("111"));
    launch();
    WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("battery-check").get().get(0);
    battery(15, BATTERY_STATUS_DISCHARGING);
    // Marking the period as met runs the worker once; it reads the sticky 15% battery rather than
    // a passed-in value.
    WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
    assertEquals("Battery low: my phone is at 15%.", lastSms());
  }

  @Test
  public void evaluateConsumesOnlySentPointsReArmsAboveThemAndForceKeepsState() {
    Prefs.setNumberList(app, List.of("111"));
    // With SEND_SMS denied nothing is sent, so 20 is not recorded as fired.
    shadowOf(app).denyPermissions(SEND_SMS);
    BatteryWorker.evaluate(app, 20, false, false);
    assertEquals(Set.of(), Prefs.fired(app));
    shadowOf(app).grantPermissions(SEND_SMS);
    // At 10% both points are reached and both are named in the report.
    assertEquals("10% reached [20, 10]: alert sent to 1 number(s).", BatteryWorker.evaluate(app, 10, false, false));
    // At 12% the battery is above 10 again, so 10 leaves the fired set while 20 stays in it.
    BatteryWorker.evaluate(app, 12, false, false);
    assertEquals(Set.of(20), Prefs.fired(app));
    // With the last argument true, 18% still reports the already-fired 20 point, and the fired set
    // stays as it was.
    assertEquals("18% reached [20]: alert sent to 1 number(s).", BatteryWorker.evaluate(app, 18, false, true));
    assertEquals(Set.of(20), Prefs.fired(app));
  }

  @Test
  public void managerTakesTheChosenSimElseTheDefaultElseTheFirst() {
    setSims();
    Prefs.setSubId(app, 2);
    // Chosen SIM 2 is active, so it is used.
    assertEquals(2, SmsSender.manager(app).getSubscriptionId());
    Prefs.setSubId(app, 3);
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(2);
    // Chosen SIM 3 is not active, so the default SMS SIM 2 is used.
    assertEquals(2, SmsSender.manager(app).getSubscriptionId());
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
    // With no valid default, the first active SIM, id 1, is used.
    assertEquals(1, SmsSender.manager(app).getSubscriptionId());
  }

  @Test
  public void numbersAreTypedPickedRemovedAndSaved() {
    MainActivity a = launch();
    enter(a, R.id.newNumber, "111", R.id.add);
    // A single space trims to empty and is refused with a toast.
    enter(a, R.id.newNumber, " ", R.id.add);
    assertEquals("Type a number first.", ShadowToast.getTextOfLatestToast());
    enter(a, R.id.newNumber, "222", R.id.add);
    a.findViewById(R.id.pickContact).performClick();
    RoboCursor contact = new RoboCursor();
    contact.setResults(new Object[][] {{"333"}});
    // The contact picker is faked: the cursor registered for this URI returns "333" as its only
    // number.
    Uri picked = Uri.parse("content://com.android.contacts/data/7");
    shadowOf(a.getContentResolver()).setCursor(picked, contact);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    ViewGroup rows = a.findViewById(R.id.numberList);
    // Tapping row 0 removes "111" and leaves "222" and "333"; only Save writes them to Prefs.
    rows.getChildAt(0).performClick();
    assertEquals(2, rows.getChildCount());
    a.findViewById(R.id.save).performClick();
    assertEquals(List.of("222", "333"), Prefs.numberList(app));
  }

  @Test
  public void simChoiceIsSaved() {
    setSims();
    MainActivity a = launch();
    ((Spinner) a.findViewById(R.id.sim)).setSelection(2);
    a.findViewById(R.id.save).performClick();
    assertEquals(2, Prefs.subId(app));
  }

  @Test
  public void alertPointsAreStoredAtOnceHighestFirstWithoutRepeats() {
    MainActivity a = launch();
    enter(a, R.id.newThreshold, "15", R.id.addThreshold);
    ((ViewGroup) a.findViewById(R.id.presetRow)).getChildAt(0).performClick();
    enter(a, R.id.newThreshold, "20", R.id.addThreshold);
    ((ViewGroup) a.findViewById(R.id.thresholdList)).getChildAt(3).performClick();
    assertEquals(List.of(50, 20, 15), Prefs.thresholds(app));
    // 0 and 101 fail the range check; "7.5" fails the digit pattern, becomes -1, and gets the same
    // message.
    for (String refused : new String[] {"0", "101", "7.5"}) {
      enter(a, R.id.newThreshold, refused, R.id.addThreshold);
      assertEquals("An alert point is a whole number from 1 to 100.", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void testAlertTextsEveryNumberAndShowsTheReports() throws Exception {
    Prefs.setNumberList(app, List.of("111", "222"));
    MainActivity a = launch();
    // The fired set is written after launch. At 15% only the 20 point is reached, and the Test
    // button's evaluation still reports it.
    Prefs.setFired(app, Set.of(20));
    enter(a, R.id.simPercent, "", R.id.test);
    assertEquals("Type a battery percent first.", ShadowToast.getTextOfLatestToast());
    enter(a, R.id.simPercent, "15", R.id.test);
    assertEquals("Battery low: my phone is at 15%.", lastSms());
    for (int number = 0; number < 2; number++) {
      // The sent intents use request codes 0 and 1. Sending result number - 1 gives -1, RESULT_OK,
      // for the first and 0 for the second, so the status reads sent, then failed.
      PendingIntent.getBroadcast(app, number, new Intent(SmsSender.ACTION_SENT).setPackage(app.getPackageName()),
          PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send(number - 1);
    }
    // Idling delivers both reports to the receiver the resumed activity registered.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("15% reached [20]: alert sent to 2 number(s).\n111: sent\n222: failed", text(a, R.id.status));
  }

  @Test
  public void batteryOptOpensTheExemptionRequest() {
    MainActivity a = launch();
    a.findViewById(R.id.batteryOpt).performClick();
    Intent request = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    assertEquals("package:org.melrato.batteryalert", request.getDataString());
  }

  @Test
  public void aboutShowsTheVersionAndOpensTheSite() {
    MainActivity a = launch();
    // The text is built from the package's versionName.
    assertEquals("Version 1.0", text(a, R.id.aboutVersion));
    a.findViewById(R.id.visitSite).performClick();
    assertEquals("https://melrato.org", shadowOf(a).getNextStartedActivity().getDataString());
  }
}
