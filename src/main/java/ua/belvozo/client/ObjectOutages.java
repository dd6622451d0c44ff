/*
 * Turns current outage reports and planned works for one object into time windows, then lays them
 * over published day schedules and countdown timers. collect builds the windows and the oldest
 * source check time. snapshots, countdown and kinds then read that fixed, start-sorted set, and
 * range clips each window to one local day's minutes. Certain windows force minutes off, while
 * uncertain ones only mark on or unknown minutes as possible. The countdown trusts the windows
 * only while the check time is within the freshness limit.
 */
package ua.belvozo.client;

import android.content.Context;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ObjectOutages {
    static final String PARTIAL = "object-events";
    static final String WORKS = "works";
    static final Duration FRESHNESS = Duration.ofHours(6);
    /**
     * Shared empty result with no check time, so fresh is always false for it.
     */
    static final ObjectOutages NONE = new ObjectOutages(Collections.emptyList(), null);

    final List<Window> windows;
    /**
     * Oldest fetch time among the sources that produced windows, or null when any contributing
     * source has no time.
     */
    final Instant checked;

    ObjectOutages(List<Window> windows, Instant checked) {
        List<Window> sorted = new ArrayList<>(windows);
        // Sorting by start makes kinds return causes in the order their windows begin.
        sorted.sort(Comparator.comparing(window -> window.start));
        this.windows = Collections.unmodifiableList(sorted);
        this.checked = checked;
    }

    boolean isEmpty() {
        return windows.isEmpty();
    }

    static ObjectOutages collect(List<CurrentOutage> outages, Instant outagesAt,
            List<PlannedWork> works, Instant worksAt, Instant now) {
        List<Window> result = new ArrayList<>();
        LocalDate today = now.atZone(Schedule.ZONE).toLocalDate();
        for (CurrentOutage outage : outages) {
            // A report with no expected end is held open until the midnight after its local start
            // day, or after today if it has already started. For example, one that began yesterday
            // at 20:00 lasts until tonight's midnight.
            boolean open = outage.expectedAt == null;
            LocalDate lastDay = null;
            if (open) {
                if (outage.startsAt.isAfter(now)) lastDay = outage.startsAt.atZone(Schedule.ZONE).toLocalDate();
                else lastDay = today;
            }
            Instant end = open ? lastDay.plusDays(1).atStartOfDay(Schedule.ZONE).toInstant()
                    : outage.expectedAt;
            // Skips reports whose expected end is at or before their start, which the Window
            // constructor would reject.
            if (!end.isAfter(outage.startsAt)) continue;
            // Only a house-level match whose type is not possible counts as certain.
            result.add(new Window(outage.startsAt, end, "house".equals(outage.match)
                    && !"possible".equals(outage.type), open, outage.type));
        }
        for (PlannedWork work : works) {
            // When period() holds, the dates are clamped to yesterday through seven days ahead, so
            // a long range adds at most nine daily windows. Other works keep their own dates.
            LocalDate from = work.period() && work.from.isBefore(today.minusDays(1))
                    ? today.minusDays(1) : work.from;
            LocalDate to = work.period() && work.to.isAfter(today.plusDays(7))
                    ? today.plusDays(7) : work.to;
            // The daily start and end minutes become instants for each day through a Slot, and
            // days where that yields an empty span are skipped.
            Schedule.Slot slot = new Schedule.Slot(work.start, work.end, Schedule.State.OFF);
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                Instant start = slot.begin(day);
                Instant end = slot.end(day);
                if (!end.isAfter(start)) continue;
                // Works are never open, and only house matches without period() count as certain.
                result.add(new Window(start, end, "house".equals(work.match) && !work.period(),
                        false, WORKS));
            }
        }
        if (result.isEmpty()) return NONE;
        List<Instant> sources = new ArrayList<>();
        if (!outages.isEmpty()) sources.add(outagesAt);
        if (!works.isEmpty()) sources.add(worksAt);
        // For example, outages checked at 10:00 and works at 09:00 give 09:00. A source with no
        // entries is ignored, and a null time from a contributing source leaves the result with no
        // check time.
        Instant checked = sources.contains(null) ? null : Collections.min(sources);
        return new ObjectOutages(result, checked);
    }

    boolean fresh(Instant now) {
        // Allows up to 60 seconds of clock skew into the future and an age of at most six hours,
        // inclusive.
        return checked != null && !checked.isAfter(now.plusSeconds(60))
                && Duration.between(checked, now).compareTo(FRESHNESS) <= 0;
    }

    /**
     * Complete days get the windows overlaid. Incomplete days for today or tomorrow that a window
     * touches are replaced by partial snapshots, and other days pass through unchanged. Today and
     * tomorrow are added as partial snapshots when unpublished but touched. With no windows, the
     * input list itself is returned.
     */
    List<Schedule.Snapshot> snapshots(Schedule.QueueKey key, List<Schedule.Snapshot> published, Instant now) {
        if (windows.isEmpty()) return published;
        LocalDate today = now.atZone(Schedule.ZONE).toLocalDate();
        List<LocalDate> dates = Arrays.asList(today, today.plusDays(1));
        List<Schedule.Snapshot> result = new ArrayList<>();
        Set<LocalDate> seen = new HashSet<>();
        for (Schedule.Snapshot day : published) {
            seen.add(day.date);
            if (day.complete()) result.add(overlay(day));
            else if (dates.contains(day.date) && touches(day.date)) result.add(partial(key, day.date));
            else result.add(day);
        }
        for (LocalDate date : dates) if (!seen.contains(date) && touches(date)) {
            result.add(partial(key, date));
        }
        return Collections.unmodifiableList(result);
    }

    Schedule.Timer countdown(Schedule.QueueKey key, List<Schedule.Snapshot> sourceAndEvents,
            List<Schedule.Snapshot> publishedOnly, Instant now, boolean offline, boolean emergency) {
        Schedule.Timer base = Schedule.countdown(key, sourceAndEvents, now, offline, emergency);
        // Offline and emergency states always keep the base timer.
        if (windows.isEmpty() || offline || emergency) return base;
        List<Schedule.Snapshot> publishedEvents = new ArrayList<>();
        for (Schedule.Snapshot day : publishedOnly) if (!day.listedEvents) publishedEvents.add(day);
        Schedule.Snapshot today = Schedule.find(key, publishedEvents, now.atZone(Schedule.ZONE).toLocalDate());
        // When today's published schedule, ignoring snapshots with listedEvents, has no problem,
        // its own countdown wins. Windows then matter only in the case handled just below.
        if (today != null && today.problem(now) == Schedule.Reason.NONE) {
            Schedule.Timer scheduled = Schedule.countdown(key, publishedEvents, now, false, false);
            // A scheduled off period during an active, certain, open report is returned with zero
            // minutes and a null last argument. The open report's midnight end is not a confirmed
            // time.
            if (scheduled.kind == Schedule.TimerKind.CURRENT_OFF && windows.stream().anyMatch(window ->
                    window.certain && window.open && window.active(now))) {
                return new Schedule.Timer(Schedule.TimerKind.CURRENT_OFF, Schedule.Reason.NONE, 0,
                        scheduled.startsAt, scheduled.tomorrowUnavailable, null);
            }
            return scheduled;
        }
        // Without a usable published answer, windows are used only while fresh; otherwise the base
        // timer stands.
        if (!fresh(now)) return base;
        Instant start = null;
        boolean possible = false;
        for (Window window : windows) {
            if (!window.active(now)) continue;
            // The earliest start among active certain windows becomes the off start. An active
            // uncertain window gives a possible-now timer only when no certain one is active.
            if (window.certain && (start == null || window.start.isBefore(start))) {
                start = window.start;
            }
            possible |= !window.certain;
        }
        if (start != null) {
            return new Schedule.Timer(Schedule.TimerKind.CURRENT_OFF, Schedule.Reason.NONE,
                    0, start, base.tomorrowUnavailable, null);
        }
        if (possible) {
            return new Schedule.Timer(Schedule.TimerKind.POSSIBLE_NOW, Schedule.Reason.NONE,
                    0, null, base.tomorrowUnavailable, null);
        }
        return base;
    }

    /**
     * Returns the distinct kinds of windows overlapping the slot's minutes on that date, in window
     * start order. A window that only meets a slot boundary is excluded, because both comparisons
     * are strict.
     */
    List<String> kinds(LocalDate date, Schedule.Slot slot) {
        Set<String> result = new LinkedHashSet<>();
        for (Window window : windows) {
            int[] range = range(window, date);
            if (range != null && range[0] < slot.to && range[1] > slot.from) result.add(window.kind);
        }
        return new ArrayList<>(result);
    }

    static String label(Context context, String kind) {
        return WORKS.equals(kind)
                ? context.getString(R.string.object_cause_works)
                : CurrentOutage.type(context, kind);
    }

    private boolean touches(LocalDate date) {
        for (Window window : windows) if (range(window, date) != null) return true;
        return false;
    }

    /**
     * Expands the slots into per-minute states so windows can be painted minute by minute. When
     * nothing changes, the original snapshot object is returned.
     */
    private Schedule.Snapshot overlay(Schedule.Snapshot day) {
        Schedule.State[] minutes = new Schedule.State[1440];
        for (Schedule.Slot slot : day.slots) Arrays.fill(minutes, slot.from, slot.to, slot.state);
        if (!apply(minutes, day.date)) return day;
        return day.with(slots(minutes), day.reasons);
    }

    /**
     * Days without a usable published schedule start fully unknown, so minutes outside every
     * window stay unknown rather than on.
     */
    private Schedule.Snapshot partial(Schedule.QueueKey key, LocalDate date) {
        Schedule.State[] minutes = new Schedule.State[1440];
        Arrays.fill(minutes, Schedule.State.UNKNOWN);
        apply(minutes, date);
        return new Schedule.Snapshot(key, date, Schedule.Availability.PUBLISHED, checked, PARTIAL,
                slots(minutes), "", Collections.emptyList(), true, FRESHNESS);
    }

    private boolean apply(Schedule.State[] minutes, LocalDate date) {
        boolean changed = false;
        for (Window window : windows) {
            int[] range = range(window, date);
            if (range == null) continue;
            for (int minute = range[0]; minute < range[1]; minute++) {
                // Certain windows always set off. Uncertain ones raise on or unknown to possible
                // and leave off or possible alone, so window order never lets an uncertain window
                // undo a certain one.
                Schedule.State state = window.certain ? Schedule.State.OFF
                        : minutes[minute] == Schedule.State.ON || minutes[minute] == Schedule.State.UNKNOWN
                                ? Schedule.State.POSSIBLE : minutes[minute];
                if (state != minutes[minute]) {
                    minutes[minute] = state;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Run-length encodes the minutes. For example, on until 480, off until 720 and on after that
     * gives slots 0–480 on, 480–720 off and 720–1440 on. The pass at minute 1440 flushes the last
     * run.
     */
    private static List<Schedule.Slot> slots(Schedule.State[] minutes) {
        List<Schedule.Slot> result = new ArrayList<>();
        int from = 0;
        for (int minute = 1; minute <= 1440; minute++) {
            if (minute < 1440 && minutes[minute] == minutes[from]) continue;
            result.add(new Schedule.Slot(from, minute, minutes[from]));
            from = minute;
        }
        return result;
    }

    /**
     * Clips the window to the date's local day and returns minutes from midnight as a half-open
     * pair, or null when they don't overlap. For example, 22:00 to 02:00 the next day gives
     * 1320–1440 on the first date and 0–120 on the second.
     */
    static int[] range(Window window, LocalDate date) {
        Instant start = date.atStartOfDay(Schedule.ZONE).toInstant();
        Instant end = date.plusDays(1).atStartOfDay(Schedule.ZONE).toInstant();
        if (!window.start.isBefore(end) || !window.end.isAfter(start)) return null;
        int from = window.start.isAfter(start) ? minute(window.start) : 0;
        int to = window.end.isBefore(end) ? minute(window.end) : 1440;
        // Across a backward clock change, the local minute of the end can be smaller than that of
        // the start, so the pair is reordered.
        if (to < from) {
            int value = from;
            from = to;
            to = value;
        }
        return from < to ? new int[] {from, to} : null;
    }

    private static int minute(Instant instant) {
        LocalTime time = instant.atZone(Schedule.ZONE).toLocalTime();
        // Seconds are dropped, so 10:45:30 maps to minute 645.
        return time.getHour() * 60 + time.getMinute();
    }

    /**
     * A half-open interval from start to end. certain chooses off over possible, and open marks an
     * end synthesized at midnight.
     */
    static final class Window {
        final Instant start;
        final Instant end;
        final boolean certain;
        final boolean open;
        final String kind;

        Window(Instant start, Instant end, boolean certain, boolean open, String kind) {
            if (!end.isAfter(start)) throw new IllegalArgumentException("Invalid outage window");
            this.start = start;
            this.end = end;
            this.certain = certain;
            this.open = open;
            this.kind = kind;
        }

        boolean active(Instant now) {
            // Active from start inclusive up to end exclusive.
            return !start.isAfter(now) && end.isAfter(now);
        }
    }
}
