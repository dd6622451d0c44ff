/*
 * Keeps push preferences and per-event outcomes in one private SharedPreferences file. The stored
 * choice belongs to an owner session id and can be bound to an account by the SHA-256 hex of the
 * user id. suspend keeps only the choice keys so that resume can restore them for the same
 * account; any mismatch clears everything. Quiet hours are minutes of the day in Kyiv time.
 * Outcomes sit under "event-<id>", with the write time under "time-<id>".
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class PushSettings {
    private final SharedPreferences prefs;

    PushSettings(Context context) {
        prefs = context.getSharedPreferences("push-v1", Context.MODE_PRIVATE);
    }

    String owner() {
        return prefs.getString("owner", "");
    }

    /**
     * The opt-in counts only for the owner it was saved under; a null or empty owner is never
     * enabled.
     */
    boolean enabled(String owner) {
        return owner != null && !owner.isEmpty() && owner.equals(owner()) && prefs.getBoolean("enabled", false);
    }

    void enable(String owner, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Switching owner wipes every key, including recorded outcomes and the bound account,
        // before the new owner is saved.
        if (!Objects.equals(owner, owner())) editor.clear();
        persist(editor.putString("owner", owner).putBoolean("enabled", value));
    }

    private void persist(SharedPreferences.Editor edit) {
        // commit writes synchronously and reports failure; the exception stops callers from
        // continuing with settings that were not saved.
        if (!edit.commit()) throw new IllegalStateException("Push settings unavailable");
    }

    void clear() {
        persist(prefs.edit().clear());
    }

    void bind(String owner, String user) {
        if (owner == null || owner.isEmpty() || !owner.equals(owner())
                || user == null || user.isEmpty()) return;
        String bound = digest(user);
        // Written with apply, so unlike persist a failed write goes unreported.
        if (!bound.equals(prefs.getString("account", "")))
            prefs.edit().putString("account", bound).apply();
    }

    // Keeps the stored choice of a bound account and drops everything else.
    void suspend() {
        if (prefs.getString("account", "").isEmpty()) {
            clear();
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Besides the owner, this drops the stored status and all event and time entries.
        for (String key : prefs.getAll().keySet()) if (!CHOICE.contains(key)) editor.remove(key);
        persist(editor);
    }

    // Restores the stored choice only for the account it was bound to.
    boolean resume(String owner, String user) {
        if (owner == null || owner.isEmpty() || user == null || user.isEmpty()
                || !digest(user).equals(prefs.getString("account", ""))) {
            clear();
            return false;
        }
        persist(prefs.edit().putString("owner", owner));
        // True only if the kept opt-in flag was on.
        return enabled(owner);
    }

    static String digest(String user) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256")
                    .digest(user.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format(Locale.ROOT, "%02x", value));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    boolean quietEnabled() {
        return prefs.getBoolean("quiet", false);
    }

    int quietStart() {
        // Defaults are minutes after midnight: 1320 is 22:00 and 480 is 08:00.
        return prefs.getInt("start", 1320);
    }

    int quietEnd() {
        return prefs.getInt("end", 480);
    }

    int lead() {
        return prefs.getInt("lead", 15);
    }

    void quiet(boolean enabled, int start, int end) {
        persist(prefs.edit().putBoolean("quiet", enabled).putInt("start", start).putInt("end", end));
    }

    void lead(int minutes) {
        persist(prefs.edit().putInt("lead", minutes));
    }

    static boolean isQuiet(boolean enabled, int start, int end, Instant now) {
        if (!enabled) return false;
        ZonedDateTime kyiv = now.atZone(ZoneId.of("Europe/Kyiv"));
        int minute = kyiv.getHour() * 60 + kyiv.getMinute();
        // start < end is a same-day window; otherwise it wraps midnight. With 1320 and 480, 23:30
        // gives 1410 >= 1320 and 07:59 gives 479 < 480, both quiet, while 08:00 gives 480 and is
        // not. Equal start and end makes every minute quiet.
        return start < end ? minute >= start && minute < end : minute >= start || minute < end;
    }

    boolean quietNow() {
        return isQuiet(quietEnabled(), quietStart(), quietEnd(), Instant.now());
    }

    String outcome(String id) {
        return prefs.getString("event-" + id, null);
    }

    boolean record(String id, String status) {
        SharedPreferences.Editor editor = prefs.edit();
        // Pruning starts only past 400 keys and removes both keys of each event older than a day
        // in the same commit as the new record. The commit result is returned, so false means the
        // status was not saved.
        if (prefs.getAll().size() > 400) {
            long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith("time-") && entry.getValue() instanceof Long
                        && (Long) entry.getValue() < cutoff)
                    editor.remove(entry.getKey()).remove("event-" + entry.getKey().substring(5));
            }
        }
        return editor.putString("event-" + id, status)
                .putLong("time-" + id, System.currentTimeMillis()).commit();
    }

    void status(String value) {
        prefs.edit().putString("status", value).apply();
    }

    String status() {
        return prefs.getString("status", "");
    }

    private static final Set<String> CHOICE = new HashSet<>(Arrays.asList(
            "account", "enabled", "quiet", "start", "end", "lead"));
}
