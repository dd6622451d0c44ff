/*
 * Persists one of three appearance modes and applies it in two ways. AppCompatDelegate applies it
 * process-wide, and themed() forces the night bits of a copied configuration for a single context.
 * select() is the only writer; it stores the mode, reapplies it and redraws the widget.
 */
package ua.belvozo.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Хранит выбранный пользователем режим внешнего вида и строит согласованный Context для UI. */
final class Appearance {
    static final int DARK = 0;
    static final int LIGHT = 1;
    static final int SYSTEM = 2;

    static int mode(Context context) {
        int saved = context.getSharedPreferences("appearance-v1", Context.MODE_PRIVATE)
                .getInt("mode", DARK);
        // Missing or out-of-range stored values fall back to DARK.
        return saved >= DARK && saved <= SYSTEM ? saved : DARK;
    }

    static void apply(Context context) {
        int mode = mode(context);
        AppCompatDelegate.setDefaultNightMode(mode == LIGHT ? AppCompatDelegate.MODE_NIGHT_NO
                : mode == DARK ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static void select(Context context, int mode) {
        if (mode < DARK || mode > SYSTEM) {
            throw new IllegalArgumentException("Unknown appearance");
        }
        context.getSharedPreferences("appearance-v1", Context.MODE_PRIVATE)
                .edit().putInt("mode", mode).apply();
        apply(context);
        // The widget is redrawn only after the new mode has been saved and applied.
        EnergyWidgetProvider.refresh(context, AccountController.get(context));
    }

    /** В режиме SYSTEM ночной режим конфигурации устройства остаётся без изменений. */
    static Context themed(Context base) {
        // Copying leaves the base resources' configuration untouched.
        Configuration config = new Configuration(
                base.getResources().getConfiguration());
        int mode = mode(base);
        if (mode != SYSTEM) {
            // Only the night bits are replaced. For DARK, UI_MODE_NIGHT_NO is cleared and
            // UI_MODE_NIGHT_YES is set, while the type bits are kept.
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (mode == DARK ? Configuration.UI_MODE_NIGHT_YES
                    : Configuration.UI_MODE_NIGHT_NO);
        }
        return new ContextThemeWrapper(
                base.createConfigurationContext(config), R.style.AppTheme);
    }

    static boolean light(Context context) {
        // Any night value other than YES, including undefined, counts as light.
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    }

    /** Sets status and navigation bar contrast to match the activity's current theme. */
    static void bars(Activity activity) {
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        // Light bars get dark icons to suit a light background.
        bars.setAppearanceLightStatusBars(light(activity));
        bars.setAppearanceLightNavigationBars(light(activity));
    }

    private Appearance() {
    }
}
