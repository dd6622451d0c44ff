/*
 * Builds the main screen's views in code: the home screen for tracked objects, the custom toolbar
 * header, and the region and city rows of the outage-map list. home() fills the shared content
 * container with an object picker and then either an all-objects overview or one object's timer,
 * day timeline, notes and actions. The map rows go into mapLists and read mapData for its current
 * day. Selection lives in fields (selectedTrackingId, overview, dayOffset, mapKind, mapId,
 * mapExpanded). Click handlers change those fields and then call render() or renderMapLists(),
 * which rebuild the views from them. Views that depend on the current time register through
 * clockBindings or bindClock.
 */
package ua.belvozo.client;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends AppCompatActivity {
    /**
     * content receives the home screen views; mapLists receives the region and city rows built
     * below.
     */
    private LinearLayout content, mapLists;
    private MaterialToolbar toolbar;
    private ScheduleRepository repository;
    AccountController account;
    /**
     * Callbacks run on each clock tick; home() adds the timeline's invalidate here so the graph
     * redraws as time passes.
     */
    private final List<Runnable> clockBindings = new ArrayList<>();
    /**
     * True when the "all objects" chip is chosen; home() forces it back to false whenever only one
     * tracking exists.
     */
    private boolean overview;
    /**
     * Day shown relative to today: 0 selects the "today" title and 1 the "tomorrow" wording in
     * home().
     */
    private int dayOffset;
    /**
     * mapKind is compared with "region" or "city", and together with mapId decides which map row
     * is highlighted; selectedTrackingId may name a removed object, in which case home() falls
     * back to the first one.
     */
    private String selectedTrackingId, mapKind, mapId;
    private OutageMap mapData;
    /**
     * Ids of regions whose city list is open; the disclosure button toggles membership and
     * rebuilds the list.
     */
    private final Set<String> mapExpanded = new HashSet<>();

    /**
     * Appends one region row to mapLists: swatch, name with status or operator line, percentage
     * and either a disclosure button or an equal-width spacer. region may be null for an
     * unconnected shape; then the value is null, the swatch uses map_unconnected and the amount
     * shows "—".
     */
    private void mapRegionRow(RegionShapes.Region shape, OutageMap.Entity region,
            OutageMap.Metric metric, int cities, boolean open) {
        Double value = region == null ? null : region.value(metric, mapData.today);
        OutageMap.Status status = OutageMap.status(region, metric, mapData.today);
        String mobile = value == null ? "—" : OutageMap.percent(value);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(dp(8), dp(4), 0, dp(4));
        row.setTag("map-region-" + shape.id);
        if ("region".equals(mapKind) && shape.id.equals(mapId))
            row.setBackgroundColor(getColor(R.color.soft));
        // The last Swatch argument is true only for a connected region that has no value for this
        // metric and day, so it is drawn differently from both a coloured and an unconnected
        // region.
        row.addView(new OutageMapView.Swatch(this, region == null ? getColor(R.color.map_unconnected)
                : OutageMapView.color(this, value), region != null && value == null),
                new LinearLayout.LayoutParams(dp(16), dp(16)));
        LinearLayout labels = column();
        labels.setPadding(dp(12), 0, dp(8), 0);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        text(labels, shape.name, 16, false).setPadding(0, 0, 0, 0);
        // OFF and NO_DATA statuses replace the operator line with a status text; only other
        // statuses show region.operatorName.
        CharSequence details = status == OutageMap.Status.OFF ? getString(R.string.map_status_off)
                : status == OutageMap.Status.NO_DATA ? getString(R.string.map_status_no_data)
                : region.operatorName;
        // With cities, the count is appended after a middle dot, for example the operator name
        // followed by " · " and the plural phrase for 12; cities is passed both as the quantity
        // and as the format argument.
        if (cities > 0) {
            details = details + " · " + plural(R.array.map_city_count, cities, cities);
        }
        TextView muted = text(labels, details, 12, false);
        muted.setTextColor(getColor(R.color.muted));
        muted.setPadding(0, 0, 0, 0);
        TextView amount = text(row, mobile, 16, true);
        amount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The chevron appears only when the region has cities; otherwise a blank 48dp view takes
        // its place so the amount column lines up with rows that have one.
        if (cities > 0) {
            MaterialButton disclosure = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            disclosure.setStrokeWidth(0);
            disclosure.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            disclosure.setIconResource(R.drawable.ic_chevron);
            disclosure.setIconTint(ColorStateList.valueOf(getColor(R.color.muted)));
            disclosure.setIconPadding(0);
            disclosure.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
            disclosure.setPadding(dp(12), 0, dp(12), 0);
            disclosure.setInsetTop(0);
            disclosure.setInsetBottom(0);
            disclosure.setMinWidth(0);
            disclosure.setMinimumWidth(0);
            // The chevron turns 90 degrees when the city list is open, and the spoken label
            // switches between "hide cities" and "show cities".
            disclosure.setRotation(open ? 90 : 0);
            disclosure.setTag("map-expand-" + shape.id);
            disclosure.setContentDescription(getString(open ? R.string.map_hide_cities : R.string.map_show_cities, shape.name));
            disclosure.setOnClickListener(view -> {
                // Set.remove returns false when the id was absent, so one click closes an open
                // region and opens a closed one; renderMapLists then rebuilds every row from the
                // new set.
                if (!mapExpanded.remove(shape.id)) mapExpanded.add(shape.id);
                renderMapLists();
            });
            row.addView(disclosure, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            row.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // Screen readers hear the name plus the percentage, or the "off" text for OFF, or the
        // generic no-value text.
        row.setContentDescription(getString(R.string.map_row, shape.name,
                value == null ? getString(status == OutageMap.Status.OFF
                ? R.string.map_status_off : R.string.map_no_value) : mobile));
        selectable(row);
        // Tapping the row itself selects the region on the map; only the chevron expands it.
        row.setOnClickListener(view -> chooseMap("region", shape.id, true));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        mapLists.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Appends one city row under its region, indented 36dp with a smaller swatch. city must be
     * non-null because its value is read first.
     */
    private void mapCityRow(OutageMap.Entity city, OutageMap.Metric metric) {
        Double value = city.value(metric, mapData.today);
        String mobile = value == null ? "—" : OutageMap.percent(value);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(36), dp(4), 0, dp(4));
        row.setTag("map-city-" + city.id);
        if ("city".equals(mapKind) && city.id.equals(mapId))
            row.setBackgroundColor(getColor(R.color.soft));
        row.addView(new OutageMapView.Swatch(this, OutageMapView.color(this, value), value == null),
                new LinearLayout.LayoutParams(dp(12), dp(12)));
        TextView name = text(row, city.name, 15, false);
        name.setPadding(dp(12), 0, dp(8), 0);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView amount = text(row, mobile, 15, true);
        amount.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A 48dp-wide, 1dp-high spacer mirrors the region row's chevron column, so city
        // percentages align with region percentages.
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(1)));
        row.setContentDescription(getString(R.string.map_row, city.name,
                value == null ? getString(R.string.map_no_value) : mobile));
        selectable(row);
        row.setOnClickListener(view -> chooseMap("city", city.id, true));
        mapLists.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Replaces the toolbar title with a custom block: the app name with an add button beside it,
     * and below them a country label with a mode label.
     */
    private void homeToolbar() {
        toolbar.setTitle(null);
        toolbar.setContentInsetsAbsolute(dp(20), dp(20));
        LinearLayout titleBlock = column();
        titleBlock.setPadding(0, dp(12), 0, 0);
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleBlock.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout appIdentity = column();
        titleRow.addView(appIdentity, new LinearLayout.LayoutParams(0, -2, 1));
        SpannableString name = new SpannableString(getString(R.string.app_name));
        // Colours the first two characters of the app name with the accent; the span needs a name
        // at least two characters long or setSpan throws.
        name.setSpan(new ForegroundColorSpan(getColor(R.color.accent)), 0, 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text(appIdentity, name, 30, true).setPadding(0, 0, 0, 0);
        MaterialButton add = new MaterialButton(this);
        add.setIconResource(R.drawable.ic_add);
        add.setIconSize(dp(30));
        add.setIconPadding(0);
        add.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        add.setPadding(dp(9), 0, dp(9), 0);
        add.setInsetTop(0);
        add.setInsetBottom(0);
        add.setCornerRadius(dp(24));
        add.setMinWidth(0);
        add.setMinimumWidth(0);
        add.setContentDescription(getString(R.string.add));
        add.setTag("add");
        add.setOnClickListener(view -> beginAdd());
        titleRow.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Above a font scale of 1.3 the status line stacks vertically with full-width children;
        // otherwise country and mode share the width in a 1:2 weight ratio.
        boolean lockup = getResources().getConfiguration().fontScale > 1.3f;
        LinearLayout status = new LinearLayout(this);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setOrientation(lockup ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        TextView country = text(status, R.string.ukraine, 10, true);
        country.setLetterSpacing(.32f);
        country.setTextColor(getColor(R.color.muted));
        country.setLayoutParams(lockup ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1));
        TextView mode = text(status, accountMode() ? R.string.account_cloud : R.string.demo, 12, false);
        mode.setTextColor(getColor(R.color.muted));
        mode.setGravity(Gravity.END);
        mode.setLayoutParams(lockup ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 2));
        // In account mode the mode label is hidden, so it is seen only in demo mode.
        if (accountMode()) mode.setVisibility(View.GONE);
        titleBlock.addView(status, new LinearLayout.LayoutParams(-1, -2));
        toolbar.addView(titleBlock, new Toolbar.LayoutParams(-1, -2));
    }

    /**
     * Adds a vertical spacer of the given height in dp; its width is 1 pixel, only to give the
     * view a size.
     */
    private void gap(LinearLayout target, int height) {
        target.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    private void divider(LinearLayout target) {
        View line = new View(this);
        line.setBackgroundColor(getColor(R.color.outline));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(16);
        params.bottomMargin = dp(12);
        target.addView(line, params);
    }

    /**
     * Picks the work icon when the lowercased name, using Ukrainian case rules, contains the given
     * substring; every other name gets the home icon.
     */
    private int objectIcon(PrototypeStore.Tracking tracking) {
        return tracking.name.toLowerCase(Locale.forLanguageTag("uk")).contains("робот")
                ? R.drawable.ic_work : R.drawable.ic_home;
    }

    /**
     * Fills content for the selected tracking. It returns early for a signed-out account, for an
     * empty list and for the overview; otherwise it builds the schedule section, a divider, the
     * open-object row and the closing actions.
     */
    private void home() {
        updateNotice(content, true);
        // Signed-out account mode shows only the update notice, the sign-in prompt and the login
        // button.
        if (accountMode() && !account.signedIn()) {
            body(content, R.string.account_required);
            button(content, R.string.google_login, "home-login", true, () -> goRoot("profile"));
            return;
        }
        if (accountMode()) {
            if (account.snapshot().demo) body(content, R.string.account_demo_catalog);
            // An account error is shown unless it is the network error while the repository is
            // offline and cached trackings exist, so offline use with saved objects stays quiet.
            if (account.error() != 0 && (account.error()
                    != R.string.account_network_error || !repository.offline()
                    || trackings().isEmpty()))
                body(content, account.error());
        }
        List<PrototypeStore.Tracking> active = trackings();
        if (active.isEmpty()) {
            gap(content, 40);
            text(content, R.string.home, 14, false).setTextColor(getColor(R.color.muted));
            text(content, R.string.empty_title, 36, true);
            body(content, accountMode() ? R.string.account_empty_body : R.string.empty_body);
            button(content, R.string.add, "empty-add", true, this::beginAdd)
                    .setIconResource(R.drawable.ic_add);
            button(content, R.string.browse, "browse", false, () -> navigate("browse"));
            return;
        }
        // A missing or stale selection falls back to the first tracking and is written back, so
        // later renders and clicks agree on the same object.
        PrototypeStore.Tracking tracking = active.stream()
                .filter(item -> item.id.equals(selectedTrackingId)).findFirst().orElse(active.get(0));
        selectedTrackingId = tracking.id;
        HorizontalScrollView objectPicker = new HorizontalScrollView(this);
        objectPicker.setHorizontalScrollBarEnabled(false);
        objectPicker.setTag("object-picker");
        LinearLayout objects = new LinearLayout(this);
        objectPicker.addView(objects);
        LinearLayout.LayoutParams picker = new LinearLayout.LayoutParams(-1, -2);
        picker.topMargin = dp(12);
        content.addView(objectPicker, picker);
        // The "all" chip exists only with two or more objects; with one, overview is cleared so it
        // cannot hide that object's schedule.
        if (active.size() > 1) {
            MaterialButton all = new MaterialButton(this, null,
                    overview ? com.google.android.material.R.attr.materialButtonStyle
                            : com.google.android.material.R.attr.materialButtonOutlinedStyle);
            all.setText(R.string.overview_all);
            all.setTag("select-all");
            all.setMinHeight(dp(52));
            all.setCheckable(true);
            all.setChecked(overview);
            LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            allParams.rightMargin = dp(8);
            objects.addView(all, allParams);
            all.setOnClickListener(view -> {
                overview = true;
                render();
            });
        } else {
            overview = false;
        }
        for (PrototypeStore.Tracking item : active) {
            // In overview mode no object chip is checked; otherwise only the resolved tracking is.
            boolean selected = !overview && item.id.equals(tracking.id);
            MaterialButton object = new MaterialButton(this, null,
                    selected ? com.google.android.material.R.attr.materialButtonStyle
                            : com.google.android.material.R.attr.materialButtonOutlinedStyle);
            object.setText(item.name);
            object.setTextSize(18);
            object.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            object.setIconResource(objectIcon(item));
            object.setIconSize(dp(24));
            object.setIconPadding(dp(10));
            object.setMinHeight(dp(52));
            object.setMaxWidth(dp(260));
            object.setSingleLine(true);
            object.setEllipsize(TextUtils.TruncateAt.END);
            object.setCheckable(true);
            object.setChecked(selected);
            object.setContentDescription(item.name + ", " + label(item.key));
            object.setTag("select-" + item.id);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.rightMargin = dp(8);
            objects.addView(object, itemParams);
            object.setOnClickListener(view -> {
                overview = false;
                selectedTrackingId = item.id;
                render();
            });
            // getLeft is known only after layout, so the scroll is posted; it brings the checked
            // chip to 12dp from the edge, clamped at 0 for the first chip.
            if (selected) objectPicker.post(() -> objectPicker.scrollTo(
                    Math.max(0, object.getLeft() - dp(12)), 0));
        }
        // Overview replaces the whole per-object section, including the divider and actions below.
        if (overview) {
            objectOverview(active);
            return;
        }
        ScheduleRepository.Operator operator = repository.operator(tracking.key.operatorId);
        // premiumNext comes from the operator snapshots for the key, and objectNext from the
        // object's own snapshots at now(); both are looked up for today plus dayOffset.
        Schedule.Snapshot premiumNext = Schedule.find(tracking.key,
                repository.snapshots(tracking.key), today().plusDays(dayOffset));
        Schedule.Snapshot objectNext = Schedule.find(tracking.key,
                repository.snapshots(tracking, now()), today().plusDays(dayOffset));
        // The full timer and timeline layout is used for RR objects, operators without a document
        // and structured operators; other operators show only the queue number, operator name and
        // official source.
        if (tracking.isRr() || !operator.hasDocument() || operator.structured) {
            gap(content, 28);
            timer(content, tracking);
            powerCard(content, tracking);
            gap(content, 30);
            // The date sits beside the title only at font scale 1.15 or less and at least 380dp of
            // width; otherwise it goes below.
            boolean sideHeader = getResources().getConfiguration().fontScale <= 1.15f
                    && getResources().getConfiguration().screenWidthDp >= 380;
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(sideHeader ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(header, new LinearLayout.LayoutParams(-1, -2));
            TextView title = text(header, dayOffset == 0 ? R.string.graph_today
                    : R.string.graph_tomorrow, 23, true);
            if (sideHeader) title.setLayoutParams(
                    new LinearLayout.LayoutParams(0, -2, 1));
            ViewCompat.setAccessibilityHeading(title, true);
            TextView day = text(header, today().plusDays(dayOffset).format(DateTimeFormatter.ofPattern(
                    "EEE, d MMMM", Locale.forLanguageTag("uk"))), 12, false);
            day.setTextColor(getColor(R.color.muted));
            if (sideHeader) day.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            dateSwitch(false);
            outageNow(content, tracking);
            plannedDay(content, tracking, today().plusDays(dayOffset));
            // With no snapshot the message follows the first match: tomorrow (dayOffset 1) gives
            // tomorrow_missing; otherwise site, then RR, then the generic missing reason.
            if (objectNext == null) {
                body(content, dayOffset == 1 ? R.string.tomorrow_missing
                        : tracking.isSite() ? R.string.site_events_pending
                        : tracking.isRr() ? R.string.rr_pending : R.string.reason_missing);
                if (!tracking.listsEvents()) lastPublication(content, tracking.key);
            } else if (objectNext.availability == Schedule.Availability.NOT_PUBLISHED) {
                body(content, dayOffset == 1 ? R.string.tomorrow_missing
                        : R.string.not_published);
            } else if (objectNext.availability == Schedule.Availability.UNSUPPORTED) {
                body(content, R.string.unsupported);
            } else if (!objectNext.slots.isEmpty()) {
            TimelineView graph = new TimelineView(this, objectNext, this::now, true);
            graph.setTag("home-timeline");
            content.addView(graph, new LinearLayout.LayoutParams(-1, -2));
            clockBindings.add(graph::invalidate);
            graph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // The timeline's spoken description is the date followed by each slot interval, joined
            // by ". ".
            StringBuilder description = new StringBuilder(date(objectNext.date));
            for (Schedule.Slot item : objectNext.slots) description.append(". ")
                    .append(interval(item, objectNext.date));
            graph.setContentDescription(description);
            legend(content, objectNext);
            objectNote(content, tracking, objectNext, premiumNext);
            possibleReasons(content, tracking, objectNext);
            // The day total is skipped for snapshots with the "object-events" revision even when
            // they are shareable.
            if (SchedulePresentation.shareable(objectNext)
                    && !"object-events".equals(objectNext.revision))
                text(content, SchedulePresentation.total(objectNext), 14, false)
                        .setTag("day-total");
            // Sharing uses the operator snapshot, not the object's own one.
            if (SchedulePresentation.shareable(premiumNext)) shareButton(content, premiumNext);
            TextView reason = text(content, "", 14, false);
            reason.setTextColor(getColor(R.color.possible));
            // Re-evaluated on each tick in priority order: offline, then emergency, then the
            // snapshot's problem at now(). The line is hidden when there is no problem or the day
            // is today, and its text is left unchanged while the reason is NONE.
            bindClock(() -> {
                Schedule.Reason current = repository.offline() ? Schedule.Reason.OFFLINE
                        : repository.emergency() ? Schedule.Reason.EMERGENCY
                        : objectNext.problem(now());
                reason.setVisibility(current == Schedule.Reason.NONE || dayOffset == 0
                        ? View.GONE : View.VISIBLE);
                if (current != Schedule.Reason.NONE) reason.setText(reasonText(current));
            });
            }
        } else {
            gap(content, 24);
            text(content, getString(R.string.queue_label, tracking.key.queueId), 30, true);
            text(content, operator.name, 16, false);
            officialSource(content, operator);
        }
        // The divider and everything below it appear for both schedule layouts.
        divider(content);

        LinearLayout objectAction = new LinearLayout(this);
        objectAction.setGravity(Gravity.CENTER_VERTICAL);
        objectAction.setMinimumHeight(dp(56));
        ImageView objectIcon = new ImageView(this);
        objectIcon.setImageResource(objectIcon(tracking));
        objectIcon.setImageTintList(ColorStateList.valueOf(getColor(R.color.muted)));
        objectIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        objectAction.addView(objectIcon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView objectLabel = text(objectAction, tracking.listsEvents()
                ? tracking.name + " · " + tracking.sourceLabel(this)
                : getString(R.string.object_details, tracking.name, tracking.key.queueId), 16, true);
        objectLabel.setPadding(dp(12), dp(8), dp(8), dp(8));
        objectLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        ImageView objectChevron = new ImageView(this);
        objectChevron.setImageResource(R.drawable.ic_chevron);
        objectChevron.setImageTintList(ColorStateList.valueOf(getColor(R.color.muted)));
        objectChevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        objectAction.addView(objectChevron, new LinearLayout.LayoutParams(dp(24), dp(24)));
        // The theme's selectableItemBackground gives the row the platform ripple on touch.
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        objectAction.setBackgroundResource(ripple.resourceId);
        objectAction.setFocusable(true);
        // Reports the row to accessibility services as a Button, so it is announced as actionable
        // rather than as plain layout.
        ViewCompat.setAccessibilityDelegate(objectAction, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setClassName(Button.class.getName());
            }
        });
        objectAction.setTag("open-" + tracking.id);
        objectAction.setContentDescription(getString(R.string.open_schedule) + ": " + tracking.name);
        content.addView(objectAction, new LinearLayout.LayoutParams(-1, -2));
        objectAction.setOnClickListener(view -> openTracking(tracking.id));
        button(content, R.string.browse, "browse", false,
                () -> navigate("browse")).setIconResource(R.drawable.ic_calendar);
        // Publication details come from the operator snapshot when one exists, else the object's
        // own; observation data always comes from objectNext.
        if (objectNext != null) {
            Schedule.Snapshot owner = premiumNext == null ? objectNext : premiumNext;
            observed(content, objectNext);
            publicationDetails(content, owner);
        }
        // The widget button depends only on sign-in, not on account mode, so account is read here
        // on every non-overview path and must not be null.
        if (account.signedIn()) button(content, R.string.widget_add, "widget-add",
                true, this::openWidgetSetup);
    }

}
