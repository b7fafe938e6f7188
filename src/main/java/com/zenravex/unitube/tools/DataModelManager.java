package com.zenravex.unitube.tools;

import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Views of Utils.downloadList for the download list and the playlists, and playlist deletion.
 */
public class DataModelManager {
    private static DataModelManager instance;

    public static DataModelManager getInstance() {
        if (instance == null) {
            instance = new DataModelManager();
        }
        return instance;
    }

    /**
     * Rows of the download list, in download order: single downloads as type 1 items and each
     * playlist with running items once, as a type 3 row at the place of its first item. Items
     * whose playlist is gone are shown as single downloads.
     */
    public List<DataModel> getDownlistForAdapter() {
        List<DataModel> rows = new ArrayList<>();
        Set<String> listIds = new HashSet<>();
        for (DownloadItem item : new ArrayList<>(Utils.downloadList)) {
            PlaylistItem playlist = item.isInPlayList() ? Utils.getPlaylistById(item.getPlaylistId()) : null;
            if (playlist == null) {
                rows.add(item);
            } else if (listIds.add(playlist.getId())) {
                PlaylistItem row = playlist.toDownloadRow();
                row.setShowCheckBox(item.isShowCheckBox());
                rows.add(row);
            }
        }
        return rows;
    }

    //列表中正在下载的项
    public List<DownloadItem> getDownloadItemByListId(String id) {
        List<DownloadItem> list = new ArrayList<>();
        for (DownloadItem item : new ArrayList<>(Utils.downloadList)) {
            if (item.getPlaylistId().equals(id)) {
                list.add(item);
            }
        }
        return list;
    }

    public List<DownloadItem> getDownloadMusicByListId(String id) {
        List<DownloadItem> list = new ArrayList<>();
        for (DownloadItem item : getDownloadItemByListId(id)) {
            if (!isVideo(item)) list.add(item);
        }
        return list;
    }

    public List<DownloadItem> getDownloadVideoByListId(String id) {
        List<DownloadItem> list = new ArrayList<>();
        for (DownloadItem item : getDownloadItemByListId(id)) {
            if (isVideo(item)) list.add(item);
        }
        return list;
    }

    // Before the engine reports the extension, the requested media type decides.
    private boolean isVideo(DownloadItem item) {
        return item.getExt().length() > 1 ? item.isVideo() : "video".equals(item.getFiletype());
    }

    /**
     * Deletes a whole playlist, as deleteListByItem does, and saves the lists.
     */
    public void deleteDownloadByItem(PlaylistItem item) {
        deleteListByItem(item);
        Utils.saveAllData();
    }

    /**
     * Deletes a whole playlist: running items, finished files, its folder and the entry.
     */
    public void deleteListByItem(PlaylistItem item) {
        for (DownloadItem downloadItem : getDownloadItemByListId(item.getId())) {
            deleteDownload(downloadItem);
        }
        PlaylistItem playlist = Utils.getPlaylistById(item.getId());
        if (playlist == null) return;
        for (DownloadItem file : playlist.getList()) {
            file.setDelete(true);
            String path = file.getFilepath();
            if (path != null && new File(path).exists()) new Utils.DeleteFileTask().execute(new File(path));
        }
        removePlaylist(playlist);
    }

    private void deleteDownload(DownloadItem item) {
        item.setDelete(true);
        Utils.removeFromDownloadList(item);
        TinyDownloadManager.getInstance().clearDownloadProcess(item);
        if (Utils.getBinder() != null) {
            Utils.getBinder().stopDownload(item);
        }
        String path = item.getFilepath();
        if (path != null && path.contains("temp")) {
            File dir = new File(path).getParentFile();
            if (dir != null && dir.exists()) new Utils.DeleteFileTask().execute(dir);
        }
        Utils.deleteLimitUrl(item.getUrl());
    }

    private void removePlaylist(PlaylistItem playlist) {
        playlist.setDelete(true);
        Utils.removeFromPlaylist(playlist);
        String filePath = playlist.getFilePath();
        if (filePath != null && new File(filePath).exists()) {
            new Utils.DeleteFileTask().execute(new File(filePath));
        }
    }
}
