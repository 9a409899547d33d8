/*
 * Checks the pending-crash record that NeoCrashPlugin builds at start-up. Before each test the
 * declared init provider is created, and the provider is expected to store the application as
 * NeoCrashPlugin.AppContext. GetPendingCrashData gives null when nothing is pending; otherwise it
 * gives a JSON object whose report_json field is itself a JSON string. ClearPendingCrashData drops
 * the record. The sources covered are the ANR flag, a dump file left in the external cache, and an
 * ANR exit recorded by the OS.
 */
package com.callalin.neocrash.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeoCrashPluginTest {
    private ProviderInfo info;

    /** Plays Android's start: creates the provider as the manifest declares it. */
    @Before
    public void createDeclaredProvider() throws NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Read from the package manager, so the test uses the manifest's declared authority and
        // export flag rather than defaults.
        info = app.getPackageManager().getProviderInfo(new ComponentName(app, NeoCrashInitProvider.class), 0);
        Robolectric.buildContentProvider(NeoCrashInitProvider.class).create(info);
    }

    @Test
    public void providerInitsAndAnrFlagGivesPendingDataUntilCleared() {
        // The provider is declared not exported.
        assertFalse(info.exported);
        assertSame(RuntimeEnvironment.getApplication(), NeoCrashPlugin.AppContext);
        // A start with no flag, dump or exit record has nothing pending.
        assertNull(NeoCrashPlugin.GetPendingCrashData());

        NeoCrashPlugin.SetANRCrash(true);
        JsonObject pending = JsonParser.parseString(NeoCrashPlugin.GetPendingCrashData()).getAsJsonObject();
        assertTrue(pending.get("is_anr").getAsBoolean());
        assertFalse(pending.get("is_oom").getAsBoolean());
        // With no dump file, dump_path is an empty string rather than absent.
        assertEquals("", pending.get("dump_path").getAsString());
        assertEquals("Application Not Responding detected on previous run", pending.get("anr_message").getAsString());
        // report_json must be parsed a second time to reach n_exception.
        JsonObject exception = JsonParser.parseString(pending.get("report_json").getAsString())
                .getAsJsonObject().getAsJsonObject("n_exception");
        assertEquals("ANRCrash", exception.get("e_name").getAsString());
        assertTrue(exception.get("b_ANRCrash").getAsBoolean());

        NeoCrashPlugin.ClearPendingCrashData();
        assertNull(NeoCrashPlugin.GetPendingCrashData());
    }

    @Test
    public void orphanDumpInTheCacheIsPendingAndClearingDeletesIt() throws IOException {
        File dump = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "orphan.dmp");
        assertTrue(dump.createNewFile());

        // A dump file in the external cache with no saved report still becomes pending, reported
        // as a NativeCrash.
        JsonObject pending = JsonParser.parseString(NeoCrashPlugin.GetPendingCrashData()).getAsJsonObject();
        assertEquals(dump.getAbsolutePath(), pending.get("dump_path").getAsString());
        assertEquals("NativeCrash", JsonParser.parseString(pending.get("report_json").getAsString())
                .getAsJsonObject().getAsJsonObject("n_exception").get("e_name").getAsString());

        NeoCrashPlugin.ClearPendingCrashData();
        // Clearing deletes the dump file itself, not just the record.
        assertFalse(dump.exists());
    }

    @Test
    public void osReportedAnrGivesItsDescriptionAndMainThreadBlockOnce() {
        // Two thread blocks, main and Render, each a header line followed by a frame.
        String trace = "\"main\" prio=5 tid=1 Blocked\n  at Game.loop(Game.java:7)\n\"Render\" prio=5 tid=2 Native\n  at Gpu.swap\n";
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1000).setDescription("Input dispatching timed out")
                .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8))).build());

        JsonObject pending = JsonParser.parseString(NeoCrashPlugin.GetPendingCrashData()).getAsJsonObject();
        assertTrue(pending.get("is_anr").getAsBoolean());
        assertEquals("Input dispatching timed out", pending.get("anr_message").getAsString());
        // anr_callstack keeps only the main thread's block, up to the next thread header and
        // without its trailing newline; anr_trace keeps the whole trace.
        assertEquals("\"main\" prio=5 tid=1 Blocked\n  at Game.loop(Game.java:7)", pending.get("anr_callstack").getAsString());
        assertEquals(trace, pending.get("anr_trace").getAsString());

        NeoCrashPlugin.ClearPendingCrashData();
        // After clearing, the same exit record yields nothing, so it is reported once.
        assertNull(NeoCrashPlugin.GetPendingCrashData());
    }

    @Test
    public void uncaughtExceptionGoesOnToThePreviousHandlerWithoutTheNativePlugin() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            NeoCrashExceptionHandler handler = new NeoCrashExceptionHandler();
            handler.Init(RuntimeEnvironment.getApplication());
            RuntimeException crash = new RuntimeException("boom");

            // Init took the default handler in place at that moment, and without the native
            // library the crash is passed to it unchanged.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), previous);
        } finally {
            // Restored whatever happens, since the default handler is shared by every test in the
            // JVM.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
