/*
 * Bound service that runs downloads in the foreground and keeps one notification per DownloadItem.
 * The binder from onBind is the control surface: download hands the item to TinyDownloadManager
 * and records a notification id and a DownloadTask, updateProgress redraws that notification, and
 * stopDownload shows the finished state, cancels it and drops the id. onBind must run before any
 * binder call, because it creates the channel and the NotificationManager that the other calls
 * use.
 */
package com.zenravex.unitube.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenravex.unitube.BottomNavigationViewActivity;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.fragments.dummy.DummyContent;
import com.zenravex.unitube.tools.DownloadTask;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {

    private String TAG = "DownloadService";

    private String CHANNEL_ID = "meget-channel";

    private DownloadBinder binder = new DownloadBinder();

    /**
     * Next notification id; it starts at 1 because startForeground does not accept 0, and
     * increases by one for each new item.
     */
    private int id = 1;

    NotificationManager mNotificationManager;


    @Override
    public IBinder onBind(Intent intent) {
        // Runs on every bind; creating a channel whose id already exists only updates its name and
        // description.
        createNotificationChannel();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return binder;
    }

    private int autoId() {
        return id++;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.download_notification);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Builds one item's notification. The title is always set; a percent of 0 or more, e.g. 42,
     * adds the status text and a bar at 42 of 100. When isFinish is true the text becomes the
     * completion string, setProgress(0, 0) removes the bar and a tap dismisses it. Tapping any
     * version opens BottomNavigationViewActivity.
     */
    public Notification getNotiification(DownloadItem itemDownload, Boolean isFinish) {
        Intent intent = new Intent(this, BottomNavigationViewActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setContentTitle(itemDownload.getTitle());
        int current = itemDownload.getPercent();
        Utils.printMessage("Notification:" + current);
        if (current >= 0) {
            builder.setContentText(itemDownload.getFileStatus());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(itemDownload.getFileStatus()));
            builder.setProgress(100, current, false);
        }
        if (isFinish) {
            builder.setContentText(getString(R.string.complete));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.complete)));
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
        }

        return builder.build();
    }

    /**
     * 下载服务使用的类，调用者使用其方法进行下载控制
     */
    public class DownloadBinder extends Binder {

        /**
         * Tasks here are matched by file path, not by object identity.
         */
        private List<DownloadTask> list = new ArrayList<>();

        /**
         * Keyed by the DownloadItem object, so whether a second call for the same file reuses its
         * id depends on DownloadItem's equals and hashCode.
         */
        private Map<DownloadItem, Integer> hashMap = new HashMap<DownloadItem, Integer>();

        /**
         * Binder的调用者在需要下载的时候调用此方法
         */
        public void download(DownloadItem itemInfo, String srcPath, String stringJsonData) {
            // The manager is started on every call, even for an item already in the map; only the
            // first call assigns an id and adds a task.
            TinyDownloadManager.getInstance().startByPython(itemInfo, srcPath, stringJsonData);
            if (hashMap.get(itemInfo) == null) {
                hashMap.put(itemInfo, autoId());
                list.add(new DownloadTask(itemInfo));
            }
            // Ties the foreground state to this item's id; with several downloads, the latest
            // call's item is the one shown as foreground.
            startForeground(hashMap.get(itemInfo), getNotiification(itemInfo, false));
        }

        /**
         * Binder的调用者调用该方法更新下载进度
         */
        public void updateProgress(DownloadItem itemInfo) {
            // Items never passed to download, or already stopped, have no id and are skipped
            // silently.
            if(hashMap.get(itemInfo) != null) {
                try {
                    mNotificationManager.notify(hashMap.get(itemInfo).intValue(), getNotiification(itemInfo, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 暂停下载
         */
        public void pauseDownload(DownloadItem item) {
            // Pausing only sets a flag on the matching task.
            DownloadTask dlTask = getTaskByItem(item);
            if (dlTask != null) {
                dlTask.setPause(true);
                return;
            }
            Log.e(TAG, "pauseDownload task no exist!");
        }

        public void cancelDownload() {

        }

        /**
         * 移除与该条目文件路径相同的第一个任务
         */
        public void startDownload(Context context, VideoRecyclerViewAdapter listpageAdapter, DummyContent.DummyItem item) {
            Log.d(TAG, "startDownload");

            // Removes at most one task, the first whose file path matches the row's item, and
            // returns at once so the shifted indices are never read.
            for (int i = 0; i < list.size(); i++) {
                DownloadTask task = list.get(i);
                if (task.getItemInfo().getFilepath().equals(item.getDownloadItem().getFilepath())) {
                    list.remove(i);
                    return;
                }
            }
        }

        /**
         * 根据 DownloadItem 获取 DownloadTasks
         */
        public DownloadTask getTaskByItem(DownloadItem item) {
            // Linear scan by file path; returns the first match, or null when none matches.
            for (int i = 0; i < list.size(); i++) {
                DownloadTask task = list.get(i);
                if (task.getItemInfo().getFilepath().equals(item.getFilepath())) {
                    return task;
                }
            }
            return null;
        }

        public void stopDownload(DownloadItem downloadItem) {
            if(hashMap.get(downloadItem) != null) {
                int i = hashMap.get(downloadItem).intValue();
                // The finished notification is posted and then cancelled under the same id, so it
                // is removed rather than left on screen.
                mNotificationManager.notify(i, getNotiification(downloadItem, true));
                mNotificationManager.cancel(i);
                // Leaves the foreground state, removing its notification, only once the manager
                // reports no downloads in progress.
                if (TinyDownloadManager.getInstance().getCurrentDownloadNumber() == 0) stopForeground(true);
                // Dropping the id means a later download of the same item gets a fresh id.
                hashMap.remove(downloadItem);
            }
        }
    }
}
