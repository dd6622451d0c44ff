/*
 * Parses the versioned map payload into regions and cities that carry current, per-day and
 * per-period outage shares. It also provides the lookups and helpers that turn those numbers into
 * statuses, bins, percentages and clock times. parse checks the header and then builds each entity
 * through entity. That method checks every share with share and reads optional times with instant,
 * and any bad field aborts the whole parse as a JSONException. Entities are changed only while
 * entity fills them; after that, status and Entity.value read them by Metric, using a given today
 * to resolve relative days.
 */
package ua.belvozo.client;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Presentation data derived from the versioned static map contract. */
final class OutageMap {
    /**
     * Each day's profile, when present, must have exactly this many entries, each from 0 to 1.
     */
    static final int PROFILE = 48;

    final Instant generatedAt;
    final LocalDate today;
    final int minute;
    final int retentionDays;
    final Instant historyStarted;
    final List<Entity> regions;
    final List<Entity> cities;

    OutageMap(Instant generatedAt, LocalDate today, int minute, int retentionDays,
              Instant historyStarted, List<Entity> regions, List<Entity> cities) {
        this.generatedAt = generatedAt;
        this.today = today;
        this.minute = minute;
        this.retentionDays = retentionDays;
        this.historyStarted = historyStarted;
        // Wrapped read-only; parse keeps no other reference to the lists it passes in.
        this.regions = Collections.unmodifiableList(regions);
        this.cities = Collections.unmodifiableList(cities);
    }

    /**
     * Linear search that returns the first entity with this id, or null.
     */
    Entity region(String id) {
        for (Entity item : regions) if (item.id.equals(id)) return item;
        return null;
    }

    Entity city(String id) {
        for (Entity item : cities) if (item.id.equals(id)) return item;
        return null;
    }

    /**
     * Returns a new mutable list of the cities whose regionId matches, in payload order; it is
     * empty when none match.
     */
    List<Entity> citiesOf(String regionId) {
        List<Entity> result = new ArrayList<>();
        for (Entity item : cities) if (item.regionId.equals(regionId)) result.add(item);
        return result;
    }

    enum Status { OUTAGE, CLEAR, NO_DATA, OFF }

    /**
     * span is the period length in days and the key into Entity.periods; 0 marks a point metric
     * that is read from now or from a single day.
     */
    enum Metric {
        NOW(0),
        YESTERDAY(0),
        TODAY(0),
        TOMORROW(0),
        WEEK(7),
        MONTH(30),
        DAYS60(60),
        DAYS90(90),
        DAYS180(180),
        YEAR(365);

        final int span;

        Metric(int span) {
            this.span = span;
        }

        boolean period() {
            return span > 0;
        }
    }

    enum Filter {
        ALL, OUTAGE, CLEAR, NO_DATA, OFF;

        /**
         * ALL accepts every status; the other filters match the Status of the same name, so OFF
         * accepts only Status.OFF.
         */
        boolean accepts(Status status) {
            return this == ALL || name().equals(status.name());
        }
    }

    /**
     * A missing entity is OFF, a missing or NaN value is NO_DATA, any value above zero is OUTAGE,
     * and zero is CLEAR.
     */
    static Status status(Entity entity, Metric metric, LocalDate today) {
        if (entity == null) {
            return Status.OFF;
        }
        Double value = entity.value(metric, today);
        if (value == null || value.isNaN()) {
            return Status.NO_DATA;
        }
        return value > 0.0 ? Status.OUTAGE : Status.CLEAR;
    }

