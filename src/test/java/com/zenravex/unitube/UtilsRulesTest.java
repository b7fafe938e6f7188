/*
 * Pins down the rules in Utils, UtilsKotlin, UrlUtil, DownloadItem and YoutubeListItem with small
 * fixed inputs: filtering and sorting of download lists, time and title formatting,
 * whole-character file reading, free file names, URL extraction and parsing, the download-limit
 * record, the URL history, the DownloadItem JSON round trip and playlist numbering. Most tests
 * call a helper and compare its result with an exact expected value. item() and titles() build
 * DownloadItems from JSON fields and turn lists into titles so the sort asserts stay readable. The
 * class runs under Robolectric, and the image test also uses native graphics and the main looper.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.YoutubeListItem;
import com.zenravex.unitube.tools.UrlUtil;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.tools.UtilsKotlin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** The rules the jobs rest on: sorting, names, URLs, the limit record, history, item JSON. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    /**
     * This sets only the six fields the sort test varies.
     */
    private static DownloadItem item(String id, String title, String ext, String duration, String size, String type) throws Exception {
        return new DownloadItem(new JSONObject().put("id", id).put("title", title).put("ext", ext)
                .put("duration", duration).put("filesize", size).put("media_type", type));
    }

    private static List<String> titles(List<DownloadItem> list) {
        List<String> out = new ArrayList<>();
        for (DownloadItem i : list) out.add(i.getTitle());
        return out;
    }

    @Test
    public void sortListFiltersThenSortsACopyBothWays() throws Exception {
        // Each key sorts these four differently: the ids 10, 9, 100, 20 order differently as text
        // and as numbers, two sizes exceed the int range, the durations 12.9 and 12.3 floor to the
        // same 12, the titles mix case and accents, and the exts include upper-case MKV and
        // "original".
        List<DownloadItem> all = Arrays.asList(
                item("10", "zebra", "mp4", "12.9", "3000000000", "video"),
                item("9", "apple", "mp3", "5", "10", "audio"),
                item("100", "Banana", "MKV", "100", "2500000000", "video"),
                item("20", "éclair", "original", "12.3", "7", "video"));
        // The copy lets the last assert prove the input list was never reordered.
        List<DownloadItem> before = new ArrayList<>(all);
        // filters: AUDIO and MUSIC take what is not video, VIDEO takes the video exts in any case
        assertEquals(Arrays.asList("apple"), titles(Utils.getSortListByType(all, "MUSIC", "?", 0)));
        assertEquals(Arrays.asList("apple"), titles(Utils.getSortListByType(all, "AUDIO", "?", 0)));
        // VIDEO keeps the upper-case MKV and the "original" item, in input order.
        assertEquals(Arrays.asList("zebra", "Banana", "éclair"), titles(Utils.getSortListByType(all, "VIDEO", "?", 0)));
        // An unknown filter such as PLAYLIST gives an empty list.
        assertTrue(Utils.getSortListByType(all, "PLAYLIST", "Title", 0).isEmpty());
        // Title by the locale's collation, not by char codes
        assertEquals(Arrays.asList("apple", "Banana", "éclair", "zebra"), titles(Utils.getSortListByType(all, "ALL", "Title", 0)));
        // Order 1 gives the reverse.
        assertEquals(Arrays.asList("zebra", "éclair", "Banana", "apple"), titles(Utils.getSortListByType(all, "ALL", "Title", 1)));
        // Duration floored: 12.9 and 12.3 tie and keep their order
        assertEquals(Arrays.asList("apple", "zebra", "éclair", "Banana"), titles(Utils.getSortListByType(all, "ALL", "Duration", 0)));
        // In descending order the tie is not reversed: zebra still comes before éclair.
        assertEquals(Arrays.asList("Banana", "zebra", "éclair", "apple"), titles(Utils.getSortListByType(all, "ALL", "Duration", 1)));
        // Size beyond the int range
        assertEquals(Arrays.asList("éclair", "apple", "Banana", "zebra"), titles(Utils.getSortListByType(all, "ALL", "Size", 0)));
        assertEquals(Arrays.asList("zebra", "Banana", "apple", "éclair"), titles(Utils.getSortListByType(all, "ALL", "Size", 1)));
        // Date Added: ids as numbers, not as text
        assertEquals(Arrays.asList("apple", "zebra", "éclair", "Banana"), titles(Utils.getSortListByType(all, "ALL", "Date Added", 0)));
        assertEquals(Arrays.asList("Banana", "éclair", "zebra", "apple"), titles(Utils.getSortListByType(all, "ALL", "Date Added", 1)));
        // Type groups the items of one type
        assertEquals(Arrays.asList("apple", "zebra", "Banana", "éclair"), titles(Utils.getSortListByType(all, "ALL", "Type", 0)));
        assertEquals(Arrays.asList("zebra", "Banana", "éclair", "apple"), titles(Utils.getSortListByType(all, "ALL", "Type", 1)));
        assertEquals(before, all);
    }

    @Test
    public void formatSecondsGivesHoursMinutesSeconds() {
        // 3725.5 loses its fraction and becomes 3725 s = 1 h 2 min 5 s.
        assertEquals("01:02:05", Utils.formatSeconds("3725.5"));
        // 360059 s = 100 h 0 min 59 s, so the hours are not capped at two digits.
        assertEquals("100:00:59", Utils.formatSeconds("360059"));
        // Zero, negative and non-numeric input all give "00:00", without an hours part.
        assertEquals("00:00", Utils.formatSeconds("0"));
        assertEquals("00:00", Utils.formatSeconds("-3"));
        assertEquals("00:00", Utils.formatSeconds("n/a"));
    }

    @Test
    public void shortTitlesStayAndFilesReadWholeCharacters() throws Exception {
        assertEquals("Short", Utils.limitString("Short", 10, true));
        // With 8, "Long title" keeps "Long ti" and gains "...".
        assertEquals("Long ti...", Utils.limitString("Long title", 8, true));
        File file = File.createTempFile("text", ".json");
        String text = "€".repeat(400); // 1200 bytes: the first 1024-byte read ends inside a character
        Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The whole text comes back, with no character split at the buffer edge.
        assertEquals(text, Utils.readFileString(file));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageDataThatDoesNotDecodeLeavesTheViewAsItIs() throws Exception {
        android.widget.ImageView view = new android.widget.ImageView(org.robolectric.RuntimeEnvironment.getApplication());
        // Three bytes do not decode to an image; get() waits for the task and the idle runs
        // anything it posted.
        new com.zenravex.unitube.tools.LoadBitmapTaskInputStream(view).execute(new java.io.ByteArrayInputStream(new byte[]{1, 2, 3})).get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(view.getDrawable());
    }

    @Test
    public void takenFileNamesGetTheNextFreeNumber() throws Exception {
        File dir = Files.createTempDirectory("names").toFile();
        // The name has two dots, and the counter goes before the last one, as in "v.final(1).mp4".
        String path = new File(dir, "v.final.mp4").getPath();
        // A path that is still free comes back unchanged.
        assertEquals(path, Utils.checkFilePathAvailable(path));
        new File(path).createNewFile();
        assertEquals(new File(dir, "v.final(1).mp4").getPath(), Utils.checkFilePathAvailable(path));
        new File(dir, "v.final(1).mp4").createNewFile();
        // With (1) taken, the next free number is (2).
        assertEquals(new File(dir, "v.final(2).mp4").getPath(), Utils.checkFilePathAvailable(path));
    }

    @Test
    public void urlsAreFoundInTextWithoutTrailingPunctuation() {
        // The trailing comma, period, and ")!" are stripped, while "&" inside the query is kept
        // and ftp links are found too.
        assertEquals(Arrays.asList("https://a.example/v?id=1&t=2", "http://b.example/x", "ftp://c.example/f.zip"),
                Utils.getCompleteUrls("See https://a.example/v?id=1&t=2, then http://b.example/x. Or (ftp://c.example/f.zip)!"));
        assertTrue(Utils.getCompleteUrls("no link here").isEmpty());
        // getCompleteUrl returns the single URL without its trailing comma.
        assertEquals("https://www.example.com/watch?v=abc&t=2", Utils.getCompleteUrl("Watch https://www.example.com/watch?v=abc&t=2, now"));
    }

    @Test
    public void limitRecordCountsDistinctAndDeletesEveryCopy() {
        assertEquals(0, Utils.getDownloadLimitNumber()); // no record yet
        Utils.saveDownloadLimitToLocal("not json");
        // A record that is not JSON counts as 0.
        assertEquals(0, Utils.getDownloadLimitNumber());
        Utils.saveDownloadLimitToLocal("[\"a\",\"b\",\"a\",\"c\",\"a\"]");
        // Five entries with three distinct values count as 3.
        assertEquals(3, Utils.getDownloadLimitNumber());
        Utils.deleteLimitUrl("a");
        // Every "a" is removed, and b and c keep their order.
        assertEquals("[\"b\",\"c\"]", Utils.readDownloadLimitJson());
        assertEquals(2, Utils.getDownloadLimitNumber());
    }

    @Test
    public void historyKeepsNewestFirstUpToFiftyAndDeletes() {
        assertTrue(UtilsKotlin.INSTANCE.getHistoryUrls().isEmpty());
        UtilsKotlin.INSTANCE.addUrlToHistory("u1");
        UtilsKotlin.INSTANCE.addUrlToHistory("u2");
        UtilsKotlin.INSTANCE.addUrlToHistory("u1"); // known: keeps its place
        // The newest entry comes first.
        assertEquals(Arrays.asList("u2", "u1"), UtilsKotlin.INSTANCE.getHistoryUrls());
        // Adding u3 to u55 makes 55 distinct URLs, and only 50 are kept: u55 at index 0 down to u6
        // at index 49, with u1 to u5 dropped.
        for (int i = 3; i <= 55; i++) UtilsKotlin.INSTANCE.addUrlToHistory("u" + i);
        List<String> history = UtilsKotlin.INSTANCE.getHistoryUrls();
        assertEquals(50, history.size());
        assertEquals("u55", history.get(0));
        assertEquals("u6", history.get(49));
        UtilsKotlin.INSTANCE.deleteHistoryUrl("u30");
        // Deleting one URL leaves 49.
        assertEquals(49, UtilsKotlin.INSTANCE.getHistoryUrls().size());
        assertFalse(UtilsKotlin.INSTANCE.getHistoryUrls().contains("u30"));
        UtilsKotlin.INSTANCE.deleteAllHistoryUrl();
        assertTrue(UtilsKotlin.INSTANCE.getHistoryUrls().isEmpty());
    }

    @Test
    public void downloadItemRoundTripsAndTakesExtFromPath() throws Exception {
        // Every field is set here, so the round trip is checked for all of them.
        JSONObject in = new JSONObject().put("filepath", "/d/a.mp4").put("media_type", "audio").put("duration", "61")
                .put("filesize", "2048").put("thumbnail", "http://t/a.jpg").put("local_thumbnail", "/d/a.jpg")
                .put("url", "http://h/a").put("title", "A").put("ext", "mp3").put("id", "17").put("percent", 42)
                .put("json_file_path", "/d/r.json").put("fileStatus", "42% Paused").put("isnew", true)
                .put("playlistid", "p1").put("playlistname", "List");
        JSONObject out = new JSONObject(new DownloadItem(in).toJson());
        // The output has the same key count, and each value is compared with its key as the
        // message.
        assertEquals(in.length(), out.length());
        for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, in.get(key), out.get(key));
        }
        DownloadItem bare = new DownloadItem(new JSONObject().put("filepath", "/x/clip.v2.mp4").put("url", "http://h/c"));
        // With no ext field, the ext is taken after the path's last dot and upper-cased:
        // "clip.v2.mp4" gives MP4.
        assertEquals("MP4", bare.getExt());
        // With no title, the title falls back to the url.
        assertEquals("http://h/c", bare.getTitle());
    }

    @Test
    public void playlistItemsAreNumberedForwardsOrBackwards() throws Exception {
        // The playlist position comes from the url's medl_pindex=3 and medl_ptotal=10.
        String url = "http://h/w?v=1&medl_pname=L&medl_pindex=3&medl_ptotal=10";
        YoutubeListItem item = new YoutubeListItem(new JSONObject().put("url", url).put("title", "T")
                .put("index", 3).put("playlistid", "p").put("current", true));
        assertTrue(item.isCheck()); // checked starts as current
        assertEquals("T", item.getTitle());
        item.setNumberical(true);
        // With numbering on, index 3 is padded to the digit count of total 10, which gives "03.".
        assertEquals("03.T", item.getTitle());
        item.setNumbericalOrder(1);
        // Order 1 counts from the end: 10 - 3 + 1 = 8, which gives "08.".
        assertEquals("08.T", item.getTitle());
        item.setUrl("http://h/w?v=1&medl_pindex=3&medl_ptotal=9");
        // With total 9, 9 - 3 + 1 = 7, one digit wide, which gives "7.".
        assertEquals("7.T", item.getTitle());
        item.setUrl("http://h/w?v=1");
        // A url with no playlist parameters gives the plain title.
        assertEquals("T", item.getTitle());
    }

    @Test
    public void urlParseSplitsBaseAndParams() {
        // Spaces are trimmed, the value x%20y is kept encoded, and b, which has no value, is
        // dropped.
        UrlUtil.UrlEntity e = UrlUtil.getInstance().parse("  http://h/p?a=1&b=&c=x%20y  ");
        assertEquals("http://h/p", e.baseUrl);
        assertEquals("1", e.params.get("a"));
        assertEquals("x%20y", e.params.get("c"));
        assertEquals(2, e.params.size()); // a key without a value is left out
        e = UrlUtil.getInstance().parse("http://h/p");
        assertEquals("http://h/p", e.baseUrl);
        // With no query, params is null rather than an empty map.
        assertNull(e.params);
        e = UrlUtil.getInstance().parse(" ");
        // Blank input leaves both fields null.
        assertNull(e.baseUrl);
        assertNull(e.params);
    }
}
