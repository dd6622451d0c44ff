/*
 * Hosts the signed-in account, account-deletion and push-notification screens, and opens the right
 * tracking when the app is launched from a notification or a home-screen widget. Each screen
 * method fills the shared `content` layout from current state: `route`, `trackingId`, `dayOffset`,
 * the deletion ticket and the pending deep-link fields. Actions change that state and call
 * `render()` or `goRoot()` to rebuild the screen. Account calls answer through callbacks, which
 * first check `isDestroyed()`. Push test and status requests run on the single `pushUi` thread and
 * post their results back through the main-thread `handler`.
 */
package ua.belvozo.client;

import android.Manifest;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.messaging.FirebaseMessaging;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    AccountController account;
    private List<Education.Feature> announcement;
    /**
     * Set while a server challenge or a Google sign-in sheet is in flight; it blocks a second
     * sign-in or verification and is cleared on every exit path of those flows.
     */
    private boolean choosingAccount;
    private LinearLayout content;
    private int dayOffset;
    /**
     * Holds the user id the deletion ticket was issued for, so the ticket is never used for a
     * different signed-in user.
     */
    private String deletionOwner;
    private String deletionTicket;
    private EducationStore education;
    private boolean educationSuppressed;
    private CancellationSignal googleRequest;
    private String pendingPushOwner;
    private String pendingPushTracking;
    private String pendingWidgetTracking;
    private LocationPicker picker;
    private boolean requestingPermission;
    private String trackingId;
    /**
     * Stays invalid until a widget intent supplies an id; `resolveWidgetTracking` reads it
     * together with the pending tracking id.
     */
    private int pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String route = "home";
    /**
     * A single thread, so push test and status requests run one at a time, off the main thread.
     */
    private final ExecutorService pushUi = Executors.newSingleThreadExecutor();
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. When permission is granted, `enablePush` turns push on and re-renders. When
     * it is denied, the screen is re-rendered to leave the waiting state, since
     * `requestingPermission` is reset either way.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                requestingPermission = false;
                if (granted) {
                    enablePush();
                    return;
                }
                message(R.string.push_permission_denied);
                render();
            });
    /**
     * Cleared whenever a push or widget deep link jumps straight to the detail screen, so Back
     * does not return through stale screens.
     */
    private final ArrayList<Bundle> backStack = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void signIn() {
        // Ignores repeated taps while a challenge or another account operation is already running.
        if (choosingAccount || account.busy()) return;
        choosingAccount = true;
        // The callback gets either the challenge JSON with `cleared` equal to 0, or a non-zero
        // string resource that is shown as the error.
        account.challenge((challenge, cleared) -> {
            if (isDestroyed()) return;
            if (cleared != 0) {
                choosingAccount = false;
                render();
                message(cleared);
                return;
            }
            // The server's nonce goes to the Google request; the returned signal is kept in
            // `googleRequest`.
            googleRequest = GoogleAccountLogin.begin(this, challenge.optString("nonce"),
                    new GoogleAccountLogin.Result() {
                        public void token(String idToken) {
                            // Cleared before the destroyed check, so the flag can never stay set
                            // after the activity is gone.
                            choosingAccount = false;
                            if (isDestroyed()) return;
                            // The ID token is traded for a session under the same `challenge_id`;
                            // a result of 0 means success and resets navigation to home.
                            account.exchange(challenge.optString("challenge_id"), idToken, result -> {
                                if (!isDestroyed()) {
                                    if (result == 0) goRoot("home"); else message(result);
                                }
                            });
                        }
                        public void error(boolean cancelled) {
                            choosingAccount = false;
                            if (!isDestroyed()) {
                                render();
                                if (!cancelled) message(R.string.account_google_error);
                            }
                        }
                    });
        });
    }

    private void deletion() {
        // Deletion takes two stages: first a fresh Google verification that yields a ticket, then
        // a confirmed delete that spends that ticket.
        heading(R.string.delete_account);
        if (!account.signedIn()) { body(content, R.string.account_required); return; }
        if (deletionOwner == null) deletionOwner = account.userId();
        // If another user signed in since the ticket was issued, the ticket is dropped and the
        // screen goes back to the verification stage for the new user.
        if (!java.util.Objects.equals(deletionOwner, account.userId())) {
            deletionTicket = null;
            deletionOwner = account.userId();
        }
        text(content, account.email(), 18, true);
        body(content, R.string.delete_intro);
        if (deletionTicket == null) {
            body(content, R.string.delete_verify_hint);
            button(content, R.string.delete_verify, "delete-verify", true, this::verifyDeletion)
                    .setEnabled(!account.busy() && !choosingAccount);
        } else {
            MaterialButton delete = button(content, R.string.delete_account, "delete-confirm",
                    true, () -> new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.delete_confirm_title)
                            .setMessage(R.string.delete_confirm_body)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete_account, (dialog, which) -> account.deleteAccount(deletionTicket, deletionOwner, result -> {
                                if (isDestroyed()) return;
                                if (result == 0) {
                                    deletionTicket = null;
                                    deletionOwner = null;
                                    GoogleAccountLogin.clear(this);
                                    goRoot("profile");
                                    message(R.string.delete_done);
                                } else {
                                    // An expired ticket is discarded so the verify button comes
                                    // back. A network error keeps the ticket and shows
                                    // `delete_retry` instead of the raw network message.
                                    if (result == R.string.delete_expired) deletionTicket = null;
                                    render();
                                    message(result == R.string.account_network_error
                                            ? R.string.delete_retry : result);
                                }
                            })).show());
            delete.setEnabled(!account.busy());
            // Tinted with the theme's error colours to set the destructive button apart from the
            // others.
            delete.setBackgroundTintList(ColorStateList.valueOf(
                    themeColor(com.google.android.material.R.attr.colorErrorContainer)));
            delete.setTextColor(themeColor(
                    com.google.android.material.R.attr.colorOnErrorContainer));
        }
        button(content, R.string.cancel, "delete-cancel", false, () -> {
            // Cancelling drops the ticket, so a later visit must verify again.
            deletionTicket = null;
            deletionOwner = null;
            goRoot("profile");
        }).setEnabled(!account.busy());
        body(content, R.string.delete_storage);
        button(content, R.string.privacy_link, "delete-privacy", false,
                () -> openSource("https://app.example/privacy"));
        button(content, R.string.delete_web, "delete-web", false,
                () -> openSource("https://app.example/account/delete"));
    }

    private void verifyDeletion() {
        // Verification requires a signed-in user and no other account operation in flight.
        if (choosingAccount || account.busy() || !account.signedIn()) return;
        choosingAccount = true;
        // Captured before any asynchronous step; later callbacks compare it with the current user
        // and ignore results that arrive after an account switch.
        String owner = account.userId();
        account.deletionChallenge((challenge, cleared) -> {
            if (isDestroyed()) return;
            if (cleared != 0) {
                choosingAccount = false;
                render();
                message(cleared);
                return;
            }
            googleRequest = GoogleAccountLogin.begin(this, challenge.optString("nonce"),
                    new GoogleAccountLogin.Result() {
                        public void token(String idToken) {
                            choosingAccount = false;
                            // The token is dropped if the user left the delete screen or changed
                            // accounts while the Google sheet was open.
                            if (isDestroyed() || !route.equals("delete-account")
                                    || !Objects.equals(owner, account.userId())) return;
                            account.deletionProof(challenge.optString("challenge_id"), idToken,
                                    owner, (result, code) -> {
                                        // The screen or the signed-in user may have changed meanwhile
                                        if (isDestroyed() || !route.equals("delete-account")
                                                || !Objects.equals(owner, account.userId())) return;
                                        if (code == 0) {
                                            // Only a successful proof (`code == 0`) stores a
                                            // ticket, bound to the captured owner.
                                            deletionTicket = result.optString("ticket");
                                            deletionOwner = owner;
                                        }
                                        render();
                                        if (code != 0) message(code);
                                    });
                        }
                        public void error(boolean cancelled) {
                            choosingAccount = false;
                            if (!isDestroyed()) {
                                render();
                                if (!cancelled) message(R.string.account_google_error);
                            }
                        }
                    });
        });
    }

    private void confirmLogout(boolean allDevices) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(allDevices ? R.string.account_logout_all : R.string.account_logout)
                .setMessage(R.string.account_logout_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.account_logout, (dialog, which) -> account.logout(allDevices, result -> {
                    if (!isDestroyed()) {
                        GoogleAccountLogin.clear(this);
                        if (result != 0) message(result);
                    }
                })).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so `getIntent()` returns this newest launch rather than the
        // one that created the activity.
        setIntent(intent);
        openPushIntent(intent);
        openWidgetIntent(intent);
        openUpdateIntent(intent);
    }

    private void openWidgetSetup() {
        // Opening widget setup completes the widget onboarding step, but only if that step is the
        // current one.
        if (education.active() && education.cursor().equals("widget"))
            education.finish(false);
        startActivity(new Intent(this, WidgetSetupActivity.class));
    }

    private void openWidgetIntent(Intent intent) {
        if (intent != null && intent.hasExtra("widget_id")) {
            // A widget launch hides onboarding and any pending announcement, so they do not cover
            // the tracking being opened.
            educationSuppressed = true;
            announcement = null;
            pendingWidgetId = intent.getIntExtra("widget_id", -1);
            pendingWidgetTracking = intent.getStringExtra("widget_tracking");
            // The extras are removed once read, so the same intent is not handled a second time.
            intent.removeExtra("widget_id");
            intent.removeExtra("widget_tracking");
            resolveWidgetTracking();
            render();
        }
    }

    /**
     * Jumps to a widget's tracking only after checking that the widget belongs to this app and
     * that its stored choice for the current user includes that tracking. Otherwise the pending id
     * is dropped.
     */
    private void resolveWidgetTracking() {
        if (pendingWidgetTracking == null) return;
        WidgetStore.Choice choice = new WidgetStore(this).get(pendingWidgetId, account.userId());
        if (choice == null || !choice.ids.contains(pendingWidgetTracking)
                || !EnergyWidgetProvider.owns(this, pendingWidgetId)) {
            pendingWidgetTracking = null;
        } else if (account.projectionReady()) {
            if (account.snapshot().trackings.stream()
                    .anyMatch(tracking -> tracking.id.equals(pendingWidgetTracking))) {
                LocalDate today = LocalDate.now(Schedule.ZONE);
                LocalDate shown = new WidgetStore(this).day(pendingWidgetId, today);
                trackingId = pendingWidgetTracking;
                backStack.clear();
                route = "detail";
                // Opens the day the widget displays: 0 when it shows today, 1 otherwise, for
                // example when the widget already shows tomorrow.
                dayOffset = shown.equals(today) ? 0 : 1;
            }
            // Once the projection is ready, the pending id is cleared whether or not the tracking
            // still exists.
            pendingWidgetTracking = null;
        }
    }

    private void openPushIntent(Intent intent) {
        // The notification must carry `push_owner`, and it must equal the current session id;
        // notifications meant for an earlier session are ignored.
        if (intent == null || !java.util.Objects.equals(account.sessionId(),
                intent.getStringExtra("push_owner"))
                || !intent.hasExtra("push_owner")) return;
        educationSuppressed = true;
        announcement = null;
        pendingPushTracking = intent.getStringExtra("push_tracking");
        pendingPushOwner = account.sessionId();
        intent.removeExtra("push_owner");
        goRoot("home");
        resolvePushTracking();
        render();
    }

    /**
     * Drops the pending tracking if the session changed since the notification arrived. Otherwise
     * it opens the detail screen once the tracking appears in the account snapshot, and until then
     * the id stays pending.
     */
    private void resolvePushTracking() {
        if (!java.util.Objects.equals(pendingPushOwner, account.sessionId())) {
            pendingPushTracking = null;
            pendingPushOwner = null;
        }
        if (pendingPushTracking != null
                && account.snapshot().trackings.stream()
                .anyMatch(tracking -> tracking.id.equals(pendingPushTracking))) {
            trackingId = pendingPushTracking;
            pendingPushTracking = null;
            backStack.clear();
            route = "detail";
        }
    }

    private void enablePush() {
        if (!account.signedIn()) return;
        // Locks on `account`, as the push status writes also do, so enabling and binding to the
        // session happen together.
        synchronized (account) {
            PushSettings scoped = new PushSettings(this);
            scoped.enable(account.sessionId(), true);
            scoped.bind(account.sessionId(), account.userId());
        }
        PushWork.schedule(this);
        // Besides the schedule set above, one job is queued at once so the new setting takes
        // effect without waiting.
        PushWork.enqueue(this, "", false);
        render();
    }

    private void notifications() {
        heading(R.string.push_settings);
        if (!account.signedIn()) { body(content, R.string.account_required); return; }
        PushSettings scoped = new PushSettings(this);
        // The session at render time; background results are saved only if this session is still
        // current when they return.
        String owner = account.sessionId();
        body(content, R.string.push_intro);
        boolean enabled = scoped.enabled(owner);
        body(content, PushNotifications.allowed(this)
                ? R.string.push_permission_allowed : R.string.push_permission_denied);
        button(content, enabled ? R.string.push_disable : R.string.push_enable, "push-toggle",
                true, () -> {
                    if (enabled) {
                        synchronized (account) { PushWork.disable(this, owner); }
                        render();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Set and rendered before the system dialog appears; the launcher callback
                        // resets it.
                        requestingPermission = true;
                        render();
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else enablePush();
                }).setEnabled(true);
        button(content, R.string.push_system_settings, "push-system", false, () ->
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        if (enabled) {
            MaterialSwitch quiet = new MaterialSwitch(this);
            quiet.setText(R.string.push_quiet);
            quiet.setChecked(scoped.quietEnabled());
            quiet.setTag("push-quiet");
            content.addView(quiet);
            quiet.setOnCheckedChangeListener((view, checked) -> {
                scoped.quiet(checked, scoped.quietStart(), scoped.quietEnd());
                PushWork.enqueue(this, "", false);
            });
            timeButton(scoped, true);
            timeButton(scoped, false);
            // If the stored lead is not among these values, `indexOf` returns -1 and `Math.max`
            // selects the first entry, "5".
            List<?> leads = Arrays.asList("5", "10", "15", "30", "60");
            choice(content, "push-lead", R.string.push_lead, leads,
                    Math.max(0, leads.indexOf(String.valueOf(scoped.lead())))).onSelected = index -> {
                scoped.lead(Integer.parseInt((String) leads.get(index)));
                PushWork.enqueue(this, "", false);
            };
            for (PrototypeStore.Tracking tracking : account.snapshot().trackings) {
                MaterialSwitch tracked = new MaterialSwitch(this);
                tracked.setText(getString(R.string.push_tracking_label, tracking.name,
                        tracking.sourceLabel(this)));
                tracked.setChecked(tracking.notificationsEnabled);
                tracked.setEnabled(!account.busy());
                content.addView(tracked);
                // Each switch sends its change for that tracking through the account, and any
                // non-zero result is shown as a message.
                tracked.setOnCheckedChangeListener((view, checked) ->
                        account.notifications(tracking, checked, cleared -> {
                            if (cleared != 0) message(cleared);
                        }));
            }
            button(content, R.string.push_test, "push-test", true, () -> pushUi.execute(() -> {
                try {
                    // Fetches the current Firebase messaging token, waiting at most 25 seconds,
                    // and registers it for the captured session before asking the server for a
                    // test push.
                    String fresh = Tasks.await(FirebaseMessaging.getInstance().getToken(),
                            25, TimeUnit.SECONDS);
                    PushWorker.register(account, owner, scoped, fresh);
                    // Sends the POST with an empty JSON body and a new random UUID string, then
                    // waits up to 60 seconds for the response.
                    JSONObject result = (JSONObject) account.backgroundRequest(owner, "POST",
                                    "/v1/push/test", new JSONObject(), UUID.randomUUID().toString())
                            .get(60, TimeUnit.SECONDS);
                    synchronized (account) {
                        if (owner.equals(account.sessionId())) scoped.status(result.toString());
                    }
                    handler.post(() -> {
                        if (!isDestroyed()) {
                            message(R.string.push_test_queued);
                            render();
                        }
                    });
                } catch (Exception failure) {
                    handler.post(() -> message(R.string.push_retry));
                }
            }));
        }
        text(content, pushStatus(scoped.status()), 14, false);
        // Fetches the server's push status on the background thread and re-renders so `pushStatus`
        // shows the new value.
        button(content, R.string.push_refresh_status, "push-status", false, () -> pushUi.execute(() -> {
            try {
                JSONObject result = (JSONObject) account.backgroundRequest(owner, "GET", "/v1/push/status", null, null)
                        .get(60, TimeUnit.SECONDS);
                synchronized (account) {
                    if (owner.equals(account.sessionId())) scoped.status(result.toString());
                }
                handler.post(() -> { if (!isDestroyed()) render(); });
            } catch (Exception failure) {
                handler.post(() -> message(R.string.push_retry));
            }
        }));
        body(content, R.string.push_help);
    }

    /**
     * Turns stored status JSON into display text. The transport line comes first; then the test
     * stage, checked from most advanced to least: published, received, sent, otherwise queued. For
     * example,
     * `{"transport":"ready","last_test":{"sent_at":"x","received_at":null,"published_at":null}}`
     * gives the ready text plus the sent text.
     */
    private String pushStatus(String raw) {
        try {
            JSONObject value = new JSONObject(raw);
            JSONObject test = value.optJSONObject("last_test");
            String status = getString(value.optString("transport").equals("ready")
                    ? R.string.push_server_ready : R.string.push_server_waiting);
            if (test == null) return status;
            status += "\n" + getString(!test.isNull("published_at")
                    ? R.string.push_test_published : !test.isNull("received_at")
                    ? R.string.push_test_received : !test.isNull("sent_at")
                    ? R.string.push_test_sent : R.string.push_test_queued)
                    + (test.optString("received_via").equals("poll")
                    ? getString(R.string.push_via_poll) : "");
            return status;
        } catch (Exception failure) {
            // When the value is not JSON, an empty string shows the no-test text and anything else
            // is shown as stored.
            return raw.isEmpty() ? getString(R.string.push_no_test) : raw;
        }
    }

    // Times are stored as minutes since midnight
    private void timeButton(PushSettings scoped, boolean start) {
        // For example, 1350 opens the picker at 22:30, since 1350 / 60 = 22 and 1350 % 60 = 30.
        int minute = start ? scoped.quietStart() : scoped.quietEnd();
        button(content, start ? R.string.push_quiet_start : R.string.push_quiet_end,
                start ? "quiet-start" : "quiet-end", false, () -> new TimePickerDialog(this,
                (picker, hour, chosen) -> {
                    // Picking 07:15 stores 435; only the edited bound changes, and the other bound
                    // and the on/off switch are kept.
                    int value = hour * 60 + chosen;
                    scoped.quiet(scoped.quietEnabled(),
                            start ? value : scoped.quietStart(), start ? scoped.quietEnd() : value);
                    PushWork.enqueue(this, "", false);
                    render();
                }, minute / 60, minute % 60, true).show()).setText(getString(R.string.push_time_label,
                getString(start ? R.string.push_quiet_start : R.string.push_quiet_end),
                minute / 60, minute % 60));
    }
}
