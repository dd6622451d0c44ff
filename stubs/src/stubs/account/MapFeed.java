/*
 * The outage map of the account server stand-in (GET /v1/outage-map): for each region of the
 * app's bundled shapes and each listed city, the operator's queues weighted by the houses they
 * serve (from the address directory where the server has one, evenly otherwise), the share of
 * houses without power now, per-day shares and half-hour profiles for the retained days (from
 * the schedule templates and the operator's publications), period averages and current outage
 * counts.
 */
package stubs.account;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapFeed {
    private static final int[] PERIODS = {7, 30, 60, 90, 180, 365};

    private MapFeed() {}

    /** Statistics of one operator day. */
    private static final class Day {
        double off, possible, peak;
        int peakFrom = -1, peakTo = -1;
        double hoursMin, hoursMax;
        final double[] profile = new double[48];
    }

    static JSONObject build() throws JSONException {
        Data data = Data.get();
        Instant now = Json.now();
        LocalDate today = Json.today();
        int minute = now.atZone(Json.KYIV).getHour() * 60 + now.atZone(Json.KYIV).getMinute();
        int retention = data.map.optInt("retention_days", 30);
        LocalDate started = LocalDate.parse(data.map.optString("history_started_at", today.minusDays(retention).toString()));
        Map<String, JSONObject> regions = new LinkedHashMap<>();
        JSONArray regionItems = new JSONArray(), cityItems = new JSONArray();
        for (JSONObject region : Json.objects(data.map.getJSONArray("regions"))) {
            regions.put(region.getString("id"), region);
            regionItems.put(entity(region, null, today, now, minute, retention, started));
        }
        for (JSONObject city : Json.objects(data.map.getJSONArray("cities"))) {
            JSONObject region = regions.get(city.getString("region"));
            if (region == null) throw new IllegalStateException("City " + city.optString("id") + " names an unknown region");
            cityItems.put(entity(city, region, today, now, minute, retention, started));
        }
        return Json.object("schema_version", 1, "timezone", "Europe/Kyiv", "today", today.toString(), "minute", minute,
                "generated_at", Json.stamp(now),
                "history_started_at", Json.stamp(started.atStartOfDay(Json.KYIV).toInstant()),
                "retention_days", retention, "regions", regionItems, "cities", cityItems);
    }

    /** Queue weights: the directory's house counts for its operator, even shares otherwise. */
    private static Map<String, Double> shares(String operatorId, List<String> queues, String[] kind) {
        Data data = Data.get();
        Map<String, Double> shares = new LinkedHashMap<>();
        if (operatorId.equals(data.directory.optString("operator_id"))) {
            Map<String, Double> counts = new LinkedHashMap<>();
            double total = 0;
            for (Data.House house : data.houses) {
                for (String queue : house.queues) {
                    if (!queues.contains(queue)) continue;
                    double part = 1.0 / house.queues.size();
                    counts.merge(queue, part, Double::sum);
                    total += part;
                }
            }
            if (total > 0) {
                kind[0] = "directory";
                for (String queue : queues) shares.put(queue, round(counts.getOrDefault(queue, 0.0) / total));
                return shares;
            }
        }
        kind[0] = "uniform";
        for (String queue : queues) shares.put(queue, round(1.0 / queues.size()));
        return shares;
    }

    private static double round(double value) {
        return Math.max(0, Math.min(1, Math.round(value * 10000) / 10000.0));
    }

    private static Day day(String operatorId, LocalDate date, Map<String, Double> shares) {
        Data data = Data.get();
        Day day = new Day();
        double min = Double.MAX_VALUE, max = 0, total = 0;
        for (Map.Entry<String, Double> entry : shares.entrySet()) total += entry.getValue();
        for (Map.Entry<String, Double> entry : shares.entrySet()) {
            List<Data.Slot> slots = data.day(operatorId, entry.getKey(), date);
            if (slots == null) continue;
            double weight = total == 0 ? 0 : entry.getValue() / total;
            int offMinutes = 0;
            for (Data.Slot slot : slots) {
                int length = slot.to - slot.from;
                if (slot.state.equals("off")) offMinutes += length;
                if (slot.state.equals("possible")) day.possible += weight * length / 1440.0;
                if (!slot.state.equals("off")) continue;
                for (int m = slot.from; m < slot.to; m++) day.profile[m / 30] += weight / 30.0;
            }
            day.off += weight * offMinutes / 1440.0;
            min = Math.min(min, offMinutes / 60.0);
            max = Math.max(max, offMinutes / 60.0);
        }
        for (int i = 0; i < 48; i++) day.profile[i] = round(day.profile[i]);
        for (int i = 0; i < 48; i++) {
            if (day.profile[i] > day.peak) {
                day.peak = day.profile[i];
                day.peakFrom = i * 30;
                int end = i;
                while (end + 1 < 48 && day.profile[end + 1] == day.profile[i]) end++;
                day.peakTo = (end + 1) * 30;
            }
        }
        day.off = round(day.off);
        day.possible = round(day.possible);
        day.hoursMin = min == Double.MAX_VALUE ? 0 : min;
        day.hoursMax = max;
        return day;
    }

    private static JSONObject entity(JSONObject source, JSONObject region, LocalDate today, Instant now, int minute,
            int retention, LocalDate started) throws JSONException {
        Data data = Data.get();
        JSONObject parent = region == null ? source : region;
        String operatorId = parent.getString("operator_id");
        JSONObject out = Json.object("id", source.getString("id"), "name", source.getString("name"),
                "operator_id", operatorId, "operator", parent.optString("operator"),
                "lat", source.optDouble("lat", 0), "lon", source.optDouble("lon", 0));
        if (region != null) out.put("region", region.getString("id"));
        boolean available = parent.optBoolean("data", true) && data.scheduleOf(operatorId) != null;
        if (!available) {
            return out.put("weights", Json.object("kind", "uniform", "units", 0, "unit", "houses", "edition", "",
                    "shares", new JSONObject())).put("source", Json.object("state", "unavailable", "checked_at", null))
                    .put("days", new JSONArray());
        }
        List<String> queues = data.queues(operatorId);
        String[] kind = new String[1];
        Map<String, Double> shares = shares(operatorId, queues, kind);
        JSONObject shareJson = new JSONObject();
        for (Map.Entry<String, Double> entry : shares.entrySet()) shareJson.put(entry.getKey(), entry.getValue());
        out.put("weights", Json.object("kind", kind[0], "units", source.optInt("units"), "unit", "houses",
                "edition", kind[0].equals("directory") ? data.directory.optString("edition_date", "") : "",
                "shares", shareJson));
        out.put("source", Json.object("state", "ok", "checked_at", Json.stamp(now)));
        // Now: the queues off at this minute and the next minute any queue changes.
        double off = 0, possible = 0;
        int until = 1440;
        JSONArray queuesOff = new JSONArray();
        for (String queue : queues) {
            List<Data.Slot> slots = data.day(operatorId, queue, today);
            for (Data.Slot slot : slots) {
                if (slot.from <= minute && minute < slot.to) {
                    if (slot.state.equals("off")) {
                        off += shares.get(queue);
                        queuesOff.put(queue);
                    }
                    if (slot.state.equals("possible")) possible += shares.get(queue);
                    until = Math.min(until, slot.to);
                }
            }
        }
        out.put("now", Json.object("off", round(off), "possible", round(possible), "coverage", 1.0,
                "until", Math.max(1, until), "queues_off", queuesOff));
        JSONArray days = new JSONArray();
        LocalDate first = today.minusDays(retention - 1);
        if (first.isBefore(started)) first = started;
        LocalDate last = data.published(operatorId, today.plusDays(1), now) ? today.plusDays(1) : today;
        Map<String, Integer> changes = new HashMap<>();
        for (JSONObject change : State.get().changes)
            if (change.optString("operator_id").equals(operatorId)) changes.merge(change.optString("date"), 1, Integer::sum);
        for (LocalDate date = first; !date.isAfter(last); date = date.plusDays(1)) {
            Day day = day(operatorId, date, shares);
            JSONArray profile = new JSONArray();
            for (double value : day.profile) profile.put(value);
            days.put(Json.object("date", date.toString(), "off", day.off, "possible", day.possible, "peak", day.peak,
                    "peak_from", day.peakFrom < 0 ? null : day.peakFrom, "peak_to", day.peakTo < 0 ? null : day.peakTo,
                    "hours_min", day.hoursMin, "hours_max", day.hoursMax, "coverage", 1.0,
                    "changes", changes.getOrDefault(date.toString(), 0), "profile", profile));
        }
        out.put("days", days);
        JSONObject periods = new JSONObject();
        Map<String, Day> byPlan = new HashMap<>();
        for (int span : PERIODS) {
            double sum = 0, peak = 0;
            int count = 0;
            for (LocalDate date = today.minusDays(span - 1); !date.isAfter(today); date = date.plusDays(1)) {
                if (date.isBefore(started)) continue;
                String key = State.get().published.keySet().stream().anyMatch(k -> k.startsWith(operatorId + "/"))
                        ? date.toString() : data.plan(operatorId, date);
                Day day = byPlan.get(key);
                if (day == null) {
                    day = day(operatorId, date, shares);
                    byPlan.put(key, day);
                }
                sum += day.off;
                // The period's peak is its worst day (the client shows it as such).
                peak = Math.max(peak, day.off);
                count++;
            }
            periods.put(String.valueOf(span), Json.object("days", count, "off", count == 0 ? null : round(sum / count),
                    "peak", count == 0 ? null : round(peak)));
        }
        out.put("periods", periods);
        out.put("events", events(operatorId, region == null ? null : source.getString("name"), today, now));
        return out;
    }

    /** Current outages the operator lists (for a city, only those in it). */
    private static JSONObject events(String operatorId, String city, LocalDate today, Instant now) throws JSONException {
        Data data = Data.get();
        Map<String, Integer> counts = new HashMap<>();
        Set<String> settlements = new LinkedHashSet<>();
        List<JSONObject[]> rows = new ArrayList<>(); // row, and the settlement name it names
        for (JSONObject row : Json.objects(data.outages.optJSONArray("current"))) {
            if (!row.optString("operator_id").equals(operatorId)) continue;
            JSONObject settlement = data.settlement(operatorId, row.optString("settlement"));
            rows.add(new JSONObject[] {row, Json.object("name", settlement == null ? row.optString("settlement") : settlement.optString("label"))});
        }
        if (operatorId.equals(data.directory.optString("operator_id")))
            for (JSONObject row : Json.objects(data.outages.optJSONArray("address")))
                rows.add(new JSONObject[] {row, Json.object("name", row.optString("settlement"))});
        JSONObject site = data.siteOperator(operatorId);
        if (site != null) for (JSONObject row : Json.objects(site.optJSONArray("outages")))
            rows.add(new JSONObject[] {row, Json.object("name", row.optString("city"))});
        for (JSONObject[] pair : rows) {
            JSONObject row = pair[0];
            Instant start = Feed.start(row, today), end = Feed.end(row, today);
            if (end != null && !end.isAfter(now)) continue;
            String name = pair[1].optString("name");
            if (city != null && !Data.core(name).startsWith(Data.core(city))) continue;
            counts.merge(row.optString("type"), 1, Integer::sum);
            settlements.add(Data.core(name));
        }
        return Json.object("emergency", counts.getOrDefault("emergency", 0), "planned", counts.getOrDefault("planned", 0),
                "switching", counts.getOrDefault("switching", 0), "possible", counts.getOrDefault("possible", 0),
                "settlements", settlements.size(), "checked_at", Json.stamp(now));
    }
}
