package com.zenravex.unitube;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Driving for the page tests: the launcher started as the host does, pages, popups, typing. */
final class Drive {
    static ActivityController<BottomNavigationViewActivity> start() {
        Host.bindDownloadService();
        ActivityController<BottomNavigationViewActivity> c =
                Robolectric.buildActivity(BottomNavigationViewActivity.class).setup();
        idle();
        return c;
    }

    static ActivityController<BottomNavigationViewActivity> restart(ActivityController<BottomNavigationViewActivity> c) {
        c.pause().stop().destroy();
        return start();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static <T extends Fragment> T page(ActivityController<BottomNavigationViewActivity> c, Class<T> type) {
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Fragment f, int id) {
        return (T) f.requireView().findViewById(id);
    }

    /** Types into a URL bar and presses the keyboard's action key. */
    static void type(Fragment f, String text) {
        EditText box = view(f, R.id.web_url);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** Taps row i of the list popup shown last (the XPopup stand-in's PopupWindow). */
    static void popupRow(int i) {
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.getChildAt(i).performClick();
        idle();
    }

    /** The engine's part of a visit, which WebView does not do under Robolectric. */
    static void visited(WebView web, String url) {
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
        idle();
    }

    static int shown(ActivityController<BottomNavigationViewActivity> c) {
        return ((com.zenravex.unitube.view.WebViewPager) c.get().findViewById(R.id.viewpage)).getCurrentItem();
    }

    /** The URL the web page last handed to its WebView. */
    static String loaded(ActivityController<BottomNavigationViewActivity> c) {
        return shadowOf((WebView) view(page(c, com.zenravex.unitube.fragments.IndexFragment.class), R.id.index_webview)).getLastLoadedUrl();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
    }
}
