/*
 * The start: launches the real MainActivity in Robolectric with the stand-ins running, performs
 * the steps given in the system property "steps" (separated by ';'), and after each one prints the
 * texts on screen and saves target/start/NN.png. Steps:
 *   tap:TAG          taps the topmost shown view tagged TAG
 *   type:TAG=TEXT    types TEXT into the field tagged TAG
 *   choose:TAG=TEXT  picks the option TEXT in the dropdown tagged TAG
 *   back             presses back
 * Run it as README.md shows; it is not part of the test suite.
 */
package stubs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ua.belvozo.client.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public final class Start {
    @Test public void run() throws Exception {
        Servers.start();
        Phone phone = new Phone();
        File folder = new File(System.getProperty("start.dir", "target/start"));
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        show(phone, folder, 0, "start");
        String steps = System.getProperty("steps", "");
        int number = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            number++;
            if (step.equals("back")) phone.back();
            else if (step.startsWith("tap:")) phone.tap(step.substring(4));
            else if (step.startsWith("type:") || step.startsWith("choose:")) {
                int colon = step.indexOf(':'), equals = step.indexOf('=');
                String tag = step.substring(colon + 1, equals), text = step.substring(equals + 1);
                if (step.startsWith("type:")) phone.type(tag, text);
                else phone.choose(tag, text);
            } else throw new IllegalArgumentException("Unknown step " + step);
            show(phone, folder, number, step);
        }
    }

    private static void show(Phone phone, File folder, int number, String step) throws Exception {
        File png = new File(folder, String.format("%02d.png", number));
        phone.screenshot(png);
        System.out.println("=== " + number + ": " + step + " -> " + png);
        System.out.print(phone.texts());
        for (Intent intent : phone.outside) System.out.println("(started outside the app: " + intent + ")");
        phone.outside.clear();
    }
}
