/*
 * Tests which operator sites the phone reads for itself and how each site client turns the stub
 * servers' answers into cities, streets, houses and queue slots. It also checks when a client
 * rejects an answer: with an IOException for a malformed reply, or with SiteLookup.Refused
 * carrying a message resource for a case shown to the user. The lookup tests follow a chain of
 * calls in which the Item found by cities() is passed to streets(), and both are then passed to
 * the house or queue call. The shared rules for seven-slot queue rows, for lists of several
 * connections, and for the Chernivtsi form rows are tested directly.
 */
package ua.belvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules behind the site jobs: which sites the phone reads itself, and how each site client
 * reads (and refuses) the answers of the operator-site stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteRulesTest {
    @Before public void setUp() throws Exception {
        stubs.Servers.start();
    }

    /**
     * Builds an operator with one queue, 1.1, and site support switched on. Each test then varies
     * only the site kind and the base address.
     */
    private static ScheduleRepository.Operator site(String kind, String base) {
        ScheduleRepository.Operator operator = new ScheduleRepository.Operator("op", "Область", "Оператор",
                Collections.singletonList("1.1"));
        operator.siteSupported = true;
        operator.siteKind = kind;
        operator.siteBase = base;
        return operator;
    }

    /**
     * Looks up an item by its exact label. If the label is missing, the test fails with a message
     * naming that label instead of failing later on a null.
     */
    private static SiteLookup.Item item(List<SiteLookup.Item> items, String label) {
        for (SiteLookup.Item item : items) if (item.label().equals(label)) return item;
        throw new AssertionError("No " + label);
    }

    @Test public void onlyTheOperatorsOwnSitesAreReadByThePhone() {
        // The same DTEK kind is accepted with the operator's own address but gives null with a
        // loopback address as its base.
        assertTrue(SiteLookup.of(site(DtekLookup.KIND, "https://www.dtek-dnem.com.ua/ua/"), "") instanceof DtekLookup);
        assertNull(SiteLookup.of(site(DtekLookup.KIND, "https://127.0.0.1/ua/"), ""));
        assertTrue(SiteLookup.of(site(SiteLookup.Soe.KIND, SiteLookup.Soe.PRODUCTION), "") instanceof SiteLookup.Soe);
        // The server kinds are read by the account server, never by the phone.
        ScheduleRepository.Operator server = site("soe-server-v1", "");
        assertNull(SiteLookup.of(server, ""));
        assertTrue(SiteLookup.supports(server, ""));
        // This operator has no site kind. It is found only through its phone-outages kind and URL.
        // The production URL is accepted, but another page on the same host is rejected.
        ScheduleRepository.Operator cv = site("", "");
        cv.phoneOutagesKind = CvOutages.KIND;
        cv.phoneOutagesUrl = CvOutages.PRODUCTION;
        assertTrue(CvOutages.of(cv, "") != null);
        cv.phoneOutagesUrl = "https://oblenergo.cv.ua/other.php";
        assertNull(CvOutages.of(cv, ""));
    }

    @Test public void dtekAnswerIsRefusedForAnythingButQueueGroups() throws Exception {
        Instant now = Instant.now();
        JSONObject answer = new JSONObject("{\"result\":true,\"data\":{"
                + "\"12\":{\"sub_type_reason\":[\"GPV3.1\"]},"
                + "\"19\":{\"cek\":\"1\",\"sub_type_reason\":[\"GPV1002.1\",\"Інше\"]}}}");
        // A single entry GPV3.1 gives seven slots with 3.1 at index 3 and null in every other
        // slot.
        assertEquals(Arrays.asList(null, null, null, "3.1", null, null, null),
                DtekLookup.queues(DtekLookup.houses(answer, now).get("12").groups));
        // House 19 is marked cek. Its GPV entry yields the cek groups ["2.1"], and the extra Інше
        // entry beside it does not cause a rejection.
        assertEquals(Collections.singletonList("2.1"), DtekLookup.houses(answer, now).get("19").cekGroups);
        // A house whose only entry is not a GPV group is rejected with the message Unexpected
        // group.
        IOException group = assertThrows(IOException.class, () -> DtekLookup.houses(new JSONObject(
                "{\"result\":true,\"data\":{\"1\":{\"sub_type_reason\":[\"Аварія\"]}}}"), now));
        assertEquals("Unexpected group", group.getMessage());
        // The start time, 10:00, is after the end time, 09:00, on the same day, so the answer is
        // rejected.
        assertThrows(IOException.class, () -> DtekLookup.houses(new JSONObject("{\"result\":true,\"data\":{\"1\":"
                + "{\"type\":\"2\",\"start_date\":\"10:00 16.12.2026\",\"end_date\":\"09:00 16.12.2026\"}}}"), now));
        // When result is false, the answer gives an empty map instead of an exception.
        assertTrue(DtekLookup.houses(new JSONObject("{\"result\":false}"), now).isEmpty());
    }

    @Test public void dtekPortalGivesTheLinkedOperatorsGroupsForItsHouses() throws Exception {
        // The steps run in order: a session for the base address, then cities, then streets within
        // the chosen city, then a house on the chosen street.
        DtekLookup lookup = DtekLookup.session("https://www.dtek-dnem.com.ua/ua/");
        SiteLookup.Item city = item(lookup.cities("Дні"), "м. Дніпро");
        SiteLookup.Item street = item(lookup.streets(city, "Яворн"), "просп. Дмитра Яворницького");
        DtekLookup.House cek = lookup.house(city, street, new SiteLookup.Item(0, "19"));
        assertTrue(cek.cek);
        assertEquals(Collections.singletonList("2.1"), cek.cekGroups);
        // House 1 gives queue 1.1 in slot 3. A house the portal does not know, 999, ends in an
        // IOException.
        assertEquals("1.1", lookup.queues(city, street, new SiteLookup.Item(0, "1")).get(3));
        assertThrows(IOException.class, () -> lookup.queues(city, street, new SiteLookup.Item(0, "999")));
    }

    @Test public void dtekScheduleDayThatTurnsFromOnToOffIsAChange() throws Exception {
        LocalDate day = LocalDate.of(2026, 12, 17);
        // The same queue and day with all 24 hours switched from yes to no must give a different
        // signature, so the change can be detected.
        assertNotEquals(dtekDay(day, "yes").signature("1.1", day), dtekDay(day, "no").signature("1.1", day));
    }

    /**
     * Builds a DTEK schedule for one day. The day is keyed by the epoch second of its start in
     * Schedule.ZONE, and all 24 hours of GPV1.1 are set to the given value.
     */
    private static DtekSchedule dtekDay(LocalDate day, String value) throws Exception {
        JSONObject hours = new JSONObject();
        for (int hour = 1; hour <= 24; hour++) hours.put(String.valueOf(hour), value);
        return new DtekSchedule(DtekSchedule.entry("dtek-oem").put("data", new JSONObject().put(
                String.valueOf(day.atStartOfDay(Schedule.ZONE).toEpochSecond()), new JSONObject().put("GPV1.1", hours))));
    }

    @Test public void poeRefusesSeveralConnectionsAndUnknownAccounts() throws Exception {
        PoeLookup lookup = PoeLookup.session(PoeLookup.PRODUCTION);
        SiteLookup.Item city = item(lookup.cities("Полт"), "м. Полтава");
        SiteLookup.Item street = item(lookup.streets(city, "Собор"), "вул. Соборності");
        // House 1 gives queue 3.2. House 12 has several connections and is rejected with the
        // site_poe_many message.
        assertEquals("3.2", SiteLookup.gpv(lookup.queues(city, street, new SiteLookup.Item(0, "1"))).get(0));
        SiteLookup.Refused many = assertThrows(SiteLookup.Refused.class,
                () -> lookup.queues(city, street, new SiteLookup.Item(0, "12")));
        assertEquals(R.string.site_poe_many, many.message);
        // A known account gives an address. An unknown account is rejected with a user message. An
        // account with a non-digit character is rejected with a plain IOException.
        PoeLookup.AccountAnswer known = lookup.account("7654321", Instant.now());
        assertTrue(known.address, known.address.contains("Кременчук"));
        assertEquals(R.string.site_poe_account_none,
                assertThrows(SiteLookup.Refused.class, () -> lookup.account("1111111", Instant.now())).message);
        assertThrows(IOException.class, () -> lookup.account("12a45", Instant.now()));
    }

    @Test public void toeAndSoeReadTheSevenQueueSlots() throws Exception {
        ToeLookup toe = ToeLookup.session(ToeLookup.PRODUCTION);
        SiteLookup.Item city = item(toe.cities("Терн"), "Тернопіль");
        SiteLookup.Item street = item(toe.streets(city, "Русь"), "вул. Руська");
        // The TOE house 12А lists two queues, and gpv returns both of them in order.
        assertEquals(Arrays.asList("3.1", "3.2"), SiteLookup.gpv(toe.queues(city, street, new SiteLookup.Item(0, "12А"))));
        SiteLookup.Soe soe = new SiteLookup.Soe(SiteLookup.Soe.PRODUCTION);
        SiteLookup.Item sumy = item(soe.cities("Сум"), "м. Суми");
        SiteLookup.Item main = item(soe.streets(sumy, "Собор"), "вул. Соборна");
        // The SOE site needs one more step than the others: the house is looked up before its
        // queues.
        SiteLookup.Item first = item(soe.houses(sumy, main, "1"), "1");
        assertEquals(Arrays.asList("2", "5", null, "3.1", null, null, null), soe.queues(sumy, main, first));
        // The shared row rules: seven slots, each a list of queue numbers.
        assertThrows(IOException.class, () -> SiteLookup.queues(new JSONArray(
                "[null,null,null,[\"2\",null,null,\"3.1; 4\",null,null,null]]")));
        // A row with only four slots is rejected.
        assertThrows(IOException.class, () -> SiteLookup.queues(new JSONArray("[null,null,null,[\"2\",null,null,\"3.1\"]]")));
        // From 3.1,12,3.1,4.2 the result is 3.1 and 4.2: the repeated 3.1 and the entry 12 do not
        // appear.
        assertEquals(Arrays.asList("3.1", "4.2"), SiteLookup.gpv(Arrays.asList(null, null, null, "3.1,12,3.1,4.2", null, null, null)));
    }

    @Test public void serverListsSeveralConnectionsOnlyWhenWellFormed() throws Exception {
        // The repeated 3.1 is listed once, in the order first seen. All entries must share one
        // match kind, which is returned as match.
        SiteLookup.Many many = SiteLookup.Many.of(new JSONArray(
                "[{\"queue\":\"3.1\",\"match\":\"house\"},{\"queue\":\"4.1\",\"match\":\"house\"},{\"queue\":\"3.1\",\"match\":\"house\"}]"));
        assertEquals(Arrays.asList("3.1", "4.1"), many.queues);
        assertEquals("house", many.match);
        // Two different match kinds give an empty queue list.
        assertTrue(SiteLookup.Many.of(new JSONArray(
                "[{\"queue\":\"3.1\",\"match\":\"house\"},{\"queue\":\"4.1\",\"match\":\"street\"}]")).queues.isEmpty());
        // A single entry for queue 7.1 also gives an empty queue list.
        assertTrue(SiteLookup.Many.of(new JSONArray("[{\"queue\":\"7.1\",\"match\":\"house\"}]")).queues.isEmpty());
    }

    /**
     * Builds a Chernivtsi tracking for queue 1.1 and sets only the place fields: settlement id,
     * settlement, street and house.
     */
    private static PrototypeStore.Tracking place(String settlementId, String settlement, String street, String house) {
        PrototypeStore.Tracking tracking = new PrototypeStore.Tracking("t-cv", "Дім",
                new Schedule.QueueKey("chernivtsioblenergo", "1.1"), 1, 0, true);
        tracking.placeSettlementId = settlementId;
        tracking.placeSettlement = settlement;
        tracking.placeStreet = street;
        tracking.placeHouse = house;
        return tracking;
    }

    @Test public void cvFormRowsCountOnlyForTheHousesTheyList() throws Exception {
        CvOutages form = new CvOutages(CvOutages.PRODUCTION, "https://oblenergo.cv.ua/shutdowns/");
        Instant now = Instant.now();
        // House 5 on вул. Головна is listed, so one outage is found with a house match. Its
        // expected end is eight hours after its start.
        List<CurrentOutage> listed = form.read(place("cv|1|Чернівці", "м. Чернівці", "вул. Головна", "5"), true, now);
        assertEquals(1, listed.size());
        assertEquals("house", listed.get(0).match);
        assertEquals(Duration.ofHours(8), Duration.between(listed.get(0).startsAt, listed.get(0).expectedAt));
        // House 7 on the same street is not among the houses the row lists, so nothing is found.
        assertTrue(form.read(place("cv|1|Чернівці", "м. Чернівці", "вул. Головна", "7"), true, now).isEmpty());
        // On вул. Руська, with the second argument set to false, the outage matches by street.
        assertEquals("street", form.read(place("cv|1|Чернівці", "м. Чернівці", "вул. Руська", "3"), false, now).get(0).match);
        // Settlement id 40 gives an IOException instead of an empty list.
        assertThrows(IOException.class, () -> form.read(place("cv|40|Чернівці", "м. Чернівці", "вул. Руська", "3"), false, now));
        // A row whose last cell is empty is rejected with the message Unexpected row.
        assertEquals("Unexpected row", assertThrows(IOException.class, () -> CvOutages.rows(new JSONObject(
                "{\"required_error\":0,\"data\":\"<tbody><tr><td>1</td><td>x</td><td>вул. Руська</td><td>2024-05-10 08:00:00</td><td></td></tr></tbody>\"}")))
                .getMessage());
        // A nonzero required_error is rejected even when the table is empty.
        assertThrows(IOException.class, () -> CvOutages.rows(new JSONObject("{\"required_error\":1,\"data\":\"<tbody></tbody>\"}")));
    }
}
