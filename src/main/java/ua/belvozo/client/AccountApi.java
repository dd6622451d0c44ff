/*
 * JSON client of the account server. Each request is one HTTP exchange on origin + path: the body
 * goes out as a JSON object, the access token as a Bearer Authorization header and the
 * idempotency key as an Idempotency-Key header when they are given. A 2xx reply is read up to
 * LIMIT bytes and parsed as a JSON object (an empty body gives an empty object); any other status
 * throws Failure, and a longer reply throws Oversized. Redirects are not followed. The class keeps
 * no state besides the origin, so one instance may serve several threads at once.
 */
package ua.belvozo.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountApi {
    /**
     * Largest reply accepted, whether announced by Content-Length or counted while reading. The
     * largest replies are the schedule feed and the outage map.
     */
    static final int LIMIT = 8 * 1024 * 1024;

    /**
     * A reply whose status is not 2xx. Only the status is kept; the error body is never read.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /**
     * A reply longer than LIMIT.
     */
    static final class Oversized extends IOException {
        Oversized() {
            super("Oversized response");
        }
    }

    private final String origin;

    AccountApi(String origin) {
        this.origin = origin;
    }

    /**
     * Exactly the string given to the constructor; callers compare it with stored origins.
     */
    String origin() {
        return origin;
    }

    /**
     * body, token and idempotencyKey may each be null. A body is sent with any method, DELETE
     * included. Example: a 204 reply, or a 200 with an empty body, gives {}.
     */
    JSONObject request(String method, String path, JSONObject body, String token,
            String idempotencyKey) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("User-Agent", SiteLookup.agent());
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty())
                connection.setRequestProperty("Authorization", "Bearer " + token);
            if (idempotencyKey != null)
                connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new Failure(status);
            if (connection.getContentLengthLong() > LIMIT) throw new Oversized();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A 204 has no body to open; the other 2xx replies are read with the limit counted.
            if (status != HttpURLConnection.HTTP_NO_CONTENT) {
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        if (output.size() + count > LIMIT) throw new Oversized();
                        output.write(buffer, 0, count);
                    }
                }
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }
}
