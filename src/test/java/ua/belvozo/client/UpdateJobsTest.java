/*
 * Tests the app update cycle. AppUpdate checks the account server and decides when to check and
 * when to show the card. AppInstall downloads the file, verifies it and installs it through a
 * PackageInstaller session, and UpdateInstallReceiver turns the installer's statuses back into
 * AppInstall's state. The UI tests launch MainActivity through the stub Phone, which records
 * intents sent outside the app in phone.outside. The other tests call AppUpdate, AppInstall and
 * the receiver directly. The install state is held by AppInstall and read through its static
 * state().
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;
import stubs.account.AccountServer;

/** The update jobs: the update check shows the card; the download installs through PackageInstaller. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The application context gives the tests the update preferences and the Robolectric package
     * manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before public void setUp() throws Exception {
        stubs.Servers.start();
        phone = new Phone();
    }

    /**
     * Launches the app as from the launcher. The update card checked below appears after this
     * start alone.
     */
    private void start() {
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The download button's label follows the install state, for example Оновити when idle and
     * Встановлення… while installing.
     */
    private String button() {
        return String.valueOf(((android.widget.TextView) phone.find("update-download-profile")).getText());
    }

    @Test public void startChecksForUpdateAndShowsCard() {
        start();
        assertTrue(phone.find("app-update-profile").isShown());
        assertTrue(phone.texts().contains("Доступна версія 0.68.0"));
        assertEquals("Оновити", button());
    }

    @Test public void downloadAsksPermissionThenInstallsThroughSession() {
        start();
        phone.tap("update-download-profile");
        // Without permission to install, the first tap sends the user to the unknown-sources
        // settings. The install continues once that permission is granted.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, phone.outside.remove(0).getAction());
        phone.grant("install");
        // Downloaded, checked and committed: the system asks the user to confirm.
        assertEquals("Встановлення…", button());
        assertFalse(phone.find("update-download-profile").isEnabled());
        // Once the session is committed, the system's confirmation intent is sent. The button
        // stays disabled until the installer reports a result.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", phone.outside.remove(0).getAction());
        phone.installer(true);
        assertEquals(AppInstall.IDLE, AppInstall.state());
        assertEquals("Оновити", button());
        assertFalse(phone.texts().contains("Не вдалося встановити"));
    }

    @Test public void wrongChecksumFailsWithReasonAndOffersBrowser() {
        // The cached release names a SHA-256 the served file does not have.
        context.getSharedPreferences("app-update", Context.MODE_PRIVATE).edit()
                .putString("version", "0.68.0").putInt("code", 80)
                .putString("apk", "/downloads/belvozo-0.68.0.apk").putString("sha256", "0".repeat(64))
                .putLong("checked_at", System.currentTimeMillis())
                .putLong("attempt_at", System.currentTimeMillis()).commit();
        // Permission to install is granted in advance, so the tap goes straight to the download.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        phone.tap("update-download-profile");
        // The failure is recorded as download_sha256, no installer session is left open, and the
        // state returns to IDLE with the button ready again.
        assertEquals("IOException:download_sha256", AppInstall.failed);
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        String screen = phone.texts();
        assertTrue(screen, screen.contains("Не вдалося встановити оновлення.")
                && screen.contains("Завантажити в браузері"));
        assertEquals(AppInstall.IDLE, AppInstall.state());
        assertEquals("Оновити", button());
    }

    @Test public void installerStatusesEndTheCycle() {
        UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        Intent confirm = new Intent("confirm");
        // A pending-user-action status stores the confirmation intent. takeConfirmation hands it
        // out once and then returns null.
        receiver.onReceive(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirm", AppInstall.takeConfirmation().getAction());
        assertNull(AppInstall.takeConfirmation());
        // A user abort ends quietly; a missing status counts as a failure.
        receiver.onReceive(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(AppInstall.IDLE, AppInstall.state());
        receiver.onReceive(context, new Intent());
        assertEquals(AppInstall.FAILED, AppInstall.state());
        AppInstall.acknowledge();
        assertEquals(AppInstall.IDLE, AppInstall.state());
    }

    @Test public void releaseDescriptorIsValidatedStrictly() throws Exception {
        String pkg = "ua.belvozo.client";
        // A valid descriptor, with a lowercase 64-character hash and an apk name that contains the
        // version.
        JSONObject good = new JSONObject().put("package", pkg).put("version_code", 80).put("version", "0.68.0")
                .put("apk", "/downloads/belvozo-0.68.0.apk").put("sha256", "a".repeat(64));
        assertNotNull(AppUpdate.parse(good, pkg));
        // Each pair changes a single field of the valid descriptor: a wrong package, a version
        // code given as a string, as a fraction or as zero, a two-part version, an apk name for
        // another version, or an uppercase hash.
        Object[][] bad = {{"package", "other.app"}, {"version_code", "80"}, {"version_code", 80.5},
                {"version_code", 0}, {"version", "0.68"}, {"apk", "/downloads/belvozo-0.69.0.apk"},
                {"sha256", "A".repeat(64)}};
        for (Object[] change : bad)
            assertNull(change[0] + "=" + change[1], AppUpdate.parse(new JSONObject(good.toString()).put((String) change[0], change[1]), pkg));
        // Only the account server's origin is accepted. A plain-http origin and an empty string
        // are refused.
        assertTrue(AppUpdate.allowed(AccountServer.ORIGIN));
        assertFalse(AppUpdate.allowed("http://power-account.example"));
        assertFalse(AppUpdate.allowed(""));
    }

    @Test public void checksAreSpacedAndSnoozeHidesTheCardForThreeDays() {
        AppUpdate update = new AppUpdate(context);
        // A fixed time in milliseconds. All the intervals are checked against it at one
        // millisecond before and exactly at their limit.
        long now = 1_000_000_000_000L;
        assertTrue(update.due(now));
        assertEquals(AppUpdate.AVAILABLE, update.read(AccountServer.ORIGIN, now));
        // A read at now makes the next check due only after INTERVAL. The snooze hides the card
        // only until SNOOZE has passed.
        assertFalse(update.due(now + AppUpdate.INTERVAL - 1));
        assertTrue(update.due(now + AppUpdate.INTERVAL));
        assertTrue(update.banner(now));
        update.snooze(now);
        assertFalse(update.banner(now + AppUpdate.SNOOZE - 1));
        assertTrue(update.banner(now + AppUpdate.SNOOZE));
        // Once the offered version is installed, the check reports the latest and drops the cache.
        AppUpdate installed = new AppUpdate(context, 80);
        assertEquals(AppUpdate.LATEST, installed.read(AccountServer.ORIGIN, now));
        assertNull(update.available());
    }
}
