/*
 * Drives IndexFragment inside the main activity: typing URLs, remembering the last visited page
 * across a restart, showing the download button per site, the JavaScript bridge's download tap,
 * bookmarking through AddSiteDialog, refresh, the about dialog and the back key. Each test builds
 * the activity with Drive.start, finds the fragment with page(c, IndexFragment.class), and
 * destroys the activity at the end. visited stands for a finished page load, which is what stores
 * last_url and feeds the WebView's history.
 */
package com.zenravex.unitube;

import static com.zenravex.unitube.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.zenravex.unitube.fragments.*;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.*;
import com.zenravex.unitube.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

/** The web page (IndexFragment) from the launcher; Drive.visited plays the engine's part. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * This is a page on a site that shows the download button.
     */
    private static final String PAGE = "https://example.org/watch/1";

    @Test
    public void openedUrlIsRememberedAndDownloadButtonFollowsTheSite() {
        var c = start();
        IndexFragment web = page(c, IndexFragment.class);
        View download = view(web, R.id.button_download);
        assertNotEquals(View.VISIBLE, download.getVisibility()); // the default page is in disableHttps
        type(web, PAGE);
        // Typing a URL loads it.
        assertEquals(PAGE, loaded(c));
        assertEquals(View.VISIBLE, download.getVisibility());
        // The visit, not the typing, stores the URL as last_url in the "save_data" preferences.
        visited(view(web, R.id.index_webview), PAGE);
        assertEquals(PAGE, RuntimeEnvironment.getApplication().getSharedPreferences("save_data", Context.MODE_PRIVATE)
                .getString("last_url", ""));
        type(web, "https://www.google.com/search?q=cats");
        // A search page hides the download button again.
        assertNotEquals(View.VISIBLE, download.getVisibility());

        c = restart(c);
        web = page(c, IndexFragment.class);
        // After a restart the stored last_url is loaded and shown in the URL field.
        assertEquals(PAGE, loaded(c));
        assertEquals(PAGE, ((EditText) view(web, R.id.web_url)).getText().toString());
        c.destroy();
    }

    @Test
    public void pageScriptDownloadTapStartsTheDownloadOnTheUiThread() throws Exception {
        Utils.getSettingSharedPreferences().edit().putBoolean("default", true).commit(); // no settings dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        var c = start();
        // The bridge is used only after Utils.isLoadAsset turns true.
        waitFor(() -> Utils.isLoadAsset);
        IndexFragment web = page(c, IndexFragment.class);
        WebView webView = view(web, R.id.index_webview);
        type(web, PAGE);
        visited(webView, PAGE);
        List<Thread> senders = new ArrayList<>();
        // The observer records which thread sends each DOWNLOAD_DATA event.
        ObservableManager.newInstance().registerObserver(EventName.DOWNLOAD_DATA, (Function<Object, Object>) d -> senders.add(Thread.currentThread()));
        // The bridge is the object the fragment registered with the WebView under the name
        // "java_obj".
        var bridge = (IndexFragment.InJavaScriptLocalObj) shadowOf(webView).getJavascriptInterface("java_obj");
        Thread thread = new Thread(() -> bridge.downloadTap("{\"page_url\":\"http://127.0.0.1:9/clip.mp4\"}")); // WebView's bridge thread
        thread.start();
        // join makes downloadTap return before the idle runs whatever it posted to the main
        // looper.
        thread.join();
        idle();
        assertEquals(Looper.getMainLooper().getThread(), senders.get(0)); // "start", sent from the UI thread
        c.destroy();
    }

    @Test
    public void bookmarkAddsThePageOnceThroughAddSiteDialog() {
        var c = start();
        IndexFragment web = page(c, IndexFragment.class);
        View bookmark = view(web, R.id.button_bookmark);
        visited(view(web, R.id.index_webview), "https://vimeo.com/"); // a bundled site
        bookmark.performClick();
        // A bundled site gets no add dialog.
        assertNull(ShadowDialog.getLatestDialog());

        type(web, PAGE);
        visited(view(web, R.id.index_webview), PAGE);
        NewIconsFragment home = page(c, NewIconsFragment.class);
        GridView all = view(home, R.id.all_icon_views);
        all.getOnItemLongClickListener().onItemLongClick(all, null, 0, 0); // delete another site
        all.performItemClick(null, 0, 0);
        // Long-pressing, selecting and tapping delete removes the first bundled site before PAGE
        // is bookmarked.
        view(home, R.id.icon_delete_in_bar).performClick();
        bookmark.performClick();
        AddSiteDialog dialog = (AddSiteDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.add_site_title);
        // The dialog opens with the current page's URL filled in.
        assertEquals(PAGE, ((TextView) dialog.findViewById(R.id.add_site_site)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        // OK with an empty title shows an error and keeps the dialog open.
        assertEquals("This cannot be empty", title.getError().toString());
        title.setText("Example");
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        // A filled title closes the dialog, and the grid gains PAGE.
        assertFalse(dialog.isShowing());
        assertEquals(13, all.getCount()); // 13 bundled - 1 + 1
        bookmark.performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog()); // no second copy offered
        c.destroy();
    }

    @Test
    public void refreshInfoAndBack() {
        var c = start();
        IndexFragment web = page(c, IndexFragment.class);
        WebView webView = view(web, R.id.index_webview);
        View refresh = view(web, R.id.button_refresh);
        visited(webView, PAGE);
        type(web, "https://example.org/next");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40); // loading
        refresh.performClick();
        // At 40% progress, refresh stops the load rather than reloading, so the last loaded URL is
        // still the typed one.
        assertEquals("https://example.org/next", shadowOf(webView).getLastLoadedUrl()); // stopped
        refresh.performClick();
        // Once stopped, refresh loads PAGE again.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl()); // reloaded

        assertEquals(View.VISIBLE, view(web, R.id.button_info).getVisibility());
        view(web, R.id.button_info).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        // The about dialog shows the app's version.
        assertEquals("Version: 1.0.0", ((TextView) about.findViewById(R.id.dlg_about_version)).getText().toString());
        about.dismiss();

        ((WebViewPager) c.get().findViewById(R.id.viewpage)).setCurrentItem(1);
        visited(webView, "https://example.org/b");
        back(c);
        // Back first goes back one page in the WebView, to PAGE.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(PAGE, webView.getUrl());
        back(c); // no page left to go back to: the screen stays
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The pager stays on page 1 and the activity does not finish.
        assertEquals(1, shown(c));
        assertFalse(c.get().isFinishing());
        c.destroy();
    }

    /**
     * Sends a back key-down straight to the activity's onKeyDown and drains the main looper.
     */
    private static void back(ActivityController<BottomNavigationViewActivity> c) {
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
