/*
 * Checks that a signed-out launch from the launcher shows a visible Google sign-in button with its
 * Ukrainian label.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void signedOutStartOffersGoogleSignIn() {
        Phone phone = new Phone();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // isShown requires the view and each of its ancestors to be visible.
        assertTrue(phone.find("google-login").isShown());
        assertTrue(phone.texts().contains("Увійти через Google"));
    }
}
