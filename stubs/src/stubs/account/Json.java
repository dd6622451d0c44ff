/*
 * Small helpers over org.json (Android's under Robolectric) for the account server stand-in:
 * building objects, copying, reading typed request fields with 422 on a wrong type, and the
 * timestamp and minute formats the client reads.
 */
package stubs.account;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    /** The client's zone (Schedule.ZONE). */
    static final ZoneId KYIV = ZoneId.of("Europe/Kiev");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private Json() {}

    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2)
                object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return object;
    }

    static JSONArray array(Collection<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value == null ? JSONObject.NULL : value);
        return array;
    }

    static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        if (object == null) return keys;
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            values.add(array.isNull(i) ? null : array.optString(i));
        return values;
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            if (value != null) values.add(value);
        }
        return values;
    }

    /** ISO-8601 with the Kyiv offset, seconds always written: 2025-01-10T10:00:00+02:00. */
    static String stamp(Instant instant) {
        return STAMP.format(instant.atZone(KYIV));
    }

    static Instant now() {
        return AccountServer.clock.instant();
    }

    static LocalDate today() {
        return now().atZone(KYIV).toLocalDate();
    }

    /**
     * The wall-clock minute of a local Kyiv day as the client reads it (Schedule.Slot.start and
     * end): local time HH:MM, and 1440 the next midnight.
     */
    static Instant at(LocalDate date, int minute) {
        if (minute >= 1440) return date.plusDays(1).atStartOfDay(KYIV).toInstant();
        return date.atTime(minute / 60, minute % 60).atZone(KYIV).toInstant();
    }

    /** "HH:MM" (24:00 allowed) as minutes of the day. */
    static int minutes(String text) {
        String[] parts = text.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    static String hm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    // Request fields: a missing required field or a wrong type is a 422.

    static String string(JSONObject body, String key) {
        Object value = body.opt(key);
        if (!(value instanceof String)) throw new AccountServer.Fail(422, "invalid_" + key);
        return (String) value;
    }

    /** Absent or null gives null; another type is a 422. */
    static String optString(JSONObject body, String key) {
        Object value = body.opt(key);
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof String)) throw new AccountServer.Fail(422, "invalid_" + key);
        return (String) value;
    }

    static long integer(JSONObject body, String key) {
        Object value = body.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new AccountServer.Fail(422, "invalid_" + key);
        return ((Number) value).longValue();
    }

    static Long optInteger(JSONObject body, String key) {
        Object value = body.opt(key);
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new AccountServer.Fail(422, "invalid_" + key);
        return ((Number) value).longValue();
    }

    static boolean bool(JSONObject body, String key) {
        Object value = body.opt(key);
        if (!(value instanceof Boolean)) throw new AccountServer.Fail(422, "invalid_" + key);
        return (Boolean) value;
    }
}
