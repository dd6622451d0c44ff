/*
 * Wraps a read-only dropdown in a material text field. values() fills the options and picks an
 * initial index, select() shows a choice, and selected() and value() read it back. The stored
 * index is the only state, and the view's text is never saved or restored by itself.
 */
package ua.belvozo.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

final class ChoiceField {
    final TextInputLayout layout;
    final MaterialAutoCompleteTextView input;
    private List<?> values = Collections.emptyList();
    private int selected = -1;
    IntConsumer onSelected = value -> {};

    ChoiceField(Context context, String tag, int label) {
        Context themed = new ContextThemeWrapper(context, R.style.ThemeOverlay_Belvozo_Dropdown);
        layout = new TextInputLayout(themed);
        layout.setHint(context.getString(label));
        input = new MaterialAutoCompleteTextView(layout.getContext());
        input.setTag(tag);
        input.setId(View.generateViewId());
        // Callers restore the choice by passing restoredIndex to values().
        input.setSaveEnabled(false);
        // TYPE_NULL with no key listener blocks typing, so the text changes only through select().
        input.setInputType(InputType.TYPE_NULL);
        input.setKeyListener(null);
        input.setSingleLine(false);
        input.setMaxLines(4);
        input.setMinHeight(dp(context, 56));
        layout.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Only a dropdown click notifies onSelected; select() alone stays silent.
        input.setOnItemClickListener((parent, view, index, id) -> {
            select(index);
            onSelected.accept(index);
        });
    }

    /** Replaces the options and selects the given index, clamped to the list. */
    void values(List<?> choices, int restoredIndex) {
        // The list is copied, so later changes to the caller's list do not shift value().
        values = new ArrayList<>(choices);
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(input.getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<>(choices)) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                TextView option = (TextView) super.getView(position, view, parent);
                option.setSingleLine(false);
                option.setMaxLines(5);
                option.setMinHeight(dp(input.getContext(), 48));
                option.setPadding(dp(input.getContext(), 16), dp(input.getContext(), 12),
                        dp(input.getContext(), 16), dp(input.getContext(), 12));
                return option;
            }
        };
        input.setAdapter(adapter);
        // An empty list disables the field and clears the selection.
        layout.setEnabled(!values.isEmpty());
        // Example: restoredIndex 7 with three options selects 2, and a negative index clears the
        // field.
        select(values.isEmpty() || restoredIndex < 0 ? -1
                : Math.min(restoredIndex, values.size() - 1));
    }

    void select(int index) {
        selected = index;
        // Passing false skips filtering, so the dropdown still lists every option after the text
        // is set.
        input.setText(index < 0 ? "" : values.get(index).toString(), false);
    }
    int selected() { return selected; }
    /**
     * Returns an empty string when nothing is selected.
     */
    String value() { return selected < 0 ? "" : values.get(selected).toString(); }
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
