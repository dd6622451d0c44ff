/*
 * Keeps widget settings as JSON strings in a private preferences file: each widget's owner, chosen
 * ids and name lock under "instance-<id>", its shown day under "day-<id>", and one pick request
 * under "pending". Entries belong to an owner, and get and retainOwner hide or drop those whose
 * owner is not the active one. A pick runs in order: begin stores a token with the ids, confirm
 * copies the ids into a widget's entry and records the token, and confirmed checks that token
 * later. Every write commits at once and throws if the commit fails.
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetStore {
    static final int MAX = 20;
    private final SharedPreferences prefs;

    WidgetStore(Context context) {
        prefs = context.getSharedPreferences("widgets-v1", Context.MODE_PRIVATE);
    }

    private void write(android.content.SharedPreferences.Editor edit) {
        // commit writes synchronously and returns false on failure, so throwing here means callers
        // never assume a save that did not happen.
        if (!edit.commit()) throw new IllegalStateException("Widget settings unavailable");
    }

    /**
     * Accepts one to twenty distinct, non-null, non-empty ids and returns a copy; for example
     * ["a","a"] fails because its set has size 1.
     */
    static List<String> validate(List<String> ids) {
        if (ids.isEmpty() || ids.size() > MAX || new HashSet<>(ids).size() != ids.size()
                || ids.stream().anyMatch(id -> id == null || id.isEmpty()))
            throw new IllegalArgumentException("Select one to twenty objects");
        return new ArrayList<>(ids);
    }

    private JSONObject json(String key) {
        try {
            // A missing key reads as "{}", and stored text that does not parse also gives an empty
            // object, so readers see absent fields rather than exceptions.
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    private static List<String> ids(JSONObject value) {
        List<String> result = new ArrayList<>();
        var ids = value.optJSONArray("ids");
        if (ids != null) for (int i = 0; i < ids.length(); i++) result.add(ids.optString(i));
        // A stored list that fails validation becomes an empty list, which callers treat as no
        // selection.
        try { return validate(result); } catch (IllegalArgumentException ignored) { return Collections.emptyList(); }
    }

    static final class Choice {
        final String owner; final List<String> ids;
        final boolean lockNames;
        Choice(String owner, List<String> ids) { this(owner, ids, false); }
        Choice(String owner, List<String> ids, boolean lockNames) {
            this.owner = owner; this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
            this.lockNames = lockNames;
        }
    }

    Choice get(int widget, String activeOwner) {
        var value = json("instance-" + widget);
        var owner = value.optString("owner");
        // A null active owner, or an entry saved under another owner, yields no choice.
        if (activeOwner == null || !activeOwner.equals(owner)) return null;
        var ids = ids(value);
        return ids.isEmpty() ? null : new Choice(activeOwner, ids, value.optBoolean("lock_names"));
    }

    void save(int widget, String owner, List<String> ids) {
        save(widget, owner, ids, false);
    }

    void save(int widget, String owner, List<String> ids, boolean lockNames) {
        if (widget <= 0 || owner == null) throw new IllegalArgumentException("Invalid widget owner");
        try {
            write(prefs.edit().putString("instance-" + widget, new JSONObject()
                .put("owner", owner).put("ids", new JSONArray(validate(ids)))
                .put("lock_names", lockNames).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the widget's settings and its shown day in one commit.
     */
    void remove(int widget) { write(prefs.edit().remove("instance-" + widget).remove("day-" + widget)); }

    /**
     * A saved day is kept only if it is exactly tomorrow: with today the 10th, a saved 11th
     * returns the 11th, while a saved 10th or 12th returns the 10th. An empty or unparsable string
     * throws a parse exception, which falls through to today.
     */
    LocalDate day(int widget, LocalDate today) {
        try {
            var saved = java.time.LocalDate.parse(prefs.getString("day-" + widget, ""));
            if (saved.equals(today.plusDays(1))) return saved;
        } catch (RuntimeException ignored) { }
        return today;
    }

    void day(int widget, LocalDate value, LocalDate today) {
        // Today is what reading returns by default, so it is stored as a removed key.
        write(value.equals(today) ? prefs.edit().remove("day-" + widget)
            : prefs.edit().putString("day-" + widget, value.toString()));
    }
    void clear() { write(prefs.edit().clear()); }

    void retainOwner(String activeOwner) {
        var edit = prefs.edit();
        var changed = false;
        // Removals collect in one editor and are committed together.
        for (var key : prefs.getAll().keySet()) if (key.startsWith("instance-") &&
            (activeOwner == null || !activeOwner.equals(json(key).optString("owner")))) {
                edit.remove(key); changed = true;
            }
        if (activeOwner == null || !activeOwner.equals(json("pending").optString("owner"))) {
            edit.remove("pending"); changed = true;
        }
        if (changed) write(edit);
    }

    String pendingToken() {
        var request = json("pending");
        // A request without "created" reads as 0, so its age is huge and it is cancelled.
        var age = System.currentTimeMillis() - request.optLong("created");
        // A pending request is valid for twenty minutes after it was created.
        if (age < 0 || age > 20 * 60_000) { cancelPending(); return ""; }
        return request.optString("token");
    }

    String begin(String owner, String session, List<String> ids) {
        // Only one unexpired request may exist at a time; an expired one is cleared by
        // pendingToken first.
        if (owner == null || session == null || !pendingToken().isEmpty()) return "";
        var token = UUID.randomUUID().toString();
        // Dropping the old confirmed token makes confirmed return false for earlier picks.
        try { write(prefs.edit().remove("confirmed").putString("pending", new JSONObject()
            .put("owner", owner).put("session", session).put("ids", new JSONArray(validate(ids)))
            .put("token", token).put("created", System.currentTimeMillis()).toString()));
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return token;
    }

    boolean confirm(String token, int widget, String owner, String session) {
        if (token == null || token.isEmpty() || !token.equals(pendingToken()) || widget <= 0) return false;
        var request = json("pending");
        if (owner == null || session == null || !owner.equals(request.optString("owner")) ||
                !session.equals(request.optString("session"))) { cancelPending(); return false; }
        // An already configured widget is never overwritten, and the request stays pending.
        if (prefs.contains("instance-" + widget) || ids(request).isEmpty()) return false;
        save(widget, owner, ids(request));
        // The ids are saved first, then pending is swapped for the confirmed token.
        write(prefs.edit().remove("pending").putString("confirmed", token));
        return true;
    }

    boolean confirmed(String token) {
        return token != null && !token.isEmpty() && token.equals(prefs.getString("confirmed", ""));
    }

    void cancelPending() { write(prefs.edit().remove("pending")); }
}
