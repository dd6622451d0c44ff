/*
 * Robolectric tests that drive MainActivity through the Phone helper, tapping views by name and
 * reading the texts on screen, while every request to the account host passes through the Network
 * handler. A test first builds state on the server with Network's static methods, which act as a
 * second device: otherDevice opens a session and track adds a queue object with it. It then signs
 * in on the phone and checks the screens, the reports the server received and whether the second
 * session still refreshes. setUp must put the Network on the host before any launch, and tearDown
 * puts a plain AccountServer back.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Phone;
import stubs.Servers;
import stubs.account.AccountServer;

/** The account jobs, each run the way a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Network with an empty
     * log, no canned answers and down set to false.
     */
    final Network network = new Network();
    final Phone phone = new Phone();

    @Before public void setUp() throws Exception {
        // Both resets run before the route is set, so the first request a test makes already goes
        // through this instance's Network.
        Servers.start();
        AccountServer.reset();
        CredentialProviderPlayServicesImpl.reset();
        Servers.route(AccountServer.HOST, network);
    }

    @After public void tearDown() {
        // Puts a handler back on the host that has no down flag and no log.
        Servers.route(AccountServer.HOST, new AccountServer());
    }

    /**
     * Resolves a string resource with its format arguments against the Robolectric application, so
     * assertions compare against the same text the UI shows; it is static so AccountRulesTest can
     * import it.
     */
    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Tests that need server data call Network.track before this, because a start syncs at once
     * and the first screen already shows those objects.
     */
    void signIn() {
        phone.launch(MainActivity.class, Network.launcher());
        phone.tap("google-login");
    }

    @Test public void signInWithGoogleFillsHomeWithTheAccountsObjects() throws Exception {
        String home = Network.track(Network.otherDevice(), "Дім", "3.1");
        signIn();
        // A row's view name is "select-" followed by the id the server gave the object, so it is
        // only known once track has returned.
        assertTrue(phone.find("select-" + home).isShown());
        assertTrue(phone.texts().contains("Дім · черга 3.1"));
    }

    @Test public void keepsDataUpToDateAndShowsItOffline() throws Exception {
        JSONObject other = Network.otherDevice();
        String home = Network.track(other, "Дім", "3.1");
        signIn();
        // The next start without a network shows the stored projection, marked offline.
        network.down = true;
        // With down set, the sync that a start triggers fails, so the screen can only come from
        // what the first sign-in stored.
        phone.restart(MainActivity.class, Network.launcher());
        assertTrue(phone.find("select-" + home).isShown());
        assertTrue(phone.texts().contains(text(R.string.reason_offline)));
        // Back online, the sync every five minutes brings what another device added.
        network.down = false;
        String work = Network.track(other, "Робота", "4.2");
        // Moves the main looper's clock forward five minutes, so the periodic sync runs without
        // the test waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        phone.settle();
        assertTrue(phone.find("select-" + work).isShown());
        assertFalse(phone.texts().contains(text(R.string.reason_offline)));
        // A start syncs at once.
        String cottage = Network.track(other, "Дача", "5.1");
        phone.restart(MainActivity.class, Network.launcher());
        assertTrue(phone.find("select-" + cottage).isShown());
    }

    /**
     * The sync fails while the network is down, and the network comes back before send-report so
     * that the report itself reaches the server.
     */
    @Test public void sendsADiagnosticsReport() throws Exception {
        signIn();
        phone.tap("nav-profile");
        // A failed sync leaves a record for the report.
        network.down = true;
        phone.tap("account-sync");
        network.down = false;
        phone.tap("send-report");
        List<JSONObject> reports = AccountServer.reports();
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0).getJSONObject("report");
        assertEquals("0.67.0", report.getString("app_version"));
        // The report's entries must include the failure recorded by the earlier failed sync.
        assertTrue(report.getJSONArray("entries").toString().contains("\"where\":\"account\",\"cause\":\"NETWORK\""));
        // The confirmation text is formatted with the id the server returned for the report.
        assertTrue(phone.texts().contains(text(R.string.report_sent, reports.get(0).getLong("id"))));
    }

    @Test public void signsOutHereOrOnEveryDevice() throws Exception {
        JSONObject other = Network.otherDevice();
        signIn();
        phone.tap("nav-profile");
        phone.tap("account-logout");
        // button1 is the positive button of an Android alert dialog, here the confirmation of the
        // sign-out.
        phone.tap("button1");
        assertTrue(phone.find("google-login").isShown());
        // A sign-out on this device alone leaves the other device's session able to refresh.
        assertTrue(Network.refreshes(other));
        phone.tap("google-login");
        phone.tap("nav-profile");
        phone.tap("account-logout-all");
        phone.tap("button1");
        assertTrue(phone.find("google-login").isShown());
        // After the sign-out everywhere succeeds, the message for a local-only sign-out must not
        // appear.
        assertFalse(phone.texts().contains(text(R.string.account_logout_local)));
        assertFalse(Network.refreshes(other));
        // Each sign-out also makes Google forget the chosen account.
        assertEquals(2, CredentialProviderPlayServicesImpl.CLEARED.get());
    }

    /**
     * The deletion takes three steps, verify, confirm and then the dialog's positive button, and
     * it also ends the other device's session.
     */
    @Test public void deletesTheAccount() throws Exception {
        JSONObject other = Network.otherDevice();
        Network.track(other, "Дім", "3.1");
        signIn();
        phone.tap("nav-profile");
        phone.tap("account-delete");
        phone.tap("delete-verify");
        phone.tap("delete-confirm");
        phone.tap("button1");
        assertTrue(phone.find("google-login").isShown());
        assertTrue(phone.texts().contains(text(R.string.delete_done)));
        assertFalse(Network.refreshes(other));
        // Signing in again makes a new, empty account.
        phone.tap("google-login");
        // An empty list after signing in again shows that the objects tracked before the deletion
        // are gone.
        assertTrue(phone.find("empty-add").isShown());
    }

    @Test public void opensThePrivacyPolicy() {
        phone.launch(MainActivity.class, Network.launcher());
        phone.tap("privacy");
        phone.tap("google-login");
        phone.tap("nav-profile");
        phone.tap("account-delete");
        phone.tap("delete-privacy");
        // phone.outside holds the intents that left the app, one from the sign-in screen and one
        // from the deletion screen, in that order; each must be a browsable VIEW intent.
        assertEquals(2, phone.outside.size());
        for (Intent intent : phone.outside) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        assertEquals(Uri.parse("https://client.example/privacy"), phone.outside.get(0).getData());
        assertEquals(Uri.parse("https://app.example/privacy"), phone.outside.get(1).getData());
    }

    /**
     * The phone's way to the account server stand-in: when down, requests are dropped unanswered,
     * as without a network. Logs each request as "METHOD path status key" (status "-" when
     * dropped). The static methods act as the user's other device, signed in with the same Google
     * account.
     */
    static final class Network implements HttpHandler {
        /**
         * Handles every request that is neither dropped nor given a canned answer.
         */
        final HttpHandler server = new AccountServer();
        /**
         * Concurrent collections and a volatile flag let handle and the test share this state
         * across threads.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /** Bodies answered with 200 in the server's place, by path. */
        final Map<String, String> answers = new ConcurrentHashMap<>();
        volatile boolean down;

        @Override public void handle(HttpExchange exchange) throws IOException {
            // The request part ends in a space and the key part begins with one, so a line reads,
            // for example, "POST /v1/auth/google 200 null" when the request has no Idempotency-Key
            // header.
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " ";
            String key = " " + exchange.getRequestHeaders().getFirst("Idempotency-Key");
            // Throwing instead of replying leaves the client with no response, which it sees as a
            // network failure; the "-" in the log marks the dropped request.
            if (down) {
                log.add(request + "-" + key);
                throw new IOException("No network");
            }
            // Canned answers match the exact path only, so "/v1/auth/google" does not catch
            // "/v1/auth/google/challenge".
            String answer = answers.get(exchange.getRequestURI().getPath());
            if (answer != null) Servers.send(exchange, 200, "application/json", answer);
            else server.handle(exchange);
            // The line is logged only after a response was sent, so it records the real status
            // code.
            log.add(request + exchange.getResponseCode() + key);
        }

        static Intent launcher() {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }

        /** A session of the same Google account on another device. */
        static JSONObject otherDevice() throws Exception {
            AccountApi api = new AccountApi(AccountServer.ORIGIN);
            JSONObject challenge = api.request("POST", "/v1/auth/google/challenge", new JSONObject(), null, null);
            return api.request("POST", "/v1/auth/google", new JSONObject()
                    .put("challenge_id", challenge.getString("challenge_id"))
                    .put("id_token", CredentialProviderPlayServicesImpl.token(BuildConfig.GOOGLE_WEB_CLIENT_ID,
                            challenge.getString("nonce"))), null, null);
        }

        /** Adds a queue object from that device; returns its id. */
        static String track(JSONObject session, String name, String queue) throws Exception {
            // Authorised with the session's access token; the id read from the reply's item is
            // what the phone uses in its "select-" and "open-" view names.
            return new AccountApi(AccountServer.ORIGIN).request("POST", "/v1/trackings", new JSONObject()
                    .put("type", "queue").put("name", name).put("operator_id", "lvivoblenergo").put("queue_id", queue),
                    session.getString("access_token"), null).getJSONObject("item").getString("id");
        }

        /** Whether that device's session still refreshes. */
        static boolean refreshes(JSONObject session) throws Exception {
            // Only AccountApi.Failure counts as a refused refresh; any other exception propagates
            // and fails the test.
            try {
                new AccountApi(AccountServer.ORIGIN).request("POST", "/v1/auth/refresh",
                        new JSONObject().put("refresh_token", session.getString("refresh_token")), null, null);
                return true;
            } catch (AccountApi.Failure e) {
                return false;
            }
        }
    }
}
