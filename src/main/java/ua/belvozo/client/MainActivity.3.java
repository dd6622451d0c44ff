/*
 * Draws several screens of the main activity: the guided coach-mark tour, the home card announcing
 * new features, the what's-new list, and the event history with its filter and change cards.
 * renderEducation reads the shared route, the account flags and the education store. It picks the
 * current tour step and either moves to that step's route or pins a coach mark to a view found by
 * tag, so it only works after the screen's views have been added to root. The history screen lists
 * address-queue changes from a JSON array, then schedule events. Its handlers change fields such
 * as eventTrackingId or route and then call render to rebuild.
 */
package ua.belvozo.client;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import com.google.android.material.card.MaterialCardView;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private EducationStore education;
    private String route = "home";
    private String eventTrackingId;
    private String eventId;
    /**
     * Unseen features offered on the home card. The list is kept across redraws so the same list
     * is shown and acknowledged, and it is set back to null when the user opens the news or defers
     * it.
     */
    private List<Education.Feature> announcement;
    /**
     * The tour step whose coach mark was attached most recently.
     */
    private String shownCoach;
    private boolean educationSuppressed;
    private LinearLayout content;
    AccountController account;
    private boolean choosingAccount;
    private boolean rrDialogOpen;
    private boolean resumed;
    private boolean requestingPermission;
    /**
     * Screen states saved before opening an event detail; entries come from screenState.
     */
    private final ArrayList<Bundle> backStack = new ArrayList<>();

    /**
     * Shows the active tour's coach mark, or, on home with no tour active, a card announcing
     * unseen features. Nothing is drawn when the route or Education.safe rules it out, when the
     * resolved step belongs to another route, or when the step's target view is missing or hidden.
     */
    private void renderEducation(LinearLayout root) {
        String route = this.route;
        // On the add screen coach marks are shown only for these flows.
        boolean addFlow = Arrays.asList("rr", "address", "regions", "places", "geo", "map-pick")
                .contains(education.flow());
        // On the add screen, any other flow, or no tour at all, draws nothing here, neither a
        // coach mark nor the news card.
        if (route.equals("add") && !addFlow) return;
        // Any open picker, permission request, dialog or busy account operation, a paused
        // activity, an account-mode session that is not signed in, or suppression can make safe
        // return false. In that case the overlay is skipped for this render.
        if (!Education.safe(resumed, !accountMode() || account.signedIn(),
                choosingAccount || requestingPermission || rrDialogOpen || account.busy(), educationSuppressed, route))
            return;
        // Pending status on home is the only case that starts a tour automatically, and it always
        // starts basics.
        if (education.status().equals("pending") && route.equals("home")) education.start("basics");
        if (education.active()) {
            List<String> flowSteps = learningSteps();
            String stored = education.cursor();
            // resolve fits the stored cursor to the current step list. Null means no usable step
            // is left, so the tour is finished with false, unlike the close action below, which
            // passes true.
            String step = Education.resolve(education.flow(), stored, flowSteps);
            if (step == null) {
                education.finish(false);
                return;
            }
            // The corrected step is saved before any route check, so later renders start from it.
            if (!step.equals(stored)) education.cursor(step);
            // A step that lives on another screen draws nothing here. Navigation is posted only
            // when the user is still on the stored step's screen and the resolved step differs
            // from it. The posted check drops the move if root was detached, the activity paused
            // or education suppressed in the meantime.
            if (!route.equals(Education.route(step))) {
                if (route.equals(Education.route(stored)) && !stored.equals(step))
                    root.post(() -> {
                        if (root.isAttachedToWindow() && resumed && !educationSuppressed)
                            goRoot(Education.route(step));
                    });
                return;
            }
            // Each step maps to a title, a body and the tag of the view the mark points at. Any
            // step not listed falls back to the add button.
            final int titleRes;
            final int bodyRes;
            final String viewTag;
            switch (step) {
                case "days" -> {
                    titleRes = R.string.learn_days_title;
                    bodyRes = R.string.learn_days_body;
                    viewTag = "day-0";
                }
                case "regions" -> {
                    titleRes = R.string.rivne_news_title;
                    bodyRes = R.string.rivne_coach_body;
                    viewTag = "by-queue";
                }
                case "map-pick" -> {
                    titleRes = R.string.geo_map_news_title;
                    bodyRes = R.string.geo_map_news_body;
                    viewTag = "by-map";
                }
                case "graph" -> {
                    titleRes = R.string.learn_graph_title;
                    bodyRes = R.string.learn_graph_body;
                    viewTag = "home-timeline";
                }
                case "map" -> {
                    titleRes = R.string.map_news_title;
                    bodyRes = R.string.map_coach_body;
                    viewTag = "nav-map";
                }
                case "power" -> {
                    titleRes = R.string.power_news_title;
                    bodyRes = R.string.power_coach_body;
                    viewTag = "power-now";
                }
                case "address" -> {
                    titleRes = R.string.by_address;
                    bodyRes = R.string.address_news_body;
                    viewTag = "by-address";
                }
                // Places points at the same by-address view as the address step, with its own
                // text.
                case "places" -> {
                    titleRes = R.string.places_news_title;
                    bodyRes = R.string.places_news_body;
                    viewTag = "by-address";
                }
                case "rr" -> {
                    titleRes = R.string.rr_news_title;
                    bodyRes = R.string.rr_news_body;
                    viewTag = "by-rr";
                }
                case "geo" -> {
                    titleRes = R.string.geo_news_title;
                    bodyRes = R.string.geo_news_body;
                    viewTag = "by-location";
                }
                case "events" -> {
                    titleRes = R.string.history_news_title;
                    bodyRes = R.string.history_coach_body;
                    viewTag = "events-filter";
                }
                case "widget" -> {
                    titleRes = R.string.learn_widget_title;
                    bodyRes = R.string.learn_widget_body;
                    viewTag = "widget-profile";
                }
                case "lock-widget" -> {
                    titleRes = R.string.lock_widget_news_title;
                    bodyRes = R.string.lock_widget_coach_body;
                    viewTag = "widget-profile";
                }
                case "freshness" -> {
                    titleRes = R.string.learn_freshness_title;
                    bodyRes = R.string.learn_freshness_body;
                    viewTag = "schedule-observed";
                }
                case "privacy" -> {
                    titleRes = R.string.privacy_news_title;
                    bodyRes = R.string.privacy_news_body;
                    viewTag = "privacy";
                }
                // The text and the target view depend on whether push is enabled for the current
                // session.
                case "push" -> {
                    boolean enabled = new PushSettings(this).enabled(account.sessionId());
                    titleRes = R.string.learn_push_title;
                    bodyRes = enabled ? R.string.learn_push_enabled : R.string.learn_push_body;
                    viewTag = enabled ? "push-lead" : "push-toggle";
                }
                default -> {
                    titleRes = R.string.learn_add_title;
                    bodyRes = R.string.learn_add_body;
                    viewTag = "add";
                }
            }
            // findViewWithTag searches only inside root. A missing or non-visible target skips the
            // mark for this render, but the cursor saved above stays.
            View target = root.findViewWithTag(viewTag);
            if (target == null || target.getVisibility() != View.VISIBLE) return;
            shownCoach = step;
            // Progress is one-based: index 2 of five steps shows 3 and 5. Back is null on the
            // first step, the boolean is true only on the last step, and close finishes the tour
            // with true and redraws.
            int index = flowSteps.indexOf(step);
            CoachMark.attach(root, target,
                    getString(R.string.learn_progress, index + 1, flowSteps.size()),
                    getString(titleRes), getString(bodyRes),
                    index == 0 ? null : () -> moveLearning(flowSteps, index - 1),
                    () -> moveLearning(flowSteps, index + 1), index == flowSteps.size() - 1,
                    () -> { education.finish(true); render(); });
        } else if (route.equals("home")) {
            // The unseen list is computed once and then reused, so the card stays the same across
            // redraws until a button clears it.
            if (announcement == null) {
                List<Education.Feature> pending = Education.unseen(education.baseline(),
                        education.acknowledged(), availableFeatures());
                if (pending.isEmpty()) return;
                announcement = pending;
            }
            List<Education.Feature> shown = announcement;
            // Acknowledgement runs after the card is laid out, and only if root is still attached,
            // the activity is resumed and announcement still holds this same list. A card that was
            // dismissed or replaced first does not acknowledge from this callback.
            root.post(() -> {
                if (root.isAttachedToWindow() && resumed && announcement == shown)
                    education.acknowledge(shown);
            });
            LinearLayout card = card(root);
            card.setTag("education-news");
            text(card, getString(R.string.learn_news_prompt, shown.size()), 18, true);
            LinearLayout actions = new LinearLayout(this);
            card.addView(actions);
            // Both buttons acknowledge and clear the announcement. Width 0 with weight 1 splits
            // the row evenly between them.
            button(actions, R.string.learn_news_open, "news-open", true, () -> {
                education.acknowledge(announcement);
                announcement = null;
                navigate("news");
            }).setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button(actions, R.string.learn_later, "news-later", false, () -> {
                education.acknowledge(announcement);
                announcement = null;
                render();
            }).setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Lists every feature available to this user, in Education.FEATURES order, each with a button
     * that starts its tour. It then acknowledges exactly the listed features, so the home card
     * stops offering them.
     */
    private void news() {
        heading(R.string.whats_new);
        text(content, getString(R.string.learn_version, "0.67.0"), 14, false);
        Set<String> available = availableFeatures();
        List<Education.Feature> shown = new ArrayList<>();
        for (Education.Feature feature : Education.FEATURES) {
            if (!available.contains(feature.id)) continue;
            shown.add(feature);
            LinearLayout card = card(content);
            text(card, feature.title, 20, true);
            body(card, feature.body);
            button(card, R.string.show_how, "news-" + feature.id, false,
                    () -> startLearning(feature.flow));
        }
        education.acknowledge(shown);
    }

    /**
     * Formats in Schedule.ZONE, not the device's zone, so times match the schedule's own clock.
     */
    private String historyTime(Instant value) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .withZone(Schedule.ZONE).format(value);
    }
    private String historyDate(LocalDate value) {
        return value.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }
    /**
     * Turns minutes of the day into a clock range: 90 and 600 give 01:30–10:00. Locale.ROOT keeps
     * the digits ASCII whatever the user's locale.
     */
    private String historyRange(int from, int to) {
        return String.format(Locale.ROOT, "%02d:%02d–%02d:%02d",
                from / 60, from % 60, to / 60, to % 60);
    }
    /**
     * Any state other than OFF or POSSIBLE is shown as on.
     */
    private int historyState(Schedule.State state) {
        if (state == Schedule.State.OFF) return R.string.history_off;
        if (state == Schedule.State.POSSIBLE) return R.string.history_possible;
        return R.string.history_on;
    }
    /**
     * Kinds not listed here fall back to a generic changed title.
     */
    private int historyTitle(ScheduleHistory.Event event) {
        return switch (event.kind()) {
            case NEW -> R.string.history_new;
            case ADDED -> R.string.history_added;
            case CANCELLED -> R.string.history_cancelled;
            case EXTENDED -> R.string.history_extended;
            case SHORTENED -> R.string.history_shortened;
            case MOVED -> R.string.history_moved;
            case TYPE_CHANGED -> R.string.history_type_changed;
            default -> R.string.history_changed;
        };
    }
    /**
     * Collects the names of trackings whose key equals the event's key, preferring the tracking
     * selected in the filter. If that yields nothing, all trackings with the key are used. Three
     * matches show the first name and a count of 2; no match gives an empty string.
     */
    private String eventNames(ScheduleHistory.Event event) {
        List<String> names = new ArrayList<>();
        for (PrototypeStore.Tracking item : trackings())
            if (item.key.equals(event.key) && (eventTrackingId == null || item.id.equals(eventTrackingId)))
                names.add(item.name);
        if (names.isEmpty()) for (PrototypeStore.Tracking item : trackings())
            if (item.key.equals(event.key)) names.add(item.name);
        if (names.isEmpty()) return "";
        return names.size() == 1 ? names.get(0)
                : getString(R.string.history_more_objects, names.get(0), names.size() - 1);
    }
    private void historyStatus(ScheduleHistory history) {
        if (account.snapshot().offline()) body(content, R.string.history_offline);
        if (history.checkedAt != null)
            text(content, getString(R.string.history_checked, historyTime(history.checkedAt)),
                    12, false).setTextColor(getColor(R.color.muted));
    }
    /**
     * Relies on card returning an inner layout whose parent is a MaterialCardView; the cast fails
     * otherwise.
     */
    private LinearLayout historyCard() {
        LinearLayout card = card(content);
        MaterialCardView parent = (MaterialCardView) card.getParent();
        parent.setCardBackgroundColor(getColor(R.color.surface));
        parent.setRadius(dp(20));
        parent.setStrokeColor(getColor(R.color.outline));
        parent.setStrokeWidth(dp(1));
        return card;
    }
    /**
     * Event history screen. Signed-out users and users with no trackings get a notice instead, the
     * latter with an add button.
     */
    private void events() {
        heading(R.string.events);
        if (!account.signedIn()) {
            body(content, R.string.account_required);
            return;
        }
        List<PrototypeStore.Tracking> tracked = trackings();
        ScheduleHistory history = account.snapshot().history;
        if (tracked.isEmpty()) {
            body(content, R.string.history_no_objects);
            button(content, R.string.add, "events-add", true, this::beginAdd);
            return;
        }
        body(content, R.string.history_intro);
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.history_all));
        // Option 0 means all, and tracking i sits at option i+1. An eventTrackingId no longer
        // among the trackings leaves selected at 0 and is cleared just below.
        int selected = 0;
        for (PrototypeStore.Tracking item : tracked) {
            options.add(item.listsEvents()
                    ? item.name + " · " + item.sourceLabel(this)
                    : getString(R.string.history_queue, item.name, item.key.queueId));
            if (item.id.equals(eventTrackingId)) selected = options.size() - 1;
        }
        if (selected == 0) eventTrackingId = null;
        choice(content, "events-filter", R.string.history_filter, options, selected).onSelected = index -> {
            // Maps the chosen option back to a tracking id by the same i+1 offset.
            eventTrackingId = index == 0 ? null : tracked.get(index - 1).id;
            render();
        };
        historyStatus(history);
        JSONArray address = account.snapshot().addressHistory;
        // Address-queue changes come first. An entry is skipped when it is not an object, does not
        // match the filter, or names a tracking that is no longer tracked. Status ok shows the old
        // and new queue; any other status shows a review notice.
        for (int index = 0; index < address.length(); index++) {
            JSONObject event = address.optJSONObject(index);
            if (event == null || eventTrackingId != null && !eventTrackingId.equals(event.optString("tracking_id"))) continue;
            PrototypeStore.Tracking item = tracked.stream()
                    .filter(value -> value.id.equals(event.optString("tracking_id")))
                    .findFirst().orElse(null);
            if (item == null) continue;
            LinearLayout card = historyCard();
            card.setTag("address-event");
            text(card, item.name, 16, true);
            text(card, "ok".equals(event.optString("status"))
                            ? getString(R.string.address_changed,
                                    event.optString("before_queue"), event.optString("after_queue"))
                            : getString(R.string.address_needs_review), 20, true)
                    .setTextColor(getColor(R.color.accent));
            // An unparseable detected_at only drops the timestamp line, not the card.
            try {
                text(card, historyTime(Instants.parse(event.optString("detected_at"))), 12, false);
            } catch (Exception ignored) {}
        }
        if (!history.available) {
            body(content, R.string.history_unavailable);
        } else {
            // A null selection lists all events. The filter compares keys, so another tracking
            // with the same key also matches.
            PrototypeStore.Tracking selectedTracking = tracked.stream()
                    .filter(value -> value.id.equals(eventTrackingId)).findFirst().orElse(null);
            int shown = 0;
            for (ScheduleHistory.Event event : history.events) {
                if (selectedTracking != null && !selectedTracking.key.equals(event.key)) continue;
                shown++;
                LinearLayout card = historyCard();
                MaterialCardView parent = (MaterialCardView) card.getParent();
                parent.setTag("event-" + event.id);
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                card.addView(row);
                text(row, eventNames(event), 16, true).setLayoutParams(
                        new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                ImageView arrow = new ImageView(this);
                arrow.setImageResource(R.drawable.ic_chevron);
                arrow.setImageTintList(ColorStateList.valueOf(getColor(R.color.muted)));
                arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(arrow, new LinearLayout.LayoutParams(dp(24), dp(24)));
                text(card, historyTitle(event), 20, true).setTextColor(getColor(R.color.accent));
                if (event.before != null) {
                    List<String> changed = new ArrayList<>();
                    List<ScheduleHistory.Delta> deltas = ScheduleHistory.difference(event.before, event.after);
                    // At most the first two changed ranges are shown, with an ellipsis when there
                    // are more.
                    for (int index = 0; index < Math.min(2, deltas.size()); index++)
                        changed.add(historyRange(deltas.get(index).from, deltas.get(index).to));
                    text(card, String.join(" · ", changed) + (deltas.size() > 2 ? " …" : ""),
                            16, false);
                }
                text(card, getString(R.string.history_when, historyTime(event.detectedAt), historyDate(event.date)),
                        12, false).setTextColor(getColor(R.color.muted));
                // 48dp is the minimum touch height. The description repeats the visible text
                // because the chevron is hidden from accessibility.
                parent.setClickable(true);
                parent.setFocusable(true);
                parent.setMinimumHeight(dp(48));
                parent.setContentDescription(eventNames(event) + ". " + getString(historyTitle(event)) +
                        ". " + getString(R.string.history_when, historyTime(event.detectedAt), historyDate(event.date)));
                // The current screen is pushed before the route changes, so going back restores
                // this filtered list.
                parent.setOnClickListener(ignored -> {
                    backStack.add(screenState());
                    eventId = event.id;
                    route = "event-detail";
                    render();
                });
            }
            // The empty message appears only when neither address nor schedule cards were added;
            // truncated history picks the limited wording.
            if (shown == 0 && address.length() == 0) {
                text(historyCard(), history.truncated ? R.string.history_empty_limited
                        : R.string.history_empty, 22, true);
                body(content, R.string.history_empty_body);
            }
            if (history.truncated) body(content, R.string.history_limited);
            text(content, getString(R.string.history_scope, historyTime(history.startedAt)), 12, false)
                    .setTextColor(getColor(R.color.muted));
        }
        // A nonzero sync result is shown as a message. Enabled state is read at render time, so it
        // reflects busy only as of this render.
        button(content, R.string.history_refresh, "events-refresh", false, () -> account.sync(result -> {
            if (result != 0) message(result);
        })).setEnabled(!account.busy());
    }

    /**
     * Lists every non-ON slot of a day with its range and state. Null slots mean there is no
     * earlier schedule, and a list with only ON slots shows the day as clear.
     */
    private void eventIntervals(int title, List<Schedule.Slot> slots, String tag) {
        LinearLayout card = historyCard();
        card.setTag(tag);
        ViewCompat.setAccessibilityHeading(text(card, title, 20, true), true);
        if (slots == null) {
            body(card, R.string.history_no_previous);
            return;
        }
        boolean present = false;
        for (Schedule.Slot slot : slots)
            if (slot.state != Schedule.State.ON) {
                present = true;
                text(card, historyRange(slot.from, slot.to), 18, true);
                body(card, historyState(slot.state));
            }
        if (!present) body(card, R.string.history_day_clear);
    }

}
