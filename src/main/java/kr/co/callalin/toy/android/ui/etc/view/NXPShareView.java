/*
 * A share panel, not deprecated, with a title, a description, a close button and a grid of share
 * choices whose content comes from a caller-supplied ListAdapter. initView stores the views found
 * by id and hides the back button. The setters apply text, the close listener or the adapter only
 * when the matching view exists.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.ui.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

public class NXPShareView  extends NXPLinearLayout {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageButton closeButton;
    private GridView shareGridView;

    public NXPShareView(Context context) {
        super(context);
    }
    public NXPShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NXPShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        titleTextView = findViewById(R.id.title);
        closeButton = findViewById(R.id.closeBtn);
        View backBtn = findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setVisibility(INVISIBLE);
        }
        // The description text goes to the view with id npshare_title, while setTitle writes to
        // the shared platform title view.
        descriptionTextView = findViewById(com.callalin.npaccount.R.id.npshare_title);
        // The grid is empty until setListAdapter supplies an adapter.
        shareGridView = findViewById(com.callalin.npaccount.R.id.share_type_Info);
    }


    public void setOnCloseButtonClickListener(final OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    public void setTitle(final String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void setDescriptionText(final String description) {
        if (descriptionTextView != null) {
            descriptionTextView.setText(description);
        }
    }

    public void setListAdapter(final ListAdapter adapter) {
        // A null adapter is logged and ignored, so any adapter set earlier stays on the grid.
        if(adapter == null) {
            ToyLog.d("NXPShareView Adapter is null");
            return;
        }
        if (shareGridView != null) {
            shareGridView.setAdapter(adapter);
        }
    }
}
