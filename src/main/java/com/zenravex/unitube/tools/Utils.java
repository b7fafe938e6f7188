/*
 * Holds the app's process-wide static state and the helpers that work on it. The state is the
 * Application, the download handler and service binder, two list adapters, and the in-memory lists
 * of downloads, finished files, web icons and playlists. Those lists are turned into JSON strings
 * and stored in SharedPreferences under Constans.SAVA_DATA_KEY, and the read methods replace each
 * list when loading them back. setApplication must run before nearly everything else, because most
 * methods dereference the stored Application. deleteByItem ties the parts together: it flags the
 * item, drops it from the lists, stops its download, deletes its files in the background, prunes
 * empty playlists, notifies observers and saves every list. The remaining helpers deal with files,
 * the clipboard, text formatting, URL extraction, sorting, language and restarting.
 */
package com.zenravex.unitube.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.hjq.language.MultiLanguages;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.service.DownloadService;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Stored by setDownloadHandler and handed out by getDownloadHandler; nothing in this class
     * posts to it.
     */
    private static Handler downloadHandler;//下载的handler
    /**
     * Stays null until setBinder runs; deleteByItem and checkAutoDownload both test for null
     * before using it.
     */
    private static DownloadService.DownloadBinder binder;//下载的服务
    /**
     * Set by setApplication; until then every method that reads it throws NullPointerException.
     */
    private static Application application;//application
    /**
     * Persisted under the "downlist" key. readDownListFromLocal assigns a new list object here, so
     * any reference taken earlier keeps pointing at the old one.
     */
    public static List<DownloadItem> downloadList = new ArrayList<>();//下载列表
    /**
     * Persisted under the "files" key; readFileListFromLocal replaces the list object the same
     * way.
     */
    public static List<DownloadItem> fileListList = new ArrayList<>();//文件列表
    /**
     * Persisted under "icon_web"; readIconFromLocal tags each entry as WebIconInfo.TYPE_OTHER.
     */
    public static List<WebIconInfo> iconListList = new ArrayList<>();//图标列表
    /**
     * Persisted under "icon_hot_web"; readIconFromLocal tags each entry as WebIconInfo.TYPE_HOT.
     */
    public static List<WebIconInfo> hotListList = new ArrayList<>();//热门图标列表

    /**
     * Returned for type "downlist" and for any type that is not recognised.
     */
    private static VideoRecyclerViewAdapter videoRecyclerViewAdapter;//适配器 下载
    /**
     * Returned only for type "files".
     */
    private static VideoRecyclerViewAdapter fileRecycleViewAdapter;//适配器 文件

    /**
     * initDLAndFFmpeg sets this to true even when library init threw; checkAutoDownload waits for
     * it.
     */
    public static boolean isLoadAsset = false;//是否加载资源成功
    public static boolean isActiveByShare = false;//是否被分享启动
    /**
     * Makes checkAutoDownload start every download only once per process.
     */
    public static boolean isAutoDownloadStart = false;//是否自动下载全部

    /**
     * Persisted under the "playlist" key; deleteByItem removes playlists that have become empty.
     */
    public static List<PlaylistItem> playlistItemList = new ArrayList<>();//播放列表

    /**
     * hideActionMode finishes the mode and resets this to null.
     */
    public static ActionMode actionMode;//选择模式

    //获取下载位置
    public static File getDownloadLocation(String title) {
        //不存在位置就新建
        String appName = getApplication().getString(R.string.app_name);
        // Falls back to "/storage/emulated/0" when the "storage" setting is missing. With title
        // "Music" the result is /storage/emulated/0/<app name>/Music.
        String location_path = getSettingSharedPreferences().getString("storage", "/storage/emulated/0");

        String path = appName;
        // title must not be null. An empty title gives the bare app folder with no sub-folder.
        if (!title.equals("")) {
            path += "/" + title;
        }
        // mkdirs reports failure only through its return value, which is ignored, so the returned
        // File may not exist.
        File file = new File(location_path, path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    //获取一个新的临时下载目录
    public static String getOneTempDownloadDir() {
        // mkdir creates a single level, which is enough here because the app files dir already
        // exists.
        File dirFile = new File(application.getFilesDir(), "Meget-download");
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        File temnFile = new File(dirFile, "temp");
        // The folder name is the current time in milliseconds, so each call gets a fresh folder
        // unless two calls land in the same millisecond.
        File newTemn = new File(temnFile, System.currentTimeMillis() + "");
        if (!newTemn.exists()) {
            newTemn.mkdirs();
        }
        return newTemn.getAbsolutePath();
    }

    //获取日志文件夹
    public static String getLogFilesDir() {
        // Sits under the external storage root, so writing here depends on storage access being
        // available.
        File sdFile = Environment.getExternalStorageDirectory();
        File file = new File(sdFile, "Meget/logs");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    //日志大于100的时候进行清除
    public static Boolean deleleLogFilesByLimit() {
        // Keeps at most 100 entries in the log folder and schedules the rest for deletion.
        File dirFile = new File(getLogFilesDir());
        printMessage("meget:clear logs");
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            List<File> delList = new ArrayList<>();

            int deleteNum = 0;
            // With 130 entries deleteNum is 30, so the first 30 entries of listFiles are
            // collected. listFiles gives no order guarantee, so which entries are removed is not
            // chosen by age.
            if (files.length > 100) {
                deleteNum = files.length - 100;
            }
            for (int i = 0; i < files.length; i++) {
                if (deleteNum <= 0) {
                    break;
                }
                File file1 = files[i];
                if (file1.exists()) {
                    delList.add(file1);
                    deleteNum--;
                }
            }

            for (int i = 0; i < delList.size(); i++) {
                File file = delList.get(i);
                if (file.exists() && file.isFile()) {
                    // Each file gets its own background task, so the method returns before any
                    // file is actually gone.
                    new DeleteFileTask().execute(file);
                }
            }

        }
        // Returns false in every case, whatever was deleted.
        return false;
    }

    //把当前的下载限制列表写入文件
    public static File saveDownloadLimitToLocal(String data) {
        // Each level is created with mkdir, parent first, so this order of steps is required for
        // "packages" to exist.
        File dirFile = new File(application.getFilesDir(), "meget-download");
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File fileFile = new File(dirFile, "packages");
        if (!fileFile.exists()) {
            fileFile.mkdir();
        }
        File toJsonFile = new File(fileFile, "downlimit.json");
        try {
            // FileWriter truncates an existing file, so downlimit.json ends up holding only data.
            // A write failure is printed and the File is still returned.
            FileWriter fileWriter = new FileWriter(toJsonFile);
            fileWriter.flush();
            fileWriter.write(data);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toJsonFile;
    }

    /**
     * Counts the distinct strings in the stored limit list: ["a","b","a"] gives 2. If the text
     * fails to parse as a JSON array, the result is 0.
     */
    public static int getDownloadLimitNumber() {
        String data = readDownloadLimitJson();
        Set<String> set = new HashSet<>();
        int len = 0;
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.getString(i);
                if (!set.contains(item)) {
                    set.add(item);
                    len++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return len;
    }

    //读取当前的下载限制列表
    public static String readDownloadLimitJson() {
        // Reads the whole file in 1 KB chunks. When the file is missing or unreadable the method
        // returns "[]", so callers can always parse an array.
        try {
            File file = new File(application.getFilesDir(), "meget-download/packages/downlimit.json");
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            while ((len = fileInputStream.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, len);
            }
            fileInputStream.close();
            // Decodes with the platform default charset.
            return byteArrayOutputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "[]";
    }

    //删除一条downlimit.json的url
    public static void deleteLimitUrl(String url) {
        String data = readDownloadLimitJson();
        if (data == null) return;
        try {
            JSONArray jsonArray = new JSONArray(data);
            // Walks backwards so that removing index i does not shift the next unchecked element;
            // every copy of url is removed.
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                String item = (String) jsonArray.get(i);
                if (url.equals(item)) {
                    jsonArray.remove(i);
                }
            }
            // The list is written back even when nothing matched.
            saveDownloadLimitToLocal(jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //把当前的文件json写入到本地
    public static File saveDownloadJsonToLocal(String data) {
        File dirFile = new File(application.getFilesDir(), "meget-download");
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File fileFile = new File(dirFile, "packages");
        if (!fileFile.exists()) {
            fileFile.mkdir();
        }
        // Each call writes a new file named with a timestamp; earlier files stay where they are.
        File toJsonFile = new File(fileFile, "tinybug" + System.currentTimeMillis() + ".json");
        try {
            FileWriter fileWriter = new FileWriter(toJsonFile);
            fileWriter.flush();
            fileWriter.write(data);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toJsonFile;
    }

    //读取当前的下载的文件json
    public static String readDownloadJsonByPath(String path) {
        try {
            File file = new File(path);
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            while ((len = fileInputStream.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, len);
            }
            fileInputStream.close();
            return byteArrayOutputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //设置全局APP
    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    //build Toast
    public static void showToast(String text) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(application, text, Toast.LENGTH_LONG).show();
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cmb = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("copy", text));
        // The confirmation text is fixed English, whatever the app language is.
        showToast("Text copied to clipboard");
    }

    public static String getCopyFromClipboard() {
        ClipboardManager cmb = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cmb.getPrimaryClip(); // null when nothing was copied; a non-text item has no text
        // Returns "" when the clipboard is empty, holds no items, or its first item has no text.
        return clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null ? "" : clip.getItemAt(0).getText().toString();
    }


    //printMessage
    public static void printMessage(String... args) {
        // Each argument is followed by one space: ("a","b") prints "a b ". The output goes to
        // System.out.
        String info = "";
        for (int i = 0; i < args.length; i++) {
            info += args[i] + " ";
        }
        System.out.println(info);

    }


    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard without any extra conditions; the editText's window token
        // picks which window it is hidden from.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

    }

    public static void showSoftKeyboard(View view) {
        if (view != null) {
            // The view is made focusable and focused before showSoftInput, since the input method
            // only attaches to a focused view.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    //DOWNLOAD相关
    public static void setDownloadHandler(Handler downloadHandler1) {
        downloadHandler = downloadHandler1;
    }

    public static Handler getDownloadHandler() {
        return downloadHandler;
    }

    public static DownloadService.DownloadBinder getBinder() {
        return binder;
    }

    public static void setBinder(DownloadService.DownloadBinder binder1) {
        binder = binder1;
    }

    //FILETYPE获取适配器
    public static VideoRecyclerViewAdapter getVideoRecyclerViewAdapter(String type) {
        // Any type other than "files" returns the download adapter.
        switch (type) {
            case "files":
                return fileRecycleViewAdapter;
            case "downlist":
                return videoRecyclerViewAdapter;
            default:
                return videoRecyclerViewAdapter;

        }
    }

    public static void setVideoRecyclerViewAdapter(VideoRecyclerViewAdapter videoRecyclerViewAdapter1, String type) {
        // Types other than "files" and "downlist" are ignored, so nothing is stored for them.
        switch (type) {
            case "files":
                fileRecycleViewAdapter = videoRecyclerViewAdapter1;
                break;
            case "downlist":
                videoRecyclerViewAdapter = videoRecyclerViewAdapter1;
                break;
        }
    }

    //复制操作
    public static boolean copyFile(String oldPathStr, String newPathStr) {
        // The source checks run on the caller's thread; the copy itself runs in CopyFileTask. A
        // true result only means the copy was started, and its outcome never reaches the caller.
        try {
            File oldFile = new File(oldPathStr);
            if (!oldFile.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            File newFile = new File(newPathStr);
            new CopyFileTask().execute(oldFile, newFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void saveAllData() {//储存数据
        // Saves downloads, then files, then playlists, each with a synchronous commit.
        saveDownListToLocal();
        saveFileListToLocal();
        savePlaylistToLocal();
    }

    public static void deleteByItem(DataModel item) {
        // The flag is set first so that saveDownListToLocal and saveFileListToLocal skip the item
        // even if another reference to it survives.
        item.setDelete(true);
        // Type 1 is handled as a DownloadItem; every other type is cast to PlaylistItem.
        if (item.getType() == 1) {
            DownloadItem downloadItem = (DownloadItem) item;
            removeFromDownloadList(downloadItem);
            removeFromFileList(downloadItem);
            // The download is stopped both through the service binder, when one is bound, and
            // through TinyDownloadManager.
            if (Utils.getBinder() != null) {
                Utils.getBinder().stopDownload(downloadItem);
            }
            TinyDownloadManager.getInstance().stopDownload(downloadItem);
            // getFilepath must not be null, or new File throws.
            File file = new File(downloadItem.getFilepath());
            // an unfinished download's file lies in a temp folder of its own, which goes with it
            if (!downloadItem.isComplete() && file.getParentFile() != null) file = file.getParentFile();

            //删除下载文件
            if (file.exists()) new DeleteFileTask().execute(file);
            // getPlaylistId must not be null; an empty id skips all the playlist cleanup.
            if (downloadItem.getPlaylistId().length() > 0) {
                PlaylistItem playlistItem = Utils.getPlaylistById(downloadItem.getPlaylistId());
                if (playlistItem != null) playlistItem.deleteFileByItem(downloadItem);
                // Iterates backwards because removeFromPlaylist shrinks the list. Every playlist
                // is checked, not only the item's own, and any with no entries and no download
                // items is removed along with its folder.
                for (int n = playlistItemList.size() - 1; n >= 0; n--) {
                    PlaylistItem playlist = playlistItemList.get(n);
                    List<DownloadItem> downloadItemList = DataModelManager.getInstance().getDownloadItemByListId(playlist.getId());
                    if (playlist.getList().size() == 0 && downloadItemList.size() == 0) {
                        Utils.removeFromPlaylist(playlist);
                        //删除关联播放列表文件
                        String filePath = playlist.getFilePath();
                        if (filePath != null) {
                            File dir = new File(filePath);
                            if (dir.exists()) new DeleteFileTask().execute(dir);
                        }
                    }

                }

            }
        } else {
            PlaylistItem playlistItem = (PlaylistItem) item;
            DataModelManager.getInstance().deleteListByItem(playlistItem);
        }
        // Observers hear about the deletion before the lists are saved.
        ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "delete", item);
        saveAllData();
    }

    public static void readPlaylistFromLocal() {
        // Reads the JSON array stored under "playlist", defaulting to "[]".
        SharedPreferences sheredPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        String listStr = sheredPreferences.getString("playlist", "[]");
        // The list is replaced before parsing starts, so a parse error leaves it holding only the
        // items read before the error.
        playlistItemList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(listStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Android's JSONArray.getString also turns a nested object into its JSON text, so
                // entries can be stored either as objects or as strings.
                String fileJson = jsonArray.getString(i);
                JSONObject jsonObject = new JSONObject(fileJson);
                PlaylistItem item = new PlaylistItem();
                item.fromJson(jsonObject);
                playlistItemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every playlist, including empty ones, with no delete-flag filter.
     */
    public static void savePlaylistToLocal() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < playlistItemList.size(); i++) {
            jsonArray.put(playlistItemList.get(i).toJson());
        }
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("playlist", jsonArray.toString());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void saveDownListToLocal() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadItem downloadItem = downloadList.get(i);
            //需要移除的项
            boolean isRemove = downloadItem.isDelete();
            if (!isRemove) {
                jsonArray.put(downloadList.get(i).toJson());
            }
        }
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("downlist", jsonArray.toString());
        editor.commit();

    }

    /**
     * Both icon lists are written in a single commit, so they stay consistent with each other.
     */
    public static void saveIconToLocal() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < iconListList.size(); i++) {
            jsonArray.put(iconListList.get(i).toJson());
        }
        //初始化热门项
        JSONArray jsonArrayHot = new JSONArray();
        for (int i = 0; i < hotListList.size(); i++) {
            jsonArrayHot.put(hotListList.get(i).toJson());
        }
        //保存数据
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("icon_web", jsonArray.toString());
        editor.putString("icon_hot_web", jsonArrayHot.toString());
        editor.commit();

    }

    public static void readIconFromLocal() {
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        String iconJsons = sharedPreferences.getString("icon_web", "[]");
        String hotJsons = sharedPreferences.getString("icon_hot_web", "[]");
        iconListList = new ArrayList<>();
        hotListList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(iconJsons);
            for (int i = 0; i < jsonArray.length(); i++) {
                String fileJson = jsonArray.getString(i);
                JSONObject jsonObject = new JSONObject(fileJson);
                WebIconInfo webIconInfo = new WebIconInfo(jsonObject);
                // The type is taken from which key the entry came from, overriding whatever was
                // stored.
                webIconInfo.setType(WebIconInfo.TYPE_OTHER);
                iconListList.add(webIconInfo);
            }
            //读取热门项
            JSONArray jsonHotArray = new JSONArray(hotJsons);
            for (int i = 0; i < jsonHotArray.length(); i++) {
                String fileJson = jsonHotArray.getString(i);
                JSONObject jsonObject = new JSONObject(fileJson);
                WebIconInfo webIconInfo = new WebIconInfo(jsonObject);
                webIconInfo.setType(WebIconInfo.TYPE_HOT);
                hotListList.add(webIconInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void readDownListFromLocal() {
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        // Entries are parsed the same way as in readPlaylistFromLocal.
        String listStr = sharedPreferences.getString("downlist", "[]");
        downloadList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(listStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                String fileJson = jsonArray.getString(i);
                printMessage(fileJson);
                JSONObject jsonObject = new JSONObject(fileJson);
                DownloadItem downloadItem = new DownloadItem(jsonObject);
                //根据当前状态进行修改
                String status = downloadItem.getFileStatus();
                // Any status that does not contain the localized pause text is replaced by that
                // text, so every restored download comes back paused. Example: a status such as
                // "Downloading 40%" becomes the pause string.
                status = status.indexOf(application.getString(R.string.pause)) == -1 ? application.getString(R.string.pause) : downloadItem.getFileStatus();
                downloadItem.setFileStatus(status);
                // addToDownlist drops entries whose id is already present.
                addToDownlist(downloadItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void readFileListFromLocal() {
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        String listStr = sharedPreferences.getString("files", "[]");
        fileListList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(listStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                String fileJson = jsonArray.getString(i);
                printMessage(fileJson);
                JSONObject jsonObject = new JSONObject(fileJson);
                DownloadItem downloadItem = new DownloadItem(jsonObject);
                String status = downloadItem.getFileStatus();
                File file = new File(downloadItem.getFilepath());
                //根据当前状态进行修改
                if (downloadItem.isComplete() && !file.exists()) {
                    status = "DELETE";
                }
                downloadItem.setFileStatus(status);
                fileListList.add(downloadItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveFileListToLocal() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < fileListList.size(); i++) {
            DownloadItem downloadItem = fileListList.get(i);
            //移除的列表
            boolean isRemove = downloadItem.isDelete();
            // Same rule as saveDownListToLocal: items flagged as deleted are not written.
            if (!isRemove) {
                jsonArray.put(fileListList.get(i).toJson());
            }
        }
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("files", jsonArray.toString());
        editor.commit();
    }

    public static SharedPreferences getSharedPreferences(String name) {
        // MODE_PRIVATE keeps the named preferences file private to this app.
        return application.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSettingSharedPreferences() {
        // These are the default settings preferences, such as "storage", "language" and
        // "autodownload", kept apart from the SAVA_DATA_KEY data file.
        return PreferenceManager
                .getDefaultSharedPreferences(application);
    }

    public static void saveUserSettings(String key, String data) {
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, data);
        editor.commit();
    }

    public static String getUsetSettings(String key) {
        SharedPreferences sharedPreferences = application
                .getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        // Returns "" when the key is absent.
        return sharedPreferences.getString(key, "");
    }

    /**
     * A value that cannot be parsed stays 0 and gives "00:00". Positive input gives HH:MM:SS:
     * 3725.5 gives hours 1, mins 125.5/60 = 2, seconds 5, so "01:02:05".
     */
    public static String formatSeconds(String datas) {
        float data = 0;
        try {
            data = Float.parseFloat(datas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result;
        if (data <= 0) {
            result = "00:00";
            return result;
        }
        int hours = (int) Math.floor(data / (60 * 60));
        int mins = (int) ((data % (60 * 60)) / 60);
        int seconds = (int) (data % 60);
        result = String.format("%02d:%02d:%02d", hours, mins, seconds);
        return result;
    }


    //filelist操作
    public static boolean addToFileList(DownloadItem downloadItem) {
        // Adds without any duplicate check and returns false in every case.
        fileListList.add(downloadItem);
        return false;
    }

    public static boolean removeFromFileList(DownloadItem downloadItem) {
        return fileListList.remove(downloadItem);
    }

    //downlist操作
    public static boolean addToDownlist(DownloadItem downloadItem) {
        // Compares by id; if the id is already present, nothing is added and the method returns
        // false.
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadItem download = downloadList.get(i);
            if (download.getId().equals(downloadItem.getId())) {
                return false;
            }
        }
        downloadList.add(downloadItem);
        return true;
    }

    public static PlaylistItem getPlaylistById(String id) {
        for (int n = 0; n < playlistItemList.size(); n++) {
            PlaylistItem listItem = playlistItemList.get(n);
            if (listItem.getId().equals(id)) {
                return listItem;
            }
        }
        return null;
    }

    public static boolean removeFromDownloadList(DownloadItem downloadItem) {
        //只需要从downlodlist 中移除，不要构造对象
        return downloadList.remove(downloadItem);
    }

    //playlist
    public static boolean addToPlaylist(PlaylistItem playlistItem) {
        return playlistItemList.add(playlistItem);
    }

    public static boolean removeFromPlaylist(PlaylistItem playlistItem) {
        return playlistItemList.remove(playlistItem);
    }

    //根据名字进行搜索
    public static List<DataModel> getSearchByName(List list1, String searchText) {
        List<DataModel> list = new ArrayList<>();
        Pattern pattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < list1.size(); i++) {
            DataModel dataModel = (DataModel) list1.get(i);
            Matcher matcher = pattern.matcher(dataModel.getTitle());
            if (matcher.find()) {
                list.add(dataModel);
            }
        }
        return list;
    }

    /**
     * Filters by orderBy first, then sorts a copy by sortName. sortType 0 sorts ascending and any
     * other value reverses it. An unknown orderBy yields an empty list, and an unknown sortName
     * returns the filtered list unsorted.
     */
    public static List<DownloadItem> getSortListByType(List<DownloadItem> list1, String orderBy, String sortName, int sortType) {
        List<DownloadItem> list = new ArrayList<>();

        //优先按照类型筛选
        switch (orderBy) {
            case "ALL":
                for (int i = 0; i < list1.size(); i++) {
                    list.add(list1.get(i));
                }
                break;
            case "AUDIO":
            // "AUDIO" and "MUSIC" are the same filter.
            case "MUSIC":
                for (int i = 0; i < list1.size(); i++) {
                    DownloadItem downloadItem = list1.get(i);
                    if (downloadItem.isMusic()) {
                        list.add(downloadItem);
                    }
                }
                break;
            case "VIDEO":
                for (int i = 0; i < list1.size(); i++) {
                    DownloadItem downloadItem = list1.get(i);
                    if (downloadItem.isVideo()) {
                        list.add(downloadItem);
                    }
                }
                break;
        }
        switch (sortName) {
            case "Title":
                Collections.sort(list, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem item1, DownloadItem item2) {
                        // Compares with the default-locale Collator, so titles sort in the way the
                        // user's language expects rather than by raw char codes.
                        int result = Collator.getInstance().compare(item1.getTitle(), item2.getTitle());
                        return sortType == 0 ? result : -result;
                    }
                });
                return list;
            case "Duration":
                Collections.sort(list, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem item1, DownloadItem item2) {
                        Utils.printMessage(item1.getDuration() + "|" + item2.getDuration());
                        // Durations are parsed from strings and floored to whole seconds: 90.7
                        // against 30.2 gives 90 - 30 = 60, so the first item sorts later. A
                        // non-numeric duration throws NumberFormatException.
                        Double duration1 = Math.floor(Double.valueOf(item1.getDuration()));
                        Double duration2 = Math.floor(Double.valueOf(item2.getDuration()));
                        Long result = Double.valueOf(duration1 - duration2).longValue();

                        Utils.printMessage(duration1 + "|" + duration2 + "|" + result);

                        return Long.valueOf(sortType == 0 ? result : -result).intValue();
                    }
                });
                return list;
            case "Size":
                Collections.sort(list, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem item1, DownloadItem item2) {
                        Double size1 = Math.floor(Double.valueOf(item1.getSize()));
                        Double size2 = Math.floor(Double.valueOf(item2.getSize()));
                        Long result = Double.valueOf(size1 - size2).longValue();
                        // Long.signum keeps the result at -1, 0 or 1, however large the gap in
                        // size is.
                        return Long.signum(sortType == 0 ? result : -result);
                    }
                });
                return list;
            case "Type":
                Collections.sort(list, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem item1, DownloadItem item2) {
                        // Compares filetype strings by plain String.compareTo, which is
                        // case-sensitive.
                        int result = item1.getFiletype().compareTo(item2.getFiletype());
                        return sortType == 0 ? result : -result;
                    }
                });
                return list;
            case "Date Added":
                Collections.sort(list, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem item1, DownloadItem item2) {
                        // Ids are parsed as longs, so a non-numeric id throws
                        // NumberFormatException.
                        int result = Long.valueOf(item1.getId()).compareTo(Long.valueOf(item2.getId()));
                        return sortType == 0 ? result : -result;
                    }
                });
                return list;
            default:
                return list;
        }

    }

    //访问剪贴板
    public static void getClipboardContent(final Activity activity, final Function function) {
        // The read is posted to the UI thread, and function is called only when the clipboard
        // holds at least one item.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    CharSequence text = clipData.getItemAt(0).getText();
                    // A first item without text, such as a URI-only clip, is passed on as "".
                    String clipboardContent = text != null ? text.toString() : "";
                    function.function(clipboardContent);
                }
            }
        });
    }

    public static void changeMenuItemColor(Menu menu, int colorResId) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other users of the same resource.
                drawable.mutate();
                int color = application.getResources().getColor(colorResId);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public static int getRandColor() {
        Random random = new Random();

        // Each channel is a random value 0 to 255 written as hex and padded to two digits: 10, 255
        // and 0 give "#0AFF00". With six digits parseColor sets full opacity.
        String R = Integer.toHexString(random.nextInt(256)).toUpperCase();

        String G = Integer.toHexString(random.nextInt(256)).toUpperCase();

        String B = Integer.toHexString(random.nextInt(256)).toUpperCase();

        R = R.length() == 1 ? "0" + R : R;
        G = G.length() == 1 ? "0" + G : G;
        B = B.length() == 1 ? "0" + B : B;
        return Color.parseColor("#" + R + G + B);

    }

    //震动 vibrator
    public static void vibrator(long milliseconds) {
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        // Needs the VIBRATE permission.
        vibrator.vibrate(milliseconds);
    }

    public static void ShareFile(Context context, String filePath, String filetype) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        File shareFile = new File(filePath);
        try {
            // The authority is the package name plus ".fileprovider" and has to match the provider
            // declared for the app. A file outside its configured paths throws, which the catch
            // below prints and ignores.
            Uri shareUri = FileProvider.getUriForFile(application.getApplicationContext(), application.getPackageName() + ".fileprovider", shareFile);
            // NEW_TASK allows context to be a non-Activity context.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

            shareIntent.setType(filetype);//设置分享内容的类型
            context.startActivity(Intent.createChooser(shareIntent, application.getResources().getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化youtube-dl
    public static void initDLAndFFmpeg() {
        // The two versions are only printed before the local version is updated.
        String oldVersion = Tools.getLocalVersionName(application);
        String newVersion = Tools.getVersionName(application.getBaseContext());
        printMessage("meget-> old version:" + oldVersion + "|new version:" + newVersion);
        try {
            // Init failure is only printed; the asset flag and INIT_COMPLETE are still set and
            // sent afterwards.
            YoutubeDL.getInstance().init(application);
        } catch (YoutubeDLException e) {
            e.printStackTrace();
        }
        Tools.setLocalVersion(application);
        isLoadAsset = true;
        // Observers are told only after isLoadAsset is true, so a checkAutoDownload triggered by
        // this event sees the library as loaded.
        ObservableManager.newInstance().notify(EventName.INIT_COMPLETE);
    }

    /**
     * Starts all downloads at most once per process, and only after the service binder is set and
     * the library is loaded (called on both). "autodownload" defaults to true.
     */
    public static void checkAutoDownload() {
        //检测是否自动下载
        Boolean autoDownload = Utils.getSettingSharedPreferences().getBoolean("autodownload", true);
        // Tools.isCanDownload decides from the network settings whether a download may start now.
        Boolean canDownload = Tools.isCanDownload();//判断是否允许移动网络下载
        //判断是否可以激活自动下载
        if (autoDownload && canDownload && !isAutoDownloadStart && Utils.getBinder() != null && isLoadAsset) {
            TinyDownloadManager.getInstance().startAllDownload();
            // The flag is set only after a start, so a call made while any condition is unmet can
            // be repeated later.
            isAutoDownloadStart = true;
        }
    }


    //提取URL的网址
    public static String getCompleteUrl(String url1) {
        String regex = "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
        Pattern p = Pattern.compile(
                regex, Pattern.CASE_INSENSITIVE
        );
        // If nothing matches, group() throws IllegalStateException, which is caught, so the result
        // is "".
        Matcher m = p.matcher(url1);
        m.find();
        String url = "";
        try {
            url = m.group();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static List<String> getCompleteUrls(String url1) {
        String pattern = "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(url1);
        List<String> urlList = new ArrayList<>();
        while (matcher.find()) {
            urlList.add(matcher.group());
        }
        return urlList;
    }

    //根据地址查询downitem
    public static DownloadItem findDownloadItemByUrl(String url) {
        // Returns the first download whose url equals the given one exactly, or null.
        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem downloadItem = Utils.downloadList.get(i);
            if (downloadItem.getUrl().equals(url)) {
                return downloadItem;
            }
        }
        return null;
    }
    /**
     * Returns the first file entry whose url equals the given one exactly, or null.
     */
    public static DownloadItem findFileItemByUrl(String url) {
        for (int i = 0; i < Utils.fileListList.size(); i++) {
            DownloadItem downloadItem = Utils.fileListList.get(i);
            if (downloadItem.getUrl().equals(url)) {
                return downloadItem;
            }
        }
        return null;
    }


    public static void hideActionMode() {
        if (actionMode != null) {
            // The field is cleared after finishing, so a repeated call does nothing.
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Reads the whole file and decodes it as UTF-8. Any failure returns "" and logs the stack
     * trace, and successful reads log the full text at debug level.
     */
    public static String readFileString(File file) {
        String readText = "";
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buff = new byte[1024];
            int hasRead;
            ByteArrayOutputStream builder = new ByteArrayOutputStream(); // decoded whole, so no character is split
            while ((hasRead = fileInputStream.read(buff)) > 0) {
                builder.write(buff, 0, hasRead);
            }
            readText = builder.toString("UTF-8");
            Log.d("msg", "readSaveFile: \n" + readText);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readText;
    }

    public static void deleteAllFiles(File root) {
        // Deletes the contents of root depth-first, so each folder is empty before its own delete;
        // root itself is kept. For a plain file listFiles returns null, so the recursive call does
        // nothing, and failed deletes are silently skipped.
        File[] files = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (f.exists()) {
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
    }

    //检测 文件是否可以使用(为了实现同名文件可以重命名)
    public static String checkFilePathAvailable(String filePath) {
        // Takes the name after the last "/"; with no slash the whole path is the name.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        return checkPathPrivate(filePath, fileName, 1);
    }

    /**
     * If the path is taken, inserts "(n)" before the last dot of the original name and tries again
     * with n+1. If /d/a.mp4 and /d/a(1).mp4 both exist, the result is /d/a(2).mp4. The name must
     * contain a dot once a clash happens.
     */
    private static String checkPathPrivate(String filePath, String fileName, int reName) {
        File file = new File(filePath);
        if (file.exists()) {
            int line = filePath.lastIndexOf("/");
            int dot = fileName.lastIndexOf(".");
            // The new name is always built from the original fileName, so suffixes never pile up
            // as "(1)(2)".
            String newName = fileName.substring(0, dot) + "(" + reName + ")" + fileName.substring(dot);
            filePath = filePath.substring(0, line + 1) + newName;
            filePath = checkPathPrivate(filePath, fileName, reName + 1);
        }
        return filePath;
    }

    //限制字符串的长度 默认算法
    public static String limitString(String title_info, int maxLen, Boolean isShowPoint) {
        double num = 0;//字符串长度
        for (int i = 0; i < title_info.length(); i++) {
            num += title_info.substring(i, i + 1).matches("[\\u4e00-\\u9fa5]") ? 2 : 1;
            if (num >= maxLen) {
                title_info = title_info.substring(0, i);
                if (isShowPoint)
                    title_info += "...";
                return title_info;
            }
        }
        return title_info;
    }

    //数字变成带0
    public static String toNumerical(int num, int maxNum) {
        // Pads num to the digit count of maxNum and adds a dot: 7 with maxNum 120 gives "007.",
        // and with maxNum 9 gives "7.".
        String sNum = String.valueOf(maxNum);
        String sx = "%0" + String.valueOf(sNum.length()) + "d.";
        if (sNum.length() == 1)//十进制
            sx = "%1d.";
        return String.format(sx, num);
    }

    //对字符进行编译处理
    public static String encoding(String input) {
        if (input == null) return "";
        StringBuilder output = new StringBuilder();
        if (input != null) {
            input = input.trim();
            for (int i = 0; i < input.length(); i++) {
                Character c = input.charAt(i);
                switch (c) {
                    case '-':
                    case '/':
                    case '"':
                    case '\\':
                    case '|':
                    case '<':
                    case '>':
                    case '*':
                    case '+':
                    case '=':
                    case '%':
                    case '\'':
                        output.append("_");
                        break;
                    case ':':
                        output.append("：");
                        break;
                    case '?':
                        output.append("？");
                        break;
                    default:
                        output.append(c);
                        break;
                }

            }
        }
        return output.toString();
    }

    public static boolean isRegister() {
        // Reads from the Constans.REGISTER file and defaults to false when nothing is stored.
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.REGISTER, Context.MODE_PRIVATE);
        return Boolean.valueOf(sharedPreferences.getBoolean("register", false));
    }

    public static void unRegister() {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.REGISTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("register", false);
        // apply writes in the background, unlike the commit calls used for the data lists.
        editor.apply();
    }

    public static void register(String valuekey) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.REGISTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the flag and the key together in a single edit.
        editor.putBoolean("register", true);
        editor.putString("key", valuekey);
        editor.apply();
    }

    public static void changeLanguage(Boolean isRestart) {
        String language = Utils.getSettingSharedPreferences()
                .getString("language", "");
        // When no language is stored, nothing changes and no restart happens.
        if (!language.equals("")) {
            switch (language) {
                case "简体中文":
                    MultiLanguages.setAppLanguage(application, Locale.SIMPLIFIED_CHINESE);
                    break;
                case "繁體中文":
                    MultiLanguages.setAppLanguage(application, Locale.TRADITIONAL_CHINESE);
                    break;
                case "English":
                    MultiLanguages.setAppLanguage(application, Locale.ENGLISH);
                    break;
                case "Português":
                    MultiLanguages.setAppLanguage(application, new Locale("pt"));
                    break;
                case "Français":
                    MultiLanguages.setAppLanguage(application, new Locale("fr"));
                    break;
                case "Español":
                    MultiLanguages.setAppLanguage(application, new Locale("es"));
                    break;
                case "日本語":
                    MultiLanguages.setAppLanguage(application, new Locale("ja"));
                    break;
                case "Deutsch":
                    MultiLanguages.setAppLanguage(application, new Locale("de"));
                    break;
                case "Italiano":
                    MultiLanguages.setAppLanguage(application, new Locale("it"));
                    break;
                // A name not listed above clears the app-level override.
                default:
                    MultiLanguages.clearAppLanguage(application);
                    break;
            }

            // A restart happens only when a language setting exists and isRestart is true.
            if (isRestart) {
                try {
                    restartByActivityManager(application);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    //方式一：使用Intent+KillProcess方式重启
    public static void restartByKillProcess(Context context, Class<?> clazz) {
        // The activity is started before the process is killed, so the launch request has already
        // reached the system when killProcess ends this process.
        Intent intent = new Intent(context, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //方式二：使用FLAG_ACTIVITY_CLEAR_TOP方式重启
    public static void restartByClearTop(Context context) {
        // The package must have a launcher activity, or getLaunchIntentForPackage returns null and
        // addFlags throws.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP finishes the activities above the launcher activity if it is already in the
        // task, which returns the app to its start screen without ending the process.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    //方式三：使用系统API：restartPackage
    public static void restartBySystemApi(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks the system to restart the whole package by name.
        manager.restartPackage(context.getPackageName());
    }

    //方式四：使用ActivityManager+KillProcess方式重启
    public static void restartByActivityManager(Context context) throws ClassNotFoundException {
        String pkg = context.getPackageName();
        // The launcher activity's class name is read up front, before the process is touched;
        // without a launcher activity this throws NullPointerException.
        String cls = context.getPackageManager().getLaunchIntentForPackage(pkg)
                .getComponent().getClassName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Takes the first task reported by getRunningTasks and moves it to the front along with
        // the home screen.
        int ID = manager.getRunningTasks(1).get(0).id;
        manager.moveTaskToFront(ID, ActivityManager.MOVE_TASK_WITH_HOME);
        // 杀死该应用进程
        android.os.Process.killProcess(android.os.Process.myPid());
        manager.restartPackage(pkg);
        context.startActivity(new Intent(context, Class.forName(cls)));
    }

    public static String changeWwwToSecondLevelDomain(String str) {
        try {
            URL url = new URL(str);
            String host = url.getHost();
            return str.replaceFirst(host, host.replaceFirst("^[^.]+\\.", "www."));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 移除所有表情符号
     */
    public static String removeEmoji(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char hs = str.charAt(i);
            if (!isEmojiCharacter(hs)) {
                stringBuilder.append(hs);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 验证当前字符是否是表情符号
     *
     * @param codePoint 比较的单个字符
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // A char counts as emoji when it falls outside the listed ranges; surrogate halves 0xD800
        // to 0xDFFF and 0xFFFE or 0xFFFF are among them.
        return !(codePoint == 0x0 || codePoint == 0x9 || codePoint == 0xA
                || codePoint == 0xD || codePoint >= 0x20 && codePoint <= 0xD7FF
                || codePoint >= 0xE000 && codePoint <= 0xFFFD
                || codePoint >= 0x10000 && codePoint <= 0x10FFFF);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // The radius is half the shorter side: a square bitmap turns into a circle, and 200x100
        // turns into a pill with radius 50.
        int radius = Math.min(h / 2, w / 2);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The CLAMP shader paints the source pixels inside the rounded rectangle. The new
        // ARGB_8888 bitmap starts fully transparent, so the cut corners stay clear.
        Shader sha = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(sha);
        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        return output;
    }

    /**
     * Deletes files or whole folders in the background.
     */
    public static class DeleteFileTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... files) {
            // A folder is emptied first, because File.delete fails on a non-empty folder.
            for (File file : files) {
                if (file.isDirectory()) deleteAllFiles(file);
                file.delete();
            }
            return null;
        }
    }

    /**
     * Copies params[0] to params[1] in the background, making the target's folder first.
     */
    public static class CopyFileTask extends AsyncTask<File, Void, Boolean> {
        @Override
        protected Boolean doInBackground(File... files) {
            // Expects exactly two files: files[0] is the source and files[1] the target.
            File parent = files[1].getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // try-with-resources closes both streams even if the copy fails. An existing target is
            // overwritten.
            try (InputStream in = new FileInputStream(files[0]); OutputStream out = new FileOutputStream(files[1])) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
