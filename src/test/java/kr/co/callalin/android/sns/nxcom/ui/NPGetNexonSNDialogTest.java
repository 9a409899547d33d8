/*
 * Drives NPGetNexonSNDialog and NXPNXComSignInDialog through their views against an AccountServer
 * running in the test JVM. start writes the server's URLs into the app's manifest meta-data before
 * opening the SN dialog. Its listener stores either the result in success or the code in failure.
 * Tests tap through whichever shown dialog holds a view, using click and view. waitFor polls the
 * main looper until an answer from a background request has been delivered. stop shuts the server
 * after each test. The last test instead checks how NPAuthPlugin.getFriendsAll gathers pages from
 * an anonymous plugin.
 */
package kr.co.callalin.android.sns.nxcom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.core.auth.AuthErrorCode;
import com.callalin.mdnf.DNFMainActivity;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.model.NXPAuthError;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.ui.R;
import com.callalin.standin.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.NPAuthUser;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;

@RunWith(RobolectricTestRunner.class)
public class NPGetNexonSNDialogTest {
    private AccountServer server;
    private Activity activity;
    private NXToyNexonSNResult success;
    /**
     * Stays 0 until the listener's onFailure runs, so a nonzero value means a failure was
     * reported.
     */
    private int failure;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server bind any free port; toyUrl and pageUrl then carry the port
        // actually chosen.
        server = AccountServer.start(0);
        activity = Robolectric.buildActivity(DNFMainActivity.class).setup().get();
        // The shadow package manager hands back its own mutable package info. Values put here are
        // what the app reads as meta-data, and they must be in place before showDialog so the
        // dialog's requests go to this server.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.callalin.platform.server.Toy", server.toyUrl());
        metaData.putString("com.callalin.platform.server.Page", server.pageUrl());
        NPGetNexonSNDialog dialog = NPGetNexonSNDialog.newInstance(activity, "", "", true, 0);
        dialog.setResultListener(new NPGetNexonSNDialog.NXPGetNexonSNListener() {
            @Override
            public void onFailure(int errorCode, String errorDescription) {
                failure = errorCode;
            }

            @Override
            public void onSuccess(NXToyNexonSNResult result, NXPProviderAuthenticationInfo info) {
                success = result;
            }
        });
        dialog.showDialog(activity, "get-sn");
        // Runs the queued main-looper work so the dialog and its views exist before any test looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Shown dialogs are searched newest first and dismissed ones are skipped. An alert or sign-in
     * dialog opened on top is therefore found before an older dialog carrying the same id. When no
     * showing dialog has the view, an AssertionError fails the test.
     */
    private View view(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no view " + id);
    }

