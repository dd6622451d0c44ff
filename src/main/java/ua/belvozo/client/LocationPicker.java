/*
 * Builds the full-screen dialog behind "by location" and "by map" in the add flow. In list mode it
 * locates the device through GeoSource once it shows, lets GeoTrust judge the fixes, reverse
 * geocodes the point, picks the operator with GeoMatch, trims the address with GeoPrefill and runs
 * the caller's coverage check before offering to continue. In map mode the same chain starts from
 * the pin in the middle of a tile map drawn from MapTiles, graded by its zoom with
 * GeoTrust.pinPrecision, and locating only moves the map. Every action dismisses the dialog first
 * and posts the caller's callback, so it runs after the dismissal has been handled. close()
 * cancels locating, geocoding, the coverage check and tile loads, and may run more than once.
 */
package ua.belvozo.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class LocationPicker {
    /**
     * The caller's coverage check. done may run before check returns, with null when nothing can
     * be checked; the returned Runnable cancels.
     */
    interface Coverage {
        Runnable check(ScheduleRepository.Operator operator, GeoPrefill prefill,
                       Consumer<GeoCoverage.Result> done);
    }

    /**
     * Built in the constructor; the caller shows it and sets its dismiss listener, which calls
     * close.
     */
    final AlertDialog dialog;

    /** Where the map opens when no point is known: the middle of Ukraine, whole country in view. */
    private static final double START_LATITUDE = 48.6, START_LONGITUDE = 31.3;
    private static final int START_ZOOM = 6, MIN_ZOOM = 5;

    private final Context context;
    private final List<ScheduleRepository.Operator> operators;
    private final BiConsumer<ScheduleRepository.Operator, GeoPrefill> select;
    private final Runnable manual;
    private final Runnable requestLocation;
    private final Coverage coverage;
    private final BiPredicate<String, String> queueReady;
    private final Predicate<ScheduleRepository.Operator> byAddress;
    private final Consumer<ScheduleRepository.Operator> queueEditor;
    /** Only posts the chosen action after the dismissal; close never clears it. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MaterialToolbar toolbar;
    private final TextView intro;
    private final TextView status;
    /** Result lines and action buttons of the current step; emptied by clear. */
    private final LinearLayout result;
    private final TileMap tiles;
    private final MaterialButton zoomIn;
    private final MaterialButton zoomOut;
    private final TextView unavailable;
    private final boolean map;
    /** Cancel handles of the step in flight, null when none runs. */
    private Runnable locating;
    private Runnable geocoding;
    private Runnable checking;
    /** True from a pin's lookup until the map moves, which then discards that result. */
    private boolean pinned;

    LocationPicker(Context context, List<ScheduleRepository.Operator> operators, boolean map,
                   BiConsumer<ScheduleRepository.Operator, GeoPrefill> select, Runnable manual,
                   Consumer<String> openSource, Runnable requestLocation, Coverage coverage,
                   BiPredicate<String, String> queueReady,
                   Predicate<ScheduleRepository.Operator> byAddress,
                   Consumer<ScheduleRepository.Operator> queueEditor) {
        this.context = context;
        this.operators = operators;
        this.map = map;
        this.select = select;
        this.manual = manual;
        this.requestLocation = requestLocation;
        this.coverage = coverage;
        this.queueReady = queueReady;
        this.byAddress = byAddress;
        this.queueEditor = queueEditor;
        int pad = dp(24);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, dp(8), pad, pad / 2);
        intro = new TextView(context);
        intro.setTextSize(14);
        intro.setTag("geo-intro");
        form.addView(intro);
        status = new TextView(context);
        status.setTextSize(16);
        status.setTag("geo-status");
        status.setPadding(0, dp(8), 0, 0);
        form.addView(status);
        result = new LinearLayout(context);
        result.setOrientation(LinearLayout.VERTICAL);
        form.addView(result);
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.addView(form);

        // The map panel: tiles with the pin drawn in the middle, zoom buttons at the top end, the
        // failure note at the top and the attribution at the bottom end.
        tiles = new TileMap(context);
        FrameLayout mapPanel = new FrameLayout(context);
        mapPanel.addView(tiles, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout zoom = new LinearLayout(context);
        zoom.setOrientation(LinearLayout.VERTICAL);
        zoom.setPadding(dp(8), dp(8), dp(8), dp(8));
        zoomIn = zoomButton(zoom, R.drawable.ic_add, R.string.geo_zoom_in, "geo-zoom-in", 1);
        zoomOut = zoomButton(zoom, R.drawable.ic_remove, R.string.geo_zoom_out, "geo-zoom-out", -1);
        mapPanel.addView(zoom, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.TOP));
        unavailable = new TextView(context);
        unavailable.setText(R.string.geo_map_unavailable);
        unavailable.setTag("geo-map-unavailable");
        unavailable.setTextSize(14);
        unavailable.setBackgroundColor(context.getColor(R.color.surface));
        unavailable.setPadding(dp(12), dp(8), dp(12), dp(8));
        unavailable.setVisibility(View.GONE);
        FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        top.topMargin = dp(8);
        mapPanel.addView(unavailable, top);
        TextView attribution = new TextView(context);
        attribution.setText(R.string.geo_attribution);
        attribution.setTag("geo-attribution");
        attribution.setTextSize(11);
        attribution.setBackgroundColor(context.getColor(R.color.surface));
        attribution.setPadding(dp(6), dp(2), dp(6), dp(2));
        // The tile host asks for its copyright notice to be shown and to lead to its licence.
        attribution.setOnClickListener(view -> openSource.accept(MapTiles.ATTRIBUTION_URL));
        mapPanel.addView(attribution, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));

        LinearLayout mapActions = new LinearLayout(context);
        mapActions.setPadding(pad, dp(8), pad, pad / 2);
        MaterialButton locateMe = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        locateMe.setText(R.string.geo_locate_me);
        locateMe.setTag("geo-locate-me");
        locateMe.setOnClickListener(view -> requestLocation.run());
        MaterialButton pin = new MaterialButton(context);
        pin.setText(R.string.geo_pin);
        pin.setTag("geo-pin");
        pin.setOnClickListener(view -> pin());
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        half.rightMargin = dp(8);
        mapActions.addView(locateMe, half);
        mapActions.addView(pin, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getColor(R.color.background));
        toolbar = new MaterialToolbar(context);
        toolbar.setTag("geo-toolbar");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationContentDescription(R.string.back);
        root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // In map mode the map takes three fifths of the height; list mode has only the text.
        if (map) root.addView(mapPanel, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 3));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 2));
        if (map) root.addView(mapActions);
        toolbar.setTitle(map ? R.string.geo_map_title : R.string.geo_title);
        intro.setText(map ? R.string.geo_map_hint : R.string.geo_intro);
        if (map) status.setText(R.string.geo_map_start);
        dialog = new AlertDialog(context, R.style.AddressEditorTheme) {
            @Override
            protected void onCreate(Bundle bundle) {
                super.onCreate(bundle);
                setContentView(root);
                // Edge to edge: root is padded by the system bars and cutout instead.
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                    Insets value = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
                    view.setPadding(value.left, value.top, value.right, value.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
                ViewCompat.requestApplyInsets(root);
            }

            @Override
            protected void onStart() {
                super.onStart();
                getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            }
        };
        toolbar.setNavigationOnClickListener(view -> dialog.dismiss());
        // List mode locates by itself once showing, through the caller's callback, which reaches
        // this picker only after the constructor has returned.
        if (!map) dialog.setOnShowListener(shown -> requestLocation.run());
    }

    /**
     * Starts a fresh locate; whatever step was running is cancelled and its result cleared.
     */
    void locate() {
        cancel();
        clear();
        status.setText(R.string.geo_locating);
        locating = GeoSource.get().locate(context, this::located);
    }

    /**
     * Location permission was refused. List mode offers the manual route; the map stays usable
     * for a hand placed pin.
     */
    void denied() {
        cancel();
        clear();
        if (map) {
            status.setText(R.string.geo_permission_denied_map);
            return;
        }
        status.setText(R.string.geo_permission_denied);
        fallbacks();
    }

    /**
     * Cancels every step and tile load still in flight. Called from the caller's dismiss
     * listener; repeating it is harmless.
     */
    void close() {
        cancel();
        tiles.release();
    }

    private void cancel() {
        if (locating != null) locating.run();
        if (geocoding != null) geocoding.run();
        if (checking != null) checking.run();
        locating = null;
        geocoding = null;
        checking = null;
        pinned = false;
    }

    private void clear() {
        status.setText("");
        result.removeAllViews();
    }

    private void located(GeoSource.Signals signals) {
        locating = null;
        if (!signals.enabled) {
            status.setText(R.string.geo_disabled);
            button(context.getString(R.string.geo_settings), "geo-settings", false, this::settings);
            button(context.getString(R.string.geo_retry), "geo-retry", false, requestLocation);
            fallbacks();
            return;
        }
        if (!signals.precise) line(context.getString(R.string.geo_approximate));
        GeoTrust.Verdict verdict = GeoTrust.evaluate(signals.gps, signals.network, signals.mcc, signals.iso);
        if (verdict.manualOnly()) {
            status.setText(problem(verdict.problem));
            button(context.getString(R.string.geo_retry), "geo-retry", false, requestLocation);
            fallbacks();
            return;
        }
        GeoTrust.Fix point = verdict.point;
        line(context.getString(verdict.confirmed ? R.string.geo_source_confirmed
                : point == signals.gps ? R.string.geo_source_gps : R.string.geo_source_network));
        // What went wrong with GPS matters only when the point came from the network.
        int note = point == signals.gps ? 0 : gpsNote(verdict.gpsProblem);
        if (note != 0) line(context.getString(note));
        GeoTrust.Precision precision = verdict.precision == null ? GeoTrust.Precision.REGION
                : verdict.precision;
        if (map) {
            // On the map a located point only moves the map; the pin decides.
            status.setText("");
            tiles.center(point.latitude, point.longitude, zoomFor(precision));
            return;
        }
        // A GPS point no network fix could confirm earns no precision, so only its region is used.
        if (verdict.unverified()) line(context.getString(R.string.geo_unverified));
        lookup(point.latitude, point.longitude, precision);
    }

    /**
     * The map's centre becomes the point, graded by the zoom it was chosen at.
     */
    private void pin() {
        cancel();
        clear();
        pinned = true;
        line(context.getString(R.string.geo_source_pin));
        lookup(tiles.latitude(), tiles.longitude(), GeoTrust.pinPrecision(tiles.zoom));
    }

    /**
     * Called whenever the user pans or zooms; a pin's result no longer matches the map.
     */
    private void moved() {
        if (!pinned) return;
        cancel();
        clear();
        status.setText(R.string.geo_moved);
    }

    private void lookup(double latitude, double longitude, GeoTrust.Precision precision) {
        if (!GeoTrust.inUkraine(latitude, longitude)) {
            status.setText(R.string.geo_point_abroad);
            fallbacks();
            return;
        }
        status.setText(R.string.geo_geocoding);
        geocoding = GeoSource.get().reverse(context, latitude, longitude,
                place -> placed(place, latitude, longitude, precision));
    }

    private void placed(GeoSource.Place place, double latitude, double longitude,
                        GeoTrust.Precision precision) {
        geocoding = null;
        if (place == null) {
            // The geocoder answers null both when it is missing and when it found nothing.
            status.setText(Geocoder.isPresent() ? R.string.geo_not_found : R.string.geo_geocoder_unavailable);
            if (!map) button(context.getString(R.string.geo_retry), "geo-retry", false, requestLocation);
            fallbacks();
            return;
        }
        if (!place.countryCode.isEmpty() && !place.countryCode.equalsIgnoreCase("UA")) {
            status.setText(R.string.geo_point_abroad);
            fallbacks();
            return;
        }
        ScheduleRepository.Operator operator = GeoMatch.operator(place.region, operators);
        if (operator == null) {
            status.setText(place.region.isEmpty() ? R.string.geo_region_unknown
                    : R.string.geo_region_unsupported);
            fallbacks();
            return;
        }
        GeoPrefill prefill = GeoPrefill.of(place, precision, map);
        status.setText("");
        TextView title = line(context.getString(R.string.geo_result_title));
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(12), 0, 0);
        // Only what the precision vouches for is shown, the same parts the form is filled with.
        part(R.string.geo_region, place.region);
        part(R.string.geo_settlement, prefill.settlement);
        part(R.string.geo_street, prefill.street);
        part(R.string.geo_house, prefill.house);
        line(context.getString(map ? R.string.geo_coordinates_pin : R.string.geo_coordinates,
                String.format(Locale.ROOT, "%.5f", latitude), String.format(Locale.ROOT, "%.5f", longitude)));
        line(context.getString(precision == GeoTrust.Precision.HOUSE ? R.string.geo_precision_house
                : precision == GeoTrust.Precision.STREET ? R.string.geo_precision_street
                : precision == GeoTrust.Precision.SETTLEMENT ? R.string.geo_precision_settlement
                : R.string.geo_precision_region));
        if (map) {
            line(context.getString(R.string.geo_precision_pin));
            if (precision == GeoTrust.Precision.REGION) line(context.getString(R.string.geo_zoom_closer));
        }
        if (!byAddress.test(operator)) {
            line(context.getString(R.string.geo_queue_only));
            button(context.getString(R.string.geo_choose_queue), "geo-choose-queue", true,
                    () -> finish(() -> queueEditor.accept(operator)));
            fallbacks();
            return;
        }
        TextView covered = line(context.getString(R.string.geo_coverage_checking));
        covered.setTag("geo-coverage");
        // The check may answer before it returns, so the handle is taken only while it still runs.
        boolean[] answered = {false};
        Runnable handle = coverage.check(operator, prefill, found -> {
            answered[0] = true;
            checking = null;
            covered(operator, prefill, found, covered);
        });
        if (!answered[0]) checking = handle;
    }

    private void covered(ScheduleRepository.Operator operator, GeoPrefill prefill,
                         GeoCoverage.Result found, TextView line) {
        line.setText(coverageText(operator, prefill, found));
        if (found != null && found.blocks()) line.setTextColor(context.getColor(R.color.off));
        else if (found != null && found.warns()) line.setTextColor(context.getColor(R.color.possible));
        // With no settlement only the region is known, so the editor opens without a prefill.
        boolean region = prefill.settlement.isEmpty();
        if (!region) line(context.getString(R.string.geo_in_form));
        MaterialButton go = button(context.getString(region ? R.string.geo_continue_region
                        : R.string.geo_continue), "geo-continue", true,
                () -> finish(() -> select.accept(operator, region ? null : prefill)));
        go.setEnabled(found == null || !found.blocks());
        fallbacks();
    }

    private String coverageText(ScheduleRepository.Operator operator, GeoPrefill prefill,
                                GeoCoverage.Result found) {
        if (found == null) {
            return context.getString(prefill.settlement.isEmpty() ? R.string.geo_coverage_unchecked
                    : R.string.geo_coverage_none);
        }
        switch (found.state) {
            case COVERED: {
                List<String> queues = new ArrayList<>();
                for (String queue : found.queues) if (!queue.trim().isEmpty()) queues.add(queue);
                if (queues.isEmpty()) return context.getString(R.string.geo_coverage_no_queue);
                StringBuilder text = new StringBuilder(queues.size() == 1
                        ? context.getString(R.string.geo_coverage_queue, queues.get(0))
                        : context.getString(R.string.geo_coverage_queues, String.join(", ", queues)));
                for (String queue : queues) {
                    if (!queueReady.test(operator.id, queue)) {
                        text.append('\n').append(context.getString(R.string.geo_coverage_queue_unpublished, queue));
                    }
                }
                return text.toString();
            }
            case STREET: return context.getString(R.string.geo_coverage_street);
            case SETTLEMENT: return context.getString(R.string.geo_coverage_settlement);
            case HOUSE_MISSING: return context.getString(R.string.geo_coverage_house_missing, found.name);
            case STREET_MISSING: return context.getString(R.string.geo_coverage_street_missing, found.name);
            case SETTLEMENT_MISSING:
                return context.getString(R.string.geo_coverage_settlement_missing, found.name);
            case OUTSIDE: return context.getString(R.string.geo_coverage_outside);
            case NO_QUEUE: return context.getString(R.string.geo_coverage_no_queue);
            default: return context.getString(R.string.geo_coverage_unknown);
        }
    }

    /**
     * The manual route, offered under every outcome.
     */
    private void fallbacks() {
        button(context.getString(R.string.geo_manual), "geo-manual", false, () -> finish(manual));
    }

    /**
     * Dismisses first and posts the action, so the caller's dismiss listener has run before it.
     */
    private void finish(Runnable action) {
        dialog.dismiss();
        handler.post(action);
    }

    private void settings() {
        try {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException ignored) {
            // No settings screen: the retry button is still there.
        }
    }

    private static int problem(GeoTrust.Problem problem) {
        switch (problem) {
            case FOREIGN_NETWORK: return R.string.geo_problem_foreign_network;
            case MOCK: return R.string.geo_problem_mock;
            case ABROAD: return R.string.geo_problem_abroad;
            case CLOCK: return R.string.geo_problem_clock;
            case CONFLICT: return R.string.geo_gps_conflict;
            case STALE: return R.string.geo_problem_stale;
            case INACCURATE: return R.string.geo_problem_inaccurate;
            default: return R.string.geo_problem_no_fix;
        }
    }

    /**
     * A GPS problem worth a note beside a network point; 0 when GPS simply had no fix.
     */
    private static int gpsNote(GeoTrust.Problem problem) {
        switch (problem) {
            case ABROAD: return R.string.geo_gps_abroad;
            case CONFLICT: return R.string.geo_gps_conflict;
            case MOCK:
            case CLOCK:
            case STALE:
            case INACCURATE: return R.string.geo_gps_unreliable;
            default: return 0;
        }
    }

    /**
     * The zoom a located point opens the map at; the finer the point, the closer.
     */
    private static int zoomFor(GeoTrust.Precision precision) {
        switch (precision) {
            case HOUSE: return 17;
            case STREET: return 16;
            case SETTLEMENT: return 13;
            default: return 11;
        }
    }

    /**
     * One "label: value" line of the found address; skipped when the value is empty.
     */
    private void part(int label, String value) {
        if (!value.isEmpty()) line(context.getString(R.string.geo_result_line, context.getString(label), value));
    }

    private TextView line(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(14);
        view.setPadding(0, dp(4), 0, 0);
        result.addView(view);
        return view;
    }

    private MaterialButton button(String label, String tag, boolean filled, Runnable action) {
        MaterialButton button = filled ? new MaterialButton(context) : new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label);
        button.setTag(tag);
        button.setOnClickListener(view -> action.run());
        result.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }

    private MaterialButton zoomButton(LinearLayout parent, int icon, int label, String tag, int step) {
        MaterialButton tool = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        tool.setIconResource(icon);
        tool.setIconSize(dp(22));
        tool.setIconPadding(0);
        tool.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        tool.setIconTint(ColorStateList.valueOf(context.getColor(R.color.ink)));
        tool.setPadding(dp(13), 0, dp(13), 0);
        tool.setInsetTop(0);
        tool.setInsetBottom(0);
        tool.setCornerRadius(dp(24));
        tool.setMinWidth(0);
        tool.setMinimumWidth(0);
        tool.setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.surface)));
        tool.setStrokeColor(ColorStateList.valueOf(context.getColor(R.color.outline)));
        tool.setContentDescription(context.getString(label));
        tool.setTag(tag);
        tool.setOnClickListener(view -> tiles.zoom(step));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        params.bottomMargin = dp(6);
        parent.addView(tool, params);
        return tool;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Web Mercator tile map at an integer zoom. The centre is kept in world pixels of that zoom
     * (MapTiles.SIZE per tile), tiles are drawn one tile pixel per dp, and dragging pans. Only the
     * tiles in view are loaded and kept; the rest are cancelled and dropped.
     */
    private final class TileMap extends View {
        private final float scale = getResources().getDisplayMetrics().density;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Drawable marker;
        private final Map<String, Bitmap> shown = new HashMap<>();
        private final Map<String, Runnable> loading = new HashMap<>();
        /** Tiles in view that could not be had; leaving the view lets them be asked for again. */
        private final Set<String> failed = new HashSet<>();
        int zoom;
        private double x;
        private double y;
        private float lastX;
        private float lastY;

        TileMap(Context context) {
            super(context);
            marker = context.getDrawable(R.drawable.ic_map_pin);
            setTag("geo-map");
            setContentDescription(context.getString(R.string.geo_map_description));
            setBackgroundColor(context.getColor(R.color.soft));
            place(START_LATITUDE, START_LONGITUDE, START_ZOOM);
        }

        void center(double latitude, double longitude, int zoom) {
            place(latitude, longitude, zoom);
            refresh();
        }

        /**
         * Moves the centre without loading; the constructor uses it before the other map views
         * exist.
         */
        private void place(double latitude, double longitude, int zoom) {
            this.zoom = zoom;
            double size = world();
            double sin = Math.sin(Math.toRadians(latitude));
            x = (longitude + 180) / 360 * size;
            y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        }

        double latitude() {
            return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world()))));
        }

        double longitude() {
            return x / world() * 360 - 180;
        }

        void zoom(int step) {
            int next = Math.max(MIN_ZOOM, Math.min(MapTiles.MAX_ZOOM, zoom + step));
            if (next == zoom) return;
            double factor = Math.pow(2, next - zoom);
            x *= factor;
            y *= factor;
            zoom = next;
            refresh();
            moved();
        }

        void release() {
            for (Runnable cancel : loading.values()) cancel.run();
            loading.clear();
            shown.clear();
            failed.clear();
        }

        private double world() {
            return (double) MapTiles.SIZE * (1L << zoom);
        }

        /**
         * Tiles in view as {x wrapped into the world, y, left, top}, the last two in tile pixels
         * from the view's corner; the same tile may appear twice when the world is narrower than
         * the view. None before the view has a size.
         */
        private List<int[]> visible() {
            List<int[]> found = new ArrayList<>();
            if (getWidth() == 0 || getHeight() == 0) return found;
            double width = getWidth() / scale, height = getHeight() / scale;
            double left = x - width / 2, top = y - height / 2;
            int count = 1 << zoom, size = MapTiles.SIZE;
            for (int ty = (int) Math.floor(top / size); ty <= (int) Math.floor((top + height) / size); ty++) {
                if (ty < 0 || ty >= count) continue;
                for (int tx = (int) Math.floor(left / size); tx <= (int) Math.floor((left + width) / size); tx++) {
                    found.add(new int[] {Math.floorMod(tx, count), ty,
                            (int) Math.round(tx * (double) size - left), (int) Math.round(ty * (double) size - top)});
                }
            }
            return found;
        }

        private String key(int[] tile) {
            return zoom + "/" + tile[0] + "/" + tile[1];
        }

        /**
         * Asks for the tiles in view that are neither shown, loading nor failed, and drops the
         * rest.
         */
        private void refresh() {
            Set<String> keys = new HashSet<>();
            for (int[] tile : visible()) {
                String key = key(tile);
                if (!keys.add(key) || shown.containsKey(key) || loading.containsKey(key)
                        || failed.contains(key)) continue;
                loading.put(key, MapTiles.get(getContext()).load(zoom, tile[0], tile[1], bitmap -> {
                    loading.remove(key);
                    if (bitmap == null) failed.add(key);
                    else shown.put(key, bitmap);
                    unavailable.setVisibility(failed.isEmpty() ? View.GONE : View.VISIBLE);
                    invalidate();
                }));
            }
            shown.keySet().retainAll(keys);
            failed.retainAll(keys);
            for (Iterator<Map.Entry<String, Runnable>> it = loading.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Runnable> entry = it.next();
                if (keys.contains(entry.getKey())) continue;
                entry.getValue().run();
                it.remove();
            }
            unavailable.setVisibility(failed.isEmpty() ? View.GONE : View.VISIBLE);
            zoomIn.setEnabled(zoom < MapTiles.MAX_ZOOM);
            zoomOut.setEnabled(zoom > MIN_ZOOM);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            refresh();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(scale, scale);
            for (int[] tile : visible()) {
                Bitmap bitmap = shown.get(key(tile));
                if (bitmap != null) canvas.drawBitmap(bitmap, tile[2], tile[3], paint);
            }
            canvas.restore();
            // The pin's tip, at the bottom middle of the drawable, marks the centre.
            int width = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : dp(40);
            int height = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : dp(40);
            int cx = getWidth() / 2, cy = getHeight() / 2;
            marker.setBounds(cx - width / 2, cy - height, cx + width / 2, cy);
            marker.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    double size = world();
                    // Panning wraps around the world sideways and stops at its top and bottom edges.
                    x = ((x - (event.getX() - lastX) / scale) % size + size) % size;
                    y = Math.max(0, Math.min(size, y - (event.getY() - lastY) / scale));
                    lastX = event.getX();
                    lastY = event.getY();
                    refresh();
                    moved();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
