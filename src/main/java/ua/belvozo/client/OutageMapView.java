/*
 * Draws the bundled region outlines as a choropleth of the bound OutageMap metric, with city dots,
 * region and city labels, the selection, a scale bar and a zoom hint. The viewport is kept as a
 * zoom relative to the whole-country fit and a centre in projected shape units, so it does not
 * depend on the view's size; the screen matrix is derived from it on every draw, and the centre is
 * clamped again when the size changes. One finger pans, two fingers pinch, and a tap is hit-tested
 * on city dots first and then on the shapes and reported through the Listener; every viewport
 * change made here is reported through moved(). Swatch and color give the legend and the lists
 * the same fills as the map.
 */
package ua.belvozo.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class OutageMapView extends View {
    /**
     * Kilometres in one projected unit: a degree of latitude, and a degree of longitude already
     * scaled by cos 48.5°.
     */
    private static final float KM = 111.2f;
    private static final float MAX_ZOOM = 20f;
    /**
     * focusCity zooms in at least this far.
     */
    private static final float CITY_ZOOM = 4f;
    /**
     * City names appear from this zoom on; below it only the selected city is named.
     */
    private static final float CITY_LABELS = 3f;
    private static final int[] BINS = {R.color.map_1, R.color.map_2, R.color.map_3,
            R.color.map_4, R.color.map_5};

    interface Listener {
        void selected(String kind, String id);

        void moved(float zoom, float centerX, float centerY);
    }

    private final RegionShapes shapes;
    /**
     * One even-odd path per region in projected units, in the order of shapes.regions, so later
     * regions are drawn over earlier ones the way hit() prefers them.
     */
    private final Path[] outlines;
    private final Path screen = new Path();
    private final RectF bounds = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;
    private OutageMap data;
    private OutageMap.Metric metric = OutageMap.Metric.NOW;
    private String kind;
    private String id;
    private Listener listener;
    private float zoom = 1f;
    private float centerX;
    private float centerY;
    /**
     * Built for the current width in onSizeChanged.
     */
    private StaticLayout hint;

    OutageMapView(Context context, RegionShapes shapes) {
        super(context);
        this.shapes = shapes;
        outlines = new Path[shapes.regions.size()];
        for (int index = 0; index < outlines.length; index++) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            for (float[] ring : shapes.regions.get(index).rings) {
                path.moveTo(ring[0], ring[1]);
                for (int point = 2; point < ring.length; point += 2)
                    path.lineTo(ring[point], ring[point + 1]);
                path.close();
            }
            outlines[index] = path;
        }
        centerX = (shapes.left + shapes.right) / 2f;
        centerY = (shapes.top + shapes.bottom) / 2f;
        text.setTextAlign(Paint.Align.CENTER);
        hintPaint.setTextSize(sp(11));
        hintPaint.setColor(context.getColor(R.color.muted));
        setContentDescription(context.getString(R.string.map_description));
        scaler = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        zoomAround(detector.getScaleFactor(), detector.getFocusX(),
                                detector.getFocusY());
                        return true;
                    }
                });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override public boolean onScroll(MotionEvent first, MotionEvent event,
                    float distanceX, float distanceY) {
                float scale = scale();
                centerX += distanceX / scale;
                centerY += distanceY / scale;
                changed();
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent event) {
                tap(event.getX(), event.getY());
                return true;
            }
        });
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Sets the saved viewport without reporting it. A NaN centre means none was saved, so the
     * country is centred; the centre is clamped once the view has a size.
     */
    void viewport(float zoom, float x, float y) {
        this.zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        centerX = Float.isNaN(x) ? (shapes.left + shapes.right) / 2f : x;
        centerY = Float.isNaN(y) ? (shapes.top + shapes.bottom) / 2f : y;
        clamp();
        invalidate();
    }

    /**
     * Only recolours: the viewport and the selection stay as they are.
     */
    void bind(OutageMap data, OutageMap.Metric metric) {
        this.data = data;
        this.metric = metric;
        invalidate();
    }

    /**
     * Only redraws; the listener is not told, because the caller made the choice itself.
     */
    void select(String kind, String id) {
        this.kind = kind;
        this.id = id;
        invalidate();
    }

    void listen(Listener listener) {
        this.listener = listener;
    }

    void zoomBy(float factor) {
        zoomAround(factor, getWidth() / 2f, getHeight() / 2f);
    }

    void reset() {
        zoom = 1f;
        centerX = (shapes.left + shapes.right) / 2f;
        centerY = (shapes.top + shapes.bottom) / 2f;
        changed();
    }

    void focusCity(double lat, double lon) {
        zoom = Math.max(zoom, CITY_ZOOM);
        centerX = RegionShapes.x(lon);
        centerY = RegionShapes.y(lat);
        changed();
    }

    /**
     * Fits the region's bounds; an unknown id leaves the map where it is.
     */
    void focusRegion(String id) {
        RegionShapes.Region region = shapes.region(id);
        if (region == null) return;
        zoom = Math.max(1f, Math.min(MAX_ZOOM, ratio(region.right - region.left,
                region.bottom - region.top) / ratio(shapes.right - shapes.left,
                shapes.bottom - shapes.top)));
        centerX = (region.left + region.right) / 2f;
        centerY = (region.top + region.bottom) / 2f;
        changed();
    }

    /**
     * Pixels per projected unit that fit the given extent inside the padded view. Before layout
     * the country's own extent stands in for the view, so focusRegion still gets a sensible
     * zoom.
     */
    private float ratio(float spanX, float spanY) {
        float width = getWidth() > 0 ? getWidth() - 2 * dp(12) : shapes.right - shapes.left;
        float height = getHeight() > 0 ? getHeight() - 2 * dp(12) : shapes.bottom - shapes.top;
        return Math.min(width / spanX, height / spanY);
    }

    private float scale() {
        return ratio(shapes.right - shapes.left, shapes.bottom - shapes.top) * zoom;
    }

    /**
     * Keeps the point under (x, y) in place while the zoom changes.
     */
    private void zoomAround(float factor, float x, float y) {
        float before = scale();
        float pointX = centerX + (x - getWidth() / 2f) / before;
        float pointY = centerY + (y - getHeight() / 2f) / before;
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float after = scale();
        centerX = pointX - (x - getWidth() / 2f) / after;
        centerY = pointY - (y - getHeight() / 2f) / after;
        changed();
    }

    private void changed() {
        clamp();
        invalidate();
        if (listener != null) listener.moved(zoom, centerX, centerY);
    }

    /**
     * An axis on which the country fits is centred; on a longer axis the centre may move only as
     * far as keeps the country's edge at the padded view edge. Without a size nothing is clamped.
     */
    private void clamp() {
        if (getWidth() == 0 || getHeight() == 0) return;
        float scale = scale();
        float halfX = (getWidth() / 2f - dp(12)) / scale;
        float halfY = (getHeight() / 2f - dp(12)) / scale;
        centerX = shapes.right - shapes.left <= 2 * halfX ? (shapes.left + shapes.right) / 2f
                : Math.max(shapes.left + halfX, Math.min(shapes.right - halfX, centerX));
        centerY = shapes.bottom - shapes.top <= 2 * halfY ? (shapes.top + shapes.bottom) / 2f
                : Math.max(shapes.top + halfY, Math.min(shapes.bottom - halfY, centerY));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        String words = getContext().getString(R.string.map_zoom_hint);
        hint = StaticLayout.Builder.obtain(words, 0, words.length(), hintPaint,
                        Math.max(1, Math.round(width * .5f)))
                .setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
        clamp();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Once zoomed in, or when a second finger lands, the page's scroll view must not take the
        // gesture over; at the whole-country view a one-finger drag still scrolls the page.
        if ((zoom > 1f || event.getPointerCount() > 1) && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /**
     * A city dot within 20dp wins over the shape under the finger; a tap on neither reports
     * (null, null).
     */
    private void tap(float x, float y) {
        if (listener == null) return;
        float scale = scale();
        float pointX = centerX + (x - getWidth() / 2f) / scale;
        float pointY = centerY + (y - getHeight() / 2f) / scale;
        OutageMap.Entity nearest = null;
        float best = dp(20);
        if (data != null) for (OutageMap.Entity city : data.cities) {
            float distance = (float) Math.hypot((RegionShapes.x(city.lon) - pointX) * scale,
                    (RegionShapes.y(city.lat) - pointY) * scale);
            if (distance <= best) {
                best = distance;
                nearest = city;
            }
        }
        if (nearest != null) {
            listener.selected("city", nearest.id);
            return;
        }
        RegionShapes.Region region = shapes.hit(pointX, pointY);
        if (region != null) listener.selected("region", region.id);
        else listener.selected(null, null);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        Context context = getContext();
        float scale = scale();
        matrix.setTranslate(-centerX, -centerY);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        int selected = -1;
        for (int index = 0; index < outlines.length; index++) {
            RegionShapes.Region region = shapes.regions.get(index);
            if ("region".equals(kind) && region.id.equals(id)) selected = index;
            outlines[index].transform(matrix, screen);
            // Without data every shape is a plain no-data fill; with data, a shape the payload
            // lacks is unconnected, and a connected one without a value is hatched.
            OutageMap.Entity entity = data == null ? null : data.region(region.id);
            Double value = entity == null ? null : entity.value(metric, data.today);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(data == null ? context.getColor(R.color.map_none) : entity == null
                    ? context.getColor(R.color.map_unconnected) : color(context, value));
            canvas.drawPath(screen, paint);
            if (entity != null && value == null) {
                bounds.set(region.left, region.top, region.right, region.bottom);
                matrix.mapRect(bounds);
                canvas.save();
                canvas.clipPath(screen);
                hatch(canvas, paint, context, bounds.left, bounds.top, bounds.right,
                        bounds.bottom);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(context.getColor(R.color.outline));
            canvas.drawPath(screen, paint);
        }
        if (selected >= 0) {
            outlines[selected].transform(matrix, screen);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.5f));
            paint.setColor(context.getColor(R.color.ink));
            canvas.drawPath(screen, paint);
        }
        text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        text.setTextSize(sp(11));
        // A label is drawn only while it is no wider than its region on screen, so small regions
        // such as Kyiv are named once zoomed in.
        for (RegionShapes.Region region : shapes.regions)
            if (text.measureText(region.shortName) <= (region.right - region.left) * scale)
                label(canvas, context, region.shortName,
                        (region.labelX - centerX) * scale + getWidth() / 2f,
                        (region.labelY - centerY) * scale + getHeight() / 2f + sp(4));
        if (data != null) {
            text.setTypeface(Typeface.DEFAULT);
            for (OutageMap.Entity city : data.cities) {
                boolean chosen = "city".equals(kind) && city.id.equals(id);
                float x = (RegionShapes.x(city.lon) - centerX) * scale + getWidth() / 2f;
                float y = (RegionShapes.y(city.lat) - centerY) * scale + getHeight() / 2f;
                Double value = city.value(metric, data.today);
                float radius = dp(chosen ? 6 : 4);
                // A city without a value is a hollow ring rather than a coloured dot.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(value == null ? context.getColor(R.color.surface)
                        : color(context, value));
                canvas.drawCircle(x, y, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(chosen ? 2.5f : 1));
                paint.setColor(context.getColor(value == null && !chosen ? R.color.muted
                        : R.color.ink));
                canvas.drawCircle(x, y, radius, paint);
                if (chosen || zoom >= CITY_LABELS)
                    label(canvas, context, city.name, x, y - radius - dp(4));
            }
        }
        drawScale(canvas, context, scale);
        // The gesture hint shows only at the whole-country view, in the bottom corner over the
        // sea.
        if (zoom <= 1f && hint != null) {
            canvas.save();
            canvas.translate(getWidth() - dp(10) - hint.getWidth(),
                    getHeight() - dp(8) - hint.getHeight());
            hint.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Text with a surface-coloured halo, so it stays readable over any fill.
     */
    private void label(Canvas canvas, Context context, String value, float x, float y) {
        text.setStyle(Paint.Style.STROKE);
        text.setStrokeWidth(dp(3));
        text.setColor(context.getColor(R.color.surface));
        canvas.drawText(value, x, y, text);
        text.setStyle(Paint.Style.FILL);
        text.setColor(context.getColor(R.color.ink));
        canvas.drawText(value, x, y, text);
    }

    /**
     * A bar of 1, 2 or 5 times a power of ten kilometres, as long as fits in about 72dp. At 28 px
     * per unit 72 px is about 286 km, so the bar shows 200 km and is about 50 px long.
     */
    private void drawScale(Canvas canvas, Context context, float scale) {
        float target = dp(72) / scale * KM;
        double power = Math.pow(10, Math.floor(Math.log10(target)));
        double step = target / power >= 5 ? 5 : target / power >= 2 ? 2 : 1;
        int km = (int) Math.max(1, Math.round(step * power));
        float length = km / KM * scale;
        float left = dp(10);
        float base = getHeight() - dp(10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(context.getColor(R.color.ink));
        canvas.drawLine(left, base, left + length, base, paint);
        canvas.drawLine(left, base - dp(4), left, base, paint);
        canvas.drawLine(left + length, base - dp(4), left + length, base, paint);
        text.setTypeface(Typeface.DEFAULT);
        text.setTextSize(sp(10));
        text.setTextAlign(Paint.Align.LEFT);
        label(canvas, context, context.getString(R.string.map_scale, km), left,
                base - dp(6));
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Diagonal lines over the given box in the muted colour; callers clip to the shape first.
     * Restricted (connected but valueless) fills look the same on the map and in a Swatch.
     */
    private static void hatch(Canvas canvas, Paint paint, Context context, float left, float top,
            float right, float bottom) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(context.getColor(R.color.muted));
        float height = bottom - top;
        for (float x = left - height; x < right; x += 5 * density)
            canvas.drawLine(x, bottom, x + height, top, paint);
    }

    /**
     * The legend's fill for a value: OutageMap.bin gives -1 for no value, 0 for zero and 1 to 5
     * for the fifths. Unconnected regions are coloured by the callers, never here.
     */
    static int color(Context context, Double value) {
        int bin = OutageMap.bin(value);
        return context.getColor(bin < 0 ? R.color.map_none : bin == 0 ? R.color.map_zero
                : BINS[bin - 1]);
    }

    /**
     * A small legend or list square filled like the map: a colour, or for restricted (connected
     * but without a value) the no-data fill with the map's hatching. Its size comes from the
     * caller's layout params.
     */
    static final class Swatch extends View {
        private final int color;
        private final boolean restricted;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Swatch(Context context, int color, boolean restricted) {
            super(context);
            this.color = color;
            this.restricted = restricted;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = getResources().getDisplayMetrics().density * 3;
            box.set(0, 0, getWidth(), getHeight());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRoundRect(box, radius, radius, paint);
            if (!restricted) return;
            canvas.save();
            canvas.clipRect(box);
            hatch(canvas, paint, getContext(), 0, 0, getWidth(), getHeight());
            canvas.restore();
        }
    }
}
