/*
 * Robolectric tests of the edge cases under the account features, reusing AccountJobsTest's
 * Network handler and text helper with the same setup. Tests change the server's clock and
 * access-token lifetime, so tearDown puts both back. networkChanged fires the activity's
 * registered connectivity callbacks, and requests and api filter the Network log, so a test can
 * check exactly which calls went out, with which status and key. The cases cover cancelled and
 * refused sign-in, a malformed session reply, token refresh, an offline edit replayed later, the
 * report limit, sign-out without a server and the checks before deletion.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.belvozo.client.AccountJobsTest.text;

import android.net.ConnectivityManager;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Phone;
import stubs.Servers;
import stubs.account.AccountServer;
import ua.belvozo.client.AccountJobsTest.Network;

/** The rules, branches and error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    final Network network = new Network();
    final Phone phone = new Phone();

    @Before public void setUp() throws Exception {
        Servers.start();
        AccountServer.reset();
        CredentialProviderPlayServicesImpl.reset();
        Servers.route(AccountServer.HOST, network);
    }

    @After public void tearDown() {
        Servers.route(AccountServer.HOST, new AccountServer());
        // The two calls below put the server's clock and access-token lifetime back to the values
        // the tests start from, since tests here change them.
        AccountServer.clock = Clock.systemUTC();
        AccountServer.accessLifetime(Duration.ofHours(1));
    }

    void signIn() {
        phone.launch(MainActivity.class, Network.launcher());
        phone.tap("google-login");
    }

    /** Tells the activity's network callback that the network went or came back. */
    void networkChanged(boolean available) {
        // Robolectric's shadow lists the callbacks the app registered; a null Network is passed,
        // and nothing happens if no callback is registered.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (available) callback.onAvailable(null);
            else callback.onLost(null);
        }
        phone.settle();
    }

    /** The requests logged so far whose "METHOD path" starts with prefix. */
    List<String> requests(String prefix) {
        // Plain prefix match on the log line, so a trailing space matters: "POST /v1/auth/google "
        // excludes "POST /v1/auth/google/challenge ...".
        List<String> found = new ArrayList<>();
        for (String line : network.log) if (line.startsWith(prefix)) found.add(line);
        return found;
    }

    /** The account API requests logged so far. */
    List<String> api() {
        List<String> found = new ArrayList<>();
        // Keeps only requests whose path starts with /v1/.
        for (String line : network.log) if (line.contains(" /v1/")) found.add(line);
        return found;
    }

    @Test public void aCancelledSignInShowsNothingAndARefusedOneAnError() {
        phone.launch(MainActivity.class, Network.launcher());
        CredentialProviderPlayServicesImpl.CANCEL = true;
        phone.tap("google-login");
        // A cancelled picker leaves the button usable and shows no error, while NO_ACCOUNT shows
        // the error; in neither case does a token exchange reach the server.
        assertTrue(phone.find("google-login").isEnabled());
        assertFalse(phone.texts().contains(text(R.string.account_google_error)));
        CredentialProviderPlayServicesImpl.CANCEL = false;
        CredentialProviderPlayServicesImpl.NO_ACCOUNT = true;
        phone.tap("google-login");
        assertTrue(phone.find("google-login").isEnabled());
        assertTrue(phone.texts().contains(text(R.string.account_google_error)));
        assertTrue(requests("POST /v1/auth/google ").isEmpty());
    }

    @Test public void aSessionReplyWithoutTokensIsRejected() {
        // The canned reply has no refresh_token, so the client must refuse the session and never
        // load the catalog.
        network.answers.put("/v1/auth/google", "{\"user\":{\"id\":\"u-1\",\"email\":\"a@b\"},\"access_token\":\"x\"}");
        signIn();
        assertTrue(phone.find("google-login").isEnabled());
        assertTrue(phone.texts().contains(text(R.string.account_network_error)));
        assertTrue(requests("GET /v1/catalog").isEmpty());
    }

    @Test public void tokensAreRefreshedBeforeExpiryAndAfterA401UntilTheSessionEnds() throws Exception {
        JSONObject other = Network.otherDevice();
        // Clears otherDevice's own requests so that api() starts with the phone's sign-in.
        network.log.clear();
        // Tokens that expire within 30 seconds are refreshed before use.
        AccountServer.accessLifetime(Duration.ofSeconds(20));
        signIn();
        assertEquals(List.of("POST /v1/auth/google/challenge 200 null", "POST /v1/auth/google 200 null",
                "POST /v1/auth/refresh 200 null", "GET /v1/catalog 200 null"), api().subList(0, 4));
        assertTrue(requests("GET /v1/catalog 401").isEmpty());
        // Later tokens last an hour again, so the next expiry comes only from moving the clock.
        AccountServer.accessLifetime(Duration.ofHours(1));
        phone.tap("nav-profile");
        phone.tap("account-sync");
        // The server's clock passes the token's expiry: the 401 is followed by a refresh and a retry.
        AccountServer.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(2));
        network.log.clear();
        phone.tap("account-sync");
        assertEquals(List.of("GET /v1/catalog 401 null", "POST /v1/auth/refresh 200 null",
                "GET /v1/catalog 200 null"), api().subList(0, 3));
        assertTrue(phone.texts().contains(text(R.string.account_synced)));
        // Signed out everywhere from another device: the refresh is refused and this one signs out.
        AccountApi api = new AccountApi(AccountServer.ORIGIN);
        // The other device's access token is also over an hour old on the shifted clock, so it
        // refreshes first to get a token that logout-all accepts.
        JSONObject fresh = api.request("POST", "/v1/auth/refresh",
                new JSONObject().put("refresh_token", other.getString("refresh_token")), null, null);
        api.request("POST", "/v1/auth/logout-all", new JSONObject(), fresh.getString("access_token"), null);
        // This sync's refresh is refused, which must end the local session with the expired
        // message.
        phone.tap("account-sync");
        assertTrue(phone.find("google-login").isShown());
        assertTrue(phone.texts().contains(text(R.string.account_expired)));
    }

    @Test public void anEditMadeOfflineIsReplayedWithItsKeyWhenTheNetworkReturns() throws Exception {
        JSONObject other = Network.otherDevice();
        String id = Network.track(other, "Дім", "3.1");
        signIn();
        network.down = true;
        // Setting down alone does not change the screen; the lost-network callback is what shows
        // the offline mark.
        networkChanged(false);
        assertTrue(phone.texts().contains(text(R.string.reason_offline)));
        phone.tap("open-" + id);
        phone.tap("edit");
        phone.type("name", "Дача");
        phone.tap("save");
        // The save is attempted and dropped, so the edit waits for the network.
        assertTrue(phone.texts().contains(text(R.string.account_network_error)));
        network.down = false;
        // The available-network callback triggers the replay of the stored edit.
        networkChanged(true);
        List<String> sent = requests("PATCH /v1/trackings/" + id);
        // One PATCH logged as dropped ("-") and one replayed.
        assertEquals(2, sent.size());
        // Takes everything from the last space on, including the space, so it compares directly
        // with the end of the second line.
        String key = sent.get(0).substring(sent.get(0).lastIndexOf(' '));
        assertEquals("PATCH /v1/trackings/" + id + " 200" + key, sent.get(1));
        // Read through the other device's session to show the server really stored the new name.
        JSONObject trackings = new AccountApi(AccountServer.ORIGIN).request("GET", "/v1/trackings", null,
                other.getString("access_token"), null);
        assertEquals("Дача", trackings.getJSONArray("items").getJSONObject(0).getString("name"));
    }

    @Test public void reportsBeyondTheServersLimitAreRefused() {
        signIn();
        phone.tap("nav-profile");
        // Six attempts where the server keeps five, so the sixth must show the limit message.
        for (int i = 0; i < 6; i++) phone.tap("send-report");
        assertEquals(5, AccountServer.reports().size());
        assertTrue(phone.texts().contains(text(R.string.report_limit)));
    }

    @Test public void withoutTheServerOnlyTheLocalSignOutHappens() {
        signIn();
        phone.tap("nav-profile");
        network.down = true;
        // Signing out everywhere needs the server; while it is down the phone stays signed in and
        // shows the network error.
        phone.tap("account-logout-all");
        phone.tap("button1");
        assertTrue(phone.find("account-logout").isShown());
        assertTrue(phone.texts().contains(text(R.string.account_network_error)));
        // The local sign-out works without any request reaching the server.
        phone.tap("account-logout");
        phone.tap("button1");
        assertTrue(phone.find("google-login").isShown());
        assertTrue(phone.texts().contains(text(R.string.account_logout_local)));
    }

    @Test public void deletionNeedsTheSameGoogleAccountAndAFreshTicket() throws Exception {
        JSONObject other = Network.otherDevice();
        signIn();
        phone.tap("nav-profile");
        phone.tap("account-delete");
        // A cancelled verification is silent, a Google account with another subject gets the
        // identity error, and the second SUBJECT value lets verification pass.
        CredentialProviderPlayServicesImpl.CANCEL = true;
        phone.tap("delete-verify");
        assertFalse(phone.texts().contains(text(R.string.account_google_error)));
        CredentialProviderPlayServicesImpl.CANCEL = false;
        CredentialProviderPlayServicesImpl.SUBJECT = "104729000000000000002";
        phone.tap("delete-verify");
        assertTrue(phone.texts().contains(text(R.string.delete_identity_error)));
        CredentialProviderPlayServicesImpl.SUBJECT = "104729000000000000001";
        phone.tap("delete-verify");
        // The ticket lives ten minutes.
        AccountServer.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(11));
        phone.tap("delete-confirm");
        phone.tap("button1");
        assertTrue(phone.texts().contains(text(R.string.delete_expired)));
        assertTrue(phone.find("delete-verify").isShown());
        // The other session still refreshing shows the account was not deleted.
        assertTrue(Network.refreshes(other));
    }
}
