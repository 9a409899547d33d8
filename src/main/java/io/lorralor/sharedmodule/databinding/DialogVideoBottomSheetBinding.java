/*
 * Wraps an inflated dialog_video_bottom_sheet tree and exposes its views as final fields. Both
 * inflate overloads end in bind, which casts the root to LinearLayout and hands it to the private
 * constructor. The constructor resolves every field once with findViewById on that root. Callers
 * then read the fields directly instead of searching the tree again, and the references stay fixed
 * for the binding's life.
 */
package io.lorralor.sharedmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.lorralor.sharedmodule.R;

/** View binding of layout dialog_video_bottom_sheet: its root and the views with an id that the code reads. */
public final class DialogVideoBottomSheetBinding {
    private final android.widget.LinearLayout rootView;
    public final android.widget.TextView tvCancel;
    public final android.widget.TextView tvRecordStatus;
    public final android.widget.TextView tvSubmit;
    public final android.widget.ProgressBar pbSubmit;
    public final android.widget.LinearLayout llCamDirection;
    public final android.widget.LinearLayout llFrontCam;
    public final android.widget.ImageView ivFrontCam;
    public final android.view.View viewFrontBar;
    public final android.widget.LinearLayout llRearCam;
    public final android.widget.ImageView ivRearCam;
    public final android.view.View viewRearBar;
    public final android.widget.FrameLayout flCameraContainer;
    public final android.widget.ProgressBar pbCamera;
    public final android.widget.ProgressBar pbRecord;
    public final android.widget.TextView tvRecordSec;
    public final android.widget.ImageView ivRefreshBtn;
    public final android.widget.ImageView ivRecordBtn;
    public final android.widget.ImageView ivStopRecord;
    public final android.widget.ImageView ivStartVideo;

    /**
     * Each lookup searches the root and its descendants and keeps the first view with that id. An
     * id missing from the inflated layout leaves its field null, since no result is checked here.
     */
    private DialogVideoBottomSheetBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.tvCancel = rootView.findViewById(R.id.tv_cancel);
        this.tvRecordStatus = rootView.findViewById(R.id.tv_record_status);
        this.tvSubmit = rootView.findViewById(R.id.tv_submit);
        this.pbSubmit = rootView.findViewById(R.id.pb_submit);
        this.llCamDirection = rootView.findViewById(R.id.ll_cam_direction);
        this.llFrontCam = rootView.findViewById(R.id.ll_front_cam);
        this.ivFrontCam = rootView.findViewById(R.id.iv_front_cam);
        this.viewFrontBar = rootView.findViewById(R.id.view_front_bar);
        this.llRearCam = rootView.findViewById(R.id.ll_rear_cam);
        this.ivRearCam = rootView.findViewById(R.id.iv_rear_cam);
        this.viewRearBar = rootView.findViewById(R.id.view_rear_bar);
        this.flCameraContainer = rootView.findViewById(R.id.fl_camera_container);
        this.pbCamera = rootView.findViewById(R.id.pb_camera);
        this.pbRecord = rootView.findViewById(R.id.pb_record);
        this.tvRecordSec = rootView.findViewById(R.id.tv_record_sec);
        this.ivRefreshBtn = rootView.findViewById(R.id.iv_refresh_btn);
        this.ivRecordBtn = rootView.findViewById(R.id.iv_record_btn);
        this.ivStopRecord = rootView.findViewById(R.id.iv_stop_record);
        this.ivStartVideo = rootView.findViewById(R.id.iv_start_video);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root is not attached and gets no layout params from any
     * container; its layout_ attributes are dropped.
     */
    public static DialogVideoBottomSheetBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation always passes false, and attachment happens afterwards with addView, so a non-null
     * parent still supplies the root's layout params. With attachToParent true the parent must be
     * non-null, or addView throws a NullPointerException.
     */
    public static DialogVideoBottomSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_video_bottom_sheet, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    public static DialogVideoBottomSheetBinding bind(View root) {
        // Throws ClassCastException when the view is not a LinearLayout, as with a root taken from
        // a different layout.
        return new DialogVideoBottomSheetBinding((android.widget.LinearLayout) root);
    }
}
