/*
 * Tests the SDK's init, login, event-trigger and event calls, and its session handling, against a
 * local AppTestServer. Setup starts the server, stores user code "tester-1" and runs init for
 * campaign "camp" against the server URL. Suspend calls are made from Java through a hand-built
 * Continuation, and await runs the main looper until the result arrives. Session tests write start
 * and end times, in seconds, into the "lorralor" SharedPreferences and drive pause and resume
 * through the ActivityController.
 */
package io.lorralor.sharedmodule.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.callalin.standin.AppTestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lorralor.apptest.utility.SessionManager;
import io.lorralor.sharedmodule.model.AppTestEventType;
import io.lorralor.sharedmodule.model.KmmAppTestEvent;
import io.lorralor.sharedmodule.model.KmmNXLogModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.Function;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/** The SDK's init, app-test calls and session ping against the app-test stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class KmmRemoteAppTestNetworkTest {
    private AppTestServer server;
    private ActivityController<Activity> controller;
    /**
     * The network object is a shared singleton, so its state from init and login is the same one
     * every call in a test uses.
     */
    private final KmmRemoteAppTestNetwork network = KmmRemoteAppTestNetwork.INSTANCE;

    @Before
    public void startServerAndInit() throws Exception {
        server = AppTestServer.start(0);
        controller = Robolectric.buildActivity(Activity.class).setup();
        KmmIdentityManager.INSTANCE.setAppTestUserCode(controller.get(), "tester-1");
        KmmIdentityManager.INSTANCE.initAppTestServerWith(controller.get(), "camp", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A suspend call's answer, running the main looper (where the SDK resumes) until it came. */
    private static Object await(Function<Continuation<Object>, Object> call) throws Throwable {
        Object[] answer = new Object[1];
        Continuation<Object> continuation = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                answer[0] = result;
            }
        };
        // A value other than COROUTINE_SUSPENDED is the finished result and is returned without
        // waiting.
        Object r = call.apply(continuation);
        if (r != IntrinsicsKt.getCOROUTINE_SUSPENDED())
            return r;
        // Waits at most 10 s; if no answer comes by then, null is returned.
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A failed resume carries a kotlin.Result.Failure, whose exception is rethrown so the test
        // fails with it.
        if (answer[0] instanceof kotlin.Result.Failure)
            throw ((kotlin.Result.Failure) answer[0]).exception;
        return answer[0];
    }

    private String logIn() throws Throwable {
        // Login is called with no parameters, no extra string and no callback; the reply JSON
        // string is the return value.
        return (String) await(c -> network.callLogIn((java.util.Map<String, Object>) null, (String) null, null, c));
    }

    @Test
    public void initThenLoginLogsInWithTheServersTokens() throws Throwable {
        JsonObject result = JsonParser.parseString(logIn()).getAsJsonObject().getAsJsonObject("result");

        // the stand-in knew the user by the user-code header the init's code gave
        assertEquals("tester-1", result.get("userCode").getAsString());
        assertTrue(KmmRemoteAppTestDataManager.INSTANCE.isLoggedIn());
        // The stored access token must be the one the server put in the login reply.
        assertEquals(result.get("accessToken").getAsString(), KmmRemoteAppTestDataManager.INSTANCE.getAccessToken());
    }

    @Test
    public void eventTriggerListDecodesAndMatchesItsLog() throws Throwable {
        logIn();
        server.addTrigger("camp", "{\"eventName\":\"boss\",\"eventType\":\"survey\",\"nxlogTypeName\":\"BossKill\","
                + "\"surveyPack\":{\"objectId\":\"p1\"},\"condition\":[{\"key\":\"level\",\"operator\":\">=\",\"value\":\"10\"}]}");
        // A trigger under another campaign must not appear, since init used "camp".
        server.addTrigger("other", "{\"eventName\":\"elsewhere\"}");

        @SuppressWarnings("unchecked")
        List<KmmAppTestEvent> events = (List<KmmAppTestEvent>) await(c -> network.callGetEventTriggers(c));

        assertEquals(1, events.size());
        KmmAppTestEvent event = events.get(0);
        assertEquals("boss", event.getEventName());
        assertEquals(AppTestEventType.SURVEY, event.getEventType());
        assertEquals("p1", event.getSurveyPackId());
        // The condition is level >= 10 on the "BossKill" log type: 12 passes, 9 fails, and another
        // log type fails even at 12.
        assertTrue(event.isSatisfied(new KmmNXLogModel("BossKill", "{\"level\":12}")));
        assertFalse(event.isSatisfied(new KmmNXLogModel("BossKill", "{\"level\":9}")));
        assertFalse(event.isSatisfied(new KmmNXLogModel("Other", "{\"level\":12}")));
    }

    @Test
    public void errorRepliesReachTheCallbackWithTheirMessage() throws Throwable {
        logIn();
        Throwable[] seen = new Throwable[2];
        // An event call with neither an id nor a name is refused, and the server's error message
        // reaches the callback.
        await(c -> network.callEvent(null, null, (name, pack, e) -> {
            seen[0] = e;
            return Unit.INSTANCE;
        }, c));
        assertEquals("missing eventId or eventName", seen[0].getMessage());

        // no user code stored: the server refuses the login
        KmmIdentityManager.INSTANCE.setAppTestUserCode(controller.get(), null);
        await(c -> network.callLogIn((java.util.Map<String, Object>) null, (String) null, (result, e) -> {
            seen[1] = e;
            return Unit.INSTANCE;
        }, c));
        assertEquals("no user code", seen[1].getMessage());
    }

    @Test
    public void pausingAStartedSessionPingsTheServerWithItsId() throws Throwable {
        logIn();
        // the session began two minutes ago, past the minute a ping waits for
        controller.get().getSharedPreferences("lorralor", Context.MODE_PRIVATE).edit()
                .putLong("SESSION_START_TIME", System.currentTimeMillis() / 1000 - 120).commit();

        // Pausing the activity is what makes the SDK send the ping.
        controller.pause();

        long end = System.currentTimeMillis() + 10000;
        // Polls the server's record of received pings for up to 10 s.
        while (server.received("ping").isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        List<String> pings = server.received("ping");
        assertEquals(1, pings.size());
        // The ping body's "sid" must match the session id SessionManager holds.
        assertEquals(SessionManager.INSTANCE.getSessionId(), JsonParser.parseString(pings.get(0)).getAsJsonObject().get("sid").getAsString());
    }

    @Test
    public void sessionExpiresTenMinutesAfterItsLastActivity() throws Throwable {
        logIn();
        android.content.SharedPreferences prefs = controller.get().getSharedPreferences("lorralor", Context.MODE_PRIVATE);
        // Times are in seconds, the unit the SESSION_END_TIME entries use.
        long now = System.currentTimeMillis() / 1000;
        String sid = SessionManager.INSTANCE.getSessionId();

        // the game went to the background (pause) and came back 590 s, then 700 s later
        controller.pause();
        // 590 s ago is inside the ten-minute window, so the session is not expired and resume
        // keeps its id.
        prefs.edit().putLong("SESSION_END_TIME", now - 590).commit();
        assertFalse(SessionManager.INSTANCE.isSessionExpired());
        controller.resume();
        assertEquals(sid, SessionManager.INSTANCE.getSessionId());

        controller.pause();
        // 700 s ago is past 600 s, so the session has expired; resume then starts a new session
        // id, which is not expired.
        prefs.edit().putLong("SESSION_END_TIME", now - 700).commit();
        assertTrue(SessionManager.INSTANCE.isSessionExpired());
        controller.resume();
        assertNotEquals(sid, SessionManager.INSTANCE.getSessionId());
        assertFalse(SessionManager.INSTANCE.isSessionExpired());
    }
}
