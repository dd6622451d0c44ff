/*
 * Turns published per-day outage schedules for a queue into a countdown that callers can display.
 * Each Snapshot holds one queue's day as minute-of-day Slots (0 to 1440), along with optional
 * possible-outage reasons that inArea can use to narrow POSSIBLE minutes for one area.
 * Snapshot.problem decides whether a day can be trusted at a given instant. countdown looks up
 * today's and tomorrow's snapshots with find, scans their slots for a running or upcoming OFF
 * period, and calls restoration to follow a current outage until power is back ON.
 */
package ua.belvozo.client;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Schedule interpretation and outage timing for queues.
 */
public final class Schedule {
    /**
     * All minute offsets are turned into instants in this zone, so a slot's wall-clock time and
     * its Instant agree only for this zone.
     */
    public static final ZoneId ZONE = ZoneId.of("Europe/Kiev");
    /**
     * Default maximum age of observedAt before problem reports STALE; each snapshot can override
     * it.
     */
    public static final Duration FRESHNESS = Duration.ofMinutes(15);

    public enum State { ON, OFF, POSSIBLE, UNKNOWN }
    public enum Availability { PUBLISHED, NOT_PUBLISHED, UNSUPPORTED, ERROR, INCOMPLETE }
    public enum Reason { NONE, OFFLINE, EMERGENCY, MISSING, SOURCE_ERROR, INCOMPLETE, STALE,
        FUTURE_TIMESTAMP }

    /**
     * Both parts are checked after trimming but stored as given, so keys that differ only in
     * surrounding whitespace are not equal.
     */
    public static final class QueueKey {
        public final String operatorId;
        public final String queueId;

