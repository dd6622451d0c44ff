/*
 * Searches of the account server stand-in over its data files: the address directory
 * (settlement, street, house), places of the place operators with the resolution of an address
 * or account number to queue candidates, and the site lookups of the operators whose sites the
 * server reads (soe-server-v1, poe-server-v1, dtek-server-v1).
 */
package stubs.account;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.account.AccountServer.Fail;

final class Lookups {
    static final int PAGE = 20;

    private Lookups() {}

    private static String param(Map<String, String> query, String name) {
        String value = query.get(name);
        return value == null ? "" : value.trim();
    }

    private static JSONObject page(List<JSONObject> found, Object... extra) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < found.size() && i < PAGE; i++) items.put(found.get(i));
        JSONObject out = Json.object(extra).put("items", items).put("more", found.size() > PAGE);
        return out;
    }

    // Address directory

    static JSONObject directory(Map<String, String> query) throws JSONException {
        Data data = Data.get();
        String level = param(query, "level"), q = param(query, "q");
        String district = param(query, "district"), settlement = param(query, "settlement"), street = param(query, "street");
        List<JSONObject> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Data.House house : data.houses) {
            switch (level) {
                case "settlement":
                    if (Data.matches(house.settlement, q) && seen.add(house.district + "|" + house.settlement))
                        found.add(Json.object("label", house.settlement + " (" + house.district + ")",
                                "district", house.district, "settlement", house.settlement));
                    break;
                case "street":
                    if (house.district.equals(district) && house.settlement.equals(settlement)
                            && Data.matches(house.street, q) && seen.add(house.street))
                        found.add(Json.object("label", house.street, "district", house.district,
                                "settlement", house.settlement, "street", house.street));
                    break;
                case "house":
                    if (house.district.equals(district) && house.settlement.equals(settlement) && house.street.equals(street)
                            && Data.houseKey(house.house).startsWith(Data.houseKey(q)))
                        found.add(Json.object("label", house.house, "district", house.district,
                                "settlement", house.settlement, "street", house.street, "house", house.house,
                                "queues", Json.array(house.queues), "address_id", house.addressId));
                    break;
                default:
                    throw new Fail(422, "invalid_level");
            }
        }
        return page(found, "edition", data.directory.optLong("edition"));
    }

    // Places

    private static JSONObject placeOperator(String operatorId) {
        JSONObject places = Data.get().placeOperator(operatorId);
        if (places == null || Feed.operator(operatorId) == null) throw new Fail(404, "no_places_for_operator");
        return places;
    }

    static JSONObject places(Map<String, String> query) throws JSONException {
        String operatorId = param(query, "operator_id"), q = param(query, "q");
        JSONObject places = placeOperator(operatorId);
        List<JSONObject> found = new ArrayList<>();
        switch (param(query, "level")) {
            case "settlement":
                for (JSONObject settlement : Json.objects(places.optJSONArray("settlements")))
                    if (Data.matches(settlement.optString("label"), q))
                        found.add(Json.object("id", settlement.optString("id"), "label", settlement.optString("label"),
                                "detail", settlement.optString("detail"), "listed", settlement.optBoolean("listed")));
                return page(found, "edition", places.optLong("edition"), "attribution", null);
            case "street": {
                JSONObject settlement = Data.get().settlement(operatorId, param(query, "settlement_id"));
                if (settlement != null) {
                    int index = 0;
                    for (String street : Json.keys(settlement.optJSONObject("streets"))) {
                        index++;
                        if (Data.matches(street, q))
                            found.add(Json.object("id", settlement.optString("id") + "#" + index, "label", street));
                    }
                }
                return page(found, "edition", places.optLong("edition"),
                        "attribution", places.isNull("attribution") ? null : places.optString("attribution"));
            }
            default:
                throw new Fail(422, "invalid_level");
        }
    }

    static JSONObject resolve(Map<String, String> query) throws JSONException {
        String operatorId = param(query, "operator_id");
        placeOperator(operatorId);
        return resolveDocument(operatorId, param(query, "settlement_id"), param(query, "street"), param(query, "house"));
    }

    /** The street entry of a settlement whose name is the given street, with its canonical name. */
    private static Map.Entry<String, JSONObject> street(JSONObject settlement, String street) {
        if (settlement == null || street.isEmpty()) return null;
        JSONObject streets = settlement.optJSONObject("streets");
        for (String name : Json.keys(streets))
            if (Data.same(name, street)) return Map.entry(name, streets.optJSONObject(name));
        return null;
    }

    private static String queueOf(Object house) {
        return house instanceof JSONObject ? ((JSONObject) house).optString("queue") : String.valueOf(house);
    }

    /** Leading number of a house label, for the nearest-neighbour guess. */
    private static int number(String house) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d{1,4})").matcher(house);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * Queue candidates for an address: the house in the operator's lists (tier house), else the
     * queues of its street (tier street, plus the nearest listed house as neighbours), else the
     * settlement's own queues (settlement) or those of its streets (settlement_partial).
     */
    static JSONObject resolveDocument(String operatorId, String settlementId, String streetText, String house)
            throws JSONException {
        Data data = Data.get();
        JSONObject places = data.placeOperator(operatorId);
        JSONObject operator = Feed.operator(operatorId);
        List<String> queues = Json.strings(operator.optJSONArray("queues"));
        boolean yasno = "yasno".equals(operator.optString("place_lookup"));
        JSONObject settlement = data.settlement(operatorId, settlementId);
        Map.Entry<String, JSONObject> street = street(settlement, streetText);
        List<JSONObject> candidates = new ArrayList<>();
        String notice = "";
        JSONArray houses = new JSONArray();
        if (street != null) {
            JSONObject numbers = street.getValue().optJSONObject("houses");
            Object exact = null;
            for (String listed : Json.keys(numbers))
                if (!house.isEmpty() && Data.houseKey(listed).equals(Data.houseKey(house))) exact = numbers.opt(listed);
            if (yasno) for (String listed : Json.keys(numbers)) if (houses.length() < 12) houses.put(listed);
            if (exact != null) {
                candidates.add(Json.object("queue", queueOf(exact), "tier", "house",
                        "excerpt", street.getKey() + ", " + house));
            } else {
                Set<String> streetQueues = new LinkedHashSet<>(Json.strings(street.getValue().optJSONArray("queues")));
                TreeMap<Integer, String> byNumber = new TreeMap<>();
                for (String listed : Json.keys(numbers)) {
                    streetQueues.add(queueOf(numbers.opt(listed)));
                    if (number(listed) >= 0) byNumber.putIfAbsent(number(listed), queueOf(numbers.opt(listed)));
                }
                for (String queue : streetQueues)
                    candidates.add(Json.object("queue", queue, "tier", "street", "excerpt", street.getKey()));
                int wanted = number(house);
                if (streetQueues.size() > 1 && wanted >= 0 && !byNumber.isEmpty()) {
                    Integer below = byNumber.floorKey(wanted), above = byNumber.ceilingKey(wanted);
                    Integer nearest = below == null ? above : above == null ? below : wanted - below <= above - wanted ? below : above;
                    candidates.add(Json.object("queue", byNumber.get(nearest), "tier", "neighbours",
                            "excerpt", street.getKey() + ", " + nearest));
                }
            }
        } else if (settlement != null) {
            List<String> own = Json.strings(settlement.optJSONArray("queues"));
            for (String queue : own)
                candidates.add(Json.object("queue", queue, "tier", "settlement", "excerpt", settlement.optString("label")));
            if (own.isEmpty()) {
                Set<String> partial = new LinkedHashSet<>();
                JSONObject streets = settlement.optJSONObject("streets");
                for (String name : Json.keys(streets)) {
                    partial.addAll(Json.strings(streets.optJSONObject(name).optJSONArray("queues")));
                    JSONObject numbers = streets.optJSONObject(name).optJSONObject("houses");
                    for (String listed : Json.keys(numbers)) partial.add(queueOf(numbers.opt(listed)));
                }
                for (String queue : partial)
                    candidates.add(Json.object("queue", queue, "tier", "settlement_partial", "excerpt", settlement.optString("label")));
            }
            if (candidates.isEmpty() && settlement.optBoolean("outside")) notice = "outside_gpv";
        }
        candidates.removeIf(candidate -> !queues.contains(candidate.optString("queue")));
        Set<String> distinct = new LinkedHashSet<>();
        String neighbours = null;
        for (JSONObject candidate : candidates) {
            if (candidate.optString("tier").equals("neighbours")) neighbours = candidate.optString("queue");
            else distinct.add(candidate.optString("queue"));
        }
        String decision = distinct.isEmpty() ? "none" : distinct.size() == 1 ? "unique" : "choose";
        String recommended = decision.equals("unique") ? distinct.iterator().next() : decision.equals("choose") ? neighbours : null;
        JSONArray list = new JSONArray();
        for (JSONObject candidate : candidates) list.put(candidate);
        return Json.object("decision", decision, "recommended", recommended, "candidates", list, "notice", notice,
                "street", street != null ? street.getKey() : yasno ? null : streetText,
                "houses", houses, "sources", places.optJSONObject("sources") == null ? new JSONObject() : places.getJSONObject("sources"),
                "edition", places.optLong("edition"));
    }

    /** The emergency queues the operator lists for a house, or null. */
    static JSONObject emergency(String operatorId, String settlementId, String street, String house) {
        Map.Entry<String, JSONObject> entry = street(Data.get().settlement(operatorId, settlementId), street);
        if (entry == null) return null;
        JSONObject numbers = entry.getValue().optJSONObject("houses");
        for (String listed : Json.keys(numbers)) {
            Object value = numbers.opt(listed);
            if (Data.houseKey(listed).equals(Data.houseKey(house)) && value instanceof JSONObject)
                return ((JSONObject) value).optJSONObject("emergency");
        }
        return null;
    }

    static JSONObject resolveAccount(JSONObject body) throws JSONException {
        String operatorId = Json.string(body, "operator_id");
        placeOperator(operatorId);
        JSONObject operator = Feed.operator(operatorId);
        if (!operator.optBoolean("place_accounts")) throw new Fail(422, "no_accounts");
        return accountDocument(operator, Json.string(body, "settlement_id"), Json.string(body, "account"));
    }

    /** Resolution by account number: unique with an account candidate, or a notice why not. */
    static JSONObject accountDocument(JSONObject operator, String settlementId, String account) throws JSONException {
        String operatorId = operator.getString("id");
        JSONArray digits = operator.optJSONArray("place_account_digits");
        int low = digits == null ? 10 : digits.optInt(0, 10), high = digits == null ? 10 : digits.optInt(1, 10);
        if (!account.matches("[0-9]{" + low + "," + high + "}")) throw new Fail(422, "invalid_account");
        JSONObject places = Data.get().placeOperator(operatorId);
        JSONObject accounts = places.optJSONObject("accounts");
        JSONObject known = accounts == null ? null : accounts.optJSONObject(account);
        JSONObject out = Json.object("decision", "none", "recommended", null, "candidates", new JSONArray(), "notice", "",
                "street", null, "houses", new JSONArray(),
                "sources", places.optJSONObject("sources") == null ? new JSONObject() : places.getJSONObject("sources"),
                "edition", places.optLong("edition"));
        if (known == null || !known.optString("settlement").equals(settlementId)) return out.put("notice", "account_not_found");
        out.put("street", known.optString("street"));
        if (known.isNull("queue")) return out.put("notice", "account_outside_gpv");
        String queue = known.optString("queue");
        if (!Json.strings(operator.optJSONArray("queues")).contains(queue)) return out.put("notice", "account_outside_gpv");
        return out.put("decision", "unique").put("recommended", queue).put("candidates", new JSONArray().put(Json.object(
                "queue", queue, "tier", "account", "excerpt", known.optString("street") + ", " + known.optString("house"))));
    }

    // Server-read sites

    private static JSONObject siteData(String operatorId) {
        JSONObject operator = Feed.operator(operatorId);
        JSONObject data = Data.get().siteOperator(operatorId);
        if (operator == null || data == null || !Feed.SERVER_KINDS.contains(Feed.siteKind(operator)))
            throw new Fail(404, "no_site_lookup");
        return data;
    }

    private static boolean soe(String operatorId) {
        return "soe-server-v1".equals(Feed.siteKind(Feed.operator(operatorId)));
    }

    private static long number(Map<String, String> query, String name) {
        String value = param(query, name);
        if (value.isEmpty()) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException bad) {
            throw new Fail(422, "invalid_" + name);
        }
    }

    /** A named entry by id when id > 0, else by its exact name. */
    private static JSONObject pick(JSONArray rows, long id, String name) {
        for (JSONObject row : Json.objects(rows)) {
            if (id > 0 ? row.optLong("id") == id : !name.isEmpty() && Data.normal(row.optString("name")).equals(Data.normal(name)))
                return row;
        }
        return null;
    }

    static JSONObject siteLookup(Map<String, String> query) throws JSONException {
        String operatorId = param(query, "operator_id"), q = param(query, "q");
        JSONObject data = siteData(operatorId);
        boolean soe = soe(operatorId);
        List<JSONObject> rows = new ArrayList<>();
        switch (param(query, "level")) {
            case "city":
                rows.addAll(Json.objects(data.optJSONArray("cities")));
                break;
            case "street": {
                JSONObject city = pick(data.optJSONArray("cities"), number(query, "city_id"), soe ? "" : param(query, "city"));
                if (city != null) rows.addAll(Json.objects(city.optJSONArray("streets")));
                break;
            }
            case "house": {
                if (soe) {
                    long streetId = number(query, "street_id");
                    for (JSONObject city : Json.objects(data.optJSONArray("cities"))) {
                        JSONObject street = pick(city.optJSONArray("streets"), streetId, "");
                        if (street != null) rows.addAll(Json.objects(street.optJSONArray("houses")));
                    }
                } else {
                    JSONObject city = pick(data.optJSONArray("cities"), number(query, "city_id"), param(query, "city"));
                    JSONObject street = city == null ? null : pick(city.optJSONArray("streets"), number(query, "street_id"), param(query, "street"));
                    if (street != null) rows.addAll(Json.objects(street.optJSONArray("houses")));
                }
                break;
            }
            default:
                throw new Fail(422, "invalid_level");
        }
        JSONArray items = new JSONArray();
        boolean house = param(query, "level").equals("house");
        for (JSONObject row : rows) {
            boolean hit = house ? Data.houseKey(row.optString("name")).startsWith(Data.houseKey(q)) : Data.matches(row.optString("name"), q);
            if (hit && items.length() < 200) items.put(Json.object("id", row.optLong("id"), "name", row.optString("name")));
        }
        return Json.object("items", items);
    }

    /** city, street and house entries of a server-read site address, or null. */
    static JSONObject[] siteHouseData(String operatorId, long cityId, String city, long streetId, String street,
            long houseId, String house) {
        JSONObject data = Data.get().siteOperator(operatorId);
        if (data == null) return null;
        boolean soe = soe(operatorId);
        for (JSONObject c : Json.objects(data.optJSONArray("cities"))) {
            if (!soe && !(cityId > 0 ? c.optLong("id") == cityId : Data.normal(c.optString("name")).equals(Data.normal(city)))) continue;
            JSONObject s = pick(c.optJSONArray("streets"), streetId, soe ? "" : street);
            if (s == null) continue;
            for (JSONObject h : Json.objects(s.optJSONArray("houses"))) {
                boolean hit = soe ? houseId > 0 && h.optLong("id") == houseId
                        : Data.houseKey(h.optString("name")).equals(Data.houseKey(house));
                if (hit) return new JSONObject[] {c, s, h};
            }
        }
        return null;
    }

    static JSONObject siteHouse(Map<String, String> query) throws JSONException {
        String operatorId = param(query, "operator_id");
        siteData(operatorId);
        JSONObject[] found = siteHouseData(operatorId, number(query, "city_id"), param(query, "city"),
                number(query, "street_id"), param(query, "street"), number(query, "house_id"), param(query, "house"));
        if (found == null) throw new Fail(404, "house_not_found");
        JSONObject house = found[2];
        if (house.has("listed")) return Json.object("refused", "several_connections", "listed", house.getJSONArray("listed"));
        return Json.object("queues", house.getJSONArray("queues"));
    }

    static JSONObject siteAccountData(String operatorId, String account) {
        JSONObject data = Data.get().siteOperator(operatorId);
        JSONObject accounts = data == null ? null : data.optJSONObject("accounts");
        return accounts == null ? null : accounts.optJSONObject(account);
    }

    static JSONObject siteAccount(JSONObject body) throws JSONException {
        String operatorId = Json.string(body, "operator_id");
        siteData(operatorId);
        JSONObject operator = Feed.operator(operatorId);
        JSONObject lookup = operator.optJSONObject("site_lookup");
        if (!"poe-server-v1".equals(Feed.siteKind(operator)) || lookup == null || !lookup.optBoolean("accounts"))
            throw new Fail(404, "no_account_lookup");
        String account = Json.string(body, "account");
        if (!account.matches("[0-9]{4,10}")) throw new Fail(422, "invalid_account");
        JSONObject known = siteAccountData(operatorId, account);
        if (known == null) return Json.object("refused", "account_not_found");
        return Json.object("address", known.optString("address"), "queues", known.getJSONArray("queues"));
    }
}