    private void click(int id) {
        // Advancing the looper clock a second before each tap keeps consecutive clicks far enough
        // apart that they are not dropped as fast taps. The idle afterwards runs what the click
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the sign-in screen from the SN dialog, fills the id and password inputs, then submits.
     * The inputs are found by view, so they come from the newest dialog.
     */
    private void signIn(String id, String password) {
        click(R.id.login_nxcom_btn);
        // an input view holds its EditText first
        ((EditText) ((android.view.ViewGroup) view(R.id.etIdInput)).getChildAt(0)).setText(id);
        ((EditText) ((android.view.ViewGroup) view(R.id.etPasswordInput)).getChildAt(0)).setText(password);
        click(R.id.nplogin_login_btn);
    }

    /**
     * Checks at most every 20 ms for up to 10 seconds, idling the main looper each time so
     * callbacks posted from request threads are delivered. On timeout it returns quietly, leaving
     * the next assertion to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void nxcomSignInGetsTheSNTheServerKeepsForTheMember() throws Exception {
        signIn("nxuser", "nxpass1");
        waitFor(() -> success != null);

        // The SN must equal the one the server stores under the key "3:nxuser". nexonSNString must
        // be the decimal text of the same number.
        assertEquals(0, success.errorCode);
        assertEquals(server.getSn.members.get("3:nxuser").nexonSN, success.result.nexonSN);
        assertEquals(String.valueOf(success.result.nexonSN), success.result.nexonSNString);
    }

    @Test
    public void wrongPasswordShowsTheServersTextInline() throws Exception {
        signIn("nxuser", "wrong");
        TextView error = (TextView) view(R.id.errorTextView);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        // The inline error shows the server's own message, and success stays null because the
        // dialog never reached the SN step.
        assertEquals("The ID or password is incorrect.", error.getText().toString());
        assertNull(success);
    }

    @Test
    public void inactiveMemberIsReactivatedThenGetsItsSN() throws Exception {
        // Signing in as the inactive member raises an alert. Its positive button continues the
        // flow, which ends with that member's id and a positive SN.
        signIn("sleeper", "nxpass2");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_positive) != null);
        click(R.id.alert_btn_positive);
        waitFor(() -> success != null);

        assertEquals("sleeper", success.result.memberId);
        assertTrue(success.result.nexonSN > 0);
    }

    @Test
    public void backCancels() {
        // No looper idle comes between the back press and the assertion, so the dialog must report
        // code 90201 to the listener synchronously.
        ShadowDialog.getLatestDialog().onBackPressed();

        assertEquals(90201, failure);
    }

    @Test
    public void signInWithSignUpHandsTheTurnstileCheckToItsListener() throws Exception {
        // A one-element array lets the anonymous listener store the error in a local the test
        // reads afterwards.
        NXPAuthError[] failed = new NXPAuthError[1];
        NXPNXComSignInDialog signIn = NXPNXComSignInDialog.newInstance(activity, "nxuser", true);
        signIn.setResultListener(new NXPProviderAuthenticationListener() {
            @Override
            public void onSuccess(NXPProviderAuthenticationInfo info) {
            }

            @Override
            public void onFailure(NXPAuthError error) {
                failed[0] = error;
            }
        });
        signIn.showDialog(activity, "sign-in");
        shadowOf(Looper.getMainLooper()).idle();
        // three wrong passwords, then the member's sign-ins need the check
        for (int i = 0; i < 4; i++) {
            ((EditText) ((android.view.ViewGroup) view(R.id.etPasswordInput)).getChildAt(0)).setText("wrong");
            // Each pass waits until the progress dialog is gone, so the next attempt starts only
            // after the previous answer has been handled.
            click(R.id.nplogin_login_btn);
            waitFor(() -> !signIn.isShowingProgressDialog());
        }

        // The fourth attempt fails with NeedTurnstileVerification, and the dialog is removed once
        // its listener has that error.
        assertEquals(AuthErrorCode.NeedTurnstileVerification.value, failed[0].errorCode);
        assertFalse(signIn.isAdded());
    }

    @Test
    public void cancelledWebSignInReachesTheProviderThroughTheActivityResult() throws Exception {
        // Sets the issuer URL the app reads from meta-data. It also replaces the JVM-wide default
        // HTTPS socket factory with the one the server's oauth helper supplies, so HTTPS calls to
        // that issuer connect.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("GOOGLE_OAUTH_ISSUER", server.getSn.oauth.issuer("google"));
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.getSn.oauth.trustingSocketFactory());
        // a browser on the device
        android.content.pm.PackageInfo browser = new android.content.pm.PackageInfo();
        // The package gets one signature and an ACTION_VIEW activity filtered on BROWSABLE with
        // http and https. An intent to open a web page therefore resolves to it.
        browser.packageName = "com.android.browser";
        browser.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(new byte[] {1})};
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        shadowOf(activity.getPackageManager()).installPackage(browser);
        android.content.ComponentName component = new android.content.ComponentName(browser.packageName, "Browser");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        NPGetNexonSNDialog web = NPGetNexonSNDialog.newInstance(activity, "", "", false, 0);
        web.showDialog(activity, "web");
        shadowOf(Looper.getMainLooper()).idle();

        click(R.id.login_google_btn);
        // Waits for the dialog to start an activity for result after the login_google_btn tap,
        // then returns RESULT_CANCELED for that same intent. The dialog must turn this into an
        // alert whose message ends in "(90201)".
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sign-in was cancelled.(90201)", ((TextView) view(R.id.alert_message)).getText().toString());
    }

    @Test
    public void getFriendsAllCollectsEveryPage() {
        // page counts getFriends calls. next must be false only on the first call. Each call
        // yields one user, "u1", "u2", "u3", and reports more pages while page < 3, so exactly
        // three calls are made.
        NPAuthPlugin plugin = new NPAuthPlugin(activity) {
            int page;

            @Override
            public void getFriends(android.content.Context context, boolean next, NPAuthFriendsListener listener) {
                assertEquals(page > 0, next);
                page++;
                listener.onResult(0, "", page < 3, List.of(new NPAuthUser("u" + page, "n")));
            }

            public void isConnect(android.content.Context c, NPAuthListener l) { }
            public void login(Activity a, NPAuthListener l) { }
            public void logout(android.content.Context c, NPAuthListener l) { }
            public void getUserInfo(android.content.Context c, NPAuthListener l) { }
            public void getAccessToken(android.content.Context c, NPAuthListener l) { }
            public boolean isConnected() { return false; }
            public int getProviderCode() { return 4; }
            public String getServiceName() { return "test"; }
        };
        StringBuilder got = new StringBuilder();
        plugin.getFriendsAll(activity, (code, message, hasNext, friends) -> got.append(code).append(friends));

        // A single "0" followed by all three users in order shows that getFriendsAll calls back
        // once, with the pages joined, rather than once per page.
        assertEquals("0[u1:n, u2:n, u3:n]", got.toString());
    }
}
