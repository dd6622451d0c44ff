/*
 * Builds and posts schedule and outage alerts on one high-importance channel. It handles both
 * events received from the server and site events found locally. Both paths check the owner's
 * stored choice, the system permission and channel state, and quiet hours before posting. Each
 * event id is recorded in PushSettings as claimed before posting and as published or blocked
 * afterwards, so a repeated or retried event is not shown twice. show runs under the account lock
 * and returns a status string for the worker to report, while site returns nothing; channels must
 * have run before allowed can return true.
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

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

final class PushNotifications {
    /**
     * Channel id shared by every notification built here; allowed looks the channel up by this id,
     * so alerts stay blocked until channels has created a channel under it.
     */
    static final String CHANNEL = "schedule-alerts-v1";

    /**
     * Registers the channel; calling it again with the same id only updates the name and
     * description and keeps any importance the user has set.
     */
    static void channels(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                context.getString(R.string.push_channel),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.push_channel_description));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * True only when every gate is open: the POST_NOTIFICATIONS grant on API 33 and later, the
     * app-wide switch, and a channel that exists and is not set to IMPORTANCE_NONE. A channel
     * never created by channels reads as null and blocks.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(CHANNEL);
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns "expired", "received", "blocked", "quiet" or "published", or an outcome recorded
     * earlier for the same id. Checks stop at the first failure, in this order: owner and opt-in,
     * earlier outcome, expiry, system gates, quiet hours. Only then is the notification built,
     * claimed and posted.
     */
    static String show(Context context, AccountController account, String owner, JSONObject event) {
        // Holding the account lock keeps the session from changing during the checks and
        // serializes concurrent calls, so two deliveries of one id cannot both pass the outcome
        // check.
        synchronized (account) {
            PushSettings settings = new PushSettings(context);
            if (!owner.equals(account.sessionId()) || !settings.enabled(owner)) return "expired";
            String id = event.optString("id");
            final String recorded = settings.outcome(id);
            // A stored "claimed" means an earlier attempt stopped between claim and publish; it is
            // reported as "received" and not posted again, while "published" or "blocked" come
            // back as stored.
            if (recorded != null) return recorded.equals("claimed") ? "received" : recorded;
            // expires_at is in epoch seconds and a missing field reads as 0, so an event without
            // it is always expired; e.g. expires_at 1000 with the clock at 1000.5 s gives 1000 <=
            // 1000, expired.
            if (event.optLong("expires_at") <= System.currentTimeMillis() / 1000) return "expired";
            if (!allowed(context)) return "blocked";
            String kind = event.optString("kind");
            // Test events ignore quiet hours so delivery can be checked at any time of day.
            if (!kind.equals("test") && settings.quietNow()) return "quiet";
            Intent intent = new Intent(context, MainActivity.class)
                    .putExtra("push_owner", owner)
                    .putExtra("push_tracking", event.optString("tracking_id", ""))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The event id in the data URI makes each intent distinct, so with the shared request
            // code 0, FLAG_UPDATE_CURRENT refreshes only this event's PendingIntent and leaves
            // other notifications' extras alone.
            intent.setData(Uri.parse("belvozo://notification/" + id));
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // "address" and any kind not listed fall back to the changed-schedule title.
            String title = context.getString(kind.equals("test") ? R.string.push_test_title
                    : kind.equals("upcoming") ? R.string.push_upcoming_title
                    : kind.equals("planned") ? R.string.planned_push_title
                    : kind.equals("planned_soon") ? R.string.planned_soon_title
                    : kind.equals("outage") ? R.string.outage_push_title
                    : R.string.push_changed_title);
            String text;
            if (kind.equals("test")) {
                text = context.getString(R.string.push_test_body);
            } else if (kind.equals("planned") || kind.equals("planned_soon")) {
                text = plannedBody(context, event, kind.equals("planned_soon"));
            } else if (kind.equals("outage")) {
                text = outageBody(context, event, Instant.now());
            } else if (kind.equals("address")) {
                text = context.getString("ok".equals(event.optString("address_status"))
                        ? R.string.address_push_changed : R.string.address_push_review,
                        event.optString("name"));
            } else if (kind.equals("upcoming")) {
                // starts_at, in epoch seconds, is shown as 24-hour HH:mm in Europe/Kyiv whatever
                // the device's zone.
                String at = Instant.ofEpochSecond(event.optLong("starts_at")).atZone(
                        ZoneId.of("Europe/Kyiv")).format(DateTimeFormatter.ofPattern("HH:mm"));
                // "rr" tracking gets a body without the queue; other tracking types name it.
                text = "rr".equals(event.optString("tracking_type"))
                        ? context.getString(R.string.rr_push_upcoming, event.optString("name"), at)
                        : context.getString(R.string.push_upcoming_body, event.optString("name"),
                        event.optString("queue"), at);
            } else {
                // Every remaining kind gets the changed-schedule body; fields missing from the
                // event become empty strings through optString.
                text = "rr".equals(event.optString("tracking_type"))
                        ? context.getString(R.string.rr_push_changed, event.optString("name"))
                        : context.getString(R.string.push_changed_body, event.optString("name"),
                        event.optString("queue"), event.optString("date"));
            }
            // The timeout turns expires_at into milliseconds left and is clamped to at least 1 ms;
            // e.g. an event expiring 90 s from now is dismissed after 90000 ms.
            Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_energy)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setTimeoutAfter(Math.max(1, event.optLong("expires_at") * 1000 - System.currentTimeMillis()))
                    .build();
            // The event is claimed before notify(); a failed write reports it as received.
            if (!settings.record(id, "claimed")) return "received";
            try {
                // Tagging by event id with id 0 makes a repost of the same event replace its own
                // notification, while different events stay side by side.
                context.getSystemService(NotificationManager.class).notify(id, 0, notification);
            } catch (SecurityException e) {
                // A refused post is recorded, so later deliveries of this id return "blocked"
                // without trying again.
                settings.record(id, "blocked");
                return "blocked";
            }
            // The result of this write is not checked, because the notification is already posted.
            settings.record(id, "published");
            return "published";
        }
    }

    /**
     * Composes the planned-work text from the hour range, a phrase for how closely the work
     * matched the address and, except for the soon variant, the day or span of days.
     */
    static String plannedBody(Context context, JSONObject event, boolean soon) {
        String time = PlannedWork.time(event.optInt("from")) + "\u2013" + PlannedWork.time(event.optInt("to"));
        // Any match value other than "house" or "street", including a missing one, reads as
        // settlement.
        int match = "house".equals(event.optString("match")) ? R.string.planned_match_house
                : "street".equals(event.optString("match")) ? R.string.planned_match_street
                : R.string.planned_match_settlement;
        String place = context.getString(match);
        if (soon) return context.getString(R.string.planned_soon_body, event.optString("name"), time, place);
        try {
            // Equal dates give "DAY time" and different ones "DAY–DAY time", formatted with
            // PlannedWork.DAY. A missing or malformed date throws a DateTimeException, which also
            // covers parse errors; it is caught, and the body keeps only the hour range.
            LocalDate from = LocalDate.parse(event.optString("date_from"));
            LocalDate to = LocalDate.parse(event.optString("date_to"));
            time = (from.equals(to) ? from.format(PlannedWork.DAY) + " " + time
                    : from.format(PlannedWork.DAY) + "\u2013" + to.format(PlannedWork.DAY) + " " + time);
        } catch (DateTimeException ignored) {
        }
        return context.getString(R.string.planned_push_body, event.optString("name"), time, place);
    }

    /**
     * Turns the optional start and expected end into Instants and lets CurrentOutage.summary word
     * them relative to now, which is a parameter so that callers can pass a fixed instant.
     */
    static String outageBody(Context context, JSONObject event, Instant now) {
        String type = CurrentOutage.type(context, event.optString("outage_type"));
        // A null, missing, zero or negative value becomes null, meaning that time is unknown.
        Instant start = event.isNull("starts_at") || event.optLong("starts_at") <= 0 ? null
                : Instant.ofEpochSecond(event.optLong("starts_at"));
        Instant end = event.isNull("expected_at") || event.optLong("expected_at") <= 0 ? null
                : Instant.ofEpochSecond(event.optLong("expected_at"));
        return context.getString(R.string.outage_push_body,
                event.optString("name"), CurrentOutage.summary(context, type, start, end, now));
    }

    /**
     * Posts a site-schedule alert for one tracked row and reports nothing back. Unlike show, quiet
     * hours apply to every event and there is no expiry check; a null owner simply returns.
     */
    static void site(
            Context context, String owner, PrototypeStore.Tracking row, SiteLookup.Event event, Instant now) {
        PushSettings settings = new PushSettings(context);
        if (owner == null || !settings.enabled(owner) || !allowed(context) || settings.quietNow()) return;
        // The id comes from the row id and the hex hash of the event key, so the same event found
        // on a later lookup maps to the same id and stops at the outcome check.
        String id = "site-" + row.id + "-" + Integer.toHexString(event.key().hashCode());
        if (settings.outcome(id) != null) return;
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("push_owner", owner).putExtra("push_tracking", row.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse("belvozo://notification/" + id));
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String type = SiteSchedule.label(context, event);
        String body = context.getString(R.string.site_push_body, row.name,
                CurrentOutage.summary(context, type, event.start, event.end, now));
        // With no end time the alert lasts 24 hours; otherwise it lasts until the end, but at
        // least 60 s, so an event that has already ended still shows for a minute.
        long timeout = event.end == null ? Duration.ofHours(24).toMillis()
                : Math.max(60_000, event.end.toEpochMilli() - System.currentTimeMillis());
        Notification n = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_energy).setContentTitle(context.getString(R.string.site_push_title))
                .setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setTimeoutAfter(timeout).build();
        // A failed claim skips posting, so the event can be tried again on a later lookup.
        if (!settings.record(id, "claimed")) return;
        try {
            context.getSystemService(NotificationManager.class).notify(id, 0, n);
            settings.record(id, "published");
        } catch (SecurityException error) {
            settings.record(id, "blocked");
        }
    }

    /**
     * Cancels every notification this app has posted, not only the ones on this channel.
     */
    static void clear(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }
}
