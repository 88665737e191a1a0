/*
 * Builds the app's single screen, whose five pages are swapped by tab taps, and wires each button
 * to the settings kept in Prefs. Phone numbers are edited in an in-memory list that reaches
 * storage only when Save is tapped. Alert points are written to Prefs on every add or remove and
 * redrawn from there. The Home page is refreshed from the sticky battery broadcast and
 * BatteryService.running on every tab switch and on every resume. Creating the activity also asks
 * for permissions, starts BatteryService and schedules BatteryWorker.
 */
package org.melrato.batteryalert;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/** The app's screen: the tabs show Home, Contacts, Alerts, Test and About. */
public class MainActivity extends Activity {

  /**
   * Request code for the contact picker; onActivityResult ignores any result that does not carry
   * it.
   */
  private static final int PICK_CONTACT = 1;
  /**
   * Pages in tab order: index i here pairs with the i-th child of the tabs row, and show() relies
   * on that pairing. Index 3 is the Test page, which the simulate button opens.
   */
  private static final int[] PAGES = {
      R.id.pageHome, R.id.pageContacts, R.id.pageAlerts, R.id.pageTest, R.id.pageAbout};

  /**
   * Working copy of the numbers, loaded from Prefs in onCreate; adds, picks and row taps change
   * only this list until Save stores it.
   */
  private final List<String> numbers = new ArrayList<>();
  /** Each entry of sim's subscription id; -1 is the system default. */
  private final List<Integer> simIds = new ArrayList<>();

  /**
   * Registered only between onResume and onPause, so send reports that arrive while the screen is
   * hidden are dropped. Each report carries its number, and the broadcast's result code picks the
   * word: RESULT_OK (-1) gives "111: sent", any other code gives "failed".
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      TextView status = findViewById(R.id.status);
      status.append("\n" + intent.getStringExtra(SmsSender.EXTRA_NUMBER)
          + (getResultCode() == RESULT_OK ? ": sent" : ": failed"));
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ViewGroup tabs = findViewById(R.id.tabs);
    // Each tab's listener captures its own copy of the index, because a lambda cannot capture the
    // changing loop variable.
    for (int i = 0; i < PAGES.length; i++) {
      int page = i;
      tabs.getChildAt(i).setOnClickListener(v -> show(page));
    }
    ViewGroup presets = findViewById(R.id.presetRow);
    // A preset's label is parsed as its percent at tap time, so every label must be a plain whole
    // number or parseInt throws.
    for (int i = 0; i < presets.getChildCount(); i++) {
      presets.getChildAt(i).setOnClickListener(
          v -> addThreshold(Integer.parseInt(((TextView) v).getText().toString())));
    }
    findViewById(R.id.simulate).setOnClickListener(v -> show(3));
    // text() trims the input, so blank or space-only input is refused; duplicate numbers are
    // accepted as typed.
    findViewById(R.id.add).setOnClickListener(v -> {
      String number = text(R.id.newNumber);
      if (number.isEmpty()) {
        toast("Type a number first.");
        return;
      }
      numbers.add(number);
      showNumbers();
    });
    findViewById(R.id.pickContact).setOnClickListener(v -> startActivityForResult(
        new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), PICK_CONTACT));
    // simIds is filled in the same order as the spinner items, so the selected position maps
    // straight to an id, and position 0 stores -1.
    findViewById(R.id.save).setOnClickListener(v -> {
      Prefs.setNumberList(this, numbers);
      Prefs.setSubId(this, simIds.get(((Spinner) findViewById(R.id.sim)).getSelectedItemPosition()));
      toast("Saved.");
    });
    // percent() gives -1 for input that is not a number, and addThreshold rejects that with its
    // range message.
    findViewById(R.id.addThreshold).setOnClickListener(v -> addThreshold(percent(R.id.newThreshold)));
    // Runs the real alert evaluation with the typed percent. The returned report replaces the
    // status text, and the receiver then appends one line per number.
    findViewById(R.id.test).setOnClickListener(v -> {
      int pct = percent(R.id.simPercent);
      if (pct < 0) {
        toast("Type a battery percent first.");
        return;
      }
      ((TextView) findViewById(R.id.status)).setText(BatteryWorker.evaluate(this, pct, false, true));
    });
    findViewById(R.id.batteryOpt).setOnClickListener(v -> startActivity(new Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getPackageName()))));
    // The site follows the package name: https://melrato.org.
    String[] name = getPackageName().split("\\.");
    // The host is the package name's second dot-separated part, a dot, then its first part.
    findViewById(R.id.visitSite).setOnClickListener(v -> startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + name[1] + "." + name[0]))));
    try {
      ((TextView) findViewById(R.id.aboutVersion)).setText(
          "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always installed.
    }

    // addAll fills the empty field only once, because onCreate runs once per activity instance.
    // The lists and the spinner are filled before show(0) draws Home.
    numbers.addAll(Prefs.numberList(this));
    showNumbers();
    showThresholds();
    showSims();
    show(0);
    String[] permissions = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.POST_NOTIFICATIONS};
    // POST_NOTIFICATIONS is asked for from API 33.
    requestPermissions(Arrays.copyOf(permissions, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 3 : 2), 1);
    BatteryService.start(this);
    BatteryWorker.schedule(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Home is redrawn on every resume, so the battery level and monitor state are current after
    // returning to the app.
    registerReceiver(receiver, new IntentFilter(SmsSender.ACTION_SENT), RECEIVER_NOT_EXPORTED);
    home();
  }

  @Override
  protected void onPause() {
    // Unregistering here mirrors the registration in onResume; a report that arrives while the
    // activity is paused is lost.
    unregisterReceiver(receiver);
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // READ_PHONE_STATE lets the SIMs be listed.
    showSims();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled picks, other request codes and a missing result intent are all ignored.
    if (requestCode != PICK_CONTACT || resultCode != RESULT_OK || data == null) return;
    // Only the number column of the picked row is read. try-with-resources closes the cursor, and
    // a null or empty cursor adds nothing.
    try (Cursor c = getContentResolver().query(data.getData(), new String[] {Phone.NUMBER}, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        numbers.add(c.getString(0));
        showNumbers();
      }
    }
  }

  /**
   * Shows the page at the given index, hides the other four and marks only its tab; background
   * resource 0 clears the unselected tabs. Home is refreshed whichever page is chosen.
   */
  private void show(int page) {
    ViewGroup tabs = findViewById(R.id.tabs);
    for (int i = 0; i < PAGES.length; i++) {
      findViewById(PAGES[i]).setVisibility(i == page ? View.VISIBLE : View.GONE);
      tabs.getChildAt(i).setBackgroundResource(i == page ? R.drawable.bg_tab_selected : 0);
    }
    home();
  }

