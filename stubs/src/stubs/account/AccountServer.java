/*
 * Stand-in for the app's account server, https://power-account.example (AccountController's
 * fixed origin): every endpoint the client calls (shared notes, account-api.md), answering in the
 * shapes the client's parsers and validators accept. It does the work over its own state, kept in
 * memory per class loader, and over the data files in stubs/data/account: Google sign-in against
 * challenges and nonces, sessions with access and refresh tokens, account deletion, each user's
 * trackings with collection versions and idempotency keys, the catalog, the schedule feed built
 * for the current dates, the address directory, places, site lookups for the server site kinds,
 * the outage map, push devices, events, receipts and status, client reports, and the release
 * descriptor with its APK. Servers routes the host's requests here; reset() starts over for tests.
 */
package stubs.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.Servers;

public final class AccountServer implements HttpHandler {
    public static final String HOST = "power-account.example";
    public static final String ORIGIN = "https://" + HOST;

    /** The server's clock; tests may replace it. */
    public static volatile Clock clock = Clock.systemUTC();
    /**
     * Push delivery: called with the device's FCM token and the data message
     * {"version":"1","event_id":id} whenever an event is made for a device that has a token.
     * Null (the default) leaves events to be polled.
     */
    public static volatile BiConsumer<String, Map<String, String>> fcm;

    /** Sets how long access tokens live (one hour unless changed), e.g. to see refreshes. */
    public static void accessLifetime(java.time.Duration lifetime) {
        Accounts.accessLifetime = lifetime;
    }

    /** Forgets every user, session, tracking, event and report, and reloads the data files. */
    public static void reset() {
        synchronized (State.LOCK) {
            Data.reload();
            State.reset();
        }
    }

    /** Client reports received so far, oldest first (copies). */
    public static List<JSONObject> reports() {
        synchronized (State.LOCK) {
            List<JSONObject> copies = new ArrayList<>();
            for (JSONObject report : State.get().reports) copies.add(Json.copy(report));
            return copies;
        }
    }

    /**
     * Push events made so far for every user, oldest first (copies), each with the receipts the
     * client posted for it, and the push devices registered by live sessions (copies):
     * {"events":[{"event":{...},"receipts":[...]}...],"devices":[...]}.
     */
    public static JSONObject push() {
        synchronized (State.LOCK) {
            org.json.JSONArray events = new org.json.JSONArray(), devices = new org.json.JSONArray();
            for (State.User user : State.get().users.values())
                for (State.Event event : user.events)
                    events.put(Json.object("event", Json.copy(event.body), "receipts", new org.json.JSONArray(event.receipts)));
            for (State.Session session : State.get().sessions.values())
                if (!session.revoked && session.device != null) devices.put(Json.copy(session.device));
            return Json.object("events", events, "devices", devices);
        }
    }

    /**
     * Replaces the published day of an operator's queue with slots given as "HH:MM-HH:MM" outage
     * intervals ("?" before one marks a possible outage), as a new publication by the operator
     * would. Tracked queues get a schedule-history event and, for trackings with notifications,
     * a "changed" push event.
     */
    public static void publish(String operatorId, String queueId, java.time.LocalDate date, String... outages) {
        synchronized (State.LOCK) {
            Feed.publish(operatorId, queueId, date, outages);
        }
    }

