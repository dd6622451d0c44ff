/*
 * Tracking mutations of the account server stand-in: queue, RR, site, address and place
 * trackings. Each change checks the request against the catalog and data files, bumps the
 * tracking's server_version and the user's collection_version, and answers
 * {"collection_version", "item"}. Updates need the current server_version (409 otherwise), leave
 * absent keys unchanged, and an empty name (or the generated name sent back unchanged) means an
 * automatic name. Validation failures are 422, unknown trackings 404.
 */
package stubs.account;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.account.AccountServer.Fail;

final class Trackings {
    static final int MAX_TRACKINGS = 50;
    static final int MAX_NAME = 60;

    private Trackings() {}

    // Common steps

    private static State.Tracking find(State.User user, String id) {
        State.Tracking tracking = user.trackings.get(id);
        if (tracking == null) throw new Fail(404, "tracking_not_found");
        return tracking;
    }

    private static void checkVersion(State.Tracking tracking, JSONObject body) {
        long expected = Json.integer(body, "server_version");
        if (expected != tracking.row.optLong("server_version")) throw new Fail(409, "version_conflict");
    }

    private static State.Tracking add(State.User user, JSONObject row) throws JSONException {
        if (user.trackings.size() >= MAX_TRACKINGS) throw new Fail(422, "too_many_trackings");
        String id;
        do id = "t-" + State.random(6); while (user.trackings.containsKey(id));
        row.put("id", id).put("server_version", 1);
        if (row.optString("type").equals("rr")) row.put("queue_id", "rr:" + id);
        if (row.optString("type").equals("site")) row.put("queue_id", "site:" + id);
        State.Tracking tracking = new State.Tracking(row, ++user.sequence);
        user.trackings.put(id, tracking);
        user.version++;
        return tracking;
    }

    private static JSONObject done(State.User user, State.Tracking tracking, boolean created) throws JSONException {
        if (!created) {
            tracking.row.put("server_version", tracking.row.optLong("server_version") + 1);
            user.version++;
        }
        return Json.object("collection_version", user.version, "item", Json.copy(tracking.row));
    }

    private static int position(JSONObject body, State.User user) {
        Long position = Json.optInteger(body, "position");
        if (position == null) return user == null ? 0 : user.trackings.size();
        if (position < 0 || position > 10_000) throw new Fail(422, "invalid_position");
        return position.intValue();
    }

    /** Writes name and auto_name; generated is the automatic name for the tracking as it now is. */
    private static void name(JSONObject row, JSONObject body, boolean creating, String generated) throws JSONException {
        String given = Json.optString(body, "name");
        if (given == null && !creating) {
            if (row.optBoolean("auto_name")) row.put("name", generated);
            return;
        }
        given = given == null ? "" : given.trim();
        if (given.length() > MAX_NAME) throw new Fail(422, "name_too_long");
        boolean auto = given.isEmpty() || !creating && row.optBoolean("auto_name") && given.equals(row.optString("name"));
        row.put("auto_name", auto).put("name", auto ? generated : given);
    }

    /** The automatic name: the address, the place, the site label, or the queue. */
    static String generatedName(State.Tracking tracking) {
        JSONObject row = tracking.row;
        switch (row.optString("type")) {
            case "rr": {
                JSONObject account = Data.get().rrAccount(tracking.rr);
                return account != null && !account.optString("address").isEmpty() ? account.optString("address")
                        : "Особовий рахунок …" + tracking.rr.substring(tracking.rr.length() - 3);
            }
            case "site":
                return row.optJSONObject("site").optString("label");
            default:
                if (tracking.isAddress()) return row.optString("address_label");
                JSONObject place = tracking.place();
                if (place != null && !place.optString("label").isEmpty()) return place.optString("label");
                return "Черга " + row.optString("queue_id");
        }
    }

    /** Checks the fields common() writes before anything is changed. */
    private static void precheck(JSONObject body) {
        if (body.has("notifications_enabled")) Json.bool(body, "notifications_enabled");
        if (body.has("position")) position(body, null);
        String name = Json.optString(body, "name");
        if (name != null && name.trim().length() > MAX_NAME) throw new Fail(422, "name_too_long");
    }

