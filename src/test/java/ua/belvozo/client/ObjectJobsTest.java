/*
 * Drives the app through Robolectric with the Phone helper and local servers to check the object
 * screens. It covers adding an object by queue, the day's countdown and totals, the all-objects
 * overview, the detail page, browsing an operator's queues, opening official links and sharing a
 * day. setUp publishes fixed outages for queues 1.1 and 2.1 for today and tomorrow, then signs in.
 * It then pins the account server's and the activity's clocks to 21:00 Kyiv time and idles the
 * main looper five minutes, so the app rereads the feed at that moment. Tests find views by tag
 * and read screen text, and ids parses the bracketed tags that phone.texts() shows.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Phone;
import stubs.Servers;
import stubs.account.AccountServer;

/** The object jobs: one object's day, the overview, the detail page, adding and editing. */
@RunWith(RobolectricTestRunner.class)
public class ObjectJobsTest {
    /**
     * Both today and at() use this zone, so day boundaries follow Kyiv time rather than the JVM's
     * default zone.
     */
    private static final ZoneId KYIV = ZoneId.of("Europe/Kyiv");
    private static final String RIVNE = "rivneoblenergo";
    /**
     * JUnit builds a new instance for each test method, so each test reads its own today.
     */
    private final LocalDate today = LocalDate.now(KYIV);
    private Phone phone;

    @Before public void setUp() throws Exception {
        Servers.start();
        AccountServer.reset();
        // Every published day is fixed here, so what the screens show does not depend on the hour.
        AccountServer.publish(RIVNE, "1.1", today, "22:00-24:00");
        // The entry prefixed with "?" is the one the screens later show as possible (10:00–12:00,
        // 2 h). Only 00:00–01:30 counts toward tomorrow's 1 h 30 min total.
        AccountServer.publish(RIVNE, "1.1", today.plusDays(1), "00:00-01:30", "?10:00-12:00");
        AccountServer.publish(RIVNE, "2.1", today, "20:00-23:00");
        phone = new Phone();
        // Launches with the same MAIN/LAUNCHER intent a home screen would send.
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("coach-skip");
        // After sign-in the phone and the server both read 21:00 Kyiv time, after every
        // operator has published tomorrow.
        clock(Clock.fixed(at("21:00"), ZoneOffset.UTC));
        // The app's own five-minute refresh reads the feed again.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        // settle lets the work started by the refresh finish before any test reads the screen.
        phone.settle();
    }

    @After public void restoreClock() {
        // The server clock is static and outlives the test instance, so a fixed clock left here
        // would leak into the next test.
        AccountServer.clock = Clock.systemUTC();
    }

