/*
 * Holds one download's media metadata and progress, built from a JSON object and written back
 * through toJson under the same keys. fromJson fills every missing key with a default. The speed
 * text, the wait and download flags, and the process, thread and disposable handles live only in
 * memory. Size is kept as a byte-count string and turned into megabyte text on request, and the
 * media kind is judged from the extension through MediaFormat.
 */
package com.zenravex.unitube.data;

import android.text.TextUtils;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.MediaFormat;
import com.zenravex.unitube.tools.Utils;
import com.yausername.youtubedl_android.StreamGobbler;
import com.yausername.youtubedl_android.StreamProcessExtractor;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem extends DataModel {
    private String duration = "0";
    private String local_thumbnail = "";//封面本地路径
    private String thumbnail = ""; //图标地址
    private String size = "0";
    private String ext = ""; //扩展名
    private  String fileSizeText = "";
    private String filetype = "MP4";
    private String filepath = null; //视频路径

    private String fileStatus = "Loading...";//执行状态
    private int percent = 0; //进度
    private Boolean isnew = false;
    private String playlistId = "";
    private String playlistName = "";

    private String jsonFilePath = "";

    private String speedString = "";
    private boolean isWait = false; //等待下载
    private boolean isDownload = false; //正在下载

    /**
     * Runtime handles of the running download; none of them is written by toJson or read by
     * fromJson.
     */
    public Disposable disposable = null;
    public Process process = null;

    public StreamProcessExtractor inThread = null;
    public StreamGobbler errThread = null;

    public Long updateProgressTime = 0L; //更新进度时间


    public DownloadItem(JSONObject object) {
        // viewType 1 is set before parsing, so it is in place even if fromJson stops early.
        viewType = 1;
        fromJson(object);
    }

    public String getSize() {
        // Null or empty sizes read as "0", so getFileSizeText always gets a string to parse.
        if(size==null || size.equals("")){
            return "0";
        }
        return size;
    }
    public void setSize(String s) {
        this.size =  s;
    }

    public String getExt() {
        return ext;
    }


    /**
     * Media kind comes only from ext, which fromJson may have derived from the file path.
     */
    public boolean isVideo() {
        return MediaFormat.isVideo(ext);
    }

    public boolean isMusic() {
        return MediaFormat.isAudio(ext);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFileSizeText() {
        // Bytes become megabytes through two divisions by 1024. For example, "5242880" gives 5.0
        // and the text "5.0MB", while a zero size gives an empty string. The result is also cached
        // in fileSizeText.
        float size = Float.valueOf(getSize())/1024/1024;
        DecimalFormat df = new DecimalFormat("0.0");
        String text = "";
        if(size==0){
            text = "";
        }else{
            text = df.format(size) + "MB";
        }
        fileSizeText = text;
        return fileSizeText;
    }
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLocal_thumbnail() {
        return local_thumbnail;
    }

    public void setLocal_thumbnail(String local_thumbnail) {
        this.local_thumbnail = local_thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }


    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public void setUrl(String url){
        this.url = url;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }


    public String getJsonFilePath() {
        return jsonFilePath;
    }

    public void setJsonFilePath(String jsonFilePath) {
        this.jsonFilePath = jsonFilePath;
    }

    /**
     * A download counts as complete when it has a path and that path has no "temp" substring; for
     * example, "/x/temp/a.mp4" reads as incomplete.
     */
    public boolean isComplete(){
        if(TextUtils.isEmpty(filepath))
            return false;
        else
            return !filepath.contains("temp");
    }

    @Override
    public void fromJson(JSONObject object) {
        if(object != null){
            // Keys are read in order inside one try block. A JSONException from a mistyped value
            // stops the rest, and those fields keep their previous values.
            try {
                //视频路径
                filepath = object.isNull("filepath") == true?"":object.getString("filepath");
                filetype = object.isNull("media_type") == true?"video":object.getString("media_type");
                duration = object.isNull("duration") == true?"0":object.getString("duration");
                size =    object.isNull("filesize") == true?"0":object.getString("filesize");
                thumbnail = object.isNull("thumbnail") == true?"":object.getString("thumbnail");
                fileStatus = object.isNull("fileStatus") == true? Utils.getApplication().getString(R.string.loading):object.getString("fileStatus");
                local_thumbnail = object.isNull("local_thumbnail") == true?"":object.getString("local_thumbnail");
                // A missing ext is marked "-" and then derived from the file path; for example,
                // "/d/song.mp3" gives "MP3". With no dot in the path, lastIndexOf returns -1 and
                // the whole path is upper-cased.
                ext =  object.isNull("ext") == true?"-":object.getString("ext");
                if(ext.equals("-") && !filepath.equals("")) {
                    int i = filepath.lastIndexOf(".");//点号最后出现的位置
                    String value = filepath.substring(i + 1);//取值
                    Utils.printMessage("后缀名是" + value);
                    ext = value.toUpperCase();
                }

                percent =  object.isNull("percent") == true?0:object.getInt("percent");
                url = object.isNull("url") == true?"":object.getString("url");
                // title falls back to the URL parsed just before it, so url must be read first. id
                // falls back to the current time in milliseconds, as text.
                title = object.isNull("title") == true?url:object.getString("title");
                id = object.isNull("id") == true? System.currentTimeMillis()+"":object.getString("id");

                jsonFilePath = object.isNull("json_file_path") == true? "":object.getString("json_file_path");
                isnew = object.isNull("isnew") == true? false:object.getBoolean("isnew");
                playlistId = object.isNull("playlistid") == true? "":object.getString("playlistid");
                playlistName = object.isNull("playlistname") == true? "":object.getString("playlistname");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toJson() {
        // Writes the same keys fromJson reads, so an item survives a round trip. fileSizeText,
        // speedString, the wait and download flags and the runtime handles are left out.
        JSONObject json = new JSONObject();
        try {
            json.put("filepath", filepath);
            json.put("media_type", filetype);
            json.put("duration", duration);
            json.put("filesize", size);
            json.put("thumbnail", thumbnail);
            json.put("local_thumbnail", local_thumbnail);
            json.put("url", url);
            json.put("title", title);
            json.put("ext", ext);
            json.put("id", id);
            json.put("percent", percent);
            json.put("json_file_path", jsonFilePath);
            json.put("fileStatus", fileStatus);
            json.put("isnew", isnew);
            json.put("playlistid", playlistId);
            json.put("playlistname", playlistName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public boolean isWait() {
        return isWait;
    }

    public void setWait(boolean wait) {
        isWait = wait;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    public Boolean getIsnew() {
        return isnew;
    }

    public void setIsnew(Boolean fnew) {
        isnew = fnew;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public boolean isInPlayList(){
        // A non-empty playlistId marks membership; fromJson turns a missing id into "", so this is
        // false by default.
        return !this.playlistId.equals("");
    }
    public String getSpeedString() {
        return speedString;
    }

    public void setSpeedString(String speedString) {
        this.speedString = speedString;
    }
}
