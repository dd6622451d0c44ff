/*
 * Decodes planned maintenance rows from a JSON feed into validated, immutable records grouped by
 * tracking id, and formats their dates and minute-of-day windows for display. read feeds each row
 * through the JSON constructor, which hands the values to the validating constructor; any row that
 * fails either step is skipped on its own. Each group comes back sorted by start date and then
 * start minute. The nested Status reads the per-source state, document link and check time from
 * the same kind of root object, either from the first source or keyed by operator id.
 */
package ua.belvozo.client;

import android.content.Context;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlannedWork {
    final String trackingId, work, match, district, settlement, street, excerpt, sourceUrl;
    final LocalDate from, to;
    /**
     * Both are minutes since midnight: end may reach 1440 (24:00) but must be greater than start.
     */
    final int start, end;

    PlannedWork(JSONObject row) throws JSONException {
        // Missing required keys or non-numeric times throw JSONException, and bad dates throw
        // DateTimeException. The explicit isNull check turns a JSON null street into an empty
        // string.
        this(row.getString("tracking_id"), row.getString("work"), row.getString("match"),
                LocalDate.parse(row.getString("date_from")), LocalDate.parse(row.getString("date_to")),
                row.getInt("from"), row.getInt("to"), row.optString("district", ""),
                row.optString("settlement", ""), row.isNull("street") ? "" : row.optString("street", ""),
                row.optString("excerpt", ""), SourceLinks.https(row.optString("source_url", "")));
    }

    PlannedWork(String trackingId, String work, String match, LocalDate from, LocalDate to,
                int start, int end, String district, String settlement, String street,
                String excerpt, String sourceUrl) {
        // level() depends on match being exactly one of these three values.
        if (!Arrays.asList("house", "street", "settlement").contains(match)) throw new IllegalArgumentException("Unknown match");
        // For example, start 480 with end 1020 (08:00–17:00) is accepted, and so is end 1440. A
        // window that crosses midnight, such as 1320 to 120, is rejected because end <= start. A
        // single day (from equal to to) is allowed.
        if (to.isBefore(from) || start < 0 || end > 24 * 60 || end <= start) {
            throw new IllegalArgumentException("Invalid planned work");
        }
        this.trackingId = trackingId;
        this.work = work;
        this.match = match;
        this.from = from;
        this.to = to;
        this.start = start;
        this.end = end;
        this.district = district;
        this.settlement = settlement;
        this.street = street;
        this.excerpt = excerpt;
        this.sourceUrl = sourceUrl;
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT);
    static final DateTimeFormatter WEEKDAY = DateTimeFormatter.ofPattern("EEE", Locale.forLanguageTag("uk"));

    /**
     * Both from and to count as covered, so the check is inclusive at each end.
     */
    boolean covers(LocalDate day) { return !day.isBefore(from) && !day.isAfter(to); }

    boolean period() { return !from.equals(to); }

    /**
     * 485 gives "08:05" and 1440 gives "24:00", because the hours are not wrapped.
     */
    static String time(int minutes) { return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60); }
    String hours() { return time(start) + "–" + time(end); }

    /**
     * A multi-day entry reads like "03.06–05.06, 08:00–17:00". A single day adds the abbreviated
     * weekday in the "uk" locale, in parentheses.
     */
    String when() { return period() ? from.format(DAY) + "–" + to.format(DAY) + ", " + hours()
            : from.format(DAY) + " (" + from.format(WEEKDAY) + "), " + hours(); }

    /**
     * The default branch serves "settlement", since the constructor admits no other value.
     */
    String level(Context context) {
        switch (match) {
            case "house": return context.getString(R.string.planned_match_house);
            case "street": return context.getString(R.string.planned_match_street);
            default: return context.getString(R.string.planned_match_settlement);
        }
    }

    static Map<String, List<PlannedWork>> read(JSONObject root, Set<String> keys) {
        Map<String, List<PlannedWork>> out = new HashMap<>();
        JSONArray items = root == null ? null : root.optJSONArray("items");
        // A null root or a missing "items" array yields an empty map. Only the first 300 entries
        // are examined.
        for (int i = 0; items != null && i < Math.min(items.length(), 300); i++) {
            try {
                PlannedWork work = new PlannedWork(items.getJSONObject(i));
                // Filtering happens after parsing, so malformed rows are dropped whatever their
                // id, and duplicate rows for the same id are all kept.
                if (keys.contains(work.trackingId)) {
                    out.computeIfAbsent(work.trackingId, k -> new ArrayList<>()).add(work);
                }
            } catch (JSONException | DateTimeException | IllegalArgumentException malformed) {
                // Untrusted source data is decoded entry by entry; one row must not hide others.
            }
        }
        // Each list is ordered by first day and then by start minute, so the earliest window comes
        // first.
        for (List<PlannedWork> values : out.values()) {
            values.sort(Comparator.comparing((PlannedWork work) -> work.from)
                    .thenComparingInt(work -> work.start));
        }
        return out;
    }

    static final class Status {
        final String state, documentUrl;
        final Instant checkedAt;

        /**
         * Only the first entry of "sources" is used. When it is absent, the result matches none().
         */
        Status(JSONObject root) { this(root == null || root.optJSONArray("sources") == null
                ? null : root.optJSONArray("sources").optJSONObject(0), 0); }

        /** The unused int only separates this source-level constructor from the root-level one. */
        private Status(JSONObject source, int ignored) {
            state = source == null ? "" : source.optString("state", "");
            documentUrl = source == null ? "" : SourceLinks.https(source.optString("document_url", ""));
            Instant time = null;
            try {
                // A missing, null or unparseable checked_at leaves checkedAt null. Any offset in
                // the value is normalised to an Instant.
                if (source != null && !source.isNull("checked_at")) {
                    time = OffsetDateTime.parse(source.getString("checked_at")).toInstant();
                }
            } catch (JSONException | DateTimeException malformed) {
                time = null;
            }
            checkedAt = time;
        }

        static Map<String, Status> byOperator(JSONObject root) {
            Map<String, Status> out = new HashMap<>();
            JSONArray sources = root == null ? null : root.optJSONArray("sources");
            // At most 20 sources are read. Entries with a blank operator_id are skipped, and a
            // repeated id is overwritten by the later entry.
            for (int i = 0; sources != null && i < Math.min(sources.length(), 20); i++) {
                JSONObject source = sources.optJSONObject(i);
                if (source != null && !source.optString("operator_id").isEmpty()) {
                    out.put(source.optString("operator_id"), new Status(source, 0));
                }
            }
            return out;
        }
        static Status none() { return new Status(null, 0); }
        /**
         * Availability depends only on a non-empty state string.
         */
        boolean available() { return !state.isEmpty(); }
    }
}