  private void home() {
    // With a null receiver this returns the last sticky battery intent without registering
    // anything. If there is none, an empty intent makes every extra fall back to -1.
    Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery == null) battery = new Intent();
    int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // The level is scaled to a percent by integer division, so level 57 of scale 100 gives 57%. A
    // missing level or a scale of 0 or less shows --%, and status FULL reads as Charging, as
    // CHARGING does.
    int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    ((TextView) findViewById(R.id.heroPct)).setText(level < 0 || scale <= 0 ? "--%" : level * 100 / scale + "%");
    ((TextView) findViewById(R.id.heroSub)).setText(status == BatteryManager.BATTERY_STATUS_CHARGING
        || status == BatteryManager.BATTERY_STATUS_FULL ? "Charging" : "On battery");
    // The monitor state is read once per call, so it changes only on the next tab switch or
    // resume. The summary reads Prefs, so unsaved number edits do not appear in it.
    TextView state = findViewById(R.id.heroState);
    state.setText(BatteryService.running ? "Monitor running" : "Monitor stopped");
    state.setBackgroundResource(BatteryService.running ? R.drawable.bg_pill_ok : R.drawable.bg_pill_off);
    ((TextView) findViewById(R.id.summary)).setText(
        "Texting " + Prefs.numberList(this) + " at " + Prefs.thresholds(this) + "%.");
  }

  private void showNumbers() {
    // A row tap removes that index from the working list and redraws, so the remaining rows get
    // fresh indexes.
    rows(R.id.numberList, numbers, "", i -> {
      numbers.remove(i);
      showNumbers();
    });
  }

  private void showThresholds() {
    // Prefs returns a fresh list. A row tap removes the entry, writes the rest back at once and
    // rebuilds from storage.
    List<Integer> points = Prefs.thresholds(this);
    rows(R.id.thresholdList, points, "%", i -> {
      points.remove(i);
      Prefs.setThresholds(this, points);
      showThresholds();
    });
  }

  /**
   * Accepts 1 to 100. setThresholds sorts the list and drops repeats, so adding a point that
   * already exists only redraws the same list.
   */
  private void addThreshold(int pct) {
    if (pct < 1 || pct > 100) {
      toast("An alert point is a whole number from 1 to 100.");
      return;
    }
    List<Integer> points = Prefs.thresholds(this);
    points.add(pct);
    Prefs.setThresholds(this, points);
    showThresholds();
  }

  /**
   * Both lists are rebuilt from scratch with the default at position 0, which keeps simIds and the
   * spinner index-aligned.
   */
  private void showSims() {
    simIds.clear();
    simIds.add(-1);
    ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
    names.add("System default");
    for (SubscriptionInfo s : SmsSender.activeSims(this)) {
      simIds.add(s.getSubscriptionId());
      names.add(String.valueOf(s.getDisplayName()));
    }
    Spinner sim = findViewById(R.id.sim);
    sim.setAdapter(names);
    // A saved id that matches no active SIM gives indexOf -1, and Math.max turns that into the
    // default entry.
    sim.setSelection(Math.max(0, simIds.indexOf(Prefs.subId(this))));
  }

  /** Lists {@code items} a row each; tapping a row removes it. */
  private void rows(int listId, List<?> items, String unit, IntConsumer remove) {
    // Rows are rebuilt from scratch. Each row captures its own index, so the removal callback gets
    // the position the row had when it was drawn.
    ViewGroup list = findViewById(listId);
    list.removeAllViews();
    for (int i = 0; i < items.size(); i++) {
      TextView row = new TextView(this);
      row.setText(items.get(i) + unit + "   \u2715");
      row.setBackgroundResource(R.drawable.bg_row);
      row.setPadding(24, 24, 24, 24);
      int index = i;
      row.setOnClickListener(v -> remove.accept(index));
      list.addView(row);
    }
  }

  private String text(int fieldId) {
    return ((TextView) findViewById(fieldId)).getText().toString().trim();
  }

  /** The field's whole number, or -1 when it holds none. */
  private int percent(int fieldId) {
    String text = text(fieldId);
    // Only one to three digits pass the pattern. "7.5", "-5" and "" give -1, while "101" gives 101
    // and is left to the caller's range check.
    return text.matches("\\d{1,3}") ? Integer.parseInt(text) : -1;
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }
}