    /**
     * A new edition of the address directory lists the house labelled label ("м. Рівне, вул.
     * Соборна, 12") under queues: address trackings of it that follow the directory take its one
     * queue, or need review when it lists none or several, and get an address history entry.
     */
    public static void requeue(String label, String... queues) {
        synchronized (State.LOCK) {
            try {
                Feed.requeue(label, java.util.Arrays.asList(queues));
            } catch (org.json.JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request request;
        try {
            request = new Request(exchange);
        } catch (Fail fail) {
            reply(exchange, fail.status, error(fail));
            return;
        }
        try {
            Object answer;
            synchronized (State.LOCK) {
                answer = route(request);
            }
            if (answer instanceof byte[]) Servers.send(exchange, 200, "application/vnd.android.package-archive", (byte[]) answer);
            else if (answer instanceof Reply) reply(exchange, ((Reply) answer).status, ((Reply) answer).body);
            else reply(exchange, 200, (JSONObject) answer);
        } catch (Fail fail) {
            reply(exchange, fail.status, error(fail));
        } catch (JSONException invalid) {
            reply(exchange, 400, error(new Fail(400, "invalid_json")));
        }
    }

    private static JSONObject error(Fail fail) {
        return Json.object("error", fail.getMessage());
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        Servers.send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    /** One endpoint per method and path pattern; staged mutations go through the idempotency store. */
    private static Object route(Request r) throws JSONException {
        String p = r.path;
        String[] s = r.segments;
        if (p.equals("/android-release.json")) return r.only("GET", () -> Release.descriptor());
        if (s.length == 2 && s[0].equals("downloads")) return r.only("GET", () -> Release.apk(s[1]));
        if (s.length < 2 || !s[0].equals("v1")) throw new Fail(404, "not_found");
        switch (s[1]) {
            case "auth":
                if (p.equals("/v1/auth/google/challenge")) return r.only("POST", () -> Accounts.challenge("sign_in"));
                if (p.equals("/v1/auth/google")) return r.only("POST", () -> Accounts.signIn(r.body()));
                if (p.equals("/v1/auth/refresh")) return r.only("POST", () -> Accounts.refresh(r.body()));
                if (p.equals("/v1/auth/logout")) return r.only("POST", () -> Accounts.logout(r.bearer()));
                if (p.equals("/v1/auth/logout-all")) return r.only("POST", () -> Accounts.logoutAll(r.session()));
                break;
            case "account-deletion":
                if (p.equals("/v1/account-deletion/challenge")) return r.only("POST", () -> Accounts.challenge("deletion"));
                if (p.equals("/v1/account-deletion/prove")) return r.only("POST", () -> Accounts.prove(r.body()));
                if (p.equals("/v1/account-deletion/confirm")) return r.only("POST", () -> Accounts.confirm(r.body()));
                break;
            case "catalog":
                if (s.length == 2) return r.only("GET", () -> { r.session(); return Feed.catalog(); });
                break;
            case "schedule-feed":
                if (s.length == 2) return r.only("GET", () -> Feed.feed(r.session().user));
                break;
            case "trackings":
                if (s.length == 2) {
                    if (r.method.equals("GET")) return Feed.trackings(r.session().user);
                    return r.only("POST", () -> r.staged(user -> Trackings.createQueue(user, r.body())));
                }
                if (s.length == 3) {
                    if (r.method.equals("PATCH")) return r.staged(user -> Trackings.patchQueue(user, s[2], r.body()));
                    return r.only("DELETE", () -> r.staged(user -> Trackings.delete(user, s[2], r.body())));
                }
                if (s.length == 4 && s[3].equals("place")) {
                    if (r.method.equals("PUT")) return r.staged(user -> Trackings.attachPlace(user, s[2], r.body()));
                    return r.only("DELETE", () -> r.staged(user -> Trackings.detachPlace(user, s[2], r.body())));
                }
                break;
            case "rr-trackings":
                if (s.length == 2) return r.only("POST", () -> r.staged(user -> Trackings.createRr(user, r.body())));
                if (s.length == 3) return r.only("PATCH", () -> r.staged(user -> Trackings.patchRr(user, s[2], r.body())));
                break;
            case "site-trackings":
                if (s.length == 2) return r.only("POST", () -> r.staged(user -> Trackings.createSite(user, r.body())));
                if (s.length == 3) return r.only("PATCH", () -> r.staged(user -> Trackings.patchSite(user, s[2], r.body())));
                if (s.length == 4 && s[3].equals("refresh"))
                    return r.only("POST", () -> Trackings.refreshSite(r.session().user, s[2]));
                break;
            case "address-trackings":
                if (s.length == 2) return r.only("POST", () -> r.staged(user -> Trackings.createAddress(user, r.body())));
                if (s.length == 3) return r.only("PATCH", () -> r.staged(user -> Trackings.patchAddress(user, s[2], r.body())));
                if (s.length == 4 && s[3].equals("manual-queue"))
                    return r.only("POST", () -> r.staged(user -> Trackings.manualQueue(user, s[2], r.body())));
                if (s.length == 5 && s[3].equals("outages") && s[4].equals("refresh"))
                    return r.only("POST", () -> Trackings.refreshAddressOutages(r.session().user, s[2]));
                break;
            case "place-trackings":
                if (s.length == 2) return r.only("POST", () -> r.staged(user -> Trackings.createPlace(user, r.body())));
                break;
            case "address-directory":
                if (s.length == 2) return r.only("GET", () -> { r.session(); return Lookups.directory(r.query); });
                break;
            case "places":
                if (s.length == 2) return r.only("GET", () -> { r.session(); return Lookups.places(r.query); });
                if (p.equals("/v1/places/resolve")) return r.only("GET", () -> { r.session(); return Lookups.resolve(r.query); });
                if (p.equals("/v1/places/resolve-account"))
                    return r.only("POST", () -> { r.session(); return Lookups.resolveAccount(r.body()); });
                break;
            case "sites":
                if (p.equals("/v1/sites/lookup")) return r.only("GET", () -> { r.session(); return Lookups.siteLookup(r.query); });
                if (p.equals("/v1/sites/house")) return r.only("GET", () -> { r.session(); return Lookups.siteHouse(r.query); });
                if (p.equals("/v1/sites/account"))
                    return r.only("POST", () -> { r.session(); return Lookups.siteAccount(r.body()); });
                break;
            case "outage-map":
                if (s.length == 2) return r.only("GET", () -> { r.session(); return MapFeed.build(); });
                break;
            case "push":
                if (p.equals("/v1/push/device")) {
                    if (r.method.equals("PUT")) return Push.register(r.session(), r.body());
                    return r.only("DELETE", () -> Push.unregister(r.session()));
                }
                if (p.equals("/v1/push/events")) return r.only("GET", () -> Push.events(r.session()));
                if (s.length == 5 && s[2].equals("events") && s[4].equals("receipt"))
                    return r.only("POST", () -> Push.receipt(r.session(), s[3], r.body()));
                if (p.equals("/v1/push/status")) return r.only("GET", () -> Push.status(r.session()));
                if (p.equals("/v1/push/test")) return r.only("POST", () -> r.staged(user -> Push.test(r.session())));
                break;
            case "client-reports":
                if (s.length == 2) return r.only("POST", () -> Accounts.report(r.session().user, r.body(), r.size));
                break;
            default:
                break;
        }
        throw new Fail(404, "not_found");
    }

    /** A failed request: status and a short error code for the JSON body. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** A reply with a status other than 200, kept for idempotent replays. */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Action {
        Object run() throws JSONException;
    }

    interface UserAction {
        JSONObject run(State.User user) throws JSONException;
    }

    /** One exchange: method, decoded path segments, query, body, and the bearer's session. */
    static final class Request {
        final String method;
        final String path;
        final String[] segments;
        final Map<String, String> query = new LinkedHashMap<>();
        final String authorization;
        final String idempotencyKey;
        final byte[] raw;
        final int size;
        private JSONObject body;
        private State.Session session;

        Request(HttpExchange exchange) throws IOException {
            // A client whose HTTP stack lacks PATCH may send it as a POST with this header.
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String sent = exchange.getRequestMethod().toUpperCase(java.util.Locale.ROOT);
            method = sent.equals("POST") && override != null ? override.trim().toUpperCase(java.util.Locale.ROOT) : sent;
            String rawPath = exchange.getRequestURI().getRawPath();
            path = decode(rawPath);
            List<String> parts = new ArrayList<>();
            for (String part : rawPath.split("/")) if (!part.isEmpty()) parts.add(decode(part));
            segments = parts.toArray(new String[0]);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                // The first value of a repeated parameter wins.
                query.putIfAbsent(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            idempotencyKey = exchange.getRequestHeaders().getFirst("Idempotency-Key");
            raw = read(exchange.getRequestBody());
            size = raw.length;
        }

        private static byte[] read(InputStream input) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                if (out.size() > 1_000_000) throw new Fail(413, "too_large");
            }
            return out.toByteArray();
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException malformed) {
                throw new Fail(400, "bad_encoding");
            }
        }

        /** The JSON object sent as the body; an empty body reads as {}. */
        JSONObject body() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                try {
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException invalid) {
                    throw new Fail(400, "invalid_json");
                }
            }
            return body;
        }

