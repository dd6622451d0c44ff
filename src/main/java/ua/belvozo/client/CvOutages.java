/*
 * Looks up planned and emergency outages for one tracked address by posting the operator's outage
 * form and turning the returned HTML table into CurrentOutage objects. read derives the form's
 * district, settlement and street query from the tracked place, then calls post once per queried
 * day, parses each answer with rows and filters each row through outage, which checks the street
 * and house against the tracked place. Any unreadable address, refused form, malformed row or
 * network failure ends the whole read with an IOException. json writes an outage back into the
 * feed shape that CurrentOutage's JSON constructor reads.
 */
package ua.belvozo.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches published planned and emergency power cuts from the operator's form. */
final class CvOutages {
    /**
     * Operator kind that of requires before it builds a reader.
     */
    static final String KIND = "cv-planovi-avarijni-v1";
    static final Duration PLANNED_INTERVAL = Duration.ofHours(6);
    static final Duration STALE = Duration.ofMinutes(45);

    /** The operator's form endpoint. */
    static final String PRODUCTION =
            "https://oblenergo.cv.ua/shutdowns/planovi_avarijni_result.php";
    /**
     * Cap of 1 MiB passed to SiteLookup.body when reading an answer.
     */
    private static final int LIMIT = 1024 * 1024;
    /**
     * rows throws once it has collected more than this many rows.
     */
    private static final int MAX_ROWS = 300;
    /** Days of planned notices queried, starting today. */
    static final int DAYS = 7;

    /** Maps the district number in the settlement id to the form's district code. */
    private static final int[] DISTRICT =
            new int[] { 0, 1, 6, 2, 12, 10, 7, 11, 5, 3, 8, 4, 9 };

