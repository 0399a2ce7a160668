package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What a person sees and touches, for the start and the tests: the foreground window (the latest
 * showing dialog, else the activity), and its views found by text, tag, description or hint.
 */
public final class Screen {
    private Screen() {
    }

    /** The root view of the latest dialog still showing, else of the activity. */
    public static View window(Activity activity) {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The dialog on top: the latest one shown that still shows. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null) return dialog;
        }
        return null;
    }

    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    /** The first visible view whose text (a line break read as a space), tag, content description or hint is key. */
    public static View find(View root, String key) {
        for (View view : views(root)) {
            if (matches(view, key)) return view;
        }
        return null;
    }

    static boolean matches(View view, String key) {
        if (key.equals(String.valueOf(view.getTag()))) return true;
        if (view.getContentDescription() != null && key.contentEquals(view.getContentDescription())) return true;
        if (view instanceof TextView text) {
            // A line break reads as a space, as the start's show prints it.
            if (key.equals(text.getText().toString().replace('\n', ' '))) return true;
            return text instanceof EditText && text.getHint() != null && key.contentEquals(text.getHint());
        }
        return false;
    }

    /** Taps the view with that text, tag or description in the foreground window. */
    public static boolean tap(Activity activity, String key) {
        View view = find(window(activity), key);
        // A button with the same words as a title is the one meant.
        for (View each : views(window(activity))) {
            if (each.isClickable() && matches(each, key)) {
                view = each;
                break;
            }
        }
        // A list's item is tapped through its list.
        if (view != null && view.getParent() instanceof AdapterView<?> list) {
            int position = list.getPositionForView(view);
            return list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        // A label inside a row is tapped through the row that takes the tap.
        while (view != null && !view.isClickable() && view.getParent() instanceof View parent) view = parent;
        if (view == null || !view.isClickable() || !view.isEnabled()) return false;
        view.performClick();
        return true;
    }

    /** Types into the field with that tag or hint. */
    public static boolean type(Activity activity, String key, String value) {
        View view = find(window(activity), key);
        if (!(view instanceof EditText field)) return false;
        field.requestFocus();
        field.setText(value);
        return true;
    }
}
