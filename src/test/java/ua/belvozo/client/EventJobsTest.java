/*
 * Tests the schedule-change events: one Robolectric run through the app plus unit tests of the
 * classes that classify changes and read the history feed. The run adds three objects (a queue, an
 * account number and an address), has the server publish two versions of today's day for queue 2.1
 * and move the address to another queue, then checks the events list, both detail screens and the
 * filter. classifiesQueueChanges and classifiesRrChanges feed hand-made before/after pairs, built
 * by the day and rr helpers, to ScheduleHistory.classify, ScheduleHistory.difference and
 * RrHistoryChange.classify. historyKeepsTrackedEventsAndDropsBadSections passes JSON feeds built
 * by section and powerEvent to ScheduleHistory.read and checks both the result and how read
 * rewrites the feed.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Phone;
import stubs.account.AccountServer;

/** The events job: reviewing schedule changes (events list, event detail), against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
    /**
     * The zone for "today" and for the midnight that rr builds on.
     */
    private static final ZoneId KYIV = ZoneId.of("Europe/Kyiv");

    @Before public void setUp() throws Exception {
        stubs.Servers.start();
        AccountServer.reset();
    }

    @After public void tearDown() {
        // reviewScheduleChanges moves the server clock, so it is put back here.
        AccountServer.clock = java.time.Clock.systemUTC();
    }

    /** Lets the address editor's 300 ms search delay pass, then settles. */
    private static void later(Phone phone) {
        // 400 ms is more than the 300 ms delay, so the pending search has run before the test
        // chooses a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        phone.settle();
    }

    /** Taps the row whose text is text in the list of the dialog on top. */
    private static void pick(Phone phone, String text) {
        // The last root is taken as the dialog on top; its first ListView, searched depth-first,
        // holds the rows.
        List<View> roots = phone.roots();
        ListView list = first(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // getChildAt(i) pairs row i with child i, which holds only while the list shows
                // its rows from the first one.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                phone.settle();
                return;
            }
        throw new AssertionError("No row " + text);
    }

    private static <T> T first(View view, Class<T> type) {
        // Pre-order depth-first search that checks the view itself before its children; returns
        // null when no view of the type exists.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String tag(String texts, String pattern) {
        // Returns group 1 of the first match and fails with the whole screen text as the message
        // when nothing matches.
        Matcher found = Pattern.compile(pattern).matcher(texts);
        assertTrue(texts, found.find());
        return found.group(1);
    }

    @Test public void reviewScheduleChanges() {
        Phone phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("add");
        phone.tap("by-queue");
        phone.type("name", "Дім");
        phone.choose("queue", "2.1");
        // The three additions run through the same add button, each by a different route; the
        // address route chooses region, city, street and house in turn, waiting after each typed
        // text and choice for the delayed search.
        phone.tap("save");
        phone.tap("add");
        phone.tap("by-rr");
        phone.type("rr-number", "123456789");
        phone.tap("rr-save");
        phone.tap("add");
        phone.tap("by-address");
        pick(phone, "Рівненська область");
        phone.type("address-0", "Рівне");
        later(phone);
        phone.choose("address-0", "м. Рівне (Рівненський район)");
        later(phone);
        phone.type("address-1", "Соборна");
        later(phone);
        phone.choose("address-1", "вул. Соборна");
        later(phone);
        phone.type("address-2", "12");
        later(phone);
        phone.choose("address-2", "12");
        phone.tap("address-save");
        phone.tap("nav-events");
        // Passing phone.texts() as the message prints the whole screen when the check fails.
        assertTrue(phone.texts(), phone.texts().contains("Дім і ще 1\nОпубліковано графік\n"));

        // The operator publishes today's day of queue 2.1 twice; the address's house moves to 3.1.
        LocalDate today = LocalDate.now(KYIV);
        // The first publication is dated two minutes earlier, so the second one is the newer
        // version of the same day.
        AccountServer.clock = java.time.Clock.offset(java.time.Clock.systemUTC(), Duration.ofMinutes(-2));
        AccountServer.publish("rivneoblenergo", "2.1", today, "08:00-12:00");
        AccountServer.clock = java.time.Clock.systemUTC();
        // The second version keeps 08:00–12:00 and adds 18:00–20:00, which is the change the
        // events must show.
        AccountServer.publish("rivneoblenergo", "2.1", today, "08:00-12:00", "18:00-20:00");
        AccountServer.requeue("м. Рівне, вул. Соборна, 12", "3.1");
        phone.tap("events-refresh");
        String list = phone.texts();
        assertTrue(list, list.contains("[address-event] \nм. Рівне, вул. Соборна, 12\nЧерга змінилася: 2.1 → 3.1\n"));
        // View names are shown in brackets in texts(); queue events have numeric ids, and
        // account-number events have ids starting with "rr:".
        String queueEvent = tag(list, "\\[(event-[0-9]+)\\] \\nДім\\nДодано відключення\\n18:00–20:00\\n");
        String rrEvent = tag(list, "\\[(event-rr:[^\\]]+)\\] \\nм\\. Рівне, вул\\. Соборна, 12\\nДодано відключення\\n");

        phone.tap(queueEvent);
        String detail = phone.texts();
        // The detail gives the changed range with its old and new state, then the whole day before
        // and after.
        assertTrue(detail, detail.contains("Дім\nРівнеобленерго · черга 2.1\n[event-title] Додано відключення\n"));
        assertTrue(detail.contains("18:00–20:00: Світло є → Відключення\n"));
        assertTrue(detail.contains("[event-before] \nБуло\n08:00–12:00\nВідключення\n[event-after] \nСтало\n"
                + "08:00–12:00\nВідключення\n18:00–20:00\nВідключення\n"));
        assertTrue(detail.contains("[event-source-0] Публікація від "));
        phone.back();
        phone.tap(rrEvent);
        detail = phone.texts();
        // Day and month with two digits and a trailing space, for example 5 March gives "05.03 ",
        // matching the date-time ranges shown for an account number.
        String day = String.format("%02d.%02d ", today.getDayOfMonth(), today.getMonthValue());
        assertTrue(detail, detail.contains("Рівнеобленерго · особовий рахунок\n[event-title] Додано відключення\n"));
        assertTrue(detail.contains("[event-after] \nСтало\n" + day + "08:00 — " + day + "12:00\n"
                + "Відключення за графіком (ГПВ)\n" + day + "18:00 — " + day + "20:00\nВідключення за графіком (ГПВ)\n"));
        phone.back();

        // Filtering by the queue object leaves only its event; the address and account-number
        // events are hidden.
        phone.choose("events-filter", "Дім · черга 2.1");
        list = phone.texts();
        assertTrue(list.contains("[" + queueEvent + "]"));
        assertFalse(list.contains("[address-event]") || list.contains("[" + rrEvent + "]"));
    }

    private static List<Schedule.Slot> day(Object... parts) {
        // from, to, state triples covering the whole day
        Schedule.Slot[] slots = new Schedule.Slot[parts.length / 3];
        for (int i = 0; i < slots.length; i++)
            slots[i] = new Schedule.Slot((Integer) parts[3 * i], (Integer) parts[3 * i + 1],
                    (Schedule.State) parts[3 * i + 2]);
        return Arrays.asList(slots);
    }

    @Test public void classifiesQueueChanges() {
        Schedule.State on = Schedule.State.ON, off = Schedule.State.OFF, maybe = Schedule.State.POSSIBLE;
        // Times are minutes of the day: on until 600 (10:00), off 600–720, on until 1440.
        List<Schedule.Slot> base = day(0, 600, on, 600, 720, off, 720, 1440, on);
        assertEquals(ScheduleHistory.Kind.NEW, ScheduleHistory.classify(null, base));
        // The off range now ends at 780 instead of 720.
        assertEquals(ScheduleHistory.Kind.EXTENDED,
                ScheduleHistory.classify(base, day(0, 600, on, 600, 780, off, 780, 1440, on)));
        // The first off range is kept and a second one, 1080–1200, is new.
        assertEquals(ScheduleHistory.Kind.ADDED,
                ScheduleHistory.classify(base, day(0, 600, on, 600, 720, off, 720, 1080, on, 1080, 1200, off, 1200, 1440, on)));
        assertEquals(ScheduleHistory.Kind.SHORTENED,
                ScheduleHistory.classify(base, day(0, 600, on, 600, 660, off, 660, 1440, on)));
        assertEquals(ScheduleHistory.Kind.CANCELLED, ScheduleHistory.classify(base, day(0, 1440, on)));
        assertEquals(ScheduleHistory.Kind.CHANGED,
                ScheduleHistory.classify(base, day(0, 600, on, 600, 720, maybe, 720, 1440, on)));
        // Adjacent ranges with the same change join: ON→OFF over 480–600 in two source slots.
        List<ScheduleHistory.Delta> deltas = ScheduleHistory.difference(
                day(0, 540, on, 540, 600, on, 600, 1440, off), day(0, 480, on, 480, 1440, off));
        // Without joining, the split at 540 in the old day would give two deltas, 480–540 and
        // 540–600.
        assertEquals(1, deltas.size());
        assertEquals(480, deltas.get(0).from);
        assertEquals(600, deltas.get(0).to);
    }

    private static List<RrHistoryChange.Item> rr(int... hours) {
        // Each pair of hours is turned into one item of kind "gpv" starting at that midnight; an
        // odd last hour is ignored.
        Instant midnight = LocalDate.of(2025, 1, 10).atStartOfDay(KYIV).toInstant();
        RrHistoryChange.Item[] items = new RrHistoryChange.Item[hours.length / 2];
        for (int i = 0; i < items.length; i++)
            items[i] = new RrHistoryChange.Item(midnight.plusSeconds(hours[2 * i] * 3600L),
                    midnight.plusSeconds(hours[2 * i + 1] * 3600L), "gpv");
        return Arrays.asList(items);
    }

    @Test public void classifiesRrChanges() {
        // null before gives NEW, while an empty before list gives ADDED.
        assertEquals(ScheduleHistory.Kind.NEW, RrHistoryChange.classify(null, rr(10, 12)));
        assertEquals(ScheduleHistory.Kind.ADDED, RrHistoryChange.classify(rr(), rr(10, 12)));
        assertEquals(ScheduleHistory.Kind.CANCELLED, RrHistoryChange.classify(rr(10, 12), rr()));
        assertEquals(ScheduleHistory.Kind.EXTENDED, RrHistoryChange.classify(rr(10, 12), rr(10, 14)));
        assertEquals(ScheduleHistory.Kind.ADDED, RrHistoryChange.classify(rr(10, 12), rr(10, 12, 18, 20)));
        // Both items shrink and none disappears, so SHORTENED.
        assertEquals(ScheduleHistory.Kind.SHORTENED, RrHistoryChange.classify(rr(10, 12, 15, 17), rr(10, 11, 15, 16)));
        // Here the second item disappears, which gives CANCELLED even though the first one also
        // shrinks.
        assertEquals(ScheduleHistory.Kind.CANCELLED, RrHistoryChange.classify(rr(10, 12, 15, 17), rr(10, 11)));
        // Same two-hour length but with no overlap, so MOVED.
        assertEquals(ScheduleHistory.Kind.MOVED, RrHistoryChange.classify(rr(10, 12), rr(13, 15)));
        List<RrHistoryChange.Item> restriction = Arrays.asList(new RrHistoryChange.Item(
                rr(10, 12).get(0).start, rr(10, 12).get(0).end, "restriction"));
        assertEquals(ScheduleHistory.Kind.TYPE_CHANGED, RrHistoryChange.classify(rr(10, 12), restriction));
    }

    private static JSONObject section(JSONObject... items) throws Exception {
        // The envelope that each section of the feed needs around its items.
        return new JSONObject().put("schema_version", 1).put("truncated", false)
                .put("started_at", "2025-01-01T00:00:00+02:00").put("checked_at", "2025-01-10T10:00:00+02:00")
                .put("items", new JSONArray(Arrays.asList(items)));
    }

    private static JSONObject powerEvent(String id, String queue, String detected) throws Exception {
        // Before is on all day and after is off from 600, so the change is a new off range,
        // classified ADDED.
        JSONArray before = new JSONArray().put(new JSONObject().put("from", 0).put("to", 1440).put("state", "on"));
        JSONArray after = new JSONArray()
                .put(new JSONObject().put("from", 0).put("to", 600).put("state", "on"))
                .put(new JSONObject().put("from", 600).put("to", 1440).put("state", "off"));
        return new JSONObject().put("id", id).put("operator_id", "rivneoblenergo").put("queue_id", queue)
                .put("date", "2025-01-10").put("detected_at", detected).put("before", before).put("after", after)
                .put("sources", new JSONArray().put(new JSONObject().put("url", "https://example.org/a")
                        .put("published_at", detected)));
    }

    @Test public void historyKeepsTrackedEventsAndDropsBadSections() throws Exception {
        // t2's queue id "rr:t2" is what ties the account-number event, with tracking_id t2, to
        // that object.
        List<PrototypeStore.Tracking> tracked = Arrays.asList(
                new PrototypeStore.Tracking("t1", "Дім", new Schedule.QueueKey("rivneoblenergo", "2.1")),
                new PrototypeStore.Tracking("t2", "Рахунок", new Schedule.QueueKey("rivneoblenergo", "rr:t2")));
        JSONObject rrEvent = new JSONObject().put("id", "rr:0a1b2c3d-0000-4000-8000-000000000001")
                .put("operator_id", "rivneoblenergo").put("queue_id", "rr:t2").put("tracking_id", "t2")
                .put("date", "2025-01-10").put("detected_at", "2025-01-10T09:30:00+02:00")
                .put("observed_at", "2025-01-10T09:30:00+02:00").put("before", JSONObject.NULL)
                .put("after", new JSONArray().put(new JSONObject().put("start", "2025-01-10T10:00:00+02:00")
                        .put("end", "2025-01-10T12:00:00+02:00").put("kind", "gpv").put("title", "")));
        // Detected at 09:00 (11), 09:45 (12, queue 3.1, which nothing tracks) and 10:00 (13), with
        // the account-number event at 09:30.
        JSONObject feed = new JSONObject()
                .put("history", section(powerEvent("11", "2.1", "2025-01-10T09:00:00+02:00"),
                        powerEvent("12", "3.1", "2025-01-10T09:45:00+02:00"),
                        powerEvent("13", "2.1", "2025-01-10T10:00:00+02:00")))
                .put("rr_history", section(rrEvent));
        ScheduleHistory history = ScheduleHistory.read(feed, tracked);
        assertTrue(history.available);
        // Newest first; the untracked queue 3.1 is left out, also from the stored feed.
        assertEquals(Arrays.asList("13", "rr:0a1b2c3d-0000-4000-8000-000000000001", "11"),
                history.events.stream().map(event -> event.id).collect(java.util.stream.Collectors.toList()));
        // read rewrites the feed passed in, so the stored history keeps only 11 and 13.
        assertEquals(2, feed.getJSONObject("history").getJSONArray("items").length());
        assertEquals(ScheduleHistory.Kind.ADDED, history.find("13").kind());
        // Its before is JSON null, so it counts as NEW.
        assertEquals(ScheduleHistory.Kind.NEW, history.find("rr:0a1b2c3d-0000-4000-8000-000000000001").kind());

        // A duplicate id spoils its section, and that empties the whole history.
        JSONObject duplicate = new JSONObject()
                .put("history", section(powerEvent("11", "2.1", "2025-01-10T09:00:00+02:00"),
                        powerEvent("11", "2.1", "2025-01-10T10:00:00+02:00")))
                .put("rr_history", section(rrEvent));
        ScheduleHistory broken = ScheduleHistory.read(duplicate, tracked);
        // The account-number section is valid, yet one bad section makes the whole history
        // unavailable and removes that section from the stored feed.
        assertFalse(broken.available);
        assertFalse(duplicate.has("history"));
        // An event whose before equals its after is not a change.
        JSONObject unchanged = powerEvent("14", "2.1", "2025-01-10T09:00:00+02:00");
        unchanged.put("before", unchanged.getJSONArray("after"));
        // A section whose only event has no change is rejected, so the history is not available.
        assertFalse(ScheduleHistory.read(new JSONObject().put("history", section(unchanged)), tracked).available);
    }
}
