/*
 * Drives NXPatcher under Robolectric against a local PatchServer that serves a temporary folder.
 * The folder holds server.properties for build and patch numbers, files/default and
 * files/nxpatch_eve for patch content, and obb/main.1 for what is packed into the app's OBB. setUp
 * clears the patcher's statics, writes that folder, points the manifest metadata at the server and
 * routes the download service binding to one ServiceController. Each test calls init, and
 * checkResource where resources matter, before building, validating or downloading. Answers arrive
 * on callbacks, so every helper parks the result in an AtomicReference and pumps loopers through
 * await.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.callalin.mdnf.DNFMainActivity;
import com.callalin.standin.PatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Init, build and resource checks, validation: the patcher against the stand-in patch server, on a folder each test writes. */
@RunWith(RobolectricTestRunner.class)
public class NXPatcherTest {
    /**
     * Root the server serves; write() edits it between calls so that a later init sees new build
     * numbers or file contents.
     */
    private File folder;
    private PatchServer server;
    private Activity activity;
    /**
     * The one download service instance whose binder setUp hands to bindService. await creates it
     * on the first start request and delivers each start command to it.
     */
    private ServiceController<NXPatcherDownloadService> service;
    /**
     * Guards create() so a later start request in the same test only gets startCommand; setUp sets
     * it back to false for each test.
     */
    private boolean serviceCreated;