        /** The bearer token, or a 401 when there is none. */
        String bearer() {
            if (authorization == null || !authorization.startsWith("Bearer ")) throw new Fail(401, "unauthorized");
            return authorization.substring("Bearer ".length()).trim();
        }

        /** The live session of the bearer token, or a 401. */
        State.Session session() {
            if (session == null) session = Accounts.authenticate(bearer());
            return session;
        }

        Object only(String allowed, Action action) throws JSONException {
            if (!method.equals(allowed)) throw new Fail(405, "method_not_allowed");
            return action.run();
        }

        /**
         * Runs a mutation once per idempotency key: a repeated key with the same request gets the
         * stored answer (status included), a repeated key with another request gets 422.
         */
        Object staged(UserAction action) throws JSONException {
            State.User user = session().user;
            String fingerprint = method + " " + path + " " + body().toString();
            if (idempotencyKey != null) {
                State.Stored stored = user.idempotency.get(idempotencyKey);
                if (stored != null) {
                    if (!stored.fingerprint.equals(fingerprint)) throw new Fail(422, "idempotency_key_reused");
                    return stored.status == 200 ? Json.copy(stored.body) : new Reply(stored.status, Json.copy(stored.body));
                }
            }
            int status = 200;
            JSONObject answer;
            try {
                answer = action.run(user);
            } catch (Fail fail) {
                if (fail.status >= 500 || fail.status == 401) throw fail;
                status = fail.status;
                answer = error(fail);
            }
            if (idempotencyKey != null) user.idempotency.put(idempotencyKey, new State.Stored(fingerprint, status, Json.copy(answer)));
            return status == 200 ? answer : new Reply(status, answer);
        }
    }
}