    /**
     * Lower-cases with Ukrainian rules, removes apostrophe variants, folds ґ into г, collapses
     * runs of whitespace and trims the ends, so "  Кам’янське " becomes "камянське".
     */
    static String searchKey(String value) {
        return value.toLowerCase(Locale.forLanguageTag("uk"))
                .replaceAll("['’ʼ`‘]", "")
                .replace('ґ', 'г')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Picks a plural form index from the last digit and the last two digits of the absolute count:
     * 0 for 1, 21 or 101; 1 for 2–4 or 22–24; 2 for 0, 5–20 or 25–30, so 11 and 12–14 take form 2.
     */
    static int ukrainianPlural(long count) {
        long teen = Math.abs(count) % 100;
        long last = Math.abs(count) % 10;
        if (last == 1 && teen != 11) {
            return 0;
        }
        if (last >= 2 && last <= 4 && (teen < 12 || teen > 14)) {
            return 1;
        }
        return 2;
    }

    /**
     * A query that normalizes to empty, such as only spaces or apostrophes, matches every
     * candidate; any other query is a substring test on the normalized text.
     */
    static boolean matches(String candidate, String query) {
        String needle = searchKey(query);
        return needle.isEmpty() || searchKey(candidate).contains(needle);
    }

    /**
     * Returns -1 for no data and 0 for zero or less; other values fall into 1 to 5 by fifths. So
     * 0.2 gives 1, 0.21 gives 2, 1.0 gives 5, and values above 1 are clamped to 5. The small
     * epsilon keeps a product that rounding lifts just above a whole number in the lower bin.
     */
    static int bin(Double value) {
        if (value == null || value.isNaN()) {
            return -1;
        }
        if (value <= 0.0) {
            return 0;
        }
        return Math.min(5, Math.max(1, (int) Math.ceil(value * 5.0 - 1.0e-9)));
    }

    /**
     * A value strictly between 0 and 1 never shows as 0% or 100%. So 0.004 gives <1% and 0.995
     * gives >99%, where plain rounding would give 0% and 100%, while 0.456 gives 46%.
     */
    static String percent(double value) {
        if (value <= 0.0) {
            return "0%";
        }
        if (value < 0.01) {
            return "<1%";
        }
        if (value < 1.0 && value > 0.99) {
            return ">99%";
        }
        return Math.round(value * 100.0) + "%";
    }

    /**
     * Locale.ROOT keeps the digits ASCII; 605 gives 10:05 and 1440 gives 24:00.
     */
    static String time(int minute) {
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    /**
     * weightUnit, now, events, days and periods are filled by entity after the constructor runs; a
     * region carries its own id as regionId.
     */
    static final class Entity {
        final boolean city;
        final String id;
        final String name;
        final String regionId;
        final String operatorId;
        final String operatorName;
        final double lat;
        final double lon;
        final String weights;
        String weightUnit = "";
        final int units;
        final LocalDate edition;
        final Map<String, Double> shares;
        final String sourceState;
        final Instant sourceChecked;
        final List<Day> days = new ArrayList<>();
        Now now;
        final Map<Integer, Period> periods = new HashMap<>();
        Events events;

        Entity(boolean city, String id, String name, String regionId, String operatorId,
               String operatorName, double lat, double lon, String weights,
               int units, LocalDate edition, Map<String, Double> shares,
               String sourceState, Instant sourceChecked) {
            this.city = city;
            this.id = id;
            this.name = name;
            this.regionId = regionId;
            this.operatorId = operatorId;
            this.operatorName = operatorName;
            this.lat = lat;
            this.lon = lon;
            this.weights = weights;
            this.units = units;
            this.edition = edition;
            this.shares = shares;
            this.sourceState = sourceState;
            this.sourceChecked = sourceChecked;
        }

        Day day(LocalDate date) {
            for (Day item : days) if (item.date.equals(date)) return item;
            return null;
        }

        /**
         * Point metrics read now, or the day found relative to today. Period metrics look up
         * periods by span. Any missing piece returns null, which status reports as NO_DATA.
         */
        Double value(Metric metric, LocalDate today) {
            if (metric == Metric.NOW) {
                return now == null ? null : now.off;
            }
            if (metric == Metric.YESTERDAY) {
                Day day = day(today.minusDays(1));
                return day == null ? null : day.off;
            }
            if (metric == Metric.TODAY) {
                Day day = day(today);
                return day == null ? null : day.off;
            }
            if (metric == Metric.TOMORROW) {
                Day day = day(today.plusDays(1));
                return day == null ? null : day.off;
            }
            Period period = periods.get(metric.span);
            return period == null ? null : period.off;
        }
    }

    static final class Now {
        final double off;
        final double possible;
        final double coverage;
        final int until;
        final List<String> queuesOff;

        Now(double off, double possible, double coverage, int until,
            List<String> queuesOff) {
            this.off = off;
            this.possible = possible;
            this.coverage = coverage;
            this.until = until;
            this.queuesOff = queuesOff;
        }
    }

    /**
     * peakFrom and peakTo are -1 when the payload gives null, and profile is null when the payload
     * has none.
     */
    static final class Day {
        final LocalDate date;
        final double off;
        final double possible;
        final double peak;
        final int peakFrom;
        final int peakTo;
        final double hoursMin;
        final double hoursMax;
        final double coverage;
        final int changes;
        final double[] profile;

        Day(LocalDate date, double off, double possible, double peak,
            int peakFrom, int peakTo, double hoursMin, double hoursMax,
            double coverage, int changes, double[] profile) {
            this.date = date;
            this.off = off;
            this.possible = possible;
            this.peak = peak;
            this.peakFrom = peakFrom;
            this.peakTo = peakTo;
            this.hoursMin = hoursMin;
            this.hoursMax = hoursMax;
            this.coverage = coverage;
            this.changes = changes;
            this.profile = profile;
        }
    }

    /**
     * off and peak are null when the payload has them absent or null.
     */
    static final class Period {
        final int days;
        final Double off;
        final Double peak;

        Period(int days, Double off, Double peak) {
            this.days = days;
            this.off = off;
            this.peak = peak;
        }
    }

    static final class Events {
        final int emergency;
        final int planned;
        final int switching;
        final int possible;
        final int settlements;
        final Instant checkedAt;

        Events(int emergency, int planned, int switching, int possible,
               int settlements, Instant checkedAt) {
            this.emergency = emergency;
            this.planned = planned;
            this.switching = switching;
            this.possible = possible;
            this.settlements = settlements;
            this.checkedAt = checkedAt;
        }

        /**
         * settlements is not counted in the total.
         */
        int total() {
            return emergency + planned + switching + possible;
        }
    }

    /**
     * Rejects any value outside 0 to 1. NaN needs its own test because both range comparisons are
     * false for it.
     */
    private static double share(JSONObject object, String key) throws JSONException {
        double value = object.getDouble(key);
        if (value < 0.0 || value > 1.0 || Double.isNaN(value)) {
            throw new JSONException("Share out of range");
        }
        return value;
    }

    /**
     * An absent, empty, null or unparsable time gives null rather than an error. The text must
     * include an offset, because OffsetDateTime.parse rejects text without one.
     */
    private static Instant instant(JSONObject object, String key) {
        String text = object.optString(key, "");
        if (text.isEmpty() || object.isNull(key)) {
            return null;
        }
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeException ignored) {
            return null;
        }
    }

    /**
     * Builds one region or city. weights with its shares, kind and units, plus id, name,
     * operator_id and days are required; source, now, periods and events are optional. Shares are
     * copied into a TreeMap, so they are ordered by key.
     */
    private static Entity entity(JSONObject object, boolean city, LocalDate today)
            throws JSONException {
        JSONObject weights = object.getJSONObject("weights");
        JSONObject shares = weights.getJSONObject("shares");
        JSONObject source = object.optJSONObject("source");
        Map<String, Double> snapshotShares = new TreeMap<>();
        Iterator<String> keys = shares.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            snapshotShares.put(key, share(shares, key));
        }
        String edition = weights.optString("edition", "");
        // A region uses its own id as regionId; lat and lon default to 0.0 when absent.
        Entity entity = new Entity(city, object.getString("id"),
                object.getString("name"),
                object.getString(city ? "region" : "id"),
                object.getString("operator_id"),
                object.optString("operator", ""),
                object.optDouble("lat", 0.0),
                object.optDouble("lon", 0.0),
                weights.getString("kind"),
                weights.getInt("units"),
                edition.isEmpty() || weights.isNull("edition")
                        ? null : LocalDate.parse(edition),
                Collections.unmodifiableMap(snapshotShares),
                source == null ? "" : source.optString("state", ""),
                source == null ? null : instant(source, "checked_at"));
        entity.weightUnit = weights.optString("unit", "");
        JSONObject now = object.optJSONObject("now");
        if (now != null) {
            List<String> queues = new ArrayList<>();
            JSONArray array = now.getJSONArray("queues_off");
            // Only the first 100 queue names are kept; further entries are ignored, not rejected.
            for (int index = 0; index < array.length() && index < 100; index++) {
                queues.add(array.getString(index));
            }
            int minute = now.getInt("until");
            // The until minute must be from 1 to 1440.
            if (minute < 1 || minute > 1440) {
                throw new JSONException("Invalid change minute");
            }
            entity.now = new Now(share(now, "off"), share(now, "possible"),
                    share(now, "coverage"), minute,
                    Collections.unmodifiableList(queues));
        }
        JSONArray days = object.getJSONArray("days");
        // The array size is checked before any day is parsed.
        if (days.length() > 40) {
            throw new JSONException("Too many days");
        }
        for (int index = 0; index < days.length(); index++) {
            JSONObject item = days.getJSONObject(index);
            JSONArray profileArray = item.optJSONArray("profile");
            double[] profile = null;
            if (profileArray != null) {
                // A present profile must have exactly PROFILE entries, each from 0 to 1; an absent
                // one leaves profile null.
                if (profileArray.length() != PROFILE) {
                    throw new JSONException("Invalid profile");
                }
                profile = new double[PROFILE];
                for (int slot = 0; slot < PROFILE; slot++) {
                    profile[slot] = profileArray.getDouble(slot);
                    if (profile[slot] < 0.0 || profile[slot] > 1.0 || Double.isNaN(profile[slot])) {
                        throw new JSONException("Invalid profile");
                    }
                }
            }
            LocalDate date = LocalDate.parse(item.getString("date"));
            // Each date must fall from 40 days before today through tomorrow.
            if (date.isAfter(today.plusDays(1)) || date.isBefore(today.minusDays(40))) {
                throw new JSONException("Day out of range");
            }
            entity.days.add(new Day(date, share(item, "off"), share(item, "possible"),
                    share(item, "peak"),
                    item.isNull("peak_from") ? -1 : item.getInt("peak_from"),
                    item.isNull("peak_to") ? -1 : item.getInt("peak_to"),
                    item.getDouble("hours_min"), item.getDouble("hours_max"),
                    share(item, "coverage"), item.optInt("changes", 0), profile));
        }
        JSONObject periods = object.optJSONObject("periods");
        if (periods != null) {
            for (Metric metric : Metric.values()) {
                if (!metric.period()) {
                    continue;
                }
                // Period objects are keyed by the span as text, such as "7" or "365". Point
                // metrics are skipped, and a period missing from the payload is left out of the
                // map.
                Period value = period(periods.optJSONObject(String.valueOf(metric.span)));
                if (value != null) {
                    entity.periods.put(metric.span, value);
                }
            }
        }
        JSONObject events = object.optJSONObject("events");
        if (events != null) {
            // Counters that are absent default to 0.
            entity.events = new Events(events.optInt("emergency"),
                    events.optInt("planned"),
                    events.optInt("switching"),
                    events.optInt("possible"),
                    events.optInt("settlements"),
                    instant(events, "checked_at"));
        }
        return entity;
    }

