/*
 * Turns a list of outage time windows, an observation time and a source state into a countdown for
 * the current moment and into per-day minute slot snapshots. The constructor sorts and merges the
 * windows once, and countdown and snapshots then walk that start-ordered list. Dates in the
 * unknown set turn upcoming windows into MISSING and turn gaps into UNKNOWN. countdown asks
 * problem first, so the order of checks in problem decides which failure is reported.
 */
package ua.belvozo.client;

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
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class OutageEvents {
    /**
     * A span of absolute time that runs from start up to end; the constructor rejects an empty or
     * reversed span, so every window has a positive length.
     */
    static final class Window {
        final Instant start;
        final Instant end;

        Window(Instant start, Instant end) {
            if (!end.isAfter(start)) {
                throw new IllegalArgumentException("Invalid outage window");
            }
            this.start = start;
            this.end = end;
        }
    }

    final Instant observed;
    final String state;
    private final Duration freshness;
    private final Set<LocalDate> unknown;
    final List<Window> windows;

    /**
     * Uses the freshness from Schedule and no unknown dates.
     */
    OutageEvents(List<Window> input, Instant observed, String state) {
        this(input, observed, state, Schedule.FRESHNESS, Collections.emptySet());
    }

    OutageEvents(List<Window> input, Instant observed, String state,
                 Duration freshness, Set<LocalDate> unknown) {
        this.observed = observed;
        this.state = state;
        this.freshness = freshness;
        // Copied into a new set, so later changes to the caller's set do not reach this object.
        this.unknown = Collections.unmodifiableSet(new HashSet<>(unknown));
        List<Window> sorted = new ArrayList<>(input);
        List<Window> merged = new ArrayList<>();
        // Sorting by start lets one pass merge the windows. A window joins the previous one when
        // the previous end is not before its start, so touching windows join too: 10:00–11:00 and
        // 11:00–12:00 become 10:00–12:00.
        sorted.sort(Comparator.comparing(window -> window.start));
        for (Window window : sorted) {
            if (!merged.isEmpty() && !merged.get(merged.size() - 1).end.isBefore(window.start)) {
                Window previous = merged.remove(merged.size() - 1);
                merged.add(new Window(previous.start, previous.end.isAfter(window.end)
                        ? previous.end : window.end));
            } else {
                merged.add(window);
            }
        }
        windows = Collections.unmodifiableList(merged);
    }

    /**
     * Returns the first failing check in a fixed order: offline, emergency, no observation or a
     * pending state, an observation more than 60 seconds ahead of now, an age beyond freshness.
     * Only then does the state decide, NONE for "ok" and SOURCE_ERROR otherwise. With a 5-minute
     * freshness, an error state observed 10 minutes ago gives STALE.
     */
    Schedule.Reason problem(Instant now, boolean offline, boolean emergency) {
        if (offline) {
            return Schedule.Reason.OFFLINE;
        }
        if (emergency) {
            return Schedule.Reason.EMERGENCY;
        }
        if (observed == null || state.equals("pending")) {
            return Schedule.Reason.MISSING;
        }
        if (observed.isAfter(now.plusSeconds(60))) {
            return Schedule.Reason.FUTURE_TIMESTAMP;
        }
        if (Duration.between(observed, now).compareTo(freshness) > 0) {
            return Schedule.Reason.STALE;
        }
        return state.equals("ok") ? Schedule.Reason.NONE : Schedule.Reason.SOURCE_ERROR;
    }

    /**
     * True when some window overlaps the local day in Schedule.ZONE, from its midnight up to the
     * next; a window that ends exactly at midnight does not count for the following day.
     */
    private boolean containsDate(LocalDate date) {
        Instant start = date.atStartOfDay(Schedule.ZONE).toInstant();
        Instant end = date.plusDays(1).atStartOfDay(Schedule.ZONE).toInstant();
        return windows.stream().anyMatch(window -> window.start.isBefore(end) && window.end.isAfter(start));
    }

    Schedule.Timer countdown(Instant now, boolean offline, boolean emergency) {
        Schedule.Reason reason = problem(now, offline, emergency);
        LocalDate date = now.atZone(Schedule.ZONE).toLocalDate();
        // Tomorrow is unknown when no window touches it or when it is in the unknown set.
        boolean tomorrowUnknown = !containsDate(date.plusDays(1)) || unknown.contains(date.plusDays(1));
        if (reason != Schedule.Reason.NONE) {
            return new Schedule.Timer(Schedule.TimerKind.UNAVAILABLE, reason, 0L, null, tomorrowUnknown, null);
        }
        // Windows are in start order, so the first one not yet ended is either running now or the
        // next to come.
        for (Window window : windows) {
            if (!window.end.isAfter(now)) {
                continue;
            }
            boolean after = window.start.isAfter(now);
            // An upcoming window on or after a day marked unknown (from today on) is not used,
            // but a window already in progress is still reported.
            if (after && unknown.stream().anyMatch(day -> !day.isBefore(date)
                    && !day.isAfter(window.start.atZone(Schedule.ZONE).toLocalDate()))) {
                return new Schedule.Timer(Schedule.TimerKind.UNAVAILABLE, Schedule.Reason.MISSING,
                        0L, null, tomorrowUnknown, null);
            }
            // Minutes are truncated, so 90 seconds left gives 1. UNTIL counts to the start and
            // CURRENT_OFF counts to the end.
            return new Schedule.Timer(after ? Schedule.TimerKind.UNTIL : Schedule.TimerKind.CURRENT_OFF,
                    Schedule.Reason.NONE, Duration.between(now, after ? window.start : window.end).toMinutes(),
                    window.start, tomorrowUnknown, window.end);
        }
        // No window remains: a day marked unknown gives MISSING instead of NO_MORE.
        return unknown.contains(date)
                ? new Schedule.Timer(Schedule.TimerKind.UNAVAILABLE, Schedule.Reason.MISSING,
                0L, null, tomorrowUnknown, null)
                : new Schedule.Timer(Schedule.TimerKind.NO_MORE, Schedule.Reason.NONE,
                0L, null, tomorrowUnknown, null);
    }

    List<Schedule.Snapshot> snapshots(Schedule.QueueKey key, LocalDate today) {
        if (observed == null) {
            return Collections.emptyList();
        }
        LocalDate observedDate = observed.atZone(Schedule.ZONE).toLocalDate();
        // Candidates are the observation day, today, tomorrow and every day a window touches. The
        // end is moved back one nanosecond so that a window ending at midnight does not add the
        // next day. The TreeSet removes duplicates and keeps the days ascending.
        Set<LocalDate> dates = new TreeSet<>(Arrays.asList(observedDate, today, today.plusDays(1)));
        for (Window window : windows) {
            dates.add(window.start.atZone(Schedule.ZONE).toLocalDate());
            dates.add(window.end.minusNanos(1).atZone(Schedule.ZONE).toLocalDate());
        }
        List<Schedule.Snapshot> result = new ArrayList<>();
        for (LocalDate day : dates) {
            // Only the observation day is kept when no window touches it; today or tomorrow
            // without a window is skipped.
            if (!day.equals(observedDate) && !containsDate(day)) {
                continue;
            }
            Instant dayStart = day.atStartOfDay(Schedule.ZONE).toInstant();
            Instant dayEnd = day.plusDays(1).atStartOfDay(Schedule.ZONE).toInstant();
            List<int[]> spans = new ArrayList<>();
            boolean valid = true;
            for (Window window : windows) {
                if (window.start.isBefore(dayEnd) && window.end.isAfter(dayStart)) {
                    // Clips each window to the day as minutes 0 to 1440 and drops seconds. A
                    // window inside one clock minute, such as 10:00:10 to 10:00:50, becomes 600 to
                    // 600 and marks the day not valid.
                    int startMinute = window.start.isBefore(dayStart) ? 0 : minute(window.start);
                    int endMinute = window.end.isBefore(dayEnd) ? minute(window.end) : 1440;
                    if (endMinute > startMinute) {
                        spans.add(new int[]{startMinute, endMinute});
                    } else {
                        valid = false;
                    }
                }
            }
            // Merged again per day because clipping can make windows touch; the earlier span's end
            // is raised in place.
            spans.sort(Comparator.comparingInt(item -> item[0]));
            List<int[]> merged = new ArrayList<>();
            for (int[] span : spans) {
                if (!merged.isEmpty() && merged.get(merged.size() - 1)[1] >= span[0]) {
                    merged.get(merged.size() - 1)[1] = Math.max(merged.get(merged.size() - 1)[1], span[1]);
                } else {
                    merged.add(span);
                }
            }
            List<Schedule.Slot> slots = new ArrayList<>();
            boolean published = state.equals("ok") && valid;
            // Gaps are ON only for an ok state, valid spans and a day not marked unknown, and
            // UNKNOWN otherwise. A single 08:00–10:00 window gives 0–480 ON, 480–600 OFF and
            // 600–1440 ON.
            Schedule.State gapState = published && !unknown.contains(day)
                    ? Schedule.State.ON : Schedule.State.UNKNOWN;
            int cursor = 0;
            for (int[] span : merged) {
                if (span[0] > cursor) {
                    slots.add(new Schedule.Slot(cursor, span[0], gapState));
                }
                slots.add(new Schedule.Slot(span[0], span[1], Schedule.State.OFF));
                cursor = span[1];
            }
            if (cursor < 1440) {
                slots.add(new Schedule.Slot(cursor, 1440, gapState));
            }
            result.add(new Schedule.Snapshot(key, day,
                    published ? Schedule.Availability.PUBLISHED : Schedule.Availability.ERROR,
                    this.observed, "rr-events", slots, "", Collections.emptyList(), true, freshness));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Local minute of the day in Schedule.ZONE, with seconds dropped, so 10:05:59 gives 605.
     */
    private static int minute(Instant value) {
        LocalTime time = value.atZone(Schedule.ZONE).toLocalTime();
        return time.getHour() * 60 + time.getMinute();
    }
}
