/*
 * Checks the alert flows end to end against the account server: turning alerts on, tuning quiet
 * hours and lead time, the per-object switch, the test alert and unregistering. It also checks
 * that a schedule change raises an alert opening the object, and that the update notification
 * leads to the update card. Its static helpers alertsOn, synced, titles, await and receipts are
 * shared with PushRulesTest. Push runs go through WorkManager under PushWork.TAG; await polls a
 * condition while settling the phone, and tearDown waits until every one-off push run has
 * finished.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;
import stubs.account.AccountServer;

/**
 * The alert jobs: alerts turned on and tuned, an alert delivered through FCM and opened, and
 * the update notification leading to the update card.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before public void setUp() throws Exception {
        stubs.Servers.start();
        AccountServer.reset();
        phone = new Phone();
    }

    /** No push job of this test's process runs on into the next test (with this one's state). */
    @After public void tearDown() {
        // Waiting here keeps a job of this test from writing state after the next test's reset.
        await(phone, PushJobsTest::synced, "the push jobs to finish");
    }

    /** Signs in, adds "Дім" on queue 1.1 and turns alerts on from the profile; the object's id. */
    static String alertsOn(Phone phone) {
        // Adding the object before enabling alerts gives trackings exactly one entry, which the
        // return value reads.
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("add");
        phone.tap("by-queue");
        phone.type("name", "Дім");
        phone.choose("queue", "1.1");
        phone.tap("save");
        phone.tap("nav-profile");
        phone.tap("push-settings");
        phone.tap("push-toggle");
        // The toggle asks for notification permission, granted here through the phone.
        phone.grant("notifications");
        // Waits for the registration job, so the device exists on the server when callers start
        // checking.
        await(phone, PushJobsTest::synced, "the push jobs to finish");
        return AccountController.get(RuntimeEnvironment.getApplication()).snapshot().trackings.get(0).id;
    }

    /** Whether every queued run of the push job has finished. */
    static boolean synced() {
        try {
            for (androidx.work.WorkInfo info : androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag(PushWork.TAG).get())
                if (info.getPeriodicityInfo() == null && !info.getState().isFinished()) return false;
            return true;
        } catch (Exception e) {
            // Checked exceptions from the future are rethrown unchecked so this can serve as a
            // BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    static List<String> titles(Context context) {
        List<String> titles = new ArrayList<>();
        // Collects titles of notifications currently posted, in the order the manager returns
        // them.
        for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications())
            titles.add(posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    static void await(Phone phone, BooleanSupplier done, String what) {
        // The deadline is 30 s of wall-clock time. Each loop settles the phone so queued work and
        // the looper advance, and a timeout reports the screen text.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Waited for " + what + ":\n" + phone.texts());
            phone.settle();
        }
    }

    /** The stand-in's receipts ("status/via") for the first event of kind, or null if none was made. */
    static List<String> receipts(String kind) throws Exception {
        JSONArray events = AccountServer.push().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject entry = events.getJSONObject(i);
            // Entries with a different kind are skipped; only the first match is used.
            if (!entry.getJSONObject("event").optString("kind").equals(kind)) continue;
            List<String> out = new ArrayList<>();
            JSONArray receipts = entry.getJSONArray("receipts");
            for (int j = 0; j < receipts.length(); j++)
                out.add(receipts.getJSONObject(j).optString("status") + "/" + receipts.getJSONObject(j).optString("via"));
            return out;
        }
        return null;
    }

    private JSONObject device() throws Exception {
        JSONArray devices = AccountServer.push().getJSONArray("devices");
        // Only the first device is read; null means the server holds no registration.
        return devices.length() == 0 ? null : devices.getJSONObject(0);
    }

    @Test public void alertsTurnOnTuneTestAndTurnOff() throws Exception {
        String id = alertsOn(phone);
        String screen = phone.texts();
        // The screen is the assertion message, so a failure shows what the profile displayed.
        assertTrue(screen, screen.contains("Дозвіл на сповіщення надано.") && screen.contains("Вимкнути сповіщення"));
        assertFalse(device().getString("token").isEmpty());
        phone.tap("push-quiet");
        phone.choose("push-lead", "30");
        // Settings reach the server asynchronously, so the device record is polled until both
        // values match.
        await(phone, () -> { try { JSONObject d = device(); return d.optBoolean("quiet_enabled") && d.optInt("lead_minutes") == 30; }
            catch (Exception e) { throw new AssertionError(e); } }, "the new settings to reach the server");
        // Quiet hours are kept as minutes after midnight: 1320 = 22 × 60, the start left in place
        // when only the switch was tapped.
        assertEquals(1320, device().getInt("quiet_start"));
        // The object's own switch turns its alerts off on the server.
        phone.tap("push-" + id);
        // The switch's effect is read back from the account snapshot, which reflects the server.
        await(phone, () -> !AccountController.get(context).snapshot().trackings.get(0).notificationsEnabled, "the object's switch");
        phone.tap("push-test");
        await(phone, () -> titles(context).contains("Тестове сповіщення"), "the test alert");
        phone.tap("push-status");
        screen = phone.texts();
        assertTrue(screen, screen.contains("Сервер готовий надсилати сповіщення.\nТестове сповіщення показано.\n"));
        // The server records the test event as received and then published, both through FCM.
        assertEquals(List.of("received/fcm", "published/fcm"), receipts("test"));
        // Turning alerts off unregisters the device.
        phone.tap("push-toggle");
        // Unregistering removes the device record entirely, so device() returns null.
        await(phone, () -> { try { return device() == null; } catch (Exception e) { throw new AssertionError(e); } },
                "the device to be unregistered");
        assertTrue(phone.texts().contains("Увімкнути сповіщення"));
    }

    @Test public void scheduleChangeAlertOpensTheObject() throws Exception {
        alertsOn(phone);
        // Publishing new outages for today's 1.1 makes the server raise a "changed" event.
        AccountServer.publish("rivneoblenergo", "1.1", LocalDate.now(ZoneId.of("Europe/Kyiv")), "00:15-00:45", "13:15-13:45");
        await(phone, () -> titles(context).contains("Графік змінився"), "the alert");
        assertEquals(List.of("received/fcm", "published/fcm"), receipts("changed"));
        phone.tapNotification("Графік змінився");
        String screen = phone.texts();
        // Opening the alert lands on the object's detail page: it starts with the name and has the
        // delete button.
        assertTrue(screen, screen.startsWith("Дім\n") && screen.contains("Рівнеобленерго · Черга 1.1")
                && screen.contains("00:15–00:45 · 30 хв · Відключення") && screen.contains("[delete]"));
        // Opening the alert removes its notification.
        assertFalse(titles(context).contains("Графік змінився"));
    }

    @Test public void updateNotificationLeadsToTheUpdateCard() throws Exception {
        alertsOn(phone);
        // Registering an older app version makes the server announce the release.
        await(phone, () -> titles(context).contains("Доступна версія 0.68.0"), "the update notification");
        // Made while the registering job runs, the event is usually polled by that job before its
        // FCM message is handled.
        assertTrue(receipts("app_update").toString(), receipts("app_update").stream().anyMatch(r -> r.startsWith("published/")));
        phone.back();
        phone.tap("nav-home");
        // Dismissing the card on the home tab does not stop the notification from opening it
        // again.
        phone.tap("update-later");
        assertFalse(phone.texts().contains("Доступна версія 0.68.0"));
        phone.tapNotification("Доступна версія 0.68.0");
        assertTrue(phone.find("app-update").isShown());
        // Arriving from the notification shows the update card with its download button enabled.
        assertTrue(phone.find("update-download").isEnabled());
        assertFalse(titles(context).contains("Доступна версія 0.68.0"));
    }
}
