/*
 * Binds an inflated item_image_upload_view_holder, exposing the image list container and the
 * ProgressLoadingView field uploadButton. inflate goes through bind to the private constructor,
 * which resolves both fields by id once.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout item_image_upload_view_holder: its root and the views with an id that the code reads. */
public final class ItemImageUploadViewHolderBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.LinearLayout llImageList;
    public final io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder.ProgressLoadingView uploadButton;

    /**
     * A missing id leaves its field null, since nothing here checks the lookups.
     */
    private ItemImageUploadViewHolderBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.llImageList = rootView.findViewById(R.id.ll_image_list);
        this.uploadButton = rootView.findViewById(R.id.upload_button);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ItemImageUploadViewHolderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attachment happens through addView after inflation, so parent must be non-null when
     * attachToParent is true.
     */
    public static ItemImageUploadViewHolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_image_upload_view_holder, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ItemImageUploadViewHolderBinding bind(View root) {
        return new ItemImageUploadViewHolderBinding((android.widget.LinearLayout) root);
    }
}
