/*
 * Applies values to Android views through static helpers: size limits and top margins on layout
 * params, a minimum width, text read through a string resource reader, and a divider decoration on
 * a RecyclerView.
 */
package com.callalin.platform.ui.util;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.core.locale.NXPStringResourceReader;

public class NUIBindingAdapter {
    /**
     * The view's current params must be ConstraintLayout.LayoutParams, otherwise the cast throws
     * ClassCastException. Floats are truncated toward zero, so 120.9f becomes 120. Setting the
     * params back is what makes the view request a new layout.
     */
    public static void setFlexibleConstraintMaxSize(View view, float maxWidth, float maxHeight) {

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.matchConstraintMaxWidth = (int) maxWidth;
        layoutParams.matchConstraintMaxHeight = (int) maxHeight;

        view.setLayoutParams(layoutParams);
    }

    public static void setFlexibleConstraintMinSize(View view, float minWidth, float minHeight) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();

        layoutParams.matchConstraintMinWidth = (int) minWidth;
        layoutParams.matchConstraintMinHeight = (int) minHeight;

        view.setLayoutParams(layoutParams);
    }

    public static void setFlexibleLinearTopMargin(View view, float margin) {
        // Same pattern, but the view must sit in a LinearLayout. Only topMargin changes and the
        // other margins are kept.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.topMargin = (int) margin;

        view.setLayoutParams(layoutParams);
    }

    public static void setFlexibleConstraintTopMargin(View view, float margin) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.topMargin = (int) margin;

        view.setLayoutParams(layoutParams);
    }

    public static void setFlexibleMinWidth(View view, float minWidth) {
        view.setMinimumWidth((int) minWidth);
    }

    public static void setNewLineConcatText(TextView textView, NXPStringResourceReader reader,
                                            int firstStringResourceId,
                                            int secondStringResourceId) {
        // Joins the two resource strings with a newline, so "Title" and "Body" render as two
        // lines.
        textView.setText(String.format("%s\n%s", reader.getString(firstStringResourceId),
                reader.getString(secondStringResourceId)));
    }

    public static void setToyText(TextView textView, NXPStringResourceReader reader,
                                  int stringResourceId) {
        textView.setText(reader.getString(stringResourceId));
    }

    public static void setItemDecoration(RecyclerView recyclerView,
                                         int dividerSizeDp,
                                         boolean isVertical)
    {
        // Each call adds one more decoration, so binding the same RecyclerView twice stacks two
        // dividers.
        recyclerView.addItemDecoration(new NUISimpleDivideDecorator(
                recyclerView.getContext(), dividerSizeDp, isVertical));
    }
}
