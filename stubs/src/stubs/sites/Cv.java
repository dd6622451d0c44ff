/*
 * Stand-in for Chernivtsioblenergo's outage form (oblenergo.cv.ua/shutdowns/
 * planovi_avarijni_result.php), over stubs/data/sites/cv.json. A form POST with v_type (1 planned,
 * 0 emergency), v_diln (district code), v_city, v_street (part of the street name), v_house
 * (empty = every house), v_date (dd.MM.yyyy) and the sort and page fields is answered with
 * {"required_error": 0, "data": "<tbody>rows</tbody>", ...}: one <tr> per outage on that date
 * (number, settlement, reason, street with its houses, start, end), or a single empty_shutdowns
 * row. Missing or malformed required fields give required_error 1.
 */
package stubs.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a form POST to the result path in three steps: it checks the type, the district (which
 * must appear in the data's district list), a non-empty city and the date; it filters the JSON
 * outages by district, folded settlement, type, street substring and house, keeping those whose
 * Sites.Window overlaps the requested day, and emergencies only while active now; then it sorts
 * them by window start, descending when v_sort_type is "1", and numbers the rows from 1 in that
 * order.
 */
final class Cv implements HttpHandler {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private final JSONObject data;

    Cv(JSONObject data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException error) {
            Sites.failed(exchange, error);
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        if (!exchange.getRequestURI().getPath().equals("/shutdowns/planovi_avarijni_result.php")
                || !Sites.method(exchange, "POST")) {
            Sites.notFound(exchange);
            return;
        }
        Map<String, List<String>> form = Sites.form(exchange);
        String type = Sites.first(form, "v_type");
        long district = Sites.number(Sites.first(form, "v_diln"));
        String city = Sites.first(form, "v_city").trim();
        String street = Sites.fold(Sites.first(form, "v_street"));
        String house = Sites.fold(Sites.first(form, "v_house"));
        LocalDate date;
        try {
            date = LocalDate.parse(Sites.first(form, "v_date"), DAY);
        } catch (DateTimeException e) {
            date = null;
        }
        boolean known = false;
        JSONArray districts = data.getJSONArray("districts");
        for (int i = 0; i < districts.length(); i++) known |= districts.getJSONObject(i).getLong("code") == district;
        if (!(type.equals("0") || type.equals("1")) || !known || city.isEmpty() || date == null) {
            Sites.json(exchange, new JSONObject().put("required_error", 1).put("data", "")
                    .put("message", "Заповніть обов'язкові поля"));
            return;
        }
        boolean planned = type.equals("1");
        Instant now = Sites.now();
        LocalDate today = Sites.today(now);
        Instant dayStart = date.atStartOfDay(Sites.ZONE).toInstant();
        Instant dayEnd = date.plusDays(1).atStartOfDay(Sites.ZONE).toInstant();
        List<Object[]> found = new ArrayList<>();
        JSONArray outages = data.getJSONArray("outages");
        for (int i = 0; i < outages.length(); i++) {
            JSONObject outage = outages.getJSONObject(i);
            if (outage.getLong("district") != district || !Sites.fold(outage.getString("settlement")).equals(Sites.fold(city))
                    || !outage.getString("type").equals(planned ? "planned" : "emergency")
                    || !street.isEmpty() && !Sites.fold(outage.getString("street")).contains(street))
                continue;
            List<String> houses = Sites.strings(outage.optJSONArray("houses"));
            if (!house.isEmpty() && !houses.isEmpty() && houses.stream().noneMatch(h -> Sites.fold(h).equals(house)))
                continue;
            Sites.Window window = Sites.Window.of(outage, today);
            // On that date: the outage starts before the day ends and has not ended before it starts;
            // emergencies are listed only while they last.
            if (!window.start.isBefore(dayEnd) || window.end != null && !window.end.isAfter(dayStart)) continue;
            if (!planned && !window.active(now)) continue;
            found.add(new Object[] {outage, window});
        }
        String sortType = Sites.first(form, "v_sort_type");
        Comparator<Object[]> order = Comparator.comparing(row -> ((Sites.Window) row[1]).start);
        found.sort("1".equals(sortType) ? order.reversed() : order);
        StringBuilder body = new StringBuilder("<tbody>");
        int number = 0;
        for (Object[] row : found) {
            JSONObject outage = (JSONObject) row[0];
            Sites.Window window = (Sites.Window) row[1];
            List<String> houses = Sites.strings(outage.optJSONArray("houses"));
            body.append("<tr><td>").append(++number).append("</td><td>").append(outage.getString("settlement"))
                    .append("</td><td>").append(outage.optString("reason", ""))
                    .append("</td><td>").append(outage.getString("street"));
            if (!houses.isEmpty()) body.append(", <br><span>буд. ").append(String.join(", ", houses)).append("</span>");
            body.append("</td><td>").append(STAMP.format(Sites.local(window.start)))
                    .append("</td><td>").append(window.end == null ? "" : STAMP.format(Sites.local(window.end)))
                    .append("</td></tr>");
        }
        if (found.isEmpty())
            body.append("<tr><td colspan=\"6\" class=\"empty_shutdowns\">Відключень не знайдено</td></tr>");
        body.append("</tbody>");
        Sites.json(exchange, new JSONObject().put("required_error", 0).put("data", body.toString())
                .put("count", found.size()).put("pages", 1).put("page", 1));
    }
}
