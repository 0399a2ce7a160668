/*
 * Builds themed widgets in code from a fixed dark palette. Each palette constant doubles as a key
 * that resolve swaps for a light counterpart when dark mode is off. Buttons and icons share
 * rounded ripple backgrounds and enabled/disabled color lists.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.ImageButton;

final class BrowserUi {
    /**
     * These are the dark-theme colors. resolve matches on these exact int values, so a different
     * color that happens to equal one of them is remapped too.
     */
    static final int BACKGROUND = Color.rgb(16, 23, 28);
    static final int SURFACE = Color.rgb(24, 34, 41);
    static final int ACCENT = Color.rgb(125, 211, 199);
    static final int TEXT = Color.rgb(237, 242, 244);
    static final int SECONDARY = Color.rgb(164, 180, 188);
    static final int BORDER = Color.rgb(46, 62, 70);
    static final int WARNING = Color.rgb(231, 188, 121);

    private BrowserUi() {
    }

    /**
     * Converts dp to pixels and rounds. At density 2.75, 48 dp gives 132 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * In dark mode, or for colors outside the palette such as Color.WHITE, the input is returned
     * unchanged.
     */
    static int resolve(Context context, int color) {
        if (!BrowserTheme.isDark(context)) {
            if (color == BACKGROUND) return Color.rgb(245, 248, 250);
            if (color == SURFACE) return Color.WHITE;
            if (color == ACCENT) return Color.rgb(12, 108, 99);
            if (color == TEXT) return Color.rgb(24, 39, 47);
            if (color == SECONDARY) return Color.rgb(76, 98, 110);
            if (color == BORDER) return Color.rgb(204, 217, 224);
            if (color == WARNING) return Color.rgb(133, 82, 17);
        }
        return color;
    }

    static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(resolve(context, color));
        drawable.setCornerRadius(dp(context, radiusDp));
        // Only SURFACE shapes get a 1 dp border. The check uses the unresolved color, so it still
        // works in light mode.
        if (color == SURFACE) {
            drawable.setStroke(dp(context, 1), resolve(context, BORDER));
        }
        return drawable;
    }

    static Button button(Context context, String text, boolean accent) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(context, 14), dp(context, 10),
                dp(context, 14), dp(context, 10));
        // Accent buttons use BACKGROUND text in dark mode and white in light mode. Other buttons
        // use TEXT.
        int label = resolve(context, accent
                ? (BrowserTheme.isDark(context) ? BACKGROUND : Color.WHITE)
                : TEXT);
        // The first matching state wins, so the disabled entry must come first. The empty state
        // set matches everything else.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{resolve(context, SECONDARY), label}));
        GradientDrawable surface = shape(context, accent ? ACCENT : SURFACE, 12);
        // The ripple color is ACCENT's RGB at alpha 0x22. The white rounded shape is only the
        // mask, which limits the ripple to the 12 dp corners.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x227DD3C7), surface,
                shape(context, Color.WHITE, 12)));
        return button;
    }

    static ImageButton icon(Context context, int drawable, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(drawable);
        button.setImageTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{resolve(context, SECONDARY), resolve(context, TEXT)}));
        button.setPadding(dp(context, 12), dp(context, 12),
                dp(context, 12), dp(context, 12));
        // With null content the icon has no resting background. The ripple appears only on touch,
        // clipped by the mask.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x227DD3C7), null, shape(context, Color.WHITE, 12)));
        button.setContentDescription(description);
        button.setTooltipText(description);
        return button;
    }
}
