/*
 * Stand-in for Ternopiloblenergo's JSON-LD outage API (api-poweron.toe.com.ua/api/), over
 * stubs/data/sites/toe.json and queues.json. GET requests, answered as application/ld+json:
 *   pw_cities?otg.id=                            settlements (hydra collection)
 *   pw_streets?city.id=                          a settlement's streets
 *   pw-accounts/building-names?cityId&streetId   a street's houses with their ГАВ/АЧР/СГАВ queues
 *   pw-accounts/building-groups?cityId&streetId&buildingNames   one house's ГПВ subqueues
 *   pw_accidents?city.id&street.id               current breaks on the street (houses whose
 *                                                subqueue is off by the schedule: sub-reason 2)
 *   pw_accident_planeds?city.id&street.id&datePlanIn[after]   planned works ending after then
 *   a_gpv_g?before&after&group[]&time            the half-hour schedule of the asked subqueues
 *                                                for the published days in the window; needs the
 *                                                X-debug-key header that matches "time"
 * Times are Kyiv wall time written with a "+00:00" suffix, as the API does.
 */
package stubs.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.Servers;

/**
 * Builds every answer from the JSON data read once at start, not from a live operator register:
 * breaks and planned works come from windows counted back from this stub's start time or forward
 * from today, while the scheduled breaks in pw_accidents and the a_gpv_g graphs are derived from
 * the shared queue plans, so the API shows only what the data files and those plans hold.
 */
