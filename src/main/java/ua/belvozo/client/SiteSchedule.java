/*
 * Holds one tracked site's outage data, parsed and checked from a JSON object: its identity, check
 * times, state, dated events, a seven-slot queue list, the keys already notified and an optional
 * per-day half-hour graph. entry and fromServer build that JSON, and the constructor reads it
 * back, throwing JSONException on a bad state, too many events or days, or malformed times or
 * half-hour strings. hourly turns the parsed graph into day snapshots for yesterday, today and
 * tomorrow. projection merges dated events with complete published snapshots into outage windows
 * and tracks the days that no snapshot covers. The static helpers format places, type labels and
 * queue text through Android string resources.
 */
package ua.belvozo.client;

import android.content.Context;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SiteSchedule {
    /**
     * Maximum age of an observation that fresh accepts; it is also passed along with every
     * snapshot and projection built here.
     */
    static final Duration FRESHNESS = Duration.ofMinutes(45);
    static final Duration QUEUES_AGE = Duration.ofHours(24);
    static final int MAX_NOTIFIED = 100;
    /**
     * Date to group to merged slots. Only the constructor fills it, through graph, and it stays
     * empty when the JSON has no "graph" object.
     */
    private final Map<LocalDate, Map<String, List<Schedule.Slot>>> graph = new HashMap<>();
    /**
     * Per-date text made of the day's stamp plus each group's raw states; hourly hashes it into
     * the snapshot id.
     */
    private final java.util.Map<LocalDate, String> graphRaw = new HashMap<>();
    /**
     * Dates that hourly always reports as ERROR, even when a graph exists for them.
     */
    private final Set<LocalDate> graphRejected = new HashSet<>();
    final String trackingId;
    final long houseId;
    final String place;
    final Instant observed;
    final Instant checked;
    final Instant queuesAt;
    final String state;
    final String error;
    /**
     * Null when there is no graph, which makes hourly return nothing and lets listed fall back to
     * queues.
     */
    final List<String> groups;
    /**
     * Keeps insertion order and collapses repeated keys from the JSON array.
     */
    final java.util.Set<String> notified;
    final List<SiteLookup.Event> events;
    /**
     * Null unless the JSON array has exactly seven entries. Null entries keep their position, so
     * an index lines up with queueName.
     */
    final List<String> queues;

    /**
     * Smallest JSON the constructor accepts: only tracking_id is required, and the state starts as
     * pending.
     */
    static JSONObject entry(String scopeTrackingId) throws JSONException {
        return new JSONObject()
                .put("tracking_id", scopeTrackingId)
                .put("state", "pending");
    }

    static SiteSchedule fromServer(
            PrototypeStore.Tracking tracking,
            List<CurrentOutage> upcoming,
            CurrentOutage.AddressStatus status
    ) throws JSONException {
        JSONObject value = entry(tracking.id)
                .put("house_id", tracking.siteHouseId)
                .put("place", place(tracking))
                .put("queues", queues(tracking.siteQueues));
        JSONArray events = new JSONArray();
        for (CurrentOutage outage : upcoming) {
            // Drops outages whose expected end is not after their start. An outage with no
            // expected end is kept.
            if (outage.expectedAt != null && !outage.expectedAt.isAfter(outage.startsAt)) continue;
            // A non-negative siteType is used as it stands. Otherwise "planned" becomes 1 and any
            // other type becomes 2.
            int type = outage.siteType >= 0 ? outage.siteType
                    : outage.type.equals("planned") ? 1 : 2;
            events.put(new JSONObject()
                    .put("type", type)
                    .put("start", outage.startsAt.toString())
                    .put("end", outage.expectedAt == null ? JSONObject.NULL : outage.expectedAt.toString())
                    .put("text", outage.siteText)
                    .put("ongoing", outage.siteOngoing));
        }
        value.put("events", events);
        // Without a check time no timestamps are written and the state stays pending, so hourly
        // returns an empty list and projection reports pending.
        if (status != null && status.checkedAt != null) {
            // All three timestamps take the same check time. Any status other than ok or pending
            // is stored as error, so the constructor's state check passes.
            value.put("observed_at", status.checkedAt.toString())
                    .put("checked_at", status.checkedAt.toString())
                    .put("queues_at", status.checkedAt.toString())
                    .put("state", status.state.equals("ok") ? "ok" : status.state.equals("pending")
                            ? "pending" : "error");
        }
        return new SiteSchedule(value);
    }

    /**
     * Writes the same field layout that the constructor reads back, with JSON null for an open
     * end.
     */
    static JSONArray events(List<SiteLookup.Event> values) throws JSONException {
        JSONArray output = new JSONArray();
        for (SiteLookup.Event value : values) {
            output.put(new JSONObject()
                    .put("type", value.type)
                    .put("start", value.start.toString())
                    .put("end", value.end == null ? JSONObject.NULL : value.end.toString())
                    .put("text", value.text)
                    .put("ongoing", value.ongoing));
        }
        return output;
    }

    static JSONArray queues(List<String> values) {
        JSONArray output = new JSONArray();
        for (String value : values) output.put(value == null ? JSONObject.NULL : value);
        return output;
    }

    /**
     * Throws JSONException for every malformed input, including date parse failures, so callers
     * handle a single exception type.
     */
    SiteSchedule(JSONObject value) throws JSONException {
        trackingId = value.getString("tracking_id");
        // optLong yields 0 when house_id is missing.
        houseId = value.optLong("house_id");
        place = value.optString("place", "");
        observed = instant(value, "observed_at");
        checked = instant(value, "checked_at");
        queuesAt = instant(value, "queues_at");
        state = value.optString("state", "pending");
        error = value.optString("error", "");
        // Runs after the default is applied, so a missing state is accepted as pending, but any
        // value other than the three listed is rejected.
        if (!Arrays.asList("ok", "pending", "error").contains(state)) {
            throw new JSONException("Invalid site state");
        }
        List<SiteLookup.Event> parsed = new ArrayList<>();
        JSONArray values = value.optJSONArray("events");
        // The size cap is checked before any row is parsed.
        if (values != null && values.length() > 200) throw new JSONException("Too many site events");
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject row = values.getJSONObject(index);
            try {
                parsed.add(new SiteLookup.Event(
                        row.getInt("type"),
                        Instants.parse(row.getString("start")),
                        row.isNull("end") ? null : Instants.parse(row.getString("end")),
                        row.optString("text", ""),
                        row.optBoolean("ongoing", false)
                ));
            } catch (DateTimeException | IllegalArgumentException exception) {
                throw new JSONException("Invalid site event");
            }
        }
        // List.sort is stable, so events with equal starts keep the order they had in the JSON.
        parsed.sort(Comparator.comparing(event -> event.start));
        events = Collections.unmodifiableList(parsed);
        JSONArray inputQueues = value.optJSONArray("queues");
        // A missing array or one of any other length drops the whole list rather than padding or
        // trimming it.
        if (inputQueues == null || inputQueues.length() != 7) queues = null;
        else {
            List<String> items = new ArrayList<>();
            for (int index = 0; index < 7; index++) {
                items.add(inputQueues.isNull(index) ? null : inputQueues.getString(index));
            }
            queues = Collections.unmodifiableList(items);
        }
        java.util.LinkedHashSet<String> sent = new java.util.LinkedHashSet<>();
        JSONArray notifiedValues = value.optJSONArray("notified");
        for (int index = 0; notifiedValues != null && index < notifiedValues.length(); index++) {
            sent.add(notifiedValues.getString(index));
        }
        notified = Collections.unmodifiableSet(sent);
        JSONObject schedule = value.optJSONObject("graph");
        // The three map fields are initialized before this body runs, so graph fills them here as
        // a side effect while returning the group list.
        groups = schedule == null ? null : graph(schedule, graph, graphRaw, graphRejected);
    }

    /**
     * Group names must match digit 1–6, a dot, then 1 or 2, with at most four names and no
     * duplicates. There can be at most four days, and each day may only use listed groups.
     */
    private static List<String> graph(JSONObject value,
                                      Map<LocalDate, Map<String, List<Schedule.Slot>>> output,
                                      java.util.Map<LocalDate, String> raw,
                                      Set<LocalDate> rejected) throws JSONException {
        List<String> groups = new ArrayList<>();
        JSONArray input = value.getJSONArray("groups");
        if (input.length() > 4) throw new JSONException("Too many subqueues");
        for (int index = 0; index < input.length(); index++) {
            String group = input.getString(index);
            if (!group.matches("[1-6]\\.[12]") || groups.contains(group)) {
                throw new JSONException("Invalid subqueue");
            }
            groups.add(group);
        }
        JSONObject days = value.getJSONObject("days");
        if (days.length() > 4) throw new JSONException("Too many schedule days");
        try {
            java.util.Iterator<String> keys = days.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                LocalDate date = LocalDate.parse(key);
                JSONObject queues = days.getJSONObject(key).getJSONObject("queues");
                Map<String, List<Schedule.Slot>> schedules = new HashMap<>();
                // Starts with the day's stamp and appends "|group:states" per queue. For example,
                // stamp "a" and group "3.1" with states S give "a|3.1:S", so any change to the
                // stamp or the states changes the text.
                StringBuilder signature = new StringBuilder(days.getJSONObject(key).optString("stamp", ""));
                java.util.Iterator<String> queueKeys = queues.keys();
                while (queueKeys.hasNext()) {
                    String group = queueKeys.next();
                    String states = queues.getString(group);
                    if (!groups.contains(group)) throw new JSONException("Unknown subqueue");
                    schedules.put(group, slots(states));
                    signature.append('|').append(group).append(':').append(states);
                }
                output.put(date, schedules);
                raw.put(date, signature.toString());
            }
            // "rejected" is required whenever a graph is present, but only its first four dates
            // are read.
            JSONArray rejectedDays = value.getJSONArray("rejected");
            for (int index = 0; index < Math.min(rejectedDays.length(), 4); index++) {
                rejected.add(LocalDate.parse(rejectedDays.getString(index)));
            }
        } catch (DateTimeException | IllegalArgumentException exception) {
            throw new JSONException("Invalid schedule day");
        }
        return Collections.unmodifiableList(groups);
    }

    /**
     * Expects exactly 48 characters from 0, 1 and p, one per half hour, and merges neighbours with
     * the same state. For example, "11" followed by 46 zeros gives OFF 0–60 and then ON 60–1440.
     */
    static List<Schedule.Slot> slots(String states) throws JSONException {
        if (states == null || !states.matches("[01p]{48}")) {
            throw new JSONException("Invalid half-hours");
        }
        List<Schedule.Slot> output = new ArrayList<>();
        for (int index = 0; index < 48; index++) {
            char character = states.charAt(index);
            // '1' maps to OFF, 'p' to POSSIBLE and '0' to ON.
            Schedule.State state = character == '1' ? Schedule.State.OFF
                    : character == 'p' ? Schedule.State.POSSIBLE : Schedule.State.ON;
            Schedule.Slot last = output.isEmpty() ? null : output.get(output.size() - 1);
            if (last != null && last.state == state) {
                // Extends the previous run's end instead of adding a slot, so consecutive slots
                // always differ in state.
                output.set(output.size() - 1, new Schedule.Slot(last.from, (index + 1) * 30, state));
            } else {
                output.add(new Schedule.Slot(index * 30, (index + 1) * 30, state));
            }
        }
        return output;
    }

    List<String> listed() {
        // Prefers the graph's groups and falls back to SiteLookup.gpv on the queue list.
        return groups != null ? groups : SiteLookup.gpv(queues);
    }

    List<Schedule.Snapshot> hourly(Schedule.QueueKey source, String queue,
                                   Instant current, String sourceUrl) {
        List<Schedule.Snapshot> output = new ArrayList<>();
        // Returns an empty list when there is no graph, no observation, or the queue is not one of
        // the graph's groups.
        if (groups == null || observed == null || !groups.contains(queue)) return output;
        java.time.LocalDate today = current.atZone(Schedule.ZONE).toLocalDate();
        // The observation counts only if it fell on today's calendar date in Schedule.ZONE.
        boolean fresh = observed.atZone(Schedule.ZONE).toLocalDate().equals(today);
        java.time.LocalDate[] dates = {today.minusDays(1), today, today.plusDays(1)};
        for (java.time.LocalDate date : dates) {
            Map<String, List<Schedule.Slot>> published = graph.get(date);
            // && binds tighter than ||, so this is a rejected date, or a published day that lacks
            // this queue.
            if (graphRejected.contains(date) || published != null && !published.containsKey(queue)) {
                output.add(new Schedule.Snapshot(
                        source, date, Schedule.Availability.ERROR, observed,
                        "toe-rejected", java.util.Collections.emptyList(), sourceUrl,
                        java.util.Collections.emptyList(), false, FRESHNESS));
                continue;
            }
            if (published != null) {
                output.add(new Schedule.Snapshot(
                        source, date, Schedule.Availability.PUBLISHED, observed,
                        "toe:" + Integer.toHexString(graphRaw.get(date).hashCode()),
                        published.get(queue), sourceUrl, java.util.Collections.emptyList(),
                        false, FRESHNESS));
            } else if (date.equals(today) && fresh) {
                output.add(new Schedule.Snapshot(
                        source, date, Schedule.Availability.PUBLISHED, observed,
                        "no_publication:" + date,
                        java.util.Collections.singletonList(new Schedule.Slot(
                                0, 1440, Schedule.State.ON)), sourceUrl,
                        java.util.Collections.emptyList(), false, FRESHNESS));
            }
        }
        return output;
    }

    /**
     * Returns null when the day or queue is absent. Otherwise each slot is written as from-to plus
     * state, for example "0-60OFF;60-1440ON;".
     */
    String signature(String queue, java.time.LocalDate date) {
        Map<String, List<Schedule.Slot>> daySchedules = graph.get(date);
        List<Schedule.Slot> slots = daySchedules == null ? null : daySchedules.get(queue);
        if (slots == null) return null;
        StringBuilder output = new StringBuilder();
        for (Schedule.Slot slot : slots) {
            output.append(slot.from).append('-').append(slot.to)
                    .append(slot.state.name()).append(';');
        }
        return output.toString();
    }


    /**
     * Joins the house id, city, street and house with '|'. The account is appended only as a hex
     * hash, and only when tracking goes by account.
     */
    static String place(PrototypeStore.Tracking tracking) {
        return tracking.siteHouseId + "|" + tracking.siteCity + "|" + tracking.siteStreet
                + "|" + tracking.siteHouse
                + (tracking.siteByAccount ? "|" + Integer.toHexString(tracking.siteAccount.hashCode()) : "");
    }


    /**
     * Returns null for a missing or JSON null field; an unparsable time becomes JSONException.
     */
    private static Instant instant(JSONObject values, String name) throws JSONException {
        if (!values.has(name) || values.isNull(name)) return null;
        try { return Instants.parse(values.getString(name)); }
        catch (DateTimeException exception) { throw new JSONException("Invalid site time"); }
    }

    /**
     * Due when the site was never checked, or once at least the interval has elapsed, counting
     * exact equality as due.
     */
    boolean due(Instant now, Duration interval) {
        return checked == null || Duration.between(checked, now).compareTo(interval) >= 0;
    }

    /**
     * Allows an observation up to 60 seconds in the future, and an age of up to 45 minutes
     * inclusive. For example, an observation at 10:00 is still fresh at 10:45 but not at 10:46.
     */
    boolean fresh(Instant now, boolean offline) {
        return !offline && observed != null && !observed.isAfter(now.plusSeconds(60))
                && Duration.between(observed, now).compareTo(FRESHNESS) <= 0;
    }

    /**
     * A manual source always returns the manual group, or null when siteGpv is empty. Otherwise a
     * listed manual choice wins, then a list with exactly one entry, else null. With no queue or
     * group data, the manual choice is returned.
     */
    static String gpv(PrototypeStore.Tracking tracking, SiteSchedule schedule) {
        String manual = tracking.siteGpv.isEmpty() ? null : tracking.siteGpv;
        if ("manual".equals(tracking.siteQueueSource)) return manual;
        if (schedule != null && (schedule.queues != null || schedule.groups != null)) {
            List<String> available = schedule.listed();
            if (manual != null && available.contains(manual)) return manual;
            return available.size() == 1 ? available.get(0) : null;
        }
        return manual;
    }

    /**
     * Events with an end become windows directly. With a queue, complete published snapshots add
     * OFF and POSSIBLE slots as further windows and clear their days from the missing set.
     */
    static OutageEvents projection(SiteSchedule schedule, String queue,
                                   List<Schedule.Snapshot> graph, Instant current) {
        List<OutageEvents.Window> windows = new ArrayList<>();
        boolean certain = true;
        Set<java.time.LocalDate> missing = new HashSet<>();
        if (schedule != null) {
            for (SiteLookup.Event event : schedule.events) {
                if (event.end == null) {
                    // The exact end is unknown, so an event starting within two days
                    // leaves the projection uncertain.
                    if (event.start.isBefore(current.plus(Duration.ofDays(2)))) certain = false;
                    continue;
                }
                windows.add(new OutageEvents.Window(event.start, event.end));
            }
        }
        // With a null queue, the snapshots are ignored and no days are reported missing.
        if (queue != null) {
            java.time.LocalDate date = current.atZone(Schedule.ZONE).toLocalDate();
            java.time.LocalDate horizon = date.plusDays(1);
            // Every day from today through tomorrow or the last window's day stays
            // missing until a complete published snapshot covers it.
            for (OutageEvents.Window window : windows) {
                // minusNanos(1) makes a window ending exactly at midnight count on the previous
                // day, so it does not extend the horizon by one extra day.
                java.time.LocalDate lastDate = window.end.minusNanos(1)
                        .atZone(Schedule.ZONE).toLocalDate();
                if (lastDate.isAfter(horizon)) horizon = lastDate;
            }
            for (java.time.LocalDate day = date; !day.isAfter(horizon); day = day.plusDays(1)) {
                missing.add(day);
            }
            for (Schedule.Snapshot snapshot : graph) {
                // ERROR snapshots and incomplete ones neither add windows nor clear their day.
                if (snapshot.availability != Schedule.Availability.PUBLISHED || !snapshot.complete()) continue;
                missing.remove(snapshot.date);
                for (Schedule.Slot slot : snapshot.slots) {
                    if (slot.state == Schedule.State.OFF || slot.state == Schedule.State.POSSIBLE) {
                        windows.add(new OutageEvents.Window(
                                slot.begin(snapshot.date), slot.end(snapshot.date)));
                    }
                }
            }
        }
        Instant observed = schedule == null ? null : schedule.observed;
        // pending without an observation, error when an open-ended event starts within two days,
        // otherwise ok.
        String state = observed == null ? "pending" : certain ? "ok" : "error";
        return new OutageEvents(windows, observed, state, FRESHNESS, missing);
    }

    static String label(Context context, SiteLookup.Event event) {
        String category = OperatorText.category(event.text);
        // Uses the category found in the operator text, and only when that is empty falls back to
        // the numeric type label.
        return category.isEmpty() ? type(context, event.type) : category;
    }

    static String type(Context context, int type) {
        // Several codes share a label (2 and 9, 4 and 5), and any unlisted code, including a
        // negative one, shows the "other" label.
        return switch (type) {
            case 1 -> context.getString(R.string.site_type_planned);
            case 2, 9 -> context.getString(R.string.site_type_emergency);
            case 3 -> context.getString(R.string.site_type_gav);
            case 4, 5 -> context.getString(R.string.site_type_gpv);
            case 7 -> context.getString(R.string.site_type_planned_urgent);
            case 8 -> context.getString(R.string.site_type_savn);
            case 10 -> context.getString(R.string.site_type_gop);
            case 6 -> context.getString(R.string.site_type_sgav);
            default -> context.getString(R.string.site_type_other);
        };
    }

    static int queueName(int index) {
        // Index 6 and any index outside 0–5 map to the last label.
        return switch (index) {
            case 0 -> R.string.site_queue_gav;
            case 1 -> R.string.site_queue_achr;
            case 2 -> R.string.site_queue_sgav;
            case 3 -> R.string.site_queue_gpv;
            case 4 -> R.string.site_queue_savn;
            case 5 -> R.string.site_queue_gop;
            default -> R.string.site_queue_goe;
        };
    }

    static String queuesText(Context context, List<String> queues) {
        List<String> output = new ArrayList<>();
        // Reads at most seven entries and skips null ones, so the text lists only the queues that
        // are present, joined with " · ", with a space added after each comma.
        if (queues != null) for (int index = 0; index < queues.size() && index < 7; index++) {
            if (queues.get(index) != null) output.add(context.getString(queueName(index))
                    + " " + queues.get(index).replace(",", ", "));
        }
        return String.join(" · ", output);
    }

    String eventText(Context context, SiteLookup.Event event, Instant now) {
        return CurrentOutage.summary(context, label(context, event), event.start, event.end, now);
    }
}
