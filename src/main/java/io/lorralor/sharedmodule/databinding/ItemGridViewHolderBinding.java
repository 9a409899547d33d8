/*
 * Gives typed access to an inflated item_grid_view_holder: the grids container, the open-answer
 * text button and the completed container. bind casts the root, and the private constructor
 * resolves each of the three fields once by id.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout item_grid_view_holder: its root and the views with an id that the code reads. */
public final class ItemGridViewHolderBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.LinearLayout gridsContainer;
    public final android.widget.TextView btnOpenGridAnswer;
    public final android.widget.LinearLayout llCompletedContainer;

    private ItemGridViewHolderBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.gridsContainer = rootView.findViewById(R.id.grids_container);
        this.btnOpenGridAnswer = rootView.findViewById(R.id.btn_open_grid_answer);
        this.llCompletedContainer = rootView.findViewById(R.id.ll_completed_container);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ItemGridViewHolderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching, then adds the root to parent only when attachToParent is true;
     * that case requires a non-null parent.
     */
    public static ItemGridViewHolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_grid_view_holder, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ItemGridViewHolderBinding bind(View root) {
        // The cast throws ClassCastException for a root that is not a LinearLayout.
        return new ItemGridViewHolderBinding((android.widget.LinearLayout) root);
    }
}
