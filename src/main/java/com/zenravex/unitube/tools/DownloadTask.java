package com.zenravex.unitube.tools;

import com.zenravex.unitube.data.DownloadItem;

/**
 * An entry of DownloadService's task list: the item it downloads and its pause flag. Setting the
 * flag pauses the item's download.
 */
public class DownloadTask {
    private final DownloadItem itemInfo;
    private boolean pause = false;

    public DownloadTask(DownloadItem itemInfo) {
        this.itemInfo = itemInfo;
    }

    public DownloadItem getItemInfo() {
        return itemInfo;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
        if (pause) TinyDownloadManager.getInstance().stopDownload(itemInfo);
    }
}
