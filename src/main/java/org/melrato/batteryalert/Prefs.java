/*
 * Keeps the app's settings in one private SharedPreferences file. Numbers are joined with
 * newlines. Integer lists are stored in their List or Set toString form and read back by ints(),
 * so every writer must keep that bracketed, comma-separated shape. Each write uses apply(), which
 * updates the in-memory values at once and writes to disk later.
 */
package org.melrato.batteryalert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The settings in SharedPreferences: the numbers to text, the alert points, the chosen SIM and
 * the alert points already texted since the last charge. Lists are stored as their toString().
 */
final class Prefs {

    private Prefs() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("battery_alert", Context.MODE_PRIVATE);
    }

    /** The stored numbers, in order. */
    static List<String> numberList(Context ctx) {
        String numbers = prefs(ctx).getString("numbers", "");
        // An empty string means no numbers, because splitting it would yield one empty entry. A
        // new mutable list is always returned.
        return new ArrayList<>(numbers.isEmpty() ? List.of() : Arrays.asList(numbers.split("\n")));
    }

    static void setNumberList(Context ctx, List<String> numbers) {
        prefs(ctx).edit().putString("numbers", String.join("\n", numbers)).apply();
    }

    /** The alert points, highest first; [20, 10] while none is stored. */
    static List<Integer> thresholds(Context ctx) {
        return ints(prefs(ctx).getString("thresholds", "[20, 10]"));
    }

    /** Stores the alert points highest first, without repeats. */
    static void setThresholds(Context ctx, Collection<Integer> points) {
        // A reverse-ordered TreeSet sorts descending and drops repeats, so [15, 50, 20, 20] is
        // stored as [50, 20, 15].
        Set<Integer> sorted = new TreeSet<>(Collections.reverseOrder());
        sorted.addAll(points);
        prefs(ctx).edit().putString("thresholds", sorted.toString()).apply();
    }

    /** A fresh set, which the caller may edit. */
    static Set<Integer> fired(Context ctx) {
        return new HashSet<>(ints(prefs(ctx).getString("fired", "[]")));
    }

    static void setFired(Context ctx, Set<Integer> fired) {
        prefs(ctx).edit().putString("fired", fired.toString()).apply();
    }

    /** The chosen SIM's subscription id, or -1 for none. */
    static int subId(Context ctx) {
        return prefs(ctx).getInt("subId", -1);
    }

    static void setSubId(Context ctx, int subId) {
        prefs(ctx).edit().putInt("subId", subId).apply();
    }

    /**
     * Strips brackets and spaces, then splits on commas, so "[20, 10]" yields 20 and 10. "[]"
     * leaves one empty part, which is skipped, and a non-numeric part makes parseInt throw.
     */
    private static List<Integer> ints(String stored) {
        List<Integer> out = new ArrayList<>();
        for (String part : stored.replaceAll("[\\[\\] ]", "").split(",")) {
            if (!part.isEmpty()) out.add(Integer.parseInt(part));
        }
        return out;
    }
}
