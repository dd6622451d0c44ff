/*
 * Builds a full-screen dialog that walks the user from a settlement to a street and house, asks
 * the server which outage queue that address belongs to, and saves the chosen queue through
 * AccountController. Control runs one way: settlement search, chooseSettlement, street search,
 * resolve, show, choose, then save. Each step unlocks the next, and every change upstream calls
 * reset to drop whatever was decided downstream. Server replies come back asynchronously, so each
 * one is checked against a generation counter and only applied if no newer request has started. An
 * optional geo prefill drives the same chain automatically through autoIndex and autoToken until a
 * step is ambiguous and the user must pick.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one dialog and all its views. Every method here runs on the main thread: UI
 * listeners, the main-looper handler and, as the callbacks touch views directly, the
 * AccountController replies.
 */
final class PlaceEditor {
    private final Context context;
    private final AccountController account;
    /**
     * The tracking being edited. It is null when a new place is created, and that switches the
     * header, alias field, save label and default queue logic.
     */
    private final PrototypeStore.Tracking old;
    private final ScheduleRepository.Operator operator;
    private final Consumer<String> openSource;
    /**
     * Left package-visible so the caller can show it. Every async callback checks isShowing and
     * does nothing once the dialog is gone.
     */
    final AlertDialog dialog;
    private final LinearLayout form;
    private final TextInputLayout settlementField;
    /**
     * Adapters that hold server rows for the two autocomplete fields. Their contents are replaced
     * only by search via set.
     */
    private final Suggestions settlements;
    private final MaterialAutoCompleteTextView settlement;
    private final TextInputLayout streetField;
    private final Suggestions streets;
    private final MaterialAutoCompleteTextView street;
    private final TextInputLayout houseField;
    private final TextInputEditText house;
    private final MaterialButton resolve;
    private final TextView status;
    private final LinearLayout result;
    private final TextInputEditText alias;
    private final MaterialButton save;
    /**
     * Main-looper handler used only to debounce searches by 300 ms.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Request generations: settlement search, street search, resolve.
    private final long[] generations = new long[3];
    /**
     * The debounced search runnable for slots 0 and 1, kept so a newer keystroke can remove the
     * queued one before it runs.
     */
    private final Runnable[] pending = new Runnable[2];

    /**
     * The settlement row the user or autofill picked. Null means street, house and resolve stay
     * locked and save is refused.
     */
    private JSONObject chosen;
    /**
     * Queue picked from the resolve result. Save requires it, and reset clears it.
     */
    private String queue;
    /**
     * Queue of the last candidate with tier "neighbours" in the latest resolve reply. Save
     * compares it with queue to tell the account layer whether a neighbour's queue was taken.
     */
    private String neighbourQueue;
    /**
     * Account number, set only after a resolve-account reply with decision "unique". Cleared by
     * reset.
     */
    private String placeAccount;
    /**
     * Taken from the last settlement search or resolve reply and sent back on save.
     */
    private long edition;
    /**
     * True while the code itself writes into a field. The shared watcher then skips its action, so
     * a programmatic setText does not start a search or clear the state it just set.
     */
    private boolean setting;

    /**
     * Values from the geo prefill that autofill tries to match. Empty means that level is not
     * autofilled.
     */
    private String autoSettlement = "";
    private String autoStreet = "";
    private String autoHouse = "";
    /**
     * Which search level (0 settlement, 1 street) should auto-pick from its next reply. -1 means
     * the next reply is only shown as suggestions.
     */
    private int autoIndex = -1;
    /**
     * Bumped whenever autofill must stop (user edits, item clicks, cancelSearches). A running
     * probeStreets chain compares its captured token with this and quits on mismatch.
     */
    private long autoToken;
    /**
     * Set when autofill could not decide and handed the choice to the user. A later tap in the
     * dropdown then resumes autofill instead of ending it.
     */
    private boolean awaitingSettlement;
    private boolean awaitingStreet;

    /**
     * Lookup modes read once from the operator. They choose texts, the house pattern and which
     * branch of show builds the status. Where several are true, own is checked first, then yasno,
     * poweron, lists and manual.
     */
    private final boolean poweron;

    private final boolean lists;

    private final boolean manual;

    private final boolean yasno;

    private final boolean own;

