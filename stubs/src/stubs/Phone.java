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

    /** Launches activity with intent as the launcher would, and settles. */
    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        covered.push(new HashSet<>(roots()));
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        stack.push(controller);
        settle();
        return controller.get();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Runs the main looper until no task is left and background work has stayed quiet a while. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            boolean busy = !main.isIdle();
            main.idle();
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
        if (tag.equals(view.getTag())) return view;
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

    public void back() {
        ((ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
        settle();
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
