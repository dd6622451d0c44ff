/*
 * Draws one bar per value as a fraction of a fixed plot height, a flat stub for NaN slots, an
 * optional marker line over one slot, and evenly spread tick labels under a baseline. Arrays are
 * cloned at construction, so later changes by the caller do not alter what is drawn. The height is
 * fixed from dp and sp sizes, while the width follows the parent.
 */
package ua.belvozo.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

final class ShareBarsView extends View {
    private final double[] values;
    private final int marker;
    private final String[] ticks;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    ShareBarsView(Context context, double[] values, int marker, String[] ticks) {
        super(context);
        this.values = values.clone();
        this.marker = marker;
        this.ticks = ticks.clone();
        setFocusable(true);
    }

    /**
     * With no values, onDraw returns early, but the view still measures to its full height.
     */
    ShareBarsView(Context context) {
        this(context, new double[0], -1, new String[0]);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // At density 2 and a font scale of 1, this is 76 × 2 + 24 × 1.6 = 190.4, which rounds to
        // 190 px. The width always takes the spec size, whatever the measure mode.
        int desired = Math.round(dp(44f + 32f) + sp(12f) * 1.6f);
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), resolveSize(desired, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.length == 0) return;
        // 1 dp inset on each side.
        float left = dp(1f);
        float width = getWidth() - dp(2f);
        float top = dp(6f);
        // The baseline sits at 70 dp and the top at 6 dp, so a value of 1 draws a 64 dp bar.
        float base = dp(70f);
        float column = width / values.length;
        // Thin gaps between slots, at most a quarter of a slot.
        float gap = Math.min(dp(2f), column * 0.25f);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < values.length; i++) {
            float start = left + i * column;
            if (Double.isNaN(values[i])) {
                paint.setColor(getContext().getColor(R.color.soft));
                canvas.drawRect(start + gap / 2f, base - dp(2f),
                        start + column - gap / 2f, base, paint);
                continue;
            }
            // Minimum heights keep every slot visible: 3 dp for a positive value, 2 dp for zero or
            // below.
            float minimum = values[i] > 0d ? dp(3f) : dp(2f);
            // At density 2, a value of 0.5 gives (140 − 12) × 0.5 = 64 px.
            float height = Math.max(minimum, (base - top) * (float) values[i]);
            paint.setColor(OutageMapView.color(getContext(), values[i]));
            bar.set(start + gap / 2f, base - height, start + column - gap / 2f, base);
            // The corner radius is capped at a third of the column so narrow bars keep their
            // shape.
            canvas.drawRoundRect(bar, Math.min(dp(2f), column / 3f),
                    Math.min(dp(2f), column / 3f), paint);
            // Square the foot off the axis.
            canvas.drawRect(bar.left, Math.max(bar.top, base - dp(2f)),
                    bar.right, base, paint);
        }
        paint.setColor(getContext().getColor(R.color.outline));
        paint.setStrokeWidth(dp(1f));
        canvas.drawLine(left, base, left + width, base, paint);
        // An out-of-range marker, including the default −1, draws nothing.
        if (marker >= 0 && marker < values.length) {
            // Centre of the marked slot.
            float x = left + (marker + 0.5f) * column;
            paint.setColor(getContext().getColor(R.color.ink));
            paint.setStrokeWidth(dp(2f));
            canvas.drawLine(x, top - dp(4f), x, base + dp(3f), paint);
            canvas.drawCircle(x, top - dp(4f), dp(3f), paint);
        }
        paint.setColor(getContext().getColor(R.color.muted));
        paint.setTextSize(sp(11f));
        for (int i = 0; i < ticks.length; i++) {
            // The first label is left-aligned and the last right-aligned, so the end labels stay
            // inside the view; the rest are centred.
            paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == ticks.length - 1
                    ? Paint.Align.RIGHT : Paint.Align.CENTER);
            // Math.max avoids division by zero when there is only one tick, which then sits at the
            // left edge.
            canvas.drawText(ticks[i], left + width * i / Math.max(1, ticks.length - 1),
                    base + dp(4f) + sp(11f), paint);
        }
    }
}
