/*
 * Turns the GPS fix, the network fix and the carrier codes collected by GeoSource into a Verdict:
 * which point may be used, what precision it earns, and which problem to show. evaluate first
 * refuses a foreign carrier, then runs check on each fix, compares the two with distance when both
 * pass, and grades the chosen accuracy with precision. pinPrecision grades a hand placed pin from
 * its zoom instead. Every method is static and depends only on its arguments.
 */
package ua.belvozo.client;

/**
 * Decides how much of the two location estimates may be trusted.
 * <p>
 * Performs no IO.
 */
final class GeoTrust {

    /**
     * Above this accuracy a fix is too inaccurate to use.
     */
    static final float REGION_M = 20_000f;

    /**
     * Accuracy at or below this is credited with a settlement.
     */
    static final float SETTLEMENT_M = 3_000f;

    /**
     * Accuracy at or below this is credited with a street.
     */
    static final float STREET_M = 150f;

    /**
     * How far the two providers may disagree beyond their accuracies and still agree.
     */
    static final float AGREEMENT_SLACK_M = 250f;

    /**
     * Accuracy at or below this is credited with a house, but only when both providers agree.
     */
    static final float HOUSE_M = 40f;

    /**
     * A fix older than this is a memory, not a position.
     */
    static final long MAX_AGE_MS = 120_000L;

    /**
     * GPS time may differ from the wall clock by no more than this. Only GPS fixes are checked.
     */
    static final long MAX_CLOCK_SKEW_MS = 600_000L;

    /**
     * Ukraine's bounding box.
     */
    static final double SOUTH = 44.33, NORTH = 52.43, WEST = 22.07, EAST = 40.30;

    /**
     * Order matters: when both fixes fail, evaluate shows whichever problem comes first here, so
     * reordering changes what the user sees.
     */
    enum Problem { NONE, FOREIGN_NETWORK, MOCK, ABROAD, CLOCK, CONFLICT, STALE, INACCURATE, NO_FIX }

    /**
     * Finest first; precision and pinPrecision map thresholds onto these.
     */
    enum Precision { HOUSE, STREET, SETTLEMENT, REGION }

    private GeoTrust() {
    }

    static final class Fix {
        final double latitude;
        final double longitude;
        /**
         * Meters; NaN when absent.
         */
        final float accuracy;
        /**
         * Milliseconds since the fix; clockSkewMillis is fix time minus wall clock, and 0 for
         * network fixes.
         */
        final long ageMillis;
        final boolean mock;
        final long clockSkewMillis;

        Fix(double latitude, double longitude, float accuracy, long ageMillis, boolean mock, long clockSkewMillis) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.ageMillis = ageMillis;
            this.mock = mock;
            this.clockSkewMillis = clockSkewMillis;
        }

