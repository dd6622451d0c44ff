/*
 * Finds a customer's address on an operator's site step by step (city, then street, then house),
 * resolves that house's queue row and reads its outage events. The factory `of` returns a direct
 * lookup only when the operator's siteKind and exact base address match a known pair; Soe calls
 * the site's JSON endpoints itself, while Server sends the same steps through AccountController.
 * Callers pass the Item chosen at each step into the next call, and read later relies on the ids
 * stored in a tracking record. Shared static helpers validate queue rows and outage arrays, parse
 * timestamps and read size-capped response bodies.
 */
package ua.belvozo.client;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class SiteLookup {
    /**
     * Byte cap on a response body, 1024 * 1024 = 1,048,576; Soe.get passes it to body.
     */
    static final int LIMIT = 1024 * 1024;
    /**
     * Number of slots in a queue row; queues(JSONArray) rejects a row with any other count.
     */
    static final int TYPES = 7;
    /**
     * Index 3 is used twice: in the raw row it locates the array of TYPES values, and in a parsed
     * row gpv reads that same index.
     */
    static final int GPV = 3;

    static final class Item {
        final long id;
        final String name;

        Item(long id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Text before the first " (" when that occurs after position 0, so "Main (north)" gives
         * "Main"; a name with no " (" or starting with it is returned whole.
         */
        String label() {
            int offset = name.indexOf(" (");
            return offset > 0 ? name.substring(0, offset) : name;
        }

        /**
         * For "Main (north)": start is 4, so substring(6, 11) gives "north"; a name that lacks "
         * (" after position 0 or does not end with ")" gives "".
         */
        String detail() {
            int start = name.indexOf(" (");
            return start <= 0 || !name.endsWith(")") ? ""
                    : name.substring(start + 2, name.length() - 1);
        }
    }

    /**
     * Thrown when one address has several connections; it carries the distinct queues found and
     * the single match level they share.
     */
    static final class Many extends IOException {
        static final Set<String> MATCHES = new HashSet<>(Arrays.asList(
                "house", "street", "settlement"));
        final List<String> queues;
        final String match;

        Many(List<String> queues, String match) {
            super("Several connections");
            this.queues = queues;
            this.match = match;
        }

        /**
         * Any malformed entry voids the whole list and yields empty queues, which the caller turns
         * into Refused. Duplicate queues collapse in first-seen order, so two entries {"2.1",
         * "street"} give ["2.1"] with match "street"; a null array gives empty queues.
         */
        static Many of(JSONArray items) {
            List<String> queues = new ArrayList<>();
            String match = "";
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String queue = item == null ? "" : item.optString("queue", "");
                String value = item == null ? "" : item.optString("match", "");
                // A thirteenth entry (i = 12) fails the list, as do a queue outside 1.1 to 6.2, an
                // unknown match, or a match that differs from the previous entry's.
                if (i >= 12 || !queue.matches("[1-6]\\.[12]")
                        || !MATCHES.contains(value)
                        || (!match.isEmpty() && !match.equals(value))) {
                    return new Many(Collections.emptyList(), "");
                }
                if (!queues.contains(queue)) {
                    queues.add(queue);
                }
                match = value;
            }
            return new Many(queues, match);
        }
    }

    /**
     * The int is an Android string resource id such as R.string.site_poe_many, not text.
     */
    static final class Refused extends IOException {
        final int message;

        Refused(int message) {
            super("Refused by the operator");
            this.message = message;
        }
    }

    static final class Event {
        final int type;
        final Instant start;
        final Instant end;
        final String text;
        final boolean ongoing;

        Event(int type, Instant start, Instant end) {
            this(type, start, end, "", false);
        }

        Event(int type, Instant start, Instant end, String text,
                boolean ongoing) {
            // A null end means an open-ended outage; a non-null end equal to or before start is
            // rejected.
            if (end != null && !end.isAfter(start)) {
                throw new IllegalArgumentException("Invalid outage");
            }
            this.type = type;
            this.start = start;
            this.end = end;
            this.text = text == null ? "" : text;
            this.ongoing = ongoing;
        }

        /**
         * An ongoing event leaves end out of its key, so its end can change while the key stays
         * the same; a finished event's key also includes end.
         */
        String key() {
            return ongoing ? type + "|" + start : type + "|" + start
                    + "|" + end;
        }
    }

    /**
     * queues may be null when it was not requested or the lookup failed; graph is null through the
     * two-argument constructor.
     */
    static final class Reading {
        final List<Event> events;
        final List<String> queues;
        final JSONObject graph;

        Reading(List<Event> events, List<String> queues) {
            this(events, queues, null);
        }

        Reading(List<Event> events, List<String> queues,
                JSONObject graph) {
            this.events = events;
            this.queues = queues;
            this.graph = graph;
        }
    }

    /**
     * Returns null for a missing or unsupported operator, for a base that resolve rejects, and for
     * any kind without a branch here, including the Server kinds, which need an AccountController.
     */
    static SiteLookup of(ScheduleRepository.Operator operator, String api) {
        if (operator == null || !operator.siteSupported) {
            return null;
        }
        String base = resolve(operator, api);
        if (base == null) {
            return null;
        }
        if (Soe.KIND.equals(operator.siteKind)) {
            return new Soe(base);
        }
        if (DtekLookup.KIND.equals(operator.siteKind)) {
            return DtekLookup.session(base);
        }
        if (PoeLookup.KIND.equals(operator.siteKind)) {
            return PoeLookup.session(base);
        }
        if (ToeLookup.KIND.equals(operator.siteKind)) {
            return ToeLookup.session(base)
                    .reading(operator.addressSchedule());
        }
        return null;
    }

    /**
     * True when a direct lookup can be built or a server kind is offered; note that this builds a
     * lookup object only to test it.
     */
    static boolean supports(ScheduleRepository.Operator operator, String api) {
        return of(operator, api) != null || Server.offered(operator);
    }

    /**
     * Since && binds tighter than ||, each kind is paired with its own allowed base before the
     * ternary; the base is returned only on an exact match (any entry of DtekLookup.PRODUCTION for
     * that kind), otherwise null.
     */
    private static String resolve(ScheduleRepository.Operator operator,
            String api) {
        String base = operator.siteBase;
        return Soe.KIND.equals(operator.siteKind)
                && base.equals(Soe.PRODUCTION)
                || DtekLookup.KIND.equals(operator.siteKind)
                && DtekLookup.PRODUCTION.contains(base)
                || PoeLookup.KIND.equals(operator.siteKind)
                && base.equals(PoeLookup.PRODUCTION)
                || ToeLookup.KIND.equals(operator.siteKind)
                && base.equals(ToeLookup.PRODUCTION) ? base : null;
    }

    /**
     * Sent as the User-Agent header on direct site requests.
     */
    static String agent() {
        return "BelvoZo/" + BuildConfig.VERSION_NAME + " (Android)";
    }

    /**
     * The steps form a chain: streets takes a city from cities, houses takes both, and queues
     * takes all three Items.
     */
    abstract List<Item> cities(String query) throws IOException;

    abstract List<Item> streets(Item city, String query) throws IOException;

    abstract List<Item> houses(Item city, Item street, String query)
            throws IOException;

    abstract List<String> queues(Item city, Item street, Item house)
            throws IOException;

    /**
     * With queues true the implementation also fetches the queue row; the tracking record supplies
     * the stored site ids.
     */
    abstract Reading read(PrototypeStore.Tracking tracking,
            boolean queues, Instant now) throws IOException;

    /**
     * The base returns false.
     */
    boolean readsSchedule() {
        return false;
    }

    /**
     * By default there is no account search; Server overrides this for its POE kind only.
     */
    PoeLookup.AccountAnswer account(String query, Instant now)
            throws IOException {
        throw new IOException("No account search");
    }

    /**
     * Each non-null slot has its spaces removed and must be a comma list of 1 to 12 numbers, each
     * one or two digits with an optional one- or two-digit fraction, so " 3.1, 4.2" becomes
     * "3.1,4.2". A blank slot becomes null, and a single bad slot fails the whole row.
     */
    static List<String> queues(JSONArray row) throws IOException {
        JSONArray values = row == null ? null : row.optJSONArray(GPV);
        if (values == null || values.length() != TYPES) {
            throw new IOException("Unexpected queue row");
        }
        List<String> queues = new ArrayList<>();
        for (int i = 0; i < TYPES; i++) {
            if (values.isNull(i)) {
                queues.add(null);
                continue;
            }
            String value = values.optString(i, "").replace(" ", "");
            if (value.isEmpty()) {
                queues.add(null);
            } else if (value.matches("\\d{1,2}(\\.\\d{1,2})?(,\\d{1,2}"
                    + "(\\.\\d{1,2})?){0,11}")) {
                queues.add(value);
            } else {
                throw new IOException("Unexpected queue value");
            }
        }
        return queues;
    }

    /**
     * Keeps only the 1.1 to 6.2 queues from slot GPV, in first-seen order: "3.1,12,3.1,4.2" gives
     * ["3.1", "4.2"]; a null or wrong-sized row gives an empty list.
     */
    static List<String> gpv(List<String> row) {
        List<String> queues = new ArrayList<>();
        String gpv = row == null || row.size() != TYPES
                ? null : row.get(GPV);
        if (gpv != null) {
            for (String queue : gpv.split(",")) {
                if (queue.matches("[1-6]\\.[12]") && !queues.contains(queue)) {
                    queues.add(queue);
                }
            }
        }
        return queues;
    }

    /**
     * Each row needs at least six entries: index 3 holds start, index 4 holds end (null or empty
     * means open) and index 5 holds a type from 0 to 99. More than 200 rows fails the whole list,
     * and the result is sorted by start, with equal starts keeping their input order because
     * List.sort is stable.
     */
    static List<Event> events(JSONArray source) throws IOException {
        List<Event> events = new ArrayList<>();
        if (source.length() > 200) {
            throw new IOException("Too many outages");
        }
        for (int i = 0; i < source.length(); i++) {
            JSONArray item = source.optJSONArray(i);
            if (item == null || item.length() < 6) {
                throw new IOException("Unexpected outage row");
            }
            Instant start = time(item.optString(3, ""));
            if (start == null) {
                throw new IOException("Unexpected outage start");
            }
            String text = item.isNull(4) ? "" : item.optString(4, "");
            Instant end = text.isEmpty() ? null : time(text);
            // Checking here reports a bad end as IOException before the Event constructor could
            // throw IllegalArgumentException.
            if (!text.isEmpty() && (end == null || !end.isAfter(start))) {
                throw new IOException("Unexpected outage end");
            }
            int type = item.optInt(5, -1);
            if (type < 0 || type > 99) {
                throw new IOException("Unexpected outage type");
            }
            events.add(new Event(type, start, end));
        }
        events.sort(Comparator.comparing(event -> event.start));
        return events;
    }

    /**
     * Tries a timestamp with an offset first; a local date-time without an offset is taken in
     * Schedule.ZONE. Returns null when neither form parses.
     */
    static Instant time(String value) {
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeException ignored) {
            try {
                return LocalDateTime.parse(value).atZone(Schedule.ZONE)
                        .toInstant();
            } catch (DateTimeException ignored2) {
                return null;
            }
        }
    }

    /**
     * Any status other than 200 throws AccountApi.Failure; because Soe turns redirects off, a 3xx
     * ends here too. A declared length over the limit fails before reading, and an unknown length
     * (-1) passes to the streaming check.
     */
    static String body(HttpURLConnection connection, int limit)
            throws IOException {
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AccountApi.Failure(status);
        }
        if (connection.getContentLengthLong() > limit) {
            throw new IOException("Oversized response");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                // The check stops bodies with no declared length or a wrong one: after 1,040,384
                // bytes a full 8,192-byte read reaches exactly 1,048,576 and is allowed, but one
                // more byte throws.
                if (output.size() + count > limit) {
                    throw new IOException("Oversized response");
                }
                output.write(buffer, 0, count);
            }
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Calls the site directly: every request is a GET of base plus a method name, and the answer
     * must have the shape {"data": {"list": [...]}}.
     */
    static final class Soe extends SiteLookup {
        static final String KIND = "soe-vidkluchenya-v1";
        static final String PRODUCTION =
                "https://www.soe.com.ua/api/vidkluchenya/";

        private final String base;

        Soe(String base) {
            this.base = base;
        }

        @Override
        List<Item> cities(String query) throws IOException {
            return items(list(get("readCity", "input", query)));
        }

        @Override
        List<Item> streets(Item city, String query) throws IOException {
            return items(list(get("readStreet", "input", query,
                    "cityId", String.valueOf(city.id))));
        }

        @Override
        List<Item> houses(Item city, Item street, String query)
                throws IOException {
            // Only the street id is sent, so the city argument is not used at this step.
            return items(list(get("readHouse", "input", query,
                    "streetid", String.valueOf(street.id))));
        }

        @Override
        List<String> queues(Item city, Item street, Item house)
                throws IOException {
            return queues(street.id, house.id);
        }

        /**
         * The answer must hold exactly one row, and that row's index GPV must carry the TYPES
         * queue values.
         */
        private List<String> queues(long street, long house)
                throws IOException {
            JSONArray data = list(get("readHouseAndQnum",
                    "streetid", String.valueOf(street),
                    "houseid", String.valueOf(house)));
            if (data.length() != 1) {
                throw new IOException("Unexpected house answer");
            }
            return SiteLookup.queues(data.optJSONArray(0));
        }

        @Override
        Reading read(PrototypeStore.Tracking tracking,
                boolean receiveQueues, Instant now) throws IOException {
            // null here tells the caller the queues are unknown, whether they were not asked for
            // or the lookup failed.
            List<String> queues = null;
            if (receiveQueues) {
                try {
                    queues = queues(tracking.siteStreetId,
                            tracking.siteHouseId);
                } catch (IOException ignored) {
                    // A failed queue lookup must not hide the outage list.
                }
            }
            // Outages are fetched by house id only; a failure here propagates, unlike the queue
            // lookup.
            return new Reading(events(list(get("readAccidentsAndPlaned_byHouse",
                    "houseid", String.valueOf(tracking.siteHouseId)))),
                    queues);
        }

        /**
         * Rows are [id, name]; only the first 200 are read, and the rest are dropped silently. The
         * id must be positive and the whitespace-collapsed name 1 to 160 chars, and one bad row
         * fails the list.
         */
        private static List<Item> items(JSONArray source) throws IOException {
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < Math.min(source.length(), 200); i++) {
                JSONArray row = source.optJSONArray(i);
                long id = row == null ? 0 : row.optLong(0, 0);
                String name = row == null ? "" : row.optString(1, "")
                        .trim().replaceAll("\\s+", " ");
                if (id <= 0 || name.isEmpty() || name.length() > 160) {
                    throw new IOException("Unexpected list item");
                }
                items.add(new Item(id, name));
            }
            return items;
        }

        /**
         * A missing "data" object or "list" array is reported as one generic IOException.
         */
        private static JSONArray list(JSONObject json) throws IOException {
            JSONObject data = json.optJSONObject("data");
            JSONArray list = data == null ? null : data.optJSONArray("list");
            if (list == null) {
                throw new IOException("Unexpected answer");
            }
            return list;
        }

        /**
         * query holds name/value pairs; the i + 1 bound skips a trailing unpaired element.
         * Timeouts are 10 s to connect and 15 s to read, parse errors become IOException, and
         * disconnect always runs in finally.
         */
        private JSONObject get(String method, String... query)
                throws IOException {
            Uri.Builder uri = Uri.parse(base + method).buildUpon();
            for (int i = 0; i + 1 < query.length; i += 2) {
                uri.appendQueryParameter(query[i], query[i + 1]);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    uri.build().toString()).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", agent());
                try {
                    return new JSONObject(body(connection, LIMIT));
                } catch (JSONException e) {
                    throw new IOException("Unexpected answer");
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs the same steps through AccountController with this operator's id. KIND sends only
     * numeric ids, while the other kinds also send names through place.
     */
    static final class Server extends SiteLookup {
        static final String KIND = "soe-server-v1";
        static final String POE = "poe-server-v1";
        static final String DTEK = "dtek-server-v1";
        static final Set<String> KINDS = Collections.unmodifiableSet(new HashSet<>(
                Arrays.asList(KIND, POE, DTEK)));

        static boolean offered(ScheduleRepository.Operator operator) {
            return operator != null && operator.siteSupported
                    && KINDS.contains(operator.siteKind);
        }

        private final AccountController account;
        private final String operator;
        private final String kind;

        /**
         * operator must be non-null; only its id and siteKind are kept.
         */
        Server(AccountController account,
                ScheduleRepository.Operator operator) {
            this.account = account;
            this.operator = operator.id;
            this.kind = operator.siteKind;
        }

        @Override
        List<Item> cities(String query) throws IOException {
            return items(lookup("city", query, null, null));
        }

        @Override
        List<Item> streets(Item city, String query) throws IOException {
            return items(lookup("street", query, city, null));
        }

        @Override
        List<Item> houses(Item city, Item street, String query)
                throws IOException {
            return items(lookup("house", query, city, street));
        }

        @Override
        List<String> queues(Item city, Item street, Item house)
                throws IOException {
            // For KIND the street and house ids are sent; other kinds send city and street through
            // place, plus the house name.
            Uri.Builder path = Uri.parse("/v1/sites/house").buildUpon()
                    .appendQueryParameter("operator_id", operator);
            if (KIND.equals(kind)) {
                path.appendQueryParameter("street_id",
                                String.valueOf(street.id))
                        .appendQueryParameter("house_id",
                                String.valueOf(house.id));
            } else {
                place(path, city, street);
                path.appendQueryParameter("house", house.name);
            }
            JSONObject response = ask(path.build().toString());
            if ("several_connections".equals(
                    response.optString("refused", ""))) {
                // Many.of returns empty queues for a malformed list, so that case falls through to
                // a generic Refused rather than a partial Many.
                Many many = Many.of(response.optJSONArray("listed"));
                if (!many.queues.isEmpty()) {
                    throw many;
                }
                throw new Refused(R.string.site_poe_many);
            }
            JSONArray details = response.optJSONArray("queues");
            if (details == null) {
                throw new IOException("Unexpected answer");
            }
            // Three NULL placeholders put details at index GPV, so the shared row parser applies
            // the same checks as for Soe.
            return SiteLookup.queues(new JSONArray()
                    .put(JSONObject.NULL).put(JSONObject.NULL)
                    .put(JSONObject.NULL).put(details));
        }

        @Override
        Reading read(PrototypeStore.Tracking tracking,
                boolean receiveQueues, Instant now) throws IOException {
            // The server kinds always fail here, so a caller must not read schedules through a
            // Server.
            throw new IOException("Read by the server");
        }

        @Override
        PoeLookup.AccountAnswer account(String query, Instant now)
                throws IOException {
            // Checked before any network call: "12345" passes, while "123" or "12a45" fails.
            if (!POE.equals(kind) || !query.matches("[0-9]{4,10}")) {
                throw new IOException("No account search");
            }
            JSONObject response;
            try {
                response = account.sitePost("/v1/sites/account", new JSONObject()
                        .put("operator_id", operator)
                        .put("account", query));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Server lookup failed", e);
            }
            if ("account_not_found".equals(response.optString("refused", ""))) {
                throw new Refused(R.string.site_poe_account_none);
            }
            String address = response.optString("address", "").trim();
            JSONArray row = response.optJSONArray("queues");
            // The address is trimmed and must be 1 to 200 chars with a queue array present; the
            // resulting Reading has no events.
            if (address.isEmpty() || address.length() > 200 || row == null) {
                throw new IOException("Unexpected answer");
            }
            return new PoeLookup.AccountAnswer(address,
                    new Reading(Collections.emptyList(),
                    SiteLookup.queues(new JSONArray()
                            .put(JSONObject.NULL).put(JSONObject.NULL)
                            .put(JSONObject.NULL).put(row))));
        }

        /**
         * Ids are sent only when positive, and names always; a null Item is skipped. A city with
         * id 0 named "X" sends only city=X.
         */
        private void place(Uri.Builder path, Item city,
                Item street) {
            if (city != null) {
                if (city.id > 0) {
                    path.appendQueryParameter("city_id", String.valueOf(city.id));
                }
                path.appendQueryParameter("city", city.name);
            }
            if (street != null) {
                if (street.id > 0) {
                    path.appendQueryParameter("street_id", String.valueOf(street.id));
                }
                path.appendQueryParameter("street", street.name);
            }
        }

        private JSONArray lookup(String unit, String query,
                Item city, Item street) throws IOException {
            Uri.Builder path = Uri.parse("/v1/sites/lookup").buildUpon()
                    .appendQueryParameter("operator_id", operator)
                    .appendQueryParameter("level", unit)
                    .appendQueryParameter("q", query);
            // For KIND, city_id is sent only at the street step; at the house step only street_id
            // narrows the search.
            if (KIND.equals(kind)) {
                if (city != null && street == null) {
                    path.appendQueryParameter("city_id",
                            String.valueOf(city.id));
                }
                if (street != null) {
                    path.appendQueryParameter("street_id",
                            String.valueOf(street.id));
                }
            } else {
                place(path, city, street);
            }
            JSONArray items = ask(path.build().toString()).optJSONArray("items");
            if (items == null) {
                throw new IOException("Unexpected answer");
            }
            return items;
        }

        /**
         * IOException is rethrown as is; any other failure is wrapped with its cause kept.
         */
        private JSONObject ask(String path) throws IOException {
            try {
                return account.siteRequest(path);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Server lookup failed", e);
            }
        }

        /**
         * Rows are objects {id, name}, and only the first 200 are read. An id of 0 is accepted
         * except for KIND, which needs real ids for later requests; a negative id, an empty name
         * or a name over 160 chars fails the list.
         */
        private List<Item> items(JSONArray source) throws IOException {
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < Math.min(source.length(), 200); i++) {
                JSONObject row = source.optJSONObject(i);
                long id = row == null ? 0 : row.optLong("id", 0);
                String name = row == null ? "" : row.optString("name", "")
                        .trim().replaceAll("\\s+", " ");
                if (id < 0 || (id == 0 && KIND.equals(kind))
                        || name.isEmpty() || name.length() > 160) {
                    throw new IOException("Unexpected list item");
                }
                items.add(new Item(id, name));
            }
            return items;
        }
    }
}
