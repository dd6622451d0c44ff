/*
 * Tests the rules under push delivery directly, without the profile screens. It checks which FCM
 * messages queue a push job, polling when the server has no FCM sender, the quiet-hours arithmetic
 * of PushSettings.isQuiet, and the gates PushNotifications.show and UpdateNotice.show apply before
 * posting. It reuses PushJobsTest's await, synced, titles and receipts. signIn launches the app
 * and returns the signed-in AccountController.
 */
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
import org.junit.After;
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

    /** No push job of this test's process runs on into the next test (with this one's state). */
    @After public void tearDown() {
        // Keeps a push job from this test running on after the next test's reset.
        PushJobsTest.await(phone, PushJobsTest::synced, "the push jobs to finish");
    }

    private AccountController signIn() {
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        AccountController account = AccountController.get(context);
        assertTrue(account.signedIn());
        return account;
    }

    private static Instant kyiv(int hour, int minute) {
        // Uses a fixed date so isQuiet results do not vary with the day the test runs.
        return LocalDate.of(2025, 1, 15).atTime(hour, minute).atZone(KYIV).toInstant();
    }

    @Test public void messageWithoutValidEventIdQueuesNothing() throws Exception {
        AccountController account = signIn();
        new PushSettings(context).enable(account.sessionId(), true);
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(context);
        int before = work.getWorkInfosByTag(PushWork.TAG).get().size();
        // Each pair is version and event_id: an invalid UUID, version "2" with a valid UUID, and a
        // missing event_id (null) are all refused.
        String[][] messages = {{"1", "not-a-uuid"}, {"2", UUID.randomUUID().toString()}, {"1", null}};
        for (String[] message : messages) {
            java.util.Map<String, String> data = new java.util.HashMap<>();
            data.put("version", message[0]);
            if (message[1] != null) data.put("event_id", message[1]);
            stubs.Fcm.deliver(context, data, true);
        }
        // An unchanged count under the tag shows none of the three messages queued work.
        assertEquals(before, work.getWorkInfosByTag(PushWork.TAG).get().size());
        // A well-formed one is queued under its event id.
        String id = UUID.randomUUID().toString();
        stubs.Fcm.deliver(context, java.util.Map.of("version", "1", "event_id", id), true);
        // A well-formed message is queued as unique work named PushWork.TAG + ":" + event id.
        assertEquals(1, work.getWorkInfosForUniqueWork(PushWork.TAG + ":" + id).get().size());
    }

    @Test public void withoutFcmEventsArePolled() throws Exception {
        java.util.function.BiConsumer<String, java.util.Map<String, String>> fcm = stubs.account.AccountServer.fcm;
        // With no FCM sender the server cannot push, so events reach the phone only by polling.
        // The old sender is restored in finally.
        stubs.account.AccountServer.fcm = null;
        try {
            PushJobsTest.alertsOn(phone);
            phone.tap("push-test");
            assertTrue(phone.texts().contains("Тестове сповіщення чекає на надсилання."));
            // The next run of the push job polls the event.
            PushWork.enqueue(context, "", false);
            PushJobsTest.await(phone, () -> PushJobsTest.titles(context).contains("Тестове сповіщення"), "the polled test alert");
            phone.tap("push-status");
            // The status names the periodic check as the delivery route.
            assertTrue(phone.texts().contains("Тестове сповіщення показано. (через періодичну перевірку)"));
            // Both receipts are marked "poll" rather than "fcm".
            assertEquals(java.util.List.of("received/poll", "published/poll"), PushJobsTest.receipts("test"));
        } finally {
            stubs.account.AccountServer.fcm = fcm;
        }
    }

    @Test public void quietHoursAreKyivMinutesAndMayWrapMidnight() {
        // 1320 is 22:00 and 480 is 08:00. With quiet hours off, 23:00 is never quiet.
        assertFalse(PushSettings.isQuiet(false, 1320, 480, kyiv(23, 0)));
        assertTrue(PushSettings.isQuiet(true, 1320, 480, kyiv(23, 30)));
        // The window wraps midnight, so both 23:30 and 07:59 fall inside it.
        assertTrue(PushSettings.isQuiet(true, 1320, 480, kyiv(7, 59)));
        // The end bound is exclusive: 08:00 is already outside.
        assertFalse(PushSettings.isQuiet(true, 1320, 480, kyiv(8, 0)));
        assertFalse(PushSettings.isQuiet(true, 1320, 480, kyiv(21, 59)));
        // 780–840 is 13:00–14:00, a window that does not wrap.
        assertTrue(PushSettings.isQuiet(true, 780, 840, kyiv(13, 30)));
        assertFalse(PushSettings.isQuiet(true, 780, 840, kyiv(14, 0)));
        // Equal bounds make the whole day quiet.
        assertTrue(PushSettings.isQuiet(true, 600, 600, kyiv(3, 0)));
    }

    @Test public void alertPassesEveryGateAndIsShownOnce() throws Exception {
        AccountController account = signIn();
        String session = account.sessionId();
        PushSettings settings = new PushSettings(context);
        // Epoch seconds one hour ahead, used as expires_at so the alert is still live.
        long later = System.currentTimeMillis() / 1000 + 3600;
        JSONObject changed = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "changed")
                .put("name", "Дім").put("queue", "1.1").put("date", "2025-01-15").put("expires_at", later);
        // Push off for the session.
        assertEquals("expired", PushNotifications.show(context, account, session, changed));
        settings.enable(session, true);
        JSONObject noExpiry = new JSONObject(changed.toString()).put("id", UUID.randomUUID().toString());
        noExpiry.remove("expires_at");
        // An event without expires_at is also reported as "expired".
        assertEquals("expired", PushNotifications.show(context, account, session, noExpiry));
        // No notification permission.
        assertEquals("blocked", PushNotifications.show(context, account, session, changed));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Quiet hours hold alerts back, but not a test alert.
        ZonedDateTime now = ZonedDateTime.now(KYIV);
        int minute = now.getHour() * 60 + now.getMinute();
        // The window runs from the current Kyiv minute to two minutes later, so now falls inside.
        // The % 1440 wraps it past midnight, e.g. 1439 becomes 1.
        settings.quiet(true, minute, (minute + 2) % 1440);
        assertEquals("quiet", PushNotifications.show(context, account, session, changed));
        JSONObject test = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "test")
                .put("expires_at", later);
        // A test alert passes quiet hours.
        assertEquals("published", PushNotifications.show(context, account, session, test));
        // Turns quiet hours off while keeping the stored bounds.
        settings.quiet(false, settings.quietStart(), settings.quietEnd());
        assertEquals("published", PushNotifications.show(context, account, session, changed));
        // A repeated delivery reports the recorded outcome without posting again.
        assertEquals("published", PushNotifications.show(context, account, session, changed));
        // The update notice is held back in quiet hours too, without a final receipt.
        settings.quiet(true, minute, (minute + 2) % 1440);
        JSONObject update = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "app_update")
                .put("version_code", 80).put("expires_at", later);
        // A held-back update notice returns null, so no final receipt is given.
        assertEquals(null, UpdateNotice.show(context, account, session, update));
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (android.service.notification.StatusBarNotification posted
                : context.getSystemService(NotificationManager.class).getActiveNotifications())
            titles.add(posted.getNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
        // Sorted so the comparison does not depend on the order the manager lists notifications.
        titles.sort(null);
        // Only the test alert and one "changed" alert are posted: the quiet-held attempt, the
        // repeat and the update notice added none.
        assertEquals(java.util.Arrays.asList("Графік змінився", "Тестове сповіщення"), titles);
    }
}
