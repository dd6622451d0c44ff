/*
 * Drives the outage map screen against the account server routed through Servers. The tests
 * explore the map by tap, zoom, search and filters, trigger the reload that fires on a minute tick
 * once the data is more than five minutes old, and check the error state when the payload fails
 * validation. setUp resets the server state. tearDown restores the real handler and the system
 * clock, since two tests change them through static fields, so the next test starts clean.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import stubs.Phone;
import stubs.Servers;
import stubs.account.AccountServer;

/** The map job: exploring the outage map, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * Kyiv time is used for the server's fixed clock and for formatting the expected status
     * timestamp.
     */
    private static final ZoneId KYIV = ZoneId.of("Europe/Kyiv");

    @Before public void setUp() throws Exception {
        Servers.start();
        AccountServer.reset();
    }

    @After public void tearDown() {
        Servers.route(AccountServer.HOST, new AccountServer());
        AccountServer.clock = Clock.systemUTC();
    }

    /**
     * Signs in and opens the map tab, so each test starts on a loaded map.
     */
    private static Phone mapScreen() {
        Phone phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("nav-map");
        return phone;
    }

    private static String text(Phone phone, String tag) {
        return ((TextView) phone.find(tag)).getText().toString();
    }

    @Test public void exploreTheMap() {
        Phone phone = mapScreen();
        // After a load the status starts with "Оновлено" (updated).
        assertTrue(text(phone, "map-status").startsWith("Оновлено "));
        assertTrue(phone.texts().contains("Торкніться області чи міста"));
        // A tap in the north-west (the default 280x240 px map, the whole country) selects the
        // region under the finger and fills the panel.
        phone.tapAt("map-view", 0.32f, 0.265f);
        String panel = phone.texts();
        // The panel lists region, then operator, then the value; the message shows the whole text
        // when this fails.
        assertTrue(panel, panel.contains("Житомирська область\nЖитомиробленерго\n[map-value] "));
        assertTrue(panel.contains("без світла зараз · черг вимкнено: "));
        assertTrue(panel.contains("[map-profile]") && panel.contains("[map-history]"));
        // The payload covers 30 of 30 days, with queues counted at equal weight.
        assertTrue(panel.contains("Дані є за 30 з 30 дн."));
        assertTrue(panel.contains("враховано з однаковою вагою"));
        assertTrue(panel.contains("Дані оператора перевірено "));
        // The week metric switches the value to a 7-day average.
        phone.tap("map-metric-week");
        assertTrue(phone.texts().contains("середнє за 7 днів із 7\nУ середньому "));
        // Zoomed in, the same point of the screen lies over another region; reset brings it back.
        phone.tap("map-zoom-in");
        phone.tapAt("map-view", 0.32f, 0.265f);
        assertTrue(phone.texts().contains("Вінницька область\nВінницяобленерго"));
        phone.tap("map-reset");
        phone.tapAt("map-view", 0.32f, 0.265f);
        assertTrue(phone.texts().contains("Житомирська область\nЖитомиробленерго"));
        // The list: a search opens the matching region, a row picks the city for the panel.
        phone.type("map-search", "дубн");
        String list = phone.texts();
        // The search "дубн" matches the city Dubno, so its region appears with a count of one
        // city.
        assertTrue(list, list.contains("[map-region-rivnenska] \nРівненська область\nРівнеобленерго · 1 місто"));
        assertTrue(list.contains("[map-city-dubno] \nДубно\n"));
        // Non-matching cities and regions drop out of the list.
        assertFalse(list.contains("[map-city-rivne]") || list.contains("[map-region-volynska]"));
        phone.tap("map-city-dubno");
        assertTrue(phone.texts().contains("Дубно\nРівненська область · Рівнеобленерго\n[map-value] "));
        // The city panel names the operator's directory as the source of queue shares, with a
        // house count and a date.
        assertTrue(phone.texts().contains("Частки черг — за адресним довідником Рівнеобленерго (будинків у місті: 9000), станом на 01.11.2025"));
        phone.type("map-search", "");
        phone.tap("map-filter-nodata");
        list = phone.texts();
        // The no-data filter shows Luhansk and Crimea but not Rivne.
        assertTrue(list.contains("[map-region-luhanska]") && list.contains("[map-region-crimea]"));
        assertFalse(list.contains("[map-region-rivnenska]"));
        phone.tap("map-filter-off");
        // The off filter leaves nothing in the list here, so the empty marker shows.
        assertTrue(phone.texts().contains("[map-empty]"));
        phone.tap("map-filter-all");
        // Tapping expand twice shows and then hides the region's cities.
        phone.tap("map-expand-kyivska");
        assertTrue(phone.texts().contains("[map-city-brovary]"));
        phone.tap("map-expand-kyivska");
        assertFalse(phone.texts().contains("[map-city-brovary]"));
        phone.tap("map-list-toggle");
        // The list toggle hides the list entirely.
        assertFalse(phone.texts().contains("[map-region-kyivska]"));
    }

    /** The map reloads itself on the minute tick once its data is more than five minutes old. */
    @Test public void staleMapReloadsItself() throws Exception {
        Phone phone = mapScreen();
        String before = text(phone, "map-status");
        // The server clock moves ten minutes ahead, so a reload would show a different time in the
        // status.
        AccountServer.clock = Clock.fixed(Clock.systemUTC().instant().plus(Duration.ofMinutes(10)), KYIV);
        // Four minutes later the map is still fresh: the tick leaves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        phone.settle();
        assertEquals(before, text(phone, "map-status"));
        // Six minutes after the load it is due.
        java.lang.reflect.Field at = AccountController.class.getDeclaredField("mapAt");
        at.setAccessible(true);
        AccountController account = AccountController.get(phone.top());
        at.setLong(account, at.getLong(account) - Duration.ofMinutes(6).toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        phone.settle();
        // The expected status is the server's shifted clock in Kyiv time as dd.MM.yyyy HH:mm,
        // which only a fresh load can show.
        String expected = "Оновлено " + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .format(AccountServer.clock.instant().atZone(KYIV));
        assertEquals(expected, text(phone, "map-status"));
    }

    /** A map the client rejects shows the error state; a good one then replaces it. */
    @Test public void malformedMapShowsErrorState() throws Exception {
        // Today in Kyiv keeps the dates valid, so only the share is wrong.
        LocalDate today = LocalDate.now(KYIV);
        // A share of 1.5 for queue 1.1 is the defect; MapRulesTest shows such a share rejects the
        // whole payload.
        JSONObject region = new JSONObject().put("id", "rivnenska").put("name", "Рівненська область")
                .put("operator_id", "rivneoblenergo").put("days", new JSONArray())
                .put("weights", new JSONObject().put("kind", "uniform").put("units", 0)
                        .put("shares", new JSONObject().put("1.1", 1.5)));
        byte[] broken = new JSONObject().put("schema_version", 1).put("timezone", "Europe/Kyiv")
                .put("today", today.toString()).put("minute", 600)
                .put("generated_at", today + "T10:00:00+02:00")
                .put("regions", new JSONArray().put(region)).put("cities", new JSONArray())
                .toString().getBytes("UTF-8");
        // Every other path goes to a real AccountServer, so sign-in still works.
        HttpHandler real = new AccountServer();
        HttpHandler malformed = exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/v1/outage-map")) {
                real.handle(exchange);
                return;
            }
            Servers.send(exchange, 200, "application/json", broken);
        };
        // The route is swapped before the phone starts so the very first load fails.
        Servers.route(AccountServer.HOST, malformed);
        Phone phone = mapScreen();
        // With no earlier data the screen shows only the error, with no panel and no list toggle.
        assertEquals("Не вдалося завантажити мапу. Спробуйте оновити пізніше.", text(phone, "map-status"));
        assertFalse(phone.texts().contains("[map-panel]") || phone.texts().contains("[map-list-toggle]"));
        Servers.route(AccountServer.HOST, real);
        phone.tap("map-refresh");
        assertTrue(text(phone, "map-status").startsWith("Оновлено "));
        // Keeps the time of the good load for the next failure message.
        String shown = text(phone, "map-status").substring("Оновлено ".length());
        Servers.route(AccountServer.HOST, malformed);
        phone.tap("map-refresh");
        // A failed refresh keeps the earlier data and names its time, and the list stays.
        assertEquals("Не вдалося оновити мапу. Показано дані від " + shown, text(phone, "map-status"));
        assertTrue(phone.texts().contains("[map-region-rivnenska]"));
    }
}
