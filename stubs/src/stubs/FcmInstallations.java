/*
 * Stand-in for Firebase Installations (FIS, firebaseinstallations.googleapis.com), which the real
 * firebase-installations library calls before every FCM registration: GmsRpc sends the
 * installation's auth token with each token request, and the Google Play services stand-in (Fcm)
 * accepts a request only with a live auth token of the installation (FID) that asks. It answers
 * the library's three calls in the JSON it parses: createInstallation (POST
 * /v1/projects/P/installations, a gzip body {"fid","appId","authVersion","sdkVersion"}),
 * generateAuthToken (POST .../installations/FID/authTokens:generate, "Authorization: FIS_v2 R")
 * and deleteInstallation (DELETE .../installations/FID).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class FcmInstallations implements HttpHandler {
    public static final String HOST = "firebaseinstallations.googleapis.com";
    /** Auth tokens live a week, as FIS's do ("604800s"). */
    private static final long LIFETIME_SECONDS = 7 * 24 * 3600;
    private static final Pattern PATH = Pattern.compile(
            "/v1/projects/([^/]+)/installations(?:/([^/:]+)(/authTokens:generate)?)?");
    /** A FID: 22 base64url characters of which the first holds the 0111 prefix (c, d, e or f). */
    private static final Pattern FID = Pattern.compile("[cdef][A-Za-z0-9_-]{21}");
    private static final Pattern API_KEY = Pattern.compile("A[\\w-]{38}");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Installation> INSTALLATIONS = new ConcurrentHashMap<>();

    private static final class Installation {
        final String refreshToken;
        volatile String authToken;
        volatile long expires;

        Installation(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }

    /** Whether authToken is the live auth token of the installation fid. */
    static boolean authorized(String fid, String authToken) {
        Installation installation = fid == null ? null : INSTALLATIONS.get(fid);
        return installation != null && authToken != null && authToken.equals(installation.authToken)
                && System.currentTimeMillis() / 1000 < installation.expires;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
        if (!path.matches()) {
            error(exchange, 404, "NOT_FOUND");
            return;
        }
        if (key == null || !API_KEY.matcher(key).matches()) {
            error(exchange, 400, "API key not valid. Please pass a valid API key.");
            return;
        }
        try {
            String method = exchange.getRequestMethod(), fid = path.group(2);
            if (method.equals("POST") && fid == null) create(exchange, path.group(1), body(exchange));
            else if (method.equals("POST") && path.group(3) != null) generate(exchange, fid);
            else if (method.equals("DELETE") && path.group(3) == null) delete(exchange, fid);
            else error(exchange, 405, "Method not allowed");
        } catch (JSONException bad) {
            error(exchange, 400, "Invalid JSON payload received.");
        }
    }

    private static void create(HttpExchange exchange, String project, JSONObject body)
            throws IOException, JSONException {
        String fid = body.optString("fid");
        if (body.optString("appId").isEmpty() || !"FIS_v2".equals(body.optString("authVersion"))) {
            error(exchange, 400, "Request contains an invalid argument.");
            return;
        }
        // An id the client made in the wrong shape is replaced, as FIS does.
        if (!FID.matcher(fid).matches()) fid = newFid();
        Installation installation = new Installation("2_" + random(48));
        INSTALLATIONS.put(fid, installation);
        Servers.send(exchange, 200, "application/json", new JSONObject()
                .put("name", "projects/" + project + "/installations/" + fid)
                .put("fid", fid)
                .put("refreshToken", installation.refreshToken)
                .put("authToken", token(installation)).toString());
    }

    private static void generate(HttpExchange exchange, String fid) throws IOException, JSONException {
        Installation installation = INSTALLATIONS.get(fid);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (installation == null || !("FIS_v2 " + installation.refreshToken).equals(authorization)) {
            error(exchange, 401, "Request is missing required authentication credential.");
            return;
        }
        Servers.send(exchange, 200, "application/json", token(installation).toString());
    }

    private static void delete(HttpExchange exchange, String fid) throws IOException {
        Installation installation = INSTALLATIONS.get(fid);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (installation == null || !("FIS_v2 " + installation.refreshToken).equals(authorization)) {
            error(exchange, 404, "Installation not found.");
            return;
        }
        INSTALLATIONS.remove(fid);
        Servers.send(exchange, 200, "application/json", "{}");
    }

    /** A new auth token for the installation, as the "authToken" object FIS returns. */
    private static JSONObject token(Installation installation) throws JSONException {
        installation.authToken = random(96);
        installation.expires = System.currentTimeMillis() / 1000 + LIFETIME_SECONDS;
        return new JSONObject().put("token", installation.authToken).put("expiresIn", LIFETIME_SECONDS + "s");
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        String body;
        try {
            body = new JSONObject().put("error", new JSONObject().put("code", status)
                    .put("message", message)).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        Servers.send(exchange, status, "application/json", body);
    }

    private static String newFid() {
        byte[] bytes = new byte[17];
        RANDOM.nextBytes(bytes);
        bytes[0] = (byte) (0x70 | (bytes[0] & 0x0f));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, 22);
    }

    static String random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, length);
    }
}
