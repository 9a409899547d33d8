/*
 * Builds a vertical input field entirely in code. init runs from every constructor: it creates a
 * single-line EditText, places it through addEditText, adds a red error TextView below it that
 * starts hidden, and attaches one TextWatcher. That watcher forwards only onTextChanged, to
 * whatever NPTextChangedListener is set at that moment, so the listener can be set or replaced at
 * any time and null silences it. The remaining methods pass hints, input type, filters, focus,
 * masking and autofill straight to the inner EditText.
 */
package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An input field with an error line under it: the SDK's text fields. Text changes go to one
 * NPTextChangedListener; an empty error message hides the error line.
 */
public class NXInputEditView extends LinearLayout {

    public interface NPTextChangedListener {

        /**
         * Gets the same arguments as TextWatcher.onTextChanged: count new characters starting at
         * start replaced before old ones.
         */
        void onTextChanged(CharSequence charSequence, int start, int before, int count);
    }

    /**
     * Protected so that a subclass's addEditText can place or wrap the field.
     */
    protected EditText editText;
    protected TextView errorTextView;
    /**
     * One listener per field; setListener replaces the previous one.
     */
    private NPTextChangedListener listener;

    public NXInputEditView(Context context) {
        super(context);
        init(context);
    }

    public NXInputEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NXInputEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        editText = new EditText(context);
        // The EditText is created before addEditText runs, so an override always has a field to
        // place.
        editText.setSingleLine(true);
        // This runs inside the constructor, so an override still sees its own subclass's fields
        // unset.
        addEditText(context);
        errorTextView = new TextView(context);
        errorTextView.setTextColor(Color.RED);
        errorTextView.setVisibility(View.GONE);
        // Added after the field so it sits below it; GONE keeps it from taking space until
        // setErrorMessage shows it.
        addView(errorTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field is read on each change, so a listener set after init still gets every
                // later change.
                if (listener != null) {
                    listener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Puts the field in place; a subclass may wrap it. */
    protected void addEditText(Context context) {
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(NPTextChangedListener listener) {
        this.listener = listener;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public Editable getTextEditable() {
        // Unlike getText, which copies, this returns the live buffer.
        return editText.getText();
    }

    public int getTextLength() {
        return editText.length();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void clearText() {
        // Empty text still fires the watcher, so the listener hears the clear as a change with
        // before equal to the old length and count 0.
        editText.setText("");
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setErrorMessage(String message) {
        errorTextView.setText(message);
        // Null or "" hides the error line with GONE; any other text shows it.
        errorTextView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setImeOption(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setInputType(int inputType) {
        // A later setInputType can replace the password mask, so setTransformationMethod must come
        // after it to keep the text hidden.
        editText.setInputType(inputType);
    }

    /** Masks the text as a password. */
    public void setTransformationMethod() {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void setFilter(InputFilter[] filters) {
        // The given filters replace any already on the field, including a length filter set
        // elsewhere.
        editText.setFilters(filters);
    }

    public void setFocus() {
        editText.requestFocus();
    }

    public void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token; before the view is attached that token is null and
        // nothing is hidden.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void setAutofillHints(String... hints) {
        // Hints and autofill importance go to the inner EditText, the view autofill actually
        // fills, rather than to this LinearLayout.
        editText.setAutofillHints(hints);
    }

    @Override
    public void setImportantForAutofill(int mode) {
        editText.setImportantForAutofill(mode);
    }
}
