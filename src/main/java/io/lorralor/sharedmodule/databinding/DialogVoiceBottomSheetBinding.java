/*
 * Binds the views of an inflated dialog_voice_bottom_sheet, from the status and second-count texts
 * to its image buttons and progress bars. inflate produces the tree and bind casts its root. The
 * private constructor then looks up all ten fields once, so later reads never search the tree
 * again.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout dialog_voice_bottom_sheet: its root and the views with an id that the code reads. */
public final class DialogVoiceBottomSheetBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView tvStatus;
    public final android.widget.TextView tvCancel;
    public final android.widget.TextView tvSubmit;
    public final android.widget.ImageView ivRecordBtn;
    public final android.widget.ImageView ivStopRecord;
    public final android.widget.ImageView ivRefreshBtn;
    public final android.widget.ImageView ivStartAudio;
    public final android.widget.ProgressBar pbRecord;
    public final android.widget.TextView tvRecordSec;
    public final android.widget.ProgressBar pbSubmit;

    /**
     * A lookup that finds no view with its id stores null, and the field stays null for this
     * binding's whole life.
     */
    private DialogVoiceBottomSheetBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.tvStatus = rootView.findViewById(R.id.tv_status);
        this.tvCancel = rootView.findViewById(R.id.tv_cancel);
        this.tvSubmit = rootView.findViewById(R.id.tv_submit);
        this.ivRecordBtn = rootView.findViewById(R.id.iv_record_btn);
        this.ivStopRecord = rootView.findViewById(R.id.iv_stop_record);
        this.ivRefreshBtn = rootView.findViewById(R.id.iv_refresh_btn);
        this.ivStartAudio = rootView.findViewById(R.id.iv_start_audio);
        this.pbRecord = rootView.findViewById(R.id.pb_record);
        this.tvRecordSec = rootView.findViewById(R.id.tv_record_sec);
        this.pbSubmit = rootView.findViewById(R.id.pb_submit);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static DialogVoiceBottomSheetBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is told not to attach. A true attachToParent then calls addView on parent,
     * which must not be null.
     */
    public static DialogVoiceBottomSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_voice_bottom_sheet, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static DialogVoiceBottomSheetBinding bind(View root) {
        // The root must be a LinearLayout, or the cast throws ClassCastException.
        return new DialogVoiceBottomSheetBinding((android.widget.LinearLayout) root);
    }
}
