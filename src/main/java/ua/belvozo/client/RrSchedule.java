/*
 * Parses one address's RR source record into validated events sorted by start and an OutageEvents
 * projection built from them. It then turns the record into a one-line text for display. The
 * record's state and observation time decide, through fresh, whether events are shown at all.
 * validKind and title are shared with the history items, so both accept the same kinds and title
 * limits.
 */
package ua.belvozo.client;

import android.content.Context;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RrSchedule {
    static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT).withZone(Schedule.ZONE);

    static boolean validKind(String kind) {
        // matches tests the whole string, so "gpv" passes, while "GPV", an empty string or a
        // longer kind fail.
        return kind.matches("[a-z_]{1,40}");
    }

    static String title(JSONObject object) throws JSONException {
        // A missing title becomes empty. Trimming happens before the 120-character check, so
        // surrounding spaces do not count toward it.
        String title = object.optString("title", "").trim();
        if (title.length() > 120) throw new JSONException("Invalid RR event title");
        return title;
    }

    static int kindLabel(String kind) {
        switch (kind) {
            case "restriction": return R.string.rr_restriction;
            case "third_party": return R.string.rr_third_party;
            case "gpv": return R.string.rr_gpv;
            case "gav": return R.string.rr_gav;
            // Kinds not listed here, including "other", fall back to the generic label.
            default: return R.string.rr_other;
        }
    }

    static String kindText(Context context, String kind, String title) {
        // Only the "other" kind shows the server's own title; every other kind uses its localized
        // label even when a title is present.
        return kind.equals("other") && !title.isEmpty() ? title
                : context.getString(kindLabel(kind));
    }

    static final class Event {
        final Instant start;
        final Instant end;
        final String kind;
        final String title;

        Event(JSONObject object) throws JSONException {
            start = Instants.parse(object.getString("start"));
            end = Instants.parse(object.getString("end"));
            kind = object.getString("kind");
            if (!end.isAfter(start) || !validKind(kind)) throw new JSONException("Invalid RR event");
            title = RrSchedule.title(object);
        }

        String label(Context context) {
            return kindText(context, kind, title) + " · "
                    + TIME.format(start) + " — " + TIME.format(end);
        }
    }

    final String address;
    final String state;
    final String status;
    final Instant observed;
    final List<Event> events;
    final OutageEvents projection;

    RrSchedule(JSONObject object) throws JSONException {
        address = object.getString("address");
        state = object.getString("state");
        status = object.getString("status");
        observed = object.isNull("observed_at") ? null
                : Instant.ofEpochMilli((long) (object.getDouble("observed_at") * 1000));
        // State must be one of three values, while status is not checked here and only matters in
        // summary.
        if (address.length() > 256 || !Arrays.asList("ok", "pending", "unavailable").contains(state))
            throw new JSONException("Invalid RR source");
        List<Event> parsed = new ArrayList<>();
        JSONArray source = object.getJSONArray("intervals");
        // The count is checked before any event is parsed, so an oversized list is rejected
        // cheaply.
        if (source.length() > 128) throw new JSONException("Too many RR events");
        try {
            for (int index = 0; index < source.length(); index++)
                parsed.add(new Event(source.getJSONObject(index)));
        } catch (DateTimeException error) {
            throw new JSONException("Invalid RR time");
        }
        // Sorting by start lets summary take the first event that has not yet ended.
        parsed.sort(Comparator.comparing(event -> event.start));
        events = Collections.unmodifiableList(parsed);
        List<OutageEvents.Window> windows = new ArrayList<>();
        for (Event event : events) windows.add(new OutageEvents.Window(event.start, event.end));
        projection = new OutageEvents(windows, observed, state);
    }

    boolean fresh(Instant now, boolean offline) {
        // Observation times up to 60 seconds ahead of now are tolerated, and later ones fail. Data
        // exactly Schedule.FRESHNESS old still counts as fresh.
        return !offline && state.equals("ok") && observed != null
                && !observed.isAfter(now.plusSeconds(60))
                && Duration.between(observed, now).compareTo(Schedule.FRESHNESS) <= 0;
    }

    String summary(Context context, Instant now, boolean offline) {
        // The checks run in order: offline, then pending, then stale, so a pending source shows as
        // pending even with an old observation.
        if (offline) return context.getString(R.string.widget_offline);
        if (state.equals("pending")) return context.getString(R.string.rr_pending);
        if (!fresh(now, false)) return context.getString(R.string.rr_unavailable);
        // The first event whose end is after now may already have started, so an ongoing event is
        // shown ahead of later ones.
        for (Event event : events) if (event.end.isAfter(now)) return event.label(context);
        return context.getString(status.equals("no_registered_events")
                ? R.string.rr_no_events : R.string.rr_no_upcoming);
    }
}
