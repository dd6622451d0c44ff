/*
 * Lays out labels for a one-day chart of ON and OFF segments, with minutes 0 to 1440 mapped
 * linearly onto plotLeft to plotLeft plus span. place() merges slots into ranges, keeps those at
 * least half visible, and gives each label either a plate inside its segment or a spot in one
 * callout row. A callout's leader points at an anchor. Upcoming off periods get the row first, and
 * past ones and unplated on periods fill the gaps. The rest fall back to plates or are dropped.
 */
package ua.belvozo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Чистая выкладка подписей графика; ширину текста вычисляет переданный Width. */
final class ChartLabels {
    /**
     * These use the same units as span and Width. PAD pads each side of a plate and GAP separates
     * callouts. LEADER_INSET keeps the anchor that far inside a callout, and LEADER_CLEAR and
     * NOW_CLEAR keep anchors and plates off the now-mark.
     */
    static final float PAD = 6, GAP = 8, LEADER_INSET = 4, LEADER_CLEAR = 8, NOW_CLEAR = 4;

    interface Width { float of(String text); }

    /** Локализованные форматы «с x», «до x» и подпись для целого дня. */
    static final class Words {
        final String from, until, allDay;
        Words(String from, String until, String allDay) {
            this.from = from; this.until = until; this.allDay = allDay;
        }
    }

    static final class Label {
        final int from, to;
        final Schedule.State state;
        final String text;
        /**
         * When inside is true, left and width describe the padded plate. The anchor is where a
         * callout's leader points.
         */
        final boolean inside;
        final float left, width, anchor;
        Label(int from, int to, Schedule.State state, String text, boolean inside,
              float left, float width, float anchor) {
            this.from = from; this.to = to; this.state = state; this.text = text;
            this.inside = inside; this.left = left; this.width = width; this.anchor = anchor;
        }
        float right() { return left + width; }
        Label at(float newLeft) { return new Label(from, to, state, text,
                inside, newLeft, width, anchor); }
    }

    /**
     * The from and until patterns take one string argument. For example, 480 to 1020 gives
     * "08:00–17:00", and 0 to 360 fills until with "06:00".
     */
    static String text(int fromMinutes, int toMinutes, Words words) {
        if (fromMinutes == 0 && toMinutes == 1440) return words.allDay;
        if (fromMinutes == 0) {
            return String.format(Locale.ROOT, words.until, clock(toMinutes));
        }
        if (toMinutes == 1440) {
            return String.format(Locale.ROOT, words.from, clock(fromMinutes));
        }
        return clock(fromMinutes) + "\u2013" + clock(toMinutes);
    }

