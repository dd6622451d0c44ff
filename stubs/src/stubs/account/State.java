/*
 * The account server stand-in's memory: challenges, users with their trackings, collection
 * version, idempotency store, push devices and events, sessions and tokens, deletion tickets,
 * client reports and operator publications made through AccountServer.publish. One instance per
 * class loader; every access holds LOCK.
 */
package stubs.account;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class State {
    static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static State current;

    final Instant started = Json.now();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> bySubject = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Session> refreshTokens = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final List<JSONObject> reports = new ArrayList<>();
    long reportSequence = 1000;
    /** Operator publications replacing template days, keyed operator/queue/date. */
    final Map<String, List<Data.Slot>> published = new HashMap<>();
    /** Schedule changes seen by the server (history items without their ids' owners). */
    final List<JSONObject> changes = new ArrayList<>();
    /** RR history items those publications made for RR trackings (each names its tracking). */
    final List<JSONObject> rrChanges = new ArrayList<>();
    /** Address history entries: queue changes of address trackings in new directory editions. */
    final List<JSONObject> addressChanges = new ArrayList<>();

    static State get() {
        if (current == null) current = new State();
        return current;
    }

    static void reset() {
        current = new State();
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String token() {
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String uuid() {
        return java.util.UUID.randomUUID().toString();
    }

    static final class Challenge {
        final String id = "ch-" + random(12);
        final String nonce = token();
        final String purpose;
        final Instant expires;
        boolean used;

        Challenge(String purpose, Instant expires) {
            this.purpose = purpose;
            this.expires = expires;
        }
    }

    static final class User {
        final String id = "u-" + random(8);
        final String subject;
        String email;
        String name;
        final Instant created = Json.now();
        long version;
        long sequence;
        final Map<String, Tracking> trackings = new LinkedHashMap<>();
        final Map<String, Stored> idempotency = new HashMap<>();
        final List<Event> events = new ArrayList<>();
        /** The last push test: event id and its stages. */
        JSONObject lastTest;
        /** Keys of events already made (upcoming outages, app updates), so each is made once. */
        final Set<String> made = new HashSet<>();

        User(String subject) {
            this.subject = subject;
        }

        JSONObject json() {
            return Json.object("id", id, "email", email, "name", name);
        }
    }

    /** One tracking: the row the client reads plus what only the server keeps. */
    static final class Tracking {
        final JSONObject row;
        final long sequence;
        /** The RR number of an RR tracking. */
        String rr;
        /** Last site or outage check asked for by the user. */
        Instant checked;

        Tracking(JSONObject row, long sequence) {
            this.row = row;
            this.sequence = sequence;
        }

        String id() {
            return row.optString("id");
        }

        String type() {
            return row.optString("type");
        }

        boolean isAddress() {
            return !row.optString("address_id", "").isEmpty();
        }

        JSONObject place() {
            return row.optJSONObject("place");
        }
    }

    static final class Session {
        final String id = "s-" + random(10);
        final User user;
        final String refreshToken = token();
        final Instant created = Json.now();
        boolean revoked;
        /** The push device registered from this session, or null. */
        JSONObject device;

        Session(User user) {
            this.user = user;
        }
    }

    static final class Token {
        final Session session;
        final Instant expires;

        Token(Session session, Instant expires) {
            this.session = session;
            this.expires = expires;
        }
    }

    static final class Ticket {
        final String id = "dt-" + token();
        final User user;
        final Instant expires;
        boolean used;

        Ticket(User user, Instant expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    static final class Stored {
        final String fingerprint;
        final int status;
        final JSONObject body;

        Stored(String fingerprint, int status, JSONObject body) {
            this.fingerprint = fingerprint;
            this.status = status;
            this.body = body;
        }
    }

    /** A push event for one user, with the receipts the client posted for it. */
    static final class Event {
        final JSONObject body;
        final List<JSONObject> receipts = new ArrayList<>();
        boolean received;

        Event(JSONObject body) {
            this.body = body;
        }

        String id() {
            return body.optString("id");
        }
    }
}
