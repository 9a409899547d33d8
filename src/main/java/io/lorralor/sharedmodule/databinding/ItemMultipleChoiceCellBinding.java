/*
 * Binds one inflated item_multiple_choice_cell, whose root is a FrameLayout. The fields cover the
 * round-corner containers, the choice image with its loading bar, the choice text, an EditText, a
 * CheckBox, a RadioButton and the rank number. bind casts the root, and the private constructor
 * resolves each field once by id, so a caller toggles or fills these views directly.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout item_multiple_choice_cell: its root and the views with an id that the code reads. */
public final class ItemMultipleChoiceCellBinding {
    private final android.widget.FrameLayout rootView;
    public final io.lorralor.sdk.common.custom.widget.MTKRoundCornerLayout mainContainer;
    public final android.widget.LinearLayout imageAndChoiceContainer;
    public final android.widget.ImageView choiceImageView;
    public final androidx.core.widget.ContentLoadingProgressBar circularLoading;
    public final android.widget.TextView choiceText;
    public final android.widget.EditText lastTextEntry;
    public final android.widget.CheckBox checkbox;
    public final android.widget.RadioButton radioButton;
    public final io.lorralor.sdk.common.custom.widget.MTKRoundCornerLayout rankBoxLayout;
    public final android.widget.TextView rankNumber;

    /**
     * Both the CheckBox and the RadioButton are looked up. Either field is null if the layout
     * holds no view with that id.
     */
    private ItemMultipleChoiceCellBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
        this.mainContainer = rootView.findViewById(R.id.main_container);
        this.imageAndChoiceContainer = rootView.findViewById(R.id.image_and_choice_container);
        this.choiceImageView = rootView.findViewById(R.id.choice_image_view);
        this.circularLoading = rootView.findViewById(R.id.circular_loading);
        this.choiceText = rootView.findViewById(R.id.choice_text);
        this.lastTextEntry = rootView.findViewById(R.id.last_text_entry);
        this.checkbox = rootView.findViewById(R.id.checkbox);
        this.radioButton = rootView.findViewById(R.id.radio_button);
        this.rankBoxLayout = rootView.findViewById(R.id.rank_box_layout);
        this.rankNumber = rootView.findViewById(R.id.rank_number);
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static ItemMultipleChoiceCellBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachment forced to false and adds the root by hand. When attaching, parent
     * must not be null, or addView throws.
     */
    public static ItemMultipleChoiceCellBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_multiple_choice_cell, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ItemMultipleChoiceCellBinding bind(View root) {
        // The root of this layout is a FrameLayout, so any other view type throws
        // ClassCastException here.
        return new ItemMultipleChoiceCellBinding((android.widget.FrameLayout) root);
    }
}
