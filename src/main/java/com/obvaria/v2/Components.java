/*
 * Builds styled Android views in code (buttons, text labels, a badge, dividers, a rounded
 * container and a toast), taking colors, shapes and dp sizes from Design. Each factory creates and
 * returns a new view, and the caller attaches it to a parent. All three button builders turn off
 * the platform press animator and share one touch listener that scales the button down on press
 * and back on release. The hairline builders set LinearLayout parameters, so their size is already
 * fixed when they are added.
 */
package com.obvaria.v2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Components {
    /**
     * Calling setOnTouchListener replaces any listener already on v. Every path returns false, so
     * the event still reaches the view's own touch handling and clicks keep working.
     */
    public static void addPressAnimation(View v) {
        v.setOnTouchListener((view, event) -> {
            // When system animations are turned off, the scale is reset to 1 so no view stays
            // stuck at the pressed size. This check needs API 26 or later.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                view.setScaleX(1f);
                view.setScaleY(1f);
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Shrinks the view to 98.5%, so a 200dp-wide button draws about 197dp wide
                    // while pressed.
                    view.animate().scaleX(0.985f).scaleY(0.985f)
                        .setDuration(110)
                        .setInterpolator(ScreenPresenter.EASE_OUT)
                        .start();
                    break;
                // CANCEL also restores the scale, so a press taken over by a scrolling parent
                // still springs back. ACTION_MOVE is ignored, so the view stays shrunk while the
                // finger moves.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f)
                        .setDuration(150)
                        .setInterpolator(ScreenPresenter.EASE_OUT)
                        .start();
                    break;
            }
            return false;
        });
    }

    public static Button primaryButton(Context c, String label) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextColor(Design.onPrimary(c));
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        b.setBackground(Design.shape(Design.primary(c), 14, c));
        b.setMinHeight(Design.dp(c, 52));
        b.setPadding(Design.dp(c, 22), Design.dp(c, 12), Design.dp(c, 22), Design.dp(c, 12));
        // Removing the state list animator drops the default press elevation change, leaving the
        // scale animation as the only press feedback.
        b.setStateListAnimator(null);
        addPressAnimation(b);
        return b;
    }

    public static Button secondaryButton(Context c, String label) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextColor(Design.text(c));
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Outlined with a border stroke instead of a solid fill.
        b.setBackground(Design.strokeShape(Design.surface(c), Design.border(c), 14, c));
        b.setMinHeight(Design.dp(c, 52));
        // Equal 16dp padding on all sides differs from the primary button's wider 22dp horizontal
        // padding.
        b.setPadding(Design.dp(c, 16), Design.dp(c, 16), Design.dp(c, 16), Design.dp(c, 16));
        b.setStateListAnimator(null);
        addPressAnimation(b);
        return b;
    }

    public static Button textButton(Context c, String label) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextColor(Design.text(c));
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // A transparent color replaces the default button background, so only the text and press
        // scaling show.
        b.setBackgroundColor(0);
        b.setMinHeight(Design.dp(c, 48));
        b.setPadding(Design.dp(c, 12), Design.dp(c, 8), Design.dp(c, 12), Design.dp(c, 8));
        b.setStateListAnimator(null);
        addPressAnimation(b);
        return b;
    }

    /**
     * The style argument is a Typeface style constant such as Typeface.BOLD, applied to the
     * default family.
     */
    public static TextView text(Context c, CharSequence s, float sp, int color, int style) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        // At 32sp the tracking is tightened to -0.025em, while at 24sp the default spacing is
        // kept.
        if (sp >= 28) t.setLetterSpacing(-0.025f); // tighter tracking for display sizes
        return t;
    }

    /** Hero amount: 48sp, tracking -0.035em, primary text color. */
    public static TextView heroAmount(Context c, CharSequence s) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        t.setTextColor(Design.text(c));
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setLetterSpacing(-0.035f);
        return t;
    }

    public static TextView subtitle(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        t.setTextColor(Design.textSoft(c));
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;

    }

    /** Small badge chip: 10sp text on a rounded rect of radius 8. */
    public static TextView badge(Context c, String s, int bg) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // The text uses the screen background color so it contrasts with the caller's badge fill
        // bg.
        t.setTextColor(Design.background(c));
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setBackground(Design.shape(bg, 8, c));
        t.setPadding(Design.dp(c, 6), Design.dp(c, 4), Design.dp(c, 6), Design.dp(c, 4));
        return t;
    }

    /** Horizontal hairline divider in the border colour, half a dp (at least 1px) thick. */
    public static View hairline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Design.border(c));
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Design.dp(c, 1) / 2)));
        return v;
    }

    /** Vertical hairline divider. */
    public static View vHairline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Design.border(c));
        v.setLayoutParams(new LinearLayout.LayoutParams(
                Math.max(1, Design.dp(c, 1) / 2), LinearLayout.LayoutParams.MATCH_PARENT));
        return v;
    }

    /** Bento block: vertical container on a rounded surface background, no shadows. */
    public static LinearLayout bentoBlock(Context c) {
        // Only orientation and background are set here, so the caller supplies padding, children
        // and layout parameters.
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(Design.shape(Design.surface(c), 18, c));
        return l;
    }

    /** Custom-styled toast shown near the bottom of the screen. */
    public static void customToast(android.app.Activity a, String message, boolean isError) {
        // The toast gets a hand-built view instead of the standard text layout, which is why it is
        // constructed directly rather than through makeText.
        android.widget.Toast toast = new android.widget.Toast(a);
        LinearLayout toastLayout = new LinearLayout(a);
        toastLayout.setBackground(Design.shape(Design.surfaceRaised(a), 12, a));
        toastLayout.setPadding(Design.dp(a, 16), Design.dp(a, 12), Design.dp(a, 16), Design.dp(a, 12));
        
        TextView msgTv = new TextView(a);
        msgTv.setText(message);
        msgTv.setTextColor(Design.text(a));
        msgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        msgTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toastLayout.addView(msgTv);
        
        toast.setView(toastLayout);
        toast.setDuration(android.widget.Toast.LENGTH_SHORT);
        // Centers the toast horizontally and lifts it 100dp above the bottom edge.
        toast.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, Design.dp(a, 100));
        toast.show();
    }
}
