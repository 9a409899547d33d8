/*
 * Gives the email screens a shared title bar and inline error line. initView looks up the title,
 * close, back and error views by id, and the instance setters act on those references, so initView
 * must run before any of them. The static helpers wire buttons and text fields in the subclasses'
 * own layouts. keepText pins an id field to one address, so autofill can offer it as the user name
 * but cannot replace it.
 */
package kr.co.callalin.android.sns.email.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.base.NUIRelativeLayout;

import kr.co.callalin.mdev.android.view.NXInputEditView;

/**
 * What the email screens share: the title bar (title, back, close) and the inline error line.
 */
abstract class NUIEmailBaseView extends NUIRelativeLayout {

    private TextView titleTextView;
    private View closeButton;
    private View backButton;
    private TextView errorTextView;

    NUIEmailBaseView(Context context) {
        super(context);
    }

    NUIEmailBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    NUIEmailBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // The layout must hold all four ids; a missing one leaves its field null, and the matching
        // setter below then throws.
        titleTextView = findViewById(R.id.titleTextView);
        closeButton = findViewById(R.id.closeBtn);
        backButton = findViewById(R.id.backBtn);
        errorTextView = findViewById(R.id.errorTextView);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setOnCloseButtonClickListener(NUIClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setOnBackButtonClickListener(NUIClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setBackButtonInvisible() {
        backButton.setVisibility(View.INVISIBLE);
    }

    /** Shows an inline error; an empty message hides the line. */
    public void setErrorMessage(String message) {
        errorTextView.setText(message);
        // A null message also hides the line, and any non-empty text shows it again.
        errorTextView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this view's window token, so it takes effect only while the view is attached to a
        // window.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Sets the label and the click handler together, so callers cannot forget either one.
     */
    static void setButton(Button button, String text, NUIClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
    }

    /** Hands the field's text changes to the listener. */
    static void watch(TextView field, NXInputEditView.NPTextChangedListener listener) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only onTextChanged is forwarded; the before and after callbacks do nothing.
                listener.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The id field shows a fixed address and offers it to autofill as the user name; anything that
     * changes it (autofill filling another account) is put back.
     */
    static void keepText(TextView idView, String emailId) {
        idView.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        idView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Putting the address back fires afterTextChanged again, but the text then equals
                // emailId, so this check ends the loop; a null emailId leaves the field free to
                // edit.
                if (emailId != null && !emailId.contentEquals(s)) {
                    idView.setText(emailId);
                }
            }
        });
    }
}
