/*
 * Reads the device's location providers and carrier, and reverse geocodes coordinates into address
 * labels, always answering on the main thread. get() returns the volatile override when one is set
 * and the Platform singleton otherwise. Platform.locate checks permissions, asks the GPS and
 * network providers for one current fix each, converts each with fix() and hands a Signals to the
 * callback once every request has answered or the timeout fires. Platform.reverse runs the
 * geocoder asynchronously and sends every outcome, including its own timeout, through one guard so
 * the callback runs at most once; place() picks the labels out of the candidates. Both hand back a
 * Runnable for cancelling.
 */
package ua.belvozo.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationCompat;
import androidx.core.location.LocationManagerCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Everything the device can say about where it is and which carrier serves it.
 * <p>
 * {@link #locate} collects both signals concurrently and answers on the main
 * thread. What "enough" means is {@link GeoTrust}'s decision, made once the
 * collection has ended.
 */
abstract class GeoSource {

        /**
         * Both signals, collected. Delivered to the main thread.
         */
        static final class Signals {

                /**
                 * False when there was no location manager, no location permission, or location
                 * was switched off; gps and network are then both null.
                 */
                final boolean enabled;
                /**
                 * Whether fine location permission was granted, whether or not GPS produced a fix.
                 */
                final boolean precise;
                /**
                 * The GPS provider's fix, or null when it was not asked for, was unavailable,
                 * found nothing or lost to the timeout.
                 */
                final GeoTrust.Fix gps;
                /**
                 * The network provider's fix, null under the same conditions as gps.
                 */
                final GeoTrust.Fix network;
                /**
                 * First three characters of the network operator string; empty, never null, when
                 * unknown.
                 */
                final String mcc;
                final String iso;

                Signals(boolean enabled,
                                boolean precise,
                                GeoTrust.Fix gps,
                                GeoTrust.Fix network,
                                String mcc,
                                String iso) {
                        this.enabled = enabled;
                        this.precise = precise;
                        this.gps = gps;
                        this.network = network;
                        // Null carrier values become empty strings, so readers of Signals never
                        // see null.
                        this.mcc = mcc == null ? "" : mcc;
                        this.iso = iso == null ? "" : iso;
                }
        }

        /**
         * A one-shot answer from the geocoder.
         */
        static final class Place {

                /**
                 * All five labels are trimmed and never null; a missing part is an empty string.
                 */
                final String countryCode;
                final String region;
                final String locality;
                final String street;
                final String house;

                Place(String countryCode,
                                String region,
                                String locality,
                                String street,
                                String house) {
                        this.countryCode = text(countryCode);
                        this.region = text(region);
                        this.locality = text(locality);
                        this.street = text(street);
                        this.house = text(house);
                }

                /**
                 * Maps null to an empty string and trims surrounding whitespace, so " 12 " becomes
                 * "12".
                 */
                private static String text(String value) {
                        return value == null
                                        ? ""
                                        : value.trim();
                }
        }

        /**
         * How long the device may take to produce a fix before giving up.
         */
        static final long LOCATE_TIMEOUT_MS = 20_000L;

        /**
         * Reverse geocoding can hang, so it gets a timeout as well.
         */
        static final long GEOCODE_TIMEOUT_MS = 12_000L;

        // When set, used instead of the platform source.
        static volatile GeoSource override;

        /**
         * Reads the volatile field once into a local, so the null check and the returned value see
         * the same source even if another thread changes override in between.
         */
        static GeoSource get() {
                final GeoSource injected = GeoSource.override;
                return injected != null
                                ? injected
                                : Platform.INSTANCE;
        }

        /**
         * Collects both signals and delivers them, once, to the main thread. Cancel before the
         * answer arrives and the callback is never made.
         */
        abstract Runnable locate(Context context, Consumer<Signals> whenDone);

        /**
         * One reverse geocoding, answered on the main thread, once. {@code null}
         * when there is no geocoder, the call failed, or it ran out of
         * time.
         */
        abstract Runnable reverse(
                        Context context,
                        double latitude,
                        double longitude,
                        Consumer<Place> whenDone);

        /**
         * The implementation backed by LocationManager, TelephonyManager and Geocoder.
         */
        static final class Platform extends GeoSource {

                static final Platform INSTANCE = new Platform();

                /**
                 * The geocoder labels things in Ukrainian.
                 */
                private static final Locale UK = Locale.forLanguageTag("uk-UA");

                /**
                 * Runs the blocking pre-Tiramisu geocoder calls one at a time, off the main
                 * thread.
                 */
                private final ExecutorService geocoding = Executors.newSingleThreadExecutor();
                /**
                 * Every delivery, timeout and completion step is posted here, so callbacks reach
                 * callers on the main looper.
                 */
                private final Handler main = new Handler(Looper.getMainLooper());

                /**
                 * True only for an explicit grant of the given runtime permission.
                 */
                private static boolean granted(Context context, String permission) {
                        return ContextCompat.checkSelfPermission(context, permission)
                                        == PackageManager.PERMISSION_GRANTED;
                }

                /**
                 * The carrier's mobile country code and country ISO code, empty when unknown.
                 */
                static String[] network(Context context) {
                        final TelephonyManager telephony =
                                        context.getSystemService(TelephonyManager.class);
                        // No telephony service: both codes are empty.
                        if (telephony == null) {
                                return new String[] {"", ""};
                        }
                        // For example an operator string "12345" yields "123"; a string shorter
                        // than three characters yields an empty code.
                        final String operator = telephony.getNetworkOperator();
                        // Lowercased with Locale.ROOT so the device's language cannot change the
                        // case mapping.
                        final String iso = telephony.getNetworkCountryIso();
                        return new String[] {
                                        operator != null && operator.length() >= 3
                                                        ? operator.substring(0, 3)
                                                        : "",
                                        iso != null
                                                        ? iso.toLowerCase(Locale.ROOT)
                                                        : ""
                        };
                }

                /**
                 * A framework fix as GeoTrust reads it. The age is measured on the
                 * elapsed realtime clock; for GPS the skew of the fix time against
                 * the wall clock is recorded as well.
                 */
                static GeoTrust.Fix fix(Location location, boolean gps) {
                        if (location == null) {
                                return null;
                        }
                        // Age in milliseconds on the monotonic elapsed realtime clock, so wall
                        // clock changes do not affect it: a fix taken 5_000_000_000 ns ago gives
                        // 5000. A negative difference is clamped to 0 below.
                        long age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())
                                        / 1_000_000L;
                        // Missing accuracy becomes NaN, which GeoTrust.check reports as
                        // INACCURATE; the skew is positive when the fix time is ahead of the wall
                        // clock, and always 0 for network fixes.
                        return new GeoTrust.Fix(
                                        location.getLatitude(),
                                        location.getLongitude(),
                                        location.hasAccuracy()
                                                        ? location.getAccuracy()
                                                        : Float.NaN,
                                        Math.max(0L, age),
                                        LocationCompat.isMock(location),
                                        gps
                                                        ? location.getTime() - System.currentTimeMillis()
                                                        : 0L);
                }

                @Override
                Runnable locate(Context context, Consumer<Signals> whenDone) {
                        // Fine permission makes precise true; coarse permission alone still lets
                        // the network provider be asked.
                        final boolean precise = granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
                        final boolean permitted = precise
                                        || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                        // Carrier codes are read up front so every outcome, including the disabled
                        // one, reports them.
                        final String[] carrier = network(context);
                        final LocationManager manager =
                                        context.getSystemService(LocationManager.class);
                        // Flag set by finish and by the returned Runnable, and checked by finish
                        // and each provider callback, so nothing is delivered twice or after
                        // cancel.
                        final boolean[] done = {false};

                        // Location is unusable here: the Signals is posted rather than delivered
                        // directly, so the callback still arrives on the main thread after locate
                        // returns, with enabled false.
                        if (manager == null
                                        || !permitted
                                        || !LocationManagerCompat.isLocationEnabled(manager)) {
                                // Nothing to estimate from; only the carrier is reported.
                                main.post(() -> {
                                        if (!done[0]) whenDone.accept(
                                                new Signals(
                                                                false, precise, null, null, carrier[0], carrier[1]));
                                });
                                return () -> done[0] = true;
                        }

                        // One signal cancels both provider requests at once, from finish or from
                        // the caller.
                        final CancellationSignal signal = new CancellationSignal();
                        // Index 0 holds the GPS fix and index 1 the network fix, matching the
                        // order of names below.
                        final GeoTrust.Fix[] fixes = new GeoTrust.Fix[2];
                        // Number of provider requests still waiting for an answer.
                        final int[] outstanding = {0};
                        // Delivers whatever fixes have arrived; runs when the last request
                        // answers, when the timeout fires, or at once when nothing was requested.
                        final Runnable finish = new Runnable() {
                                @Override
                                public void run() {
                                        // Makes finish idempotent, since the timeout and the last
                                        // answer may both reach it.
                                        if (done[0]) {
                                                return;
                                        }
                                        done[0] = true;
                                        // Drops the pending timeout when the last answer came
                                        // first.
                                        main.removeCallbacks(this);
                                        // Stops any provider still searching once the result is
                                        // settled.
                                        signal.cancel();
                                        // Precise reflects the permission, not whether any provider answered.
                                        whenDone.accept(
                                                new Signals(
                                                                true, precise, fixes[0], fixes[1], carrier[0], carrier[1]));
                                }
                        };

                        final String[] names = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                        for (int i = 0; i < names.length; i++) {
                                final int provider = i;
                                final String name = names[i];
                                // GPS is asked for only when precise location is granted.
                                if (provider == 0 && !precise) {
                                        continue;
                                }
                                // A provider that is absent or switched off contributes nothing.
                                if (!manager.getAllProviders().contains(name)
                                                || !manager.isProviderEnabled(name)) {
                                        continue;
                                }
                                try {
                                        // Provider callbacks are posted to the main handler, the
                                        // same thread that runs finish and the timeout, instead of
                                        // running on a framework thread.
                                        Executor onMain = main::post;
                                        LocationManagerCompat.getCurrentLocation(
                                                        manager,
                                                        name,
                                                        signal,
                                                        onMain,
                                                        location -> {
                                                                // Answers arriving after finish or cancel are
                                                                // discarded.
                                                                if (done[0]) {
                                                                        return;
                                                                }
                                                                // A null location, where the provider found nothing,
                                                                // stores null but still counts as an answer.
                                                                fixes[provider] = fix(location, provider == 0);
                                                                // Example: with both providers asked, outstanding is
                                                                // 2; the first answer leaves 1, the second reaches 0
                                                                // and finishes before the timeout.
                                                                if (--outstanding[0] == 0) {
                                                                        finish.run();
                                                                }
                                                        });
                                        // Counted only after getCurrentLocation returned, so a
                                        // provider that threw never holds up finish.
                                        outstanding[0]++;
                                } catch (IllegalArgumentException | SecurityException ignored) {
                                        // The provider contributes no signal.
                                }
                        }
                        // Neither provider could be asked: finish is posted straight away,
                        // delivering enabled true with both fixes null.
                        if (outstanding[0] == 0) {
                                main.post(finish);
                        } else {
                                // Otherwise the timeout bounds the wait at 20 seconds and delivers
                                // the fixes collected so far.
                                main.postDelayed(finish, LOCATE_TIMEOUT_MS);
                        }
                        // Cancel: marks done, drops the pending timeout and stops the provider
                        // requests.
                        return () -> {
                                done[0] = true;
                                main.removeCallbacks(finish);
                                signal.cancel();
                        };
                }

                @Override
                Runnable reverse(
                                Context context,
                                double latitude,
                                double longitude,
                                Consumer<Place> whenDone) {
                        // Checked and set only inside runnables posted to main, so only the first
                        // outcome is delivered.
                        final boolean[] done = {false};
                        // Array holder so once can refer to the timeout runnable, which is itself
                        // defined in terms of once.
                        final Runnable[] timeout = new Runnable[1];

                        // Every outcome, whether result, error, exception or timeout, goes through
                        // once, which moves to the main thread, drops anything after the first,
                        // and clears the timeout.
                        Consumer<Place> once = place -> main.post(() -> {
                                if (done[0]) {
                                        return;
                                }
                                done[0] = true;
                                main.removeCallbacks(timeout[0]);
                                whenDone.accept(place);
                        });
                        // On expiry the timeout delivers null through the same guard.
                        timeout[0] = () -> once.accept(null);

                        if (!Geocoder.isPresent()) {
                                // No geocoder, no labels.
                                once.accept(null);
                                return () -> done[0] = true;
                        }

                        // Uses the application context and the UK locale for the returned labels.
                        final Geocoder geocoder = new Geocoder(context.getApplicationContext(), UK);
                        // The timeout is armed before the request starts, so a request that never
                        // answers still ends in null after 12 seconds.
                        main.postDelayed(timeout[0], GEOCODE_TIMEOUT_MS);

                        // From Tiramisu on, the geocoder answers through a listener; older
                        // versions offer only a blocking call, which runs on the geocoding
                        // executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                try {
                                        // Several candidates are asked for: the best match may
                                        // carry no thoroughfare, and choosing among them is
                                        // {@link #place}'s business.
                                        geocoder.getFromLocation(
                                                        latitude,
                                                        longitude,
                                                        5,
                                                        new Geocoder.GeocodeListener() {
                                                                @Override
                                                                public void onGeocode(List<Address> found) {
                                                                        // place returns null for an empty or null list, so
                                                                        // finding nothing also arrives as null.
                                                                        once.accept(place(found));
                                                                }

                                                                @Override
                                                                public void onError(String message) {
                                                                        once.accept(null);
                                                                }
                                                        });
                                } catch (IllegalArgumentException e) { // coordinates out of range: nothing
                                                                       // to label
                                        once.accept(null);
                                }
                        } else {
                                // I/O failures and rejected coordinates are both reported as null.
                                geocoding.execute(() -> {
                                        try {
                                                once.accept(place(legacy(geocoder, latitude, longitude)));
                                        } catch (IOException | IllegalArgumentException e) {
                                                once.accept(null);
                                        }
                                });
                        }
                        // Cancel: marks done so a late answer is dropped, and removes the timeout.
                        return () -> {
                                done[0] = true;
                                main.removeCallbacks(timeout[0]);
                        };
                }

                /**
                 * Blocking call asking for up to five candidates, the same count as the listener
                 * path.
                 */
                @SuppressWarnings("deprecation")
                private static List<Address> legacy(
                                Geocoder geocoder,
                                double latitude,
                                double longitude) throws IOException {
                        // The only option below the API the listener exists on.
                        return geocoder.getFromLocation(latitude, longitude, 5);
                }

                /**
                 * Street and house from the first result that actually carries a thoroughfare — not
                 * blindly the best match, which may have none. Country, region and settlement come
                 * from that result too, and where it lacks them, from the first candidate that
                 * names them.
                 */
                static Place place(List<Address> found) {
                        // No candidates means no place at all rather than an empty one.
                        if (found == null || found.isEmpty()) {
                                return null;
                        }
                        // First candidate with a non-blank thoroughfare; stays null when none has
                        // one, leaving street and house empty.
                        Address named = null;
                        for (Address candidate : found) {
                                if (candidate != null
                                                && candidate.getThoroughfare() != null
                                                && !candidate.getThoroughfare().trim().isEmpty()) {
                                        named = candidate;
                                        break;
                                }
                        }
                        String countryCode = named != null
                                        ? named.getCountryCode()
                                        : null;
                        String region = named != null
                                        ? named.getAdminArea()
                                        : null;
                        String locality = named != null
                                        ? named.getLocality()
                                        : null;
                        // Fills each still-blank field from the first candidate, in list order,
                        // that supplies it. Example: with A (no street, locality set) and B
                        // (street, no locality), named is B and the locality comes from A.
                        for (final Address candidate : found) {
                                if (candidate == null) {
                                        continue;
                                }
                                if (empty(countryCode)) {
                                        countryCode = candidate.getCountryCode();
                                }
                                if (empty(region)) {
                                        region = candidate.getAdminArea();
                                }
                                if (empty(locality)) {
                                        locality = candidate.getLocality();
                                }
                        }
                        // Place trims and replaces null, so a null sub-thoroughfare becomes an
                        // empty house.
                        return new Place(
                                        countryCode,
                                        region,
                                        locality,
                                        named != null
                                                        ? named.getThoroughfare()
                                                        : "",
                                        named != null
                                                        ? named.getSubThoroughfare()
                                                        : "");
                }

                /**
                 * Blank counts as missing, so a whitespace-only value is replaced too.
                 */
                private static boolean empty(String value) {
                        return value == null || value.trim().isEmpty();
                }
        }
}