    private static void common(State.Tracking tracking, JSONObject body, State.User user) throws JSONException {
        if (body.has("notifications_enabled")) tracking.row.put("notifications_enabled", Json.bool(body, "notifications_enabled"));
        if (body.has("position")) tracking.row.put("position", position(body, user));
        name(tracking.row, body, false, generatedName(tracking));
    }

    private static JSONObject catalogOperator(String id) {
        JSONObject operator = Feed.operator(id);
        if (operator == null) throw new Fail(422, "unknown_operator");
        return operator;
    }

    private static void checkQueue(JSONObject operator, String queue) {
        if (!Json.strings(operator.optJSONArray("queues")).contains(queue)) throw new Fail(422, "unknown_queue");
    }

    // Queue trackings

    static JSONObject createQueue(State.User user, JSONObject body) throws JSONException {
        String type = Json.optString(body, "type");
        if (type != null && !type.equals("queue")) throw new Fail(422, "invalid_type");
        JSONObject operator = catalogOperator(Json.string(body, "operator_id"));
        String queue = Json.string(body, "queue_id");
        checkQueue(operator, queue);
        JSONObject row = Json.object("type", "queue", "operator_id", operator.getString("id"), "queue_id", queue,
                "position", position(body, user),
                "notifications_enabled", !body.has("notifications_enabled") || Json.bool(body, "notifications_enabled"));
        area(row, operator, body);
        name(row, body, true, "Черга " + queue);
        return done(user, add(user, row), true);
    }

    private static void area(JSONObject row, JSONObject operator, JSONObject body) throws JSONException {
        if (!body.has("area")) return;
        String area = Json.optString(body, "area");
        if (area == null || area.trim().isEmpty()) {
            row.remove("area");
            return;
        }
        if (!Json.strings(operator.optJSONArray("areas")).contains(area.trim())) throw new Fail(422, "unknown_area");
        row.put("area", area.trim());
    }

    static JSONObject patchQueue(State.User user, String id, JSONObject body) throws JSONException {
        State.Tracking tracking = find(user, id);
        if (!tracking.type().equals("queue")) throw new Fail(422, "not_a_queue_tracking");
        checkVersion(tracking, body);
        precheck(body);
        JSONObject row = tracking.row;
        String operatorId = body.has("operator_id") ? Json.string(body, "operator_id") : row.optString("operator_id");
        String queue = body.has("queue_id") ? Json.string(body, "queue_id") : row.optString("queue_id");
        JSONObject operator = catalogOperator(operatorId);
        checkQueue(operator, queue);
        boolean moved = !operatorId.equals(row.optString("operator_id")), requeued = !queue.equals(row.optString("queue_id"));
        if (!tracking.isAddress()) area(new JSONObject(), operator, body);
        if (tracking.isAddress()) {
            // An address tracking keeps the directory's operator; its queue changes by manual-queue.
            if (moved || requeued) throw new Fail(422, "address_queue_by_manual_queue");
        } else {
            JSONObject place = tracking.place();
            if (place != null && moved) row.remove("place");
            else if (place != null && requeued) place.put("queue_source", "manual");
            row.put("operator_id", operatorId).put("queue_id", queue);
            if (moved) row.remove("area");
            area(row, operator, body);
        }
        common(tracking, body, user);
        return done(user, tracking, false);
    }

    static JSONObject delete(State.User user, String id, JSONObject body) {
        State.Tracking tracking = find(user, id);
        checkVersion(tracking, body);
        user.trackings.remove(id);
        user.version++;
        return Json.object("collection_version", user.version, "deleted", id);
    }

    // Places

    static JSONObject createPlace(State.User user, JSONObject body) throws JSONException {
        JSONObject operator = catalogOperator(Json.string(body, "operator_id"));
        String[] queue = new String[1];
        JSONObject place = place(operator, body, queue);
        JSONObject row = Json.object("type", "queue", "operator_id", operator.getString("id"), "queue_id", queue[0],
                "position", position(body, user),
                "notifications_enabled", !body.has("notifications_enabled") || Json.bool(body, "notifications_enabled"),
                "place", place);
        name(row, body, true, place.optString("label"));
        return done(user, add(user, row), true);
    }

