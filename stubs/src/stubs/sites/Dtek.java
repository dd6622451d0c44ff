/*
 * Stand-in for one of DTEK's regional shutdown portals (www.dtek-oem.com.ua/ua/,
 * www.dtek-dnem.com.ua/ua/), over stubs/data/sites/dtek-oem.json or dtek-dnem.json and
 * queues.json:
 *   GET  /ua/shutdowns  the shutdowns page. A visitor without the anti-bot cookie first gets a
 *                       redirect to the same address that sets it. The page sets the session
 *                       cookie and carries the CSRF token in its meta tag, and the settlement →
 *                       streets map and the schedule ("fact": today, and tomorrow once published)
 *                       in inline script assignments.
 *   POST /ua/ajax       form calls with the session cookie and the token in X-CSRF-Token (400
 *                       otherwise): method=getHomeNum (the houses of a street with their queues
 *                       and current outage) and method=checkDisconUpdate (the schedule, when its
 *                       update stamp differs from the one sent).
 */
package stubs.sites;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.Servers;

final class Dtek implements HttpHandler {
    private static final String VISITOR = "incap_ses_dtek";
    private static final String SESSION = "_csrf-dtek";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("HH:mm dd.MM.yyyy", Locale.ROOT);
    private static final DateTimeFormatter UPDATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** City → street → house → its entry (queue, groups or cek). */
    private final Map<String, Map<String, Map<String, House>>> settlements = new LinkedHashMap<>();
    private final JSONArray outages;
    private final JSONObject scheduled;
    private final Queues queues;
    private final Map<String, Boolean> visitors = bounded();
    /** Session cookie → CSRF token. */
    private final Map<String, String> sessions = bounded();

    Dtek(JSONObject data, Queues queues) throws JSONException {
        this.queues = queues;
        JSONObject cities = data.getJSONObject("settlements");
        for (Iterator<String> c = cities.keys(); c.hasNext(); ) {
            String city = c.next();
            JSONObject streets = cities.getJSONObject(city);
            Map<String, Map<String, House>> streetMap = new LinkedHashMap<>();
            for (Iterator<String> s = streets.keys(); s.hasNext(); ) {
                String street = s.next();
                JSONObject houses = streets.getJSONObject(street);
                Map<String, House> houseMap = new LinkedHashMap<>();
                for (Iterator<String> h = houses.keys(); h.hasNext(); ) {
                    String house = h.next();
                    houseMap.put(house, new House(houses.get(house)));
                }
                streetMap.put(street, houseMap);
            }
            settlements.put(city, streetMap);
        }
        outages = data.optJSONArray("outages") == null ? new JSONArray() : data.getJSONArray("outages");
        scheduled = data.optJSONObject("scheduled_outage");
    }

