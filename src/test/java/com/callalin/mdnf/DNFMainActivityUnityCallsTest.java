/*
 * Exercises the methods Unity calls on DNFMainActivity and checks what comes back to Unity. In
 * this test setup, messages to Unity appear on standard output as lines starting with
 * UnitySendMessage. So launch redirects System.out into a buffer after the activity starts, and
 * restoreStdout puts it back. Game pads are added to the shadow InputManager with a chosen id,
 * vendor and vibrator flag.
 */
package com.callalin.mdnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.telephony.SignalStrength;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The calls Unity makes on DNFMainActivity (permissions, device metrics, screen, game controllers, vibration), read from what reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public class DNFMainActivityUnityCallsTest {
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private DNFMainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(DNFMainActivity.class).setup().get();
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    /**
     * Every pad shares product id 3302; only the id, vendor and vibrator flag vary.
     */
    private void addPad(int id, int vendor, boolean vibrator) {
        InputManager im = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setName("pad" + id).setVendorId(vendor)
                .setProductId(3302).setSources(InputDevice.SOURCE_GAMEPAD).setHasVibrator(vibrator).build());
    }

    @Test
    public void permissionRequestRoundTripsToUnityByCode() {
        ShadowActivity shadow = shadowOf(activity);
        activity.RequestPermissionFromUnity(Manifest.permission.CAMERA);
        // A permission without a /code suffix requests nothing.
        assertNull(shadow.getLastRequestedPermission());

        // The text after the slash becomes the request code.
        activity.RequestPermissionFromUnity(Manifest.permission.CAMERA + "/7");
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.HasPermission(Manifest.permission.CAMERA));

        shadow.grantPermissions(Manifest.permission.CAMERA);
        // Result 0 is PERMISSION_GRANTED; the code and result go back to Unity as 7/0.
        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertTrue(activity.HasPermission(Manifest.permission.CAMERA));
        assertTrue(unity.toString().contains("UnitySendMessage PermissionManager OnRequestPermissionsResult 7/0"));
    }

    @Test
    public void batteryTemperatureComesFromTheStickyBroadcast() {
        // With no battery broadcast yet, the method returns -9999.
        assertEquals(-9999.0f, activity.GetBatteryTemperature(), 0f);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 325 reads back as 32.5.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325));
        assertEquals(32.5f, activity.GetBatteryTemperature(), 0.001f);
    }

    @Test
    public void toastShowsTheMessageInCorrectToast() {
        assertTrue(activity.ShowToast("level up"));
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("level up", text.getText().toString());
    }

    @Test
    public void padKeyReachesUnityRemappedWithoutVibrator() {
        addPad(5, 1356, false);
        // A B-button press with scan code 305 from pad 5, which has no vibrator.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 5, 305, 0, InputDevice.SOURCE_GAMEPAD));

        String out = unity.toString();
        assertTrue(out, out.contains("UnitySendMessage GamePadManager onKeyDownDevice {\"id\":5,\"type\":1}"));
        // The event reaches Unity as keycode 96 (button A) with scan code 304, so this pad's
        // buttons are remapped before delivery.
        assertTrue(out, out.contains("keyCode=96, scanCode=304"));
        // The static lastInputDeviceId records the pad that sent the last event.
        assertEquals(5, DNFMainActivity.lastInputDeviceId);
    }

    @Test
    public void hapticsVibratePadsAndReportThoseWithoutVibrator() {
        addPad(5, 1356, true);
        addPad(6, 0, false);
        assertTrue(activity.IsVibrator(5));
        assertFalse(activity.IsVibrator(6));
        // An id with no device gives false rather than an error.
        assertFalse(activity.IsVibrator(99));

        activity.playHaptic(0.5f, 0.2f);
        activity.stopHaptic();
        String out = unity.toString();
        // Equal first and last indexes mean the error line appears at most once; together with the
        // next check, it appears exactly once over both calls.
        assertEquals(out, out.indexOf("onInputDeviceError"), out.lastIndexOf("onInputDeviceError"));
        assertTrue(out, out.contains("UnitySendMessage GamePadManager onInputDeviceError no have Vibrator"));
    }

    @Test
    public void cdmaSignalLevelTakesTheWorseOfDbmAndEcioBands() {
        // {dBm, Ec/Io, level} at each band edge; SNR -1 means no EvDO reading.
        int[][] cases = {{-75, -95, 4}, {-85, -95, 3}, {-95, -95, 2}, {-100, -95, 1}, {-101, -95, 0},
                {-75, -96, 3}, {-75, -110, 3}, {-75, -111, 2}, {-75, -130, 2}, {-75, -150, 1}, {-75, -151, 0}};
        // The expected levels show the result is the lower of two bands. At the tested edges, dBm
        // of -75 gives 4, -85 gives 3, -95 gives 2, -100 gives 1 and -101 gives 0. Ec/Io of -95
        // keeps 4, -96 to -110 give 3, -111 to -130 give 2, -150 gives 1 and -151 gives 0. So
        // -75/-111 is min(4, 2) = 2.
        MyPhoneStateListener listener = new MyPhoneStateListener();
        for (final int[] c : cases) {
            listener.SetSignalLevel(new SignalStrength() {
                // isGsm returning false sends the listener down its CDMA path.
                @Override public boolean isGsm() { return false; }
                @Override public int getEvdoSnr() { return -1; }
                @Override public int getCdmaDbm() { return c[0]; }
                @Override public int getCdmaEcio() { return c[1]; }
            });
            assertEquals(c[0] + "/" + c[1], c[2], listener.TelephonySignalLevel);
        }
    }
}
