/*
 * Posts and cancels the single app-update notification in response to a push body, and returns an
 * outcome string for each push id ("expired", "received", "blocked", "published") or null. show
 * checks the session and any recorded outcome under the account lock, then runs the slower expiry,
 * origin, quiet-hour and release checks outside it. It re-checks the session under the lock before
 * claiming the id and posting, so a sign-out or a duplicate delivery in between doesn't post
 * twice. Taps open MainActivity through intent, with an OPEN or INSTALL extra.
 */
package ua.belvozo.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

final class UpdateNotice {
    /**
     * TAG with id 0 names the one update notification, so a new post replaces it and cancel
     * removes it.
     */
    static final String CHANNEL = "app-updates-v1", OPEN = "open",
            INSTALL = "install", EXTRA = "app_update", TAG = "app-update";

    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.update_channel_description));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * All of these must hold: the runtime permission on API 33 and later, app notifications
     * enabled, and the channel existing and not set to importance none.
     */
    static boolean allowed(Context context) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(CHANNEL);
        return (Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled()
                && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static String show(Context context, AccountController account, String session, JSONObject body) {
        PushSettings store = new PushSettings(context);
        String id = body.optString("id");
        synchronized (account) {
            if (!session.equals(account.sessionId()) || !store.enabled(session)) return "expired";
            String state = store.outcome(id);
            // An id still marked claimed is reported as received, so a repeated delivery doesn't
            // post again; any other recorded outcome is returned as it stands.
            if (state != null) return state.equals("claimed") ? "received" : state;
        }
        // expires_at is in seconds; a missing value reads as 0 and so counts as expired.
        if (body.optLong("expires_at") <= System.currentTimeMillis() / 1000) return "expired";
        String origin = account.origin();
        if (!AppUpdate.allowed(origin)) return "expired";
        if (store.quietNow()) return null;
        AppUpdate updater = new AppUpdate(context);
        int status = updater.read(origin, System.currentTimeMillis());
        AppUpdate.Release release = updater.available();
        // When read returns FAILED, a missing release, or a known release older than the pushed
        // version_code, gives null instead of expired.
        if (release == null) return status == AppUpdate.FAILED ? null : "expired";
        if (status == AppUpdate.FAILED && release.code < body.optInt("version_code")) return null;
        if (!allowed(context)) return "blocked";
        Notification notification = build(context, release);
        synchronized (account) {
            if (!session.equals(account.sessionId()) || !store.enabled(session)) return "expired";
            // record returning false means another delivery claimed this id first.
            if (!store.record(id, "claimed")) return "received";
            try {
                context.getSystemService(NotificationManager.class)
                        .notify(TAG, 0, notification);
                store.record(id, "published");
                return "published";
            } catch (SecurityException denied) {
                store.record(id, "blocked");
                return "blocked";
            }
        }
    }

    static Intent intent(Context context, AppUpdate.Release release, boolean now) {
        // The data URI includes the release code, so intents for different releases don't match
        // each other; only the install variant gets the UPDATE action.
        Intent launch = new Intent(context, MainActivity.class).putExtra(EXTRA, now ? INSTALL : OPEN)
                .setData(Uri.parse("belvozo://update/" + release.code))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        return now ? launch.setAction("ua.belvozo.client.action.UPDATE") : launch;
    }

    static Notification build(Context context, AppUpdate.Release release) {
        String body = context.getString(R.string.update_push_body);
        // Request codes 1 and 2 keep the open and install PendingIntents separate, and
        // FLAG_UPDATE_CURRENT refreshes their extras on each post.
        PendingIntent open = PendingIntent.getActivity(context, 1, intent(context, release, false),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent install = PendingIntent.getActivity(context, 2,
                intent(context, release, true), PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_energy)
                .setContentTitle(context.getString(R.string.update_title, release.version))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .addAction(0, context.getString(R.string.update_download), install)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .build();
    }

    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(TAG, 0);
    }
}
