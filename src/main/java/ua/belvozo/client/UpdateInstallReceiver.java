/*
 * Receives PackageInstaller session status broadcasts and passes the status to AppInstall.status.
 * A missing status counts as failure. When the installer needs the user to confirm, it also passes
 * the confirmation Intent taken from EXTRA_INTENT; otherwise it passes null.
 */
package ua.belvozo.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        AppInstall.status(status, status == PackageInstaller.STATUS_PENDING_USER_ACTION
                ? confirmation(intent) : null);
    }

    private static Intent confirmation(Intent intent) {
        // API 33 and later use the typed getParcelableExtra; older versions use the deprecated
        // untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return legacy(intent);
    }

    @SuppressWarnings("deprecation")
    private static Intent legacy(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
