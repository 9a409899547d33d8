/*
 * Checks that a Toy command loaded from a local server fires its action handler only for matching
 * logs and only once. Each test instance starts an AppTestServer, and the main looper is driven by
 * polling until the async login reports back. The await and initToy helpers are public static, so
 * other tests reuse them to wait on async work and to point the identity manager at a server URL.
 */
package io.lorralor.sharedmodule.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callalin.standin.AppTestServer;
import com.callalin.standin.ToyServer;

import io.lorralor.sharedmodule.model.KmmJob;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KmmTOYManagerTest {
    /**
     * Port 0 lets the system pick a free port. The server is created with each test instance and
     * stopped after each test.
     */
    private final AppTestServer server = start();

    private static AppTestServer start() {
        try {
            return AppTestServer.start(0);
        } catch (java.io.IOException e) {
            // The checked IOException is wrapped so start can be used in a field initializer.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is polled about every 20 ms with the looper idled between checks. The
        // final assertion fails the test if 30 s pass without it holding.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(true, done.getAsBoolean());
    }

    public static void initToy(String url) {
        // Every later Toy call in these tests depends on this init having pointed the identity
        // manager at the given URL.
        KmmIdentityManager.INSTANCE.initToyModuleWith("1000", url, "ANDROID", "guid1", "sn1", "UNITY", "np1", false, false, true);
    }

    @Test
    public void matchingLogRunsAOneTimeCommandOnce() throws InterruptedException {
        ToyServer toy = ToyServer.running();
        // Command c1 asks for a screen capture on StageClear logs whose stage is at least 3, with
        // a trigger type of once.
        toy.addCommand("{\"commandID\":\"c1\",\"nxlogTypeName\":\"StageClear\",\"condition\":[{\"key\":\"stage\",\"operator\":\">=\",\"value\":\"3\"}],"
                + "\"action\":{\"type\":\"SCREEN_CAPTURE\",\"duration\":10},\"triggerType\":\"once\"}");
        initToy(toy.url());
        List<String> calls = new ArrayList<>();
        KmmTOYManager.INSTANCE.setActionHandler(new KmmActionHandler() {
            public void onScreenCapture(KmmJob job) { calls.add("capture " + job.getCommandID() + " " + job.getLogData()); }
            public void onSurvey(KmmJob job) { calls.add("survey"); }
            public void onRecording(KmmJob job, Function1<? super String, Unit> callback) { calls.add("recording"); }
            public void onAlwaysOnRecording(KmmJob job) { calls.add("always-on"); }
        });
        List<Boolean> login = new ArrayList<>();
        // The handler is set before login, so commands received during login already have
        // somewhere to dispatch.
        KmmTOYManager.INSTANCE.login((ok, message) -> { login.add(ok); return Unit.INSTANCE; });
        await(() -> !login.isEmpty());
        assertEquals(true, login.get(0));

        // Stage 2 fails the >= 3 condition, so nothing runs.
        KmmTOYManager.INSTANCE.handleNXLog("StageClear", "{\"stage\":2}");
        // This single-argument form wraps the type and its data in one JSON object. Stage 3
        // matches, and the job's log data is the inner object.
        KmmTOYManager.INSTANCE.handleNXLog("{\"type\":\"StageClear\",\"StageClear\":{\"stage\":3}}");
        // Stage 4 also matches, but the once trigger has already fired, so the expected list holds
        // a single capture.
        KmmTOYManager.INSTANCE.handleNXLog("StageClear", "{\"stage\":4}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("capture c1 {\"stage\":3}"), calls);
    }
}
