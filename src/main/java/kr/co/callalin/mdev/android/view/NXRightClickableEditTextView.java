/*
 * Puts the inherited editText in a horizontal row with a new button at its right, and adds that
 * row to this view. The setters reach the button, so they work only after addEditText has built
 * it.
 */
package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * An input field with a button at its right (e.g. "resend code") and an error line under both.
 */
public class NXRightClickableEditTextView extends NXInputEditView {

    /**
     * Null until addEditText runs. Both setters dereference it without a check.
     */
    private Button rightButton;

    public NXRightClickableEditTextView(Context context) {
        super(context);
    }

    public NXRightClickableEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXRightClickableEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void addEditText(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // Width 0 with weight 1 gives the field whatever width the wrap-content button leaves in
        // the row.
        row.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightButton = new Button(context);
        row.addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The row spans this view's width. The button is added after the field, so it sits at the
        // right.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setRightButtonListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }
}
