/*
 * The account server stand-in's data files (stubs/data/account, or the folder named by the
 * system property stubs.data plus /account): catalog, schedule templates, address directory,
 * places, server site addresses, outages, RR accounts, outage-map entities and the release. They
 * are read once per class loader (again on AccountServer.reset) and never written. Also the
 * shared text matching the lookups use.
 */
package stubs.account;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Data {
    private static final Locale UK = new Locale("uk");
    private static Data current;

    final File dir;
    final JSONObject catalog, schedules, directory, places, sites, outages, rr, map, release;
    /** Plan name → queue → the complete day (slots from 0 to 1440). */
    final Map<String, Map<String, List<Slot>>> plans = new HashMap<>();
    final List<House> houses = new ArrayList<>();

    static Data get() {
        if (current == null) current = new Data();
        return current;
    }

    static void reload() {
        current = null;
    }

    private Data() {
        dir = new File(System.getProperty("stubs.data", "stubs/data"), "account");
        try {
            catalog = read("catalog.json");
            schedules = read("schedules.json");
            directory = read("directory.json");
            places = read("places.json");
            sites = read("sites.json");
            outages = read("outages.json");
            rr = read("rr.json");
            map = read("map.json");
            release = read("release.json");
            JSONObject source = schedules.getJSONObject("plans");
            for (String plan : Json.keys(source)) {
                Map<String, List<Slot>> day = new LinkedHashMap<>();
                JSONObject queues = source.getJSONObject(plan);
                for (String queue : Json.keys(queues)) day.put(queue, slots(Json.strings(queues.getJSONArray(queue))));
                plans.put(plan, day);
            }
            for (JSONObject settlement : Json.objects(directory.getJSONArray("settlements"))) {
                JSONObject streets = settlement.getJSONObject("streets");
                for (String street : Json.keys(streets)) {
                    JSONObject numbers = streets.getJSONObject(street);
                    for (String house : Json.keys(numbers)) {
                        List<String> queues = new ArrayList<>();
                        for (String queue : numbers.getString(house).split(","))
                            if (!queue.trim().isEmpty()) queues.add(queue.trim());
                        houses.add(new House(settlement.getString("district"), settlement.getString("settlement"),
                                street, house, queues));
                    }
                }
            }
        } catch (IOException | JSONException broken) {
            throw new IllegalStateException("Account stand-in data in " + dir + ": " + broken, broken);
        }
    }

    private JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }

    File file(String name) {
        return new File(dir, name);
    }

    // Schedules

    /** One interval of a complete day; state is on, off or possible. */
    static final class Slot {
        final int from, to;
        final String state;

        Slot(int from, int to, String state) {
            this.from = from;
            this.to = to;
            this.state = state;
        }

        JSONObject json() {
            return Json.object("from", from, "to", to, "state", state);
        }

        @Override public boolean equals(Object other) {
            return other instanceof Slot && ((Slot) other).from == from && ((Slot) other).to == to
                    && ((Slot) other).state.equals(state);
        }

        @Override public int hashCode() {
            return from * 31 + to * 7 + state.hashCode();
        }
    }

    /** Outage intervals "HH:MM-HH:MM" ("?" first = possible) to a complete day of slots. */
    static List<Slot> slots(List<String> outages) {
        String[] minute = new String[1440];
        java.util.Arrays.fill(minute, "on");
        for (String text : outages) {
            boolean possible = text.startsWith("?");
            String[] range = (possible ? text.substring(1) : text).split("-");
            int from = Json.minutes(range[0]), to = Json.minutes(range[1]);
            if (from < 0 || to > 1440 || from >= to) throw new IllegalArgumentException("Bad interval " + text);
            for (int m = from; m < to; m++) if (!"off".equals(minute[m])) minute[m] = possible ? "possible" : "off";
        }
        List<Slot> slots = new ArrayList<>();
        int start = 0;
        for (int m = 1; m <= 1440; m++) {
            if (m == 1440 || !minute[m].equals(minute[start])) {
                slots.add(new Slot(start, m, minute[start]));
                start = m;
            }
        }
        return Collections.unmodifiableList(slots);
    }

    JSONObject scheduleOf(String operatorId) {
        return schedules.optJSONObject("operators") == null ? null
                : schedules.optJSONObject("operators").optJSONObject(operatorId);
    }

    List<String> queues(String operatorId) {
        JSONObject operator = scheduleOf(operatorId);
        JSONArray own = operator == null ? null : operator.optJSONArray("queues");
        return Json.strings(own != null ? own : schedules.optJSONArray("queues"));
    }

    /** The plan an operator's template gives for a date. */
    String plan(String operatorId, LocalDate date) {
        JSONObject operator = scheduleOf(operatorId);
        if (operator == null) return null;
        List<String> cycle = Json.strings(operator.optJSONArray("cycle"));
        if (cycle.isEmpty()) return null;
        int index = (int) Math.floorMod(date.toEpochDay() + operator.optInt("shift"), (long) cycle.size());
        return cycle.get(index);
    }

    /**
     * The day of one queue: a publication made through AccountServer.publish, or the template.
     * Null when the operator has no schedule data.
     */
    List<Slot> day(String operatorId, String queueId, LocalDate date) {
        List<Slot> published = State.get().published.get(operatorId + "/" + queueId + "/" + date);
        if (published != null) return published;
        String plan = plan(operatorId, date);
        if (plan == null || !plans.containsKey(plan)) return null;
        List<Slot> day = plans.get(plan).get(queueId);
        return day == null ? slots(Collections.emptyList()) : day;
    }

    /** When the operator publishes the day: from its publish time the evening before. */
    Instant publishedAt(String operatorId, LocalDate date) {
        JSONObject operator = scheduleOf(operatorId);
        LocalTime at = LocalTime.parse(operator == null ? "20:00" : operator.optString("publish_at", "20:00"));
        return date.minusDays(1).atTime(at).atZone(Json.KYIV).toInstant();
    }

    boolean published(String operatorId, LocalDate date, Instant now) {
        return !publishedAt(operatorId, date).isAfter(now);
    }

    // Address directory

    static final class House {
        final String district, settlement, street, house;
        /** Replaced when a new directory edition moves the house (AccountServer.requeue). */
        List<String> queues;
        final String addressId;

        House(String district, String settlement, String street, String house, List<String> queues) {
            this.district = district;
            this.settlement = settlement;
            this.street = street;
            this.house = house;
            this.queues = Collections.unmodifiableList(queues);
            this.addressId = "rv-" + digest(district + "|" + settlement + "|" + street + "|" + house).substring(0, 12);
        }

        String label() {
            return settlement + ", " + street + ", " + house;
        }
    }

    House house(String addressId) {
        for (House house : houses) if (house.addressId.equals(addressId)) return house;
        return null;
    }

    // Places, sites, RR

    JSONObject placeOperator(String operatorId) {
        return places.optJSONObject("operators") == null ? null : places.optJSONObject("operators").optJSONObject(operatorId);
    }

    JSONObject settlement(String operatorId, String settlementId) {
        JSONObject operator = placeOperator(operatorId);
        if (operator == null) return null;
        for (JSONObject settlement : Json.objects(operator.optJSONArray("settlements")))
            if (settlement.optString("id").equals(settlementId)) return settlement;
        return null;
    }

    JSONObject siteOperator(String operatorId) {
        return sites.optJSONObject("operators") == null ? null : sites.optJSONObject("operators").optJSONObject(operatorId);
    }

    JSONObject rrAccount(String number) {
        JSONObject accounts = rr.optJSONObject("accounts");
        return accounts == null ? null : accounts.optJSONObject(number);
    }

    // Text matching

    /** Lower case, one kind of apostrophe, single spaces. */
    static String normal(String text) {
        if (text == null) return "";
        return text.toLowerCase(UK).replaceAll("[’ʼ`´]", "'").replaceAll("\\s+", " ").trim();
    }

    private static final String PREFIXES = "^(м\\.|місто|с\\.|село|смт\\.?|с-ще|селище|вул\\.|вулиця|просп\\.|проспект|"
            + "пров\\.|провулок|бульв\\.|бульвар|пл\\.|площа|майдан|узвіз|шосе)\\s*";

    /** normal without a leading settlement or street type. */
    static String core(String text) {
        return normal(text).replaceFirst(PREFIXES, "").trim();
    }

    /** True when q is empty or its core occurs in the name. */
    static boolean matches(String name, String q) {
        String query = core(q);
        return query.isEmpty() || core(name).contains(query) || normal(name).contains(normal(q));
    }

    /** Same street or settlement whatever its type word, case or spacing. */
    static boolean same(String a, String b) {
        return a != null && b != null && core(a).equals(core(b));
    }

    /** House numbers compared without case, spaces and dashes: "12 а" equals "12А". */
    static String houseKey(String text) {
        return text == null ? "" : text.toUpperCase(UK).replaceAll("[\\s\\-–]", "");
    }

    static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
