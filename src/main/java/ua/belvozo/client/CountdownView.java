/*
 * Shows the main countdown as a vertical stack: a state line with a colored dot, a large value, a
 * caption and an optional next-outage line. The short update asks Schedule.countdown for a Timer,
 * then hands it to the long update, which maps the timer kind and reason to text, colors and
 * visibility. Each call resets the shared defaults first, so the view can be reused for every
 * refresh. The failure set through failure() is only read when the timer reports OFFLINE.
 */
package ua.belvozo.client;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textview.MaterialTextView;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/** Hero countdown timer. */
final class CountdownView extends LinearLayout {
    private final TextView state; private final TextView value; private final TextView caption; private final TextView next;
    /**
     * The dot is given 14dp bounds by hand because setCompoundDrawablesRelative keeps a drawable's
     * existing bounds.
     */
    private final GradientDrawable indicator = new GradientDrawable();
    /**
     * Stays NETWORK until failure() is called. It is read only in the OFFLINE branch.
     */
    private ScheduleRepository.Failure failure = ScheduleRepository.Failure.NETWORK;

    CountdownView(Context context) {
        super(context); setOrientation(VERTICAL);
        state = label(16, false, R.color.ink, "timer-state");
        indicator.setShape(GradientDrawable.OVAL); indicator.setBounds(0, 0, dp(14), dp(14));
        // The relative setter places the dot at the start edge, so it flips in right-to-left
        // layouts.
        state.setCompoundDrawablesRelative(indicator, null, null, null); state.setCompoundDrawablePadding(dp(10));
        value = label(72, true, R.color.ink, "timer-value"); value.setPadding(0, dp(8), 0, 0);
        value.setLetterSpacing(-0.045f);
        caption = label(16, false, R.color.muted, "timer-caption"); next = label(17, false, R.color.ink, "timer-next");
        next.setPadding(0, dp(12), 0, 0);
    }
    /**
     * Storing a failure does not redraw anything. It takes effect on the next update.
     */
    void failure(ScheduleRepository.Failure failure) { this.failure = failure; } private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(int size, boolean bold, int color, String tag) {
        TextView view = new MaterialTextView(getContext()); view.setTextSize(size);
        view.setTextColor(getContext().getColor(color)); view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false); view.setTag(tag); addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view;
    }
    private String string(int id) { return getContext().getString(id); }
    /**
     * SERVER and REJECTED get their own reasons. Every other value, including NETWORK, falls back
     * to reason_offline.
     */
    static int offlineReason(ScheduleRepository.Failure failure) {
        if (failure == ScheduleRepository.Failure.SERVER) return R.string.reason_server_error;
        if (failure == ScheduleRepository.Failure.REJECTED) return R.string.reason_feed_rejected;
        return R.string.reason_offline;
    }

    void update(Schedule.QueueKey queue, List<Schedule.Snapshot> snapshots, Instant now, boolean offline,
            boolean emergency) {
        // Timers computed here are never treated as coming from an ongoing source.
        update(queue, snapshots, Schedule.countdown(queue, snapshots, now, offline, emergency), now, false);
    }

    void update(Schedule.QueueKey queue, List<Schedule.Snapshot> snapshots, Schedule.Timer timer,
            Instant now, boolean rrOngoingSource) {
        // A value counts as a countdown when the kind is UNTIL or an end time is known. It then
        // gets 72sp, while word-only values shrink to 32sp.
        boolean countdown = timer.kind == Schedule.TimerKind.UNTIL || timer.endsAt != null;
        value.setTextSize(countdown ? 72 : 32);
        indicator.setColor(getContext().getColor(timer.kind == Schedule.TimerKind.CURRENT_OFF ? R.color.off
                : timer.kind == Schedule.TimerKind.POSSIBLE_NOW ? R.color.possible : R.color.accent));
        // These defaults are reset before the switch because the view is reused, and each case
        // overrides only what differs.
        state.setText(R.string.scheduled_on);
        caption.setVisibility(VISIBLE); next.setVisibility(GONE);
        switch (timer.kind) {
            case UNTIL:
                showDuration(timer.minutes); caption.setText(R.string.until_caption);
                // When the source reports an ongoing outage with an end, start and end are shown
                // directly. The start omits its date if it falls today, and the end omits its date
                // if it falls on the start's day. So a 23:00 start tonight ending at 02:00 shows
                // as "23:00" and "dd.MM · 02:00".
                if (rrOngoingSource && timer.endsAt != null) {
                    boolean sameStart = timer.startsAt.atZone(Schedule.ZONE).toLocalDate().equals(now.atZone(Schedule.ZONE).toLocalDate());
                    String startPattern = sameStart ? "HH:mm" : "dd.MM · HH:mm";
                    boolean sameEnd = timer.endsAt.atZone(Schedule.ZONE).toLocalDate().equals(timer.startsAt.atZone(Schedule.ZONE).toLocalDate());
                    String endPattern = sameEnd ? "HH:mm" : "dd.MM · HH:mm";
                    next.setText(getContext().getString(R.string.next_outage,
                            DateTimeFormatter.ofPattern(startPattern, Locale.ROOT)
                                    .withZone(Schedule.ZONE).format(timer.startsAt),
                            DateTimeFormatter.ofPattern(endPattern, Locale.ROOT)
                                    .withZone(Schedule.ZONE).format(timer.endsAt)));
                    next.setVisibility(VISIBLE);
                } else showOutage(snapshots, timer.startsAt, now);
                break;
            case CURRENT_OFF:
                state.setText(R.string.current_off);
                if (timer.endsAt != null) {
                    showDuration(timer.minutes); caption.setText(R.string.until_restoration);
                    boolean sameDay = timer.endsAt.atZone(Schedule.ZONE).toLocalDate().equals(now.atZone(Schedule.ZONE).toLocalDate());
                    next.setText(getContext().getString(R.string.restoration_at,
                            DateTimeFormatter.ofPattern(sameDay ? "HH:mm" : "dd.MM · HH:mm", Locale.ROOT)
                                    .withZone(Schedule.ZONE).format(timer.endsAt)));
                    next.setVisibility(VISIBLE);
                } else { value.setText(R.string.power_off);
                    // The tomorrow message appears only when tomorrow is unavailable, the source
                    // is not ongoing, and every slot still ahead today is OFF.
                    boolean tomorrowNeeded = !rrOngoingSource && timer.tomorrowUnavailable
                            && offThroughMidnight(queue, snapshots, now);
                    caption.setText(tomorrowNeeded ? R.string.restoration_needs_tomorrow
                            : R.string.restoration_unknown); showOutage(snapshots, timer.startsAt, now); }
                break;
            case POSSIBLE_NOW: state.setText(R.string.by_schedule); value.setText(R.string.possible); caption.setText(R.string.possible_caption); break;
            case NO_MORE:
                if (rrOngoingSource) { value.setText(R.string.no_more_short); caption.setText(R.string.rr_in_source); break; }
                // Looks up tomorrow's snapshot in the queue to tell a missing schedule from an
                // unreliable one.
                Schedule.Snapshot tomorrow = Schedule.find(queue, snapshots, now.atZone(Schedule.ZONE).toLocalDate().plusDays(1));
                value.setText(R.string.no_more_short);
                caption.setText(timer.tomorrowUnavailable ? (tomorrow != null && tomorrow.availability == Schedule.Availability.NOT_PUBLISHED
                        ? R.string.tomorrow_missing : R.string.tomorrow_unreliable)
                        : R.string.in_published_schedule); break;
            // Covers every other timer kind. The gray dot overrides the color chosen above.
            default: state.setText(R.string.timer_unavailable); indicator.setColor(getContext().getColor(R.color.muted)); int heading; int detail;
                switch (timer.reason) {
                    // Offline heading and detail both follow the stored failure, in the same way
                    // as offlineReason.
                    case OFFLINE: heading = failure == ScheduleRepository.Failure.SERVER ? R.string.server_error_title : failure == ScheduleRepository.Failure.REJECTED ? R.string.feed_rejected_title : R.string.offline_title; detail = offlineReason(failure); break;
                    case STALE: heading = R.string.stale_title; detail = R.string.reason_stale; break;
                    case EMERGENCY: heading = R.string.emergency_title; detail = R.string.reason_emergency; break;
                    case SOURCE_ERROR: heading = R.string.source_error_title; detail = R.string.source_error; break;
                    case FUTURE_TIMESTAMP: heading = R.string.time_error_title; detail = R.string.reason_future; break;
                    case INCOMPLETE: heading = R.string.incomplete_title; detail = R.string.incomplete; break;
                    default: heading = R.string.missing_title; detail = R.string.reason_missing;
                }
                value.setText(heading); caption.setText(detail);
        }
    }

    private boolean offThroughMidnight(Schedule.QueueKey queue,
            List<Schedule.Snapshot> snapshots, Instant now) {
        Schedule.Snapshot today = Schedule.find(queue, snapshots, now.atZone(Schedule.ZONE).toLocalDate());
        // An incomplete or missing day cannot prove that the power stays off through midnight.
        if (today == null || !today.complete()) return false;
        // Slots that already ended are skipped. Any later slot that is not OFF means power returns
        // before midnight.
        for (Schedule.Slot slot : today.slots) if (slot.end(today.date).isAfter(now)
                && slot.state != Schedule.State.OFF) return false;
        return true;
    }

    private void showDuration(long minutes) {
        // Zero minutes gets its own text. Otherwise the hours and the remainder are passed in, so
        // 135 minutes gives 2 and 15.
        SpannableString duration = new SpannableString(minutes == 0 ? string(R.string.duration_less_minute)
                : getContext().getString(R.string.duration, minutes / 60, minutes % 60));
        // Shrinks the first occurrence of each listed unit to 76%, so the digits stand out. Units
        // missing from the string are skipped.
        for (String unit : new String[]{"год", "хв"}) {
            int start = duration.toString().indexOf(unit);
            if (start >= 0) duration.setSpan(new RelativeSizeSpan(.76f), start, start + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        value.setText(duration);
    }

    private void showOutage(List<Schedule.Snapshot> snapshots, Instant start, Instant now) {
        // Scans the snapshots in list order and uses the first OFF slot that begins exactly at
        // start. If there is no match, next stays hidden.
        for (Schedule.Snapshot snapshot : snapshots) for (Schedule.Slot slot : snapshot.slots)
            if (slot.state == Schedule.State.OFF && slot.begin(snapshot.date).equals(start)) {
                // The dd.MM prefix is added only for a slot that is not today.
                String day = snapshot.date.equals(now.atZone(Schedule.ZONE).toLocalDate()) ? ""
                        : snapshot.date.format(DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT)) + " · ";
                next.setText(getContext().getString(R.string.next_outage, day + format(slot.from), format(slot.to)));
                next.setVisibility(VISIBLE); return;
            }
    }

    /**
     * Turns a minute of the day into HH:mm, so 570 gives 09:30 and 1440 gives 24:00.
     */
    private String format(int minute) { return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60); }
}
