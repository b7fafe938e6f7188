/*
 * Checks the main activity's pager, bottom bar, drawer and network watch under Robolectric. The
 * first test clicks each bottom-bar item and expects the pager and the checked item to follow,
 * reads the version label, then sends NAV_MENU_TAP through ObservableManager and expects the start
 * drawer to slide open. The second test counts the network callbacks registered with
 * ConnectivityManager through a service reconnect and through destroy. Both tests call
 * Host.bindDownloadService before the activity is built.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.WebViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The main screen's pager, bottom bar and drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void bottomBarDrivesFourPagesAndMenuTapOpensDrawer() {
        Host.bindDownloadService();
        BottomNavigationViewActivity activity =
                Robolectric.buildActivity(BottomNavigationViewActivity.class).setup().get();
        WebViewPager pager = activity.findViewById(R.id.viewpage);
        BottomNavigationView bar = activity.findViewById(R.id.nav_view);
        // The adapter holds four pages, one for each bar item the loop below clicks.
        assertEquals(4, pager.getAdapter().getCount());
        // The loop clicks the view carrying each menu item's id for i = 3, 2, 1, 0, then expects
        // both the pager position and the checked bar item to equal i.
        for (int i = 3; i >= 0; i--) {
            bar.findViewById(bar.getMenu().getItem(i).getItemId()).performClick();
            // The page change is handled on the main looper, so it is drained before the asserts.
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(bar.getMenu().getItem(i).isChecked());
        }
        assertTrue(((TextView) activity.findViewById(R.id.textView)).getText().toString().startsWith("Version: "));
        // The drawer is opened by the event alone, with no view tapped.
        ObservableManager.newInstance().notify(EventName.NAV_MENU_TAP);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Advancing one second of looper time lets the drawer's open animation run its steps.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // the slide moves on in computeScroll, which a drawn frame calls
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void networkWatchIsRegisteredOnceAndReleasedAtDestroy() {
        Host.bindDownloadService();
        ActivityController<BottomNavigationViewActivity> c = Robolectric.buildActivity(BottomNavigationViewActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // After setup and an idle, exactly one network callback is registered.
        assertEquals(1, network.getNetworkCallbacks().size());
        // the service drops and connects again
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        // Utils.getBinder supplies the binder handed back to the connection on reconnect.
        IBinder binder = Utils.getBinder();
        connection.onServiceDisconnected(null);
        connection.onServiceConnected(null, binder);
        // A reconnect must not add a second callback, so the count stays at one.
        assertEquals(1, network.getNetworkCallbacks().size());
        c.pause().stop().destroy();
        // Pausing, stopping and destroying the activity leaves no callback behind.
        assertTrue(network.getNetworkCallbacks().isEmpty());
    }
}
