/*
 * Draws spending categories as a ring of arcs sized by each one's share of the total, with the
 * selected category's name and whole-unit amount in the middle. setData copies the list, sums the
 * total and selects the first entry. A tap on the ring selects the slice under the finger, while
 * other taps and accessibility clicks advance to the next category. Each selection change animates
 * the selected arc's extra width and rewrites the content description that screen readers
 * announce.
 */
package com.obvaria.v2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Deterministic spending breakdown with a textual screen-reader summary. */
public final class DonutChartView extends View {
    /**
     * Plain holder whose package-private fields the view reads directly while drawing and
     * describing.
     */
    public static class CategorySpend {
        String name; double amount;
        public CategorySpend(String name, double amount) { this.name = name; this.amount = amount; }
    }
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<CategorySpend> data = new ArrayList<>();
    private String currency = "";
    private double total;
    private int selected = -1;
    /**
     * Fraction from 0 to 1 of the extra 5dp width given to the selected arc, driven by the
     * selection animator.
     */
    private float emphasis = 1f;
    private ValueAnimator selectionAnimator;

    public DonutChartView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.BUTT);
        label.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<CategorySpend> values, String currencyCode) {
        // The list is copied, so later changes to the caller's list are not seen, though the
        // CategorySpend objects are shared; the currency string is prefixed to amounts with no
        // separator.
        data = new ArrayList<>(values); currency = currencyCode;
        total = 0; for (CategorySpend value : data) total += value.amount;
        // A new data set selects the first category straight away, without animation.
        selected = data.isEmpty() ? -1 : 0; updateDescription(); invalidate();
    }
    public void setSelectedIndex(int index) {
        // Out-of-range indexes and reselecting the current slice do nothing, so no animation
        // restarts.
        if (index < 0 || index >= data.size() || index == selected) return;
        // Cancelling the running animator keeps two update listeners from fighting over emphasis.
        selected = index; if (selectionAnimator != null) selectionAnimator.cancel();
        // When system animations are off, the selected arc jumps to full emphasis.
        if (ValueAnimator.areAnimatorsEnabled()) {
            emphasis = 0f; selectionAnimator = ValueAnimator.ofFloat(0f, 1f);
            selectionAnimator.setDuration(180);
            selectionAnimator.addUpdateListener(animation -> { emphasis = (float) animation.getAnimatedValue(); invalidate(); });
            selectionAnimator.start();
        } else { emphasis = 1f; invalidate(); }
        updateDescription();
    }
    public static int colorFor(Context context, int index) {
        int[] light = {0xFF087C4B, 0xFF149B8B, 0xFFC58D31, 0xFF80B98B, 0xFF3D6F68, 0xFF9FBEAB};
        int[] dark = {0xFF65E2A4, 0xFF4BCDC0, 0xFFF2C879, 0xFF7CAD91, 0xFF4A9282, 0xFFB0CABA};
        // Colors wrap every six entries, so index 7 uses palette entry 1.
        return (Design.dark(context) ? dark : light)[index % light.length];
    }
    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Width takes the spec size whatever its mode, and height is always 198dp.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), Design.dp(getContext(), 198));
    }
    @Override protected void onDraw(Canvas canvas) {
        // Skips drawing when there is nothing to show or the total is not positive, which also
        // avoids dividing by zero below.
        if (data.isEmpty() || total <= 0) return;
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) * 0.34f;
        float stroke = Design.dp(getContext(), 22);
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Starts at the top (-90°) and advances clockwise.
        float start = -90f;
        for (int i = 0; i < data.size(); i++) {
            float sweep = (float) (data.get(i).amount / total * 360f);
            // The gap is at most 2.2° and a quarter of small slices: a 4° slice gets a 1° gap and
            // draws 3°, centred in its span.
            float gap = Math.min(2.2f, sweep / 4f);
            arc.setColor(colorFor(getContext(), i));
            arc.setStrokeWidth(stroke + (i == selected ? Design.dp(getContext(),5) * emphasis : 0f));
            canvas.drawArc(bounds, start + gap / 2f, Math.max(0, sweep - gap), false, arc);
            start += sweep;
        }
        // Math.max guards against an index of -1, though non-empty data always has a selection.
        CategorySpend current = data.get(Math.max(0, selected));
        label.setColor(Design.textSoft(getContext())); label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setTextSize(Design.dp(getContext(), 12));
        String name = current.name;
        while (name.length() > 4 && label.measureText(name) > radius * 1.65f) name = name.substring(0, name.length() - 2) + "…";
        canvas.drawText(name, centerX, centerY - Design.dp(getContext(),9), label);
        label.setColor(Design.text(getContext())); label.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        label.setTextSize(Design.dp(getContext(), 22));
        // Rounds to whole units, e.g. amount 12.6 with currency "€" shows "€13".
        String amount = currency + String.format(Locale.US, "%.0f", current.amount);
        // Shrinks in 1dp steps from 22dp, stopping at a 14dp floor even if the text still
        // overflows.
        while (label.getTextSize() > Design.dp(getContext(), 14) && label.measureText(amount) > radius * 1.7f)
            label.setTextSize(label.getTextSize() - Design.dp(getContext(),1));
        canvas.drawText(amount, centerX, centerY + Design.dp(getContext(),19), label);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the gesture reaches ACTION_UP; only that action acts, and
        // nothing happens without a positive total.
        if (event.getAction() != MotionEvent.ACTION_UP || total <= 0) return true;
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        float dx = event.getX() - centerX, dy = event.getY() - centerY;
        float distance = (float) Math.hypot(dx, dy), radius = Math.min(getWidth(), getHeight()) * .34f;
        // Only touches within 32dp of the ring's centre line pick a slice; anything else behaves
        // like a click and advances the selection.
        if (distance < radius - Design.dp(getContext(),32) || distance > radius + Design.dp(getContext(),32)) return performClick();
        // atan2 in screen coordinates puts 0° at three o'clock, increasing clockwise; adding 450
        // and taking mod 360 moves 0° to the top, matching the drawing start, so a tap straight
        // above the centre gives (-90 + 450) % 360 = 0.
        float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 450.0) % 360.0), cursor = 0f;
        for (int i = 0; i < data.size(); i++) {
            // Cumulative end angles; the first slice whose end reaches the touch angle is
            // selected.
            cursor += data.get(i).amount / total * 360f;
            if (angle <= cursor) { setSelectedIndex(i); break; }
        }
        // Reports the click for accessibility without calling the overridden performClick, which
        // would advance the selection again.
        super.performClick(); return true;
    }
    @Override public boolean performClick() {
        // Wraps around; with three categories, selection 2 moves to 0.
        super.performClick(); if (!data.isEmpty()) setSelectedIndex((selected + 1) % data.size());
        return true;
    }
    @Override protected void onDetachedFromWindow() {
        // Stops the animator so it no longer invalidates a view that has left the window.
        if (selectionAnimator != null) selectionAnimator.cancel(); super.onDetachedFromWindow();
    }
    private void updateDescription() {
        if (selected < 0) { setContentDescription("Spending categories, no data"); return; }
        // Announces two decimals, while the centre label shows whole units.
        setContentDescription("Spending categories. " + data.get(selected).name + ", " + currency
                + String.format(Locale.US, "%.2f", data.get(selected).amount) + ". Activate to hear the next category.");
    }
}
