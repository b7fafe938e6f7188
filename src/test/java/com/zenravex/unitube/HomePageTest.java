/*
 * Starts the launcher and works the home page: the hot-site and all-site grids, loading a site or
 * a typed search into the web page, and the recent-URL panel with its edit, long-press delete and
 * clear-all. It also covers delete mode over the all-sites grid, which is checked after a restart
 * and through a reused tile, and the top icons that open the buy page, the key dialog, settings
 * and help. Loads show up through Drive.loaded and Drive.shown, which read the web page's WebView
 * and the pager.
 */
package com.zenravex.unitube;

import static com.zenravex.unitube.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.activitys.SettingsActivity;
import com.zenravex.unitube.adapter.WebIconAdapter;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.fragments.NewIconsFragment;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.tools.UtilsKotlin;
import com.zenravex.unitube.view.EnterKeyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.TimeUnit;

/** The home page (NewIconsFragment) from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    @Test
    public void gridSearchAndRecentUrls() {
        var c = start();
        NewIconsFragment home = page(c, NewIconsFragment.class);
        GridView hot = view(home, R.id.iconsview);
        // The all-sites grid holds 13 entries; the hot grid shows 7 of them plus a "View more"
        // tile.
        assertEquals(13, ((GridView) view(home, R.id.all_icon_views)).getCount());
        assertEquals(8, hot.getCount()); // 7 sites + "View more"
        assertEquals("View more", ((WebIconInfo) hot.getItemAtPosition(7)).getName());
        hot.performItemClick(null, 7, 7);
        assertEquals(View.VISIBLE, view(home, R.id.icon_all_layout).getVisibility());
        // Tapping the first hot site loads its address in the web page, which is pager page 1.
        hot.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, shown(c));
        assertEquals("https://m.youtube.com/", loaded(c));

        // The typed query is percent-encoded: a space becomes %20, & becomes %26 and # becomes
        // %23.
        String search = "https://www.youtube.com/results?search_query=drum%20%26%20bass%20%231";
        // A URL loads as typed; free text becomes a search.
        type(home, "https://vimeo.com/1");
        type(home, "drum & bass #1");
        assertEquals(search, loaded(c));
        view(home, R.id.edit_text).performClick(); // the input panel with the recent URLs
        idle();
        RecyclerView recent = view(home, R.id.url_recyclerView);
        // Recent URLs list newest first.
        assertEquals(List.of(search, "https://vimeo.com/1"), texts(recent));
        // The edit icon copies that row's URL into the box.
        recent.getChildAt(1).findViewById(R.id.icon_edit).performClick();
        TextView box = view(home, R.id.web_url);
        assertEquals("https://vimeo.com/1", box.getText().toString());
        box.setText(""); // the typed text filters the list
        idle();
        // With the box empty, both rows show again, so row 0 is the search URL.
        View row = recent.getChildAt(0).findViewById(R.id.linearLayout);
        // The press is held past the long-press timeout by advancing the looper clock before the
        // up event.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a long press: no tap follows
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals(View.VISIBLE, view(home, R.id.state_input_layout).getVisibility());
        // Deleting row 0 leaves only the URL in history.
        popupRow(0); // Delete
        assertEquals(List.of("https://vimeo.com/1"), UtilsKotlin.INSTANCE.getHistoryUrls());
        // Clearing all empties the history and hides the recent section.
        view(home, R.id.icon_delete).performClick(); // clear all
        idle();
        assertEquals(List.of(), UtilsKotlin.INSTANCE.getHistoryUrls());
        assertEquals(View.GONE, view(home, R.id.recent_layout).getVisibility());
        c.destroy();
    }

    @Test
    public void deleteModeRemovesTwoMarkedSitesForGood() {
        var c = start();
        NewIconsFragment home = page(c, NewIconsFragment.class);
        GridView all = view(home, R.id.all_icon_views);
        // The listener is called directly to enter delete mode, since there is no tile view to
        // long-press.
        all.getOnItemLongClickListener().onItemLongClick(all, null, 0, 0);
        // Positions 1 and 3 are marked, so the bar reads "2 selected".
        all.performItemClick(null, 1, 1);
        all.performItemClick(null, 3, 3);
        assertEquals("2 selected", ((TextView) view(home, R.id.select_all_box)).getText().toString());
        view(home, R.id.icon_delete_in_bar).performClick();
        idle();
        // A restart shows whether the removal was stored: 13 less 2 leaves 11, and neither name
        // checked below remains.
        c = restart(c);
        List<String> names = new ArrayList<>();
        all = view(page(c, NewIconsFragment.class), R.id.all_icon_views);
        for (int i = 0; i < all.getCount(); i++) names.add(((WebIconInfo) all.getItemAtPosition(i)).getName());
        assertEquals(11, names.size());
        assertFalse(names.contains("Vimeo") || names.contains("Dailymotion"));
        // a reused tile's delete button takes the tile's new site
        WebIconAdapter adapter = (WebIconAdapter) all.getAdapter();
        Object third = adapter.getItem(3);
        // The tile built for position 0 is passed back as the convertView for position 3, so its
        // delete button must act on item 3, bringing the count from 11 to 10 and taking it out of
        // both lists.
        View tile = adapter.getView(3, adapter.getView(0, null, all), all);
        tile.findViewById(R.id.webicon_delete).performClick();
        assertEquals(10, adapter.getCount());
        assertFalse(Utils.iconListList.contains(third) || Utils.hotListList.contains(third));
        c.destroy();
    }

    @Test
    public void topIconsBuyRegisterSettingsHelp() {
        var c = start();
        NewIconsFragment home = page(c, NewIconsFragment.class);
        // The buy section shows only while the app is unregistered.
        assertEquals(View.VISIBLE, view(home, R.id.buy_layout).getVisibility()); // not registered
        view(home, R.id.buy_icon).performClick();
        Intent buy = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://vendor.example/pricing/", buy.getAction() + " " + buy.getDataString());
        view(home, R.id.register_icon).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof EnterKeyDialog);
        view(home, R.id.icon_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // Help loads the guide in the web page on pager page 1.
        view(home, R.id.icon_help).performClick();
        idle();
        assertEquals(1, shown(c));
        assertTrue(loaded(c).startsWith("https://vendor.example/guide/"));
        c.destroy();
    }


    /**
     * Reads only the rows currently attached to the RecyclerView.
     */
    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text_url)).getText().toString());
        }
        return texts;
    }
}
