package com.zenravex.unitube.tools;

import com.zenravex.unitube.data.DownloadItem;

/**
 * An entry of DownloadService's task list: the item it downloads and its pause flag.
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
    }
}
