/*
 * Looks up settlements, streets and houses on a regional outage site and turns its JSON answers
 * into outage readings with queue numbers. session() hands out one shared instance per base URL.
 * On that instance, cities() sends one POST per branch on a small thread pool and records which
 * branch each city came from, and streets() and houses() use that record to build later queries.
 * Every request goes through post() and form(), which send form-encoded fields and parse the reply
 * as JSON. answer() and accountAnswer() check the reply's shape strictly, fill a seven-slot queue
 * list and build at most one current outage event, throwing on anything they do not expect.
 */
package ua.belvozo.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Caches belong to one instance and are guarded by its lock. cities(), streets() and houses() are
 * synchronized, while queues(), read() and account() are not.
 */
final class PoeLookup extends SiteLookup {
    static final String PRODUCTION = "https://www.poe.pl.ua/customs/";
    static final String KIND = "poe-disconn-v1";
    private static final String CURRENT = "зареєстрована перерва в електропостачанні";
    private static final String NONE = "не зареєстровано перерв в електропостачанні";
    private static final String MANY = "Увага! За вказаною адресою зареєстровано декілька підключень";
    /**
     * Each row is {id sent as filial_id, label appended to city names}. loadCities() reads its
     * futures by the same index, so row order ties each answer to its label.
     */
    static final String[][] BRANCHES = {
        {"102", "Великокохнівська дільниця"}, {"103", "Гадяцька дільниця"},
        {"104", "Глобинська дільниця"}, {"112", "Горішньоплавнівська дільниця"},
        {"105", "Гребінківська дільниця"}, {"106", "Диканська дільниця"},
        {"108", "Зінківська дільниця"}, {"109", "Карлівська дільниця"},
        {"110", "Кобеляцька дільниця"}, {"111", "Козельщинська дільниця"},
        {"113", "Котелевська дільниця"}, {"114", "Красногорівська дільниця"},
        {"115", "Кременцуцька об’єднана філія"}, {"116", "Лохвицька дільниця"},
        {"117", "Лубенська об’єднана філія"}, {"118", "Машівська дільниця"},
        {"119", "Миргородська об’єднана філія"}, {"120", "Новосанжарська дільниця"},
        {"121", "Оржицька дільниця"}, {"122", "Пирятинська дільниця"},
        {"131", "Полтавська дільниця районних електромереж"}, {"123", "Полтавська об’єднана філія"},
        {"124", "Решетилівська дільниця"}, {"125", "Семенівська дільниця"},
        {"126", "Хорольська дільниця"}, {"127", "Чорнухинська дільниця"},
        {"128", "Чутівська дільниця"}, {"129", "Шишацька дільниця"}
    };
    /**
     * The city list is reused for 12 hours and each city's street list for 10 minutes. House lists
     * are never cached.
     */
    private static final Duration CITIES_AGE = Duration.ofHours(12);
    private static final Duration STREETS_AGE = Duration.ofMinutes(10);
    /**
     * Group 1 lazily takes the text after the leading word, up to the first dd.MM.yyyy date
     * followed by the year marker. current() uses it as the outage cause.
     */
    private static final Pattern CAUSE = Pattern.compile("внаслідок (.+?)\\s+\\d{2}\\.\\d{2}\\.\\d{4} р\\.");
    /**
     * Groups 1 to 3 give the expected end as day, hour and minute. current() joins them in
     * Schedule.ZONE.
     */
    private static final Pattern EXPECTED = Pattern.compile(
        "Очікуваний час закінчення перерви в електропостачанні:\\s*"
            + "(\\d{2}\\.\\d{2}\\.\\d{4}) р\\. о (\\d{1,2})\\s+годин\\S*\\s+(\\d{1,2})\\s+хвилин");
    // The lookbehind keeps "СГАВ" (Cyrillic or Latin first letter) from matching as "ГАВ".
    private static final Pattern GAV =
        Pattern.compile("(?<![СC])ГАВ \\(черга (\\d{1,2})\\)");
    private static final Pattern SGAV = Pattern.compile("СГАВ \\(черга (\\d{1,2})\\)");
    /**
     * Each queue pattern captures the digits in parentheses. number() takes only the first match.
     */
    private static final Pattern ACHR = Pattern.compile("АЧР \\(черга (\\d{1,2})\\)");
    private static final Pattern SAVN = Pattern.compile("САВН \\(черга (\\d{1,2})\\)");
    /**
     * Group 1 is the main queue (1-6) and group 2 the subqueue (1-2). They are joined as "q.s" in
     * slot 3.
     */
    private static final Pattern GPV_TEXT = Pattern.compile("ГПВ \\(черга ([1-6])-([12])\\)");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);
    /**
     * Keyed by base URL and touched only inside the static synchronized session().
     */
    private static final Map<String, PoeLookup> SESSIONS = new HashMap<>();
    private final String base;
    /**
     * Stays empty until the first successful load. A null citiesAt means the list has never been
     * loaded.
     */
    private List<Item> cities = Collections.emptyList();
    private Instant citiesAt;
    /**
     * Maps a city id to the filial_id of the branch whose list it came from. It is rebuilt on
     * every city reload.
     */
    private final Map<Long, String> branches = new HashMap<>();
    private final Map<Long, List<Item>> streets = new HashMap<>();
    private final Map<Long, Instant> streetsAt = new HashMap<>();

    static synchronized PoeLookup session(String base) {
        PoeLookup value = SESSIONS.get(base);
        if (value == null) {
            value = new PoeLookup(base);
            SESSIONS.put(base, value);
        }
        return value;
    }

    private PoeLookup(String base) {
        this.base = base;
    }

    @Override
    synchronized List<Item> cities(String value) throws IOException {
        // A list exactly CITIES_AGE old is still reused, because compareTo must be strictly
        // greater to trigger a reload.
        Instant fetchedAt = citiesAt;
        if (fetchedAt == null
            || Duration.between(fetchedAt, Instant.now()).compareTo(CITIES_AGE) > 0) {
            loadCities();
        }
        return filter(cities, value, false);
    }

    /**
     * Every branch request is submitted before any is awaited, and the pool of four bounds
     * concurrency. The answers are then awaited in order, each for up to 60 seconds, so the total
     * wait can exceed one minute. Any failure throws before a field is assigned, which leaves the
     * previous cache as it was.
     */
    private void loadCities() throws IOException {
        ExecutorService service = Executors.newFixedThreadPool(4);
        try {
            List<Future<JSONArray>> futures = new ArrayList<>();
            for (String[] branch : BRANCHES) {
                futures.add(service.submit(() -> post(
                    "search-disconnection-cabinet.php",
                    query("operation_type", "city", "filial_id", branch[0], "city_id", "", "street_id", ""))));
            }
            List<Item> result = new ArrayList<>();
            Map<Long, String> listedBranches = new HashMap<>();
            for (int branch = 0; branch < BRANCHES.length; branch++) {
                JSONArray rows;
                try {
                    rows = futures.get(branch).get(60, TimeUnit.SECONDS);
                } catch (ExecutionException error) {
                    // An IOException from a worker is rethrown unchanged. Any other worker failure
                    // becomes a generic error.
                    throw error.getCause() instanceof IOException
                        ? (IOException) error.getCause() : new IOException("Unexpected answer");
                } catch (InterruptedException | TimeoutException error) {
                    // An interrupt is kept on the thread, so the caller can still see it.
                    if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                    throw new IOException("Settlements unavailable");
                }
                for (Item city : items(rows)) {
                    // A city named "X" from the second row becomes "X (Гадяцька дільниця)". If one
                    // id appears under two branches, both items are kept, but the branch map keeps
                    // the later branch.
                    result.add(new Item(city.id, city.name + " (" + BRANCHES[branch][1] + ")"));
                    listedBranches.put(city.id, BRANCHES[branch][0]);
                }
            }
            // An empty total is rejected, so an empty list is never cached and the next call
            // retries.
            if (result.isEmpty()) {
                throw new IOException("No settlements");
            }
            // The timestamp is set last, after the list and branch map have been replaced
            // together.
            cities = result;
            branches.clear();
            branches.putAll(listedBranches);
            citiesAt = Instant.now();
        } finally {
            // shutdownNow() also interrupts requests still running after an early throw.
            service.shutdownNow();
        }
    }

    @Override
    synchronized List<Item> streets(Item city, String value) throws IOException {
        // If the fetch or items() throws, the old entry and its timestamp stay untouched, and the
        // next call tries again.
        Instant fetchedAt = streetsAt.get(city.id);
        if (fetchedAt == null || Duration.between(fetchedAt, Instant.now()).compareTo(STREETS_AGE) > 0) {
            streets.put(city.id, items(post("search-disconnection-cabinet.php",
                query("operation_type", "street", "filial_id", branch(city),
                    "city_id", String.valueOf(city.id), "street_id", ""))));
            streetsAt.put(city.id, Instant.now());
        }
        return filter(streets.get(city.id), value, false);
    }

    @Override
    synchronized List<Item> houses(Item city, Item street, String value) throws IOException {
        JSONArray rows = post("search-disconnection-cabinet.php",
            query("operation_type", "building", "filial_id", branch(city),
                "city_id", String.valueOf(city.id), "street_id", String.valueOf(street.id)));
        List<Item> houses = new ArrayList<>();
        for (Item house : items(rows)) {
            houses.add(new Item(0, house.name));
        }
        return filter(houses, value, true);
    }

    /**
     * The lookup order is the branch map from the last city load, then a match of a row label
     * against city.detail(), then an empty filial_id.
     */
    private String branch(Item city) {
        String known = branches.get(city.id);
        if (known != null) {
            return known;
        }
        for (String[] branch : BRANCHES) {
            if (branch[1].equals(city.detail())) {
                return branch[0];
            }
        }
        return "";
    }

    @Override
    List<String> queues(Item city, Item street, Item house) throws IOException {
        // Only the queue list from the address lookup is returned. Any outage event in the same
        // reading is discarded.
        return answer(result(city.id, street.id, house.name), Instant.now()).queues;
    }

    @Override
    Reading read(PrototypeStore.Tracking tracking, boolean queuesDue, Instant now) throws IOException {
        // Account tracking needs a stored account. Address tracking reuses the stored city id,
        // street id and house name.
        if (tracking.siteByAccount) {
            if (tracking.siteAccount.isEmpty()) {
                throw new IOException("No account");
            }
            return account(tracking.siteAccount, now).reading;
        }
        return answer(result(tracking.siteCityId, tracking.siteStreetId, tracking.siteHouse), now);
    }

    @Override
    AccountAnswer account(String account, Instant now) throws IOException {
        // Only 4 to 10 ASCII digits pass. That is why the account can be concatenated into the
        // form body without URL encoding.
        if (!account.matches("[0-9]{4,10}")) {
            throw new IOException("Unexpected account");
        }
        return accountAnswer(form("readings-abon-disconnection.php",
            "personalaccount=" + account), now);
    }

    /**
     * An array means the account was not matched. An empty array means the service is unavailable.
     * An array whose elements are all objects with a message becomes Refused, and any other
     * element is unexpected. Otherwise an object is required.
     */
    static AccountAnswer accountAnswer(Object body, Instant fetchedAt) throws IOException {
        if (body instanceof JSONArray) {
            JSONArray rows = (JSONArray) body;
            if (rows.length() == 0) {
                throw new IOException("Service unavailable");
            }
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null || !row.has("message")) {
                    throw new IOException("Unexpected account answer");
                }
            }
            throw new Refused(R.string.site_poe_account_none);
        }
        if (!(body instanceof JSONObject)) {
            throw new IOException("Unexpected account answer");
        }
        JSONObject object = (JSONObject) body;
        String address = text(object.optString("fullAddress", ""));
        // After tags are stripped, the address must have 1 to 200 characters.
        if (address.isEmpty() || address.length() > 200) {
            throw new IOException("Unexpected account address");
        }
        String gav = text(object.optString("gav_message", ""));
        // Slots: 0 ГАВ, 1 АЧР, 2 СГАВ, 3 ГПВ as "q.s", 4 САВН. Slots 5 and 6 always stay null
        // here.
        List<String> queues = new ArrayList<>(Collections.nCopies(TYPES, null));
        queues.set(0, number(GAV, gav));
        queues.set(1, number(ACHR, gav));
        queues.set(2, number(SGAV, gav));
        queues.set(4, number(SAVN, gav));
        Matcher subqueue = GPV_TEXT.matcher(gav);
        if (subqueue.find()) {
            queues.set(GPV, subqueue.group(1) + "." + subqueue.group(2));
        }
        String accident = text(object.optString("accident_message", ""));
        List<Event> events = new ArrayList<>();
        // An empty message, or one equal to NONE after dropping a single trailing period, yields
        // no event. Anything else must start with CURRENT and come with accident_str.
        if (!accident.isEmpty() && !accident.replaceAll("\\.$", "").equals(NONE)) {
            if (!accident.startsWith(CURRENT) || !object.has("accident_str")) {
                throw new IOException("Unexpected outage message");
            }
            events.add(current(object, accident));
        }
        // A JSON null counts as empty. Any non-empty planned text is rejected, so readings built
        // here never carry planned events.
        String planned = object.isNull("planned_message")
            ? "" : text(object.optString("planned_message", ""));
        if (!planned.isEmpty()) {
            throw new IOException("Unexpected planned message");
        }
        return new AccountAnswer(address, new Reading(events, queues));
    }

    private JSONArray result(long city, long street, String house) throws IOException {
        return post("disconnectinforesult-cabinet.php",
            query("cityid", String.valueOf(city), "streerid", String.valueOf(street), "house", house));
    }

    /**
     * The loop stops at index + 1 < length, so an odd last key is ignored. Eight arguments give
     * four entries.
     */
    private static JSONObject query(String... pairs) throws IOException {
        try {
            JSONObject object = new JSONObject();
            for (int index = 0; index + 1 < pairs.length; index += 2) {
                object.put(pairs[index], pairs[index + 1]);
            }
            return object;
        } catch (JSONException error) {
            throw new IOException("Unexpected query");
        }
    }

    static Reading answer(JSONArray body, Instant fetchedAt) throws IOException {
        if (body == null || body.length() == 0) {
            throw new IOException("House not listed");
        }
        // Exactly one object is accepted. An empty or null body is reported separately as an
        // unlisted house.
        if (body.length() != 1) {
            throw new IOException("Unexpected house answer");
        }
        JSONObject object = body.optJSONObject(0);
        if (object == null) {
            throw new IOException("Unexpected house answer");
        }
        String accident = text(object.optString("fn_accident_message", ""));
        // The notice about several connections at one address is refused before anything else is
        // parsed.
        if (accident.startsWith(MANY)) {
            throw new Refused(R.string.site_poe_many);
        }
        String gav = text(object.optString("gav_message", ""));
        List<String> queues = new ArrayList<>(Collections.nCopies(TYPES, null));
        queues.set(0, number(GAV, gav));
        queues.set(1, number(ACHR, gav));
        queues.set(2, number(SGAV, gav));
        queues.set(4, number(SAVN, gav));
        String gpv1 = object.optString("gp_qnum_1", "").trim();
        String gpv2 = object.optString("gp_qnum_2", "").trim();
        // If either field is present, both must be valid. "3" and "2" give "3.2", while "3" with
        // an empty second field throws.
        if (!gpv1.isEmpty() || !gpv2.isEmpty()) {
            if (!gpv1.matches("[1-6]") || !gpv2.matches("[12]")) {
                throw new IOException("Unexpected subqueue");
            }
            queues.set(GPV, gpv1 + "." + gpv2);
        }
        Matcher subqueue = GPV_TEXT.matcher(gav);
        // A ГПВ mention in the text must agree with the numeric fields. If the fields are empty,
        // slot 3 is null and any text match throws.
        if (subqueue.find() && !(subqueue.group(1) + "." + subqueue.group(2)).equals(queues.get(GPV))) {
            throw new IOException("Unexpected subqueue");
        }
        List<Event> events = new ArrayList<>();
        if (accident.startsWith(CURRENT)) {
            events.add(current(object, accident));
        } else if (!accident.replaceAll("\\.$", "").equals(NONE)) {
            throw new IOException("Unexpected outage message");
        }
        String planned = object.isNull("planned_message")
            ? "" : text(object.optString("planned_message", ""));
        if (!planned.isEmpty()) {
            throw new IOException("Unexpected planned message");
        }
        return new Reading(events, queues);
    }

    /**
     * The start comes from accident_str as dd.MM.yyyy HH:mm in Schedule.ZONE. The end is optional
     * and comes from EXPECTED. A text hour of 14 and minute 30 give atTime(14, 30), while an hour
     * of 24 throws and becomes an outage-end error.
     */
    private static Event current(JSONObject object, String accident) throws IOException {
        Instant from;
        try {
            from = LocalDateTime.parse(object.optString("accident_str", ""), STAMP)
                .atZone(Schedule.ZONE).toInstant();
        } catch (DateTimeException error) {
            throw new IOException("Unexpected outage start");
        }
        Instant to = null;
        Matcher expected = EXPECTED.matcher(accident);
        if (expected.find()) {
            try {
                to = LocalDate.parse(expected.group(1), DAY)
                    .atTime(Integer.parseInt(expected.group(2)), Integer.parseInt(expected.group(3)))
                    .atZone(Schedule.ZONE).toInstant();
            } catch (DateTimeException error) {
                throw new IOException("Unexpected outage end");
            }
        }
        Matcher cause = CAUSE.matcher(accident);
        // The cause is required even for type 4, where the description stays empty.
        if (!cause.find()) {
            throw new IOException("Unexpected outage cause");
        }
        // Only message_type 4 is kept. Any other value, including a missing one (-1), becomes 99
        // with a description built from the cause.
        int type = object.optInt("message_type", -1) == 4 ? 4 : 99;
        String description = type == 4 ? "" : "Перерва внаслідок " + cause.group(1).trim();
        try {
            // An IllegalArgumentException from the Event constructor is reported as the same
            // outage-end error.
            return new Event(type, from, to, description, true);
        } catch (IllegalArgumentException error) {
            throw new IOException("Unexpected outage end");
        }
    }

    private static String number(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        // A queue of "0" counts as no queue and gives null, just like no match.
        return matcher.find() && !matcher.group(1).equals("0") ? matcher.group(1) : null;
    }

    static String text(String value) {
        if (value == null) {
            return "";
        }
        // A tag with at most 200 characters inside becomes a space, and whitespace is then
        // collapsed, so "a<br>b" gives "a b". A longer tag stays in the text.
        return value.replaceAll("<[^>]{0,200}>", " ").replaceAll("\\s+", " ").trim();
    }

    private static List<Item> items(JSONArray rows) throws IOException {
        // More than 5000 rows are rejected before any row is read.
        if (rows.length() > 5000) {
            throw new IOException("Too many items");
        }
        List<Item> result = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject object = rows.optJSONObject(index);
            long id = object == null ? 0 : object.optLong("instance_id", 0);
            String name = object == null
                ? "" : object.optString("instance_name", "").trim().replaceAll("\\s+", " ");
            // One row without a positive instance_id, or without a name of 1 to 160 characters,
            // rejects the whole list.
            if (id <= 0 || name.isEmpty() || name.length() > 160) {
                throw new IOException("Unexpected list item");
            }
            // Names that are exactly "_" or end in " _" are skipped without error.
            if (!name.endsWith(" _") && !name.equals("_")) {
                result.add(new Item(id, name));
            }
        }
        return result;
    }

    private static List<Item> filter(List<Item> items, String query, boolean prefix) {
        String needle = DtekLookup.fold(query);
        List<Item> result = new ArrayList<>();
        for (Item item : items) {
            String label = DtekLookup.fold(item.label());
            if (prefix ? label.startsWith(needle) : label.contains(needle)) {
                result.add(item);
            }
        }
        if (prefix) {
            result.sort((left, right) -> DtekLookup.natural(left.name, right.name));
        } else {
            // Items where the needle starts a word come first; a space after each dot lets
            // "с.Лубни" count as a word start. Ties go to shorter labels, then to name order. For
            // needle "луб", "Лубни" ranks 0 and "Калуб" ranks 1.
            result.sort(Comparator
                .comparingInt((Item item) -> (" " + DtekLookup.fold(item.label())
                    .replace(".", ". ")).contains(" " + needle) ? 0 : 1)
                .thenComparingInt(item -> item.label().length())
                .thenComparing(item -> item.name));
        }
        // At most 200 items are kept. They are copied so the result is not a view over the sorted
        // list.
        return new ArrayList<>(result.subList(0, Math.min(result.size(), 200)));
    }

    private JSONArray post(String endpoint, JSONObject query) throws IOException {
        // The whole query object goes as JSON in one URL-encoded disconn field. Any reply that is
        // not an array is rejected.
        Object body = form(endpoint, "disconn="
            + URLEncoder.encode(query.toString(), "UTF-8"));
        if (!(body instanceof JSONArray)) {
            throw new IOException("Unexpected answer");
        }
        return (JSONArray) body;
    }

    private Object form(String endpoint, String fields) throws IOException {
        byte[] payload = fields.getBytes(StandardCharsets.UTF_8);
        // One new connection per call, and it is always disconnected in the finally block.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + endpoint).openConnection();
        try {
            // Redirects are not followed. The connect timeout is 10 seconds and the read timeout
            // 20 seconds per blocking read.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("User-Agent", agent());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8");
            // The length must be the UTF-8 byte count, not the character count, and it must be set
            // before getOutputStream().
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload);
            }
            // The body is read with a 1 MiB limit. nextValue() parses only the first JSON value,
            // and a parse failure becomes an IOException.
            return new JSONTokener(body(connection, LIMIT)).nextValue();
        } catch (JSONException error) {
            throw new IOException("Unexpected answer");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Pairs the address that was checked in accountAnswer() with the reading built from the same
     * reply.
     */
    static final class AccountAnswer {
        final String address;
        final Reading reading;

        AccountAnswer(String address, Reading reading) {
            this.address = address;
            this.reading = reading;
        }
    }
}
