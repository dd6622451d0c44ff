/*
 * Stand-in for the platform's geocoder backend (Robolectric's own Geocoder shadow answers only
 * what a test sets on one Geocoder object, and the app makes a new one per lookup): reverse
 * geocoding over the small address set in stubs/data/geocoder/places.json (or the folder named by
 * the system property stubs.data). A point within 250 m of some addresses gets those, nearest
 * first; a point within 15 km of one gets only its region and locality; any other point gets
 * nothing. Registered for every test and the start in robolectric.properties.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class Geocoding {
    private static final double HOUSE_M = 250, LOCALITY_M = 15_000;
    private static JSONArray places;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int most) {
        return answer(latitude, longitude, most);
    }

    @Implementation(minSdk = 33)
    protected void getFromLocation(double latitude, double longitude, int most, Geocoder.GeocodeListener listener) {
        listener.onGeocode(answer(latitude, longitude, most));
    }

    /** The addresses the backend gives for a point, at most most of them. */
    static List<Address> answer(double latitude, double longitude, int most) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
            throw new IllegalArgumentException("latitude or longitude out of range");
        List<JSONObject> near = new ArrayList<>();
        JSONArray all = places();
        for (int i = 0; i < all.length(); i++) near.add(all.optJSONObject(i));
        near.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        List<Address> found = new ArrayList<>();
        for (JSONObject place : near) {
            if (found.size() >= most || distance(place, latitude, longitude) > HOUSE_M) break;
            found.add(address(place, true));
        }
        if (found.isEmpty() && !near.isEmpty() && most > 0 && distance(near.get(0), latitude, longitude) <= LOCALITY_M)
            found.add(address(near.get(0), false));
        return found;
    }

    private static Address address(JSONObject place, boolean exact) {
        Address address = new Address(Locale.forLanguageTag("uk-UA"));
        address.setLatitude(place.optDouble("lat"));
        address.setLongitude(place.optDouble("lon"));
        address.setCountryCode(place.optString("country"));
        address.setCountryName("Україна");
        address.setAdminArea(place.optString("region"));
        address.setLocality(place.optString("locality"));
        if (exact) {
            address.setThoroughfare(place.optString("street"));
            address.setSubThoroughfare(place.optString("house"));
        }
        return address;
    }

    /** Metres between a place and a point (haversine on a 6 371 km sphere). */
    private static double distance(JSONObject place, double latitude, double longitude) {
        double a = Math.toRadians(place.optDouble("lat")), b = Math.toRadians(latitude);
        double dLatitude = b - a, dLongitude = Math.toRadians(longitude - place.optDouble("lon"));
        double h = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
                + Math.cos(a) * Math.cos(b) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static synchronized JSONArray places() {
        if (places != null) return places;
        File file = new File(new File(System.getProperty("stubs.data", "stubs/data"), "geocoder"), "places.json");
        try {
            places = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("places");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Geocoder data " + file + ": " + e.getMessage(), e);
        }
        return places;
    }
}
