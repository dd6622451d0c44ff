/*
 * Chooses and orders the tracked objects that a home-screen widget shows. Without
 * EXTRA_APPWIDGET_ID it adds a new widget: WidgetStore.begin stores the choice under a token, and
 * requestPinAppWidget gets a mutable callback to WidgetPinReceiver whose data ends in that token,
 * so the system can add the new widget's id. With EXTRA_APPWIDGET_ID it edits that widget: the
 * choice is saved, the widgets are redrawn and push work is restored. The screen is built in code
 * and rebuilt after every change: the chosen objects in widget order with up and down buttons, the
 * other objects below them, a preview of the widget and the save or pin action.
 */
package ua.belvozo.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textview.MaterialTextView;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WidgetSetupActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable rerender = this::render;
    /**
     * Any write to the widget settings, such as WidgetPinReceiver confirming the pin, rebuilds the
     * screen. The render is posted because the store notifies inside its own commit. Kept in a
     * field because SharedPreferences holds its listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener widgetsChanged = (prefs, key) -> {
        handler.removeCallbacks(rerender);
        handler.post(rerender);
    };
    private AccountController account;
    private WidgetStore store;
    /**
     * INVALID_APPWIDGET_ID when the activity adds a new widget.
     */
    private int widgetId;
    /**
     * Chosen tracking ids in widget order. Null until the account projection is ready, when an
     * edited widget's stored choice fills it.
     */
    private ArrayList<String> selected;
    private boolean lockNames;
    /**
     * Token of the last pin request made here, kept to tell when WidgetPinReceiver confirmed it;
     * empty before any request.
     */
    private String token = "";
    /**
     * True when the launcher cannot pin widgets, so the user is told to add one by hand.
     */
    private boolean manual;
    private ScrollView scroll;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        EdgeToEdge.enable(this);
        Appearance.bars(this);
        account = AccountController.get(this);
        store = new WidgetStore(this);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (saved != null) {
            selected = saved.getStringArrayList("selected");
            lockNames = saved.getBoolean("lockNames");
            token = saved.getString("token", "");
            manual = saved.getBoolean("manual");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account publishes when its projection is restored or synced; the screen follows.
        account.listen(this::render);
        getSharedPreferences("widgets-v1", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(widgetsChanged);
        render();
    }

    @Override
    protected void onPause() {
        account.listen(null);
        getSharedPreferences("widgets-v1", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(widgetsChanged);
        handler.removeCallbacks(rerender);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putStringArrayList("selected", selected);
        out.putBoolean("lockNames", lockNames);
        out.putString("token", token);
        out.putBoolean("manual", manual);
        super.onSaveInstanceState(out);
    }

    private boolean editing() {
        return widgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    /**
     * Builds the toolbar and a scrolling column, fills the column and keeps the scroll position
     * of the previous build.
     */
    private void render() {
        int scrollY = scroll == null ? 0 : scroll.getScrollY();
        LinearLayout page = column();
        page.setBackgroundColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurface, "Belvozo"));
        MaterialToolbar toolbar = new MaterialToolbar(this);
        toolbar.setTitle(editing() ? R.string.widget_configure : R.string.widget_setup_title);
        toolbar.setMinimumHeight(dp(64));
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationContentDescription(R.string.back);
        toolbar.setNavigationOnClickListener(view -> finish());
        // The navigation button is tagged "back", as in MainActivity.
        for (int index = 0; index < toolbar.getChildCount(); index++) {
            if (toolbar.getChildAt(index) instanceof ImageButton) toolbar.getChildAt(index).setTag("back");
        }
        page.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        content = column();
        content.setPadding(dp(20), dp(4), dp(20), dp(24));
        scroll.addView(content);
        fill();
        // Pads the page by the system bars and cutout, as MainActivity does.
        ViewCompat.setOnApplyWindowInsetsListener(page, (container, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            container.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(page);
        ViewCompat.requestApplyInsets(page);
        ScrollView target = scroll;
        target.post(() -> target.scrollTo(0, scrollY));
    }

    private void fill() {
        // A widget choice belongs to a user, so nothing can be chosen while signed out.
        if (!account.signedIn()) {
            body(getString(R.string.widget_login));
            button(R.string.widget_open_app, "widget-open-app", true, this::openApp);
            return;
        }
        if (editing() && !EnergyWidgetProvider.owns(this, widgetId)) {
            body(getString(R.string.widget_unavailable_id, widgetId));
            return;
        }
        if (!account.projectionReady()) {
            body(getString(R.string.widget_loading));
            return;
        }
        AccountSnapshot snapshot = account.snapshot();
        List<PrototypeStore.Tracking> trackings = snapshot.trackings;
        if (trackings.isEmpty()) {
            body(getString(R.string.widget_empty));
            button(R.string.widget_open_app, "widget-open-app", true, this::openApp);
            return;
        }
        if (selected == null) {
            WidgetStore.Choice choice = editing() ? store.get(widgetId, account.userId()) : null;
            selected = new ArrayList<>(choice == null ? Collections.emptyList() : choice.ids);
            lockNames = choice != null && choice.lockNames;
        }
        // Objects deleted since the choice was made drop out of it.
        selected.removeIf(id -> trackings.stream().noneMatch(tracking -> tracking.id.equals(id)));
        // New objects can be added only while the selection is below what a full-screen widget
        // holds; a stored choice above that is kept as it is.
        int limit = WidgetViews.capacity(getApplicationContext());
        text(getString(R.string.widget_choose), 16, false);
        body(getString(R.string.widget_limit, limit));
        if (!selected.isEmpty()) {
            heading(R.string.widget_order);
            for (int index = 0; index < selected.size(); index++) {
                String id = selected.get(index);
                row(trackings.stream().filter(tracking -> tracking.id.equals(id)).findFirst().get(),
                        index, limit);
            }
        }
        if (selected.size() < trackings.size()) {
            heading(R.string.widget_more);
            for (PrototypeStore.Tracking tracking : trackings)
                if (!selected.contains(tracking.id)) row(tracking, -1, limit);
        }
        // On the lock screen rows show source labels unless names are allowed.
        if (editing() && WidgetViews.lockScreen(AppWidgetManager.getInstance(this).getAppWidgetOptions(widgetId))) {
            MaterialSwitch names = new MaterialSwitch(this);
            names.setText(R.string.widget_lock_names);
            names.setChecked(lockNames);
            names.setTag("widget-lock-names");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(12);
            content.addView(names, params);
            names.setOnClickListener(view -> {
                lockNames = names.isChecked();
                render();
            });
            body(getString(R.string.widget_lock_note));
        }
        preview(snapshot);
        if (editing()) {
            if (selected.isEmpty()) body(getString(R.string.widget_choose_one));
            button(R.string.widget_save, "widget-save", true, this::save).setEnabled(!selected.isEmpty());
            return;
        }
        // pendingToken is empty when no request waits or the last one expired after twenty
        // minutes.
        boolean pending = !store.pendingToken().isEmpty();
        if (store.confirmed(token)) {
            text(getString(R.string.widget_added), 16, true).setTag("widget-status");
        }
        if (pending) {
            text(getString(R.string.widget_pending), 16, true).setTag("widget-status");
            body(getString(R.string.widget_retry_note));
            // begin refuses while a request waits, so a retry drops it and asks again.
            button(R.string.widget_retry, "widget-retry", false, () -> {
                store.cancelPending();
                pin();
            }).setEnabled(!selected.isEmpty());
            return;
        }
        if (manual) body(getString(R.string.widget_manual));
        else if (selected.isEmpty()) body(getString(R.string.widget_choose_one));
        button(R.string.widget_pin, "widget-pin", true, this::pin).setEnabled(!manual && !selected.isEmpty());
    }

    /**
     * One object: a checkbox that adds or removes it, its source label below, and for a chosen
     * object (position at least 0) up and down buttons that move it within the widget order.
     */
    private void row(PrototypeStore.Tracking tracking, int position, int limit) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowParams.topMargin = dp(4);
        content.addView(row, rowParams);
        LinearLayout texts = column();
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        MaterialCheckBox box = new MaterialCheckBox(this);
        box.setText(position < 0 ? tracking.name
                : getString(R.string.widget_object, position + 1, tracking.name));
        box.setTextColor(getColor(R.color.ink));
        box.setChecked(position >= 0);
        // Unchosen objects are disabled once the limit is reached.
        box.setEnabled(position >= 0 || selected.size() < limit);
        box.setTag("widget-pick-" + tracking.id);
        texts.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        box.setOnClickListener(view -> {
            if (box.isChecked()) selected.add(tracking.id);
            else selected.remove(tracking.id);
            render();
        });
        TextView source = new MaterialTextView(this);
        source.setText(tracking.sourceLabel(this));
        source.setTextSize(13);
        source.setTextColor(getColor(R.color.muted));
        // Lines up with the checkbox text rather than the box.
        source.setPadding(dp(32), 0, 0, dp(4));
        texts.addView(source, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (position < 0) return;
        move(row, tracking, position, -1, position > 0);
        move(row, tracking, position, 1, position < selected.size() - 1);
    }

    /**
     * An icon button that swaps the object with its neighbour; ic_chevron points right, so it is
     * turned to point up or down.
     */
    private void move(LinearLayout row, PrototypeStore.Tracking tracking, int position, int step, boolean enabled) {
        MaterialButton button = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setStrokeWidth(0);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        button.setIconResource(R.drawable.ic_chevron);
        button.setIconTint(ColorStateList.valueOf(getColor(R.color.ink)));
        button.setIconPadding(0);
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setRotation(step < 0 ? -90 : 90);
        button.setContentDescription(getString(step < 0 ? R.string.widget_up : R.string.widget_down, tracking.name));
        button.setTag((step < 0 ? "widget-up-" : "widget-down-") + tracking.id);
        button.setEnabled(enabled);
        button.setOnClickListener(view -> {
            Collections.swap(selected, position, position + step);
            render();
        });
        row.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Draws the widget as it would look with the current choice, at full detail without a widget
     * id; an edited widget lends its options so lock-screen naming shows too.
     */
    private void preview(AccountSnapshot snapshot) {
        heading(editing() && EnergyWidgetProvider.compact(this, widgetId)
                ? R.string.widget_compact_preview : R.string.widget_preview);
        body(getString(R.string.widget_graph));
        View preview = WidgetViews.create(getApplicationContext(), 0,
                selected.isEmpty() ? null : new WidgetStore.Choice(account.userId(), selected, lockNames),
                snapshot, account.signedIn(), account.projectionReady(), Instant.now(),
                editing() ? AppWidgetManager.getInstance(this).getAppWidgetOptions(widgetId) : null)
                // Applied with the application context: the activity's AppCompat inflater makes
                // views (AppCompatImageView) whose setters RemoteViews refuses.
                .apply(getApplicationContext(), content);
        preview.setTag("widget-preview");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(8);
        content.addView(preview, params);
    }

    private void save() {
        // Saving and redrawing run under the account lock, as in WidgetPinReceiver, so the user
        // read here is the one the widgets are drawn for.
        synchronized (account) {
            store.save(widgetId, account.userId(), selected, lockNames);
            EnergyWidgetProvider.refresh(this, account);
        }
        PushWork.restore(this);
        finish();
    }

    private void pin() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manual = !manager.isRequestPinAppWidgetSupported();
        if (!manual) {
            String issued;
            // User and session are read together, as WidgetPinReceiver reads them to confirm.
            synchronized (account) {
                issued = store.begin(account.userId(), account.sessionId(), selected);
            }
            // begin gives "" while another request still waits; render then offers a retry.
            if (!issued.isEmpty()) {
                token = issued;
                // Mutable so that the system can add EXTRA_APPWIDGET_ID of the new widget; the
                // token in the data keeps each request's PendingIntent distinct.
                PendingIntent callback = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, WidgetPinReceiver.class)
                                .setData(Uri.parse("belvozo-widget://pin/" + issued)),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                if (!manager.requestPinAppWidget(new ComponentName(this, EnergyWidgetProvider.class),
                        null, callback)) {
                    store.cancelPending();
                    manual = true;
                }
            }
        }
        render();
    }

    private void openApp() {
        // CLEAR_TOP returns to a MainActivity below this screen instead of starting another one.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    private TextView text(CharSequence value, int sp, boolean bold) {
        MaterialTextView view = new MaterialTextView(this);
        view.setTextAppearance(bold
                ? com.google.android.material.R.style.TextAppearance_Material3_TitleMedium
                : sp >= 16
                ? com.google.android.material.R.style.TextAppearance_Material3_BodyLarge
                : com.google.android.material.R.style.TextAppearance_Material3_BodyMedium);
        view.setTextSize(sp);
        view.setText(value);
        view.setTextColor(getColor(R.color.ink));
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setPadding(0, dp(4), 0, dp(4));
        content.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    private void body(CharSequence value) {
        text(value, 14, false).setTextColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorOnSurfaceVariant, "Belvozo"));
    }

    private void heading(int textRes) {
        TextView view = text(getString(textRes), 18, true);
        view.setPadding(0, dp(16), 0, dp(4));
        ViewCompat.setAccessibilityHeading(view, true);
    }

    private MaterialButton button(int textRes, String tag, boolean filled, Runnable action) {
        MaterialButton button = new MaterialButton(this, null, filled
                ? com.google.android.material.R.attr.materialButtonStyle
                : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(textRes);
        button.setTag(tag);
        button.setMinHeight(dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(12);
        content.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }
}