        boolean inUkraine() {
            return GeoTrust.inUkraine(latitude, longitude);
        }
    }

    static final class Verdict {
        /**
         * The fix whose coordinates may be used; null when neither is trustworthy.
         */
        final Fix point;
        /**
         * What the point may be credited with; null when nothing is credited.
         */
        final Precision precision;
        /**
         * Both providers agreed.
         */
        final boolean confirmed;
        /**
         * The reason on the screen.
         */
        final Problem problem;
        /**
         * What was wrong with the GPS signal, however the verdict came out.
         */
        final Problem gpsProblem;

        Verdict(Fix point, Precision precision, boolean confirmed, Problem problem, Problem gpsProblem) {
            this.point = point;
            this.precision = precision;
            this.confirmed = confirmed;
            this.problem = problem;
            this.gpsProblem = gpsProblem;
        }

        /**
         * A point is available, but no precision is credited to it.
         */
        boolean unverified() {
            return point != null && precision == null;
        }

        /**
         * No usable point; only a hand placed pin remains.
         */
        boolean manualOnly() {
            return point == null;
        }
    }

    static Verdict evaluate(Fix gps, Fix network, String mcc, String iso) {
        // Null and whitespace-only codes count as unknown.
        final String operator = mcc == null ? "" : mcc.trim();
        final String country = iso == null ? "" : iso.trim();

        // A known non-Ukrainian carrier is refused.
        if (!operator.equals("255") && !country.equalsIgnoreCase("ua")
                && (!operator.isEmpty() || !country.isEmpty())) {
            // Refused only when at least one code is known and neither matches: mcc "123" with an
            // empty iso is refused, both empty passes, and iso "ua" passes whatever the mcc.
            return new Verdict(null, null, false, Problem.FOREIGN_NETWORK, Problem.NONE);
        }

        // Only GPS gets the clock skew check.
        final Problem gpsProblem = check(gps, true);
        final Problem networkProblem = check(network, false);

        if (gpsProblem == Problem.NONE && networkProblem == Problem.NONE) {
            // Distance in meters between the two points, compared with their combined accuracies
            // plus the slack.
            final double gap = distance(gps.latitude, gps.longitude, network.latitude, network.longitude);
            // Example: accuracies 10 and 100 allow 360 m, so a 300 m gap agrees and the GPS fix
            // earns HOUSE; a 400 m gap falls back to the network fix at STREET with GPS marked
            // CONFLICT.
            if (gap <= gps.accuracy + network.accuracy + AGREEMENT_SLACK_M) {
                // The providers agree: use the more accurate of the two.
                final Fix point = gps.accuracy <= network.accuracy ? gps : network;
                return new Verdict(point, precision(point.accuracy, true), true, Problem.NONE, Problem.NONE);
            }
            // The readings disagree: the network fix is used and GPS is marked as conflicting.
            return new Verdict(network, precision(network.accuracy, false), false, Problem.NONE, Problem.CONFLICT);
        }

        // One good reading is served, with what problem the other gave.
        if (networkProblem == Problem.NONE) {
            // The network fix alone is graded without confirmation, so it never reaches HOUSE.
            return new Verdict(network, precision(network.accuracy, false), false, Problem.NONE, gpsProblem);
        }
        if (gpsProblem == Problem.NONE) {
            // GPS alone is returned with no precision, making unverified() true, and the network's
            // problem is shown.
            return new Verdict(gps, null, false, networkProblem, Problem.NONE);
        }
        // Both failed: the problem listed earlier in Problem is shown, with ties going to GPS; GPS
        // STALE with network NO_FIX shows STALE.
        final Problem shown = gpsProblem.ordinal() <= networkProblem.ordinal() ? gpsProblem : networkProblem;
        return new Verdict(null, null, false, shown, gpsProblem);
    }

    static Problem check(Fix fix, boolean gps) {
        // Checks run in order and the first failure is returned, so a mock fix outside the box
        // reports MOCK.
        if (fix == null || Double.isNaN(fix.latitude) || Double.isNaN(fix.longitude)) {
            return Problem.NO_FIX;
        }
        if (fix.mock) {
            return Problem.MOCK;
        }
        if (!fix.inUkraine()) {
            return Problem.ABROAD;
        }
        if (gps && Math.abs(fix.clockSkewMillis) > MAX_CLOCK_SKEW_MS) {
            return Problem.CLOCK;
        }
        if (fix.ageMillis > MAX_AGE_MS) {
            return Problem.STALE;
        }
        // Missing, non-positive or over-20 km accuracy is unusable; 25_000 m gives INACCURATE.
        if (Float.isNaN(fix.accuracy) || fix.accuracy <= 0f || fix.accuracy > REGION_M) {
            return Problem.INACCURATE;
        }
        return Problem.NONE;
    }

    /**
     * What a trustworthy fix with the given accuracy, in meters, may be credited with.
     */
    static Precision precision(float accuracy, boolean confirmed) {
        // House precision only when both providers agreed.
        if (confirmed && accuracy <= HOUSE_M) {
            return Precision.HOUSE;
        }
        // Example: 30 m unconfirmed gives STREET and confirmed gives HOUSE; 2_000 m gives
        // SETTLEMENT, 5_000 m REGION.
        if (accuracy <= STREET_M) {
            return Precision.STREET;
        }
        if (accuracy <= SETTLEMENT_M) {
            return Precision.SETTLEMENT;
        }
        return Precision.REGION;
    }

    /**
     * What a hand placed pin means, from the zoom at which it was dropped.
     */
    static Precision pinPrecision(int zoom) {
        // Example: zoom 16 gives STREET, zoom 11 gives REGION.
        if (zoom >= 17) {
            return Precision.HOUSE;
        }
        if (zoom >= 15) {
            return Precision.STREET;
        }
        if (zoom >= 12) {
            return Precision.SETTLEMENT;
        }
        return Precision.REGION;
    }

    static double distance(double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
        // Haversine great-circle distance in meters on a sphere of radius 6_371_000 m;
        // firstLatitude holds point A's latitude in radians.
        final double firstLatitude = Math.toRadians(latitudeA), secondLatitude = Math.toRadians(latitudeB);
        final double dLatitude = Math.toRadians(latitudeB - latitudeA);
        final double dLongitude = Math.toRadians(longitudeB - longitudeA);
        final double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
                + Math.cos(firstLatitude) * Math.cos(secondLatitude) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        // Math.min keeps rounding from pushing the asin argument above 1.
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static boolean inUkraine(double latitude, double longitude) {
        // Bounds are inclusive; NaN coordinates fail every comparison and give false.
        return latitude >= SOUTH && latitude <= NORTH && longitude >= WEST && longitude <= EAST;
    }
}
