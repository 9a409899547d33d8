package com.callalin.platform.ui.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap of the given size (dp) between the items of a list: above each item but the first
 * when the list runs vertically, at its left when it runs horizontally.
 */
public class NUISimpleDivideDecorator extends RecyclerView.ItemDecoration {

    private final int dividerSizePx;
    private final boolean isVertical;

    public NUISimpleDivideDecorator(Context context, int dividerSizeDp, boolean isVertical) {
        this.dividerSizePx = Math.round(dividerSizeDp * context.getResources().getDisplayMetrics().density);
        this.isVertical = isVertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) <= 0) {
            return;
        }
        if (isVertical) {
            outRect.top = dividerSizePx;
        } else {
            outRect.left = dividerSizePx;
        }
    }
}
