/*
 * Decodes the current on/off power state per tracking id from a JSON feed, together with a bounded
 * list of recent changes, and renders them as Ukrainian text relative to a given moment. read
 * parses each row through state() and instant(), and a row that fails is dropped without affecting
 * the others. title, detail and summary build their text from change() and when(), which compare
 * calendar days in Schedule.ZONE.
 */
package ua.belvozo.client;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PowerStatus {
    /**
     * Per row, changes beyond this count are ignored in feed order.
     */
    static final int MAX_CHANGES = 6;

    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("HH:mm").withZone(Schedule.ZONE);
    private static final DateTimeFormatter DAY = DateTimeFormatter
            .ofPattern("dd.MM").withZone(Schedule.ZONE);

    final boolean on, linked;
    final Instant since;
    final List<Change> changes;

    PowerStatus(boolean on, Instant since, boolean linked, List<Change> changes) {
        this.on = on;
        this.since = since;
        this.linked = linked;
        this.changes = Collections.unmodifiableList(changes);
    }

    static Map<String, PowerStatus> read(JSONObject root, Set<String> keys) {
        Map<String, PowerStatus> out = new HashMap<>();
        JSONArray rows = root == null ? null : root.optJSONArray("items");
        // Only the first 300 rows are scanned. The first row that decodes successfully for a key
        // wins, and later rows for that key are skipped. A failed row puts nothing, so a later
        // valid row can still fill its key.
        for (int i = 0; rows != null && i < rows.length() && i < 300; i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                String key = row.getString("tracking_id");
                if (!keys.contains(key) || out.containsKey(key)) continue;
                boolean on = state(row.getString("status"));
                // since may stay null, and summary() and detail() then omit the time.
                Instant since = row.isNull("since") ? null
                        : instant(row.getString("since"));
                List<Change> changes = new ArrayList<>();
                JSONArray raw = row.optJSONArray("changes");
                // A malformed change throws out of the loop and drops the whole row, not just that
                // change.
                for (int j = 0; raw != null && j < raw.length()
                        && changes.size() < MAX_CHANGES; j++) {
                    JSONObject change = raw.getJSONObject(j);
                    changes.add(new Change(state(change.getString("status")),
                            instant(change.getString("at"))));
                }
                // linked is true only for the exact match value "linked"; any other or absent
                // value gives false.
                out.put(key, new PowerStatus(on, since,
                        "linked".equals(row.optString("match")), changes));
            } catch (JSONException | DateTimeException | IllegalArgumentException malformed) {
                // Untrusted source data is decoded entry by entry; one faulty row must not
                // make valid outage facts for every queue disappear.
            }
        }
        return out;
    }

    /**
     * Any status other than "on" or "off" throws, and read() catches this to skip the row.
     */
    private static boolean state(String status) {
        if ("on".equals(status)) return true;
        if ("off".equals(status)) return false;
        throw new IllegalArgumentException("Unknown power state");
    }

    private static Instant instant(String at) {
        return OffsetDateTime.parse(at).toInstant();
    }

    String title() { return on ? "Зараз світло є" : "Зараз світла немає"; }

    String detail(Instant now) {
        List<String> parts = new ArrayList<>();
        // since is shown only when there are no changes. Otherwise up to three changes are joined
        // with " · " and the first letter is capitalised. The result is empty when neither is
        // available.
        if (changes.isEmpty() && since != null) parts.add(change(on, since, now));
        for (Change change : changes) {
            if (parts.size() == 3) break;
            parts.add(change(change.on, change.at, now));
        }
        if (parts.isEmpty()) return "";
        String value = String.join(" · ", parts);
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    String summary(Instant now) {
        // The first listed change is used only when its state matches the current one; otherwise
        // since is used, and with neither only the title is returned.
        Instant start = !changes.isEmpty() && changes.get(0).on == on
                ? changes.get(0).at : since;
        return start == null ? title() : title() + " · " + change(on, start, now);
    }

    static String change(boolean on, Instant at, Instant now) {
        return (on ? "увімкнули " : "вимкнули ") + when(at, now);
    }

    /**
     * A time on today's date in Schedule.ZONE gives "о 14:05", and one on the previous date gives
     * "вчора о 14:05". Every other date, including future ones, gives "05.06 о 14:05".
     */
    static String when(Instant at, Instant now) {
        LocalDate day = at.atZone(Schedule.ZONE).toLocalDate();
        LocalDate today = now.atZone(Schedule.ZONE).toLocalDate();
        if (day.equals(today)) return "о " + TIME.format(at);
        if (day.equals(today.minusDays(1))) return "вчора о " + TIME.format(at);
        return DAY.format(at) + " о " + TIME.format(at);
    }

    static final class Change {
        final boolean on;
        final Instant at;

        Change(boolean on, Instant at) {
            this.on = on;
            this.at = at;
        }
    }
}
