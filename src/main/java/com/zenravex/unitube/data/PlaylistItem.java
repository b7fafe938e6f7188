package com.zenravex.unitube.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its finished files (list) and the folder they are stored in. The download items
 * still running are found in Utils.downloadList by playlist id.
 */
public class PlaylistItem extends DataModel {
    /**
     * A null value means no folder is recorded, and DownloadFragment.onFinish then picks a folder
     * under the download location from the playlist name.
     */
    private String filePath = null;//列表文件夹
    private List<DownloadItem> list = new ArrayList<>();//已完成的文件

    public PlaylistItem() {
        viewType = 2;
    }

    /**
     * A row for the download list (type 3) that shares this playlist's id, title, folder and files.
     */
    public PlaylistItem toDownloadRow() {
        PlaylistItem row = new PlaylistItem();
        row.viewType = 3;
        row.id = id;
        row.title = title;
        row.url = url;
        row.filePath = filePath;
        // The row shares this list object rather than a copy, so a file added to either playlist
        // is seen by both.
        row.list = list;
        return row;
    }

    public List<DownloadItem> getList() {
        return list;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Counts only items whose isMusic is true. An item that counts as neither music nor video adds
     * to neither total.
     */
    public int getMusicNumber() {
        int number = 0;
        for (DownloadItem item : list) {
            if (item.isMusic()) number++;
        }
        return number;
    }

    public int getVideoNumber() {
        int number = 0;
        for (DownloadItem item : list) {
            if (item.isVideo()) number++;
        }
        return number;
    }

    /**
     * Removes one element equal to item. Returns false, and changes nothing, when there is none.
     */
    public boolean deleteFileByItem(DownloadItem item) {
        return list.remove(item);
    }

    @Override
    public void fromJson(JSONObject object) {
        id = object.optString("id");
        title = object.optString("title");
        url = object.optString("url");
        // isNull covers both a missing key and a JSON null, so either one leaves filePath null.
        filePath = object.isNull("filepath") ? null : object.optString("filepath");
        list = new ArrayList<>();
        JSONArray array = object.optJSONArray("list");
        // A missing "list" key leaves the playlist with an empty list.
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            try {
                // Each entry is parsed from its string form. An entry that fails to parse is
                // logged and skipped, and the rest still load.
                list.add(new DownloadItem(new JSONObject(array.getString(i))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", title);
            json.put("url", url);
            // A null filePath puts no key, and fromJson reads that back as null.
            json.put("filepath", filePath);
            JSONArray array = new JSONArray();
            for (DownloadItem item : list) {
                // Items marked deleted are left out of the saved JSON but stay in memory until the
                // list is reread.
                if (!item.isDelete()) array.put(item.toJson());
            }
            json.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
