/*
 * Push side of the account server stand-in: device registration per session, the user's events
 * (test pushes, schedule changes published through AccountServer.publish, upcoming outages of
 * tracked queues within the device's lead time, app updates for devices on an older version),
 * receipts, and the push status with the last test's stages. An event made while a device with a
 * token is registered is handed to AccountServer.fcm when that is set (sent_at), and stays
 * listed by /v1/push/events until the client posts a receipt for it or it expires.
 */
package stubs.account;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.account.AccountServer.Fail;

final class Push {
    static final Duration TEST_LIFETIME = Duration.ofMinutes(15);
    static final Duration UPDATE_LIFETIME = Duration.ofDays(3);

    private Push() {}

    static JSONObject register(State.Session session, JSONObject body) throws JSONException {
        String token = Json.string(body, "token").trim();
        if (token.isEmpty() || token.length() > 4096) throw new Fail(422, "invalid_token");
        if (!"ua.belvozo.client".equals(Json.string(body, "app_package"))) throw new Fail(422, "unknown_package");
        int quietStart = body.optInt("quiet_start", 1320), quietEnd = body.optInt("quiet_end", 480);
        int lead = body.optInt("lead_minutes", 15);
        if (quietStart < 0 || quietStart > 1439 || quietEnd < 0 || quietEnd > 1439) throw new Fail(422, "invalid_quiet_hours");
        if (lead < 1 || lead > 240) throw new Fail(422, "invalid_lead_minutes");
        JSONObject device = Json.copy(body).put("token", token).put("registered_at", Json.stamp(Json.now()))
                .put("enabled", !body.has("enabled") || body.optBoolean("enabled", true));
        session.device = device;
        // A device on an older version hears of the release once.
        JSONObject release = Data.get().release;
        int code = release.optInt("version_code");
        if (body.optBoolean("supports_app_update") && body.optInt("app_version_code", Integer.MAX_VALUE) < code
                && session.user.made.add("app_update/" + code))
            make(session.user, Json.object("kind", "app_update", "version_code", code, "version", release.optString("version"),
                    "expires_at", Json.now().plus(UPDATE_LIFETIME).getEpochSecond()));
        return Json.object("registered", true, "session_id", session.id, "transport", transport(session.user));
    }

    static JSONObject unregister(State.Session session) {
        boolean had = session.device != null;
        session.device = null;
        return Json.object("unregistered", had);
    }

    private static String transport(State.User user) {
        for (State.Session session : State.get().sessions.values())
            if (session.user == user && !session.revoked && session.device != null && session.device.optBoolean("enabled"))
                return "ready";
        return "waiting";
    }

