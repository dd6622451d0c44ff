/*
 * Draws the full and compact home-screen widgets from the signed-in account and a stored choice
 * for each widget. System events, option changes and day-button taps all lead to refresh(), which
 * redraws every widget of both providers. Deletes and lifecycle events also call PushWork.restore.
 */
package ua.belvozo.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.stream.IntStream;

public class EnergyWidgetProvider extends AppWidgetProvider {
    static final String DAY = "ua.belvozo.client.WIDGET_DAY";

    /**
     * Request code identifier*2 plus the tomorrow bit gives each widget's two buttons their own
     * PendingIntent. For example, widget 5 uses 10 for today and 11 for tomorrow. The distinct
     * data URI also stops FLAG_UPDATE_CURRENT from replacing another button's extras.
     */
    static PendingIntent day(Context context, int identifier, boolean tomorrow) {
        return PendingIntent.getBroadcast(context, identifier * 2 + (tomorrow ? 1 : 0),
                new Intent(context, EnergyWidgetProvider.class).setAction(DAY)
                        .setData(Uri.parse("belvozo-widget://day/" + identifier + "/" + (tomorrow ? 1 : 0)))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, identifier)
                        .putExtra("tomorrow", tomorrow),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static int[] ids(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return IntStream.concat(Arrays.stream(manager.getAppWidgetIds(new ComponentName(context, EnergyWidgetProvider.class))),
                        Arrays.stream(manager.getAppWidgetIds(new ComponentName(context, CompactEnergyWidgetProvider.class))))
                .toArray();
    }

    /**
     * True when the widget belongs to either the full or the compact provider; a stale id has no
     * info and gives false.
     */
    static boolean owns(Context context, int identifier) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(identifier);
        return info != null && (info.provider.equals(new ComponentName(context, EnergyWidgetProvider.class))
                || compact(context, identifier));
    }

    static boolean compact(Context context, int identifier) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(identifier);
        return info != null && info.provider.equals(new ComponentName(context, CompactEnergyWidgetProvider.class));
    }

    /**
     * True when at least one existing widget has a stored choice for this owner; a null owner
     * never matches.
     */
    static boolean active(Context context, String owner) {
        if (owner == null) return false;
        WidgetStore store = new WidgetStore(context);
        for (int identifier : ids(context)) if (store.get(identifier, owner) != null) return true;
        return false;
    }

    static void refresh(Context context, AccountController account) {
        // Holding the account lock while redrawing keeps concurrent refreshes from interleaving.
        // Before reading choices, the store is passed the current user id through retainOwner. The
        // snapshot and sign-in flags are read again for every widget.
        synchronized (account) {
            WidgetStore store = new WidgetStore(context);
            store.retainOwner(account.userId());
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            for (int identifier : ids(context)) {
                WidgetStore.Choice choice = store.get(identifier, account.userId());
                AccountSnapshot snapshot = account.snapshot();
                manager.updateAppWidget(identifier, WidgetViews.create(context, identifier, choice, snapshot,
                        account.signedIn(), account.projectionReady(), Instant.now(), manager.getAppWidgetOptions(identifier)));
            }
        }
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        refresh(context, AccountController.get(context));
        PushWork.restore(context);
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int identifier, Bundle options) {
        refresh(context, AccountController.get(context));
    }

    @Override public void onDeleted(Context context, int[] widgetIds) {
        WidgetStore store = new WidgetStore(context);
        for (int identifier : widgetIds) store.remove(identifier);
        PushWork.restore(context);
    }

    @Override public void onDisabled(Context context) {
        PushWork.restore(context);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (DAY.equals(intent.getAction())) {
            // A missing extra defaults to 0 and is ignored, as is any id that belongs to neither
            // provider.
            int identifier = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (identifier > 0 && owns(context, identifier)) {
                LocalDate today = LocalDate.now(Schedule.ZONE);
                // Stores the chosen date (today or tomorrow in Schedule.ZONE) together with
                // today's date before redrawing.
                new WidgetStore(context).day(identifier, intent.getBooleanExtra("tomorrow", false)
                        ? today.plusDays(1) : today, today);
                refresh(context, AccountController.get(context));
            }
            // Returning here keeps the custom action away from the default AppWidgetProvider
            // handling.
            return;
        }
        super.onReceive(context, intent);
        // After boot, an app update or any change to date, time or time zone, the widgets are
        // redrawn so the shown day matches the clock, and push work is restored.
        if (Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)
                .contains(intent.getAction())) {
            refresh(context, AccountController.get(context));
            PushWork.restore(context);
        }
    }
}