    static JSONObject attachPlace(State.User user, String id, JSONObject body) throws JSONException {
        State.Tracking tracking = find(user, id);
        if (!tracking.type().equals("queue") || tracking.isAddress()) throw new Fail(422, "not_a_queue_tracking");
        checkVersion(tracking, body);
        String[] queue = new String[1];
        JSONObject place = place(catalogOperator(tracking.row.optString("operator_id")), body, queue);
        tracking.row.put("place", place).put("queue_id", queue[0]);
        name(tracking.row, new JSONObject(), false, generatedName(tracking));
        return done(user, tracking, false);
    }

    static JSONObject detachPlace(State.User user, String id, JSONObject body) throws JSONException {
        State.Tracking tracking = find(user, id);
        if (tracking.place() == null) throw new Fail(422, "no_place");
        checkVersion(tracking, body);
        tracking.row.remove("place");
        name(tracking.row, new JSONObject(), false, generatedName(tracking));
        return done(user, tracking, false);
    }

    /**
     * The place object for a place request, resolved the way /v1/places/resolve does so that its
     * queue_source says where the chosen queue came from; queue[0] receives the queue.
     */
    private static JSONObject place(JSONObject operator, JSONObject body, String[] queue) throws JSONException {
        String operatorId = operator.getString("id");
        Data data = Data.get();
        JSONObject places = data.placeOperator(operatorId);
        if (places == null) throw new Fail(422, "no_places");
        String settlementId = Json.string(body, "settlement_id");
        String street = Json.optString(body, "street"), house = Json.optString(body, "house");
        street = street == null ? "" : street.trim();
        house = house == null ? "" : house.trim();
        if (street.length() > 120 || house.length() > 40) throw new Fail(422, "invalid_address");
        queue[0] = Json.string(body, "queue_id");
        checkQueue(operator, queue[0]);
        Long edition = Json.optInteger(body, "edition");
        if (edition != null && edition > places.optLong("edition")) throw new Fail(422, "unknown_edition");
        JSONObject settlement = data.settlement(operatorId, settlementId);
        String settlementLabel;
        if (settlement != null) settlementLabel = settlement.optString("label");
        else if ("manual".equals(operator.optString("place_lookup")) && settlementId.startsWith("planned|")
                && settlementId.length() > 8) settlementLabel = settlementId.substring(8);
        else throw new Fail(422, "unknown_settlement");
        String account = Json.optString(body, "account");
        String source;
        JSONObject resolved = Lookups.resolveDocument(operatorId, settlementId, street, house);
        if (account != null) {
            if (!operator.optBoolean("place_accounts")) throw new Fail(422, "no_accounts");
            JSONObject byAccount = Lookups.accountDocument(operator, settlementId, account);
            if (!"unique".equals(byAccount.optString("decision")) || !queue[0].equals(byAccount.optString("recommended")))
                throw new Fail(422, "account_mismatch");
            source = "directory";
        } else source = source(resolved, queue[0], body.optBoolean("queue_hint"));
        String canonical = resolved.isNull("street") ? street : resolved.optString("street", street);
        if (street.isEmpty()) canonical = "";
        List<String> parts = new ArrayList<>();
        for (String part : new String[] {settlementLabel, canonical, house}) if (!part.isEmpty()) parts.add(part);
        JSONObject place = Json.object("label", String.join(", ", parts), "queue_source", source,
                "settlement_id", settlementId, "settlement", settlementLabel, "street", canonical, "house", house);
        JSONObject emergency = Lookups.emergency(operatorId, settlementId, canonical, house);
        if (emergency != null) place.put("emergency", emergency);
        return place;
    }

