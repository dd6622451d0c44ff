/*
 * Builds a step card for a guided tour, appends it as the last child of a vertical root, and dims
 * the rest of the root except a rounded hole around a target view. The card goes in at once. The
 * spotlight is installed on a later post, once layout has run and both views are attached. The
 * overlay drawable recomputes its holes on every draw, so scroll and layout listeners only ask it
 * to redraw. Detaching the root removes the listeners and the overlay.
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

/** Coach-mark overlay with a real spotlight hole. */
final class CoachMark {
    private CoachMark() {}

    /**
     * A null back leaves out the Back button. When last is true, the primary button shows
     * learn_done instead of next. The card is returned at once, before the spotlight exists.
     */
    static View attach(LinearLayout root, View target, String progress, String title,
            String body, Runnable back, Runnable next, boolean last, Runnable skip) {
        Context context = root.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // 16dp in pixels; at density 2.75 this is 44px.
        int pad = Math.round(16 * density);
        MaterialCardView card = new MaterialCardView(context);
        card.setTag("coach-card");
        card.setStrokeWidth(Math.round(density));
        card.setStrokeColor(context.getColor(R.color.outline));
        card.setCardBackgroundColor(context.getColor(R.color.surface)); card.setRadius(20 * density);
        // Caps the card's scroll area at 46% of the root's inner height, but never below 120dp.
        // AT_MOST lets short text wrap smaller. For a 2000px root with no padding the cap is
        // 920px. Before the root is laid out its height is 0, so the screen height is used
        // instead.
        ScrollView scroller = new ScrollView(context) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int available = root.getHeight() > 0 ? root.getHeight() - root.getPaddingTop() - root.getPaddingBottom() : context.getResources().getDisplayMetrics().heightPixels;
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.max(Math.round(120 * density), (int) (available * .46f)), View.MeasureSpec.AT_MOST));
            }
        };
        scroller.setTag("coach-scroll"); card.addView(scroller);
        LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad / 2); scroller.addView(content);
        label(content, progress, 12, "coach-progress").setTextColor(context.getColor(R.color.muted));
        ViewCompat.setAccessibilityHeading(label(content, title, 20, "coach-title"), true);
        label(content, body, 14, "coach-body").setPadding(0, pad / 2, 0, pad / 2);
        LinearLayout actions = new LinearLayout(context); content.addView(actions);
        // Back and Next share the horizontal row by weight, while Skip goes into the vertical
        // content so it spans the full width below them.
        if (back != null) action(actions, R.string.back, "coach-back", back, false);
        action(actions, last ? R.string.learn_done : R.string.next, "coach-next", next, true);
        action(content, R.string.learn_skip, "coach-skip", skip, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad, pad / 2, pad, pad / 2);
        root.addView(card, params);
        ViewCompat.setAccessibilityPaneTitle(card, title);
        // Posted so that layout has run before anything is measured. If either view was detached
        // in the meantime, no spotlight is ever installed.
        root.post(() -> {
            if (!root.isAttachedToWindow() || !target.isAttachedToWindow()) return;
            target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
            final Drawable spotlight = new Drawable() {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                final Path cutout = new Path();
                @Override public void draw(Canvas canvas) {
                    // Positions are read afresh on each draw, so the hole follows the target as it
                    // scrolls. The target's window rectangle is moved into root coordinates.
                    int[] rootLocation = new int[2]; root.getLocationInWindow(rootLocation);
                    Rect targetRect = new Rect(); boolean targetVisible = target.getGlobalVisibleRect(targetRect);
                    targetRect.offset(-rootLocation[0], -rootLocation[1]); RectF bounds = new RectF(targetRect);
                    // A target tagged "add" grows by 4dp on each side and gets a radius of half
                    // its width, so a 56dp target becomes a 64dp hole with a 32dp radius. Other
                    // targets shrink by 1dp and use 12dp corners.
                    bounds.inset("add".equals(target.getTag()) ? -4 * density : density, "add".equals(target.getTag()) ? -4 * density : density);
                    float radius = "add".equals(target.getTag()) ? bounds.width() / 2 : 12 * density;
                    // The save and restore limit the clip-outs to the scrim, so the outline drawn
                    // afterwards is not clipped.
                    int checkpoint = canvas.save();
                    if (targetVisible) exclude(canvas, bounds, radius);
                    Rect cardBounds = new Rect();
                    // The overlay draws over the root's children, so the card is also cut out to
                    // keep it from being dimmed.
                    if (card.getGlobalVisibleRect(cardBounds)) { cardBounds.offset(-rootLocation[0], -rootLocation[1]); exclude(canvas, new RectF(cardBounds), card.getRadius()); }
                    canvas.drawColor(context.getColor(R.color.coach_scrim));
                    canvas.restoreToCount(checkpoint);
                    if (targetVisible) { paint.setColor(context.getColor(R.color.accent)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * density); canvas.drawRoundRect(bounds, radius, radius, paint); }
                }
                private void exclude(Canvas canvas, RectF bounds, float radius) {
                    // One path is reused. It is reset each time because clipOutPath has already
                    // applied the previous shape to the canvas.
                    cutout.reset(); cutout.addRoundRect(bounds, radius, radius, Path.Direction.CW); canvas.clipOutPath(cutout);
                }
                // Alpha and color filters are ignored. The drawable reports itself as translucent.
                @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter filter) {}
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            spotlight.setBounds(0, 0, root.getWidth(), root.getHeight()); root.getOverlay().add(spotlight);
            ViewTreeObserver observer = root.getViewTreeObserver();
            // Scrolling only needs a redraw, while a layout pass may also resize the root and so
            // updates the bounds too.
            ViewTreeObserver.OnScrollChangedListener scrolled = spotlight::invalidateSelf;
            ViewTreeObserver.OnGlobalLayoutListener layout = () -> { spotlight.setBounds(0, 0, root.getWidth(), root.getHeight()); spotlight.invalidateSelf(); };
            observer.addOnScrollChangedListener(scrolled); observer.addOnGlobalLayoutListener(layout);
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) {
                    // The observer captured earlier may be dead after detach. Removing listeners
                    // from a dead ViewTreeObserver throws, which is why isAlive is checked first.
                    if (observer.isAlive()) { observer.removeOnScrollChangedListener(scrolled); observer.removeOnGlobalLayoutListener(layout); }
                    // The listener removes itself, so cleanup runs only once.
                    root.getOverlay().remove(spotlight); root.removeOnAttachStateChangeListener(this);
                }
            });
        });
        return card;
    }

    private static MaterialTextView label(LinearLayout parent, String text, int size, String tag) {
        MaterialTextView view = new MaterialTextView(parent.getContext()); view.setText(text);
        view.setTag(tag); view.setTextSize(size); view.setTextColor(parent.getContext().getColor(R.color.ink));
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private static void action(LinearLayout parent, int text, String tag, Runnable task, boolean primary) {
        // The style attribute picks a filled button for the primary action and an outlined one
        // otherwise.
        MaterialButton button = new MaterialButton(parent.getContext(), null, primary ? com.google.android.material.R.attr.materialButtonStyle : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text); button.setTag(tag); button.setMinHeight(Math.round(parent.getResources().getDisplayMetrics().density * 48));
        // Skip loses its stroke and gets a transparent tint, so it reads as a plain text button.
        if (tag.equals("coach-skip")) { button.setStrokeWidth(0); button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT)); }
        // In a horizontal row each button gets width 0 and weight 1, so the buttons split the row
        // equally.
        parent.addView(button, parent.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This has to come after addView, because the layout params only exist once the button is
        // added.
        if (tag.equals("coach-back")) ((LinearLayout.LayoutParams) button.getLayoutParams()).rightMargin = Math.round(parent.getResources().getDisplayMetrics().density * 8);
        button.setOnClickListener(view -> task.run());
    }
}
