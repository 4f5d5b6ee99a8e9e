/*
 * Owns the activity's content view: a vertical root with a stage that takes all free height and a
 * bottom navigation slot sized to its content. show swaps the screen in the stage and can
 * cross-fade from the old one. When the route is unchanged, show also carries the scroll position
 * and the focused text field's cursor over to the rebuilt view. revision is a counter shared by
 * show, its deferred callbacks and dispose; each callback captures the value current at its own
 * request and acts only if no later show or dispose has moved it on.
 */
package com.obvaria.v2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class ScreenPresenter {
    /**
     * Shared easing and durations: CONTENT_MS applies to the outgoing view and to fades within one
     * route, NAVIGATION_MS to the incoming view on a route change.
     */
    static final PathInterpolator EASE_OUT = new PathInterpolator(0.23f, 1f, 0.32f, 1f);
    static final int CONTENT_MS = 120;
    static final int NAVIGATION_MS = 160;

    private final Activity activity;
    private final LinearLayout root;
    private final FrameLayout stage;
    private final FrameLayout navigation;
    private View current;
    private String route = "";
    private int revision;

    ScreenPresenter(Activity activity) {
        this.activity = activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Design.background(activity));
        stage = new FrameLayout(activity);
        navigation = new FrameLayout(activity);
        root.addView(stage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(navigation, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
    }

    /**
     * Passing null hides the slot with GONE, so the stage's weight expands over the freed space.
     */
    void navigation(View destinations) {
        navigation.removeAllViews();
        if (destinations != null) navigation.addView(destinations);
        navigation.setVisibility(destinations == null ? View.GONE : View.VISIBLE);
    }

    void show(View next, String nextRoute, boolean animate) {
        // The background is refreshed before the early return, so a theme change still applies
        // when the same view is shown again.
        root.setBackgroundColor(Design.background(activity));
        if (activity.isFinishing() || activity.isDestroyed() || next == current) return;
        int request = ++revision;
        // The same route means the new view is a rebuilt copy of the old one, which is what makes
        // restoring scroll and focus meaningful.
        boolean preserve = route.equals(nextRoute);
        View previous = current;
        // More than one child means an earlier transition's outgoing view is still fading; this
        // call then switches without animation.
        boolean superseding = stage.getChildCount() > 1;

        ScrollView previousScroll = scroll(previous);
        int scrollY = preserve && previousScroll != null ? previousScroll.getScrollY() : -1;
        View focused = previous == null ? null : previous.findFocus();
        // Focus is matched by view tag, so only a tagged EditText whose tag also exists in the new
        // view gets focus back.
        Object focusTag = preserve && focused instanceof EditText ? focused.getTag() : null;
        int selection = focused instanceof EditText ? ((EditText) focused).getSelectionStart() : -1;
        // Clears any transition in flight: stray outgoing views are dropped, and the current view
        // is reset to fully visible before it may be faded again.
        for (int index = stage.getChildCount() - 1; index >= 0; index--) {
            View child = stage.getChildAt(index);
            child.animate().cancel();
            if (child != previous) {
                stage.removeView(child);
            } else {
                child.setAlpha(1f);
                child.setTranslationY(0f);
            }
        }

        // A view can have only one parent, so it is detached before being added to the stage.
        if (next.getParent() instanceof ViewGroup) {
            ((ViewGroup) next.getParent()).removeView(next);
        }
        next.animate().cancel();
        next.setAlpha(1f);
        next.setTranslationY(0f);
        next.setClickable(true);
        next.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        stage.addView(next, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        current = next;
        route = nextRoute;
        // On a real navigation the keyboard is closed and focus moves to the new root, so no field
        // in the old screen keeps it.
        if (!preserve) {
            if (focused != null) {
                InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            next.setFocusableInTouchMode(true);
            next.requestFocus();
        }
        if (focusTag != null) {
            View replacement = next.findViewWithTag(focusTag);
            if (replacement instanceof EditText) {
                EditText field = (EditText) replacement;
                field.requestFocus();
                // Clamps the old cursor into the new text: a cursor at 10 in a 4-character field
                // lands at 4, and -1 lands at 0.
                field.setSelection(Math.max(0, Math.min(selection, field.length())));
            }
        }
        if (scrollY >= 0) {
            final int restoreY = scrollY;
            // Scrolling waits for the first pre-draw pass, because the new ScrollView has no
            // laid-out content height before then; the listener removes itself so it fires once.
            next.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    next.getViewTreeObserver().removeOnPreDrawListener(this);
                    ScrollView replacement = scroll(next);
                    if (request == revision && replacement != null) replacement.scrollTo(0, restoreY);
                    return true;
                }
            });
        }
        // Swaps immediately when animation is off, when there is nothing to fade from, or when a
        // transition was already running.
        if (!animate || superseding || previous == null
                || !ValueAnimator.areAnimatorsEnabled()) {
            if (previous != null) stage.removeView(previous);
            return;
        }

        // Hides the fading view from accessibility services so they read only the incoming screen.
        previous.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        next.setAlpha(0f);
        next.setTranslationY(preserve ? 0f : Design.dp(activity, 8));
        previous.animate().alpha(0f).setDuration(CONTENT_MS).setInterpolator(EASE_OUT).start();
        next.animate().alpha(1f).translationY(0f)
                .setDuration(preserve ? CONTENT_MS : NAVIGATION_MS).setInterpolator(EASE_OUT)
                .withEndAction(() -> {
                    // Skipped if a later show or dispose intervened, since that call has already
                    // decided what stays on the stage.
                    if (request == revision && previous != current) stage.removeView(previous);
                }).start();
    }

    boolean isRoute(String candidate) { return route.equals(candidate); }

    /**
     * Depth-first search that returns the first ScrollView, the view itself included, or null when
     * there is none.
     */
    private static ScrollView scroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                ScrollView result = scroll(group.getChildAt(index));
                if (result != null) return result;
            }
        }
        return null;
    }

    void dispose() {
        // Bumping revision turns pending end actions and pre-draw restores into no-ops before
        // their animations are cancelled.
        revision++;
        for (int index = 0; index < stage.getChildCount(); index++) {
            stage.getChildAt(index).animate().cancel();
        }
    }
}
