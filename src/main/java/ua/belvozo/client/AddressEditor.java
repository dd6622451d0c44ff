/*
 * Builds a full-screen dialog in which the user picks a settlement, a street and a house from the
 * server's address directory, each level unlocking the next, and then saves the house with
 * AccountController; with an existing tracking it only shows the address and edits the name.
 * Typing into a level clears the deeper levels and schedules a delayed search, and per-level
 * generation counters drop replies that arrive after a newer search. A geo prefill makes the
 * dialog fill the chain on show, accepting only unique core matches and probing several candidate
 * settlements one after another. The autoToken counter ends that chain whenever the user steps in.
 * Saving sends the house item, the directory edition from the last response and any manually
 * chosen queue.
 */
package ua.belvozo.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddressEditor {
    /**
     * Callback that lets the caller add its own views to the form, bound to the alias field and
     * given a tag prefix.
     */
    interface Presets { void add(LinearLayout form, TextInputEditText alias, String kind); }

    /**
     * Built in the constructor and left for the caller to show; every reply handler checks
     * isShowing so nothing runs after dismissal.
     */
    final AlertDialog dialog;

    private final Context context;
    private final AccountController account;
    /**
     * Non-null means edit mode: no level fields are built, save starts enabled, and the alias is
     * filled unless the name was automatic.
     */
    private final PrototypeStore.Tracking old;
    private final Runnable findByRr;
    private final LinearLayout form;
    private final LinearLayout manualChoices;
    private final MaterialButton save;
    private final TextView status;
    private final TextInputEditText alias;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The per-level arrays below are indexed 0 for settlement, 1 for street and 2 for house.
     */
    private final MaterialAutoCompleteTextView[] inputs = new MaterialAutoCompleteTextView[3];
    private final TextInputLayout[] fields = new TextInputLayout[3];
    /**
     * Item picked at each level; searches at deeper levels read the district, settlement and
     * street from here, and in new mode save needs selected[2].
     */
    private final JSONObject[] selected = new JSONObject[3];
    /**
     * Bumped by every search and clear; a reply is applied only if the generation it captured is
     * still current, so late replies are discarded.
     */
    private final long[] generations = new long[3];
    /**
     * The delayed search runnable for each level, kept so a newer keystroke or a clear can remove
     * it before it fires.
     */
    private final Runnable[] pending = new Runnable[3];
    private final Suggestions[] adapters = new Suggestions[3];
    /**
     * Core forms of the prefill, compared against result cores; autoQuery holds the text actually
     * typed into the field and sent as the query.
     */
    private final String[] auto = new String[3];
    private final String[] autoQuery = new String[3];
    /**
     * Level whose next search reply goes to autoPick instead of the dropdown, or -1 when no
     * auto-fill step is running.
     */
    private int autoIndex = -1;
    /**
     * Raised whenever the user acts or searches are cancelled; probe chains capture it and stop as
     * soon as it differs.
     */
    private long autoToken;
    /** Field left to the user to pick from during auto-fill, or -1; typing resets it. */
    private int awaiting = -1;
    /**
     * Never reset, so the street retry with a shorter word happens at most once per editor.
     */
    private boolean autoRetried;
    /**
     * Directory edition taken from the latest successful search reply and passed to saveAddress.
     */
    private long edition;
    /**
     * True while the code itself writes a field, so the text watcher does not treat the change as
     * typing.
     */
    private boolean setting;
    /**
     * Queue the user chose for a house with several queues; null otherwise, and clear() resets it.
     */
    private String manualQueue;

    AddressEditor(Context context, AccountController account, PrototypeStore.Tracking old, Presets presets,
                  Runnable findByRr, GeoPrefill prefill, AccountController.Callback done) {
        this.context = context;
        this.account = account;
        this.old = old;
        this.findByRr = findByRr;
        // 24 dp in pixels, e.g. 48 px at density 2.0; the form and the action row share it.
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        form = new LinearLayout(context); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(pad, 0, pad, pad / 2);
        // The prefill is used only when adding a new address, never when editing.
        if (old == null && prefill != null) {
            TextView note = new TextView(context); note.setText(R.string.geo_prefilled);
            note.setTextSize(14f); note.setTag("address-geo-note");
            note.setTextColor(context.getColor(R.color.possible));
            note.setPadding(0, pad / 3, 0, 0); form.addView(note);
            auto[0] = GeoMatch.settlementCore(prefill.settlement);
            auto[1] = GeoMatch.streetCore(prefill.street);
            auto[2] = GeoMatch.houseCore(prefill.house);
            // An empty string keeps the later auto[2].isEmpty() checks from failing when houseCore
            // gives null; the house query is then the same empty text.
            if (auto[2] == null) auto[2] = "";
            autoQuery[0] = prefill.settlement;
            autoQuery[1] = GeoMatch.streetName(prefill.street);
            autoQuery[2] = auto[2];
        }
        // New mode gets the three chained level fields; edit mode shows only the stored address
        // label.
        if (old == null) {
            int[] labels = {R.string.address_settlement, R.string.address_street, R.string.address_house};
            for (int index = 0; index < labels.length; index++) {
                field(index, labels[index]);
            }
            MaterialButton explain = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            explain.setText(R.string.address_district_label); form.addView(explain);
            explain.setOnClickListener(view -> new MaterialAlertDialogBuilder(context)
                    .setMessage(R.string.address_district_help).setPositiveButton(android.R.string.ok, null).show());
            TextView source = new TextView(context); source.setText(R.string.address_source_names); source.setTextSize(12f);
            form.addView(source);
        } else {
            TextView current = new TextView(context); current.setText(old.addressLabel);
            current.setTextSize(18f); form.addView(current);
        }
        status = new TextView(context); status.setTextSize(16f); status.setTag("address-status"); form.addView(status);
        manualChoices = new LinearLayout(context); manualChoices.setOrientation(LinearLayout.VERTICAL);
        // Stays hidden until a chosen house turns out to have more than one queue.
        manualChoices.setVisibility(View.GONE); form.addView(manualChoices);
        TextInputLayout aliasLayout = new TextInputLayout(context);
        aliasLayout.setHint(context.getString(R.string.rr_alias));
        aliasLayout.setHelperText(context.getString(R.string.address_auto_name));
        alias = new TextInputEditText(aliasLayout.getContext()); alias.setTag("address-alias"); alias.setSingleLine(true);
        alias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        alias.setText(old == null || old.autoName ? "" : old.name);
        aliasLayout.addView(alias); form.addView(aliasLayout); presets.add(form, alias, "address-alias-");
        save = new MaterialButton(context); save.setText(R.string.rr_save); save.setTag("address-save");
        // In new mode save stays disabled until choose() reaches a house with a single queue or
        // the user picks a queue.
        save.setEnabled(old != null);
        ScrollView body = new ScrollView(context); body.setFillViewport(true); body.addView(form);
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getColor(R.color.background));
        MaterialToolbar bar = new MaterialToolbar(context);
        bar.setTitle(old == null ? R.string.by_address : R.string.edit);
        bar.setTag("address-toolbar");
        bar.setNavigationIcon(R.drawable.ic_back);
        bar.setNavigationContentDescription(R.string.back);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout actions = new LinearLayout(context);
        actions.setPadding(pad, 0, pad, pad / 2);
        actions.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(actions);
        // The content is set in onCreate because the window exists only from then on.
        dialog = new AlertDialog(context, R.style.AddressEditorTheme) {
            @Override protected void onCreate(Bundle saved) {
                super.onCreate(saved);
                setContentView(root);
                // Clearing this flag lets the soft keyboard appear for the dialog's text fields.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // The window draws edge to edge; the listener pads root by the system bar, cutout
                // and keyboard insets, so with ADJUST_RESIZE the save row stays above the
                // keyboard.
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                    Insets panes = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
                    view.setPadding(panes.left, panes.top, panes.right, panes.bottom);
                    // Consumed here so the child views do not apply the same insets a second time.
                    return WindowInsetsCompat.CONSUMED;
                });
                ViewCompat.requestApplyInsets(root);
            }

            @Override protected void onStart() {
                // Set on every start so the dialog fills the screen rather than the default dialog
                // width.
                super.onStart(); getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            }
        };
        bar.setNavigationOnClickListener(view -> dialog.dismiss());
        // Auto-fill waits for the show event because every search reply is ignored while the
        // dialog is not showing.
        if (auto[0] != null && !auto[0].isEmpty()) dialog.setOnShowListener(d -> autofill(0));
        save.setOnClickListener(view -> {
            // Ignored while the account is busy, or in new mode before a house is selected.
            if (account.busy() || old == null && selected[2] == null) return;
            save.setEnabled(false); status.setText(R.string.address_saving);
            account.saveAddress(old, selected[2], edition, alias.getText() == null ? "" : alias.getText().toString(),
                    manualQueue, result -> {
                        // A reply after the dialog closed is dropped and done is not called; 0
                        // means success, and any other result is a string resource shown in the
                        // status line.
                        if (!dialog.isShowing()) return;
                        if (result == 0) dialog.dismiss();
                        else { status.setText(result); save.setEnabled(true); }
                        done.done(result);
                    });
        });
        MaterialButton byRr = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        byRr.setText(R.string.address_lookup_rr); byRr.setTag("address-find-rr"); form.addView(byRr);
        // The lookup by RR button appears only when the caller supplied findByRr.
        byRr.setVisibility(findByRr == null ? View.GONE : View.VISIBLE);
        // The dialog is dismissed first and findByRr is posted, so it runs after the dismissal has
        // been handled.
        byRr.setOnClickListener(view -> { dialog.dismiss(); handler.post(findByRr); });
    }

    /**
     * Invalidates the auto-fill chain and all three levels, so replies that arrive later are
     * ignored and delayed searches never fire.
     */
    void cancelSearches() {
        autoToken++;
        for (int i = 0; i < 3; i++) {
            generations[i]++;
            if (pending[i] != null) handler.removeCallbacks(pending[i]);
        }
    }

    /**
     * Creates one level's auto-complete field and wires typing, focus, tap and pick to search,
     * clear and choose.
     */
    private void field(int index, int label) {
        fields[index] = new TextInputLayout(context);
        fields[index].setHint(context.getString(label));
        MaterialAutoCompleteTextView view = new MaterialAutoCompleteTextView(fields[index].getContext()) {
            // Called when a dropdown row is picked; the setting flag keeps the watcher from
            // clearing the level and searching again.
            @Override protected void replaceText(CharSequence substitute) {
                setting = true;
                try { super.replaceText(substitute); } finally { setting = false; }
            }

            // Always true, so the dropdown may open even for empty text; the results come from the
            // directory, not from local filtering.
            @Override public boolean enoughToFilter() { return true; }
        };
        inputs[index] = view;
        view.setTag("address-" + index);
        view.setSingleLine(true);
        view.setThreshold(1);
        // House numbers are capped at 20 characters and names at 120.
        int maximum = index == 2 ? 20 : 120;
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        view.setInputType(InputType.TYPE_CLASS_TEXT);
        // Only the settlement starts enabled; choose() enables each next level in turn.
        view.setEnabled(index == 0);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setMinHeight(Math.round(56 * context.getResources().getDisplayMetrics().density));
        view.setPadding(padding, padding, padding, padding);
        view.setAdapter(adapters[index] = new Suggestions(context));
        fields[index].addView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = (int) (12 * context.getResources().getDisplayMetrics().density);
        form.addView(fields[index], params);
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

            // Real typing stops any auto-fill, clears this level and the ones below it, and starts
            // a delayed search for the new text.
            @Override public void afterTextChanged(Editable text) {
                if (setting) return;
                autoIndex = -1;
                awaiting = -1;
                autoToken++;
                clear(index);
                search(index);
            }
        });
        // Search again when the field gains focus, unless its list is already waiting for a pick.
        view.setOnFocusChangeListener((focused, hasFocus) -> {
            if (!hasFocus || awaiting == index) return;
            search(index);
        });
        // A tap reopens the waiting list, or searches the field's current text.
        view.setOnClickListener(clicked -> {
            if (awaiting == index) { view.showDropDown(); return; }
            search(index);
        });
        view.setOnItemClickListener((parent, clicked, position, identifier) -> {
            // A pick from a list handed over by awaitChoice resumes auto-fill at the next level;
            // an ordinary pick does not.
            boolean deliberate = awaiting == index;
            awaiting = -1;
            autoIndex = -1;
            autoToken++;  // supersede any auto-fill search still in flight
            choose(index, adapters[index].getItem(position));
            if (deliberate) autofill(index + 1);
        });
    }

    /** Commit the picked value and reveal the next level; on the house level, show its queue. */
    private void choose(int index, JSONObject item) {
        MaterialAutoCompleteTextView view = inputs[index];
        // clear() also bumps this level's generation and removes its pending search, so a reply in
        // flight cannot overwrite the pick.
        clear(index);
        selected[index] = item;
        setting = true; view.setText(item.optString("label"), false); setting = false;
        fields[index].setHelperText(null);
        // For settlement and street, the next level is enabled and focused; its focus listener
        // then starts a search there.
        if (index < 2) {
            inputs[index + 1].setEnabled(true);
            inputs[index + 1].requestFocus();
            return;
        }
        // At house level the list and keyboard are closed because nothing is left to type.
        inputs[index].dismissDropDown(); inputs[index].clearFocus();
        context.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(view.getWindowToken(), 0);
        var queues = item.optJSONArray("queues");
        // One queue, e.g. ["3"], shows it and enables save; two, e.g. ["2","5"], show a picker and
        // save waits for a choice; none or no array leaves save disabled with no picker.
        boolean unique = queues != null && queues.length() == 1;
        status.setText(unique ? context.getString(R.string.address_found, queues.optString(0)) : context.getString(R.string.address_ambiguous));
        save.setEnabled(unique);
        if (queues != null && queues.length() > 1) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < queues.length(); i++) values.add(queues.optString(i));
            manualChoices.setVisibility(View.VISIBLE);
            manualChoices.addView(queueChoice(context, values, queue -> {
                manualQueue = queue; save.setEnabled(true);
            }));
            TextView helper = new TextView(context); helper.setText(R.string.address_manual_help);
            manualChoices.addView(helper); save.setText(R.string.address_save_manual);
        }
    }

    /** Silently resolve a pre-filled level down the chain; stop at the first miss or the end. */
    private void autofill(int index) {
        // Stops past the house level or at a level with no prefilled value, ending auto-fill.
        if (index > 2 || auto[index] == null || auto[index].isEmpty()) { autoIndex = -1; return; }
        autoIndex = index;
        // Writes the query without firing the watcher; autoIndex equal to index routes the reply
        // to autoPick.
        setting = true; inputs[index].setText(autoQuery[index], false); setting = false;
        search(index);
    }

    /** Consume the response of an auto-fill search: accept on one core match and go on to the
     *  next level, otherwise hand the choice to the user. */
    private void autoPick(int index, List<JSONObject> items) {
        // Directory key for this level, used to read each item's name before reducing it to a
        // core.
        String key = new String[]{"settlement", "street", "house"}[index];
        String entered = auto[index];
        // Compares the core of every result with the prefilled core; hit is negative unless a
        // single item matches.
        int hit = GeoMatch.unique(items, item -> {
            if (index == 0) return GeoMatch.settlementCore(item.optString(key));
            if (index == 1) return GeoMatch.streetCore(item.optString(key));
            return GeoMatch.houseCore(item.optString(key));
        }, entered);
        // When the street search finds nothing, retry once with the longest word of the street name.
        String bare = index == 1 ? GeoMatch.longestWord(auto[1]) : "";
        // Only a street search that returned nothing at all gets the retry; autoIndex stays 1, so
        // the retried reply comes back here.
        if (hit < 0 && items.isEmpty() && !bare.isEmpty() && !autoRetried) {
            autoRetried = true;
            setting = true; inputs[1].setText(bare, false); setting = false;
            search(1);
            return;
        }
        // The current step is over, so the next reply is not routed here unless autofill starts a
        // new step.
        autoIndex = -1;
        // A single match is taken and the chain goes on to the next level.
        if (hit >= 0) {
            choose(index, items.get(hit));
            autofill(index + 1);
            return;
        }
        // Several settlements share the pre-filled core: probe each for the street (and then the
        // house) to find the one that holds the address.
        if (index == 0 && !auto[1].isEmpty()) {
            List<JSONObject> sameStem = new ArrayList<>();
            for (JSONObject item : items) {
                if (auto[0].equals(GeoMatch.settlementCore(item.optString("settlement")))) sameStem.add(item);
            }
            if (sameStem.size() > 1) {
                fields[0].setHelperText(context.getString(R.string.geo_prefill_district_search));
                // The new token ends any earlier probe chain and is carried through every step of
                // this one.
                probeStreets(sameStem, 0, new ArrayList<>(), ++autoToken);
                return;
            }
        }
        // With no results the field only gets focus; with results the list opens with an
        // explanation.
        awaitChoice(index, items.isEmpty() ? 0 : R.string.geo_prefill_choose);
    }

    /** Give the field to the user: focus it and, when there are results, explain and show the list. */
    private void awaitChoice(int index, int explanation) {
        // Setting awaiting stops focus and taps from starting a new search, and marks a later pick
        // as deliberate.
        awaiting = index;
        inputs[index].requestFocus();
        if (explanation != 0 && adapters[index].getCount() > 0) {
            fields[index].setHelperText(context.getString(explanation));
            inputs[index].showDropDown();
        }
    }

    /**
     * Builds a directory query scoped to the given settlement's district and name, and to a street
     * when one is passed.
     */
    private Uri.Builder directory(String level, JSONObject settlement, String street, String query) {
        Uri.Builder uri = Uri.parse("/v1/address-directory").buildUpon()
                .appendQueryParameter("level", level).appendQueryParameter("q", query)
                .appendQueryParameter("district", settlement.optString("district"))
                .appendQueryParameter("settlement", settlement.optString("settlement"));
        if (street != null) uri.appendQueryParameter("street", street);
        return uri;
    }

    /**
     * A null body or a missing items array gives an empty list.
     */
    private List<JSONObject> items(JSONObject body) {
        List<JSONObject> out = new ArrayList<>();
        var array = body == null ? null : body.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    /** Check the street against each candidate settlement, one search at a time. */
    private void probeStreets(List<JSONObject> settlements, int at, List<JSONObject[]> hits, long token) {
        if (token != autoToken || !dialog.isShowing()) return;
        // After the last settlement: one pair is applied; several pairs with a prefilled house go
        // on to house probes; none, or several without a house, leave the settlement choice to the
        // user.
        if (at == settlements.size()) {
            if (hits.size() == 1) apply(hits.get(0));
            else if (hits.size() > 1 && !auto[2].isEmpty()) probeHouses(hits, 0, new ArrayList<>(), token);
            else awaitChoice(0, R.string.geo_prefill_district);
            return;
        }
        JSONObject settlement = settlements.get(at);
        account.addressSearch(directory("street", settlement, null, autoQuery[1]).build().toString(),
                (body, error) -> {
                    if (token != autoToken || !dialog.isShowing()) return;
                    // Any request error ends the probe and hands the settlement list to the user.
                    if (error != 0) { awaitChoice(0, R.string.geo_prefill_district); return; }
                    List<JSONObject> streets = items(body);
                    int hit = GeoMatch.unique(streets, item -> GeoMatch.streetCore(item.optString("street")), auto[1]);
                    if (hit >= 0) hits.add(new JSONObject[]{settlement, streets.get(hit)});
                    probeStreets(settlements, at + 1, hits, token);
                });
    }

    /** Check the house against each settlement and street pair that matched. */
    private void probeHouses(List<JSONObject[]> locations, int at, List<JSONObject[]> hits, long token) {
        if (token != autoToken || !dialog.isShowing()) return;
        if (at == locations.size()) {
            // Only exactly one matching triple is applied; zero or several leave the settlement
            // choice to the user.
            if (hits.size() == 1) apply(hits.get(0));
            else awaitChoice(0, R.string.geo_prefill_district);
            return;
        }
        JSONObject[] location = locations.get(at);
        account.addressSearch(directory("house", location[0], location[1].optString("street"), autoQuery[2])
                        .build().toString(),
                (body, error) -> {
                    if (token != autoToken || !dialog.isShowing()) return;
                    if (error != 0) { awaitChoice(0, R.string.geo_prefill_district); return; }
                    List<JSONObject> houses = items(body);
                    int hit = GeoMatch.unique(houses, item -> GeoMatch.houseCore(item.optString("house")), auto[2]);
                    if (hit >= 0) hits.add(new JSONObject[]{location[0], location[1], houses.get(hit)});
                    probeHouses(locations, at + 1, hits, token);
                });
    }

    /** Fill the chain from one proven path; without a house, continue auto-filling it. */
    private void apply(JSONObject[] chain) {
        // The order matters: choose(0) enables the street, and choose(1) clears the street search
        // its focus started and enables the house.
        fields[0].setHelperText(null);
        choose(0, chain[0]);
        choose(1, chain[1]);
        // A two-item chain comes from street probes only, so the house is still auto-filled by a
        // normal search.
        if (chain.length > 2) choose(2, chain[2]); else autofill(2);
    }

    /** Reset levels {@code from}..2, the manual queue choice and the save state. */
    private void clear(int from) {
        // The null checks let this run before the status, manual choices and save views exist.
        manualQueue = null;
        if (manualChoices != null) { manualChoices.removeAllViews(); manualChoices.setVisibility(View.GONE); }
        // Level from keeps its text, which may be what the user is typing, but loses its
        // selection; deeper levels are emptied, disabled and have their lists cleared.
        for (int index = from; index < 3; index++) {
            generations[index]++;
            selected[index] = null;
            if (pending[index] != null) handler.removeCallbacks(pending[index]);
            if (index > from) {
                setting = true; inputs[index].setText("", false); setting = false;
                inputs[index].setEnabled(false); adapters[index].set(Collections.emptyList());
                fields[index].setHelperText(null);
            }
        }
        if (save != null) { save.setEnabled(false); save.setText(R.string.rr_save); }
        if (status != null) status.setText("");
    }

    private void search(int index) {
        // Each call replaces the previous pending search, so a quick burst of keystrokes sends one
        // request 300 ms after the last.
        if (pending[index] != null) handler.removeCallbacks(pending[index]);
        long generation = ++generations[index];
        pending[index] = () -> {
            // Checked when the delay ends, because the dialog may have closed or the level been
            // disabled meanwhile.
            if (!dialog.isShowing() || !inputs[index].isEnabled()) return;
            Uri.Builder uri = Uri.parse("/v1/address-directory").buildUpon()
                    .appendQueryParameter("level", new String[]{"settlement", "street", "house"}[index])
                    .appendQueryParameter("q", inputs[index].getText().toString());
            if (index > 0) {
                // Deeper levels need their parents selected; without them no request is sent and
                // the field keeps its old list.
                if (selected[0] == null) return;
                uri.appendQueryParameter("district", selected[0].optString("district"))
                        .appendQueryParameter("settlement", selected[0].optString("settlement"));
            }
            if (index > 1) {
                if (selected[1] == null) return;
                uri.appendQueryParameter("street", selected[1].optString("street"));
            }
            fields[index].setHelperText(context.getString(R.string.address_searching));
            adapters[index].set(Collections.emptyList());
            account.addressSearch(uri.build().toString(), (body, error) -> {
                // Only the reply to this level's latest search is used.
                if (!dialog.isShowing() || generation != generations[index]) return;
                if (error != 0) {
                    autoIndex = -1;
                    adapters[index].set(Collections.emptyList());
                    fields[index].setHelperText(context.getString(error));
                    return;
                }
                // The edition is recorded from each successful reply, so save uses the latest one
                // seen.
                edition = body.optLong("edition");
                var array = body.optJSONArray("items");
                List<JSONObject> values = new ArrayList<>();
                if (array != null) for (int i = 0; i < array.length(); i++) values.add(array.optJSONObject(i));
                adapters[index].set(values);
                // No items shows no results; a true "more" flag asks the user to refine; otherwise
                // the helper is cleared.
                fields[index].setHelperText(values.isEmpty() ? context.getString(R.string.address_no_results)
                        : body.optBoolean("more") ? context.getString(R.string.address_refine) : null);
                // During auto-fill the reply is consumed by autoPick and the list is not opened
                // here.
                if (autoIndex == index) { autoPick(index, values); return; }
                // Show new results under a field that still has focus.
                if (inputs[index].hasFocus() && !values.isEmpty()) inputs[index].showDropDown();
            });
        };
        handler.postDelayed(pending[index], 300);
    }

    /** Dropdown rows showing each directory item's label; filtering is left to the directory search. */
    private static final class Suggestions extends BaseAdapter implements Filterable {
        private final Context context;
        private List<JSONObject> rows = Collections.emptyList();

        Suggestions(Context context) { this.context = context; }
        /**
         * Replaces the rows outright; the list is rebuilt from each new directory reply.
         */
        void set(List<JSONObject> values) { rows = values; notifyDataSetChanged(); }
        @Override public int getCount() { return rows.size(); }
        @Override public JSONObject getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reuse, ViewGroup parent) {
            TextView view = reuse instanceof TextView ? (TextView) reuse : new TextView(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding); view.setTextSize(16f);
            // At least three paddings tall, e.g. 48 dp.
            view.setMinHeight(padding * 3);
            view.setText(getItem(position).optString("label"));
            return view;
        }
        @Override public Filter getFilter() {
            return new Filter() {
                // Returns empty results and publishes nothing, so the widget's filtering never
                // changes the rows; only set() does.
                @Override protected FilterResults performFiltering(CharSequence text) {
                    return new FilterResults();
                }
                @Override protected void publishResults(CharSequence text, FilterResults results) { }
                // The picked item's label becomes the field text.
                @Override public CharSequence convertResultToString(Object value) {
                    return ((JSONObject) value).optString("label");
                }
            };
        }
    }

    /**
     * Builds a read-only dropdown of queue labels and hands the chosen raw queue value, not its
     * label, to the consumer.
     */
    static TextInputLayout queueChoice(Context context, List<String> queues, Consumer<String> selected) {
        TextInputLayout layout = new TextInputLayout(context);
        layout.setHint(context.getString(R.string.address_choose_queue));
        MaterialAutoCompleteTextView view = new MaterialAutoCompleteTextView(layout.getContext());
        // TYPE_NULL keeps the keyboard away, so the queue can only come from the list.
        view.setTag("address-manual-queue"); view.setInputType(InputType.TYPE_NULL);
        view.setMinHeight(Math.round(56 * context.getResources().getDisplayMetrics().density));
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        List<String> labels = new ArrayList<>();
        for (String queue : queues) labels.add(context.getString(R.string.queue_label, queue));
        view.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, labels));
        // A tap opens the list of queues.
        view.setOnClickListener(tapped -> view.showDropDown());
        view.setOnItemClickListener((parent, picked, position, identifier) ->
                selected.accept(queues.get(position)));
        layout.addView(view); return layout;
    }
}
