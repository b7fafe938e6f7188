/*
 * Saves four finished items and one playlist the way the app saves them before each test, then
 * starts the launcher through Drive and works the files page: tab counts and badges, sorting and
 * search, delete mode, the row menu, playlist rows and observer registration. The items live both
 * in Utils' static lists, reset first, and as empty files in one folder under the app's files
 * directory. Each test therefore reads and changes that shared state, and checks the result
 * through the adapter, the folder listing or a reload from storage.
 */
package com.zenravex.unitube;

import static com.zenravex.unitube.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zenravex.unitube.data.*;
import com.zenravex.unitube.fragments.*;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.*;

/** The files page over finished items saved as the app saves them. */
@RunWith(RobolectricTestRunner.class)
public class FilesPageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * item() creates every test file here, so the expected content URIs end in this folder's path
     * below the files directory.
     */
    private final File folder = new File(app.getFilesDir(), "Movies/UniTube");

    /**
     * Runs before each test; each "id title" string splits after its first character, so "4 Delta
     * song(1)" gives id "4" and title "Delta song(1)". That title contains "song", so it is the
     * single mp3, which is why MUSIC counts one.
     */
    @Before
    public void finishedItems() throws Exception {
        Utils.fileListList = new ArrayList<>(); // static: left by the class's last test
        // Cleared as well, so the playlist added below is the only one and PLAYLIST counts one.
        Utils.playlistItemList = new ArrayList<>();
        for (String name : new String[]{"1 Cherry", "2 Apple", "3 Banana", "4 Delta song(1)"}) {
            Utils.fileListList.add(item(name.substring(0, 1), name.substring(2)));
        }
        // Persisted before start(), so the activity starts with these four items already stored.
        Utils.saveFileListToLocal();
        PlaylistItem list = new PlaylistItem();
        // The playlist holds item 5 as its JSON, and item() also creates Echo.mp4 in the same
        // folder, so the folder has five files in all.
        list.fromJson(new JSONObject().put("id", "p").put("title", "My list").put("filepath", folder.getPath())
                .put("list", new JSONArray().put(item("5", "Echo").toJson())));
        Utils.playlistItemList.add(list);
        Utils.savePlaylistToLocal();
    }

    @Test
    public void tabsCountBadgesSortAndSearch() {
        var c = start();
        FilesFragment files = page(c, FilesFragment.class);
        TabLayout tabs = view(files, R.id.tab);
        BottomNavigationView bar = c.get().findViewById(R.id.nav_view);
        // VIDEO counts ids 1 to 3, MUSIC the song, PLAYLIST "My list"; only the video tab's badge
        // is off, since that tab is showing.
        assertEquals("VIDEO(3) MUSIC(1) PLAYLIST(1) [false, true, true]", tabs(tabs)); // video tab seen
        assertTrue(bar.getBadge(R.id.navigation_files).isVisible());
        // Selecting each other tab clears its badge; once all three are seen, the bottom bar's
        // files badge hides as well.
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        assertEquals("VIDEO(3) MUSIC(1) PLAYLIST(1) [false, false, false]", tabs(tabs));
        assertFalse(bar.getBadge(R.id.navigation_files).isVisible());

        tabs.getTabAt(0).select();
        // Ids give the date-added order, so 3, 2, 1 reads Banana, Apple, Cherry.
        assertEquals("[Banana, Apple, Cherry]", titles(files)); // newest first
        view(files, R.id.icon_sort).performClick();
        // The first pick of Title sorts descending; picking it again flips the order to ascending.
        popupRow(2); // Title
        assertEquals("[Cherry, Banana, Apple]", titles(files));
        view(files, R.id.icon_sort).performClick();
        popupRow(2);
        assertEquals("[Apple, Banana, Cherry]", titles(files));
        // The ascending order survives a new activity, so the sort choice is stored, not held in
        // the view.
        c = restart(c);
        files = page(c, FilesFragment.class);
        assertEquals("[Apple, Banana, Cherry]", titles(files));

        view(files, R.id.icon_search).performClick();
        ((TextView) view(files, R.id.edittext_in_status_bar)).setText("l");
        // "l" matches across tabs in any case: Apple, Delta song(1) and the playlist title, but
        // not Echo, which sits inside the playlist.
        assertEquals("[Apple, Delta song(1), My list]", titles(files));
        ((TextView) view(files, R.id.edittext_in_status_bar)).setText("G(1"); // plain text, any case
        // "G(1" matches "song(1)" only when case is ignored and the parenthesis is taken
        // literally.
        assertEquals("[Delta song(1)]", titles(files));
        c.destroy();
    }

    @Test
    public void deleteModeDeletesMarkedItemsAndTheirFiles() throws Exception {
        var c = start();
        FilesFragment files = page(c, FilesFragment.class);
        RecyclerView list = view(files, R.id.files_list);
        // Delete mode shows the selection boxes; idle lets the rows rebind before they are tapped.
        view(files, R.id.icon_delete).performClick();
        idle();
        list.getChildAt(0).findViewById(R.id.selected).performClick(); // Banana
        list.getChildAt(2).findViewById(R.id.selected).performClick(); // Cherry
        view(files, R.id.icon_delete_in_status_bar).performClick();
        // Polls until the folder's five files drop to three, since the files may be removed only
        // after the click returns.
        waitFor(() -> folder.list().length == 3);
        // TreeSet sorts the names, because File.list gives no set order.
        assertEquals("[Apple.mp4, Delta song(1).mp3, Echo.mp4]", new TreeSet<>(List.of(folder.list())).toString());
        assertEquals("[Apple]", titles(files));
        Utils.readFileListFromLocal();
        // Reading back from storage shows the four saved items less the two marked ones.
        assertEquals(2, Utils.fileListList.size()); // saved without them
        c.destroy();
    }

    @Test
    public void rowMenuSharesCopiesOpensPageAndTapOpensFile() {
        var c = start();
        // In newest-first order, row 1 is Apple, id 2.
        View row = ((RecyclerView) view(page(c, FilesFragment.class), R.id.files_list)).getChildAt(1); // Apple
        Uri uri = Uri.parse("content://com.zenravex.unitube.fileprovider/files/Movies/UniTube/Apple.mp4");
        row.findViewById(R.id.video_item_menu).performClick();
        popupRow(3); // share
        Intent chooser = shadowOf(c.get()).getNextStartedActivity();
        // The share intent rides inside the chooser as EXTRA_INTENT; its type is video because the
        // file is an mp4.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " video/*", chooser.getAction() + " " + send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        row.findViewById(R.id.video_item_menu).performClick();
        popupRow(2); // copy URL
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the url field item() built from id 2.
        assertEquals("https://example.org/2", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied to the clipboard", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.video_item_menu).performClick();
        popupRow(1); // web page
        // The web page entry loads the item's url in IndexFragment's WebView and moves the pager
        // to page 1.
        assertEquals("https://example.org/2", loaded(c));
        assertEquals(1, shown(c));

        // A plain tap opens the same FileProvider URI that sharing used.
        row.performClick();
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + uri, open.getAction() + " " + open.getData());
        c.destroy();
    }

    @Test
    public void playlistRowShowsItsCountsAndKeepsItsLongPress() throws Exception {
        var c = start();
        FilesFragment files = page(c, FilesFragment.class);
        ((TabLayout) view(files, R.id.tab)).getTabAt(2).select();
        idle();
        RecyclerView list = view(files, R.id.files_list);
        View row = list.getChildAt(0); // My list: one video
        // Echo is an mp4, so the playlist shows one video, no music and one item.
        assertEquals("1 0 1", counts(row));
        assertTrue(row.performLongClick()); // consumed: no tap on release
        // A long press on a playlist row enters select mode.
        assertEquals(View.VISIBLE, ((View) view(files, R.id.select_all_layout)).getVisibility());
        PlaylistItem other = new PlaylistItem();
        other.fromJson(new JSONObject().put("id", "q").put("title", "Empty"));
        ((com.zenravex.unitube.adapter.holder.TypeAbstarctViewHolder) list.getChildViewHolder(row)).bindHolder(other, new ArrayList<>());
        assertEquals("0 0 0", counts(row)); // the row reused for another list
        c.destroy();
    }

    @Test
    public void recreatedViewObservesOnce() {
        var c = start();
        FilesFragment files = page(c, FilesFragment.class);
        // Detach then attach destroys and rebuilds the fragment's view while keeping the fragment,
        // so its view setup runs twice.
        files.getParentFragmentManager().beginTransaction().detach(files).commitNow();
        files.getParentFragmentManager().beginTransaction().attach(files).commitNow();
        List<Object> dots = new ArrayList<>();
        // The observer records the item of each "finish-red-dot" message; add returns true, so the
        // lambda reports it handled.
        ObservableManager.newInstance().registerObserver(EventName.SEND_TO_ACTIVITY, d -> "finish-red-dot".equals(d[0]) && dots.add(d[1]));
        ObservableManager.newInstance().notify(EventName.FILES_FRAGMENT, "reddot", Utils.fileListList.get(0));
        // One message means one live observer; an observer left over from the first view would
        // make two.
        assertEquals(1, dots.size());
        c.destroy();
    }

    /** Video, music and total counts shown on a playlist row. */
    private static String counts(View row) {
        return ((TextView) row.findViewById(R.id.video_number)).getText() + " " + ((TextView) row.findViewById(R.id.music_number)).getText()
                + " " + ((TextView) row.findViewById(R.id.item_num)).getText();
    }

    /** A finished, new item with its file; the id gives the date-added order. */
    private DownloadItem item(String id, String title) throws Exception {
        // The extension goes into the JSON in upper case, e.g. "MP4".
        String ext = title.contains("song") ? "mp3" : "mp4";
        File file = new File(folder, title + "." + ext);
        folder.mkdirs();
        // createNewFile returns false for an existing file, so each title must be unique within
        // one setup.
        assertTrue(file.createNewFile());
        return new DownloadItem(new JSONObject().put("id", id).put("title", title).put("ext", ext.toUpperCase())
                .put("filepath", file.getPath()).put("url", "https://example.org/" + id).put("isnew", true));
    }

    /**
     * Builds the three tab texts, each followed by a space, then the list of badge states, e.g.
     * "VIDEO(3) MUSIC(1) PLAYLIST(1) [false, true, true]".
     */
    private static String tabs(TabLayout tabs) {
        List<Boolean> badges = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            text.append(tabs.getTabAt(i).getText()).append(' ');
            badges.add(tabs.getTabAt(i).getOrCreateBadge().isVisible());
        }
        return text.toString() + badges;
    }

    private static String titles(FilesFragment files) {
        // Idles first so pending list updates land, then reads the adapter rather than the visible
        // rows, so every item counts.
        idle();
        VideoRecyclerViewAdapter adapter = (VideoRecyclerViewAdapter) ((RecyclerView) view(files, R.id.files_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItemByPosition(i).getTitle());
        return titles.toString();
    }
}
