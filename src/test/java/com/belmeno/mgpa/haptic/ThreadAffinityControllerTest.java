/*
 * Feeds ThreadAffinityController a map from keys to thread ids under an affinity config of four
 * cores with threads placed on cores 2 and 3, then reads the JSON report delivered to the
 * CallbackRunnable callback. reset restores the shared config and callback after each test.
 */
package com.belmeno.mgpa.haptic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belmeno.mgpa.callback.CallbackRunnable;
import com.belmeno.mgpa.config.ConfigHolder;
import com.belmeno.mgpa.config.PowerConfig;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThreadAffinityControllerTest {
    @After
    public void reset() {
        ConfigHolder.getInstance().config = new PowerConfig();
        CallbackRunnable.setCallback(null);
    }

    @Test
    public void threadCommandWithoutNativeLibraryReportsNoMask() {
        PowerConfig.AffinityConfig affinity = new PowerConfig.AffinityConfig();
        affinity.coreCount = 4;
        affinity.threadCores = new int[]{2, 3};
        ConfigHolder.getInstance().config.affinityConfig = affinity;
        List<String> reports = new ArrayList<>();
        CallbackRunnable.setCallback(reports::add);

        HashMap<String, String> commands = new HashMap<>();
        commands.put("2", "1234");
        commands.put("99", "1");
        ThreadAffinityController.getInstance().handleAffinityUpdates(commands);
        // The report is posted to the main looper, so the looper is run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Only key 2 is reported; the command under key 99 produces nothing.
        assertEquals(1, reports.size());
        Map<?, ?> report = new Gson().fromJson(reports.get(0), Map.class);
        // Gson reads these JSON values as strings, so the mask is the text -1.
        assertEquals("-1", report.get("affinity"));
        assertEquals("1234", report.get("tid"));
        assertEquals("2", report.get("key"));
    }
}
