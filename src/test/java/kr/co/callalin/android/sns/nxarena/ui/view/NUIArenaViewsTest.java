/*
 * Checks when each arena form view enables its action button as text is typed, running under
 * Robolectric in a plain Activity. setUp initialises NXToyCommonPreferenceController with the
 * activity before any view is inflated. Each test inflates a layout with inflate and fills fields
 * with type. type walks from a field's container down to its EditText, so each setText fires the
 * view's own text handling at once. The test then reads the button's enabled state after each
 * edit.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NUIArenaViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NXToyCommonPreferenceController.getInstance().init(activity);
    }

    private View inflate(int layout) {
        // With a null parent the view gets no layout params from a root. setContentView then
        // attaches it to the activity's window, replacing whatever an earlier inflate in the same
        // test put there.
        View view = LayoutInflater.from(activity).inflate(layout, null);
        activity.setContentView(view);
        return view;
    }

    /**
     * fieldId names a container, not the EditText itself. The loop descends through first children
     * until the first child is an EditText, so every level must be a ViewGroup whose first child
     * leads to it, or the cast fails.
     */
    private static void type(View root, int fieldId, String text) {
        ViewGroup field = root.findViewById(fieldId);
        while (!(field.getChildAt(0) instanceof EditText)) {
            field = (ViewGroup) field.getChildAt(0);
        }
        ((EditText) field.getChildAt(0)).setText(text);
    }

    @Test
    public void loginNeedsBothFieldsAndSendCodeOneCharacter() {
        NUIArenaLoginView login = (NUIArenaLoginView) inflate(R.layout.nxp_nexon_arena_login_view);
        View loginButton = login.findViewById(R.id.nexon_arena_login_button);
        List<View> clicked = new ArrayList<>();
        login.setLoginButtonListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                clicked.add(v);
            }
        });
        // Filling only the id leaves the login button disabled, and adding the password enables
        // it, so both fields must be non-empty.
        type(login, R.id.nexon_arena_login_id_input_edit_view, "me@mail.example");
        assertFalse(loginButton.isEnabled());
        type(login, R.id.nexon_arena_login_password_input_edit_view, "pw");
        assertTrue(loginButton.isEnabled());
        loginButton.performClick();
        // The list holds exactly one entry, the button itself, which shows that a single
        // performClick reaches onSwallowClick once.
        assertEquals(List.of(loginButton), clicked);
        assertEquals("me@mail.example", login.getIdText());

        NUIArenaSendCodeView sendCode = (NUIArenaSendCodeView) inflate(R.layout.nxp_nexon_arena_send_code_view);
        View send = sendCode.findViewById(R.id.nexon_arena_send_code_send_code);
        // A single character is enough to enable send, and clearing the field back to empty
        // disables it again.
        type(sendCode, R.id.nexon_arena_send_code_id_edit_text, "a");
        assertTrue(send.isEnabled());
        type(sendCode, R.id.nexon_arena_send_code_id_edit_text, "");
        assertFalse(send.isEnabled());
    }

    @Test
    public void verifyNeedsSixCharactersAndThenHidesTheKeyboard() {
        NUIArenaVerificationCodeView verify = (NUIArenaVerificationCodeView) inflate(R.layout.nxp_nexon_arena_verify_code_view);
        View verifyButton = verify.findViewById(R.id.nexon_arena_verify_code_verify);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Marking the soft keyboard as shown in the shadow InputMethodManager lets the test
        // observe the view hiding it once the code is complete.
        imm.showSoftInput(verify, 0);

        // Five digits keep the button disabled and leave the keyboard up. Seven enable it and hide
        // the keyboard, and the code read back is "123456", the first six of the seven typed.
        type(verify, R.id.nexon_arena_verify_code_code_edit_text, "12345");
        assertFalse(verifyButton.isEnabled());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        type(verify, R.id.nexon_arena_verify_code_code_edit_text, "1234567");
        assertTrue(verifyButton.isEnabled());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("123456", verify.getVerificationCodeText());
    }

    @Test
    public void resetAndChangePasswordNeedEveryField() {
        NUIArenaResetPasswordView reset = (NUIArenaResetPasswordView) inflate(R.layout.nxp_nexon_arena_reset_password_view);
        View resetButton = reset.findViewById(R.id.nexon_arena_reset_password_reset);
        // With both password fields filled, a five-character code still keeps reset disabled. The
        // sixth character enables it.
        type(reset, R.id.nexon_arena_reset_password_password_edit_text, "new");
        type(reset, R.id.nexon_arena_reset_password_confirm_edit_text, "new");
        type(reset, R.id.nexon_arena_reset_password_code_edit_text, "12345");
        assertFalse(resetButton.isEnabled());
        type(reset, R.id.nexon_arena_reset_password_code_edit_text, "123456");
        assertTrue(resetButton.isEnabled());

        NUIArenaChangePasswordView change = (NUIArenaChangePasswordView) inflate(R.layout.nxp_nexon_arena_change_password_view);
        View changeButton = change.findViewById(R.id.nexon_arena_change_password_reset);
        // Current and new passwords alone leave the button disabled; it turns on only once the
        // confirmation is typed too.
        type(change, R.id.nexon_arena_change_password_current_password_edit_text, "old");
        type(change, R.id.nexon_arena_change_password_password_edit_text, "new");
        assertFalse(changeButton.isEnabled());
        type(change, R.id.nexon_arena_change_password_confirm_password_edit_text, "new");
        assertTrue(changeButton.isEnabled());
    }
}
