/*
 * A deprecated item-confirmation panel that shows a title, an item name and price, a growing list
 * of clickable terms and one confirm button. initView stores the views found by id and starts with
 * the back button hidden. The setters fill text or attach listeners only when their view exists.
 * addTerm inflates one row per call and appends it to the terms container, and nothing here
 * removes rows. Calling addTerm twice with the same name therefore shows that term twice.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.callalin.platform.ui.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * @deprecated
 */
@Deprecated
public class NXPSettlementFundItemConfirmView extends NXPLinearLayout {
    private TextView titleTextView;
    private TextView itemNameTextView;
    private TextView itemPriceTextView;
    private LinearLayout termsLinearLayout;
    private ImageButton backButton, closeButton;
    private Button confirmButton;

    public NXPSettlementFundItemConfirmView(Context context) {
        super(context);
    }
    public NXPSettlementFundItemConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NXPSettlementFundItemConfirmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        titleTextView = findViewById(R.id.title);
        closeButton = findViewById(R.id.closeBtn);
        backButton = findViewById(R.id.backBtn);
        // The back button starts hidden. setBackButtonVisibility is the way to show it again, and
        // a back listener only matters once it is visible.
        backButton.setVisibility(INVISIBLE);
        itemNameTextView = findViewById(com.callalin.npaccount.R.id.tvItemName);
        itemPriceTextView = findViewById(com.callalin.npaccount.R.id.tvItemPrice);
        termsLinearLayout = findViewById(com.callalin.npaccount.R.id.tvTermsListLayout);
        confirmButton = findViewById(com.callalin.npaccount.R.id.btnConfirm);

    }


    public void setOnCloseButtonClickListener(final OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    public void setOnBackButtonClickListener(final OnClickListener listener) {
        if (backButton != null) {
            backButton.setOnClickListener(listener);
        }
    }

    /**
     * The value is passed straight to View.setVisibility, so it should be View.VISIBLE, INVISIBLE
     * or GONE.
     */
    public void setBackButtonVisibility(final int visibility) {
        if (backButton != null) {
            backButton.setVisibility(visibility);
        }
    }

    /**
     * Each call replaces the button text and any earlier confirm listener.
     */
    public void setOnConfirmButton(final String text, final OnClickListener listener) {
        if (confirmButton != null) {
            confirmButton.setText(text);
            confirmButton.setOnClickListener(listener);
        }
    }

    public void setTitle(final String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void setItemNameText(final String name) {
        if (itemNameTextView != null) {
            itemNameTextView.setText(name);
        }
    }

    public void setItemPriceText(final String price) {
        if (itemPriceTextView != null) {
            itemPriceTextView.setText(price);
        }
    }

    /**
     * @param name     약관 이름
     */
    public void addTerm(final String name, final OnClickListener clickListener) {
        // If the layout has no terms container, the term is ignored.
        if(termsLinearLayout != null){
            // The layout nxp_settlement_fund_item_terms must have a TextView as its root, because
            // the inflated view is cast to one directly.
            TextView textView = (TextView)View.inflate(getContext(), com.callalin.npaccount.R.layout.nxp_settlement_fund_item_terms, null);
            textView.setText(name);
            // A colour state list is used so that the row's text colour can follow its pressed or
            // disabled state as defined in text_button_text_color.
            textView.setTextColor(AppCompatResources.getColorStateList(getContext(), com.callalin.platform.ui.R.color.text_button_text_color));
            textView.setOnClickListener(clickListener);

            // Rows are appended in call order, so terms appear top to bottom in the order they
            // were added.
            termsLinearLayout.addView(textView);
        }
    }
}
