/*
 * Builds a full-screen dialog where a person finds an address on an operator's site and saves the
 * queues read for it. The address is found either through a city, street and house cascade or, for
 * some operators, by account number. Typing in a cascade field clears the levels below it and
 * schedules a delayed lookup through the AccountController. A reply is used only while the dialog
 * shows and its generation counter still matches, so the newest request per level wins. A house or
 * account reading ends as plain queues, groups of a linked operator, or a Many result, each with
 * its own choice widgets and chosen-queue field. A geo prefill can run the whole cascade through
 * autoLevel until the person types, and save then follows one of four paths depending on which
 * result and choice are set.
 */
package ua.belvozo.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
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
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Dialog that finds an address on an operator's site and saves the queues found there. */
final class SiteEditor {
    private final Context context;
    /**
     * Carries out every site lookup and save, handing the outcome back through callbacks that
     * receive a result and an error resource id, where 0 means success.
     */
    private final AccountController account;
    /**
     * The entry being edited, or null for a new one; whether it is null changes labels, which
     * fields appear, how the dialog reopens and which save paths are open.
     */
    private final PrototypeStore.Tracking old;
    /**
     * Left package-visible so the owner can show the dialog and watch it.
     */
    final AlertDialog dialog;
    private final LinearLayout form;
    private final TextInputLayout cityField;
    private final MaterialAutoCompleteTextView city;
    private final TextInputLayout streetField;
    private final MaterialAutoCompleteTextView street;
    private final TextInputLayout houseField;
    private final MaterialAutoCompleteTextView house;
    private final TextInputEditText alias;
    private final TextView status;
    private final LinearLayout result;
    private final MaterialButton save;
    /**
     * One adapter per cascade level; their rows change only through Suggestions.set, never by the
     * widget's own filtering.
     */
    private final Suggestions cities;
    private final Suggestions streets;
    private final Suggestions houses;
    /**
     * Runs the delayed cascade searches on the main thread, so their results touch views on the
     * thread that owns them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Request counters: slots 0 to 2 belong to the city, street and house suggestion searches, and
     * slot 3 to the queue reading by house or account. A reply is used only if its slot still
     * holds the value taken when the request was made; bumping a slot silently drops whatever is
     * in flight.
     */
    private final long[] generations = new long[4];
    /**
     * The delayed search waiting per cascade level, kept so a newer keystroke or cancelSearches
     * can remove it before it runs.
     */
    private final Runnable[] pending = new Runnable[3];

    private final ScheduleRepository.Operator operator;
    /**
     * Set by showCek only when the linked operator lists queues; together with cekQueue it sends a
     * new entry to saveQueue under that operator.
     */
    private ScheduleRepository.Operator cek;
    private SiteLookup.Item chosenCity;
    private SiteLookup.Item chosenStreet;
    private SiteLookup.Item chosenHouse;
    /**
     * Queues of the last plain reading; null until show runs, and both address and account saves
     * require it.
     */
    private List<String> queues;
    /**
     * Queue chosen among those found or picked by hand; null while nothing is chosen and saved as
     * JSON null then.
     */
    private String gpv;
    /**
     * Queue chosen from the linked operator; only meaningful while cek is set.
     */
    private String cekQueue;
    /**
     * Many result of the last reading; with manyQueue it turns save into a plain queue save for a
     * new entry.
     */
    private SiteLookup.Many many;
    private String manyQueue;
    /** Address parts pre-filled from the geo lookup; they drive the automatic picks. */
    private String autoCity = "";
    /**
     * Bare street name from GeoMatch.streetName, tried only when the full street text finds no
     * unique match.
     */
    private String autoStreet = "";
    /** The street as given, matched before the bare street name. */
    private String autoStreetFull = "";
    /**
     * Left empty when GeoMatch.houseCore cannot read the pre-filled house, which stops the
     * automatic cascade after the street.
     */
    private String autoHouse = "";
    /** Cascade level a pre-filled pick runs next; -1 — stop, the person drives. */
    private int autoLevel = -1;
    /** Program-set text must not look like a person's edit. */
    private boolean setting;
    /** Whether the lookup by account number is offered. */
    private final boolean accounts;
    /**
     * True while the account field replaces the cascade; it also makes save take the account path
     * and lets account replies through.
     */
    private boolean byAccount;
    private TextInputLayout accountField;
    private TextInputEditText accountInput;
    private MaterialButton accountFind;
    private MaterialButton modeSwitch;
    /**
     * Set together with accountNumber only by a successful account reading, and cleared by any
     * edit of the number or by a mode switch, so the saved number is always the one that was read.
     */
    private PoeLookup.AccountAnswer accountAnswer;
    private String accountNumber;

