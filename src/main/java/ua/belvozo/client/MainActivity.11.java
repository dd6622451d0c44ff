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
package ua.belvozo.client;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends AppCompatActivity {
    private PrototypeStore store;
    private ScheduleRepository repository;
    private FrameLayout bodyFrame;
    private LinearLayout content;
    /**
     * Index into repository.operators(); it is only changed from the operator choice, which then
     * rebuilds the screen.
     */
    private int operatorIndex;
    private String route = "home";
    /**
     * Number of days added to today() when a snapshot is picked; the value 1 selects the
     * tomorrow-specific missing messages.
     */
    private int dayOffset;
    private String deletionTicket;
    /**
     * Set to the current user id, with deletionTicket cleared, just before navigating to the
     * delete-account screen.
     */
    private String deletionOwner;
    /**
     * While true, the sign-in button stays disabled.
     */
    private boolean choosingAccount;
    private AppUpdate update;
    AccountController account;
    /**
     * Refresh actions for time-dependent views; bindClock runs each one once on registration,
     * while timeline adds invalidate without running it.
     */
    private final List<Runnable> clockBindings = new ArrayList<>();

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
        // The height value -2 is WRAP_CONTENT.
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -2));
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
        var problem = snapshot;
        bindClock(() -> {
            // Offline takes precedence over emergency, and both override the snapshot's own
            // problem for the current time.
            Schedule.Reason value = repository.offline() ? Schedule.Reason.OFFLINE
                    : repository.emergency() ? Schedule.Reason.EMERGENCY : problem.problem(now());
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
        parent.addView(timer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -2));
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
        var version = text(content, getString(R.string.learn_version, "0.67.0"), 14, false);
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

}
