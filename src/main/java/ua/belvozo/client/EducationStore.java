/*
 * Keeps the guidance progress in a private SharedPreferences file: tour status, current flow and
 * cursor, feature baseline, and acknowledged feature ids. On first use it sets the baseline from
 * the older preferences file: users who had a guide step get baseline 0, so every feature counts
 * as new, and fresh installs get the app's version code. Every write is a synchronous commit,
 * and a failed commit throws.
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class EducationStore {
    private final SharedPreferences prefs;

    EducationStore(Context context) {
        prefs = context.getSharedPreferences("education-v1", Context.MODE_PRIVATE);
        if (!prefs.contains("baseline")) {
            SharedPreferences legacy = context.getSharedPreferences("prototype-v1", Context.MODE_PRIVATE);
            boolean legacyGuide = legacy.contains("guideStep");
            // A legacy guide step of 3 or more counts as a finished tour.
            boolean completedGuide = legacy.getInt("guideStep", 0) >= 3;
            write(prefs.edit()
                    .putInt("baseline", legacyGuide ? 0 : BuildConfig.VERSION_CODE)
                    .putString("status", completedGuide ? "complete" : "pending"));
        }
    }

    private void write(SharedPreferences.Editor editor) {
        // commit() returns false when the write failed; throwing then means stored progress never
        // silently falls behind memory.
        if (!editor.commit()) throw new IllegalStateException("Education storage unavailable");
    }

    String status() { return prefs.getString("status", "pending"); }

    boolean active() { return status().equals("active"); }

    String flow() { return prefs.getString("flow", "basics"); }

    String cursor() { return prefs.getString("cursor", "add"); }

    void start(String page) {
        // Starting a flow sets the cursor to its first step; steps() never returns an empty list,
        // so get(0) cannot fail.
        write(prefs.edit().putString("status", "active").putString("flow", page).putString("cursor", Education.steps(page).get(0)));
    }

    void cursor(String page) { write(prefs.edit().putString("cursor", page)); }

    void finish(boolean skipped) {
        write(prefs.edit().putString("status", skipped ? "skipped" : "complete"));
    }

    int baseline() { return prefs.getInt("baseline", BuildConfig.VERSION_CODE); }

    /**
     * Returns a copy, so callers and acknowledge() can add to it without changing the set that
     * SharedPreferences returned.
     */
    Set<String> acknowledged() { return new HashSet<>(prefs.getStringSet("acknowledged", Collections.emptySet())); }

    void acknowledge(List<Education.Feature> features) {
        Set<String> identifiers = acknowledged();
        for (Education.Feature feature : features) identifiers.add(feature.id);
        write(prefs.edit().putStringSet("acknowledged", identifiers));
    }
}
