/*
 * The activity rebuilds its whole screen from scratch on each render. It chooses a data source:
 * the account snapshot in account mode, otherwise a demo repository built from the store. It then
 * stacks a toolbar, an optional navigation rail or bottom bar, and a scrollable content column
 * whose body is picked by the current route string. render reads route, operatorIndex, dayOffset
 * and the other fields, so callers must set them before calling it. The learning methods work out
 * which tutorial steps fit the current account and data, move the education cursor, and jump to
 * each step's route.
 */
package ua.belvozo.client;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.textfield.TextInputEditText;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MainActivity extends AppCompatActivity {
    /**
     * Default route; render also falls back to it for unknown routes and for "edit" when there are
     * no operators.
     */
    private static final String HOME = "home";

    private PrototypeStore store;
    AccountController account;
    private ScheduleRepository repository;
    private MaterialToolbar toolbar;
    private FrameLayout bodyFrame;
    private ScrollView scroll;
    private LinearLayout content;
    private EducationStore education;
    private OnBackPressedCallback backCallback;
    /**
     * Selects the page body in render's switch, and decides whether the back arrow, the navigation
     * bar and the demo label appear.
     */
    private String route = HOME;
    /**
     * A non-empty stack keeps the back callback enabled even on the home route.
     */
    private final ArrayList<Bundle> backStack = new ArrayList<>();
    private boolean overview;
    private boolean educationSuppressed;
    private String shownCoach;
    private String selectedTrackingId;
    private List<Education.Feature> announcement;
    /**
     * Days added to today when learningSteps looks up the snapshot of the chosen tracking;
     * startLearning resets it to 0.
     */
    private int dayOffset;
    private int operatorIndex;
    private LocalDate renderedDate;
    /**
     * Cleared at the start of every render, so no entry from an earlier page's views survives into
     * the new one.
     */
    private final List<Runnable> clockBindings = new ArrayList<>();
    private TextInputEditText nameInput;

    /**
     * Discards the old view tree and builds a new one: toolbar, optional rail, centred scrolling
     * column, route body, education layer, optional bottom bar, then inset handling and the
     * back-callback state.
     */
    private void render() {
        // Per-page state is reset before the builders run; shownCoach is read again after
        // renderEducation to decide whether back is enabled.
        shownCoach = null;
        clockBindings.clear();
        nameInput = null;
        // A DemoRepository is rebuilt from the store on every render outside account mode, so each
        // render sees the store's current seed and mode.
        repository = accountMode() ? account.snapshot()
            : new DemoRepository(store.seed(), store.mode());
        renderedDate = today();
        // Keeps the index valid for the new operator list, e.g. index 3 with two operators becomes
        // 0, and any index becomes 0 when the list is empty.
        if (operatorIndex >= repository.operators().size()) operatorIndex = 0;
        // The editor needs an operator, so with none it falls back to home.
        if (route.equals("edit") && repository.operators().isEmpty()) route = HOME;
        LinearLayout page = column();
        page.setBackgroundColor(themeColor(com.google.android.material.R.attr.colorSurface));
        toolbar = new MaterialToolbar(this);
        toolbar.setTitle(R.string.app_name);
        toolbar.setMinimumHeight(dp(64));
        if (route.equals(HOME)) homeToolbar();
        page.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        if (!rootDestination() && !route.equals("guide")) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationContentDescription(R.string.back);
            toolbar.setNavigationOnClickListener(view -> requestBack());
            // Every ImageButton child, which includes the navigation button just added, is tagged
            // "back" so it can be found by tag.
            for (int index = 0; index < toolbar.getChildCount(); index++) {
                if (toolbar.getChildAt(index) instanceof ImageButton) toolbar.getChildAt(index).setTag("back");
            }
        }
        // Wide screens get a side rail instead of a bottom bar.
        boolean landscapeNavigation = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout middle = new LinearLayout(this);
        // Zero height with weight 1 makes the middle fill the space between the toolbar and a
        // bottom bar.
        page.addView(middle, new LinearLayout.LayoutParams(-1, 0, 1));
        if (rootDestination() && landscapeNavigation) {
            middle.addView(navigation(true), new LinearLayout.LayoutParams(-2, -1));
        }
        bodyFrame = new FrameLayout(this);
        middle.addView(bodyFrame, new LinearLayout.LayoutParams(0, -1, 1));
        scroll = new ScrollView(this);
        scroll.setId(R.id.main_scroll);
        // The framework will not restore this scroll view's position, so a rebuilt page always
        // starts at the top.
        scroll.setSaveEnabled(false);
        scroll.setFillViewport(true);
        // Content width is capped and centred on wide screens.
        int pageWidth = (rootDestination() && landscapeNavigation)
            ? getResources().getConfiguration().screenWidthDp - 80 : getResources().getConfiguration().screenWidthDp;
        bodyFrame.addView(scroll, new FrameLayout.LayoutParams(pageWidth > 840 ? dp(840) : -1, -1,
            android.view.Gravity.CENTER_HORIZONTAL));
        content = column();
        content.setPadding(dp(20), dp(4), dp(20), dp(24));
        content.setFocusableInTouchMode(true);
        scroll.addView(content);
        // The demo notice appears on every non-account page except the routes listed.
        if (!accountMode() && !Arrays.asList(HOME, "push", "events", "event-detail", "delete-account").contains(route)) {
            text(content, R.string.demo, 12, false).setTextColor(getColor(R.color.muted));
        }
        switch (route) {
            case HOME -> home();
            case "map" -> outageMap();
            case "events" -> this.events();
            case "event-detail" -> eventDetail();
            case "news" -> news();
            case "profile" -> profile();
            case "push" -> notifications();
            case "browse" -> browse();
            case "add" -> add();
            case "edit" -> editor();
            case "detail" -> detail();
            case "help" -> {
                heading(R.string.help);
                body(content, R.string.learn_help_intro);
                button(content, R.string.learn_repeat, "repeat", true, () -> startLearning("basics"));
                button(content, R.string.widget_title, "widget-help", false, () -> navigate("widget-help"));
                button(content, R.string.schedule_help_title, "schedule-help", false, () -> navigate("schedule-help"));
                // The push walkthrough is offered only to signed-in users.
                if (account.signedIn()) button(content, R.string.push_settings, "push-help", false, () -> startLearning("push"));
            }
            case "widget-help" -> {
                heading(R.string.widget_title);
                body(content, R.string.widget_guide);
                button(content, R.string.widget_add, "widget-help-add", true, this::openWidgetSetup);
                button(content, R.string.home, "help-home", false, () -> goRoot(HOME));
            }
            case "schedule-help" -> {
                heading(R.string.schedule_help_title);
                body(content, R.string.schedule_help_body);
                button(content, R.string.home, "help-home", true, () -> goRoot(HOME));
            }
            case "delete-account" -> deletion();
            // Unrecognised routes render as home, although route itself keeps its unknown value.
            default -> home();
        }
        // Runs after the body is built and before the bottom bar is appended, so anything it adds
        // to page comes before that bar.
        renderEducation(page);
        if (rootDestination() && !landscapeNavigation) page.addView(navigation(false),
            new LinearLayout.LayoutParams(-1, -2));
        // Pads the page by the system bars and cutout. The bottom takes the larger of the bar and
        // the keyboard, e.g. a 48px bar with an 800px keyboard gives 800px. The insets are
        // consumed so no child applies them again.
        ViewCompat.setOnApplyWindowInsetsListener(page, (container, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            container.setPadding(systemBars.left, systemBars.top, systemBars.right,
                Math.max(systemBars.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        // When disabled, system back falls through to the default handling; it is enabled while a
        // coach shows, history exists or the page is not home.
        backCallback.setEnabled(shownCoach != null || !backStack.isEmpty()
            || !route.equals(HOME));
        setContentView(page);
        content.requestFocus();
        // Asks for a fresh inset pass so the listener set above pads the newly attached tree.
        ViewCompat.requestApplyInsets(page);
    }

    /**
     * The four parallel arrays must stay index-aligned: identifiers, titles, icons and routes at
     * the same index describe one destination.
     */
    private NavigationBarView navigation(boolean rail) {
        NavigationBarView navigation = rail ? new NavigationRailView(this) : new BottomNavigationView(this);
        navigation.setTag(rail ? "navigation-rail" : "navigation-bar");
        navigation.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        int[] identifiers = {R.id.nav_home, R.id.nav_map, R.id.nav_events, R.id.nav_profile};
        int[] titles = {R.string.objects, R.string.map, R.string.events, R.string.profile};
        int[] icons = {R.drawable.ic_home, R.drawable.ic_map, R.drawable.ic_events, R.drawable.ic_profile};
        String[] routes = {HOME, "map", "events", "profile"};
        navigation.setBackgroundColor(getColor(R.color.background));
        navigation.setItemActiveIndicatorColor(ColorStateList.valueOf(getColor(R.color.accent_fill)));
        navigation.setItemTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]},
            new int[]{getColor(R.color.accent), getColor(R.color.muted)}));
        navigation.setItemIconTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]},
            new int[]{getColor(R.color.on_accent), getColor(R.color.muted)}));
        // 4 matches the length of each array.
        for (int item = 0; item < 4; item++) {
            navigation.getMenu().add(0, identifiers[item], item, titles[item]).setIcon(icons[item]);
        }
        for (int item = 0; item < 4; item++) {
            // Selection happens before the listener is attached, so marking the current route does
            // not trigger goRoot.
            if (route.equals(routes[item])) navigation.setSelectedItemId(identifiers[item]);
            View icon = navigation.findViewById(identifiers[item]);
            // Item views are tagged "nav-" plus the route, e.g. "nav-map"; a missing view is
            // skipped.
            if (icon != null) icon.setTag("nav-" + routes[item]);
        }
        navigation.setOnItemSelectedListener(item -> {
            for (int index = 0; index < identifiers.length; index++) {
                // Reselecting the current route does nothing. The listener always returns true, so
                // the tapped item is shown as selected.
                if (identifiers[index] == item.getItemId() && !route.equals(routes[index])) {
                    goRoot(routes[index]);
                    break;
                }
            }
            return true;
        });
        return navigation;
    }

    private void beginAdd() {
        // If the learning cursor is waiting on "add", it advances to "days" before the add page
        // opens.
        if (education.active() && education.cursor().equals("add")) education.cursor("days");
        navigate("add");
    }

    private List<String> learningSteps() {
        return learningSteps(education.flow());
    }

    /**
     * Uses the selected tracking, else the first one, else null. The snapshot is the one for today
     * plus dayOffset. With no trackings, every data flag is false and the last flag is false too,
     * so only steps that need none of them can remain.
     */
    private List<String> learningSteps(String flow) {
        List<PrototypeStore.Tracking> items = trackings();
        PrototypeStore.Tracking tracking = items.stream()
            .filter(item -> item.id.equals(selectedTrackingId))
            .findFirst()
            .orElse(items.isEmpty() ? null : items.get(0));
        Schedule.Snapshot snapshot = tracking == null ? null : Schedule.find(tracking.key,
            repository.snapshots(tracking, now()), today().plusDays(dayOffset));
        return Education.available(flow,
            tracking != null && repository.operator(tracking.key.operatorId).structured,
            snapshot != null && !snapshot.slots.isEmpty(),
            snapshot != null && snapshot.observedAt != null,
            account.signedIn(), account.signedIn() && !items.isEmpty());
    }

    /**
     * Apart from "contextual-tips" and "schedule-countdown", every key here needs a signed-in
     * account. The rest depend on the snapshot's flags, the operators and the trackings.
     */
    private Set<String> availableFeatures() {
        Set<String> values = new HashSet<>();
        values.add("contextual-tips");
        if (account.signedIn()) {
            values.add("account-data");
            values.add("outage-map");
            values.add("map-periods");
        }
        if (account.signedIn() && account.snapshot().addressEnabled) values.add("address-objects");
        if (account.signedIn() && repository.operators().stream().anyMatch(item -> item.id.equals("rivneoblenergo"))) values.add("rivne-region");
        if (account.signedIn() && placeOperators().stream().anyMatch(item -> item.id.equals("rivneoblenergo"))) values.add("rivne-places");
        if (account.signedIn() && placeOperators().stream().anyMatch(item -> item.id.equals("lvivoblenergo"))) values.add("lviv-places");
        if (account.signedIn() && placeOperators().stream().anyMatch(item -> item.id.equals("zhytomyroblenergo"))) values.add("zhytomyr-places");
        if (account.signedIn() && placeOperators().stream().anyMatch(item -> item.id.equals("mykolaivoblenergo"))) values.add("mykolaiv-places");
        if (account.signedIn() && placeOperators().stream().anyMatch(item -> item.yasnoLookup() && item.id.equals("dtekkem"))) values.add("kyiv-places");
        if (account.signedIn() && (directoryOperator() != null || !placeOperators().isEmpty())) {
            values.add("geolocation");
            values.add("map-pick");
        }
        if (account.signedIn() && account.snapshot().rrEnabled) values.add("rr-subscriptions");
        if (account.signedIn() && trackings().stream().anyMatch(tracking -> tracking.isRr()
            && !repository.snapshots(tracking.key).isEmpty())) values.add("rr-timeline");
        if (account.signedIn()) values.add("background-push");
        if (account.signedIn() && !trackings().isEmpty()) values.add("home-widget");
        // SDK level 36 or higher is required in addition to sign-in and at least one tracking.
        if (account.signedIn() && !trackings().isEmpty() && Build.VERSION.SDK_INT >= 36) values.add("lock-screen-widget");
        if (account.signedIn() && !trackings().isEmpty() && account.snapshot().history.available)
            values.add("schedule-history");
        if (account.signedIn() && account.snapshot().history.available && trackings().stream()
            .anyMatch(PrototypeStore.Tracking::isRr)) {
            values.add("rr-history");
        }
        // Not gated on sign-in directly; it follows whether the basics flow currently includes the
        // "graph" step.
        if (learningSteps("basics").contains("graph")) values.add("schedule-countdown");
        if (account.signedIn() && trackings().stream()
            .anyMatch(tracking -> account.snapshot().power.containsKey(tracking.id)))
            values.add("power-status");
        if (account.signedIn() && siteOperators().stream().anyMatch(ScheduleRepository.Operator::addressSchedule))
            values.add("ternopil-places");
        if (account.signedIn() && repository.operators().stream().anyMatch(item -> item.siteSupported
            && "toe-poweron-v1".equals(item.siteKind) && !item.addressSchedule()))
            values.add("ternopil-server");
        if (account.signedIn() && placeOperators().stream()
            .anyMatch(item -> item.id.equals("ternopiloblenergo")))
            values.add("ternopil-address");
        if (account.signedIn() && placeOperators().stream().anyMatch(item -> item.id.equals("ternopiloblenergo") && item.placeAccounts))
            values.add("ternopil-accounts");
        if (account.signedIn() && siteOperators().stream().anyMatch(item -> SiteLookup.Server.offered(item)
            && "soe-server-v1".equals(item.siteKind)))
            values.add("sumy-server");
        if (account.signedIn() && (siteOperators().stream().anyMatch(item -> SiteLookup.Server.offered(item)
            && !"soe-server-v1".equals(item.siteKind)) || placeOperators().stream()
            .anyMatch(item -> item.cvOutages() && !item.phoneOutages())))
            values.add("server-sites");
        return values;
    }

    /**
     * For the "power" and "rr-timeline" flows, a matching tracking is selected first, because
     * learningSteps picks its tracking from selectedTrackingId. Any leftover announcement and
     * suppression are then cleared.
     */
    private void startLearning(String flow) {
        if (flow.equals("power")) {
            trackings().stream().filter(tracking -> account.snapshot().power.containsKey(tracking.id))
                .findFirst().ifPresent(tracking -> {
                    selectedTrackingId = tracking.id;
                    overview = false;
                });
        }
        if (flow.equals("rr-timeline")) trackings().stream()
            .filter(tracking -> tracking.isRr() && !repository.snapshots(tracking.key).isEmpty())
            .findFirst().ifPresent(tracking -> selectedTrackingId = tracking.id);
        announcement = null;
        educationSuppressed = false;
        education.start(flow);
        dayOffset = 0;
        // The flow has already been started, so a signed-out user in account mode is sent to
        // profile with the flow still open.
        if (accountMode() && !account.signedIn()) {
            goRoot("profile");
            message(R.string.account_required);
            return;
        }
        List<String> available = learningSteps();
        // With no applicable steps, the flow is closed at once and the user is told it is
        // unavailable.
        if (available.isEmpty()) {
            education.finish(false);
            message(R.string.learn_unavailable);
            return;
        }
        // The cursor moves to the first step and the screen jumps to the route that step maps to.
        education.cursor(available.get(0));
        goRoot(Education.route(available.get(0)));
    }

    /**
     * An index past the end closes the flow and redraws the current route, e.g. three steps and
     * nextIndex 3; otherwise it moves the cursor to that step and opens its route.
     */
    private void moveLearning(List<String> available, int nextIndex) {
        if (nextIndex >= available.size()) {
            education.finish(false);
            render();
            return;
        }
        education.cursor(available.get(nextIndex));
        goRoot(Education.route(available.get(nextIndex)));
    }
}