    @Test public void addedObjectShowsCountdownDaysAndArea() {
        add("Дім", "1.1");
        assertTrue(phone.texts().contains("Збережено"));
        String id = ids("select-t").get(0);
        assertEquals("Дім", text("select-" + id));
        assertEquals("Світло є за графіком", text("timer-state"));
        // The next outage for 1.1 starts at 22:00 and the clock reads 21:00, so the countdown is
        // 22:00 − 21:00 = 1 h 0 min.
        assertEquals("1 год 0 хв", text("timer-value"));
        assertEquals("Наступне відключення: 22:00–24:00", text("timer-next"));
        assertTrue(phone.find("home-timeline").isShown());
        // Queue 1.1 has a single outage today, 22:00–24:00, which gives 2 h.
        assertEquals("За добу: 2 год відключень", text("day-total"));
        assertTrue(text("schedule-observed").endsWith("актуально"));

        // Tomorrow's possible outage is announced for two areas only, so an object without an
        // area is offered the area choice instead.
        phone.tap("day-1");
        assertTrue(phone.texts().contains("Графік на завтра"));
        // Tomorrow has 00:00–01:30 = 1 h 30 min. The possible 10:00–12:00 is left out while the
        // object has no area.
        assertEquals("За добу: 1 год 30 хв відключень", text("day-total"));
        assertTrue(text("object-area-note").contains("Рівненський район і Дубенський район"));
        phone.tap("area-choose");
        // The editor opens on the existing object, prefilled with its name.
        assertEquals("Дім", ((TextView) phone.find("name")).getText().toString());
        phone.choose("area", "Дубенський район");
        phone.tap("save");
        phone.tap("day-1");
        // Once an announced area is saved, the possible 2 h (10:00–12:00) is appended to
        // tomorrow's total.
        assertEquals("За добу: 1 год 30 хв відключень · ще 2 год можливих", text("day-total"));
        assertTrue(text("possible-reason-0").startsWith("10:00–12:00 — Можливі додаткові відключення"));

        // Twenty minutes without a new reading make the day stale at the next minute tick.
        phone.tap("day-0");
        // 21:20 is twenty minutes after the last reading at 21:00.
        clock(Clock.fixed(at("21:20"), ZoneOffset.UTC));
        ((MainActivity) phone.top()).refreshClock();
        assertEquals("Дані застаріли", text("timer-value"));
        assertTrue(text("schedule-observed").endsWith("потрібне оновлення"));
        // After midnight the page is rebuilt for the new day.
        clock(Clock.fixed(today.plusDays(1).atTime(0, 10).atZone(KYIV).toInstant(), ZoneOffset.UTC));
        ((MainActivity) phone.top()).refreshClock();
        assertEquals("За добу: 1 год 30 хв відключень · ще 2 год можливих", text("day-total"));
    }

