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
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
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
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.IOException;
import java.text.Collator;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {

    /**
     * The zone lets this formatter print Instant values, which carry no zone of their own, as
     * 24-hour hour and minute in Schedule.ZONE.
     *
     * Formats check times as hours and minutes; withZone lets it render time-based values in
     * Schedule.ZONE without a zone on the value itself.
     */
    private static final DateTimeFormatter MAP_TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(Schedule.ZONE);

    /**
     * One stored reference is kept so the object given to AppInstall.listen is the same one later
     * given to unlisten; a new method reference at each call need not be the same object.
     */
    private final AppInstall.Listener installListener = this::installChanged;

    private boolean educationSuppressed;
    /**
     * Set when installUpdate sends the user to the unknown-sources settings screen; resumeInstall
     * clears it and uses it to continue the install exactly once.
     */
    private boolean installAfterPermission;
    private String pendingPushTracking;
    private String pendingPushOwner;
    /**
     * -1 means no widget request is pending; restoring also defaults to -1.
     *
     * Stays invalid until a widget intent supplies an id; `resolveWidgetTracking` reads it
     * together with the pending tracking id.
     */
    private int pendingWidgetId = -1;
    private String pendingWidgetTracking;
    private ScheduleRepository repository;
    private PrototypeStore store;
    private EducationStore education;
    /**
     * Package-private and used here for sign-in state, the history snapshot, the map age and the
     * cached map JSON.
     */
    AccountController account;
    private AppUpdate update;
    /**
     * Raised just before the location permission request is launched.
     */
    private boolean requestingPermission;
    /**
     * Holds the picker or editor dialog that is showing, set when it opens and reset to null on
     * dismiss; editorDialogOpen tracks the same span as a flag.
     *
     * Holds whichever editor dialog is showing (site, address, queue or RR); each dismiss listener
     * resets it to null.
     */
    AlertDialog editorDialog;
    private boolean editorDialogOpen;
    private String deletionTicket;
    /**
     * Set to the current user id, with deletionTicket cleared, just before navigating to the
     * delete-account screen.
     *
     * Holds the user id the deletion ticket was issued for, so the ticket is never used for a
     * different signed-in user.
     */
    private String deletionOwner;
    private ConnectivityManager.NetworkCallback networkCallback;
    private CancellationSignal googleRequest;
    /**
     * While true, the sign-in button stays disabled.
     *
     * Set while a server challenge or a Google sign-in sheet is in flight; it blocks a second
     * sign-in or verification and is cleared on every exit path of those flows.
     */
    private boolean choosingAccount;
    /**
     * Unseen features offered on the home card. The list is kept across redraws so the same list
     * is shown and acknowledged, and it is set back to null when the user opens the news or defers
     * it.
     */
    private List<Education.Feature> announcement;

    private LocationPicker picker;
    private String displayedUser;

    /**
     * Seen values include home, map, events, profile, edit, detail, browse and guide; render
     * builds the screen from it.
     *
     * Selects the page body in render's switch, and decides whether the back arrow, the navigation
     * bar and the demo label appear.
     *
     * Name of the current screen; loadMap's callback re-renders only while this equals "map".
     *
     * Name of the current screen; openTracking sets it to "detail", and objectNote checks it to
     * choose between the detail and home wording.
     *
     * Either "home" or "edit" in this code; startEditor sets "edit" before rendering.
     */
    private String route = HOME;
    private String trackingId;
    private String selectedTrackingId;
    /**
     * True when the "all objects" chip is chosen; home() forces it back to false whenever only one
     * tracking exists.
     *
     * Cleared when an overview card is tapped, together with setting selectedTrackingId, before
     * render() runs.
     */
    private boolean overview;
    private String eventId;
    private String eventTrackingId;
    /**
     * Days added to today when learningSteps looks up the snapshot of the chosen tracking;
     * startLearning resets it to 0.
     *
     * Day shown relative to today: 0 selects the "today" title and 1 the "tomorrow" wording in
     * home().
     *
     * Days added to today() when the overview picks which day's snapshot to show; 0 shows today.
     *
     * Current outage cards are only built when this is 0, the view for today.
     *
     * 0 for today and 1 for tomorrow; dateSwitch uses it as an index into a two-element id array,
     * so no other value is valid.
     *
     * Number of days added to today() when a snapshot is picked; the value 1 selects the
     * tomorrow-specific missing messages.
     */
    private int dayOffset;

    /**
     * Package-private and non-final so another Clock can be set; every time-dependent decision in
     * this class reads it through now().
     */
    Clock clock = Clock.systemUTC();

    /**
     * content receives the home screen views; mapLists receives the region and city rows built
     * below.
     */
    private LinearLayout content;
    private ScrollView scroll;
    private boolean resumed;
    private FrameLayout bodyFrame;

    private MaterialToolbar toolbar;
    private OnBackPressedCallback backCallback;

    /**
     * The tour step whose coach mark was attached most recently.
     */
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
    /**
     * The original fields are captured in startEditor after the draft values are chosen, so the
     * draft fields start out equal to them.
     */
    private int originalOperator;
    private long originalServerVersion;
    private int originalPosition;
    /**
     * These three values, with originalServerVersion, are put into the base tracking in saveEditor
     * instead of the stored tracking's current values.
     */
    private boolean originalNotifications = true;
    /**
     * Index into repository.operators(), set by startEditor and startEditorFor.
     *
     * Index into repository.operators(); the editor, areaOptions and saveEditor all read the
     * operator at this index, so it must be updated before any of them run.
     *
     * Index into repository.operators(); it is only changed from the operator choice, which then
     * rebuilds the screen.
     */
    private int operatorIndex;

    /**
     * Kept as the enum constant's name and turned back into a constant only through metric(),
     * which falls back to NOW.
     */
    private String mapMetric = OutageMap.Metric.NOW.name();
    /**
     * mapKind is compared with "region" or "city", and together with mapId decides which map row
     * is highlighted; selectedTrackingId may name a removed object, in which case home() falls
     * back to the first one.
     */
    private String mapKind; // "region" or "city"
    private String mapId;
    private float mapZoom = 1.0F;
    /**
     * NaN means no map position is stored yet; restoreScreen also defaults to NaN.
     *
     * Stays NaN until the map view reports a move; mapZoom, mapX and mapY go back to the view
     * through viewport() on every rebuild.
     */
    private float mapX = Float.NaN;
    private float mapY = Float.NaN;
    /**
     * Kept as the enum constant's name string; mapFilter() turns it back and falls back to ALL if
     * it names no constant.
     */
    private String mapFilterName = OutageMap.Filter.ALL.name();
    private String mapQuery = "";
    /**
     * Starts open; the list header toggles it and mapListVisibility applies it.
     */
    private boolean mapListOpen = true;
    /**
     * Stored in the Bundle as an ArrayList, since Bundle has no Set accessor.
     *
     * Region ids whose list entries are open; chooseMap adds the region of a chosen city.
     *
     * Ids of regions whose city rows are shown; autoExpand rebuilds it while a search or filter is
     * active, and it is cleared when both are reset.
     *
     * Ids of regions whose city list is open; the disclosure button toggles membership and
     * rebuilds the list.
     */
    private final Set<String> mapExpanded = new HashSet<>();
    private OutageMap mapData;
    private OutageMapView mapView;
    /**
     * The views from here down belong to the latest outageMap build and are replaced on each
     * rebuild.
     */
    private View mapCard;
    private LinearLayout mapControls;
    private LinearLayout mapPanel;
    private LinearLayout mapLists;
    private View mapListHeader;
    private ImageView mapListChevron;
    private boolean mapLoading;
    /**
     * Result code of the last load, where 0 counts as success for both mapDue and the status line.
     */
    private int mapError;
    /**
     * elapsedRealtime() when the last load started; mapDue uses it with mapError to hold back
     * retries.
     */
    private long mapAttemptAt;

    /**
     * Shut down in onDestroy.
     *
     * A single thread, so push test and status requests run one at a time, off the main thread.
     */
    private final ExecutorService pushUi = Executors.newSingleThreadExecutor();

    /**
     * Each entry is a screenState Bundle: navigate pushes, popBack pops, goRoot clears, and the
     * whole list is saved under "history".
     *
     * A non-empty stack keeps the back callback enabled even on the home route.
     *
     * Screen states saved before opening an event detail; entries come from screenState.
     *
     * Saved screenState() bundles; openTracking pushes the current state before switching route so
     * it can be restored.
     *
     * startEditor pushes screenState() here before it overwrites the editor fields.
     *
     * Cleared whenever a push or widget deep link jumps straight to the detail screen, so Back
     * does not return through stale screens.
     */
    private final ArrayList<Bundle> backStack = new ArrayList<>();
    /**
     * refreshClock reruns these when the date has not changed, so time labels update without
     * rebuilding the screen.
     *
     * Cleared at the start of every render, so no entry from an earlier page's views survives into
     * the new one.
     *
     * Callbacks run on each clock tick; home() adds the timeline's invalidate here so the graph
     * redraws as time passes.
     *
     * Refresh callbacks for time-dependent views; overview timelines add their invalidate here so
     * they redraw as the clock moves.
     *
     * Refresh actions for time-dependent views; bindClock runs each one once on registration,
     * while timeline adds invalidate without running it.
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

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. When permission is granted, `enablePush` turns push on and re-renders. When
     * it is denied, the screen is re-rendered to leave the waiting state, since
     * `requestingPermission` is reset either way.
     */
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
            if (editorDialog != null) editorDialog.dismiss();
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
    private List<PrototypeStore.Tracking> trackings() {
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
        if (editorDialog != null) editorDialog.dismiss();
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
        // Full width, natural height.
        root.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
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
        card.addView(inner, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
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

    /*
     * The activity rebuilds its whole screen from scratch on each render. It chooses a data source:
     * the account snapshot in account mode, otherwise a demo repository built from the store. It then
     * stacks a toolbar, an optional navigation rail or bottom bar, and a scrollable content column
     * whose body is picked by the current route string. render reads route, operatorIndex, dayOffset
     * and the other fields, so callers must set them before calling it. The learning methods work out
     * which tutorial steps fit the current account and data, move the education cursor, and jump to
     * each step's route.
     */

    /**
     * Default route; render also falls back to it for unknown routes and for "edit" when there are
     * no operators.
     */
    private static final String HOME = "home";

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
        page.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        page.addView(middle, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        if (rootDestination() && landscapeNavigation) {
            middle.addView(navigation(true), new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        }
        bodyFrame = new FrameLayout(this);
        middle.addView(bodyFrame, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        scroll = new ScrollView(this);
        scroll.setId(R.id.main_scroll);
        // The framework will not restore this scroll view's position, so a rebuilt page always
        // starts at the top.
        scroll.setSaveEnabled(false);
        scroll.setFillViewport(true);
        // Content width is capped and centred on wide screens.
        int pageWidth = (rootDestination() && landscapeNavigation)
            ? getResources().getConfiguration().screenWidthDp - 80 : getResources().getConfiguration().screenWidthDp;
        bodyFrame.addView(scroll, new FrameLayout.LayoutParams(pageWidth > 840 ? dp(840) : MATCH_PARENT, MATCH_PARENT,
            Gravity.CENTER_HORIZONTAL));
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
            case "events" -> events();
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
        // Runs after the body and the bottom bar are built, so a coach mark can point at a bar
        // item; the bar is then moved back to the end, below anything renderEducation added.
        View bar = rootDestination() && !landscapeNavigation ? navigation(false) : null;
        if (bar != null) page.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        renderEducation(page);
        if (bar != null) bar.bringToFront();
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

    /*
     * Draws several screens of the main activity: the guided coach-mark tour, the home card announcing
     * new features, the what's-new list, and the event history with its filter and change cards.
     * renderEducation reads the shared route, the account flags and the education store. It picks the
     * current tour step and either moves to that step's route or pins a coach mark to a view found by
     * tag, so it only works after the screen's views have been added to root. The history screen lists
     * address-queue changes from a JSON array, then schedule events. Its handlers change fields such
     * as eventTrackingId or route and then call render to rebuild.
     */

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
                choosingAccount || requestingPermission || editorDialogOpen || account.busy(), educationSuppressed, route))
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
        text(content, getString(R.string.learn_version, BuildConfig.VERSION_NAME), 14, false);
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
        int addressCards = 0;
        for (int index = 0; index < address.length(); index++) {
            JSONObject event = address.optJSONObject(index);
            if (event == null || eventTrackingId != null && !eventTrackingId.equals(event.optString("tracking_id"))) continue;
            PrototypeStore.Tracking item = tracked.stream()
                    .filter(value -> value.id.equals(event.optString("tracking_id")))
                    .findFirst().orElse(null);
            if (item == null) continue;
            addressCards++;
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
            if (shown == 0 && addressCards == 0) {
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

    /*
     * Builds two screens of the activity in code: a detail view for one schedule history event, and an
     * outage map with metric chips, a zoomable map view, a legend, a status line, a selection panel
     * and lists. Each call to outageMap creates new views, so the map state (metric, selection, zoom,
     * center, expanded regions, load status) is kept in fields and applied again on every rebuild.
     * loadMap requests data through account.outageMap. Its callback re-renders the map route and keeps
     * the scroll position, and outageMap reads the data back through account.cachedMap(). A tap on the
     * map view goes to chooseMap, which updates the view, the panel and the lists together.
     */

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
                MATCH_PARENT, WRAP_CONTENT);
        chips.topMargin = dp(8);
        content.addView(metrics, chips);
        MaterialCardView frame = new MaterialCardView(this);
        frame.setCardBackgroundColor(getColor(R.color.surface));
        frame.setStrokeColor(getColor(R.color.outline));
        frame.setStrokeWidth(dp(1));
        frame.setRadius(dp(20));
        frame.setTag("map-card");
        FrameLayout layer = new FrameLayout(this);
        frame.addView(layer, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        layer.addView(mapView, new FrameLayout.LayoutParams(MATCH_PARENT, dp(mapHeight)));
        LinearLayout tools = column();
        tools.setPadding(dp(8), dp(8), dp(8), dp(8));
        mapButton(tools, R.drawable.ic_add, R.string.map_zoom_in, "map-zoom-in",
                () -> mapView.zoomBy(2));
        mapButton(tools, R.drawable.ic_remove, R.string.map_zoom_out, "map-zoom-out",
                () -> mapView.zoomBy(.5f));
        mapButton(tools, R.drawable.ic_fit, R.string.map_reset, "map-reset",
                () -> mapView.reset());
        layer.addView(tools, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.TOP));
        LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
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
        content.addView(mapPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        renderMapPanel();
        // The list controls and lists exist only when data parsed; the fields are set to null
        // otherwise, so references from an earlier build are not kept.
        if (mapData != null) {
            mapListControls();
            mapLists = column();
            mapLists.setPadding(0, dp(8), 0, 0);
            content.addView(mapLists, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            mapListVisibility();
            renderMapLists();
        } else {
            mapLists = null;
            mapControls = null;
        }
        divider(content);
        body(content, R.string.map_method);
        if (mapData != null && mapData.historyStarted != null) {
            LocalDate first = mapData.historyStarted.atZone(Schedule.ZONE).toLocalDate();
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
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
        // MATCH_PARENT makes the chart span the card's width.
        card.addView(profile, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
            card.addView(history, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        title.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
        var headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerParams.topMargin = dp(16);
        content.addView(header, headerParams);
        mapListHeader = header;

        // The search field and chips go into mapControls so that mapListVisibility can hide them
        // together with the list.
        mapControls = column();
        content.addView(mapControls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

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
        var spaced = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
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
        var filterParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        filterParams.topMargin = dp(8);
        mapControls.addView(filters, filterParams);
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
        String percentText = value == null ? "—" : OutageMap.percent(value);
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
        TextView amount = text(row, percentText, 16, true);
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
                ? R.string.map_status_off : R.string.map_no_value) : percentText));
        selectable(row);
        // Tapping the row itself selects the region on the map; only the chevron expands it.
        row.setOnClickListener(view -> chooseMap("region", shape.id, true));
        mapLists.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Appends one city row under its region, indented 36dp with a smaller swatch. city must be
     * non-null because its value is read first.
     */
    private void mapCityRow(OutageMap.Entity city, OutageMap.Metric metric) {
        Double value = city.value(metric, mapData.today);
        String percentText = value == null ? "—" : OutageMap.percent(value);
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
        TextView amount = text(row, percentText, 15, true);
        amount.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A 48dp-wide, 1dp-high spacer mirrors the region row's chevron column, so city
        // percentages align with region percentages.
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(1)));
        row.setContentDescription(getString(R.string.map_row, city.name,
                value == null ? getString(R.string.map_no_value) : percentText));
        selectable(row);
        row.setOnClickListener(view -> chooseMap("city", city.id, true));
        mapLists.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        titleBlock.addView(titleRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout appIdentity = column();
        titleRow.addView(appIdentity, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
        boolean stacked = getResources().getConfiguration().fontScale > 1.3f;
        LinearLayout status = new LinearLayout(this);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        TextView country = text(status, R.string.ukraine, 10, true);
        country.setLetterSpacing(.32f);
        country.setTextColor(getColor(R.color.muted));
        country.setLayoutParams(stacked ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView mode = text(status, accountMode() ? R.string.account_cloud : R.string.demo, 12, false);
        mode.setTextColor(getColor(R.color.muted));
        mode.setGravity(Gravity.END);
        mode.setLayoutParams(stacked ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 2));
        // In account mode the mode label is hidden, so it is seen only in demo mode.
        if (accountMode()) mode.setVisibility(View.GONE);
        titleBlock.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        toolbar.addView(titleBlock, new Toolbar.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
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
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pickerParams.topMargin = dp(12);
        content.addView(objectPicker, pickerParams);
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
        // operatorNext comes from the operator snapshots for the key, and objectNext from the
        // object's own snapshots at now(); both are looked up for today plus dayOffset.
        Schedule.Snapshot operatorNext = Schedule.find(tracking.key,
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
            content.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView title = text(header, dayOffset == 0 ? R.string.graph_today
                    : R.string.graph_tomorrow, 23, true);
            if (sideHeader) title.setLayoutParams(
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
            content.addView(graph, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            clockBindings.add(graph::invalidate);
            graph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // The timeline's spoken description is the date followed by each slot interval, joined
            // by ". ".
            StringBuilder description = new StringBuilder(date(objectNext.date));
            for (Schedule.Slot item : objectNext.slots) description.append(". ")
                    .append(interval(item, objectNext.date));
            graph.setContentDescription(description);
            legend(content, objectNext);
            objectNote(content, tracking, objectNext, operatorNext);
            possibleReasons(content, tracking, objectNext);
            // The day total is skipped for snapshots with the "object-events" revision even when
            // they are shareable.
            if (SchedulePresentation.shareable(objectNext)
                    && !"object-events".equals(objectNext.revision))
                text(content, SchedulePresentation.total(objectNext), 14, false)
                        .setTag("day-total");
            // Sharing uses the operator snapshot, not the object's own one.
            if (SchedulePresentation.shareable(operatorNext)) shareButton(content, operatorNext);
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
        objectLabel.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
        content.addView(objectAction, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        objectAction.setOnClickListener(view -> openTracking(tracking.id));
        button(content, R.string.browse, "browse", false,
                () -> navigate("browse")).setIconResource(R.drawable.ic_calendar);
        // Publication details come from the operator snapshot when one exists, else the object's
        // own; observation data always comes from objectNext.
        if (objectNext != null) {
            Schedule.Snapshot owner = operatorNext == null ? objectNext : operatorNext;
            observed(content, objectNext);
            publicationDetails(content, owner);
        }
        // The widget button depends only on sign-in, not on account mode, so account is read here
        // on every non-overview path and must not be null.
        if (account.signedIn()) button(content, R.string.widget_add, "widget-add",
                true, this::openWidgetSetup);
    }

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
        // areaDay null, equal to referenceDay, so the area block below is skipped.
        final Schedule.Snapshot areaDay = referenceDay == null
                ? null : referenceDay.inArea(tracking.raion());
        // Reference comparison: the area block runs only when inArea returned an object other than
        // the reference day.
        if (areaDay != referenceDay) {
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
            if (Schedule.sameSlots(selected, areaDay)) return;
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
            header.setGravity(Gravity.CENTER_VERTICAL);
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
                clockBindings.add(timeline::invalidate);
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
                    .filter(candidate -> candidate.active(now())).findFirst();
            final Optional<CurrentOutage> upcoming = outages.stream()
                    .filter(candidate -> candidate.upcoming(now())).findFirst();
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

    /*
     * Builds the account screens that track power supply: a picker dialog that gathers operators and
     * sends the chosen one to the right editor, a place editor dialog, and per-row sections for an
     * attached place, planned work, current outages, address outages and live power status. Every
     * section reads from account.snapshot() and adds views through the text, body, button and card
     * helpers. Actions go through account and report an int code, where 0 means success; render() then
     * rebuilds the screen. editorDialog and editorDialogOpen record the dialog on screen and are
     * cleared only by that dialog's dismiss listener, and callbacks check isDestroyed() first
     * because they can run after the activity is gone.
     */

  /**
   * Returns without showing anything if the activity is destroyed or the account is signed out.
   * Operators are added in priority order with no repeats: the directory operator, then place
   * operators, then site operators, then any other repository operator that has queues. An earlier
   * group therefore decides an operator's position.
   */
  private void locationPicker(boolean map) {
    if (isDestroyed() || !account.signedIn()) return;
    List<ScheduleRepository.Operator> list = new ArrayList<>();
    // Captured once for ordering and for the availability predicate below; the select and coverage
    // callbacks call directoryOperator() again when they run.
    ScheduleRepository.Operator directory = directoryOperator();
    if (directory != null) list.add(directory);
    for (ScheduleRepository.Operator o : placeOperators()) {
      if (!list.contains(o)) list.add(o);
    }
    List<ScheduleRepository.Operator> sites = siteOperators();
    for (ScheduleRepository.Operator o : sites) {
      if (!list.contains(o)) list.add(o);
    }
    for (ScheduleRepository.Operator o : repository.operators()) {
      if (!o.queues.isEmpty() && !list.contains(o)) list.add(o);
    }
    // Returns before editorDialogOpen is set, so an empty list leaves no dialog state behind.
    if (list.isEmpty()) return;
    editorDialogOpen = true;
    // Holder so the locate callback can reach the picker created below.
    LocationPicker[] ref = new LocationPicker[1];
    LocationPicker p = new LocationPicker(
        this, list, map,
        (o, prefill) -> {
          // Every route passes null as the old entry, so the chosen editor creates a new one. Site
          // operators go to siteEditor, the directory operator (matched by id) goes to
          // addressEditor, and all others go to placeEditor.
          if (isDestroyed()) return;
          ScheduleRepository.Operator currentDirectory = directoryOperator();
          if (sites.contains(o)) siteEditor(null, o, prefill);
          else if (currentDirectory != null && currentDirectory.id.equals(o.id)) addressEditor(null, prefill);
          else placeEditor(null, o, prefill);
        },
        this::chooseAddressRegion,
        this::openSource,
        () -> {
          // With location permission the picker locates at once; otherwise permission is requested
          // and a refusal goes to the picker's denied handler.
          if (locationAllowed()) ref[0].locate();
          else askLocation(ref[0]::denied);
        },
        (o, prefill, consumer) -> {
          // Site operators and manual lookups get no coverage check: the consumer receives null at
          // once and a no-op cancel handle is returned.
          if (sites.contains(o) || "manual".equals(o.placeLookup)) {
            consumer.accept(null);
            return () -> { };
          }
          ScheduleRepository.Operator currentDirectory = directoryOperator();
          // The boolean tells GeoCoverage whether this is the directory operator, and address
          // search goes through the account.
          return new GeoCoverage(account::addressSearch)
              .check(o, currentDirectory != null && currentDirectory.id.equals(o.id), prefill, consumer);
        },
        (id, name) -> {
          Schedule.QueueKey key = new Schedule.QueueKey(id, name);
          // A queue counts as ready only when its snapshot for today exists and is PUBLISHED; a
          // missing snapshot gives false.
          Schedule.Snapshot s = Schedule.find(key, repository.snapshots(key), today());
          return s != null && s.availability == Schedule.Availability.PUBLISHED;
        },
        o -> (directory != null && directory.id.equals(o.id)) || placesAvailable(o) || sites.contains(o),
        o -> {
          if (!isDestroyed()) startEditorFor(o.id);
        });
    // Filled in after construction, so the locate callback reads the picker through ref instead of
    // capturing p.
    ref[0] = p;
    picker = p;
    editorDialog = p.dialog;
    p.dialog.setOnDismissListener(
        __ -> {
          p.close();
          // Clears picker only when it still points at this one, so a newer picker opened in the
          // meantime is kept.
          if (picker == p) picker = null;
          editorDialogOpen = false;
          editorDialog = null;
        });
    p.dialog.show();
  }

  private void placeEditor(PrototypeStore.Tracking old, ScheduleRepository.Operator operator) {
    placeEditor(old, operator, null);
  }

  private void placeEditor(
      PrototypeStore.Tracking old, ScheduleRepository.Operator operator, GeoPrefill prefill) {
    // Set before the editor is built, so the dialog counts as open from here until its dismiss
    // listener runs.
    editorDialogOpen = true;
    // When the tutorial is on its places step, opening the editor ends that step and redraws
    // without it.
    if (education.active() && education.cursor().equals("places")) {
      education.finish(false);
      render();
    }
    PlaceEditor editor = new PlaceEditor(this, account, old, operator, this::namePresets,
        this::openSource, prefill, r -> {
          if (isDestroyed()) return;
          // Only code 0 is handled here. A new entry returns to home; an edited one just
          // re-renders. Both then show the saved message.
          if (r == 0) {
            if (old == null) goRoot("home");
            else render();
            message(R.string.saved);
          }
        });
    editorDialog = editor.dialog;
    editor.dialog.setOnDismissListener(
        __ -> {
          // Cancels lookups that are still running so their results do not reach a dismissed
          // dialog.
          editor.cancelSearches();
          editorDialogOpen = false;
          editorDialog = null;
        });
    editor.dialog.show();
  }

  private void placeSection(
      LinearLayout layout, PrototypeStore.Tracking row, ScheduleRepository.Operator operator) {
    // Shown only in account mode, for rows that are neither rr nor address entries, and only when
    // the operator supports places.
    if (!accountMode() || row.isRr() || row.isAddress()) return;
    if (!operator.placeSupported) return;
    boolean poweron = operator.poweronLookup();
    boolean lists = operator.listLookup();
    boolean outages = operator.outagesSupported;
    boolean yasno = operator.yasnoLookup();
    // With no place attached, a help text is picked in the order yasno, outages, lists, default,
    // followed by an add button; nothing is shown when placesAvailable is false.
    if (!row.hasPlace()) {
      if (!placesAvailable(operator)) return;
      body(layout,
          yasno        ? R.string.place_add_help_yasno
          : outages    ? R.string.place_add_help_outages
          : lists      ? R.string.place_add_help_lists
                       : R.string.place_add_help);
      button(layout, R.string.place_add, "place-add", false,
          () -> placeEditor(row, operator));
      return;
    }
    text(layout, row.placeLabel, 16, true).setTag("place-label");
    // The fallback text is chosen first by placeSource ("directory", "listed", or anything else,
    // which counts as manual) and then by yasno ahead of poweron. For example, "listed" with yasno
    // false and poweron true gives place_source_listed_poweron.
    int sourceRes = "directory".equals(row.placeSource)
        ? yasno ? R.string.place_source_directory_yasno
            : poweron ? R.string.place_source_directory_poweron
            : R.string.place_source_directory
        : "listed".equals(row.placeSource)
            ? yasno ? R.string.place_source_listed_yasno
                : poweron ? R.string.place_source_listed_poweron
                : R.string.place_source_listed
            : yasno ? R.string.place_source_manual_yasno
                : poweron ? R.string.place_source_manual_poweron
                : R.string.place_source_manual;
    // A manual-lookup place whose settlement id starts with "planned|" was entered by hand, so it
    // gets the typed wording.
    boolean typed = "manual".equals(operator.placeLookup)
        && row.placeSettlementId.startsWith("planned|");
    boolean operatorLookup = operator.operatorLookup();
    // Checked in order: operator-wide directory, operator-wide manual, lists or manual directory,
    // neighbours, typed; the first match wins and sourceRes covers the rest.
    TextView source = text(
        layout,
        operatorLookup && "directory".equals(row.placeSource)
            ? getString(R.string.place_source_directory_operator, row.key.queueId, operator.name)
            : operatorLookup && "manual".equals(row.placeSource)
            ? getString(R.string.place_source_manual_operator, row.key.queueId)
            : (lists || "manual".equals(operator.placeLookup)) && "directory".equals(row.placeSource)
            ? getString(R.string.place_source_directory_lists, row.key.queueId, operator.name)
            : "neighbours".equals(row.placeSource)
            ? getString(R.string.place_source_neighbours, row.key.queueId)
            : typed
            ? getString(R.string.place_source_manual_typed, row.key.queueId)
            : getString(sourceRes, row.key.queueId),
        14, false);
    source.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
    source.setTag("place-source");
    // Parts follow the order of PrototypeStore.EMERGENCY and skip missing or empty queues. A map
    // whose values are all empty still shows a line, the "none" text.
    if (!row.placeEmergency.isEmpty()) {
      List<String> parts = new ArrayList<>();
      for (String type : PrototypeStore.EMERGENCY) {
        String queue = row.placeEmergency.get(type);
        if (queue != null && !queue.isEmpty()) {
          parts.add(getString(R.string.place_emergency_part,
              getString(emergencyLabel(type)), queue));
        }
      }
      TextView emergency = text(
          layout,
          parts.isEmpty() ? getString(R.string.place_emergency_none)
              : getString(R.string.place_emergency_queues, String.join(", ", parts)),
          14, false);
      emergency.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
      emergency.setTag("place-emergency");
    }
    // Operators that support outages get the outage list instead of planned work, even when
    // plannedSupported is also true.
    if (outages) {
      outageList(card(layout), row, operator);
    } else if (operator.plannedSupported) {
      plannedList(card(layout), row, operator);
    }
    if (placesAvailable(operator)) {
      button(layout, R.string.place_edit, "place-edit", false,
          () -> placeEditor(row, operator));
    }
    button(layout, R.string.place_remove, "place-remove", false,
        () -> new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.place_remove)
            .setMessage(outages ? R.string.place_remove_body_outages
                         : lists || yasno ? R.string.place_remove_body_lists
                         : R.string.place_remove_body)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.place_remove, (d, i) ->
                account.removePlace(row, code -> {
                  if (isDestroyed()) return;
                  if (code == 0) render();
                  else message(code);
                }))
            .show());
  }

  /**
   * Any type other than the three named ones, unknown values included, gets the gvsp label.
   */
  private static int emergencyLabel(String emergency) {
    return switch (emergency) {
      case "gav" -> R.string.site_queue_gav;
      case "achr" -> R.string.site_queue_achr;
      case "sgav" -> R.string.site_queue_sgav;
      default -> R.string.place_queue_gvsp;
    };
  }

  private void plannedList(
      LinearLayout layout,
      PrototypeStore.Tracking row,
      ScheduleRepository.Operator operator) {
    // Manual place lookup makes every text in this section use its channel wording.
    boolean partial = "manual".equals(operator.placeLookup);
    TextView title = text(layout, R.string.planned_title, 20, true);
    ViewCompat.setAccessibilityHeading(title, true);
    PlannedWork.Status status =
        account.snapshot().plannedStatus(row.key.operatorId);
    List<PlannedWork> works =
        account.snapshot().planned.getOrDefault(row.id, Collections.emptyList());
    // Pending means no status is available, or the state is "pending" and no check has run yet.
    // Pending shows the waiting text, but any stored works are still listed below it.
    boolean pending =
        !status.available() || ("pending".equals(status.state) && status.checkedAt == null);
    if (pending) {
      body(layout, R.string.planned_waiting);
    } else if (works.isEmpty()) {
      text(layout, R.string.planned_none, 15, false).setTag("planned-none");
    }
    int index = 0;
    for (PlannedWork work : works) {
      text(layout, work.when(), 17, true).setTag("planned-work-" + index);
      text(layout, work.level(this), 14, false);
      if (work.period()) {
        text(layout, R.string.planned_period, 13, false)
            .setTextColor(getColor(R.color.muted));
      }
      String address = work.district
          + (work.street.isEmpty() ? "" : " · " + work.street);
      if (!address.isEmpty()) {
        text(layout, address, 13, false).setTextColor(getColor(R.color.muted));
      }
      index++;
    }
    // With manual lookup, review_required shows the partial-channel note instead of the generic
    // error; error always shows the error text.
    if (partial && "review_required".equals(status.state)) {
      text(layout, R.string.planned_partial_channel, 14, false)
          .setTextColor(getColor(R.color.possible));
    } else if ("error".equals(status.state) || "review_required".equals(status.state)) {
      text(layout, R.string.planned_error, 14, false)
          .setTextColor(getColor(R.color.possible));
    }
    if (status.checkedAt != null) {
      // The time of the last check is formatted in Schedule.ZONE with the fixed pattern day.month
      // hour:minute, not the device's time zone.
      text(layout, getString(R.string.planned_checked,
              DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT)
                  .withZone(Schedule.ZONE)
                  .format(status.checkedAt)), 12, false)
          .setTextColor(getColor(R.color.muted));
    }
    body(layout, partial ? R.string.planned_scope_channel : R.string.planned_scope);
    // The open button appears only when the status carries a document URL.
    if (!status.documentUrl.isEmpty()) {
      button(layout, partial ? R.string.planned_open_channel : R.string.planned_open,
          "planned-source", false, () -> openSource(status.documentUrl));
    }
  }

  private void outageList(
      LinearLayout layout,
      PrototypeStore.Tracking row,
      ScheduleRepository.Operator operator) {
    boolean address = operator.listLookup();
    boolean operatorWide = operator.operatorLookup();
    boolean cv = operator.cvOutages();
    ViewCompat.setAccessibilityHeading(text(layout,
        address || operatorWide ? R.string.address_outages_title : R.string.outages_title,
        20, true), true);
    CurrentOutage.Status status =
        account.snapshot().outageStatus(row.key.operatorId);
    CurrentOutage.AddressStatus addressStatus =
        account.snapshot().placeOutageStatus.get(row.id);
    // With no per-place status the state is "ok", so only the operator-wide status and the list
    // decide what shows.
    String state = addressStatus == null ? "ok" : addressStatus.state;
    List<CurrentOutage> works =
        account.snapshot().outages.getOrDefault(row.id, Collections.emptyList());
    // Unlike planned work, outages count as pending whenever checkedAt is null, whatever the
    // state. The messages after it only appear when a check has completed.
    boolean pending = !status.available() || status.checkedAt == null;
    if (pending) {
      body(layout, R.string.outages_waiting);
    } else if (Arrays.asList("not_found", "ambiguous", "unsupported").contains(state)) {
      text(layout, R.string.place_outages_unresolved, 15, false)
          .setTag("outages-unresolved");
    } else if ("pending".equals(state)) {
      text(layout, R.string.place_outages_pending, 15, false)
          .setTag("outages-pending");
    } else if (works.isEmpty()) {
      // The empty text is chosen in the order cv, operator-wide, address list, generic.
      text(layout, cv ? R.string.cv_outages_none : operatorWide ? R.string.operator_outages_none
              : address ? R.string.place_outages_none : R.string.outages_none, 15, false)
          .setTag("outages-none");
    }
    int index = 0;
    for (CurrentOutage work : works) {
      // now() is read for each line, so summary and start use the moment each line is built.
      text(layout, work.summary(this, now()), 17, true).setTag("outage-" + index);
      text(layout, work.start(this, now()) + " · " + work.level(this), 14, false);
      if (!work.reason(this).isEmpty()) {
        text(layout, work.reason(this), 13, false);
      }
      if (!work.comment.isEmpty()) {
        text(layout, work.comment, 13, false).setTextColor(getColor(R.color.muted));
      }
      index++;
    }
    if ("error".equals(status.state)) {
      text(layout, R.string.outages_error, 14, false).setTextColor(getColor(R.color.possible));
    }
    // Stale comes from the per-place state, not the operator status, so it can show next to a
    // current outage list.
    if ("stale".equals(state)) {
      text(layout,
          cv ? R.string.cv_outages_stale : R.string.place_outages_stale, 14, false)
          .setTextColor(getColor(R.color.possible));
    }
    if (status.checkedAt != null) {
      text(layout,
          getString(R.string.outages_checked,
              DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT)
                  .withZone(Schedule.ZONE)
                  .format(status.checkedAt)), 12, false)
          .setTextColor(getColor(R.color.muted));
    }
    // Address-list operators that are neither cv nor operator-wide get the scope text naming
    // the operator; the others choose among the cv, operator and generic scope texts.
    if (address && !cv && !operatorWide) {
      text(layout, getString(R.string.zhytomyr_outages_scope, operator.name), 14, false)
          .setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
    } else {
      body(layout,
          cv ? operator.phoneOutages()
              ? R.string.cv_outages_scope
              : R.string.cv_outages_scope_server
              : operatorWide ? R.string.operator_outages_scope
              : R.string.outages_scope);
    }
    if (!status.sourceUrl.isEmpty()) {
      button(layout, operatorWide || cv ? R.string.place_open_operator : R.string.outages_open,
          "outages-source", false, () -> openSource(status.sourceUrl));
    }
  }

  private void addressOutages(LinearLayout layout, PrototypeStore.Tracking row) {
    ((View) layout.getParent()).setTag("address-outages");
    ViewCompat.setAccessibilityHeading(
        text(layout, R.string.address_outages_title, 20, true), true);
    CurrentOutage.AddressStatus status =
        account.snapshot().addressOutageStatus.get(row.id);
    // With no status the state is "pending". Unresolved states take priority, then any status that
    // is missing or not resolved shows the pending text, and the empty text appears only after
    // resolution.
    String state = status == null ? "pending" : status.state;
    List<CurrentOutage> works =
        account.snapshot().outages.getOrDefault(row.id, Collections.emptyList());
    boolean unresolved = Arrays.asList("not_found", "ambiguous", "unsupported").contains(state);
    if (unresolved) {
      text(layout, R.string.address_outages_unresolved, 15, false)
          .setTag("address-outages-unresolved");
    } else if (status == null || !status.resolved()) {
      text(layout, R.string.address_outages_pending, 15, false)
          .setTag("address-outages-pending");
    } else if (works.isEmpty()) {
      text(layout, R.string.address_outages_none, 15, false)
          .setTag("address-outages-none");
    }
    int index = 0;
    for (CurrentOutage work : works) {
      text(layout, work.summary(this, now()), 17, true)
          .setTag("address-outage-" + index);
      text(layout, work.start(this, now()) + " · " + work.level(this), 14, false);
      if (!work.comment.isEmpty()) {
        text(layout, work.comment, 13, false).setTextColor(getColor(R.color.muted));
      }
      if (work.registeredOn != null) {
        text(layout, getString(R.string.address_outages_registered,
                work.registeredOn.format(CurrentOutage.DAY)), 12, false)
            .setTextColor(getColor(R.color.muted));
      }
      index++;
    }
    if ("stale".equals(state)) {
      text(layout, R.string.address_outages_stale, 14, false)
          .setTextColor(getColor(R.color.possible));
    }
    if (status != null && status.checkedAt != null) {
      text(layout, getString(R.string.outages_checked,
              CurrentOutage.DAY_TIME.format(status.checkedAt)), 12, false)
          .setTextColor(getColor(R.color.muted));
    }
    body(layout, R.string.address_outages_scope);
    // Refresh is disabled while the address is unresolved or the account is busy. The screen is
    // re-rendered whatever the result, and code 0 shows the refreshed text while other codes are
    // shown as they are.
    button(layout, R.string.address_outages_refresh, "address-outages-refresh",
        false, () -> account.refreshOutages(row, code -> {
          if (isDestroyed()) return;
          render();
          message(code == 0 ? R.string.address_outages_refreshed : code);
        })).setEnabled(!unresolved && !account.busy());
    // The source link comes from the account-wide addressOutageSource, not from this row's status.
    String source = account.snapshot().addressOutageSource.sourceUrl;
    if (!source.isEmpty()) {
      button(layout, R.string.address_outages_open, "address-outages-source",
          false, () -> openSource(source));
    }
  }

  private void powerCard(LinearLayout layout, PrototypeStore.Tracking row) {
    if (!accountMode()) return;
    PowerStatus status = account.snapshot().power.get(row.id);
    // Rows with no power status get no card at all.
    if (status == null) return;
    LinearLayout card = card(layout);
    ((View) card.getParent()).setTag("power-now");
    TextView title = text(card, status.title(), 17, true);
    title.setTag("power-title");
    title.setTextColor(getColor(
        status.on ? R.color.on : R.color.off));
    // Starts empty and is filled by the runnable given to bindClock. That runnable recomputes the
    // detail from now() and hides the view whenever the text is empty.
    TextView detail = text(card, "", 14, false);
    detail.setTag("power-detail");
    bindClock(() -> {
      String next = status.detail(now());
      detail.setText(next);
      detail.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
    });
    if (status.linked) {
      text(card, R.string.power_linked, 12, false)
          .setTextColor(getColor(R.color.muted));
    }
  }

    /*
     * Builds the main screen's cards from the account snapshot and opens the editor dialogs for sites,
     * addresses, queues and RR numbers. Each editor dialog stores itself in editorDialog and sets
     * editorDialogOpen when opened, and its dismiss listener clears both. A save callback result of
     * 0 means success: the activity returns to the home root (or re-renders) and shows a saved
     * message, while any other code is shown as a message. startEditor pushes the current screen onto
     * backStack, fills the draft and original fields from the tracking or a prefill key, switches
     * route to "edit" and renders.
     */

    /**
     * Adds a current outage card only in account mode and on today's view. For a site, the first
     * event already started and not yet ended is used. For example, an event from 10:00 to 12:00
     * qualifies at 11:00, and an event with no end qualifies once it starts.
     */
    private void outageNow(LinearLayout content, PrototypeStore.Tracking tracking) {
        if (!accountMode() || dayOffset != 0) return;
        if (tracking.isSite()) {
            SiteSchedule schedule = account.snapshot().sites.get(tracking.id);
            SiteLookup.Event event = schedule == null ? null
                    : schedule.events.stream().filter(item -> !item.start.isAfter(now()) &&
                    (item.end == null || item.end.isAfter(now()))).findFirst().orElse(null);
            if (event == null) return;
            LinearLayout card = card(content);
            ((View) card.getParent()).setTag("site-now");
            text(card, getString(R.string.outage_now, schedule.eventText(this, event, now())), 17,
                    true).setTextColor(getColor(R.color.possible));
            text(card, getString(R.string.site_checked,
                    CurrentOutage.DAY_TIME.format(schedule.observed)), 14, false);
        } else {
            // A tracking with no cached outages falls back to an empty list, so no card is added.
            CurrentOutage cached = account.snapshot().outages.getOrDefault(
                    tracking.id, Collections.emptyList()).stream().filter(item -> item.active(now()))
                    .findFirst().orElse(null);
            if (cached == null) return;
            LinearLayout card = card(content);
            ((View) card.getParent()).setTag("outage-now");
            text(card, getString(R.string.outage_now, cached.summary(this, now())), 17, true)
                    .setTextColor(getColor(R.color.possible));
            text(card, cached.level(this), 14, false);
        }
    }

    /**
     * Summarises planned work on the given day. Every item covering the day adds its time text,
     * the level comes from the first covering item, and period is set if any covering item is a
     * period.
     */
    private void plannedDay(LinearLayout content, PrototypeStore.Tracking tracking, LocalDate day) {
        if (!accountMode()) return;
        List<PlannedWork> work = account.snapshot().planned.getOrDefault(
                tracking.id, Collections.emptyList());
        List<String> times = new ArrayList<>();
        String level = null;
        boolean period = false, estimated = false;
        for (PlannedWork item : work) {
            if (!item.covers(day)) continue;
            times.add(item.period() ? item.when() : item.hours());
            if (level == null) level = item.level(this);
            period |= item.period();
            // Marks the day estimated when any covering item matched by house is not a period.
            estimated |= "house".equals(item.match) && !item.period();
        }
        if (times.isEmpty()) return;
        LinearLayout card = card(content);
        ((View) card.getParent()).setTag("planned-day");
        text(card, getString(R.string.planned_day, String.join(", ", times)), 17, true)
                .setTextColor(getColor(R.color.possible));
        // The house-specific detail text is used only when some item was estimated and no covering
        // item was a period.
        text(card, getString(estimated && !period ? R.string.planned_day_detail_house
                : R.string.planned_day_detail, level), 14, false);
        if (period) text(card, R.string.planned_period, 13, false).setTextColor(getColor(R.color.muted));
    }

    /**
     * Opens the site editor. On success a new site returns to the home root, while an edited one
     * only re-renders the current screen.
     */
    private void siteEditor(PrototypeStore.Tracking existing, ScheduleRepository.Operator operator,
            GeoPrefill prefill) {
        editorDialogOpen = true;
        SiteEditor editor = new SiteEditor(this, account, existing, operator,
                this::namePresets, this::openSource, prefill, result -> {
            if (!isDestroyed() && result == 0) {
                if (existing == null) goRoot("home");
                else render();
                message(R.string.saved);
            }
        });
        editorDialog = editor.dialog;
        // Runs on every dismiss, whether saved or cancelled, so pending searches are cancelled and
        // the dialog state is cleared.
        editor.dialog.setOnDismissListener(dialog -> {
            editor.cancelSearches();
            editorDialogOpen = false;
            editorDialog = null;
        });
        editor.dialog.show();
    }

    /**
     * Builds the site card: label, GPV line, queues, the still-relevant events, a check-now button
     * and source text chosen per operator.
     */
    private void siteSection(LinearLayout parent, PrototypeStore.Tracking site,
            ScheduleRepository.Operator operator) {
        LinearLayout content = card(parent);
        ViewCompat.setAccessibilityHeading(text(content, R.string.site_events_title, 20, true), true);
        text(content, site.siteLabel, 16, false).setTag("site-label");
        SiteSchedule schedule = account.snapshot().sites.get(site.id);
        String currentGpv = SiteSchedule.gpv(site, schedule);
        TextView grid = text(content, currentGpv == null ? getString(R.string.site_gpv_missing)
                : getString(R.string.site_gpv_line, currentGpv), 14, false);
        grid.setTag("site-gpv");
        grid.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
        // Shows the GPV change notice when a current GPV is known and the stored one is either
        // empty or different. An empty stored value is shown as a dash.
        if ((currentGpv != null && !site.siteGpv.isEmpty() && !currentGpv.equals(site.siteGpv))
                || currentGpv != null && site.siteGpv.isEmpty()) {
            text(content, getString(R.string.site_gpv_changed, currentGpv,
                    site.siteGpv.isEmpty() ? "—" : site.siteGpv), 14, false).setTag("site-gpv-changed");
        }
        // Prefers the queues from the fetched schedule and falls back to the queues saved on the
        // site.
        String queues = SiteSchedule.queuesText(this, schedule == null || schedule.queues == null
                ? site.siteQueues : schedule.queues);
        if (!queues.isEmpty()) {
            text(content, getString(R.string.site_queues_all, queues), 14, false).setTag("site-queues");
        }
        // With no observation yet, shows pending text, worded by whether the server lookup is
        // offered for this operator.
        if (schedule == null || schedule.observed == null) {
            body(content, SiteLookup.Server.offered(operator)
                    ? R.string.site_events_pending_server : R.string.site_events_pending);
        } else {
            // Drops events that have already ended and keeps open-ended ones, which then get an
            // "end unknown" suffix.
            List<SiteLookup.Event> active = new ArrayList<>();
            for (SiteLookup.Event event : schedule.events) {
                if (event.end == null || event.end.isAfter(now())) active.add(event);
            }
            if (active.isEmpty()) text(content, R.string.site_events_none, 15, false)
                    .setTag("site-events-none");
            int index = 0;
            for (SiteLookup.Event event : active) {
                String line = schedule.eventText(this, event, now());
                if (event.end == null) line += " · " + getString(R.string.site_end_unknown);
                // Tags are numbered in display order: site-event-0, site-event-1 and so on.
                text(content, line, 16, false).setTag("site-event-" + index++);
            }
            // In the error state the last known events stay on screen with a stale warning.
            if ("error".equals(schedule.state)) {
                text(content, R.string.site_events_stale, 14, false)
                        .setTextColor(getColor(R.color.possible));
            }
            text(content, getString(R.string.site_checked,
                    CurrentOutage.DAY_TIME.format(schedule.observed)), 13, false).setTag("site-checked");
        }
        // Created with a no-op action so the real listener, set next, can refer to the button and
        // disable it while the refresh runs.
        MaterialButton check = button(content, R.string.site_check_now, "site-check", false, () -> {});
        check.setOnClickListener(view -> {
            check.setEnabled(false);
            // Any non-zero result is shown as a message, and the screen is re-rendered in both
            // cases unless the activity is destroyed.
            account.refreshSite(site, result -> {
                if (isDestroyed()) return;
                if (result != 0) message(result);
                render();
            });
        });
        // Nested ternaries: operators with a server lookup get text by site family (DTEK, POE,
        // else SOE). Otherwise phone schedules come first, then the siteKind value is matched. The
        // toe kind picks its address-schedule text or its server text.
        body(content, SiteLookup.Server.offered(operator)
                ? operator.dtekSite() ? R.string.site_about_dtek_odesa_server
                : operator.poeSite() ? R.string.site_about_poe_server : R.string.site_about_soe_server
                : operator.phoneSchedule() ? R.string.site_about_dtek
                : "dtek-discon-v1".equals(operator.siteKind) ? R.string.site_about_dtek_server
                : "poe-disconn-v1".equals(operator.siteKind) ? R.string.site_about_poe
                : "toe-poweron-v1".equals(operator.siteKind) ? operator.addressSchedule() ? R.string.site_about_toe
                : R.string.site_about_toe_server : R.string.site_about);
        // The open-page button appears only when the operator has a site page.
        if (!operator.sitePage.isEmpty()) {
            button(content, R.string.site_open_page, "site-open-page", false,
                    () -> openSource(operator.sitePage));
        }
    }

    private void addressEditor(PrototypeStore.Tracking existing) {
        addressEditor(existing, null);
    }

    /**
     * If the guided education is at its address step, that step is finished and the screen
     * re-rendered before the editor opens. The RR shortcut is passed only when RR is enabled in
     * the snapshot.
     */
    private void addressEditor(PrototypeStore.Tracking existing, GeoPrefill prefill) {
        editorDialogOpen = true;
        if (education.active() && education.cursor().equals("address")) {
            education.finish(false);
            render();
        }
        AddressEditor editor = new AddressEditor(this, account, existing, this::namePresets,
                account.snapshot().rrEnabled ? () -> rrEditor(null) : null, prefill, result -> {
            if (!isDestroyed() && result == 0) {
                goRoot("home");
                message(R.string.saved);
            }
        });
        editorDialog = editor.dialog;
        editor.dialog.setOnDismissListener(dialog -> {
            editor.cancelSearches();
            editorDialogOpen = false;
            editorDialog = null;
        });
        editor.dialog.show();
    }

    /**
     * Offers the queues of the existing entry's operator. Unlike the other editors, its dismiss
     * listener has no searches to cancel.
     */
    private void addressQueue(PrototypeStore.Tracking existing) {
        editorDialogOpen = true;
        AddressQueueDialog editor = new AddressQueueDialog(this, account, existing,
                repository.operator(existing.key.operatorId).queues,
                account.snapshot().rrEnabled ? () -> rrEditor(null) : null, result -> {
            if (!isDestroyed() && result == 0) {
                goRoot("home");
                message(R.string.saved);
            }
        });
        editorDialog = editor.dialog;
        editor.dialog.setOnDismissListener(dialog -> {
            editorDialogOpen = false;
            editorDialog = null;
        });
        editor.dialog.show();
    }

    /**
     * Builds the RR dialog in code. The number field applies only to new entries, and the alias
     * can be set for both new and existing ones.
     */
    private void rrEditor(PrototypeStore.Tracking existing) {
        editorDialogOpen = true;
        if (education.active() && education.cursor().equals("rr")) {
            education.finish(false);
            render();
        }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(8), dp(24), dp(8));
        body(content, R.string.rr_lookup_help);
        TextInputLayout numberLayout = new TextInputLayout(this);
        numberLayout.setHint(getString(R.string.rr_number));
        TextInputEditText number = new TextInputEditText(numberLayout.getContext());
        number.setTag("rr-number");
        number.setSingleLine(true);
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps input at nine characters, matching the nine-digit check on save.
        number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        // Turning off state saving stops Android from restoring the typed number when the view is
        // recreated, and autofill is excluded for the field.
        number.setSaveEnabled(false);
        number.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        numberLayout.addView(number);
        content.addView(numberLayout);
        // The number field is only shown when adding a new entry.
        numberLayout.setVisibility(existing == null ? View.VISIBLE : View.GONE);
        if (existing != null) text(content, existing.sourceLabel(this), 14, false);
        TextInputLayout aliasLayout = new TextInputLayout(this);
        aliasLayout.setHint(getString(R.string.rr_alias));
        aliasLayout.setHelperText(getString(R.string.rr_automatic_name));
        TextInputEditText alias = new TextInputEditText(aliasLayout.getContext());
        alias.setTag("rr-alias");
        alias.setSingleLine(true);
        alias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        // The alias is prefilled only when the current name was chosen by the user, not generated
        // automatically.
        alias.setText(existing != null && !existing.autoName ? existing.name : "");
        aliasLayout.addView(alias);
        content.addView(aliasLayout);
        namePresets(content, alias, "rr-alias-");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(existing == null ? R.string.by_rr : R.string.edit)
                .setView(scroll).create();
        editorDialog = dialog;
        dialog.setOnDismissListener(value -> {
            editorDialogOpen = false;
            editorDialog = null;
        });
        // Same pattern as the site check button: the real listener is set next so it can disable
        // this button.
        MaterialButton save = button(content, R.string.rr_save, "rr-save", true, () -> {});
        save.setOnClickListener(view -> {
            // Taps are ignored while the account is busy with another operation.
            if (account.busy()) return;
            String entered = number.getText() == null ? "" : number.getText().toString();
            // New entries need exactly nine digits, so "12345678" is rejected with an error.
            // Existing entries skip this because their number field is hidden.
            if (existing == null && !entered.matches("[0-9]{9}")) {
                numberLayout.setError(getString(R.string.rr_invalid));
                return;
            }
            save.setEnabled(false);
            // New entries start with notifications on, and existing ones keep their current
            // setting.
            account.saveRr(existing, alias.getText() == null ? "" :
                            alias.getText().toString(), entered, existing == null ||
                            existing.notificationsEnabled,
                    result -> {
                        if (isDestroyed()) return;
                        if (result == 0) {
                            dialog.dismiss();
                            goRoot("home");
                            message(R.string.saved);
                        } else {
                            // On failure the save button is enabled again so the user can retry,
                            // and the error code is shown.
                            save.setEnabled(true);
                            message(result);
                        }
                    });
        });
        button(content, R.string.cancel, "rr-cancel", false, dialog::dismiss);
        dialog.show();
    }

    /**
     * Lists the RR number's address, events and last check time. Pending text is shown until a
     * schedule exists for the tracking.
     */
    private void rrSchedule(LinearLayout content, PrototypeStore.Tracking tracking) {
        text(content, R.string.rr_listed_events, 20, true);
        RrSchedule schedule = account.snapshot().rrSchedules.get(tracking.id);
        if (schedule == null) {
            body(content, R.string.rr_pending);
            return;
        }
        if (!schedule.address.isEmpty()) {
            text(content, getString(R.string.rr_address, schedule.address), 16, false)
                    .setTag("rr-address");
        }
        TextView status = text(content, "", 18, true);
        status.setTag("rr-status");
        // bindClock presumably re-runs this with the current time. The status line is hidden only
        // while the schedule is fresh and has events, and is shown otherwise, for example when it
        // is stale or empty.
        bindClock(() -> {
            status.setVisibility(schedule.fresh(now(), repository.offline()) && !schedule.events.isEmpty()
                    ? View.GONE : View.VISIBLE);
            status.setText(schedule.summary(this, now(), repository.offline()));
        });
        for (RrSchedule.Event event : schedule.events) {
            text(content, event.label(this), 16, false).setTag("rr-event");
        }
        if (schedule.observed != null) {
            text(content, getString(R.string.widget_checked,
                    RrSchedule.TIME.format(schedule.observed)), 13, false);
        }
        body(content, R.string.rr_scope);
    }

    private void startEditor(PrototypeStore.Tracking tracking, Schedule.QueueKey prefill) {
        // Refuses to open when no operator has any queues. This also guarantees that the search
        // loop below finds a non-empty operator and stops.
        if (repository.operators().isEmpty() || repository.operators().stream()
                .allMatch(operator -> operator.queues.isEmpty())) {
            message(R.string.account_catalog_empty);
            return;
        }
        backStack.add(screenState());
        trackingId = tracking == null ? null : tracking.id;
        draftName = tracking == null ? "" : tracking.name;
        draftArea = tracking == null ? "" : tracking.area;
        originalArea = draftArea;
        originalServerVersion = tracking == null ? 0 : tracking.serverVersion;
        originalPosition = tracking == null ? 0 : tracking.position;
        originalNotifications = tracking == null || tracking.notificationsEnabled;
        Schedule.QueueKey key = tracking == null ? prefill : tracking.key;
        if (key != null) {
            // The last matching operator wins. If none matches the key, operatorIndex keeps its
            // previous value.
            for (int candidate = 0; candidate < repository.operators().size(); candidate++) {
                if (repository.operators().get(candidate).id.equals(key.operatorId)) {
                    operatorIndex = candidate;
                }
            }
            draftQueue = key.queueId;
        } else {
            // Start at the first operator that has any queues.
            operatorIndex = 0;
            while (repository.operators().get(operatorIndex).queues.isEmpty()) {
                operatorIndex++;
            }
            // In account mode the queue starts empty so the user must pick one; otherwise the
            // operator's first queue is preselected.
            draftQueue = accountMode() ? "" : repository.operators().get(operatorIndex).queues.get(0);
        }
        // The original fields are captured only after the draft operator and queue are settled.
        originalName = draftName;
        originalQueue = draftQueue;
        originalOperator = operatorIndex;
        route = "edit";
        render();
    }

    private void startEditorFor(String operatorId) {
        startEditor(null, null);
        // startEditor may return early on an empty catalog, so the route is checked before the
        // draft is changed.
        if (!route.equals("edit")) return;
        for (int candidate = 0; candidate < repository.operators().size(); candidate++) {
            if (repository.operators().get(candidate).id.equals(operatorId)) {
                operatorIndex = candidate;
            }
        }
        draftQueue = "";
        // The chosen operator also becomes the original one, so it counts as the starting value
        // rather than an edit.
        originalOperator = operatorIndex;
        render();
    }

    private ChoiceField choice(LinearLayout parent, String tag, int label,
            List<?> values, int selected) {
        ChoiceField field = new ChoiceField(this, tag, label);
        field.values(values, selected);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(16);
        parent.addView(field.layout, params);
        return field;
    }

    /**
     * Adds one chip per name preset. Each chip is tagged with the prefix plus the name, and
     * tapping it copies the name into the target field with the cursor at the end.
     */
    private void namePresets(LinearLayout parent, TextInputEditText target,
            String prefix) {
        ChipGroup group = new ChipGroup(this);
        for (String name : getResources().getStringArray(R.array.object_name_presets)) {
            Chip chip = new Chip(this);
            chip.setText(name);
            chip.setEnsureMinTouchTargetSize(true);
            chip.setTag(prefix + name);
            // The chip is at least 40dp tall, or the line height plus 12dp when that is larger, so
            // large fonts still fit.
            chip.setChipMinHeight(Math.max(dp(40), chip.getLineHeight() + dp(12)));
            chip.setOnClickListener(view -> {
                target.setText(name);
                target.setSelection(target.length());
            });
            group.addView(chip);
        }
        parent.addView(group);
    }

    /*
     * Builds each screen of the activity in code by adding views to the shared content layout, with
     * route, trackingId, operatorIndex, dayOffset and the draft fields choosing what gets built. The
     * editor collects a name, operator, queue and optional area. It saves to the local PrototypeStore,
     * or to AccountController when accountMode() is true, and then returns home with a Snackbar. The
     * detail screen shows one tracking's schedule, its address and edit or delete actions, picking
     * editors by tracking kind. The app-update path runs installUpdate, then the unknown-sources
     * settings screen, then resumeInstall and AppInstall.start, while installChanged keeps the
     * download button labels in step with AppInstall.state().
     */

    /**
     * Builds the add or edit form into content. The queue, area, hint and button visibility all
     * depend on the current operator, so two Runnables are run once here and again whenever the
     * operator or queue choice changes.
     */
    private void editor() {
        heading(trackingId == null ? R.string.add : R.string.edit);
        nameField = new TextInputLayout(this);
        nameField.setHint(getString(R.string.object_name));
        nameField.setPlaceholderText(getString(R.string.name_hint));
        nameField.setCounterEnabled(true);
        nameField.setCounterMaxLength(60);
        nameInput = new TextInputEditText(nameField.getContext());
        nameInput.setId(R.id.name_input);
        nameInput.setTag("name");
        nameInput.setSingleLine(true);
        // Free-form names are capitalized sentence-style.
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        nameInput.setText(draftName);
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameField.addView(nameInput, new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        params.topMargin = dp(16);
        content.addView(nameField, params);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) {}

            @Override public void onTextChanged(CharSequence value, int start, int before,
                                                int count) {
                // Only clears the error; an empty name is reported by saveEditor, not while
                // typing.
                if (value.toString().trim().length() > 0) {
                    nameField.setError(null);
                }
            }

            @Override public void afterTextChanged(Editable value) {}
        });
        namePresets(content, nameInput, "name-preset-");
        operatorInput = choice(content, "operator", R.string.operator,
                repository.operators(), operatorIndex);
        List<String> queues = repository.operators().get(operatorIndex).queues;
        // indexOf gives -1 when draftQueue is not in the list, which leaves no queue selected and
        // keeps Save disabled until one is picked.
        queueInput = choice(content, "queue", R.string.queue, queues,
                queues.indexOf(draftQueue));
        TextView empty = text(content, R.string.unavailable_operator, 14, false);
        empty.setVisibility(queues.isEmpty() ? VISIBLE : GONE);
        // areaOptions puts a "none" entry at index 0, so a missing or empty draftArea (indexOf -1)
        // is clamped to 0. For example, with areas [A, B] the options are [none, A, B] and
        // draftArea "B" selects index 2.
        areaInput = choice(content, "area", R.string.area_label,
                areaOptions(operatorIndex), Math.max(0, areaOptions(operatorIndex)
                        .indexOf(draftArea)));
        TextView areaHint = text(content, R.string.area_hint, 13, false);
        areaHint.setTag("area-hint");
        areaHint.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
        Runnable selectArea = () -> {
            boolean enabled = !repository.operators().get(operatorIndex).areas.isEmpty();
            areaInput.layout.setVisibility(enabled ? VISIBLE : GONE);
            areaHint.setVisibility(enabled ? VISIBLE : GONE);
        };
        selectArea.run();
        TextView address = text(content, R.string.queue_address_only, 15, false);
        address.setTag("queue-address-only");
        address.setTextColor(getColor(R.color.possible));
        MaterialButton addressQueue = button(content, R.string.by_address,
                "queue-by-address", false, () -> {
            ScheduleRepository.Operator operator = repository.operators().get(operatorIndex);
            // Only operators listed by siteOperators() open the site editor; for any other
            // operator the button does nothing, and updateAddressOnly hides it anyway.
            if (siteOperators().contains(operator)) siteEditor(null, operator, null);
        });
        body(content, R.string.queue_disclaimer);
        body(content, R.string.notifications_setup_hint);
        MaterialButton source = button(content, R.string.source_find_queue,
                "verify-queue", false, () -> openSource(
                        repository.operators().get(operatorIndex).sourceUrl));
        source.setVisibility(repository.operators().get(operatorIndex).sourceUrl.isEmpty()
                ? GONE : VISIBLE);
        MaterialButton save = button(content, R.string.save, "save", true, this::saveEditor);
        Runnable updateAddressOnly = () -> {
            boolean addressOnly = repository.operators().get(operatorIndex).addressSchedule();
            address.setVisibility(addressOnly ? VISIBLE : GONE);
            addressQueue.setVisibility(addressOnly
                    && siteOperators().contains(repository.operators().get(operatorIndex))
                    ? VISIBLE : GONE);
            // Save is disabled for address-only operators, when no queue is chosen, or while an
            // account request is running. saveEditor repeats these checks because the keyboard
            // Done action calls it without going through the button.
            save.setEnabled(!addressOnly && queueInput.selected() >= 0 && !account.busy());
        };
        updateAddressOnly.run();
        queueInput.onSelected = position -> {
            queueInput.layout.setError(null);
            updateAddressOnly.run();
        };
        operatorInput.onSelected = selected -> {
            // Stored first, because selectArea and updateAddressOnly read operatorIndex rather
            // than the selected value.
            operatorIndex = selected;
            List<String> selectedQueues = repository.operators().get(selected).queues;
            // In account mode no queue is preselected after an operator change, so the user must
            // choose one; in local mode the first queue is chosen.
            queueInput.values(selectedQueues, accountMode() ? -1 : 0);
            areaInput.values(areaOptions(selected), 0);
            selectArea.run();
            empty.setVisibility(selectedQueues.isEmpty() ? VISIBLE : GONE);
            updateAddressOnly.run();
            source.setVisibility(repository.operators().get(selected).sourceUrl.isEmpty()
                    ? GONE : VISIBLE);
        };
        nameInput.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                saveEditor();
                return true;
            }
            return false;
        });
    }

    /**
     * Returns an empty list when the operator has no areas; otherwise returns the operator's areas
     * with the area_none label in front. That label is never saved, because saveEditor only keeps
     * draftArea when it is one of the operator's real areas.
     */
    private List<String> areaOptions(int operator) {
        List<String> areas = repository.operators().get(operator).areas;
        if (areas.isEmpty()) return Collections.emptyList();
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.area_none));
        options.addAll(areas);
        return options;
    }

    /**
     * Validates in order: name, then queue, then whether the operator is address-only. It stops at
     * the first failure so that only one error is shown.
     */
    private void saveEditor() {
        // The checks below read draftName, draftQueue and draftArea after this call.
        captureDraft();
        if (draftName.trim().isEmpty()) {
            nameField.setError(getString(R.string.name_error));
            nameInput.requestFocus();
            return;
        }
        if (queueInput.selected() < 0) {
            queueInput.layout.setError(getString(R.string.source_choose_queue));
            return;
        }
        if (repository.operators().get(operatorIndex).addressSchedule()) {
            message(R.string.queue_address_only);
            return;
        }
        // Local mode saves synchronously; an IllegalStateException from the store becomes a
        // storage_error message and the user stays on the form.
        if (!accountMode()) {
            try {
                PrototypeStore.Tracking tracking = store.save(trackingId, draftName,
                        new Schedule.QueueKey(repository.operators()
                                .get(operatorIndex).id, draftQueue));
                selectedTrackingId = tracking.id;
                goRoot("home");
                message(R.string.saved);
            } catch (IllegalStateException error) {
                message(R.string.storage_error);
            }
            return;
        }
        // Ignores a second save while an account request is still running.
        if (account.busy()) return;
        PrototypeStore.Tracking old = trackings().stream()
                .filter(item -> item.id.equals(trackingId)).findFirst().orElse(null);
        // Editing a tracking that is no longer in trackings() is handled as a conflict: the form
        // is left and nothing is sent.
        if (trackingId != null && old == null) {
            goRoot("home");
            message(R.string.account_conflict);
            return;
        }
        PrototypeStore.Tracking base = old == null ? null : new PrototypeStore.Tracking(
                old.id, old.name, old.key, originalServerVersion, originalPosition,
                originalNotifications);
        // Any draftArea that is not one of the operator's areas, including the area_none label, is
        // sent as an empty string.
        String area = repository.operators().get(operatorIndex).areas.contains(draftArea)
                ? draftArea : "";
        account.save(base, draftName, new Schedule.QueueKey(
                repository.operators().get(operatorIndex).id, draftQueue), area, code -> {
            // The callback can arrive after the activity is destroyed, so views are not touched in
            // that case. Code 0 means success; account_conflict also leaves the form; any other
            // code keeps the form open so the user can retry.
            if (isDestroyed()) return;
            if (code == 0) {
                goRoot("home");
                message(R.string.saved);
            } else if (code == R.string.account_conflict) {
                goRoot("home");
                message(code);
            } else {
                message(code);
            }
        });
    }

    private void message(int text) {
        // Every Snackbar is anchored on bodyFrame, so it shows whichever screen is in that frame.
        Snackbar.make(bodyFrame, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Adds the update card only when a release is available and the origin allows updates. On home
     * it also needs update.banner to be true for the current time; the profile variant ignores
     * that snooze rule and has no Later button.
     */
    private void updateNotice(LinearLayout parent, boolean home) {
        String origin = account.origin();
        AppUpdate.Release release = update.available();
        if (release == null || !AppUpdate.allowed(origin)
                || (home && !update.banner(System.currentTimeMillis()))) return;
        LinearLayout box = card(parent);
        box.setTag(home ? "app-update" : "app-update-profile");
        text(box, getString(R.string.update_title, release.version), 18, true);
        body(box, R.string.update_body);
        // Above a 1.3 font scale the buttons are stacked vertically so that long labels still fit.
        boolean vertical = getResources().getConfiguration().fontScale > 1.3f;
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.addView(actions);
        MaterialButton download = button(actions, R.string.update_download,
                home ? "update-download" : "update-download-profile", true,
                () -> installUpdate(origin, release));
        // Sets the label and enabled state right away, so a download already in progress is shown
        // when the screen is rebuilt.
        installLabel(download);
        if (home) {
            MaterialButton later = button(actions, R.string.update_later, "update-later", false,
                    () -> {
                        // Snoozes from the current time and then rebuilds the screen, so banner()
                        // can hide the card; screenState and restoreScroll keep the scroll
                        // position across the rebuild.
                        update.snooze(System.currentTimeMillis());
                        Bundle state = screenState();
                        render();
                        restoreScroll(state);
                    });
            if (!vertical) {
                // With zero width and weight 1 each, the two buttons share the row equally, and
                // the 8dp right margin on the first one separates them.
                LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                first.topMargin = dp(12);
                first.rightMargin = dp(8);
                LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                second.topMargin = dp(12);
                download.setLayoutParams(first);
                later.setLayoutParams(second);
            }
        }
    }

    /**
     * Without force, a check only runs when update.due() says so. With force, every outcome except
     * AVAILABLE is reported: LATEST shows update_latest and anything else shows update_failed.
     */
    private void checkUpdate(boolean force) {
        String origin = account.origin();
        long now = System.currentTimeMillis();
        if (!AppUpdate.allowed(origin) || (!force && !update.due(now))) return;
        // The result is posted to the main looper before any view work, because views may only be
        // changed on the main thread. The screen is only rebuilt if the user is still on home or
        // profile.
        if (!update.check(origin, now, result -> handler.post(() -> {
            if (isDestroyed()) return;
            if (force && result != AppUpdate.AVAILABLE) message(result == AppUpdate.LATEST
                    ? R.string.update_latest : R.string.update_failed);
            boolean visible = Arrays.asList("home", "profile").contains(route);
            if (visible) {
                Bundle state = screenState();
                render();
                restoreScroll(state);
            }
        })) || !force || !route.equals("profile")) return;
        // Reached only when a forced check started while on the profile screen; the screen is
        // rebuilt at once with its scroll position kept.
        Bundle state = screenState();
        render();
        restoreScroll(state);
    }

    /**
     * If installing from this app is not permitted, opens this package's unknown-sources settings
     * and leaves the flag for resumeInstall. If that settings screen does not exist, clears the
     * flag and falls back to the browser download.
     */
    private void installUpdate(String origin, AppUpdate.Release release) {
        if (!AppInstall.allowed(this)) {
            installAfterPermission = true;
            message(R.string.update_allow);
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException missing) {
                installAfterPermission = false;
                openDownload(AppUpdate.url(origin, release));
            }
            return;
        }
        AppInstall.start(this, origin, release);
    }

    private void openUpdateIntent(Intent intent) {
        // The extra is removed before anything else so that the same intent is not handled again.
        if (intent == null || !intent.hasExtra("app_update")) return;
        boolean install = "install".equals(intent.getStringExtra("app_update"));
        intent.removeExtra("app_update");
        // An activity reopened from recents gets its old intent again, so that relaunch is
        // ignored.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        UpdateNotice.cancel(this);
        // Turns off education and the announcement so they do not cover the update the user came
        // for.
        educationSuppressed = true;
        announcement = null;
        update.reveal();
        // In account mode a signed-out user is sent to profile; everyone else goes home.
        goRoot(accountMode() && !account.signedIn() ? "profile" : "home");
        String origin = account.origin();
        AppUpdate.Release release = update.available();
        // Starts installing only when the intent asked for it and no install is already running.
        if (install && release != null && AppUpdate.allowed(origin) && !AppInstall.busy()) {
            installUpdate(origin, release);
        }
    }

    private void resumeInstall() {
        // The flag is cleared before the checks so that a denied permission does not prompt again
        // on every later call.
        if (!installAfterPermission) return;
        installAfterPermission = false;
        String origin = account.origin();
        AppUpdate.Release release = update.available();
        if (release == null || !AppUpdate.allowed(origin)) return;
        if (!AppInstall.allowed(this)) {
            message(R.string.update_not_allowed);
            return;
        }
        AppInstall.start(this, origin, release);
    }

    private void installChanged() {
        // Runs only while resumed, because the install confirmation must be started from a visible
        // activity.
        if (!resumed || isDestroyed()) return;
        // takeConfirmation hands over a pending confirmation intent; if no activity can handle it,
        // STATUS_FAILURE is reported to AppInstall.
        Intent confirmation = AppInstall.takeConfirmation();
        if (confirmation != null) {
            try {
                startActivity(confirmation);
            } catch (ActivityNotFoundException missing) {
                AppInstall.status(PackageInstaller.STATUS_FAILURE, null);
            }
        }
        int state = AppInstall.state();
        // FAILED is the state shown as update_install_failed. It is acknowledged so the Snackbar
        // appears once, and a browser download action is added when a release is still available.
        if (state == AppInstall.FAILED) {
            AppInstall.acknowledge();
            String origin = account.origin();
            AppUpdate.Release release = update.available();
            Snackbar failed = Snackbar.make(bodyFrame, R.string.update_install_failed,
                    Snackbar.LENGTH_LONG);
            if (release != null && AppUpdate.allowed(origin)) {
                failed.setAction(R.string.update_browser,
                        action -> openDownload(AppUpdate.url(origin, release)));
            }
            failed.show();
        }
        // Either the home or the profile download button may be on screen, so both tags are looked
        // up and any button found is relabelled.
        for (String tag : new String[]{"update-download", "update-download-profile"}) {
            View view = bodyFrame.findViewWithTag(tag);
            if (view instanceof MaterialButton) installLabel((MaterialButton) view);
        }
    }

    /**
     * Disabled while AppInstall is busy. DOWNLOADING shows download progress, or the plain
     * downloading text when percent is negative; for example, percent 42 fills
     * update_downloading_percent with 42. INSTALLING shows installing, and any other state shows
     * the normal download label.
     */
    private void installLabel(MaterialButton button) {
        int state = AppInstall.state();
        int percent = AppInstall.percent();
        button.setEnabled(!AppInstall.busy());
        button.setText(state == AppInstall.DOWNLOADING
                ? percent < 0 ? getString(R.string.update_downloading)
                : getString(R.string.update_downloading_percent, percent)
                : state == AppInstall.INSTALLING
                ? getString(R.string.update_installing)
                : getString(R.string.update_download));
    }

    private void openDownload(String apk) {
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept browsable links; if
            // none exists, source_browser_missing is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missing) {
            message(R.string.source_browser_missing);
        }
    }

    private void dateSwitch() {
        dateSwitch(true);
    }

    private void dateSwitch(boolean showDate) {
        MaterialButtonToggleGroup switcher = new MaterialButtonToggleGroup(this);
        // Single and required selection means exactly one of today or tomorrow is always checked.
        switcher.setSingleSelection(true);
        switcher.setSelectionRequired(true);
        switcher.setContentDescription(getString(R.string.schedule_date));
        switcher.setTag("date-switch");
        // The switch is 220dp wide only when the date line is hidden and the font scale is 1.15 or
        // less; otherwise it is full width.
        boolean narrow = !showDate
                && getResources().getConfiguration().fontScale <= 1.15f;
        LinearLayout.LayoutParams switcherParams = new LinearLayout.LayoutParams(
                narrow ? dp(220) : MATCH_PARENT, WRAP_CONTENT);
        switcherParams.topMargin = dp(8);
        content.addView(switcher, switcherParams);
        int[] ids = {R.id.day_today, R.id.day_tomorrow};
        for (int index = 0; index <= 1; index++) {
            MaterialButton option = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            option.setText(index == 0 ? R.string.today : R.string.tomorrow);
            option.setId(ids[index]);
            option.setTag("day-" + index);
            option.setMinHeight(dp(48));
            option.setTextSize(14);
            switcher.addView(option, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        switcher.check(ids[dayOffset]);
        // The listener also fires for the button being unchecked, so only a newly checked,
        // different day updates dayOffset and re-renders.
        switcher.addOnButtonCheckedListener((group, id, checked) -> {
            int selected = id == R.id.day_today ? 0 : 1;
            if (checked && selected != dayOffset) {
                dayOffset = selected;
                render();
            }
        });
        if (showDate) {
            // Shows the Kyiv date for today plus dayOffset, so tomorrow shows the next day.
            text(content, getString(R.string.date_kyiv,
                    date(today().plusDays(dayOffset))), 13, false)
                    .setTextColor(getColor(R.color.muted));
        }
    }

    /**
     * Shows the tracking whose id is trackingId. If it is gone, the route falls back to home
     * without clearing trackingId.
     */
    private void detail() {
        PrototypeStore.Tracking tracking = trackings().stream()
                .filter(item -> item.id.equals(trackingId)).findFirst().orElse(null);
        if (tracking == null) {
            route = "home";
            home();
            return;
        }
        toolbar.setTitle(tracking.name);
        text(content, label(tracking.key), 14, false);
        powerCard(content, tracking);
        ScheduleRepository.Operator operator = repository.operator(tracking.key.operatorId);
        // The timer, day switch and schedule card are shown for rr trackings, for operators
        // without a document, and for structured operators. Otherwise only the official source is
        // shown.
        if (tracking.isRr() || !operator.hasDocument() || operator.structured) {
            timer(content, tracking);
            dateSwitch();
            schedule(card(content), tracking.key, tracking);
            if (tracking.isRr()) rrSchedule(card(content), tracking);
            else if (operator.structured) officialSource(content, operator);
        } else {
            officialSource(content, operator);
        }
        if (tracking.isAddress()) {
            text(content, tracking.addressLabel, 16, false).setTag("address-label");
            body(content, R.string.address_source_names);
            body(content, "ok".equals(tracking.addressStatus)
                    ? R.string.address_follows : R.string.address_needs_review);
            button(content, R.string.address_wrong_queue, "address-wrong-queue",
                    false, () -> addressQueue(tracking));
            if (accountMode() && operator.addressOutagesSupported)
                addressOutages(card(content), tracking);
        } else if (!tracking.isRr() && accountMode() && operator.addressSupported
                && account.snapshot().addressEnabled) {
            body(content, R.string.address_manual_help);
        }
        placeSection(content, tracking, operator);
        if (tracking.isSite())  siteSection(content, tracking, operator);
        // Chooses the editor by tracking kind, checking rr first, then site, then address, with
        // the queue editor as the default.
        button(content, R.string.edit, "edit", false, () -> {
            if (tracking.isRr()) rrEditor(tracking);
            else if (tracking.isSite()) siteEditor(tracking, operator, null);
            else if (tracking.isAddress()) addressEditor(tracking);
            else startEditor(tracking, null);
        });
        button(content, R.string.delete, "delete", false, () -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete)
                .setMessage(getString(R.string.delete_body, tracking.name))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // In account mode deletion is asynchronous and stays on the screen with a
                    // message if it fails; in local mode the store removes the tracking at once
                    // and returns home.
                    if (accountMode()) {
                        account.remove(tracking, code -> {
                            if (isDestroyed()) return;
                            if (code == 0) goRoot("home");
                            else message(code);
                        });
                    } else {
                        store.remove(tracking.id);
                        goRoot("home");
                    }
                }).show())
                .setTextColor(themeColor(androidx.appcompat.R.attr.colorError));
    }

    /*
     * Builds every screen of the app by adding views into the shared content layout, with the current
     * screen chosen by route and the browse and schedule screens driven by operatorIndex and
     * dayOffset. The browse screen picks an operator from the repository, then lays out its official
     * source links, a date switch and one card per queue; each card calls schedule, which selects the
     * snapshot for today plus dayOffset and renders status, timeline, intervals and publication links.
     * Views that depend on the current time register refresh actions in clockBindings, so they can be
     * re-run later without rebuilding the screen. The profile screen switches between signed-in
     * account tools and the sign-in button, then adds common settings and, outside account mode, demo
     * controls.
     */

    private void browse() {
        heading(R.string.browse);
        // With no operators there is nothing to select, so the screen stops after a single
        // message.
        if (repository.operators().isEmpty()) {
            body(content, R.string.account_catalog_empty);
            return;
        }
        ChoiceField operator = choice(content, "browse-operator", R.string.operator, repository.operators(), operatorIndex);
        operator.onSelected = index -> {
            // Choosing the already selected operator does nothing, which avoids a needless full
            // re-render.
            if (operatorIndex == index) return;
            operatorIndex = index;
            render();
        };
        ScheduleRepository.Operator selected = repository.operators().get(operatorIndex);
        // Three layouts: an unstructured operator with a document gets only its source links, a
        // structured one gets the date switch followed by the links, and an unstructured one
        // without a document gets only the date switch.
        if (!selected.structured && selected.hasDocument()) officialSource(content, selected);
        else {
            dateSwitch();
            if (selected.structured) officialSource(content, selected);
        }
        // An empty queue list adds a note but does not stop the screen, so the address branch
        // below still runs.
        if (selected.queues.isEmpty()) body(content, R.string.unavailable_operator);
        // Address-based operators get no per-queue cards; the by-address editor is offered only
        // when the operator is among siteOperators().
        if (selected.addressSchedule()) {
            text(content, R.string.browse_address_only, 15, false).setTag("browse-address-only");
            if (siteOperators().contains(selected)) button(content, R.string.by_address, "browse-by-address", false, () -> siteEditor(null, selected, null));
        } else for (String queue : selected.queues) {
            Schedule.QueueKey key = new Schedule.QueueKey(selected.id, queue);
            LinearLayout card = card(content);
            text(card, getString(R.string.queue_label, queue), 22, true);
            // Schedules are drawn under the same condition that showed the date switch, so a
            // document-only operator shows cards with just the add button.
            if (selected.structured || !selected.hasDocument()) schedule(card, key);
            button(card, R.string.add, "add-queue-" + queue, false, () -> startEditor(null, key));
        }
    }

    private void officialSource(LinearLayout parent, ScheduleRepository.Operator operator) {
        text(parent, R.string.source_title, 22, true);
        if (!operator.structured) body(parent, R.string.source_document_help);
        button(parent, R.string.source_open_graph, "official-graph", true, () -> openSource(operator.scheduleUrl));
        button(parent, R.string.source_find_queue, "official-lookup", false, () -> openSource(operator.sourceUrl));
        // Empty operator help or scope text falls back to the default strings, and the two parts
        // are joined by a blank line.
        button(parent, R.string.source_about, "source-about", false, () -> new MaterialAlertDialogBuilder(this).setTitle(R.string.source_about)
                .setMessage((operator.sourceHelp.isEmpty() ? getString(R.string.source_ocr_help) : operator.sourceHelp)
                        + "\n\n" + (operator.scopeNote.isEmpty() ? getString(R.string.source_scope) : operator.scopeNote))
                .setPositiveButton(android.R.string.ok, null).show());
    }

    private void openSource(String url) {
        // An empty result means the link was rejected, which is reported with the same message as
        // having no browser.
        var safe = SourceLinks.https(url);
        if (safe.isEmpty()) {
            message(R.string.source_browser_missing);
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safe))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            message(R.string.source_browser_missing);
        }
    }

    private TimelineView timeline(LinearLayout parent, Schedule.Snapshot snapshot) {
        var view = new TimelineView(this, snapshot, this::now, true);
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WRAP_CONTENT));
        // Only invalidate is registered, so the view redraws against the current time on each tick
        // without being rebuilt.
        clockBindings.add(view::invalidate);
        return view;
    }

    private void schedule(LinearLayout parent, Schedule.QueueKey key) {
        schedule(parent, key, null);
    }

    private void schedule(LinearLayout parent, Schedule.QueueKey key, PrototypeStore.Tracking tracked) {
        // The queue-wide snapshot for the chosen day; it stays in use for causes, sharing and
        // publication details even when a tracked row is shown.
        Schedule.Snapshot calendar = Schedule.find(key, repository.snapshots(key), today().plusDays(dayOffset));
        // A tracked row is shown from its own snapshots; the queue-wide day is kept for comparison.
        Schedule.Snapshot snapshot = tracked == null ? calendar
                : Schedule.find(key, repository.snapshots(tracked, now()), today().plusDays(dayOffset));
        // Per-object outages exist only when the repository also implements AccountSnapshot and a
        // tracked row was given; otherwise ObjectOutages.NONE makes causes return nothing.
        var outages = tracked != null && repository instanceof AccountSnapshot objectSnapshot
                ? objectSnapshot.objectOutages(tracked, now())
                : ObjectOutages.NONE;
        // A missing snapshot also shows the latest earlier publication, while not-published and
        // unsupported days stop with a message only.
        if (snapshot == null) {
            body(parent, dayOffset == 1 ? R.string.tomorrow_missing : R.string.reason_missing);
            lastPublication(parent, key);
            return;
        }
        if (snapshot.availability == Schedule.Availability.NOT_PUBLISHED) {
            body(parent, dayOffset == 1 ? R.string.tomorrow_missing : R.string.not_published);
            return;
        }
        if (snapshot.availability == Schedule.Availability.UNSUPPORTED) {
            body(parent, R.string.unsupported);
            return;
        }
        var reason = text(parent, "", 14, false);
        bindClock(() -> {
            // Offline takes precedence over emergency, and both override the snapshot's own
            // problem for the current time.
            Schedule.Reason value = repository.offline() ? Schedule.Reason.OFFLINE
                    : repository.emergency() ? Schedule.Reason.EMERGENCY : snapshot.problem(now());
            // The label is hidden when there is no problem, and on the detail route for today,
            // where the status is shown elsewhere.
            reason.setVisibility(value == Schedule.Reason.NONE || (route.equals("detail") && dayOffset == 0)
                    ? View.GONE
                    : View.VISIBLE);
            // Text is only replaced for a real reason, so a hidden label keeps its last message.
            if (value != Schedule.Reason.NONE) reason.setText(reasonText(value));
        });
        observed(parent, snapshot);
        if (snapshot.noOutages()) text(parent, getString(R.string.no_outages,
                date(snapshot.date)), 17, true);
        if (!snapshot.slots.isEmpty()) {
            timeline(parent, snapshot);
            legend(parent, snapshot);
            // The object note compares the tracked snapshot with the queue-wide one and is only
            // added when there are slots to compare.
            if (tracked != null) objectNote(parent, tracked, snapshot, calendar);
        }
        int i = 0;
        for (var slot : snapshot.slots) {
            // For listed-event snapshots only OFF and POSSIBLE slots are listed; other snapshots
            // list every slot.
            if (snapshot.listedEvents && slot.state != Schedule.State.OFF && slot.state != Schedule.State.POSSIBLE) continue;
            var causes = causes(slot, snapshot.date, calendar, outages);
            var label = text(parent, causes.isEmpty() ? interval(slot, snapshot.date) :
                    getString(R.string.object_interval_causes, interval(slot, snapshot.date),
                            String.join(", ", causes)), 14, false);
            // The counter advances only for labels with causes, so tags run object-interval-0, -1,
            // … over those intervals alone.
            if (!causes.isEmpty()) label.setTag("object-interval-" + i++);
        }
        possibleReasons(parent, tracked, snapshot);
        // The total is suppressed for snapshots whose revision is object-events.
        if (SchedulePresentation.shareable(snapshot) && !"object-events".equals(snapshot.revision))
            text(parent, SchedulePresentation.total(snapshot), 14, true);
        // Sharing always uses the queue-wide snapshot, never the tracked one.
        if (SchedulePresentation.shareable(calendar)) shareButton(parent, calendar);
        publicationDetails(parent, calendar == null ? snapshot : calendar);
    }

    private List<String> causes(Schedule.Slot slot, LocalDate date, Schedule.Snapshot queue, ObjectOutages outages) {
        var result = new ArrayList<String>();
        // ON and UNKNOWN slots never get causes, and without object outages the list is empty.
        if (outages.isEmpty() || slot.state == Schedule.State.ON || slot.state == Schedule.State.UNKNOWN) return result;
        // Intervals are treated as half-open: slot 600–720 overlaps a queue slot 660–780, but not
        // 720–780, because 720 < 720 is false. Only complete queue snapshots count, and anyMatch
        // adds the queue cause at most once.
        if (queue != null && queue.complete() && queue.slots.stream().anyMatch(s -> s.state != Schedule.State.ON
                && s.from < slot.to && s.to > slot.from)) {
            result.add(getString(R.string.object_cause_queue, queue.key.queueId));
        }
        for (var kind : outages.kinds(date, slot)) {
            result.add(ObjectOutages.label(this, kind));
        }
        return result;
    }

    private void publicationDetails(LinearLayout parent, Schedule.Snapshot snapshot) {
        int assumption = 0;
        for (var item : snapshot.startAssumptions) {
            // The zone turns the publication timestamp into Schedule.ZONE local time before
            // formatting.
            var date = DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT).withZone(Schedule.ZONE).format(item.publishedAt);
            text(parent, getString(R.string.assumed_start, time(item.from), time(item.to), date), 14, false)
                    .setTag("assumption-" + snapshot.key.queueId + "-" + assumption);
            button(parent, R.string.open_correction, "assumption-source-" + snapshot.key.queueId + "-" + assumption,
                    false, () -> openSource(item.sourceUrl));
            assumption++;
        }
        // The generic publication link appears only when there are no start assumptions, each of
        // which already carries its own correction link.
        if (snapshot.startAssumptions.isEmpty() && !snapshot.sourceUrl.isEmpty()) button(parent,
                R.string.open_publication, "publication-" + snapshot.key.queueId, false,
                () -> openSource(snapshot.sourceUrl));
    }

    private void lastPublication(LinearLayout parent, Schedule.QueueKey key) {
        // The archive is shown only for today on structured operators and never for queue ids
        // starting with rr:.
        if (key.queueId.startsWith("rr:") || dayOffset != 0 || !repository.operator(key.operatorId).structured) return;
        Schedule.Snapshot latest = null;
        for (var item : repository.snapshots(key)) {
            // Picks the newest snapshot dated strictly before today: with snapshots for the 3rd
            // and 5th and today the 6th, the 5th wins, and one dated today is ignored.
            if (item.date.isBefore(today()) && (latest == null || item.date.isAfter(latest.date))) latest = item;
        }
        resolvePushTracking();
        if (latest == null) {
            body(parent, R.string.source_waiting);
            return;
        }
        text(parent, getString(R.string.source_archive, date(latest.date)), 17, true).setTag("archive-date");
        body(parent, R.string.source_archive_help);
        if (!latest.slots.isEmpty()) timeline(parent, latest);
        for (var slot : latest.slots) text(parent, interval(slot, latest.date), 14, false);
    }

    private String interval(Schedule.Slot slot, LocalDate base) {
        return SchedulePresentation.interval(slot, base);
    }

    private void shareButton(LinearLayout parent, Schedule.Snapshot snapshot) {
        button(parent, R.string.share_schedule, "share-" + snapshot.key.queueId, false, () ->
                new MaterialAlertDialogBuilder(this).setTitle(R.string.share_schedule)
                        .setMessage(shareLinks().isEmpty() ? R.string.share_privacy : R.string.share_privacy_links)
                        .setPositiveButton(R.string.share_image, (d, w) -> share(snapshot, true))
                        .setNeutralButton(R.string.share_text, (d, w) -> share(snapshot, false))
                        .setNegativeButton(R.string.cancel, null).show());
    }

    private void share(Schedule.Snapshot snapshot, boolean image) {
        try {
            startActivity(Intent.createChooser(ScheduleShare.intent(this, snapshot, repository.operator(snapshot.key.operatorId).name,
                    now(), repository.offline(), repository.emergency(), !accountMode() || account.snapshot().demo,
                    shareLinks(), image), getString(R.string.share_schedule)));
        } catch (IOException | ActivityNotFoundException ignored) {
            message(R.string.share_failed);
        }
    }

    private List<ShareLinks.Link> shareLinks() {
        // Outside account mode no links are shared.
        return accountMode() ? account.snapshot().shareLinks : Collections.emptyList();
    }

    private void bindClock(Runnable binding) {
        clockBindings.add(binding);
        // Running the binding at once fills the view for its first display; later runs come from
        // the stored list.
        binding.run();
    }

    private void observed(LinearLayout parent, Schedule.Snapshot snapshot) {
        // Without an observation time no label is added at all.
        if (snapshot.observedAt == null) return;
        var label = text(parent, "", 13, false);
        label.setTag("schedule-observed");
        bindClock(() -> label.setText(getString(accountMode() ? R.string.schedule_observed : R.string.observed,
                DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.forLanguageTag("uk")).withZone(Schedule.ZONE).format(snapshot.observedAt),
                getString(repository.offline() || repository.emergency()
                        || snapshot.problem(now()) != Schedule.Reason.NONE
                        ? accountMode() ? R.string.schedule_stale : R.string.stale
                        : accountMode() ? R.string.schedule_fresh : R.string.fresh))));
    }

    private String date(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.forLanguageTag("uk")));
    }

    private String time(int minute) {
        // Converts minutes since midnight, for example 605 to "10:05"; 1440 would give "24:00".
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    private int reasonText(Schedule.Reason reason) {
        return switch (reason) {
            case OFFLINE -> CountdownView.offlineReason(repository.failure());
            case EMERGENCY -> R.string.reason_emergency;
            case STALE -> R.string.reason_stale;
            case SOURCE_ERROR -> R.string.source_error;
            case INCOMPLETE -> R.string.incomplete;
            case FUTURE_TIMESTAMP -> R.string.reason_future;
            // NONE and any other unlisted reason fall back to the missing-data text.
            default -> R.string.reason_missing;
        };
    }

    private void timer(LinearLayout parent, PrototypeStore.Tracking tracking) {
        // Snapshots are read once when the screen is built, while failure and countdown are
        // recomputed on every clock run.
        var snapshots = repository.snapshots(tracking, now());
        var timer = new CountdownView(this);
        parent.addView(timer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WRAP_CONTENT));
        bindClock(() -> {
            timer.failure(repository.failure());
            timer.update(tracking.key, snapshots, repository.countdown(tracking, now()), now(), tracking.isRr());
        });
    }

    private void profile() {
        heading(R.string.profile);
        if (account.signedIn()) {
            text(content, account.email(), 18, true);
            body(content, R.string.account_intro);
            button(content, R.string.push_settings, "push-settings", false, () -> navigate("push"));
            button(content, R.string.widget_add, "widget-profile", false, this::openWidgetSetup);
            if (account.error() != 0) body(content, account.error());
            var failure = account.snapshot().failure();
            if (failure == ScheduleRepository.Failure.SERVER || failure == ScheduleRepository.Failure.REJECTED) {
                body(content, failure == ScheduleRepository.Failure.SERVER
                        ? R.string.profile_server_error : R.string.profile_feed_rejected);
            }
            // Label and enabled state reflect busy at render time; a result of 0 means success,
            // any other value is a message resource shown only if the activity still exists.
            button(content, account.busy() ? R.string.account_syncing : R.string.account_sync,
                    "account-sync", true, () -> account.sync(result -> {
                        if (!isDestroyed()) message(result == 0 ? R.string.account_synced : result);
                    })).setEnabled(!account.busy());
            // The button is created with a no-op action and its listener replaced so the handler
            // can disable and relabel the button itself while the report is sent.
            MaterialButton report = button(content, R.string.report_send, "send-report", false, () -> {});
            report.setOnClickListener(view -> {
                report.setEnabled(false);
                report.setText(R.string.report_sending);
                account.sendReport((reference, error) -> {
                    // The callback may arrive after the activity is gone, so it touches no views
                    // then.
                    if (isDestroyed()) return;
                    report.setEnabled(true);
                    report.setText(R.string.report_send);
                    if (error != 0) message(error);
                    else Snackbar.make(bodyFrame, getString(R.string.report_sent, reference), Snackbar.LENGTH_LONG).show();
                });
            });
            button(content, R.string.account_logout, "account-logout", false, () -> confirmLogout(false));
            button(content, R.string.account_logout_all, "account-logout-all", false,
                    () -> confirmLogout(true)).setEnabled(!account.busy());
            button(content, R.string.delete_account, "account-delete", false, () -> {
                deletionTicket = null;
                deletionOwner = account.userId();
                // Deletion requires an idle account; the recorded owner ties the deletion screen
                // to the user who started it.
                navigate("delete-account");
            }).setEnabled(!account.busy());
        } else {
            body(content, R.string.account_intro);
            var configured = account.configured() && !"YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com".isEmpty();
            if (!configured) body(content, R.string.account_not_configured);
            if (account.error() != 0) body(content, account.error());
            var login = button(content, R.string.google_login, "google-login", false, this::signIn);
            login.setAllCaps(false);
            login.setTextSize(14);
            login.setTypeface(getResources().getFont(R.font.google_sans));
			login.setFontVariationSettings("'wght' 500");
			login.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            login.setTextColor(Color.rgb(31, 31, 31));
            login.setStrokeColor(ColorStateList.valueOf(Color.rgb(116, 119, 117)));
            login.setStrokeWidth(dp(1));
            login.setIconResource(R.drawable.google_g);
            login.setIconTint(null);
            login.setIconSize(dp(20));
            login.setIconPadding(dp(10));
            login.setPadding(dp(12), dp(10), dp(12), dp(10));
            // Sign-in is enabled only when configured, not busy and not already choosing an
            // account.
            login.setEnabled(configured && !account.busy() && !choosingAccount);
        }
        // Appearance is only applied when the chosen index differs from the current mode.
        choice(content, "appearance", R.string.appearance, Arrays.asList(getResources().getStringArray(R.array.appearances)), Appearance.mode(this)).onSelected = index -> { if (index != Appearance.mode(this)) Appearance.select(this, index); };
        button(content, R.string.help, "help", false, () -> navigate("help"));
        button(content, R.string.whats_new, "news", false, () -> navigate("news"));
        if (account.configured()) button(content, R.string.privacy_link, "privacy", false,
                () -> openSource("https://client.example/privacy"));
        var version = text(content, getString(R.string.learn_version, BuildConfig.VERSION_NAME), 14, false);
        version.setTag("app-version");
        version.setTextColor(getColor(R.color.muted));
        // Update controls appear only for allowed origins: a pending update shows its notice,
        // otherwise a check button that is disabled while a check runs.
        if (AppUpdate.allowed(account.origin())) {
        if (update.available() != null) updateNotice(content, false);
        else button(content, AppUpdate.running() ? R.string.update_checking : R.string.update_check,
                "update-check", false, () -> checkUpdate(true)).setEnabled(!AppUpdate.running());
        }
        // Account mode ends the screen here; demo controls below are only for the prototype store.
        if (accountMode()) return;
        body(content, R.string.profile_body);
        var card = card(content);
        // The demo mode is stored by ordinal, so the order of R.array.demo_modes must match
        // DemoRepository.Mode.values().
        choice(card, "mode", R.string.demo_mode, Arrays.asList(getResources().getStringArray(R.array.demo_modes)), store.mode().ordinal()).onSelected = index -> store.mode(DemoRepository.Mode.values()[index]);
        // After resetting the examples the app returns to the home root so no screen shows removed
        // data.
        button(card, R.string.reset_examples, "refresh-demo", true, () -> { store.resetExamples(); goRoot("home"); });
    }

    /*
     * Hosts the signed-in account, account-deletion and push-notification screens, and opens the right
     * tracking when the app is launched from a notification or a home-screen widget. Each screen
     * method fills the shared `content` layout from current state: `route`, `trackingId`, `dayOffset`,
     * the deletion ticket and the pending deep-link fields. Actions change that state and call
     * `render()` or `goRoot()` to rebuild the screen. Account calls answer through callbacks, which
     * first check `isDestroyed()`. Push test and status requests run on the single `pushUi` thread and
     * post their results back through the main-thread `handler`.
     */

    private void signIn() {
        // Ignores repeated taps while a challenge or another account operation is already running.
        if (choosingAccount || account.busy()) return;
        choosingAccount = true;
        // The callback gets either the challenge JSON with `error` equal to 0, or a non-zero
        // string resource that is shown as the error.
        account.challenge((challenge, error) -> {
            if (isDestroyed()) return;
            if (error != 0) {
                choosingAccount = false;
                render();
                message(error);
                return;
            }
            // The server's nonce goes to the Google request; the returned signal is kept in
            // `googleRequest`.
            googleRequest = GoogleAccountLogin.begin(this, challenge.optString("nonce"),
                    new GoogleAccountLogin.Result() {
                        public void token(String idToken) {
                            // Cleared before the destroyed check, so the flag can never stay set
                            // after the activity is gone.
                            choosingAccount = false;
                            if (isDestroyed()) return;
                            // The ID token is traded for a session under the same `challenge_id`;
                            // a result of 0 means success and resets navigation to home.
                            account.exchange(challenge.optString("challenge_id"), idToken, result -> {
                                if (!isDestroyed()) {
                                    if (result == 0) goRoot("home"); else message(result);
                                }
                            });
                        }
                        public void error(boolean cancelled) {
                            choosingAccount = false;
                            if (!isDestroyed()) {
                                render();
                                if (!cancelled) message(R.string.account_google_error);
                            }
                        }
                    });
        });
    }

    private void deletion() {
        // Deletion takes two stages: first a fresh Google verification that yields a ticket, then
        // a confirmed delete that spends that ticket.
        heading(R.string.delete_account);
        if (!account.signedIn()) { body(content, R.string.account_required); return; }
        if (deletionOwner == null) deletionOwner = account.userId();
        // If another user signed in since the ticket was issued, the ticket is dropped and the
        // screen goes back to the verification stage for the new user.
        if (!Objects.equals(deletionOwner, account.userId())) {
            deletionTicket = null;
            deletionOwner = account.userId();
        }
        text(content, account.email(), 18, true);
        body(content, R.string.delete_intro);
        if (deletionTicket == null) {
            body(content, R.string.delete_verify_hint);
            button(content, R.string.delete_verify, "delete-verify", true, this::verifyDeletion)
                    .setEnabled(!account.busy() && !choosingAccount);
        } else {
            MaterialButton delete = button(content, R.string.delete_account, "delete-confirm",
                    true, () -> new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.delete_confirm_title)
                            .setMessage(R.string.delete_confirm_body)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete_account, (dialog, which) -> account.deleteAccount(deletionTicket, deletionOwner, result -> {
                                if (isDestroyed()) return;
                                if (result == 0) {
                                    deletionTicket = null;
                                    deletionOwner = null;
                                    GoogleAccountLogin.clear(this);
                                    goRoot("profile");
                                    message(R.string.delete_done);
                                } else {
                                    // An expired ticket is discarded so the verify button comes
                                    // back. A network error keeps the ticket and shows
                                    // `delete_retry` instead of the raw network message.
                                    if (result == R.string.delete_expired) deletionTicket = null;
                                    render();
                                    message(result == R.string.account_network_error
                                            ? R.string.delete_retry : result);
                                }
                            })).show());
            delete.setEnabled(!account.busy());
            // Tinted with the theme's error colours to set the destructive button apart from the
            // others.
            delete.setBackgroundTintList(ColorStateList.valueOf(
                    themeColor(com.google.android.material.R.attr.colorErrorContainer)));
            delete.setTextColor(themeColor(
                    com.google.android.material.R.attr.colorOnErrorContainer));
        }
        button(content, R.string.cancel, "delete-cancel", false, () -> {
            // Cancelling drops the ticket, so a later visit must verify again.
            deletionTicket = null;
            deletionOwner = null;
            goRoot("profile");
        }).setEnabled(!account.busy());
        body(content, R.string.delete_storage);
        button(content, R.string.privacy_link, "delete-privacy", false,
                () -> openSource("https://app.example/privacy"));
        button(content, R.string.delete_web, "delete-web", false,
                () -> openSource("https://app.example/account/delete"));
    }

    private void verifyDeletion() {
        // Verification requires a signed-in user and no other account operation in flight.
        if (choosingAccount || account.busy() || !account.signedIn()) return;
        choosingAccount = true;
        // Captured before any asynchronous step; later callbacks compare it with the current user
        // and ignore results that arrive after an account switch.
        String owner = account.userId();
        account.deletionChallenge((challenge, error) -> {
            if (isDestroyed()) return;
            if (error != 0) {
                choosingAccount = false;
                render();
                message(error);
                return;
            }
            googleRequest = GoogleAccountLogin.begin(this, challenge.optString("nonce"),
                    new GoogleAccountLogin.Result() {
                        public void token(String idToken) {
                            choosingAccount = false;
                            // The token is dropped if the user left the delete screen or changed
                            // accounts while the Google sheet was open.
                            if (isDestroyed() || !route.equals("delete-account")
                                    || !Objects.equals(owner, account.userId())) return;
                            account.deletionProof(challenge.optString("challenge_id"), idToken,
                                    owner, (result, code) -> {
                                        // The screen or the signed-in user may have changed meanwhile
                                        if (isDestroyed() || !route.equals("delete-account")
                                                || !Objects.equals(owner, account.userId())) return;
                                        if (code == 0) {
                                            // Only a successful proof (`code == 0`) stores a
                                            // ticket, bound to the captured owner.
                                            deletionTicket = result.optString("ticket");
                                            deletionOwner = owner;
                                        }
                                        render();
                                        if (code != 0) message(code);
                                    });
                        }
                        public void error(boolean cancelled) {
                            choosingAccount = false;
                            if (!isDestroyed()) {
                                render();
                                if (!cancelled) message(R.string.account_google_error);
                            }
                        }
                    });
        });
    }

    private void confirmLogout(boolean allDevices) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(allDevices ? R.string.account_logout_all : R.string.account_logout)
                .setMessage(R.string.account_logout_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.account_logout, (dialog, which) -> account.logout(allDevices, result -> {
                    if (!isDestroyed()) {
                        GoogleAccountLogin.clear(this);
                        if (result != 0) message(result);
                    }
                })).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so `getIntent()` returns this newest launch rather than the
        // one that created the activity.
        setIntent(intent);
        openPushIntent(intent);
        openWidgetIntent(intent);
        openUpdateIntent(intent);
    }

    private void openWidgetSetup() {
        // Opening widget setup completes the widget onboarding step, but only if that step is the
        // current one.
        if (education.active() && education.cursor().equals("widget"))
            education.finish(false);
        startActivity(new Intent(this, WidgetSetupActivity.class));
    }

    private void openWidgetIntent(Intent intent) {
        if (intent != null && intent.hasExtra("widget_id")) {
            // A widget launch hides onboarding and any pending announcement, so they do not cover
            // the tracking being opened.
            educationSuppressed = true;
            announcement = null;
            pendingWidgetId = intent.getIntExtra("widget_id", -1);
            pendingWidgetTracking = intent.getStringExtra("widget_tracking");
            // The extras are removed once read, so the same intent is not handled a second time.
            intent.removeExtra("widget_id");
            intent.removeExtra("widget_tracking");
            resolveWidgetTracking();
            render();
        }
    }

    /**
     * Jumps to a widget's tracking only after checking that the widget belongs to this app and
     * that its stored choice for the current user includes that tracking. Otherwise the pending id
     * is dropped.
     */
    private void resolveWidgetTracking() {
        if (pendingWidgetTracking == null) return;
        WidgetStore.Choice choice = new WidgetStore(this).get(pendingWidgetId, account.userId());
        if (choice == null || !choice.ids.contains(pendingWidgetTracking)
                || !EnergyWidgetProvider.owns(this, pendingWidgetId)) {
            pendingWidgetTracking = null;
        } else if (account.projectionReady()) {
            if (account.snapshot().trackings.stream()
                    .anyMatch(tracking -> tracking.id.equals(pendingWidgetTracking))) {
                LocalDate today = LocalDate.now(Schedule.ZONE);
                LocalDate shown = new WidgetStore(this).day(pendingWidgetId, today);
                trackingId = pendingWidgetTracking;
                backStack.clear();
                route = "detail";
                // Opens the day the widget displays: 0 when it shows today, 1 otherwise, for
                // example when the widget already shows tomorrow.
                dayOffset = shown.equals(today) ? 0 : 1;
            }
            // Once the projection is ready, the pending id is cleared whether or not the tracking
            // still exists.
            pendingWidgetTracking = null;
        }
    }

    private void openPushIntent(Intent intent) {
        // The notification must carry `push_owner`, and it must equal the current session id;
        // notifications meant for an earlier session are ignored.
        if (intent == null || !Objects.equals(account.sessionId(),
                intent.getStringExtra("push_owner"))
                || !intent.hasExtra("push_owner")) return;
        educationSuppressed = true;
        announcement = null;
        pendingPushTracking = intent.getStringExtra("push_tracking");
        pendingPushOwner = account.sessionId();
        intent.removeExtra("push_owner");
        goRoot("home");
        resolvePushTracking();
        render();
    }

    /**
     * Drops the pending tracking if the session changed since the notification arrived. Otherwise
     * it opens the detail screen once the tracking appears in the account snapshot, and until then
     * the id stays pending.
     */
    private void resolvePushTracking() {
        if (!Objects.equals(pendingPushOwner, account.sessionId())) {
            pendingPushTracking = null;
            pendingPushOwner = null;
        }
        if (pendingPushTracking != null
                && account.snapshot().trackings.stream()
                .anyMatch(tracking -> tracking.id.equals(pendingPushTracking))) {
            trackingId = pendingPushTracking;
            pendingPushTracking = null;
            backStack.clear();
            route = "detail";
        }
    }

    private void enablePush() {
        if (!account.signedIn()) return;
        // Locks on `account`, as the push status writes also do, so enabling and binding to the
        // session happen together.
        synchronized (account) {
            PushSettings scoped = new PushSettings(this);
            scoped.enable(account.sessionId(), true);
            scoped.bind(account.sessionId(), account.userId());
        }
        PushWork.schedule(this);
        // Besides the schedule set above, one job is queued at once so the new setting takes
        // effect without waiting.
        PushWork.enqueue(this, "", false);
        render();
    }

    private void notifications() {
        heading(R.string.push_settings);
        if (!account.signedIn()) { body(content, R.string.account_required); return; }
        PushSettings scoped = new PushSettings(this);
        // The session at render time; background results are saved only if this session is still
        // current when they return.
        String owner = account.sessionId();
        body(content, R.string.push_intro);
        boolean enabled = scoped.enabled(owner);
        body(content, PushNotifications.allowed(this)
                ? R.string.push_permission_allowed : R.string.push_permission_denied);
        button(content, enabled ? R.string.push_disable : R.string.push_enable, "push-toggle",
                true, () -> {
                    if (enabled) {
                        synchronized (account) { PushWork.disable(this, owner); }
                        render();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Set and rendered before the system dialog appears; the launcher callback
                        // resets it.
                        requestingPermission = true;
                        render();
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else enablePush();
                }).setEnabled(!requestingPermission);
        button(content, R.string.push_system_settings, "push-system", false, () ->
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        if (enabled) {
            MaterialSwitch quiet = new MaterialSwitch(this);
            quiet.setText(R.string.push_quiet);
            quiet.setChecked(scoped.quietEnabled());
            quiet.setTag("push-quiet");
            content.addView(quiet);
            quiet.setOnCheckedChangeListener((view, checked) -> {
                scoped.quiet(checked, scoped.quietStart(), scoped.quietEnd());
                PushWork.enqueue(this, "", false);
            });
            timeButton(scoped, true);
            timeButton(scoped, false);
            // If the stored lead is not among these values, `indexOf` returns -1 and `Math.max`
            // selects the first entry, "5".
            List<?> leads = Arrays.asList("5", "10", "15", "30", "60");
            choice(content, "push-lead", R.string.push_lead, leads,
                    Math.max(0, leads.indexOf(String.valueOf(scoped.lead())))).onSelected = index -> {
                scoped.lead(Integer.parseInt((String) leads.get(index)));
                PushWork.enqueue(this, "", false);
            };
            for (PrototypeStore.Tracking tracking : account.snapshot().trackings) {
                MaterialSwitch tracked = new MaterialSwitch(this);
                tracked.setText(getString(R.string.push_tracking_label, tracking.name,
                        tracking.sourceLabel(this)));
                tracked.setChecked(tracking.notificationsEnabled);
                tracked.setTag("push-" + tracking.id);
                tracked.setEnabled(!account.busy());
                content.addView(tracked);
                // Each switch sends its change for that tracking through the account, and any
                // non-zero result is shown as a message.
                tracked.setOnCheckedChangeListener((view, checked) ->
                        account.notifications(tracking, checked, code -> {
                            if (code != 0) message(code);
                        }));
            }
            button(content, R.string.push_test, "push-test", true, () -> pushUi.execute(() -> {
                try {
                    // Fetches the current Firebase messaging token, waiting at most 25 seconds,
                    // and registers it for the captured session before asking the server for a
                    // test push.
                    String fresh = Tasks.await(FirebaseMessaging.getInstance().getToken(),
                            25, TimeUnit.SECONDS);
                    PushWorker.register(account, owner, scoped, fresh);
                    // Sends the POST with an empty JSON body and a new random UUID string, then
                    // waits up to 60 seconds for the response.
                    JSONObject result = account.backgroundRequest(owner, "POST",
                                    "/v1/push/test", new JSONObject(), UUID.randomUUID().toString())
                            .get(60, TimeUnit.SECONDS);
                    synchronized (account) {
                        if (owner.equals(account.sessionId())) scoped.status(result.toString());
                    }
                    handler.post(() -> {
                        if (!isDestroyed()) {
                            message(R.string.push_test_queued);
                            render();
                        }
                    });
                } catch (Exception failure) {
                    handler.post(() -> message(R.string.push_retry));
                }
            }));
        }
        text(content, pushStatus(scoped.status()), 14, false);
        // Fetches the server's push status on the background thread and re-renders so `pushStatus`
        // shows the new value.
        button(content, R.string.push_refresh_status, "push-status", false, () -> pushUi.execute(() -> {
            try {
                JSONObject result = account.backgroundRequest(owner, "GET", "/v1/push/status", null, null)
                        .get(60, TimeUnit.SECONDS);
                synchronized (account) {
                    if (owner.equals(account.sessionId())) scoped.status(result.toString());
                }
                handler.post(() -> { if (!isDestroyed()) render(); });
            } catch (Exception failure) {
                handler.post(() -> message(R.string.push_retry));
            }
        }));
        body(content, R.string.push_help);
    }

    /**
     * Turns stored status JSON into display text. The transport line comes first; then the test
     * stage, checked from most advanced to least: published, received, sent, otherwise queued. For
     * example,
     * `{"transport":"ready","last_test":{"sent_at":"x","received_at":null,"published_at":null}}`
     * gives the ready text plus the sent text.
     */
    private String pushStatus(String raw) {
        try {
            JSONObject value = new JSONObject(raw);
            JSONObject test = value.optJSONObject("last_test");
            String status = getString(value.optString("transport").equals("ready")
                    ? R.string.push_server_ready : R.string.push_server_waiting);
            if (test == null) return status;
            status += "\n" + getString(!test.isNull("published_at")
                    ? R.string.push_test_published : !test.isNull("received_at")
                    ? R.string.push_test_received : !test.isNull("sent_at")
                    ? R.string.push_test_sent : R.string.push_test_queued)
                    + (test.optString("received_via").equals("poll")
                    ? getString(R.string.push_via_poll) : "");
            return status;
        } catch (Exception failure) {
            // When the value is not JSON, an empty string shows the no-test text and anything else
            // is shown as stored.
            return raw.isEmpty() ? getString(R.string.push_no_test) : raw;
        }
    }

    // Times are stored as minutes since midnight
    private void timeButton(PushSettings scoped, boolean start) {
        // For example, 1350 opens the picker at 22:30, since 1350 / 60 = 22 and 1350 % 60 = 30.
        int minute = start ? scoped.quietStart() : scoped.quietEnd();
        button(content, start ? R.string.push_quiet_start : R.string.push_quiet_end,
                start ? "quiet-start" : "quiet-end", false, () -> new TimePickerDialog(this,
                (picker, hour, chosen) -> {
                    // Picking 07:15 stores 435; only the edited bound changes, and the other bound
                    // and the on/off switch are kept.
                    int value = hour * 60 + chosen;
                    scoped.quiet(scoped.quietEnabled(),
                            start ? value : scoped.quietStart(), start ? scoped.quietEnd() : value);
                    PushWork.enqueue(this, "", false);
                    render();
                }, minute / 60, minute % 60, true).show()).setText(getString(R.string.push_time_label,
                getString(start ? R.string.push_quiet_start : R.string.push_quiet_end),
                minute / 60, minute % 60));
    }
}
