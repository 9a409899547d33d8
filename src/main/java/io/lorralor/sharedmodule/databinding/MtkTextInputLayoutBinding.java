/*
 * Binds an inflated mtk_text_input_layout, which holds two pairs of a TextInputLayout and its
 * field. One pair uses an MTKTextInputEditText and the other an AutoCompleteTextView. bind casts
 * the root, and the private constructor looks up all four fields once by id.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout mtk_text_input_layout: its root and the views with an id that the code reads. */
public final class MtkTextInputLayoutBinding {
    private final android.widget.LinearLayout rootView;
    public final com.google.android.material.textfield.TextInputLayout baseLayoutInternal;
    public final io.lorralor.sdk.common.custom.widget.MTKTextInputEditText textFieldInternal;
    public final com.google.android.material.textfield.TextInputLayout baseLayoutInternalAutocomplete;
    public final android.widget.AutoCompleteTextView textFieldInternalAutocomplete;

    /**
     * Each pair is found on its own, so a layout lacking one of the ids leaves that field null
     * while the other pair still binds.
     */
    private MtkTextInputLayoutBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.baseLayoutInternal = rootView.findViewById(R.id.base_layout_internal);
        this.textFieldInternal = rootView.findViewById(R.id.text_field_internal);
        this.baseLayoutInternalAutocomplete = rootView.findViewById(R.id.base_layout_internal_autocomplete);
        this.textFieldInternalAutocomplete = rootView.findViewById(R.id.text_field_internal_autocomplete);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static MtkTextInputLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attachment uses addView after inflating with false, so a true attachToParent needs a
     * non-null parent.
     */
    public static MtkTextInputLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.mtk_text_input_layout, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static MtkTextInputLayoutBinding bind(View root) {
        return new MtkTextInputLayoutBinding((android.widget.LinearLayout) root);
    }
}
