/*
 * Drives the add-address flow from the phone's location or from a map pin. setUp leaves every test
 * signed in on the add screen, so each test begins by choosing a route. A location request first
 * shows a dialog whose button1 leads to the system permission, which the test then grants or
 * denies.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Servers;
import stubs.account.AccountServer;

/**
 * The location jobs: the address pre-filled from the phone's location (Robolectric's location and
 * telephony services, the geocoder stand-in) or from a pin on the map (tiles from the tile
 * stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private Phone phone;

    @Before public void setUp() throws Exception {
        Servers.start();
        AccountServer.reset();
        phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("add");
    }

    private String text(String tag) {
        return ((TextView) phone.find(tag)).getText().toString();
    }

    @Test public void locationFillsTheDirectoryFormAfterPermission() {
        // The device location is set before the request, so the first fix already lands on the
        // tested street.
        phone.locate(50.6196, 26.2513);
        phone.tap("by-location");
        phone.tap("button1");
        phone.grant("location");
        String found = phone.texts();
        // The source line states that GPS and network agree, and the house "12" is shown.
        assertTrue(found, found.contains("Джерело: GPS і мережа збігаються"));
        assertTrue(found, found.contains("Будинок: 12"));
        assertEquals("Адресу знайдено: черга 2.1", text("geo-coverage"));
        phone.tap("geo-continue");
        // The form takes the directory's spellings, with "м." and the district, rather than the
        // geocoder's words.
        assertEquals("м. Рівне (Рівненський район)", text("address-0"));
        assertEquals("вул. Соборна", text("address-1"));
        assertEquals("12", text("address-2"));
        phone.tap("address-save");
        // The saved object shows the address together with queue 2.1.
        assertTrue(phone.texts().contains("м. Рівне, вул. Соборна, 12 · черга 2.1"));
    }

    @Test public void refusedPermissionLeavesTheManualRoutes() {
        phone.tap("by-location");
        phone.tap("button1");
        phone.deny("location");
        // Without a picker open, the refusal goes straight to the regions to choose by hand.
        assertTrue(phone.texts().contains("Оберіть область"));
        phone.tap("button2");
        phone.tap("by-map");
        // Locating from the map asks for permission again after the earlier refusal.
        phone.tap("geo-locate-me");
        phone.tap("button1");
        phone.deny("location");
        // Refused on the map, the status points to placing the pin by hand.
        assertEquals("Без доступу до розташування поставте мітку на мапі вручну.", text("geo-status"));
        phone.find("geo-pin");
    }

    @Test public void pinOnTheMapIsGradedByTheZoomItWasPlacedAt() {
        phone.locate(50.6196, 26.2513);
        phone.tap("by-map");
        // Opening the map fetches tiles at zoom 6 before any location is known.
        assertTrue(Servers.requests("tile.openstreetmap.org", "/6") > 0);
        phone.tap("geo-locate-me");
        phone.tap("button1");
        phone.grant("location");
        // After a located fix the map loads zoom 17 tiles.
        assertTrue(Servers.requests("tile.openstreetmap.org", "/17") > 0);
        // A successful locate leaves the status empty.
        assertEquals("", text("geo-status"));
        // Located at house precision, the map opens at zoom 17; one step out leaves the street.
        phone.tap("geo-zoom-out");
        phone.tap("geo-pin");
        String found = phone.texts();
        // The pin placed one zoom step out is graded STREET, so the house line disappears and
        // coverage asks for the house in the form.
        assertTrue(found, found.contains("Точність: до вулиці"));
        assertTrue(found, !found.contains("Будинок:"));
        assertEquals("Вулицю знайдено. Будинок уточніть у формі.", text("geo-coverage"));
        phone.tap("geo-continue");
        assertEquals("вул. Соборна", text("address-1"));
        // The house field stays empty for the user to fill.
        assertEquals("", text("address-2"));
    }
}
