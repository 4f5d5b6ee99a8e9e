/*
 * Shows a tappable row, styled like a field, with the label of the selected option and a chevron
 * icon. A tap opens LedgerUi.choose with a copy of the options and the current index. The chosen
 * position is clamped by setSelection and then reported to the listener in AdapterView style. With
 * no options the index is -1, a prompt is shown instead, and taps do nothing.
 */
package com.obvaria.v2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class LedgerChoice extends LinearLayout {
    private final String title;
    private final List<String> options;
    private final TextView value;
    private AdapterView.OnItemSelectedListener listener;
    private int selected;

    LedgerChoice(Context context, String title, List<String> options, int initial) {
        super(context);
        this.title = title;
        this.options = new ArrayList<>(options);
        // Clamps the start index into range: initial 7 with three options gives 2, and a negative
        // value gives 0.
        selected = options.isEmpty() ? -1 : Math.max(0, Math.min(initial, options.size() - 1));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(Design.dp(context, 56));
        setPadding(Design.dp(context, 16), Design.dp(context, 14), Design.dp(context, 14), Design.dp(context, 14));
        setBackground(Design.strokeShape(Design.surface(context), Design.border(context), 12, context));
        value = Components.text(context, "", 16, Design.text(context), Typeface.NORMAL);
        addView(value, new LayoutParams(0, -2, 1));
        NavIcon arrow = new NavIcon(context, NavIcon.ICON_CHEVRON, Design.muted(context));
        arrow.setRotation(90);
        addView(arrow, new LayoutParams(Design.dp(context, 20), Design.dp(context, 20)));
        setFocusable(true);
        setClickable(true);
        update();
        setOnClickListener(view -> {
            if (this.options.isEmpty()) return;
            LedgerUi.choose(context, title, this.options, selected, position -> {
                setSelection(position);
                // The listener gets a null parent, this view, and the selected index as both
                // position and id; it fires even when the same option is picked again.
                if (listener != null) listener.onItemSelected(null, this, selected, selected);
            });
        });
    }

    private void update() {
        // The empty-list prompt is picked by whether the title contains "Person".
        String label = selected < 0
            ? (title.contains("Person") ? "Add a person to continue" : "Add an account to continue")
            : LedgerUi.label(options.get(selected));
        value.setText(label);
        value.setTextColor(selected < 0 ? Design.textSoft(getContext()) : Design.text(getContext()));
        // Screen readers hear the title, the current label and a hint that the row can be chosen.
        setContentDescription(title + ". " + label + ". Choose an option.");
    }

    int getSelectedItemPosition() { return selected; }
    void setSelection(int position) {
        // Uses the same clamping as the constructor, so -1 only happens when the list is empty.
        selected = options.isEmpty() ? -1 : Math.max(0, Math.min(position, options.size() - 1));
        update();
    }
    void setOnItemSelectedListener(AdapterView.OnItemSelectedListener value) { listener = value; }
}
