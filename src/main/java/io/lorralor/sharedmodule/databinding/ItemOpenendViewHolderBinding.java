/*
 * Binds an inflated item_openend_view_holder: an MTKExpandingEditText and a short-form container.
 * Both inflate overloads end in bind, which casts the root to LinearLayout. The private
 * constructor fills the two fields with one lookup each.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout item_openend_view_holder: its root and the views with an id that the code reads. */
public final class ItemOpenendViewHolderBinding {
    private final android.widget.LinearLayout rootView;
    public final io.lorralor.sdk.common.custom.widget.MTKExpandingEditText expandingEditText;
    public final android.widget.LinearLayout shortFormContainer;

    /**
     * No lookup result is checked, so a missing id gives a null field.
     */
    private ItemOpenendViewHolderBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.expandingEditText = rootView.findViewById(R.id.expanding_edit_text);
        this.shortFormContainer = rootView.findViewById(R.id.short_form_container);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ItemOpenendViewHolderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemOpenendViewHolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_openend_view_holder, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ItemOpenendViewHolderBinding bind(View root) {
        // Throws ClassCastException when the root is not a LinearLayout.
        return new ItemOpenendViewHolderBinding((android.widget.LinearLayout) root);
    }
}
