/*
 * Read side of the account server stand-in: the catalog (catalog.json completed from the other
 * data files), a user's tracking collection, and the schedule feed built for the current dates in
 * Kyiv: queue days of every catalog operator from its templates (observed now), possible-outage
 * reasons, planned works and current outages matched to the user's places and server-read sites,
 * address outages, power now, RR schedules and the schedule history.
 */
package stubs.account;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Feed {
    static final Set<String> LOCAL_KINDS = new HashSet<>(Arrays.asList(
            "soe-vidkluchenya-v1", "dtek-discon-v1", "poe-disconn-v1", "toe-poweron-v1"));
    static final Set<String> SERVER_KINDS = new HashSet<>(Arrays.asList(
            "soe-server-v1", "poe-server-v1", "dtek-server-v1"));

    private static Data catalogData;
    private static JSONObject catalog;

    private Feed() {}

    // Catalog

    static JSONObject catalog() throws JSONException {
        return Json.copy(builtCatalog());
    }

    private static JSONObject builtCatalog() throws JSONException {
        Data data = Data.get();
        if (catalogData == data) return catalog;
        JSONObject source = data.catalog;
        JSONObject out = Json.object("schema_version", 1, "demo", false,
                "rr_enabled", source.optBoolean("rr_enabled"),
                "address_enabled", source.optBoolean("address_enabled"),
                "places_enabled", source.optBoolean("places_enabled"),
                "share_links", source.optJSONArray("share_links") == null ? new JSONArray() : source.getJSONArray("share_links"));
        JSONArray operators = new JSONArray();
        Set<String> planned = new HashSet<>(), current = new HashSet<>();
        for (JSONObject row : Json.objects(data.outages.optJSONArray("planned"))) planned.add(row.optString("operator_id"));
        for (JSONObject row : Json.objects(data.outages.optJSONArray("current"))) current.add(row.optString("operator_id"));
        String directoryOperator = data.directory.optString("operator_id");
        for (JSONObject row : Json.objects(source.getJSONArray("operators"))) {
            JSONObject operator = Json.copy(row);
            String id = operator.getString("id");
            List<String> queues = data.queues(id);
            if (data.scheduleOf(id) == null || queues.isEmpty())
                throw new IllegalStateException("Operator " + id + " has no schedules in schedules.json");
            operator.put("queues", Json.array(queues));
            boolean directory = id.equals(directoryOperator);
            operator.put("address_supported", directory);
            operator.put("address_outages_supported", directory && data.outages.optJSONArray("address") != null);
            operator.put("rr_supported", id.equals(data.rr.optString("operator_id")));
            boolean places = data.placeOperator(id) != null;
            operator.put("place_supported", places);
            if (places) operator.put("places_available", true);
            operator.put("planned_supported", planned.contains(id));
            operator.put("outages_supported", current.contains(id));
            JSONObject site = operator.optJSONObject("site_lookup");
            if (site != null) {
                String kind = site.optString("kind");
                boolean served = LOCAL_KINDS.contains(kind) && !site.optString("base_url").isEmpty()
                        || SERVER_KINDS.contains(kind) && data.siteOperator(id) != null;
                operator.put("site_supported", served);
            }
            operators.put(operator);
        }
        out.put("operators", operators);
        catalog = out;
        catalogData = data;
        return catalog;
    }

    /** The catalog entry of an operator, or null. */
    static JSONObject operator(String id) {
        try {
            for (JSONObject operator : Json.objects(builtCatalog().getJSONArray("operators")))
                if (operator.optString("id").equals(id)) return operator;
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return null;
    }

    static String siteKind(JSONObject operator) {
        JSONObject site = operator == null || !operator.optBoolean("site_supported") ? null : operator.optJSONObject("site_lookup");
        return site == null ? "" : site.optString("kind");
    }

    // Trackings

    static List<State.Tracking> ordered(State.User user) {
        List<State.Tracking> rows = new ArrayList<>(user.trackings.values());
        rows.sort(Comparator.comparingLong((State.Tracking t) -> t.row.optLong("position")).thenComparingLong(t -> t.sequence));
        return rows;
    }

    static JSONObject trackings(State.User user) {
        JSONArray items = new JSONArray();
        for (State.Tracking tracking : ordered(user)) items.put(Json.copy(tracking.row));
        return Json.object("collection_version", user.version, "items", items);
    }

    // Schedule feed

    static JSONObject feed(State.User user) throws JSONException {
        Data data = Data.get();
        Instant now = Json.now();
        LocalDate today = Json.today();
        JSONObject feed = Json.object("schema_version", 1, "timezone", "Europe/Kyiv",
                "collection_version", user.version, "generated_at", Json.stamp(now));
        JSONArray items = new JSONArray(), reasons = new JSONArray();
        Map<String, Integer> reasonIndex = new LinkedHashMap<>();
        for (JSONObject operator : Json.objects(builtCatalog().getJSONArray("operators"))) {
            String id = operator.getString("id");
            JSONObject schedule = data.scheduleOf(id);
            JSONObject reason = schedule.optJSONObject("possible_reason");
            for (LocalDate date : new LocalDate[] {today, today.plusDays(1)}) {
                boolean published = data.published(id, date, now);
                for (String queue : data.queues(id)) {
                    JSONObject item = Json.object("operator_id", id, "queue_id", queue, "date", date.toString(),
                            "observed_at", Json.stamp(now), "source_url", schedule.optString("source_url"));
                    if (!published) {
                        item.put("availability", "not_published").put("revision", "none").put("intervals", new JSONArray());
                        items.put(item);
                        continue;
                    }
                    List<Data.Slot> day = data.day(id, queue, date);
                    item.put("availability", "published").put("revision", revision(id, queue, date, day));
                    JSONArray intervals = new JSONArray(), dayReasons = new JSONArray();
                    for (Data.Slot slot : day) {
                        intervals.put(slot.json());
                        if (slot.state.equals("possible") && reason != null) {
                            Integer index = reasonIndex.get(id);
                            if (index == null) {
                                index = reasons.length();
                                reasonIndex.put(id, index);
                                reasons.put(Json.object("kind", "operator", "text", reason.optString("text"),
                                        "url", reason.optString("url"), "areas", reason.optJSONArray("areas") == null
                                                ? new JSONArray() : reason.getJSONArray("areas")));
                            }
                            dayReasons.put(new JSONArray().put(slot.from).put(slot.to).put(index));
                        }
                    }
                    item.put("intervals", intervals);
                    if (dayReasons.length() > 0) item.put("reasons", dayReasons);
                    items.put(item);
                }
            }
        }
        feed.put("items", items).put("possible_reasons", reasons);
        feed.put("planned", planned(user, today, now));
        feed.put("outages", outages(user, now));
        feed.put("address_outages", addressOutages(user, now));
        feed.put("power", power(user, now));
        feed.put("address_history", addressHistory(user));
        feed.put("rr", rr(user, today, now));
        feed.put("history", history(user, today, now));
        feed.put("rr_history", rrHistory(user, today, now));
        return feed;
    }

    /** Revision of a published day: changes whenever its slots change. */
    static String revision(String operator, String queue, LocalDate date, List<Data.Slot> day) {
        StringBuilder text = new StringBuilder(operator + "/" + queue + "/" + date);
        for (Data.Slot slot : day) text.append('/').append(slot.from).append('-').append(slot.to).append(slot.state);
        return "r" + Data.digest(text.toString()).substring(0, 10);
    }

    // Place matching: an operator row names a settlement id, a street (null = whole settlement)
    // and houses (empty = whole street).

    static String match(JSONObject row, String settlementId, String street, String house) {
        if (!row.optString("settlement").equals(settlementId)) return null;
        if (row.isNull("street") || row.optString("street").isEmpty()) return "settlement";
        if (!Data.same(row.optString("street"), street)) return null;
        JSONArray houses = row.optJSONArray("houses");
        if (houses == null || houses.length() == 0) return "street";
        for (String listed : Json.strings(houses)) if (Data.houseKey(listed).equals(Data.houseKey(house))) return "house";
        return null;
    }

    /** Start of an outage row: minutes before the server started, or a day offset and time. */
    static Instant start(JSONObject row, LocalDate today) {
        if (row.has("started_minutes_ago"))
            return State.get().started.minus(Duration.ofMinutes(row.optLong("started_minutes_ago")));
        return Json.at(today.plusDays(row.optInt("day")), Json.minutes(row.optString("from")));
    }

    /** Expected end, or null for an open-ended outage. */
    static Instant end(JSONObject row, LocalDate today) {
        if (row.has("started_minutes_ago"))
            return row.isNull("lasts_minutes") ? null : start(row, today).plus(Duration.ofMinutes(row.optLong("lasts_minutes")));
        return Json.at(today.plusDays(row.optInt("day")), Json.minutes(row.optString("to")));
    }

    private static List<State.Tracking> placeTrackings(State.User user) {
        List<State.Tracking> rows = new ArrayList<>();
        for (State.Tracking tracking : ordered(user))
            if (tracking.type().equals("queue") && !tracking.isAddress() && tracking.place() != null
                    && !tracking.place().optString("label").isEmpty()) rows.add(tracking);
        return rows;
    }

    static JSONObject planned(State.User user, LocalDate today, Instant now) throws JSONException {
        Data data = Data.get();
        JSONArray items = new JSONArray(), sources = new JSONArray();
        Set<String> operators = new LinkedHashSet<>();
        for (State.Tracking tracking : placeTrackings(user)) {
            JSONObject place = tracking.place();
            String operatorId = tracking.row.optString("operator_id");
            JSONObject settlement = data.settlement(operatorId, place.optString("settlement_id"));
            for (JSONObject row : Json.objects(data.outages.optJSONArray("planned"))) {
                if (!row.optString("operator_id").equals(operatorId)) continue;
                String match = match(row, place.optString("settlement_id"), place.optString("street"), place.optString("house"));
                if (match == null) continue;
                JSONArray days = row.getJSONArray("days");
                items.put(Json.object("tracking_id", tracking.id(), "work", row.optString("work"), "match", match,
                        "date_from", today.plusDays(days.getInt(0)).toString(),
                        "date_to", today.plusDays(days.getInt(1)).toString(),
                        "from", Json.minutes(row.optString("from")), "to", Json.minutes(row.optString("to")),
                        "district", settlement == null ? "" : settlement.optString("detail"),
                        "settlement", place.optString("settlement"),
                        "street", row.isNull("street") ? null : row.optString("street"),
                        "excerpt", row.optString("excerpt"),
                        "source_url", source(operatorId, "planned")));
            }
        }
        for (JSONObject row : Json.objects(data.outages.optJSONArray("planned"))) operators.add(row.optString("operator_id"));
        for (String operator : operators)
            sources.put(Json.object("operator_id", operator, "state", "ok", "document_url", source(operator, "planned"),
                    "checked_at", Json.stamp(now)));
        return Json.object("items", items, "sources", sources);
    }

    private static String source(String operatorId, String kind) {
        JSONObject sources = Data.get().outages.optJSONObject("sources");
        JSONObject operator = sources == null ? null : sources.optJSONObject(operatorId);
        return operator == null ? "" : operator.optString(kind);
    }

    private static JSONObject outageRow(String trackingId, String operatorId, JSONObject row, String match,
            LocalDate today, String sourceUrl) throws JSONException {
        Instant start = start(row, today), end = end(row, today);
        JSONObject item = Json.object("tracking_id", trackingId,
                "event", "ev-" + Data.digest(operatorId + "|" + row.toString()).substring(0, 12),
                "type", row.optString("type"), "match", match, "starts_at", Json.stamp(start),
                "expected_at", end == null ? null : Json.stamp(end),
                "street", row.isNull("street") ? null : row.optString("street", null),
                "buildings", row.optString("buildings", String.join(", ", Json.strings(row.optJSONArray("houses")))),
                "comment", row.optString("comment", row.optString("text")),
                "source_url", sourceUrl,
                "registered_on", start.atZone(Json.KYIV).toLocalDate().toString());
        if (row.has("reason")) item.put("reason", row.optString("reason"));
        return item;
    }

    private static boolean over(JSONObject row, LocalDate today, Instant now) {
        Instant end = end(row, today);
        return end != null && !end.isAfter(now);
    }

    static JSONObject outages(State.User user, Instant now) throws JSONException {
        Data data = Data.get();
        LocalDate today = Json.today();
        JSONArray items = new JSONArray(), addresses = new JSONArray(), sources = new JSONArray();
        Set<String> operators = new LinkedHashSet<>();
        for (JSONObject row : Json.objects(data.outages.optJSONArray("current"))) operators.add(row.optString("operator_id"));
        for (State.Tracking tracking : placeTrackings(user)) {
            JSONObject place = tracking.place();
            String operatorId = tracking.row.optString("operator_id");
            if (!operators.contains(operatorId)) continue;
            for (JSONObject row : Json.objects(data.outages.optJSONArray("current"))) {
                if (!row.optString("operator_id").equals(operatorId) || over(row, today, now)) continue;
                String match = match(row, place.optString("settlement_id"), place.optString("street"), place.optString("house"));
                if (match != null) items.put(outageRow(tracking.id(), operatorId, row, match, today, source(operatorId, "outages")));
            }
            boolean known = data.settlement(operatorId, place.optString("settlement_id")) != null;
            addresses.put(Json.object("tracking_id", tracking.id(), "state", known ? "ok" : "not_found",
                    "checked_at", Json.stamp(now)));
        }
        // Site trackings of the operators whose sites the server reads.
        Set<String> siteOperators = new LinkedHashSet<>();
        for (State.Tracking tracking : ordered(user)) {
            if (!tracking.type().equals("site")) continue;
            String operatorId = tracking.row.optString("operator_id");
            JSONObject siteData = data.siteOperator(operatorId);
            if (!SERVER_KINDS.contains(siteKind(operator(operatorId))) || siteData == null) continue;
            siteOperators.add(operatorId);
            JSONObject site = tracking.row.getJSONObject("site");
            for (JSONObject row : Json.objects(siteData.optJSONArray("outages"))) {
                if (over(row, today, now) || !siteMatch(row, site)) continue;
                JSONArray houses = row.optJSONArray("houses");
                JSONObject item = outageRow(tracking.id(), operatorId, row,
                        houses == null || houses.length() == 0 ? "street" : "house", today, siteData.optString("source_url"));
                Instant start = start(row, today);
                item.put("site_type", row.optInt("site_type", -1)).put("site_text", row.optString("text"))
                        .put("site_ongoing", !start.isAfter(now) && row.has("started_minutes_ago"));
                items.put(item);
            }
            // The server reads these sites on every feed request, so the check is now.
            addresses.put(Json.object("tracking_id", tracking.id(), "state", "ok", "checked_at", Json.stamp(now)));
        }
        for (String operator : operators)
            sources.put(Json.object("operator_id", operator, "state", "ok", "source_url", source(operator, "outages"),
                    "checked_at", Json.stamp(now)));
        for (String operator : siteOperators)
            sources.put(Json.object("operator_id", operator, "state", "ok",
                    "source_url", data.siteOperator(operator).optString("source_url"), "checked_at", Json.stamp(now)));
        return Json.object("items", items, "sources", sources, "addresses", addresses);
    }

    /** A site outage row applies to the tracked house (or to its whole street). */
    private static boolean siteMatch(JSONObject row, JSONObject site) {
        if (site.optString("mode").equals("account")) {
            String address = Data.normal(site.optString("city"));
            if (!address.contains(Data.normal(row.optString("city"))) || !address.contains(Data.core(row.optString("street")))) return false;
            JSONArray houses = row.optJSONArray("houses");
            if (houses == null || houses.length() == 0) return true;
            for (String house : Json.strings(houses)) if (address.endsWith(", " + Data.normal(house))) return true;
            return false;
        }
        if (!Data.normal(row.optString("city")).equals(Data.normal(site.optString("city")))
                || !Data.same(row.optString("street"), site.optString("street"))) return false;
        JSONArray houses = row.optJSONArray("houses");
        if (houses == null || houses.length() == 0) return true;
        for (String house : Json.strings(houses)) if (Data.houseKey(house).equals(Data.houseKey(site.optString("house")))) return true;
        return false;
    }

    static JSONObject addressOutages(State.User user, Instant now) throws JSONException {
        Data data = Data.get();
        LocalDate today = Json.today();
        JSONArray items = new JSONArray(), addresses = new JSONArray();
        for (State.Tracking tracking : ordered(user)) {
            if (!tracking.isAddress()) continue;
            Data.House house = data.house(tracking.row.optString("address_id"));
            if (house == null) {
                addresses.put(Json.object("tracking_id", tracking.id(), "state", "not_found", "checked_at", Json.stamp(now)));
                continue;
            }
            for (JSONObject row : Json.objects(data.outages.optJSONArray("address"))) {
                if (over(row, today, now)) continue;
                String match = match(row, house.settlement, house.street, house.house);
                if (match != null) items.put(outageRow(tracking.id(), data.directory.optString("operator_id"), row, match,
                        today, source(data.directory.optString("operator_id"), "address")));
            }
            addresses.put(Json.object("tracking_id", tracking.id(), "state", "ok", "checked_at", Json.stamp(now)));
        }
        return Json.object("items", items, "addresses", addresses, "source", Json.object("state", "ok",
                "source_url", source(data.directory.optString("operator_id"), "address"), "checked_at", Json.stamp(now)));
    }

    /** Power now, as the queue's schedule has it: on or off since the last change, newest changes first. */
    private static JSONObject power(State.User user, Instant now) throws JSONException {
        Data data = Data.get();
        JSONArray items = new JSONArray();
        LocalDate today = Json.today();
        for (State.Tracking tracking : ordered(user)) {
            if (!tracking.type().equals("queue")) continue;
            String operator = tracking.row.optString("operator_id"), queue = tracking.row.optString("queue_id");
            List<long[]> changes = new ArrayList<>(); // [epoch second, on ? 1 : 0]
            Boolean previous = null;
            boolean known = true;
            for (LocalDate date : new LocalDate[] {today.minusDays(1), today}) {
                List<Data.Slot> day = data.day(operator, queue, date);
                if (day == null) {
                    known = false;
                    break;
                }
                for (Data.Slot slot : day) {
                    boolean on = !slot.state.equals("off");
                    Instant from = Json.at(date, slot.from);
                    if (from.isAfter(now)) break;
                    if (previous == null || previous != on) changes.add(new long[] {from.getEpochSecond(), on ? 1 : 0});
                    previous = on;
                }
            }
            if (!known || previous == null) continue;
            JSONArray list = new JSONArray();
            for (int i = changes.size() - 1; i >= 1 && list.length() < 6; i--)
                list.put(Json.object("status", changes.get(i)[1] == 1 ? "on" : "off",
                        "at", Json.stamp(Instant.ofEpochSecond(changes.get(i)[0]))));
            long[] last = changes.get(changes.size() - 1);
            items.put(Json.object("tracking_id", tracking.id(), "status", previous ? "on" : "off",
                    "since", changes.size() > 1 ? Json.stamp(Instant.ofEpochSecond(last[0])) : null, "changes", list));
        }
        return Json.object("items", items);
    }

    /** RR schedules: the account's queue outages (kind gpv) and its registered events. */
    private static JSONArray rr(State.User user, LocalDate today, Instant now) throws JSONException {
        Data data = Data.get();
        JSONArray out = new JSONArray();
        String operator = data.rr.optString("operator_id");
        for (State.Tracking tracking : ordered(user)) {
            if (!tracking.type().equals("rr")) continue;
            JSONObject account = data.rrAccount(tracking.rr);
            JSONObject item = Json.object("tracking_id", tracking.id(), "observed_at", now.toEpochMilli() / 1000.0);
            if (account == null) {
                out.put(item.put("address", "").put("state", "unavailable").put("status", "not_found").put("intervals", new JSONArray()));
                continue;
            }
            JSONArray intervals = new JSONArray();
            String queue = account.isNull("queue") ? null : account.optString("queue");
            if (queue != null) for (LocalDate date : new LocalDate[] {today, today.plusDays(1)}) {
                if (!data.published(operator, date, now)) continue;
                List<Data.Slot> day = data.day(operator, queue, date);
                for (Data.Slot slot : day == null ? new ArrayList<Data.Slot>() : day) {
                    if (!slot.state.equals("off")) continue;
                    Instant end = Json.at(date, slot.to);
                    if (end.isAfter(now)) intervals.put(Json.object("start", Json.stamp(Json.at(date, slot.from)),
                            "end", Json.stamp(end), "kind", "gpv", "title", ""));
                }
            }
            for (JSONObject event : Json.objects(account.optJSONArray("events"))) {
                LocalDate date = today.plusDays(event.optInt("day"));
                Instant end = Json.at(date, Json.minutes(event.optString("to")));
                if (end.isAfter(now)) intervals.put(Json.object("start", Json.stamp(Json.at(date, Json.minutes(event.optString("from")))),
                        "end", Json.stamp(end), "kind", event.optString("kind"), "title", event.optString("title")));
            }
            out.put(item.put("address", account.optString("address")).put("state", "ok")
                    .put("status", intervals.length() == 0 ? "no_registered_events" : "ok").put("intervals", intervals));
        }
        return out;
    }

    /**
     * Schedule history of the user's queues: each day's first publication over the last week
     * (and tomorrow's once published), plus the changes published since, newest first.
     */
    private static JSONObject history(State.User user, LocalDate today, Instant now) throws JSONException {
        Data data = Data.get();
        Set<String> keys = new LinkedHashSet<>();
        for (State.Tracking tracking : ordered(user))
            if (tracking.type().equals("queue")) keys.add(tracking.row.optString("operator_id") + "/" + tracking.row.optString("queue_id"));
        List<JSONObject> events = new ArrayList<>();
        for (String key : keys) {
            String operator = key.substring(0, key.indexOf('/')), queue = key.substring(key.indexOf('/') + 1);
            JSONObject schedule = data.scheduleOf(operator);
            if (schedule == null || !data.queues(operator).contains(queue)) continue;
            for (LocalDate date = today.minusDays(6); !date.isAfter(today.plusDays(1)); date = date.plusDays(1)) {
                if (!data.published(operator, date, now)) continue;
                String plan = data.plan(operator, date);
                List<Data.Slot> day = data.plans.get(plan).get(queue);
                if (day == null) continue;
                Instant detected = data.publishedAt(operator, date);
                events.add(Json.object("id", numericId(key + "/" + date + "/new"), "operator_id", operator,
                        "queue_id", queue, "date", date.toString(), "detected_at", Json.stamp(detected),
                        "before", null, "after", slotArray(day), "sources", new JSONArray().put(Json.object(
                                "url", schedule.optString("source_url"), "published_at", Json.stamp(detected)))));
            }
        }
        for (JSONObject change : State.get().changes)
            if (keys.contains(change.optString("operator_id") + "/" + change.optString("queue_id"))) events.add(Json.copy(change));
        return page(events, data, today, now);
    }

    /**
     * RR history of the user's RR trackings: each shown day's first publication (today, and
     * tomorrow once published) plus the changes publications made since, newest first.
     */
    private static JSONObject rrHistory(State.User user, LocalDate today, Instant now) throws JSONException {
        Data data = Data.get();
        String operator = data.rr.optString("operator_id");
        List<JSONObject> events = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (State.Tracking tracking : ordered(user)) {
            if (!tracking.type().equals("rr")) continue;
            ids.add(tracking.id());
            JSONObject account = data.rrAccount(tracking.rr);
            if (account == null) continue;
            for (LocalDate date : new LocalDate[] {today, today.plusDays(1)}) {
                if (!data.published(operator, date, now)) continue;
                String plan = data.plan(operator, date);
                List<Data.Slot> day = account.isNull("queue") || plan == null || !data.plans.containsKey(plan)
                        ? null : data.plans.get(plan).get(account.optString("queue"));
                Instant detected = data.publishedAt(operator, date);
                events.add(rrEvent(java.util.UUID.nameUUIDFromBytes((tracking.id() + "/" + date).getBytes(
                        java.nio.charset.StandardCharsets.UTF_8)).toString(), operator, tracking.id(), date, detected,
                        null, rrItems(account, date, today, day)));
            }
        }
        for (JSONObject change : State.get().rrChanges)
            if (ids.contains(change.optString("tracking_id"))) events.add(Json.copy(change));
        return page(events, data, today, now);
    }

    /** A history answer: the newest 100 of events, newest first, and since when history is kept. */
    private static JSONObject page(List<JSONObject> events, Data data, LocalDate today, Instant now) {
        events.sort(Comparator.comparing((JSONObject e) -> e.optString("detected_at")).reversed());
        JSONArray items = new JSONArray();
        for (int i = 0; i < events.size() && i < 100; i++) items.put(events.get(i));
        String started = data.map.optString("history_started_at", today.minusDays(30).toString());
        return Json.object("schema_version", 1, "truncated", events.size() > 100,
                "started_at", Json.stamp(LocalDate.parse(started).atStartOfDay(Json.KYIV).toInstant()),
                "checked_at", Json.stamp(now), "items", items);
    }

    private static JSONObject rrEvent(String uuid, String operator, String trackingId, LocalDate date, Instant detected,
            JSONArray before, JSONArray after) {
        return Json.object("id", "rr:" + uuid, "operator_id", operator, "queue_id", "rr:" + trackingId,
                "tracking_id", trackingId, "date", date.toString(), "detected_at", Json.stamp(detected),
                "observed_at", Json.stamp(detected), "before", before, "after", after);
    }

    /** An RR account's intervals on date: the outages of its queue's day (slots) and its own events. */
    private static JSONArray rrItems(JSONObject account, LocalDate date, LocalDate today, List<Data.Slot> slots) {
        JSONArray items = new JSONArray();
        if (slots != null) for (Data.Slot slot : slots)
            if (slot.state.equals("off")) items.put(Json.object("start", Json.stamp(Json.at(date, slot.from)),
                    "end", Json.stamp(Json.at(date, slot.to)), "kind", "gpv", "title", ""));
        for (JSONObject event : Json.objects(account.optJSONArray("events")))
            if (today.plusDays(event.optInt("day")).equals(date))
                items.put(Json.object("start", Json.stamp(Json.at(date, Json.minutes(event.optString("from")))),
                        "end", Json.stamp(Json.at(date, Json.minutes(event.optString("to")))),
                        "kind", event.optString("kind"), "title", event.optString("title")));
        return items;
    }

    /** Queue changes of the user's address trackings (newest first). */
    private static JSONArray addressHistory(State.User user) {
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject entry : State.get().addressChanges)
            if (user.trackings.containsKey(entry.optString("tracking_id"))) entries.add(Json.copy(entry));
        entries.sort(Comparator.comparing((JSONObject e) -> e.optString("detected_at")).reversed());
        JSONArray out = new JSONArray();
        for (int i = 0; i < entries.size() && i < 100; i++) out.put(entries.get(i));
        return out;
    }

    /**
     * AccountServer.requeue: a new edition of the address directory lists the house labelled label
     * under queues. Address trackings of that house that follow the directory take its one queue
     * (status ok) or, when it lists none or several, keep theirs and need review; each gets an
     * address history entry.
     */
    static void requeue(String label, List<String> queues) throws JSONException {
        Data data = Data.get();
        Data.House house = null;
        for (Data.House item : data.houses) if (item.label().equals(label)) house = item;
        if (house == null) throw new IllegalArgumentException("Unknown house " + label);
        house.queues = java.util.Collections.unmodifiableList(new ArrayList<>(queues));
        data.directory.put("edition", data.directory.optLong("edition") + 1).put("edition_date", Json.today().toString());
        Instant now = Json.now();
        for (State.User user : State.get().users.values()) {
            for (State.Tracking tracking : ordered(user)) {
                JSONObject row = tracking.row;
                if (!row.optString("address_id").equals(house.addressId) || !row.optString("address_status").equals("ok")) continue;
                String before = row.optString("queue_id");
                boolean one = queues.size() == 1;
                if (one && queues.get(0).equals(before)) continue;
                if (one) row.put("queue_id", queues.get(0));
                row.put("address_status", one ? "ok" : "needs_review").put("resolved_queue", String.join(",", queues))
                        .put("address_edition", data.directory.optLong("edition"))
                        .put("server_version", row.optLong("server_version") + 1);
                user.version++;
                State.get().addressChanges.add(Json.object("tracking_id", tracking.id(), "status", one ? "ok" : "needs_review",
                        "before_queue", before, "after_queue", one ? queues.get(0) : "", "detected_at", Json.stamp(now)));
            }
        }
    }

    static JSONArray slotArray(List<Data.Slot> day) {
        JSONArray array = new JSONArray();
        for (Data.Slot slot : day) array.put(slot.json());
        return array;
    }

    /** A decimal id of 1 to 18 digits without a leading zero, stable for the same text. */
    static String numericId(String text) {
        long value = Long.parseLong(Data.digest(text).substring(0, 14), 16) % 900_000_000_000_000_000L;
        return String.valueOf(value + 100_000_000_000_000_000L);
    }

    /** AccountServer.publish: a new publication of one queue's day, with history and push events. */
    static void publish(String operatorId, String queueId, LocalDate date, String... outages) {
        Data data = Data.get();
        if (!data.queues(operatorId).contains(queueId)) throw new IllegalArgumentException("Unknown queue " + operatorId + "/" + queueId);
        List<Data.Slot> before = data.day(operatorId, queueId, date);
        List<Data.Slot> after = Data.slots(Arrays.asList(outages));
        if (after.equals(before)) return;
        Instant now = Json.now();
        State.get().published.put(operatorId + "/" + queueId + "/" + date, after);
        JSONObject schedule = data.scheduleOf(operatorId);
        String key = operatorId + "/" + queueId;
        State.get().changes.add(Json.object("id", numericId(key + "/" + date + "/" + now.toEpochMilli()),
                "operator_id", operatorId, "queue_id", queueId, "date", date.toString(), "detected_at", Json.stamp(now),
                "before", before == null ? null : slotArray(before), "after", slotArray(after),
                "sources", new JSONArray().put(Json.object("url", schedule == null ? "" : schedule.optString("source_url"),
                        "published_at", Json.stamp(now)))));
        for (State.User user : State.get().users.values()) {
            for (State.Tracking tracking : ordered(user)) {
                // RR trackings whose account takes this queue see the change in their RR history.
                JSONObject account = tracking.type().equals("rr") && operatorId.equals(data.rr.optString("operator_id"))
                        ? data.rrAccount(tracking.rr) : null;
                if (account != null && queueId.equals(account.optString("queue", null))) {
                    JSONArray was = rrItems(account, date, Json.today(), before), is = rrItems(account, date, Json.today(), after);
                    if (!was.toString().equals(is.toString())) State.get().rrChanges.add(rrEvent(State.uuid(), operatorId, tracking.id(), date, now,
                            was, is));
                }
                if (!tracking.row.optBoolean("notifications_enabled") || !tracking.row.optString("operator_id").equals(operatorId))
                    continue;
                String queue = tracking.type().equals("site")
                        ? tracking.row.optJSONObject("site").optString("gpv") : tracking.row.optString("queue_id");
                if (!queue.equals(queueId) || tracking.type().equals("rr")) continue;
                Push.make(user, Json.object("kind", "changed", "tracking_id", tracking.id(),
                        "name", tracking.row.optString("name"), "queue", queueId, "date", date.toString(),
                        "tracking_type", tracking.isAddress() ? "address" : tracking.type(),
                        "expires_at", date.plusDays(1).atStartOfDay(Json.KYIV).toEpochSecond()));
            }
        }
    }
}