    /** directory: the operator's lists give this queue; listed: one of its variants; neighbours; manual. */
    private static String source(JSONObject resolved, String queue, boolean hint) {
        String tier = null;
        boolean neighbours = false;
        for (JSONObject candidate : Json.objects(resolved.optJSONArray("candidates"))) {
            if (!candidate.optString("queue").equals(queue)) continue;
            if (candidate.optString("tier").equals("neighbours")) neighbours = true;
            else if (tier == null) tier = candidate.optString("tier");
        }
        if (hint && neighbours) return "neighbours";
        if (tier == null) return "manual";
        if ("unique".equals(resolved.optString("decision")) && queue.equals(resolved.optString("recommended"))
                && !tier.startsWith("settlement")) return "directory";
        return "listed";
    }

    // RR trackings

    static JSONObject createRr(State.User user, JSONObject body) throws JSONException {
        if (!Data.get().catalog.optBoolean("rr_enabled")) throw new Fail(422, "rr_disabled");
        String number = Json.string(body, "rr");
        if (!number.matches("[0-9]{9}")) throw new Fail(422, "invalid_rr");
        JSONObject row = Json.object("type", "rr", "operator_id", Data.get().rr.optString("operator_id"),
                "position", position(body, user),
                "notifications_enabled", !body.has("notifications_enabled") || Json.bool(body, "notifications_enabled"),
                "rr_suffix", "…" + number.substring(6));
        JSONObject account = Data.get().rrAccount(number);
        name(row, body, true, account != null && !account.optString("address").isEmpty() ? account.optString("address")
                : "Особовий рахунок …" + number.substring(6));
        State.Tracking tracking = add(user, row);
        tracking.rr = number;
        return done(user, tracking, true);
    }

    static JSONObject patchRr(State.User user, String id, JSONObject body) throws JSONException {
        State.Tracking tracking = find(user, id);
        if (!tracking.type().equals("rr")) throw new Fail(422, "not_an_rr_tracking");
        checkVersion(tracking, body);
        precheck(body);
        common(tracking, body, user);
        return done(user, tracking, false);
    }

    // Site trackings

    static JSONObject createSite(State.User user, JSONObject body) throws JSONException {
        JSONObject operator = catalogOperator(Json.string(body, "operator_id"));
        JSONObject site = site(operator, body);
        JSONObject row = Json.object("type", "site", "operator_id", operator.getString("id"),
                "position", position(body, user),
                "notifications_enabled", !body.has("notifications_enabled") || Json.bool(body, "notifications_enabled"),
                "site", site);
        name(row, body, true, site.optString("label"));
        State.Tracking tracking = add(user, row);
        tracking.checked = Json.now();
        return done(user, tracking, true);
    }

    static JSONObject patchSite(State.User user, String id, JSONObject body) throws JSONException {
        State.Tracking tracking = find(user, id);
        if (!tracking.type().equals("site")) throw new Fail(422, "not_a_site_tracking");
        checkVersion(tracking, body);
        precheck(body);
        if (body.has("site") && !body.isNull("site")) {
            JSONObject given = body.optJSONObject("site");
            if (given == null) throw new Fail(422, "invalid_site");
            tracking.row.put("site", site(catalogOperator(tracking.row.optString("operator_id")), given));
            tracking.checked = Json.now();
        }
        common(tracking, body, user);
        return done(user, tracking, false);
    }

    static JSONObject refreshSite(State.User user, String id) {
        State.Tracking tracking = find(user, id);
        if (!tracking.type().equals("site")) throw new Fail(422, "not_a_site_tracking");
        tracking.checked = Json.now();
        return Json.object("tracking_id", id, "state", "ok", "checked_at", Json.stamp(tracking.checked));
    }

    private static final String QUEUE_SLOT = "\\d{1,2}(\\.\\d{1,2})?(,\\d{1,2}(\\.\\d{1,2})?){0,11}";

