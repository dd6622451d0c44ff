/*
 * Checks a release descriptor for a newer APK and caches the result in the private "app-update"
 * preferences. check() records the attempt and runs read() on one shared background thread, then
 * reports AVAILABLE, LATEST or FAILED to the callback. read() validates the reply with parse() and
 * then caches or clears the release. available(), banner(), snooze() and reveal() work only from
 * the cached values, and due() decides from the stored timestamps when to check again.
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Проверяет наличие новой APK-версии и хранит результат проверки и откладывания баннера в
 * SharedPreferences. Вне debug-режима допускается только HTTPS-источник.
 */
final class AppUpdate {
    /**
     * INTERVAL is the minimum gap after a successful check, RETRY the minimum gap after any
     * attempt, and SNOOZE how long a dismissed banner stays hidden for one version code.
     */
    static final long INTERVAL = 3L * 60 * 60 * 1000;
    static final long RETRY = 30L * 60 * 1000;
    static final long SNOOZE = 3L * 24 * 60 * 60 * 1000;
    static final String PATH = "/android-release.json";
    static final int AVAILABLE = 1;
    static final int LATEST = 2;
    static final int FAILED = 3;

    static final class Release {
        final String version;
        final int code;
        final String apk;
        final String sha256;

        Release(String version, int code, String apk, String sha256) {
            this.version = version;
            this.code = code;
            this.apk = apk;
            this.sha256 = sha256;
        }
    }

    /**
     * Returns null unless every field matches. The package must equal ours, and version_code must
     * be a positive JSON integer; a string or a fractional number is rejected. The version must be
     * three dot-separated groups of one to three digits, and sha256 must be 64 lowercase hex
     * digits. For version "1.2.3" the only accepted apk is "/downloads/belvozo-1.2.3.apk".
     */
    static Release parse(JSONObject response, String packageName) {
        if (response == null || !packageName.equals(response.optString("package"))) return null;
        Object value = response.opt("version_code");
        String version = response.optString("version");
        String apk = response.optString("apk");
        String sha256 = response.optString("sha256");
        if (!(value instanceof Integer)) return null;
        int code = (Integer) value;
        if (code <= 0 || !Pattern.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}", version)
                || !apk.equals("/downloads/belvozo-" + version + ".apk")
                || !Pattern.matches("[0-9a-f]{64}", sha256)) return null;
        return new Release(version, code, apk, sha256);
    }

    /**
     * With nonProduction set, only plain http to a loopback or emulator-host address passes, so
     * https is refused there. Otherwise only https with a host passes. A null or malformed
     * endpoint makes URI.create throw, which yields false.
     */
    static boolean allowed(String endpoint, boolean nonProduction) {
        try {
            URI uri = URI.create(endpoint);
            boolean local = "http".equals(uri.getScheme()) && Arrays.asList(
                    "127.0.0.1", "localhost", "10.0.2.2").contains(uri.getHost());
            if (nonProduction) return local;
            return "https".equals(uri.getScheme()) && uri.getHost() != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean allowed(String endpoint) { return allowed(endpoint, false); }
    static String url(String endpoint, Release release) { return endpoint + release.apk; }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Both are static, so across all instances only one check runs at a time.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    static boolean running() { return RUNNING.get(); }
    interface Callback { void done(int status); }

    private final SharedPreferences prefs;
    private final String packageName;
    private final int installed;

    AppUpdate(Context context) { this(context, BuildConfig.VERSION_CODE); }
    AppUpdate(Context context, int installedCode) {
        prefs = context.getSharedPreferences("app-update", Context.MODE_PRIVATE);
        packageName = context.getPackageName();
        installed = installedCode;
    }

    /**
     * A cached release counts only while its code is above the installed one, so after an update
     * the stale entry is ignored without being cleared.
     */
    Release available() {
        int code = prefs.getInt("code", 0);
        if (code <= installed) return null;
        return new Release(prefs.getString("version", ""), code,
                prefs.getString("apk", ""), prefs.getString("sha256", ""));
    }

    /**
     * A banner snoozed at t stays hidden until t plus SNOOZE, but a different code shows at once.
     * A clock set back before snoozedAt also shows it.
     */
    boolean banner(long now) {
        Release release = available();
        if (release == null) return false;
        long snoozedAt = prefs.getLong("snoozed_at", 0);
        return prefs.getInt("snoozed_code", 0) != release.code
                || now < snoozedAt || now - snoozedAt >= SNOOZE;
    }

    void snooze(long now) {
        Release release = available();
        if (release != null) prefs.edit()
                .putInt("snoozed_code", release.code).putLong("snoozed_at", now).apply();
    }

    /**
     * Missing timestamps read as 0, so a fresh install is due at once, and a clock earlier than a
     * stored time counts as due.
     */
    boolean due(long now) {
        long checkedAt = prefs.getLong("checked_at", 0);
        long attemptedAt = prefs.getLong("attempt_at", 0);
        return (now < checkedAt || now - checkedAt >= INTERVAL)
                && (now < attemptedAt || now - attemptedAt >= RETRY);
    }

    void reveal() {
        prefs.edit().remove("snoozed_code").remove("snoozed_at").apply();
    }

    boolean check(String endpoint, long now, Callback callback) {
        // A second call while one runs returns false and records no attempt.
        if (!RUNNING.compareAndSet(false, true)) return false;
        // Recording the attempt before queuing makes due() hold off for RETRY while the request is
        // pending.
        prefs.edit().putLong("attempt_at", now).apply();
        WORKER.execute(() -> {
            int status;
            // RUNNING is released before the callback, so the callback may start another check.
            // The callback runs on the worker thread.
            try { status = read(endpoint, now); } finally { RUNNING.set(false); }
            callback.done(status);
        });
        return true;
    }

    /**
     * Запрашивает описание релиза; время проверки сохраняется только при корректном ответе.
     */
    int read(String endpoint, long now) {
        prefs.edit().putLong("attempt_at", now).apply();
        try {
            Release release = parse(new AccountApi(endpoint).request("GET", PATH,
                    null, null, null), packageName);
            // This editor is applied only when a release parsed, so a failed reply keeps the old
            // checked_at and due() retries after RETRY rather than INTERVAL.
            SharedPreferences.Editor edit = prefs.edit().putLong("checked_at", now);
            if (release != null && release.code > installed) {
                edit.putString("version", release.version).putInt("code", release.code)
                        .putString("apk", release.apk).putString("sha256", release.sha256)
                        .apply();
                return AVAILABLE;
            }
            // A valid but not newer release drops the cached one.
            if (release != null) edit.remove("version").remove("code")
                    .remove("apk").remove("sha256").apply();
            return release == null ? FAILED : LATEST;
        } catch (Exception ignored) {
            return FAILED;
        }
    }
}
