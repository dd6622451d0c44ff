/*
 * Drives whole tracking flows through the stub Phone on MainActivity. Each test starts from the
 * add screen after a Google login and then taps, types and chooses views by tag for one way of
 * tracking: an account number, a directory address, a place, an operator site, or the Chernivtsi
 * form. The checks read what the screen shows. Some also count requests to the stub servers before
 * and after an action, to prove that the action really called the server.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The tracking jobs: tracking by RR number, directory address, place and operator site. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    /**
     * A new Phone is created for every test, so no screen state is carried from one test to the
     * next.
     */
    private Phone phone;

    /**
     * The account server is reset before the app is launched, so each test logs in to an empty
     * account and opens the add screen.
     */
    @Before public void setUp() throws Exception {
        Servers.start();
        AccountServer.reset();
        phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.tap("google-login");
        phone.tap("add");
    }

    /**
     * Reads the text of the view with the given tag, which must be a TextView.
     */
    private String text(String tag) {
        return ((TextView) phone.find(tag)).getText().toString();
    }

    @Test public void rrNumberOfNineDigitsIsTrackedWithItsListedEvents() {
        phone.tap("by-rr");
        // Eight digits are refused with a message. Typing ten digits leaves the first nine in the
        // field.
        phone.type("rr-number", "12345678");
        phone.tap("rr-save");
        assertTrue(phone.texts().contains("Номер рахунку має 9 цифр."));
        phone.type("rr-number", "1234567890");
        assertEquals("123456789", text("rr-number"));
        phone.tap("rr-alias-Дім");
        phone.tap("rr-save");
        phone.tap("open-*");
        String detail = phone.texts();
        // The account is shown only by its last three digits.
        assertTrue(detail, detail.contains("Рахунок …789"));
        assertEquals("Адреса: м. Рівне, вул. Соборна, 12", text("rr-address"));
        assertTrue(detail, detail.contains("Обмеження споживання"));
        assertTrue(detail, detail.contains("Заміна лічильника"));
    }

    @Test public void directoryHouseIsTrackedAndItsQueueSetByHand() {
        phone.tap("by-address");
        phone.pick("Рівненська область");
        phone.type("address-0", "Рів");
        phone.choose("address-0", "м. Рівне (Рівненський район)");
        phone.type("address-1", "Собор");
        phone.choose("address-1", "вул. Соборна");
        // A house the directory lists under two queues waits for the user's choice.
        phone.type("address-2", "20");
        phone.choose("address-2", "20");
        assertEquals("За цією адресою кілька черг. Оберіть свою.", text("address-status"));
        assertFalse(phone.find("address-save").isEnabled());
        phone.type("address-2", "12");
        phone.choose("address-2", "12");
        assertTrue(phone.find("address-save").isEnabled());
        phone.tap("address-save");
        phone.tap("open-*");
        assertTrue(phone.texts().contains("Черга оновлюється автоматично"));
        // The outages the operator registered for this house, checked again on request.
        assertTrue(text("address-outage-0").startsWith("Планове відключення:"));
        // The count is taken before the refresh and compared after it, so exactly one more request
        // to address-trackings must be made.
        int checks = Servers.requests(AccountServer.HOST, "/v1/address-trackings");
        phone.tap("address-outages-refresh");
        assertEquals(checks + 1, Servers.requests(AccountServer.HOST, "/v1/address-trackings"));
        assertTrue(phone.texts().contains("Дані про відключення оновлено"));
        // After the queue is chosen by hand, the detail screen shows the share control for 3.1 and
        // a note that the queue needs checking.
        phone.tap("address-wrong-queue");
        phone.choose("address-manual-queue", "Черга 3.1");
        phone.tap("address-manual-save");
        phone.tap("open-*");
        String detail = phone.texts();
        assertTrue(detail, detail.contains("[share-3.1]"));
        assertTrue(detail, detail.contains("Чергу потрібно перевірити"));
    }

    @Test public void placeIsTrackedDetachedAndAttachedAgain() {
        phone.tap("by-address");
        phone.pick("Львівська область");
        fillPlace();
        assertEquals("У списках Львівобленерго ця адреса в черзі 2.1.", text("place-status"));
        phone.tap("place-save");
        phone.tap("open-*");
        assertEquals("м. Львів, вул. Городоцька, 3", text("place-label"));
        // button1 confirms the removal dialog. After it, only the add control remains and the
        // place label is gone.
        phone.tap("place-remove");
        phone.tap("button1");
        assertTrue(phone.texts().contains("[place-add]"));
        assertFalse(phone.texts().contains("[place-label]"));
        phone.tap("place-add");
        fillPlace();
        phone.tap("place-save");
        assertEquals("м. Львів, вул. Городоцька, 3", text("place-label"));
    }

    /**
     * The first attach and the attach after removal use this same address, so the label can be
     * compared exactly.
     */
    private void fillPlace() {
        phone.type("place-settlement", "Льв");
        phone.choose("place-settlement", "м. Львів · Львівський район");
        phone.type("place-street", "Город");
        phone.choose("place-street", "вул. Городоцька");
        phone.type("place-house", "3");
        phone.tap("place-resolve");
    }

    @Test public void siteAddressIsReadFromDtekAndCheckedAgainOnRequest() {
        phone.tap("by-address");
        phone.pick("Одеська область");
        phone.type("site-city", "Оде");
        phone.choose("site-city", "м. Одеса");
        phone.type("site-street", "Дериб");
        phone.choose("site-street", "вул. Дерибасівська");
        phone.type("site-house", "12");
        phone.choose("site-house", "12");
        assertEquals("За даними ДТЕК Одеські електромережі ваша черга — 3.1.", text("site-status"));
        phone.tap("site-save");
        phone.tap("open-*");
        assertTrue(text("site-event-0").startsWith("Аварійні ремонтні роботи"));
        // The check has to make at least one more call to /ua/ajax on the DTEK host. The count is
        // not required to be exactly one.
        int posts = Servers.requests("www.dtek-oem.com.ua", "/ua/ajax");
        phone.tap("site-check");
        assertTrue(Servers.requests("www.dtek-oem.com.ua", "/ua/ajax") > posts);
        phone.tap("site-open-page");
        // Opening the page is recorded as an outside intent whose data is the https shutdowns
        // page.
        assertEquals("https://www.dtek-oem.com.ua/ua/shutdowns", phone.outside.get(0).getDataString());
    }

    @Test public void outagesAtThePlaceAreReadFromTheOperatorsFormDuringSync() {
        phone.tap("by-address");
        phone.pick("Чернівецька область");
        phone.type("place-settlement", "Черн");
        phone.choose("place-settlement", "м. Чернівці · Чернівецька міська громада");
        phone.type("place-street", "Русь");
        phone.choose("place-street", "вул. Руська");
        phone.type("place-house", "3");
        phone.tap("place-resolve");
        String form = "/shutdowns/planovi_avarijni_result.php";
        // Saving the place must read the operator's form during sync. The current outage then
        // appears on the home screen and again on the detail screen.
        int reads = Servers.requests("oblenergo.cv.ua", form);
        phone.tap("place-save");
        assertTrue(Servers.requests("oblenergo.cv.ua", form) > reads);
        String home = phone.texts();
        assertTrue(home, home.contains("Зараз: Аварійне відключення до"));
        assertTrue(home, home.contains("[power-now]"));
        phone.tap("open-*");
        assertTrue(text("outage-0").startsWith("Аварійне відключення до"));
    }
}