    private static String clock(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static List<Label> place(List<Schedule.Slot> day, Words words,
                             Width width, float plotLeft, float span,
                             int currentMinutes, boolean future, boolean futureMixed) {
        return place(day, words, width, plotLeft, span, currentMinutes, future,
                futureMixed, 0, 1440);
    }

    static List<Label> place(List<Schedule.Slot> day, Words words,
                             Width width, float plotLeft, float span,
                             int currentMinutes, boolean future, boolean futureMixed,
                             int windowStart, int windowEnd) {
        // Slots must be in time order. Touching slots of the same state merge, and skipped UNKNOWN
        // slots break a merge.
        List<int[]> ranges = new ArrayList<>();
        List<Schedule.State> states = new ArrayList<>();
        for (Schedule.Slot slot : day) {
            if (slot.state == Schedule.State.UNKNOWN) continue;
            int last = ranges.size() - 1;
            if (last >= 0 && states.get(last) == slot.state
                    && ranges.get(last)[1] == slot.from) {
                ranges.get(last)[1] = slot.to;
            } else {
                ranges.add(new int[] {slot.from, slot.to});
                states.add(slot.state);
            }
        }
        // This is NaN when no current time is given (negative) or it lies outside the window, and
        // later steps then ignore the now-mark.
        float nowX = currentMinutes >= 0 && currentMinutes >= windowStart
                && currentMinutes <= windowEnd
                ? plotLeft + span * currentMinutes / 1440f : Float.NaN;
        float start = plotLeft + span * windowStart / 1440f;
        float end = plotLeft + span * windowEnd / 1440f;
        List<Label> out = new ArrayList<>();
        List<Label> callouts = new ArrayList<>();
        List<Label> futureOff = new ArrayList<>();
        List<Label> pastOff = new ArrayList<>();
        List<Label> secondary = new ArrayList<>(), futureOn = new ArrayList<>();
        List<Label> pastOn = new ArrayList<>();
        // 1. Сегменты, видимые в окне хотя бы наполовину, получают подпись и якорь.
        for (int i = 0; i < ranges.size(); i++) {
            int from = ranges.get(i)[0], to = ranges.get(i)[1];
            if (Math.min(to, windowEnd) - Math.max(from, windowStart) <= 0) continue;
            // Ranges with exactly half visible are kept only when clipped on the right. Range
            // 600–720 against a window starting at 660 shows 60 of 120 minutes and is skipped,
            // while a window ending at 660 keeps it.
            if ((to - from) > 2 * (Math.min(to, windowEnd) - Math.max(from, windowStart))
                    || (to - from) == 2 * (Math.min(to, windowEnd) - Math.max(from, windowStart))
                    && from < windowStart) continue;
            String text = text(from, to, words);
            float segStart = plotLeft + span * Math.max(from, windowStart) / 1440f;
            float segEnd = plotLeft + span * Math.min(to, windowEnd) / 1440f;
            Label label = new Label(from, to, states.get(i), text, false, 0,
                    width.of(text), leader(segStart, segEnd, nowX));
            boolean elapsed = currentMinutes >= 0 && to <= currentMinutes;
            // An ON range whose plate does not fit waits for the row only in future mode;
            // otherwise it is dropped. OFF ranges outside future mode go straight to plates.
            if (states.get(i) == Schedule.State.ON) {
                Label inside = plate(label, segStart, segEnd, nowX, future);
                if (inside != null) out.add(inside);
                else if (future) (elapsed ? pastOn : futureOn).add(label);
            } else if (!future) {
                secondary.add(label);
            } else (elapsed ? pastOff : futureOff).add(label);
        }
        // 2. Предстоящие отключения занимают ряд выносок первыми, прошедшие — в свободные места.
        for (Label label : futureOff) if (!callout(label, start, end, callouts)) {
            // An upcoming off period refused by the row falls back to a plate.
            secondary.add(label);
        }
        // Past off periods join the row only if it already holds a callout or futureMixed is set.
        // They are taken latest first.
        boolean staticTimes = futureMixed || !callouts.isEmpty();
        for (int i = pastOff.size() - 1; i >= 0; i--) {
            Label label = pastOff.get(i);
            float fixed = staticTimes ? free(label.anchor, label.width, start, end, callouts)
                    : Float.NaN;
            if (Float.isNaN(fixed)) secondary.add(label);
            else callouts.add(label.at(fixed));
        }
        // 3. Не поместившиеся внутрь сегмента подписи включений встают в ряд выносок, если есть место.
        if (!callouts.isEmpty()) {
            // Upcoming on periods come first, then past ones latest first. Those with no gap are
            // dropped.
            List<Label> leftovers = new ArrayList<>(futureOn);
            for (int i = pastOn.size() - 1; i >= 0; i--) leftovers.add(pastOn.get(i));
            for (Label label : leftovers) {
                float fixed = free(label.anchor, label.width, start, end, callouts);
                if (!Float.isNaN(fixed)) callouts.add(label.at(fixed));
            }
        }
        for (Label label : secondary) {
            float segStart = plotLeft + span * Math.max(label.from, windowStart) / 1440f;
            float segEnd = plotLeft + span * Math.min(label.to, windowEnd) / 1440f;
            Label inside = plate(label, segStart, segEnd, nowX, future);
            if (inside != null) out.add(inside);
        }
        // Plates come first in the output, then callouts from left to right.
        callouts.sort(Comparator.comparingDouble(label -> label.left));
        out.addAll(callouts);
        return out;
    }

    /** Подпись на плашке внутри сегмента; null, если плашка не помещается. */
    private static Label plate(Label label, float start, float end, float now, boolean futureLead) {
        float plateWidth = label.width + 2 * PAD;
        // With PAD 6, a text 40 wide needs a segment at least 52 wide.
        if (end - start < plateWidth) return null;
        float center = inside(start, end, plateWidth, now);
        // Outside future mode, a plate that cannot avoid the now-mark is centred anyway. In future
        // mode it is dropped.
        if (Float.isNaN(center) && !futureLead) center = (start + end) / 2;
        if (Float.isNaN(center)) return null;
        return new Label(label.from, label.to, label.state, label.text, true,
                center - plateWidth / 2f, plateWidth, (start + end) / 2f);
    }

    private static float leader(float start, float end, float now) {
        float center = (start + end) / 2f;
        // Example: for segment 100–200 with now at 152, the centre 150 is within LEADER_CLEAR, so
        // the anchor moves to 126, the middle of the larger left part.
        if (Float.isNaN(now) || now <= start || now >= end
                || Math.abs(center - now) >= LEADER_CLEAR) return center;
        // Якорь уходит в середину большей из частей сегмента по обе стороны от текущего времени.
        return now - start >= end - now ? (start + now) / 2f : (now + end) / 2f;
    }

    private static float inside(float start, float end, float plateWidth, float now) {
        float center = (start + end) / 2f;
        // The right side of now is tried first, then the left, each leaving NOW_CLEAR; NaN results
        // if neither fits.
        if (!Float.isNaN(now) && Math.abs(center - now) < plateWidth / 2f + NOW_CLEAR) {
            // Плашка сдвигается правее или левее отметки текущего времени.
            float beginning = now + NOW_CLEAR, barEnd = end;
            if (barEnd - beginning >= plateWidth) return (beginning + barEnd) / 2f;
            beginning = start;
            barEnd = now - NOW_CLEAR;
            return barEnd - beginning >= plateWidth ? (beginning + barEnd) / 2f : Float.NaN;
        }
        return center;
    }

    private static final float EPS = .01f;

    /** Самая левая допустимая позиция: якорь остаётся под подписью с отступом LEADER_INSET. */
    private static float low(float anchor, float width, float minimum) {
        // x plus width must reach anchor plus LEADER_INSET, so anchor 100 with width 40 gives at
        // least 64.
        return Math.max(minimum, anchor - width + LEADER_INSET);
    }

    private static boolean callout(Label label, float minimum, float maximum, List<Label> placed) {
        float width = label.width, anchor = label.anchor;
        float low = low(anchor, width, minimum);
        float high = Math.min(maximum - width, anchor - LEADER_INSET);
        if (low > high) return false;
        float x = Math.max(low, Math.min(high, anchor - width / 2));
        // This relies on placed being ordered left to right, which holds because callout() runs
        // before free() adds anything.
        if (!placed.isEmpty()) x = Math.max(x, placed.get(placed.size() - 1).right() + GAP);
        if (x > high) {
            // Уже размещённые подписи сдвигаются влево, пока каждая остаётся в своих границах.
            float edge = high - GAP;
            // Positions are computed first and applied only if all fit, so a refusal leaves placed
            // unchanged.
            float[] left = new float[placed.size()];
            for (int i = placed.size() - 1; i >= 0; i--) {
                Label prev = placed.get(i);
                left[i] = Math.min(prev.left, edge - prev.width);
                if (left[i] < low(prev.anchor, prev.width, minimum) - EPS) return false;
                edge = left[i] - GAP;
            }
            for (int i = 0; i < placed.size(); i++) {
                placed.set(i, placed.get(i).at(left[i]));
            }
            x = high;
        }
        placed.add(label.at(x));
        return true;
    }

    /** Ближайшая к идеальной позиция без перекрытий с размещёнными подписями или NaN. */
    private static float free(float anchor, float width, float minimum, float maximum,
                              List<Label> placed) {
        float low = low(anchor, width, minimum), high = Math.min(maximum - width, anchor - LEADER_INSET);
        float best = Float.NaN;
        if (low > high) return Float.NaN;
        float ideal = Math.max(low, Math.min(high, anchor - width / 2));
        // Besides the ideal spot and both bounds, the spots just beside each placed label are
        // tried, so gaps between callouts are found. The fitting spot nearest the ideal wins.
        List<Float> candidates = new ArrayList<>(Arrays.asList(ideal, low, high));
        for (Label prev : placed) {
            candidates.add(prev.left - GAP - width);
            candidates.add(prev.right() + GAP);
        }
        for (float desired : candidates) {
            // EPS absorbs float rounding at the bounds and where labels touch at exactly GAP.
            if (desired < low - EPS || desired > high + EPS) continue;
            float x = Math.max(low, Math.min(high, desired));
            boolean fits = true;
            for (Label prev : placed) {
                if (x + width + GAP <= prev.left + EPS || prev.right() + GAP <= x + EPS) continue;
                fits = false;
                break;
            }
            if (fits && (Float.isNaN(best) || Math.abs(x - ideal) < Math.abs(best - ideal))) {
                best = x;
            }
        }
        return best;
    }

    private ChartLabels() { }
}
