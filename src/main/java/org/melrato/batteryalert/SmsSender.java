package org.melrato.batteryalert;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends SMS to every stored number, choosing the SIM card: the user-chosen one
 * if it is active, else the system default SMS subscription, else the first
 * active SIM. Send failures are logged per number.
 */
final class SmsSender {

    private static final String TAG = "BatteryAlert";
    static final String ACTION_SENT = "org.melrato.batteryalert.SMS_SENT";
    static final String EXTRA_NUMBER = "number";

    private SmsSender() {
    }

    /**
     * Sends {@code message} to every stored number via the chosen SMS manager.
     * Does nothing (returns 0) without SEND_SMS. When {@code reportSent} is
     * set, a sent-status broadcast is requested for each number. Returns how many
     * numbers were sent to without an error.
     */
    static int sendAll(Context ctx, String message, boolean reportSent) {
        if (ctx.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "SEND_SMS not granted");
            return 0;
        }
        SmsManager sms = manager(ctx);
        int requestCode = 0;
        int sent = 0;
        for (String number : Prefs.numberList(ctx)) {
            try {
                ArrayList<String> parts = sms.divideMessage(message);
                PendingIntent sentIntent = null;
                if (reportSent) {
                    // setPackage keeps the sent-status broadcast inside this app.
                    Intent i = new Intent(ACTION_SENT)
                            .setPackage(ctx.getPackageName())
                            .putExtra(EXTRA_NUMBER, number);
                    // Each number gets its own request code. With a shared code and
                    // FLAG_UPDATE_CURRENT, the PendingIntents would collapse into one, and every
                    // report would carry the last number.
                    sentIntent = PendingIntent.getBroadcast(ctx, requestCode++, i,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                if (parts.size() == 1) {
                    sms.sendTextMessage(number, null, message, sentIntent, null);
                } else {
                    ArrayList<PendingIntent> sentList = null;
                    if (sentIntent != null) {
                        sentList = new ArrayList<>();
                        // The multipart call expects one entry per part. Every part reuses the
                        // same intent, so each part reports under this number.
                        for (int j = 0; j < parts.size(); j++) {
                            sentList.add(sentIntent);
                        }
                    }
                    sms.sendMultipartTextMessage(number, null, parts, sentList, null);
                }
                // This counts handoffs to the SMS manager, not deliveries, and counts a multipart
                // message once.
                sent++;
            } catch (RuntimeException e) {
                // One failing number is logged and skipped; the rest are still sent.
                Log.e(TAG, "SMS to " + number + " failed", e);
            }
        }
        return sent;
    }

    /** All active SIM subscriptions, or an empty list (never null) if unreadable. */
    static List<SubscriptionInfo> activeSims(Context ctx) {
        try {
            SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> infos = sm.getActiveSubscriptionInfoList();
            return infos != null ? infos : Collections.emptyList();
        } catch (SecurityException e) {
            return Collections.emptyList();
        }
    }

    /** The {@link SmsManager} for the chosen/default SIM, or the system one. */
    static SmsManager manager(Context ctx) {
        List<SubscriptionInfo> subs = activeSims(ctx);
        int wanted = Prefs.subId(ctx);
        // If no branch below picks a SIM, the system manager is used.
        int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

        // A stored SIM choice counts only while it is still active, for example not after that
        // card was removed.
        boolean wantedActive = false;
        for (SubscriptionInfo s : subs) {
            if (s.getSubscriptionId() == wanted) {
                wantedActive = true;
                break;
            }
        }
        if (wantedActive) {
            subId = wanted;
        } else {
            int sysDefault = SubscriptionManager.getDefaultSmsSubscriptionId();
            if (sysDefault != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                subId = sysDefault;
            } else if (!subs.isEmpty()) {
                subId = subs.get(0).getSubscriptionId();
            }
        }
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return ctx.getSystemService(SmsManager.class);
        }
        return SmsManager.getSmsManagerForSubscriptionId(subId);
    }
}
