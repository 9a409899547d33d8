/*
 * Checks the callbacks NGTP reports from Init, checkAuth and checkDevice, online and offline. A
 * Recorder turns every callback into a string on a blocking queue, so tests can wait for answers
 * that may arrive on other threads. Before each test the Wi-Fi manager is given an empty DhcpInfo.
 * The offline test then reads back, through PrefQueue, what Init stored in the app's preferences.
 */
package kr.co.elvotra.ngtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NGTPTest {
    /** Records each callback as "kind code". */
    static class Recorder implements NGTPCallback {
        final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
        public void allow(int code) { calls.add("allow " + code); }
        public void dontAllow(int code) { calls.add("dontAllow " + code); }
        public void applicationError(int code) { calls.add("applicationError " + code); }

        /**
         * Each poll waits up to 30 seconds. A callback that never comes is added as null, which
         * makes the list comparison fail instead of blocking the test.
         */
        List<String> take(int n) throws InterruptedException {
            List<String> got = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                got.add(calls.poll(30, TimeUnit.SECONDS));
            }
            return got;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns the NGTP object both tests share, and each test calls Init on it with a
     * fresh Recorder.
     */
    private final NGTP ngtp = NGTP.getInstance();

    @Before
    public void giveTheDeviceADhcpLease() {
        // A device on Wi-Fi has a DHCP lease; Robolectric's WifiManager has none until set.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    @Test
    public void initOnlineReportsTheFailedRequestAndCheckAuthRefuses() throws Exception {
        Recorder cb = new Recorder();
        ngtp.Init(app, "Obj", "Game", cb);
        // Init reports exactly two errors, 2005 and then 2002.
        assertEquals(List.of("applicationError 2005", "applicationError 2002"), cb.take(2));

        ngtp.checkAuth("some-key");
        assertEquals(List.of("applicationError 2003", "applicationError 2001"), cb.take(2));
        // An empty key yields a single 2007, and a key one character over LOGIN_KEY_MAX_SIZE a
        // single 2008, without the 2003 and 2001 pair a non-empty valid-length key gets.
        ngtp.checkAuth("");
        assertEquals(List.of("applicationError 2007"), cb.take(1));
        ngtp.checkAuth("k".repeat(NGTP.LOGIN_KEY_MAX_SIZE + 1));
        assertEquals(List.of("applicationError 2008"), cb.take(1));
        ngtp.checkDevice();
        assertEquals(List.of("applicationError 2003", "applicationError 2001"), cb.take(2));

        // After all of this, local auth is off and the login key is empty. Polling one more second
        // for nothing shows that no late callback was left queued.
        assertFalse(ngtp.isLocalAuth());
        assertEquals("", ngtp.GetLoginKey());
        assertNull(cb.calls.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void initOfflineQueuesTheDeviceInfoAndRefuses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Init reports only SUCCESS_RESULT_AUTH_FAIL.
        shadowOf(cm).setActiveNetworkInfo(null);
        Recorder cb = new Recorder();

        ngtp.Init(app, "Obj", "Game", cb);
        assertEquals(List.of("applicationError " + NGTPCallback.SUCCESS_RESULT_AUTH_FAIL), cb.take(1));

        // After "later" is put the size is 2, so Init had already queued one entry. Pops come out
        // first in, first out: the device JSON with deviceid and localtime, then "later". A pop on
        // the empty queue gives "". A new PrefQueue then reads size 0, so the pops were stored in
        // the app's preferences.
        PrefQueue queue = new PrefQueue(app);
        queue.put("later");
        assertEquals(2, queue.getSize());
        JSONObject first = new JSONObject(queue.pop());
        assertEquals(ngtp.GetDeviceId(app), first.optString("deviceid", null));
        assertTrue(first.has("localtime"));
        assertEquals("later", queue.pop());
        assertEquals("", queue.pop());
        assertEquals(0, new PrefQueue(app).getSize());
    }
}
