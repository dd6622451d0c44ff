/*
 * Stand-in for Sumyoblenergo's outage API (www.soe.com.ua/api/vidkluchenya/), over
 * stubs/data/sites/soe.json and queues.json. GET requests, each answered as
 * {"data": {"list": [...]}}:
 *   readCity?input                         settlements whose name holds input: [[id, name]]
 *   readStreet?input&cityId                a settlement's streets
 *   readHouse?input&streetid               a street's houses starting with input
 *   readHouseAndQnum?streetid&houseid      [[houseId, streetId, name, [7 queue slots]]]
 *   readAccidentsAndPlaned_byHouse?houseid outages not yet over: [id, settlement, street, start,
 *                                          end, type, text], times ISO with the Kyiv offset; the
 *                                          current or next off block of the house's ГПВ queue too
 */
package stubs.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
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
 * Builds every answer from the JSON data read once at start, not from a live operator register:
 * the settlement, street and house lookups filter that data, and the by-house outage list merges
 * outage windows counted back from this stub's start time or forward from today with the current
 * or next off block of the house's ГПВ queue, so it shows only what the data files and the shared
 * queue plans hold.
 */
final class Soe implements HttpHandler {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);

    private final JSONObject data;
    private final Queues queues;

    Soe(JSONObject data, Queues queues) {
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
        String prefix = "/api/vidkluchenya/";
        if (!Sites.method(exchange, "GET") || !path.startsWith(prefix)) {
            Sites.notFound(exchange);
            return;
        }
        Map<String, List<String>> query = Sites.query(exchange);
        String input = Sites.fold(Sites.first(query, "input"));
        JSONArray list = new JSONArray();
        switch (path.substring(prefix.length())) {
            case "readCity":
                for (JSONObject city : rows(data, "cities"))
                    if (Sites.fold(city.getString("name")).contains(input)) list.put(item(city));
                break;
            case "readStreet": {
                JSONObject city = find(rows(data, "cities"), Sites.number(Sites.first(query, "cityId")));
                for (JSONObject street : city == null ? new ArrayList<JSONObject>() : rows(city, "streets"))
                    if (Sites.fold(street.getString("name")).contains(input)) list.put(item(street));
                break;
            }
            case "readHouse": {
                JSONObject[] street = street(Sites.number(Sites.first(query, "streetid")));
                for (JSONObject house : street == null ? new ArrayList<JSONObject>() : rows(street[1], "houses"))
                    if (Sites.fold(house.getString("name")).startsWith(input)) list.put(item(house));
                break;
            }
            case "readHouseAndQnum": {
                long streetId = Sites.number(Sites.first(query, "streetid"));
                JSONObject[] street = street(streetId);
                JSONObject house = street == null ? null
                        : find(rows(street[1], "houses"), Sites.number(Sites.first(query, "houseid")));
                if (house != null)
                    list.put(new JSONArray().put(house.getLong("id")).put(streetId).put(house.getString("name"))
                            .put(house.getJSONArray("queues")));
                break;
            }
            case "readAccidentsAndPlaned_byHouse":
                list = outages(Sites.number(Sites.first(query, "houseid")), Sites.now());
                break;
            default:
                Sites.notFound(exchange);
                return;
        }
        Sites.json(exchange, new JSONObject().put("data", new JSONObject().put("list", list)));
    }

    private static List<JSONObject> rows(JSONObject parent, String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = parent.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static JSONObject find(List<JSONObject> rows, long id) throws JSONException {
        for (JSONObject row : rows) if (row.getLong("id") == id) return row;
        return null;
    }

    private static JSONArray item(JSONObject row) throws JSONException {
        return new JSONArray().put(row.getLong("id")).put(row.getString("name"));
    }

    /** {city, street} of a street id, or null. */
    private JSONObject[] street(long id) throws JSONException {
        for (JSONObject city : rows(data, "cities")) {
            JSONObject street = find(rows(city, "streets"), id);
            if (street != null) return new JSONObject[] {city, street};
        }
        return null;
    }

    /** {city, street, house} of a house id, or null. */
    private JSONObject[] house(long id) throws JSONException {
        for (JSONObject city : rows(data, "cities"))
            for (JSONObject street : rows(city, "streets")) {
                JSONObject house = find(rows(street, "houses"), id);
                if (house != null) return new JSONObject[] {city, street, house};
            }
        return null;
    }

    private JSONArray outages(long houseId, Instant now) throws JSONException {
        JSONObject[] place = house(houseId);
        List<JSONArray> rows = new ArrayList<>();
        if (place == null) return new JSONArray();
        JSONArray outages = data.getJSONArray("outages");
        for (int i = 0; i < outages.length(); i++) {
            JSONObject outage = outages.getJSONObject(i);
            if (outage.getLong("house") != houseId) continue;
            Sites.Window window = Sites.Window.of(outage, Sites.today(now));
            if (window.ended(now)) continue;
            rows.add(row(10_000 + i, place, window, outage.getInt("type")));
        }
        JSONArray queueSlots = place[2].getJSONArray("queues");
        String gpv = queueSlots.isNull(3) ? "" : queueSlots.getString(3);
        Sites.Window off = Queues.known(gpv) ? queues.off(gpv, now, true) : null;
        if (off != null) rows.add(row(20_000 + off.start.getEpochSecond() / 1800 % 10_000, place, off, data.getInt("scheduled_type")));
        rows.sort(Comparator.comparing(row -> row.optString(3)));
        JSONArray out = new JSONArray();
        for (JSONArray row : rows) out.put(row);
        return out;
    }

    private static JSONArray row(long id, JSONObject[] place, Sites.Window window, int type) throws JSONException {
        return new JSONArray().put(id).put(place[0].getString("name")).put(place[1].getString("name"))
                .put(ISO.format(window.start.atZone(Sites.ZONE)))
                .put(window.end == null ? JSONObject.NULL : ISO.format(window.end.atZone(Sites.ZONE)))
                .put(type).put("буд. " + place[2].getString("name"));
    }
}
