/*
 * Keeps a rolling log of at most MAX failure records, stored as one JSON array string in private
 * SharedPreferences. Each record reduces a throwable to its root cause, a few filtered stack
 * frames and a scrubbed message. The record method appends to the log, entries reads it back, and
 * report adds app and device details and trims the entries to a byte limit. Calling install once
 * chains an uncaught-exception handler that records a crash before passing it on.
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticLog {
    static final int MAX = 40;
    private static final String FILE = "diagnostics-v1";
    private static final String ENTRIES = "entries";
    /**
     * Runs of five or more digits, and anything shaped like an email address, are replaced with an
     * ellipsis in stored messages.
     */
    private static final Pattern DIGITS = Pattern.compile("[0-9]{5,}");
    private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@]+");

    private DiagnosticLog() {}

    static JSONObject entry(String stage, ScheduleRepository.Failure failure,
            Throwable error, Instant now) throws JSONException {
        JSONObject object = new JSONObject().put("at", now.toString()).put("where", stage)
            .put("cause", failure.name()).put("status", error instanceof AccountApi.Failure
                ? ((AccountApi.Failure) error).status : JSONObject.NULL);
        // With no throwable, the keys are still written with empty values, so every entry has the
        // same shape.
        if (error == null) return object.put("error", "").put("frames", new JSONArray())
            .put("message", "");
        // Follows the cause chain to its deepest throwable, stopping when the cause is null or the
        // throwable itself.
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        return object.put("error", root.getClass().getName())
            .put("frames", new JSONArray(frames(root))).put("message", message(root));
    }

    static List<String> frames(Throwable error) {
        List<String> app = new ArrayList<>();
        List<String> platform = new ArrayList<>();
        for (StackTraceElement element : error.getStackTrace()) {
            String text = element.getClassName() + "." + element.getMethodName()
                + ":" + element.getLineNumber();
            // Frames that don't fit the "Class.method:line" shape are dropped; a negative line
            // number such as -2 still fits.
            if (!text.matches("[A-Za-z_$][A-Za-z0-9_$.<>]{0,159}:-?[0-9]{1,6}")) continue;
            (element.getClassName().startsWith("ua.belvozo.") ? app : platform).add(text);
        }
        List<String> frames = new ArrayList<>();
        // When the throw site is outside ua.belvozo., or there are no app frames, the first
        // platform frame goes first to show where it failed. Example: a top frame in java.time,
        // three app frames and five platform frames give platform 1, the three app frames, then
        // platform 2 and 3, for six in all.
        if (!platform.isEmpty() && (app.isEmpty() || !error.getStackTrace()[0]
                .getClassName().startsWith("ua.belvozo."))) frames.add(platform.get(0));
        for (String frame : app) if (frames.size() < 6) frames.add(frame);
        for (String frame : platform) if (frames.size() < 6 && !frames.contains(frame)) {
            frames.add(frame);
        }
        return frames;
    }

    static String message(Throwable error) {
        // Only DateTimeException, or an IOException that is not an AccountApi.Failure, keeps its
        // message; any other type yields an empty string.
        String text = (error instanceof DateTimeException || error instanceof IOException
            && !(error instanceof AccountApi.Failure)) && error.getMessage() != null
            ? error.getMessage() : "";
        text = EMAIL.matcher(text).replaceAll("…");
        text = DIGITS.matcher(text).replaceAll("…").replaceAll("\\s+", " ").trim();
        return text.length() > 160 ? text.substring(0, 160) : text;
    }

    static synchronized void record(Context context, String stage,
            ScheduleRepository.Failure failure, Throwable error) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            JSONArray previous = new JSONArray(preferences.getString(ENTRIES, "[]"));
            JSONArray next = new JSONArray();
            // Copies only the newest MAX - 1 old entries, so the list never exceeds MAX after the
            // append; with 40 stored it starts at index 1.
            for (int index = Math.max(0, previous.length() - MAX + 1);
                    index < previous.length(); index++) next.put(previous.get(index));
            next.put(entry(stage, failure, error, Instant.now()));
            preferences.edit().putString(ENTRIES, next.toString()).commit();
        } catch (JSONException | RuntimeException ignored) {
        }
    }

    static synchronized JSONArray entries(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(ENTRIES, "[]"));
        } catch (JSONException ignored) {
            // Corrupt stored text reads back as an empty log.
            return new JSONArray();
        }
    }

    /** Support payload with app, device and schedule counts plus the recorded entries. */
    static JSONObject report(Context context, AccountSnapshot snapshot) throws JSONException {
        int schedules = 0;
        for (PrototypeStore.Tracking item : snapshot.trackings) {
            schedules += snapshot.snapshots(item.key).size();
        }
        String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        JSONObject base = new JSONObject()
            .put("app_version", BuildConfig.VERSION_NAME.replaceAll("-.*", "")).put("app_code", BuildConfig.VERSION_CODE)
            .put("android", String.valueOf(Build.VERSION.RELEASE)).put("sdk", Build.VERSION.SDK_INT)
            .put("device", device.length() > 60 ? device.substring(0, 60) : device)
            .put("failure", snapshot.failure().name()).put("offline", snapshot.offline())
            .put("trackings", snapshot.trackings.size()).put("schedules", schedules);
        return bounded(base, entries(context));
    }

    /** Drops the oldest entries until the report fits in 15000 UTF-8 bytes. */
    static JSONObject bounded(JSONObject base, JSONArray entries) throws JSONException {
        JSONObject payload = base.put("entries", entries);
        int skipped = 0;
        while (payload.toString().getBytes(StandardCharsets.UTF_8).length > 15_000
                && skipped < entries.length()) {
            JSONArray trimmed = new JSONArray();
            for (int index = ++skipped; index < entries.length(); index++)
                trimmed.put(entries.get(index));
            payload.put("entries", trimmed);
        }
        return payload;
    }

    static void install(Context context) {
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Only checks the current default handler, so repeated calls don't wrap a Recorder in
        // another Recorder.
        if (previous instanceof Recorder) return;
        Thread.setDefaultUncaughtExceptionHandler(new Recorder(app, previous));
    }

    private static final class Recorder implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler previous;

        Recorder(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        @Override public void uncaughtException(Thread thread, Throwable error) {
            // The previous handler still runs afterwards, so the platform's normal crash handling
            // goes on.
            record(context, "crash", ScheduleRepository.Failure.NONE, error);
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }
}
