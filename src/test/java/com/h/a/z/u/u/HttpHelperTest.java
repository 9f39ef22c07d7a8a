/*
 * Exercises HttpHelper against the local CloudServer on RunningGame.PORT, whose /img/ path serves
 * images from its folder and answers 404 for unknown names. Downloads finish on other threads and
 * report through listeners into the told queue, which the test thread polls with a ten-second
 * limit. Saved files are compared byte for byte with sale.png read from disk.
 */
package com.h.a.z.u.u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.h.a.z.u.RunningGame;
import com.h.a.z.u.u.dm.DownloadListener;
import com.h.a.z.u.u.dm.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private static final String IMAGES = "http://127.0.0.1:" + RunningGame.PORT + "/img/";
    /**
     * A blocking queue lets download callbacks add from their own threads while the test waits.
     * poll gives null on timeout, so a missing callback fails the assertion instead of hanging.
     */
    private final LinkedBlockingQueue<String> told = new LinkedBlockingQueue<String>();
    private RunningGame game;
    private String dir;
    private byte[] image;

    @Before
    public void start() throws Exception {
        game = new RunningGame();
        // Ends in a slash because file names are appended by plain concatenation, as the expected
        // path dir + "started.png" shows.
        dir = game.activity.getCacheDir().getAbsolutePath() + "/downloads/";
        image = Files.readAllBytes(new File("stubs/cloud/sale.png").toPath());
    }

    /**
     * Records only the outcome callbacks with the task's status, so each download puts exactly one
     * line in the queue.
     */
    private final DownloadListener listener = new DownloadListener() {
        public void onDownloadUpdated(DownloadTask task, long finishedSize, long trafficSpeed) {
        }

        public void onDownloadSuccessed(DownloadTask task) {
            told.add("success " + task.getStatus());
        }

        public void onDownloadStart(DownloadTask task) {
        }

        public void onDownloadRetry(DownloadTask task) {
        }

        public void onDownloadResumed(DownloadTask task) {
        }

        public void onDownloadPaused(DownloadTask task) {
        }

        public void onDownloadFailed(DownloadTask task) {
            told.add("failed " + task.getStatus());
        }

        public void onDownloadCanceled(DownloadTask task) {
        }
    };

    @Test
    public void downImgSavesTheFileOrReportsFailure() throws Exception {
        HttpHelper.downImg(game.activity, IMAGES + "sale.png", dir, "offer.png", listener);
        assertEquals("success " + DownloadTask.STATUS_FINISHED, told.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(image, Files.readAllBytes(new File(dir, "offer.png").toPath()));

        // The server answers 404 for this name. The task is expected to end with STATUS_FAILED and
        // leave no file behind.
        HttpHelper.downImg(game.activity, IMAGES + "missing.png", dir, "missing.png", listener);
        assertEquals("failed " + DownloadTask.STATUS_FAILED, told.poll(10, TimeUnit.SECONDS));
        assertFalse(new File(dir, "missing.png").exists());
    }

    @Test
    public void startDownloadReportsTheSavedPath() throws Exception {
        HttpHelper.IReceiveListener status = new HttpHelper.IReceiveListener() {
            public void onSuccess(byte[] result) {
                told.add(new String(result));
            }

            public void onFailure(String msg) {
                told.add(msg);
            }
        };
        HttpHelper.startDownload(IMAGES + "sale.png", dir, "started.png", status);
        assertEquals(dir + "started.png", told.poll(10, TimeUnit.SECONDS));
        assertTrue(new File(dir, "started.png").isFile());

        String page = "http://127.0.0.1:" + RunningGame.PORT + "/more";
        // The server answers /more with 200 and an HTML page, yet startDownload is expected to
        // report failure naming the url.
        HttpHelper.startDownload(page, dir, "page.png", status);
        assertEquals("Fail to download : " + page, told.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void downloadStartsAPartialFileAgainWhenTheServerSendsItWhole() throws Exception {
        new File(dir).mkdirs();
        // A .tmp file holding the first 100 bytes of the image stands for a half-finished
        // download. The stub server never reads request headers and always sends the whole image.
        Files.write(new File(dir, "resumed.png.tmp").toPath(), Arrays.copyOf(image, 100));
        assertTrue(HttpHelper.download(IMAGES + "sale.png", dir, "resumed.png", true, null, 0));
        // The result must equal the whole image, not the 100 stale bytes followed by the full
        // body.
        assertArrayEquals(image, Files.readAllBytes(new File(dir, "resumed.png").toPath()));
    }

    @Test
    public void blockingGetReturnsTheBody() {
        assertArrayEquals(image, HttpHelper.makeRequest(false, IMAGES + "sale.png", null, true));
    }

    @Test
    public void downApkSkipsAnInstalledPackage() throws Exception {
        // The running app's own package counts as installed, so no installed.apk is expected. The
        // other package's file is expected to be fetched.
        HttpHelper.downApk(game.activity, IMAGES + "sale.png", dir + "installed.apk", game.activity.getPackageName(), 0);
        HttpHelper.downApk(game.activity, IMAGES + "sale.png", dir + "other.apk", "com.example.other", 0);
        // downApk takes no listener, so this polls up to 100 times at 100 ms, about ten seconds in
        // all.
        for (int i = 0; i < 100 && !new File(dir, "other.apk").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(dir, "other.apk").isFile());
        // installed.apk is checked only after other.apk, which was asked for later, has arrived.
        assertFalse(new File(dir, "installed.apk").exists());
    }

    @Test
    public void networkIsAvailableOnlyWithAnActiveNetwork() {
        assertTrue(HttpHelper.isNetworkAvailable(game.activity));
        ConnectivityManager manager = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network info makes the check expect no network.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(HttpHelper.isNetworkAvailable(game.activity));
        // A null context is expected to give false.
        assertFalse(HttpHelper.isNetworkAvailable(null));
    }
}
