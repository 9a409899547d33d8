/*
 * Exposes the single multiple-choice container of an inflated item_multiple_choice_view_holder.
 * inflate reaches bind, which casts the root, and the private constructor finds the container by
 * id once.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout item_multiple_choice_view_holder: its root and the views with an id that the code reads. */
public final class ItemMultipleChoiceViewHolderBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.LinearLayout multipleChoiceContainer;

    private ItemMultipleChoiceViewHolderBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.multipleChoiceContainer = rootView.findViewById(R.id.multiple_choice_container);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ItemMultipleChoiceViewHolderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Parent only supplies layout params unless attachToParent is true. In that case addView needs
     * a non-null parent.
     */
    public static ItemMultipleChoiceViewHolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_multiple_choice_view_holder, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ItemMultipleChoiceViewHolderBinding bind(View root) {
        return new ItemMultipleChoiceViewHolderBinding((android.widget.LinearLayout) root);
    }
}
