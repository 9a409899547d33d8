/*
 * Checks that ScreenShotStore.send uploads only the shots recent enough for the given window. It
 * then reports completion with each upload's key and ETag. Shots go into the shared store before
 * and after a pause, and Toy is pointed at a local ToyServer. The test waits until a completion
 * request arrives and checks it against the bytes of the later shot.
 */
package io.lorralor.sharedmodule.screenShotStore;

import static org.junit.Assert.assertEquals;

import com.callalin.standin.AppTestServer;
import com.callalin.standin.ToyServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lorralor.sharedmodule.manager.KmmTOYManagerTest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotStoreTest {
    @Test
    public void sendUploadsOnlyTheShotsInsideTheWindowAndCompletesWithTheirETags() throws Exception {
        // Started on a free port and stopped in finally, so a failed assertion doesn't leave it
        // running.
        AppTestServer server = AppTestServer.start(0);
        try {
            ToyServer toy = ToyServer.running();
            KmmTOYManagerTest.initToy(toy.url());
            byte[] old = {1, 2, 3};
            byte[] recent = {4, 5, 6, 7};
            // The store's content is shared across tests, so it is cleared before counting
            // uploads.
            ScreenShotStore.Companion.clear();
            ScreenShotStore.Companion.add(old);
            // The 1.5 s gap puts the first shot outside a window of 1, given in the next send,
            // while the second shot falls inside it.
            Thread.sleep(1500);
            ScreenShotStore.Companion.add(recent);
            ScreenShotStore.Companion.send("cmd1", 1);
            KmmTOYManagerTest.await(() -> !toy.received("complete").isEmpty());

            assertEquals(1, toy.received("upload").size());
            JsonObject complete = JsonParser.parseString(toy.received("complete").get(0)).getAsJsonObject();
            assertEquals("cmd1", complete.get("commandID").getAsString());
            assertEquals(1, complete.getAsJsonArray("uploadInfoList").size());
            JsonObject info = complete.getAsJsonArray("uploadInfoList").get(0).getAsJsonObject();
            // MD5 of the recent bytes as 32 lowercase hex digits, zero-padded. The server returns
            // it in quotes as the ETag.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(recent)));
            assertEquals("\"" + md5 + "\"", info.get("etag").getAsString());
            // The stored upload is 4 bytes long, the size of the recent shot.
            assertEquals(4, toy.upload(info.get("key").getAsString()).length);
        } finally {
            server.stop();
        }
    }
}
