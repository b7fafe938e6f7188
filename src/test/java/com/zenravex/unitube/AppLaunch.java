package com.zenravex.unitube;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.stubs.LicenceServer;
import com.zenravex.unitube.stubs.UpdateServer;
import com.zenravex.unitube.tools.EventName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is this app's host here. Boots the real Application and the launcher
 * activity with the stand-in servers, does the host's part (the DownloadService binder), shows
 * each page of the pager and the drawer, and writes a picture of each into target/screen-*.png.
 * It asserts nothing.
 * Run: mvn test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppLaunch {
    @Test
    public void start() throws Exception {
        // The licence and update servers' stand-ins, on this machine (the update offers the
        // running version, so no update dialog covers the screen).
        System.setProperty("unitube.licence.server", new LicenceServer().getBaseUrl());
        System.setProperty("unitube.update.server", new UpdateServer("1.0.0").getBaseUrl());
        Host.bindDownloadService();
        BottomNavigationViewActivity activity =
                Robolectric.buildActivity(BottomNavigationViewActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.nav_view);
        String[] pages = {"home", "web", "downloads", "files"};
        for (int i = 0; i < pages.length; i++) {
            bar.findViewById(bar.getMenu().getItem(i).getItemId()).performClick();
            ShadowLooper.idleMainLooper();
            picture(activity.getWindow().getDecorView(), pages[i]);
        }
        ObservableManager.newInstance().notify(EventName.NAV_MENU_TAP);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        picture(activity.getWindow().getDecorView(), "drawer");
    }

    private static void picture(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: wrote " + file.getAbsolutePath());
    }
}
