/*
 * Sign-in, sessions, account deletion and client reports of the account server stand-in. A
 * Google ID token (as the sign-in stand-in makes it: base64url header.payload.checksum, the
 * checksum being base64url SHA-256 of "header.payload") is accepted only for the app's web client
 * id, unexpired, and with the nonce of a challenge this server issued and nobody used yet. A
 * session has one refresh token for its life and a new access token per sign-in or refresh.
 */
package stubs.account;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.account.AccountServer.Fail;

final class Accounts {
    /** Lifetime of an access token; tests may shorten it to see refreshes. */
    static volatile Duration accessLifetime = Duration.ofHours(1);
    static final Duration CHALLENGE_LIFETIME = Duration.ofMinutes(10);
    static final Duration TICKET_LIFETIME = Duration.ofMinutes(10);
    /** The web client id the app asks Google for. */
    static final String CLIENT_ID = ua.belvozo.client.BuildConfig.GOOGLE_WEB_CLIENT_ID;
    static final int REPORT_LIMIT = 15_000;
    static final int REPORTS_PER_HOUR = 5;

    private Accounts() {}

    static JSONObject challenge(String purpose) {
        State state = State.get();
        Instant now = Json.now();
        state.challenges.values().removeIf(old -> old.expires.isBefore(now.minus(Duration.ofHours(1))));
        State.Challenge challenge = new State.Challenge(purpose, now.plus(CHALLENGE_LIFETIME));
        state.challenges.put(challenge.id, challenge);
        return Json.object("challenge_id", challenge.id, "nonce", challenge.nonce,
                "expires_at", challenge.expires.getEpochSecond());
    }

