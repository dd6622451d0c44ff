/*
 * Stand-in for the phone and its user, on top of Robolectric (the app's host here): launches
 * MainActivity the way the launcher does, follows the app into its own activities, taps and types
 * into views by their tags, goes back, lets the main looper and background work settle after each
 * step, and reads the screen as text or as a PNG. The start (Start) and the tests drive the app
 * through it; the app's own classes do all the work.
 */
package stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Set<View>> covered = new ArrayDeque<>();
    /** Intents the app started that no activity of the app answers (browser, share sheet, ...). */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * The app's singletons, which live as long as its process: class and static field. The last is
     * the Snackbar queue of the material library the app ships, whose Snackbar (a message an earlier
     * test's process left on screen) would otherwise hold back the first message of the next test.
     */
    private static final String[][] SINGLETONS = {
            {"ua.belvozo.client.AccountController", "instance"}, {"ua.belvozo.client.MapTiles", "instance"},
            {"com.google.android.material.snackbar.SnackbarManager", "snackbarManager"}};

    /**
     * The Snackbars the material library shows or is about to show. The library holds a Snackbar
     * that waits for the previous one to leave only weakly, and this JVM collects garbage far more
     * often than a phone does, so a waiting message was sometimes collected and never shown. The
     * phone keeps them until the library moves on.
     */
    private static final List<Object> snackbars = new ArrayList<>();

    /**
     * A phone whose app process has not started yet. Robolectric keeps static fields from one
     * test to the next, so singletons an earlier test's process left (bound to that test's
     * application) are dropped here.
     */
    public Phone() {
        Object account = singleton(SINGLETONS[0]);
        if (account != null && field(account, "context") != org.robolectric.RuntimeEnvironment.getApplication())
            endProcess();
        keepSnackbars();
    }

    /**
     * Has the material library's Snackbar handler (which shows and hides each Snackbar) note the
     * library's current and next Snackbar before each of its messages, so both stay reachable.
     */
    private static void keepSnackbars() {
        try {
            android.os.Handler library = (android.os.Handler) singleton(
                    new String[] {"com.google.android.material.snackbar.BaseTransientBottomBar", "handler"});
            java.lang.reflect.Field callback = android.os.Handler.class.getDeclaredField("mCallback");
            callback.setAccessible(true);
            android.os.Handler.Callback shows = (android.os.Handler.Callback) callback.get(library);
            if (shows instanceof KeptSnackbars) return;
            callback.set(library, new KeptSnackbars(shows));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class KeptSnackbars implements android.os.Handler.Callback {
        private final android.os.Handler.Callback shows;

        KeptSnackbars(android.os.Handler.Callback shows) {
            this.shows = shows;
        }

        @Override public boolean handleMessage(android.os.Message message) {
            snackbars.clear();
            Object manager = singleton(SINGLETONS[2]);
            if (manager != null) {
                for (String name : new String[] {"currentSnackbar", "nextSnackbar"}) {
                    Object record = field(manager, name);
                    Object kept = record == null ? null : ((java.lang.ref.Reference<?>) field(record, "callback")).get();
                    if (kept != null) snackbars.add(kept);
                }
            }
            return shows.handleMessage(message);
        }
    }

    /**
     * Ends the app's process as Android does when it reclaims it (activities and the app's
     * singletons go; files, preferences and the key store stay), then launches activity with
     * intent as the launcher would.
     */
    public <T extends Activity> T restart(Class<T> activity, Intent intent) {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        covered.clear();
        endProcess();
        return launch(activity, intent);
    }

    /** Closes each singleton that has a close() (its queued work finishes first) and drops it. */
    private static void endProcess() {
        snackbars.clear();
        try {
            for (String[] singleton : SINGLETONS) {
                Object value = singleton(singleton);
                if (value == null) continue;
                for (java.lang.reflect.Method close : value.getClass().getDeclaredMethods()) {
                    if (!close.getName().equals("close") || close.getParameterCount() != 0) continue;
                    close.setAccessible(true);
                    close.invoke(value);
                }
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object singleton(String[] singleton) {
        try {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches activity with intent as the launcher would, and settles. */
    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        widgets();
        covered.push(new HashSet<>(roots()));
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        stack.push(controller);
        settle();
        return controller.get();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /*
     * The launcher's part in home-screen widgets; the system's part is Robolectric's
     * AppWidgetManager. The launcher can pin widgets (Robolectric's requestPinAppWidget binds the
     * new widget and sends the app's callback at once, as when the user confirms the request),
     * lists the widget providers the app's manifest declares, places widgets from that list, and
     * shows and taps the placed widgets' views. Widgets have no size options, so apps see the
     * default size; the launcher draws them at 300 x 300 dp.
     */

    /** Readies the launcher (once per app) and returns the system's AppWidgetManager. */
    public static android.appwidget.AppWidgetManager widgets() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(app);
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        if (!manager.getInstalledProviders().isEmpty()) return manager;
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_RECEIVERS | android.content.pm.PackageManager.GET_META_DATA);
            for (android.content.pm.ActivityInfo receiver : info.receivers) {
                if (receiver.metaData == null || !receiver.metaData.containsKey(
                        android.appwidget.AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) continue;
                android.appwidget.AppWidgetProviderInfo provider = new android.appwidget.AppWidgetProviderInfo();
                provider.provider = new ComponentName(app, receiver.name);
                provider.providerInfo = receiver;
                shadowOf(manager).addInstalledProvider(provider);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return manager;
    }

    /**
     * The user places a widget of the provider whose class is named name from the launcher's
     * widget list: the system binds a new id to it and sends the provider its first update.
     */
    public int placeWidget(String name) {
        android.appwidget.AppWidgetManager manager = widgets();
        for (android.appwidget.AppWidgetProviderInfo provider : manager.getInstalledProviders()) {
            if (!provider.provider.getClassName().endsWith("." + name)) continue;
            int id;
            try {
                java.lang.reflect.Field next = org.robolectric.shadows.ShadowAppWidgetManager.class
                        .getDeclaredField("nextWidgetId");
                next.setAccessible(true);
                id = next.getInt(null);
                next.setInt(null, id + 1);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(manager).bindAppWidgetId(id, provider.provider);
            org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider.provider)
                            .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            settle();
            return id;
        }
        throw new AssertionError("No widget provider " + name);
    }

    /** Ids of the widgets on the home screen, oldest first. */
    public static int[] widgetIds() {
        android.appwidget.AppWidgetManager manager = widgets();
        return manager.getInstalledProviders().stream()
                .flatMapToInt(provider -> java.util.Arrays.stream(manager.getAppWidgetIds(provider.provider)))
                .sorted().toArray();
    }

    /** The widget's views as the launcher shows them, laid out at 300 x 300 dp. */
    public static View widget(int id) {
        View view = shadowOf(widgets()).getViewFor(id);
        if (view == null) throw new AssertionError("Widget " + id + " was never drawn");
        int size = Math.round(300 * view.getResources().getDisplayMetrics().density);
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        return view;
    }

    /** The newest widget on the home screen. */
    public static View widget() {
        int[] ids = widgetIds();
        if (ids.length == 0) throw new AssertionError("No widget on the home screen");
        return widget(ids[ids.length - 1]);
    }

    /**
     * Taps a shown view of the newest widget by its id's name, as "widget_row", or the N-th such
     * view (from 1), as "widget_row:2".
     */
    public void widgetTap(String name) {
        int colon = name.indexOf(':');
        int nth = colon < 0 ? 1 : Integer.parseInt(name.substring(colon + 1));
        List<View> found = new ArrayList<>();
        widgetViews(widget(), colon < 0 ? name : name.substring(0, colon), found);
        if (found.size() < nth) throw new AssertionError("No widget view " + name + " shown:\n" + widgetTexts());
        found.get(nth - 1).performClick();
        settle();
    }

    private static void widgetViews(View view, String name, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (name.equals(idName(view))) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) widgetViews(group.getChildAt(i), name, found);
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Every shown text of every widget, one per line, with the id names of tappable views in
     * brackets; each widget starts with its id and provider.
     */
    public static String widgetTexts() {
        StringBuilder out = new StringBuilder();
        android.appwidget.AppWidgetManager manager = widgets();
        for (int id : widgetIds()) {
            out.append("--- widget ").append(id).append(" (")
                    .append(manager.getAppWidgetInfo(id).provider.getShortClassName()).append(")\n");
            widgetCollect(widget(id), out);
        }
        return out.toString();
    }

    private static void widgetCollect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        if (view.isClickable() && idName(view) != null) out.append('[').append(idName(view)).append("] ");
        if (text) out.append(((TextView) view).getText()).append('\n');
        else if (view.isClickable() && idName(view) != null) out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) widgetCollect(group.getChildAt(i), out);
        }
    }

    /** Draws the home screen's widgets, one below the other, into one PNG. */
    public static void widgetScreenshot(File file) throws IOException {
        int[] ids = widgetIds();
        float density = org.robolectric.RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        int gap = Math.round(16 * density), size = Math.round(300 * density);
        Bitmap bitmap = Bitmap.createBitmap(size + 2 * gap, Math.max(1, ids.length) * (size + gap) + gap,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(96, 110, 130));
        for (int i = 0; i < ids.length; i++) {
            canvas.save();
            canvas.translate(gap, gap + i * (size + gap));
            widget(ids[i]).draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Runs the main looper until no task is left and background work has stayed quiet a while. The
     * phone's clock moves less than a second in all, as for a user who looks right after the step.
     */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000;
        long looked = SystemClock.uptimeMillis() + 1000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            boolean busy = !main.isIdle() || working();
            main.idle();
            if (!busy) busy = waitShortDelay(main, looked);
            follow();
            if (busy) quiet = 0;
            else quiet++;
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Lets the phone's clock run on to a task the main looper holds that is due before looked (a
     * search that waits for typing to pause), as a user does by waiting; Robolectric's clock stands
     * still otherwise. Later tasks (minute ticks, a message's timeout) are left alone. True when one
     * ran.
     */
    private static boolean waitShortDelay(ShadowLooper main, long looked) {
        java.time.Duration next = main.getNextScheduledTaskTime();
        long wait = next.toMillis() - SystemClock.uptimeMillis();
        if (next.isZero() || wait <= 0 || next.toMillis() >= looked) return false;
        main.idleFor(java.time.Duration.ofMillis(wait));
        return true;
    }

    /**
     * Whether background work is running: a thread of the app's executors (default names
     * pool-N-thread-M) or of the stand-ins is in a task, whatever it waits for, rather than waiting
     * for its next task.
     */
    private static boolean working() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            if (thread.getKey() == Thread.currentThread() || !name.startsWith("pool-") && !name.equals("stand-in")) continue;
            boolean waitsForTask = false;
            for (StackTraceElement frame : thread.getValue())
                waitsForTask |= frame.getMethodName().equals("getTask") && frame.getClassName().endsWith("ThreadPoolExecutor");
            if (!waitsForTask && thread.getValue().length > 0) return true;
        }
        return false;
    }

    /** Opens the app's own activities it started; records the others. */
    private void follow() {
        if (stack.isEmpty()) return;
        Activity activity = top();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            Class<? extends Activity> own = null;
            if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                try {
                    own = Class.forName(component.getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException ignored) {
                    own = null;
                }
            }
            if (own == null || own == activity.getClass() && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                if (own == null) outside.add(next);
                else stack.peek().newIntent(next);
                continue;
            }
            covered.push(new HashSet<>(roots()));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(own, next).setup();
            stack.push(controller);
            activity = controller.get();
        }
        while (!stack.isEmpty() && top().isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            covered.pop();
            stack.peek().resume();
        }
    }

    /** The windows on screen, bottom first: the top activity's window and its dialogs. */
    public List<View> roots() {
        List<View> all = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE
                    && (covered.isEmpty() || !covered.peek().contains(view))) all.add(view);
        }
        return all;
    }

    /** The topmost shown view whose tag is tag. */
    public View find(String tag) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = shown(roots.get(i), tag);
            if (found != null) return found;
        }
        throw new AssertionError("No view tagged " + tag + " on screen:\n" + texts());
    }

    private static View shown(View view, String tag) {
        if (!view.isShown()) return null;
        if (tag.equals(view.getTag()) || tag.equals(dialogButton(view))) return view;
        // A tag ending in * names a view whose tag starts with the rest.
        if (tag.endsWith("*") && view.getTag() instanceof String
                && ((String) view.getTag()).startsWith(tag.substring(0, tag.length() - 1))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = shown(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void tap(String tag) {
        View view = find(tag);
        if (!view.performClick()) view.callOnClick();
        settle();
    }

    /** Taps the view tagged tag at a point given as fractions (0..1) of its width and height. */
    public void tapAt(String tag, float x, float y) {
        View view = find(tag);
        float px = x * view.getWidth(), py = y * view.getHeight();
        long down = SystemClock.uptimeMillis();
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, px, py, 0);
        MotionEvent lift = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, px, py, 0);
        view.dispatchTouchEvent(press);
        view.dispatchTouchEvent(lift);
        press.recycle();
        lift.recycle();
        settle();
    }

    public void type(String tag, String text) {
        View view = find(tag);
        EditText field = view instanceof EditText ? (EditText) view : first(view, EditText.class);
        if (field == null) throw new AssertionError("No text field tagged " + tag);
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.length());
        settle();
    }

    /** Picks the option whose text is text in the dropdown field tagged tag. */
    public void choose(String tag, String text) {
        AutoCompleteTextView field = (AutoCompleteTextView) find(tag);
        ListAdapter options = field.getAdapter();
        field.showDropDown();
        settle();
        List<View> roots = roots();
        ListView list = first(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < options.getCount(); i++) {
            View option = options.getView(i, null, list);
            TextView shown = first(option, TextView.class);
            if (!String.valueOf(options.getItem(i)).equals(text)
                    && (shown == null || !shown.getText().toString().equals(text))) continue;
            list.performItemClick(option, i, options.getItemId(i));
            settle();
            return;
        }
        throw new AssertionError("No option " + text + " in " + tag);
    }

    /** Taps the item showing text in the topmost list on screen (a dialog's list of choices). */
    public void pick(String text) {
        List<View> roots = roots();
        ListView list = first(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (!String.valueOf(list.getItemAtPosition(i)).equals(text)) continue;
            list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            settle();
            return;
        }
        throw new AssertionError("No item " + text + " on screen:\n" + texts());
    }

    public void back() {
        ((ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /**
     * The user allows what (on the system's dialog or settings screen the app opened, or
     * beforehand) and comes back to the app: "notifications" (POST_NOTIFICATIONS), "location"
     * (fine and coarse location; a request the app made for either is answered as granted) or
     * "install" (installing unknown apps from the app).
     */
    public void grant(String what) {
        ActivityController<? extends Activity> controller = stack.peek();
        Activity activity = controller.get();
        controller.pause();
        if (what.equals("install")) {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        } else if (what.equals("notifications")) {
            shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            answer(activity, android.content.pm.PackageManager.PERMISSION_GRANTED);
        } else if (what.equals("location")) {
            shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            answer(activity, android.content.pm.PackageManager.PERMISSION_GRANTED);
        } else throw new IllegalArgumentException("Unknown grant " + what);
        controller.resume();
        settle();
    }

    /** The user refuses what on the system's dialog the app opened: "location". */
    public void deny(String what) {
        if (!what.equals("location")) throw new IllegalArgumentException("Unknown deny " + what);
        ActivityController<? extends Activity> controller = stack.peek();
        controller.pause();
        boolean asked = answer(controller.get(), android.content.pm.PackageManager.PERMISSION_DENIED);
        controller.resume();
        if (!asked) throw new AssertionError("No permission request of the app to refuse:\n" + texts());
        settle();
    }

    /**
     * Answers the permission request the activity started and the user has not answered yet,
     * every permission with result, as the system's permission screen does: as the activity's
     * result for the request intent, which also ends the request in the activity. False if none.
     */
    private static boolean answer(Activity activity, int result) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent request = started.intent;
            if (!android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) continue;
            String[] names = request.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            java.util.Arrays.fill(results, result);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return true;
        }
        return false;
    }

    /**
     * The phone is at latitude, longitude: location is on, the GPS and network providers are on
     * and each has just fixed the point (GPS to 8 m, network to 25 m), and the phone is on a
     * Ukrainian carrier's network (MCC 255, "ua"). Providers give a fix as current for 10 s of the
     * phone's clock, so this goes right before the step that makes the app locate.
     */
    public void locate(double latitude, double longitude) {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.location.LocationManager manager = app.getSystemService(android.location.LocationManager.class);
        org.robolectric.shadows.ShadowLocationManager location = shadowOf(manager);
        location.setLocationEnabled(true);
        for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER}) {
            location.setProviderEnabled(provider, true);
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(provider.equals(android.location.LocationManager.GPS_PROVIDER) ? 8f : 25f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.simulateLocation(fix);
        }
        android.telephony.TelephonyManager telephony = app.getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("25501");
        shadowOf(telephony).setNetworkCountryIso("ua");
    }

    /**
     * The user taps, in the notification shade, the newest notification the app has posted whose
     * title is title (any title if null): an auto-cancel notification goes away and its content
     * intent is sent (launching the app if none of its activities is open).
     */
    public void tapNotification(String title) {
        android.app.NotificationManager manager = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class);
        android.service.notification.StatusBarNotification newest = null;
        for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
            CharSequence shown = posted.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
            if ((title == null || title.equals(String.valueOf(shown)))
                    && (newest == null || posted.getPostTime() >= newest.getPostTime())) newest = posted;
        }
        if (newest == null) throw new AssertionError("No notification " + (title == null ? "" : title) + " posted");
        android.app.Notification notification = newest.getNotification();
        if ((notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0)
            manager.cancel(newest.getTag(), newest.getId());
        if (stack.isEmpty()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            try {
                launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        try {
            notification.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** The user confirms or cancels the install the system's confirmation screen asks about. */
    public void installer(boolean confirm) {
        Installer.answer(confirm);
        settle();
    }

    /**
     * An untagged dialog button's name: its framework id's ("button1" positive, "button2"
     * negative, "button3" neutral), which steps name like a tag. Null for any other view.
     */
    private static String dialogButton(View view) {
        if (view.getTag() != null) return null;
        int id = view.getId();
        return id == android.R.id.button1 ? "button1" : id == android.R.id.button2 ? "button2"
                : id == android.R.id.button3 ? "button3" : null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown text on screen, one per line, with the tags of tagged views in brackets. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view.getTag() instanceof String) out.append('[').append(view.getTag()).append("] ");
        else if (dialogButton(view) != null) out.append('[').append(dialogButton(view)).append("] ");
        if (view instanceof EditText) out.append("<").append(((EditText) view).getText()).append(">\n");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view.getTag() instanceof String) out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the windows on screen into one PNG. */
    public void screenshot(File file) throws IOException {
        List<View> roots = roots();
        int width = 1, height = 1;
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            width = Math.max(width, at[0] + root.getWidth());
            height = Math.max(height, at[1] + root.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
