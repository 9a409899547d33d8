/*
 * Builds the reset-password form, where the user enters a six-character code and types a new
 * password twice. It also gives a controller setters and getters to wire clicks, read input and
 * show errors. initView looks up each child view, fills its text from the locale stored in the
 * shared preference controller, and installs the text listeners. Each of the three listeners
 * clears its own field's error and then calls disableButtonIfCharSequenceIsZero, so the reset
 * button's enabled state follows the combined lengths of all three fields after every edit. Most
 * public methods do nothing, or return null or an empty string, when their view was not found; the
 * two length getters read their fields directly.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.base.NUIRelativeLayout;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXInputEditView;
import kr.co.callalin.mdev.android.view.NXRightClickableEditTextView;

public class NUIArenaResetPasswordView extends NUIRelativeLayout
{
	/**
	 * Upper bound for the code field's LengthFilter; because the enable check needs more than five
	 * characters, the reset button can only turn on at exactly six.
	 */
	private static final int INPUT_FILTER_MAX_LENGTH_CODE = 6;

	/**
	 * Code entry with a built-in right-side resend button, whose click is wired through
	 * setResendButtonListener.
	 */
	private NXRightClickableEditTextView codeInputEditView;
	private NXInputEditView passwordInputEditView;
	/**
	 * Second password entry; the reset button needs it to be non-empty, but this view never
	 * compares it with the first.
	 */
	private NXInputEditView confirmPasswordInputEditView;
	private Button resetButton;
	private TextView titleTextView;
	private TextView orCancelTextView;

	public NUIArenaResetPasswordView(Context context)
	{
		super(context);
	}

	public NUIArenaResetPasswordView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NUIArenaResetPasswordView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
	}

	@Override
	protected void initView()
	{
		// Locale is read once here and passed to the localized string lookups below.
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		// The title is only looked up here; its text comes later from setTitle.
		titleTextView = (TextView) findViewById(R.id.nexon_arena_reset_password_title);

		TextView mainMessageTextView = (TextView) findViewById(R.id.nexon_arena_reset_password_main_message);
		if (mainMessageTextView != null)
		{
			mainMessageTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_reset_password_verify_description));
		}

		codeInputEditView = (NXRightClickableEditTextView) findViewById(R.id.nexon_arena_reset_password_code_edit_text);
		if (codeInputEditView != null)
		{
			// LengthFilter caps the code at six characters, so typing a seventh digit after
			// '123456' leaves the text at six.
			InputFilter[] filter = { new InputFilter.LengthFilter(INPUT_FILTER_MAX_LENGTH_CODE) };

			codeInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_code_hint));
			codeInputEditView.setFocus();
			codeInputEditView.setInputType(InputType.TYPE_CLASS_TEXT);
			// Flags ask the keyboard for ASCII input, no fullscreen extract editor, and a Done
			// action key.
			codeInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			codeInputEditView.setFilter(filter);
			codeInputEditView.setListener(new NXRightClickableEditTextView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count)
				{
					// Clearing the error on every edit means a message from
					// setVerificationCodeErrorMessage disappears as soon as the user types again.
					codeInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
			codeInputEditView.setRightButtonText(NXLocalizedString.getText(getContext(), NXToyCommonPreferenceController.getInstance().getLocale(), com.callalin.platform.ui.R.string.npres_auth_arena_reset_password_resend));
		}

		passwordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_reset_password_password_edit_text);
		if (passwordInputEditView != null)
		{
			passwordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			passwordInputEditView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordInputEditView.setTransformationMethod();
			passwordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_new_password_hint));
			passwordInputEditView.setListener(new NXInputEditView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count)
				{
					// Same pattern as the code field: any edit removes the old password error and
					// recomputes the button state.
					passwordInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}

		confirmPasswordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_reset_password_confirm_edit_text);
		if (confirmPasswordInputEditView != null)
		{
			confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_new_password_hint));
			confirmPasswordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			confirmPasswordInputEditView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmPasswordInputEditView.setTransformationMethod();
			confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_new_password_confirm_hint));

			confirmPasswordInputEditView.setListener(new NXInputEditView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count)
				{
					confirmPasswordInputEditView.setErrorMessage("");
					disableButtonIfCharSequenceIsZero();
				}
			});
		}

		// Only the label is set here; the click action comes from setResetPasswordButtonListener
		// and the enabled state from the listeners or setResetPasswordButtonEnabled.
		resetButton = (Button) findViewById(R.id.nexon_arena_reset_password_reset);
		if (resetButton != null)
		{
			resetButton.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_reset));
		}

		orCancelTextView = (TextView) findViewById(R.id.nexon_arena_reset_password_cancel);
		if (orCancelTextView != null)
		{
			orCancelTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_cancel));
		}
	}

	/**
	 * Close and back buttons are looked up by shared ids on each call rather than cached, and a
	 * missing button makes the call a no-op.
	 */
	public void setCloseButtonListener(NUIClickListener nuiClickListener)
	{
		ImageButton closeButton = (ImageButton) findViewById(com.callalin.platform.ui.R.id.closeBtn);

		if (closeButton == null)
		{
			return;
		}

		closeButton.setOnClickListener(nuiClickListener);
	}

	public void setBackButtonListener(NUIClickListener nuiClickListener)
	{
		ImageButton backBtnImgBtn = (ImageButton) findViewById(com.callalin.platform.ui.R.id.backBtn);

		if (backBtnImgBtn == null)
		{
			return;
		}

		backBtnImgBtn.setOnClickListener(nuiClickListener);
	}

	/**
	 * Takes a View visibility constant such as View.GONE or View.VISIBLE.
	 */
	public void setBackButtonVisibility(int visibility)
	{
		ImageButton backBtnImgBtn = (ImageButton) findViewById(com.callalin.platform.ui.R.id.backBtn);

		if (backBtnImgBtn == null)
		{
			return;
		}

		backBtnImgBtn.setVisibility(visibility);
	}

	public void setResetPasswordButtonListener(NUIClickListener listener)
	{
		if (resetButton == null)
		{
			return;
		}

		resetButton.setOnClickListener(listener);
	}

	/**
	 * The resend action is the right-side button inside the code field, not a separate view.
	 */
	public void setResendButtonListener(NUIClickListener nuiClickListener)
	{
		if (codeInputEditView == null)
		{
			return;
		}

		codeInputEditView.setRightButtonListener(nuiClickListener);
	}

	public void setCancelButtonListener(NUIClickListener listener)
	{
		if (orCancelTextView == null)
		{
			return;
		}
		orCancelTextView.setOnClickListener(listener);
	}

	public void setTitle(String title)
	{
		if (titleTextView == null)
		{
			return;
		}

		titleTextView.setText(title);
	}

	/**
	 * Returns null when the field is missing, so callers must null-check before reading the
	 * password.
	 */
	public Editable getPasswordTextEditable()
	{
		if (passwordInputEditView == null)
		{
			return null;
		}

		return passwordInputEditView.getTextEditable();
	}

	public Editable getConfirmPasswordTextEditable()
	{
		if (confirmPasswordInputEditView == null)
		{
			return null;
		}

		return confirmPasswordInputEditView.getTextEditable();
	}

	/**
	 * Returns an empty string, not null, when the code field is missing.
	 */
	public String getCodeText()
	{
		if (codeInputEditView == null)
		{
			return "";
		}

		return codeInputEditView.getText();
	}

	public void clearCode()
	{
		if (codeInputEditView == null)
		{
			return;
		}

		codeInputEditView.setText("");
	}

	public void setVerificationCodeErrorMessage(String errorMessage)
	{
		if (codeInputEditView == null)
		{
			return;
		}

		codeInputEditView.setErrorMessage(errorMessage);
	}

	public void setConfirmPasswordErrorMessage(String errorMessage)
	{
		if (confirmPasswordInputEditView == null)
		{
			return;
		}

		confirmPasswordInputEditView.setErrorMessage(errorMessage);
	}

	public void setPasswordErrorMessage(String errorMessage)
	{
		if (passwordInputEditView == null)
		{
			return;
		}

		passwordInputEditView.setErrorMessage(errorMessage);
	}

	public void clearPasswordText()
	{
		if (passwordInputEditView == null)
		{
			return;
		}

		passwordInputEditView.setText("");
	}

	public void clearConfirmPasswordText()
	{
		if (confirmPasswordInputEditView == null)
		{
			return;
		}

		confirmPasswordInputEditView.setText("");
	}

	/**
	 * Direct override of the enabled state; the next edit in any of the three fields recomputes it
	 * and may undo this.
	 */
	public void setResetPasswordButtonEnabled(boolean isEnabled)
	{
		if (resetButton == null)
		{
			return;
		}

		resetButton.setEnabled(isEnabled);
	}

	/**
	 * Requires the password field to exist; unlike the other accessors there is no null guard
	 * here.
	 */
	public int getPasswordLength()
	{
		return passwordInputEditView.getTextLength();
	}

	public int getConfirmPasswordLength()
	{
		return confirmPasswordInputEditView.getTextLength();
	}

	/**
	 * Recomputes the button from all three fields rather than only the one that changed, so any of
	 * the three listeners can call it.
	 */
	private void disableButtonIfCharSequenceIsZero()
	{
		if (resetButton == null)
		{
			return;
		}

		// If any field is missing the form cannot be completed, so the button is kept disabled.
		if (codeInputEditView == null ||  passwordInputEditView == null || confirmPasswordInputEditView == null)
		{
			resetButton.setEnabled(false);
			return;
		}

		// 인증번호 6자리와 두 비밀번호가 모두 입력된 경우에만 활성화합니다.
		if (codeInputEditView.getTextLength() > 5 && passwordInputEditView.getTextLength() > 0 && confirmPasswordInputEditView.getTextLength() > 0)
		{
			// Example: code '123456' (6), password 'abc' (3) and confirm 'a' (1) enable the
			// button; code '12345' keeps it off whatever the passwords hold.
			resetButton.setEnabled(true);
		}
		else
		{
			resetButton.setEnabled(false);
		}
	}
}
