/*
 * Supplies theme-dependent colors, rounded and outlined backgrounds, and dp conversion for views.
 * Each color getter calls dark(c) and picks one of two fixed colors, so the theme setting and
 * system configuration are read on every call with nothing cached. The shape helpers build a new
 * GradientDrawable each time and convert radius and stroke from dp using the context's display
 * density.
 */
package com.obvaria.v2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/** Shared colors and geometry for the light and dark themes. */
public class Design {
    public static int primary(Context c) { return Color.parseColor(dark(c) ? "#65E2A4" : "#087C4B"); }
    public static int onPrimary(Context c) { return dark(c) ? Color.parseColor("#062116") : Color.WHITE; }
    public static int primaryMuted(Context c) { return Color.parseColor(dark(c) ? "#244C38" : "#D9F1E3"); }
    public static int background(Context c) { return Color.parseColor(dark(c) ? "#07130E" : "#F2F8F4"); }
    public static int surface(Context c) { return dark(c) ? Color.parseColor("#10231A") : Color.WHITE; }
    public static int surfaceRaised(Context c) { return Color.parseColor(dark(c) ? "#19382A" : "#E5F1E9"); }
    public static int text(Context c) { return Color.parseColor(dark(c) ? "#EFF9F2" : "#10251B"); }
    public static int textSoft(Context c) { return Color.parseColor(dark(c) ? "#B0CABA" : "#526D5D"); }
    public static int muted(Context c) { return Color.parseColor(dark(c) ? "#86A895" : "#647D6D"); }
    public static int border(Context c) { return Color.parseColor(dark(c) ? "#294638" : "#D7E7DC"); }
    public static int success(Context c) { return Color.parseColor(dark(c) ? "#77E7AF" : "#087C4B"); }
    public static int warning(Context c) { return Color.parseColor(dark(c) ? "#F2C879" : "#966012"); }
    public static int error(Context c) { return Color.parseColor(dark(c) ? "#FF998F" : "#A9342B"); }

    /** Theme setting 1 forces light, 2 forces dark, anything else follows the system night mode. */
    public static boolean dark(Context c) {
        // A fresh ConfigStore is built on each call, so callers never need to hold one and each
        // color request reflects the current setting.
        int mode = new ConfigStore(c).theme();
        if (mode == 1) return false;
        if (mode == 2) return true;
        // Only the night bits of uiMode are compared, so an undefined or "no" night mode gives the
        // light palette.
        return (c.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    public static GradientDrawable shape(int color, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable strokeShape(int fill, int stroke, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        // The stroke is always 1dp, rounded to whole pixels; at density 2.75 it is round(2.75) =
        // 3px.
        d.setStroke(dp(c, 1), stroke);
        return d;
    }

    public static GradientDrawable borderTop(int fill, int stroke, Context c) {
        // Radius 0 gives square corners, and the 1dp stroke surrounds the whole rectangle.
        return strokeShape(fill, stroke, 0, c);
    }

    public static int tint(int color, float alpha) {
        // The input color's own alpha is discarded; alpha 0.5 becomes round(127.5) = 128.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int dp(Context c, int value) {
        // Rounds to the nearest pixel, e.g. 22dp at density 3.0 gives 66px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
}
