/*
 * Exercises NXPLoginHistoryDialog for each NXPLoginHistoryAlertType against AccountServer. The
 * app's toy server URL is pointed at the server first. Before each test, two email accounts are
 * signed up and signed in over plain HTTP with the app's own UUID, so the server holds two
 * sign-ins for this device. show opens a dialog whose listener appends to results. click taps and
 * waits out the progress overlay. agreeAndList confirms an AGREE dialog and lays out the history
 * list so its rows can be read.
 */
package kr.co.callalin.toy.android.ui.auth.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.mdnf.DNFMainActivity;
import com.callalin.npaccount.R;
import com.callalin.standin.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.toy.android.ui.auth.view.NXPLoginHistoryListView;

/** The login history dialog against the account stand-in, after two email sign-ins on this device. */
@RunWith(RobolectricTestRunner.class)
public class NXPLoginHistoryDialogTest {
    private AccountServer server;
    private Activity activity;
    /**
     * Collects every result any dialog in the test reports, in arrival order. Indexes into it
     * therefore count across all dialogs shown so far.
     */
    private final List<NXToyResult> results = new ArrayList<>();

    @Before
    public void signInTwiceOnThisDevice() throws Exception {
        server = AccountServer.start(0);
        activity = Robolectric.buildActivity(DNFMainActivity.class).setup().get();
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.callalin.platform.server.Toy", server.toyUrl());
        // Sending the app's own UUID with each sign-in ties those sign-ins to the history this
        // device's dialog asks for.
        String uuid = NXToyCommonPreferenceController.getInstance().getUUID();
        // ann signs in before bob. The list later shows bob in row 1 and ann in row 2, so the
        // newest sign-in comes first.
        for (String email : new String[] {"ann@mail.example", "bob@mail.example"}) {
            post("/email/signUp", "{\"email\":\"" + email + "\",\"password\":\"secret1\"}");
            post("/email/signIn", "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"uuid\":\"" + uuid + "\"}");
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sends the JSON body, fails the test on any status but 200, and drains the response so the
     * server has finished the request before the next one starts.
     */
    private void post(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.toyUrl() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        conn.getInputStream().readAllBytes();
    }

    private NXPLoginHistoryDialog show(NXPLoginHistoryAlertType type) {
        NXPLoginHistoryDialog dialog = NXPLoginHistoryDialog.newInstance(activity, type);
        dialog.setListener(results::add);
        dialog.showDialog(activity, "NPDialogBase");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Taps apart in time (the click listeners drop fast taps), then lets the request's answer arrive. */
    private void click(NXPLoginHistoryDialog dialog, int id, boolean awaitRequest) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getView().findViewById(id).performClick();
        // The do-while idles at least once even when awaitRequest is false. When awaiting, it
        // keeps idling while the dialog is still added and flProgress is visible, for up to 5
        // seconds. isAdded is checked before getView so a dismissed dialog ends the loop instead
        // of reaching a null view.
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (awaitRequest && dialog.isAdded() && dialog.getView().findViewById(R.id.flProgress).getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < end);
    }

    private RecyclerView agreeAndList() throws InterruptedException {
        NXPLoginHistoryDialog dialog = show(NXPLoginHistoryAlertType.AGREE);
        click(dialog, R.id.btConfirm, true);
        RecyclerView list = dialog.getView().findViewById(R.id.rvLoginHistory);
        // The RecyclerView creates child views only during layout. Measuring and laying it out in
        // a 320 by 1000 area lets getChildAt return rows.
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        return list;
    }

    @Test
    public void agreeListsBothSignInsAndShowsTheirEmails() throws InterruptedException {
        RecyclerView list = agreeAndList();
        // Four items means two sign-in rows at positions 1 and 2, with one further row at 0 and
        // the footer at 3.
        assertEquals(4, list.getAdapter().getItemCount());
        View footer = list.getChildAt(3);
        // Tapping the footer's link makes the rows show their emails and hides the link itself.
        footer.findViewById(R.id.tvShowAccountEmailInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob@mail.example", ((TextView) list.getChildAt(1).findViewById(R.id.tvEmail)).getText().toString());
        assertEquals("ann@mail.example", ((TextView) list.getChildAt(2).findViewById(R.id.tvEmail)).getText().toString());
        assertEquals(View.GONE, footer.findViewById(R.id.tvShowAccountEmailInfo).getVisibility());
    }

    @Test
    public void listTakesHistoriesAgain() throws InterruptedException {
        RecyclerView list = agreeAndList();
        ((NXPLoginHistoryListView) list.getParent().getParent()).setLoginHistories(new ArrayList<>());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void memberTypeIconsFollowTheListGiven() {
        GridLayout grid = new GridLayout(activity);
        // The grid is given one type and then two. It ends with two children, the first showing
        // the icon for LoginTypeGoogle, so the second call rebuilds the grid from its list instead
        // of adding to the first.
        NXPLoginHistoryUIBindingAdapter.srcMemType(grid, Arrays.asList(NXToyLoginType.LoginTypeEmail.getValue()), Configuration.ORIENTATION_PORTRAIT, false);
        NXPLoginHistoryUIBindingAdapter.srcMemType(grid, Arrays.asList(NXToyLoginType.LoginTypeGoogle.getValue(), NXToyLoginType.LoginTypeNXCom.getValue()),
                Configuration.ORIENTATION_PORTRAIT, false);
        assertEquals(2, grid.getChildCount());
        assertEquals(com.callalin.platform.ui.R.drawable.np_login_icon_google, shadowOf(((ImageView) grid.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteEmptiesTheHistoryAndEndsTheDialog() throws InterruptedException {
        // Deleting reports code 0, shows the toast and dismisses the dialog. A fresh AGREE then
        // lists 3 items with the tvNoData row at position 1, in place of the two sign-ins.
        NXPLoginHistoryDialog dialog = show(NXPLoginHistoryAlertType.DELETE);
        click(dialog, R.id.btConfirm, true);
        assertEquals(0, results.get(0).errorCode);
        assertEquals("The login history was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
        RecyclerView list = agreeAndList();
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(1).getId() == R.id.tvNoData);
    }

    @Test
    public void turnOffHidesTheHistoryAndTurnOnShowsItAgain() throws InterruptedException {
        // Turning history off makes AGREE list 3 items, as when it is empty, and turning it on
        // brings back 4. Only two results are recorded across the four dialogs shown, and the
        // second has code 0.
        click(show(NXPLoginHistoryAlertType.TURNOFF), R.id.btConfirm, true);
        assertEquals(3, agreeAndList().getAdapter().getItemCount());
        click(show(NXPLoginHistoryAlertType.TURNON), R.id.btConfirm, true);
        assertEquals(4, agreeAndList().getAdapter().getItemCount());
        assertEquals(2, results.size());
        assertEquals(0, results.get(1).errorCode);
    }

    @Test
    public void tooManyAccountsStayOnAgreeWithAToast() throws Exception {
        String uuid = NXToyCommonPreferenceController.getInstance().getUUID();
        // Four more accounts bring this device to six signed-in accounts. The AGREE confirm then
        // shows the toast and keeps the guide and confirm button visible instead of the list.
        for (int i = 0; i < 4; i++) {
            post("/email/signUp", "{\"email\":\"u" + i + "@mail.example\",\"password\":\"secret1\"}");
            post("/email/signIn", "{\"email\":\"u" + i + "@mail.example\",\"password\":\"secret1\",\"uuid\":\"" + uuid + "\"}");
        }
        NXPLoginHistoryDialog dialog = show(NXPLoginHistoryAlertType.AGREE);
        click(dialog, R.id.btConfirm, true);
        assertEquals("Too many accounts signed in on this device to show their history.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.guide).getVisibility());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.btConfirm).getVisibility());
    }

    @Test
    public void cancelGives8210AndDismisses() throws InterruptedException {
        NXPLoginHistoryDialog dialog = show(NXPLoginHistoryAlertType.AGREE);
        // Cancel sends no request, so the click does not wait for the progress overlay. The
        // listener receives code 8210 and the dialog is dismissed.
        click(dialog, R.id.btCancel, false);
        assertEquals(8210, results.get(0).errorCode);
        assertFalse(dialog.isAdded());
    }
}
