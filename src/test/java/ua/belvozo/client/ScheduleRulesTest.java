/*
 * Checks the schedule rules on snapshots built by hand: the countdown from Schedule.countdown,
 * narrowing a day's possible outages to one area, the day totals, and the text and links that
 * SchedulePresentation and ShareLinks put into a shared message. Every snapshot comes from the
 * day() helper or the full Snapshot constructor, and every instant comes from at(), which reads a
 * clock string on a given date in Schedule.ZONE. The assertions then compare the computed kinds,
 * minutes and end instants, the resulting slot lists, or the exact strings.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.Servers;
import ua.belvozo.client.Schedule.Availability;
import ua.belvozo.client.Schedule.PossibleReason;
import ua.belvozo.client.Schedule.QueueKey;
import ua.belvozo.client.Schedule.Slot;
import ua.belvozo.client.Schedule.Snapshot;
import ua.belvozo.client.Schedule.State;
import ua.belvozo.client.Schedule.TimerKind;

/** The rules behind the schedule jobs: countdown, areas, day totals, shared text and links. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * One queue key is shared by every snapshot here, so the countdown and area rules are always
     * tested against the same queue.
     */
    private static final QueueKey KEY = new QueueKey("rivneoblenergo", "1.1");
    /**
     * A fixed date keeps the instants from at() and the dates printed in shared text, such as
     * 10.03.2026, the same on every run.
     */
    private static final LocalDate DAY = LocalDate.of(2026, 3, 10);

    /**
     * The stub servers are started before each test, as in the other test classes of this package.
     */
    @Before public void setUp() throws Exception {
        Servers.start();
    }

    /**
     * The outage today runs from minute 1320 (22:00) to the end of the day, and tomorrow's outage
     * runs from 0 to 90. The countdown therefore has to join the two days to find where the light
     * comes back.
     */
    @Test public void countdownFollowsAnOutageAndRefusesUntrustedDays() {
        Instant late = at(DAY, "23:00");
        Snapshot today = day(DAY, late, new Slot(0, 1320, State.ON), new Slot(1320, 1440, State.OFF));
        Snapshot tomorrow = day(DAY.plusDays(1), late, new Slot(0, 90, State.OFF), new Slot(90, 1440, State.ON));
        // An outage running into tomorrow ends where tomorrow's power returns.
        Schedule.Timer off = Schedule.countdown(KEY, Arrays.asList(today, tomorrow), late, false, false);
        assertEquals(TimerKind.CURRENT_OFF, off.kind);
        assertEquals(at(DAY.plusDays(1), "01:30"), off.endsAt);
        // 150 is the 60 minutes from 23:00 to midnight plus the 90 minutes of tomorrow's outage up
        // to 01:30.
        assertEquals(150, off.minutes);
        // A possible outage after it leaves the end unknown.
        Snapshot possible = day(DAY.plusDays(1), late, new Slot(0, 90, State.OFF),
                new Slot(90, 120, State.POSSIBLE), new Slot(120, 1440, State.ON));
        // Tomorrow's outage now runs straight into a POSSIBLE slot from 90 to 120, so there is no
        // known moment when power returns and endsAt is null.
        assertNull(Schedule.countdown(KEY, Arrays.asList(today, possible), late, false, false).endsAt);
        // Earlier in the day it counts down to the outage, and a missing tomorrow is reported.
        Snapshot earlier = day(DAY, at(DAY, "21:00"), today.slots.toArray(new Slot[0]));
        // At 21:00 the next outage starts at minute 1320, which is 22:00. That gives an UNTIL
        // timer of 60 minutes, and because only today is passed in, tomorrow is reported as
        // unavailable.
        Schedule.Timer until = Schedule.countdown(KEY, Collections.singletonList(earlier), at(DAY, "21:00"), false, false);
        assertEquals(TimerKind.UNTIL, until.kind);
        assertEquals(60, until.minutes);
        assertTrue(until.tomorrowUnavailable);
        // A reading older than the freshness limit, or no connection, gives no countdown.
        Schedule.Timer stale = Schedule.countdown(KEY, Collections.singletonList(today), at(DAY, "23:16"), false, false);
        assertEquals(TimerKind.UNAVAILABLE, stale.kind);
        assertEquals(Schedule.Reason.STALE, stale.reason);
        // With the first flag set to true, the result is OFFLINE even though the 23:00 reading is
        // still fresh at 23:00.
        assertEquals(Schedule.Reason.OFFLINE, Schedule.countdown(KEY, Collections.singletonList(today), late, true, false).reason);
    }

    /**
     * The day has light until minute 600, a possible outage from 600 to 720, and light again from
     * 720. Its only reason covers 600 to 660 and is limited to the north district.
     */
    @Test public void areaKeepsOnlyItsOwnPossibleOutages() {
        PossibleReason north = new PossibleReason(600, 660, "operator", "Дефіцит", "", null,
                Collections.singletonList("Північний район"));
        Snapshot day = new Snapshot(KEY, DAY, Availability.PUBLISHED, at(DAY, "09:00"), "r1",
                Arrays.asList(new Slot(0, 600, State.ON), new Slot(600, 720, State.POSSIBLE), new Slot(720, 1440, State.ON)),
                "", Collections.emptyList(), false, Schedule.FRESHNESS, Collections.singletonList(north));
        // Another area: the minutes only the north reason covers turn to light; the rest stays possible.
        Snapshot south = day.inArea("Південний район");
        // In the south, minutes 600 to 660 become ON and merge with the 0 to 600 slot into one 0
        // to 660 slot. Minutes 660 to 720 have no reason listed, so they stay POSSIBLE.
        assertEquals(Arrays.asList("0-660 ON", "660-720 POSSIBLE", "720-1440 ON"), slots(south));
        assertTrue(south.reasons.isEmpty());
        // The named area, or a day without reasons, is left as it is.
        assertSame(day, day.inArea("Північний район"));
        // For the whole day, the possible time is 600 to 720, which is 120 minutes or 2 hours. For
        // the south, only 660 to 720 is left, which is 60 minutes or 1 hour. Neither day has any
        // confirmed outage minutes.
        assertEquals("За добу: 0 хв відключень · ще 2 год можливих", SchedulePresentation.total(day));
        assertEquals("За добу: 0 хв відключень · ще 1 год можливих", SchedulePresentation.total(south));
    }

    @Test public void sharedTextListsOutagesWarningsAndLinks() throws Exception {
        Instant observed = at(DAY, "21:00");
        Snapshot day = new Snapshot(KEY, DAY, Availability.PUBLISHED, observed, "r1",
                Arrays.asList(new Slot(0, 600, State.ON), new Slot(600, 720, State.OFF), new Slot(720, 1440, State.ON)),
                SchedulePresentation.RIVNE_PAGE, Collections.emptyList());
        // The one https link read here is appended as the last line of the shared message.
        List<ShareLinks.Link> links = ShareLinks.read(new JSONArray()
                .put(new JSONObject().put("label", "Сайт").put("url", "https://app.example/")));
        String text = SchedulePresentation.share(day, "Рівнеобленерго", observed, false, false, false, links);
        assertTrue(text.startsWith("Є-Енергія\n10.03.2026 · Черга 1.1 · Рівнеобленерго\nЧас за Києвом\n"
                + "За добу: 2 год відключень\n\n10:00–12:00 · 2 год · Відключення\n\nПоза цими інтервалами"));
        assertTrue(text.contains("Перевірено 10.03.2026 21:00\nРівнеобленерго: " + SchedulePresentation.RIVNE_PAGE));
        assertTrue(text.endsWith("\nСайт: https://app.example/"));
        // An old reading is flagged; an emergency takes the notice's place.
        assertTrue(SchedulePresentation.share(day, "", at(DAY, "22:00"), false, false, false)
                .contains("Збережені дані — потрібне оновлення"));
        // The second of the three flags marks an emergency. Its warning replaces the saved-data
        // notice.
        String emergency = SchedulePresentation.share(day, "", observed, false, true, false);
        assertTrue(emergency.contains("Аварійні відключення: графік може не діяти"));
        assertFalse(emergency.contains("Збережені дані"));
        // A day with a gap is not shared.
        Snapshot gap = day(DAY, observed, new Slot(0, 600, State.ON), new Slot(700, 1440, State.ON));
        assertFalse(SchedulePresentation.shareable(gap));
        // share throws on a day that shareable rejects, so a caller has to check shareable first.
        assertThrows(IllegalArgumentException.class,
                () -> SchedulePresentation.share(gap, "", observed, false, false, false));
    }

    @Test public void onlyHttpsLinksAreOpenedOrShared() throws Exception {
        // A valid https link comes back unchanged; every rejected input comes back as an empty
        // string.
        assertEquals("https://www.roe.vsei.ua/disconnections", SourceLinks.https("https://www.roe.vsei.ua/disconnections"));
        for (String refused : new String[] {"http://www.roe.vsei.ua/", "javascript:alert(1)", "https:///path", "not a link", null})
            assertEquals("", SourceLinks.https(refused));
        // The rows cover several rejected cases: a plain http link, a label carrying a
        // bidirectional control character, a localhost host, an entry that is not an object, and a
        // repeated URL. The rows end with four distinct https links.
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("label", "Сайт").put("url", "http://app.example/"))
                .put(new JSONObject().put("label", "Сайт\u202e").put("url", "https://app.example/"))
                .put(new JSONObject().put("label", "Хост").put("url", "https://localhost/"))
                .put("not an object")
                .put(new JSONObject().put("label", "Перше").put("url", "https://a.example/"))
                .put(new JSONObject().put("label", "Повтор").put("url", "https://a.example/"))
                .put(new JSONObject().put("label", "Друге").put("url", "https://b.example/"))
                .put(new JSONObject().put("label", "Третє").put("url", "https://c.example/"))
                .put(new JSONObject().put("label", "Четверте").put("url", "https://d.example/"));
        List<ShareLinks.Link> links = ShareLinks.read(rows);
        // After the rejected rows are dropped, only Перше, Друге and Третє remain. The list stops
        // at three, so Четверте is left out.
        assertEquals(3, links.size());
        assertEquals("Перше", links.get(0).label);
        assertEquals("https://c.example/", links.get(2).url);
    }

    /**
     * Builds a published snapshot for KEY from the given slots, using the short Snapshot
     * constructor.
     */
    private static Snapshot day(LocalDate date, Instant observed, Slot... slots) {
        return new Snapshot(KEY, date, Availability.PUBLISHED, observed, "r", Arrays.asList(slots));
    }

    /**
     * Reads a clock string as local time on the given date in Schedule.ZONE, so every time in
     * these tests means a wall-clock time in that zone.
     */
    private static Instant at(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atZone(Schedule.ZONE).toInstant();
    }

    /**
     * Turns each slot into a string such as 0-660 ON, so a whole slot list can be compared with a
     * single assertEquals.
     */
    private static List<String> slots(Snapshot day) {
        String[] out = new String[day.slots.size()];
        for (int i = 0; i < out.length; i++) {
            Slot slot = day.slots.get(i);
            out[i] = slot.from + "-" + slot.to + " " + slot.state;
        }
        return Arrays.asList(out);
    }
}
