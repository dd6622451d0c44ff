/*
 * Stand-in for the internet the app talks to: one local HTTPS listener on 127.0.0.1:443 that
 * answers every host name in stubs/hosts by the request's Host header, each through the stand-in
 * registered for it. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts its
 * certificate through the trust store that stubs/keys.sh makes at build time.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.account.AccountServer;

public final class Servers {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    /** Requests seen, by host and every leading part of their path ("host/a", "host/a/b"). */
    private static final Map<String, Integer> SEEN = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private Servers() {}

    /** Starts the listener once per class loader, with every stand-in site registered. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        allowPatch();
        // Each stand-in registers the host names it answers.
        route(AccountServer.HOST, new AccountServer());
        route(FcmInstallations.HOST, new FcmInstallations());
        // The account server sends its push events through FCM, which delivers them to the app.
        AccountServer.fcm = (token, data) -> Fcm.send(token, data, true);
        stubs.sites.Sites.register();
        String password = "changeit";
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        try {
            // The listener takes the address that stubs/hosts gives the hosts (127.0.0.1).
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(AccountServer.HOST), 443), 64);
        } catch (BindException taken) {
            // Another sandbox of this JVM already serves the port.
            server = null;
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Servers::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Android's HttpURLConnection accepts PATCH, which the app sends for tracking edits; the JVM's,
     * which it uses under Robolectric, does not, so PATCH takes TRACE's place in its method list.
     */
    private static void allowPatch() throws ReflectiveOperationException {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) if (methods[i].equals("TRACE")) methods[i] = "PATCH";
    }

    /** Makes handler answer every request whose Host header names host. */
    public static void route(String host, HttpHandler handler) {
        HOSTS.put(host, handler);
    }

    /** How many requests the listener has been sent for host (e.g. "www.dtek-oem.com.ua") and path start. */
    public static int requests(String host, String path) {
        return SEEN.getOrDefault(host + path, 0);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
        int colon = host.indexOf(':');
        String path = exchange.getRequestURI().getPath();
        for (int slash = path.length(); slash > 0; slash = path.lastIndexOf('/', slash - 1))
            SEEN.merge((colon < 0 ? host : host.substring(0, colon)) + path.substring(0, slash), 1, Integer::sum);
        HttpHandler handler = HOSTS.get(colon < 0 ? host : host.substring(0, colon));
        try {
            if (handler == null) send(exchange, 404, "text/plain", "No stand-in for " + host);
            else handler.handle(exchange);
        } catch (RuntimeException error) {
            send(exchange, 500, "text/plain", String.valueOf(error));
        } finally {
            exchange.close();
        }
    }

    /** Writes a whole answer with its length. */
    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