    /** The site object of a site tracking, checked the way the client's validator will read it. */
    private static JSONObject site(JSONObject operator, JSONObject fields) throws JSONException {
        String kindName = Feed.siteKind(operator);
        if (kindName.isEmpty()) throw new Fail(422, "no_site_lookup");
        String kind = kindName.startsWith("soe") ? "soe" : kindName.startsWith("poe") ? "poe"
                : kindName.startsWith("toe") ? "toe" : "dtek";
        boolean server = Feed.SERVER_KINDS.contains(kindName);
        JSONArray queues = queues(fields.optJSONArray("queues"));
        String gpv = Json.optString(fields, "gpv");
        if (gpv != null && gpv.isEmpty()) gpv = null;
        if (gpv != null && (!gpv.matches("[1-6]\\.[12]") || !Json.strings(operator.optJSONArray("queues")).contains(gpv)))
            throw new Fail(422, "invalid_gpv");
        String account = Json.optString(fields, "account");
        JSONObject site;
        if (account != null && !account.isEmpty()) {
            JSONObject lookup = operator.optJSONObject("site_lookup");
            if (!kind.equals("poe") || lookup == null || !lookup.optBoolean("accounts")) throw new Fail(422, "no_account_lookup");
            if (!account.matches("[0-9]{4,10}")) throw new Fail(422, "invalid_account");
            String address = Json.optString(fields, "city");
            if (server) {
                JSONObject known = Lookups.siteAccountData(operator.getString("id"), account);
                if (known == null) throw new Fail(422, "account_not_found");
                address = known.optString("address");
                queues = queues(known.optJSONArray("queues"));
            }
            if (address == null || address.trim().isEmpty() || address.trim().length() > 200) throw new Fail(422, "invalid_address");
            site = Json.object("kind", kind, "mode", "account", "label", address.trim(), "city", address.trim(),
                    "street", "", "house", "", "city_id", 0, "street_id", 0, "house_id", 0, "account", account,
                    "account_suffix", account.substring(Math.max(0, account.length() - 4)));
        } else {
            String city = text(fields, "city"), street = text(fields, "street"), house = text(fields, "house");
            long cityId = id(fields, "city_id"), streetId = id(fields, "street_id"), houseId = id(fields, "house_id");
            if (kind.equals("soe") && (streetId <= 0 || houseId <= 0)) throw new Fail(422, "site_ids_required");
            if ((kind.equals("poe") || kind.equals("toe")) && (cityId <= 0 || streetId <= 0 || houseId != 0 || house.isEmpty()))
                throw new Fail(422, "invalid_site_address");
            if (kind.equals("dtek") && (city.isEmpty() || street.isEmpty() || house.isEmpty())) throw new Fail(422, "invalid_site_address");
            if (server) {
                JSONObject[] found = Lookups.siteHouseData(operator.getString("id"), cityId, city, streetId, street, houseId, house);
                if (found == null) throw new Fail(422, "site_address_not_found");
                if (found[2].has("listed")) throw new Fail(422, "several_connections");
                city = found[0].optString("name");
                street = found[1].optString("name");
                house = found[2].optString("name");
                queues = queues(found[2].optJSONArray("queues"));
            }
            if (city.isEmpty() && kind.equals("soe")) city = operator.optString("region");
            String cityLabel = city.contains(" (") && city.indexOf(" (") > 0 ? city.substring(0, city.indexOf(" (")) : city;
            List<String> parts = new ArrayList<>();
            for (String part : new String[] {cityLabel, street, house}) if (!part.isEmpty()) parts.add(part);
            site = Json.object("kind", kind, "label", String.join(", ", parts), "city", city, "street", street, "house", house,
                    "city_id", cityId, "street_id", streetId, "house_id", houseId);
        }
        List<String> offered = gpvQueues(queues);
        site.put("queues", queues).put("gpv", gpv)
                .put("queue_source", gpv != null && !offered.contains(gpv) ? "manual" : "site");
        return site;
    }

    private static String text(JSONObject fields, String key) {
        String value = Json.optString(fields, key);
        value = value == null ? "" : value.trim();
        if (value.length() > 160) throw new Fail(422, "invalid_" + key);
        return value;
    }

    private static long id(JSONObject fields, String key) {
        Long value = Json.optInteger(fields, key);
        if (value != null && value < 0) throw new Fail(422, "invalid_" + key);
        return value == null ? 0 : value;
    }

