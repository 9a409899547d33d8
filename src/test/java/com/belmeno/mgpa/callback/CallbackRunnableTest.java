/*
 * Checks which callback keys reach the callback registered with CallbackRunnable under the power
 * config's two flags. The config holder and the callback are shared statics, so reset restores a
 * default config and clears the callback after each test.
 */
package com.belmeno.mgpa.callback;

import static org.junit.Assert.assertEquals;

import com.belmeno.mgpa.config.ConfigHolder;
import com.belmeno.mgpa.config.PowerConfig;
import com.belmeno.mgpa.constant.CallbackKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackRunnableTest {
    @After
    public void reset() {
        ConfigHolder.getInstance().config = new PowerConfig();
        CallbackRunnable.setCallback(null);
    }

    private static void runAll() {
        new CallbackRunnable(CallbackKey.FPSSTRATEGY, "fps").run();
        new CallbackRunnable(CallbackKey.VENDOR, "vendor").run();
        new CallbackRunnable(CallbackKey.APP_DATEFORWARD, "app").run();
        // A null payload is run too, and neither expected list holds null, so it never reaches the
        // callback.
        new CallbackRunnable(CallbackKey.APP_DATEFORWARD, null).run();
    }

    @Test
    public void callbackGetsTheKeysItsConfigEnables() {
        List<String> got = new ArrayList<>();
        CallbackRunnable.setCallback(got::add);
        runAll();
        // With the default config, the vendor and app values arrive in run order and the FPS
        // strategy value does not.
        assertEquals(Arrays.asList("vendor", "app"), got);

        got.clear();
        ConfigHolder.getInstance().config.lowPowerCallbackEnabled = true;
        ConfigHolder.getInstance().config.callbackEnabled = false;
        runAll();
        // Turning low-power callbacks on and normal ones off reverses this, so only the FPS
        // strategy value arrives.
        assertEquals(Arrays.asList("fps"), got);
    }
}
