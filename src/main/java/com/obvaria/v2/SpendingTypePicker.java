/*
 * Two side-by-side buttons that toggle a Need or Want tag and hold at most one value at a time.
 * Clicks and setValue both update value and then call render. render restyles both buttons and
 * rewrites their accessibility descriptions from that one field.
 */
package com.obvaria.v2;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/** An optional two-choice classifier; selecting either value again intentionally clears it. */
final class SpendingTypePicker extends LinearLayout {
    private final Button need;
    private final Button want;
    /**
     * Always NEED, WANT or UNTAGGED, because every assignment goes through normalize or the click
     * toggle.
     */
    private String value;

    SpendingTypePicker(Context context, String initial) {
        super(context);
        setOrientation(HORIZONTAL);
        value = SpendingType.normalize(initial);
        need = addOption("Need · essential", SpendingType.NEED);
        want = addOption("Want · optional", SpendingType.WANT);
        render();
    }

    private Button addOption(String label, String optionValue) {
        Button option = Components.textButton(getContext(), label);
        // Zero width with weight 1 splits the row evenly between the two options.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(0, 0, Design.dp(getContext(), 8), 0);
        option.setMinHeight(Design.dp(getContext(), 48));
        option.setOnClickListener(view -> {
            // Tapping the selected option clears it to UNTAGGED; tapping the other option switches
            // straight to it.
            value = optionValue.equals(value) ? SpendingType.UNTAGGED : optionValue;
            render();
        });
        addView(option, params);
        return option;
    }

    void setValue(String nextValue) {
        value = SpendingType.normalize(nextValue);
        render();
    }

    String getValue() { return value; }

    private void render() {
        style(need, SpendingType.NEED);
        style(want, SpendingType.WANT);
    }

    /**
     * The selected flag, the colors and the spoken description are all set from the same check, so
     * what is shown and what screen readers announce agree.
     */
    private void style(Button option, String optionValue) {
        boolean selected = optionValue.equals(value);
        option.setSelected(selected);
        option.setTextColor(selected ? Design.onPrimary(getContext()) : Design.text(getContext()));
        option.setBackground(Design.shape(selected ? Design.primary(getContext())
                : Design.surfaceRaised(getContext()), 12, getContext()));
        option.setContentDescription(SpendingType.label(optionValue)
                + (selected ? ", selected. Tap to clear." : ", not selected. Tap to select."));
    }
}
