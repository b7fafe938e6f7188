/*
 * Lazily created singleton that loads two configuration sources when first built: an icon list, a
 * default page and blocked URL fragments from a bundled asset, and a site table plus a shared
 * script name from data.json inside a bundled zip unpacked into app storage. URLs are matched
 * against these tables by substring to choose injection scripts, either joined from local files
 * cached in scriptMaps or fetched over HTTP for a callback. readJavaScriptFromServer can later
 * overwrite the unpacked scripts with a downloaded zip. Construction reads Tools.activity, so that
 * must be set before the first getInstance.
 */
package com.zenravex.unitube.tools;

import android.util.Log;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.WebIconInfo;
import com.yausername.youtubedl_common.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    /**
     * Receives the script text fetched by loadJavaScriptByUrl; it is called on OkHttp's background
     * thread.
     */
    public interface LoadJavaScript {
        public void callback(String javaScript);
    }

    private static Configuration _instance;

    private JSONArray httpConfigList = new JSONArray();

    private String commonFileName = "common.js";

    /**
     * Script file contents by file name; entries are never removed here, so once a name is cached,
     * later changes to that file on disk are not re-read.
     */
    private Map<String, String> scriptMaps = new HashMap<>();

    /**
     * Stays empty if the icon asset lacks defaultHttp or fails to parse.
     */
    private String defaultIndexHttp = "";

    private List hotIcons = new ArrayList();
    private List otherHotIcons = new ArrayList();
    private List disableHttps = new ArrayList();

    public static Configuration getInstance() {
        if (_instance == null) {
            _instance = new Configuration();
        }
        return _instance;
    }

    Configuration() {
        readIconConfig();
        readHttpsConfig();
    }

    /**
     * Each pair is a host fragment and a path fragment; a URL counts as a playlist when it
     * contains both.
     */
    public List getPlayListUrlList() {
        List list = new ArrayList();
        list.add(new String[]{"youtube", "list="});
        list.add(new String[]{"youtube", "playlistid="});
        list.add(new String[]{"soundcloud.com", "playlists"});
        list.add(new String[]{"soundcloud.com", "sets"});
        list.add(new String[]{"bandcamp.com", "album"});
        list.add(new String[]{"pornhub.com", "model"});
        list.add(new String[]{"pornhub.com", "channels"});
        list.add(new String[]{"pornhub.com", "playlist"});
        list.add(new String[]{"pornhub.com", "pornstar"});
        return list;
    }

    public Boolean isPlayListByUrl(String url) {
        List list = Configuration.getInstance().getPlayListUrlList();
        for (int i = 0; i < list.size(); i++) {
            String[] urls = (String[]) list.get(i);
            // Plain case-sensitive substring checks anywhere in the URL, so the host fragment may
            // also match inside a query string.
            if(url.indexOf(urls[0]) != -1 && url.indexOf(urls[1]) != -1) {
                return true;
            }
        }
        return false;
    }

    public void readJavaScriptFromServer(String pathScripts, String version) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(pathScripts)
                .get()
                .build();
        Log.d("Config", "download scripts:" + pathScripts);
        Call call = httpClient.newCall(request);
        // Runs asynchronously; a failure is only logged and the stored script version is left
        // unchanged.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Failed", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null && response.isSuccessful()) {
                    // The zip is written to one fixed name, overwriting the previous download,
                    // then unpacked into the same tree that readHttpsConfig fills.
                    String filePath = Utils.getApplication().getFilesDir() + "/android_scripts.zip";
                    try (InputStream inputStream = body.byteStream();
                         FileOutputStream outputStream = new FileOutputStream(new File(filePath))) {

                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    File zipFile = new File(filePath);
                    File outZip = new File(getScriptUnZipPath());
                    if(!outZip.exists()) {
                        outZip.mkdirs();
                    }
                    ZipUtils.INSTANCE.unzip(zipFile, outZip);
                    // Saved only after the copy and unzip return, so an exception in either leaves
                    // the old version recorded.
                    Utils.saveUserSettings("android_script_version", version);
                    Log.d("Config", "unzip download script success.");
                }
            }
        });
    }

    /**
     * Both unpack targets resolve to a files folder inside the app files dir; the scripts end up
     * under its android_scripts subfolder.
     */
    private String getScriptUnZipPath() {
        return Utils.getApplication().getFilesDir() + "/files/";
    }

    private String getScriptSubDir() {
        return "/android_scripts/";
    }

    /**
     * 读取data.json里面的所有配置
     */
    private void readHttpsConfig() {
        // The bundled zip is unpacked each time the singleton is built, resetting those files to
        // the bundled copy.
        File outPath = new File(getScriptUnZipPath());
        InputStream inputStream = Utils.getApplication().getResources().openRawResource(R.raw.android_scripts);
        ZipUtils.INSTANCE.unzip(inputStream, outPath);
        try {
            String json = Utils.readFileString(new File(getScriptUnZipPath() + getScriptSubDir(), "data.json"));
            JSONObject jsonObject = new JSONObject(json);
            // data.json must supply common and sites; if either is missing, the exception is
            // printed and the site list stays empty.
            commonFileName = jsonObject.getString("common");
            httpConfigList = jsonObject.getJSONArray("sites");
            Log.d("Config", "android_script解压成功....");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据url加载js文本
     */
    public void loadJavaScriptByUrl(String url, LoadJavaScript listener) {
        // The first site whose url field occurs in the given URL wins, and the method returns
        // right after enqueueing. The random v query value makes each request URL differ. With no
        // match the listener is never called.
        for (int i = 0; i < httpConfigList.length(); i++) {
            try {
                JSONObject object = (JSONObject) httpConfigList.get(i);
                if (url.indexOf(object.getString("url")) != -1) {
                    String filePath = object.getString("file") + "?v=" + Math.random()*10000000;
                    OkHttpClient httpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(filePath)
                            .get()
                            .build();
                    Call call = httpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Failed", e.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The callback gets the raw body text whatever the HTTP status.
                            String data = response.body().string();
                            listener.callback(data);
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据URL获取主文件
     */
    public String getHttpConfigByUrl(String url) {
        // Returns null when no site's patterns occur in the URL; otherwise the common script
        // followed by the site's own script, e.g. common text A and site text B give AB.
        String value = null;
        for (int i = 0; i < httpConfigList.length(); i++) {
            try {
                JSONObject object = (JSONObject) httpConfigList.get(i);
                JSONArray array = object.getJSONArray("patterns");
                boolean isPass = false;
                for (int j = 0; j < array.length(); j++) {
                    String currentUrl = array.getString(j);
                    if (url.indexOf(currentUrl) != -1) {
                        isPass = true;
                        String fileName = object.getString("name");
                        String commonScript = "";
                        // Each file is read from disk on first use and then served from
                        // scriptMaps.
                        if (scriptMaps.containsKey(commonFileName)) {
                            commonScript = scriptMaps.get(commonFileName);
                        } else {
                            commonScript = Utils.readFileString(new File(getScriptUnZipPath() + getScriptSubDir(), commonFileName));
                            scriptMaps.put(commonFileName, commonScript);
                        }
                        value = commonScript;
                        String siteScript = "";
                        if (scriptMaps.containsKey(fileName)) {
                            siteScript = scriptMaps.get(fileName);
                        } else {
                            siteScript = Utils.readFileString(new File(getScriptUnZipPath() + getScriptSubDir(), fileName));
                            scriptMaps.put(fileName, siteScript);
                        }
                        value += siteScript;
                        break;
                    }
                }
                if (isPass) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * 读取icon配置
     */
    private void readIconConfig() {
        InputStream inputStream = null;
        try {
            // Falls back to the second asset name when the first cannot be opened.
            inputStream = Tools.activity.getAssets().open("configuration/meget.json");
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream = Tools.activity.getAssets().open("configuration/unitube.json");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        StringBuffer sb = new StringBuffer();
        int i;
        char c;
        // Reads the asset as UTF-8, one character at a time, into the buffer.
        try (InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8")) {
            while ((i = reader.read()) != -1) {
                c = (char) i;
                sb.append(c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Utils.printMessage(sb.toString());

        try {
            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray disableHttpsArray = jsonObject.getJSONArray("disableHttps");
            JSONArray otherIconsArray = jsonObject.getJSONArray("otherIcons");
            JSONArray hotIconsArray = jsonObject.getJSONArray("hotIcons");
            // The three arrays and defaultHttp are all read before any list is filled, so a
            // missing key leaves all three lists empty; a bad icon entry mid-loop keeps the
            // entries already added.
            defaultIndexHttp = jsonObject.getString("defaultHttp");

            for (int index = 0; index < disableHttpsArray.length(); index++) {
                String disableHttpsStr = disableHttpsArray.getString(index);
                disableHttps.add(disableHttpsStr);
            }
            for(int index = 0; index < hotIconsArray.length(); index++) {
                JSONObject iconObject = hotIconsArray.getJSONObject(index);
                WebIconInfo icon =  new WebIconInfo(iconObject.getString("url"),
                        iconObject.getString("name"), iconObject.getString("icon"),
                        iconObject.getInt("color"));
                // Hot and other icons use the same entry fields (url, name, icon, color) and
                // differ only in type tag and target list.
                icon.setType(WebIconInfo.TYPE_HOT);
                hotIcons.add(icon);
            }
            for (int index = 0; index < otherIconsArray.length(); index++) {
                JSONObject iconObject = otherIconsArray.getJSONObject(index);
                WebIconInfo icon =  new WebIconInfo(iconObject.getString("url"),
                        iconObject.getString("name"), iconObject.getString("icon"),
                        iconObject.getInt("color"));
                icon.setType(WebIconInfo.TYPE_OTHER);
                otherHotIcons.add(icon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断url非空且不包含disableHttps中的任一项
     */
    public boolean isHttpAvailable(String url) {
        // Null, empty or blank URLs are rejected; otherwise the first listed fragment found
        // anywhere in the URL makes it unavailable, e.g. a listed fragment X rejects every URL
        // containing X.
        Boolean isAvailable = true;
        if (url == null || url.trim().equals("")) {
            return false;
        }
        for (int i = 0; i < disableHttps.size(); i++) {
            String disablehttp = (String) disableHttps.get(i);
            int index = url.indexOf(disablehttp);
            if (index != -1) {
                isAvailable = false;
                break;
            }
        }
        return isAvailable;
    }

    /**
     * Returns the live list itself, so changes made by callers affect the shared configuration.
     */
    public List<WebIconInfo> getHotIcons() {
        return hotIcons;
    }

    public List<WebIconInfo> getOtherHotIcons() {
        return otherHotIcons;
    }

    public String getDefaultIndexHttp() {
        return defaultIndexHttp;
    }

}
