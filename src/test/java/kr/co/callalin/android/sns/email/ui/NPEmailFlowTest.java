/*
 * Drives the email sign-in dialogs against a local AccountServer set up in the app's metadata. It
 * runs the email check, sign up, login, password reset, validation and network-failure paths. Each
 * dialog's result listener appends an array to the shared calls list. Tests then poll the main
 * looper until an entry appears, or until a view changes. The helpers find dialogs by tag, type
 * into fields and click after advancing the looper clock. signUp creates an account through the
 * request postman, without the dialogs.
 */
package kr.co.callalin.android.sns.email.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;
import com.callalin.standin.AccountServer;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.request.NXToySignUpNPAARequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;

@RunWith(RobolectricTestRunner.class)
public class NPEmailFlowTest {
    private AccountServer server;
    private Activity activity;
    /**
     * Shared by every listener. Its layout depends on the dialog: the check dialog gives code,
     * registered flag and email, the login and sign-up dialogs give code and bundle, and signUp
     * gives the error code alone.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting this metadata before NPAccount starts makes its Toy requests go to the local
        // server.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.callalin.platform.server.Toy", server.toyUrl());
        NPAccount.getInstance(activity).onActivityCreated(activity, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // A shorter 5 s limit, polling every 10 ms, with the looper idled between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private DialogFragment show(NPEmailLoginCheckDialog dialog) {
        dialog.setResultListener((code, text, registered, email) -> calls.add(new Object[] {code, registered, email}));
        dialog.showDialog(activity, NPEmailLoginCheckDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Idles first, so fragment transactions committed by earlier steps are applied before the
     * lookup.
     */
    private DialogFragment top(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static View view(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    private static void click(DialogFragment dialog, int id) {
        // Each click advances the looper clock by a second first, so consecutive clicks are at
        // least a second apart in looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(dialog, id).performClick();
    }

    private void signUp(String email, String password) throws InterruptedException {
        NXToyRequestPostman.getInstance().postRequest(new NXToySignUpNPAARequest(email, password, new NXToySignInRequestOptionalBody(email)),
                result -> calls.add(new Object[] {result.errorCode}));
        waitFor(() -> !calls.isEmpty());
        // Cleared so the test's later waits see only the dialogs' results.
        calls.clear();
    }

    private NPEmailLoginDialog showLogin(String email) {
        NPEmailLoginDialog dialog = NPEmailLoginDialog.newInstance(activity, email, null);
        dialog.setResultListener((code, text, bundle) -> calls.add(new Object[] {code, bundle}));
        dialog.showDialog(activity, NPEmailLoginDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void unknownEmailGoesToSignUpWhichCreatesTheAccount() throws InterruptedException {
        DialogFragment check = show(NPEmailLoginCheckDialog.newInstance(activity, null));
        type(check, R.id.etEmailInput, "new@example.com");
        click(check, R.id.btContinue);
        waitFor(() -> !calls.isEmpty());
        // Code 0 with registered false is the check dialog's answer for an email with no account.
        assertArrayEquals(new Object[] {0, false, "new@example.com"}, calls.remove(0));

        NPEmailSignUpDialog signUp = NPEmailSignUpDialog.newInstance(activity, "new@example.com", null);
        signUp.setResultListener((code, text, bundle) -> calls.add(new Object[] {code, bundle}));
        signUp.showDialog(activity, NPEmailSignUpDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        // Five characters gives the length warning inline, while "abcdef" below is accepted.
        type(signUp, R.id.etPasswordInput, "abcde");
        click(signUp, R.id.btSignUp);
        assertEquals(activity.getString(com.callalin.platform.ui.R.string.np_email_login_password_length_warning_msg),
                ((TextView) view(signUp, R.id.errorTextView)).getText().toString());

        type(signUp, R.id.etPasswordInput, "abcdef");
        click(signUp, R.id.btSignUp);
        waitFor(() -> !calls.isEmpty());
        assertEquals(0, calls.get(0)[0]);
        Bundle bundle = (Bundle) calls.get(0)[1];
        // The server's result JSON comes back in the bundle as a string under "toyresult", with a
        // non-empty npsn.
        String npsn = JsonParser.parseString(bundle.getString("toyresult")).getAsJsonObject().getAsJsonObject("result").get("npsn").getAsString();
        assertFalse(npsn.isEmpty());
        assertFalse(signUp.isAdded());

        calls.clear();
        show(NPEmailLoginCheckDialog.newInstance(activity, null));
        // The dialog is looked up again by tag, after the looper has applied the show.
        DialogFragment again = top(NPEmailLoginCheckDialog.TAG);
        type(again, R.id.etEmailInput, "new@example.com");
        click(again, R.id.btContinue);
        waitFor(() -> !calls.isEmpty());
        // The same email now reports registered true, since sign up created the account.
        assertArrayEquals(new Object[] {0, true, "new@example.com"}, calls.get(0));
    }

    @Test
    public void knownEmailSignsInWithTheSuccessBundle() throws InterruptedException {
        signUp("known@example.com", "secret1");
        NPEmailLoginDialog login = showLogin("known@example.com");
        type(login, R.id.etPasswordInput, "secret1");
        click(login, R.id.btLogin);
        waitFor(() -> !calls.isEmpty());

        assertEquals(0, calls.get(0)[0]);
        Bundle bundle = (Bundle) calls.get(0)[1];
        assertEquals(0, JsonParser.parseString(bundle.getString("toyresult")).getAsJsonObject().get("errorCode").getAsInt());
        // The success bundle also holds the pending auth info, including the entered id and
        // password as a char array.
        NXPPendingAuthenticationInfo info = bundle.getParcelable("legacy_auth_info_for_email_and_arena");
        assertEquals("known@example.com", info.providerAuthenticationInfo.id);
        assertArrayEquals("secret1".toCharArray(), info.providerAuthenticationInfo.password);
        assertFalse(login.isAdded());
    }

    @Test
    public void wrongPasswordShowsTheInlineErrorAndStays() throws InterruptedException {
        signUp("known@example.com", "secret1");
        NPEmailLoginDialog login = showLogin("known@example.com");
        // A wrong password leaves the listener uncalled, keeps the dialog, shows the
        // check-password message, and empties the field.
        type(login, R.id.etPasswordInput, "wrong12");
        click(login, R.id.btLogin);
        TextView error = (TextView) view(login, R.id.errorTextView);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(com.callalin.platform.ui.R.string.np_email_login_check_password_msg), error.getText().toString());
        assertTrue(calls.isEmpty());
        assertTrue(login.isAdded());
        assertEquals("", ((TextView) view(login, R.id.etPasswordInput)).getText().toString());
    }

    @Test
    public void invalidOrOverlongEmailWarnsWithoutRequest() throws InterruptedException {
        DialogFragment check = show(NPEmailLoginCheckDialog.newInstance(activity, null));
        String warning = activity.getString(com.callalin.platform.ui.R.string.np_email_login_check_email_format_warning_msg);
        // One address has no @. The other has a 40-character local part. Both get the format
        // warning without showing progress.
        for (String email : new String[] {"not-an-email", "a234567890123456789012345678901234567890@example.com"}) {
            type(check, R.id.etEmailInput, email);
            click(check, R.id.btContinue);
            assertEquals(warning, ((TextView) view(check, R.id.errorTextView)).getText().toString());
            assertFalse(((NPEmailLoginCheckDialog) check).isShowingProgressDialog());
        }
        // Waits and then drains the looper, so a request started by the clicks would have reported
        // back by now.
        SystemClock.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        // Backing out reports 90201 with registered false and an empty email.
        check.getDialog().onBackPressed();
        assertArrayEquals(new Object[] {90201, false, ""}, calls.get(0));
    }

    @Test
    public void dialogsWithoutAListenerStillClose() throws InterruptedException {
        NPEmailLoginCheckDialog check = NPEmailLoginCheckDialog.newInstance(activity, null);
        check.showDialog(activity, NPEmailLoginCheckDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        type(check, R.id.etEmailInput, "new@example.com");
        click(check, R.id.btContinue);
        // With no listener set, a successful check still dismisses the dialog.
        waitFor(() -> !check.isAdded());

        NPEmailResetPasswordDialog reset = NPEmailResetPasswordDialog.newInstance(activity, "new@example.com", null);
        reset.showDialog(activity, NPEmailResetPasswordDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        reset.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reset.isAdded());
    }

    @Test
    public void resetShowsTheSuccessDialogAndBackReopensReset() throws InterruptedException {
        signUp("known@example.com", "secret1");
        NPEmailLoginDialog login = showLogin("known@example.com");
        click(login, R.id.forgot_btn);
        DialogFragment reset = top(NPEmailResetPasswordDialog.TAG);
        click(reset, R.id.btResetPasswd);
        // The success dialog replaces the reset dialog, and backing out of it brings the reset
        // dialog back.
        waitFor(() -> top(NPEmailResetPasswordSuccessDialog.TAG) != null);

        DialogFragment success = top(NPEmailResetPasswordSuccessDialog.TAG);
        assertTrue(((TextView) view(success, R.id.tvDesc)).getText().toString().contains("known@example.com"));
        assertNull(top(NPEmailResetPasswordDialog.TAG));

        success.getDialog().onBackPressed();
        assertNotNull(top(NPEmailResetPasswordDialog.TAG));
        assertNull(top(NPEmailResetPasswordSuccessDialog.TAG));
    }

    @Test
    public void unreachableServerGivesAToastAndKeepsTheDialog() throws InterruptedException {
        // With the server stopped before login, the request fails. That gives a NETWORK_ERROR
        // toast, no listener call, and the dialog stays open.
        server.stop();
        NPEmailLoginDialog login = showLogin("known@example.com");
        type(login, R.id.etPasswordInput, "secret1");
        click(login, R.id.btLogin);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("NETWORK_ERROR", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
        assertTrue(login.isAdded());
    }
}
