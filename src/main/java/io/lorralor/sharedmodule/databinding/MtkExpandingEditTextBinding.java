/*
 * Binds the inflated mtk_expanding_edit_text tree: a FrameLayout root holding a base FrameLayout
 * and an EditText. bind casts the root, and the private constructor resolves both fields once by
 * id.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout mtk_expanding_edit_text: its root and the views with an id that the code reads. */
public final class MtkExpandingEditTextBinding {
    private final android.widget.FrameLayout rootView;
    public final android.widget.FrameLayout baseLayout;
    public final android.widget.EditText editText;

    private MtkExpandingEditTextBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById also tests the root itself, so this field is the root whenever the root
        // carries the base_layout id.
        this.baseLayout = rootView.findViewById(R.id.base_layout);
        this.editText = rootView.findViewById(R.id.edit_text);
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static MtkExpandingEditTextBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MtkExpandingEditTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.mtk_expanding_edit_text, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static MtkExpandingEditTextBinding bind(View root) {
        return new MtkExpandingEditTextBinding((android.widget.FrameLayout) root);
    }
}
