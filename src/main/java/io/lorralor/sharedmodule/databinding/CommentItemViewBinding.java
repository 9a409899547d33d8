/*
 * Wraps an inflated comment_item_view layout whose root is a LinearLayout, and looks up its child
 * views once so callers can reach them as fields. inflate inflates the layout without attaching
 * it, attaches it to parent only when asked, and passes the root to bind. bind casts the root, and
 * the private constructor runs each findViewById lookup.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout comment_item_view: its root and the views with an id that the code reads. */
public final class CommentItemViewBinding {
    private final android.widget.LinearLayout rootView;
    /**
     * Every field is filled by findViewById in the constructor. A view missing from the layout
     * leaves its field null.
     */
    public final android.widget.TextView tocommentPointer;
    public final android.widget.LinearLayout tocommentPanel;
    public final android.widget.TextView tocommentAuthor;
    public final android.widget.TextView tocommentText;
    public final android.widget.ImageView commentProfile;
    public final android.widget.TextView commentCreator;
    public final android.widget.TextView commentCreatedTime;
    public final android.widget.ImageView commentEdit;
    public final android.widget.TextView commentDesc;
    /**
     * Nothing in this binding sets the RecyclerView's adapter or layout manager.
     */
    public final androidx.recyclerview.widget.RecyclerView commentImagesPanel;
    public final android.widget.ImageView commentLike;
    public final android.widget.TextView commentLikeCount;
    public final android.widget.TextView commentReply;

    private CommentItemViewBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.tocommentPointer = rootView.findViewById(R.id.tocomment_pointer);
        this.tocommentPanel = rootView.findViewById(R.id.tocomment_panel);
        this.tocommentAuthor = rootView.findViewById(R.id.tocomment_author);
        this.tocommentText = rootView.findViewById(R.id.tocomment_text);
        this.commentProfile = rootView.findViewById(R.id.comment_profile);
        this.commentCreator = rootView.findViewById(R.id.comment_creator);
        this.commentCreatedTime = rootView.findViewById(R.id.comment_created_time);
        this.commentEdit = rootView.findViewById(R.id.comment_edit);
        this.commentDesc = rootView.findViewById(R.id.comment_desc);
        this.commentImagesPanel = rootView.findViewById(R.id.comment_images_panel);
        this.commentLike = rootView.findViewById(R.id.comment_like);
        this.commentLikeCount = rootView.findViewById(R.id.comment_like_count);
        this.commentReply = rootView.findViewById(R.id.comment_reply);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static CommentItemViewBinding inflate(LayoutInflater inflater) {
        // With no parent, the root is inflated without layout params from a parent and is left
        // unattached.
        return inflate(inflater, null, false);
    }

    public static CommentItemViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // false is passed here so that parent only supplies layout params, and the addView below
        // attaches the view when asked. When attachToParent is true, parent must not be null,
        // since addView is called on it.
        View root = inflater.inflate(R.layout.comment_item_view, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static CommentItemViewBinding bind(View root) {
        // The cast throws ClassCastException if root is not a LinearLayout, for example a view
        // from another layout.
        return new CommentItemViewBinding((android.widget.LinearLayout) root);
    }
}
