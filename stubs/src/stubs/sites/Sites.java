/*
 * Stand-ins for the regional power operators' web sites the app reads directly (DTEK's Odesa and
 * Dnipro portals, Poltavaoblenergo, Ternopiloblenergo, Sumyoblenergo, Chernivtsioblenergo) and
 * for the map-tile host: register() routes their host names on the shared listener (Servers).
 * Each site answers over the small address set in stubs/data/sites (or the folder named by the
 * system property stubs.data plus /sites), read once when the listener starts. Also the helpers
 * they share: request fields, JSON answers, Kyiv time and outage windows from the data.
 */
package stubs.sites;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.Servers;

public final class Sites {
    /** The operators' wall clock. */
    static final ZoneId ZONE = ZoneId.of("Europe/Kiev");
    /** Outages given as "started_minutes_ago" count back from here, so they hold still in a run. */
    static final Instant STARTED = Instant.now();
    private static final Locale UK = new Locale("uk");

    private Sites() {}

    /** Routes every operator site and the tile host to its stand-in. */
    public static void register() {
        try {
            routes();
        } catch (JSONException e) {
            throw new IllegalStateException("Site data: " + e.getMessage(), e);
        }
    }

    private static void routes() throws JSONException {
        Queues queues = new Queues(read("queues.json"));
        Servers.route("www.dtek-oem.com.ua", new Dtek(read("dtek-oem.json"), queues));
        Servers.route("www.dtek-dnem.com.ua", new Dtek(read("dtek-dnem.json"), queues));
        Servers.route("www.poe.pl.ua", new Poe(read("poe.json"), queues));
        Servers.route("api-poweron.toe.com.ua", new Toe(read("toe.json"), queues));
        Servers.route("www.soe.com.ua", new Soe(read("soe.json"), queues));
        Servers.route("oblenergo.cv.ua", new Cv(read("cv.json")));
        Servers.route("tile.openstreetmap.org", new Tiles());
    }

    static JSONObject read(String name) {
        File file = new File(new File(System.getProperty("stubs.data", "stubs/data"), "sites"), name);
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Site data " + file + ": " + e.getMessage(), e);
        }
    }

    /** Name/value pairs of a query string or a form body, percent- and plus-decoded, in order. */
    static Map<String, List<String>> fields(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            out.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return out;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return text;
        }
    }

    static Map<String, List<String>> query(HttpExchange exchange) {
        return fields(exchange.getRequestURI().getRawQuery());
    }

    /** The form fields of a POST body (application/x-www-form-urlencoded). */
    static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
        return fields(new String(body(exchange), StandardCharsets.UTF_8));
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                if (out.size() + count > 1 << 20) throw new IOException("Request too large");
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }

    /** The first value of a field, or "" when it is absent. */
    static String first(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static void json(HttpExchange exchange, int status, Object value, String type) throws IOException {
        Servers.send(exchange, status, type, String.valueOf(value));
    }

    static void json(HttpExchange exchange, Object value) throws IOException {
        json(exchange, 200, value, "application/json; charset=utf-8");
    }

    /** A data or request fault the stand-in cannot answer: a 500, as a broken site would give. */
    static void failed(HttpExchange exchange, JSONException error) throws IOException {
        Servers.send(exchange, 500, "text/plain; charset=utf-8", "Internal Server Error: " + error.getMessage());
    }

    static void notFound(HttpExchange exchange) throws IOException {
        Servers.send(exchange, 404, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><body><h1>404</h1><p>Сторінку не знайдено</p></body></html>");
    }

    static boolean method(HttpExchange exchange, String method) {
        return exchange.getRequestMethod().equalsIgnoreCase(method);
    }

    static Instant now() {
        return Instant.now();
    }

    static LocalDate today(Instant now) {
        return now.atZone(ZONE).toLocalDate();
    }

    static LocalDateTime local(Instant instant) {
        return instant.atZone(ZONE).toLocalDateTime();
    }

    /** A day's "HH:MM" (24:00 = the end of the day) as an instant in Kyiv time. */
    static Instant at(LocalDate day, String time) {
        return day.atStartOfDay().plusMinutes(minutes(time)).atZone(ZONE).toInstant();
    }

    static int minutes(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length != 2) throw new IllegalStateException("Bad time " + time);
        int value = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        if (value < 0 || value > 24 * 60) throw new IllegalStateException("Bad time " + time);
        return value;
    }

    /** Search fold: lower case, no apostrophes, single spaces. */
    static String fold(String text) {
        return text.toLowerCase(UK).replaceAll("['’ʼ`]", "").replaceAll("\\s+", " ").trim();
    }

    static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    /** When an outage of the data runs: start and end (null = open-ended). */
    static final class Window {
        final Instant start;
        final Instant end;

        Window(Instant start, Instant end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Either started_minutes_ago (before the stand-in started) with lasts_minutes (null =
         * open-ended), or a day offset from today with from and to.
         */
        static Window of(JSONObject row, LocalDate today) throws JSONException {
            if (row.has("started_minutes_ago")) {
                Instant start = STARTED.minus(Duration.ofMinutes(row.optLong("started_minutes_ago")));
                return new Window(start, row.isNull("lasts_minutes") ? null
                        : start.plus(Duration.ofMinutes(row.optLong("lasts_minutes"))));
            }
            LocalDate day = today.plusDays(row.optInt("day"));
            return new Window(at(day, row.getString("from")), at(day, row.getString("to")));
        }

        boolean active(Instant now) {
            return !now.isBefore(start) && (end == null || now.isBefore(end));
        }

        boolean ended(Instant now) {
            return end != null && !now.isBefore(end);
        }
    }
}
