/*
 * Describes how a set of outage intervals changed between two snapshots and maps the change to a
 * ScheduleHistory.Kind. Items carry validated intervals. windows turns them into OutageEvents
 * windows, covers tests containment between two such lists, and classify checks the cases in a
 * fixed order. Only times are compared; kind and title take no part in classifying.
 */
package ua.belvozo.client;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class RrHistoryChange {
    static final class Item {
        final Instant start;
        final Instant end;
        final String kind;
        final String title;

        Item(Instant start, Instant end, String kind) {
            this(start, end, kind, "");
        }

        Item(Instant start, Instant end, String kind, String title) {
            // Rejects empty or reversed intervals, kinds outside RrSchedule's pattern, and titles
            // longer than 120 characters.
            if (!end.isAfter(start) || !RrSchedule.validKind(kind)
                    || title.length() > 120)
                throw new IllegalArgumentException("Invalid history interval");
            this.start = start;
            this.end = end;
            this.kind = kind;
            this.title = title;
        }

        /**
         * All four fields count, so two items with the same times but different kinds are not
         * equal.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Item)) return false;
            Item item = (Item) other;
            return start.equals(item.start) && end.equals(item.end)
                    && kind.equals(item.kind) && title.equals(item.title);
        }

        @Override
        public int hashCode() { return Objects.hash(start, end, kind, title); }
    }

    static List<OutageEvents.Window> windows(List<Item> items) {
        List<OutageEvents.Window> windows = new ArrayList<>();
        for (Item item : items)
            windows.add(new OutageEvents.Window(item.start, item.end));
        // The windows pass through OutageEvents and its resulting list is used, so the comparison
        // works on whatever form that class gives them.
        return new OutageEvents(windows, null, "ok").windows;
    }

    private static boolean covers(List<OutageEvents.Window> maximum,
                                  List<OutageEvents.Window> smaller) {
        // Each smaller window must sit inside a single maximum window, with equal ends allowed.
        return smaller.stream().allMatch(window -> maximum.stream().anyMatch(candidate ->
                !candidate.start.isAfter(window.start) && !candidate.end.isBefore(window.end)));
    }

    static ScheduleHistory.Kind classify(List<Item> oldItems, List<Item> newItems) {
        // A null old list means no earlier snapshot, while an empty one means an earlier snapshot
        // with no intervals.
        if (oldItems == null) return ScheduleHistory.Kind.NEW;
        if (oldItems.isEmpty()) return ScheduleHistory.Kind.ADDED;
        if (newItems.isEmpty()) return ScheduleHistory.Kind.CANCELLED;
        List<OutageEvents.Window> older = windows(oldItems);
        List<OutageEvents.Window> newer = windows(newItems);
        boolean newSuperset = covers(newer, older);
        boolean oldSuperset = covers(older, newer);
        // Mutual coverage means the same time span, so the change is reported as a type change
        // even when the kinds are in fact the same.
        if (newSuperset && oldSuperset) return ScheduleHistory.Kind.TYPE_CHANGED;
        if (newSuperset) {
            // Contact is inclusive here. With old 10:00–12:00 and new 10:00–14:00 the result is
            // EXTENDED; adding a new 18:00–20:00 window, which touches no old one, gives ADDED.
            boolean added = newer.stream().anyMatch(item -> older.stream().noneMatch(base ->
                    !base.end.isBefore(item.start) && !base.start.isAfter(item.end)));
            return added ? ScheduleHistory.Kind.ADDED : ScheduleHistory.Kind.EXTENDED;
        }
        if (oldSuperset) {
            // Overlap is strict here, so touching ends do not count. With old 10–12 and 15–17 and
            // new 10–11 alone, the 15–17 window has no overlap, giving CANCELLED; with new 10–11
            // and 15–16 the result is SHORTENED.
            boolean cut = older.stream().anyMatch(item -> newer.stream().noneMatch(update ->
                    update.start.isBefore(item.end) && update.end.isAfter(item.start)));
            return cut ? ScheduleHistory.Kind.CANCELLED : ScheduleHistory.Kind.SHORTENED;
        }
        return ScheduleHistory.Kind.MOVED;
    }
}
