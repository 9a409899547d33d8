/*
 * Builds the email-code verification step, where the user types a six-character code, can tap a
 * resend button inside the field, and presses verify. initView fills the labels from the stored
 * locale, hides the back button, and installs a listener on the code field. Each edit clears the
 * shared message area and enables verify only at six characters. At that length the listener also
 * asks the input method manager to hide the soft keyboard. Errors appear in a separate message
 * view rather than on the field. Public methods do nothing, or return an empty string, when their
 * view was not found.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.base.NUIRelativeLayout;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXRightClickableEditTextView;

public class NUIArenaVerificationCodeView extends NUIRelativeLayout
{
	/**
	 * Maximum code length; both the enable check and the keyboard-hide test compare against this
	 * value minus one, which means a length of 6.
	 */
	private static final int INPUT_FILTER_MAX_LENGTH_CODE = 6;

	private NXRightClickableEditTextView codeInputTextView;
	/**
	 * Shared message area found by a common id; setCodeErrorMessage writes here instead of into
	 * the code field.
	 */
	private TextView errorMessageTextView;
	private Button verifyButton;
	private TextView orCancelTextView;

	public NUIArenaVerificationCodeView(Context context)
	{
		super(context);
	}

	public NUIArenaVerificationCodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NUIArenaVerificationCodeView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
	}

	@Override
	protected void initView()
	{

		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		TextView titleTextView = (TextView) findViewById(R.id.nexon_arena_verify_code_title);
		if (titleTextView != null)
		{
			titleTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_email_verify_title));
		}

		TextView mainMessageTextView = (TextView) findViewById(R.id.nexon_arena_verify_code_main_message);
		if (mainMessageTextView != null)
		{
			mainMessageTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_reset_password_verify_description));
		}

		codeInputTextView = (NXRightClickableEditTextView) findViewById(R.id.nexon_arena_verify_code_code_edit_text);
		if (codeInputTextView != null)
		{
			InputFilter[] filter = { new InputFilter.LengthFilter(INPUT_FILTER_MAX_LENGTH_CODE) };

			codeInputTextView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_code_hint));
			codeInputTextView.setFocus();
			codeInputTextView.setInputType(InputType.TYPE_CLASS_TEXT);
			codeInputTextView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			codeInputTextView.setFilter(filter);
			codeInputTextView.setListener(new NXRightClickableEditTextView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count)
				{
					// Runs before the length checks so any edit removes a stale error, even one
					// that does not complete the code.
					setCodeErrorMessage("");
					disableButtonIfCharSequenceIsZero(charSequence);
					
					// 자리수가 5 초과 시 키패드를 숨깁니다.
					if (charSequence.length() > INPUT_FILTER_MAX_LENGTH_CODE - 1)
					{
						// Hiding the keyboard needs a Context to reach the system service; with
						// none, only that step is skipped, since the error and button were already
						// updated.
						Context context = getContext();
						if (context == null)
						{
							return;
						}

						// getSystemService is returned as Object here, so the instanceof check
						// guards the cast before hideSoftInputFromWindow.
						Object inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputMethodManager != null && inputMethodManager instanceof InputMethodManager)
						{
							((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(getWindowToken(), 0);
						}
					}
				}
			});

			codeInputTextView.setRightButtonText(NXLocalizedString.getText(getContext(), NXToyCommonPreferenceController.getInstance().getLocale(), com.callalin.platform.ui.R.string.npres_auth_arena_reset_password_resend));
		}

		errorMessageTextView = (TextView) findViewById(com.callalin.platform.ui.R.id.tvMessageArea);

		verifyButton = (Button) findViewById(R.id.nexon_arena_verify_code_verify);
		if (verifyButton != null)
		{
			verifyButton.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_email_verify));
		}

		orCancelTextView = (TextView) findViewById(R.id.nexon_arena_verify_code_cancel);
		if (orCancelTextView != null)
		{
			orCancelTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_cancel));
		}

		// The back button is hidden on every init; this view offers only close, cancel, verify and
		// resend listeners.
		ImageButton backButton = (ImageButton) findViewById(com.callalin.platform.ui.R.id.backBtn);
		if (backButton != null)
		{
			backButton.setVisibility(View.GONE);
		}
	}

	public void setCloseButtonListener(NUIClickListener nuiClickListener)
	{
		ImageButton closeButton = (ImageButton) findViewById(com.callalin.platform.ui.R.id.closeBtn);

		if (closeButton == null)
		{
			return;
		}

		closeButton.setOnClickListener(nuiClickListener);
	}

	public void setCancelButtonListener(NUIClickListener listener)
	{
		if (orCancelTextView == null)
		{
			return;
		}
		orCancelTextView.setOnClickListener(listener);
	}

	public void setVerifyCodeButtonListener(NUIClickListener listener)
	{
		if (verifyButton == null)
		{
			return;
		}

		verifyButton.setOnClickListener(listener);
	}

	public void setResendButtonListener(NUIClickListener nuiClickListener)
	{
		if (codeInputTextView == null)
		{
			return;
		}

		codeInputTextView.setRightButtonListener(nuiClickListener);
	}

	/**
	 * Returns an empty string, not null, when the field is missing, so callers can check the
	 * length directly.
	 */
	public String getVerificationCodeText()
	{
		if (codeInputTextView == null)
		{
			return "";
		}

		return codeInputTextView.getText();
	}

	public void clearCode()
	{
		if (codeInputTextView == null)
		{
			return;
		}

		codeInputTextView.setText("");
	}

	/**
	 * Writes to the message area; an empty string clears it, as the code listener does on each
	 * edit.
	 */
	public void setCodeErrorMessage(String errorMessage)
	{
		if (errorMessageTextView == null)
		{
			return;
		}

		errorMessageTextView.setText(errorMessage);
	}

	/**
	 * Manual override; the next code edit recomputes the state through
	 * disableButtonIfCharSequenceIsZero.
	 */
	public void setVerifyButtonEnabled(boolean isEnabled)
	{
		if (verifyButton != null)
		{
			verifyButton.setEnabled(isEnabled);
		}
	}

	private void disableButtonIfCharSequenceIsZero(CharSequence charSequence)
	{
		if (verifyButton == null)
		{
			return;
		}

		// Example: with a maximum of 6 the test is length > 5, so '12345' disables the button and
		// '123456' enables it; the filter stops a seventh character.
		if (charSequence.length() > INPUT_FILTER_MAX_LENGTH_CODE - 1)
		{
			verifyButton.setEnabled(true);
		}
		else
		{
			verifyButton.setEnabled(false);
		}
	}
}
