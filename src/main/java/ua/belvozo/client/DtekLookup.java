/*
 * Looks up settlements, streets, houses and outage state on a regional shutdowns portal, one
 * session per host address. page() loads the shutdowns HTML and takes three things from it: the
 * CSRF token from a meta tag, and the street map and schedule block from inline script
 * assignments. The settlement and street searches run over that map. House data comes from a form
 * POST per street, which is parsed into House records and cached by city and street. Every request
 * carries the cookies gathered from earlier Set-Cookie headers, and every POST also sends the
 * token. All state is per instance and is guarded by the synchronized methods.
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Address and outage lookup on DTEK's regional shutdown portals. Each host
// gets one session holding its cookies, CSRF token, the settlement-to-street
// map from the shutdowns page and short-lived per-street house answers.
final class DtekLookup extends SiteLookup {
    /**
     * Each address ends in a slash, so request() forms the full address by appending "shutdowns"
     * or "ajax" to it.
     */
    static final Set<String> PRODUCTION = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "https://www.dtek-oem.com.ua/ua/",
        "https://www.dtek-dnem.com.ua/ua/"
    )));

    // Size limit for the shutdowns page
    private static final int PAGE_LIMIT = 4 * 1024 * 1024;
    /**
     * cities() reloads the page once its copy is more than six hours old; streets() loads it only
     * when none exists.
     */
    private static final Duration PAGE_AGE = Duration.ofHours(6);
    /**
     * House lookups reuse a street answer younger than this; read() passes zero instead.
     */
    private static final Duration ANSWER_AGE = Duration.ofSeconds(90);
    /**
     * Captures 8 to 200 non-quote characters of the meta tag's content; page() fails when no such
     * tag is found.
     */
    private static final Pattern TOKEN =
        Pattern.compile("<meta name=\"csrf-token\" content=\"([^\"]{8,200})\"");
    /**
     * Used with matches(), so a reason must be exactly "GPV" plus a code such as "2.1"; any extra
     * text fails the match.
     */
    private static final Pattern GROUP = Pattern.compile("GPV([1-6]\\.[12])");
    /**
     * The "GPV100" form, so "GPV1003.2" captures "3.2".
     */
    private static final Pattern CEK_GROUP = Pattern.compile("GPV100([1-6]\\.[12])");
    static final String KIND = "dtek-discon-v1";

    // One session per host
    private static final Map<String, DtekLookup> SESSIONS = new HashMap<>();

    // Accepted spellings of outage start and end times
    private static final DateTimeFormatter[] FORMATS = {
        DateTimeFormatter.ofPattern("HH:mm dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)
    };

    private final String base;
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private String token = "";
    /**
     * Replaced as a whole by page(); it is empty until the first successful load.
     */
    private Map<String, List<String>> streets = Collections.emptyMap();
    /**
     * Null until the first page load succeeds; page() sets it last, after every check has passed.
     */
    private Instant pageAt;
    private JSONObject pageFact;
    // (city \n street) -> house map, with the answer's age
    private final Map<String, Map<String, House>> answers = new HashMap<>();
    /**
     * Has the same keys as answers; street() and page() always update or clear the two maps
     * together.
     */
    private final Map<String, Instant> answeredAt = new HashMap<>();

    /**
     * Callers share cookies and token only when they pass exactly the same base string.
     */
    static synchronized DtekLookup session(String base) {
        return SESSIONS.computeIfAbsent(base, DtekLookup::new);
    }

    private DtekLookup(String base) {
        this.base = base;
    }

    @Override
    synchronized List<Item> cities(String q) throws IOException {
        // The stored copy is reused until it is more than six hours old. For example, a copy
        // loaded seven hours ago triggers page() before the search.
        if (pageAt == null || Duration.between(pageAt, Instant.now()).compareTo(PAGE_AGE) > 0)
            page();
        return matches(streets.keySet(), q);
    }

    @Override
    synchronized List<Item> streets(Item city, String q) throws IOException {
        // Loads the page only when none exists, so an older map is kept here. city.name must be an
        // exact key of that map.
        if (pageAt == null) page();
        List<String> list = streets.get(city.name);
        if (list == null) throw new IOException("Unknown settlement");
        return matches(list, q);
    }

    @Override
    synchronized List<Item> houses(Item city, Item street, String q) throws IOException {
        // Matches houses by prefix after folding, so an empty q matches every house. The results
        // are sorted naturally and capped at 200 items with id 0.
        String query = fold(q);
        List<String> matched = new ArrayList<>();
        for (String number : street(city.name, street.name, ANSWER_AGE).keySet()) {
            if (fold(number).startsWith(query)) matched.add(number);
        }
        matched.sort(DtekLookup::natural);
        List<Item> out = new ArrayList<>();
        for (String number : matched.subList(0, Math.min(matched.size(), 200)))
            out.add(new Item(0L, number));
        return out;
    }

    synchronized House house(Item city, Item street, Item house) throws IOException {
        // Keys are whitespace-normalized numbers, so house.name must be in that form to be found.
        House data = street(city.name, street.name, ANSWER_AGE).get(house.name);
        if (data == null) throw new IOException("House not listed");
        return data;
    }

    @Override
    synchronized List<String> queues(Item city, Item street, Item house) throws IOException {
        House data = street(city.name, street.name, ANSWER_AGE).get(house.name);
        if (data == null) throw new IOException("House not listed");
        return queues(data.groups);
    }

    // Readings always refetch the street answer
    @Override
    synchronized Reading read(PrototypeStore.Tracking watched, boolean due, Instant now)
            throws IOException {
        // With a zero age the cache check fails for any non-negative age, so a new POST is made
        // and its answer replaces the cached one.
        House house = street(watched.siteCity, watched.siteStreet, Duration.ZERO)
            .get(watched.siteHouse);
        if (house == null) throw new IOException("House not listed");
        List<Event> events = new ArrayList<>();
        if (house.event != null) events.add(house.event);
        return new Reading(events, queues(house.groups));
    }

    // Returns the current schedule, or null when its update stamp equals known.
    synchronized Fact schedule(String known) throws IOException {
        // The cheap update check is used when a stamp is known or the page is
        // at most a minute old; otherwise the whole page is reloaded
        if (pageAt != null && !token.isEmpty()
                && (!known.isEmpty() || Duration.between(pageAt, Instant.now()).getSeconds() <= 60)
            ) {
            // Sends the known stamp as the "update" field. A missing "fact" object in the reply is
            // taken as unchanged and gives null.
            JSONObject status = post("checkDisconUpdate", "update", known);
            JSONObject fact = status.optJSONObject("fact");
            return fact == null ? null : Fact.of(fact);
        }
        // Otherwise the page is reloaded and its stamp compared. For example, known "x" and a page
        // update of "x" give null.
        page();
        Fact fact = Fact.of(pageFact);
        return fact.update.equals(known) ? null : fact;
    }

    // Seven queue slots; the house's groups go into slot 3
    static List<String> queues(List<String> groups) {
        // For example, groups ["2.1","3.2"] give seven slots with slot 3 set to "2.1,3.2"; empty
        // groups leave all seven null.
        List<String> out = new ArrayList<>(Collections.nCopies(TYPES, null));
        if (!groups.isEmpty()) out.set(GPV, String.join(",", groups));
        return out;
    }

    private Map<String, House> street(String city, String street, Duration maxAge)
            throws IOException {
        // The newline separator keeps city "A" with street "B C" apart from city "A B" with street
        // "C".
        String key = city + "\n" + street;
        Instant made = answeredAt.get(key);
        // The answer is reused only while it is younger than maxAge.
        if (made != null && Duration.between(made, Instant.now()).compareTo(maxAge) < 0)
            return answers.get(key);
        // Sends the fields in indexed name/value form. An empty house_num asks for the whole
        // street in one answer.
        Map<String, House> fresh = houses(post("getHomeNum",
            "data[0][name]", "city", "data[0][value]", city,
            "data[1][name]", "street", "data[1][value]", street,
            "data[2][name]", "house_num", "data[2][value]", ""), Instant.now());
        // When more than 20 keys are cached, the whole cache is dropped before the new entry is
        // added, so it never holds more than 21.
        if (answers.size() > 20) {
            answers.clear();
            answeredAt.clear();
        }
        answers.put(key, fresh);
        answeredAt.put(key, Instant.now());
        return fresh;
    }

    // Parses the street answer into houses keyed by their normalized number.
    static Map<String, House> houses(JSONObject data, Instant now) throws IOException {
        Map<String, House> out = new LinkedHashMap<>();
        // A false or missing "result" gives an empty map, which callers report as "House not
        // listed".
        if (!data.optBoolean("result", false)) return out;
        Object answer = data.opt("data");
        // An empty array stands for no houses
        if (answer instanceof JSONArray && ((JSONArray) answer).length() == 0) return out;
        // Anything other than an empty array or an object of at most 3000 houses rejects the whole
        // answer.
        if (!(answer instanceof JSONObject) || ((JSONObject) answer).length() > 3000)
            throw new IOException("Unexpected houses");
        JSONObject hash = (JSONObject) answer;
        Iterator<String> iterator = hash.keys();
        while (iterator.hasNext()) {
            String number = iterator.next();
            JSONObject value = hash.optJSONObject(number);
            // Whitespace is trimmed and collapsed, so " 12  A " becomes "12 A". When two keys
            // normalize to the same number, the later one replaces the earlier.
            number = number.trim().replaceAll("\\s+", " ");
            if (value == null || number.isEmpty() || number.length() > 40)
                throw new IOException("Unexpected house");
            List<String> groups = new ArrayList<>();
            List<String> cekGroups = new ArrayList<>();
            Object cek = value.opt("cek");
            // The number 0 prints as "0", so it counts as not scheduled, just like false, "", null
            // or a missing field.
            boolean scheduled = cek != null && !value.isNull("cek")
                && !Boolean.FALSE.equals(cek) && !"".equals(String.valueOf(cek))
                && !"0".equals(String.valueOf(cek));
            JSONArray reasons = value.optJSONArray("sub_type_reason");
            for (int i = 0; reasons != null && i < reasons.length(); i++) {
                String reason = reasons.optString(i, "");
                Matcher queue = GROUP.matcher(reason);
                Matcher schedule = CEK_GROUP.matcher(reason);
                // Scheduled houses collect only the GPV100 codes and skip every other reason. For
                // other houses, any reason that is not an exact GPV code fails the whole answer.
                if (scheduled) {
                    // Duplicate codes are kept once, in first-seen order.
                    if (schedule.matches() && !cekGroups.contains(schedule.group(1)))
                        cekGroups.add(schedule.group(1));
                    continue;
                }
                if (!queue.matches()) throw new IOException("Unexpected group");
                if (!groups.contains(queue.group(1))) groups.add(queue.group(1));
            }
            // Both lists are wrapped as unmodifiable before they are stored in the House.
            out.put(number, new House(Collections.unmodifiableList(groups),
                event(value, now), scheduled,
                Collections.unmodifiableList(cekGroups)));
        }
        return out;
    }

    static Event event(JSONObject value, Instant now) throws IOException {
        // A JSON null or a missing field becomes the empty string for each of the four fields.
        String type = value.isNull("type") ? "" : value.optString("type", "").trim();
        String category = value.isNull("sub_type") ? "" : value.optString("sub_type", "").trim();
        String begin = value.isNull("start_date") ? "" : value.optString("start_date", "").trim();
        String end = value.isNull("end_date") ? "" : value.optString("end_date", "").trim();
        // With no type, sub_type or start there is no event, even when an end is present.
        if (type.isEmpty() && category.isEmpty() && begin.isEmpty()) return null;
        Instant start = time(begin);
        Instant finish = end.isEmpty() ? null : time(end);
        // The start must parse, an end must parse when one is given, and the category must be at
        // most 200 characters.
        if (start == null || !end.isEmpty() && finish == null
            || category.length() > 200)
            throw new IOException("Unexpected outage");
        // The end must be strictly after the start; an equal end is rejected.
        if (finish != null && !finish.isAfter(start)) throw new IOException("Unexpected outage end");
        // An end already passed is dropped
        if (finish != null && !finish.isAfter(now)) finish = null;
        // Type "1" maps to 1, type "2" maps to 2, and anything else maps to 0.
        return new Event(type.equals("1") ? 1 : type.equals("2") ? 2 : 0,
            start, finish, OperatorText.category(category), true);
    }

    static Instant time(String value) {
        // After whitespace is collapsed, the four strict patterns are tried in order. STRICT with
        // uuuu rejects impossible days, such as the 31st in a 30-day month.
        String compact = value.trim().replaceAll("\\s+", " ");
        for (DateTimeFormatter format : FORMATS) {
            try {
                return LocalDateTime.parse(compact, format).atZone(Schedule.ZONE).toInstant();
            } catch (DateTimeException ignored) {
                // next spelling
            }
        }
        // Other spellings go to SiteLookup.time; an empty value gives null.
        return compact.isEmpty() ? null : SiteLookup.time(compact);
    }

    // Ukrainian-aware case and apostrophe fold used by the search
    static String fold(String text) {
        // For example, "O'Hara  St" folds to "ohara st".
        return text.toLowerCase(new Locale("uk"))
            .replaceAll("['’ʼ`]", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Names match when their folded form contains the folded query; empty names are never
     * returned.
     */
    static List<Item> matches(Collection<String> names, String q) {
        String key = fold(q);
        List<String> found = new ArrayList<>();
        for (String name : names) {
            if (!name.isEmpty() && fold(name).contains(key)) found.add(name);
        }
        // Names where the key starts a word rank first; a space is inserted after each dot, so a
        // word right after "." counts. Ties go to the shorter name, then natural string order. For
        // example, key "lake" puts "Lake Rd" before "Bluelake".
        found.sort(Comparator
            .comparingInt((String a) -> (" " + fold(a).replace(".", ". ")).contains(" " + key) ? 0 : 1)
            .thenComparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        List<Item> out = new ArrayList<>();
        for (String name : found.subList(0, Math.min(found.size(), 200)))
            out.add(new Item(0L, name));
        return out;
    }

    static int natural(String left, String right) {
        // When both names start with digits, the numbers are compared first and then the rest of
        // the text, so "9" sorts before "10" and "10" before "10A". Names that start with a digit
        // come before names that do not.
        Matcher a = Pattern.compile("^(\\d+)(.*)$").matcher(left);
        Matcher b = Pattern.compile("^(\\d+)(.*)$").matcher(right);
        if (a.matches() && b.matches()) {
            // Only the first nine digits are compared, so parsing cannot overflow
            int byNumber = Long.compare(
                Long.parseLong(a.group(1).substring(0, Math.min(a.group(1).length(), 9))),
                Long.parseLong(b.group(1).substring(0, Math.min(b.group(1).length(), 9))));
            // Numbers that agree in their first nine digits tie here, so the trailing text alone
            // decides.
            return byNumber == 0 ? a.group(2).compareTo(b.group(2)) : byNumber;
        }
        if (a.matches()) return -1;
        if (b.matches()) return 1;
        return left.compareTo(right);
    }

    // Loads the shutdowns page: CSRF token, settlement-to-street map and schedule
    private void page() throws IOException {
        // Cookies and token are cleared first, so a failed load leaves the token empty and the
        // next post() reloads the page.
        cookies.clear();
        token = "";
        String page;
        try {
            // The first response's cookies are already remembered, so the retry sends them.
            page = request("shutdowns", null, "text/html", PAGE_LIMIT);
        } catch (SameAddress ignored) {
            // A redirect back to the same address is retried once
            page = request("shutdowns", null, "text/html", PAGE_LIMIT);
        }
        Matcher meta = TOKEN.matcher(page);
        if (!meta.find()) throw new IOException("Unexpected page");
        JSONObject streetMap = script(page, "DisconSchedule.streets");
        JSONObject fact = script(page, "DisconSchedule.fact");
        // The map must hold 1 to 5000 settlements; each must have at most 5000 streets and a name
        // of at most 120 characters.
        if (streetMap.length() == 0 || streetMap.length() > 5000)
            throw new IOException("Unexpected page");
        Map<String, List<String>> result = new HashMap<>();
        Iterator<String> keys = streetMap.keys();
        while (keys.hasNext()) {
            String city = keys.next();
            JSONArray value = streetMap.optJSONArray(city);
            if (value == null || value.length() > 5000 || city.length() > 120)
                throw new IOException("Unexpected page");
            List<String> list = new ArrayList<>();
            // A missing entry becomes "", which matches() skips.
            for (int i = 0; i < value.length(); i++) list.add(value.optString(i, ""));
            result.put(city, list);
        }
        // State changes only after every check passes. Cached street answers are dropped because
        // the token and cookies behind them were replaced.
        token = meta.group(1);
        streets = result;
        pageFact = fact;
        pageAt = Instant.now();
        answers.clear();
        answeredAt.clear();
    }

    private static JSONObject script(String page, String name) throws IOException {
        // Parses only the first JSON value after "name = " and ignores the rest of the script; the
        // +3 skips " = ".
        int at = page.indexOf(name + " = ");
        if (at < 0) throw new IOException("Unexpected page");
        try {
            Object value = new JSONTokener(page.substring(at + name.length() + 3)).nextValue();
            if (!(value instanceof JSONObject)) throw new IOException("Unexpected page");
            return (JSONObject) value;
        } catch (JSONException error) {
            throw new IOException("Unexpected page");
        }
    }

    private JSONObject post(String method, String... fields) throws IOException {
        // With no token the page is loaded first, so the first POST always has a token.
        if (token.isEmpty()) page();
        StringBuilder body = new StringBuilder()
            .append("method=").append(URLEncoder.encode(method, "UTF-8"));
        // Fields are taken as name/value pairs; a trailing unpaired field is ignored.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.append('&').append(URLEncoder.encode(fields[i], "UTF-8"))
                .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        String answer;
        try {
            answer = request("ajax", body.toString(), "application/json", LIMIT);
        } catch (AccountApi.Failure failure) {
            // On 400 or 403 the page is reloaded for a fresh token and the
            // request repeated once
            if (failure.status == 400 || failure.status == 403) {
                // The retry happens only once; a second failure propagates to the caller.
                page();
                answer = request("ajax", body.toString(), "application/json", LIMIT);
            } else throw failure;
        }
        try {
            return new JSONObject(answer);
        } catch (JSONException error) {
            throw new IOException("Unexpected answer");
        }
    }

    private String request(String path, String post, String accept, int limit)
            throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(base + path).openConnection();
        try {
            // Redirects are not followed. Every status other than 200 becomes a Failure, except a
            // GET redirect to the same address.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("User-Agent", agent());
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Accept-Language", "uk");
            // Remembered cookies are joined as "a=1; b=2".
            if (!cookies.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> entry : cookies.entrySet()) {
                    cookie.append(cookie.length() == 0 ? "" : "; ")
                        .append(entry.getKey()).append('=').append(entry.getValue());
                }
                connection.setRequestProperty("Cookie", cookie.toString());
            }
            if (post != null) {
                byte[] bytes = post.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                connection.setRequestProperty("X-CSRF-Token", token);
                // The body length is known in advance, so the request uses fixed-length streaming.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Cookies are remembered before the status is checked, so failed responses can update
            // the session too.
            for (Map.Entry<String, List<String>> headers : connection.getHeaderFields().entrySet()) {
                if (headers.getKey() == null
                    || !headers.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String value : headers.getValue()) remember(value);
            }
            String place = connection.getHeaderField("Location");
            // A GET redirect that resolves to the requested address itself
            // is reported as SameAddress
            if (post == null && status / 100 == 3 && place != null
                && (base + path).equals(new URL(new URL(base + path), place).toString()))
                throw new SameAddress();
            if (status != 200) throw new AccountApi.Failure(status);
            return body(connection, limit);
        } finally {
            // The connection is released on every path, including after thrown failures.
            connection.disconnect();
        }
    }

    /**
     * Marks a redirect back to the requested address; only page() catches it.
     */
    private static final class SameAddress extends IOException {}

    private void remember(String value) {
        // Keeps only the name=value pair and drops the attributes after the first semicolon.
        String pair = value.split(";", 2)[0].trim();
        int separator = pair.indexOf('=');
        // Skips values with no name before '=' and pairs longer than 4096 characters.
        if (separator <= 0 || pair.length() > 4096) return;
        String name = pair.substring(0, separator).trim();
        // Names must be 1 to 64 characters from the allowed set, and the names "Domain" and "Path"
        // are skipped.
        if (!name.matches("[A-Za-z0-9_.\\-]{1,64}")
            || name.equalsIgnoreCase("Domain") || name.equalsIgnoreCase("Path"))
            return;
        // At most 20 cookie names are kept; an existing name is always updated.
        if (cookies.size() >= 20 && !cookies.containsKey(name)) return;
        cookies.put(name, pair.substring(separator + 1).trim());
    }

    static final class House {
        // Queue/subgroup codes, for example "2.1"
        final List<String> groups;
        final Event event;
        /**
         * Set by the cek rule in houses(). cekGroups is filled only when it is true, and groups
         * only when it is false.
         */
        final boolean cek;
        final List<String> cekGroups;

        House(List<String> groups, Event event) {
            this(groups, event, false, Collections.emptyList());
        }

        House(List<String> groups, Event event, boolean cek, List<String> cekGroups) {
            this.groups = groups;
            this.event = event;
            this.cek = cek;
            this.cekGroups = cekGroups;
        }
    }

    // The page's schedule ("fact") block with its update stamp
    static final class Fact {
        final String update;
        final JSONObject data;

        Fact(String update, JSONObject data) {
            this.update = update;
            this.data = data;
        }

        /**
         * The update stamp may be at most 64 characters and defaults to "". The data must be an
         * object of at most 7 keys, or an empty array, which becomes an empty object.
         */
        static Fact of(JSONObject fact) throws IOException {
            if (fact == null) throw new IOException("Unexpected schedule");
            String update = fact.optString("update", "");
            Object data = fact.opt("data");
            // An empty array stands for empty schedule data
            boolean empty = data instanceof JSONArray && ((JSONArray) data).length() == 0;
            if (update.length() > 64 || !empty
                && (!(data instanceof JSONObject) || ((JSONObject) data).length() > 7))
                throw new IOException("Unexpected schedule");
            return new Fact(update, empty ? new JSONObject() : (JSONObject) data);
        }
    }

    @Override
    boolean readsSchedule() {
        // This lookup always supports schedule reads, through schedule().
        return true;
    }
}
