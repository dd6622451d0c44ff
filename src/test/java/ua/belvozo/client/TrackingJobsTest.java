package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Phone;
import stubs.account.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    private Phone phone;

    @Before public void setUp() throws Exception {
        stubs.Servers.start();
        AccountServer.reset();
        long T = System.currentTimeMillis();
        phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("TIME launch " + (System.currentTimeMillis() - T));
        phone.tap("google-login");
        System.out.println("TIME login " + (System.currentTimeMillis() - T));
    }

    /** The tag on screen that starts with prefix (e.g. "open-" for the one object's row). */
    private String tag(String prefix) {
        Matcher found = Pattern.compile("\\[(" + Pattern.quote(prefix) + "[^\\]]*)\\]").matcher(phone.texts());
        assertTrue("No tag " + prefix + "* on screen:\n" + phone.texts(), found.find());
        return found.group(1);
    }

    @Test public void rrNumberIsTrackedAndItsScheduleShownOnDetail() {
        phone.tap("add");
        phone.tap("by-rr");
        phone.type("rr-number", "12345678");
        phone.tap("rr-save");
        assertTrue(phone.texts().contains("Номер рахунку має 9 цифр."));
        phone.type("rr-number", "123456789");
        phone.tap("rr-alias-Дім");
        phone.tap("rr-save");
        System.out.println("HOME\n" + phone.texts());
        phone.tap(tag("open-"));
        System.out.println("DETAIL\n" + phone.texts());
    }

    /** Taps the item showing text in the topmost list on screen (a dialog's items). */
    private void pick(String text) {
        java.util.List<android.view.View> roots = phone.roots();
        android.widget.ListView list = find(roots.get(roots.size() - 1), android.widget.ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                phone.settle();
                return;
            }
        }
        throw new AssertionError("No item " + text);
    }

    private static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void address() {
        phone.tap("add");
        phone.tap("by-address");
        System.out.println("REGIONS\n" + phone.texts());
        pick("Рівненська область");
        System.out.println("EDITOR\n" + phone.texts());
        phone.type("address-0", "Рів");
        phone.choose("address-0", "м. Рівне (Рівненський район)");
        phone.type("address-1", "Собор");
        phone.choose("address-1", "вул. Соборна");
        phone.type("address-2", "20");
        phone.choose("address-2", "20");
        System.out.println("HOUSE\n" + phone.texts());
        phone.choose("address-manual-queue", "Черга 3.1");
        phone.tap("address-save");
        System.out.println("SAVED\n" + phone.texts());
        phone.tap(tag("open-"));
        System.out.println("DETAIL\n" + phone.texts());
        phone.tap("address-wrong-queue");
        System.out.println("WRONG\n" + phone.texts());
    }

    @Test public void place() {
        phone.tap("add");
        phone.tap("by-address");
        pick("Львівська область");
        System.out.println("EDITOR\n" + phone.texts());
        phone.type("place-settlement", "Льв");
        phone.choose("place-settlement", "м. Львів · Львівський район");
        phone.type("place-street", "Город");
        phone.choose("place-street", "вул. Городоцька");
        phone.type("place-house", "3");
        phone.tap("place-resolve");
        System.out.println("RESOLVED\n" + phone.texts());
        phone.tap("place-save");
        System.out.println("SAVED\n" + phone.texts());
        phone.tap(tag("open-"));
        System.out.println("DETAIL\n" + phone.texts());
        phone.tap("place-remove");
        phone.tap("button1");
        System.out.println("REMOVED\n" + phone.texts());
        phone.tap("place-add");
        System.out.println("ADD\n" + phone.texts());
    }

    @Test public void dtek() {
        long T = System.currentTimeMillis();
        phone.tap("add");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.tap('add');");
        phone.tap("by-address");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.tap('by-address');");
        pick("Одеська область");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after pick('Одеська область');");
        phone.type("site-city", "Оде");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.type('site-city', 'Оде');");
        phone.choose("site-city", "м. Одеса");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.choose('site-city', 'м. Одеса');");
        phone.type("site-street", "Дериб");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.type('site-street', 'Дериб');");
        phone.choose("site-street", "вул. Дерибасівська");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.choose('site-street', 'вул. Дерибасівська');");
        phone.type("site-house", "12");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.type('site-house', '12');");
        phone.choose("site-house", "12");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.choose('site-house', '12');");
        System.out.println("READ\n" + phone.texts());
        phone.tap("site-save");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.tap('site-save');");
        System.out.println("SAVED\n" + phone.texts());
        phone.tap(tag("open-"));
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.tap(tag('open-'));");
        System.out.println("DETAIL\n" + phone.texts());
        phone.tap("site-check");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.tap('site-check');");
        System.out.println("CHECKED\n" + phone.texts());
        phone.tap("site-open-page");
        System.out.println("TIME " + (System.currentTimeMillis() - T) + " after phone.tap('site-open-page');");
        System.out.println("OUTSIDE " + phone.outside);
    }
}
