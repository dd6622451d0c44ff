package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Phone;

/** The rules the widget jobs rest on: the widget store, the setup's fallbacks and the fitting. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private Context app;
    private WidgetStore store;

    @Before public void setUp() throws Exception {
        stubs.Servers.start();
        stubs.account.AccountServer.reset();
        app = RuntimeEnvironment.getApplication();
        store = new WidgetStore(app);
    }

    @Test public void validateAcceptsOneToTwentyDistinctIds() {
        List<String> twenty = new ArrayList<>();
        for (int i = 1; i <= 20; i++) twenty.add("t" + i);
        // A valid list comes back unchanged.
        assertEquals(twenty, WidgetStore.validate(twenty));
        List<String> more = new ArrayList<>(twenty);
        more.add("t21");
        // An empty list, 21 ids, a duplicate, an empty id and a null id are each rejected;
        // Arrays.asList is needed for the null case because List.of throws on null elements.
        for (List<String> bad : List.of(List.<String>of(), more, List.of("a", "a"), List.of("a", ""),
                Arrays.asList("a", null))) {
            assertThrows(IllegalArgumentException.class, () -> WidgetStore.validate(bad));
        }
    }

    @Test public void pinRequestIsConfirmedOnceForItsUserAndSession() {
        String first = store.begin("u", "s", List.of("a"));
        // While a request is pending, a second begin gives an empty token rather than replacing
        // the first.
        assertEquals("", store.begin("u", "s", List.of("b")));
        // A callback in another session (signed out and in meanwhile) drops the request.
        assertFalse(store.confirm(first, 5, "u", "other"));
        // The failed confirm also leaves nothing pending.
        assertEquals("", store.pendingToken());

        String second = store.begin("u", "s", List.of("a", "b"));
        // A confirm whose token, user and session all match binds the ids to widget 5.
        assertTrue(store.confirm(second, 5, "u", "s"));
        assertTrue(store.confirmed(second));
        assertEquals(List.of("a", "b"), store.get(5, "u").ids);

        // A configured widget is never overwritten; the new request stays pending.
        String third = store.begin("u", "s", List.of("c"));
        // confirmed holds only until the next request begins.
        assertFalse(store.confirmed(second));
        assertFalse(store.confirm(third, 5, "u", "s"));
        assertEquals(third, store.pendingToken());
        assertEquals(List.of("a", "b"), store.get(5, "u").ids);
    }

    private void pendingSince(long minutes) throws Exception {
        // Writes the pending request in the JSON shape the store reads, with created set the given
        // number of minutes back from now.
        app.getSharedPreferences("widgets-v1", Context.MODE_PRIVATE).edit().putString("pending", new JSONObject()
                .put("owner", "u").put("session", "s").put("ids", new JSONArray(List.of("a"))).put("token", "old")
                .put("created", System.currentTimeMillis() - minutes * 60_000).toString()).commit();
    }

    @Test public void pinRequestExpiresAfterTwentyMinutes() throws Exception {
        // At 19 minutes the request still counts; at 21 it fails to confirm, saves nothing, and
        // begin issues a fresh token because the stale request no longer blocks.
        pendingSince(19);
        assertEquals("old", store.pendingToken());
        pendingSince(21);
        assertFalse(store.confirm("old", 5, "u", "s"));
        assertNull(store.get(5, "u"));
        assertFalse(store.begin("u", "s", List.of("a")).isEmpty());
    }

    @Test public void choiceBelongsToItsOwnerAndTomorrowLastsOneDay() {
        store.save(5, "u", List.of("a"));
        // Choices are keyed by widget id and owner, so another user, or no user, sees none.
        assertNull(store.get(5, "v"));
        assertNull(store.get(5, null));
        // Widget id 0 is AppWidgetManager's invalid id and is refused.
        assertThrows(IllegalArgumentException.class, () -> store.save(0, "u", List.of("a")));

        LocalDate today = LocalDate.of(2026, 3, 10);
        // Chosen on 10 March for 11 March: a read on 10 March gives the 11th, and a read on 12
        // March gives the 12th, that day's today.
        store.day(5, today.plusDays(1), today);
        assertEquals(today.plusDays(1), store.day(5, today));
        // Two days on, the widget is back on its today.
        assertEquals(today.plusDays(2), store.day(5, today.plusDays(2)));

        // Another user signs in: the first user's widget choices go.
        store.retainOwner("v");
        assertNull(store.get(5, "u"));
    }

    @Test public void signedOutWidgetAsksToSignInAndTooSmallOneToBeResized() {
        Phone phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        int id = phone.placeWidget("CompactEnergyWidgetProvider");
        // No sign-in tap here, so the compact widget shows the sign-in prompt.
        assertTrue(Phone.widgetTexts().contains("Увійдіть у застосунку, щоб бачити графік"));
        phone.widgetTap("widget_message");
        assertTrue(phone.texts().contains("[widget-open-app] Відкрити застосунок"));

        Bundle tiny = new Bundle();
        // Minimum and maximum are both 180 by 40 dp, too small for the layout, so WidgetViews
        // draws only the resize message.
        tiny.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        tiny.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 180);
        tiny.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);
        tiny.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 40);
        // Builds the widget's RemoteViews directly with those options and inflates them into a
        // throwaway FrameLayout to read the message.
        View widget = WidgetViews.create(app, id, null, AccountController.get(app).snapshot(), false, false,
                Instant.now(), tiny).apply(app, new FrameLayout(app));
        assertEquals("Збільште віджет", ((TextView) widget.findViewById(R.id.widget_message)).getText().toString());
    }

    @Test public void chartWidthFollowsWidgetWidthWithinLimits() {
        // An unknown width of -1 gives 640 pixels; otherwise the width scales and is clamped: 300
        // gives 483, while 100 rises to the floor of 320 and 2000 falls to the cap of 1600.
        assertEquals(640, WidgetViews.chartPixels(-1));
        assertEquals(483, WidgetViews.chartPixels(300));
        assertEquals(320, WidgetViews.chartPixels(100));
        assertEquals(1600, WidgetViews.chartPixels(2000));
    }

    @Test public void setupFallsBackToManualAddingAndRetriesAWaitingRequest() {
        Phone phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("add");
        phone.tap("by-queue");
        phone.type("name", "Дім");
        phone.choose("queue", "1.1");
        phone.tap("save");
        AccountController account = AccountController.get(app);
        String id = account.snapshot().trackings.get(0).id;

        // With pinning unsupported, the setup shows the manual-adding message and disables the pin
        // button without starting a request.
        shadowOf(Phone.widgets()).setRequestPinAppWidgetSupported(false);
        phone.tap("nav-profile");
        phone.tap("widget-profile");
        phone.tap("widget-pick-" + id);
        phone.tap("widget-pin");
        assertTrue(phone.texts().contains("Ваш головний екран не дозволяє додати віджет автоматично."));
        assertFalse(phone.find("widget-pin").isEnabled());
        assertEquals("", store.pendingToken());
        phone.back();

        // A request the launcher never answered still waits; a retry drops it and asks again.
        shadowOf(Phone.widgets()).setRequestPinAppWidgetSupported(true);
        // Begins a request with the app's own user and session, as an unanswered earlier pin would
        // leave, so the setup opens in its waiting state.
        store.begin(account.userId(), account.sessionId(), List.of(id));
        phone.tap("widget-profile");
        assertTrue(phone.texts().contains("Підтвердьте додавання віджета на головний екран."));
        phone.tap("widget-pick-" + id);
        phone.tap("widget-retry");
        assertTrue(phone.texts().contains("Віджет додано."));
        // With pinning supported again, the retry adds exactly one widget.
        assertEquals(1, Phone.widgetIds().length);
    }
}
