/*
 * Builds the outage-map views of this activity: a detail card for the selected region or city, and
 * a searchable, filterable list of regions with expandable city rows. renderMapPanel reads the
 * selection in mapKind and mapId plus the loaded mapData, then hands off to one section per metric
 * and adds history, weights and source lines. mapListControls builds the collapsible header,
 * search field and filter chips. Their listeners update mapQuery or mapFilterName, recompute
 * mapExpanded through autoExpand and redraw through renderMapLists. Both renderers clear their
 * container first and stop early while mapData is null, so they can be called again after any
 * state change.
 */
package ua.belvozo.client;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.text.Collator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends AppCompatActivity {
    /**
     * Formats check times as hours and minutes; withZone lets it render time-based values in
     * Schedule.ZONE without a zone on the value itself.
     */
    private static final DateTimeFormatter MAP_TIME =
            DateTimeFormatter.ofPattern("HH:mm").withZone(Schedule.ZONE);

    private LinearLayout content;
    private OutageMap mapData;
    private LinearLayout mapPanel;
    private LinearLayout mapLists;
    private LinearLayout mapControls;
    private View mapListHeader;
    private ImageView mapListChevron;
    /**
     * Kept as the enum constant's name string; mapFilter() turns it back and falls back to ALL if
     * it names no constant.
     */
    private String mapFilterName = OutageMap.Filter.ALL.name();
    private String mapId;
    private String mapKind; // "region" or "city"
    private String mapQuery = "";
    /**
     * Starts open; the list header toggles it and mapListVisibility applies it.
     */
    private boolean mapListOpen = true;
    /**
     * Ids of regions whose city rows are shown; autoExpand rebuilds it while a search or filter is
     * active, and it is cleared when both are reset.
     */
    private final Set<String> mapExpanded = new HashSet<>();

    private void renderMapPanel() {
        if (mapPanel == null) return;
        mapPanel.removeAllViews();
        if (mapData == null) return;
        // Without both a selected kind and id, the panel shows only the pick prompt.
        if (mapKind == null || mapId == null) {
            body(mapPanel, R.string.map_pick);
            return;
        }
        // Any kind other than city is looked up as a region.
        OutageMap.Entity target = "city".equals(mapKind) ? mapData.city(mapId) : mapData.region(mapId);
        // An unknown city falls back to the pick prompt, while an unknown region still gets a card
        // below.
        if (target == null && "city".equals(mapKind)) {
            body(mapPanel, R.string.map_pick);
            return;
        }
        var card = mapPanelCard();
        // A region that is absent from mapData gets a card with its bundled shape's name and a
        // not-connected note; the heading is empty when no shape matches.
        if (target == null) {
            var shapeRegion = "region".equals(mapKind)
                    ? RegionShapes.bundled(this).region(mapId) : null;
            var view = text(card, shapeRegion != null ? shapeRegion.name : "", 22, true);
            ViewCompat.setAccessibilityHeading(view, true);
            body(card, R.string.map_not_connected);
            return;
        }
        var heading = text(card, target.name, 22, true);
        ViewCompat.setAccessibilityHeading(heading, true);
        // For a city, the operator and region name come from its parent region, giving a line like
        // "Region · Operator"; a region shows only its own operator.
        var region = target.city ? mapData.region(target.regionId) : target;
        var operator = region != null ? region.operatorName : "";
        var regionName = target.city && region != null ? region.name + " · " + operator : operator;
        text(card, regionName, 14, false).setTextColor(getColor(R.color.muted));
        var metric = metric();
        // Fixed days are resolved relative to mapData.today; every other metric is treated as a
        // period whose span is its number of days.
        switch (metric) {
            case NOW -> mapNow(card, target);
            case YESTERDAY -> mapDay(card, target, mapData.today.minusDays(1));
            case TODAY -> mapDay(card, target, mapData.today);
            case TOMORROW -> mapDay(card, target, mapData.today.plusDays(1));
            default -> mapPeriod(card, target, metric.span);
        }
        // Event counts appear only when the target carries them; the possible-events line and the
        // check time are each optional on top of that.
        if (target.events != null) {
            var events = target.events;
            gap(card, 4);
            text(card, getString(R.string.map_events,
                            events.emergency, events.planned, events.switching), 14, false)
                    .setTag("map-events");
            if (events.possible > 0) {
                text(card, getString(R.string.map_events_possible, events.possible), 14, false);
            }
            if (events.checkedAt != null) {
                text(card, getString(R.string.map_events_checked,
                        MAP_TIME.format(events.checkedAt)), 12, false)
                        .setTextColor(getColor(R.color.muted));
            }
        }
        mapHistory(card, target);
        mapWeights(card, target);
        // The source line reads ok only when sourceState is exactly "ok" and a check time exists;
        // any other case, including a missing time, shows the error text.
        if (region != null) {
            text(card, "ok".equals(region.sourceState) && region.sourceChecked != null
                    ? getString(R.string.map_source_ok, historyTime(region.sourceChecked))
                    : getString(R.string.map_source_error), 12, false)
                    .setTextColor(getColor(R.color.muted));
        }
    }

    private void mapNow(LinearLayout card, OutageMap.Entity target) {
        var now = target.now;
        if (now == null) {
            var view = text(card, R.string.map_no_data_now, 16, false);
            view.setTag("map-no-data");
            return;
        }
        // The caption differs by kind: a city gets a fixed text, and a region reports how many
        // queues are off out of the queues in its shares map.
        mapValue(card, OutageMap.percent(now.off), target.city
                ? getString(R.string.map_now_city)
                : getString(R.string.map_now_region,
                now.queuesOff.size(), target.shares.size()));
        // until is in minutes, so 1440 (24 * 60) or more reads as until midnight, while a value
        // such as 900 is formatted through OutageMap.time.
        text(card, now.until >= 24 * 60
                ? getString(R.string.map_until_midnight)
                : getString(R.string.map_until, OutageMap.time(now.until)), 14, false);
        if (now.possible > 0) {
            text(card, getString(R.string.map_possible,
                    OutageMap.percent(now.possible)), 14, false);
        }
        // Coverage is shown only below 0.999, so a value like 0.9995 counts as complete and adds
        // no line.
        if (now.coverage < 0.999) {
            text(card, getString(R.string.map_coverage,
                    OutageMap.percent(now.coverage)), 14, false);
        }
        // The profile under the now view always uses today's entry, with the current slot marked.
        var today = target.day(mapData.today);
        if (today != null && today.profile != null) {
            mapProfile(card, today, true);
        }
    }

    private void mapDay(LinearLayout card, OutageMap.Entity target, LocalDate date) {
        var day = target.day(date);
        // A missing day yields a single tagged no-data line that names the date.
        if (day == null) {
            var view = text(card, getString(R.string.map_no_data_day, historyDate(date)), 16, false);
            view.setTag("map-no-data");
            return;
        }
        mapValue(card, OutageMap.percent(day.off), getString(R.string.map_day_average,
                historyDate(date)));
        // off is a share of the day, so 0.25 becomes 6 hours.
        text(card, getString(R.string.map_day_hours, decimal(day.off * 24)), 14, false);
        // A zero peak means the day was clear, so the clear text replaces the peak window.
        text(card, day.peak > 0
                ? getString(R.string.map_peak, OutageMap.percent(day.peak),
                OutageMap.time(day.peakFrom), OutageMap.time(day.peakTo))
                : getString(R.string.map_day_clear), 14, false);
        // Only regions get the hours-range line.
        if (!target.city) {
            text(card, getString(R.string.map_hours_range,
                    decimal(day.hoursMin), decimal(day.hoursMax)), 14, false);
        }
        if (day.possible > 0) {
            text(card, getString(R.string.map_possible,
                    OutageMap.percent(day.possible)), 14, false);
        }
        if (day.changes > 0) {
            text(card, plural(R.array.map_changes, day.changes, day.changes), 14, false);
        }
        if (day.coverage < 0.999) {
            text(card, getString(R.string.map_coverage,
                    OutageMap.percent(day.coverage)), 14, false);
        }
        if (day.profile != null) {
            // The profile marks the current slot only when this day is today.
            mapProfile(card, day, date.equals(mapData.today));
        }
    }

    private void mapPeriod(LinearLayout card, OutageMap.Entity target, int days) {
        // periods is keyed by span in days; a missing entry, a null average or zero covered days
        // each show the no-data line.
        var period = target.periods.get(days);
        if (period == null || period.off == null || period.days == 0) {
            var view = text(card, R.string.map_no_data_period, 16, false);
            view.setTag("map-no-data");
            return;
        }
        // The caption gets both the number of days that had data and the requested span, e.g. 5
        // and 7 for a week with two days missing.
        mapValue(card, OutageMap.percent(period.off),
                plural(R.array.map_period_average, period.days, period.days, days));
        text(card, getString(R.string.map_day_hours, decimal(period.off * 24)), 14, false);
        if (period.peak != null) {
            text(card, getString(R.string.map_period_peak,
                    OutageMap.percent(period.peak)), 14, false);
        }
    }

    private void mapProfile(LinearLayout card, OutageMap.Day day, boolean current) {
        gap(card, 8);
        text(card, getString(R.string.map_profile, historyDate(day.date)), 14, true);
        // mapData.minute / 30 selects the half-hour bar to mark, e.g. 615 gives bar 20; -1 is
        // passed for any day other than today.
        var profile = new ShareBarsView(this, day.profile, current
                ? mapData.minute / 30 : -1, new String[]{"00", "06", "12", "18", "24"});
        profile.setTag("map-profile");
        // The accessible description repeats the peak text, so screen readers get what the bar
        // chart shows.
        profile.setContentDescription(day.peak > 0
                ? getString(R.string.map_profile_summary, OutageMap.percent(day.peak),
                OutageMap.time(day.peakFrom), OutageMap.time(day.peakTo))
                : getString(R.string.map_day_clear));
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT sizes, so the chart spans the card's
        // width.
        card.addView(profile, new LinearLayout.LayoutParams(-1, -2));
    }

    private void mapHistory(LinearLayout card, OutageMap.Entity target) {
        // The history covers retentionDays clamped to 1..40: 90 gives 40 points and 0 gives 1.
        var points = Math.max(1, Math.min(40, mapData.retentionDays));
        var values = new double[points];
        int present = 0;
        for (int index = 0; index < points; index++) {
            // Index 0 is the oldest day: with 40 points it is today minus 39 days, and index 39 is
            // today; days without data become NaN.
            var day = target.day(mapData.today.minusDays(points - 1 - index));
            values[index] = day == null ? Double.NaN : day.off;
            if (day != null) present++;
        }
        gap(card, 8);
        text(card, getString(R.string.map_history, points), 14, true);
        var summary = getString(R.string.map_history_summary, present, points);
        // The bar chart is added only when at least one day has data, while the summary line is
        // always shown.
        if (present > 0) {
            var format = DateTimeFormatter.ofPattern("dd.MM");
            // The axis is labelled only with the first and last dates, in dd.MM form.
            var history = new ShareBarsView(this, values, -1,
                    new String[]{mapData.today.minusDays(points - 1).format(format),
                            mapData.today.format(format)});
            history.setTag("map-history");
            history.setContentDescription(summary);
            card.addView(history, new LinearLayout.LayoutParams(-1, -2));
        }
        text(card, summary, 12, false).setTextColor(getColor(R.color.muted));
    }

    private void mapWeights(LinearLayout card, OutageMap.Entity target) {
        var edition = target.edition == null ? "" : historyDate(target.edition);
        var parent = mapData.region(target.regionId);
        // An empty operator name on the target falls back to its parent region's operator.
        var operator = target.operatorName.isEmpty() && parent != null
                ? parent.operatorName : target.operatorName;
        // The caption depends on how the queue shares were weighted; any value other than book,
        // directory or lists uses the uniform texts.
        var label = switch (target.weights) {
            case "book" -> getString(R.string.map_weights_book, target.units, edition);
            case "directory" -> getString(
                    target.city ? R.string.map_weights_directory_city
                            : R.string.map_weights_directory_region,
                    target.units, operator, edition);
            case "lists" -> getString("houses".equals(target.weightUnit)
                            ? R.string.map_weights_lists_houses
                            : R.string.map_weights_lists,
                    target.units, operator, edition);
            default -> target.city
                    ? getString(R.string.map_weights_uniform_city)
                    : getString(R.string.map_weights_region, target.shares.size());
        };
        gap(card, 4);
        text(card, label, 12, false).setTextColor(getColor(R.color.muted));
        // Top queues are listed unless weights is exactly "uniform".
        if (!"uniform".equals(target.weights)) {
            var rows = new ArrayList<>(target.shares.entrySet());
            // Sorting by share in descending order puts the largest first; with shares 0.5, 0.3,
            // 0.15 and 0.05, only the first three are listed.
            rows.sort((left, right) -> Double.compare(right.getValue(), left.getValue()));
            var top = new ArrayList<String>();
            for (int index = 0; index < Math.min(3, rows.size()); index++) {
                top.add(rows.get(index).getKey() + " — "
                        + OutageMap.percent(rows.get(index).getValue()));
            }
            text(card, getString(R.string.map_top_queues, String.join(", ", top)), 12, false)
                    .setTextColor(getColor(R.color.muted));
        }
    }

    private OutageMap.Filter mapFilter() {
        // Falls back to ALL when mapFilterName names no constant.
        try {
            return OutageMap.Filter.valueOf(mapFilterName);
        } catch (IllegalArgumentException exception) {
            return OutageMap.Filter.ALL;
        }
    }

    private boolean mapSearchActive() {
        // Searching counts as active when OutageMap.searchKey of the query is non-empty, or when
        // any filter other than ALL is chosen.
        return !OutageMap.searchKey(mapQuery).isEmpty() || mapFilter() != OutageMap.Filter.ALL;
    }

    private void autoExpand() {
        // Runs only while searching is active, and replaces any manual expansion with exactly the
        // regions that have a visible city.
        if (mapData == null || !mapSearchActive()) return;
        mapExpanded.clear();
        var shapes = RegionShapes.bundled(this);
        for (var shape : shapes.regions) {
            var regionMatch = OutageMap.matches(shape.name, mapQuery);
            for (var city : mapData.citiesOf(shape.id)) {
                if (cityVisible(city, regionMatch)) {
                    // One visible city is enough, so the inner loop stops at the first.
                    mapExpanded.add(shape.id);
                    break;
                }
            }
        }
    }

    private boolean cityVisible(OutageMap.Entity city, boolean regionNamesMatch) {
        // A city is visible when the filter accepts its status for the current metric and either
        // its region's name or its own name matches the query.
        return mapFilter().accepts(OutageMap.status(city, metric(), mapData.today))
                && (regionNamesMatch || OutageMap.matches(city.name, mapQuery));
    }

    private void selectable(View view) {
        var value = new TypedValue();
        // The theme attribute resolves to a drawable resource id; setting it as foreground leaves
        // the view's own background in place.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setForeground(AppCompatResources.getDrawable(this, value.resourceId));
        view.setClickable(true);
        view.setFocusable(true);
    }

    private void mapListControls() {
        var header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(48));
        header.setTag("map-list-toggle");
        var title = text(header, R.string.map_list_title, 20, true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        ViewCompat.setAccessibilityHeading(title, true);
        mapListChevron = new ImageView(this);
        mapListChevron.setImageResource(R.drawable.ic_chevron);
        mapListChevron.setImageTintList(ColorStateList.valueOf(getColor(R.color.muted)));
        mapListChevron.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(mapListChevron, new LinearLayout.LayoutParams(dp(24), dp(24)));
        selectable(header);
        // Each tap flips mapListOpen, hides the keyboard and reapplies visibility to the controls
        // and the list.
        header.setOnClickListener(click -> {
            mapListOpen = !mapListOpen;
            hideKeyboard();
            mapListVisibility();
        });
        var flags = new LinearLayout.LayoutParams(-1, -2);
        flags.topMargin = dp(16);
        content.addView(header, flags);
        mapListHeader = header;

        // The search field and chips go into mapControls so that mapListVisibility can hide them
        // together with the list.
        mapControls = column();
        content.addView(mapControls, new LinearLayout.LayoutParams(-1, -2));

        var search = new TextInputLayout(this);
        search.setHint(getString(R.string.map_search_hint));
        search.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        var field = new TextInputEditText(search.getContext());
        field.setTag("map-search");
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        // Queries are capped at 60 characters.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setText(mapQuery);
        // The search action only closes the keyboard; results already update on every text change.
        field.setOnEditorActionListener((view, action, event) -> {
            hideKeyboard();
            return true;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                var value = s.toString();
                // Unchanged text is ignored, so no redraw happens when the value already equals
                // mapQuery.
                if (value.equals(mapQuery)) return;
                mapQuery = value;
                // With both query and filter reset, all expansion is dropped; otherwise autoExpand
                // recomputes it before the list is redrawn.
                if (mapSearchActive()) autoExpand(); else mapExpanded.clear();
                renderMapLists();
            }
        });
        search.addView(field);
        var spaced = new LinearLayout.LayoutParams(-1, -2);
        spaced.topMargin = dp(4);
        mapControls.addView(search, spaced);

        var filters = new ChipGroup(this);
        filters.setSingleSelection(true);
        // Single and required selection keep exactly one chip checked, so the checked id list
        // normally holds one entry.
        filters.setSelectionRequired(true);
        filters.setTag("map-filters");
        var filterLabels = new int[]{R.string.map_filter_all, R.string.map_filter_outage,
                R.string.map_filter_clear, R.string.map_filter_no_data, R.string.map_filter_off};
        for (var value : OutageMap.Filter.values()) {
            var chip = (Chip) getLayoutInflater().inflate(
                    R.layout.map_metric_chip, filters, false);
            chip.setId(View.generateViewId());
            // Labels are picked by ordinal, so filterLabels must follow the declaration order of
            // OutageMap.Filter and have one entry per constant.
            chip.setText(filterLabels[value.ordinal()]);
            // The tag is the constant's name in lower case without underscores, e.g. A_B gives
            // map-filter-ab; the listener rebuilds the same string to map a chip back to its
            // constant.
            chip.setTag("map-filter-" + value.name().toLowerCase(Locale.ROOT).replace("_", ""));
            filters.addView(chip);
            if (value == mapFilter()) chip.setChecked(true);
        }
        filters.setOnCheckedStateChangeListener((group, ids) -> {
            if (ids.isEmpty()) return;
            var tag = group.findViewById(ids.get(0)).getTag();
            for (var value : OutageMap.Filter.values()) {
                var expected = "map-filter-" + value.name().toLowerCase(Locale.ROOT).replace("_", "");
                // Reselecting the current filter changes nothing and skips the redraw.
                if (expected.equals(tag) && !mapFilterName.equals(value.name())) {
                    mapFilterName = value.name();
                    if (mapSearchActive()) autoExpand(); else mapExpanded.clear();
                    renderMapLists();
                }
            }
        });
        var chipFlags = new LinearLayout.LayoutParams(-1, -2);
        chipFlags.topMargin = dp(8);
        mapControls.addView(filters, chipFlags);
    }

    private void mapListVisibility() {
        // Does nothing until both the controls and the list container exist.
        if (mapControls == null || mapLists == null) return;
        int visibility = mapListOpen ? LinearLayout.VISIBLE : LinearLayout.GONE;
        mapControls.setVisibility(visibility);
        mapLists.setVisibility(visibility);
        // The chevron turns 90 degrees when the list is open, and the header description names the
        // action a tap will take.
        mapListChevron.setRotation(mapListOpen ? 90 : 0);
        mapListHeader.setContentDescription(getString(R.string.map_list_title) + ". "
                + getString(mapListOpen ? R.string.map_list_hide : R.string.map_list_show));
    }

    private void renderMapLists() {
        if (mapLists == null) return;
        mapLists.removeAllViews();
        if (mapData == null) return;
        var metric = metric();
        var filter = mapFilter();
        // Names are ordered with a Ukrainian collator, for regions and for the cities within each
        // region.
        var collator = Collator.getInstance(Locale.forLanguageTag("uk"));
        var shapes = RegionShapes.bundled(this);
        // Regions come from the bundled shapes, so a region with no entry in mapData can still get
        // a row.
        var regions = new ArrayList<>(shapes.regions);
        regions.sort((left, right) -> collator.compare(left.name, right.name));
        int rows = 0;
        for (var shape : regions) {
            var region = mapData.region(shape.id);
            var regionMatch = OutageMap.matches(shape.name, mapQuery);
            var cities = new ArrayList<OutageMap.Entity>();
            for (var city : mapData.citiesOf(shape.id)) {
                if (cityVisible(city, regionMatch)) cities.add(city);
            }
            cities.sort((left, right) -> collator.compare(left.name, right.name));
            // A region shows by itself only when its name matches and the filter accepts its
            // status; it also shows whenever any of its cities is visible.
            var regionShown = regionMatch && filter.accepts(OutageMap.status(region, metric, mapData.today));
            if (!regionShown && cities.isEmpty()) continue;
            rows++;
            // Cities are listed only for regions in mapExpanded that have visible cities; the row
            // receives the visible count either way.
            boolean expanded = !cities.isEmpty() && mapExpanded.contains(shape.id);
            mapRegionRow(shape, region, metric, cities.size(), expanded);
            if (expanded) for (var city : cities) mapCityRow(city, metric);
        }
        // rows counts region rows, so the empty message appears only when no region row was added.
        if (rows == 0) {
            text(mapLists, R.string.map_nothing_found, 16, false).setTag("map-empty");
        }
        // The note on other regions is always added last, even after the empty message.
        text(mapLists, R.string.map_other_regions, 12, false)
                .setTextColor(getColor(R.color.muted));
    }
}