        public QueueKey(String operatorId, String queueId) {
            if (operatorId == null || operatorId.trim().isEmpty()
                    || queueId == null || queueId.trim().isEmpty()) {
                throw new IllegalArgumentException("Queue identity is required");
            }
            this.operatorId = operatorId;
            this.queueId = queueId;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof QueueKey)) {
                return false;
            }
            QueueKey other = (QueueKey) object;
            return operatorId.equals(other.operatorId) && queueId.equals(other.queueId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operatorId, queueId);
        }
    }

    /**
     * A half-open range of minutes [from, to) within one day, where 1440 marks the end of the day.
     */
    public static final class Slot {
        public final int from;
        public final int to;
        public final State state;

        public Slot(int from, int to, State state) {
            if (from < 0 || to > 1440 || from >= to) {
                throw new IllegalArgumentException("Invalid interval");
            }
            this.from = from;
            this.to = to;
            this.state = Objects.requireNonNull(state);
        }

        /**
         * Splits the minute into hours and minutes, for example 570 becomes 09:30 on the given
         * date.
         */
        public Instant begin(LocalDate date) {
            return date.atTime(from / 60, from % 60).atZone(ZONE).toInstant();
        }

        public Instant end(LocalDate date) {
            // Minute 1440 cannot be written as a time of day, so the end is taken as the next
            // day's start of day instead.
            if (to == 1_440) {
                return date.plusDays(1).atStartOfDay(ZONE).toInstant();
            }
            return date.atTime(to / 60, to % 60).atZone(ZONE).toInstant();
        }
    }

    public static final class StartAssumption {
        public final int from;
        public final int to;
        public final Instant publishedAt;
        public final String sourceUrl;

        public StartAssumption(int from, int to, Instant publishedAt, String sourceUrl) {
            if (from < 0 || from >= to || to > 1_440) {
                throw new IllegalArgumentException("Invalid assumption");
            }
            this.from = from;
            this.to = to;
            this.publishedAt = Objects.requireNonNull(publishedAt);
            this.sourceUrl = Objects.requireNonNull(sourceUrl);
        }
    }

    /**
     * A published explanation for a possible outage over minutes [from, to) that can be limited to
     * a set of area names.
     */
    public static final class PossibleReason {
        public final int from;
        public final int to;
        public final String kind;
        public final String text;
        public final String url;
        public final Instant publishedAt;
        public final List<String> areas;

        public PossibleReason(int from, int to, String kind, String text, String url,
                Instant publishedAt, List<String> areas) {
            if (from < 0 || from >= to || to > 1_440) {
                throw new IllegalArgumentException("Invalid reason");
            }
            if (text == null || text.trim().isEmpty()) {
                throw new IllegalArgumentException("Reason text is required");
            }
            this.from = from;
            this.to = to;
            this.kind = Objects.requireNonNull(kind);
            this.text = text;
            this.url = url == null ? "" : url;
            this.publishedAt = publishedAt;
            // The areas list is copied into a new read-only list, so later changes to the caller's
            // list do not affect this reason.
            this.areas = Collections.unmodifiableList(new ArrayList<String>(areas));
        }

        /**
         * An empty area list means the reason applies everywhere. A null selected area matches
         * only those area-wide reasons.
         */
        public boolean appliesTo(String selectedArea) {
            return areas.isEmpty() || selectedArea != null && areas.contains(selectedArea);
        }

        /**
         * Half-open overlap test: a reason for 600–660 does not overlap a slot for 660–720.
         */
        public boolean overlaps(Slot slot) {
            return from < slot.to && slot.from < to;
        }
    }

    /**
     * One queue's schedule for one calendar date as observed at observedAt, with the slots and
     * reasons copied into read-only lists.
     */
    public static final class Snapshot {
        public final QueueKey key;
        public final LocalDate date;
        public final Availability availability;
        public final Instant observedAt;
        public final String revision;
        public final List<Slot> slots;
        public final String sourceUrl;
        public final List<StartAssumption> startAssumptions;
        public final List<PossibleReason> reasons;
        public final boolean listedEvents;
        public final Duration freshness;

        /**
         * The shorter constructors add defaults one at a time: an empty source URL, no start
         * assumptions, listedEvents false, FRESHNESS, and no reasons.
         */
        public Snapshot(QueueKey key, LocalDate date, Availability availability, Instant observedAt,
                String revision, List<Slot> slots) {
            this(key, date, availability, observedAt, revision, slots, "", Collections.<StartAssumption>emptyList());
        }

        public Snapshot(QueueKey key, LocalDate date, Availability availability, Instant observedAt,
                String revision, List<Slot> slots, String sourceUrl,
                List<StartAssumption> startAssumptions) {
            this(key, date, availability, observedAt, revision, slots, sourceUrl, startAssumptions, false);
        }

        public Snapshot(QueueKey key, LocalDate date, Availability availability, Instant observedAt,
                String revision, List<Slot> slots, String sourceUrl,
                List<StartAssumption> startAssumptions, boolean listedEvents) {
            this(key, date, availability, observedAt, revision, slots, sourceUrl, startAssumptions,
                    listedEvents, FRESHNESS);
        }

        public Snapshot(QueueKey key, LocalDate date, Availability availability, Instant observedAt,
                String revision, List<Slot> slots, String sourceUrl,
                List<StartAssumption> startAssumptions, boolean listedEvents, Duration freshness) {
            this(key, date, availability, observedAt, revision, slots, sourceUrl, startAssumptions,
                    listedEvents, freshness, Collections.<PossibleReason>emptyList());
        }

        public Snapshot(QueueKey key, LocalDate date, Availability availability, Instant observedAt,
                String revision, List<Slot> slots, String sourceUrl,
                List<StartAssumption> startAssumptions, boolean listedEvents, Duration freshness,
                List<PossibleReason> reasons) {
            this.freshness = Objects.requireNonNull(freshness);
            this.key = Objects.requireNonNull(key);
            this.date = Objects.requireNonNull(date);
            this.availability = Objects.requireNonNull(availability);
            // observedAt may be null; problem then reports MISSING once the availability and
            // completeness checks pass.
            this.observedAt = observedAt;
            this.revision = Objects.requireNonNull(revision);
            this.slots = Collections.unmodifiableList(new ArrayList<Slot>(slots));
            this.sourceUrl = Objects.requireNonNull(sourceUrl);
            this.startAssumptions = Collections.unmodifiableList(
                    new ArrayList<StartAssumption>(startAssumptions));
            this.reasons = Collections.unmodifiableList(new ArrayList<PossibleReason>(reasons));
            this.listedEvents = listedEvents;
        }

        /**
         * Copies every field except the slots and reasons, keeping the same revision and
         * observation time.
         */
        public Snapshot with(List<Slot> resolvedSlots, List<PossibleReason> resolvedReasons) {
            return new Snapshot(key, date, availability, observedAt, revision, resolvedSlots,
                    sourceUrl, startAssumptions, listedEvents, freshness, resolvedReasons);
        }

        public Snapshot withFreshness(Duration value) {
            return new Snapshot(key, date, availability, observedAt, revision, slots, sourceUrl,
                    startAssumptions, listedEvents, value, reasons);
        }

        /**
         * Narrows POSSIBLE minutes to one area. A possible minute becomes ON only when every
         * reason that covers it belongs to other areas, while minutes with no reason stay
         * POSSIBLE. For example, with POSSIBLE 600–720, a reason for area B over 600–660, and area
         * A selected, the result is ON 600–660 followed by POSSIBLE 600-660's neighbour 660–720.
         */
        public Snapshot inArea(String area) {
            if (reasons.isEmpty()) {
                return this;
            }
            // One flag per minute of the day: selected means some reason applies to the area, and
            // known means some reason applies only elsewhere.
            boolean[] selected = new boolean[1_440];
            boolean[] known = new boolean[1_440];
            for (PossibleReason reason : reasons) {
                for (int minute = reason.from; minute < reason.to; minute++) {
                    if (reason.appliesTo(area)) {
                        selected[minute] = true;
                    } else {
                        known[minute] = true;
                    }
                }
            }
            List<Slot> resolved = new ArrayList<Slot>();
            boolean changed = false;
            // Rebuilds the slots one minute at a time and merges adjacent minutes with the same
            // state. Because a merge requires last.to == minute, any gaps between the original
            // slots are kept.
            for (Slot slot : slots) {
                for (int minute = slot.from; minute < slot.to; minute++) {
                    State state = slot.state;
                    if (state == State.POSSIBLE && known[minute] && !selected[minute]) {
                        state = State.ON;
                        changed = true;
                    }
                    Slot last = resolved.isEmpty() ? null : resolved.get(resolved.size() - 1);
                    if (last != null && last.state == state && last.to == minute) {
                        resolved.set(resolved.size() - 1, new Slot(last.from, minute + 1, state));
                    } else {
                        resolved.add(new Slot(minute, minute + 1, state));
                    }
                }
            }
            // Returns the same instance when nothing changed, so callers such as the static inArea
            // can detect a change by reference.
            if (!changed) {
                return this;
            }
            // Only reasons that apply to the selected area are kept in the new snapshot.
            List<PossibleReason> resolvedReasons = new ArrayList<PossibleReason>();
            for (PossibleReason reason : reasons) {
                if (reason.appliesTo(area)) {
                    resolvedReasons.add(reason);
                }
            }
            return with(resolved, resolvedReasons);
        }

        /**
         * Lists the reasons overlapping the slot that apply to the area. The overload below
         * ignores areas.
         */
        public List<PossibleReason> reasons(Slot slot, String area) {
            List<PossibleReason> result = new ArrayList<PossibleReason>();
            for (PossibleReason reason : reasons) {
                if (reason.overlaps(slot) && reason.appliesTo(area)) {
                    result.add(reason);
                }
            }
            return result;
        }

        public List<PossibleReason> reasons(Slot slot) {
            List<PossibleReason> result = new ArrayList<PossibleReason>();
            for (PossibleReason reason : reasons) {
                if (reason.overlaps(slot)) {
                    result.add(reason);
                }
            }
            return result;
        }

        /**
         * Only published, gap-free schedules without listed events count as complete.
         */
        public boolean complete() {
            return !listedEvents && availability == Availability.PUBLISHED && continuous();
        }

        /**
         * Slots must start at minute 0, follow each other with no gaps or overlaps, and end
         * exactly at 1440. UNKNOWN slots are rejected only when listedEvents is false.
         */
        public boolean continuous() {
            if (slots.isEmpty()) {
                return false;
            }
            int cursor = 0;
            for (Slot slot : slots) {
                if (slot.from != cursor || !listedEvents && slot.state == State.UNKNOWN) {
                    return false;
                }
                cursor = slot.to;
            }
            return cursor == 1_440;
        }

        /**
         * Checks are applied in priority order: source error, missing publication, incomplete
         * coverage, missing timestamp, future timestamp, and finally age. The first one that
         * matches is returned.
         */
        public Reason problem(Instant now) {
            if (availability == Availability.ERROR) {
                return Reason.SOURCE_ERROR;
            }
            if (availability == Availability.NOT_PUBLISHED
                    || availability == Availability.UNSUPPORTED) {
                return Reason.MISSING;
            }
            // A listed-events snapshot passes this check when it is published and continuous, even
            // though complete() is always false for it.
            if (!complete() && !(listedEvents && availability == Availability.PUBLISHED && continuous())) {
                return Reason.INCOMPLETE;
            }
            if (observedAt == null) {
                return Reason.MISSING;
            }
            // Allows observedAt to be up to 60 seconds ahead of now before treating the timestamp
            // as invalid.
            if (observedAt.isAfter(now.plusSeconds(60))) {
                return Reason.FUTURE_TIMESTAMP;
            }
            // Age strictly greater than freshness is stale, so a snapshot exactly 15 minutes old
            // still passes with the default.
            if (Duration.between(observedAt, now).compareTo(freshness) > 0) {
                return Reason.STALE;
            }
            return Reason.NONE;
        }

        /**
         * Snapshots with listed events never report no outages, because complete() is false for
         * them.
         */
        public boolean noOutages() {
            return complete() && slots.stream().allMatch(slot -> slot.state == State.ON);
        }
    }

    public enum TimerKind { UNTIL, CURRENT_OFF, POSSIBLE_NOW, NO_MORE, UNAVAILABLE }

    /**
     * Result of countdown. minutes is 0 for every kind except UNTIL and a CURRENT_OFF whose
     * restoration time is known, and endsAt is set only for CURRENT_OFF.
     */
    public static final class Timer {
        public final TimerKind kind;
        public final Reason reason;
        public final long minutes;
        public final Instant startsAt;
        public final boolean tomorrowUnavailable;
        public final Instant endsAt;

        private Timer(TimerKind kind, Reason reason, long minutes, Instant startsAt,
                boolean tomorrowUnavailable) {
            this(kind, reason, minutes, startsAt, tomorrowUnavailable, null);
        }

        Timer(TimerKind kind, Reason reason, long minutes, Instant startsAt,
                boolean tomorrowUnavailable, Instant endsAt) {
            this.kind = kind;
            this.reason = reason;
            this.minutes = minutes;
            this.startsAt = startsAt;
            this.tomorrowUnavailable = tomorrowUnavailable;
            this.endsAt = endsAt;
        }
    }

    /**
     * Compares only slot boundaries and states, ignoring the key, date, revision, reasons and the
     * other metadata.
     */
    public static boolean sameSlots(Snapshot left, Snapshot right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null || left.slots.size() != right.slots.size()) {
            return false;
        }
        for (int i = 0; i < left.slots.size(); i++) {
            Slot leftSlot = left.slots.get(i);
            Slot rightSlot = right.slots.get(i);
            if (leftSlot.from != rightSlot.from || leftSlot.to != rightSlot.to
                    || leftSlot.state != rightSlot.state) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the original list when no snapshot changed, so callers can detect a change by
     * reference; otherwise it returns a new read-only list.
     */
    public static List<Snapshot> inArea(List<Snapshot> source, String area) {
        List<Snapshot> result = new ArrayList<Snapshot>();
        boolean changed = false;
        for (Snapshot snapshot : source) {
            Snapshot resolved = snapshot.inArea(area);
            changed |= resolved != snapshot;
            result.add(resolved);
        }
        return changed ? Collections.unmodifiableList(result) : source;
    }

    /**
     * Reasons are checked in this order: offline, then emergency, then a missing today snapshot,
     * then today's problem. Any of these produces UNAVAILABLE. tomorrowUnavailable is reported on
     * every result and is true when tomorrow is absent or has any problem.
     */
    public static Timer countdown(QueueKey key, List<Snapshot> snapshots, Instant now,
            boolean offline, boolean emergency) {
        LocalDate today = now.atZone(ZONE).toLocalDate();
        Snapshot todaySnapshot = find(key, snapshots, today);
        Snapshot tomorrowSnapshot = find(key, snapshots, today.plusDays(1));
        boolean tomorrowMissing = tomorrowSnapshot == null || tomorrowSnapshot.problem(now) != Reason.NONE;
        Reason reason = offline ? Reason.OFFLINE : emergency ? Reason.EMERGENCY
                : todaySnapshot == null ? Reason.MISSING : todaySnapshot.problem(now);
        if (reason != Reason.NONE) {
            return new Timer(TimerKind.UNAVAILABLE, reason, 0, null, tomorrowMissing);
        }
        Instant until = null;
        boolean possible = false;
        Snapshot[] scan = new Snapshot[] {todaySnapshot, tomorrowSnapshot};
        // Today's slots are scanned before tomorrow's, and a problematic tomorrow is skipped. An
        // active OFF slot returns at once, even if an active POSSIBLE slot was seen earlier.
        for (Snapshot snapshot : scan) {
            if (snapshot == null || snapshot.problem(now) != Reason.NONE) {
                continue;
            }
            for (Slot slot : snapshot.slots) {
                Instant begin = slot.begin(snapshot.date);
                Instant end = slot.end(snapshot.date);
                boolean active = !now.isBefore(begin) && now.isBefore(end);
                if (active && slot.state == State.OFF) {
                    Instant restored = restoration(key, snapshots, snapshot.date, end, now);
                    // Minutes are truncated by toMinutes, so 90 seconds shows as 1. When the
                    // restoration is unknown, minutes is 0 and endsAt is null.
                    return new Timer(TimerKind.CURRENT_OFF, Reason.NONE,
                            restored == null ? 0 : Duration.between(now, restored).toMinutes(), begin,
                            tomorrowMissing, restored);
                }
                if (active && slot.state == State.POSSIBLE) {
                    possible = true;
                }
                // Keeps the earliest OFF start that is strictly in the future across both days.
                if (slot.state == State.OFF && begin.isAfter(now)
                        && (until == null || begin.isBefore(until))) {
                    until = begin;
                }
            }
        }
        // An active POSSIBLE slot takes precedence over any upcoming OFF.
        if (possible) {
            return new Timer(TimerKind.POSSIBLE_NOW, Reason.NONE, 0, null, tomorrowMissing);
        }
        if (until == null) {
            return new Timer(TimerKind.NO_MORE, Reason.NONE, 0, null, tomorrowMissing);
        }
        return new Timer(TimerKind.UNTIL, Reason.NONE, Duration.between(now, until).toMinutes(),
                until, tomorrowMissing);
    }

    /**
     * Follows an outage forward from offEnd across firstDate and the following day. Slots that end
     * at or before the expected instant are skipped. The next slot must begin exactly at that
     * instant: if it is ON, that instant is returned; if it is POSSIBLE, a gap, or an unusable
     * day, the result is null; any other state extends the outage to the slot's end. For example,
     * OFF until 24:00 moves to the next day, where an ON slot starting at midnight returns that
     * midnight.
     */
    private static Instant restoration(QueueKey key, List<Snapshot> snapshots, LocalDate firstDate,
            Instant offEnd, Instant now) {
        Instant expected = offEnd;
        for (int day = 0; day <= 1; day++) {
            Snapshot next = find(key, snapshots, firstDate.plusDays(day));
            if (next == null || next.problem(now) != Reason.NONE) {
                return null;
            }
            for (Slot slot : next.slots) {
                Instant begin = slot.begin(next.date);
                Instant end = slot.end(next.date);
                if (!end.isAfter(expected)) {
                    continue;
                }
                if (!begin.equals(expected)) {
                    return null;
                }
                if (slot.state == State.ON) {
                    return begin;
                }
                if (slot.state == State.POSSIBLE) {
                    return null;
                }
                expected = end;
            }
        }
        return null;
    }

    /**
     * Returns the first snapshot that matches both the key and the date, so later duplicates are
     * ignored. Returns null when none match.
     */
    public static Snapshot find(QueueKey key, List<Snapshot> snapshots, LocalDate date) {
        for (Snapshot snapshot : snapshots) {
            if (snapshot.key.equals(key) && snapshot.date.equals(date)) {
                return snapshot;
            }
        }
        return null;
    }

    private Schedule() {
    }
}
