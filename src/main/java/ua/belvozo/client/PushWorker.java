/*
 * Runs every push job. It either unregisters the device, or, for an opted-in session, refreshes
 * the FCM registration, polls pending events, delivers each one with receipts, stores the server
 * status and syncs. A session with push off but an active widget only syncs. Each request waits at
 * most 60 s, and failures retry until the attempt limit, except unregistration, which retries
 * without a limit.
 */
package ua.belvozo.client;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushWorker extends Worker {
    public PushWorker(
            Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AccountController account = AccountController.get(context);
        PushSettings settings = new PushSettings(context);
        String session = account.sessionId();
        // Both values are null for the periodic job, which then runs for whichever session is
        // current.
        String requestedOwner = getInputData().getString("owner");
        String triggeredEvent = getInputData().getString("event");
        if (getInputData().getBoolean("unregister", false)) {
            // The DELETE is sent only if the session that asked for it is still current and has
            // not opted in again since; otherwise the job ends quietly.
            if (session == null || !session.equals(requestedOwner) || settings.enabled(session))
                return Result.success();
            try {
                account.backgroundRequest(session, "DELETE", "/v1/push/device",
                        null, null).get(60, TimeUnit.SECONDS);
                return Result.success();
            } catch (Exception retry) {
                return Result.retry();
            }
        }
        // A session change since the job was queued makes it obsolete, so it succeeds without
        // doing anything.
        if (session == null || requestedOwner != null && !session.equals(requestedOwner)) {
            return Result.success();
        }
        if (!settings.enabled(session)) {
            if (!EnergyWidgetProvider.active(context, account.userId())) return Result.success();
            try {
                account.backgroundSync(session).get(60, TimeUnit.SECONDS);
                return Result.success();
            } catch (Exception retry) {
                // getRunAttemptCount starts at 0, so this retries on the first five runs and fails
                // on the sixth.
                return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
            }
        }
        boolean registered = false;
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Turns auto-init back on, since stop turns it off.
            messaging.setAutoInitEnabled(true);
            // Any failure or a wait longer than 25 s leaves registered false.
            String token = Tasks.await(messaging.getToken(), 25, TimeUnit.SECONDS);
            register(account, session, settings, token);
            registered = true;
        } catch (Exception firebase) {
            // Without a registered token, events are still polled below.
        }
        try {
            JSONObject events = account.backgroundRequest(
                    session, "GET", "/v1/push/events", null, null).get(60, TimeUnit.SECONDS);
            deliver(context, account, session, events, triggeredEvent);
            JSONObject status = account.backgroundRequest(session, "GET", "/v1/push/status",
                    null, null).get(60, TimeUnit.SECONDS);
            // The status is written only if the session is still current, under the same lock that
            // show uses, so a session that changed during the requests gets no stale status.
            synchronized (account) {
                if (session.equals(account.sessionId())) {
                    // Without a registered token the stored status is the retry message, even when
                    // polling succeeded.
                    settings.status(registered ? status.toString()
                            : context.getString(R.string.push_retry));
                }
            }
            account.backgroundSync(session).get(60, TimeUnit.SECONDS);
            // Events were delivered, but the job still retries so that registration is attempted
            // again.
            if (!registered) {
                return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
            }
            return Result.success();
        } catch (Exception retained) {
            synchronized (account) {
                if (session.equals(account.sessionId())) {
                    settings.status(context.getString(R.string.push_retry));
                }
            }
            return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
        }
    }

    /**
     * Sends the token, the capability flags and the current quiet-hours and lead settings, so
     * changes to these reach the server on the next run; it throws if the request fails or takes
     * longer than 60 s.
     */
    static void register(AccountController account, String sessionId,
            PushSettings settings, String token) throws Exception {
        account.backgroundRequest(sessionId, "PUT", "/v1/push/device", new JSONObject()
                .put("token", token)
                .put("app_package", "ua.belvozo.client")
                .put("supports_address", true)
                .put("supports_regions", true)
                .put("supports_planned", true)
                .put("supports_events", true)
                .put("supports_address_outages", true)
                .put("supports_site_schedule", true)
                .put("enabled", true)
                .put("quiet_enabled", settings.quietEnabled())
                .put("quiet_start", settings.quietStart())
                .put("quiet_end", settings.quietEnd())
                .put("lead_minutes", settings.lead())
                .put("supports_app_update", true)
                .put("app_version_code", BuildConfig.VERSION_CODE), null)
                .get(60, TimeUnit.SECONDS);
    }

    /**
     * For each event a "received" receipt is posted first, then the event is shown and its status
     * posted as a second receipt. Any exception ends the loop and reaches doWork.
     */
    static void deliver(Context context, AccountController account,
            String sessionId, JSONObject response, String triggeredEvent) throws Exception {
        JSONArray items = response.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject event = items.getJSONObject(i);
            String id = event.getString("id");
            // "fcm" marks only the event whose message triggered this job; every other event
            // counts as polled.
            String via = id.equals(triggeredEvent) ? "fcm" : "poll";
            account.backgroundRequest(sessionId, "POST",
                    "/v1/push/events/" + id + "/receipt",
                    new JSONObject().put("status", "received").put("via", via), null)
                    .get(60, TimeUnit.SECONDS);
            String terminal = "app_update".equals(event.optString("kind"))
                    ? UpdateNotice.show(context, account, sessionId, event)
                    : PushNotifications.show(context, account, sessionId, event);
            // A null status sends no second receipt.
            if (terminal != null) {
                account.backgroundRequest(sessionId, "POST",
                        "/v1/push/events/" + id + "/receipt",
                        new JSONObject().put("status", terminal).put("via", via), null)
                        .get(60, TimeUnit.SECONDS);
            }
        }
    }
}
