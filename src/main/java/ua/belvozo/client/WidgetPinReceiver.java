/*
 * Handles the callback after a home-screen widget is pinned. If the intent has data and the widget
 * id belongs to EnergyWidgetProvider, it confirms the pending widget named by the data's last path
 * segment with the current user and session, refreshes the widgets, and restores PushWork.
 * Confirming and refreshing run under the account lock, so the user and session are read together.
 */
package ua.belvozo.client;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WidgetPinReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (intent.getData() == null || !EnergyWidgetProvider.owns(context, id)) return;
        AccountController account = AccountController.get(context);
        synchronized (account) {
            new WidgetStore(context).confirm(intent.getData().getLastPathSegment(), id,
                    account.userId(), account.sessionId());
            EnergyWidgetProvider.refresh(context, account);
        }
        PushWork.restore(context);
    }
}
