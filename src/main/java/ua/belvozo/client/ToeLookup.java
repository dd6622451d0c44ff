/*
 * Looks up addresses and reads power outage data from a JSON-LD web API. Cities, streets and
 * houses are offered for picking an address; for a tracked address, current accidents, planned
 * outages and an optional half-hourly schedule graph are read. One instance exists per base URL
 * and is shared through session. It caches the city list for 12 hours and each city's streets for
 * 10 minutes, and it keeps the last house listing so queues can often skip a request. read
 * combines building groups, queue numbers, both outage lists and the graph into a Reading. Every
 * request goes through get, and any malformed or oversized answer becomes an IOException.
 */
package ua.belvozo.client;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ToeLookup extends SiteLookup {
    static final String KIND = "toe-poweron-v1";
    static final String PRODUCTION = "https://api-poweron.toe.com.ua/api/";
    static final String OUTSIDE = "Не входить";
    /**
     * PLANNED_AHEAD drops planned outages that start more than 8 days after now, so only near-term
     * planned events are reported.
     */
    private static final Duration CITIES_AGE = Duration.ofHours(12), STREETS_AGE = Duration.ofMinutes(10), PLANNED_AHEAD = Duration.ofDays(8);
    /**
     * Only midnight stamps with a zero offset count as schedule days. WALL matches the offset but
     * does not capture it, so wall(String) reads the local part in Schedule.ZONE.
     */
    private static final Pattern GRAPH_DAY = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})T00:00:00(?:Z|\\+00:00)");
    private static final Pattern WALL = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:Z|\\+00:00)");
    /**
     * SUBQUEUE accepts "1.1" through "6.2". NUMBER accepts one or two digits, so "5" passes and
     * "123" fails.
     */
    private static final Pattern SUBQUEUE = Pattern.compile("[1-6]\\.[12]"), NUMBER = Pattern.compile("\\d{1,2}");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Entries are never removed, so each base keeps its caches for the life of the process. The
     * map is guarded by the class lock that session holds.
     */
    private static final Map<String, ToeLookup> SESSIONS = new HashMap<>();
    /**
     * The same base string always returns the same instance, so every caller shares its caches and
     * its readsGraph flag.
     */
    static synchronized ToeLookup session(String base) {
        ToeLookup lookup = SESSIONS.get(base);
        if (lookup == null) SESSIONS.put(base, lookup = new ToeLookup(base));
        return lookup;
    }

    private final String base;
    /**
     * A null value forces the first cities call to fetch.
     */
    private Instant citiesAt;
    private List<Item> cities = Collections.emptyList();
    private final Map<Long, List<Item>> streets = new HashMap<>();
    private final Map<Long, Instant> streetsAt = new HashMap<>();
    /**
     * Holds "cityId|streetId" for the last houses call. This lets queues reuse housesQueues only
     * when it is asked about that same street.
     */
    private String housesKey = "";
    private Map<String, List<String>> housesQueues = Collections.emptyMap();
    /**
     * The field is volatile because read runs without the lock and takes one snapshot of this
     * flag.
     */
    private volatile boolean readsGraph = true;
    private ToeLookup(String base) { this.base = base; }
    /**
     * Returns this so calls can be chained. Because instances are shared per base, the flag
     * changes behaviour for every holder of this session.
     */
    ToeLookup reading(boolean schedule) { readsGraph = schedule; return this; }
    @Override boolean readsSchedule() { return readsGraph; }

    /**
     * The list and its timestamp are assigned only after cityItems succeeds. A failed refresh
     * therefore propagates and leaves the previous list and age in place, so the next call
     * retries.
     */
    @Override synchronized List<Item> cities(String query) throws IOException {
        Instant loaded = citiesAt;
        if (loaded == null || Duration.between(loaded, Instant.now()).compareTo(CITIES_AGE) > 0) {
            cities = cityItems(get("pw_cities", null, "pagination", "false", "otg.id", ""));
            citiesAt = Instant.now();
        }
        return filter(cities, query, false);
    }
    /**
     * Staleness is tracked per city id. The get on the last line cannot return null, because a
     * missing entry is always fetched and stored first.
     */
    @Override synchronized List<Item> streets(Item city, String query) throws IOException {
        Instant loaded = streetsAt.get(city.id);
        if (loaded == null || Duration.between(loaded, Instant.now()).compareTo(STREETS_AGE) > 0) {
            streets.put(city.id, streetItems(get("pw_streets", null, "pagination", "false", "city.id", String.valueOf(city.id))));
            streetsAt.put(city.id, Instant.now());
        }
        return filter(streets.get(city.id), query, false);
    }
    /**
     * Always fetches the listing, then records it with its street key for a later queues call.
     * Houses are identified by name, so every Item gets id 0, and filtering uses prefix matching
     * with natural ordering.
     */
    @Override synchronized List<Item> houses(Item city, Item street, String query) throws IOException {
        Map<String, List<String>> map = houseQueues(get("pw-accounts/building-names", null, "cityId", String.valueOf(city.id), "streetId", String.valueOf(street.id)));
        housesKey = city.id + "|" + street.id;
        housesQueues = map;
        List<Item> list = new ArrayList<>();
        for (String house : map.keySet()) list.add(new Item(0, house));
        return filter(list, query, true);
    }

    /**
     * The lock covers only the cached lookup, and network calls run outside it. If the last
     * listing was for another street or lacks the house, the listing is fetched again. Slot 3 of
     * the result is the comma-joined group list; for example, ["3.1","3.2"] becomes "3.1,3.2".
     */
    @Override List<String> queues(Item city, Item street, Item house) throws IOException {
        List<String> queues;
        synchronized (this) {
            queues = (city.id + "|" + street.id).equals(housesKey) ? housesQueues.get(house.name) : null;
        }
        if (queues == null) queues = houseQueues(get("pw-accounts/building-names", null, "cityId", String.valueOf(city.id), "streetId", String.valueOf(street.id))).get(house.name);
        if (queues == null) throw new IOException("House not listed");
        return merge(queues, groups(groupsAnswer(city.id, street.id, house.name)));
    }

    @Override Reading read(PrototypeStore.Tracking tracking, boolean queuesDue, Instant now) throws IOException {
        // Zero or negative ids and an empty house mean no address is stored, so nothing is
        // requested.
        if (tracking.siteCityId <= 0 || tracking.siteStreetId <= 0 || tracking.siteHouse.isEmpty()) throw new IOException("No address");
        // The flag is read once, so the same value decides whether groups are fetched and whether
        // a graph is returned, even if reading() runs concurrently.
        boolean schedule = readsGraph;
        // Groups are needed for the graph and for queue slot 3. When neither is wanted, no group
        // request is made.
        List<String> groups = schedule || queuesDue ? groups(groupsAnswer(tracking.siteCityId, tracking.siteStreetId, tracking.siteHouse)) : Collections.emptyList();
        List<String> queues = null;
        if (queuesDue) {
            queues = houseQueues(get("pw-accounts/building-names", null, "cityId", String.valueOf(tracking.siteCityId), "streetId", String.valueOf(tracking.siteStreetId))).get(tracking.siteHouse);
            if (queues == null) throw new IOException("House not listed");
            queues = merge(queues, groups);
        }
        // Accidents and planned outages are always fetched for the whole street. outages then
        // narrows the rows to this house.
        Outages accidents = outages(get("pw_accidents", null, "pagination", "false", "city.id", String.valueOf(tracking.siteCityId), "street.id", String.valueOf(tracking.siteStreetId)), tracking.siteHouse, false, now);
        // The lower bound is local midnight of today. wall(LocalDateTime) formats it with a
        // literal "+00:00" suffix, matching how server stamps are read.
        Outages planned = outages(get("pw_accident_planeds", null, "pagination", "false", "city.id", String.valueOf(tracking.siteCityId), "street.id", String.valueOf(tracking.siteStreetId), "datePlanIn[after]", wall(now.atZone(Schedule.ZONE).toLocalDate().atStartOfDay())), tracking.siteHouse, true, now);
        Graph graph = Graph.EMPTY;
        LocalDate today = now.atZone(Schedule.ZONE).toLocalDate();
        if (schedule && !groups.isEmpty()) {
            // The key travels as the debug header and, with slashes removed, as the "time"
            // parameter. For example, "12/34/5" becomes "12345".
            String key = tracking.siteCityId + "/" + tracking.siteStreetId + "/" + tracking.siteHouse;
            graph = graph(get("a_gpv_g", key, schedule(today, groups, key)), groups, now);
            // If an hourly switching event is active now and the graph has no entry for today,
            // today is added to rejected. The output then shows that day as unusable rather than
            // simply absent.
            if (accidents.hourlyNow && !graph.days.containsKey(today)) graph = graph.reject(today);
        }
        List<Event> events = new ArrayList<>(accidents.events);
        events.addAll(planned.events);
        events.sort(Comparator.comparing(event -> event.start));
        // The graph JSON is null only when schedule reading is off. When it is on but there are no
        // groups, the empty graph still yields a JSON object with no days.
        return new Reading(events, queues, schedule ? graph.json(groups) : null);
    }

    private JSONObject groupsAnswer(long cityId, long streetId, String house) throws IOException {
        return get("pw-accounts/building-groups", null, "cityId", String.valueOf(cityId), "streetId", String.valueOf(streetId), "buildingNames", house);
    }
    /**
     * Any non-object row or non-positive id fails the whole list. Blank names and "невідомо" are
     * skipped. With otg name "Y", city "X" is labelled "X (Y ОТГ)". An empty result is an error.
     */
    static List<Item> cityItems(JSONObject answer) throws IOException {
        JSONArray rows = members(answer, 5000);
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) throw new IOException("Unexpected list item");
            long id = row.optLong("id", 0);
            String name = clean(row.optString("name", ""));
            if (id <= 0) throw new IOException("Unexpected list item");
            if (name.isEmpty() || name.equals("невідомо")) continue;
            JSONObject otg = row.optJSONObject("otg");
            String district = otg == null ? "" : clean(otg.optString("name", ""));
            if (name.length() > 100 || district.length() > 60) throw new IOException("Unexpected list item");
            list.add(new Item(id, district.isEmpty() ? name : name + " (" + district + " ОТГ)"));
        }
        if (list.isEmpty()) throw new IOException("No settlements");
        return list;
    }
    /**
     * A name made only of a letter prefix and a dot, such as "вул.", becomes empty after the
     * replaceFirst and is skipped, while "вул. Шевченка" is kept. Unlike cities, an empty result
     * is allowed.
     */
    static List<Item> streetItems(JSONObject answer) throws IOException {
        JSONArray rows = members(answer, 5000);
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            long id = row == null ? 0 : row.optLong("id", 0);
            String name = row == null ? "" : clean(row.optString("name", ""));
            if (id <= 0 || name.length() > 120) throw new IOException("Unexpected list item");
            if (!name.replaceFirst("^[\\p{L}]+\\.\\s*", "").isEmpty()) list.add(new Item(id, name));
        }
        return list;
    }
    /**
     * Every row must be an object carrying a chergGpv key, although that value is not read here.
     * The first occurrence of a cleaned name wins, and names over 40 characters are skipped. Each
     * house gets a 7-slot list with slots 0 to 2 set from the row; slot 3 is filled later by merge
     * and the rest stay null.
     */
    static Map<String, List<String>> houseQueues(JSONObject answer) throws IOException {
        JSONArray rows = answer.optJSONArray("buildingNames");
        if (rows == null || rows.length() > 5000) throw new IOException("Unexpected answer");
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String house = row == null ? "" : clean(row.optString("buildingName", ""));
            if (row == null || !row.has("chergGpv")) throw new IOException("Unexpected house");
            if (house.isEmpty() || house.length() > 40 || map.containsKey(house)) continue;
            List<String> queues = new ArrayList<>(Collections.nCopies(TYPES, null));
            queues.set(0, number(row, "chergGav"));
            queues.set(1, number(row, "chergAchr"));
            queues.set(2, number(row, "chergSgav"));
            map.put(house, queues);
        }
        return map;
    }
    /**
     * Returns null for a missing key, a JSON null, an empty value or the OUTSIDE text. Any other
     * value must be one or two digits or the answer is rejected.
     */
    private static String number(JSONObject row, String key) throws IOException {
        String value = row.isNull(key) ? "" : clean(row.optString(key, ""));
        if (value.isEmpty() || value.equals(OUTSIDE)) return null;
        if (!NUMBER.matcher(value).matches()) throw new IOException("Unexpected queue value");
        return value;
    }
    /**
     * At most 12 rows are allowed, and zero rows means the house is unknown. Each value is cut at
     * the first '#', so "3.2#x" becomes "3.2". Rows marked OUTSIDE are skipped, so an empty list
     * is a valid result. Duplicates are dropped in order, and more than 4 distinct subqueues is an
     * error.
     */
    static List<String> groups(JSONObject answer) throws IOException {
        JSONArray rows = answer.optJSONArray("buildingGroups");
        if (rows == null || rows.length() > 12) throw new IOException("Unexpected groups answer");
        if (rows.length() == 0) throw new IOException("House not listed");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !row.has("chergGpv")) throw new IOException("Unexpected groups answer");
            String value = row.isNull("chergGpv") ? "" : row.optString("chergGpv", "");
            value = clean(value).split("#", 2)[0].trim();
            if (value.isEmpty() || value.equals(OUTSIDE)) continue;
            if (!SUBQUEUE.matcher(value).matches()) throw new IOException("Unexpected subqueue");
            if (!values.contains(value)) values.add(value);
        }
        if (values.size() > 4) throw new IOException("Unexpected subqueue");
        return values;
    }
    /**
     * Copies the list before setting slot 3, so the list stored in housesQueues is never changed.
     * The input needs at least four slots, which houseQueues guarantees with seven.
     */
    private static List<String> merge(List<String> queues, List<String> groups) {
        List<String> result = new ArrayList<>(queues);
        result.set(GPV, groups.isEmpty() ? null : String.join(",", groups));
        return result;
    }

    static final class Outages {
        final List<Event> events;
        final boolean hourlyNow;
        Outages(List<Event> events, boolean hourlyNow) { this.events = events; this.hourlyNow = hourlyNow; }
    }
    /**
     * Rows are kept only when their buildingNames list this house. A start time is required, while
     * a null datePlanIn means an open end. typeOff must be 0 to 2 and switchSubReason 0 to 3;
     * planned rows always use sub 0.
     */
    static Outages outages(JSONObject answer, String house, boolean planned, Instant now) throws IOException {
        JSONArray rows = members(answer, 2000);
        String key = houseKey(house);
        List<Event> events = new ArrayList<>();
        boolean hourly = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) throw new IOException("Unexpected outage row");
            if (!listed(row.optString("buildingNames", ""), key)) continue;
            Instant start = wall(row.optString("dateEvent", ""));
            Instant end = row.isNull("datePlanIn") ? null : wall(row.optString("datePlanIn", ""));
            if (start == null || (!row.isNull("datePlanIn") && end == null)) throw new IOException("Unexpected outage time");
            int type = row.optInt("typeOff", -1), sub = planned ? 0 : row.optInt("switchSubReason", 0);
            if (type < 0 || type > 2 || sub < 0 || sub > 3) throw new IOException("Unexpected outage type");
            // The end must be strictly after the start, so a zero-length outage fails the whole
            // answer.
            if (end != null && !end.isAfter(start)) throw new IOException("Unexpected outage end");
            // Sub-reason 2 never becomes an event. It only raises hourlyNow when now lies in
            // [start, end), so start equal to now counts and end equal to now does not.
            if (sub == 2) hourly |= !now.isBefore(start) && (end == null || now.isBefore(end));
            else if ((end == null || end.isAfter(now)) && !(planned && start.isAfter(now.plus(PLANNED_AHEAD)))) {
                // Event kind from the outage type and switching sub-reason; 99 marks operative switching
                int kind = planned || type == 0 ? 1 : sub == 1 ? 3
                    : sub == 3 ? 6 : type == 1 ? 2 : 99;
                // Tracing the kinds for unplanned rows: type 0 gives 1; sub 1 gives 3; sub 3 gives
                // 6; type 1 with sub 0 gives 2; and only type 2 with sub 0 gives 99.
                String note = kind == 99 ? "Оперативні перемикання" : "";
                try { events.add(new Event(kind, start, end, note, !planned)); }
                catch (IllegalArgumentException e) { throw new IOException("Unexpected outage end"); }
            }
        }
        events.sort(Comparator.comparing(event -> event.start));
        return new Outages(events, hourly);
    }
    /**
     * A null key, meaning a blank house, never matches, and texts over 20,000 characters are
     * treated as not listing it. Each comma-separated part is normalised with houseKey before
     * comparison.
     */
    static boolean listed(String text, String key) {
        if (key == null || text.length() > 20_000) return false;
        for (String part : text.split(",")) if (key.equals(houseKey(part))) return true;
        return false;
    }
    /**
     * Whitespace and hyphens are removed after folding, so spacing and hyphen differences do not
     * affect the match. An empty result returns null, which makes listed reject it.
     */
    static String houseKey(String text) {
        String folded = DtekLookup.fold(text == null ? "" : text).replaceAll("[\\s\\-]", "");
        StringBuilder b = new StringBuilder();
        // Latin look-alike letters are mapped to their Cyrillic counterparts
        for (char c : folded.toCharArray()) {
            int i = "aceiopxkmhtyb".indexOf(c);
            b.append(i < 0 ? c : "асеіорхкмнтув".charAt(i));
        }
        return b.length() == 0 ? null : b.toString();
    }
    /**
     * The offset suffix is ignored and the local part is placed in Schedule.ZONE. A well-formed
     * but impossible calendar day returns null instead of throwing.
     */
    private static Instant wall(String text) {
        Matcher match = WALL.matcher(text == null ? "" : text);
        if (!match.matches()) return null;
        try { return LocalDateTime.parse(match.group(1)).atZone(Schedule.ZONE).toInstant(); }
        catch (DateTimeException e) { return null; }
    }
    /**
     * "+00:00" is appended as literal text, not the result of a zone conversion. This mirrors
     * wall(String), which also discards the offset.
     */
    private static String wall(LocalDateTime value) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(value) + "+00:00";
    }

    /**
     * days maps each day to group → a 48-character half-hour string. stamps holds each day's
     * creation time, and rejected lists days whose data was refused.
     */
    static final class Graph {
        static final Graph EMPTY = new Graph(Collections.emptyMap(), Collections.emptyMap(), Collections.emptySet());
        final Map<LocalDate, Map<String, String>> days;
        final Map<LocalDate, LocalDateTime> stamps;
        final Set<LocalDate> rejected;
        Graph(Map<LocalDate, Map<String, String>> days, Map<LocalDate, LocalDateTime> stamps, Set<LocalDate> rejected) {
            this.days = days; this.stamps = stamps; this.rejected = rejected;
        }
        /**
         * Returns a new Graph and leaves this one unchanged. stamps is shared as is, and json
         * reads stamps only for days still present.
         */
        Graph reject(LocalDate day) {
            Map<LocalDate, Map<String, String>> next = new TreeMap<>(days);
            next.remove(day);
            Set<LocalDate> rejected = new TreeSet<>(this.rejected);
            rejected.add(day);
            return new Graph(next, stamps, rejected);
        }
        /**
         * Produces {"groups":[...],"days":{day:{"queues":{...},"stamp":...}},"rejected":[...]},
         * with an empty stamp when none was stored.
         */
        JSONObject json(List<String> groups) throws IOException {
            try {
                JSONObject result = new JSONObject(), values = new JSONObject();
                for (Map.Entry<LocalDate, Map<String, String>> entry : days.entrySet()) {
                    JSONObject queues = new JSONObject();
                    for (Map.Entry<String, String> queue : entry.getValue().entrySet()) queues.put(queue.getKey(), queue.getValue());
                    LocalDateTime stamp = stamps.get(entry.getKey());
                    values.put(entry.getKey().toString(), new JSONObject().put("queues", queues).put("stamp", stamp == null ? "" : stamp.toString()));
                }
                JSONArray rejected = new JSONArray();
                for (LocalDate day : this.rejected) rejected.put(day.toString());
                return result.put("groups", new JSONArray(groups)).put("days", values).put("rejected", rejected);
            } catch (JSONException e) { throw new IOException("Unexpected schedule"); }
        }
    }
    static Graph graph(JSONObject answer, List<String> groups, Instant now) throws IOException {
        // An answer whose hydra:member is null and whose hydra:totalItems is the integer 0 counts
        // as an empty schedule. Otherwise, at most 4 rows are accepted.
        JSONArray rows = answer != null && answer.has("hydra:member") && answer.isNull("hydra:member") && Integer.valueOf(0).equals(answer.opt("hydra:totalItems")) ? new JSONArray() : members(answer, 4);
        Map<LocalDate, Map<String, String>> days = new TreeMap<>();
        Map<LocalDate, LocalDateTime> stamps = new TreeMap<>();
        Set<LocalDate> rejected = new TreeSet<>(), seen = new HashSet<>();
        LocalDateTime created = now.atZone(Schedule.ZONE).toLocalDateTime();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            Matcher match = GRAPH_DAY.matcher(row == null ? "" : row.optString("dateGraph", ""));
            if (!match.matches()) throw new IOException("Unexpected schedule date");
            LocalDate day;
            try { day = LocalDate.parse(match.group(1)); } catch (DateTimeException e) { throw new IOException("Unexpected schedule date"); }
            // A day that appears twice is removed and rejected, and the rejected check stops it
            // from being stored again.
            if (!seen.add(day)) { rejected.add(day); days.remove(day); continue; }
            Matcher stampMatch = WALL.matcher(row.optString("dateCreate", ""));
            LocalDateTime stamp = null;
            if (stampMatch.matches()) try { stamp = LocalDateTime.parse(stampMatch.group(1)); } catch (DateTimeException ignored) {}
            JSONObject data = row.optJSONObject("dataJson");
            // A day is refused when its stamp is missing or unparsable, lacks dataJson, or was
            // created more than 5 minutes after now in local time. For example, a 10:06 stamp at
            // 10:00 is refused.
            Map<String, String> queues = stamp == null || stamp.isAfter(created.plusMinutes(5)) || data == null ? null : queues(data, groups);
            if (queues == null) rejected.add(day);
            else if (!rejected.contains(day)) { days.put(day, queues); stamps.put(day, stamp); }
        }
        return new Graph(days, stamps, rejected);
    }
    /**
     * Every key must be one of the requested groups, holding exactly one member "times" with 48
     * entries. An empty object, or any deviation, makes the whole day null. The result is sorted
     * by group.
     */
    private static Map<String, String> queues(JSONObject root, List<String> groups) {
        if (root.length() == 0) return null;
        Map<String, String> result = new TreeMap<>();
        for (Iterator<String> keys = root.keys(); keys.hasNext();) {
            String queue = keys.next();
            JSONObject group = root.optJSONObject(queue), times = group != null && group.length() == 1 ? group.optJSONObject("times") : null;
            if (!groups.contains(queue) || times == null || times.length() != 48) return null;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 48; i++) {
                // Slot i maps to hour i/2 and minute (i%2)*30, so i=3 reads "01:30". Values "0",
                // "1" and "10" become '0', '1' and 'p'.
                String value = times.optString(String.format(Locale.ROOT, "%02d:%02d", i / 2, i % 2 * 30), null);
                if ("0".equals(value)) builder.append('0');
                else if ("1".equals(value)) builder.append('1');
                else if ("10".equals(value)) builder.append('p');
                else return null;
            }
            result.put(queue, builder.toString());
        }
        return result;
    }
    /**
     * A null answer, a missing array or more rows than the limit are all the same error.
     */
    private static JSONArray members(JSONObject answer, int limit) throws IOException {
        JSONArray rows = answer == null ? null : answer.optJSONArray("hydra:member");
        if (rows == null || rows.length() > limit) throw new IOException("Unexpected answer");
        return rows;
    }
    /**
     * Non-breaking spaces become ordinary spaces before trimming, so they also collapse with
     * neighbouring whitespace.
     */
    private static String clean(String text) {
        return text == null ? "" : text.replace('\u00a0', ' ').trim().replaceAll("\\s+", " ");
    }
    /**
     * Houses match on a name prefix and sort naturally. Other items match the query anywhere in
     * the label, either with a leading street-type abbreviation removed or in full. Items where
     * the query starts a word rank first, with a dot treated as followed by a space, then shorter
     * labels, then name. At most 200 items are returned.
     */
    private static List<Item> filter(List<Item> items, String query, boolean houses) {
        String q = DtekLookup.fold(query);
        List<Item> result = new ArrayList<>();
        for (Item item : items) {
            String name = DtekLookup.fold(houses ? item.name : item.label().replaceFirst("^(вул|просп|бул|пров|пл|туп|майдан)\\.?\\s+", "")), shown = DtekLookup.fold(item.label());
            if (houses ? name.startsWith(q) : name.contains(q) || shown.contains(q)) result.add(item);
        }
        if (houses) result.sort((a, b) -> DtekLookup.natural(a.name, b.name));
        else result.sort(Comparator.<Item>comparingInt(i -> !(" " + DtekLookup.fold(i.label()).replace(".", ". ")).contains(" " + q) ? 1 : 0)
            .thenComparingInt(i -> i.label().length()).thenComparing(i -> i.name));
        return new ArrayList<>(result.subList(0, Math.min(result.size(), 200)));
    }
    /**
     * The window runs from 12:00 of the previous day to midnight after the given day. Each group
     * is sent as a separate "group[]" pair.
     */
    static String[] schedule(LocalDate day, List<String> groups, String key) {
        List<String> query = new ArrayList<>(Arrays.asList("before", DAY.format(day.plusDays(1)) + "T00:00:00+00:00",
            "after", DAY.format(day.minusDays(1)) + "T12:00:00+00:00"));
        for (String group : groups) { query.add("group[]"); query.add(group); }
        query.add("time"); query.add(key.replace("/", ""));
        return query.toArray(new String[0]);
    }
    static String debugKey(String address) {
        return Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * query holds alternating names and values, and an unpaired trailing element is ignored.
     * Redirects are not followed and caching is off. The body is read with a 1 MiB limit, and the
     * connection is always released in finally.
     */
    private JSONObject get(String path, String debug, String... query) throws IOException {
        Uri.Builder builder = Uri.parse(base + path).buildUpon();
        for (int i = 0; i + 1 < query.length; i += 2) builder.appendQueryParameter(query[i], query[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/ld+json, application/json");
            connection.setRequestProperty("User-Agent", agent());
            if (debug != null) connection.setRequestProperty("X-debug-key", debugKey(debug));
            return new JSONObject(body(connection, LIMIT));
        } catch (JSONException e) { throw new IOException("Unexpected answer"); }
        finally { connection.disconnect(); }
    }
}
