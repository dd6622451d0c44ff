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
package ua.belvozo.client;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends AppCompatActivity {
    private MaterialToolbar toolbar;
    private FrameLayout bodyFrame;
    private PrototypeStore store;
    /**
     * Index into repository.operators(); the editor, areaOptions and saveEditor all read the
     * operator at this index, so it must be updated before any of them run.
     */
    private int operatorIndex;
    private LinearLayout content;
    private String route = "home";
    private String trackingId;
    private String draftName = "";
    private String draftQueue = "";
    private String draftArea = "";
    /**
     * These three values, with originalServerVersion, are put into the base tracking in saveEditor
     * instead of the stored tracking's current values.
     */
    private boolean originalNotifications = true;
    private int originalPosition;
    private long originalServerVersion;
    private ChoiceField operatorInput;
    private ChoiceField queueInput;
    private ChoiceField areaInput;
    private ScheduleRepository repository;
    /**
     * 0 for today and 1 for tomorrow; dateSwitch uses it as an index into a two-element id array,
     * so no other value is valid.
     */
    private int dayOffset;
    private TextInputLayout nameField;
    private TextInputEditText nameInput;
    AccountController account;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when installUpdate sends the user to the unknown-sources settings screen; resumeInstall
     * clears it and uses it to continue the install exactly once.
     */
    private boolean installAfterPermission;
    private String selectedTrackingId;
    private List<Education.Feature> announcement;
    private boolean educationSuppressed;
    private boolean resumed;
    private AppUpdate update;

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
     * 1 is reported: 2 shows update_latest and anything else shows update_failed.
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
            if (force && result != 1) message(result == 2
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
        // status(1, null) is reported to AppInstall.
        Intent confirmation = AppInstall.takeConfirmation();
        if (confirmation != null) {
            try {
                startActivity(confirmation);
            } catch (ActivityNotFoundException missing) {
                AppInstall.status(1, null);
            }
        }
        int state = AppInstall.state();
        // State 3 is the one shown as update_install_failed. It is acknowledged so the Snackbar
        // appears once, and a browser download action is added when a release is still available.
        if (state == 3) {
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
     * Disabled while AppInstall is busy. State 1 shows download progress, or the plain downloading
     * text when percent is negative; for example, percent 42 fills update_downloading_percent with
     * 42. State 2 shows installing, and any other state shows the normal download label.
     */
    private void installLabel(MaterialButton button) {
        int state = AppInstall.state();
        int percent = AppInstall.percent();
        button.setEnabled(!AppInstall.busy());
        button.setText(state == 1
                ? percent < 0 ? getString(R.string.update_downloading)
                : getString(R.string.update_downloading_percent, percent)
                : state == 2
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

}
