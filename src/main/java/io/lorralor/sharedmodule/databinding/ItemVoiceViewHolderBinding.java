/*
 * Binds an inflated item_voice_view_holder: status and second-count texts, a record progress bar
 * and four image buttons. Its record button id is iv_record_btn_voice, not the dialog voice
 * layout's iv_record_btn. inflate leads to bind and the private constructor, which looks up each
 * field once on the root.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout item_voice_view_holder: its root and the views with an id that the code reads. */
public final class ItemVoiceViewHolderBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView tvStatus;
    public final android.widget.ProgressBar pbRecord;
    public final android.widget.TextView tvRecordSec;
    public final android.widget.ImageView ivRefreshBtn;
    public final android.widget.ImageView ivRecordBtnVoice;
    public final android.widget.ImageView ivStopRecord;
    public final android.widget.ImageView ivStartAudio;

    /**
     * Lookups happen only at construction, and a view with a missing id leaves its field null.
     */
    private ItemVoiceViewHolderBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.tvStatus = rootView.findViewById(R.id.tv_status);
        this.pbRecord = rootView.findViewById(R.id.pb_record);
        this.tvRecordSec = rootView.findViewById(R.id.tv_record_sec);
        this.ivRefreshBtn = rootView.findViewById(R.id.iv_refresh_btn);
        this.ivRecordBtnVoice = rootView.findViewById(R.id.iv_record_btn_voice);
        this.ivStopRecord = rootView.findViewById(R.id.iv_stop_record);
        this.ivStartAudio = rootView.findViewById(R.id.iv_start_audio);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static ItemVoiceViewHolderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates unattached, then calls addView when attachToParent is true, which requires a
     * non-null parent.
     */
    public static ItemVoiceViewHolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_voice_view_holder, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static ItemVoiceViewHolderBinding bind(View root) {
        // A root that is not a LinearLayout throws ClassCastException.
        return new ItemVoiceViewHolderBinding((android.widget.LinearLayout) root);
    }
}
