/*
 * Hosts the whole app UI in one activity that builds its screens in code from a string route, with
 * a back stack of Bundles, each a snapshot of the screen fields. screenState and restoreScreen are
 * the single path between those fields and a Bundle, and captureDraft runs first so text typed
 * into the edit form survives navigation, back and recreation. onCreate restores saved state only
 * for the same account and mode, and onResume and onPause start and stop a minute tick, a periodic
 * account sync, a network callback and an install listener. accountChanged reacts to sync results,
 * resetting navigation and drafts when the signed-in user changes.
 */
package ua.belvozo.client;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends AppCompatActivity {

    /**
     * The zone lets this formatter print Instant values, which carry no zone of their own, as
     * 24-hour hour and minute in Schedule.ZONE.
     */
    private static final DateTimeFormatter MAP_TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(Schedule.ZONE);

    /**
     * One stored reference is kept so the object given to AppInstall.listen is the same one later
     * given to unlisten; a new method reference at each call need not be the same object.
     */
    private final AppInstall.Listener installListener = this::installChanged;

    private boolean educationSuppressed;
    private boolean installAfterPermission;
    private String pendingPushTracking;
    private String pendingPushOwner;
    /**
     * -1 means no widget request is pending; restoring also defaults to -1.
     */
    private int pendingWidgetId = -1;
    private String pendingWidgetTracking;
    private ScheduleRepository repository;
    private PrototypeStore store;
    private EducationStore education;
    AccountController account;
    private AppUpdate update;
    private boolean requestingPermission;
    AlertDialog rrDialog;
    private boolean rrDialogOpen;
    private String deletionTicket;
    private String deletionOwner;
    private ConnectivityManager.NetworkCallback networkCallback;
    private CancellationSignal googleRequest;
    private boolean choosingAccount;
    private List<Education.Feature> announcement;

    private LocationPicker picker;
    private String displayedUser;

    /**
     * Seen values include home, map, events, profile, edit, detail, browse and guide; render
     * builds the screen from it.
     */
    private String route = "home";
    private String trackingId;
    private String selectedTrackingId;
    private boolean overview;
    private String eventId;
    private String eventTrackingId;
    private int dayOffset = 0;

    Clock clock = Clock.systemUTC();

    private LinearLayout content;
    private ScrollView scroll;
    private boolean resumed;
    private FrameLayout bodyFrame;

    private MaterialToolbar toolbar;
    private OnBackPressedCallback backCallback;

    private String shownCoach;
    private TextInputEditText nameInput;   // non-null only while the edit form is on screen
    private TextInputLayout nameField;
    private ChoiceField operatorInput;
    private ChoiceField queueInput;
    private ChoiceField areaInput;

    /**
     * The draft fields hold what the edit form shows and the original fields hold what it was
     * opened with; dirtyEditor compares the two pairs.
     */
    private String draftName = "";
    private String draftQueue = "";
    private String originalName = "";
    private String originalQueue = "";
    private String draftArea = "";
    private String originalArea = "";
    private int originalOperator;
    private long originalServerVersion;
    private int originalPosition;
    private boolean originalNotifications = true;
    private int operatorIndex;

    private String mapMetric = "NOW";
    private String mapKind;
    private String mapId;
    private float mapZoom = 1.0F;
    /**
     * NaN means no map position is stored yet; restoreScreen also defaults to NaN.
     */
    private float mapX = Float.NaN;
    private float mapY = Float.NaN;
    private String mapFilterName = "ALL";
    private String mapQuery = "";
    private boolean mapListOpen = true;
    /**
     * Stored in the Bundle as an ArrayList, since Bundle has no Set accessor.
     */
    private final Set<String> mapExpanded = new HashSet<>();
    private OutageMap mapData;
    private OutageMapView mapView;
    private View mapCard;
    private LinearLayout mapControls;
    private LinearLayout mapPanel;
    private LinearLayout mapLists;
    private View mapListHeader;
    private ImageView mapListChevron;
    private boolean mapLoading;
    private int mapError;
    private long mapAttemptAt;

    /**
     * Shut down in onDestroy.
     */
    private final ExecutorService pushUi = Executors.newSingleThreadExecutor();

    /**
     * Each entry is a screenState Bundle: navigate pushes, popBack pops, goRoot clears, and the
     * whole list is saved under "history".
     */
    private final ArrayList<Bundle> backStack = new ArrayList<>();
    /**
     * refreshClock reruns these when the date has not changed, so time labels update without
     * rebuilding the screen.
     */
    private final List<Runnable> clockBindings = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Compared with today() in refreshClock to find out whether the day rolled over since the last
     * render.
     */
    private LocalDate renderedDate;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refreshClock();
            // Aligns the next run to the minute boundary: at 45,000 ms past a minute the delay is
            // 60,000 - 45,000 = 15,000 ms.
            handler.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000);
        }
    };

    // Syncs the account, then schedules the next sync after refreshDelay()
    private final Runnable refreshSchedules = new Runnable() {
        @Override public void run() {
            account.sync(null);
            // The delay is recomputed on every run, so a schedule turning pending shortens the
            // next wait.
            handler.postDelayed(this, refreshDelay());
        }
    };

    // A pending schedule pulls the next check to ten seconds; otherwise checks run every five minutes
    private long refreshDelay() {
        // Only a state equal to "pending" counts; any one such schedule is enough.
        return account.snapshot().rrSchedules.values().stream().anyMatch(s -> s.state.equals("pending"))
                ? 10 * 1000L : 5 * 60 * 1000L;
    }

    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // Cleared before acting on the result so a later permission request is not
                // blocked.
                requestingPermission = false;
                if (granted) {
                    enablePush();
                } else {
                    message(R.string.push_permission_denied);
                    render();
                }
            });

    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                requestingPermission = false;
                // A picker counts as open only while its dialog is showing; otherwise the result
                // goes to a fresh picker or to region choice.
                LocationPicker open = picker == null || !picker.dialog.isShowing() ? null : picker;
                // Any single grant suffices, so a grant of coarse location alone still leads to
                // locating.
                if (grants.containsValue(true)) {
                    if (open != null) open.locate(); else locationPicker(false);
                } else {
                    if (open != null) open.denied();
                    else { message(R.string.geo_permission_denied); chooseAddressRegion(); }
                }
            });

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        Appearance.bars(this);
        store = new PrototypeStore(this);
        education = new EducationStore(this);
        update = new AppUpdate(this);
        // Both flags are false on a fresh start.
        educationSuppressed = saved != null && saved.getBoolean("educationSuppressed");
        installAfterPermission = saved != null && saved.getBoolean("installAfterPermission");
        account = AccountController.get(this);
        displayedUser = account.userId();
        // Created disabled, so the system back behaviour applies until it is enabled; when
        // enabled, back goes through requestBack.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                requestBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // Screen state is restored only for the same mode and account
        if (saved != null
                && Objects.equals(saved.getString("accountOwner"), account.userId())
                && saved.getBoolean("accountMode", false) == accountMode()) {
            restoreScreen(saved);
            pendingPushTracking = saved.getString("pendingPushTracking");
            pendingPushOwner = saved.getString("pendingPushOwner");
            // Widget and push requests that were still pending are carried across recreation
            // together with the back stack.
            pendingWidgetId = saved.getInt("pendingWidgetId", -1);
            pendingWidgetTracking = saved.getString("pendingWidgetTracking");
            ArrayList<Bundle> restored = saved.getParcelableArrayList("history");
            if (restored != null) backStack.addAll(restored);
        } else if (accountMode() && !account.signedIn()) {
            route = "profile";
        } else if (education.active()) {
            route = Education.route(education.cursor());
        }
        // The guide route is never restored
        if (route.equals("guide")) route = "home";
        render();
        openPushIntent(getIntent());
        openWidgetIntent(getIntent());
        // Only on a fresh start, so recreating the activity does not replay the update intent.
        if (saved == null) openUpdateIntent(getIntent());
        // Scroll is restored after render, because render creates the ScrollView being scrolled.
        if (saved != null) restoreScroll(saved);
    }

    void accountChanged() {
        // The refresh is rescheduled only while resumed and not busy, because its delay depends on
        // the snapshot that just changed.
        if (resumed && !account.busy()) {
            handler.removeCallbacks(refreshSchedules);
            handler.postDelayed(refreshSchedules, refreshDelay());
        }
        String user = account.userId();
        // A different user, including sign-out, makes the old history, selections, drafts and
        // deletion ticket meaningless, so all are dropped and the route reset.
        if (!Objects.equals(user, displayedUser)) {
            if (rrDialog != null) rrDialog.dismiss();
            deletionTicket = null;
            deletionOwner = null;
            displayedUser = user;
            backStack.clear();
            trackingId = null;
            selectedTrackingId = null;
            overview = false;
            eventId = null;
            eventTrackingId = null;
            draftName = "";
            draftQueue = "";
            operatorIndex = 0;
            route = user == null ? "profile" : "home";
            if (user != null && education.active() && !educationSuppressed) {
                route = Education.route(education.cursor());
            }
        }
        resolveWidgetTracking();
        // Screens other than the editor are rebuilt while keeping their scroll; the editor is left
        // in place so typed text and focus stay, and only its save button is updated.
        if (!route.equals("edit")) {
            Bundle saved = screenState();
            render();
            restoreScroll(saved);
            return;
        }
        View save = content.findViewWithTag("save");
        // Save is enabled only when no account operation is running and a queue has been chosen;
        // selected() below 0 means no choice.
        if (save != null) save.setEnabled(!account.busy()
                && queueInput != null && queueInput.selected() >= 0);
    }

    // Restores the saved scroll position after a rerender
    private void restoreScroll(Bundle saved) {
        // While a coach is shown the scroll position is not restored.
        if (shownCoach != null) return;
        // Held in a local so the posted lambda scrolls the view current when posted, even if
        // scroll is reassigned before it runs.
        ScrollView target = scroll;
        target.post(() -> target.scrollTo(0, saved.getInt("scrollY")));
    }

    /**
     * True if the account is configured or a user is signed in.
     */
    private boolean accountMode() { return account.configured() || account.signedIn(); }

    // In account mode trackings come from the account snapshot, otherwise from local storage
    private java.util.List<PrototypeStore.Tracking> trackings() {
        return accountMode() ? account.snapshot().trackings : store.trackings();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        refreshClock();
        // Registers this activity as the account listener; onPause clears it by passing null.
        account.listen(this::accountChanged);
        accountChanged();
        account.sync(null);
        PushWork.restore(this);
        // Push work is enqueued only when push is enabled for the current session.
        if (new PushSettings(this).enabled(account.sessionId()))
            PushWork.enqueue(this, "", false);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // Default network callbacks arrive off the main thread, so account calls are
                // posted to the main-looper handler.
                handler.post(() -> account.sync(null));
            }

            @Override public void onLost(Network network) {
                handler.post(() -> account.connectionLost());
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(
                networkCallback);
        // Removing before posting keeps one pending tick and one pending refresh however often
        // onResume runs.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 60_000 - System.currentTimeMillis() % 60_000);
        handler.removeCallbacks(refreshSchedules);
        handler.postDelayed(refreshSchedules, refreshDelay());
        checkUpdate(false);
        // Clear the update notification when no update is available any more
        if (update.available() == null) UpdateNotice.cancel(this);
        // After subscribing, resumeInstall and installChanged bring the UI in line with any
        // install progress made while paused.
        AppInstall.listen(installListener);
        resumeInstall();
        installChanged();
    }

    @Override protected void onPause() {
        // Undoes what onResume set up, so nothing runs or listens while the activity is not in the
        // foreground.
        resumed = false;
        AppInstall.unlisten(installListener);
        handler.removeCallbacks(tick);
        account.listen(null);
        handler.removeCallbacks(refreshSchedules);
        if (networkCallback != null)
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        networkCallback = null;
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (rrDialog != null) rrDialog.dismiss();
        if (googleRequest != null) googleRequest.cancel();
        pushUi.shutdown();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("educationSuppressed", educationSuppressed);
        out.putBoolean("installAfterPermission", installAfterPermission);
        // onCreate compares these two values with the current account before restoring any screen
        // state.
        out.putString("accountOwner", account.userId());
        out.putBoolean("accountMode", accountMode());
        out.putAll(screenState());
        // Copied into a new ArrayList, the type putParcelableArrayList takes.
        out.putParcelableArrayList("history", new ArrayList<>(backStack));
        out.putString("pendingPushTracking", pendingPushTracking);
        out.putString("pendingPushOwner", pendingPushOwner);
        out.putInt("pendingWidgetId", pendingWidgetId);
        out.putString("pendingWidgetTracking", pendingWidgetTracking);
        super.onSaveInstanceState(out);
    }

    private Bundle screenState() {
        // Runs first so text still in the edit form is copied into the draft fields before they
        // are saved.
        captureDraft();
        Bundle state = new Bundle();
        state.putString("route", route);
        state.putString("trackingId", trackingId);
        state.putInt("operatorIndex", operatorIndex);
        state.putString("selectedTrackingId", selectedTrackingId);
        state.putBoolean("overview", overview);
        state.putString("eventId", eventId);
        state.putString("eventTrackingId", eventTrackingId);
        state.putInt("dayOffset", dayOffset);
        state.putString("draftName", draftName);
        state.putString("draftQueue", draftQueue);
        state.putString("draftArea", draftArea);
        state.putString("originalArea", originalArea);
        state.putString("originalName", originalName);
        state.putString("originalQueue", originalQueue);
        state.putInt("originalOperator", originalOperator);
        // 0 before the first render has created the ScrollView.
        state.putInt("scrollY", scroll == null ? 0 : scroll.getScrollY());
        state.putLong("originalServerVersion", originalServerVersion);
        state.putInt("originalPosition", originalPosition);
        state.putBoolean("originalNotifications", originalNotifications);
        state.putString("mapMetric", mapMetric);
        state.putString("mapKind", mapKind);
        state.putString("mapId", mapId);
        state.putFloat("mapZoom", mapZoom);
        state.putFloat("mapX", mapX);
        state.putFloat("mapY", mapY);
        state.putString("mapFilter", mapFilterName);
        state.putString("mapQuery", mapQuery);
        state.putBoolean("mapListOpen", mapListOpen);
        state.putStringArrayList("mapExpanded", new ArrayList<>(mapExpanded));
        return state;
    }

    private void restoreScreen(Bundle state) {
        // Missing keys fall back to the field defaults: route home, zoom 1, position NaN, filter
        // ALL, list open. Scroll is handled by restoreScroll instead.
        route = state.getString("route", "home");
        trackingId = state.getString("trackingId");
        selectedTrackingId = state.getString("selectedTrackingId");
        overview = state.getBoolean("overview");
        eventId = state.getString("eventId");
        eventTrackingId = state.getString("eventTrackingId");
        operatorIndex = state.getInt("operatorIndex");
        dayOffset = state.getInt("dayOffset");
        draftName = state.getString("draftName", "");
        draftQueue = state.getString("draftQueue", "");
        draftArea = state.getString("draftArea", "");
        originalArea = state.getString("originalArea", "");
        originalName = state.getString("originalName", "");
        originalQueue = state.getString("originalQueue", "");
        originalOperator = state.getInt("originalOperator");
        originalServerVersion = state.getLong("originalServerVersion");
        originalPosition = state.getInt("originalPosition");
        originalNotifications = state.getBoolean("originalNotifications", true);
        mapMetric = state.getString("mapMetric", "NOW");
        mapKind = state.getString("mapKind");
        mapId = state.getString("mapId");
        mapZoom = state.getFloat("mapZoom", 1);
        mapX = state.getFloat("mapX", Float.NaN);
        mapY = state.getFloat("mapY", Float.NaN);
        mapFilterName = state.getString("mapFilter", "ALL");
        mapQuery = state.getString("mapQuery", "");
        mapListOpen = state.getBoolean("mapListOpen", true);
        mapExpanded.clear();
        ArrayList<String> expanded = state.getStringArrayList("mapExpanded");
        if (expanded != null) mapExpanded.addAll(expanded);
    }

    private void captureDraft() {
        // Reads the form only while the editor route is shown and its views exist; nameInput is
        // cleared in popBack so a stale form is never read.
        if (route.equals("edit") && nameInput != null) {
            draftName = nameInput.getText() == null ? "" : nameInput.getText().toString();
            operatorIndex = operatorInput.selected();
            draftQueue = queueInput.value();
            // Index 0 of the area choice counts as no area: selected() 0 stores "", while 2 stores
            // that entry's value.
            if (areaInput != null) draftArea = areaInput.selected() > 0 ? areaInput.value() : "";
        }
    }

    private void navigate(String next) {
        // The current screen is saved before the route changes, so popBack can return to it with
        // its drafts and scroll.
        backStack.add(screenState());
        route = next;
        hideKeyboard();
        render();
    }

    private void goRoot(String next) {
        // Top-level switching drops the history and resets the day offset to today.
        backStack.clear();
        route = next;
        dayOffset = 0;
        hideKeyboard();
        render();
    }

    private boolean rootDestination() {
        // True for the four top-level routes only.
        return Arrays.asList("home", "map", "events", "profile").contains(route);
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            // The keyboard is closed and focus cleared so it does not stay over the next screen.
            getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    private boolean dirtyEditor() {
        captureDraft();
        // Any single difference makes the editor dirty, for example moving the operator from 2 to
        // 0 with all else unchanged.
        return route.equals("edit") && (!draftName.equals(originalName) || operatorIndex != originalOperator
                || !draftQueue.equals(originalQueue) || !draftArea.equals(originalArea));
    }

    private void requestBack() {
        // An open coach takes back first and finishes the education, then a dirty editor asks
        // before its changes are thrown away.
        if (shownCoach != null) { education.finish(true); render(); return; }
        if (dirtyEditor()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.discard_title)
                    .setMessage(R.string.discard_body)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.discard, (d, w) -> popBack())
                    .show();
            return;
        }
        popBack();
    }

    private void popBack() {
        hideKeyboard();
        // Cleared before restoring, so captureDraft does not read the leaving form into the
        // restored route.
        nameInput = null;
        if (!backStack.isEmpty()) {
            Bundle prior = backStack.remove(backStack.size() - 1);
            restoreScreen(prior);
            render();
            restoreScroll(prior);
        } else {
            // With an empty history, back lands on home instead of leaving the activity.
            goRoot("home");
        }
    }

    void refreshClock() {
        // Only day-based routes are rebuilt on a date change, keeping their scroll; all other
        // cases just rerun the clock bindings.
        if (renderedDate != null && !renderedDate.equals(today())
                && Arrays.asList("home", "detail", "browse").contains(route)) {
            Bundle saved = screenState();
            render();
            restoreScroll(saved);
        } else {
            for (Runnable apply : clockBindings) apply.run();
        }
        // On the map route each tick also reloads the map when mapDue reports it is due.
        if (route.equals("map") && mapDue()) loadMap();
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: at density 2.75, dp(16) = round(44.0) = 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int themeColor(int attr) {
        // "Belvozo" is only the label MaterialColors puts in its error if the attribute is
        // missing from the theme.
        return MaterialColors.getColor(this, attr, "Belvozo");
    }

    private LinearLayout column() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    private TextView text(LinearLayout root, CharSequence value, int sp, boolean bold) {
        MaterialTextView view = new MaterialTextView(this);
        // The style is chosen by size first and the bold flag before the smaller tiers: 30 sp
        // gives HeadlineMedium, 18 sp bold gives TitleMedium, 18 sp plain gives BodyLarge, 12 sp
        // gives BodySmall.
        view.setTextAppearance(sp >= 28
                ? com.google.android.material.R.style.TextAppearance_Material3_HeadlineMedium
                : sp >= 22
                ? com.google.android.material.R.style.TextAppearance_Material3_TitleLarge
                : bold
                ? com.google.android.material.R.style.TextAppearance_Material3_TitleMedium
                : sp >= 16
                ? com.google.android.material.R.style.TextAppearance_Material3_BodyLarge
                : sp >= 14
                ? com.google.android.material.R.style.TextAppearance_Material3_BodyMedium
                : com.google.android.material.R.style.TextAppearance_Material3_BodySmall);
        // Set after the appearance, so the exact sp given overrides the style's size.
        view.setTextSize(sp);
        view.setText(value);
        view.setTextColor(getColor(R.color.ink));
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setPadding(0, dp(4), 0, dp(4));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private TextView text(LinearLayout root, int value, int sp, boolean bold) {
        return text(root, getString(value), sp, bold);
    }

    private void body(LinearLayout root, int value) {
        body(root, getString(value));
    }

    private void body(LinearLayout root, CharSequence value) {
        text(root, value, 14, false).setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
    }

    private MaterialButton button(LinearLayout root, int textRes, String tag, boolean filled, Runnable action) {
        MaterialButton button = new MaterialButton(this, null, filled
                ? com.google.android.material.R.attr.materialButtonStyle
                : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(textRes);
        // The tag lets later code find the button again, as accountChanged does with "save".
        button.setTag(tag);
        button.setMinHeight(dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        root.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private LinearLayout card(LinearLayout root) {
        // Returns the padded inner column rather than the card, so callers add rows straight into
        // the card.
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(getColor(R.color.surface));
        LinearLayout inner = column();
        inner.setPadding(dp(16), dp(12), dp(16), dp(16));
        card.addView(inner, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(16);
        root.addView(card, params);
        return inner;
    }

    // The guide shows its title as an accessibility heading in the content; other screens use the toolbar
    private void heading(int textRes) {
        if (route.equals("guide"))
            ViewCompat.setAccessibilityHeading(text(content, textRes, 28, true), true);
        else
            toolbar.setTitle(textRes);
    }
}