    /**
     * Reluctant, DOTALL patterns so each match stops at the first closing tag even when a row or
     * cell spans several lines.
     */
    private static final Pattern ROW = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL);
    private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL);
    /**
     * Group 1 is the street text; the optional group 2 is the house list that follows a comma, an
     * optional <br> and a <span>.
     */
    private static final Pattern ADDRESS =
            Pattern.compile("^(.*?)(?:,\\s*(?:<br>\\s*)?<span>(.*)</span>)?$", Pattern.DOTALL);
    // Settlement type prefixes stripped before the form query.
    private static final Pattern SETTLEMENT_TYPE = Pattern.compile(
            "^(?:м\\.|с\\.|с-ще|смт\\.?|селище|село|місто)\\s*");
    /**
     * The form's times carry no zone; time reads them as local times in Schedule.ZONE.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);

    private final String url;
    final String page;

    CvOutages(String url, String page) {
        this.url = url;
        this.page = page;
    }

    /**
     * Returns null unless the operator uses this kind and its outage URL is exactly PRODUCTION.
     */
    static CvOutages of(ScheduleRepository.Operator operator, String apiOrigin) {
        if (operator == null || !KIND.equals(operator.phoneOutagesKind)) return null;
        String source = operator.phoneOutagesUrl;
        return source.equals(PRODUCTION) ? new CvOutages(source, operator.phoneOutagesPage) : null;
    }

    /** Complete tracked place identity. */
    static String place(PrototypeStore.Tracking tracking) {
        // Joins settlement id, street and house with '|', so places differing in any one of them
        // give different keys.
        return tracking.placeSettlementId + "|" + tracking.placeStreet + "|" + tracking.placeHouse;
    }

    /** Form district code taken from the tracked settlement id, or 0 when unknown. */
    static int district(PrototypeStore.Tracking tracking) {
        // Reads the number after a leading "cv|", such as 3 from "cv|3|...", and looks it up in
        // DISTRICT; a missing match or a number outside 1..12 gives 0, which read rejects.
        Matcher matcher = Pattern.compile("^cv\\|(\\d{1,2})\\|").matcher(tracking.placeSettlementId);
        if (!matcher.find()) return 0;
        int number = Integer.parseInt(matcher.group(1));
        return number >= 1 && number < DISTRICT.length ? DISTRICT[number] : 0;
    }

    /** The form calls settlements cities, while the place model carries the displayed short name. */
    static String settlement(String displayed) {
        // Removes a leading settlement-type word, a trailing bracketed part and anything from the
        // first comma, so "смт Name (x)" becomes "Name"; null gives an empty string.
        String value = displayed == null ? "" : displayed.trim();
        value = SETTLEMENT_TYPE.matcher(value).replaceFirst("");
        value = value.replaceAll("\\s*\\(.*\\)$", "");
        int comma = value.indexOf(',');
        if (comma > 0) value = value.substring(0, comma);
        return value.trim();
    }

    /** The longest token of the displayed street, used as the form query. */
    static String streetQuery(String displayed) {
        // Tokens split on whitespace, dots, commas and hyphens; only a longer token replaces the
        // current one, so "Ivana Franka" gives "Franka" and a tie keeps the earlier token.
        String name = GeoMatch.streetName(displayed).replaceAll("\\s*\\(.*\\)", "");
        String token = "";
        for (String part : name.split("[\\s.,\\-]+")) if (part.length() > token.length()) token = part;
        return token;
    }

    /** Order-independent key for comparing street names. */
    static String streetKey(String street) {
        // Bracketed parts and apostrophes are dropped and the tokens sorted, so "Ivana Franka" and
        // "Franka Ivana" produce the same key.
        String core = GeoMatch.core(GeoMatch.streetName(street.replaceAll("\\s*\\(.*?\\)", "")))
                .replace("'", "");
        List<String> parts = new ArrayList<>();
        for (String part : core.split("[\\s.,\\-]+")) if (!part.isEmpty()) parts.add(part);
        Collections.sort(parts);
        return String.join(" ", parts);
    }

    List<CurrentOutage> read(PrototypeStore.Tracking tracking, boolean planned, Instant now) throws IOException {
        int district = district(tracking);
        String city = settlement(tracking.placeSettlement);
        String street = streetQuery(tracking.placeStreet);
        // Refuses to query with a district of 0 or a city or street query under three characters.
        if (district == 0 || city.length() < 3 || street.length() < 3) {
            throw new IOException("Address not readable");
        }

        // Days are counted from today's local date in Schedule.ZONE.
        LocalDate first = now.atZone(Schedule.ZONE).toLocalDate();
        List<CurrentOutage> result = new ArrayList<>();
        Set<String> events = new HashSet<>();
        // Planned notices are queried for DAYS consecutive dates, emergency ones for today only.
        int days = planned ? DAYS : 1;
        for (int day = 0; day < days; day++) {
            JSONObject json = post(planned ? "1" : "0", district, city, street, first.plusDays(day));
            for (Row row : rows(json)) {
                CurrentOutage outage = outage(tracking, row, planned ? "planned" : "emergency");
                // The event set drops an outage already returned by an earlier day's query.
                if (outage != null && events.add(outage.event)) result.add(outage);
            }
        }
        // Results from all days are merged and ordered by start time.
        result.sort(Comparator.comparing(outage -> outage.startsAt));
        return result;
    }

    /**
     * A street result with listed houses only counts for a tracked house that is listed;
     * an address without a house number matches at street level.
     */
    CurrentOutage outage(PrototypeStore.Tracking tracking, Row row, String type) {
        // Street names are compared through streetKey, so word order and apostrophes do not
        // matter.
        if (!streetKey(row.street).equals(streetKey(tracking.placeStreet))) return null;
        String houseCore = GeoMatch.houseCore(tracking.placeHouse);
        List<String> listed = new ArrayList<>();
        for (String house : row.houses) {
            String core = GeoMatch.houseCore(house);
            if (core != null) listed.add(core);
        }
        // With no usable listed houses, or a tracked place whose house has no core, the row
        // matches at street level; a tracked house missing from a non-empty list rejects the row.
        String match = "street";
        if (!listed.isEmpty()) {
            if (houseCore != null && listed.contains(houseCore)) {
                match = "house";
            } else if (houseCore != null) {
                return null;
            }
        }

        // The event is the hex hashCode of type, street, times and houses, so the same row seen on
        // several days gets the same id and read keeps it once.
        String event = Integer.toHexString((type + "|" + row.street + "|" + row.off + "|"
                + row.on + "|" + String.join(",", row.houses)).hashCode());
        String buildings = String.join(", ", row.houses);
        // The building list is cut to 300 characters.
        if (buildings.length() > 300) buildings = buildings.substring(0, 300);
        return new CurrentOutage(tracking.id, event, type, match,
                row.off, row.on, row.street, buildings, "", page);
    }

    static List<Row> rows(JSONObject json) throws IOException {
        // A non-zero required_error means the form did not accept the query.
        if (json.optInt("required_error", 0) != 0) throw new IOException("Form refused the address");
        String body = json.optString("data", null);
        if (body == null || !body.startsWith("<tbody>")) throw new IOException("Unexpected answer");

        List<Row> result = new ArrayList<>();
        Matcher rows = ROW.matcher(body);
        while (rows.find()) {
            String content = rows.group(1);
            // Rows carrying the empty_shutdowns marker hold no outage and are skipped.
            if (content.contains("empty_shutdowns")) continue;

            List<String> cells = new ArrayList<>();
            Matcher values = CELL.matcher(content);
            while (values.find()) cells.add(values.group(1).trim());
            // Cell 3 holds the address, cell 4 the start and cell 5 the end; any other cell count
            // fails the whole answer.
            if (cells.size() != 6) throw new IOException("Unexpected row");

            Matcher parts = ADDRESS.matcher(cells.get(3));
            if (!parts.matches()) throw new IOException("Unexpected address");
            // Strips a leading "вул." and a trailing comma from the street text.
            String street = PoeLookup.text(parts.group(1)).replaceAll("^вул\\s*\\.\\s*", "")
                    .replaceAll(",$", "").trim();
            List<String> houses = new ArrayList<>();
            for (String house : PoeLookup.text(parts.group(2)).split(",")) {
                // Each comma-separated house loses a leading "буд." prefix; blank entries are
                // dropped.
                house = house.trim().replaceFirst("^буд\\.\\s*", "").trim();
                if (!house.isEmpty()) houses.add(house);
            }

            Instant off = time(cells.get(4));
            // An empty end cell means no published end, stored as null.
            Instant on = cells.get(5).isEmpty() ? null : time(cells.get(5));
            // An end before the start is rejected here, before the CurrentOutage constructor could
            // throw for it.
            if (street.isEmpty() || (on != null && on.isBefore(off))) {
                throw new IOException("Unexpected row");
            }
            result.add(new Row(street, houses, off, on));
            // Checked after adding, so more than MAX_ROWS rows fails the answer and at most
            // MAX_ROWS are ever returned.
            if (result.size() > MAX_ROWS) throw new IOException("Too many rows");
        }
        return result;
    }

    private static Instant time(String value) throws IOException {
        try {
            // Reads a value such as "2024-05-10 08:00:00" as wall-clock time in Schedule.ZONE.
            return LocalDateTime.parse(PoeLookup.text(value), STAMP).atZone(Schedule.ZONE).toInstant();
        } catch (DateTimeException e) {
            throw new IOException("Unexpected time");
        }
    }

    private JSONObject post(String type, int district, String settlement, String street, LocalDate date)
            throws IOException {
        // Fields come in name, value pairs; the house is left empty, so the form answers for the
        // whole street and outage checks the house.
        String[] fields = {
                "v_type", type,
                "v_diln", String.valueOf(district),
                "v_city", settlement,
                "v_street", street,
                "v_house", "",
                "v_date", date.format(DAY),
                "v_sort_field", "4",
                "v_sort_type", "0",
                "v_page", "1",
        };
        StringBuilder body = new StringBuilder();
        // Each name and value is URL-encoded as UTF-8 and the pairs joined with '&'.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&")
                    .append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }

        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so only an answer from the configured URL itself is
            // parsed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("User-Agent", SiteLookup.agent());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known in advance, so it is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            // Reads at most LIMIT bytes of the answer; text that is not a JSON object becomes an
            // IOException.
            return new JSONObject(SiteLookup.body(connection, LIMIT));
        } catch (JSONException e) {
            throw new IOException("Unexpected answer");
        } finally {
            // The connection is closed whether the call succeeds or throws.
            connection.disconnect();
        }
    }

    static JSONObject json(CurrentOutage outage) throws JSONException {
        // Writes the base fields under the keys CurrentOutage(JSONObject) reads, with times as UTC
        // ISO strings and a missing end as JSON null; registration date, reason and site fields
        // are not written.
        return new JSONObject()
                .put("tracking_id", outage.trackingId)
                .put("event", outage.event)
                .put("type", outage.type)
                .put("match", outage.match)
                .put("starts_at", outage.startsAt.atOffset(ZoneOffset.UTC).toString())
                .put("expected_at", outage.expectedAt == null
                        ? JSONObject.NULL : outage.expectedAt.atOffset(ZoneOffset.UTC).toString())
                .put("street", outage.street)
                .put("buildings", outage.buildings)
                .put("comment", outage.comment)
                .put("source_url", outage.sourceUrl);
    }

    /**
     * One parsed table row: the street, its listed houses, and the start and optional end times.
     */
    static final class Row {
        final String street;
        final List<String> houses;
        final Instant off;
        final Instant on;
        Row(String street, List<String> houses, Instant off, Instant on) {
            this.street = street;
            this.houses = houses;
            this.off = off;
            this.on = on;
        }
    }
}
