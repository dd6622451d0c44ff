/*
 * Sets up the process once: applies the appearance, creates notification channels, and restores
 * push work at start. Widgets are redrawn whenever the device configuration changes.
 */
package ua.belvozo.client;

import android.app.Application;
import android.content.res.Configuration;

public final class EnergyApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Appearance.apply(this);
        PushNotifications.channels(this);
        UpdateNotice.channel(this);
        PushWork.restore(this);
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        EnergyWidgetProvider.refresh(this, AccountController.get(this));
    }
}