    /** The claims of an ID token for this app, or a Fail with the given status. */
    static JSONObject claims(String idToken, int status) {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) throw new Fail(status, "invalid_id_token");
        JSONObject payload;
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
            // Unlike a Google-issued ID token, whose third part is an RS256 signature checked
            // against Google's published public keys, this stub only compares the third part with
            // the base64url SHA-256 of "header.payload". It also reads nothing from the decoded
            // header, such as alg or kid.
            byte[] sum = MessageDigest.getInstance("SHA-256").digest((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(sum).equals(parts[2]))
                throw new Fail(status, "invalid_id_token_signature");
        } catch (IllegalArgumentException | JSONException | java.security.NoSuchAlgorithmException bad) {
            throw new Fail(status, "invalid_id_token");
        }
        String issuer = payload.optString("iss");
        if (!issuer.equals("https://accounts.google.com") && !issuer.equals("accounts.google.com"))
            throw new Fail(status, "wrong_issuer");
        if (!CLIENT_ID.equals(payload.optString("aud"))) throw new Fail(status, "wrong_audience");
        if (payload.optLong("exp") <= Json.now().getEpochSecond()) throw new Fail(status, "id_token_expired");
        if (payload.optString("sub").isEmpty()) throw new Fail(status, "no_subject");
        return payload;
    }

    /** Marks the challenge used when the token carries its nonce; otherwise fails. */
    private static void spend(String challengeId, String purpose, JSONObject claims, int status) {
        State.Challenge challenge = State.get().challenges.get(challengeId);
        if (challenge == null || !challenge.purpose.equals(purpose)) throw new Fail(status, "unknown_challenge");
        if (challenge.used || challenge.expires.isBefore(Json.now())) throw new Fail(status, "challenge_expired");
        if (!challenge.nonce.equals(claims.optString("nonce"))) throw new Fail(status, "nonce_mismatch");
        challenge.used = true;
    }

    static JSONObject signIn(JSONObject body) {
        String challengeId = Json.string(body, "challenge_id");
        JSONObject claims = claims(Json.string(body, "id_token"), 401);
        spend(challengeId, "sign_in", claims, 401);
        State state = State.get();
        State.User user = state.bySubject.get(claims.optString("sub"));
        if (user == null) {
            user = new State.User(claims.optString("sub"));
            state.bySubject.put(user.subject, user);
            state.users.put(user.id, user);
        }
        user.email = claims.optString("email", "");
        user.name = claims.optString("name", "");
        State.Session session = new State.Session(user);
        state.sessions.put(session.id, session);
        state.refreshTokens.put(session.refreshToken, session);
        return sessionDocument(session);
    }

    /** A new access token for the session, in the document sign-in and refresh both return. */
    private static JSONObject sessionDocument(State.Session session) {
        State state = State.get();
        Instant expires = Json.now().plus(accessLifetime);
        String access = State.token();
        state.accessTokens.put(access, new State.Token(session, expires));
        return Json.object("user", session.user.json(), "access_token", access,
                "refresh_token", session.refreshToken, "access_expires_at", expires.getEpochSecond(),
                "token_type", "Bearer", "session_id", session.id);
    }

    static JSONObject refresh(JSONObject body) {
        State.Session session = State.get().refreshTokens.get(Json.string(body, "refresh_token"));
        if (session == null || session.revoked) throw new Fail(401, "invalid_refresh_token");
        // Access tokens that expired long ago are forgotten.
        Instant stale = Json.now().minus(Duration.ofDays(1));
        State.get().accessTokens.values().removeIf(token -> token.expires.isBefore(stale));
        return sessionDocument(session);
    }

    /** The live session of an access token, or a 401. */
    static State.Session authenticate(String access) {
        State.Token token = State.get().accessTokens.get(access);
        if (token == null || token.session.revoked || !token.expires.isAfter(Json.now()))
            throw new Fail(401, "invalid_access_token");
        return token.session;
    }

    /**
     * Ends the token's session. A session already ended (for example by logout-all just before)
     * still answers 200; an unknown or expired token is a 401.
     */
    static JSONObject logout(String access) {
        State.Token token = State.get().accessTokens.get(access);
        if (token == null || !token.expires.isAfter(Json.now())) throw new Fail(401, "invalid_access_token");
        boolean ended = !token.session.revoked;
        revoke(token.session);
        return Json.object("logged_out", true, "sessions_ended", ended ? 1 : 0);
    }

    static JSONObject logoutAll(State.Session current) {
        int ended = 0;
        for (State.Session session : State.get().sessions.values()) {
            if (session.user == current.user && !session.revoked) {
                revoke(session);
                ended++;
            }
        }
        return Json.object("logged_out", true, "sessions_ended", ended);
    }

    private static void revoke(State.Session session) {
        session.revoked = true;
        session.device = null;
        State.get().refreshTokens.remove(session.refreshToken);
    }

    static JSONObject prove(JSONObject body) {
        String challengeId = Json.string(body, "challenge_id");
        String expected = Json.string(body, "expected_user_id");
        JSONObject claims = claims(Json.string(body, "id_token"), 403);
        State.Challenge challenge = State.get().challenges.get(challengeId);
        if (challenge == null || !challenge.purpose.equals("deletion")) throw new Fail(410, "unknown_challenge");
        if (challenge.used || challenge.expires.isBefore(Json.now())) throw new Fail(410, "challenge_expired");
        spend(challengeId, "deletion", claims, 403);
        State.User user = State.get().bySubject.get(claims.optString("sub"));
        if (user == null || !user.id.equals(expected)) throw new Fail(403, "identity_mismatch");
        State.Ticket ticket = new State.Ticket(user, Json.now().plus(TICKET_LIFETIME));
        State.get().tickets.put(ticket.id, ticket);
        return Json.object("ticket", ticket.id, "expires_at", ticket.expires.getEpochSecond());
    }

    static JSONObject confirm(JSONObject body) {
        String id = Json.string(body, "ticket");
        if (!Json.bool(body, "confirm")) throw new Fail(422, "not_confirmed");
        State state = State.get();
        State.Ticket ticket = state.tickets.get(id);
        if (ticket == null || ticket.used || !ticket.expires.isAfter(Json.now())) throw new Fail(410, "ticket_expired");
        ticket.used = true;
        State.User user = ticket.user;
        for (State.Session session : state.sessions.values()) if (session.user == user) revoke(session);
        state.sessions.values().removeIf(session -> session.user == user);
        state.accessTokens.values().removeIf(token -> token.session.user == user);
        state.users.remove(user.id);
        state.bySubject.remove(user.subject);
        state.reports.removeIf(report -> user.id.equals(report.optString("user_id")));
        return Json.object("deleted", true, "user_id", user.id);
    }

    /** Stores a diagnostic report; at most REPORTS_PER_HOUR per user, 429 beyond. */
    static JSONObject report(State.User user, JSONObject body, int size) throws JSONException {
        if (size > REPORT_LIMIT) throw new Fail(413, "report_too_large");
        Json.integer(body, "app_code");
        Json.string(body, "app_version");
        JSONArray entries = body.optJSONArray("entries");
        if (entries == null || entries.length() > 40) throw new Fail(422, "invalid_entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || entry.optString("at").isEmpty() || entry.optString("where").isEmpty())
                throw new Fail(422, "invalid_entry");
        }
        State state = State.get();
        Instant now = Json.now();
        int recent = 0;
        for (JSONObject report : state.reports)
            if (user.id.equals(report.optString("user_id"))
                    && !Instant.ofEpochSecond(report.optLong("received_epoch")).isBefore(now.minus(Duration.ofHours(1))))
                recent++;
        if (recent >= REPORTS_PER_HOUR) throw new Fail(429, "report_limit");
        long id = ++state.reportSequence;
        state.reports.add(Json.object("id", id, "user_id", user.id, "received_at", Json.stamp(now),
                "received_epoch", now.getEpochSecond(), "report", Json.copy(body)));
        return Json.object("id", id);
    }
}