    /** Adds an event for the user and hands it to FCM for each of the user's devices. */
    static State.Event make(State.User user, JSONObject body) {
        try {
            body.put("id", State.uuid()).put("created_at", Json.stamp(Json.now()));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        State.Event event = new State.Event(body);
        user.events.add(event);
        // Events nobody will fetch any more are dropped.
        long now = Json.now().getEpochSecond();
        user.events.removeIf(old -> old.body.optLong("expires_at") < now - 86_400);
        BiConsumer<String, Map<String, String>> fcm = AccountServer.fcm;
        boolean sent = false;
        for (State.Session session : State.get().sessions.values()) {
            if (session.user != user || session.revoked || session.device == null || !session.device.optBoolean("enabled")) continue;
            if (fcm != null) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("version", "1");
                data.put("event_id", event.id());
                fcm.accept(session.device.optString("token"), data);
                sent = true;
            }
        }
        try {
            if (sent) body.put("sent_at", Json.stamp(Json.now()));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return event;
    }

    /** The user's undelivered, unexpired events, after making the events now due. */
    static JSONObject events(State.Session session) throws JSONException {
        State.User user = session.user;
        upcoming(user, session.device);
        works(user);
        long now = Json.now().getEpochSecond();
        JSONArray items = new JSONArray();
        for (State.Event event : user.events)
            if (!event.received && event.body.optLong("expires_at") > now) items.put(Json.copy(event.body));
        return Json.object("items", items);
    }

    /**
     * An "upcoming" event for each tracked queue (notifications on) whose next outage starts
     * within the device's lead time; once per outage.
     */
    private static void upcoming(State.User user, JSONObject device) throws JSONException {
        if (device == null) return;
        Data data = Data.get();
        Instant now = Json.now();
        int lead = device.optInt("lead_minutes", 15);
        LocalDate today = Json.today();
        for (State.Tracking tracking : Feed.ordered(user)) {
            if (!tracking.row.optBoolean("notifications_enabled")) continue;
            String operator = tracking.row.optString("operator_id"), queue, type;
            if (tracking.type().equals("queue")) {
                queue = tracking.row.optString("queue_id");
                type = tracking.isAddress() ? "address" : "queue";
            } else if (tracking.type().equals("rr")) {
                JSONObject account = data.rrAccount(tracking.rr);
                if (account == null || account.isNull("queue")) continue;
                queue = account.optString("queue");
                type = "rr";
            } else continue;
            for (LocalDate date : new LocalDate[] {today, today.plusDays(1)}) {
                if (!data.published(operator, date, now)) continue;
                List<Data.Slot> day = data.day(operator, queue, date);
                if (day == null) continue;
                for (Data.Slot slot : day) {
                    if (!slot.state.equals("off")) continue;
                    Instant start = Json.at(date, slot.from);
                    if (start.isBefore(now) || start.isAfter(now.plus(Duration.ofMinutes(lead)))) continue;
                    // An outage that continues one from the day before has no new start.
                    if (slot.from == 0 && continues(data, operator, queue, date)) continue;
                    if (!user.made.add("upcoming/" + tracking.id() + "/" + start.getEpochSecond())) continue;
                    make(user, Json.object("kind", "upcoming", "tracking_id", tracking.id(),
                            "name", tracking.row.optString("name"), "queue", queue, "tracking_type", type,
                            "starts_at", start.getEpochSecond(), "expires_at", start.getEpochSecond()));
                }
            }
        }
    }

    /**
     * A "planned" event for each planned work newly matched to a tracked place, and an "outage"
     * event for each current outage newly matched to a tracked place or address (notifications
     * on); once per tracking and work.
     */
    private static void works(State.User user) throws JSONException {
        Instant now = Json.now();
        LocalDate today = Json.today();
        Map<String, State.Tracking> byId = new LinkedHashMap<>();
        for (State.Tracking tracking : Feed.ordered(user)) byId.put(tracking.id(), tracking);
        for (JSONObject work : Json.objects(Feed.planned(user, today, now).optJSONArray("items"))) {
            State.Tracking tracking = byId.get(work.optString("tracking_id"));
            if (tracking == null || !tracking.row.optBoolean("notifications_enabled")) continue;
            String key = "planned/" + tracking.id() + "/" + work.optString("date_from") + "/" + work.optInt("from") + "/" + work.optString("work");
            if (!user.made.add(key)) continue;
            LocalDate last = LocalDate.parse(work.optString("date_to"));
            make(user, Json.object("kind", "planned", "tracking_id", tracking.id(), "name", tracking.row.optString("name"),
                    "queue", tracking.row.optString("queue_id"), "from", work.optInt("from"), "to", work.optInt("to"),
                    "match", work.optString("match"), "date_from", work.optString("date_from"), "date_to", work.optString("date_to"),
                    "expires_at", Json.at(last, work.optInt("to")).getEpochSecond()));
        }
        JSONArray outages = Feed.outages(user, now).optJSONArray("items");
        JSONArray addressed = Feed.addressOutages(user, now).optJSONArray("items");
        List<JSONObject> rows = Json.objects(outages);
        rows.addAll(Json.objects(addressed));
        for (JSONObject outage : rows) {
            State.Tracking tracking = byId.get(outage.optString("tracking_id"));
            if (tracking == null || !tracking.row.optBoolean("notifications_enabled")) continue;
            if (!user.made.add("outage/" + tracking.id() + "/" + outage.optString("event"))) continue;
            Instant start = java.time.OffsetDateTime.parse(outage.optString("starts_at")).toInstant();
            Instant end = outage.isNull("expected_at") ? null : java.time.OffsetDateTime.parse(outage.optString("expected_at")).toInstant();
            make(user, Json.object("kind", "outage", "tracking_id", tracking.id(), "name", tracking.row.optString("name"),
                    "outage_type", outage.optString("type"), "starts_at", start.getEpochSecond(),
                    "expected_at", end == null ? null : end.getEpochSecond(),
                    "expires_at", (end == null ? now.plus(Duration.ofHours(12)) : end).getEpochSecond()));
        }
    }

    private static boolean continues(Data data, String operator, String queue, LocalDate date) {
        List<Data.Slot> before = data.day(operator, queue, date.minusDays(1));
        return before != null && !before.isEmpty() && before.get(before.size() - 1).state.equals("off");
    }

    static JSONObject receipt(State.Session session, String id, JSONObject body) throws JSONException {
        String status = Json.string(body, "status");
        String via = Json.optString(body, "via");
        if (!java.util.Arrays.asList("received", "published", "blocked", "quiet", "expired").contains(status))
            throw new Fail(422, "invalid_status");
        if (via != null && !via.equals("fcm") && !via.equals("poll")) throw new Fail(422, "invalid_via");
        State.User user = session.user;
        State.Event event = null;
        for (State.Event candidate : user.events) if (candidate.id().equals(id)) event = candidate;
        if (event == null) throw new Fail(404, "event_not_found");
        String at = Json.stamp(Json.now());
        event.receipts.add(Json.object("status", status, "via", via, "at", at));
        event.received = true;
        JSONObject test = user.lastTest;
        if (test != null && id.equals(test.optString("event_id"))) {
            if (test.isNull("received_at")) test.put("received_at", at).put("received_via", via == null ? "poll" : via);
            if (!status.equals("received")) {
                test.put("outcome", status);
                if (status.equals("published") && test.isNull("published_at")) test.put("published_at", at);
            }
        }
        return Json.object("event_id", id, "status", status, "receipts", event.receipts.size());
    }

    /** A test event; the answer is the push status, as the client stores it. */
    static JSONObject test(State.Session session) throws JSONException {
        State.User user = session.user;
        State.Event event = make(user, Json.object("kind", "test",
                "expires_at", Json.now().plus(TEST_LIFETIME).getEpochSecond()));
        user.lastTest = Json.object("event_id", event.id(), "queued_at", event.body.optString("created_at"),
                "sent_at", event.body.has("sent_at") ? event.body.optString("sent_at") : null,
                "received_at", null, "published_at", null, "received_via", null);
        return status(session);
    }

    static JSONObject status(State.Session session) throws JSONException {
        State.User user = session.user;
        JSONObject status = Json.object("transport", transport(user),
                "device_registered", session.device != null, "pending_events", pending(user));
        if (user.lastTest != null) status.put("last_test", Json.copy(user.lastTest));
        return status;
    }

    private static int pending(State.User user) {
        long now = Json.now().getEpochSecond();
        int count = 0;
        for (State.Event event : user.events) if (!event.received && event.body.optLong("expires_at") > now) count++;
        return count;
    }
}
