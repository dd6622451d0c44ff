/*
 * Downloads an app update into a PackageInstaller session and commits it, keeping progress in
 * static fields that UI code reads and hears about through one listener. start claims the work and
 * hands it to a single background thread. That thread streams the file into the session while
 * hashing it, checks size and SHA-256, then commits; the installer's answer comes back through
 * status. Every change posts a callback to the main thread, and a failure abandons the session and
 * records a short reason in failed.
 */
package ua.belvozo.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

final class AppInstall {
  /**
   * start begins a cycle from any state except DOWNLOADING or INSTALLING. A worker failure or
   * status ends the cycle in IDLE or FAILED.
   */
  static final int IDLE = 0, DOWNLOADING = 1, INSTALLING = 2, FAILED = 3;
  // Largest download accepted, whether announced by Content-Length or counted
  // while reading.
  static final long MAX_BYTES = 100L * 1024 * 1024;
  interface Committer {void commit(Context context, PackageInstaller.Session session) throws Exception;}
  // Replaceable seams; the defaults commit a real install and ask the package
  // manager whether installs may be requested.
  static volatile Committer committer = AppInstall::commit;
  static volatile java.util.function.Predicate<Context> permitted =
      context -> context.getPackageManager().canRequestPackageInstalls();

  interface Listener {void changed();}

  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static volatile int state = IDLE;
  // 0-100 of a known Content-Length; -1 while indeterminate.
  private static volatile int percent = -1;
  private static volatile Intent confirmation;
  static volatile String failed = "";
  private static volatile Listener listener;

  private AppInstall() {}

  static boolean allowed(Context context) {
    return permitted.test(context);
  }

  static int state() {
    return state;
  }

  static int percent() {
    return percent;
  }

  static boolean busy() {
    int current = state;
    return current == DOWNLOADING || current == INSTALLING;
  }

  /**
   * Only one listener is kept; a later listen replaces the earlier one.
   */
  static void listen(Listener next) {
    listener = next;
  }

  static void unlisten(Listener previous) {
    // Clears only if the caller is still the registered listener, so an old screen cannot remove a
    // newer registration.
    if (listener == previous) listener = null;
  }

  static boolean start(Context context, String origin, AppUpdate.Release release) {
    // Checking busy and setting DOWNLOADING under one lock stops two concurrent starts from both
    // going ahead; a rejected start returns false.
    synchronized (AppInstall.class) {
      if (busy()) return false;
      state = DOWNLOADING;
      percent = -1;
      confirmation = null;
      failed = "";
    }
    Context application = context.getApplicationContext();
    changed();
    WORKER.execute(() -> {
      PackageInstaller installer = application.getPackageManager().getPackageInstaller();
      int sessionId = -1;
      try {
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restrict the session to this app's own package.
        params.setAppPackageName(application.getPackageName());
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // From Android S the session asks to install without a prompt. When the system still
          // needs one, status receives a pending-user-action intent.
          params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
          download(AppUpdate.url(origin, release), release.sha256, session);
          state = INSTALLING;
          changed();
          // commit only hands the session over, and the outcome arrives asynchronously, so state
          // stays INSTALLING here.
          committer.commit(application, session);
        }
      } catch (Exception failure) {
        // Give the staged session back on any failure; an error while
        // abandoning it is ignored.
        if (sessionId != -1) {
          try {
            installer.abandonSession(sessionId);
          } catch (RuntimeException ignored) {
          }
        }
        // Record the failure's class, plus the message for I/O errors.
        failed = failure.getClass().getSimpleName()
            + (failure instanceof IOException ? ":" + failure.getMessage() : "");
        state = FAILED;
        changed();
      }
    });
    return true;
  }

  private static void download(String url, String expected, PackageInstaller.Session session) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      // With redirects disabled, a redirect response is not 200 and fails as download_status.
      connection.setInstanceFollowRedirects(false);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("download_status");
      long length = connection.getContentLengthLong();
      // An unknown length is -1 and passes this check; the limit is then enforced while bytes are
      // counted.
      if (length > MAX_BYTES) throw new IOException("download_size");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[64 * 1024];
      long total = 0;
      try (InputStream source = connection.getInputStream();
           OutputStream out = session.openWrite("base.apk", 0, length > 0 ? length : -1)) {
        for (int read; (read = source.read(buffer)) > 0; ) {
          total += read;
          // Also rejects a body longer than the announced Content-Length, before the extra bytes
          // are written.
          if (total > MAX_BYTES || (length > 0 && total > length)) throw new IOException("download_size");
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
          // For example, 50,000 of 200,000 bytes gives 25. The product is a long, so it cannot
          // overflow within the size limit, and listeners hear only of changed values.
          int next = length > 0 ? (int) (100 * total / length) : -1;
          if (next != percent) {
            percent = next;
            changed();
          }
        }
        session.fsync(out);
      }
      // The hash covers exactly the bytes written to the session; expected must be lowercase hex,
      // the form hex produces.
      if (!hex(digest.digest()).equals(expected)) throw new IOException("download_sha256");
    } finally {
      connection.disconnect();
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    // Masking after the shift drops sign extension: byte -1 gives 15 and 15, printed as ff.
    for (byte value : bytes) out.append(Character.forDigit(value >> 4 & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
    return out.toString();
  }

  private static void commit(Context context, PackageInstaller.Session session) {
    // The install result is delivered to UpdateInstallReceiver.
    session.commit(PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateInstallReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
  }

  static void status(int installerStatus, Intent statusIntent) {
    // Success and a user abort both end the cycle quietly; any other status
    // is a failure.
    if (installerStatus == PackageInstaller.STATUS_PENDING_USER_ACTION && statusIntent != null) {
      // A pending user action hands over the prompt without changing state.
      confirmation = statusIntent;
      changed();
    } else {
      state = installerStatus == PackageInstaller.STATUS_SUCCESS
          || installerStatus == PackageInstaller.STATUS_FAILURE_ABORTED ? IDLE : FAILED;
      changed();
    }
  }

  static Intent takeConfirmation() {
    // Returns the prompt intent once and clears it, so the same confirmation is not shown twice.
    Intent intent = confirmation;
    confirmation = null;
    return intent;
  }

  // Clears a reported failure; any other state is left alone.
  static void acknowledge() {
    if (state == FAILED) state = IDLE;
  }

  private static void changed() {
    // The listener is read when the posted task runs, so one removed in between is not called.
    MAIN.post(() -> {
      Listener current = listener;
      if (current != null) current.changed();
    });
  }
}
