/*
 * Stand-in for the system's answer to a committed PackageInstaller session. Robolectric's session
 * reports at once, through the status IntentSender but without EXTRA_STATUS, which an installer
 * app reads as a failure. Android instead reports STATUS_PENDING_USER_ACTION with the
 * confirmation screen's intent in EXTRA_INTENT when the user has to confirm the install (as for
 * an app updating itself from outside a store), and then the outcome once the user answers on
 * that screen. This does the same: commit answers "pending user action", and answer(...) (the
 * user on the confirmation screen, step installer:confirm or installer:cancel) sends the outcome.
 * Everything else about sessions is Robolectric's. Registered in robolectric.properties.
 */
package stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class Installer extends ShadowPackageInstaller.ShadowSession {
    /** The status receiver of the newest committed session still waiting for the user. */
    private static IntentSender waiting;

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        waiting = statusReceiver;
        send(statusReceiver, PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    }

    /** The user confirms (STATUS_SUCCESS) or cancels (STATUS_FAILURE_ABORTED) the pending install. */
    public static void answer(boolean confirm) {
        IntentSender receiver = waiting;
        if (receiver == null) throw new AssertionError("No install waits for the user");
        waiting = null;
        send(receiver, confirm ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED, null);
    }

    private static void send(IntentSender receiver, int status, Intent confirmation) {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
        try {
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException gone) {
            throw new IllegalStateException(gone);
        }
    }
}
