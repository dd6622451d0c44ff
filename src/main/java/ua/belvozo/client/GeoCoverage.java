/*
 * Checks whether an address prefill is covered by queue data through a chain of asynchronous
 * lookups made with a Search, and delivers exactly one Result. check picks a path: the directory
 * path looks up the settlement, then its streets in each matching settlement, then the houses on
 * each confirmed street, and gathers their queues; the places path looks up the settlement and
 * streets for one operator and then asks a resolve endpoint for a decision. Every step shares a
 * one-element stopped flag and a finish consumer, so only the first result is delivered and later
 * callbacks are dropped. Any response code other than 0 ends the check with UNKNOWN.
 */
package ua.belvozo.client;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeoCoverage {
    /**
     * Request hook; get treats a callback code other than 0 as failure and passes the response on
     * otherwise.
     */
    interface Search {
        void get(String path, AccountController.ChallengeCallback callback);
    }

    enum State { COVERED, STREET, SETTLEMENT, HOUSE_MISSING, STREET_MISSING, SETTLEMENT_MISSING, OUTSIDE,
        NO_QUEUE, UNKNOWN }

    static final class Result {
        final State state;
        final List<String> queues;
        final String name;

        /**
         * Null queues become an empty list and a null name becomes an empty string, so readers
         * never need null checks.
         */
        Result(State state, List<String> queues, String name) {
            this.state = state;
            this.queues = queues == null ? Collections.emptyList() : queues;
            this.name = name == null ? "" : name;
        }

        /**
         * COVERED, STREET and SETTLEMENT fall under neither blocks nor warns.
         */
        boolean blocks() { return state == State.SETTLEMENT_MISSING || state == State.OUTSIDE; }

        boolean warns() {
            return state == State.HOUSE_MISSING || state == State.STREET_MISSING || state == State.NO_QUEUE
                || state == State.UNKNOWN;
        }
    }

    private final Search search;

    GeoCoverage(Search search) {
        this.search = search;
    }

    /**
     * Returns a Runnable that cancels by setting the shared flag; once it has run, no later
     * response reaches done.
     */
    Runnable check(ScheduleRepository.Operator operator, boolean directoryMode, GeoPrefill prefill,
                   Consumer<Result> done) {
        // Shared flag: set once a result is delivered or the returned Runnable cancels the check.
        boolean[] stopped = {false};
        // Delivers only the first result, whether a step finishes or a failure arrives, and drops
        // everything after a cancel.
        Consumer<Result> finish = result -> {
            if (stopped[0]) return;
            stopped[0] = true;
            done.accept(result);
        };
        // When the settlement normalises to nothing, done receives null instead of a Result,
        // synchronously and before any request, so callers must handle null.
        if (GeoMatch.settlementCore(prefill.settlement).isEmpty()) {
            finish.accept(null);
            return () -> stopped[0] = true;
        }
        if (directoryMode) {
            directory(prefill, stopped, finish);
        } else {
            places(operator.id, prefill, stopped, finish);
        }
        return () -> stopped[0] = true;
    }

    /**
     * A missing response or a missing "items" array gives an empty list, and entries that are not
     * objects are skipped.
     */
    static List<JSONObject> items(JSONObject response) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = response == null ? null : response.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                result.add(array.optJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Keeps the rows whose normalised value equals expected exactly; a null or empty expected
     * matches nothing, so an address part that normalises to nothing is never matched.
     */
    static List<JSONObject> exact(List<JSONObject> rows, Function<JSONObject, String> core,
                                  String expected) {
        List<JSONObject> result = new ArrayList<>();
        if (expected == null || expected.isEmpty()) {
            return result;
        }
        for (JSONObject row : rows) {
            if (expected.equals(core.apply(row))) {
                result.add(row);
            }
        }
        return result;
    }

    private void get(Uri.Builder builder, boolean[] stopped, Consumer<Result> finish,
                     Consumer<JSONObject> next) {
        search.get(builder.build().toString(), (response, code) -> {
            // A cancel can come while the request is still in flight, so the flag is checked again
            // when the response arrives.
            if (stopped[0]) return;
            if (code != 0) {
                finish.accept(new Result(State.UNKNOWN, null, null));
                return;
            }
            next.accept(response);
        });
    }

    private void directory(GeoPrefill prefill, boolean[] stopped, Consumer<Result> finish) {
        String street = GeoMatch.streetName(prefill.street);
        // houseCore can return null, and streets treats that as having no house to check.
        String house = GeoMatch.houseCore(prefill.house);
        get(Uri.parse("/v1/address-directory").buildUpon()
            .appendQueryParameter("level", "settlement")
            .appendQueryParameter("q", prefill.settlement), stopped, finish, settlements -> {
            List<JSONObject> found = exact(items(settlements),
                row -> GeoMatch.settlementCore(row.optString("settlement")),
                GeoMatch.settlementCore(prefill.settlement));
            if (found.isEmpty()) {
                finish.accept(new Result(State.SETTLEMENT_MISSING, null, prefill.settlement));
                return;
            }
            if (street.isEmpty()) {
                finish.accept(new Result(State.SETTLEMENT, null, null));
                return;
            }
            // Starts the street scan at the first matching settlement with an empty list of
            // confirmed pairs.
            streets(found, 0, street, house, new ArrayList<>(), stopped, finish);
        });
    }

    /**
     * The parent's district and settlement are sent with each query, so a street or house lookup
     * is limited to that one directory row.
     */
    private static Uri.Builder level(String level, JSONObject parent, String query) {
        return Uri.parse("/v1/address-directory").buildUpon()
            .appendQueryParameter("level", level)
            .appendQueryParameter("q", query)
            .appendQueryParameter("district", parent.optString("district"))
            .appendQueryParameter("settlement", parent.optString("settlement"));
    }

    /**
     * Recursion over the settlements, where each request starts only inside the callback of the
     * one before, so settlements are queried one at a time and in order while confirmed collects
     * pairs of settlement and street.
     */
    private void streets(List<JSONObject> settlements, int index, String expected, String house,
                         List<JSONObject[]> confirmed, boolean[] stopped, Consumer<Result> finish) {
        if (index == settlements.size()) {
            if (confirmed.isEmpty()) {
                finish.accept(new Result(State.STREET_MISSING, null, expected));
                return;
            }
            // Without a usable house the check ends at street level and sends no house requests.
            if (house == null) {
                finish.accept(new Result(State.STREET, null, null));
                return;
            }
            houses(confirmed, 0, house, new TreeSet<>(), stopped, finish);
            return;
        }
        JSONObject settlement = settlements.get(index);
        get(level("street", settlement, expected), stopped, finish, streets -> {
            List<JSONObject> rows = exact(items(streets),
                row -> GeoMatch.streetCore(row.optString("street")), GeoMatch.streetCore(expected));
            // A street counts only when exactly one row matches; no match, or several ambiguous
            // ones, adds nothing for this settlement. With two settlements and a match in only
            // one, confirmed ends with one pair.
            if (rows.size() == 1) {
                confirmed.add(new JSONObject[]{settlement, rows.get(0)});
            }
            streets(settlements, index + 1, expected, house, confirmed, stopped, finish);
        });
    }

    /**
     * The TreeSet removes duplicate queues and sorts them across all confirmed streets.
     */
    private void houses(List<JSONObject[]> confirmed, int index, String expected, Set<String> queues,
                        boolean[] stopped, Consumer<Result> finish) {
        if (index == confirmed.size()) {
            // An empty set gives HOUSE_MISSING named after the expected house; otherwise the
            // sorted queues are returned as COVERED.
            finish.accept(queues.isEmpty() ? new Result(State.HOUSE_MISSING, null, expected)
                : new Result(State.COVERED, new ArrayList<>(queues), null));
            return;
        }
        JSONObject[] pair = confirmed.get(index);
        get(level("house", pair[0], expected).appendQueryParameter("street", pair[1].optString("street")),
            stopped, finish, houses -> {
            // Every exactly matching house row adds all of its queues to the shared set.
            for (JSONObject row : exact(items(houses),
                value -> GeoMatch.houseCore(value.optString("house")), expected)) {
                JSONArray values = row.optJSONArray("queues");
                for (int i = 0; values != null && i < values.length(); i++) {
                    queues.add(values.optString(i));
                }
            }
            houses(confirmed, index + 1, expected, queues, stopped, finish);
        });
    }

    private void places(String operatorId, GeoPrefill prefill, boolean[] stopped, Consumer<Result> finish) {
        String street = GeoMatch.streetName(prefill.street);
        // On this path the raw prefill house text is sent, but only when houseCore accepts it;
        // otherwise the house is empty.
        String house = GeoMatch.houseCore(prefill.house) == null ? "" : prefill.house;
        get(Uri.parse("/v1/places").buildUpon()
            .appendQueryParameter("operator_id", operatorId)
            .appendQueryParameter("level", "settlement")
            .appendQueryParameter("q", prefill.settlement), stopped, finish, settlements -> {
            List<JSONObject> found = exact(items(settlements),
                row -> GeoMatch.settlementCore(row.optString("label")),
                GeoMatch.settlementCore(prefill.settlement));
            if (found.isEmpty()) {
                finish.accept(new Result(State.SETTLEMENT_MISSING, null, prefill.settlement));
                return;
            }
            if (street.isEmpty()) {
                finish.accept(new Result(State.SETTLEMENT, null, null));
                return;
            }
            placeStreets(operatorId, found, 0, street, house, new ArrayList<>(), stopped, finish);
        });
    }

    private void placeStreets(String operatorId, List<JSONObject> settlements, int index, String street,
                              String house, List<String[]> confirmed, boolean[] stopped,
                              Consumer<Result> finish) {
        if (index == settlements.size()) {
            // Nothing confirmed ends as STREET_MISSING when there is no house or there were
            // several settlements; one settlement with a house goes on to resolve.
            if (confirmed.isEmpty() && (house.isEmpty() || settlements.size() > 1)) {
                finish.accept(new Result(State.STREET_MISSING, null, street));
                return;
            }
            if (house.isEmpty()) {
                finish.accept(new Result(State.STREET, null, null));
                return;
            }
            // Several confirmed streets are ambiguous, so the check stops at STREET and does not
            // resolve. With three settlements, two confirmed streets and house "5", the result is
            // STREET.
            if (confirmed.size() > 1) {
                finish.accept(new Result(State.STREET, null, null));
                return;
            }
            // With a single settlement and no confirmed street, let the resolver try the raw street name.
            String[] target = confirmed.isEmpty() ? new String[]{settlements.get(0).optString("id"), street}
                : confirmed.get(0);
            // Only reached with a house and at most one candidate street, so at most one resolve
            // request is sent.
            resolve(operatorId, target[0], target[1], house, stopped, finish);
            return;
        }
        JSONObject settlement = settlements.get(index);
        get(Uri.parse("/v1/places").buildUpon()
            .appendQueryParameter("operator_id", operatorId)
            .appendQueryParameter("level", "street")
            .appendQueryParameter("settlement_id", settlement.optString("id"))
            .appendQueryParameter("q", street), stopped, finish, streets -> {
            List<JSONObject> rows = exact(items(streets),
                row -> GeoMatch.streetCore(row.optString("label")), GeoMatch.streetCore(street));
            if (rows.size() == 1) {
                // Stores the settlement id and the server's own label, so resolve gets the label
                // spelling and not the user's input.
                confirmed.add(new String[]{settlement.optString("id"), rows.get(0).optString("label")});
            }
            placeStreets(operatorId, settlements, index + 1, street, house, confirmed, stopped, finish);
        });
    }

    private void resolve(String operatorId, String settlementId, String street, String house,
                         boolean[] stopped, Consumer<Result> finish) {
        get(Uri.parse("/v1/places/resolve").buildUpon()
            .appendQueryParameter("operator_id", operatorId)
            .appendQueryParameter("settlement_id", settlementId)
            .appendQueryParameter("street", street)
            .appendQueryParameter("house", house), stopped, finish,
            response -> finish.accept(decision(response)));
    }

    /**
     * Maps a resolve response to a Result, reading only the decision, notice, recommended and
     * candidates fields.
     */
    static Result decision(JSONObject response) {
        String decision = response.optString("decision");
        // A "none" or absent decision means no queue; the "outside_gpv" notice raises it to
        // OUTSIDE, which blocks.
        if ("none".equals(decision) || decision.isEmpty()) {
            return new Result("outside_gpv".equals(response.optString("notice")) ? State.OUTSIDE
                : State.NO_QUEUE, null, null);
        }
        Set<String> queues = new TreeSet<>();
        // The isNull check keeps a JSON null from being read as text that would pass the empty
        // test.
        String recommended = response.isNull("recommended") ? "" : response.optString("recommended", "");
        // A unique decision with a recommendation gives that single queue; in every other case the
        // candidates are read.
        if ("unique".equals(decision) && !recommended.isEmpty()) {
            queues.add(recommended);
        } else {
            JSONArray candidates = response.optJSONArray("candidates");
            for (int i = 0; candidates != null && i < candidates.length(); i++) {
                JSONObject candidate = candidates.optJSONObject(i);
                // Candidates in the "settlement_partial" tier are skipped, so a match on the
                // settlement alone never adds a queue.
                if (candidate == null || "settlement_partial".equals(candidate.optString("tier"))) {
                    continue;
                }
                queues.add(candidate.optString("queue"));
            }
        }
        // If every candidate was skipped or none were given, the result is NO_QUEUE and not
        // COVERED.
        return queues.isEmpty() ? new Result(State.NO_QUEUE, null, null)
            : new Result(State.COVERED, new ArrayList<>(queues), null);
    }
}
