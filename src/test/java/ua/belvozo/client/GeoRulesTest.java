/*
 * Exercises the rules behind the location pre-fill as plain calls, run under Robolectric so
 * Android's Location and Address classes behave. The tests follow the data's path: GeoTrust grades
 * a GPS fix and a network fix against carrier codes into a verdict with a precision, and GeoMatch
 * normalises names and picks the operator for a geocoded region. GeoSource.Platform turns geocoder
 * candidates into a place, GeoPrefill trims that place to what the precision allows, and
 * GeoCoverage walks a directory level by level. Here the directory is scripted from a map of JSON
 * rows per level and answers synchronously, so each check delivers its result before returning.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The rules behind the location pre-fill: GeoTrust, GeoMatch, GeoPrefill, GeoCoverage, GeoSource. */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {
    /**
     * Builds a fix that passes every check. Its fourth argument is 1_000, where 130_000 yields
     * STALE below. Its fifth is false, and true yields MOCK. Its sixth is 0, where 700_000 yields
     * CLOCK.
     */
    private static GeoTrust.Fix fix(double latitude, double longitude, float accuracy) {
        return new GeoTrust.Fix(latitude, longitude, accuracy, 1_000, false, 0);
    }

    @Test public void trustRefusesForeignCarriersAndUnreliableFixes() {
        GeoTrust.Fix good = fix(50.62, 26.25, 10);
        // MCC 260 with ISO pl is a foreign carrier, so the verdict is FOREIGN_NETWORK and
        // manual-only even though both fixes are good.
        assertEquals(GeoTrust.Problem.FOREIGN_NETWORK, GeoTrust.evaluate(good, good, "260", "pl").problem);
        assertTrue(GeoTrust.evaluate(good, good, "260", "pl").manualOnly());
        // An unknown carrier is no reason to refuse; a Ukrainian ISO passes whatever the MCC.
        assertEquals(GeoTrust.Problem.NONE, GeoTrust.evaluate(good, good, "", "").problem);
        assertEquals(GeoTrust.Problem.NONE, GeoTrust.evaluate(good, good, "999", "UA").problem);
        // With the fifth argument true the fix is refused as MOCK despite good coordinates and
        // accuracy.
        assertEquals(GeoTrust.Problem.MOCK, GeoTrust.check(new GeoTrust.Fix(50.62, 26.25, 10, 0, true, 0), true));
        // Coordinates outside the country are refused as ABROAD.
        assertEquals(GeoTrust.Problem.ABROAD, GeoTrust.check(fix(52.23, 21.01, 10), true));
        // The same 700_000 sixth argument gives CLOCK only when check's second argument is true
        // and NONE when it is false, so that flag switches the clock test on or off.
        assertEquals(GeoTrust.Problem.CLOCK, GeoTrust.check(new GeoTrust.Fix(50.62, 26.25, 10, 0, false, 700_000), true));
        assertEquals(GeoTrust.Problem.NONE, GeoTrust.check(new GeoTrust.Fix(50.62, 26.25, 10, 0, false, 700_000), false));
        // A fourth argument of 130_000 is STALE while the 1_000 used by fix passes, so the age
        // limit lies between the two.
        assertEquals(GeoTrust.Problem.STALE, GeoTrust.check(new GeoTrust.Fix(50.62, 26.25, 10, 130_000, false, 0), false));
        // An accuracy of 25_000 is INACCURATE, while 2_000 still grades SETTLEMENT in the next
        // test.
        assertEquals(GeoTrust.Problem.INACCURATE, GeoTrust.check(fix(50.62, 26.25, 25_000), false));
        // A platform fix without an accuracy is unusable.
        Location bare = new Location("network");
        bare.setLatitude(50.62);
        bare.setLongitude(26.25);
        // The elapsed time is set to now so the fix is fresh; only the accuracy, never set, is
        // left to fail.
        bare.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        assertEquals(GeoTrust.Problem.INACCURATE, GeoTrust.check(GeoSource.Platform.fix(bare, false), false));
        // Both failed: the earlier problem in the list is shown.
        GeoTrust.Verdict both = GeoTrust.evaluate(new GeoTrust.Fix(50.62, 26.25, 10, 130_000, false, 0), null, "255", "ua");
        // MCC 255 with ISO ua passes the carrier test, so only the stale GPS fix and the absent
        // network fix decide the result.
        assertEquals(GeoTrust.Problem.STALE, both.problem);
        assertTrue(both.manualOnly());
    }

    @Test public void trustGradesWhatTheFixesAgreeOn() {
        // The two fixes differ by 0.0002 degrees on each axis, a couple of dozen metres, close
        // enough to agree.
        GeoTrust.Fix gps = fix(50.6196, 26.2513, 8), network = fix(50.6198, 26.2515, 25);
        GeoTrust.Verdict agreed = GeoTrust.evaluate(gps, network, "255", "ua");
        assertTrue(agreed.confirmed);
        // assertSame shows the verdict keeps the GPS object itself as its point, not a copy or an
        // average.
        assertSame(gps, agreed.point);
        // Confirmed GPS with 8 m accuracy earns HOUSE.
        assertEquals(GeoTrust.Precision.HOUSE, agreed.precision);
        // Kilometres apart: the network fix is used, unconfirmed, and GPS is marked conflicting.
        GeoTrust.Verdict apart = GeoTrust.evaluate(gps, fix(50.64, 26.25, 25), "255", "ua");
        // Latitude 50.64 puts the network fix about 2 km from GPS, so GPS is marked CONFLICT.
        assertSame(GeoTrust.Problem.CONFLICT, apart.gpsProblem);
        // STREET follows from the network fix's 25 m accuracy, as with 30 m below.
        assertEquals(GeoTrust.Precision.STREET, apart.precision);
        // A network fix alone never reaches a house; GPS alone earns nothing until confirmed.
        assertEquals(GeoTrust.Precision.STREET, GeoTrust.evaluate(null, fix(50.62, 26.25, 30), "255", "ua").precision);
        // At 2_000 m accuracy the network fix falls back to SETTLEMENT.
        assertEquals(GeoTrust.Precision.SETTLEMENT, GeoTrust.evaluate(null, fix(50.62, 26.25, 2_000), "255", "ua").precision);
        // GPS with no network fix to confirm it yields an unverified verdict.
        assertTrue(GeoTrust.evaluate(gps, null, "255", "ua").unverified());
        // A pin is graded by the zoom it was placed at.
        assertEquals(GeoTrust.Precision.HOUSE, GeoTrust.pinPrecision(17));
        assertEquals(GeoTrust.Precision.STREET, GeoTrust.pinPrecision(15));
        assertEquals(GeoTrust.Precision.SETTLEMENT, GeoTrust.pinPrecision(12));
        assertEquals(GeoTrust.Precision.REGION, GeoTrust.pinPrecision(11));
    }

    @Test public void matchPicksTheOperatorOfTheGeocodedRegion() {
        // Each operator carries its region as the directory writes it: oblasts in Ukrainian, Kyiv
        // as "м. Київ".
        ScheduleRepository.Operator rivne = operator("rivneoblenergo", "Рівненська область");
        ScheduleRepository.Operator kyiv = operator("dtekkem", "м. Київ");
        ScheduleRepository.Operator dnem = operator("dtekdnem", "Дніпропетровська область");
        ScheduleRepository.Operator cek = operator("cek", "Дніпропетровська область");
        List<ScheduleRepository.Operator> all = Arrays.asList(rivne, kyiv, dnem, cek);
        assertSame(rivne, GeoMatch.operator("Рівненська область", all));
        // An English geocoder name reaches the same Ukrainian region, so matching does not depend
        // on the geocoder's language.
        assertSame(rivne, GeoMatch.operator("Rivne Oblast", all));
        // Both "Київ" and "Kyiv City" resolve to the operator listed as "м. Київ".
        assertSame(kyiv, GeoMatch.operator("Київ", all));
        assertSame(kyiv, GeoMatch.operator("Kyiv City", all));
        // Two operators of one region: the list's order decides.
        assertSame(dnem, GeoMatch.operator("Dnipropetrovsk Oblast", all));
        // Kyiv oblast has no operator in the list and is not mistaken for the city, so the result
        // is null.
        assertNull(GeoMatch.operator("Київська область", all));
        // An empty region matches nothing.
        assertNull(GeoMatch.operator("", all));
    }

    private static ScheduleRepository.Operator operator(String id, String region) {
        // The id doubles as the third constructor argument, and each operator gets the single
        // queue "1.1".
        return new ScheduleRepository.Operator(id, region, id, Collections.singletonList("1.1"));
    }

    @Test public void namesAreComparedByTheirCores() {
        // settlementCore drops the "м." prefix and the bracketed district, then lowercases.
        assertEquals("рівне", GeoMatch.settlementCore("м. Рівне (Рівненський район)"));
        // The full word "село" is stripped as well.
        assertEquals("біла криниця", GeoMatch.settlementCore("село Біла Криниця"));
        // streetName removes the trailing street type but keeps the case; streetCore below also
        // lowercases.
        assertEquals("Дерибасівська", GeoMatch.streetName("Дерибасівська вулиця"));
        // Abbreviated types such as "просп." are removed too.
        assertEquals("дмитра яворницького", GeoMatch.streetCore("просп. Дмитра Яворницького"));
        // The typographic apostrophe becomes the ASCII one, so both spellings compare equal.
        assertEquals("мар'їнка", GeoMatch.core("Мар’їнка"));
        // houseCore squeezes the spaces around a slash and joins a number to its letter across a
        // dash, lowercasing the letter.
        assertEquals("16/33", GeoMatch.houseCore("16 / 33"));
        assertEquals("3а", GeoMatch.houseCore("3 - А"));
        // A dash between two numbers is a range, not one house, so the result is null.
        assertNull(GeoMatch.houseCore("12-14"));
        List<String> streets = Arrays.asList("вул. Соборна", "Соборна вулиця", "вул. Київська");
        // Two entries share the core "соборна", so unique refuses with -1 rather than choose; a
        // single match returns its index, here 2.
        assertEquals(-1, GeoMatch.unique(streets, GeoMatch::streetCore, "соборна"));
        assertEquals(2, GeoMatch.unique(streets, GeoMatch::streetCore, "київська"));
    }

    @Test public void prefillKeepsOnlyWhatThePrecisionVouchesFor() {
        GeoSource.Place place = new GeoSource.Place("UA", "Рівненська область", "Рівне", "вулиця Соборна", "12");
        // HOUSE keeps settlement, street and house as the geocoder gave them.
        GeoPrefill house = GeoPrefill.of(place, GeoTrust.Precision.HOUSE, false);
        assertEquals(Arrays.asList("Рівне", "вулиця Соборна", "12"), Arrays.asList(house.settlement, house.street, house.house));
        // STREET blanks the house to an empty string, not null.
        GeoPrefill street = GeoPrefill.of(place, GeoTrust.Precision.STREET, true);
        assertEquals(Arrays.asList("Рівне", "вулиця Соборна", ""), Arrays.asList(street.settlement, street.street, street.house));
        // Each lower grade blanks one more field: SETTLEMENT the street, REGION the settlement.
        assertEquals("", GeoPrefill.of(place, GeoTrust.Precision.SETTLEMENT, false).street);
        assertEquals("", GeoPrefill.of(place, GeoTrust.Precision.REGION, false).settlement);
        GeoSource.Place range = new GeoSource.Place("UA", "Рівненська область", "Рівне", "вулиця Соборна", "12-14");
        // A range house number is dropped even at HOUSE, in line with houseCore returning null for
        // "12-14".
        assertEquals("", GeoPrefill.of(range, GeoTrust.Precision.HOUSE, false).house);
    }

    @Test public void geocoderAnswerTakesTheFirstCandidateWithAStreet() {
        // The first candidate carries only a locality and no thoroughfare.
        Address area = address(null, null);
        area.setLocality("Рівне");
        Address named = address("вулиця Соборна", "12");
        named.setAdminArea("Рівненська область");
        // Street, house and region come from the second candidate while the locality still comes
        // from the first, so the place merges fields across candidates.
        GeoSource.Place place = GeoSource.Platform.place(Arrays.asList(area, named));
        assertEquals("вулиця Соборна", place.street);
        assertEquals("12", place.house);
        assertEquals("Рівне", place.locality);
        assertEquals("Рівненська область", place.region);
        // No candidates give a null place.
        assertNull(GeoSource.Platform.place(Collections.emptyList()));
    }

    private static Address address(String street, String house) {
        // Uses the uk-UA locale and country UA; a null street or house leaves that field unset.
        Address address = new Address(Locale.forLanguageTag("uk-UA"));
        address.setCountryCode("UA");
        address.setThoroughfare(street);
        address.setSubThoroughfare(house);
        return address;
    }

    /** A directory that answers each query from the rows given by level. */
    private static GeoCoverage directory(Map<String, String> levels) {
        // The lambda receives the request path and answers at once through the callback, so
        // GeoCoverage gets its rows synchronously.
        return new GeoCoverage((path, callback) -> {
            // Only the level query parameter selects the rows.
            String level = android.net.Uri.parse(path).getQueryParameter("level");
            try {
                // A level left out of the map answers with a null body and the network error
                // string, which is how a test makes a level fail; other levels get their rows
                // wrapped under "items".
                if (!levels.containsKey(level)) callback.done(null, R.string.account_network_error);
                else callback.done(new JSONObject("{\"items\":" + levels.get(level) + "}"), 0);
            } catch (org.json.JSONException e) {
                // JSONObject's constructor throws a checked exception the lambda cannot declare,
                // so bad test data surfaces as IllegalStateException.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Runs a coverage check for the Rivne operator and collects the answers; asserting exactly one
     * catches a callback fired twice or never.
     */
    private static GeoCoverage.Result check(GeoCoverage coverage, String settlement, String street, String house) {
        List<GeoCoverage.Result> results = new ArrayList<>();
        coverage.check(operator("rivneoblenergo", "Рівненська область"), true,
                new GeoPrefill(settlement, street, house, false), results::add);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test public void coverageFollowsTheDirectoryDownToTheHouse() {
        Map<String, String> levels = new HashMap<>();
        // One settlement, one street and two houses, spelled with the directory's abbreviations
        // while the prefill uses full words.
        levels.put("settlement", "[{\"settlement\":\"м. Рівне\",\"district\":\"Рівненський район\"}]");
        levels.put("street", "[{\"street\":\"вул. Соборна\"}]");
        levels.put("house", "[{\"house\":\"20\",\"queues\":[\"3.1\",\"2.1\"]},{\"house\":\"2\",\"queues\":[\"5.1\"]}]");
        // "Рівне" meets "м. Рівне" and "вулиця Соборна" meets "вул. Соборна" by their cores, and
        // house 20 is found.
        GeoCoverage.Result covered = check(directory(levels), "Рівне", "вулиця Соборна", "20");
        assertEquals(GeoCoverage.State.COVERED, covered.state);
        // Queues come back sorted: the row's "3.1", "2.1" become "2.1", "3.1".
        assertEquals(Arrays.asList("2.1", "3.1"), covered.queues);
        // House 21 is not among the rows, giving HOUSE_MISSING.
        assertEquals(GeoCoverage.State.HOUSE_MISSING, check(directory(levels), "Рівне", "вулиця Соборна", "21").state);
        // An unknown street stops at STREET_MISSING.
        assertEquals(GeoCoverage.State.STREET_MISSING, check(directory(levels), "Рівне", "вулиця Шевченка", "1").state);
        // A settlement absent from the directory gives a result whose blocks() is true.
        assertTrue(check(directory(levels), "Дубно", "вулиця Соборна", "1").blocks());
        // Without a house level the lookup fails instead of finding nothing, so the state is
        // UNKNOWN, not HOUSE_MISSING.
        levels.remove("house");
        assertEquals(GeoCoverage.State.UNKNOWN, check(directory(levels), "Рівне", "вулиця Соборна", "20").state);
        // No settlement: nothing to check.
        List<GeoCoverage.Result> none = new ArrayList<>();
        directory(levels).check(operator("x", "y"), true, new GeoPrefill("", "", "", false), none::add);
        // With an empty prefill the callback still fires once, with null.
        assertEquals(Collections.singletonList(null), none);
    }

    @Test public void coverageReadsThePlacesResolverDecision() throws Exception {
        // A none decision with the outside_gpv notice reads as OUTSIDE.
        assertEquals(GeoCoverage.State.OUTSIDE,
                GeoCoverage.decision(new JSONObject("{\"decision\":\"none\",\"notice\":\"outside_gpv\"}")).state);
        // A choice offering only a settlement_partial candidate counts as NO_QUEUE.
        assertEquals(GeoCoverage.State.NO_QUEUE, GeoCoverage.decision(new JSONObject(
                "{\"decision\":\"choose\",\"candidates\":[{\"queue\":\"2.1\",\"tier\":\"settlement_partial\"}]}")).state);
        GeoCoverage.Result choose = GeoCoverage.decision(new JSONObject("{\"decision\":\"choose\",\"candidates\":"
                + "[{\"queue\":\"4.1\",\"tier\":\"street\"},{\"queue\":\"2.2\",\"tier\":\"house\"}]}"));
        // Street and house candidates both survive, sorted by queue rather than by tier.
        assertEquals(Arrays.asList("2.2", "4.1"), choose.queues);
        // A unique decision takes the recommended queue even with an empty candidate list.
        assertEquals(Collections.singletonList("3.1"), GeoCoverage.decision(
                new JSONObject("{\"decision\":\"unique\",\"recommended\":\"3.1\",\"candidates\":[]}")).queues);
    }
}
