/*
 * The start: launches the real MainActivity in Robolectric with the stand-ins running, performs
 * the steps given in the system property "steps" (separated by ';'), and after each one prints the
 * texts on screen and saves target/start/NN.png. Steps:
 *   tap:TAG          taps the topmost shown view tagged TAG (a TAG ending in * matches any
 *                    tag that starts with the rest, e.g. tap:widget-pick-*); an untagged
 *                    dialog button is named by its framework id: button1 (positive), button2
 *                    (negative), button3 (neutral), as the printed texts show
 *   tap:TAG@X,Y      taps that view at X,Y, fractions (0..1) of its width and height
 *   type:TAG=TEXT    types TEXT into the field tagged TAG
 *   choose:TAG=TEXT  picks the option TEXT in the dropdown tagged TAG
 *   pick:TEXT        taps the item TEXT in the list on screen (a dialog's choices)
 *   back             presses back
 *   restart          ends the app's process (files, preferences and key store stay) and starts it
 *                    again from the launcher
 *   grant:WHAT       the user allows WHAT and returns to the app: notifications, install,
 *                    location
 *   deny:WHAT        the user refuses WHAT on the system's dialog the app opened: location
 *   locate:LAT,LON   the phone is at LAT,LON (location on, fresh GPS and network fixes there, a
 *                    Ukrainian carrier); put it right before the step that makes the app locate
 *   installer:ANSWER the user answers the system's install confirmation: confirm, cancel
 *   notification:tap taps the newest notification the app posted (notification:tap=TITLE: the
 *                    newest with that title)
 *   publish:OPERATOR/QUEUE=SLOTS  the operator publishes today's schedule of a queue anew, as
 *                    AccountServer.publish (slots "HH:MM-HH:MM" separated by ','); the account
 *                    server then makes its push events
 *   widget:show      prints the home screen's widgets (tappable views as [id-name]) and saves
 *                    their picture as NN.png instead of the app's screen
 *   widget:tap:NAME  taps the newest widget's view whose id is named NAME (NAME:N for the N-th)
 *   widget:place:CLS the user places a widget of provider class CLS from the launcher's list
 * A PNG the app shares is saved beside the step's screen as NN-shared.png.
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
            if (step.equals("widget:show")) {
                File png = new File(folder, String.format("%02d.png", number));
                Phone.widgetScreenshot(png);
                System.out.println("=== " + number + ": " + step + " -> " + png);
                System.out.print(Phone.widgetTexts());
                continue;
            }
            if (step.startsWith("widget:tap:")) phone.widgetTap(step.substring(11));
            else if (step.startsWith("widget:place:")) phone.placeWidget(step.substring(13));
            else if (step.equals("back")) phone.back();
            else if (step.startsWith("grant:")) phone.grant(step.substring(6));
            else if (step.startsWith("deny:")) phone.deny(step.substring(5));
            else if (step.startsWith("locate:")) {
                String[] point = step.substring(7).split(",");
                phone.locate(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            }
            else if (step.startsWith("installer:")) phone.installer(step.substring(10).equals("confirm"));
            else if (step.startsWith("notification:tap"))
                phone.tapNotification(step.startsWith("notification:tap=") ? step.substring(17) : null);
            else if (step.startsWith("publish:")) {
                String[] target = step.substring(8, step.indexOf('=')).split("/");
                stubs.account.AccountServer.publish(target[0], target[1], java.time.LocalDate.now(java.time.ZoneId.of("Europe/Kyiv")),
                        step.substring(step.indexOf('=') + 1).split(","));
                phone.settle();
            }
            else if (step.equals("restart"))
                phone.restart(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            else if (step.startsWith("tap:") && step.contains("@")) {
                String[] point = step.substring(step.indexOf('@') + 1).split(",");
                phone.tapAt(step.substring(4, step.indexOf('@')), Float.parseFloat(point[0]), Float.parseFloat(point[1]));
            } else if (step.startsWith("tap:")) phone.tap(step.substring(4));
            else if (step.startsWith("pick:")) phone.pick(step.substring(5));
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
        for (Intent intent : phone.outside) {
            System.out.println("(started outside the app: " + intent + ")");
            // A picture the app shares (directly or through the share sheet) is saved as NN-shared.png.
            Intent shared = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
            android.net.Uri stream = shared == null ? null : shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class);
            if (stream == null || !"image/png".equals(shared.getType())) continue;
            // Robolectric cannot open the provider's file descriptor on Java 17, so the file is
            // found by the provider's display name under the app's cache folder.
            String name;
            try (android.database.Cursor cursor = phone.top().getContentResolver().query(stream,
                    new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) continue;
                name = cursor.getString(0);
            }
            File file = new File(folder, String.format("%02d-shared.png", number));
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(phone.top().getCacheDir().toPath())) {
                java.nio.file.Path found = files.filter(path -> path.getFileName().toString().equals(name)).findFirst().orElse(null);
                if (found == null) continue;
                java.nio.file.Files.copy(found, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("(shared picture -> " + file + ")");
        }
        for (android.service.notification.StatusBarNotification posted : org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
            android.os.Bundle extras = posted.getNotification().extras;
            System.out.println("(notification: " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + ")");
        }
        phone.outside.clear();
    }
}
