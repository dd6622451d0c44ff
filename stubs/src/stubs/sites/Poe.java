/*
 * Stand-in for Poltavaoblenergo's outage search (www.poe.pl.ua/customs/), over
 * stubs/data/sites/poe.json and queues.json. Form POSTs answered with JSON:
 *   search-disconnection-cabinet.php  disconn={"operation_type":"city"|"street"|"building",
 *                                     "filial_id","city_id","street_id"}: the branch's
 *                                     settlements, a settlement's streets, a street's houses, as
 *                                     [{"instance_id","instance_name"}]
 *   disconnectinforesult-cabinet.php  disconn={"cityid","streerid","house"}: one house's queues
 *                                     and current break ([] for an unknown house)
 *   readings-abon-disconnection.php   personalaccount=N: the account's address, queues and break
 *                                     ([{"message"}] for an unknown account)
 */
package stubs.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the three form endpoints from fixed data rather than the operator's live records. Each
 * request's disconn JSON or account number is matched against the branches and accounts in the
 * data. The break it reports is the first listed outage active now for that city, street and
 * house, or else the house's ГПВ queue off block from Queues with message type 4. planned_message
 * is always null, and a JSONException from a missing data field gives a 500.
 */
final class Poe implements HttpHandler {
    private static final String NONE = "не зареєстровано перерв в електропостачанні.";
    private static final String MANY = "Увага! За вказаною адресою зареєстровано декілька підключень. "
            + "Для отримання інформації скористайтесь пошуком за особовим рахунком.";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);

    private final JSONObject data;
    private final Queues queues;

    Poe(JSONObject data, Queues queues) {
        this.data = data;
        this.queues = queues;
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
        String path = exchange.getRequestURI().getPath();
        if (!Sites.method(exchange, "POST")
                || !path.startsWith("/customs/")) {
            Sites.notFound(exchange);
            return;
        }
        Map<String, List<String>> form = Sites.form(exchange);
        Instant now = Sites.now();
        switch (path) {
            case "/customs/search-disconnection-cabinet.php":
                Sites.json(exchange, list(request(form)));
                break;
            case "/customs/disconnectinforesult-cabinet.php": {
                JSONObject request = request(form);
                JSONObject house = house(Sites.number(request.optString("cityid")),
                        Sites.number(request.optString("streerid")), request.optString("house"));
                JSONArray answer = new JSONArray();
                if (house != null)
                    answer.put(result(Sites.number(request.optString("cityid")),
                            Sites.number(request.optString("streerid")), house, now));
                Sites.json(exchange, answer);
                break;
            }
            case "/customs/readings-abon-disconnection.php":
                Sites.json(exchange, account(Sites.first(form, "personalaccount").trim(), now));
                break;
            default:
                Sites.notFound(exchange);
        }
    }

    private static JSONObject request(Map<String, List<String>> form) throws JSONException {
        try {
            return new JSONObject(Sites.first(form, "disconn"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray list(JSONObject request) throws JSONException {
        JSONArray out = new JSONArray();
        String type = request.optString("operation_type");
        JSONArray cities = data.getJSONObject("branches").optJSONArray(request.optString("filial_id"));
        for (int i = 0; cities != null && i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (type.equals("city")) {
                out.put(item(city));
                continue;
            }
            if (city.getLong("id") != Sites.number(request.optString("city_id"))) continue;
            JSONArray streets = city.getJSONArray("streets");
            for (int j = 0; j < streets.length(); j++) {
                JSONObject street = streets.getJSONObject(j);
                if (type.equals("street")) out.put(item(street));
                else if (type.equals("building") && street.getLong("id") == Sites.number(request.optString("street_id"))) {
                    JSONArray houses = street.getJSONArray("houses");
                    for (int k = 0; k < houses.length(); k++) out.put(item(houses.getJSONObject(k)));
                }
            }
        }
        return out;
    }

    private static JSONObject item(JSONObject row) throws JSONException {
        return new JSONObject().put("instance_id", row.getLong("id")).put("instance_name", row.getString("name"));
    }

    /** The house named so on the street, or null. */
    private JSONObject house(long cityId, long streetId, String name) throws JSONException {
        for (Iterator<String> b = data.getJSONObject("branches").keys(); b.hasNext(); ) {
            JSONArray cities = data.getJSONObject("branches").getJSONArray(b.next());
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                if (city.getLong("id") != cityId) continue;
                JSONArray streets = city.getJSONArray("streets");
                for (int j = 0; j < streets.length(); j++) {
                    JSONObject street = streets.getJSONObject(j);
                    if (street.getLong("id") != streetId) continue;
                    JSONArray houses = street.getJSONArray("houses");
                    for (int k = 0; k < houses.length(); k++)
                        if (Sites.fold(houses.getJSONObject(k).getString("name")).equals(Sites.fold(name)))
                            return houses.getJSONObject(k);
                }
            }
        }
        return null;
    }

    private String address(long cityId, long streetId, String house) throws JSONException {
        for (Iterator<String> b = data.getJSONObject("branches").keys(); b.hasNext(); ) {
            JSONArray cities = data.getJSONObject("branches").getJSONArray(b.next());
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                if (city.getLong("id") != cityId) continue;
                JSONArray streets = city.getJSONArray("streets");
                for (int j = 0; j < streets.length(); j++)
                    if (streets.getJSONObject(j).getLong("id") == streetId)
                        return city.getString("name") + ", " + streets.getJSONObject(j).getString("name") + ", буд. " + house;
            }
        }
        return "";
    }

    /** ГАВ (черга 2)<br>АЧР (черга 5) СГАВ (черга 1) САВН (черга 3) ГПВ (черга 3-2) */
    private static String gav(JSONObject house) throws JSONException {
        String gpv = house.optString("gpv", "");
        return "ГАВ (черга " + house.optInt("gav", 0) + ")<br>АЧР (черга " + house.optInt("achr", 0)
                + ") СГАВ (черга " + house.optInt("sgav", 0) + ") САВН (черга " + house.optInt("savn", 0) + ")"
                + (gpv.isEmpty() ? "" : " ГПВ (черга " + gpv.replace('.', '-') + ")");
    }

    private JSONObject result(long cityId, long streetId, JSONObject house, Instant now) throws JSONException {
        JSONObject row = new JSONObject();
        if (house.optBoolean("many", false)) {
            return row.put("fn_accident_message", MANY).put("gav_message", "").put("gp_qnum_1", "")
                    .put("gp_qnum_2", "").put("accident_str", "").put("message_type", 0)
                    .put("planned_message", JSONObject.NULL);
        }
        String gpv = house.optString("gpv", "");
        row.put("gav_message", gav(house))
                .put("gp_qnum_1", gpv.isEmpty() ? "" : gpv.substring(0, 1))
                .put("gp_qnum_2", gpv.isEmpty() ? "" : gpv.substring(2));
        Break current = current(cityId, streetId, house, now);
        row.put("fn_accident_message", current == null ? NONE : current.message)
                .put("accident_str", current == null ? "" : STAMP.format(Sites.local(current.start)))
                .put("message_type", current == null ? 0 : current.type)
                .put("planned_message", JSONObject.NULL);
        return row;
    }

    /** The account's object, or a list of messages when the number is unknown. */
    private Object account(String number, Instant now) throws JSONException {
        JSONObject account = number.matches("[0-9]{4,10}")
                ? data.getJSONObject("accounts").optJSONObject(number) : null;
        JSONObject house = account == null ? null
                : house(account.getLong("city"), account.getLong("street"), account.getString("house"));
        if (house == null)
            return new JSONArray().put(new JSONObject().put("message", "За вказаним особовим рахунком даних не знайдено"));
        Break current = current(account.getLong("city"), account.getLong("street"), house, now);
        JSONObject row = new JSONObject()
                .put("fullAddress", address(account.getLong("city"), account.getLong("street"), house.getString("name")))
                .put("gav_message", gav(house))
                .put("accident_message", current == null ? NONE : current.message)
                .put("accident_str", current == null ? "" : STAMP.format(Sites.local(current.start)))
                .put("message_type", current == null ? 0 : current.type)
                .put("planned_message", JSONObject.NULL);
        return row;
    }

    /** The break at the house now: a listed outage, or else its ГПВ queue's off block. */
    private Break current(long cityId, long streetId, JSONObject house, Instant now) throws JSONException {
        JSONArray outages = data.optJSONArray("outages");
        for (int i = 0; outages != null && i < outages.length(); i++) {
            JSONObject outage = outages.getJSONObject(i);
            if (outage.getLong("city") != cityId || outage.getLong("street") != streetId
                    || !Sites.strings(outage.optJSONArray("houses")).contains(house.getString("name"))) continue;
            Sites.Window window = Sites.Window.of(outage, Sites.today(now));
            if (window.active(now))
                return new Break(window, outage.getString("cause"), outage.optInt("message_type", 1));
        }
        String gpv = house.optString("gpv", "");
        Sites.Window off = gpv.isEmpty() ? null : queues.off(gpv, now, false);
        return off == null ? null : new Break(off, data.getString("scheduled_cause"), 4);
    }

    private static final class Break {
        final Instant start;
        final int type;
        final String message;

        Break(Sites.Window window, String cause, int type) {
            this.start = window.start;
            this.type = type;
            LocalDateTime from = Sites.local(window.start);
            String text = "зареєстрована перерва в електропостачанні внаслідок " + cause + " "
                    + DAY.format(from) + " р. о " + from.getHour() + " год. " + from.getMinute() + " хв.";
            if (window.end != null) {
                LocalDateTime to = Sites.local(window.end);
                text += "<br>Очікуваний час закінчення перерви в електропостачанні: " + DAY.format(to)
                        + " р. о " + to.getHour() + " годин " + to.getMinute() + " хвилин";
            }
            this.message = text;
        }
    }
}
