package com.callalin.platform.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the SDK's screens inflated from a layout: initView runs once the children exist
 * (onFinishInflate), never from a constructor, so subclass fields are set by then.
 */
public abstract class NUIRelativeLayout extends RelativeLayout {

    public NUIRelativeLayout(Context context) {
        super(context);
    }

    public NUIRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    protected abstract void initView();
}
