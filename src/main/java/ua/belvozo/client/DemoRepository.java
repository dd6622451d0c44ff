/*
 * Serves a fixed in-memory catalog of three operators and canned schedules, with every timestamp
 * and date derived from the seed instant so results repeat for a given seed. The Mode picks one
 * degraded condition to simulate: a backdated change time, an error availability for today, or the
 * offline or emergency flags. The snapshots method first checks the key through contains, then
 * returns today's snapshot plus an unpublished one for the next day.
 */
package ua.belvozo.client;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DemoRepository implements ScheduleRepository {
    public enum Mode { NORMAL, OFFLINE, STALE, ERROR, EMERGENCY }

    /**
     * The third operator has an empty queue list, so contains is false for any of its keys and
     * snapshots always throws for it.
     */
    private final List<Operator> catalog = Collections.unmodifiableList(Arrays.asList(
            new Operator("demo-cn", "Чернігівська область", "Демооператор Північ",
                Arrays.asList("1.1", "1.2", "2.1")),
            new Operator("demo-rv", "Рівненська область", "Демооператор Захід",
                Arrays.asList("1.1", "2.1")),
            new Operator("demo-km", "Хмельницька область", "Джерело ще не підключено",
                Collections.emptyList())));
    private final Instant seed;
    private final Mode mode;

    public DemoRepository(Instant seed, Mode mode) { this.seed = seed; this.mode = mode; }

    @Override public List<Operator> operators() { return catalog; }

    /**
     * Both the operator id and the queue id must match within the same operator, so a queue id
     * listed under another operator does not count.
     */
    public boolean contains(Schedule.QueueKey key) {
        return catalog.stream().anyMatch(operator -> operator.id.equals(key.operatorId)
                && operator.queues.contains(key.queueId));
    }

    @Override public Operator operator(String id) {
        return catalog.stream().filter(operator -> operator.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown operator"));
    }

    @Override public List<Schedule.Snapshot> snapshots(Schedule.QueueKey key) {
        if (!contains(key)) throw new IllegalArgumentException("Unknown queue");
        // The date comes from the seed viewed in Schedule.ZONE, so a seed near midnight can yield
        // a different date than the same instant in UTC.
        LocalDate today = seed.atZone(Schedule.ZONE).toLocalDate();
        Instant changedAt = mode == Mode.STALE ? seed.minus(Duration.ofHours(2)) : seed;
        // Queue "2.1" gets one ON slot spanning 0 to 1440; other queues get seven slots where each
        // end equals the next start, so the list has no gaps or overlaps.
        List<Schedule.Slot> slots = key.queueId.equals("2.1")
                ? Collections.singletonList(new Schedule.Slot(0, 1440, Schedule.State.ON))
                : Arrays.asList(
                        new Schedule.Slot(0, 360, Schedule.State.ON),
                        new Schedule.Slot(360, 480, Schedule.State.OFF),
                        new Schedule.Slot(480, 900, Schedule.State.ON),
                        new Schedule.Slot(900, 960, Schedule.State.POSSIBLE),
                        new Schedule.Slot(960, 1080, Schedule.State.ON),
                        new Schedule.Slot(1080, 1200, Schedule.State.OFF),
                        new Schedule.Slot(1200, 1440, Schedule.State.ON));
// Only today's snapshot reflects ERROR mode; the next-day snapshot is always NOT_PUBLISHED with no
// slots.
Schedule.Availability availability = mode == Mode.ERROR ? Schedule.Availability.ERROR
                        : Schedule.Availability.PUBLISHED;
        // The version strings embed today's date, so they change only when the seed falls on
        // another day in Schedule.ZONE.
        return Arrays.asList(
                new Schedule.Snapshot(key, today, availability, changedAt,
                        "demo-v1-" + today, slots),
                new Schedule.Snapshot(key, today.plusDays(1), Schedule.Availability.NOT_PUBLISHED,
                        changedAt, "demo-pending-" + today, Collections.emptyList()));
    }

    @Override public boolean offline() { return mode == Mode.OFFLINE; }
    @Override public boolean emergency() { return mode == Mode.EMERGENCY; }
}