    /** Seven queue slots, each null or a list of queue numbers; spaces are dropped. */
    private static JSONArray queues(JSONArray given) {
        JSONArray out = new JSONArray();
        if (given != null && given.length() > 7) throw new Fail(422, "invalid_queues");
        for (int i = 0; i < 7; i++) {
            String value = given == null || i >= given.length() || given.isNull(i) ? null : given.optString(i).replace(" ", "");
            if (value != null && value.isEmpty()) value = null;
            if (value != null && !value.matches(QUEUE_SLOT)) throw new Fail(422, "invalid_queues");
            out.put(value == null ? JSONObject.NULL : value);
        }
        return out;
    }

    static List<String> gpvQueues(JSONArray queues) {
        List<String> out = new ArrayList<>();
        String slot = queues == null || queues.isNull(3) ? null : queues.optString(3);
        if (slot != null) for (String queue : slot.split(","))
            if (queue.matches("[1-6]\\.[12]") && !out.contains(queue)) out.add(queue);
        return out;
    }

    // Address trackings

    static JSONObject createAddress(State.User user, JSONObject body) throws JSONException {
        Data data = Data.get();
        if (!data.catalog.optBoolean("address_enabled")) throw new Fail(422, "addresses_disabled");
        Data.House house = data.house(Json.string(body, "address_id"));
        if (house == null) throw new Fail(422, "unknown_address");
        Long edition = Json.optInteger(body, "edition");
        if (edition != null && edition > data.directory.optLong("edition")) throw new Fail(422, "unknown_edition");
        JSONObject operator = catalogOperator(data.directory.optString("operator_id"));
        String manual = Json.optString(body, "manual_queue_id");
        String queue;
        if (manual != null) {
            checkQueue(operator, manual);
            if (house.queues.size() > 1 && !house.queues.contains(manual)) throw new Fail(422, "queue_not_for_address");
            queue = manual;
        } else if (house.queues.size() == 1) queue = house.queues.get(0);
        else throw new Fail(422, house.queues.isEmpty() ? "address_without_queue" : "choose_queue");
        JSONObject row = Json.object("type", "queue", "operator_id", operator.getString("id"), "queue_id", queue,
                "position", position(body, user),
                "notifications_enabled", !body.has("notifications_enabled") || Json.bool(body, "notifications_enabled"),
                "address_id", house.addressId, "address_label", house.label(),
                "address_status", addressStatus(house, queue), "resolved_queue", String.join(",", house.queues),
                "address_edition", data.directory.optLong("edition"), "address_area", house.district);
        name(row, body, true, house.label());
        return done(user, add(user, row), true);
    }

    /** ok while the queue is the one the directory gives the house; manual otherwise. */
    private static String addressStatus(Data.House house, String queue) {
        return house.queues.size() == 1 && house.queues.get(0).equals(queue) ? "ok" : "manual";
    }

    private static State.Tracking address(State.User user, String id) {
        State.Tracking tracking = find(user, id);
        if (!tracking.isAddress()) throw new Fail(422, "not_an_address_tracking");
        return tracking;
    }

    static JSONObject patchAddress(State.User user, String id, JSONObject body) throws JSONException {
        State.Tracking tracking = address(user, id);
        checkVersion(tracking, body);
        precheck(body);
        common(tracking, body, user);
        return done(user, tracking, false);
    }

    static JSONObject manualQueue(State.User user, String id, JSONObject body) throws JSONException {
        State.Tracking tracking = address(user, id);
        checkVersion(tracking, body);
        String queue = Json.string(body, "queue_id");
        checkQueue(catalogOperator(tracking.row.optString("operator_id")), queue);
        Data.House house = Data.get().house(tracking.row.optString("address_id"));
        tracking.row.put("queue_id", queue).put("address_status", house == null ? "manual" : addressStatus(house, queue));
        return done(user, tracking, false);
    }

    static JSONObject refreshAddressOutages(State.User user, String id) {
        State.Tracking tracking = address(user, id);
        Instant now = Json.now();
        tracking.checked = now;
        return Json.object("tracking_id", id, "state", Data.get().house(tracking.row.optString("address_id")) == null
                ? "not_found" : "ok", "checked_at", Json.stamp(now));
    }
}
