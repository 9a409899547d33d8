/*
 * Holds the three views of an inflated forum_main_activity: the navigation bar, the section
 * RecyclerView and the empty-state container. Either inflate overload reaches bind, and the
 * private constructor fills the fields with single findViewById lookups on the root.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout forum_main_activity: its root and the views with an id that the code reads. */
public final class ForumMainActivityBinding {
    private final android.widget.LinearLayout rootView;
    public final io.lorralor.sdk.common.custom.widget.MTKNavigationBar toolbarLayout;
    public final androidx.recyclerview.widget.RecyclerView sectionRecyclerView;
    public final android.widget.LinearLayout emptyChatContainer;

    private ForumMainActivityBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbarLayout = rootView.findViewById(R.id.toolbar_layout);
        this.sectionRecyclerView = rootView.findViewById(R.id.section_recycler_view);
        this.emptyChatContainer = rootView.findViewById(R.id.empty_chat_container);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ForumMainActivityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A given parent only shapes the root's layout params during inflation. The view joins the
     * parent through addView only if attachToParent is true, which needs a non-null parent.
     */
    public static ForumMainActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.forum_main_activity, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ForumMainActivityBinding bind(View root) {
        // A root of any class other than LinearLayout throws ClassCastException.
        return new ForumMainActivityBinding((android.widget.LinearLayout) root);
    }
}
