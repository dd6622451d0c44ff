/*
 * Drives MainActivity end to end through the Phone helper, which taps and reads views by tag;
 * judging by the assertions, phone.texts() lists visible text with tagged views shown as "[tag]".
 * Each test resets the servers and builds a new Phone, so appearance, sign-in and tour progress do
 * not carry over from one test to the next. The tests cover the light theme surviving a restart,
 * help pages opened from the profile, and coach tours that need an account and can be repeated.
 * They also cover the what's-new card shown to users who finished the earlier guide.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;
import stubs.Servers;
import stubs.account.AccountServer;

/** The guide jobs: appearance, help pages, guided tours and what's new. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {
    /**
     * One launcher intent serves both launch and restart, so a restart enters the way a user
     * would.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private Phone phone;

    @Before public void setUp() throws Exception {
        Servers.start();
        AccountServer.reset();
        phone = new Phone();
    }

    /**
     * Dark ("Темна") is the default; choosing "Світла" (light) must switch the theme and survive a
     * restart.
     */
    @Test public void lightAppearanceIsKeptAcrossRestarts() {
        phone.launch(MainActivity.class, LAUNCHER);
        assertFalse(Appearance.light(phone.top()));
        assertEquals("Темна", text("appearance"));
        phone.choose("appearance", "Світла");
        assertTrue(Appearance.light(phone.top()));
        phone.restart(MainActivity.class, LAUNCHER);
        assertTrue(Appearance.light(phone.top()));
        assertEquals("Світла", text("appearance"));
    }

    @Test public void helpPagesOpenFromProfile() {
        phone.launch(MainActivity.class, LAUNCHER);
        phone.tap("help");
        String help = phone.texts();
        // The help page offers to repeat the tours even when signed out.
        assertTrue(help.contains("[repeat]"));
        // The push walkthrough needs an account.
        assertFalse(help.contains("[push-help]"));
        phone.tap("widget-help");
        assertTrue(phone.texts().contains("Віджет показує стан світла й графік"));
        assertTrue(phone.texts().contains("[widget-help-add]"));
        phone.back();
        phone.tap("schedule-help");
        assertTrue(phone.texts().contains("Графік складає оператор, і він може змінитися будь-коли."));
        // help-home leads to the home screen, which signed out shows its login button.
        phone.tap("help-home");
        assertTrue(phone.texts().contains("[home-login]"));
    }

    @Test public void toursNeedAnAccountThenRunAndRepeat() {
        phone.launch(MainActivity.class, LAUNCHER);
        phone.tap("help");
        phone.tap("repeat");
        // Signed out, repeat explains that an account is needed and offers Google sign-in instead
        // of starting the tour.
        assertTrue(phone.texts().contains("Увійдіть в акаунт, щоб бачити свої об'єкти та графіки."));
        assertTrue(phone.texts().contains("[google-login]"));
        // The first tour starts on its own once signed in.
        phone.tap("google-login");
        // "1 з 2" reads step 1 of 2.
        assertEquals("1 з 2", text("coach-progress"));
        assertEquals("Додайте об'єкт", text("coach-title"));
        phone.tap("coach-next");
        assertEquals("2 з 2", text("coach-progress"));
        // The second step points at the push toggle.
        assertTrue(phone.texts().contains("[push-toggle]"));
        phone.tap("coach-back");
        assertEquals("Додайте об'єкт", text("coach-title"));
        // System back closes the tour and stays on the page.
        phone.back();
        // The message carries the whole screen text for a failing run.
        assertFalse(phone.texts(), phone.texts().contains("[coach-card]"));
        assertTrue(phone.texts().contains("[empty-add]"));
        phone.tap("nav-profile");
        phone.tap("help");
        // Once closed, the tour can be repeated from its first step.
        phone.tap("repeat");
        assertEquals("1 з 2", text("coach-progress"));
    }

    @Test public void whatsNewCardListsFeaturesAndShowsHow() {
        // A user of the old guide (finished) updates to this version.
        RuntimeEnvironment.getApplication().getSharedPreferences("prototype-v1", Context.MODE_PRIVATE)
                .edit().putInt("guideStep", 3).commit();
        // guideStep 3 was written with commit, which returns only once it is stored, so this
        // launch already sees it.
        phone.launch(MainActivity.class, LAUNCHER);
        phone.tap("google-login");
        // The card counts the new features.
        assertTrue(text("education-news").startsWith("Нових можливостей: "));
        phone.tap("news-open");
        assertTrue(phone.texts().contains("Що нового"));
        assertTrue(phone.texts().contains("Мапа відключень"));
        // Opening the map item starts a tour whose single next ends it, and the news card is gone
        // too.
        phone.tap("news-outage-map");
        // The map tour points at the map item of the bottom bar.
        assertEquals("Мапа відключень", text("coach-title"));
        phone.tap("coach-next");
        assertFalse(phone.texts().contains("[coach-card]"));
        assertFalse(phone.texts().contains("[education-news]"));
    }

    /**
     * Returns a TextView's text directly; for any other view it joins the text of every TextView
     * beneath it.
     */
    private String text(String tag) {
        android.view.View view = phone.find(tag);
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        collect(view, all);
        return all.toString();
    }

    /**
     * Walks depth first in child order and appends texts with no separator.
     */
    private static void collect(android.view.View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