    private static <V> Map<String, V> bounded() {
        return Collections.synchronizedMap(new LinkedHashMap<String, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
                return size() > 10_000;
            }
        });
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
        if (path.equals("/ua/shutdowns") && Sites.method(exchange, "GET")) page(exchange);
        else if (path.equals("/ua/ajax") && Sites.method(exchange, "POST")) ajax(exchange);
        else if (path.equals("/ua/ajax") || path.equals("/ua/shutdowns"))
            Servers.send(exchange, 405, "text/plain", "Method Not Allowed");
        else Sites.notFound(exchange);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> out = new LinkedHashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers) {
            for (String pair : header.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0) out.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return out;
    }

    private void page(HttpExchange exchange) throws IOException, JSONException {
        Headers reply = exchange.getResponseHeaders();
        String visitor = cookies(exchange).get(VISITOR);
        if (visitor == null || !visitors.containsKey(visitor)) {
            // The anti-bot step: set the cookie and send the browser to the same page again.
            visitor = random(12);
            visitors.put(visitor, true);
            reply.add("Set-Cookie", VISITOR + "=" + visitor + "; Path=/; HttpOnly; Max-Age=86400");
            reply.set("Location", "/ua/shutdowns");
            Servers.send(exchange, 302, "text/html; charset=utf-8", "");
            return;
        }
        String session = random(24);
        String token = random(32);
        sessions.put(session, token);
        reply.add("Set-Cookie", SESSION + "=" + session + "; Path=/; HttpOnly; SameSite=Lax");
        JSONObject streets = new JSONObject();
        for (Map.Entry<String, Map<String, Map<String, House>>> city : settlements.entrySet())
            streets.put(city.getKey(), new JSONArray(city.getValue().keySet()));
        String html = "<!DOCTYPE html>\n<html lang=\"uk\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"csrf-param\" content=\"" + SESSION + "\">\n"
                + "<meta name=\"csrf-token\" content=\"" + token + "\">\n"
                + "<title>Відключення електроенергії | ДТЕК</title>\n</head>\n<body>\n"
                + "<main class=\"discon-schedule\">\n<h1>Перевір можливі відключення за своєю адресою</h1>\n"
                + "<form id=\"discon_form\"><input name=\"city\" id=\"city\"><input name=\"street\" id=\"street\">"
                + "<input name=\"house_num\" id=\"house_num\"></form>\n<div id=\"showCurOutage\"></div>\n"
                + "<div class=\"discon-fact\"></div>\n</main>\n"
                + "<script>\nDisconSchedule.streets = " + streets + ";\n"
                + "DisconSchedule.fact = " + fact(Sites.now()) + ";\n"
                + "DisconSchedule.ajaxUrl = \"/ua/ajax\";\n</script>\n</body>\n</html>\n";
        Servers.send(exchange, 200, "text/html; charset=UTF-8", html);
    }

    private void ajax(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> cookies = cookies(exchange);
        String visitor = cookies.get(VISITOR);
        String token = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
        String expected = cookies.get(SESSION) == null ? null : sessions.get(cookies.get(SESSION));
        Map<String, List<String>> form = Sites.form(exchange);
        if (visitor == null || !visitors.containsKey(visitor)) {
            Servers.send(exchange, 403, "text/html; charset=utf-8", "<h1>403 Forbidden</h1>");
            return;
        }
        if (expected == null || !expected.equals(token)
                || !"XMLHttpRequest".equals(exchange.getRequestHeaders().getFirst("X-Requested-With"))) {
            Servers.send(exchange, 400, "text/html; charset=utf-8",
                    "<h1>Bad Request (#400)</h1><p>Не вдалося перевірити надіслані дані.</p>");
            return;
        }
        Instant now = Sites.now();
        String method = Sites.first(form, "method");
        if (method.equals("getHomeNum")) {
            Map<String, String> named = new LinkedHashMap<>();
            for (int i = 0; form.containsKey("data[" + i + "][name]"); i++)
                named.put(Sites.first(form, "data[" + i + "][name]"), Sites.first(form, "data[" + i + "][value]"));
            Sites.json(exchange, houses(named.getOrDefault("city", ""), named.getOrDefault("street", ""),
                    named.getOrDefault("house_num", ""), now));
        } else if (method.equals("checkDisconUpdate")) {
            JSONObject fact = fact(now);
            JSONObject answer = new JSONObject().put("result", true);
            if (!fact.getString("update").equals(Sites.first(form, "update"))) answer.put("fact", fact);
            Sites.json(exchange, answer);
        } else {
            Sites.json(exchange, new JSONObject().put("result", false).put("text", "Невідомий запит"));
        }
    }

    /** The houses of a street (those starting with house_num when it is given). */
    private JSONObject houses(String city, String street, String number, Instant now) throws JSONException {
        Map<String, Map<String, House>> streets = settlements.get(city);
        Map<String, House> houses = streets == null ? null : streets.get(street);
        JSONObject answer = new JSONObject().put("result", true);
        JSONObject data = new JSONObject();
        if (houses != null) {
            for (Map.Entry<String, House> entry : houses.entrySet()) {
                if (!number.isEmpty() && !Sites.fold(entry.getKey()).startsWith(Sites.fold(number))) continue;
                data.put(entry.getKey(), house(city, street, entry.getKey(), entry.getValue(), now));
            }
        }
        answer.put("data", data.length() == 0 ? new JSONArray() : data);
        answer.put("showCurOutageParam", data.length() > 0);
        answer.put("updateTimestamp", UPDATE.format(Sites.local(now)));
        return answer;
    }

    private JSONObject house(String city, String street, String number, House house, Instant now) throws JSONException {
        JSONArray reasons = new JSONArray();
        for (String group : house.groups) reasons.put("GPV" + group);
        for (String group : house.cek) reasons.put("GPV100" + group);
        JSONObject row = new JSONObject().put("sub_type", "").put("start_date", "").put("end_date", "")
                .put("type", "").put("sub_type_reason", reasons).put("voluntarily", JSONObject.NULL);
        if (!house.cek.isEmpty()) row.put("cek", 1);
        Instant start = null, end = null;
        String type = "", text = "";
        for (int i = 0; i < outages.length(); i++) {
            JSONObject outage = outages.getJSONObject(i);
            if (!outage.getString("city").equals(city) || !outage.getString("street").equals(street)
                    || !Sites.strings(outage.optJSONArray("houses")).contains(number)) continue;
            Sites.Window window = Sites.Window.of(outage, Sites.today(now));
            if (!window.active(now)) continue;
            start = window.start;
            end = window.end;
            type = outage.optString("type", "");
            text = outage.optString("sub_type", "");
            break;
        }
        if (start == null && scheduled != null && !house.groups.isEmpty()) {
            // A house whose queue is off by the schedule shows that off block.
            Sites.Window off = queues.off(house.groups.get(0), now, false);
            if (off != null) {
                start = off.start;
                end = off.end;
                type = scheduled.optString("type", "");
                text = scheduled.optString("sub_type", "");
            }
        }
        if (start != null) {
            row.put("type", type).put("sub_type", text)
                    .put("start_date", STAMP.format(Sites.local(start)))
                    .put("end_date", end == null ? "" : STAMP.format(Sites.local(end)));
        }
        return row;
    }

    /** The schedule block: every queue's hours for today and, once published, tomorrow. */
    private JSONObject fact(Instant now) throws JSONException {
        JSONObject data = new JSONObject();
        LocalDate today = Sites.today(now);
        for (LocalDate day : queues.publishedDays(now)) {
            Map<String, String> plan = queues.plan(day);
            JSONObject groups = new JSONObject();
            for (Map.Entry<String, String> group : plan.entrySet()) {
                JSONObject hours = new JSONObject();
                String slots = group.getValue();
                for (int hour = 0; hour < 24; hour++)
                    hours.put(String.valueOf(hour + 1), hour(slots.charAt(2 * hour), slots.charAt(2 * hour + 1)));
                groups.put("GPV" + group.getKey(), hours);
            }
            data.put(String.valueOf(day.atStartOfDay(Sites.ZONE).toEpochSecond()), groups);
        }
        return new JSONObject().put("data", data)
                .put("update", UPDATE.format(queues.lastPublication(now)))
                .put("today", today.atStartOfDay(Sites.ZONE).toEpochSecond());
    }

    private static String hour(char first, char second) {
        if (first == second) return first == '0' ? "yes" : first == '1' ? "no" : "maybe";
        if (second == '0') return first == '1' ? "first" : "mfirst";
        return second == '1' ? "second" : "msecond";
    }

    /** A house's ГПВ queues, or the CEK queues of a house the site marks as served by CEK. */
    private static final class House {
        final List<String> groups = new ArrayList<>();
        final List<String> cek = new ArrayList<>();

        House(Object value) throws JSONException {
            if (value instanceof String) groups.add((String) value);
            else {
                JSONObject object = (JSONObject) value;
                groups.addAll(Sites.strings(object.optJSONArray("groups")));
                cek.addAll(Sites.strings(object.optJSONArray("cek")));
            }
            for (String group : groups) check(group);
            for (String group : cek) check(group);
        }

        private static void check(String group) {
            if (!Queues.known(group)) throw new IllegalStateException("DTEK data: unknown queue " + group);
        }
    }
}
