/*
 * Schedules the background jobs that run PushWorker: a unique periodic poll, one-time jobs per
 * triggering event or for a plain sync, and a one-time device unregistration. restore decides from
 * the bound choice and the widget state whether the periodic job should exist. stop cancels tagged
 * work, resets settings and notifications, then calls restore so an active widget can keep
 * periodic syncing alive.
 */
package ua.belvozo.client;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

final class PushWork {
    static final String TAG = "belvozo-push";

    static void restore(Context context) {
        AccountController account = AccountController.get(context);
        // Binds the stored choice to the current user before deciding on periodic work.
        PushSettings settings = new PushSettings(context);
        settings.bind(account.sessionId(), account.userId());
        // Periodic work stays while push is on for the current session or a widget is active for
        // the user.
        if (!settings.enabled(account.sessionId()) && !EnergyWidgetProvider.active(context, account.userId())) {
            WorkManager.getInstance(context).cancelUniqueWork(TAG);
            return;
        }
        schedule(context);
    }

    static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // First run and period are both 15 minutes; KEEP leaves an existing schedule alone, so
        // repeated restore calls do not push the next run back.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                PushWorker.class, 15, TimeUnit.MINUTES)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(TAG)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    static void enqueue(Context context, String eventId, boolean urgent) {
        String owner = AccountController.get(context).sessionId();
        // Nothing is queued unless push is on for the current session; the owner goes into the
        // input so the worker drops the job if the session changes.
        if (!new PushSettings(context).enabled(owner)) return;
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PushWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(new Data.Builder().putString("event", eventId)
                        .putString("owner", owner).build())
                .addTag(TAG);
        // Expedited only on API 31 and later, running as ordinary work when the expedited quota is
        // used up.
        if (urgent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        // Each event id gets its own unique name with KEEP, so repeated triggers for a pending
        // event collapse into one job. An empty id means a general sync, which APPEND_OR_REPLACE
        // chains after any sync already queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
                TAG + ":" + (eventId.isEmpty() ? "sync" : eventId),
                eventId.isEmpty() ? ExistingWorkPolicy.APPEND_OR_REPLACE
                        : ExistingWorkPolicy.KEEP,
                builder.build());
    }

    static void clear(Context context) {
        stop(context, false);
    }

    // Stops push locally but keeps the stored choice of the bound account.
    static void suspend(Context context) {
        stop(context, true);
    }

    // Reschedules push when the stored choice belongs to the same account.
    static void resume(Context context, String owner, String user) {
        if (!new PushSettings(context).resume(owner, user)) return;
        schedule(context);
        enqueue(context, "", false);
    }

    private static void stop(Context context, boolean keepChoice) {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
        PushSettings settings = new PushSettings(context);
        if (keepChoice) settings.suspend();
        else settings.clear();
        PushNotifications.clear(context);
        // Turn off FCM auto-init once push is stopped.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // With settings reset, restore finds push off and cancels the periodic job, unless a
        // widget is active, in which case it schedules the job again.
        restore(context);
    }

    /**
     * Settings are cleared first so that the worker sees push off and sends the DELETE. The
     * request carries no TAG, so a later stop does not cancel it, and REPLACE keeps only the
     * newest request per owner.
     */
    static void disable(Context context, String owner) {
        clear(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(new Data.Builder().putString("owner", owner)
                        .putBoolean("unregister", true).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                TAG + ":disable:" + owner, ExistingWorkPolicy.REPLACE, request);
    }
}
