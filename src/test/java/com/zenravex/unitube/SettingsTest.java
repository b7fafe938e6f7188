package com.zenravex.unitube;

import static com.zenravex.unitube.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.net.*;
import android.os.Environment;
import android.os.Process;
import android.util.AndroidRuntimeException;
import android.view.ViewGroup;
import android.widget.*;

import androidx.preference.*;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.hjq.language.MultiLanguages;
import com.zenravex.unitube.activitys.SettingsActivity;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.fragments.*;
import com.zenravex.unitube.tools.Utils;

import me.rosuh.filepicker.FilePickerActivity;

import okhttp3.mockwebserver.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** The settings screen, and the quick SettingDialog before a download. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which download() reads back through
        // server.getPort().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the Français chosen in the language test would apply to the tests after
        // it.
        MultiLanguages.clearAppLanguage(app);
        server.shutdown();
    }

    @Test
    public void drawerItemsOpenTheBottomBarsPagesAndSettings() {
        var c = start();
        NavigationView drawer = c.get().findViewById(R.id.navigationview);
        // These are the three bottom-bar ids plus the drawer's nav_home.
        int[] items = {R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_files, R.id.nav_home};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            idle();
            // The expected page is (i + 1) % 4, so the items give pages 1, 2, 3, 0:
            // navigation_home shows page 1 and nav_home wraps round to page 0.
            assertEquals((i + 1) % 4, shown(c));
        }
        drawer.getMenu().performIdentifierAction(R.id.setting, 0);
        // The setting item changes no page; it starts SettingsActivity, read from the shadow's
        // next started intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        c.destroy();
    }

    @Test
    public void screenThenQuickDialogBeforeDownloadsIntoThePickedFolder() throws Exception {
        // commit writes synchronously, so the values are stored before the settings screen reads
        // them.
        Utils.getSettingSharedPreferences().edit().putString("limit", "3").putString("type", "mp3")
                .putString("mp3", "320 KBPS").putString("language", "English").commit();
        var s = Robolectric.buildActivity(SettingsActivity.class).setup();
        var f = (PreferenceFragmentCompat) s.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        StringBuilder summaries = new StringBuilder();
        for (String key : new String[]{"storage", "limit", "type", "mp3", "language"}) {
            summaries.append(f.findPreference(key).getSummary()).append('|');
        }
        // "storage" is not set here, so it shows the default external path; "type" shows the entry
        // MP3 for the stored value mp3.
        assertEquals("/storage/emulated/0|3|MP3|320 KBPS|English|", summaries.toString());
        // Only the quality list for the chosen type is visible, and switching the type to mp4
        // swaps which list is shown.
        assertFalse(f.findPreference("mp4").isVisible());
        ((ListPreference) f.findPreference("type")).setValue("mp4");
        assertTrue(f.findPreference("mp4").isVisible());
        assertFalse(f.findPreference("mp3").isVisible());

        File picked = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs returns false if the folder already exists, so a leftover Music folder fails the
        // test here.
        assertTrue(picked.mkdirs());
        f.findPreference("storage").performClick();
        // The storage click starts the picker for a result, and its intent is reused to build
        // FilePickerActivity directly.
        ShadowActivity.IntentForResult pick = shadowOf(s.get()).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        // Child 1 of the picker's root layout is the file list and child 2 the select button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) layout.getChildAt(1)).performItemClick(null, 0, 0); // Music/
        layout.getChildAt(2).performClick(); // Select
        // The picker's result code comes back with null data, and the next two asserts check that
        // the path reached both the summary and the stored "storage" value.
        shadowOf(s.get()).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
        assertEquals(picked.getPath(), f.findPreference("storage").getSummary().toString());
        assertEquals(picked.getPath(), Utils.getSettingSharedPreferences().getString("storage", ""));
        s.destroy();

        var c = start(); // the quick dialog before a download
        download(c, "/song.mp3");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.dlg_setting_type)).setSelection(2); // MP3
        // The idle runs the handling of the type selection before the quality spinner is set.
        idle();
        ((Spinner) dialog.findViewById(R.id.dlg_setting_quality)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.dlg_setting_no_ask)).setChecked(true);
        dialog.findViewById(R.id.dlg_ok).performClick();
        idle();
        // Pressing OK writes exactly one request file.
        assertEquals(1, requests().length);
        JSONObject request = new JSONObject(Utils.readFileString(requests()[0]));
        // The request asks for audio media at the quality picked in the dialog.
        assertEquals("audio 320 KBPS", request.getJSONObject("downloader").getString("media_type") + " "
                + request.getJSONObject("downloader").getString("audio_quality"));
        // The converter preset is the mp3 one.
        assertTrue(request.getJSONObject("converter").getString("preset").endsWith("/mp3.json"));

        c = restart(c);
        download(c, "/other.mp3"); // "don't ask again": no dialog; it runs after the restart
        // The latest dialog is still the earlier one, so no new dialog was shown.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(2, requests().length);
        // The file lands in UniTube under the picked folder, and the wait ends at 5 bytes, the
        // length of the "media" body that download() enqueues.
        File stored = new File(picked, "UniTube/other.mp3");
        waitFor(() -> stored.length() == 5);
        assertEquals(5, stored.length());
        c.destroy();
    }

    @Test
    public void languageIsStoredToastedAndUsedAfterRestart() {
        var s = Robolectric.buildActivity(SettingsActivity.class).setup();
        var f = (PreferenceFragmentCompat) s.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        ((ListPreference) f.findPreference("language")).setValue("Français");
        // The summary follows the chosen value straight away.
        assertEquals("Français", f.findPreference("language").getSummary().toString());
        assertEquals("The app restarts to change the language", ShadowToast.getTextOfLatestToast());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The ActivityManager shadow is given one running task before the delayed restart code
        // runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        try {
            // Three seconds of looper time are enough for the delayed restart to reach
            // killProcess.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        } catch (AndroidRuntimeException afterKill) {
            // a device's process ends at killProcess; here the code after it runs on, and fails
        }
        // ShadowProcess records that the app's own pid was killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        s.destroy();
        var c = start(); // the host's restart
        // The fresh activity runs in the stored French locale.
        assertEquals(Locale.FRENCH, c.get().getResources().getConfiguration().getLocales().get(0));
        c.destroy();
    }

    @Test
    public void onlyWifiOnAMobileNetworkKeepsAPausedItemPaused() throws Exception {
        Utils.getSettingSharedPreferences().edit().putBoolean("onlywifi", true).commit();
        // The active network is a connected mobile network, so "onlywifi" applies.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE"); // as a device names it
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        Utils.downloadList = new java.util.ArrayList<>(); // static: left by the class's last test
        // One item is saved as paused at 40%, so a tap on it would resume it.
        Utils.downloadList.add(new DownloadItem(new JSONObject().put("id", "7").put("url", "http://127.0.0.1:9/v.mp4")
                .put("filepath", "").put("fileStatus", "40% Paused")));
        // The item is written to local storage before start(), so the download page lists it.
        Utils.saveDownListToLocal();
        var c = start();
        ((RecyclerView) view(page(c, DownloadFragment.class), R.id.files_list)).getChildAt(0).performClick();
        idle();
        assertEquals("Downloads run on Wi-Fi only (see Settings)", ShadowToast.getTextOfLatestToast());
        // The blocked resume leaves the item with no disposable, its status unchanged and no
        // request file written.
        assertNull(Utils.downloadList.get(0).disposable);
        assertEquals("40% Paused", Utils.downloadList.get(0).getFileStatus());
        assertEquals(0, requests().length);
        c.destroy();
    }

    /** Opens a file of a local server in the web page and taps the download button. */
    private void download(ActivityController<BottomNavigationViewActivity> c, String path) throws Exception {
        // The write permission is granted so the tap goes on to the download rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each call queues one 5-byte body for the request the download makes.
        server.enqueue(new MockResponse().setBody("media"));
        // The page is used only after Utils.isLoadAsset turns true.
        waitFor(() -> Utils.isLoadAsset);
        IndexFragment web = page(c, IndexFragment.class);
        type(web, "http://127.0.0.1:" + server.getPort() + path);
        view(web, R.id.button_download).performClick();
        idle();
    }

    /** The request files TinyDownloadManager.startDownload wrote, oldest first. */
    private File[] requests() {
        // Only files named "tinybug…" in meget-download/packages under the files dir are counted.
        File[] files = new File(app.getFilesDir(), "meget-download/packages").listFiles((d, n) -> n.startsWith("tinybug"));
        // listFiles returns null when the folder does not exist yet, which counts as no requests.
        if (files == null) return new File[0];
        // File sorts by path name, so the order is the names' lexicographic order.
        Arrays.sort(files);
        return files;
    }
}