    /** Robolectric ends the patcher's handler threads after each test: its statics start again. */
    private static void reset(Class<?> cls, Object target, String... fields) throws ReflectiveOperationException {
        for (String name : fields) {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, f.getType() == boolean.class ? (Object) false : null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing these first keeps a handler thread or loaded config left by the previous test
        // from answering this one.
        reset(NXPatcher.class, null, "_checkVersionHandlerThread", "_checkVersionInProgress", "_config");
        reset(NXNetwork.class, null, "_netHandler", "_queue");
        // NXReport's scheduler is an instance field, so it is cleared on the object getInstance
        // returns.
        reset(NXReport.class, NXReport.getInstance(), "_reportSendScheduler");
        folder = Files.createTempDirectory("patch").toFile();
        // Build 1 is both latest and minimum here. checkBuildComparesTheBuildWithLatestAndMinimum
        // expects Latest from this pair and raises the numbers to 2 for its other cases.
        write("server.properties", "latest_build=1\nminimum_build=1\npatch_version=3\neve_version=1\n");
        write("files/default/data/a.txt", "alpha");
        write("files/nxpatch_eve/e.txt", "eve");
        // The obb/main.1 copies match the served files byte for byte. After init the unpacked
        // resource therefore already equals the patch, and checkResource reports Latest.
        write("obb/main.1/data/a.txt", "alpha");
        write("obb/main.1/e.txt", "eve");
        // Port 0 lets the server take a free port; url() then gives the address put into the
        // manifest below.
        server = PatchServer.start(0, folder);
        // Registers a writable external storage directory; validateResourceCatchesACorruptedFile
        // looks under getExternalFilesDir.
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("storage").toString());
        activity = Robolectric.buildActivity(DNFMainActivity.class).setup().get();
        // The server URL is read from application metadata. It is set on the package info after
        // the activity is built and before any NXPatcher call.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.callalin.pub.bar.PatchServerUrl", server.url());
        // Packs the obb folder into this package's OBB location, which init unzips into the
        // resource root.
        server.writeObb(activity.getObbDir(), activity.getPackageName());
        // Android binds NXPatcher to the download service's instance; Robolectric to what it is given.
        Intent intent = new Intent(activity, NXPatcherDownloadService.class);
        service = Robolectric.buildService(NXPatcherDownloadService.class, intent);
        // Makes the shadow application answer bindService with the binder of the same instance
        // that service.create() and startCommand act on.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        serviceCreated = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String path, String text) throws IOException {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, and the download service when started, until the handler has answered. */
    private <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Polls for up to 20 seconds and stops as soon as the reference is set. Each pass runs
        // every queued main-looper task, then checks for a start request. getNextStartedService
        // removes the intent it returns, so each request leads to one startCommand. The 10 ms
        // sleep gives the patcher's own threads time to post their answers.
        for (long end = System.currentTimeMillis() + 20000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(activity.getApplication()).getNextStartedService() != null) {
                if (!serviceCreated)
                    service.create();
                serviceCreated = true;
                service.startCommand(0, 1);
            }
            Thread.sleep(10);
        }
        // A timeout fails as an assertion instead of hanging the test.
        assertNotNull("no answer", result.get());
        return result.get();
    }

    private NXPatcher.Error init() throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        NXPatcher.init(activity, (ok, error) -> result.set(new Object[]{ok, error}));
        Object[] r = await(result);
        // The ok flag must match the absence of an error; the error, or null, is returned.
        assertEquals(r[1] == null, r[0]);
        return (NXPatcher.Error) r[1];
    }

    private Object[] checkResource(String[] groups) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        NXPatcher.checkResource(activity, groups, new NXPatcher.ICheckResourceHandler() {
            @Override
            public void onCheckResourceResult(NXPatcher.PatchStatus status, NXPatcher.DownloadInformation info, NXPatcher.Error error) {
                // Packs status, download info and error, so one await covers both success and
                // failure answers.
                result.set(new Object[]{status, info, error});
            }

            @Override
            public void onCheckResourceProgress(int count, int totalCount) {
            }
        });
        return await(result);
    }

    private NXPatcher.Status.Build checkBuild() throws InterruptedException {
        AtomicReference<NXPatcher.BuildStatus> result = new AtomicReference<>();
        // Only the status is kept. An answer with a null status leaves the reference empty, and
        // await then fails with no answer.
        NXPatcher.checkBuild(activity, (status, error) -> result.set(status));
        return await(result).getStatus();
    }

    @Test
    public void initUnzipsTheObbAndLoadsThePatch() throws Exception {
        // A null error means init succeeded. The resource root then holds the OBB's data/a.txt,
        // and e.txt resolves directly under that root.
        assertNull(init());
        File resource = new File(NXPatcher.getFileRoot(activity));
        assertEquals("alpha", new String(Files.readAllBytes(new File(resource, "data/a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(new File(resource, "e.txt").getPath(), NXPatcher.getFilePath(activity, "e.txt"));
    }

    @Test
    public void initWithTheServerDownGivesTheConnectionError() throws Exception {
        // Stopping the server before init makes the request fail to connect, which comes back as
        // CodeNoConnection.
        server.stop();
        assertEquals(NXPatcher.Error.CodeNoConnection, init().getCode());
    }

    @Test
    public void anUnknownBuildIsMappedToTheSdkCode() throws Exception {
        // With latest_build=0 and minimum_build=0, init reports an unregistered build instead of a
        // connection error.
        write("server.properties", "latest_build=0\nminimum_build=0\npatch_version=3\n");
        assertEquals(NXPatcher.Error.CodeUnregisteredBuildVersion, init().getCode());
    }

    @Test
    public void checkBuildComparesTheBuildWithLatestAndMinimum() throws Exception {
        init();
        assertEquals(NXPatcher.Status.Build.Latest, checkBuild());
        // Each change to server.properties needs a fresh init before checkBuild sees it. Traced:
        // latest 1 and minimum 1 gives Latest; latest 2 and minimum 1 gives UpdateAvailable;
        // latest 2 and minimum 2 gives UpdateNeeded.
        write("server.properties", "latest_build=2\nminimum_build=1\npatch_version=3\n");
        init();
        assertEquals(NXPatcher.Status.Build.UpdateAvailable, checkBuild());
        write("server.properties", "latest_build=2\nminimum_build=2\npatch_version=3\n");
        init();
        assertEquals(NXPatcher.Status.Build.UpdateNeeded, checkBuild());
    }

    @Test
    public void checkResourceFindsAChangedFileAndRefusesAnUnknownGroup() throws Exception {
        init();
        assertEquals(NXPatcher.Status.Patch.Latest, ((NXPatcher.PatchStatus) checkResource(null)[0]).getStatus());

        // "alpha, patched" is 14 characters long. The check then reports one changed file of 14
        // bytes, with patch_version 3 from server.properties as the target.
        write("files/default/data/a.txt", "alpha, patched");
        init();
        Object[] r = checkResource(null);
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, ((NXPatcher.PatchStatus) r[0]).getStatus());
        NXPatcher.DownloadInformation info = (NXPatcher.DownloadInformation) r[1];
        assertEquals(1, info.getTotalFileCount());
        assertEquals(14, info.getTotalByte());
        assertEquals(3, info.getTargetPatchVersion());

        // A group name the patch does not know comes back as the error, in the third slot of the
        // answer.
        NXPatcher.Error error = (NXPatcher.Error) checkResource(new String[]{"nosuchgroup"})[2];
        assertEquals(NXPatcher.Error.CodeWrongGroupName, error.getCode());
    }

    @Test
    public void validateResourceCatchesACorruptedFile() throws Exception {
        init();
        // Validation runs first on a resource that init and checkResource have just found up to
        // date, so it expects no error.
        checkResource(null);
        AtomicReference<Object[]> result = new AtomicReference<>();
        NXPatcher.IValidateResourceHandler handler = new NXPatcher.IValidateResourceHandler() {
            @Override
            public void onValidateResourceProgress(int count, int totalCount) {
            }

            @Override
            public void onValidateResourceResult(NXPatcher.Error error) {
                result.set(new Object[]{error});
            }
        };
        NXPatcher.validateResource(activity, null, handler);
        assertNull(await(result)[0]);

        // Overwrites data/a.txt in place with text of the same length, so only a content check can
        // notice the change.
        Files.write(new File(NXPatcher.getFileRoot(activity), "data/a.txt").toPath(), "alphx".getBytes(StandardCharsets.UTF_8));
        // Cleared so that await waits for the second answer instead of returning the first.
        result.set(null);
        NXPatcher.validateResource(activity, null, handler);
        assertEquals(NXPatcher.Error.CodeNeedPatchRecovery, ((NXPatcher.Error) await(result)[0]).getCode());
        // After the failed validation, no patch.version.map may remain under PUB/Patch in external
        // files.
        assertFalse(new File(activity.getExternalFilesDir(null), "PUB/Patch/patch.version.map").exists());
    }

    /** Downloads: a download handler that keeps onComplete's arguments and counts its calls. */
    private static class Download implements NXPatcher.IDownloadHandler {
        /**
         * Files, patch version and error from the most recent onComplete.
         */
        final AtomicReference<Object[]> result = new AtomicReference<>();
        /**
         * Counts onComplete calls, so a test can check that a download answers exactly once.
         */
        final AtomicInteger completions = new AtomicInteger();
        /**
         * Runs once on the first onFileDownloaded call and is then cleared, letting a test act
         * while the download is under way.
         */
        Runnable onFirstFile;

        @Override
        public void onDownloadProgress(NXPatcher.DownloadInformation info) {
        }

        @Override
        public void onComplete(Map<String, String> files, int patchVersion, NXPatcher.Error error) {
            completions.incrementAndGet();
            result.set(new Object[]{files, patchVersion, error});
        }

        @Override
        public void onFileDownloaded(String filePath, String fileSrc) {
            if (onFirstFile != null) {
                onFirstFile.run();
                onFirstFile = null;
            }
        }
    }

    private String resource(String path) throws IOException {
        return new String(Files.readAllBytes(new File(NXPatcher.getFileRoot(activity), path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Changes a.txt, adds b.txt and changes the eve file e.txt. It then re-runs init and
     * checkResource, so an update for these files is pending.
     */
    private void changeServedFiles() throws Exception {
        write("files/default/data/a.txt", "alpha 2");
        write("files/default/b.txt", "bravo");
        write("files/nxpatch_eve/e.txt", "eve 2");
        init();
        checkResource(null);
    }

    @Test
    public void startDownloadBringsTheChangedFilesIntoResource() throws Exception {
        changeServedFiles();
        Download download = new Download();
        NXPatcher.startDownload(activity, download);
        Object[] r = await(download.result);

        assertNull(r[2]);
        // Target version 3 comes from patch_version in server.properties.
        assertEquals(3, r[1]);
        // The files map is keyed by resource-relative path, and each value is the absolute path
        // under getFileRoot.
        assertEquals(new File(NXPatcher.getFileRoot(activity), "b.txt").getPath(), ((Map<?, ?>) r[0]).get("b.txt"));
        assertEquals("alpha 2", resource("data/a.txt"));
        assertEquals("bravo", resource("b.txt"));
        assertEquals("eve 2", resource("e.txt"));
        // After the download, the same server content checks as Latest.
        assertEquals(NXPatcher.Status.Patch.Latest, ((NXPatcher.PatchStatus) checkResource(null)[0]).getStatus());
        // Waits briefly so that a late second onComplete would still be counted before the
        // assertion.
        Thread.sleep(200);
        assertEquals(1, download.completions.get());
    }

    @Test
    public void aStopMidwayEndsWithUserCancelledAndResumeFinishes() throws Exception {
        changeServedFiles();
        // With one concurrent download, the onFirstFile hook runs on the only download thread, so
        // no other file finishes while it waits.
        NXPatcher.getConfig().setConcurrentNumber(1);
        Download download = new Download();
        // The one download thread waits here until the stop has taken effect.
        download.onFirstFile = () -> {
            NXPatcher.stopDownload(activity, download);
            // Spins for up to 5 seconds until the service reports that it is no longer
            // downloading.
            for (long end = System.currentTimeMillis() + 5000; NXPatcherDownloadService.isDownloading() && System.currentTimeMillis() < end; )
                Thread.yield();
        };
        NXPatcher.startDownload(activity, download);
        Object[] r = await(download.result);
        // A cancelled download answers with a null files map and CodeUserCanceled.
        assertNull(r[0]);
        assertEquals(NXPatcher.Error.CodeUserCanceled, ((NXPatcher.Error) r[2]).getCode());
        assertFalse(NXPatcherDownloadService.isDownloading());

        Download resume = new Download();
        // A new handler resumes the same pending update, after which b.txt and e.txt hold the new
        // content.
        NXPatcher.resumeDownload(activity, resume);
        assertNull(await(resume.result)[2]);
        assertEquals("bravo", resource("b.txt"));
        assertEquals("eve 2", resource("e.txt"));
    }

    @Test
    public void anApplicationContextGetsTheAnswersOfInitAndDownload() throws Exception {
        changeServedFiles();
        NXPatcher.getConfig().setConcurrentNumber(1);
        // An init from a non-Activity context stops the running download and then answers.
        AtomicReference<Object[]> result = new AtomicReference<>();
        Download running = new Download();
        running.onFirstFile = () -> {
            // init is called from the Application context while the first file is being handled.
            // The test expects ok=true once the running download has stopped.
            NXPatcher.init(activity.getApplication(), (ok, error) -> result.set(new Object[]{ok, error}));
            for (long end = System.currentTimeMillis() + 5000; NXPatcherDownloadService.isDownloading() && System.currentTimeMillis() < end; )
                Thread.yield();
        };
        NXPatcher.startDownload(activity, running);
        assertEquals(true, await(result)[0]);

        // After that init, checkResource runs again, and a startDownload from the Application
        // context must still deliver its onComplete.
        checkResource(null);
        Download download = new Download();
        NXPatcher.startDownload(activity.getApplication(), download);
        assertNull(await(download.result)[2]);
        assertEquals("bravo", resource("b.txt"));
    }

    @Test
    public void aFileWhoseHashDoesNotMatchFailsTheDownload() throws Exception {
        changeServedFiles();
        // b.txt is rewritten after the check with 5 bytes of different content, so the downloaded
        // file differs from what was checked.
        write("files/default/b.txt", "bravO");
        Download download = new Download();
        NXPatcher.startDownload(activity, download);
        Object[] r = await(download.result);
        assertEquals(NXPatcher.Error.CodeDownloadsFail, ((NXPatcher.Error) r[2]).getCode());
        // The files map in the failed answer holds b.txt alone.
        assertTrue(((Map<?, ?>) r[0]).containsKey("b.txt"));
        assertEquals(1, ((Map<?, ?>) r[0]).size());
    }
}
