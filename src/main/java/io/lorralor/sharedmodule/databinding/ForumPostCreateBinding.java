/*
 * Binds an inflated forum_post_create tree: the navigation bar, writer icon and nickname, title
 * and description editors, the image RecyclerView and the save button. The static inflate
 * overloads create the tree and pass its root to bind. The private constructor then fills each
 * field with one findViewById on that root.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout forum_post_create: its root and the views with an id that the code reads. */
public final class ForumPostCreateBinding {
    private final android.widget.LinearLayout rootView;
    public final io.lorralor.sdk.common.custom.widget.MTKNavigationBar toolbarLayout;
    public final android.widget.ImageView postWriterProfileIcon;
    public final android.widget.TextView postWriterNickname;
    public final io.lorralor.sdk.common.custom.widget.MTKBoxedTextField titleEditor;
    public final io.lorralor.sdk.common.custom.widget.MTKExpandingEditText descEditor;
    public final androidx.recyclerview.widget.RecyclerView postImageAttachingPanel;
    public final io.lorralor.sdk.common.custom.widget.MTKConfirmButton saveNewPost;

    /**
     * Lookups run only here, so views added to the tree later are not picked up. Any id the layout
     * lacks leaves a null field.
     */
    private ForumPostCreateBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbarLayout = rootView.findViewById(R.id.toolbar_layout);
        this.postWriterProfileIcon = rootView.findViewById(R.id.post_writer_profile_icon);
        this.postWriterNickname = rootView.findViewById(R.id.post_writer_nickname);
        this.titleEditor = rootView.findViewById(R.id.title_editor);
        this.descEditor = rootView.findViewById(R.id.desc_editor);
        this.postImageAttachingPanel = rootView.findViewById(R.id.post_image_attaching_panel);
        this.saveNewPost = rootView.findViewById(R.id.save_new_post);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ForumPostCreateBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attachment is done by hand after inflating with false. attachToParent true with a null
     * parent throws NullPointerException in addView.
     */
    public static ForumPostCreateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.forum_post_create, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ForumPostCreateBinding bind(View root) {
        // Throws ClassCastException unless the root is a LinearLayout.
        return new ForumPostCreateBinding((android.widget.LinearLayout) root);
    }
}