    @Test public void editorRefusesEmptyNameAndMissingQueue() {
        phone.tap("add");
        phone.tap("by-queue");
        // Save stays disabled until something is entered.
        assertFalse(phone.find("save").isEnabled());
        // The keyboard's Done saves without the button, and the missing queue is refused.
        phone.type("name", "Дім");
        ((TextView) phone.find("name")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.settle();
        // The error is set on the enclosing TextInputLayout, which layout() finds by walking up
        // from the field.
        assertEquals("Виберіть чергу", String.valueOf(layout("queue").getError()));
        phone.choose("queue", "1.1");
        // A name of spaces only counts as empty and is refused, even though a queue is now chosen.
        phone.type("name", "  ");
        phone.tap("save");
        assertEquals("Введіть назву", String.valueOf(layout("name").getError()));
        // Leaving with unsaved edits asks first.
        phone.back();
        assertTrue(phone.texts().contains("Вийти без збереження?"));
        // button1 is the dialog's positive button; confirming leaves the editor and returns to the
        // add-by-queue choice.
        phone.tap("button1");
        assertTrue(phone.texts().contains("[by-queue]"));
        phone.tap("back");
        // Nothing was saved, so the home screen still shows its empty state.
        assertTrue(phone.texts().contains("Поки що порожньо"));
    }

    @Test public void overviewShowsEveryObjectAndOpensOne() {
        add("Дім", "1.1");
        add("Робота", "2.1");
        List<String> ids = ids("select-t");
        phone.tap("select-all");
        assertTrue(phone.texts().contains("Усі об'єкти"));
        // ids keeps screen order, and "Дім" was added first.
        String home = ids.get(0), work = ids.get(1);
        assertEquals("Світло за графіком", text("overview-status-" + home));
        // Queue 1.1 is out at 22:00, 1 h after the fixed 21:00.
        assertEquals("Відключення о 22:00 · через 1 год", text("overview-event-" + home));
        assertEquals("Відключення за графіком", text("overview-status-" + work));
        // Queue 2.1 is inside its 20:00–23:00 outage, so its next event is power returning at
        // 23:00, 2 h from 21:00.
        assertEquals("Увімкнення о 23:00 · через 2 год", text("overview-event-" + work));
        assertTrue(phone.find("overview-chart-" + work).isShown());
        // Tapping an overview card checks that object's selector and shows its timer on the home
        // tab.
        phone.tap("overview-" + work);
        assertTrue(((MaterialButton) phone.find("select-" + work)).isChecked());
        assertEquals("Відключення за графіком", text("timer-state"));
        assertTrue(phone.texts().contains("Робота · черга 2.1"));
    }

    @Test public void detailShowsScheduleAndEditsAndDeletes() {
        add("Дім", "1.1");
        String id = ids("select-t").get(0);
        phone.tap("open-" + id);
        String detail = phone.texts();
        assertTrue(detail.contains("Рівненська область · Рівнеобленерго · Черга 1.1"));
        assertTrue(detail.contains("22:00–24:00 · 2 год · Відключення"));
        // texts() renders view tags in brackets, so this checks the link buttons are present.
        assertTrue(detail.contains("[official-graph]"));
        assertTrue(detail.contains("[publication-1.1]"));
        phone.tap("edit");
        phone.type("name", "Дача");
        // Moving the object to 2.1 puts it inside the current 20:00–23:00 outage, which
        // timer-state reflects after saving.
        phone.choose("queue", "2.1");
        phone.tap("save");
        assertTrue(phone.texts().contains("Дача · черга 2.1"));
        assertEquals("Відключення за графіком", text("timer-state"));
        phone.tap("open-" + id);
        phone.tap("delete");
        // The delete confirmation names the object by its edited name.
        assertTrue(phone.texts().contains("Видалити «Дача»?"));
        phone.tap("button1");
        assertTrue(phone.texts().contains("Поки що порожньо"));
    }

    @Test public void browseShowsEveryQueueOfTheChosenOperatorAndAddsOne() {
        phone.tap("browse");
        assertEquals("Рівненська область · Рівнеобленерго", text("browse-operator"));
        String rivne = phone.texts();
        assertTrue(rivne.contains("Черга 1.1\n"));
        assertTrue(rivne.contains("22:00–24:00 · 2 год · Відключення"));
        // Only 1.1 and 2.1 are published for this operator, yet an add button exists for 6.2.
        // Browse therefore lists queues without data too.
        assertTrue(rivne.contains("[add-queue-6.2]"));
        // The check time shows today's dd.MM and the fixed 21:00.
        assertTrue(rivne.contains("Перевірено " + today.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM"))
                + " 21:00 · актуально"));
        phone.tap("day-1");
        assertTrue(phone.texts().contains(today.plusDays(1).format(java.time.format.DateTimeFormatter
                .ofPattern("dd.MM.yyyy")) + ", за київським часом"));
        assertTrue(phone.texts().contains("00:00–01:30 · 1 год 30 хв · Відключення"));
        // After switching operator, add-queue-2.1 refers to that operator's queue 2.1.
        phone.choose("browse-operator", "Львівська область · Львівобленерго");
        assertEquals("Львівська область · Львівобленерго", text("browse-operator"));
        phone.tap("add-queue-2.1");
        // The editor opens with the browsed operator and queue already chosen.
        assertEquals("Львівська область · Львівобленерго", text("operator"));
        assertEquals("2.1", text("queue"));
        phone.type("name", "Офіс");
        phone.tap("save");
        assertTrue(phone.texts().contains("Офіс · черга 2.1"));
    }

    @Test public void officialSourcesOpenInTheBrowser() {
        phone.tap("browse");
        phone.tap("official-graph");
        // Each link tap records a VIEW intent with the BROWSABLE category in phone.outside, and
        // assertBrowsable consumes the newest one.
        assertBrowsable("https://www.roe.vsei.ua/disconnections/hrafik");
        phone.tap("publication-1.1");
        assertBrowsable("https://www.roe.vsei.ua/disconnections");
        phone.tap("source-about");
        // source-about opens a dialog, which button1 closes.
        assertTrue(phone.texts().contains("Черги за адресами — з довідника Рівнеобленерго."));
        phone.tap("button1");
        // A phone without a browser.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.tap("official-lookup");
        // No intent is recorded, and the app shows its error text instead.
        assertTrue(phone.outside.isEmpty());
        assertTrue(phone.texts().contains("Не вдалося відкрити посилання."));
    }

    @Test public void dayIsSharedAsTextOrImage() throws Exception {
        phone.tap("browse");
        phone.tap("share-1.1");
        assertTrue(phone.texts().contains("Також додамо посилання на застосунок."));
        // button3 is the dialog's neutral button; here it chooses sharing as text.
        phone.tap("button3");
        Intent text = shared();
        assertEquals("text/plain", text.getType());
        String message = text.getStringExtra(Intent.EXTRA_TEXT);
        // Passing message as the assertion message prints the shared text if the check fails.
        assertTrue(message, message.contains(" · Черга 1.1 · Рівнеобленерго\n"));
        assertTrue(message.contains("\n22:00–24:00 · 2 год · Відключення\n"));
        assertTrue(message.endsWith("\nСайт BelvoZo: https://app.example/"));
        phone.tap("share-1.1");
        // button1, the positive button, chooses sharing as an image.
        phone.tap("button1");
        Intent image = shared();
        assertEquals("image/png", image.getType());
        // The image share carries the same text as the text share.
        assertEquals(message, image.getStringExtra(Intent.EXTRA_TEXT));
        android.net.Uri png = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
        assertEquals("ua.belvozo.client.schedule-share", png.getAuthority());
        // The PNG comes from the app's own content provider under this authority, and the receiver
        // is given read permission on it.
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        android.content.ContentResolver resolver = phone.top().getContentResolver();
        assertEquals("image/png", resolver.getType(png));
        try (android.database.Cursor file = resolver.query(png, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The provider reports a positive OpenableColumns.SIZE, so the image file was written.
            assertTrue(file.getLong(file.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)) > 0);
        }
    }

    private void assertBrowsable(String url) {
        // Removing the newest recorded intent means each call checks exactly one tap.
        Intent view = phone.outside.remove(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, view.getDataString());
    }

    /** The share sheet's request the app last started, and the intent it offers. */
    private Intent shared() {
        // Consumes the newest outside intent; the share sheet wraps the SEND intent in
        // EXTRA_INTENT.
        Intent chooser = phone.outside.remove(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void add(String name, String queue) {
        phone.tap("add");
        phone.tap("by-queue");
        phone.type("name", name);
        phone.choose("queue", queue);
        // Leaves the phone on whatever screen saving lands on.
        phone.tap("save");
    }

    private void clock(Clock clock) {
        // Sets one fixed clock on the server and on the top activity so both read the same time.
        // The cast requires MainActivity to be on top.
        AccountServer.clock = clock;
        ((MainActivity) phone.top()).clock = clock;
    }

    private Instant at(String time) {
        // Turns a Kyiv wall time today into an instant. For example, "21:00" in winter, when Kyiv
        // is UTC+2, becomes 19:00Z.
        return today.atTime(LocalTime.parse(time)).atZone(KYIV).toInstant();
    }

    private String text(String tag) {
        // The tag must belong to a TextView, or the cast fails.
        return ((TextView) phone.find(tag)).getText().toString();
    }

    private TextInputLayout layout(String tag) {
        android.view.View view = phone.find(tag);
        while (!(view instanceof TextInputLayout)) view = (android.view.View) view.getParent();
        return (TextInputLayout) view;
    }

    /** Ids from the tags on screen that start with prefix, in screen order. */
    private List<String> ids(String prefix) {
        List<String> ids = new ArrayList<>();
        // Matches bracketed tags "[prefix…]" and captures everything after the prefix up to the
        // closing bracket.
        Matcher tag = Pattern.compile("\\[" + Pattern.quote(prefix) + "([^\\]]*)\\]").matcher(phone.texts());
        while (tag.find()) ids.add(prefix.substring("select-".length()) + tag.group(1));
        return ids;
    }
}
