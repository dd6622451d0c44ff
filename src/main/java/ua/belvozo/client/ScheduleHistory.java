/*
 * Reads two optional history sections from a feed: power outage schedule changes and "rr" tracking
 * changes. Each section is validated, limited to events whose queue key belongs to a selected
 * tracking of the matching kind, and written back into the feed with only those items. On any
 * parse error the section is removed from the feed. The two results are merged newest first and
 * capped at 100 events. Each event's kind comes from comparing its before and after schedules:
 * power schedules are minute slots covering a whole day, and RR schedules are lists of instant
 * ranges.
 */
package ua.belvozo.client;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScheduleHistory {
    enum Kind {
        NEW,
        ADDED,
        CANCELLED,
        EXTENDED,
        SHORTENED,
        CHANGED,
        MOVED,
        TYPE_CHANGED
    }

    final boolean available;
    final boolean truncated;
    final Instant startedAt;
    final Instant checkedAt;
    final List<Event> events;

    private ScheduleHistory(boolean available, boolean truncated, Instant startedAt, Instant checkedAt,
                            List<Event> events) {
        this.available = available;
        this.truncated = truncated;
        this.startedAt = startedAt;
        this.checkedAt = checkedAt;
        this.events = Collections.unmodifiableList(events);
    }

    static ScheduleHistory read(JSONObject feed, List<PrototypeStore.Tracking> selected) {
        // Presence is tested before readPart runs because readPart removes a section that fails to
        // parse. Checking afterwards would hide the failure.
        boolean powerHistory = feed.has("history");
        boolean rrHistory = feed.has("rr_history");
        ScheduleHistory power = readPart(feed, selected, false);
        ScheduleHistory rr = readPart(feed, selected, true);
        // A section that is present but unreadable empties the whole history, even when the other
        // section is fine.
        if (powerHistory && !power.available || rrHistory && !rr.available) return empty();
        if (!rr.available) return power;
        if (!power.available) return rr;
        List<Event> merged = new ArrayList<>(power.events);
        merged.addAll(rr.events);
        // Newest detectedAt comes first. Ties are broken by id in descending string order, so the
        // order is stable across reads.
        merged.sort(java.util.Comparator.comparing((Event event) -> event.detectedAt).reversed()
                .thenComparing(event -> event.id, java.util.Comparator.reverseOrder()));
        // For example, 70 power events plus 50 RR events give 120, so only the newest 100 are kept
        // and truncated is true.
        boolean limited = merged.size() > 100 || power.truncated || rr.truncated;
        // Both instants take the earlier of the two sections, so checkedAt reports the staler
        // check.
        return new ScheduleHistory(true, limited,
                power.startedAt.isBefore(rr.startedAt) ? power.startedAt : rr.startedAt,
                power.checkedAt.isBefore(rr.checkedAt) ? power.checkedAt : rr.checkedAt,
                new ArrayList<>(merged.subList(0, Math.min(100, merged.size()))));
    }

    /**
     * Returns an unavailable result when the section is absent or its schema_version is not 1. In
     * that case the feed is left untouched.
     */
    private static ScheduleHistory readPart(JSONObject feed, List<PrototypeStore.Tracking> selected,
                                            boolean rr) {
        String key = rr ? "rr_history" : "history";
        try {
            JSONObject history = feed.optJSONObject(key);
            if (history == null || history.getInt("schema_version") != 1) return empty();
            JSONArray source = history.getJSONArray("items");
            JSONArray kept = new JSONArray();
            // A section with more than 100 items is rejected whole. Items are never partially
            // read.
            if (source.length() > 100) throw new JSONException("Too many events");
            Set<String> ids = new HashSet<>();
            List<Event> accepted = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                Event event = rr ? new Event(item, true) : new Event(item);
                // A repeated id rejects the section even if the repeated event would have been
                // filtered out.
                if (!ids.add(event.id)) throw new JSONException("Duplicate event");
                // The double negation keeps an event only when some selected tracking has the same
                // rr flag and the same key.
                if (!selected.stream().noneMatch(tracking ->
                        tracking.isRr() == rr && tracking.key.equals(event.key))) {
                    accepted.add(event);
                    kept.put(item);
                }
            }
            // Replaces the feed's items in place, so later storage of the feed holds only the
            // events kept here.
            history.put("items", kept);
            return new ScheduleHistory(true, history.getBoolean("truncated"),
                    Instants.parse(history.getString("started_at")),
                    Instants.parse(history.getString("checked_at")), accepted);
        } catch (JSONException | IllegalArgumentException | DateTimeException ignored) {
            feed.remove(key);
            return empty();
        }
    }

    /**
     * startedAt and checkedAt are null here, so callers must check available before using them.
     */
    static ScheduleHistory empty() {
        return new ScheduleHistory(false, false, null, null, new ArrayList<>());
    }

    Event find(String id) {
        for (Event event : events) if (event.id.equals(id)) return event;
        return null;
    }

    /**
     * Slots are minutes of the day from 0 to 1440 and must follow each other with no gap or
     * overlap. For example, [0–360 OFF][360–1440 ON] passes, but [0–360][400–1440] fails at 400.
     */
    private static List<Schedule.Slot> slots(JSONArray values) throws JSONException {
        List<Schedule.Slot> result = new ArrayList<>();
        if (values.length() > 1440) throw new JSONException("Too many intervals");
        int cursor = 0;
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            Schedule.Slot slot = new Schedule.Slot(value.getInt("from"), value.getInt("to"),
                    Schedule.State.valueOf(value.getString("state").toUpperCase(Locale.ROOT)));
            if (slot.from != cursor) throw new JSONException("Incomplete event day");
            result.add(slot);
            cursor = slot.to;
        }
        if (cursor != 1440) throw new JSONException("Incomplete event day");
        return Collections.unmodifiableList(result);
    }

    /**
     * One minute range [from, to) where the state changed from before to after.
     */
    static final class Delta {
        final int from;
        final int to;
        final Schedule.State before;
        final Schedule.State after;

        Delta(int from, int to, Schedule.State before, Schedule.State after) {
            this.from = from;
            this.to = to;
            this.before = before;
            this.after = after;
        }
    }

    /**
     * Walks both contiguous slot lists at once. For each pair it takes their overlap and records a
     * delta where the states differ. Adjacent deltas with the same state pair are joined into one.
     * With before [0–600 ON][600–1440 OFF] and after [0–480 ON][480–1440 OFF], the result is a
     * single delta 480–600 ON→OFF.
     */
    static List<Delta> difference(List<Schedule.Slot> before, List<Schedule.Slot> after) {
        List<Delta> result = new ArrayList<>();
        for (int left = 0, right = 0; left < before.size() && right < after.size(); ) {
            Schedule.Slot old = before.get(left), replacement = after.get(right);
            int from = Math.max(old.from, replacement.from);
            int to = Math.min(old.to, replacement.to);
            if (from < to && old.state != replacement.state) {
                Delta last = result.isEmpty() ? null : result.get(result.size() - 1);
                if (last != null && last.to == from && last.before == old.state && last.after == replacement.state) {
                    result.set(result.size() - 1, new Delta(last.from, to, old.state, replacement.state));
                } else {
                    result.add(new Delta(from, to, old.state, replacement.state));
                }
            }
            // Whichever slot ends first is advanced, and both are advanced when they end together.
            // This keeps the pointers aligned on shared boundaries.
            if (old.to <= replacement.to) left++;
            if (replacement.to <= old.to) right++;
        }
        return result;
    }

    static Kind classify(List<Schedule.Slot> before, List<Schedule.Slot> after) {
        if (before == null) return Kind.NEW;
        List<Delta> changes = difference(before, after);
        // An empty difference only occurs for identical lists, which Event already rejects.
        if (changes.isEmpty()) return Kind.CHANGED;
        boolean added = changes.stream().allMatch(change ->
                change.before == Schedule.State.ON && change.after == Schedule.State.OFF);
        if (added) {
            // EXTENDED requires every delta to begin exactly where an old OFF slot ended, or to
            // end exactly where one began. For example, OFF 600–720 growing to 600–780 gives the
            // delta 720–780, which starts at 720, so the result is EXTENDED.
            boolean edge = changes.stream().allMatch(change -> before.stream().anyMatch(old ->
                    old.state == Schedule.State.OFF && (old.to == change.from || old.from == change.to)));
            return edge ? Kind.EXTENDED : Kind.ADDED;
        }
        boolean cancelled = changes.stream().allMatch(change ->
                change.before == Schedule.State.OFF && change.after == Schedule.State.ON);
        if (cancelled) {
            // SHORTENED if any freed range sits inside an old OFF slot without covering all of it.
            // When every freed range is a whole old OFF slot, the result is CANCELLED.
            boolean edge = changes.stream().anyMatch(change -> before.stream().anyMatch(old ->
                    old.state == Schedule.State.OFF && old.from <= change.from && old.to >= change.to
                            && (old.from != change.from || old.to != change.to)));
            return edge ? Kind.SHORTENED : Kind.CANCELLED;
        }
        return Kind.CHANGED;
    }

    /**
     * One publication link and the time it was published, attached to a power event.
     */
    static final class Source {
        final String url;
        final Instant publishedAt;

        Source(String url, Instant publishedAt) {
            this.url = url;
            this.publishedAt = publishedAt;
        }
    }

    /**
     * Holds either a power event (before, after and sources) or an RR event (rrBefore, rrAfter and
     * observedAt). The fields of the other shape are null or empty.
     */
    static final class Event {
        final boolean rr;
        final List<RrHistoryChange.Item> rrBefore;
        final List<RrHistoryChange.Item> rrAfter;
        final Instant observedAt;
        final String id;
        final Schedule.QueueKey key;
        final LocalDate date;
        final Instant detectedAt;
        final List<Schedule.Slot> before;
        final List<Schedule.Slot> after;
        final List<Source> sources;

        Event(JSONObject value) throws JSONException {
            rr = false;
            rrBefore = null;
            rrAfter = null;
            observedAt = null;
            id = value.getString("id");
            // The id must be a decimal of 1 to 19 digits with no leading zero.
            if (!id.matches("[1-9][0-9]{0,18}")) throw new JSONException("Invalid event ID");
            key = new Schedule.QueueKey(value.getString("operator_id"), value.getString("queue_id"));
            date = LocalDate.parse(value.getString("date"));
            detectedAt = Instants.parse(value.getString("detected_at"));
            // A null before marks the first appearance of the day's schedule, which classify
            // reports as NEW.
            before = value.isNull("before") ? null : ScheduleHistory.slots(value.getJSONArray("before"));
            after = ScheduleHistory.slots(value.getJSONArray("after"));
            if (before != null && difference(before, after).isEmpty()) throw new JSONException("Unchanged event");
            List<Source> parsed = new ArrayList<>();
            JSONArray values = value.getJSONArray("sources");
            if (values.length() > 61) throw new JSONException("Too many sources");
            for (int i = 0; i < values.length(); i++) {
                JSONObject source = values.getJSONObject(i);
                // A source whose link normalises to an empty string is skipped, but the event is
                // still kept.
                String url = SourceLinks.https(source.getString("url"));
                if (!url.isEmpty()) {
                    parsed.add(new Source(url, Instants.parse(source.getString("published_at"))));
                }
            }
            sources = Collections.unmodifiableList(parsed);
        }

        /**
         * The rr argument only sets the rr field. The id, owner and item checks below always apply
         * the RR rules.
         */
        Event(JSONObject value, boolean rr) throws JSONException {
            this.rr = rr;
            before = null;
            after = null;
            sources = Collections.emptyList();
            id = value.getString("id");
            if (!id.matches("rr:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                throw new JSONException("Invalid RR history ID");
            }
            key = new Schedule.QueueKey(value.getString("operator_id"), value.getString("queue_id"));
            // The event's queue id must be "rr:" followed by its tracking_id. This ties the event
            // to the tracking it was filtered by.
            if (!key.queueId.equals("rr:" + value.getString("tracking_id"))) {
                throw new JSONException("Invalid history owner");
            }
            // date must be set before rrItems is called, because rrItems builds its day window
            // from it.
            date = LocalDate.parse(value.getString("date"));
            detectedAt = Instants.parse(value.getString("detected_at"));
            observedAt = Instants.parse(value.getString("observed_at"));
            rrBefore = value.isNull("before") ? null : rrItems(value.getJSONArray("before"));
            rrAfter = rrItems(value.getJSONArray("after"));
            // Uses List.equals, so the order of items counts.
            if (rrBefore != null && rrBefore.equals(rrAfter)) {
                throw new JSONException("Unchanged RR event");
            }
        }

        Kind kind() {
            return rr ? RrHistoryChange.classify(rrBefore, rrAfter)
                    : ScheduleHistory.classify(before, after);
        }

        /**
         * Each item must overlap the event's day in Schedule.ZONE: it must start before the next
         * midnight and end after the day's midnight. Items may extend past either edge. Duplicates
         * and lists longer than 128 items are rejected.
         */
        private List<RrHistoryChange.Item> rrItems(JSONArray values) throws JSONException {
            if (values.length() > 128) throw new JSONException("Too many RR history intervals");
            List<RrHistoryChange.Item> result = new ArrayList<>();
            Instant first = date.atStartOfDay(Schedule.ZONE).toInstant();
            Instant last = date.plusDays(1).atStartOfDay(Schedule.ZONE).toInstant();
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                RrHistoryChange.Item item = new RrHistoryChange.Item(
                        Instants.parse(value.getString("start")),
                        Instants.parse(value.getString("end")),
                        value.getString("kind"),
                        RrSchedule.title(value));
                if (!item.start.isBefore(last) || !item.end.isAfter(first) || result.contains(item)) {
                    throw new JSONException("Invalid history date or duplicate");
                }
                result.add(item);
            }
            return Collections.unmodifiableList(result);
        }
    }
}
