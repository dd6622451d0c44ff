/*
 * Builds two screens of the activity in code: a detail view for one schedule history event, and an
 * outage map with metric chips, a zoomable map view, a legend, a status line, a selection panel
 * and lists. Each call to outageMap creates new views, so the map state (metric, selection, zoom,
 * center, expanded regions, load status) is kept in fields and applied again on every rebuild.
 * loadMap requests data through account.outageMap. Its callback re-renders the map route and keeps
 * the scroll position, and outageMap reads the data back through account.cachedMap(). A tap on the
 * map view goes to chooseMap, which updates the view, the panel and the lists together.
 */
package ua.belvozo.client;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textview.MaterialTextView;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Package-private and used here for sign-in state, the history snapshot, the map age and the
     * cached map JSON.
     */
    AccountController account;
    private LinearLayout content;
    private ScheduleRepository repository;
    private ScrollView scroll;
    /**
     * Name of the current screen; loadMap's callback re-renders only while this equals "map".
     */
    private String route = "home";
    private String eventId;
    private String mapKind;
    private String mapId;
    /**
     * Kept as the enum constant's name and turned back into a constant only through metric(),
     * which falls back to NOW.
     */
    private String mapMetric = OutageMap.Metric.NOW.name();
    private float mapZoom = 1f;
    /**
     * Stays NaN until the map view reports a move; mapZoom, mapX and mapY go back to the view
     * through viewport() on every rebuild.
     */
    private float mapX = Float.NaN;
    private float mapY = Float.NaN;
    /**
     * Region ids whose list entries are open; chooseMap adds the region of a chosen city.
     */
    private final Set<String> mapExpanded = new HashSet<>();
    /**
     * elapsedRealtime() when the last load started; mapDue uses it with mapError to hold back
     * retries.
     */
    private long mapAttemptAt;
    /**
     * Result code of the last load, where 0 counts as success for both mapDue and the status line.
     */
    private int mapError;
    private boolean mapLoading;
    private OutageMap mapData;
    /**
     * The views from here down belong to the latest outageMap build and are replaced on each
     * rebuild.
     */
    private View mapCard;
    private LinearLayout mapPanel;
    private LinearLayout mapControls;
    private LinearLayout mapLists;
    private OutageMapView mapView;

    private void eventDetail() {
        heading(R.string.history_detail);
        ScheduleHistory stored = account.snapshot().history;
        ScheduleHistory.Event event = stored.find(eventId);
        // The missing-event text covers three cases: signed out, an id not found in the stored
        // history, and an event whose names come out empty.
        if (!account.signedIn() || event == null || eventNames(event).isEmpty()) {
            body(content, R.string.history_missing);
            return;
        }
        historyStatus(stored);
        text(content, eventNames(event), 22, true);
        // RR events show the operator name with the RR source label; other events show the
        // operator name and the queue id through a format string.
        text(content, event.rr
                ? repository.operator(event.key.operatorId).name + " · "
                        + getString(R.string.history_rr_source)
                : getString(R.string.history_queue, repository.operator(event.key.operatorId).name,
                        event.key.queueId), 14, false);
        text(content, historyTitle(event), 24, true).setTag("event-title");
        text(content, getString(R.string.history_when, historyTime(event.detectedAt),
                historyDate(event.date)), 14, false);
        // Per-slot differences are listed only when a previous schedule exists; a first-seen event
        // has no before to compare with.
        if (event.before != null) for (ScheduleHistory.Delta delta
                : ScheduleHistory.difference(event.before, event.after))
            text(content, getString(R.string.history_delta, historyRange(delta.from, delta.to),
                    getString(historyState(delta.before)), getString(historyState(delta.after))), 14, false);
        // RR events keep their own before and after item lists and an observation time, while
        // queue events use the before and after schedules.
        if (event.rr) {
            rrEventIntervals(R.string.history_before, event.rrBefore, "event-before");
            rrEventIntervals(R.string.history_after, event.rrAfter, "event-after");
            text(content, getString(R.string.history_rr_observed, historyTime(event.observedAt)), 12, false);
        } else {
            eventIntervals(R.string.history_before, event.before, "event-before");
            eventIntervals(R.string.history_after, event.after, "event-after");
        }
        body(content, R.string.history_plan_note);
        if (!event.sources.isEmpty()) {
            ViewCompat.setAccessibilityHeading(text(content, R.string.history_sources, 20, true), true);
            for (int i = 0; i < event.sources.size(); i++) {
                ScheduleHistory.Source source = event.sources.get(i);
                // Each source gets a tag made from its index, and its label is replaced with the
                // publication time; the lambda captures its own source, so each button opens its
                // own URL.
                button(content, R.string.history_sources, "event-source-" + i, false,
                        () -> openSource(source.url))
                        .setText(getString(R.string.history_source, historyTime(source.publishedAt)));
            }
        }
    }

    private void rrEventIntervals(int title, List<RrHistoryChange.Item> items, String tag) {
        LinearLayout interval = historyCard();
        interval.setTag(tag);
        ViewCompat.setAccessibilityHeading(text(interval, title, 20, true), true);
        // null and empty mean different things here: null means no earlier schedule was recorded,
        // and an empty list means a day with no intervals.
        if (items == null) {
            body(interval, R.string.history_no_previous);
            return;
        }
        if (items.isEmpty()) {
            body(interval, R.string.history_day_clear);
            return;
        }
        for (RrHistoryChange.Item item : items) {
            // Each item becomes two lines: the time range in RrSchedule.TIME format, then the kind
            // text built from the item's kind and title.
            text(interval, RrSchedule.TIME.format(item.start) + " — "
                    + RrSchedule.TIME.format(item.end), 18, true);
            body(interval, RrSchedule.kindText(this, item.kind, item.title));
        }
    }

    private boolean mapDue() {
        // Карта устаревает через 5 минут; после ошибки повтор не раньше чем через минуту.
        return account.signedIn() && !mapLoading && account.mapAge() > 300000L
                && SystemClock.elapsedRealtime() - mapAttemptAt
                        > (mapError == 0 ? 0 : 60000);
    }

    private void loadMap() {
        // Only one request runs at a time; a second call while mapLoading is set does nothing.
        if (!account.signedIn() || mapLoading) return;
        mapLoading = true;
        // The time is stored before the request starts, so mapDue's retry delay counts from the
        // start of the attempt and not from its end.
        mapAttemptAt = SystemClock.elapsedRealtime();
        account.outageMap((map, error) -> {
            mapLoading = false;
            mapError = error;
            // The result is shown only if the user is still on the map and the activity is alive.
            // outageMap then reads the map again through account.cachedMap(), and the scroll
            // position saved before the rebuild is restored.
            if (route.equals("map") && !isFinishing()) {
                Bundle state = screenState();
                render();
                restoreScroll(state);
            }
        });
    }

    private OutageMap.Metric metric() {
        try {
            // A name that is not an enum constant throws IllegalArgumentException and selects NOW
            // instead.
            return OutageMap.Metric.valueOf(mapMetric);
        } catch (IllegalArgumentException ignored) {
            return OutageMap.Metric.NOW;
        }
    }

    private String decimal(double value) {
        // Ukrainian locale with one decimal place, so 3.14 becomes "3,1".
        return String.format(Locale.forLanguageTag("uk"), "%.1f", value);
    }

    private String plural(int array, int count, Object... args) {
        // The string array needs an entry at every index OutageMap.ukrainianPlural can return for
        // count; the chosen entry is then filled with args.
        return String.format(Locale.forLanguageTag("uk"),
                getResources().getStringArray(array)[OutageMap.ukrainianPlural(count)], args);
    }

    private void outageMap() {
        heading(R.string.map_title);
        // Cleared on each build so that an unparsable cached map counts the same as no data.
        mapData = null;
        JSONObject map = account.cachedMap();
        if (map != null) try {
            mapData = OutageMap.parse(map);
        } catch (JSONException ignored) {
            mapData = null;
        }
        if (!account.signedIn()) {
            body(content, R.string.map_sign_in);
            button(content, R.string.google_login, "map-login", true, () -> goRoot("profile"));
        } else if (mapDue()) loadMap();
        body(content, R.string.map_intro);
        ChipGroup metrics = new ChipGroup(this);
        metrics.setSingleSelection(true);
        metrics.setSelectionRequired(true);
        metrics.setTag("map-metrics");
        int[] labels = {R.string.map_metric_now, R.string.map_metric_yesterday,
                R.string.map_metric_today, R.string.map_metric_tomorrow, R.string.map_metric_week,
                R.string.map_metric_month, R.string.map_metric_60, R.string.map_metric_90,
                R.string.map_metric_180, R.string.map_metric_year};
        for (OutageMap.Metric item : OutageMap.Metric.values()) {
            Chip chip = (Chip) getLayoutInflater()
                    .inflate(R.layout.map_metric_chip, metrics, false);
            chip.setId(View.generateViewId());
            // labels is indexed by ordinal, so its order and length must match OutageMap.Metric's
            // constants, or the wrong label appears or the index is out of range.
            chip.setText(labels[item.ordinal()]);
            chip.setTag("map-metric-" + item.name().toLowerCase(Locale.ROOT));
            metrics.addView(chip);
            if (item == metric()) chip.setChecked(true);
        }
        metrics.setOnCheckedStateChangeListener((group, checked) -> {
            // Selection is required, so an empty list should not occur; the check still prevents
            // get(0) on an empty list.
            if (checked.isEmpty()) return;
            Object tag = group.findViewById(checked.get(0)).getTag();
            for (OutageMap.Metric item : OutageMap.Metric.values())
                if (("map-metric-" + item.name().toLowerCase(Locale.ROOT)).equals(tag)
                        && !mapMetric.equals(item.name())) {
                    mapMetric = item.name();
                    mapView.bind(mapData, item);
                    autoExpand();
                    renderMapPanel();
                    renderMapLists();
                }
        });
        LinearLayout.LayoutParams chips = new LinearLayout.LayoutParams(
                -1, -2);
        chips.topMargin = dp(8);
        content.addView(metrics, chips);
        MaterialCardView frame = new MaterialCardView(this);
        frame.setCardBackgroundColor(getColor(R.color.surface));
        frame.setStrokeColor(getColor(R.color.outline));
        frame.setStrokeWidth(dp(1));
        frame.setRadius(dp(20));
        frame.setTag("map-card");
        FrameLayout layer = new FrameLayout(this);
        frame.addView(layer, new FrameLayout.LayoutParams(-1, -2));
        mapView = new OutageMapView(this, RegionShapes.bundled(this));
        mapView.setTag("map-view");
        // The view gets the saved zoom and center before any data is bound; the moved callback
        // keeps these fields up to date for the next rebuild.
        mapView.viewport(mapZoom, mapX, mapY);
        mapView.bind(mapData, metric());
        mapView.select(mapKind, mapId);
        mapView.listen(new OutageMapView.Listener() {
            @Override public void selected(String kind, String id) { chooseMap(kind, id, false); }
            @Override public void moved(float zoom, float centerX, float centerY) {
                mapZoom = zoom;
                mapX = centerX;
                mapY = centerY;
            }
        });
        // Высота карты: по ширине (не больше 840dp, от 600dp за вычетом поля) с соотношением 1.4,
        // но не выше 55% высоты экрана и не ниже 240dp.
        int width = Math.min(840, getResources().getConfiguration().screenWidthDp
                - (getResources().getConfiguration().screenWidthDp >= 600 ? 80 : 0));
        // On a 400dp-wide phone with 800dp height: width 400, mapWidth 360, 360/1.4 rounds to 257,
        // the 55% cap is 440, so the height is 257dp. On a 1000×700dp tablet, width is capped at
        // 840, mapWidth is 800, and 571 loses to the cap of 385.
        int mapWidth = width - 40;
        int mapHeight = Math.max(240, Math.min(Math.round(mapWidth / 1.4f),
                Math.round(getResources().getConfiguration().screenHeightDp * .55f)));
        layer.addView(mapView, new FrameLayout.LayoutParams(-1, dp(mapHeight)));
        LinearLayout tools = column();
        tools.setPadding(dp(8), dp(8), dp(8), dp(8));
        mapButton(tools, R.drawable.ic_add, R.string.map_zoom_in, "map-zoom-in",
                () -> mapView.zoomBy(2));
        mapButton(tools, R.drawable.ic_remove, R.string.map_zoom_out, "map-zoom-out",
                () -> mapView.zoomBy(.5f));
        mapButton(tools, R.drawable.ic_fit, R.string.map_reset, "map-reset",
                () -> mapView.reset());
        layer.addView(tools, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
        LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(-1, -2);
        mapLayout.topMargin = dp(12);
        content.addView(frame, mapLayout);
        mapCard = frame;
        mapLegend(content);
        TextView status = text(content, "", 12, false);
        status.setTag("map-status");
        status.setTextColor(getColor(R.color.muted));
        // The checks run in order: loading with nothing to show, then an error (a plain message,
        // or a stale note with the age of the data on screen), then the update time; if none
        // applies, the line is hidden.
        if (mapLoading && mapData == null) {
            status.setText(R.string.map_loading);
        } else if (mapError != 0) {
            status.setText(mapData == null ? getString(R.string.map_error)
                    : getString(R.string.map_error_stale, historyTime(mapData.generatedAt)));
        } else if (mapData != null) {
            status.setText(getString(R.string.map_updated, historyTime(mapData.generatedAt)));
        } else status.setVisibility(View.GONE);
        mapPanel = column();
        content.addView(mapPanel, new LinearLayout.LayoutParams(-1, -2));
        renderMapPanel();
        // The list controls and lists exist only when data parsed; the fields are set to null
        // otherwise, so references from an earlier build are not kept.
        if (mapData != null) {
            mapListControls();
            mapLists = column();
            mapLists.setPadding(0, dp(8), 0, 0);
            content.addView(mapLists, new LinearLayout.LayoutParams(-1, -2));
            mapListVisibility();
            renderMapLists();
        } else {
            mapLists = null;
            mapControls = null;
        }
        divider(content);
        body(content, R.string.map_method);
        if (mapData != null && mapData.historyStarted != null) {
            LocalDate first = mapData.historyStarted.atZone(ua.belvozo.client.
                    Schedule.ZONE).toLocalDate();
            // If YEAR.span were 365, the horizon is today minus 364 days. A first history date
            // later than that means the year metric covers fewer days, so the start date is shown.
            LocalDate horizon = mapData.today.minusDays(OutageMap.Metric.YEAR.span - 1);
            if (first.isAfter(horizon))
                text(content, getString(R.string.map_history_started, historyDate(first)),
                        12, false).setTextColor(getColor(R.color.muted));
        }
        if (account.signedIn())
            button(content, R.string.map_refresh, "map-refresh", false, this::loadMap)
                    .setEnabled(!mapLoading);
    }

    private void mapButton(LinearLayout parent, int icon, int label, String tag,
            Runnable click) {
        MaterialButton tool = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        tool.setIconResource(icon);
        tool.setIconSize(dp(22));
        tool.setIconPadding(0);
        tool.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        tool.setIconTint(ColorStateList.valueOf(getColor(R.color.ink)));
        // The minimum widths and insets are zeroed so the button is exactly the 48dp square set in
        // params. The button has no text, so the content description gives screen readers its
        // label.
        tool.setPadding(dp(13), 0, dp(13), 0);
        tool.setInsetTop(0);
        tool.setInsetBottom(0);
        tool.setCornerRadius(dp(24));
        tool.setMinWidth(0);
        tool.setMinimumWidth(0);
        tool.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.surface)));
        tool.setStrokeColor(ColorStateList.valueOf(getColor(R.color.outline)));
        tool.setContentDescription(getString(label));
        tool.setTag(tag);
        tool.setOnClickListener(view -> click.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        params.bottomMargin = dp(6);
        parent.addView(tool, params);
    }

    private void mapLegend(LinearLayout parent) {
        ChipGroup legend = new ChipGroup(this);
        legend.setChipSpacingHorizontal(dp(14));
        legend.setChipSpacingVertical(dp(6));
        legend.setTag("map-legend");
        int[] bins = {R.color.map_1, R.color.map_2, R.color.map_3,
                R.color.map_4, R.color.map_5};
        legendItem(legend, getColor(R.color.map_zero), false,
                getString(R.string.map_legend_zero));
        for (int i = 0; i < bins.length; i++)
            legendItem(legend, getColor(bins[i]), false, i == 0
                    ? getString(R.string.map_legend_first, OutageMap.percent(.2))
                    : getString(R.string.map_legend_bin, OutageMap.percent(i * .2),
                            OutageMap.percent((i + 1) * .2)));
        legendItem(legend, getColor(R.color.map_none), true,
                getString(R.string.map_legend_none));
        legendItem(legend, getColor(R.color.map_unconnected), false,
                getString(R.string.map_legend_off));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        parent.addView(legend, params);
    }

    private void legendItem(ViewGroup parent, int color, boolean restricted,
            String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The restricted flag is passed to the swatch as is and is true only for the legend's
        // "none" entry.
        row.addView(new OutageMapView.Swatch(this, color, restricted),
                new LinearLayout.LayoutParams(dp(14), dp(14)));
        MaterialTextView text = new MaterialTextView(this);
        text.setText(label);
        text.setTextSize(12);
        text.setTextColor(getColor(R.color.muted));
        text.setPadding(dp(6), 0, 0, 0);
        row.addView(text);
        parent.addView(row);
    }

    private void chooseMap(String kind, String id, boolean scrollToMap) {
        mapKind = kind;
        mapId = id;
        // Only a city id looked up in the parsed data gives an entity; regions and unknown ids
        // leave city null.
        OutageMap.Entity city = "city".equals(kind) && mapData != null
                ? mapData.city(id) : null;
        // Раскрываем в списке область выбранного города.
        if (city != null) mapExpanded.add(city.regionId);
        if (mapView != null) {
            mapView.select(kind, id);
            OutageMap.Entity target = "city".equals(kind) && mapData != null
                    ? mapData.city(id) : null;
            // With scrollToMap set, a known city is focused by its coordinates, and any other id
            // is passed to focusRegion. Taps on the map call this with false, so the map does not
            // move under the user's finger.
            if (scrollToMap && target != null) mapView.focusCity(target.lat, target.lon);
            else if (scrollToMap) mapView.focusRegion(id);
        }
        renderMapPanel();
        renderMapLists();
        ScrollView view = scroll;
        if (scrollToMap && mapCard != null)
            view.post(() -> view.smoothScrollTo(0, Math.max(0, mapCard.getTop() - dp(8))));
        else if (mapPanel != null) view.post(() -> {
            // Прокручиваем к панели, если она оказалась у нижнего края экрана или ниже.
            int top = mapPanel.getTop();
            int visible = view.getScrollY() + view.getHeight();
            // At density 1 with a 1000px view scrolled to 0, a panel top of 900 is past the 800
            // limit, so the view scrolls to 900-1000+280=180 and leaves the panel top 280px above
            // the bottom edge.
            if (top > visible - dp(200))
                view.smoothScrollTo(0, top - view.getHeight() + dp(280));
        });
    }

    /** Карточка панели выбранного на карте объекта. */
    private LinearLayout mapPanelCard() {
        LinearLayout layout = card(mapPanel);
        // The cast relies on card() returning a layout whose parent is the MaterialCardView it
        // created.
        MaterialCardView card = (MaterialCardView) layout.getParent();
        card.setRadius(dp(20));
        card.setStrokeColor(getColor(R.color.outline));
        card.setStrokeWidth(dp(1));
        card.setTag("map-panel");
        return layout;
    }

    private void mapValue(LinearLayout panel, String value, String detail) {
        // The value is shown large and bold with a tag, and the detail line under it is smaller
        // and muted.
        text(panel, value, 34, true).setTag("map-value");
        text(panel, detail, 14, false).setTextColor(getColor(R.color.muted));
    }

}
