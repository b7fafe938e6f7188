/*
 * Runs the licence, download-limit and update flows against local servers whose base URLs go into
 * system properties before each test. The update server starts at version 1.0.0 with a 300000-byte
 * download. Each test builds the activity through start(), which keeps the controller so @After
 * can tear it down before both servers stop. Waits use a local waitFor that advances the main
 * looper between real sleeps and fails if the condition never holds.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.stubs.LicenceServer;
import com.zenravex.unitube.stubs.UpdateServer;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.EnterKeyDialog;
import com.zenravex.unitube.view.ProgressDialog;
import com.zenravex.unitube.view.UpdateInfoDialog;
import com.zenravex.unitube.view.UpgradeGuideDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Licence refusal, the free-download limit and the update check, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LicenceUpdateTest {
    private LicenceServer licence;
    private UpdateServer update;
    /**
     * Set by start(); it stays null when a test fails before starting, which stop() checks for.
     */
    private ActivityController<BottomNavigationViewActivity> controller;

    @Before
    public void servers() throws Exception {
        licence = new LicenceServer();
        update = new UpdateServer("1.0.0", 300_000); // the app's own version: nothing newer
        // Set before any activity is built, so the values are in place when the activity starts.
        System.setProperty("unitube.licence.server", licence.getBaseUrl());
        System.setProperty("unitube.update.server", update.getBaseUrl());
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        licence.stop();
        update.stop();
    }

    /**
     * Unlike Drive.start, it does not idle the looper; the tests idle or wait for themselves.
     */
    private BottomNavigationViewActivity start() {
        Host.bindDownloadService();
        controller = Robolectric.buildActivity(BottomNavigationViewActivity.class).setup();
        return controller.get();
    }

    /**
     * Each round advances the main looper 100 ms and sleeps 100 ms of real time, up to 200 rounds
     * or about 20 seconds, then asserts the condition, unlike Drive.waitFor, which only idles.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs a drawer entry's action by id as a tap would, then idles so its effects show.
     */
    private static void drawerItem(Activity activity, int id) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationview)).getMenu();
        menu.performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails unless the latest dialog is an EnterKeyDialog that is still showing.
     */
    private static EnterKeyDialog keyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EnterKeyDialog && dialog.isShowing());
        return (EnterKeyDialog) dialog;
    }

    @Test
    public void registerKeyIsRefusedAndAppStaysUnregistered() throws Exception {
        BottomNavigationViewActivity activity = start();
        drawerItem(activity, R.id.register);
        keyDialog().findViewById(R.id.dlg_ok).performClick(); // an empty key does nothing
        drawerItem(activity, R.id.register);
        EnterKeyDialog dialog = keyDialog();
        ((EditText) dialog.findViewById(R.id.dlg_key_input)).setText(" TEST-KEY-1 ");
        dialog.findViewById(R.id.dlg_ok).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // One toast in all, so the empty key before it showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("The license key \"TEST-KEY-1\" is not valid for machine "));
        assertFalse(Utils.isRegister());
        ObservableManager.newInstance().notify(EventName.NAV_MENU_TAP); // a drawer toggle rechecks the menu
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationview)).getMenu();
        // Still unregistered, the drawer keeps the upgrade entry and the plain "Register" title.
        assertTrue(menu.findItem(R.id.upgrade).isVisible());
        assertEquals("Register", menu.findItem(R.id.register).getTitle().toString());
    }

    @Test
    public void fourthDistinctDownloadOpensUpgradeGuide() throws Exception {
        // Answers every request with a 2000-byte video/mp4 body.
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "video/mp4").setBody("x".repeat(2000));
            }
        });
        // Port 0 takes a free port on the loopback address, read back through getPort().
        web.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Granted beforehand, so the downloads start without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // quick downloads, stored in the app's files (the default folder is the device's /storage/emulated/0)
        Utils.getSettingSharedPreferences().edit().putBoolean("default", true)
                .putString("storage", RuntimeEnvironment.getApplication().getFilesDir().getPath()).commit();
        BottomNavigationViewActivity activity = start();
        // Downloads are started only after the app sets isLoadAsset.
        waitFor(() -> Utils.isLoadAsset);
        IndexFragment index = null;
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof IndexFragment) index = (IndexFragment) f;
        }
        assertNotNull(index);
        // a, a again, b, c: the record counts distinct URLs, so the 4th start (c) still runs
        String[] urls = {"/a.mp4", "/a.mp4", "/b.mp4", "/c.mp4"};
        for (String path : urls) {
            // Each URL is sent to the web page through OPEN_WEB_PAGE before its download button is
            // tapped.
            ObservableManager.newInstance().notify(EventName.OPEN_WEB_PAGE, "http://127.0.0.1:" + web.getPort() + path);
            index.getView().findViewById(R.id.button_download).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The record holds the three distinct URLs.
        assertEquals(3, Utils.getDownloadLimitNumber());
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeGuideDialog);
        // Counts queued and finished downloads, so the next check sees that no fifth one was
        // added.
        int downloads = Utils.downloadList.size() + Utils.fileListList.size();
        ObservableManager.newInstance().notify(EventName.OPEN_WEB_PAGE, "http://127.0.0.1:" + web.getPort() + "/d.mp4");
        index.getView().findViewById(R.id.button_download).performClick();
        ShadowLooper.idleMainLooper();
        // The fourth distinct URL, d, is refused: the count is unchanged and the upgrade guide
        // opens instead.
        assertEquals(downloads, Utils.downloadList.size() + Utils.fileListList.size());
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof UpgradeGuideDialog && guide.isShowing());
        // buy: the pricing page, and coming back opens the key dialog
        guide.findViewById(R.id.dlg_upgrade_buy).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The pricing page is started for a result; a cancelled result stands for coming back to
        // the app.
        Intent pricing = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, pricing.getAction());
        assertEquals("https://vendor.example/pricing/", pricing.getDataString());
        shadow.receiveResult(pricing, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // Coming back shows the key dialog, closed here so the next tap can show the guide.
        keyDialog().dismiss();
        // the guide opens again on the next try; "enter key" opens the key dialog
        index.getView().findViewById(R.id.button_download).performClick();
        ShadowLooper.idleMainLooper();
        guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof UpgradeGuideDialog && guide.isShowing());
        guide.findViewById(R.id.dlg_upgrade_enter).performClick();
        keyDialog();
        // Opening the key dialog alone does not register the app.
        assertFalse(Utils.isRegister());
        web.shutdown();
    }

    @Test
    public void newerVersionIsOfferedAndDownloadedSameVersionSaysLatest() throws Exception {
        // Newer than the app's 1.0.0, so the start-up check offers it.
        update.setVersion("1.0.1");
        BottomNavigationViewActivity activity = start();
        // the start checks one second after creation
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateInfoDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog text reports the server's version and the 300000-byte size.
        assertEquals("Version 1.0.1 offered by the local update server\nDownload size 300000 bytes",
                ((TextView) info.findViewById(R.id.dlg_update_content)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.dlg_update_version)).getText().toString().startsWith("Version:1.0.1 |"));
        // OK closes the dialog and asks for the storage permission.
        info.findViewById(R.id.dlg_ok).performClick();
        assertFalse(info.isShowing());
        // the user grants the storage permission asked for
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant and its result are delivered by hand, since Robolectric does not answer
        // permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // done: the dialog closes and the whole file is offered to the system
        waitFor(() -> !progress.isShowing());
        // The whole 300000 bytes arrive, and the progress dialog reads 100% when it closes.
        File file = new File(activity.getFilesDir(), "update/unitube-1.0.1.apk");
        assertEquals(300_000, file.length());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.dlg_progress_percent)).getText().toString());
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is offered through the app's FileProvider, not as a file path.
        assertTrue(open.getDataString().startsWith("content://com.zenravex.unitube.fileprovider/"));

        // The same version as the app's gives the latest-version toast.
        update.setVersion("1.0.0");
        drawerItem(activity, R.id.check_update);
        waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
        // versions compare part by part as numbers: 1.0.10 is newer than 1.0.9
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0.9";
        update.setVersion("1.0.10");
        drawerItem(activity, R.id.check_update);
        // A new UpdateInfoDialog, not the first one, shows that the check offered the newer
        // version.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateInfoDialog && ShadowDialog.getLatestDialog() != info);
    }
}