    /**
     * Builds every view up front in form order: header, settlement, street, house, resolve button,
     * status, result area, alias, scope text, then the fixed save row under the scroll area.
     * Listeners are attached after the dialog exists, because several of them check
     * dialog.isShowing.
     */
    PlaceEditor(Context c, AccountController account, PrototypeStore.Tracking tracking,
                ScheduleRepository.Operator operator, AddressEditor.Presets aliasPreset, Consumer<String> openSource,
                GeoPrefill prefill, AccountController.Callback done) {
        context = c;
        this.account = account;
        old = tracking;
        this.operator = operator;
        this.openSource = openSource;
        poweron = operator.poweronLookup();
        lists = operator.listLookup();
        manual = "manual".equals(operator.placeLookup);
        own = operator.operatorLookup();
        yasno = operator.yasnoLookup();
        int pad = dp(24);
        form = new LinearLayout(c);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, 0, pad, pad / 2);
        // An existing tracking shows its name as the header. Only a new place shows the geo note
        // and takes prefill values.
        if (tracking != null) {
            TextView queueTitle = new TextView(c);
            queueTitle.setText(tracking.name);
            queueTitle.setTextSize(18);
            form.addView(queueTitle);
        } else if (prefill != null) {
            TextView note = new TextView(c);
            note.setText(R.string.geo_prefilled);
            note.setTextSize(14);
            note.setTag("place-geo-note");
            note.setTextColor(c.getColor(R.color.possible));
            note.setPadding(0, dp(8), 0, 0);
            form.addView(note);
            autoSettlement = prefill.settlement;
            autoStreet = GeoMatch.streetName(prefill.street);
            // The house from the prefill is kept only when GeoMatch.houseCore finds something in
            // it. Otherwise house autofill is skipped.
            autoHouse = GeoMatch.houseCore(prefill.house) == null ? "" : prefill.house;
        }
        settlementField = field(R.string.address_settlement);
        settlements = new Suggestions(c);
        // 120 is the character limit applied by autocomplete's LengthFilter.
        settlement = autocomplete(settlementField, "place-settlement", settlements, 120);
        streetField = field(R.string.address_street);
        streetField.setHelperText(c.getString(own ? R.string.place_street_operator : yasno ? R.string.place_street_yasno : R.string.place_street_free));
        streets = new Suggestions(c);
        street = autocomplete(streetField, "place-street", streets, 120);
        houseField = field(R.string.address_house);
        houseField.setPlaceholderText(c.getString(R.string.place_house_hint));
        house = new TextInputEditText(houseField.getContext());
        house.setTag("place-house");
        house.setSingleLine(true);
        // The 20-character cap sits above the longest form the resolve patterns accept, so the
        // pattern check, not the filter, rejects bad input.
        house.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        houseField.addView(house);
        // Street and house stay disabled until chooseSettlement runs, because a street search
        // needs the chosen settlement id.
        street.setEnabled(false);
        house.setEnabled(false);
        resolve = new MaterialButton(c, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        resolve.setText(R.string.place_resolve);
        resolve.setTag("place-resolve");
        resolve.setEnabled(false);
        form.addView(resolve);
        status = new TextView(c);
        status.setTextSize(16);
        status.setTag("place-status");
        form.addView(status);
        result = new LinearLayout(c);
        result.setOrientation(LinearLayout.VERTICAL);
        form.addView(result);
        TextInputLayout aliasField = new TextInputLayout(c);
        aliasField.setHint(c.getString(R.string.rr_alias));
        aliasField.setHelperText(c.getString(R.string.address_auto_name));
        alias = new TextInputEditText(aliasField.getContext());
        alias.setTag("place-alias");
        alias.setSingleLine(true);
        alias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        aliasField.addView(alias);
        // The alias field exists either way, but it is shown, with its presets, only when
        // creating. When attaching to an existing tracking, text(alias) is empty on save.
        if (tracking == null) {
            form.addView(aliasField);
            aliasPreset.add(form, alias, "place-alias-");
        }
        TextView scopeText = new TextView(c);
        scopeText.setTextSize(12);
        scopeText.setTag("place-scope");
        form.addView(scopeText);
        // The ternary chain gives own priority over yasno, poweron, lists and manual. An operator
        // with none of these flags gets the generic scope text.
        scopeText.setText(own
                ? c.getString(R.string.place_scope_operator, operator.name)
                : yasno
                ? c.getString(R.string.place_scope_yasno, operator.name)
                : poweron
                ? c.getString(R.string.place_scope_poweron)
                : lists
                ? c.getString(R.string.place_scope_lists, operator.name)
                : manual
                ? c.getString(R.string.place_scope_manual, operator.name)
                : c.getString(R.string.place_scope)
        );
        save = new MaterialButton(c);
        save.setText(tracking == null ? R.string.place_save_new : R.string.place_save_attach);
        save.setTag("place-save");
        save.setEnabled(false);
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.addView(form);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(c.getColor(R.color.background));
        MaterialToolbar toolbar = new MaterialToolbar(c);
        // Editing picks the edit or add title from hasPlace. Otherwise any regional lookup mode
        // names operator.region in the title.
        toolbar.setTitle(old != null
                ? c.getString(old.hasPlace() ? R.string.place_edit : R.string.place_add)
                : poweron || lists || manual || own || yasno
                ? c.getString(R.string.place_title_region, operator.region)
                : c.getString(R.string.place_title)
        );
        toolbar.setTag("place-toolbar");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationContentDescription(R.string.back);
        root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout buttonRow = new LinearLayout(c);
        buttonRow.setPadding(pad, 0, pad, pad / 2);
        buttonRow.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(buttonRow);
        // A plain AlertDialog subclass, so the hand-built root fills the window instead of using
        // the stock alert layout.
        dialog = new AlertDialog(c, R.style.AddressEditorTheme) {
            @Override
            protected void onCreate(Bundle bundle) {
                super.onCreate(bundle);
                setContentView(root);
                // AlertDialog can set this flag, which keeps the soft keyboard from showing for
                // the dialog. Clearing it lets the text fields raise the keyboard.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // With the decor no longer fitting system windows, the insets listener below pads
                // root by the system bars, cutout and keyboard together. This keeps the toolbar
                // and save row visible while typing, and CONSUMED stops the children padding
                // themselves again.
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                    Insets value = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
                    view.setPadding(value.left, value.top, value.right, value.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
                ViewCompat.requestApplyInsets(root);
            }

            @Override
            protected void onStart() {
                super.onStart();
                // Set in onStart because the window layout is applied there. Setting it earlier
                // could be overridden by the dialog's default size.
                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        };
        toolbar.setNavigationOnClickListener(v -> dialog.dismiss());
        // With a prefilled settlement, the first show writes it quietly and searches with
        // autoIndex 0, so the reply goes to autoPick instead of just filling the dropdown.
        if (!autoSettlement.isEmpty()) {
            dialog.setOnShowListener(shown -> {
                autoIndex = 0;
                setting = true;
                settlement.setText(autoSettlement, false);
                setting = false;
                search(0);
            });
        } else if (yasno) {
            // Yasno mode starts a settlement search on show even with empty text. enoughToFilter
            // returning true lets the dropdown open for it.
            dialog.setOnShowListener(shown -> search(0));
        }
        // A user edit of the settlement drops the chosen row and locks the later fields, since any
        // street or result belongs to the old settlement.
        settlement.addTextChangedListener(watcher(() -> {
            chosen = null;
            street.setEnabled(false);
            house.setEnabled(false);
            reset();
            search(0);
        }));
        // Refreshes suggestions on focus, except while waiting for the user to pick from an
        // autofill list. A new search then would replace the list they are choosing from.
        settlement.setOnFocusChangeListener((view, focus) -> {
            if (focus && !awaitingSettlement) {
                search(0);
            }
        });
        // Bumping autoToken stops any probeStreets chain still running. If the pick answered an
        // autofill prompt, the street prefill continues from here.
        settlement.setOnItemClickListener((parent, view, position, id) -> {
            boolean choosing = awaitingSettlement;
            awaitingSettlement = false;
            autoIndex = -1;
            autoToken++;
            chooseSettlement(settlements.getItem(position));
            if (choosing) {
                autofillStreet();
            }
        });
        street.addTextChangedListener(watcher(() -> {
            reset();
            search(1);
        }));
        street.setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                search(1);
            }
        });
        // Picking a street clears the old result and moves focus to house. If this answers an
        // autofill prompt and the house is already filled, it resolves at once.
        street.setOnItemClickListener((parent, view, position, id) -> {
            boolean choosing = awaitingStreet && !text(house).isEmpty();
            awaitingStreet = false;
            autoIndex = -1;
            JSONObject item = streets.getItem(position);
            reset();
            setting = true;
            street.setText(item.optString("label"), false);
            setting = false;
            house.requestFocus();
            if (choosing) {
                street.dismissDropDown();
                resolve();
            }
        });
        // Any house edit invalidates the result, because the queue was resolved for the previous
        // number.
        house.addTextChangedListener(watcher(this::reset));
        resolve.setOnClickListener(v -> resolve());
        // Guarded again here, since save can be tapped while a request is in flight or after
        // reset. account.busy is checked so a second save does not start.
        save.setOnClickListener(v -> {
            if (account.busy() || chosen == null || queue == null) {
                return;
            }
            save.setEnabled(false);
            status.setText(R.string.address_saving);
            // Passes the old tracking (null for new), the settlement id, trimmed street and house,
            // and whether the picked queue came from the neighbours candidate.
            account.savePlace(old, operator.id, chosen.optString("id"), text(street), text(house), queue, edition, text(alias), queue.equals(neighbourQueue), placeAccount, code -> {
                // A reply after the dialog closed is dropped without calling done. Code 0 means
                // success. Any other value is a string resource id shown in status.
                if (!dialog.isShowing()) {
                    return;
                }
                if (code == 0) {
                    dialog.dismiss();
                } else {
                    status.setText(code);
                    save.setEnabled(true);
                }
                done.done(code);
            });
        });
        // Editing a tracking with a place prefills street and house quietly and shows the old
        // label as a hint. chosen stays null, so resolve stays off until a settlement is picked
        // again.
        if (old != null && old.hasPlace()) {
            setting = true;
            street.setText(old.placeStreet, false);
            house.setText(old.placeHouse);
            setting = false;
            settlementField.setHelperText(old.placeLabel);
        }
    }

    /**
     * Makes every reply still in flight stale by bumping all three generations, stops autofill
     * chains through autoToken, and drops queued debounced searches.
     */
    void cancelSearches() {
        autoToken++;
        for (int index = 0; index < 3; index++) {
            generations[index]++;
        }
        for (Runnable run : pending) {
            if (run != null) {
                handler.removeCallbacks(run);
            }
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(24) gives 66.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Trimmed text of a field. A null Editable reads as an empty string, so callers never see
     * null.
     */
    private static String text(EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * Creates a hinted TextInputLayout with a 12 dp top margin and appends it to form at once, so
     * fields appear in the order they are created.
     */
    private TextInputLayout field(int title) {
        TextInputLayout field = new TextInputLayout(context);
        field.setHint(context.getString(title));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(12);
        form.addView(field, params);
        return field;
    }

    /**
     * Builds an autocomplete bound to a Suggestions adapter and adds it to field. The server does
     * the filtering, so the widget must always show the adapter rows as they are.
     */
    private MaterialAutoCompleteTextView autocomplete(TextInputLayout field, String tag, Suggestions suggestions, int length) {
        MaterialAutoCompleteTextView input = new MaterialAutoCompleteTextView(field.getContext()) {
            @Override
            protected void replaceText(CharSequence text) {
                setting = true;
                try {
                    super.replaceText(text);
                } finally {
                    setting = false;
                }
            }

            @Override
            public boolean enoughToFilter() {
                return true;
            }
        };
        input.setTag(tag);
        input.setSingleLine(true);
        input.setThreshold(1);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setMinHeight(dp(56));
        input.setPadding(dp(16), dp(16), dp(16), dp(16));
        input.setAdapter(suggestions);
        // Tapping the field reopens the dropdown with the current rows, even when focus is already
        // there.
        input.setOnClickListener(view -> input.showDropDown());
        field.addView(input);
        return input;
    }

    /**
     * One watcher shape for all three fields. A real user edit ends every autofill state before
     * running action. Writes made while setting is true are ignored completely.
     */
    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                if (!setting) {
                    autoIndex = -1;
                    awaitingSettlement = false;
                    awaitingStreet = false;
                    autoToken++;
                    action.run();
                }
            }
        };
    }

    /**
     * Takes a settlement row as the base for all later steps. It writes the label quietly, shows
     * its detail as helper text, unlocks street, house and resolve, and moves focus to street.
     */
    private void chooseSettlement(JSONObject item) {
        chosen = item;
        reset();
        setting = true;
        settlement.setText(chosen.optString("label"), false);
        setting = false;
        settlementField.setHelperText(chosen.optString("detail"));
        street.setEnabled(true);
        house.setEnabled(true);
        resolve.setEnabled(true);
        street.requestFocus();
    }

    /**
     * Applies the prefill to the rows of one search level. It clears autoIndex first, so a failure
     * here never auto-picks again on a later reply.
     */
    private void autoPick(int index, List<JSONObject> suggestions) {
        autoIndex = -1;
        if (index == 0) {
            String settlementName = GeoMatch.settlementCore(autoSettlement);
            // GeoMatch.unique returns the index of a single row whose core label equals the
            // prefill. It returns a negative number when there are none or several.
            int choice = GeoMatch.unique(suggestions, item -> GeoMatch.settlementCore(item.optString("label")), settlementName);
            if (choice < 0) {
                List<JSONObject> inSettlement = new ArrayList<>();
                for (JSONObject item : suggestions) {
                    if (settlementName.equals(GeoMatch.settlementCore(item.optString("label")))) {
                        inSettlement.add(item);
                    }
                }
                // Several rows with the same settlement core name, such as one name in two
                // districts, can be told apart by the street. With a street prefill, each one is
                // probed in turn; without one, the user must pick.
                if (inSettlement.size() > 1 && !autoStreet.isEmpty()) {
                    settlementField.setHelperText(context.getString(R.string.geo_prefill_district_search));
                    probeStreets(inSettlement, 0, new ArrayList<>(), ++autoToken);
                    return;
                }
                awaitSettlement(R.string.geo_prefill_choose);
                return;
            }
            chooseSettlement(suggestions.get(choice));
            autofillStreet();
            return;
        }
        // Street level: the match is on street cores. The prefilled house is written first, so
        // both resolve paths below include it.
        int choice = GeoMatch.unique(suggestions, item -> GeoMatch.streetCore(item.optString("label")), GeoMatch.streetCore(autoStreet));
        if (!autoHouse.isEmpty()) {
            setting = true;
            house.setText(autoHouse);
            setting = false;
        }
        // In manual mode an unmatched street does not stop the chain. Resolve runs with the street
        // text as written.
        if (choice < 0 && manual) {
            street.dismissDropDown();
            resolve();
            return;
        }
        // Otherwise the user must pick. awaitingStreet makes the street click listener resolve
        // right after the pick.
        if (choice < 0) {
            awaitingStreet = true;
            street.requestFocus();
            if (!suggestions.isEmpty()) {
                street.showDropDown();
            }
            return;
        }
        // A unique street match replaces the typed text with the server label and resolves at
        // once.
        setting = true;
        street.setText(suggestions.get(choice).optString("label"), false);
        setting = false;
        street.dismissDropDown();
        resolve();
    }

    /**
     * Writes the prefilled street quietly and searches with autoIndex 1, so the reply reaches
     * autoPick at the street level. Without a street prefill the chain ends after the settlement.
     */
    private void autofillStreet() {
        if (autoStreet.isEmpty()) {
            return;
        }
        autoIndex = 1;
        setting = true;
        street.setText(autoStreet, false);
        setting = false;
        search(1);
    }

    /**
     * Gives the choice to the user. The message and dropdown appear only when there are rows to
     * pick from, while awaitingSettlement is set either way.
     */
    private void awaitSettlement(int message) {
        awaitingSettlement = true;
        settlement.requestFocus();
        if (settlements.getCount() > 0) {
            settlementField.setHelperText(context.getString(message));
            settlement.showDropDown();
        }
    }

    /**
     * Checks candidate settlements one at a time, each by its own street request, and collects
     * those where the prefilled street matches uniquely. Each reply starts the next probe, so only
     * one request is in flight per chain.
     */
    private void probeStreets(List<JSONObject> settlements, int index, List<JSONObject> matches, long token) {
        // The chain ends silently if autofill was cancelled or restarted (token changed) or the
        // dialog closed.
        if (token != autoToken || !dialog.isShowing()) {
            return;
        }
        // After the last probe exactly one match is needed. For example, two same-named
        // settlements with the street found only in the second pick the second; zero or two
        // matches ask the user.
        if (index == settlements.size()) {
            if (matches.size() == 1) {
                settlementField.setHelperText(null);
                chooseSettlement(matches.get(0));
                autofillStreet();
            } else {
                awaitSettlement(R.string.geo_prefill_district);
            }
            return;
        }
        JSONObject item = settlements.get(index);
        Uri probe = Uri.parse("/v1/places").buildUpon()
                .appendQueryParameter("operator_id", operator.id)
                .appendQueryParameter("level", "street")
                .appendQueryParameter("q", autoStreet)
                .appendQueryParameter("settlement_id", item.optString("id"))
                .build();
        // A probe failure ends the chain and asks the user. It does not skip that settlement.
        account.addressSearch(probe.toString(), (json, code) -> {
            if (token != autoToken || !dialog.isShowing()) {
                return;
            }
            if (code != 0) {
                awaitSettlement(R.string.geo_prefill_district);
                return;
            }
            List<JSONObject> streetItems = new ArrayList<>();
            JSONArray items = json.optJSONArray("items");
            for (int offset = 0; items != null && offset < items.length(); offset++) {
                streetItems.add(items.optJSONObject(offset));
            }
            // A settlement counts only if its street search has exactly one core match for the
            // prefilled street.
            if (GeoMatch.unique(streetItems, street -> GeoMatch.streetCore(street.optString("label")), GeoMatch.streetCore(autoStreet)) >= 0) {
                matches.add(item);
            }
            probeStreets(settlements, index + 1, matches, token);
        });
    }

    /**
     * Clears everything a resolve produced: queue, neighbour queue, account, result views, status
     * and house error. Bumping generations[2] also drops any resolve or account-check reply still
     * in flight. Save is disabled until choose runs again.
     */
    private void reset() {
        // Slot 2 is shared by resolve and the account check, so this cancels both.
        generations[2]++;
        queue = null;
        neighbourQueue = null;
        placeAccount = null;
        result.removeAllViews();
        status.setText("");
        save.setEnabled(false);
        houseField.setError(null);
        resolve.setEnabled(chosen != null);
    }

    /**
     * Debounced search for slot 0 (settlement) or 1 (street). A new call within 300 ms removes the
     * queued runnable, and the generation taken now marks which reply is current.
     */
    private void search(int index) {
        Runnable old = pending[index];
        if (old != null) {
            handler.removeCallbacks(old);
        }
        // Taken when the call is queued, not when it runs. Any later search on the same slot makes
        // this reply stale even if its request already went out.
        long generation = ++generations[index];
        pending[index] = () -> {
            // A street search needs the chosen settlement id. If the settlement was cleared while
            // this waited, it does nothing.
            if (!dialog.isShowing() || (index == 1 && chosen == null)) {
                return;
            }
            Uri.Builder builder = Uri.parse("/v1/places").buildUpon()
                    .appendQueryParameter("operator_id", operator.id)
                    .appendQueryParameter("places_version", "5")
                    .appendQueryParameter("level", index == 0 ? "settlement" : "street")
                    .appendQueryParameter("q", text(index == 0 ? settlement : street));
            if (index == 1) {
                builder.appendQueryParameter("settlement_id", chosen.optString("id"));
            }
            TextInputLayout field = index == 0 ? settlementField : streetField;
            if (index == 0) {
                field.setHelperText(context.getString(R.string.address_searching));
            }
            // On failure, code is a string resource id shown as helper text. The rows are emptied
            // and autofill stops.
            account.addressSearch(builder.build().toString(), (json, code) -> {
                if (!dialog.isShowing() || generation != generations[index]) {
                    return;
                }
                Suggestions current = index == 0 ? settlements : streets;
                if (code != 0) {
                    autoIndex = -1;
                    current.set(Collections.emptyList());
                    field.setHelperText(context.getString(code));
                    return;
                }
                List<JSONObject> items = new ArrayList<>();
                JSONArray array = json.optJSONArray("items");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        items.add(array.optJSONObject(i));
                    }
                }
                if (index == 0) {
                    // edition is refreshed only from settlement replies here. Resolve replies
                    // refresh it again in show.
                    edition = json.optLong("edition");
                }
                current.set(items);
                if (index == 0) {
                    // Settlement helper text: no-results text for an empty list, a refine hint
                    // when the server says "more", otherwise cleared.
                    field.setHelperText(items.isEmpty() ? context.getString(R.string.address_no_results)
                            : json.optBoolean("more") ? context.getString(R.string.address_refine) : null);
                }
                if (index == 1) {
                    String attribution = json.isNull("attribution") ? "" : json.optString("attribution", "");
                    field.setHelperText(own
                            ? context.getString(R.string.place_street_operator)
                            : yasno
                            ? context.getString(R.string.place_street_yasno)
                            : attribution.isEmpty()
                            ? context.getString(R.string.place_street_free)
                            : context.getString(R.string.place_street_free_credit, attribution));
                }
                // Autofill takes precedence over the default dropdown and the yasno single-row
                // pick.
                if (autoIndex == index) {
                    autoPick(index, items);
                    return;
                }
                // In yasno mode a single settlement row is taken without asking, but only when
                // none is chosen yet.
                if (yasno && index == 0 && chosen == null && items.size() == 1) {
                    chooseSettlement(items.get(0));
                    return;
                }
                MaterialAutoCompleteTextView active = index == 0 ? settlement : street;
                if (active.hasFocus() && !items.isEmpty()) {
                    active.showDropDown();
                }
            });
        };
        // 300 ms debounce. Typing "Київ" quickly queues four runnables, but only the last one
        // runs.
        handler.postDelayed(pending[index], 300);
    }

    /**
     * Sends settlement, street and house to the resolve endpoint and hands the reply to show. An
     * empty house is allowed and resolved with house left empty. A house that fails the pattern
     * stops here with a field error and leaves the old result as is.
     */
    private void resolve() {
        if (chosen == null) {
            return;
        }
        String number = text(house);
        // Both patterns take 1–4 digits with an optional dash and letter, such as "12", "12-А" or
        // "12А/3". The yasno pattern also allows up to three extra parts split by "/" or ",", such
        // as "12, 14, 16". The other pattern allows only one "/" part.
        String pattern = yasno
                ? "(?iu)\\d{1,4}\\s*[-–]?\\s*[\\p{L}]?(\\s*[/,]\\s*\\d{1,4}\\s*[\\p{L}]?){0,3}"
                : "(?iu)\\d{1,4}\\s*[-–]?\\s*[\\p{L}]?(\\s*/\\s*\\d{1,4}\\s*[\\p{L}]?)?";
        if (!number.isEmpty() && !number.matches(pattern)) {
            houseField.setError(context.getString(R.string.place_house_invalid));
            return;
        }
        settlement.dismissDropDown();
        street.dismissDropDown();
        // reset bumps generations[2], and the line below bumps it again. The value it captures is
        // the newest, so only this request's reply will be applied.
        reset();
        status.setText(own
                ? R.string.place_resolving_operator
                : yasno
                ? R.string.place_resolving_yasno
                : poweron
                ? R.string.place_resolving_poweron
                : R.string.place_resolving);
        resolve.setEnabled(false);
        long generation = ++generations[2];
        Uri.Builder resolveUri = Uri.parse("/v1/places/resolve").buildUpon()
                .appendQueryParameter("operator_id", operator.id)
                .appendQueryParameter("settlement_id", chosen.optString("id"))
                .appendQueryParameter("street", text(street))
                .appendQueryParameter("house", number)
                .appendQueryParameter("places_version", "6");
        account.addressSearch(resolveUri.build().toString(), (json, code) -> {
            if (!dialog.isShowing() || generation != generations[2]) {
                return;
            }
            // The button is enabled again only for the current reply. A stale reply leaves the
            // state of the newer request alone.
            resolve.setEnabled(true);
            if (code != 0) {
                status.setText(code);
                return;
            }
            show(json);
        });
    }

    /**
     * Maps a candidate tier to its label. Any unknown tier falls through to the settlement_partial
     * label.
     */
    private String tier(String value) {
        return switch (value) {
            case "house" -> context.getString(own ? R.string.place_tier_house_operator
                    : yasno ? R.string.place_tier_house_yasno
                    : poweron ? R.string.place_tier_house_poweron : R.string.place_tier_house);
            case "street" -> context.getString(R.string.place_tier_street);
            case "street_other" -> context.getString(poweron
                    ? R.string.place_tier_street_other_poweron
                    : R.string.place_tier_street_other);
            case "street_partial" -> context.getString(R.string.place_tier_street_partial);
            case "settlement" -> context.getString(R.string.place_tier_settlement);
            case "neighbours" -> context.getString(R.string.place_tier_neighbours);
            case "account" -> context.getString(R.string.place_tier_account);
            default -> context.getString(R.string.place_tier_settlement_partial);
        };
    }

    /**
     * Builds the result area from a resolve reply: status text, an optional account row, candidate
     * radio buttons, yasno house chips, a manual queue picker and source links. It then preselects
     * a queue. It expects reset to have cleared result first, or views would pile up.
     */
    private void show(JSONObject json) {
        edition = json.optLong("edition");
        String decision = json.optString("decision");
        String recommended = json.isNull("recommended") ? null : json.optString("recommended", null);
        JSONArray candidateArray = json.optJSONArray("candidates");
        // If several candidates have tier "neighbours", the last one wins.
        for (int index = 0; candidateArray != null && index < candidateArray.length(); index++) {
            JSONObject candidate = candidateArray.optJSONObject(index);
            if (candidate != null && "neighbours".equals(candidate.optString("tier"))) {
                neighbourQueue = candidate.optString("queue");
            }
        }
        if (own) {
            status.setText(decision.equals("unique")
                    ? context.getString(R.string.place_unique_operator, operator.name, recommended)
                    : decision.equals("choose")
                    ? context.getString(R.string.place_choose_operator)
                    : "outside_gpv".equals(json.optString("notice"))
                    ? context.getString(R.string.place_outside_operator)
                    : context.getString(R.string.place_none_operator));
        } else if (yasno) {
            status.setText(decision.equals("unique")
                    ? context.getString(R.string.place_unique_yasno, recommended)
                    : decision.equals("choose")
                    ? context.getString(R.string.place_choose_yasno)
                    : json.isNull("street")
                    ? context.getString(R.string.place_street_missing_yasno)
                    : context.getString(R.string.place_none_yasno));
        } else if (poweron) {
            String notice = json.optString("notice");
            status.setText(decision.equals("unique")
                    ? context.getString(R.string.place_unique_poweron, recommended)
                    : "account_outside_gpv".equals(notice)
                    ? context.getString(R.string.place_account_outside)
                    : "account_not_found".equals(notice) || "account_ambiguous".equals(notice)
                    ? context.getString(R.string.place_account_not_found)
                    : decision.equals("choose")
                    ? context.getString(R.string.place_choose_poweron)
                    : "outside_gpv".equals(notice)
                    ? context.getString(R.string.place_outside_poweron)
                    : context.getString(R.string.place_none_poweron));
            // In poweron mode, the account number field appears only when the server leaves a
            // choice and the operator takes accounts.
            if (decision.equals("choose") && operator.placeAccounts) {
                accountRow();
            }
        } else {
            // In manual mode, picks the "listed" empty-result text when the chosen settlement has
            // "listed" set.
            boolean settlementOnly = chosen != null && chosen.optBoolean("listed");
            boolean accountResolved = false;
            for (int index = 0; candidateArray != null && index < candidateArray.length(); index++) {
                JSONObject candidate = candidateArray.optJSONObject(index);
                if (candidate != null && "account".equals(candidate.optString("tier"))
                        && candidate.optString("queue").equals(recommended)) {
                    accountResolved = true;
                }
            }
            // First match wins. A unique answer confirmed by an account candidate comes first,
            // then a plain unique answer, then a neighbour's queue, then the lists-only account
            // notices, then "choose", then outside-area, and finally the empty texts for each
            // mode.
            status.setText(decision.equals("unique") && accountResolved
                    ? context.getString(R.string.place_unique_account, operator.name, recommended)
                    : decision.equals("unique")
                    ? !lists && !manual
                    ? context.getString(R.string.place_unique, recommended)
                    : context.getString(R.string.place_unique_lists, operator.name, recommended)
                    : neighbourQueue != null
                    ? context.getString(R.string.place_neighbours, neighbourQueue)
                    : lists && "account_outside_gpv".equals(json.optString("notice"))
                    ? context.getString(R.string.place_account_outside)
                    : lists && "account_not_found".equals(json.optString("notice"))
                    ? context.getString(R.string.place_account_not_found)
                    : decision.equals("choose")
                    ? context.getString(R.string.place_choose)
                    : lists && "outside_gpv".equals(json.optString("notice"))
                    ? context.getString(R.string.place_outside_operator)
                    : context.getString(manual
                    ? settlementOnly ? R.string.place_none_manual_listed : R.string.place_none_manual
                    : lists
                    ? R.string.place_none_lists
                    : R.string.place_none)
            );
            // The recommendation is shown as a separate note only when there is no neighbour
            // queue, because the neighbour status text already names a queue.
            if (decision.equals("choose") && recommended != null && neighbourQueue == null) {
                note(context.getString(R.string.place_choose_recommended, recommended));
            }
            // In lists mode the account row also appears after any notice starting with
            // "account_", so the user can try another number.
            if (lists && operator.placeAccounts
                    && (decision.equals("choose") || json.optString("notice").startsWith("account_"))) {
                accountRow();
            }
        }
        RadioGroup group = new RadioGroup(context);
        group.setTag("place-candidates");
        Map<String, RadioButton> buttons = new LinkedHashMap<>();
        JSONArray candidates = json.optJSONArray("candidates");
        Set<String> partialQueues = new HashSet<>();
        boolean coreHouse = false;
        boolean coreStreet = false;
        // First pass: coreHouse becomes true if any candidate is not settlement_partial.
        // coreStreet becomes true if any is neither settlement_partial nor street_other.
        for (int index = 0; candidates != null && index < candidates.length(); index++) {
            JSONObject candidate = candidates.optJSONObject(index);
            if (candidate == null) {
                continue;
            }
            String candidateTier = candidate.optString("tier");
            if ("settlement_partial".equals(candidateTier)) {
                partialQueues.add(candidate.optString("queue"));
            } else {
                coreHouse = true;
            }
            if (!"settlement_partial".equals(candidateTier) && !"street_other".equals(candidateTier)) {
                coreStreet = true;
            }
        }
        // Partial-settlement candidates are shown only when they are all there is and they span at
        // most four queues. For example, five partial queues and nothing else shows no radio
        // buttons, only the manual picker.
        boolean partialVisible = !coreHouse && partialQueues.size() <= 4;
        for (int index = 0; candidates != null && index < candidates.length(); index++) {
            JSONObject candidate = candidates.optJSONObject(index);
            if (candidate == null) {
                continue;
            }
            String candidateQueue = candidate.optString("queue");
            String candidateTier = candidate.optString("tier");
            // Skips queues the operator does not list, hidden tiers, and repeats. The first
            // candidate for a queue keeps its tier label.
            if (!operator.queues.contains(candidateQueue)
                    || ("settlement_partial".equals(candidateTier) && !partialVisible)
                    || ("street_other".equals(candidateTier) && coreStreet)
                    || buttons.containsKey(candidateQueue)) {
                continue;
            }
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setTag("place-candidate-" + candidateQueue);
            button.setText(context.getString(R.string.place_candidate, candidateQueue, tier(candidateTier)));
            button.setTextSize(16);
            button.setMinHeight(dp(48));
            group.addView(button);
            buttons.put(candidateQueue, button);
            // An excerpt is added as a muted line under its button inside the RadioGroup. Only
            // buttons are checkable, so it does not affect selection.
            if (!candidate.optString("excerpt").isEmpty()) {
                TextView excerpt = new TextView(context);
                excerpt.setText(context.getString(R.string.place_excerpt, candidate.optString("excerpt")));
                excerpt.setTextSize(13);
                excerpt.setPadding(dp(32), 0, 0, dp(8));
                excerpt.setTextColor(context.getColor(R.color.muted));
                group.addView(excerpt);
            }
        }
        if (!buttons.isEmpty()) {
            result.addView(group);
        }
        if (yasno) {
            houses(json.optJSONArray("houses"));
        }
        // Maps the checked view id back to its queue. buttons holds only RadioButtons, so excerpt
        // views never match.
        group.setOnCheckedChangeListener((view, id) -> {
            for (Map.Entry<String, RadioButton> entry : buttons.entrySet()) {
                if (entry.getValue().getId() == id) {
                    choose(entry.getKey(), recommended);
                }
            }
        });
        // The picker can choose any operator queue. Its listener is detached while the radios are
        // cleared, so no radio callback runs during clearCheck; it is then reattached so later
        // radio taps still reach choose.
        TextInputLayout choice = AddressEditor.queueChoice(context, new ArrayList<>(operator.queues), value -> {
            group.setOnCheckedChangeListener(null);
            group.clearCheck();
            group.setOnCheckedChangeListener((view, id) -> {
                for (Map.Entry<String, RadioButton> entry : buttons.entrySet()) {
                    if (entry.getValue().getId() == id) {
                        choose(entry.getKey(), recommended);
                    }
                }
            });
            choose(value, recommended);
        });
        choice.setHint(context.getString(manual ? R.string.place_queue_manual : R.string.place_other_queue));
        result.addView(choice);
        JSONObject sources = json.optJSONObject("sources");
        if (sources != null) {
            source(sources.optString("city"), R.string.place_open_city, "place-source-city");
            source(sources.optString("oblast"), R.string.place_open_oblast, "place-source-oblast");
            source(sources.optString("poweron"), R.string.place_open_poweron, "place-source-poweron");
            source(sources.optString("operator"), R.string.place_open_operator, "place-source-operator");
            source(sources.optString("yasno"), R.string.place_open_yasno, "place-source-yasno");
            source(sources.optString("list"), R.string.place_open_list, "place-source-list");
        }
        // When editing, and the server did not give a unique answer, the tracking's current queue
        // is preselected if it is among the buttons. Otherwise the recommendation is used.
        String defaultQueue = old != null && buttons.containsKey(old.key.queueId)
                && !"unique".equals(decision)
                ? old.key.queueId
                : recommended;
        if (manual && defaultQueue == null && old != null) {
            defaultQueue = old.key.queueId;
        }
        // Checking a button runs the group listener, which calls choose. A default with no button,
        // for example one filtered out above, is still chosen directly.
        if (defaultQueue != null && buttons.containsKey(defaultQueue)) {
            buttons.get(defaultQueue).setChecked(true);
        } else if (defaultQueue != null) {
            choose(defaultQueue, recommended);
        }
    }

    /**
     * Adds an account number field and check button to result. They live in result, so the next
     * reset removes them.
     */
    private void accountRow() {
        TextInputLayout field = new TextInputLayout(context);
        field.setHint(context.getString(R.string.place_account_hint));
        field.setHelperText(context.getString(R.string.place_account_helper));
        field.setTag("place-account-field");
        TextInputEditText input = new TextInputEditText(field.getContext());
        input.setTag("place-account");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(operator.placeAccountMax)});
        field.addView(input);
        result.addView(field);
        MaterialButton check = new MaterialButton(context);
        check.setText(R.string.place_account_check);
        check.setTag("place-account-check");
        result.addView(check);
        check.setOnClickListener(view -> {
            String accountNumber = input.getText() == null ? "" : input.getText().toString().trim();
            // The count is checked against the operator bounds. For min 8 and max 10, "12345678"
            // passes and "1234567" fails, and the error names "8–10".
            if (!accountNumber.matches("[0-9]{" + operator.placeAccountMin + "," + operator.placeAccountMax + "}")) {
                field.setError(context.getString(R.string.place_account_invalid, operator.name,
                        operator.placeAccountMin == operator.placeAccountMax
                                ? String.valueOf(operator.placeAccountMin)
                                : operator.placeAccountMin + "–" + operator.placeAccountMax));
                return;
            }
            field.setError(null);
            check.setEnabled(false);
            status.setText(R.string.place_resolving_poweron);
            // Reads the current generation without bumping it. A reset from editing the address
            // while this check runs makes its reply stale.
            long generation = generations[2];
            try {
                JSONObject body = new JSONObject()
                        .put("operator_id", operator.id)
                        .put("settlement_id", chosen.optString("id"))
                        .put("street", text(street))
                        .put("house", text(house))
                        .put("account", accountNumber);
                account.addressPost("/v1/places/resolve-account", body, (json, code) -> {
                    if (!dialog.isShowing() || generation != generations[2]) {
                        return;
                    }
                    check.setEnabled(true);
                    if (code != 0) {
                        status.setText(code);
                        return;
                    }
                    // reset clears the old result, including this account row, and nulls
                    // placeAccount. show then rebuilds from the reply. placeAccount is set after
                    // both, or reset would wipe it.
                    reset();
                    boolean accepted = "unique".equals(json.optString("decision"));
                    show(json);
                    if (accepted) {
                        placeAccount = accountNumber;
                    }
                });
            } catch (JSONException exception) {
                status.setText(R.string.account_network_error);
                check.setEnabled(true);
            }
        });
    }

    /**
     * Yasno replies may list house labels. Each becomes a chip that writes its label into house
     * quietly and resolves again.
     */
    private void houses(JSONArray labels) {
        if (labels == null || labels.length() == 0) {
            return;
        }
        TextView note = new TextView(context);
        note.setText(R.string.place_houses_yasno);
        note.setTextSize(14);
        note.setTag("place-houses-note");
        note.setPadding(0, dp(8), 0, 0);
        result.addView(note);
        ChipGroup group = new ChipGroup(context);
        group.setTag("place-houses");
        // At most 12 entries are read. Empty labels are skipped but still count toward the 12.
        for (int index = 0; index < labels.length() && index < 12; index++) {
            String label = labels.optString(index);
            if (label.isEmpty()) {
                continue;
            }
            Chip chip = new Chip(context);
            chip.setText(label);
            chip.setTag("place-house-" + label);
            chip.setOnClickListener(view -> {
                setting = true;
                house.setText(label);
                setting = false;
                resolve();
            });
            group.addView(chip);
        }
        result.addView(group);
    }

    private void note(String message) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextSize(14);
        text.setTag("place-recommended");
        result.addView(text);
    }

    /**
     * Adds a button that passes value to openSource. It is skipped when SourceLinks.https returns
     * an empty string for value.
     */
    private void source(String value, int label, String tag) {
        if (SourceLinks.https(value).isEmpty()) {
            return;
        }
        MaterialButton button = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label);
        button.setTag(tag);
        button.setOnClickListener(view -> openSource.accept(value));
        result.addView(button);
    }

    /**
     * Records the picked queue and enables save. The "selected" line is kept at the top of result
     * and reused by tag, so repeated picks update one view.
     */
    private void choose(String value, String recommended) {
        queue = value;
        save.setEnabled(true);
        TextView selected = result.findViewWithTag("place-queue-selected");
        if (selected == null) {
            selected = new TextView(context);
            selected.setTag("place-queue-selected");
            selected.setTextSize(15);
            result.addView(selected, 0);
        }
        String text = context.getString(R.string.place_queue_selected, value);
        // The mismatch line appears only when editing and the pick differs from the server
        // recommendation.
        selected.setText(old != null && recommended != null && !recommended.equals(value)
                ? text + "\n" + context.getString(R.string.place_queue_mismatch, recommended, value)
                : text
        );
    }

    /**
     * Adapter whose rows are exactly the last server reply. Its Filter returns empty results and
     * publishes nothing, so typing never changes the rows, and only set replaces them.
     */
    private static final class Suggestions extends BaseAdapter implements Filterable {
        private final Context context;
        private List<JSONObject> rows = Collections.emptyList();

        Suggestions(Context context) {
            this.context = context;
        }

        /**
         * The list is kept as given, not copied. search always passes a new list.
         */
        void set(List<JSONObject> value) {
            rows = value;
            notifyDataSetChanged();
        }

        @Override public int getCount() { return rows.size(); }
        @Override public JSONObject getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView only when it is a TextView. Rows show "label · detail", or just
            // the label when detail is empty.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(16);
            view.setMinHeight(padding * 3);
            JSONObject row = getItem(position);
            String detail = row.optString("detail");
            view.setText(detail.isEmpty() ? row.optString("label") : row.optString("label") + " · " + detail);
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                }

                @Override
                public CharSequence convertResultToString(Object value) {
                    // The label is the text written into the field when a row is picked.
                    return ((JSONObject) value).optString("label");
                }
            };
        }
    }
}