    private static Period period(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        // isNull is also true for a missing key, so an absent off or peak gives null; days is
        // required.
        Double off = object.isNull("off") ? null : share(object, "off");
        Double peak = object.isNull("peak") ? null : share(object, "peak");
        return new Period(object.getInt("days"), off, peak);
    }

    /** Validates the complete untrusted payload before publishing any immutable model. */
    static OutageMap parse(JSONObject root) throws JSONException {
        // Only schema 1 with the Europe/Kyiv zone is accepted; anything else fails before any
        // entity is read.
        if (root.getInt("schema_version") != 1
                || !"Europe/Kyiv".equals(root.getString("timezone"))) {
            throw new JSONException("Unsupported map");
        }
        // A DateTimeException from any date parse, including those inside entity, is rethrown as a
        // JSONException, so callers handle a single failure type.
        try {
            LocalDate today = LocalDate.parse(root.getString("today"));
            int minute = root.getInt("minute");
            // The map's minute must be from 0 to 1439.
            if (minute < 0 || minute >= 1440) {
                throw new JSONException("Invalid minute");
            }
            List<Entity> regions = new ArrayList<>();
            List<Entity> cities = new ArrayList<>();
            JSONArray regionArray = root.getJSONArray("regions");
            // Array sizes are capped before any item is parsed: 30 regions and 200 cities.
            if (regionArray.length() > 30) {
                throw new JSONException("Too many regions");
            }
            for (int index = 0; index < regionArray.length(); index++) {
                regions.add(entity(regionArray.getJSONObject(index), false, today));
            }
            JSONArray cityArray = root.getJSONArray("cities");
            if (cityArray.length() > 200) {
                throw new JSONException("Too many cities");
            }
            for (int index = 0; index < cityArray.length(); index++) {
                cities.add(entity(cityArray.getJSONObject(index), true, today));
            }
            // generated_at is required; history_started_at may be null, and retention_days
            // defaults to 30.
            Instant generated = instant(root, "generated_at");
            if (generated == null) {
                throw new JSONException("No time");
            }
            return new OutageMap(generated, today, minute,
                    root.optInt("retention_days", 30),
                    instant(root, "history_started_at"), regions, cities);
        } catch (DateTimeException error) {
            throw new JSONException("Invalid date");
        }
    }
}