final class Toe implements HttpHandler {
    private static final String TYPE = "application/ld+json; charset=utf-8";
    private static final DateTimeFormatter WALL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.ROOT);

    private final JSONObject data;
    private final Queues queues;

    Toe(JSONObject data, Queues queues) {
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
        if (!Sites.method(exchange, "GET") || !path.startsWith("/api/")) {
            Sites.notFound(exchange);
            return;
        }
        Map<String, List<String>> query = Sites.query(exchange);
        Instant now = Sites.now();
        JSONObject answer;
        switch (path.substring("/api/".length())) {
            case "pw_cities": answer = cities(Sites.first(query, "otg.id")); break;
            case "pw_streets": answer = streets(Sites.number(Sites.first(query, "city.id"))); break;
            case "pw-accounts/building-names":
                answer = buildingNames(Sites.number(Sites.first(query, "cityId")), Sites.number(Sites.first(query, "streetId")));
                break;
            case "pw-accounts/building-groups":
                answer = buildingGroups(Sites.number(Sites.first(query, "cityId")),
                        Sites.number(Sites.first(query, "streetId")), Sites.first(query, "buildingNames"));
                break;
            case "pw_accidents":
                answer = accidents(Sites.number(Sites.first(query, "city.id")), Sites.number(Sites.first(query, "street.id")), now);
                break;
            case "pw_accident_planeds":
                answer = planned(Sites.number(Sites.first(query, "city.id")), Sites.number(Sites.first(query, "street.id")),
                        Sites.first(query, "datePlanIn[after]"), now);
                break;
            case "a_gpv_g": {
                String key = exchange.getRequestHeaders().getFirst("X-debug-key");
                String address;
                try {
                    address = key == null ? "" : new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    address = "";
                }
                if (address.isEmpty() || !address.replace("/", "").equals(Sites.first(query, "time"))) {
                    Sites.json(exchange, 403, new JSONObject().put("@type", "hydra:Error")
                            .put("hydra:title", "An error occurred").put("hydra:description", "Access Denied."), TYPE);
                    return;
                }
                answer = graph(query, now);
                break;
            }
            default:
                Servers.send(exchange, 404, TYPE, new JSONObject().put("@type", "hydra:Error")
                        .put("hydra:title", "An error occurred").put("hydra:description", "Not Found").toString());
                return;
        }
        Sites.json(exchange, 200, answer, TYPE);
    }

    private static JSONObject collection(String name, JSONArray members) throws JSONException {
        return new JSONObject().put("@context", "/api/contexts/" + name).put("@id", "/api/" + name)
                .put("@type", "hydra:Collection").put("hydra:member", members)
                .put("hydra:totalItems", members.length());
    }

    private JSONObject city(long id) throws JSONException {
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) if (cities.getJSONObject(i).getLong("id") == id) return cities.getJSONObject(i);
        return null;
    }

    private JSONObject street(long cityId, long streetId) throws JSONException {
        JSONObject city = city(cityId);
        JSONArray streets = city == null ? new JSONArray() : city.getJSONArray("streets");
        for (int i = 0; i < streets.length(); i++)
            if (streets.getJSONObject(i).getLong("id") == streetId) return streets.getJSONObject(i);
        return null;
    }

    private List<JSONObject> houses(long cityId, long streetId) throws JSONException {
        JSONObject street = street(cityId, streetId);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; street != null && i < street.getJSONArray("houses").length(); i++)
            out.add(street.getJSONArray("houses").getJSONObject(i));
        return out;
    }

    private JSONObject cities(String otg) throws JSONException {
        JSONArray members = new JSONArray();
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            JSONObject community = city.getJSONObject("otg");
            if (!otg.isEmpty() && community.getLong("id") != Sites.number(otg)) continue;
            members.put(new JSONObject().put("@id", "/api/pw_cities/" + city.getLong("id")).put("@type", "PwCity")
                    .put("id", city.getLong("id")).put("name", city.getString("name"))
                    .put("otg", new JSONObject().put("@id", "/api/pw_otgs/" + community.getLong("id"))
                            .put("@type", "PwOtg").put("id", community.getLong("id")).put("name", community.getString("name"))));
        }
        return collection("pw_cities", members);
    }

    private JSONObject streets(long cityId) throws JSONException {
        JSONArray members = new JSONArray();
        JSONObject city = city(cityId);
        JSONArray streets = city == null ? new JSONArray() : city.getJSONArray("streets");
        for (int i = 0; i < streets.length(); i++) {
            JSONObject street = streets.getJSONObject(i);
            members.put(new JSONObject().put("@id", "/api/pw_streets/" + street.getLong("id")).put("@type", "PwStreet")
                    .put("id", street.getLong("id")).put("name", street.getString("name"))
                    .put("city", "/api/pw_cities/" + cityId));
        }
        return collection("pw_streets", members);
    }

    private JSONObject buildingNames(long cityId, long streetId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject house : houses(cityId, streetId)) {
            List<String> groups = Sites.strings(house.optJSONArray("gpv"));
            rows.put(new JSONObject().put("buildingName", house.getString("name"))
                    .put("chergGpv", groups.isEmpty() ? JSONObject.NULL : groups.get(0))
                    .put("chergGav", house.opt("gav") == null ? JSONObject.NULL : house.get("gav"))
                    .put("chergAchr", house.opt("achr") == null ? JSONObject.NULL : house.get("achr"))
                    .put("chergSgav", house.opt("sgav") == null ? JSONObject.NULL : house.get("sgav")));
        }
        return new JSONObject().put("buildingNames", rows);
    }

    private JSONObject buildingGroups(long cityId, long streetId, String name) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject house : houses(cityId, streetId)) {
            if (!house.getString("name").equals(name.trim())) continue;
            for (String group : Sites.strings(house.optJSONArray("gpv")))
                rows.put(new JSONObject().put("chergGpv", group));
            if (rows.length() == 0) rows.put(new JSONObject().put("chergGpv", "Не входить"));
        }
        return new JSONObject().put("buildingGroups", rows);
    }

    private JSONObject accident(long id, long cityId, long streetId, List<String> houses, Sites.Window window,
            int typeOff, int subReason) throws JSONException {
        return new JSONObject().put("@id", "/api/pw_accidents/" + id).put("@type", "PwAccident").put("id", id)
                .put("city", "/api/pw_cities/" + cityId).put("street", "/api/pw_streets/" + streetId)
                .put("buildingNames", String.join(", ", houses))
                .put("dateEvent", WALL.format(Sites.local(window.start)))
                .put("datePlanIn", window.end == null ? JSONObject.NULL : WALL.format(Sites.local(window.end)))
                .put("typeOff", typeOff).put("switchSubReason", subReason);
    }

    private JSONObject accidents(long cityId, long streetId, Instant now) throws JSONException {
        JSONArray members = new JSONArray();
        JSONArray rows = data.getJSONArray("accidents");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getLong("city") != cityId || row.getLong("street") != streetId) continue;
            Sites.Window window = Sites.Window.of(row, Sites.today(now));
            if (!window.active(now)) continue;
            members.put(accident(1000 + i, cityId, streetId, Sites.strings(row.getJSONArray("houses")), window,
                    row.getInt("type_off"), row.optInt("sub_reason", 0)));
        }
        // Houses whose subqueue is off by the schedule right now: hourly switching.
        for (String group : Queues.GROUPS) {
            Sites.Window off = queues.off(group, now, false);
            if (off == null) continue;
            List<String> houses = new ArrayList<>();
            for (JSONObject house : houses(cityId, streetId))
                if (Sites.strings(house.optJSONArray("gpv")).contains(group)) houses.add(house.getString("name"));
            if (!houses.isEmpty())
                members.put(accident(2000 + members.length(), cityId, streetId, houses, off, 2, 2));
        }
        return collection("pw_accidents", members);
    }

    private JSONObject planned(long cityId, long streetId, String after, Instant now) throws JSONException {
        LocalDateTime from = wall(after);
        JSONArray members = new JSONArray();
        JSONArray rows = data.getJSONArray("planned");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getLong("city") != cityId || row.getLong("street") != streetId) continue;
            Sites.Window window = Sites.Window.of(row, Sites.today(now));
            if (from != null && Sites.local(window.end).isBefore(from)) continue;
            members.put(accident(3000 + i, cityId, streetId, Sites.strings(row.getJSONArray("houses")), window, 0, 0)
                    .put("@id", "/api/pw_accident_planeds/" + (3000 + i)).put("@type", "PwAccidentPlaned"));
        }
        return collection("pw_accident_planeds", members);
    }

    private static LocalDateTime wall(String text) {
        try {
            return LocalDateTime.parse(text.replaceAll("(Z|[+-]\\d{2}:\\d{2})$", ""));
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** The published days whose midnight lies in [after, before], with the asked subqueues. */
    private JSONObject graph(Map<String, List<String>> query, Instant now) throws JSONException {
        LocalDateTime after = wall(Sites.first(query, "after"));
        LocalDateTime before = wall(Sites.first(query, "before"));
        List<String> groups = new ArrayList<>();
        for (String group : query.getOrDefault("group[]", Collections.emptyList()))
            if (Queues.known(group) && !groups.contains(group)) groups.add(group);
        JSONArray members = new JSONArray();
        for (LocalDate day : queues.publishedDays(now)) {
            LocalDateTime midnight = day.atStartOfDay();
            if (groups.isEmpty() || after != null && midnight.isBefore(after) || before != null && midnight.isAfter(before))
                continue;
            JSONObject json = new JSONObject();
            for (String group : groups) {
                String slots = queues.plan(day).get(group);
                JSONObject times = new JSONObject();
                for (int i = 0; i < 48; i++) {
                    char state = slots.charAt(i);
                    times.put(String.format(Locale.ROOT, "%02d:%02d", i / 2, i % 2 * 30),
                            state == '0' ? "0" : state == '1' ? "1" : "10");
                }
                json.put(group, new JSONObject().put("times", times));
            }
            long id = day.toEpochDay();
            members.put(new JSONObject().put("@id", "/api/a_gpv_gs/" + id).put("@type", "AGpvG").put("id", id)
                    .put("dateGraph", WALL.format(midnight))
                    .put("dateCreate", WALL.format(queues.publishedAt(day)))
                    .put("dataJson", json));
        }
        return collection("a_gpv_gs", members);
    }
}