    /**
     * Builds the whole view tree at once; the dialog is only created here and shown by the caller,
     * and each reopening path is deferred to the show listener because every reply is ignored
     * while the dialog is not showing.
     */
    SiteEditor(Context context, AccountController account, PrototypeStore.Tracking old,
               ScheduleRepository.Operator operator, AddressEditor.Presets presets,
               Consumer<String> openSource, GeoPrefill prefill,
               AccountController.Callback done) {
        this.context = context;
        this.account = account;
        this.old = old;
        this.operator = operator;
        int pad = dp(24);
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, 0, pad, pad / 2);
        // Site type flags; toe is recognised only by the exact siteKind string and is checked
        // again in show.
        boolean dtek = operator.dtekSite();
        boolean poe = operator.poeSite();
        boolean toe = "toe-poweron-v1".equals(operator.siteKind);
        boolean server = SiteLookup.Server.offered(operator);
        TextView intro = new TextView(context);
        // Server-offered operators get a server intro for dtek, poe or the remaining case.
        // Otherwise dtek and poe have their own intros, toe splits on whether the operator has an
        // address schedule, and anything else gets the generic intro; every text is formatted with
        // the operator name.
        intro.setText(context.getString(server
                ? dtek ? R.string.site_intro_dtek_server
                : poe ? R.string.site_intro_poe_server : R.string.site_intro_soe_server
                : dtek ? R.string.site_intro_dtek
                : poe ? R.string.site_intro_poe
                : toe ? operator.addressSchedule()
                ? R.string.site_intro_toe
                : R.string.site_intro_toe_server : R.string.site_intro, operator.name));
        intro.setTextSize(14);
        intro.setTag("site-intro");
        intro.setPadding(0, dp(8), 0, 0);
        form.addView(intro);
        // An edit shows the saved site label; a new entry with a geo prefill shows a note instead
        // and seeds the auto* fields that drive the automatic picks.
        if (old != null) {
            TextView current = new TextView(context);
            current.setText(old.siteLabel);
            current.setTextSize(16);
            current.setTag("site-current");
            current.setPadding(0, dp(8), 0, 0);
            form.addView(current);
        } else if (prefill != null) {
            TextView note = new TextView(context);
            note.setText(R.string.geo_prefilled);
            note.setTextSize(14);
            note.setTag("site-geo-note");
            note.setTextColor(context.getColor(R.color.possible));
            note.setPadding(0, dp(8), 0, 0);
            form.addView(note);
            /** A house number that cannot be matched is not pre-filled. */
            autoCity = prefill.settlement;
            autoStreet = GeoMatch.streetName(prefill.street);
            autoStreetFull = prefill.street;
            autoHouse = GeoMatch.houseCore(prefill.house) != null ? prefill.house : "";
        }
        // field appends each layout to form, so the order of these calls is the order on screen;
        // city and street accept 60 characters, the house 20.
        cityField = field(R.string.address_settlement);
        cityField.setHelperText(context.getString(R.string.site_min_letters));
        cities = new Suggestions(context);
        city = autocomplete(cityField, "site-city", cities, 60);
        streetField = field(R.string.address_street);
        streetField.setHelperText(context.getString(R.string.site_min_letters));
        streets = new Suggestions(context);
        street = autocomplete(streetField, "site-street", streets, 60);
        houseField = field(R.string.address_house);
        houses = new Suggestions(context);
        house = autocomplete(houseField, "site-house", houses, 20);
        // Street and house stay disabled until the level above is chosen; chooseCity and
        // chooseStreet enable them.
        street.setEnabled(false);
        house.setEnabled(false);
        // Account lookup is offered only on poe sites: an edit follows how the entry was first
        // saved, a new entry follows operator.siteAccounts.
        accounts = poe && (old != null ? old.siteByAccount : operator.siteAccounts);
        status = new TextView(context);
        status.setTextSize(16);
        status.setTag("site-status");
        status.setPadding(0, dp(12), 0, 0);
        // Status and result come after the three fields; accountForm later inserts its views right
        // after houseField, so they land between the fields and the status.
        form.addView(status);
        result = new LinearLayout(context);
        result.setOrientation(LinearLayout.VERTICAL);
        form.addView(result);
        TextInputLayout aliasField = new TextInputLayout(context);
        aliasField.setHint(context.getString(R.string.rr_alias));
        aliasField.setHelperText(context.getString(R.string.address_auto_name));
        alias = new TextInputEditText(aliasField.getContext());
        alias.setTag("site-alias");
        alias.setSingleLine(true);
        alias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        aliasField.addView(alias);
        // The alias field appears only for new entries, and its presets are added after it; an
        // edit keeps the saved name, as save shows.
        if (old == null) {
            form.addView(aliasField);
            presets.add(form, alias, "site-alias-");
        }
        TextView scope = new TextView(context);
        scope.setTextSize(12);
        scope.setTag("site-scope");
        scope.setText(context.getString(R.string.site_scope, operator.name));
        form.addView(scope);
        // The button that opens the operator's page appears only when the operator has one.
        if (!operator.sitePage.isEmpty()) {
            MaterialButton openPage = new MaterialButton(context, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            openPage.setText(R.string.site_open_page);
            openPage.setTag("site-open-page");
            openPage.setOnClickListener(clicked -> openSource.accept(operator.sitePage));
            form.addView(openPage);
        }
        // Save starts disabled and is enabled only by a reading or a choice; it sits in a footer
        // outside the scroll view, so it stays visible while the form scrolls.
        save = new MaterialButton(context);
        save.setText(old == null ? R.string.site_save_new : R.string.site_save_edit);
        save.setTag("site-save");
        save.setEnabled(false);
        // Must run after the three fields exist, because it places its views by their index, and
        // before the edit path below, which uses accountInput.
        if (accounts) accountForm();
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.addView(form);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getColor(R.color.background));
        MaterialToolbar toolbar = new MaterialToolbar(context);
        toolbar.setTitle(old != null ? context.getString(R.string.site_edit)
                : context.getString(R.string.place_title_region, operator.region));
        toolbar.setTag("site-toolbar");
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationContentDescription(R.string.back);
        root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Weight 1 with height 0 lets the scroll view take all height left between the toolbar and
        // the footer.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout footer = new LinearLayout(context);
        footer.setPadding(pad, 0, pad, pad / 2);
        footer.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(footer);
        dialog = new AlertDialog(context, R.style.AddressEditorTheme) {
            @Override
            protected void onCreate(Bundle state) {
                super.onCreate(state);
                setContentView(root);
                // AlertDialog may set this flag, which keeps the soft keyboard from the window;
                // clearing it lets the text fields raise the keyboard.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Drawing edge to edge, the root pads itself by the system bars, cutout and
                // keyboard, so the footer and save button sit above the keyboard; the insets are
                // consumed so no child pads for them again.
                ViewCompat.setOnApplyWindowInsetsListener(root, (child, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
                    child.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
                ViewCompat.requestApplyInsets(root);
            }

            @Override
            protected void onStart() {
                super.onStart();
                // Stretches the dialog window to the full screen once it starts.
                getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            }
        };
        toolbar.setNavigationOnClickListener(clicked -> dialog.dismiss());
        // These listeners act only on the person's edits, because watcher ignores text set while
        // setting is true. A city edit drops the chosen city, clears street and house, and
        // searches again.
        city.addTextChangedListener(watcher(() -> { chosenCity = null; clearFrom(1); search(0); }));
        city.setOnItemClickListener((parent, anchor, position, id) -> chooseCity(cities.getItem(position)));
        street.addTextChangedListener(watcher(() -> { chosenStreet = null; clearFrom(2); search(1); }));
        street.setOnItemClickListener((parent, anchor, position, id) -> chooseStreet(streets.getItem(position)));
        // A house edit keeps city and street but throws away any reading shown for the earlier
        // house.
        house.addTextChangedListener(watcher(() -> { chosenHouse = null; reset(); search(2); }));
        house.setOnItemClickListener((parent, anchor, position, id) -> chooseHouse(houses.getItem(position)));
        save.setOnClickListener(clicked -> save(done));
        if (old != null && old.siteByAccount) {
            /** An address saved by account reopens in account mode and is read again. */
            mode(true);
            accountInput.setText(old.siteAccount);
            dialog.setOnShowListener(shown -> findAccount());
        } else if (old != null) {
            // The saved texts are written silently so the watchers do not clear the chosen items
            // rebuilt just below from the stored ids.
            setting = true;
            city.setText(old.siteCity, false);
            street.setText(old.siteStreet, false);
            house.setText(old.siteHouse, false);
            setting = false;
            chosenCity = new SiteLookup.Item(old.siteCityId, old.siteCity);
            chosenStreet = new SiteLookup.Item(old.siteStreetId, old.siteStreet);
            street.setEnabled(true);
            house.setEnabled(true);
            // Reading the saved house again on show refreshes the queues, so the edit starts from
            // the site's current answer.
            dialog.setOnShowListener(shown -> chooseHouse(
                    new SiteLookup.Item(old.siteHouseId, old.siteHouse)));
        } else if (!autoCity.isEmpty()) {
            /** Seeding the city fires the cascade: every level picks itself, search and all. */
            dialog.setOnShowListener(shown -> {
                // autoLevel 0 lets the city reply pick by itself; the text is written silently, so
                // search(0) must be called directly rather than through the watcher.
                autoLevel = 0;
                setting = true;
                city.setText(autoCity, false);
                setting = false;
                search(0);
            });
        }
    }

    /** Adds the account number field, its search button and the mode switch. */
    private void accountForm() {
        accountField = new TextInputLayout(context);
        accountField.setHint(context.getString(R.string.site_account_number));
        accountField.setHelperText(context.getString(SiteLookup.Server.offered(operator)
                ? R.string.site_account_helper_server : R.string.site_account_helper));
        accountInput = new TextInputEditText(accountField.getContext());
        accountInput.setTag("site-account");
        accountInput.setSingleLine(true);
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The 10-character limit matches the upper bound of the pattern that findAccount checks.
        accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        accountField.addView(accountInput);
        LinearLayout.LayoutParams fieldSpace = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        fieldSpace.topMargin = dp(12);
        // The field goes right after the house field and its button right after that, so both sit
        // where the cascade ends.
        int at = form.indexOfChild(houseField);
        form.addView(accountField, at + 1, fieldSpace);
        accountFind = new MaterialButton(context);
        accountFind.setText(R.string.site_account_find);
        accountFind.setTag("site-account-find");
        accountFind.setOnClickListener(clicked -> findAccount());
        form.addView(accountFind, at + 2);
        modeSwitch = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        modeSwitch.setTag("site-account-switch");
        modeSwitch.setOnClickListener(clicked -> mode(!byAccount));
        // The switch is added only for new entries, above the city field; an edit stays in the
        // mode it was saved in.
        if (old == null) form.addView(modeSwitch, form.indexOfChild(cityField));
        // Editing the number discards the previous answer and any reading on screen, so a new
        // number must be looked up before saving.
        accountInput.addTextChangedListener(watcher(() -> { accountAnswer = null; accountNumber = null; reset(); }));
        // A new dialog starts in cascade mode with the account views hidden.
        mode(false);
    }

    /** The cascade and the account field never show at once. */
    private void mode(boolean on) {
        byAccount = on;
        // Clearing the reading here means a result from one mode can never be saved from the
        // other.
        reset();
        accountAnswer = null;
        accountNumber = null;
        int cascadeVisibility = on ? View.GONE : View.VISIBLE;
        int accountVisibility = on ? View.VISIBLE : View.GONE;
        cityField.setVisibility(cascadeVisibility);
        streetField.setVisibility(cascadeVisibility);
        houseField.setVisibility(cascadeVisibility);
        accountField.setVisibility(accountVisibility);
        accountFind.setVisibility(accountVisibility);
        modeSwitch.setText(on
                ? R.string.site_address_switch : R.string.site_account_switch);
        if (on) accountInput.requestFocus();
    }

    /** Looks up the queues and the address for the entered account number. */
    private void findAccount() {
        String digits = text(accountInput);
        // Accepts 4 to 10 digits only; for example "123" is too short, so the field shows an error
        // and no lookup starts.
        if (!digits.matches("[0-9]{4,10}")) {
            accountField.setError(context.getString(R.string.site_account_invalid));
            return;
        }
        accountField.setError(null);
        reset();
        status.setText(R.string.site_reading);
        // Uses slot 3, shared with the house reading, so a later house reading or reset drops this
        // reply.
        long generation = ++generations[3];
        account.siteSearch(operator, lookup -> lookup.account(digits, Instant.now()),
                (answer, error) -> {
                    // Also dropped if the person has gone back to the cascade while the lookup
                    // ran.
                    if (!dialog.isShowing() || generation != generations[3] || !byAccount) return;
                    if (error != 0) {
                        status.setText(error);
                        return;
                    }
                    accountAnswer = answer;
                    accountNumber = digits;
                    // The queues go through the same show as an address reading, and the address
                    // the site returned is added as a note under them.
                    show(answer.reading.queues);
                    note(context.getString(R.string.site_account_address,
                            answer.address), "site-account-address");
                });
    }

    /**
     * Bumps every counter so all replies in flight are ignored, and removes the delayed searches
     * not yet run.
     */
    void cancelSearches() {
        for (int level = 0; level < generations.length; level++) generations[level]++;
        for (Runnable queued : pending) if (queued != null) handler.removeCallbacks(queued);
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density, rounded; at density 2.75, 24 dp gives 66
        // px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static String text(EditText input) {
        // Trimmed text, or empty when the field has no Editable.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * Adds the layout to form at once with a 12 dp top margin, so callers fix the on-screen order
     * by calling order.
     */
    private TextInputLayout field(int hint) {
        TextInputLayout layout = new TextInputLayout(context);
        layout.setHint(context.getString(hint));
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        margin.topMargin = dp(12);
        form.addView(layout, margin);
        return layout;
    }

    private MaterialAutoCompleteTextView autocomplete(TextInputLayout layout, String tag,
                                                      Suggestions rows, int limit) {
        MaterialAutoCompleteTextView view = new MaterialAutoCompleteTextView(layout.getContext()) {
            @Override
            protected void replaceText(CharSequence selected) {
                setting = true;
                try {
                    super.replaceText(selected);
                } finally {
                    setting = false;
                }
            }

            /** Always filter, so the dropdown shows whatever the adapter holds. */
            @Override
            public boolean enoughToFilter() {
                return true;
            }
        };
        view.setTag(tag);
        view.setSingleLine(true);
        // With threshold 1 and enoughToFilter always true, the dropdown can show rows after a
        // single character, while search itself still waits for its own minimum.
        view.setThreshold(1);
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        view.setInputType(InputType.TYPE_CLASS_TEXT);
        view.setMinHeight(dp(56));
        view.setPadding(dp(16), dp(16), dp(16), dp(16));
        view.setAdapter(rows);
        // A tap on the field reopens the current suggestions.
        view.setOnClickListener(clicked -> view.showDropDown());
        layout.addView(view);
        return view;
    }

    private TextWatcher watcher(Runnable changed) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                /** A keystroke is the person speaking — the cascade steps aside. */
                if (!setting) {
                    autoLevel = -1;
                    changed.run();
                }
            }
        };
    }

    /**
     * Level 1 clears street and house, level 2 only the house; both also clear the reading through
     * reset. Each cleared field loses its text silently, its suggestions and its enabled state.
     */
    private void clearFrom(int level) {
        reset();
        if (level <= 1) {
            chosenStreet = null;
            setting = true;
            street.setText("", false);
            setting = false;
            streets.set(Collections.emptyList());
            street.setEnabled(false);
        }
        if (level <= 2) {
            chosenHouse = null;
            setting = true;
            house.setText("", false);
            setting = false;
            houses.set(Collections.emptyList());
            house.setEnabled(false);
        }
    }

    private void reset() {
        // Bumping slot 3 drops any queue reading still in flight, so a late reply cannot refill
        // the result for an address that changed.
        generations[3]++;
        queues = null;
        gpv = null;
        cek = null;
        cekQueue = null;
        many = null;
        manyQueue = null;
        result.removeAllViews();
        status.setText("");
        save.setEnabled(false);
        // The label is restored because showCek and showMany replace it.
        save.setText(old == null ? R.string.site_save_new : R.string.site_save_edit);
    }

    private void chooseCity(SiteLookup.Item item) {
        // Clearing first empties the street and house before the new city is set, so nothing below
        // belongs to an earlier city.
        clearFrom(1);
        chosenCity = item;
        setting = true;
        city.setText(item.label(), false);
        setting = false;
        // The chosen item's detail shows under the field, or the helper is cleared when it has
        // none.
        cityField.setHelperText(item.detail().isEmpty() ? null : item.detail());
        street.setEnabled(true);
        street.requestFocus();
        /** The automatic pick goes on with the pre-filled street. */
        if (!autoStreet.isEmpty() && autoLevel == 1) {
            // autoPick set autoLevel to 1 just before calling here; the street is written
            // silently, so search(1) is called directly.
            setting = true;
            street.setText(autoStreet, false);
            setting = false;
            search(1);
        }
    }

    private void chooseStreet(SiteLookup.Item item) {
        clearFrom(2);
        chosenStreet = item;
        setting = true;
        street.setText(item.name, false);
        setting = false;
        // Clears the minimum-letters hint left from typing the street.
        streetField.setHelperText(null);
        house.setEnabled(true);
        house.requestFocus();
        if (!autoHouse.isEmpty() && autoLevel == 2) {
            setting = true;
            house.setText(autoHouse, false);
            setting = false;
            // The pre-filled house is searched with autoLevel 2, so its reply can pick the house
            // by itself.
            search(2);
            return;
        }
        // The house was emptied by clearFrom, so this search stops on the length check; it only
        // cancels an older house search and empties the house suggestions.
        search(2);
    }

    private void chooseHouse(SiteLookup.Item item) {
        // Clears any reading from an earlier house before the new one starts.
        reset();
        chosenHouse = item;
        /** The automatic pick ends at the house. */
        autoLevel = -1;
        setting = true;
        house.setText(item.name, false);
        setting = false;
        // Closing every dropdown keeps a late suggestion list from covering the reading.
        city.dismissDropDown();
        street.dismissDropDown();
        house.dismissDropDown();
        status.setText(R.string.site_reading);
        long generation = ++generations[3];
        // The chosen items are captured now, so the lookup asks about this city and street even if
        // the fields change while it runs.
        SiteLookup.Item cityItem = chosenCity;
        SiteLookup.Item streetItem = chosenStreet;
        boolean hasCek = !operator.siteCekOperator.isEmpty();
        account.siteSearch(operator, lookup -> {
            // When the operator has a linked operator and the site lookup is DtekLookup, the exact
            // house is read first; if it is marked cek, its groups are returned instead of queues.
            if (hasCek && lookup instanceof DtekLookup) {
                DtekLookup.House exact = ((DtekLookup) lookup).house(cityItem, streetItem, item);
                if (exact.cek) return new Answer(null, exact.cekGroups);
            }
            try {
                return new Answer(lookup.queues(cityItem, streetItem, item), null);
            } catch (SiteLookup.Many many) {
                return new Answer(null, null, many);
            }
        }, (answer, error) -> {
            if (!dialog.isShowing() || generation != generations[3]) return;
            // With account lookup offered, this error instead suggests searching by account
            // number.
            if (error == R.string.site_poe_many && accounts) {
                /** Suggest the lookup by account number instead. */
                status.setText(R.string.site_poe_many_account);
                return;
            }
            if (error != 0) {
                status.setText(error);
            } else if (answer.many != null) {
                showMany(answer.many);
            } else if (answer.cekGroups != null) {
                showCek(answer.cekGroups);
            } else {
                show(answer.queues);
            }
        });
    }

    private void search(int level) {
        // Each new request for a level replaces the one still waiting and bumps its counter, so
        // only the latest text counts.
        Runnable previous = pending[level];
        if (previous != null) handler.removeCallbacks(previous);
        long generation = ++generations[level];
        String query = text(level == 0 ? city : level == 1 ? street : house);
        Suggestions rows = level == 0 ? cities : level == 1 ? streets : houses;
        TextInputLayout layout = level == 0 ? cityField : level == 1 ? streetField : houseField;
        // City and street need 3 characters, the house 1, and a level runs only once the level
        // above is chosen; for example, typing two letters of a city empties the list and shows
        // the minimum-letters hint.
        int minimum = level == 2 ? 1 : 3;
        if (query.length() < minimum || (level == 1 && chosenCity == null) || (level == 2 && chosenStreet == null)) {
            rows.set(Collections.emptyList());
            if (level < 2) layout.setHelperText(context.getString(R.string.site_min_letters));
            return;
        }
        // The query is taken now, but the chosen items are read when the runnable runs after the
        // 350 ms pause; a keystroke within that pause replaces it.
        pending[level] = () -> {
            if (!dialog.isShowing()) return;
            layout.setHelperText(context.getString(R.string.address_searching));
            SiteLookup.Item cityItem = chosenCity;
            SiteLookup.Item streetItem = chosenStreet;
            account.siteSearch(operator, lookup -> {
                if (level == 0) return lookup.cities(query);
                if (level == 1) return lookup.streets(cityItem, query);
                return lookup.houses(cityItem, streetItem, query);
            }, (items, error) -> {
                if (!dialog.isShowing() || generation != generations[level]) return;
                if (error != 0) {
                    // A failed search also ends the automatic cascade, so the person continues by
                    // hand.
                    autoLevel = -1;
                    rows.set(Collections.emptyList());
                    layout.setHelperText(context.getString(error));
                    return;
                }
                rows.set(items);
                // An empty list says there are no results; otherwise the city level shows the
                // chosen city's detail when one exists, and every other case clears the helper.
                String detail = items.isEmpty() ? context.getString(R.string.address_no_results)
                        : level == 0 && chosenCity != null ? chosenCity.detail() : null;
                layout.setHelperText(detail);
                // During the automatic cascade a unique match is picked at once and the dropdown
                // is not shown.
                if (autoLevel == level && autoPick(level, items)) return;
                MaterialAutoCompleteTextView input = level == 0 ? city
                        : level == 1 ? street : house;
                // The dropdown opens only for the field the person is in and only with rows to
                // show.
                if (input.hasFocus() && !items.isEmpty()) input.showDropDown();
            });
        };
        handler.postDelayed(pending[level], 350);
    }

    /** Picks this level's suggestion on the pre-filled name, or steps aside. */
    private boolean autoPick(int level, List<SiteLookup.Item> items) {
        // index stays negative when GeoMatch.unique finds no single match, and a negative index
        // stops the automatic cascade.
        int index;
        if (level == 0) {
            index = GeoMatch.unique(items, item -> GeoMatch.settlementCore(item.name),
                    GeoMatch.settlementCore(autoCity));
        } else if (level == 1) {
            index = GeoMatch.unique(items, item -> GeoMatch.core(item.name),
                    GeoMatch.core(autoStreetFull));
        } else {
            index = GeoMatch.unique(items, item -> GeoMatch.houseCore(item.name),
                    GeoMatch.houseCore(autoHouse));
        }
        // A street is first matched on the full pre-filled text, then on the bare name; only if
        // both fail does the cascade stop.
        if (level == 1 && index < 0) {
            index = GeoMatch.unique(items, item -> GeoMatch.streetCore(item.name),
                    GeoMatch.streetCore(autoStreet));
        }
        if (index < 0) {
            autoLevel = -1;
            return false;
        }
        // Set before choosing, so chooseCity or chooseStreet sees the next level and carries on;
        // for example, a unique city makes autoLevel 1, and chooseCity fills the street and
        // searches it. chooseHouse sets it back to -1.
        autoLevel = level + 1;
        if (level == 0) chooseCity(items.get(index));
        else if (level == 1) chooseStreet(items.get(index));
        else chooseHouse(items.get(index));
        return true;
    }

    private void show(List<String> found) {
        queues = found;
        // queueNumbers comes from SiteLookup.gpv, while queuesText gives the full list of
        // scheduled queues shown as a separate note.
        List<String> queueNumbers = SiteLookup.gpv(found);
        String scheduled = SiteSchedule.queuesText(context, found);
        if (queueNumbers.size() == 1) {
            status.setText(context.getString(R.string.site_gpv_one, operator.name, queueNumbers.get(0)));
        } else if (queueNumbers.size() > 1) {
            status.setText(context.getString(R.string.site_gpv_several, String.join(", ", queueNumbers)));
        } else {
            status.setText(context.getString(R.string.site_gpv_none, operator.name));
        }
        if (!scheduled.isEmpty()) {
            note(context.getString(R.string.site_queues_all, scheduled), "site-queues");
        }
        RadioGroup gpvs = new RadioGroup(context);
        gpvs.setTag("site-gpv-choices");
        Map<Integer, String> choices = new HashMap<>();
        // Radio buttons appear only when more than one queue is found; the map turns a checked
        // button id back into its queue.
        if (queueNumbers.size() > 1) {
            for (String queue : queueNumbers) {
                RadioButton button = new RadioButton(context);
                button.setId(View.generateViewId());
                button.setTag("site-gpv-" + queue);
                button.setText(context.getString(R.string.queue_label, queue));
                button.setTextSize(16);
                button.setMinHeight(dp(48));
                gpvs.addView(button);
                choices.put(button.getId(), queue);
            }
            result.addView(gpvs);
            gpvs.setOnCheckedChangeListener((group, id) -> {
                if (choices.containsKey(id)) choose(choices.get(id));
            });
        }
        boolean toe = "toe-poweron-v1".equals(operator.siteKind);
        // Outside toe, any of the operator's queues can be picked; picking one clears the radio
        // check with the listener detached, then reattaches it and records the hand-picked queue.
        if (!toe) {
            /** Any of the operator's queues can be picked by hand. */
            TextInputLayout free = AddressEditor.queueChoice(context, operator.queues, queue -> {
                gpvs.setOnCheckedChangeListener(null);
                gpvs.clearCheck();
                gpvs.setOnCheckedChangeListener((group, id) -> {
                    if (choices.containsKey(id)) choose(choices.get(id));
                });
                choose(queue);
            });
            free.setHint(context.getString(queueNumbers.isEmpty()
                    ? R.string.site_gpv_known : R.string.site_gpv_other));
            result.addView(free);
        } else if (queueNumbers.size() > 1) {
            // A toe result with several queues gets a note, and a chosen city with this exact name
            // gets a different one.
            boolean ternopil = chosenCity != null && chosenCity.name.equals("Тернопіль (Тернопільська ОТГ)");
            note(context.getString(ternopil
                    ? R.string.site_toe_two_sources : R.string.site_toe_several), "site-toe-two");
        }
        if (queueNumbers.isEmpty()) {
            note(context.getString(operator.dtekSite()
                    ? R.string.site_follows_house_dtek
                    : toe ? R.string.site_follows_house_toe : R.string.site_follows_house),
                    "site-follows-house");
        }
        /** Preselects the saved queue, or the only one found. */
        String suggested = old != null && queueNumbers.contains(old.siteGpv) ? old.siteGpv
                : old != null && queueNumbers.isEmpty() && !old.siteGpv.isEmpty() && !toe ? old.siteGpv
                : queueNumbers.size() == 1 ? queueNumbers.get(0) : null;
        if (suggested != null) {
            /** Marks the matching radio button as well. */
            for (Map.Entry<Integer, String> entry : choices.entrySet()) {
                if (entry.getValue().equals(suggested)) gpvs.check(entry.getKey());
            }
            choose(suggested);
        }
        // Save is allowed with at most one queue found, even with none chosen, where gpv is saved
        // as null; with several queues one must be chosen first.
        save.setEnabled(queueNumbers.size() <= 1 || gpv != null);
    }

    private void showCek(List<String> queues) {
        // The linked operator comes from the account's current snapshot; if it lists no queues,
        // cek stays null and the reading cannot be saved.
        ScheduleRepository.Operator linked = account.snapshot().operator(operator.siteCekOperator);
        if (linked.queues.isEmpty()) {
            status.setText(context.getString(R.string.site_cek_unavailable, "ЦЕК"));
            return;
        }
        cek = linked;
        // An edit only explains that the address belongs to the linked operator; save stays
        // disabled.
        if (old != null) {
            status.setText(context.getString(R.string.site_cek_edit, cek.name));
            return;
        }
        if (queues.size() == 1) {
            status.setText(context.getString(R.string.site_cek_one, cek.name, queues.get(0)));
        } else if (queues.size() > 1) {
            status.setText(context.getString(R.string.site_cek_several, cek.name, String.join(", ", queues)));
        } else {
            status.setText(context.getString(R.string.site_cek_none, cek.name));
        }
        RadioGroup groups = new RadioGroup(context);
        groups.setTag("site-cek-choices");
        Map<Integer, String> choices = new HashMap<>();
        if (queues.size() > 1) {
            for (String queue : queues) {
                RadioButton button = new RadioButton(context);
                button.setId(View.generateViewId());
                button.setTag("site-cek-" + queue);
                button.setText(context.getString(R.string.queue_label, queue));
                button.setTextSize(16);
                button.setMinHeight(dp(48));
                groups.addView(button);
                choices.put(button.getId(), queue);
            }
            result.addView(groups);
            groups.setOnCheckedChangeListener((group, id) -> {
                if (choices.containsKey(id)) chooseCek(choices.get(id));
            });
        }
        // With no groups found, any of the linked operator's queues can be picked by hand.
        if (queues.isEmpty()) {
            result.addView(AddressEditor.queueChoice(context, cek.queues, this::chooseCek));
        }
        /** Saving stores a queue of the linked operator. */
        save.setText(R.string.site_save_new);
        // A single group is chosen at once, but only if the linked operator lists it.
        if (queues.size() == 1 && cek.queues.contains(queues.get(0))) {
            chooseCek(queues.get(0));
        }
    }

    private void showMany(SiteLookup.Many found) {
        many = found;
        // The site's match level names the scope in the status text; any value other than house or
        // street is described as the settlement.
        int level = "house".equals(found.match) ? R.string.site_many_house
                : "street".equals(found.match) ? R.string.site_many_street
                : R.string.site_many_settlement;
        String list = String.join(", ", found.queues);
        status.setText(context.getString(found.queues.size() == 1 ? R.string.site_many_one
                        : R.string.site_many_several, operator.name, context.getString(level), list));
        // save stays disabled for an edit, as no queue is chosen here.
        if (old != null) {
            /** An edit only explains the match; no queue is offered. */
            note(context.getString(R.string.site_many_edit), "site-many-edit");
            return;
        }
        RadioGroup groups = new RadioGroup(context);
        groups.setTag("site-many-choices");
        Map<Integer, String> choices = new HashMap<>();
        if (found.queues.size() > 1) {
            for (String queue : found.queues) {
                RadioButton button = new RadioButton(context);
                button.setId(View.generateViewId());
                button.setTag("site-many-" + queue);
                button.setText(context.getString(R.string.queue_label, queue));
                button.setTextSize(16);
                button.setMinHeight(dp(48));
                groups.addView(button);
                choices.put(button.getId(), queue);
            }
            result.addView(groups);
            groups.setOnCheckedChangeListener((group, id) -> {
                if (choices.containsKey(id)) chooseMany(choices.get(id));
            });
        }
        /** Any of the operator's queues can be picked by hand. */
        TextInputLayout free = AddressEditor.queueChoice(context, operator.queues, queue -> {
            groups.setOnCheckedChangeListener(null);
            groups.clearCheck();
            groups.setOnCheckedChangeListener((group, id) -> {
                if (choices.containsKey(id)) chooseMany(choices.get(id));
            });
            chooseMany(queue);
        });
        free.setHint(context.getString(R.string.site_gpv_other));
        result.addView(free);
        note(context.getString(accounts
                ? R.string.site_many_note_account : R.string.site_many_note), "site-many-note");
        save.setText(R.string.site_save_new);
        // A single queue is chosen at once; with several, save waits for a choice.
        if (found.queues.size() == 1) chooseMany(found.queues.get(0));
    }

    private void chooseMany(String queue) {
        // Ignores a queue the operator does not list, and any call when no Many result is shown.
        if (many == null || !operator.queues.contains(queue)) return;
        manyQueue = queue;
        save.setEnabled(true);
        // The chosen-queue line is created once and then reused, so repeated choices change one
        // line instead of adding more.
        TextView line = result.findViewWithTag("site-many-saved-as");
        if (line == null) {
            line = new TextView(context);
            line.setTag("site-many-saved-as");
            line.setTextSize(15);
            line.setPadding(0, dp(8), 0, 0);
            result.addView(line);
        }
        line.setText(context.getString(R.string.site_many_saved_as, queue));
    }

    private void chooseCek(String queue) {
        // Accepts only queues the linked operator lists, and only while a linked reading is shown.
        if (cek == null || !cek.queues.contains(queue)) return;
        cekQueue = queue;
        save.setEnabled(true);
        TextView line = result.findViewWithTag("site-cek-saved-as");
        if (line == null) {
            line = new TextView(context);
            line.setTag("site-cek-saved-as");
            line.setTextSize(15);
            line.setPadding(0, dp(8), 0, 0);
            result.addView(line);
        }
        line.setText(context.getString(R.string.site_cek_saved_as, queue, cek.name));
    }

    private void note(String value, String tag) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(14);
        view.setTag(tag);
        view.setPadding(0, dp(8), 0, 0);
        result.addView(view);
    }

    /**
     * Records the chosen queue and enables save; the line stating it is placed first in the result
     * area and reused on later choices.
     */
    private void choose(String queue) {
        gpv = queue;
        save.setEnabled(true);
        TextView chosen = result.findViewWithTag("site-gpv-selected");
        if (chosen == null) {
            chosen = new TextView(context);
            chosen.setTag("site-gpv-selected");
            chosen.setTextSize(15);
            result.addView(chosen, 0);
        }
        chosen.setText(context.getString(R.string.site_gpv_selected, queue));
    }

    private void save(AccountController.Callback done) {
        // The paths are tried in order: a linked-operator queue for a new entry, a Many queue for
        // a new entry in cascade mode, account mode, and finally the address with its queues.
        if (cek != null && cekQueue != null && old == null) {
            saveQueue(cek, cekQueue, done);
            return;
        }
        if (many != null && manyQueue != null && old == null && !byAccount) {
            saveQueue(operator, manyQueue, done);
            return;
        }
        if (byAccount) {
            saveAccount(done);
            return;
        }
        // Does nothing while the account is busy or before the three address parts and a reading
        // are present.
        if (account.busy() || chosenCity == null || chosenStreet == null || chosenHouse == null
                || queues == null) return;
        try {
            JSONArray gpvArray = new JSONArray();
            // A null queue is stored as JSON null, so the array keeps every entry of the reading
            // in order.
            for (String queue : queues) gpvArray.put(queue == null ? JSONObject.NULL : queue);
            JSONObject site = new JSONObject().put("operator_id", operator.id).put("city", chosenCity.name)
                    .put("street", chosenStreet.name).put("house", chosenHouse.name)
                    .put("queues", gpvArray).put("gpv", gpv == null ? JSONObject.NULL : gpv);
            // Ids are stored only when positive, so items without a site id are saved by name
            // only.
            if (chosenCity.id > 0) site.put("city_id", chosenCity.id);
            if (chosenStreet.id > 0) site.put("street_id", chosenStreet.id);
            if (chosenHouse.id > 0) site.put("house_id", chosenHouse.id);
            save.setEnabled(false);
            status.setText(R.string.address_saving);
            // A new entry uses the alias as typed; an edit sends an empty name for an
            // automatically named entry and keeps the saved name otherwise.
            String entered = old == null ? text(alias)
                    : old.autoName ? "" : old.name;
            account.saveSite(old, site, entered, old == null || old.notificationsEnabled, error -> {
                // Once the dialog is closed, the outcome is neither shown nor passed to done.
                if (!dialog.isShowing()) return;
                if (error == 0) dialog.dismiss();
                else {
                    status.setText(error);
                    save.setEnabled(true);
                }
                done.done(error);
            });
        } catch (JSONException ignored) {
            status.setText(R.string.site_unavailable);
        }
    }

    /** Saves the address and queues found by account number. */
    private void saveAccount(AccountController.Callback done) {
        // Needs a successful account answer for the number still in the field, plus its queues.
        if (account.busy() || accountAnswer == null || accountNumber == null
                || queues == null) return;
        try {
            JSONArray gpvs = new JSONArray();
            for (String queue : queues) gpvs.put(queue == null ? JSONObject.NULL : queue);
            // The address the site returned goes in the city field, with street and house left
            // empty, and the account number is added so the entry can be read again by account.
            JSONObject site = new JSONObject().put("operator_id", operator.id)
                    .put("city", accountAnswer.address).put("street", "").put("house", "")
                    .put("queues", gpvs).put("gpv", gpv == null ? JSONObject.NULL : gpv)
                    .put("account", accountNumber);
            save.setEnabled(false);
            status.setText(R.string.address_saving);
            String entered = old == null ? text(alias)
                    : old.autoName ? "" : old.name;
            account.saveSite(old, site, entered, old == null || old.notificationsEnabled, error -> {
                if (!dialog.isShowing()) return;
                if (error == 0) dialog.dismiss();
                else {
                    status.setText(error);
                    save.setEnabled(true);
                }
                done.done(error);
            });
        } catch (JSONException ignored) {
            status.setText(R.string.site_unavailable);
        }
    }

    private void saveQueue(ScheduleRepository.Operator target, String queue, AccountController.Callback done) {
        // Needs the full address even though only the queue is saved, because the default name is
        // built from it.
        if (account.busy() || chosenCity == null || chosenStreet == null || chosenHouse == null) return;
        String entered = text(alias);
        if (entered.isEmpty()) {
            // With no alias, the name is built as city label, street and house joined by commas,
            // then cut to 60 characters to match the alias limit.
            entered = chosenCity.label() + ", " + chosenStreet.name + ", " + chosenHouse.name;
        }
        if (entered.length() > 60) entered = entered.substring(0, 60);
        save.setEnabled(false);
        status.setText(R.string.address_saving);
        // A null first argument makes this a new entry keyed only by the target operator and
        // queue, with no site address stored.
        account.save(null, entered, new Schedule.QueueKey(target.id, queue), error -> {
            if (!dialog.isShowing()) return;
            if (error == 0) dialog.dismiss();
            else {
                status.setText(error);
                save.setEnabled(true);
            }
            done.done(error);
        });
    }

    /**
     * Adapter for one cascade field; its rows are replaced as a whole by set.
     */
    private static final class Suggestions extends BaseAdapter implements Filterable {
        private final Context context;
        private List<SiteLookup.Item> rows = Collections.emptyList();

        Suggestions(Context context) {
            this.context = context;
        }

        void set(List<SiteLookup.Item> items) {
            // Keeps the given list itself and redraws the dropdown.
            rows = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public SiteLookup.Item getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a TextView when one is passed in; rows get 16 dp padding and a 48 dp minimum
         * height, and show the label followed by " · " and the detail when there is one.
         */
        @Override
        public View getView(int position, View reused, ViewGroup parent) {
            TextView view = reused instanceof TextView ? (TextView) reused : new TextView(context);
            int pad = (int) (context.getResources().getDisplayMetrics().density * 16);
            view.setPadding(pad, pad, pad, pad);
            view.setTextSize(16);
            view.setMinHeight(pad * 3);
            SiteLookup.Item item = getItem(position);
            String detail = item.detail();
            view.setText(detail.isEmpty() ? item.label() : item.label() + " · " + detail);
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence text, FilterResults result) {
                }

                @Override
                public CharSequence convertResultToString(Object value) {
                    // The label is the text the field receives when a row is picked.
                    return ((SiteLookup.Item) value).label();
                }
            };
        }
    }

    /**
     * The outcome of a house reading; only one of its three fields is set, and chooseHouse checks
     * many, then cekGroups, then queues.
     */
    private static final class Answer {
        final List<String> queues;
        final List<String> cekGroups;
        final SiteLookup.Many many;

        Answer(List<String> queues, List<String> cekGroups) {
            this(queues, cekGroups, null);
        }

        Answer(List<String> queues, List<String> cekGroups, SiteLookup.Many many) {
            this.queues = queues;
            this.cekGroups = cekGroups;
            this.many = many;
        }
    }
}
