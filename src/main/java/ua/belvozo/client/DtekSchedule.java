/*
 * Turns one stored outage-schedule row (operator id, update tag, state, error, check times,
 * per-day data, notified keys) into per-queue half-hour slot lists that the rest of the client can
 * use. The constructor checks the row, reads the times through instant(), and fills the private
 * days and rejected collections with parse(), which calls slots() and add() for each queue.
 * snapshots() then reads those collections to build yesterday, today and tomorrow views for one
 * queue, and signature() reduces one queue-day to a compact string. due() uses the last check time
 * to decide whether to poll again.
 */
package ua.belvozo.client;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DtekSchedule {
    static final int MAX_NOTIFIED = 60;
    final String operatorId;
    final String update;
    final String state;
    final String error;
    /**
     * Both times are null when the row lacks the field or holds JSON null.
     */
    final Instant observed;
    final Instant checked;
    final JSONObject data;
    /**
     * Read-only view that keeps the order of the stored array.
     */
    final Set<String> notified;

    /**
     * Any invalid state, unreadable time or more than seven day entries throws, so a half-checked
     * schedule is never built.
     */
    DtekSchedule(JSONObject row) throws JSONException {
        operatorId = row.getString("operator_id");
        update = row.optString("update", "");
        state = row.optString("state", "pending");
        error = row.optString("error", "");
        if (!Arrays.asList("ok", "error", "pending").contains(state)) throw new JSONException("Invalid schedule state");
        observed = instant(row, "observed_at");
        checked = instant(row, "checked_at");
        JSONObject document = row.optJSONObject("data");
        data = document == null ? new JSONObject() : document;
        if (data.length() > 7) throw new JSONException("Too many schedule days");
        // days and rejected are already set by their field initializers here, because instance
        // initializers run before the constructor body.
        parse(data, days, rejected);
        Set<String> keys = new LinkedHashSet<>();
        JSONArray items = row.optJSONArray("notified");
        // A key that appears twice is kept once, in the position where it first appeared.
        for (int i = 0; items != null && i < items.length(); i++) keys.add(items.getString(i));
        notified = Collections.unmodifiableSet(keys);
    }

    /**
     * Smallest row the constructor accepts: a pending state with no data, times or notified keys.
     */
    static JSONObject entry(String operatorIdentifier) throws JSONException {
        return new JSONObject().put("operator_id", operatorIdentifier).put("state", "pending");
    }

    private static Instant instant(JSONObject row, String field) throws JSONException {
        if (!row.has(field) || row.isNull(field)) return null;
        // A malformed time becomes a JSONException, so callers handle only one kind of failure.
        try { return Instants.parse(row.getString(field)); }
        catch (DateTimeException error) { throw new JSONException("Invalid schedule time"); }
    }

    /**
     * Returns true when there has never been a check, or when at least interval has passed since
     * checked; if observedAt is earlier than checked the duration is negative and the result is
     * false.
     */
    boolean due(Instant observedAt, Duration interval) { return checked == null || Duration.between(checked, observedAt).compareTo(interval) >= 0; }

    /**
     * Published days by local date, holding queue id to slots, and the dates whose data failed the
     * checks; a date is in at most one of the two.
     */
    private final Map<LocalDate, Map<String, List<Schedule.Slot>>> days = new HashMap<>();
    private final Set<LocalDate> rejected = new HashSet<>();

    /**
     * Each key must be epoch seconds at local midnight in Schedule.ZONE. A key that is not a
     * number, or that points to any other instant, is dropped silently and marks nothing as
     * rejected. A day is kept only if every queue in it is valid.
     */
    static void parse(JSONObject data, Map<LocalDate, Map<String, List<Schedule.Slot>>> days, Set<LocalDate> rejected) {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            LocalDate date;
            try {
                Instant start = Instant.ofEpochSecond(Long.parseLong(key));
                date = start.atZone(Schedule.ZONE).toLocalDate();
                // For example, a key one hour after local midnight maps to a date whose start of
                // day is a different instant, so the key is skipped.
                if (!date.atStartOfDay(Schedule.ZONE).toInstant().equals(start)) continue;
            } catch (NumberFormatException | DateTimeException error) { continue; }
            JSONObject dayDocument = data.optJSONObject(key);
            // A day document must hold 1 to 12 queue entries; an empty or missing one makes the
            // date rejected.
            boolean valid = dayDocument != null && dayDocument.length() > 0 && dayDocument.length() <= 12;
            Iterator<String> queueKeys = valid ? dayDocument.keys() : Collections.emptyIterator();
            Map<String, List<Schedule.Slot>> day = new HashMap<>();
            // The loop stops at the first invalid queue, and the partly filled day map is then
            // discarded.
            while (valid && queueKeys.hasNext()) {
                String queueId = queueKeys.next();
                List<Schedule.Slot> slots = queueId.matches("GPV[1-6]\\.[12]") ? slots(dayDocument.optJSONObject(queueId)) : null;
                if (slots == null) {
                    valid = false;
                } else {
                    // Queue ids are stored without the three-letter prefix, so "GPV3.1" is stored
                    // under "3.1".
                    day.put(queueId.substring(3), slots);
                }
            }
            if (valid) days.put(date, day);
            else {
                rejected.add(date);
                // The date is also removed from days, so it can never be both rejected and
                // published.
                days.remove(date);
            }
        }
    }

    /**
     * Needs exactly 24 entries, keyed "1" to "24", each of them a known value. Any missing key or
     * unknown value returns null, and the whole day is then rejected.
     */
    static List<Schedule.Slot> slots(JSONObject hours) {
        if (hours == null || hours.length() != 24) return null;
        List<Schedule.Slot> result = new ArrayList<>();
        for (int hour = 1; hour <= 24; hour++) {
            String value = hours.optString(String.valueOf(hour), null);
            if (value == null) return null;
            // Hour h covers minutes (h-1)*60 to h*60; for hour 3 that is 120 to 180, split at 150.
            int start = (hour - 1) * 60;
            int middle = start + 30;
            int end = hour * 60;
            switch (value) {
                case "yes": add(result, start, end, Schedule.State.ON); break;
                case "no": add(result, start, end, Schedule.State.OFF); break;
                case "maybe": add(result, start, end, Schedule.State.POSSIBLE); break;
                // In the split values the first half comes first: "first" is off then on, and
                // "second" is on then off.
                case "first": add(result, start, middle, Schedule.State.OFF); add(result, middle, end, Schedule.State.ON); break;
                case "second": add(result, start, middle, Schedule.State.ON); add(result, middle, end, Schedule.State.OFF); break;
                case "mfirst": add(result, start, middle, Schedule.State.POSSIBLE); add(result, middle, end, Schedule.State.ON); break;
                case "msecond": add(result, start, middle, Schedule.State.ON); add(result, middle, end, Schedule.State.POSSIBLE); break;
                default: return null;
            }
        }
        return result;
    }

    // Extends the last slot when it has the same state and ends where the new one begins.
    private static void add(List<Schedule.Slot> slots, int from, int to, Schedule.State state) {
        // This merging turns 24 "yes" hours into one 0–1440 ON slot instead of 24 separate slots.
        Schedule.Slot last = slots.isEmpty() ? null : slots.get(slots.size() - 1);
        if (last != null && last.state == state && last.to == from) {
            slots.set(slots.size() - 1, new Schedule.Slot(last.from, to, state));
        } else {
            slots.add(new Schedule.Slot(from, to, state));
        }
    }

    List<Schedule.Snapshot> snapshots(Schedule.QueueKey key, Instant observedAt, String sourceUrl) {
        List<Schedule.Snapshot> result = new ArrayList<>();
        // With no observation time there is nothing to report, so no dates are produced.
        if (observed == null) return result;
        LocalDate today = observedAt.atZone(Schedule.ZONE).toLocalDate();
        for (LocalDate date : new LocalDate[]{today.minusDays(1), today, today.plusDays(1)}) {
            Map<String, List<Schedule.Slot>> day = days.get(date);
            // A rejected date always gives an ERROR snapshot, even for a queue that was valid in
            // the data.
            if (rejected.contains(date)) {
                result.add(new Schedule.Snapshot(key, date, Schedule.Availability.ERROR, observed, "dtek-rejected", Collections.emptyList(), sourceUrl, Collections.emptyList(), false, SiteSchedule.FRESHNESS));
            } else if (day != null && day.containsKey(key.queueId)) {
                result.add(new Schedule.Snapshot(key, date, Schedule.Availability.PUBLISHED, observed, "dtek:" + update, day.get(key.queueId), sourceUrl, Collections.emptyList(), false, SiteSchedule.FRESHNESS));
            } else if (date.equals(today) && day == null) {
                result.add(new Schedule.Snapshot(key, date, Schedule.Availability.PUBLISHED, observed, "no_publication:" + date, Collections.singletonList(new Schedule.Slot(0, 24 * 60, Schedule.State.ON)), sourceUrl, Collections.emptyList(), false, SiteSchedule.FRESHNESS));
            }
        }
        return result;
    }

    /**
     * Encodes each slot as from-to plus its state name, followed by ';'. For
     * example, 0–720 ON and 720–1440 POSSIBLE gives "0-720ON;720-1440POSSIBLE;". Returns null when the
     * date or the queue has no published slots.
     */
    String signature(String queueId, LocalDate date) {
        Map<String, List<Schedule.Slot>> day = days.get(date);
        List<Schedule.Slot> slots = day == null ? null : day.get(queueId);
        if (slots == null) return null;
        StringBuilder result = new StringBuilder();
        for (Schedule.Slot slot : slots) result.append(slot.from).append('-').append(slot.to).append(slot.state.name()).append(';');
        return result.toString();
    }
}
