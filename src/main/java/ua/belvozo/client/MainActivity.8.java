/*
 * Builds the account screens that track power supply: a picker dialog that gathers operators and
 * sends the chosen one to the right editor, a place editor dialog, and per-row sections for an
 * attached place, planned work, current outages, address outages and live power status. Every
 * section reads from account.snapshot() and adds views through the text, body, button and card
 * helpers. Actions go through account and report an int code, where 0 means success; render() then
 * rebuilds the screen. rrDialog and rrDialogOpen record the dialog on screen and are cleared only
 * by that dialog's dismiss listener, and callbacks check isDestroyed() first because they can run
 * after the activity is gone.
 */
package ua.belvozo.client;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends AppCompatActivity {
  private ScheduleRepository repository;
  AccountController account;
  private EducationStore education;
  private LocationPicker picker;
  /**
   * Holds the picker or editor dialog that is showing, set when it opens and reset to null on
   * dismiss; rrDialogOpen tracks the same span as a flag.
   */
  AlertDialog rrDialog;
  private boolean rrDialogOpen;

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
    ScheduleRepository.Operator rr = directoryOperator();
    if (rr != null) list.add(rr);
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
    // Returns before rrDialogOpen is set, so an empty list leaves no dialog state behind.
    if (list.isEmpty()) return;
    rrDialogOpen = true;
    // Holder so the locate callback can reach the picker created below.
    LocationPicker[] ref = new LocationPicker[1];
    LocationPicker p = new LocationPicker(
        this, list, map,
        (o, prefill) -> {
          // Every route passes null as the old entry, so the chosen editor creates a new one. Site
          // operators go to siteEditor, the directory operator (matched by id) goes to
          // addressEditor, and all others go to placeEditor.
          if (isDestroyed()) return;
          ScheduleRepository.Operator rrOperator = directoryOperator();
          if (sites.contains(o)) siteEditor(null, o, prefill);
          else if (rrOperator != null && rrOperator.id.equals(o.id)) addressEditor(null, prefill);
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
          ScheduleRepository.Operator rrOperator = directoryOperator();
          // The boolean tells GeoCoverage whether this is the directory operator, and address
          // search goes through the account.
          return new GeoCoverage(account::addressSearch)
              .check(o, rrOperator != null && rrOperator.id.equals(o.id), prefill, consumer);
        },
        (id, name) -> {
          Schedule.QueueKey key = new Schedule.QueueKey(id, name);
          // A queue counts as ready only when its snapshot for today exists and is PUBLISHED; a
          // missing snapshot gives false.
          Schedule.Snapshot s = Schedule.find(key, repository.snapshots(key), today());
          return s != null && s.availability == Schedule.Availability.PUBLISHED;
        },
        o -> (rr != null && rr.id.equals(o.id)) || placesAvailable(o) || sites.contains(o),
        o -> {
          if (!isDestroyed()) startEditorFor(o.id);
        });
    // Filled in after construction, so the locate callback reads the picker through ref instead of
    // capturing p.
    ref[0] = p;
    picker = p;
    rrDialog = p.dialog;
    p.dialog.setOnDismissListener(
        __ -> {
          p.close();
          // Clears picker only when it still points at this one, so a newer picker opened in the
          // meantime is kept.
          if (picker == p) picker = null;
          rrDialogOpen = false;
          rrDialog = null;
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
    rrDialogOpen = true;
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
    rrDialog = editor.dialog;
    editor.dialog.setOnDismissListener(
        __ -> {
          // Cancels lookups that are still running so their results do not reach a dismissed
          // dialog.
          editor.cancelSearches();
          rrDialogOpen = false;
          rrDialog = null;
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
    boolean phone = operator.yasnoLookup();
    // With no place attached, a help text is picked in the order phone, outages, lists, default,
    // followed by an add button; nothing is shown when placesAvailable is false.
    if (!row.hasPlace()) {
      if (!placesAvailable(operator)) return;
      body(layout,
          phone        ? R.string.place_add_help_yasno
          : outages    ? R.string.place_add_help_outages
          : lists      ? R.string.place_add_help_lists
                       : R.string.place_add_help);
      button(layout, R.string.place_add, "place-add", false,
          () -> placeEditor(row, operator));
      return;
    }
    text(layout, row.placeLabel, 16, true).setTag("place-label");
    // The fallback text is chosen first by placeSource ("directory", "listed", or anything else,
    // which counts as manual) and then by phone ahead of poweron. For example, "listed" with phone
    // false and poweron true gives place_source_listed_poweron.
    int sourceRes = "directory".equals(row.placeSource)
        ? phone ? R.string.place_source_directory_yasno
            : poweron ? R.string.place_source_directory_poweron
            : R.string.place_source_directory
        : "listed".equals(row.placeSource)
            ? phone ? R.string.place_source_listed_yasno
                : poweron ? R.string.place_source_listed_poweron
                : R.string.place_source_listed
            : phone ? R.string.place_source_manual_yasno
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
                         : lists || phone ? R.string.place_remove_body_lists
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
    boolean phone = operator.cvOutages();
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
      // The empty text is chosen in the order phone, operator-wide, address list, generic.
      text(layout, phone ? R.string.cv_outages_none : operatorWide ? R.string.operator_outages_none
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
          phone ? R.string.cv_outages_stale : R.string.place_outages_stale, 14, false)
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
    // Address-list operators that are neither phone nor operator-wide get the scope text naming
    // the operator; the others choose among the phone, operator and generic scope texts.
    if (address && !phone && !operatorWide) {
      text(layout, getString(R.string.zhytomyr_outages_scope, operator.name), 14, false)
          .setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
    } else {
      body(layout,
          phone ? operator.phoneOutages()
              ? R.string.cv_outages_scope
              : R.string.cv_outages_scope_server
              : operatorWide ? R.string.operator_outages_scope
              : R.string.outages_scope);
    }
    if (!status.sourceUrl.isEmpty()) {
      button(layout, operatorWide || phone ? R.string.place_open_operator : R.string.outages_open,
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

}
