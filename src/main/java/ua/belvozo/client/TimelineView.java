/*
 * Draws one day of a Schedule.Snapshot as a rounded bar per time range, with each slot coloured by
 * state, outages hatched, possible outages dotted, and a marker at the current minute. The day's
 * 1440 minutes fill either one row or two 12-hour rows. onMeasure and onDraw both use rowHeight,
 * so the view's height and the drawn layout stay in step. Labels come from ChartLabels.place,
 * which works in coordinates measured in `unit` pixels; onDraw sets unit before placing labels,
 * and the measure lambda divides by it. With a null snapshot, nothing is drawn, but the rows'
 * height is still reserved.
 */
package ua.belvozo.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public final class TimelineView extends View {
    /**
     * Shared by bars, headers, hatching, leader lines and hour ticks, and its colour, alignment,
     * alpha and stroke width are changed many times, so every drawing step sets what it needs
     * first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();
    /**
     * Bounds of the digit "0" at label size, used to centre label text vertically inside the bar.
     */
    private final Rect digit = new Rect();
    private final Schedule.Snapshot snapshot;
    private final Supplier<Instant> now;
    private final boolean split;
    private final boolean compact;
    private final ChartLabels.Words words;
    /**
     * Pixels per label-coordinate unit, set at the start of each onDraw; the measure lambda is
     * only correct after that assignment.
     */
    private float unit = 1;
    private final ChartLabels.Width measure = text -> label.measureText(text) / unit;

    public TimelineView(Context context) {
        // No snapshot, so nothing is drawn, but two rows of height are still reserved.
        this(context, null, () -> Instant.now(), true);
    }

    public TimelineView(Context context, Schedule.Snapshot snapshot, Supplier<Instant> now,
            boolean split) {
        this(context, snapshot, now, split, false);
    }

    public TimelineView(Context context, Schedule.Snapshot snapshot, Supplier<Instant> now,
            boolean split, boolean compact) {
        super(context);
        this.snapshot = snapshot;
        this.now = now;
        this.split = split;
        this.compact = compact;
        words = new ChartLabels.Words(context.getString(R.string.widget_range_from),
                context.getString(R.string.widget_range_until), context.getString(R.string.widget_range_all_day));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * The dp cap keeps labels from growing with large font scales: at density 2 and font scale 2,
     * sp(12) is 48 px but dp(17) is 34 px, so the label size is 34 px.
     */
    private float labelSize() {
        return Math.min(sp(compact ? 11 : 12), dp(compact ? 12 : 17));
    }

    /**
     * Reserves a band above the bar for labels placed outside it, but only when some slot is OFF
     * or POSSIBLE; otherwise the band height is 0.
     */
    private float lane() {
        if (snapshot == null) return 0;
        for (Schedule.Slot slot : snapshot.slots)
            if (slot.state == Schedule.State.OFF || slot.state == Schedule.State.POSSIBLE)
                return labelSize() * 1.15f + dp(5);
        return 0;
    }

    private float rowHeight() {
        return compact ? dp(30) + sp(12) * 1.4f + lane() : dp(55) + sp(13) * 2.4f + lane();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Split mode stacks two rows, so it measures twice the row height.
        int height = Math.round(rowHeight() * (split ? 2 : 1));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (snapshot == null) return;
        int ranges = split ? 2 : 1;
        // Minutes per row: 1440 for one row, 720 for each half-day row.
        int range = 1440 / ranges;
        float left = dp(1);
        float width = getWidth() - dp(2);
        float height = dp(compact ? 14 : 24);
        float text = sp(compact ? 12 : 13);
        float lane = lane();
        // Minute of day in Schedule.ZONE; the now marker and time header appear only when the
        // snapshot's date is today in that zone.
        ZonedDateTime zoned = now.get().atZone(Schedule.ZONE);
        int minute = zoned.getHour() * 60 + zoned.getMinute();
        boolean nowVisible = zoned.toLocalDate().equals(snapshot.date);
        // For example, at density 3.5 one unit is 2 px.
        unit = dp(1) / 1.75f;
        label.setTextSize(labelSize());
        label.getTextBounds("0", 0, 1, digit);
        for (int row = 0; row < ranges; row++) {
            int from = row * range;
            int to = from + range;
            // Vertical layout per row: the header text sits at top, the label lane starts at
            // leading, the bar spans bar to bottom, and the hour ticks go below it.
            float top = row * rowHeight() + dp(8);
            float leading = compact ? top : 1.3f * text + top + dp(10);
            float bar = leading + lane;
            float bottom = bar + height;
            paint.setColor(getContext().getColor(R.color.muted));
            paint.setTextSize(text);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.LEFT);
            if (!compact)
                canvas.drawText(String.format(Locale.ROOT, "%02d\u2013%02d", from / 60, to / 60),
                        left, top + text, paint);
            boolean current = nowVisible && minute >= from && minute < to;
            if (current && !compact) {
                paint.setColor(getContext().getColor(R.color.ink));
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(getContext().getString(R.string.now_time,
                                String.format(Locale.ROOT, "%02d:%02d", zoned.getHour(), zoned.getMinute())),
                        left + width, top + text, paint);
            }
            // span is the pixel width a whole day would have at this row's scale: with split on
            // and a 700 px bar it is 1400 px. The origin passed to place shifts by
            // from*scale/1440, so minute 720 on the second row lands at the bar's left edge.
            float span = 1440f * width / range;
            float scale = span / unit;
            List<ChartLabels.Label> labels =
                    ChartLabels.place(snapshot.slots, words, measure, left / unit - from * scale / 1440f,
                            scale, nowVisible ? minute : -1, lane > 0, true, from, to);
            // Slot fills and inside labels are clipped to this rounded rectangle so the bar keeps
            // rounded ends; the clip is restored before outside labels and hour ticks are drawn.
            mask.rewind();
            mask.addRoundRect(left, bar, left + width, bottom, dp(5), dp(5), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(mask);
            paint.setColor(getContext().getColor(R.color.soft));
            canvas.drawPath(mask, paint);
            for (Schedule.Slot slot : snapshot.slots) {
                // Clamps the slot to this row and skips slots outside it. Example: range 720,
                // width 700, slot 600–900 on row 0 gives start=600, end=720, drawn from about
                // left+583 to left+700.
                int start = Math.max(from, slot.from);
                int end = Math.min(to, slot.to);
                if (start >= end) continue;
                float edge = left + (end - from) * width / range;
                paint.setColor(getContext().getColor(slot.state == Schedule.State.UNKNOWN ? R.color.soft :
                        slot.state == Schedule.State.ON ? R.color.on_fill :
                                slot.state == Schedule.State.OFF ? R.color.off_fill : R.color.possible_fill));
                float slice = left + (start - from) * width / range;
                canvas.drawRect(slice, bar, edge, bottom, paint);
                if (slot.state != Schedule.State.OFF && slot.state != Schedule.State.POSSIBLE)
                    continue;
                // Hatch outages with diagonal lines, possible outages with dots
                canvas.save();
                // Keeps the hatching inside this slot's rectangle.
                canvas.clipRect(slice, bar, edge, bottom);
                paint.setColor(getContext().getColor(R.color.background));
                // Low alpha lets the slot fill show through; it is reset to 0xff below because
                // paint is shared.
                paint.setAlpha(0x55);
                paint.setStrokeWidth(dp(1));
                if (slot.state == Schedule.State.OFF)
                    for (float tick = slice - height; tick < edge; tick += dp(9))
                        canvas.drawLine(tick, bottom, tick + height, bar, paint);
                else
                    for (float x = slice + dp(4); x < edge; x += dp(8))
                        for (float y = bar + dp(5); y < bottom; y += dp(8))
                            canvas.drawCircle(x, y, dp(1), paint);
                paint.setAlpha(0xff);
                canvas.restore();
            }
            label.setTextAlign(Paint.Align.LEFT);
            for (ChartLabels.Label caption : labels) {
                // Inside labels are drawn as a filled box over the bar, with the text inset 6
                // units and centred on the digit height.
                if (!caption.inside) continue;
                paint.setColor(getContext().getColor(fill(caption.state)));
                canvas.drawRect(caption.left * unit, bar, caption.right() * unit, bottom, paint);
                label.setColor(getContext().getColor(R.color.on_accent));
                canvas.drawText(caption.text, (caption.left + 6) * unit, (bar + bottom) / 2 + digit.height() / 2f, label);
            }
            canvas.restore();
            paint.setStrokeWidth(dp(1.2f));
            // Outside labels sit in the lane above the bar, with a leader line from under the text
            // down to the bar at the label's anchor.
            for (ChartLabels.Label caption : labels) {
                if (caption.inside) continue;
                int ink = getContext().getColor(ink(caption.state));
                label.setColor(ink);
                canvas.drawText(caption.text, caption.left * unit, leading + labelSize(), label);
                paint.setColor(ink);
                canvas.drawLine(caption.anchor * unit, leading + labelSize() + dp(1.5f),
                        caption.anchor * unit, bar, paint);
            }
            paint.setColor(getContext().getColor(R.color.muted));
            paint.setTextSize(text);
            // Four tick intervals normally, two at font scale above 1.5. For example, the second
            // split row with 4 intervals shows 12, 15, 18, 21, 24, with the end ticks aligned so
            // they stay inside the view.
            int hours = getResources().getConfiguration().fontScale > 1.5f ? 2 : 4;
            for (int step = 0; step <= hours; step++) {
                paint.setTextAlign(step == 0 ? Paint.Align.LEFT
                        : step == hours ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(String.format(Locale.ROOT, "%02d", (from + range * step / hours) / 60),
                        left + step * width / hours, bottom + dp(8) + text, paint);
            }
            if (current) {
                // A wide background-coloured line under a narrower ink line gives the now marker a
                // halo against the slot colours.
                float x = left + (minute - from) * width / range;
                paint.setColor(getContext().getColor(R.color.background));
                paint.setStrokeWidth(dp(4));
                canvas.drawLine(x, bar - dp(2), x, bottom + dp(6), paint);
                paint.setColor(getContext().getColor(R.color.ink));
                paint.setStrokeWidth(dp(2));
                canvas.drawLine(x, bar - dp(2), x, bottom + dp(6), paint);
                canvas.drawCircle(x, bar, dp(4), paint);
            }
        }
    }

    /**
     * Every state other than OFF and ON, UNKNOWN included, falls through to the possible colour.
     */
    private static int ink(Schedule.State state) {
        if (state == Schedule.State.OFF) return R.color.off;
        if (state == Schedule.State.ON) return R.color.on;
        return R.color.possible;
    }

    private static int fill(Schedule.State state) {
        if (state == Schedule.State.OFF) return R.color.off_fill;
        if (state == Schedule.State.ON) return R.color.on_fill;
        return R.color.possible_fill;
    }
}
