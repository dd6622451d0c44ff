package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

/** The rules push delivery rests on: quiet hours, the gates and deduplication of alerts. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    private static final ZoneId KYIV = ZoneId.of("Europe/Kyiv");
    private final Context context = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before public void setUp() throws Exception {
        stubs.Servers.start();
        stubs.account.AccountServer.reset();
        phone = new Phone();
    }

    private AccountController signIn() {
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        AccountController account = AccountController.get(context);
        assertTrue(account.signedIn());
        return account;
    }

    private static Instant kyiv(int hour, int minute) {
        return LocalDate.of(2025, 1, 15).atTime(hour, minute).atZone(KYIV).toInstant();
    }

    @Test public void quietHoursAreKyivMinutesAndMayWrapMidnight() {
        assertFalse(PushSettings.isQuiet(false, 1320, 480, kyiv(23, 0)));
        assertTrue(PushSettings.isQuiet(true, 1320, 480, kyiv(23, 30)));
        assertTrue(PushSettings.isQuiet(true, 1320, 480, kyiv(7, 59)));
        assertFalse(PushSettings.isQuiet(true, 1320, 480, kyiv(8, 0)));
        assertFalse(PushSettings.isQuiet(true, 1320, 480, kyiv(21, 59)));
        assertTrue(PushSettings.isQuiet(true, 780, 840, kyiv(13, 30)));
        assertFalse(PushSettings.isQuiet(true, 780, 840, kyiv(14, 0)));
        // Equal bounds make the whole day quiet.
        assertTrue(PushSettings.isQuiet(true, 600, 600, kyiv(3, 0)));
    }

    @Test public void alertPassesEveryGateAndIsShownOnce() throws Exception {
        AccountController account = signIn();
        String session = account.sessionId();
        PushSettings settings = new PushSettings(context);
        long later = System.currentTimeMillis() / 1000 + 3600;
        JSONObject changed = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "changed")
                .put("name", "Дім").put("queue", "1.1").put("date", "2025-01-15").put("expires_at", later);
        // Push off for the session.
        assertEquals("expired", PushNotifications.show(context, account, session, changed));
        settings.enable(session, true);
        JSONObject noExpiry = new JSONObject(changed.toString()).put("id", UUID.randomUUID().toString());
        noExpiry.remove("expires_at");
        assertEquals("expired", PushNotifications.show(context, account, session, noExpiry));
        // No notification permission.
        assertEquals("blocked", PushNotifications.show(context, account, session, changed));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Quiet hours hold alerts back, but not a test alert.
        ZonedDateTime now = ZonedDateTime.now(KYIV);
        int minute = now.getHour() * 60 + now.getMinute();
        settings.quiet(true, minute, (minute + 2) % 1440);
        assertEquals("quiet", PushNotifications.show(context, account, session, changed));
        JSONObject test = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "test")
                .put("expires_at", later);
        assertEquals("published", PushNotifications.show(context, account, session, test));
        settings.quiet(false, settings.quietStart(), settings.quietEnd());
        assertEquals("published", PushNotifications.show(context, account, session, changed));
        // A repeated delivery reports the recorded outcome without posting again.
        assertEquals("published", PushNotifications.show(context, account, session, changed));
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (android.service.notification.StatusBarNotification posted
                : context.getSystemService(NotificationManager.class).getActiveNotifications())
            titles.add(posted.getNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
        titles.sort(null);
        assertEquals(java.util.Arrays.asList("Графік змінився", "Тестове сповіщення"), titles);
    }
}
