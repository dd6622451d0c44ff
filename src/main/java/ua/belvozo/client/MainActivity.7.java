/*
 * Builds every screen of the main activity in code by appending cards, text and buttons to a
 * LinearLayout, usually the content field. Click handlers change the route, the selected tracking
 * or the overview flag, then call render() to rebuild. All time values come from the clock field
 * through now() and today(), so replacing that Clock shifts every date, status and countdown.
 * Views whose text depends on the current time register refresh callbacks through bindClock or the
 * clockBindings list. Schedules come from the ScheduleRepository; in account mode, planned work,
 * outages and power status come from the AccountController snapshot, and the add flow routes each
 * operator to the matching editor.
 */
package ua.belvozo.client;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public final class MainActivity extends AppCompatActivity {
    private ScheduleRepository repository;
    private LinearLayout content;
    /**
     * Name of the current screen; openTracking sets it to "detail", and objectNote checks it to
     * choose between the detail and home wording.
     */
    private String route = "home";
    /**
     * Package-private and non-final so another Clock can be set; every time-dependent decision in
     * this class reads it through now().
     */
    Clock clock = Clock.systemUTC();
    /**
     * Days added to today() when the overview picks which day's snapshot to show; 0 shows today.
     */
    private int dayOffset;
    /**
     * Saved screenState() bundles; openTracking pushes the current state before switching route so
     * it can be restored.
     */
    private final ArrayList<Bundle> backStack = new ArrayList<>();
    private String trackingId;
    private String selectedTrackingId;
    /**
     * Cleared when an overview card is tapped, together with setting selectedTrackingId, before
     * render() runs.
     */
    private boolean overview;
    private EducationStore education;
    AccountController account;
    /**
     * Refresh callbacks for time-dependent views; overview timelines add their invalidate here so
     * they redraw as the clock moves.
     */
    private final List<Runnable> clockBindings = new ArrayList<>();
    /**
     * Raised just before the location permission request is launched.
     */
    private boolean requestingPermission;
    
    /**
     * Adds notes explaining why the shown timeline differs from the reference day. For
     * area-filtered days it names the other areas and may offer an area chooser. Otherwise it
     * notes that the timeline is partial or joined. Nothing is added when the selected snapshot is
     * the reference object itself or the tracking lists its own events.
     */
    private void objectNote(
            final LinearLayout parent,
            final PrototypeStore.Tracking tracking,
            final Schedule.Snapshot selected,
            final Schedule.Snapshot referenceDay
    ) {
        if (selected == referenceDay || tracking.listsEvents()) return;
        // inArea runs only on a non-null reference day; a null reference day leaves
        // troubleshooting null, equal to referenceDay, so the area block below is skipped.
        final Schedule.Snapshot troubleshooting = referenceDay == null
                ? null : referenceDay.inArea(tracking.raion());
        // Reference comparison: the area block runs only when inArea returned an object other than
        // the reference day.
        if (troubleshooting != referenceDay) {
            final String area = tracking.raion();
            // LinkedHashSet keeps the order areas first appear in and drops an area named by
            // several reasons.
            final Set<String> areas = new LinkedHashSet<>();
            for (final Schedule.PossibleReason reason : referenceDay.reasons) {
                if (!reason.appliesTo(area)) areas.addAll(reason.areas);
            }
            String text = areas(new ArrayList<>(areas));
            // An empty raion means the tracking has no known area, so the unknown-area wording
            // takes only the list of areas.
            if (area.isEmpty()) {
                text = getString(R.string.object_area_unknown, text);
            } else {
                text = getString(tracking.isAddress()
                        ? R.string.object_area_note
                        : R.string.object_area_chosen, text, area);
            }
            final TextView note = text(parent, text, 13, false);
            note.setTag("object-area-note");
            note.setTextColor(themeColor(com.google.android.material.R
                    .attr.colorOnSurfaceVariant));
            // The chooser appears only in account mode, for a plain queue tracking with no area,
            // address, Rr, site or place label, whose operator actually defines areas.
            if (area.isEmpty()
                    && accountMode()
                    && !tracking.isAddress()
                    && !tracking.isRr()
                    && !tracking.isSite()
                    && tracking.placeLabel.isEmpty()
                    && repository.operators().stream().anyMatch(item ->
                    item.id.equals(tracking.key.operatorId)
                            && !item.areas.isEmpty())) {
                button(parent, R.string.area_choose, "area-choose",
                        false,
                        () -> startEditor(tracking, null));
            }
            // The area-specific day already matches the shown timeline.
            if (Schedule.sameSlots(selected, troubleshooting)) return;
        }
        String message;
        // The "object-events" revision gets the partial-timeline note; any other revision gets the
        // joined note with the queue id, worded for the detail screen or for home.
        if ("object-events".equals(selected.revision)) {
            message = getString(R.string.object_timeline_partial);
        } else {
            message = getString(route.equals("detail")
                            ? R.string.object_timeline_joined
                            : R.string.object_timeline_joined_home,
                    tracking.key.queueId);
        }
        final TextView note = text(parent, message, 13, false);
        note.setTag("object-note");
        note.setTextColor(themeColor(com.google.android.material.R.attr
                .colorOnSurfaceVariant));
    }
    
    /**
     * Lists the reasons behind POSSIBLE slots, one line per distinct reason, each with the merged
     * time ranges it covers. With a null tracking, every reason of a slot counts; otherwise only
     * those matching the tracking's raion. Reasons are keyed by all their fields, so identical
     * reasons attached to different slots collapse into one line.
     */
    private void possibleReasons(
            final LinearLayout parent,
            final PrototypeStore.Tracking tracking,
            final Schedule.Snapshot selected
    ) {
        final String area = tracking == null ? null : tracking.raion();
        final Map<String, List<Schedule.Slot>> slots = new LinkedHashMap<>();
        final Map<String, Schedule.PossibleReason> reasons = new LinkedHashMap<>();
        for (final Schedule.Slot slot : selected.slots) {
            if (slot.state != Schedule.State.POSSIBLE) continue;
            for (final Schedule.PossibleReason reason : area == null
                    ? selected.reasons(slot) : selected.reasons(slot, area)) {
                // The newline-joined key treats two reason objects with the same kind, text, URL,
                // publish time and areas as one; LinkedHashMap keeps the first-seen order for
                // display.
                final String key = reason.kind + "\n" + reason.text + "\n"
                        + reason.url + "\n" + reason.publishedAt + "\n"
                        + reason.areas;
                reasons.putIfAbsent(key, reason);
                // Clips the reason to the slot. For example, slot 600–720 and reason 660–900 give
                // the stripe 660–720.
                final int from = Math.max(slot.from, reason.from);
                final int to = Math.min(slot.to, reason.to);
                final List<Schedule.Slot> stripes = slots.computeIfAbsent(
                        key, item -> new ArrayList<>());
                final Schedule.Slot last = stripes.isEmpty()
                        ? null : stripes.get(stripes.size() - 1);
                // Merge touching or overlapping ranges of the same reason.
                if (last != null && last.to >= from) {
                    stripes.set(stripes.size() - 1, new Schedule.Slot(last.from,
                            Math.max(last.to, to), Schedule.State.POSSIBLE));
                } else stripes.add(new Schedule.Slot(from, to, Schedule.State.POSSIBLE));
            }
        }
        // No heading is added when no POSSIBLE slot has a reason.
        if (reasons.isEmpty()) return;
        text(parent, R.string.possible_reasons_title, 14, true)
                .setTag("possible-reasons");
        // Running index that makes the tag of each reason line and its source button unique.
        int index = 0;
        for (final var entry : reasons.entrySet()) {
            final Schedule.PossibleReason reason = entry.getValue();
            final List<String> times = new ArrayList<>();
            for (final Schedule.Slot slot : slots.get(entry.getKey())) {
                times.add(time(slot.from) + "\u2013" + time(slot.to));
            }
            final StringBuilder text = new StringBuilder(getString(
                    R.string.possible_reason_line,
                    String.join(", ", times), reason.text));
            // Publish time is formatted in Schedule.ZONE, so it reads the same regardless of the
            // device time zone.
            if (reason.publishedAt != null) {
                text.append(' ').append(getString(R.string.possible_reason_published,
                        DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT)
                                .withZone(Schedule.ZONE)
                                .format(reason.publishedAt)));
            }
            if (!reason.areas.isEmpty()) {
                text.append(' ').append(getString(R.string.possible_reason_areas,
                        areas(reason.areas)));
            }
            text(parent, text.toString(), 14, false)
                    .setTag("possible-reason-" + index);
            // The source button is skipped when the reason has no URL or shares the snapshot's own
            // source URL; "emergency" reasons get the notice label.
            if (!reason.url.isEmpty()
                    && !reason.url.equals(selected.sourceUrl)) {
                final String url = reason.url;
                button(parent, "emergency".equals(reason.kind)
                                ? R.string.possible_reason_notice
                                : R.string.possible_reason_source,
                        "possible-reason-source-" + index,
                        false, () -> openSource(url));
            }
            index++;
        }
    }
    
    /**
     * Formats an area list for a sentence. An empty list or one item uses the single form: []
     * gives "", and ["A"] gives "A". Larger lists use the plural form with all but the last joined
     * by commas: ["A","B","C"] passes "A, B" and "C".
     */
    private String areas(final List<String> values) {
        if (values.size() <= 1) return getString(
                R.string.possible_area_single, values.isEmpty() ? "" : values.get(0));
        return getString(R.string.possible_area_plural,
                String.join(", ", values.subList(0, values.size() - 1)),
                values.get(values.size() - 1));
    }

    /**
     * Renders one clickable card per tracking, in the given order. Each card shows the tracking's
     * day chart, account extras (planned work, outage, power) and a clock-bound status. Tapping a
     * card leaves overview mode with that tracking selected.
     */
    private void objectOverview(final List<PrototypeStore.Tracking> ordered) {
        gap(content, 12);
        final TextView title = text(content, R.string.overview_title, 23, true);
        ViewCompat.setAccessibilityHeading(title, true);
        dateSwitch();
        for (final PrototypeStore.Tracking tracking : ordered) {
            final LinearLayout item = card(content);
            final MaterialCardView card = (MaterialCardView) item.getParent();
            card.setTag("overview-" + tracking.id);
            card.setRadius(dp(22));
            card.setStrokeWidth(dp(1));
            card.setStrokeColor(getColor(R.color.outline));
            card.setClickable(true);
            card.setFocusable(true);
            card.setOnClickListener(view -> {
                overview = false;
                selectedTrackingId = tracking.id;
                render();
            });
            final LinearLayout header = new LinearLayout(this);
            header.setGravity(android.view.Gravity.CENTER_VERTICAL);
            item.addView(header);
            text(header, tracking.name, 19, true).setLayoutParams(
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final ImageView chevron = new ImageView(this);
            chevron.setImageResource(R.drawable.ic_chevron);
            chevron.setImageTintList(ColorStateList.valueOf(
                    getColor(R.color.muted)));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            header.addView(chevron, new LinearLayout.LayoutParams(dp(24), dp(24)));
            text(item, tracking.sourceLabel(this) + " · "
                            + repository.operator(tracking.key.operatorId).name,
                    12, false).setTextColor(getColor(R.color.muted));
            final TextView statusText = text(item, "", 16, true);
            statusText.setTag("overview-status-" + tracking.id);
            final TextView detail = text(item, "", 14, false);
            detail.setTag("overview-event-" + tracking.id);
            // Picks the snapshot for today() shifted by dayOffset from the tracking's snapshots as
            // of now; null means no data for that day.
            final Schedule.Snapshot selected = Schedule.find(tracking.key,
                    repository.snapshots(tracking, now()), today().plusDays(dayOffset));
            // Only continuous snapshots get a chart; the other rows still render, with the status
            // summary handling a null snapshot.
            if (selected != null && selected.continuous()) {
                final TimelineView timeline = new TimelineView(this, selected, this::now, false, true);
                timeline.setTag("overview-chart-" + tracking.id);
                item.addView(timeline, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                clockBindings.add(Objects.requireNonNull(timeline)::invalidate);
                // Spoken description: the date followed by each slot's interval, giving screen
                // readers what the chart draws.
                final StringBuilder description = new StringBuilder(date(selected.date));
                for (final Schedule.Slot slot : selected.slots)
                    description.append(". ").append(interval(slot, selected.date));
                timeline.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                timeline.setContentDescription(description);
            }
            final List<PlannedWork> plans = accountMode() ? account.snapshot()
                    .planned.getOrDefault(tracking.id, Collections.emptyList())
                    : Collections.emptyList();
            if (!plans.isEmpty()) {
                final List<String> days = new ArrayList<>();
                // Lists at most three planned works in list order, a range for periods and a
                // single day otherwise; later entries are dropped.
                for (final PlannedWork work : plans) if (days.size() < 3) days.add(work.period()
                        ? work.from.format(PlannedWork.DAY) + "–" + work.to.format(PlannedWork.DAY)
                        : work.from.format(PlannedWork.DAY));
                final TextView schedule = text(item, getString(R.string.planned_overview,
                        String.join(", ", days)), 13, false);
                schedule.setTag("overview-planned-" + tracking.id);
                schedule.setTextColor(getColor(R.color.possible));
            }
            final List<CurrentOutage> outages = accountMode() ? account.snapshot()
                    .outages.getOrDefault(tracking.id, Collections.emptyList())
                    : Collections.emptyList();
            // An active outage is preferred over an upcoming one; both are judged against the same
            // now() used in the text.
            final Optional<CurrentOutage> active = outages.stream()
                    .filter(item2 -> item2.active(now())).findFirst();
            final Optional<CurrentOutage> upcoming = outages.stream()
                    .filter(item2 -> item2.upcoming(now())).findFirst();
            final CurrentOutage outage = active.orElse(upcoming.orElse(null));
            if (outage != null) {
                final TextView schedule = text(item, getString(
                        outage.active(now())
                                ? R.string.outage_overview : R.string.outage_overview_upcoming,
                        outage.summary(this, now())), 13, false);
                schedule.setTag("overview-outage-" + tracking.id);
                schedule.setTextColor(getColor(R.color.possible));
            }
            // Power status exists only in account mode; its summary text is rebound on every clock
            // tick so elapsed times stay current.
            final PowerStatus power = accountMode()
                    ? account.snapshot().power.get(tracking.id) : null;
            if (power != null) {
                final TextView powerText = text(item, "", 13, false);
                powerText.setTag("overview-power-" + tracking.id);
                powerText.setTextColor(getColor(power.on ? R.color.on : R.color.off));
                bindClock(() -> powerText.setText(power.summary(now())));
            }
            final TextView lastChecked = text(item, "", 12, false);
            lastChecked.setTextColor(getColor(R.color.muted));
            // The last-checked line is hidden without an observation time, though its text is
            // still set by the clock binding below.
            lastChecked.setVisibility(selected == null || selected.observedAt == null
                    ? View.GONE : View.VISIBLE);
            // Recomputes the summary from the repository's countdown, failure and emergency state
            // at each tick, so status changes without a full render.
            bindClock(() -> {
                final ObjectSummary summary = ObjectSummary.of(selected,
                        repository.countdown(tracking, now()), now(), repository.failure(),
                        repository.emergency());
                statusText.setText(summary.title);
                detail.setText(summary.detail);
                // ON, OFF and POSSIBLE map to their own colors; any other or null state falls back
                // to ink.
                statusText.setTextColor(getColor(summary.state == Schedule.State.ON ? R.color.on
                        : summary.state == Schedule.State.OFF ? R.color.off
                        : summary.state == Schedule.State.POSSIBLE ? R.color.possible : R.color.ink));
                lastChecked.setText(selected == null || selected.observedAt == null ? getString(R.string.widget_no_date)
                        : getString(R.string.widget_checked, DateTimeFormatter
                        .ofPattern("dd.MM HH:mm", Locale.ROOT)
                        .withZone(Schedule.ZONE).format(selected.observedAt)));
            });
        }
        gap(content, 12);
        body(content, R.string.overview_legend);
        button(content, R.string.browse, "browse", false, () -> navigate("browse"));
        if (account.signedIn())
            button(content, R.string.widget_add, "widget-add", true, this::openWidgetSetup);
    }
    
    /**
     * Chooses the legend text. Any POSSIBLE slot shows the full legend; otherwise a snapshot with
     * listed events shows the Rr legend, and the rest get the basic one. The three label words are
     * then colored in place.
     */
    private void legend(final LinearLayout parent, final Schedule.Snapshot selected) {
        final String text = getString(selected.slots.stream()
                .anyMatch(slot -> slot.state == Schedule.State.POSSIBLE)
                ? R.string.legend_all : selected.listedEvents
                ? R.string.rr_legend : R.string.legend_basic);
        final SpannableString value = new SpannableString(text);
        final String[] words = {"Світло", "Відключення", "Можливе"};
        final int[] colors = {R.color.on, R.color.off, R.color.possible};
        for (int index = 0; index < words.length; index++) {
            // indexOf finds only the first occurrence, and a word absent from the chosen legend
            // gets no span.
            final int start = text.indexOf(words[index]);
            if (start >= 0) value.setSpan(new ForegroundColorSpan(getColor(colors[index])),
                    start, start + words[index].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text(parent, value, 13, false);
    }

    /**
     * The current state is saved before trackingId and route change, so the saved bundle describes
     * the screen being left.
     */
    private void openTracking(final String id) {
        backStack.add(screenState());
        trackingId = id;
        route = "detail";
        render();
    }
    
    /**
     * Uses the matching tracking's source label, or the generic queue label with the queue id when
     * no tracking has this key.
     */
    private String label(final Schedule.QueueKey key) {
        final PrototypeStore.Tracking tracking = trackings().stream()
                .filter(item -> item.key.equals(key)).findFirst().orElse(null);
        return repository.operator(key.operatorId) + " · "
                + (tracking == null ? getString(R.string.queue_label, key.queueId)
                : tracking.sourceLabel(this));
    }
    
    private Instant now() {
        return clock.instant();
    }
    
    /**
     * The local date is taken in Schedule.ZONE, so day boundaries follow that zone rather than the
     * device's.
     */
    private LocalDate today() {
        return now().atZone(Schedule.ZONE).toLocalDate();
    }
    
    /**
     * Builds the add screen. Address-style methods appear only when account mode offers address
     * lookup, place operators or site operators. Queue and Rr buttons always appear. Signed-out
     * account users see only a login button.
     */
    private void add() {
        final boolean addresses = accountMode() && (account.snapshot()
                .addressEnabled || !placeOperators().isEmpty() || !siteOperators().isEmpty());
        heading(R.string.add);
        body(content, accountMode() ? addresses ? R.string.address_choose_method
                : account.snapshot().rrEnabled ? R.string.rr_choose_method
                : R.string.account_add_help : R.string.demo_notice);
        // Return early so no add method is offered before sign-in.
        if (accountMode() && !account.signedIn()) {
            button(content, R.string.google_login, "add-login", true, () -> goRoot("profile"));
            return;
        }
        if (addresses) {
            // Offered when any operator supports address lookup, places or site lookup; regional
            // then names those operators' regions if not all qualify.
            regional(button(content, R.string.by_address, "by-address", true,
                            this::chooseAddressRegion), R.string.by_address, operator ->
                            operator.addressSupported && account.snapshot().addressEnabled
                                    || placesAvailable(operator)
                                    || siteOperators().contains(operator));
            final MaterialButton location =
                    button(content, R.string.by_location, "by-location", false, this::locateAddress);
            location.setIconResource(R.drawable.ic_location);
            regional(location, R.string.by_location, operator -> !operator.queues.isEmpty());
            final MaterialButton map =
                    button(content, R.string.by_map, "by-map", false, () -> {
                        // Tapping the map button while the "map-pick" education step is active
                        // ends that step and re-renders before opening the picker.
                        if (education.active() && education.cursor().equals("map-pick")) {
                            education.finish(false);
                            render();
                        }
                        locationPicker(true);
                    });
            map.setIconResource(R.drawable.ic_map);
            regional(map, R.string.by_map, operator -> !operator.queues.isEmpty());
        }
        button(content, R.string.by_queue, "by-queue", true, () -> startEditor(null, null));
        final MaterialButton rr =
                button(content, R.string.by_rr, "by-rr", false, () -> {
            // With Rr enabled in the account, the Rr editor opens directly; otherwise a dialog
            // explains Rr and offers the queue editor.
            if (accountMode() && account.snapshot().rrEnabled) {
                rrEditor(null);
                return;
            }
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.rr_title)
                    .setMessage(R.string.rr_body)
                    .setPositiveButton(R.string.by_queue,
                            (dialog, which) -> startEditor(null, null))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        });
        if (accountMode() && account.snapshot().rrEnabled)
            regional(rr, R.string.by_rr, operator -> operator.rrSupported);
    }
    
    /**
     * Appends region names to a button when only some operators support the method. For example,
     * with operators in regions X and Y where only X qualifies, the text becomes the method_region
     * format with "X". Unchanged when all or none qualify.
     */
    private void regional(
            final MaterialButton button,
            final int method,
            final Predicate<ScheduleRepository.Operator> supported
    ) {
        final List<String> regions = new ArrayList<>();
        boolean all = true;
        for (final ScheduleRepository.Operator operator : repository.operators()) {
            if (supported.test(operator)) regions.add(operator.region);
            else all = false;
        }
        // Name the regions only when the method is not available everywhere.
        if (!all && !regions.isEmpty()) button.setText(getString(
                R.string.method_region, getString(method), String.join(", ", regions)));
    }

    /**
     * A null per-operator placesAvailable falls back to the account-wide placesEnabled flag;
     * outside account mode, always false.
     */
    private boolean placesAvailable(final ScheduleRepository.Operator operator) {
        return accountMode() && operator.placeSupported && (operator.placesAvailable == null
                ? account.snapshot().placesEnabled : operator.placesAvailable);
    }

    private List<ScheduleRepository.Operator> placeOperators() {
        final List<ScheduleRepository.Operator> result = new ArrayList<>();
        for (final ScheduleRepository.Operator operator : repository.operators()) {
            if (placesAvailable(operator)) result.add(operator);
        }
        return result;
    }

    /**
     * Empty unless signed in in account mode; operators already served by places are excluded, so
     * chooseAddressRegion never lists one region twice for these two sources.
     */
    private List<ScheduleRepository.Operator> siteOperators() {
        final List<ScheduleRepository.Operator> result = new ArrayList<>();
        if (accountMode() && account.signedIn()) for (
                final ScheduleRepository.Operator operator : repository.operators()
        ) if (SiteLookup.supports(operator, "https://power-client.example")
                && !placesAvailable(operator)) result.add(operator);
        return result;
    }
    
    /**
     * First operator supporting address lookup, and only when the account enables addresses;
     * otherwise null.
     */
    private ScheduleRepository.Operator directoryOperator() {
        return account.snapshot().addressEnabled ? repository.operators().stream()
                .filter(item -> item.addressSupported).findFirst().orElse(null) : null;
    }
    
    /**
     * Builds parallel lists, regions for labels and actions to run, with entries at the same index
     * belonging together. Order: the address directory, then place operators, then site operators.
     */
    private void chooseAddressRegion() {
        final List<String> regions = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        final ScheduleRepository.Operator directory = directoryOperator();
        if (directory != null) {
            regions.add(directory.region);
            actions.add(() -> addressEditor(null));
        }
        for (final ScheduleRepository.Operator operator : placeOperators()) {
            regions.add(operator.region);
            actions.add(() -> placeEditor(null, operator));
        }
        for (final ScheduleRepository.Operator operator : siteOperators()) {
            regions.add(operator.region);
            actions.add(() -> siteEditor(null, operator, null));
        }
        // With no choices nothing happens; a single choice opens its editor without a dialog.
        if (actions.isEmpty()) return;
        if (actions.size() == 1) {
            actions.get(0).run();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.place_choose_region)
                .setItems(regions.toArray(new String[0]),
                        (dialog, which) -> actions.get(which).run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    
    /**
     * Ends the "geo" education step if active, then opens the picker when permission exists or
     * asks for it, falling back to the region chooser.
     */
    private void locateAddress() {
        if (education.active() && education.cursor().equals("geo")) {
            education.finish(false);
            render();
        }
        if (locationAllowed()) {
            locationPicker(false);
            return;
        }
        askLocation(this::chooseAddressRegion);
    }
    
    /**
     * Either fine or coarse location permission is enough.
     */
    private boolean locationAllowed() {
        return ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Explains the permission before requesting both fine and coarse; the negative button runs the
     * manual fallback instead.
     */
    private void askLocation(final Runnable manual) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.geo_permission_title)
                .setMessage(R.string.geo_permission_body)
                .setPositiveButton(R.string.geo_permission_continue, (dialog, which) -> {
                    // Flag set before launching, so the state is already marked when the request
                    // starts.
                    requestingPermission = true;
                    locationPermission.launch(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    });
                })
                .setNegativeButton(R.string.geo_manual, (dialog, which) -> manual.run())
                .show();
    }

}
