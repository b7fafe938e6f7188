/*
 * Robolectric tests cover the rules beneath the download jobs: the "limit" setting and its wait
 * queue, the record of distinct URLs for an unregistered copy, a licence registration that is
 * refused, URL classification, and the library update's checksum retries. Most tests call launch
 * first. It binds the service, builds the main activity, points storage at the app's files folder
 * and waits for assets and the binder. tearDown destroys every launched activity that is still
 * alive. serve starts one MockWebServer per test on first use; it records each requested path and
 * answers "media bytes". The local waitFor idles the main looper between 50 ms sleeps.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.stubs.LicenceServer;
import com.yausername.youtubedl_android.YoutubeDL;
import com.zenravex.unitube.tools.Configuration;
import com.zenravex.unitube.tools.DigestManager;
import com.zenravex.unitube.tools.LibraryUpdateManager;
import com.zenravex.unitube.tools.MediaFormat;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Tools;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.UpgradeGuideDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The rules under the download jobs: parallel limit and wait queue, licence limit and refusal, URL rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Every launched controller is kept here, so tearDown can destroy those a test has not already
     * destroyed itself.
     */
    private final List<ActivityController<BottomNavigationViewActivity>> launched = new ArrayList<>();
    /**
     * Server threads add to this list while the test thread reads it, so a copy-on-write list is
     * used.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private MockWebServer server;

    private BottomNavigationViewActivity launch() {
        Host.bindDownloadService();
        ActivityController<BottomNavigationViewActivity> controller =
                Robolectric.buildActivity(BottomNavigationViewActivity.class).setup();
        launched.add(controller);
        // Finished files go to the app's own folder, not the default /storage/emulated/0.
        Utils.getSettingSharedPreferences().edit()
                .putString("storage", controller.get().getFilesDir().getPath()).commit();
        // Tests call TinyDownloadManager and Utils directly, so both the loaded assets and the
        // service binder must exist first.
        waitFor(() -> Utils.isLoadAsset && Utils.getBinder() != null);
        return controller.get();
    }

    private String serve(String path) throws Exception {
        // Created only on the first call. Later calls reuse it, so every URL in a test shares one
        // port.
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requested.add(request.getPath());
                    return new MockResponse().setBody("media bytes");
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        }
        return server.url(path).toString();
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 400 rounds of idling and a 50 ms sleep, about 20 s, before the assertion reports
        // "timed out".
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<BottomNavigationViewActivity> c : launched) {
            // Skips the activities a test has already destroyed, such as the first launch in the
            // queue test.
            if (!c.get().isDestroyed()) c.destroy();
        }
        if (server != null) server.shutdown();
    }

    @Test
    public void fullSlotsQueueTheNextDownloadUntilOneStops() throws Exception {
        // The main screen is left and opened again while the process (and the service) lives on.
        launch();
        // The first main screen goes away while the process-wide state lives on. The second launch
        // must work with the same service and TinyDownloadManager singleton.
        launched.get(0).destroy();
        launch();
        // With limit "1", one running download fills every slot, so isDownloadMax goes from false
        // to true after the first start.
        Utils.getSettingSharedPreferences().edit().putString("limit", "1").commit();
        TinyDownloadManager manager = TinyDownloadManager.getInstance();
        assertFalse(manager.isDownloadMax());
        manager.startDownload(serve("/first"), null, false);
        DownloadItem first = Utils.downloadList.get(0);
        assertTrue(manager.isDownloadMax());
        // The second start still adds an item to downloadList, but it is not running: it waits.
        manager.startDownload(serve("/next"), null, false);
        assertEquals(2, Utils.downloadList.size());
        DownloadItem next = Utils.downloadList.get(1);
        assertFalse(next.isDownload());
        // Stopping the running item marks it "0% Paused" and starts the waiting item straight
        // away, which the server then sees as a request for /next.
        manager.stopDownload(first);
        assertEquals("0% Paused", first.getFileStatus());
        assertTrue(next.isDownload());
        waitFor(() -> requested.contains("/next"));
    }

    @Test
    public void fourthDistinctDownloadIsBlockedForUnregistered() throws Exception {
        launch();
        TinyDownloadManager manager = TinyDownloadManager.getInstance();
        manager.startDownload(serve("/a"), null, false);
        // The same URL twice counts once: after /a, /a and /b the limit number is 2, not 3.
        manager.startDownload(serve("/a"), null, false);
        manager.startDownload(serve("/b"), null, false);
        assertEquals(2, Utils.getDownloadLimitNumber());
        manager.startDownload(serve("/c"), null, false); // third distinct: still allowed
        assertEquals(3, Utils.getDownloadLimitNumber());
        int items = Utils.downloadList.size();
        String record = Utils.readDownloadLimitJson();
        // The fourth distinct URL adds no item and leaves the stored limit record unchanged. The
        // refusal shows an UpgradeGuideDialog once the main looper runs.
        manager.startDownload(serve("/d"), null, false);
        assertEquals(items, Utils.downloadList.size());
        assertEquals(record, Utils.readDownloadLimitJson());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeGuideDialog);
    }

    @Test
    public void licenceServerRefusalComesBackWithItsMessage() throws Exception {
        BottomNavigationViewActivity activity = launch();
        LicenceServer licence = new LicenceServer();
        // The stub server's address goes in through the system property. The finally block stops
        // the stub and clears the property, so later tests are unaffected.
        System.setProperty("unitube.licence.server", licence.getBaseUrl());
        AtomicReference<Object[]> answer = new AtomicReference<>();
        try {
            // registerApp answers on a callback that may come later. The callback stores the array
            // it gets, and waitFor polls until it is set.
            Tools.registerApp(activity, "KEY-123", new Function() {
                @Override
                public Object function(Object[] data) {
                    answer.set(data);
                    return null;
                }
            });
            waitFor(() -> answer.get() != null);
        } finally {
            licence.stop();
            System.clearProperty("unitube.licence.server");
        }
        // The answer is read as a flag in slot 0 and the server's JSON in slot 1. Its
        // error_message must name the key that was sent and "android".
        assertEquals(true, answer.get()[0]);
        String message = ((JSONObject) answer.get()[1]).getString("error_message");
        assertTrue(message, message.contains("KEY-123") && message.contains("android"));
    }

    @Test
    public void playlistAndBlockedUrlsAreRecognised() {
        launch();
        Configuration config = Configuration.getInstance();
        // A playlist needs both a known site and that site's list mark, such as list= on youtube
        // or /sets/ on soundcloud. example.com with list= is not a playlist.
        assertTrue(config.isPlayListByUrl("https://www.youtube.com/watch?v=a&list=PL1"));
        assertTrue(config.isPlayListByUrl("https://soundcloud.com/u/sets/s"));
        assertFalse(config.isPlayListByUrl("https://www.youtube.com/watch?v=a"));
        assertFalse(config.isPlayListByUrl("https://example.com/watch?list=PL1")); // site and mark both needed
        // isHttpAvailable turns down null, blank text and a google search URL, and accepts an
        // ordinary https page.
        assertFalse(config.isHttpAvailable(null));
        assertFalse(config.isHttpAvailable("  "));
        assertFalse(config.isHttpAvailable("https://www.google.com/search?q=a"));
        assertTrue(config.isHttpAvailable("https://example.com/v"));
        // Each device preset name must count as a video format for MediaFormat.isVideo.
        for (String preset : new String[]{"iphone", "ipad", "android-phone", "android-tablets"}) {
            assertTrue(preset, MediaFormat.isVideo(preset)); // device presets are video conversions
        }
    }

    @Test
    public void libraryUpdateTriesABadChecksumThriceAndMakesPythonRunnable() throws Exception {
        launch();
        // Builds a real zip with one entry, python/usr/bin/python3, holding "#!". The correct MD5
        // is later computed from this same file.
        File zip = File.createTempFile("python", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("python/usr/bin/python3"));
            out.write("#!".getBytes());
        }
        // The bytes are read once, so every request gets the identical archive.
        byte[] bytes = java.nio.file.Files.readAllBytes(zip.toPath());
        MockWebServer lib = new MockWebServer();
        lib.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(bytes));
            }
        });
        lib.start(InetAddress.getByName("127.0.0.1"), 0);
        JSONObject update = new JSONObject().put("version", "2").put("url", lib.url("/python.zip").toString());
        // md5 "0" never matches the download, so the manager fetches again. The test expects
        // exactly three requests before it stops.
        LibraryUpdateManager.getInstance().update(update.put("md5", "0").toString());
        waitFor(() -> lib.getRequestCount() >= 3);
        // The 500 ms pause gives any fourth attempt time to show up before the count is checked.
        Thread.sleep(500);
        assertEquals(3, lib.getRequestCount()); // then it gives up
        // put replaces md5 in the same JSONObject. With the real checksum the archive is accepted,
        // unpacked, and python3 under the Python bin path becomes executable.
        LibraryUpdateManager.getInstance().update(update.put("md5", DigestManager.getInstance().getFileMD5(zip)).toString());
        waitFor(() -> new File(YoutubeDL.getInstance().getPythonBinPath(), "python3").canExecute());
        lib.shutdown();
    }
}
