/*
 * Builds the main screen's cards from the account snapshot and opens the editor dialogs for sites,
 * addresses, queues and RR numbers. Each editor dialog stores itself in rrDialog and sets
 * rrDialogOpen when opened, and its dismiss listener clears both. A save callback result of 0
 * means success: the activity returns to the home root (or re-renders) and shows a saved message,
 * while any other code is shown as a message. startEditor pushes the current screen onto
 * backStack, fills the draft and original fields from the tracking or a prefill key, switches
 * route to "edit" and renders.
 */
package ua.belvozo.client;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends AppCompatActivity {
    AccountController account;
    /**
     * Current outage cards are only built when this is 0, the view for today.
     */
    private int dayOffset;
    private EducationStore education;
    /**
     * Index into repository.operators(), set by startEditor and startEditorFor.
     */
    private int operatorIndex;
    /**
     * The original fields are captured in startEditor after the draft values are chosen, so the
     * draft fields start out equal to them.
     */
    private int originalOperator;
    private int originalPosition;
    private long originalServerVersion;
    private ScheduleRepository repository;
    /**
     * Holds whichever editor dialog is showing (site, address, queue or RR), not just the RR one;
     * each dismiss listener resets it to null.
     */
    AlertDialog rrDialog;
    private boolean rrDialogOpen;
    private String trackingId;
    /**
     * Either "home" or "edit" in this code; startEditor sets "edit" before rendering.
     */
    private String route = "home";
    private String draftName = "";
    private String draftQueue = "";
    private String originalName = "";
    private String originalQueue = "";
    private String draftArea = "";
    private String originalArea = "";
    private boolean originalNotifications = true;
    /**
     * startEditor pushes screenState() here before it overwrites the editor fields.
     */
    private final ArrayList<Bundle> backStack = new ArrayList<>();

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
            ((android.view.View) card.getParent()).setTag("site-now");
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
            ((android.view.View) card.getParent()).setTag("outage-now");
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
        ((android.view.View) card.getParent()).setTag("planned-day");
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
        rrDialogOpen = true;
        SiteEditor editor = new SiteEditor(this, account, existing, operator,
                this::namePresets, this::openSource, prefill, result -> {
            if (!isDestroyed() && result == 0) {
                if (existing == null) goRoot("home");
                else render();
                message(R.string.saved);
            }
        });
        rrDialog = editor.dialog;
        // Runs on every dismiss, whether saved or cancelled, so pending searches are cancelled and
        // the dialog state is cleared.
        editor.dialog.setOnDismissListener(dialog -> {
            editor.cancelSearches();
            rrDialogOpen = false;
            rrDialog = null;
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
        rrDialogOpen = true;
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
        rrDialog = editor.dialog;
        editor.dialog.setOnDismissListener(dialog -> {
            editor.cancelSearches();
            rrDialogOpen = false;
            rrDialog = null;
        });
        editor.dialog.show();
    }

    /**
     * Offers the queues of the existing entry's operator. Unlike the other editors, its dismiss
     * listener has no searches to cancel.
     */
    private void addressQueue(PrototypeStore.Tracking existing) {
        rrDialogOpen = true;
        AddressQueueDialog editor = new AddressQueueDialog(this, account, existing,
                repository.operator(existing.key.operatorId).queues,
                account.snapshot().rrEnabled ? () -> rrEditor(null) : null, result -> {
            if (!isDestroyed() && result == 0) {
                goRoot("home");
                message(R.string.saved);
            }
        });
        rrDialog = editor.dialog;
        editor.dialog.setOnDismissListener(dialog -> {
            rrDialogOpen = false;
            rrDialog = null;
        });
        editor.dialog.show();
    }

    /**
     * Builds the RR dialog in code. The number field applies only to new entries, and the alias
     * can be set for both new and existing ones.
     */
    private void rrEditor(PrototypeStore.Tracking existing) {
        rrDialogOpen = true;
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
        rrDialog = dialog;
        dialog.setOnDismissListener(value -> {
            rrDialogOpen = false;
            rrDialog = null;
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
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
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
}
