/*
 * The hourly outage schedules (ГПВ) of queues 1.1 to 6.2 behind the site stand-ins, from
 * stubs/data/sites/queues.json: a cycle of day plans (a date takes plan epochDay mod cycle), each
 * a 48-slot half-hour string per queue ('0' on, '1' off, 'p' maybe), and the time of day at which
 * tomorrow's plan is published. Replaces the operators' own schedule publication.
 */
package stubs.sites;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Queues {
    static final String[] GROUPS = {"1.1", "1.2", "2.1", "2.2", "3.1", "3.2", "4.1", "4.2", "5.1", "5.2", "6.1", "6.2"};

    private final LocalTime published;
    private final List<Map<String, String>> days = new ArrayList<>();

    Queues(JSONObject data) throws JSONException {
        published = LocalTime.MIN.plusMinutes(Sites.minutes(data.getString("tomorrow_published_at")));
        JSONArray source = data.getJSONArray("days");
        for (int i = 0; i < source.length(); i++) {
            JSONObject day = source.getJSONObject(i);
            Map<String, String> plan = new LinkedHashMap<>();
            for (String group : GROUPS) {
                JSONObject windows = day.optJSONObject(group);
                if (windows == null) throw new IllegalStateException("queues.json: day " + i + " lacks " + group);
                char[] slots = "0".repeat(48).toCharArray();
                fill(slots, windows.optJSONArray("off"), '1');
                fill(slots, windows.optJSONArray("maybe"), 'p');
                // DTEK writes whole hours, which cannot mix off and maybe.
                for (int hour = 0; hour < 24; hour++) {
                    char a = slots[2 * hour], b = slots[2 * hour + 1];
                    if (a != b && a != '0' && b != '0')
                        throw new IllegalStateException("queues.json: " + group + " mixes off and maybe in hour " + hour);
                }
                plan.put(group, new String(slots));
            }
            days.add(plan);
        }
        if (days.isEmpty()) throw new IllegalStateException("queues.json: no days");
    }

    private static void fill(char[] slots, JSONArray windows, char state) throws JSONException {
        for (int i = 0; windows != null && i < windows.length(); i++) {
            String[] range = windows.getString(i).split("-");
            int from = Sites.minutes(range[0]), to = Sites.minutes(range[1]);
            if (from % 30 != 0 || to % 30 != 0 || to <= from)
                throw new IllegalStateException("queues.json: bad window " + windows.getString(i));
            for (int slot = from / 30; slot < to / 30; slot++) slots[slot] = state;
        }
    }

    /** Queue → 48 half-hour slots of the date's plan. */
    Map<String, String> plan(LocalDate date) {
        return days.get((int) Math.floorMod(date.toEpochDay(), (long) days.size()));
    }

    /** When the date's plan was published: the day before, at the publication time. */
    LocalDateTime publishedAt(LocalDate date) {
        return date.minusDays(1).atTime(published);
    }

    /** Today, plus tomorrow once its plan is out. */
    List<LocalDate> publishedDays(Instant now) {
        List<LocalDate> out = new ArrayList<>();
        LocalDate today = Sites.today(now);
        out.add(today);
        if (!publishedAt(today.plusDays(1)).isAfter(Sites.local(now))) out.add(today.plusDays(1));
        return out;
    }

    /** The latest publication (of today's or of tomorrow's plan). */
    LocalDateTime lastPublication(Instant now) {
        List<LocalDate> days = publishedDays(now);
        return publishedAt(days.get(days.size() - 1));
    }

    /**
     * The off block of a queue that holds now, or else the next one, across yesterday and the
     * published days; null when there is none. A block that reaches the end of what is published
     * ends there.
     */
    Sites.Window off(String group, Instant now, boolean next) {
        LocalDate first = Sites.today(now).minusDays(1);
        StringBuilder line = new StringBuilder(plan(first).getOrDefault(group, ""));
        for (LocalDate day : publishedDays(now)) line.append(plan(day).getOrDefault(group, ""));
        if (line.length() == 0) return null;
        Instant origin = first.atStartOfDay(Sites.ZONE).toInstant();
        int slots = line.length();
        // The slot holding now; days are 48 slots, so a DST day is off by an hour at most here.
        int current = 0;
        for (int i = 0; i < slots; i++) if (!slotStart(origin, i).isAfter(now)) current = i;
        for (int i = current; i < slots; i++) {
            if (line.charAt(i) != '1') {
                if (!next) return null;
                continue;
            }
            int from = i, to = i;
            while (from > 0 && line.charAt(from - 1) == '1') from--;
            while (to < slots && line.charAt(to) == '1') to++;
            return new Sites.Window(slotStart(origin, from), slotStart(origin, to));
        }
        return null;
    }

    private static Instant slotStart(Instant origin, int slot) {
        LocalDate day = origin.atZone(Sites.ZONE).toLocalDate().plusDays(slot / 48);
        return day.atStartOfDay().plusMinutes(30L * (slot % 48)).atZone(Sites.ZONE).toInstant();
    }

    static boolean known(String group) {
        for (String item : GROUPS) if (item.equals(group)) return true;
        return false;
    }
}
