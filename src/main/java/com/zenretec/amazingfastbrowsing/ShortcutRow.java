/*
 * A horizontal row that, when it has exactly two children and a bounded width, measures each child
 * at its natural width. If either child is wider than half the space left after padding and the
 * gap, the children are stacked vertically at full width with a top gap. Otherwise they sit side
 * by side with equal weights and a left gap.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Keeps two shortcuts side by side, stacking them vertically when either
 * is wider than half of the available row width. */
final class ShortcutRow extends LinearLayout {
    private final int gap;

    ShortcutRow(Context context) {
        super(context);
        gap = BrowserUi.dp(context, 8f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 2
                && MeasureSpec.getMode(widthMeasureSpec) !=
                MeasureSpec.UNSPECIFIED) {
            // Half of the width left after padding and the gap; for example, 400 px with no
            // padding and a 16 px gap gives 192 px per side.
            int side = (MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight() - gap) / 2;
            boolean stack = false;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.UNSPECIFIED,
                        MeasureSpec.UNSPECIFIED);
                if (child.getMeasuredWidth() > side) {
                    stack = true;
                }
            }
            // Layout params are rewritten only when the orientation actually flips, so unchanged
            // measures leave them alone.
            if (stack != (getOrientation() == VERTICAL)) {
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                for (int i = 0; i < getChildCount(); i++) {
                    LinearLayout.LayoutParams params =
                            (LayoutParams) getChildAt(i).getLayoutParams();
                    params.width = stack ? LayoutParams.MATCH_PARENT : 0;
                    params.weight = stack ? 0f : 1f;
                    params.leftMargin = stack || i == 0 ? 0 : gap;
                    params.topMargin = stack && i > 0 ? gap : 0;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
