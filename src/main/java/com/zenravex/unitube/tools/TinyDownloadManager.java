/*
 * Runs media download tasks: each request becomes a JSON task file built from the settings, or
 * from the item's own saved task file, and is then handed to the bound service's download call. A
 * request is held in one of two queues instead. One holds requests made while the library is not
 * yet on its latest version, and a timer drains it. The other holds requests made while the
 * concurrency limit is reached, and it is drained whenever a task is torn down. startByPython runs
 * the native tool, turns each JSON output line into a DOWNLOAD_DATA event, and keeps the process
 * handles on the item so clearDownloadProcess can stop it. setApplication must be called before
 * any start or stop, because strings and resources are read from the stored Application.
 */
package com.zenravex.unitube.tools;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.observable.ObservableManager;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TinyDownloadManager{
    /**
     * Created on the first getInstance call and shared from then on, so both queues and the timer
     * live as long as the process.
     */
    private static TinyDownloadManager instance;
    /**
     * Holds the subscription of each native run started by startByPython; onDestory clears it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Read for string and array resources in startDownload, stopDownload and the native-run error
     * handler, so it must be set before any of them runs.
     */
    private Application application;
    /**
     * Checked against null before scheduling and not set back to null after cancel, so at most one
     * poller is ever scheduled per instance.
     */
    private Timer checkTimer = null;

    /**
     * Items held because the running count had reached the limit, served first-in first-out by
     * popWaitTask; startAllDownload and stopAllDownload replace it with an empty list.
     */
    private List<DownloadItem> downloadWaitLists = new ArrayList<>();

    /**
     * Items requested before the library reached its latest version; the timer in
     * checkLibraryHandle starts every non-deleted one once the update is done.
     */
    private List<DownloadItem> initWaitLists = new ArrayList<>();

    public static TinyDownloadManager getInstance() {
        if (instance == null) {
            instance = new TinyDownloadManager();
        }
        return instance;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    private DownloadItem popWaitTask(){
        // An empty queue gives null rather than an exception; otherwise the oldest entry (index 0)
        // is removed and returned.
        if(downloadWaitLists.size() == 0){
            return null;
        }
        return downloadWaitLists.remove(0);
    }

    /**
     * 检查库文件升级
     */
    private void checkLibraryHandle() {
        if (checkTimer == null) {
            checkTimer = new Timer();

            // Polls every 1000 ms, first run after 1000 ms. It runs on the Timer's own thread, not
            // the main thread; the waiting items are started on the main thread, which owns the
            // lists.
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Once the update is done the timer cancels itself, so this branch runs once,
                    // and the restarts pass true for isFromFloder, which keeps each of them from
                    // being treated as a playlist.
                    if (LibraryUpdateManager.getInstance().isUpdateLastVersion()) {
                        checkTimer.cancel();
                        AndroidSchedulers.mainThread().scheduleDirect(() -> {
                            for (int i = 0; i < initWaitLists.size(); i++) {
                                DownloadItem item = initWaitLists.get(i);
                                if(!item.isDelete()){
                                    startDownload(item.getUrl(),item,true);
                                }
                            }
                        });

                        Utils.printMessage("checkLibraryHandle");
                    }else{
                        // While the update is still in progress, only the first non-deleted
                        // waiting item gets a progress event (the break stops the loop); with
                        // progress 42 its status reads "Initialize...42%".
                        for (int i = 0; i < initWaitLists.size(); i++) {
                            DownloadItem item = initWaitLists.get(i);
                            if(!item.isDelete()){
                                int persent = LibraryUpdateManager.getInstance().getDownloadProgress();

                                JSONObject data = new JSONObject();
                                try {
                                    data.put("filestatus", "Initialize..."+persent+"%");
                                    data.put("progress", persent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The "initLib" action carries a status string and a numeric
                                // progress, just as a real download event would.
                                ObservableManager.newInstance().notify(EventName.DOWNLOAD_DATA,
                                        "initLib", data,item);

                                break;
                            }
                        }
                    }
                }
            },1000,1000);
        }
    }

    /**
     * 计算当前任务下载数
     * @return current download number in download queue List
     */
    public int getCurrentDownloadNumber(){
        // Counts the entries of Utils.downloadList whose download flag is set; startByPython sets
        // that flag and clearDownloadProcess clears it, so a queued item counts only once its
        // native run has begun.
        int number = 0;
        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem item = Utils.downloadList.get(i);
            if(item.isDownload()){
                number ++;
            }
        }

        return number;
    }

    /**
     * 开始下载
     * @param url 地址
     * @param item 下载个体
     * @param isFromFloder 是否来自下载列表
     */
    public void startDownload(String url, DownloadItem item,boolean isFromFloder) {
        // Order of gates: the free-use limit, then asset loading, then the URL check. A request
        // that fails any of them returns without being queued or recorded.
        Log.d("=================",url);
        // Unregistered users who already have 3 or more recorded downloads only trigger a
        // DOWNLOAD_LIMIT event, and nothing starts.
        if (Utils.getDownloadLimitNumber()>=3 && !Utils.isRegister()) {
            Utils.printMessage("弹出升级框...");
            ObservableManager.newInstance().notify(EventName.DOWNLOAD_LIMIT, "");
            return;
        }

        // 资源文件是否初始化
        if(!Utils.isLoadAsset){
            // Returns with only a log message, so the caller must ask again once assets are
            // loaded.
            Utils.printMessage("Library is initializing, please waiting.");
            return;
        }

        // URLs that fail the HTTP check are ignored with no event at all.
        if(Configuration.getInstance().isHttpAvailable(url)){

            if(url.indexOf("bilibili.com")!=-1){
                url = Utils.changeWwwToSecondLevelDomain(url);
            }

            //------------ 开始准备数据 ------------//
            SharedPreferences sharedPreferences = Utils.getSettingSharedPreferences();
            // The first entry of this array is treated as a synonym for "Best" in both quality
            // values below.
            String[] audios = application.getResources().getStringArray(R.array.bit_audio);

            // The format type defaults to MP4; media_type becomes "video" only when the
            // lower-cased type is a video format, otherwise it stays "audio".
            String type = sharedPreferences.getString("type",MediaFormat.MP4);
            String media_type = "audio";
            if(MediaFormat.isVideo(type.toLowerCase())){
                media_type = "video";
            }


            // Both qualities come from the same key, the lower-cased type, so they start out
            // equal; for type "MP3" both read the "mp3" setting, and each falls back to "Best".
            String bvquality = sharedPreferences.getString(type.toLowerCase(), "Best");
            String bquality = sharedPreferences.getString(type.toLowerCase(), "Best");
            if(bquality.equals(audios[0])){
                bquality = "Best";
            }
            if(bvquality.equals(audios[0])){
                bvquality = "Best";
            }
            String quality = bquality;
            String vquality = bvquality;

            //--- Download common ---//
            String pid3 = "false";
            // Stored in the task as the string "true" or "false", not as a boolean.
            if (sharedPreferences.getBoolean("save_id3", false)) {
                pid3 = "true";
            }
            String downloadDirectory = Utils.getOneTempDownloadDir();
            //------------ 开始准备数据 ------------//
            if(item!=null){
                String jsonFilePath = item.getJsonFilePath();
                String json = Utils.readDownloadJsonByPath(jsonFilePath);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject downloaderJson = jsonObject.getJSONObject("downloader");
                    quality = downloaderJson.getString("audio_quality");
                    media_type = downloaderJson.getString("media_type");
                    vquality = downloaderJson.getString("video_quality");
                    pid3 = downloaderJson.getString("save_id3");
                    downloadDirectory = downloaderJson.getString("save_path");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updateItemStatus(item,application.getString(R.string.loading));
            }
            String playlistid = "";
            // Playlist mode applies only to a playlist URL that is not coming from the download
            // list, so resumed and restarted items always run as single tasks.
            boolean playlist = (Configuration.getInstance().isPlayListByUrl(url) && isFromFloder == false);
            //------------ 重新拼接请求数据 ------------//
            JSONObject root = new JSONObject();
            // The task has four top-level keys: ffmpeg_location, log_path, downloader and
            // converter. A JSONException leaves a partial object, and it is still saved below.
            try {

                root.put("ffmpeg_location", YoutubeDL.getInstance().getFFmpegPath());
                root.put("log_path", Utils.getLogFilesDir());
                //------------ Downloader ------------//
                JSONObject downloader = new JSONObject();
                downloader.put("audio_quality", quality);
                downloader.put("playlist", playlist?"true":"false");
                downloader.put("media_type", media_type);
                downloader.put("curl_path", YoutubeDL.getInstance().getCurlPath());
                downloader.put("quickjs_path", YoutubeDL.getInstance().getQuickJsPath());
                downloader.put("save_path", downloadDirectory);
                downloader.put("url", url);
                downloader.put("video_quality", vquality);
                downloader.put("device", "android");
                downloader.put("subtitle", "en");
                downloader.put("save_id3", pid3);

                // Metadata is added only when one is registered for this URL; otherwise the key is
                // left out.
                String metadata =  DownloadAppend.getInstance().getMetaDataByUrl(url);
                if(metadata!=null){
                    downloader.put("metadata", metadata);
                    Utils.printMessage("Download metadata",metadata);
                }

                root.put("downloader", downloader);
                //------------ Converter ------------//
                JSONObject converter = new JSONObject();
                // The value "downloader" in both fields points the converter at the downloader
                // section's output; preset is the format file for the chosen type.
                converter.put("input", "downloader");
                converter.put("preset", LibraryUpdateManager.getInstance().getFormatFilePathByType(type.toLowerCase()));
                converter.put("save_path", "downloader");
                root.put("converter", converter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            File downloadJsonFile = Utils.saveDownloadJsonToLocal(root.toString());
            Utils.printMessage("保存的文件："+downloadJsonFile.getAbsolutePath());
            Utils.printMessage("保存的内容："+Utils.readDownloadJsonByPath(downloadJsonFile.getAbsolutePath()));
            // This path goes into the start event, the service call and the service parameters, so
            // all three refer to the same task file.
            String jsonPath = downloadJsonFile.getAbsolutePath();

            //---------- 预览页面添加到列表中(显示下载中状态) ------------//
            JSONObject tempTitleJson = new JSONObject();
            try {
                tempTitleJson.put("title", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DownloadItem tempItem;
            // Reusing the caller's item keeps list lookups by indexOf working; a new item is
            // titled with the URL until real data arrives.
            if(item!=null){
                tempItem = item;
            }else{
                tempItem = new DownloadItem(tempTitleJson);
            }
            JSONObject data = new JSONObject();
            try {
                data.put("url", url);
                data.put("media_type", media_type);
                data.put("json_file_path", jsonPath);
                data.put("playlist",playlist);
                if(playlist){
                    // The playlist id is the MD5 of the URL, so the same URL always maps to the
                    // same id; startByPython computes the same value for its events.
                    playlistid = DigestManager.getInstance().getStringMD5(url);
                    data.put("playlistid", playlistid);
                }

                if(isFromFloder){
                    // For items from the list, the name, id and title come from the URL's
                    // medl_pname, playlistid and playlistTitle parameters; the title is
                    // URL-decoded as UTF-8, and this id replaces the MD5 one.
                    UrlUtil.UrlEntity urlEntity = UrlUtil.getInstance().getListParams(url);
                    if(urlEntity.params!=null){
                        String playlistname = urlEntity.params.get("medl_pname");
                        playlistid = urlEntity.params.get("playlistid");
                        String playlistTitle = urlEntity.params.get("playlistTitle");
                        if(playlistTitle!=null) playlistTitle = URLDecoder.decode(playlistTitle, "utf-8");

                        data.put("playlistname", playlistname);
                        data.put("playlistid", playlistid);
                        data.put("title", playlistTitle);
                    }
                }

                // Only single tasks are added to the download list; a playlist still gets the
                // "start" event but no list entry.
                if(!playlist){
                    Utils.addToDownlist(tempItem);
                }
                ObservableManager.newInstance().notify(EventName.DOWNLOAD_DATA,
                        "start", data,tempItem);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //-------- 开始下载 ---------//
            if(!LibraryUpdateManager.getInstance().isUpdateLastVersion()){
                // The poller is started before the item is queued; the indexOf guard keeps
                // repeated requests for the same item from queuing it twice.
                checkLibraryHandle();
                int index = initWaitLists.indexOf(tempItem);
                if(index == -1){
                    initWaitLists.add(tempItem);
                }
            }else{
                // Once the limit is reached, the item goes into the wait queue once and waits for
                // startWaitingDownload, which runs after each teardown.
                if(isDownloadMax()){ //超过初始化下载的最大任务数
                    int index = downloadWaitLists.indexOf(tempItem);
                    if(index == -1){
                        downloadWaitLists.add(tempItem);
                    }
                }else{
                    // Without permission to download or without a bound service, the item is shown
                    // as paused through stopDownload, and no download record is written.
                    if(!Tools.isCanDownload() || Utils.getBinder()==null){
                        stopDownload(tempItem);
                        return;
                    }

                    // 传给下载服务的参数
                    JSONObject serviceParams = new JSONObject();
                    try {
                        serviceParams.put("url", url);
                        serviceParams.put("media_type", media_type);
                        serviceParams.put("json_file_path", jsonPath);
                        serviceParams.put("playlist",playlist);
                        serviceParams.put("fromList", isFromFloder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Service 中执行下载操作
                    if(Utils.getBinder()!=null){
                        Utils.getBinder().download(tempItem,jsonPath,serviceParams.toString());
                    }

                    // 记录已下载地址，用于下载次数限制
                    String idJsonString = Utils.readDownloadLimitJson();
                    try {
                        JSONArray idJsonArray = new JSONArray(idJsonString);
                        if(playlistid.isEmpty()){
                            playlistid = url;
                        }else{
                            playlistid = "playlist:"+playlistid;
                        }

                        // 当前超过限制数时，删除最前面的值
                        if(idJsonArray.length() > 1000){
                            int del = idJsonArray.length() - 1000;
                            for (int i = 0; i < del; i++) {
                                idJsonArray.remove(0);
                            }
                        }

                        idJsonArray.put(playlistid);
                        Utils.saveDownloadLimitToLocal(idJsonArray.toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    public void startByPython(DownloadItem item,String srcPath,String stringJsonData){
        // Setting the flag first makes this item count toward the limit before the process has
        // started.
        item.setDownload(true);
        // The URL is empty because the only command argument is the task file path.
        YoutubeDLRequest request = new YoutubeDLRequest("");
        List<String> strings = new ArrayList<>();
        strings.add(srcPath);
        request.addCommands(strings);

        // The same Disposable is stored on the item, so clearDownloadProcess can cancel a single
        // task, and in the composite, so onDestory can clear them all.
        Disposable disposable = item.disposable = Observable.fromCallable(()-> YoutubeDL.getInstance().executeForTiny(request, null, (progress, etaInSeconds, line) -> {
            Utils.printMessage(line);
            // parse the output line and attach the request params
            try{
                // The service parameters are parsed again for every line. Each output line must be
                // a JSON object with "type" and "msg"; any other line lands in the catch below and
                // is logged as "Error:".
                JSONObject paramsJson=new JSONObject(stringJsonData);
                JSONObject result=new JSONObject(line);
                String type = result.getString("type");
                JSONObject msg = result.getJSONObject("msg");

                Boolean playlist = paramsJson.optBoolean("playlist");
                Boolean fromlist=paramsJson.optBoolean("fromList");
                String url=paramsJson.optString("url");

                // Fields from the request are copied into each message. The title falls back to
                // the URL when the tool sends none or sends null.
                msg.put("url", url);
                msg.put("media_type", paramsJson.optString("media_type"));
                msg.put("json_file_path", paramsJson.optString("json_file_path"));
                msg.put("playlist", playlist);
                if(msg.isNull("title")) msg.put("title", url);

                if(playlist){
                    String playlistId = DigestManager.getInstance().getStringMD5(url);
                    Utils.printMessage("列表ID：", playlistId);
                    msg.put("playlistid", playlistId);
                }

                // For items from the list, the name and id come from the URL parameters and
                // replace the MD5 id; the title is replaced only when the parameter is present.
                if(fromlist){
                    com.zenravex.unitube.tools.UrlUtil.UrlEntity urlEntity = UrlUtil.getInstance().getListParams(url);
                    if(urlEntity.params!=null){
                        String playlistname = urlEntity.params.get("medl_pname");
                        String playlistid =urlEntity.params.get("playlistid");
                        String playlistTitle = urlEntity.params.get("playlistTitle");
                        if(playlistTitle!=null) playlistTitle = URLDecoder.decode(playlistTitle, "utf-8");
                        msg.put("playlistname", playlistname);
                        msg.put("playlistid", playlistid);
                        if(playlistTitle!=null)msg.put("title", playlistTitle);
                    }
                }

                // The tool's "type" value becomes the event action, and the augmented msg is the
                // payload, tied to this item.
                ObservableManager.newInstance().notify(EventName.DOWNLOAD_DATA,
                        type, msg, item);
            }catch (JSONException|UnsupportedEncodingException e){
                e.printStackTrace();
                Utils.printMessage("Error:" + line);
            }
            return Unit.INSTANCE;
        }, (process, inStream, errorStream) ->{
            // The process and its two stream threads are stored on the item, which is what lets
            // clearDownloadProcess interrupt and destroy them.
            item.process = process;
            item.inThread = inStream;
            item.errThread = errorStream;
            return Unit.INSTANCE;
        })).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(youtubeDLResponse -> {
                }, e -> {
                    // On failure, the process is torn down first, which also frees the slot for
                    // waiting tasks; then a generic error toast is shown.
                    String errMsg = e.getMessage();
                    clearDownloadProcess(item);

                    Utils.showToast(application.getString(R.string.opps_error));
                    Utils.printMessage(errMsg);
                });

        compositeDisposable.add(disposable);
    }

    /**
     * 是否达到最大下载任务数
     * @return TRUE to limit FALSE to no limit
     */
    public boolean isDownloadMax() {
        // The limit is the "limit" setting, parsed from a string with default "5"; with limit 5
        // and 5 running, the difference is 0 and the result is true. A non-numeric setting throws
        // NumberFormatException.
        int currentDownloadNumber = getCurrentDownloadNumber();

        SharedPreferences sharedPreferences = Utils.getSettingSharedPreferences();
        String download_limit = sharedPreferences.getString("limit", "5");
        int limit = Integer.valueOf(download_limit);

        int result = currentDownloadNumber - limit;
        return result>=0;
    }

    public void startWaitingDownload() {
        // Free slots are the limit minus the running count. With limit 5, 3 running and the queue
        // [A, B, C] where A is no longer in the download list, A is dropped without using a slot,
        // and B and C start.
        int currentDownloadNumber = getCurrentDownloadNumber();
        if(downloadWaitLists.size()>0){
            SharedPreferences sharedPreferences = Utils.getSettingSharedPreferences();
            String download_limit = sharedPreferences.getString("limit", "5");
            int pollNumber = Integer.valueOf(download_limit);
            pollNumber = pollNumber - currentDownloadNumber;

            if(pollNumber > 0){
                int loopNumber = downloadWaitLists.size();
                for (int i = 0; i < loopNumber; i++) {
                    if(pollNumber == 0){
                        break;
                    }
                    DownloadItem item = popWaitTask();
                    downloadWaitLists.remove(item);
                    // Items removed from the download list while they waited are discarded here
                    // instead of being started.
                    int index = Utils.downloadList.indexOf(item);
                    if(index != -1){
                        pollNumber -- ;
                        // Each restart goes through the full startDownload checks again, with
                        // isFromFloder true.
                        startDownload(item.getUrl(),item,true);
                    }
                }
            }
        }
    }

    public void stopDownload(DownloadItem data) {
        // The teardown comes first, so the pause status and the saved list reflect a stopped item;
        // with percent 37 the status becomes "37% " followed by the pause string.
        clearDownloadProcess(data);
        updateItemStatus(data,data.getPercent()+"% "+application.getString(R.string.pause));
        Utils.saveDownListToLocal();
        if(Utils.getBinder()!=null){
            Utils.getBinder().updateProgress(data);
        }
    }

    /**
     * 结束当前项的下载进程
     * @param data 当前操作项
     */
    public void clearDownloadProcess(DownloadItem data){
        // Disposing first cancels the subscription, and the stream threads are interrupted before
        // the process is destroyed. The two threads are tested only through process, because the
        // callback in startByPython stores all three together.
        if(data.disposable!=null){
            data.disposable.dispose();
        }
        if(data.process!=null){
            data.inThread.interrupt();
            data.errThread.interrupt();
            data.process.destroy();
        }
        // All handles are reset and the flag is cleared, so getCurrentDownloadNumber no longer
        // counts this item before the waiting tasks are pulled in.
        data.disposable = null;
        data.process = null;
        data.inThread = null;
        data.errThread = null;
        data.setDownload(false);

        // 检测是否有等待任务加入下载
        startWaitingDownload();
    }

    public void startAllDownload() {
        // The wait queue is emptied, so each item is decided afresh; once the limit is hit,
        // startDownload queues the rest again.
        downloadWaitLists = new ArrayList<>();

        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem item = Utils.downloadList.get(i);
            startDownload(item.getUrl(),item,true);
        }
    }

    public void stopAllDownload() {
        // The queue is emptied before stopping, so the startWaitingDownload inside each teardown
        // finds nothing to start while everything is being stopped.
        downloadWaitLists = new ArrayList<>();

        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem item = Utils.downloadList.get(i);
            stopDownload(item);
        }
    }

    /**
     * Data is saved before stopping, and the subscriptions are disposed last, after every item has
     * been stopped. clear(), not dispose(): the singleton outlives the screen, and a disposed
     * container would dispose every later download at once.
     */
    public void onDestory() {
        Utils.saveAllData();
        stopAllDownload();
        compositeDisposable.clear();
    }

    public void updateItemStatus(DownloadItem item,String status) {
        // The status is set on the item first, so the listener of the DOWNLOAD_FRAGMENT
        // "update-status" event reads the new text.
        item.setFileStatus(status);
        ObservableManager.newInstance().notify(EventName.DOWNLOAD_FRAGMENT, "update-status", item);
    }
}
