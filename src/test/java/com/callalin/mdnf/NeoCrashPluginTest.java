/*
 * Checks crash reporting against a local report server started on a free port. Tests point the
 * reporter at server.url(), and server.reports() lists one file per request, holding the request
 * line, headers, a blank line and the body. stored reads a file as ISO-8859-1 so each byte becomes
 * one char. utf8 maps a string to its UTF-8 bytes in the same form, so expected and received
 * bodies compare byte for byte.
 */
package com.callalin.mdnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.standin.CrashReportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeoCrashPluginTest {
    private CrashReportServer server;

    @Before
    public void startServer() throws IOException {
        server = CrashReportServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String stored(int index) throws IOException {
        return new String(Files.readAllBytes(server.reports().get(index).toPath()), StandardCharsets.ISO_8859_1);
    }

    private static String utf8(String s) {
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void fatalCrashReportArrivesWithItsFieldsAsUtf8() throws IOException {
        NeoCrashWebRequest.ConfigReportURL(server.url());
        // The caption holds non-ASCII text, so only a UTF-8 body matches.
        String json = "{\"n_exception\":{\"s_Caption\":\"크래시 été\",\"s_CallStack\":\"at Game.run\"}}";

        assertEquals("1", NeoCrashWebRequest.ReportNeoFatalCrash(json));
        assertEquals("POST /neofatalcrash\r\nContent-Type: application/json; charset=utf-8\r\n\r\n" + utf8(json), stored(0));
        // A sent fatal report leaves the crash state at Crash's ordinal.
        assertEquals(NeoCrashReportReasons.Crash.ordinal(), NeoCrashPlugin.GetCrashReportState());
    }

    @Test
    public void setGameLogProxyUploadsTheSavedReportOnceAndClearsIt() throws IOException {
        // Creating the activity gives the app context whose crash_data preferences hold the report
        // from an earlier run.
        Context app = Robolectric.buildActivity(DNFMainActivity.class).create().get().getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
        prefs.edit().putString("report_json", "{\"n_exception\":{\"s_Caption\":\"earlier run\"}}").commit();

        // Setting the proxy posts the saved report_json to the neofatalcrash path and removes it
        // from the preferences.
        NeoCrashPlugin.SetGameLogProxy(null, server.url());
        assertEquals(1, server.reports().size());
        assertTrue(stored(0).startsWith("POST /neofatalcrash\r\n"));
        assertTrue(stored(0).endsWith("{\"n_exception\":{\"s_Caption\":\"earlier run\"}}"));
        assertNull(prefs.getString("report_json", null));

        // A second call finds nothing saved, so the server still has one report.
        NeoCrashPlugin.SetGameLogProxy(null, server.url());
        assertEquals(1, server.reports().size());
    }

    @Test
    public void nativeCrashPostsTheDumpAsMultipartOnce() throws IOException {
        Context app = Robolectric.buildActivity(DNFMainActivity.class).create().get().getApplicationContext();
        NeoCrashWebRequest.ConfigReportURL(server.url());
        File dump = new File(app.getCacheDir(), "c0ffee.dmp");
        // Bytes 0 to 255 cover every byte value, so any text conversion of the dump would change
        // the compared body.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(dump.toPath(), bytes);

        NeoCrashPlugin.OnApplicationCrashedByNative(dump.getPath(), "{\"n_exception\":{\"s_Caption\":\"SIGSEGV\"},\"n_modules\":[\"libgame.so\"]}");
        String report = stored(0);
        // Each top-level field of the report JSON becomes its own form-data part holding that
        // field's JSON, and the boundary matches the dump's file name without .dmp.
        assertTrue(report.startsWith("POST /neodumpcrash\r\nContent-Type: multipart/form-data; boundary=c0ffee\r\n\r\n"
                + "--c0ffee\r\nContent-Disposition: form-data; name=\"n_exception\"\r\nContent-Type: application/json; charset=utf-8\r\n\r\n"
                + "{\"s_Caption\":\"SIGSEGV\"}\r\n--c0ffee\r\nContent-Disposition: form-data; name=\"n_modules\""));
        // The dump goes last, as a binary part named dumpFile, followed by the closing boundary.
        assertTrue(report.endsWith("--c0ffee\r\nContent-Disposition: form-data; name=\"dumpFile\"; filename=\"c0ffee.dmp\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + new String(bytes, StandardCharsets.ISO_8859_1) + "\r\n--c0ffee--\r\n"));
        assertEquals(NeoCrashReportReasons.NativeCrash.ordinal(), NeoCrashPlugin.GetCrashReportState());
        // Sent, so the next launch does not send it again
        assertNull(app.getSharedPreferences("crash_data", Context.MODE_PRIVATE).getString("dump_path", null));
        NeoCrashPlugin.SetGameLogProxy(null, server.url());
        assertEquals(1, server.reports().size());

        // A dump of 100 bytes or less counts as incomplete and is not posted.
        Files.write(dump.toPath(), new byte[100]);
        assertEquals("", NeoCrashWebRequest.ReportNeoDumpCrash(dump.getPath(), "{\"n_exception\":{}}"));
        assertEquals(1, server.reports().size());
    }

    @Test
    public void aLaterPluginKeepsItsActivityWhenAnEarlierOneIsFinalized() throws Throwable {
        DNFMainActivity first = Robolectric.buildActivity(DNFMainActivity.class).create().get();
        DNFMainActivity second = Robolectric.buildActivity(DNFMainActivity.class).create().get();
        // Each new plugin sets the static MainActivity, so second, built last, holds it.
        NeoCrashPlugin earlier = new NeoCrashPlugin(first);
        new NeoCrashPlugin(second);

        // finalize is called directly; the earlier plugin must not clear an activity it no longer
        // holds.
        earlier.finalize();
        assertSame(second, NeoCrashPlugin.MainActivity);
    }

    @Test
    public void uncaughtExceptionGoesOnToThePreviousHandlerWithoutTheNativePlugin() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        // Installed before Init, so the handler under test takes it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            NeoCrashExceptionHandler handler = new NeoCrashExceptionHandler();
            handler.Init(RuntimeEnvironment.getApplication());
            RuntimeException crash = new RuntimeException("boom");

            // Without the native crash library loaded, the exception goes on to that previous
            // handler exactly once.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), previous);
        } finally {
            // The default handler is global to the JVM, so it is put back even when an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
