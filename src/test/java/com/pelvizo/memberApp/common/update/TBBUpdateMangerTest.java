/*
 * Drives the update manager end to end. Each test writes a release description into a temporary
 * folder that is served over HTTP on a free port, points Define.BaseUrl at that port, and then
 * checks callback answers, EventBus events, files in the app's files and cache directories,
 * dialogs and started intents. Background work is observed in two ways: by blocking on the answers
 * queue, or by await, which keeps idling the main looper so that posted UI tasks run. The served
 * bundle zip is encrypted with Define.BundlePWD, so extraction can succeed. The test registers as
 * a subscriber before each test and unregisters afterwards, so events do not carry over from one
 * test to the next.
 */
package com.pelvizo.memberApp.common.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvizo.memberApp.MainActivity;
import com.pelvizo.memberApp.manger.TBBMessageEvent;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.UpdateServer;

/** The app start and update flows, run under Robolectric against the update-server stand-in (app versionName 1.2.0, config.json bundle 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class TBBUpdateMangerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    File served;
    Application app;
    /**
     * Copy-on-write, so the subscriber can append events while the test thread reads them.
     */
    final List<TBBMessageEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Each doComplete result is queued in order of arrival, and the test thread blocks on it
     * through answer().
     */
    final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
    final TBBUpdateInfoCallback callback = new TBBUpdateInfoCallback() {
        @Override
        public void doComplete(boolean updated) {
            answers.add(updated);
        }
    };
    /**
     * The bytes served as app.apk; the install test compares the downloaded file against them.
     */
    final byte[] apk = "served apk".getBytes(StandardCharsets.UTF_8);

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        served = folder.newFolder("served");
        Files.write(new File(served, "app.apk").toPath(), apk);
        zipBundle(new File(served, "bundle.zip"), "bundle 1.1.0");
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = UpdateServer.start(0, served);
        // Static state, so this redirects every later request, including the one getApiUpdate
        // builds.
        Define.BaseUrl = "http://localhost:" + server.getAddress().getPort();
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    @Subscribe
    public void onEvent(TBBMessageEvent event) {
        events.add(event);
    }

    /**
     * Rewrites release.properties, which the server reads on each request, so one test can change
     * the release between checks. The force values are ifForce codes, as in TBBUpdateEnum, and the
     * file names always point at the files created in setup.
     */
    void release(String apkVersion, int apkForce, String bundleVersion, int bundleForce) throws Exception {
        String text = "apkVersion=" + apkVersion + "\napkForce=" + apkForce + "\napkFile=app.apk\nbundleVersion=" + bundleVersion
                + "\nbundleForce=" + bundleForce + "\nbundleFile=bundle.zip\nupdateInfo=New version\n";
        Files.write(new File(served, "release.properties").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a zip whose only entry is main.bundle, holding the given text and encrypted with
     * zip4j's standard method under Define.BundlePWD. The plain main.bundle written beside the zip
     * is deleted, so only the zip remains in that folder.
     */
    static void zipBundle(File zip, String content) throws Exception {
        File bundle = new File(zip.getParentFile(), "main.bundle");
        Files.write(bundle.toPath(), content.getBytes(StandardCharsets.UTF_8));
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        new ZipFile(zip, Define.BundlePWD.toCharArray()).addFile(bundle, parameters);
        bundle.delete();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round. A condition that holds at once returns
        // without idling; otherwise each round checks the deadline, runs the posted main-thread
        // tasks and sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Boolean answer() throws InterruptedException {
        // Returns null if no answer arrives within 10 seconds, which makes the callers' asserts
        // fail.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    File mainBundle() {
        // The place where the tests expect the extracted bundle: bundle/main.bundle under the
        // app's files directory.
        return new File(app.getFilesDir(), "bundle/main.bundle");
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startDownloadsAndExtractsNeededBundle() throws Exception {
        // The apk version equals the app's 1.2.0, so the server offers only the bundle: 1.1.0,
        // newer than the bundled 1.0.0, with force 1, which means Needed.
        release("1.2.0", 1, "1.1.0", 1);
        // setup() runs onCreate, which starts the check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity, MainActivity.instance);
        // MainActivity logs only from doComplete, so the first log line marks the end of the flow.
        await(() -> ShadowLog.getLogsForTag("MainActivity").size() > 0);
        assertEquals("bundle updated: true", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        assertEquals("BundleUpdateNeeded", events.get(0).type);
        assertEquals("bundle 1.1.0", read(mainBundle()));
        assertEquals("1.2.0", TBBUpdateManger.getInstance(activity).getLocalApkVersion());

        // The bundle is now at 1.1.0, so a second check is offered nothing: the answer is false
        // and no second event is posted.
        TBBUpdateManger.getInstance(activity).requestAppInfo(callback);
        assertFalse(answer());
        assertEquals(1, events.size());
    }

    @Test
    public void neededBundleAnswersFalseWhenNotAZipOrMissing() throws Exception {
        release("1.2.0", 1, "1.1.0", 1);
        TBBUpdateManger manager = TBBUpdateManger.getInstance(app);
        // Serving the apk bytes as bundle.zip lets the download succeed but makes unpacking fail.
        Files.write(new File(served, "bundle.zip").toPath(), apk);
        manager.requestAppInfo(callback);
        assertEquals(Boolean.FALSE, answer());

        // Without the file, the server answers 404 to the bundle download.
        new File(served, "bundle.zip").delete();
        manager.requestAppInfo(callback);
        assertEquals(Boolean.FALSE, answer());
        // Neither failure changed the recorded bundle version.
        assertEquals("1.0.0", manager.getCoreBundleVersion());
    }

    @Test
    public void optionalBundleAnswersFalseThenUpdatesInBackground() throws Exception {
        // Force 2 means Optional: the callback answers false at once, and the bundle is replaced
        // afterwards without any event.
        release("1.2.0", 1, "1.1.0", 2);
        TBBUpdateManger manager = TBBUpdateManger.getInstance(app);
        manager.requestAppInfo(callback);
        assertFalse(answer());
        // Polls the version, because the background update finishes after the answer has been
        // given.
        await(() -> "1.1.0".equals(manager.getCoreBundleVersion()));
        assertEquals("bundle 1.1.0", read(mainBundle()));
        assertTrue(events.isEmpty());
    }

    /**
     * Apk 1.3.0 is newer than the app's 1.2.0, so the server offers the apk, whose check comes
     * before the bundle's, and the app is expected to show a CommonDialog.
     */
    AlertDialog startWithNewerApk(int apkForce) throws Exception {
        release("1.3.0", apkForce, "1.0.0", 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Dialogs are shown through runOnUiThread, so await idles the looper until one appears.
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void forcedApkUpdateDownloadsAndOpensInstaller() throws Exception {
        AlertDialog alert = startWithNewerApk(1);
        assertEquals("New version", shadowOf(alert).getMessage().toString());
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(alert).isCancelable());

        // Clicking the positive button is expected to show the progress dialog and start the
        // download.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted showLoadApkView task, so that the progress dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's file URI points at the downloaded file, whose bytes must equal the served
        // apk.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // Progress reaches 100 through the tasks that setProgressValue posts, which await's idling
        // delivers.
        await(() -> ((ProgressDialog) progress).getProgress() == 100);
    }

    @Test
    public void optionalApkUpdateCanBeCancelled() throws Exception {
        AlertDialog alert = startWithNewerApk(2);
        assertEquals(View.VISIBLE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        // Gives any download that was wrongly started time to show up before the checks that
        // follow.
        Thread.sleep(300);
        assertFalse(new File(app.getCacheDir(), "main.android.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noUpdateDeletesBundleOnlyWhenAppIsNewer() throws Exception {
        TBBUpdateManger manager = TBBUpdateManger.getInstance(app);
        // Marks the first launch as seen, so this test does not see the first-launch deletion that
        // the next-but-one test checks.
        manager.isFirstLaunch();
        mainBundle().getParentFile().mkdirs();
        Files.write(mainBundle().toPath(), new byte[] {1});

        // The latest apk equals the app's version and the bundle is not newer, so nothing is
        // offered and the bundle stays.
        release("1.2.0", 1, "1.0.0", 1);
        manager.requestAppInfo(callback);
        assertFalse(answer());
        assertTrue(mainBundle().exists());

        // The latest apk, 1.1.5, is older than the app's 1.2.0, so nothing is offered and the
        // manager is expected to delete the bundle, since the installed app is newer.
        release("1.1.5", 1, "1.0.0", 1);
        manager.requestAppInfo(callback);
        assertFalse(answer());
        assertFalse(mainBundle().exists());
    }

    @Test
    public void unknownForceAndUnreachableServerAnswerFalse() throws Exception {
        TBBUpdateManger manager = TBBUpdateManger.getInstance(app);
        // Force 3 gives None through getEnumType, so the offered bundle is ignored.
        release("1.2.0", 1, "1.1.0", 3);
        manager.requestAppInfo(callback);
        assertFalse(answer());
        assertEquals("1.0.0", manager.getCoreBundleVersion());

        BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();
        TBBUpdateDownloadCallback download = new TBBUpdateDownloadCallback() {
            @Override
            public void onDownloadSuccess() {
                failures.add(new Exception("success"));
            }

            @Override
            public void onDownloadFail(Exception e) {
                failures.add(e);
            }
        };
        // The server answers 404 for a missing file, which is expected to arrive through
        // onDownloadFail with the message HTTP 404.
        manager.downloadFile(new File(app.getCacheDir(), "x"), Define.BaseUrl + "/missing.apk", download);
        assertEquals("HTTP 404", failures.poll(10, TimeUnit.SECONDS).getMessage());

        // With the server stopped, the check still answers false, and the download fails with a
        // ConnectException.
        server.stop(0);
        manager.requestAppInfo(callback);
        assertFalse(answer());
        manager.downloadFile(new File(app.getCacheDir(), "x"), Define.BaseUrl + "/app.apk", download);
        assertTrue(failures.poll(10, TimeUnit.SECONDS) instanceof ConnectException);
    }

    @Test
    public void firstLaunchRecordsApkVersionAndDeletesBundleOnce() throws Exception {
        release("1.2.0", 1, "1.0.0", 1);
        TBBUpdateManger manager = TBBUpdateManger.getInstance(app);
        mainBundle().getParentFile().mkdirs();
        Files.write(mainBundle().toPath(), new byte[] {1});
        manager.requestAppInfo(callback);
        // These asserts run before the test waits for the answer, so recording the version and
        // deleting the bundle must happen within requestAppInfo itself.
        assertEquals("1.2.0", manager.getLocalApkVersion());
        assertFalse(mainBundle().exists());
        assertFalse(answer());

        // A stored value that survives the next check shows that the first-launch step runs only
        // once: 1.0.0 is kept and the bundle is not deleted.
        manager.setLatestApkVersion("1.0.0");
        Files.write(mainBundle().toPath(), new byte[] {1});
        manager.requestAppInfo(callback);
        assertFalse(answer());
        assertEquals("1.0.0", manager.getLocalApkVersion());
        assertTrue(mainBundle().exists());
    }

    @Test
    public void publicCallsAnswerFromTheProjectsFiles() throws Exception {
        TBBUpdateManger manager = TBBUpdateManger.getInstance(app);
        // The app version and the config.json version come from the project's files, and the
        // bundle directory must already exist.
        assertEquals("1.2.0", manager.getAppVersion());
        assertEquals("1.0.0", manager.getConfigJsonVersion());
        assertEquals(new File(app.getFilesDir(), "bundle"), manager.getBundleFilePath());
        assertTrue(manager.getBundleFilePath().isDirectory());

        // testUnZip is expected to take main.bundle.zip from the cache directory and extract it
        // into the bundle directory.
        zipBundle(new File(app.getCacheDir(), "main.bundle.zip"), "cached bundle");
        manager.testUnZip();
        assertEquals("cached bundle", read(mainBundle()));
    }
}
