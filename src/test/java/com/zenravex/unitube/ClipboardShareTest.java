/*
 * Robolectric tests check two things: a URL on the clipboard raises a prompt dialog once for each
 * distinct text, and shared text starts a download without that prompt. A local MockWebServer
 * gives the same small video/mp4 body for every path. setUp runs before any activity is built. It
 * starts the server, grants storage permission, turns the quick "default" setting on with the
 * app's files folder as storage, and binds the download service. A test usually calls clip, then
 * toForeground, then assertDownloadStarts: it sets the clipboard, cycles the main activity so the
 * foreground check runs, and waits until an item exists and the server has seen its path.
 */
package com.zenravex.unitube;

import static com.zenravex.unitube.LicenceUpdateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.TextView;

import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.UpdateInfoDialog;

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

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The clipboard prompt on coming to the foreground, and the share target. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardShareTest {
    private final MockWebServer web = new MockWebServer();
    private ActivityController<BottomNavigationViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Every request gets the same 4000-byte answer whatever its path, so downloads are told
        // apart only by the recorded request path.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "video/mp4").setBody("x".repeat(4000));
            }
        });
        // Port 0 lets the system choose a free port, so url() works only after this call, when
        // getPort returns the real port.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // quick downloads, stored in the app's files (the default folder is the device's /storage/emulated/0)
        Utils.getSettingSharedPreferences().edit().putBoolean("default", true)
                .putString("storage", RuntimeEnvironment.getApplication().getFilesDir().getPath()).commit();
        // Called before either test builds an activity, so the main screen is created with the
        // service binding already under way.
        Host.bindDownloadService();
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null if a test fails before building the main screen. Only the main
        // screen is wound down here, not the ShareActivity instances.
        if (controller != null) controller.pause().stop().destroy();
        web.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + web.getPort() + path;
    }

    /**
     * The clip label is empty. The prompt shows only the text, unchanged, in dlg_update_content.
     */
    private static void clip(String text) {
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** To the background and back: the App tells FORE_GROUND; the clipboard is read a second later. */
    private void toForeground() {
        // Pause, stop, restart and resume copy leaving the app and coming back. Idling the main
        // looper for 1500 ms runs the delayed clipboard read and shows any prompt.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    /** The quick settings dialog that a download asks first when the "default" setting is off: OK. */
    private static void quickSettingsOk() throws Exception {
        // The wait also requires the dlg_setting_type view, so an older dialog that is still the
        // latest one does not count as the quick settings dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_setting_type) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
    }

    private void assertDownloadStarts(String path) throws Exception {
        String url = url(path);
        // The 4000-byte body can finish quickly, so the URL is looked for both among running
        // downloads and among finished files.
        waitFor(() -> Utils.findDownloadItemByUrl(url) != null || Utils.findFileItemByUrl(url) != null);
        RecordedRequest request;
        // Each takeRequest blocks for up to 20 s. Requests for other paths, such as earlier
        // downloads, are skipped. A poll that times out returns null and fails the assertion
        // below.
        do { // the engine fetches it
            request = web.takeRequest(20, TimeUnit.SECONDS);
        } while (request != null && !path.equals(request.getPath()));
        assertTrue(request != null);
    }

    @Test
    public void clipboardUrlPromptsOnceAndOkStartsItsDownload() throws Exception {
        controller = Robolectric.buildActivity(BottomNavigationViewActivity.class).setup();
        // Waiting for isLoadAsset makes sure startup has finished before the clipboard is set. The
        // empty remembered text shows that nothing is carried over.
        waitFor(() -> Utils.isLoadAsset);
        assertEquals("", Utils.getCopyFromClipboard()); // nothing copied yet
        clip(url("/first.html"));
        toForeground();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof UpdateInfoDialog && prompt.isShowing());
        assertEquals(url("/first.html"), ((TextView) prompt.findViewById(R.id.dlg_update_content)).getText().toString());
        prompt.findViewById(R.id.dlg_cancel).performClick();
        // Cancel still records the text as seen. Coming back with the same clipboard leaves the
        // cancelled dialog as the latest one, hidden.
        toForeground(); // the same text prompts no more
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertFalse(prompt.isShowing());

        clip(url("/second.html"));
        toForeground();
        Dialog second = ShadowDialog.getLatestDialog();
        // A new clipboard text makes a new dialog instance, not a reuse of the cancelled one.
        assertTrue(second != prompt && second.isShowing());
        assertEquals(url("/second.html"), ((TextView) second.findViewById(R.id.dlg_update_content)).getText().toString());
        // With "default" on, OK dismisses the prompt and the download starts without the quick
        // settings dialog.
        second.findViewById(R.id.dlg_ok).performClick();
        assertFalse(second.isShowing());
        assertDownloadStarts("/second.html");
    }

    @Test
    public void sharedTextStartsMainScreenAndDownloadWithoutClipboardPrompt() throws Exception {
        // The clipboard holds a different URL. The check after idling confirms that no
        // UpdateInfoDialog was ever shown during this start.
        clip(url("/clip.mp4")); // would prompt, but a start by a share skips the clipboard
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Watch this: " + url("/shared.mp4") + " !");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).create().get();
        // ShareActivity finishes in onCreate and starts the main screen. That recorded intent is
        // used to build the main activity, so the shared text reaches it.
        assertTrue(share.isFinishing());
        Intent main = shadowOf(share).getNextStartedActivity();
        assertEquals(BottomNavigationViewActivity.class.getName(), main.getComponent().getClassName());
        controller = Robolectric.buildActivity(BottomNavigationViewActivity.class, main).setup();
        assertDownloadStarts("/shared.mp4");
        // Idling past the delayed clipboard read before the dialogs are scanned, so a late prompt
        // would still be caught.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof UpdateInfoDialog);

        // the main screen is running: it is told, and downloads the second shared URL (asking first)
        Utils.getSettingSharedPreferences().edit().putBoolean("default", false).commit();
        // The same intent object is reused with new text. This time no new main activity is built,
        // so the running one has to take the URL.
        send.putExtra(Intent.EXTRA_TEXT, url("/again.mp4"));
        share = Robolectric.buildActivity(ShareActivity.class, send).create().get();
        main = shadowOf(share).getNextStartedActivity();
        // REORDER_TO_FRONT brings the existing main screen forward and does not stack a second
        // one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        quickSettingsOk();
        assertDownloadStarts("/again.mp4");
    }
}
