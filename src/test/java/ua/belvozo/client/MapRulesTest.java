/*
 * Checks OutageMap parsing and helpers and RegionShapes hit testing without the UI. One valid
 * payload is built fresh for each use. The rejection test changes a single field of a new copy per
 * case, so a failure names the one rule that let it through. Bins, percent labels, plural forms,
 * search keys and filters are pure calls, and the shape test loads the region shapes bundled with
 * the application.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the outage map rests on: payload validation, values per metric, bins, labels, hits. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    @Before public void setUp() throws Exception {
        stubs.Servers.start();
    }

    private static JSONObject payload() throws JSONException {
        JSONArray profile = new JSONArray();
        // The profile has exactly OutageMap.PROFILE entries, the first 16 at 0.5; the "profile"
        // case shows that one fewer is rejected.
        for (int i = 0; i < OutageMap.PROFILE; i++) profile.put(i < 16 ? 0.5 : 0.0);
        // The region is Rivne, with shares summing to 1 and NOW off at 0.5 until minute 480. Its
        // days run newest first, today with a profile and yesterday without, and period "7" feeds
        // WEEK.
        JSONObject region = new JSONObject()
                .put("id", "rivnenska").put("name", "Рівненська область")
                .put("operator_id", "rivneoblenergo").put("operator", "Рівнеобленерго")
                .put("weights", new JSONObject().put("kind", "uniform").put("units", 0)
                        .put("shares", new JSONObject().put("1.1", 0.5).put("1.2", 0.5)))
                .put("now", new JSONObject().put("off", 0.5).put("possible", 0.0)
                        .put("coverage", 1.0).put("until", 480).put("queues_off", new JSONArray().put("1.1")))
                .put("days", new JSONArray()
                        .put(day("2025-01-10", 0.25, profile))
                        .put(day("2025-01-09", 0.0, null)))
                .put("periods", new JSONObject().put("7", new JSONObject().put("days", 2).put("off", 0.125).put("peak", 0.25)));
        // The root sets schema 1, Kyiv zone, today 2025-01-10 at minute 600, and a null history
        // start.
        return new JSONObject().put("schema_version", 1).put("timezone", "Europe/Kyiv")
                .put("today", "2025-01-10").put("minute", 600)
                .put("generated_at", "2025-01-10T10:00:00+02:00").put("history_started_at", JSONObject.NULL)
                .put("regions", new JSONArray().put(region)).put("cities", new JSONArray());
    }

    private static JSONObject day(String date, double off, JSONArray profile) throws JSONException {
        // peak is twice off, and the peak window is set only when off is positive; otherwise both
        // ends are JSON null.
        JSONObject day = new JSONObject().put("date", date).put("off", off).put("possible", 0.0)
                .put("peak", off * 2).put("peak_from", off > 0 ? 0 : JSONObject.NULL)
                .put("peak_to", off > 0 ? 480 : JSONObject.NULL)
                .put("hours_min", 0.0).put("hours_max", 8.0).put("coverage", 1.0);
        return profile == null ? day : day.put("profile", profile);
    }

    @Test public void parseReadsValuesPerMetric() throws Exception {
        OutageMap map = OutageMap.parse(payload());
        OutageMap.Entity region = map.region("rivnenska");
        // NOW reads now.off, 0.5, while TODAY reads today's day entry, 0.25.
        assertEquals(0.5, region.value(OutageMap.Metric.NOW, map.today), 0);
        assertEquals(0.25, region.value(OutageMap.Metric.TODAY, map.today), 0);
        // Yesterday's off of 0 is CLEAR; tomorrow has no day, so it is NO_DATA.
        assertEquals(OutageMap.Status.CLEAR, OutageMap.status(region, OutageMap.Metric.YESTERDAY, map.today));
        assertEquals(OutageMap.Status.NO_DATA, OutageMap.status(region, OutageMap.Metric.TOMORROW, map.today));
        assertEquals(0.125, region.value(OutageMap.Metric.WEEK, map.today), 0);
        // MONTH has no period in the payload, so its value is null, not 0.
        assertNull(region.value(OutageMap.Metric.MONTH, map.today));
        assertEquals(OutageMap.Status.OFF, OutageMap.status(map.region("volynska"), OutageMap.Metric.NOW, map.today));
        // retentionDays is 30 with no field for it in the payload.
        assertEquals(30, map.retentionDays);
        assertNull(map.historyStarted);
    }

    /** Any bad field rejects the whole payload, so the map shows its error state instead. */
    @Test public void parseRejectsMalformedPayloads() throws Exception {
        // Each case changes a fresh payload in one place: schema 2, a zone other than Kyiv, minute
        // 1440 past the day's last, a share above 1, an until of 0, a profile one short, a day two
        // days after today, no generation time, and month 13.
        String[] cases = {"schema", "zone", "minute", "share", "until", "profile", "future day", "no time", "bad date"};
        for (String name : cases) {
            JSONObject root = payload();
            JSONObject region = root.getJSONArray("regions").getJSONObject(0);
            JSONObject day = region.getJSONArray("days").getJSONObject(0);
            switch (name) {
                case "schema": root.put("schema_version", 2); break;
                case "zone": root.put("timezone", "UTC"); break;
                case "minute": root.put("minute", 1440); break;
                case "share": region.getJSONObject("weights").getJSONObject("shares").put("1.1", 1.5); break;
                case "until": region.getJSONObject("now").put("until", 0); break;
                case "profile": day.getJSONArray("profile").remove(0); break;
                case "future day": day.put("date", "2025-01-12"); break;
                case "no time": root.remove("generated_at"); break;
                case "bad date": root.put("today", "2025-13-01"); break;
            }
            try {
                OutageMap.parse(root);
                // Only JSONException counts as a rejection; any other exception fails the test.
                fail("accepted " + name);
            } catch (JSONException expected) {
                // rejected as it should be
            }
        }
    }

    @Test public void binsLabelsAndSearch() {
        assertEquals(-1, OutageMap.bin(null));
        // Bin 0 holds only exactly zero; 0.2 is still bin 1 and 0.21 bin 2, so a bin includes its
        // upper edge; 1.0 is bin 5 and null is -1.
        assertEquals(0, OutageMap.bin(0.0));
        assertEquals(1, OutageMap.bin(0.2));
        assertEquals(2, OutageMap.bin(0.21));
        assertEquals(5, OutageMap.bin(1.0));
        // Percent labels round to whole numbers, so 0.456 shows 46%, but the extremes read "<1%"
        // for 0.004 and ">99%" for 0.995.
        assertEquals("<1%", OutageMap.percent(0.004));
        assertEquals(">99%", OutageMap.percent(0.995));
        assertEquals("46%", OutageMap.percent(0.456));
        // Ukrainian plural forms: 21 takes form 0, 23 form 1, and 12 form 2.
        assertEquals(0, OutageMap.ukrainianPlural(21));
        assertEquals(1, OutageMap.ukrainianPlural(23));
        assertEquals(2, OutageMap.ukrainianPlural(12));
        // searchKey trims, lowercases and drops the apostrophe.
        assertEquals("камянське", OutageMap.searchKey("  Кам’янське "));
        // A typed г matches Ґ.
        assertEquals(true, OutageMap.matches("Ґалицьке", "гал"));
        // NO_DATA accepts no-data entries, while OUTAGE turns away clear ones.
        assertEquals(true, OutageMap.Filter.NO_DATA.accepts(OutageMap.Status.NO_DATA));
        assertEquals(false, OutageMap.Filter.OUTAGE.accepts(OutageMap.Status.CLEAR));
    }

    /** A tap on the map finds the shape under the finger: Kyiv city lies over Kyiv region. */
    @Test public void shapesAreHitWhereTheyLie() {
        // The application bundles 27 region shapes.
        RegionShapes shapes = RegionShapes.bundled(RuntimeEnvironment.getApplication());
        assertEquals(27, shapes.regions.size());
        // A point in Kyiv city hits the city rather than the region around it, so the inner shape
        // wins.
        assertEquals("kyiv-city", shapes.hit(RegionShapes.x(30.52), RegionShapes.y(50.45)).id);
        assertEquals("kyivska", shapes.hit(RegionShapes.x(30.2), RegionShapes.y(49.7)).id);
        assertEquals("rivnenska", shapes.hit(RegionShapes.x(25.73), RegionShapes.y(50.42)).id);
        // A point with no shape under it returns null.
        assertNull(shapes.hit(RegionShapes.x(31.5), RegionShapes.y(45.0)));
    }
}
