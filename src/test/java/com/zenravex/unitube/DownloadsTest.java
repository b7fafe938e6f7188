/*
 * Tests drive whole downloads through the main screen. start builds the screen and opens the
 * downloads tab. URLs go in the way the web page receives them, through copyUrl, or straight to
 * TinyDownloadManager. The tests then poll the static lists in Utils, the DownloadFragment rows,
 * the navigation badges, the service's notifications and the files in storage. setUp gives a
 * MockWebServer a dispatcher that logs each path and answers by path: 404 for "missing", an HTML
 * page with two links for /youtube/list, and otherwise a zero-filled body throttled to 8 KB per 50
 * ms. This waitFor returns a boolean instead of asserting, so a false condition works as a pause.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zenravex.unitube.activitys.PlaylistActivity;
import com.zenravex.unitube.adapter.holder.DownloadItemHolder;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.service.DownloadService;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.DownloadListDialog;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads started as the app starts them (the web page's "copy-url" message, quick setting on,
 * storage permission granted) from MockWebServer on 127.0.0.1, through the engine stand-in,
 * DownloadService and DownloadFragment into the storage folder and Files. At most 3 distinct URLs
 * per test: the free download limit.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * SIZE is 98304 bytes and SLOW is 786432. At 8 KB per 50 ms, about 160 KB/s, a normal body
     * takes about 0.6 s and a slow one about 4.8 s. stored compares file lengths with these exact
     * values.
     */
    private static final int SIZE = 96 * 1024, SLOW = 8 * SIZE;
    private MockWebServer server;
    /**
     * The dispatcher appends from server threads while tests read the list, so it is synchronized.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private File storage;
    private ActivityController<BottomNavigationViewActivity> controller;
    private BottomNavigationViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                // Any path containing "missing" fails with 404, which the limit test uses as a
                // failing item.
                if (path.contains("missing")) return new MockResponse().setResponseCode(404);
                // The list page is titled "Night Drive", and its two links point to a slow .mp4
                // and a slow .m4a, so the playlist test gets one video and one music file.
                if (path.startsWith("/youtube/list")) {
                    return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><title>Night Drive</title>"
                            + "<a href=\"/youtube/slow1.mp4\">Neon Coast</a><a href=\"/youtube/slow2.m4a\">Two</a></html>");
                }
                // ~160 KB/s: "slow" ~5 s, else ~0.6 s, so progress lines come before the finish line
                int bytes = path.contains("slow") ? SLOW : SIZE;
                // The content type depends only on whether the path contains ".mp4". Everything
                // else is sent as audio/mpeg.
                return new MockResponse().setHeader("Content-Type", path.contains(".mp4") ? "video/mp4" : "audio/mpeg")
                        .setBody(new Buffer().write(new byte[bytes])).throttleBody(8 * 1024, 50, TimeUnit.MILLISECONDS);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage folder sits under the cache dir, and finished files land in its UniTube
        // subfolder, as the assertions expect.
        storage = new File(app.getCacheDir(), "storage");
        Utils.getSettingSharedPreferences().edit().putBoolean("default", true)
                .putString("storage", storage.getAbsolutePath()).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private void start() {
        Host.bindDownloadService();
        controller = Robolectric.buildActivity(BottomNavigationViewActivity.class).setup();
        activity = controller.get();
        // Opening the dashboard tab creates DownloadFragment, so fragment() and downloadList() can
        // find it.
        activity.findViewById(R.id.navigation_dashboard).performClick();
        // Library assets must be loaded before any URL is sent.
        assertTrue(waitFor(() -> Utils.isLoadAsset));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** What the clipboard prompt and a share send to the web page. */
    private static void copyUrl(String text) {
        // Posts "copy-url" and the text to the INDEX_FRAGMENT observers. One text may hold several
        // URLs among other words.
        ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT, "copy-url", text);
    }

    private static boolean waitFor(BooleanSupplier done) {
        return waitFor(done, 20000);
    }

    private static boolean waitFor(BooleanSupplier done, long ms) {
        // A wall-clock deadline. The main looper is idled before each check so posted UI work has
        // run. An interrupt ends the wait with false.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(30); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first attached fragment of that type, or fails with the type's simple name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The downloads page's list, laid out so pending row updates are bound. */
    private RecyclerView downloadList() {
        RecyclerView list = fragment(DownloadFragment.class).requireView().findViewById(R.id.files_list);
        return layout(list);
    }

    private static RecyclerView layout(RecyclerView list) {
        // Measuring and laying out at 1080x1920 binds any pending adapter changes, so
        // findViewHolderForAdapterPosition and getChildAt see the current rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private DownloadItemHolder row(int position) {
        return (DownloadItemHolder) downloadList().findViewHolderForAdapterPosition(position);
    }

    private BadgeDrawable badge(int id) {
        return ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getBadge(id);
    }

    private static DownloadItem item(String url) {
        // A finished item leaves downloadList for the file list, so both are searched.
        DownloadItem item = Utils.findDownloadItemByUrl(url);
        return item != null ? item : Utils.findFileItemByUrl(url);
    }

    /** The service's notification for an item, found by its title. */
    private static Notification notification(DownloadItem item) throws Exception {
        // DownloadBinder is an inner class, and its this$0 field holds the owning DownloadService.
        // The service's shadowed NotificationManager then lists every posted notification.
        Field outer = DownloadService.DownloadBinder.class.getDeclaredField("this$0");
        outer.setAccessible(true);
        DownloadService service = (DownloadService) outer.get(Utils.getBinder());
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Matched by EXTRA_TITLE. If no notification carries the item's title, the
            // AssertionError names that title.
            if (item.getTitle().equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) return n;
        }
        throw new AssertionError("no notification for " + item.getTitle());
    }

    /** The engine's lines as "type:title", in the order they come. */
    private static List<String> engineLines() {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        // Each DOWNLOAD_DATA message is an array with a type string and a JSON object. All types
        // except start and initLib are kept as "type:title", in arrival order.
        ObservableManager.newInstance().registerObserver(EventName.DOWNLOAD_DATA, (Function<Object, Object>) data -> {
            String type = (String) data[0];
            if (!type.equals("start") && !type.equals("initLib")) lines.add(type + ":" + ((JSONObject) data[1]).optString("title"));
            return null;
        });
        return lines;
    }

    private static long timers() {
        // Counts live threads whose names start with "Timer-", the default name of java.util.Timer
        // threads. This shows whether a screen's timer ends when the screen is destroyed.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static File tempDir(DownloadItem item) throws JSONException {
        // The item's request file holds downloader.save_path, the temp folder where partial data
        // is written.
        String json = Utils.readDownloadJsonByPath(item.getJsonFilePath());
        return new File(new JSONObject(json).getJSONObject("downloader").getString("save_path"));
    }

    private static String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }

    /** Finished and moved: a running item's path is its file in the temp folder. */
    private static boolean stored(DownloadItem item, int bytes) {
        // While running, an item's path lies under /temp/. Once moved out, the file must have the
        // full body length, such as 786432 bytes for SLOW.
        return item != null && item.getFilepath() != null && !item.getFilepath().contains("/temp/")
                && new File(item.getFilepath()).length() == bytes;
    }

    @Test
    public void twoUrlsDownloadWithProgressIntoStorageAndFiles() throws Exception {
        start();
        // a file of that name is there already: the new one gets a number
        File old = new File(storage, "UniTube/clip.mp4");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        String video = url("/v/slow/clip.mp4"), audio = url("/a/slow/song.mp3");
        // One message with two URLs among words gives two items, two rows and a dashboard badge of
        // 2.
        copyUrl("look: " + video + " and " + audio);
        assertEquals(2, Utils.downloadList.size());
        assertEquals(2, downloadList().getAdapter().getItemCount());
        assertEquals(2, badge(R.id.navigation_dashboard).getNumber());

        // Waits for a moment mid-transfer, so the row shows a percent and a speed, such as "12%
        // 150.3KB/s".
        assertTrue(waitFor(() -> item(video).getPercent() > 0 && item(video).getPercent() < 100));
        String status = row(0).mFileStatusView.getText().toString();
        assertTrue(status, status.matches("\\d+% [\\d.]+[KM]B/s"));
        Notification progress = notification(item(video));
        // The notification is refreshed less often than the item, so its progress may lag. It must
        // be above 0, at most the item's percent, and its text must start with that same number.
        int shown = progress.extras.getInt(Notification.EXTRA_PROGRESS); // updated twice a second at most
        assertTrue(shown + " " + text(progress), shown > 0 && shown <= item(video).getPercent() && text(progress).startsWith(shown + "% "));

        assertTrue(waitFor(() -> stored(item(video), SLOW) && stored(item(audio), SLOW)));
        assertEquals(new File(storage, "UniTube/clip(1).mp4").getAbsolutePath(), item(video).getFilepath());
        assertEquals(new File(storage, "UniTube/song.mp3").getAbsolutePath(), item(audio).getFilepath());
        assertEquals(2, Utils.fileListList.size());
        assertTrue(item(video).isVideo() && item(audio).isMusic() && item(audio).getIsnew());
        assertEquals("Complete", text(notification(item(audio))));
        // Finished items leave downloadList entirely. The dashboard badge hides, the files badge
        // shows, and each files tab title counts one file of its kind.
        assertEquals(0, Utils.downloadList.size());
        assertEquals(0, downloadList().getAdapter().getItemCount());
        assertFalse(badge(R.id.navigation_dashboard).isVisible());
        assertTrue(badge(R.id.navigation_files).isVisible());
        TabLayout tabs = fragment(FilesFragment.class).requireView().findViewById(R.id.tab);
        assertEquals("VIDEO(1)", tabs.getTabAt(0).getText().toString());
        assertEquals("MUSIC(1)", tabs.getTabAt(1).getText().toString());
        // The saved files list under SAVA_DATA_KEY records the renamed file name.
        assertTrue(Utils.getSharedPreferences(Constans.SAVA_DATA_KEY).getString("files", "").contains("clip(1).mp4"));
    }

    @Test
    public void limitOneQueuesItemsAndAFailureFreesTheSlot() {
        // Set before start, so the service works with a single slot from its first download.
        Utils.getSettingSharedPreferences().edit().putString("limit", "1").commit();
        start();
        List<String> lines = engineLines();
        String missing = url("/missing.mp4"), first = url("/v/first.mp4"), second = url("/v/second.mp3");
        // Three URLs in one message are all queued at once. With one slot, the two good ones wait
        // and do not run yet.
        copyUrl(missing + " " + first + " " + second);
        assertEquals(3, Utils.downloadList.size());
        assertFalse(item(first).isDownload() || item(second).isDownload());

        assertTrue(waitFor(() -> stored(item(first), SIZE) && stored(item(second), SIZE)));
        // one at a time, each waiting one started when the one before it had ended
        String order = String.join(" ", lines);
        // The pattern fixes the order: the missing item fails first, then first runs to its finish
        // line before second's info line, with any number of progress lines between.
        assertTrue(order, order.matches("error:missing info:first (progress:first )*finish:first info:second (progress:second )*finish:second"));
        // the failed one stays, in red
        assertEquals(1, Utils.downloadList.size());
        assertEquals(1, badge(R.id.navigation_dashboard).getNumber());
        assertEquals("Download Failed", row(0).mFileStatusView.getText().toString());
        assertEquals(activity.getColor(R.color.colorRed), row(0).mFileStatusView.getCurrentTextColor());

        // a process that fails as a whole (its request file is gone) frees the slot too
        Utils.getBinder().download(item(missing), new File(storage, "gone.json").getPath(), "{}");
        assertTrue(waitFor(() -> !item(missing).isDownload(), 3000));
    }

    @Test
    public void listItemWithoutItsTitleParameterDownloads() {
        start();
        // The URL carries medl_pname and playlistid but no playlistTitle, and must still finish
        // into storage.
        String listed = url("/youtube/one.mp4?medl_pname=Mix&playlistid=p1");
        TinyDownloadManager.getInstance().startDownload(listed, null, true);
        assertTrue(waitFor(() -> stored(item(listed), SIZE)));
    }

    @Test
    public void tapPausesAndResumesARunningItem() throws Exception {
        start();
        String slow = url("/v/slow.mp4");
        copyUrl(slow);
        DownloadItem item = item(slow);
        assertTrue(waitFor(() -> item.getPercent() > 0));
        // A tap on a running row pauses it: its status reads like "37% Paused", and its disposable
        // and process are cleared.
        row(0).mView.performClick();
        assertTrue(item.getFileStatus(), item.getFileStatus().matches("\\d+% Paused"));
        assertEquals(item.getFileStatus(), row(0).mFileStatusView.getText().toString());
        assertTrue(item.disposable == null && item.process == null && !item.isDownload());
        // The partial file in the temp folder is shorter than SLOW and keeps the same length over
        // an 800 ms pause, which shows the transfer has really stopped.
        File partial = new File(tempDir(item), "slow.mp4");
        long length = partial.length();
        assertTrue(length > 0 && length < SLOW);
        waitFor(() -> false, 800); // the transfer stays stopped
        assertEquals(length, partial.length());

        row(0).mView.performClick();
        assertTrue(item.isDownload());
        // A pause through the binder leaves the same paused state as a tap. A third tap resumes
        // the item, and it finishes into the file list.
        Utils.getBinder().pauseDownload(item); // the service's own pause
        assertTrue(item.getFileStatus(), item.getFileStatus().matches("\\d+% Paused") && !item.isDownload());
        row(0).mView.performClick();
        assertTrue(waitFor(() -> stored(item, SLOW)));
        assertTrue(Utils.fileListList.contains(item));
    }

    @Test
    public void deleteModeStopsARunningDownloadAndFreesItsLimitRecord() {
        start();
        String slow = url("/v/slow.mp4");
        copyUrl(slow);
        DownloadItem item = item(slow);
        assertTrue(waitFor(() -> item.getPercent() > 0));
        // One distinct URL started makes the limit record 1. Deleting the running item must bring
        // it back to 0.
        assertEquals(1, Utils.getDownloadLimitNumber());
        File temp = new File(item.getFilepath()).getParentFile(); // the item's own temp folder
        // The item's file sits in its own folder, inside a folder named temp.
        assertTrue(temp.getPath(), temp.getParent().endsWith("temp") && temp.isDirectory());
        View page = fragment(DownloadFragment.class).requireView();
        // Enter delete mode, tick row 0, then confirm from the status bar button.
        page.findViewById(R.id.icon_delete).performClick();
        row(0).checkBox.performClick();
        page.findViewById(R.id.icon_delete_in_status_bar).performClick();
        assertTrue(Utils.downloadList.isEmpty() && item.isDelete() && item.process == null && !item.isDownload());
        assertEquals(0, downloadList().getAdapter().getItemCount());
        assertFalse(badge(R.id.navigation_dashboard).isVisible());
        assertEquals(0, Utils.getDownloadLimitNumber());
        // The temp folder disappears afterwards, not at once, hence the wait.
        assertTrue(waitFor(() -> !temp.exists()));
    }

    @Test
    public void playlistPagePicksItemsIntoItsFolderAndOpensPlaylistScreen() {
        start();
        // The list URL returns the HTML page. The dialog offers its two links, and OK queues both
        // under a playlist named from the page title.
        copyUrl(url("/youtube/list?list=x"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadListDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals(2, Utils.downloadList.size());
        PlaylistItem playlist = Utils.playlistItemList.get(0);
        assertEquals("Night Drive", playlist.getTitle());
        // A playlist's files go to storage/UniTube/playlist/ followed by its title.
        assertEquals(new File(storage, "UniTube/playlist/Night Drive").getAbsolutePath(), playlist.getFilePath());

        // one type 3 row for both; a tap opens the playlist in download mode
        RecyclerView rows = downloadList();
        // Both items share a single row of type 3. Its item_num shows 2 and its typename shows one
        // combined percent and speed.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(3, ((VideoRecyclerViewAdapter) rows.getAdapter()).getItemByPosition(0).getType());
        assertEquals(1, badge(R.id.navigation_dashboard).getNumber());
        assertTrue(waitFor(() -> Utils.downloadList.get(0).getPercent() > 0));
        View row = downloadList().getChildAt(0);
        assertEquals("2", ((TextView) row.findViewById(R.id.item_num)).getText().toString());
        String combined = ((TextView) row.findViewById(R.id.typename)).getText().toString();
        assertTrue(combined, combined.matches("\\d+% [\\d.]+[KM]B/s"));
        // A tap opens PlaylistActivity with status "download". The recorded intent is used to
        // build it below.
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("download", intent.getStringExtra("status"));
        // The long click must be consumed, so it does not also count as a tap.
        assertTrue(row.performLongClick()); // consumed: no tap follows
        // Timer threads are counted before PlaylistActivity is built. Once that screen is
        // destroyed, the count must come back to this value.
        long timers = timers();
        ActivityController<PlaylistActivity> downloading = Robolectric.buildActivity(PlaylistActivity.class, intent).setup();
        RecyclerView rowsThere = downloading.get().findViewById(R.id.files_list);
        assertEquals(2, rowsThere.getAdapter().getItemCount());

        // As items finish they move into the playlist's own list, and downloadList empties.
        assertTrue(waitFor(() -> playlist.getList().size() == 2 && Utils.downloadList.isEmpty()));
        // A 700 ms pause, so the playlist screen's periodic check sees the empty list before a new
        // item arrives.
        waitFor(() -> false, 700); // the poll sees the list empty
        // another item of the list, then a sort rebuilds the view
        TinyDownloadManager.getInstance().startDownload(url("/youtube/slow3.mp4?medl_pname=Night%20Drive&playlistid="
                + playlist.getId() + "&playlistTitle=Three"), null, true);
        // Sorting rebuilds the playlist screen's list, which then shows a single row.
        downloading.get().findViewById(R.id.icon_sort).performClick();
        Drive.popupRow(2);
        assertEquals(1, rowsThere.getAdapter().getItemCount());
        // Destroyed without finish(), as in a rotation. Its timer thread must still end within 3
        // s.
        downloading.pause().stop().destroy(); // e.g. a rotation, without finish()
        assertTrue(waitFor(() -> timers() == timers, 3000));
        assertTrue(waitFor(() -> playlist.getList().size() == 3 && Utils.downloadList.isEmpty()));
        for (DownloadItem file : playlist.getList()) {
            assertTrue(stored(file, SLOW));
            // All three files sit directly in the playlist folder, each at the full SLOW length.
            assertEquals(playlist.getFilePath(), new File(file.getFilepath()).getParent());
        }
        assertEquals(0, downloadList().getAdapter().getItemCount());

        // Files' PLAYLIST tab -> the playlist in finish mode
        FilesFragment files = fragment(FilesFragment.class);
        TabLayout tabs = files.requireView().findViewById(R.id.tab);
        // Tab 2 shows PLAYLIST(1). Tapping its row opens PlaylistActivity in "finish" mode, which
        // counts the two .mp4 files as VIDEO and the .m4a as MUSIC.
        assertEquals("PLAYLIST(1)", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        layout(files.requireView().findViewById(R.id.files_list)).getChildAt(0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("finish", intent.getStringExtra("status"));
        ActivityController<PlaylistActivity> finished = Robolectric.buildActivity(PlaylistActivity.class, intent).setup();
        TabLayout playlistTabs = finished.get().findViewById(R.id.tab);
        assertEquals("VIDEO(2)", playlistTabs.getTabAt(0).getText().toString());
        assertEquals("MUSIC(1)", playlistTabs.getTabAt(1).getText().toString());
        assertEquals(2, ((RecyclerView) finished.get().findViewById(R.id.files_list)).getAdapter().getItemCount());
        finished.get().finish();
        finished.pause().stop().destroy();
        // At least one request carried the encoded playlist title as medl_pname.
        assertTrue(paths.toString(), paths.stream().anyMatch(p -> p.contains("?medl_pname=Night%20Drive&")));

        // its row menu's Delete deletes the playlist: files, folder and entry, also after a restart
        layout(files.requireView().findViewById(R.id.files_list)).getChildAt(0).findViewById(R.id.video_item_menu).performClick();
        Drive.popupRow(0);
        assertTrue(waitFor(() -> !new File(playlist.getFilePath()).exists()));
        Utils.readPlaylistFromLocal();
        assertTrue(Utils.playlistItemList.isEmpty());
    }

    @Test
    public void restartResumesAnUnfinishedItemWhenTheServiceConnects() throws Exception {
        start();
        String slow = url("/v/slow.mp4");
        copyUrl(slow);
        assertTrue(waitFor(() -> item(slow).getPercent() > 0));
        // leaving the app saves the list and pauses the download
        controller.pause().stop().destroy();
        assertTrue(Utils.getSharedPreferences(Constans.SAVA_DATA_KEY).getString("downlist", "").contains("slow.mp4"));

        // a new process whose library takes a while to unpack: the service connects first
        Utils.isLoadAsset = false;
        Utils.isAutoDownloadStart = false;
        // This task holds AsyncTask.SERIAL_EXECUTOR until the latch opens, so any work queued
        // after it on that executor waits.
        CountDownLatch unpacking = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                unpacking.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        Host.bindDownloadService();
        controller = Robolectric.buildActivity(BottomNavigationViewActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The binder is ready while assets are still unloaded. The item restored from the saved
        // list shows Paused in the meantime.
        assertTrue(Utils.getBinder() != null && !Utils.isLoadAsset);
        DownloadItem restored = Utils.downloadList.get(0);
        assertEquals(slow, restored.getUrl());
        assertTrue(restored.getFileStatus(), restored.getFileStatus().endsWith("Paused"));
        // Once the latch opens, the pending work runs and the item resumes and finishes with no
        // tap.
        unpacking.countDown();
        assertTrue(waitFor(() -> stored(restored, SLOW)));
        assertTrue(Utils.fileListList.contains(restored));
    }
}
