/*
 * Models one saved power outage for a tracked address, built either directly or from a feed JSON
 * row, and turns it into on-screen wording. The JSON constructor checks and bounds every field,
 * and the static read method uses it to group a feed's items by tracking id, skipping rows that
 * fail. The summary, period and start methods combine the outage times with the current instant in
 * Schedule.ZONE to choose wording. The nested Status and AddressStatus classes read the feed's
 * per-source and per-address check states, and both use the shared instant helper, which returns
 * null for a missing or unparseable time.
 */
package ua.belvozo.client;

import android.content.Context;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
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

/** An operator-published electricity outage that was saved for one tracked address. */
final class CurrentOutage {
    /**
     * TIME and DAY_TIME carry Schedule.ZONE so they can format an Instant directly, as local
     * wall-clock time.
     */
    static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).withZone(Schedule.ZONE);
    static final DateTimeFormatter DAY_TIME =
            DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT).withZone(Schedule.ZONE);
    /**
     * DAY has no zone, so it can only format date-based values such as a LocalDate, not an
     * Instant.
     */
    static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);

    /** Outage types the feed may publish, each given an on-device label below. */
    static final List<String> TYPES = Arrays.asList("planned", "emergency", "switching",
            "possible", "restriction");

    /**
     * Key that read uses to group outages; only ids in the caller's tracked set are kept.
     */
    final String trackingId;
    /**
     * Identifier of the published event; CvOutages.read drops a second outage with the same value.
     */
    final String event;
    final String type;
    /**
     * One of "house", "street" or "settlement", enforced by the constructor and turned into a
     * label by level.
     */
    final String match;
    final Instant startsAt;
    /** Null when the power cut has no published end yet. */
    final Instant expectedAt;
    /** Registration date, when the source published one. */
    LocalDate registeredOn;
    final String street;
    final String buildings;
    final String comment;
    /** Official source page. */
    final String sourceUrl;
    /**
     * Stays empty unless the feed sent one of the two accepted codes; reason(Context) maps it to a
     * label.
     */
    String reason = "";
    /**
     * -1 means no site type; the JSON constructor clamps feed values into -1..99.
     */
    int siteType = -1;
    /**
     * Empty when the feed gave no text or text longer than 200 characters.
     */
    String siteText = "";
    boolean siteOngoing;

    /**
     * Rejects unknown types and match levels and an end before the start; an end equal to the
     * start and a null end are both accepted.
     */
    CurrentOutage(String trackingId, String event, String type, String match,
            Instant startsAt, Instant expectedAt, String street,
            String buildings, String comment, String sourceUrl) {
        if (!TYPES.contains(type)) throw new IllegalArgumentException("Unknown type");
        if (!Arrays.asList("house", "street", "settlement").contains(match)) {
            throw new IllegalArgumentException("Unknown match");
        }
        if (expectedAt != null && expectedAt.isBefore(startsAt)) {
            throw new IllegalArgumentException("Invalid outage");
        }
        this.trackingId = trackingId;
        this.event = event;
        this.type = type;
        this.match = match;
        this.startsAt = startsAt;
        this.expectedAt = expectedAt;
        this.street = street;
        this.buildings = buildings;
        this.comment = comment;
        this.sourceUrl = sourceUrl;
    }

    /**
     * Required keys go through getString and OffsetDateTime.parse, so a missing or malformed one
     * throws JSONException or DateTimeException, which read catches per row; a null street or
     * expected_at becomes an empty street or an open-ended outage.
     */
    CurrentOutage(JSONObject o) throws JSONException {
        this(o.getString("tracking_id"), o.getString("event"), o.getString("type"),
                o.getString("match"),
                OffsetDateTime.parse(o.getString("starts_at")).toInstant(),
                o.isNull("expected_at") ? null : OffsetDateTime.parse(o.getString("expected_at")).toInstant(),
                o.isNull("street") ? "" : o.optString("street", ""),
                o.optString("buildings", ""),
                o.optString("comment", ""), SourceLinks.https(o.optString("source_url", "")));
        // The remaining fields are optional.
        if (!o.isNull("registered_on") && o.has("registered_on")) {
            // LocalDate.parse expects an ISO date such as 2024-05-10 and throws DateTimeException
            // otherwise, which rejects the whole row.
            registeredOn = LocalDate.parse(o.getString("registered_on"));
        }
        if (o.has("reason") && !o.isNull("reason")) {
            String value = o.optString("reason");
            // Any other reason value is dropped, leaving the field empty so reason(Context)
            // returns an empty label.
            if (Arrays.asList("gav", "sgav").contains(value)) reason = o.getString("reason");
        }
        if (o.has("site_type") && !o.isNull("site_type")) {
            // Bounds the value so a feed value of 150 is stored as 99 and -5 as -1; a non-numeric
            // value falls back to -1.
            siteType = Math.max(-1, Math.min(99, o.optInt("site_type", -1)));
        }
        String text = o.isNull("site_text") ? "" : o.optString("site_text", "").trim();
        // Text is trimmed first, and the 200-character cap is applied before OperatorText.category
        // sees it.
        siteText = text.length() > 200 ? "" : OperatorText.category(text);
        // A missing or non-boolean value counts as not ongoing.
        siteOngoing = o.optBoolean("site_ongoing", false);
    }

    /** Public emergency label; the raw reason code never reaches the screen. */
    String reason(Context context) {
        if (reason.equals("gav")) return context.getString(R.string.outage_reason_gav);
        if (reason.equals("sgav")) return context.getString(R.string.outage_reason_sgav);
        return "";
    }

    /** Display label of a type; unknown types read as possible. */
    static String type(Context context, String type) {
        // The default branch covers "possible" and any other string, so the method never fails on
        // an unexpected type.
        switch (type) {
            case "planned": return context.getString(R.string.outage_type_planned);
            case "emergency": return context.getString(R.string.outage_type_emergency);
            case "switching": return context.getString(R.string.outage_type_switching);
            case "restriction": return context.getString(R.string.outage_type_restriction);
            default: return context.getString(R.string.outage_type_possible);
        }
    }

    String type(Context context) {
        return type(context, type);
    }

    boolean active(Instant now) {
        // True from startsAt inclusive up to expectedAt exclusive; at exactly expectedAt the
        // outage is no longer active, and with no end it stays active for good once started.
        return !startsAt.isAfter(now) && (expectedAt == null || expectedAt.isAfter(now));
    }

    boolean upcoming(Instant now) {
        return startsAt.isAfter(now);
    }

    /** One screen line, starting with the type label. */
    String summary(Context context, Instant now) {
        return summary(context, type(context), startsAt, expectedAt, now);
    }

    /** {@code type} is already a display label. */
    static String summary(Context context, String type, Instant startsAt, Instant expectedAt,
            Instant now) {
        // A start still ahead uses the upcoming wording with the full span; otherwise the line
        // names only the end, or the open wording when none is published.
        if (startsAt != null && startsAt.isAfter(now)) {
            return context.getString(R.string.outage_upcoming, type,
                    period(startsAt, expectedAt));
        }
        if (expectedAt == null) return context.getString(R.string.outage_summary_open, type);
        // The date comparison is done in Schedule.ZONE, so an end later the same local day shows
        // as HH:mm and any other day as dd.MM HH:mm.
        boolean today = expectedAt.atZone(Schedule.ZONE).toLocalDate()
                .equals(now.atZone(Schedule.ZONE).toLocalDate());
        return context.getString(R.string.outage_summary, type, (today ? TIME : DAY_TIME)
                .format(expectedAt));
    }

    /** Time span wording of an outage. */
    static String period(Instant startsAt, Instant expectedAt) {
        // With no end only the start is shown, for example "10.05 22:00".
        if (expectedAt == null) return DAY_TIME.format(startsAt);
        // An end at the following midnight is shown as 24:00 of the start day.
        boolean midnight = !startsAt.atZone(Schedule.ZONE).toLocalDate().equals(
                expectedAt.atZone(Schedule.ZONE).toLocalDate())
                && expectedAt.atZone(Schedule.ZONE).toLocalTime().equals(LocalTime.MIDNIGHT)
                && expectedAt.atZone(Schedule.ZONE).toLocalDate().equals(
                        startsAt.atZone(Schedule.ZONE).toLocalDate().plusDays(1));
        // Start 10.05 08:00 and end 10.05 12:30 give "10.05 08:00–12:30"; start 10.05 22:00 and
        // end 11.05 00:00 count as same day and give "10.05 22:00–24:00"; start 10.05 22:00 and
        // end 11.05 06:00 give "10.05 22:00–11.05 06:00".
        boolean sameDay = midnight || startsAt.atZone(Schedule.ZONE).toLocalDate().equals(
                expectedAt.atZone(Schedule.ZONE).toLocalDate());
        return DAY_TIME.format(startsAt) + "\u2013"
                + (sameDay ? (expectedAt.atZone(Schedule.ZONE).toLocalTime()
                        .equals(LocalTime.MIDNIGHT) ? "24:00" : TIME.format(expectedAt))
                : DAY_TIME.format(expectedAt));
    }

    String since() {
        return DAY_TIME.format(startsAt);
    }

    /** State-based wording; a start still ahead is never shown as elapsed. */
    String start(Context context, Instant now) {
        // At exactly startsAt upcoming is false, so the since wording is used.
        return context.getString(upcoming(now) ? R.string.outage_starts
                : R.string.outage_since, since());
    }

    /** Label of the level at which the outage matched the address. */
    String level(Context context) {
        // The default branch covers "settlement", the only value left after the constructor's
        // check.
        switch (match) {
            case "house": return context.getString(R.string.outage_match_house);
            case "street": return context.getString(R.string.outage_match_street);
            default: return context.getString(R.string.outage_match_settlement);
        }
    }

    /** Groups outages by tracking id and ignores malformed rows. */
    static Map<String, List<CurrentOutage>> read(JSONObject feed, Set<String> trackedPlaces) {
        Map<String, List<CurrentOutage>> result = new HashMap<>();
        // A null feed or a missing items array yields an empty map, not an error.
        JSONArray items = feed == null ? null : feed.optJSONArray("items");
        if (items == null) return result;
        // At most the first 300 items are read; later ones are ignored.
        for (int i = 0; i < Math.min(items.length(), 300); i++) {
            try {
                CurrentOutage outage = new CurrentOutage(items.getJSONObject(i));
                if (trackedPlaces.contains(outage.trackingId)) {
                    // Only outages for tracked ids are kept, each id getting its own list on first
                    // use.
                    result.computeIfAbsent(outage.trackingId, id -> new ArrayList<>())
                            .add(outage);
                }
            } catch (JSONException | DateTimeException | IllegalArgumentException ignored) {
                // A single broken row must not hide every other saved outage.
            }
        }
        for (List<CurrentOutage> list : result.values()) {
            // Each list is ordered by start time; outages with equal starts keep their feed order
            // because List.sort is stable.
            list.sort(Comparator.comparing(outage -> outage.startsAt));
        }
        return result;
    }

    /** Check state of an outage source. */
    static final class Status {
        /**
         * Empty when the source object is absent or has no state, which makes available false.
         */
        final String state;
        /** Official checked page. */
        final String sourceUrl;
        final Instant checkedAt;

        /** State of the first source in the feed. */
        Status(JSONObject feed) {
            // Uses only the first entry of the sources array; a null feed, a missing array or a
            // non-object first entry gives an empty Status.
            this(feed == null || feed.optJSONArray("sources") == null
                    ? null : feed.optJSONArray("sources").optJSONObject(0), 0);
        }

        /**
         * The unused int only separates this signature from the public constructor, which also
         * takes a JSONObject.
         */
        private Status(JSONObject source, int ignored) {
            state = source == null ? "" : source.optString("state", "");
            sourceUrl = source == null ? "" : SourceLinks.https(source.optString("source_url", ""));
            // Null when checked_at is absent, null or not a valid offset date-time.
            checkedAt = instant(source, "checked_at");
        }

        /** One operator's source state. */
        static Status source(JSONObject operator) {
            return new Status(operator, 0);
        }

        /** Every operator's source state, keyed by operator id. */
        static Map<String, Status> byOperator(JSONObject feed) {
            Map<String, Status> result = new HashMap<>();
            JSONArray sources = feed == null ? null : feed.optJSONArray("sources");
            // At most 20 sources are read; entries without an operator_id are skipped, and a
            // repeated id keeps the later entry.
            for (int i = 0; sources != null && i < Math.min(sources.length(), 20); i++) {
                JSONObject source = sources.optJSONObject(i);
                if (source != null && !source.optString("operator_id").isEmpty()) {
                    result.put(source.optString("operator_id"), Status.source(source));
                }
            }
            return result;
        }

        /** True when the source reported a state. */
        boolean available() {
            return !state.isEmpty();
        }
    }

    /** Per-address fetch state. */
    static final class AddressStatus {
        static final List<String> STATES = Arrays.asList("ok", "stale", "pending",
                "not_found", "ambiguous", "unsupported", "error");

        final String state;
        final Instant checkedAt;

        AddressStatus(String state, Instant checkedAt) {
            // Any unknown or missing state is stored as "pending", so resolved is false for it.
            this.state = STATES.contains(state) ? state : "pending";
            this.checkedAt = checkedAt;
        }

        /** ok and stale mean the outage list for this address was actually fetched. */
        boolean resolved() {
            return state.equals("ok") || state.equals("stale");
        }

        /** Groups statuses by tracking id, ignoring malformed rows like {@link CurrentOutage#read}. */
        static Map<String, AddressStatus> read(JSONObject feed, Set<String> trackedPlaces) {
            Map<String, AddressStatus> result = new HashMap<>();
            JSONArray items = feed == null ? null : feed.optJSONArray("addresses");
            if (items == null) return result;
            // Reads at most 300 rows; non-object rows and untracked ids are skipped, and a
            // repeated tracking id keeps the last row.
            for (int i = 0; i < Math.min(items.length(), 300); i++) {
                JSONObject row = items.optJSONObject(i);
                if (row == null || !trackedPlaces.contains(row.optString("tracking_id"))) continue;
                result.put(row.optString("tracking_id"),
                        new AddressStatus(row.optString("state"), instant(row, "checked_at")));
            }
            return result;
        }
    }

    /**
     * Shared by Status and AddressStatus; a missing, null or unparseable value gives null instead
     * of an exception.
     */
    private static Instant instant(JSONObject source, String name) {
        try {
            if (source == null || source.isNull(name) || !source.has(name)) return null;
            return OffsetDateTime.parse(source.getString(name)).toInstant();
        } catch (JSONException | DateTimeException exception) {
            return null;
        }
    }
}
