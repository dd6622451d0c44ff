package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Phone;

/** The widget jobs: the home-screen widget, added, glanced at, opened and shared as a user does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private Phone phone;

    @Before public void setUp() throws Exception {
        // Resetting the account server before the phone launches keeps each test's account free of
        // the previous test's trackings.
        stubs.Servers.start();
        stubs.account.AccountServer.reset();
        phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
    }

    /** Adds an object by its queue in the app and returns its id. */
    private String add(String name, String queue) {
        phone.tap("add");
        phone.tap("by-queue");
        phone.type("name", name);
        phone.choose("queue", queue);
        phone.tap("save");
        // Finds the id by matching the name among the account's current trackings, so names must
        // be unique within a test; orElseThrow fails the test if saving produced no tracking.
        return AccountController.get(phone.top()).snapshot().trackings.stream()
                .filter(tracking -> tracking.name.equals(name)).findFirst().orElseThrow().id;
    }

    /** Picks the objects on the profile's widget setup and pins the widget (the launcher accepts). */
    private void pin(String... ids) {
        phone.tap("nav-profile");
        phone.tap("widget-profile");
        for (String id : ids) phone.tap("widget-pick-" + id);
        phone.tap("widget-pin");
    }

    /**
     * Reads a view's accessibility description in the rendered widget, where the day buttons
     * expose whether they are selected.
     */
    private static CharSequence description(int id) {
        return Phone.widget().findViewById(id).getContentDescription();
    }

    @Test public void job26AddsWidgetThenConfiguresIt() {
        // Only home is pinned, so the widget must list Дім and not Робота.
        String home = add("Дім", "1.1"), work = add("Робота", "2.1");
        pin(home);
        assertTrue(phone.texts().contains("Віджет додано."));
        String shown = Phone.widgetTexts();
        assertTrue(shown, shown.contains("Дім") && !shown.contains("Робота"));

        phone.back();
        phone.widgetTap("widget_days_settings");
        assertTrue(phone.texts().startsWith("Налаштувати віджет"));
        phone.tap("widget-pick-" + work);
        // Work is picked and then moved up, so the saved order puts it before home.
        phone.tap("widget-up-" + work);
        phone.tap("widget-save");
        shown = Phone.widgetTexts();
        // Saving from the settings reconfigures the existing widget and must not add a second one.
        assertEquals(1, Phone.widgetIds().length);
        // Work comes first; home follows as a row, or as a "more" line where no second row fits.
        int second = shown.contains("Дім") ? shown.indexOf("Дім") : shown.indexOf("Ще 1 об'єкт");
        assertTrue(shown, shown.contains("Робота") && shown.indexOf("Робота") < second);
    }

    @Test public void job27WidgetSwitchesToTomorrowAndCompactOneIsDrawnToo() {
        pin(add("Дім", "1.1"));
        assertEquals("Сьогодні, вибрано", description(R.id.widget_day_today).toString());
        String today = Phone.widgetTexts();

        phone.widgetTap("widget_day_tomorrow");
        assertEquals("Завтра, вибрано", description(R.id.widget_day_tomorrow).toString());
        assertEquals("Показати: Сьогодні", description(R.id.widget_day_today).toString());
        String tomorrow = Phone.widgetTexts();
        // Any of the widget's day states is accepted, so the test passes whatever schedule
        // tomorrow has; it only has to differ from today's view.
        assertFalse(tomorrow.equals(today));
        assertTrue(tomorrow, List.of("Без світла", "Можливі відключення", "Відключень не заплановано",
                "Графіка ще немає", "Графік недоступний").stream().anyMatch(tomorrow::contains));

        // A second, compact widget placed without setup must show its pick-objects prompt; only
        // the text after its provider name is checked, so the first widget's text cannot match.
        phone.placeWidget("CompactEnergyWidgetProvider");
        String compact = Phone.widgetTexts();
        assertTrue(compact, compact.substring(compact.indexOf("CompactEnergyWidgetProvider"))
                .contains("Торкніться, щоб вибрати об'єкти"));
    }

    @Test public void job28WidgetRowOpensObjectOnWidgetDay() {
        pin(add("Дім", "1.1"));
        phone.back();
        phone.widgetTap("widget_day_tomorrow");
        // The row is tapped after switching to tomorrow, and the opened object must have its day-1
        // toggle checked, so the widget's day carries into the object screen.
        phone.widgetTap("widget_row");
        assertTrue(phone.texts().startsWith("Дім"));
        assertTrue(((MaterialButton) phone.find("day-1")).isChecked());
    }

    @Test public void job29WidgetIsSharedAsPicture() {
        pin(add("Дім", "1.1"));
        phone.back();
        phone.widgetTap("widget_share");
        // The last intent sent outside the app is the share chooser.
        Intent chooser = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поділитися віджетом", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("ua.belvozo.client.schedule-share", picture.getAuthority());
        // A positive SIZE from the share provider shows that the picture behind the shared URI was
        // actually written.
        try (Cursor file = phone.top().getContentResolver().query(picture, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertTrue(file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0);
        }
        // Sharing must leave the user on MainActivity.
        assertEquals(MainActivity.class, phone.top().getClass());
    }
}
