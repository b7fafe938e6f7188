/*
 * Wraps a DownloadItem with list-row state for display. The shared static ITEMS list holds the
 * rows. Each DummyItem keeps its own status text and percent, set from outside, while its title,
 * type, size and video flag are read through from the wrapped DownloadItem, which is fixed at
 * construction.
 */
package com.zenravex.unitube.fragments.dummy;

import com.zenravex.unitube.data.DownloadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 放置的是文件的基本信息，比如类型，标题，状态，序号，文件大小
 */
public class DummyContent {

    /**
     * Static and mutable, so every caller shares one list; it starts empty and nothing here adds
     * to it.
     */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    public static class DummyItem {
        private int percent;
        /**
         * Built from the clock in milliseconds at construction, so two items created within the
         * same millisecond get the same id.
         */
        private String id = System.currentTimeMillis() + "";
        private String filestatus;
        private DownloadItem downloadItem;

        public DownloadItem getDownloadItem() {
            return downloadItem;
        }

        public DummyItem(String fileStatus, DownloadItem downloadItem) {
            this.filestatus = fileStatus;
            this.downloadItem = downloadItem;
        }

        public String getId() {
            return id;
        }

        /**
         * Each read-through getter dereferences downloadItem, so an item built with null fails
         * here with NullPointerException.
         */
        public String getTitle() {
            return downloadItem.getTitle();
        }

        public String getItemtype() {
            return downloadItem.getFiletype();
        }

        public String getFilestatus() {
            return filestatus;
        }

        public void setFilestatus(String filestatus) {
            this.filestatus = filestatus;
        }

        public String getFilesize() {
            return downloadItem.getFileSizeText();
        }
        public Boolean getIsVideo() {
            return downloadItem.isVideo();
        }

        public int getPercent() {
            return percent;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }
}
