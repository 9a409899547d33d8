/*
 * Builds the first reset-password step, where the user enters an account email so that a code can
 * be sent. initView fills the title, description, hint and button labels from the stored locale
 * and installs a listener on the email field. Each edit clears that field's error and enables the
 * send button only while the field holds at least one character. The remaining methods let a
 * controller attach click handlers, read the entered ID, set an error, or force the button state,
 * and each does nothing when its view is absent.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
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

public class NUIArenaSendCodeView extends NUIRelativeLayout
{
	/**
	 * Email field; its text is what getIdText returns.
	 */
	private NXInputEditView idInputTextView;
	private TextView orCancelTextView;
	private Button sendCodeButton;

	public NUIArenaSendCodeView(Context context)
	{
		super(context);
	}

	public NUIArenaSendCodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NUIArenaSendCodeView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
	}

	@Override
	protected void initView()
	{
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();

		TextView titleTextView = (TextView) findViewById(R.id.nexon_arena_send_code_title);
		if (titleTextView != null)
		{
			titleTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_reset_password_title));
		}

		TextView mainMessageTextView = (TextView) findViewById(R.id.nexon_arena_send_code_main_message);
		if (mainMessageTextView != null)
		{
			mainMessageTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_reset_password_description));
		}

		idInputTextView = (NXInputEditView) findViewById(R.id.nexon_arena_send_code_id_edit_text);
		if (idInputTextView != null)
		{
			idInputTextView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			// The email-address variation selects an email-oriented keyboard layout.
			idInputTextView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			idInputTextView.setFocus();
			idInputTextView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_email_hint));
			idInputTextView.setListener(new NXInputEditView.NPTextChangedListener()
			{
				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count)
				{
					// Goes through setIdErrorMessage so its null guard applies; any edit hides a
					// previous error.
					setIdErrorMessage("");
					// Passes the current text so the button state depends only on this single
					// field.
					disableButtonIfCharSequenceIsZero(charSequence);
				}
			});
		}

		sendCodeButton = (Button) findViewById(R.id.nexon_arena_send_code_send_code);
		if (sendCodeButton != null)
		{
			sendCodeButton.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_reset_password_send_code));
		}

		orCancelTextView = (TextView) findViewById(R.id.nexon_arena_send_code_cancel_message);
		if (orCancelTextView != null)
		{
			orCancelTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_cancel));
		}
	}

	/**
	 * The close button is looked up by a shared id on each call; if it is missing the listener is
	 * dropped.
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

	public void setCancelButtonListener(NUIClickListener listener)
	{
		if (orCancelTextView == null)
		{
			return;
		}
		orCancelTextView.setOnClickListener(listener);
	}

	public void setSendCodeButtonListener(NUIClickListener nuiClickListener)
	{
		if (sendCodeButton == null)
		{
			return;
		}

		sendCodeButton.setOnClickListener(nuiClickListener);
	}

	/**
	 * Returns null when the field is missing, unlike the code getters in the other two views,
	 * which return an empty string.
	 */
	public String getIdText()
	{
		if (idInputTextView == null)
		{
			return null;
		}

		return idInputTextView.getText();
	}

	public void setIdErrorMessage(String errorMessage)
	{
		if (idInputTextView == null)
		{
			return;
		}

		idInputTextView.setErrorMessage(errorMessage);
	}

	/**
	 * Manual override; the next edit in the email field recomputes the state through
	 * disableButtonIfCharSequenceIsZero.
	 */
	public void setSendVerificationCodeButtonEnabled(boolean isEnabled)
	{
		if (sendCodeButton != null)
		{
			sendCodeButton.setEnabled(isEnabled);
		}
	}

	private void disableButtonIfCharSequenceIsZero(CharSequence charSequence)
	{
		if (sendCodeButton == null)
		{
			return;
		}

		// Example: typing 'a' enables the button and deleting back to '' disables it; no email
		// format check is made here.
		if (charSequence.length() > 0)
		{
			sendCodeButton.setEnabled(true);
		}
		else
		{
			sendCodeButton.setEnabled(false);
		}
	}
}
