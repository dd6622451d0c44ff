/*
 * Loads region outlines from a JSON document, projects their integer coordinates into flat x/y
 * floats, and answers lookups by id and by point. The parse method validates each ring and builds
 * Region objects, each of which computes its own bounding box. The RegionShapes constructor then
 * folds those boxes into overall bounds. The bundled instance is parsed once from a raw resource
 * and cached in a static field shared by all callers. Point tests check the cheap box first and
 * fall back to the even-odd ray cast only inside it.
 */
package ua.belvozo.client;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RegionShapes {
    /**
     * Cached result of bundled; it stays null after a failed load, so the next call retries.
     */
    private static RegionShapes bundled;
    // Longitude scale for an equirectangular projection centred at 48.5° latitude.
    static final double COS = Math.cos(Math.toRadians(48.5));
    final List<Region> regions;
    final float left;
    final float top;
    final float right;
    final float bottom;

    static final class Region {
        final String id;
        final String name;
        final String shortName;
        /**
         * Each ring is a flat array of alternating x and y values, so a ring of n points holds 2n
         * floats.
         */
        final float[][] rings;
        final float labelX;
        final float labelY;
        final float left;
        final float top;
        final float right;
        final float bottom;

        Region(String id, String name, String shortName, float[][] rings,
               float labelX, float labelY) {
            this.id = id;
            this.name = name;
            this.shortName = shortName;
            this.rings = rings;
            this.labelX = labelX;
            this.labelY = labelY;
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            // Even indices are x and odd ones are y. With an empty rings array the bounds stay
            // inverted (left above right), so contains never matches.
            for (float[] ring : rings)
                for (int i = 0; i < ring.length; i += 2) {
                    minX = Math.min(minX, ring[i]);
                    maxX = Math.max(maxX, ring[i]);
                    minY = Math.min(minY, ring[i + 1]);
                    maxY = Math.max(maxY, ring[i + 1]);
                }
            left = minX;
            top = minY;
            right = maxX;
            bottom = maxY;
        }

        /**
         * The bounding-box test rejects most points before the per-edge ray cast runs.
         */
        boolean contains(float x, float y) {
            return x >= left && x <= right && y >= top && y <= bottom
                    && RegionShapes.inside(rings, x, y);
        }
    }

    RegionShapes(List<Region> regions) {
        // An empty list would leave the overall bounds inverted, so it is refused here.
        if (regions.isEmpty()) throw new IllegalArgumentException("No regions");
        // Copied before being wrapped, so later changes to the caller's list do not reach this
        // object.
        this.regions = Collections.unmodifiableList(new ArrayList<>(regions));
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (Region region : regions) {
            minX = Math.min(minX, region.left);
            minY = Math.min(minY, region.top);
            maxX = Math.max(maxX, region.right);
            maxY = Math.max(maxY, region.bottom);
        }
        left = minX;
        top = minY;
        right = maxX;
        bottom = maxY;
    }

    /**
     * For example, a longitude of 30.5 becomes about 30.5 × 0.6626 ≈ 20.21.
     */
    static float x(double longitude) { return (float) (longitude * COS); }
    // Screen y grows downwards, so latitude is negated.
    static float y(double latitude) { return (float) -latitude; }

    /**
     * Synchronized so concurrent first calls parse the resource only once.
     */
    static synchronized RegionShapes bundled(Context context) {
        if (bundled == null)
            try (InputStream input =
                         context.getResources().openRawResource(R.raw.ukraine_regions)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The whole resource is read in 16 KiB chunks, then decoded as UTF-8 in one step,
                // so multi-byte characters split across chunks are not broken.
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                bundled = parse(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
            } catch (IOException | JSONException e) {
                // Both read and format errors become unchecked, because the resource ships with
                // the app and callers cannot recover.
                throw new IllegalStateException("Bundled region outlines are invalid", e);
            }
        return bundled;
    }

    static RegionShapes parse(JSONObject document) throws JSONException {
        // Only schema 1 is accepted, and any other value fails the whole document.
        if (document.getInt("schema") != 1) throw new JSONException("Unsupported outlines");
        double scale = document.getDouble("scale");
        JSONArray regionValues = document.getJSONArray("regions");
        List<Region> regions = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < regionValues.length(); index++) {
            JSONObject values = regionValues.getJSONObject(index);
            JSONArray ringValues = values.getJSONArray("rings");
            JSONArray label = values.getJSONArray("label");
            float[][] rings = new float[ringValues.length()][];
            for (int ringIndex = 0; ringIndex < ringValues.length(); ringIndex++) {
                JSONArray pointValues = ringValues.getJSONArray(ringIndex);
                // A ring needs at least three points, which is six values, and an even count so
                // every x has its y.
                if (pointValues.length() < 6 || pointValues.length() % 2 != 0)
                    throw new JSONException("Invalid ring");
                rings[ringIndex] = new float[pointValues.length()];
                for (int pointIndex = 0; pointIndex < pointValues.length(); pointIndex += 2) {
                    // Stored values are integers divided by scale. With a scale of 1000, the value
                    // 30500 gives 30.5 degrees before projection.
                    rings[ringIndex][pointIndex] = x(pointValues.getLong(pointIndex) / scale);
                    rings[ringIndex][pointIndex + 1] =
                            y(pointValues.getLong(pointIndex + 1) / scale);
                }
            }
            String id = values.getString("id");
            // Set.add returns false for an id already seen, so a repeated id rejects the document
            // rather than shadowing the earlier region in region().
            if (!ids.add(id)) throw new JSONException("Duplicate region");
            regions.add(new Region(id, values.getString("name"), values.getString("short"), rings,
                    x(label.getLong(0) / scale), y(label.getLong(1) / scale)));
        }
        return new RegionShapes(regions);
    }

    Region region(String id) {
        for (Region region : regions)
            if (region.id.equals(id)) return region;
        // Returns null for an unknown id, so callers must check the result.
        return null;
    }

    Region hit(float x, float y) {
        // Walks backwards so that when outlines overlap, the region listed last in the document
        // wins.
        for (int index = regions.size() - 1; index >= 0; index--)
            if (regions.get(index).contains(x, y)) return regions.get(index);
        return null;
    }

    // Even-odd ray casting over all rings, so holes are excluded.
    static boolean inside(float[][] rings, float x, float y) {
        boolean inside = false;
        for (float[] ring : rings) {
            // Starting previous at the last vertex makes the first edge the closing one, so rings
            // need not repeat their first point.
            int previous = ring.length / 2 - 1;
            for (int index = 0; index < ring.length / 2; index++) {
                float currentX = ring[index * 2];
                float currentY = ring[index * 2 + 1];
                float previousX = ring[previous * 2];
                float previousY = ring[previous * 2 + 1];
                // The straddle test must pass before the division, and && stops early. A
                // horizontal edge, where both y values are equal, never straddles, so the division
                // by zero never runs.
                if ((currentY > y) != (previousY > y)
                        && x < (previousX - currentX) * (y - currentY)
                        / (previousY - currentY) + currentX) inside = !inside;
                previous = index;
            }
        }
        return inside;
    }
}
