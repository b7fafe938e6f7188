/*
 * Keeps one shared manager that unpacks bundled format JSON files into app storage and installs a
 * newer python library archive when the remote version string differs from the one saved in shared
 * preferences. setApplicaiton must run before any other call, because every directory path comes
 * from the Application. update passes the remote JSON to checkForUpdate, which tags it with
 * needUpdate and updateName, and then to startDownload. startDownload fetches the archive, checks
 * its MD5, unzips it into the YoutubeDL library path, marks the python binaries executable and
 * saves the version. Download callbacks write byte counts into progressMaps, and
 * getDownloadProgress sums them.
 */
package com.zenravex.unitube.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenravex.unitube.R;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_common.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryUpdateManager {
    /**
     * Per library key, true once the library has been unzipped or found already current.
     */
    Map<String, Boolean> updateMaps = new HashMap<>();
    /**
     * Per library key, the downloaded and total byte counts that the download callback writes and
     * getDownloadProgress reads.
     */
    Map<String, DownloadEntity> progressMaps = new HashMap<>();
    List libraryNames = new ArrayList<>();

    public enum UpdateStatus {
        DONE,
        ALREADY_UP_TO_DATE
    }

    public static final String pythonScriptyKey = "python";

    public static final String pythonVersionKey = "android_python";
    public static final String ffmpegVersionKey = "android_ffmpeg";
    public static final String libraryVersionKey = "android_lib";
    private static final String sharedPrefsName = "meget";
    private static LibraryUpdateManager instance;
    private Application application;

    /**
     * Registers the python key in all three collections; later lookups by that key, such as
     * progressMaps.get in checkForUpdate and onDownloading, rely on these entries existing.
     */
    public LibraryUpdateManager() {
        libraryNames.add(pythonScriptyKey);
        updateMaps.put(pythonScriptyKey, false);
        progressMaps.put(pythonScriptyKey, new DownloadEntity());
    }

    public static LibraryUpdateManager getInstance() {
        if (instance == null) {
            instance = new LibraryUpdateManager();
        }
        return instance;

    }

    /**
     * Every later call that touches directories or preferences needs this Application, and each
     * call here extracts the format files again.
     */
    public void setApplicaiton(Application application) {
        this.application = application;
        unzip();

    }

    /**
     * The second getFormatDir call recreates the directory just deleted, so the unzip writes into
     * a fresh, empty formats folder.
     */
    private void unzip() {
        ZipUtils.INSTANCE.delete(getFormatDir());
        ZipUtils.INSTANCE.unzip(application.getResources().openRawResource(R.raw.formats), getFormatDir());

    }

    /**
     * Returns null when the file is absent; for example, type "mp4" looks for
     * <filesDir>/meget-download/formats/mp4.json.
     */
    public String getFormatFilePathByType(String type) {
        String path = getFormatDir().getAbsolutePath() + "/" + type + ".json";

        File file = new File(path);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return null;


    }

    /**
     * The parent is created before the child because mkdir does not create missing parents.
     */
    private File getFormatDir() {
        File downloadDir = new File(application.getFilesDir(), "meget-download");
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }

        File formatDir = new File(downloadDir, "formats");
        if (!formatDir.exists()) {
            formatDir.mkdir();
        }

        return formatDir;

    }

    private String getDownloadDir() {
        File downloadDir = new File(application.getFilesDir(), "meget-download");
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        File libraryDir = new File(downloadDir, "library");
        if (!libraryDir.exists()) {
            libraryDir.mkdir();
        }

        return libraryDir.getAbsolutePath();

    }


    /**
     * The updates and unzip paths are paired by index; checkForUpdate returns at most one item,
     * matching the single path, and an empty list when the JSON fails to parse, so nothing is
     * downloaded.
     */
    public void update(String json) {
        List updates = checkForUpdate(json);


        List unzipPaths = new ArrayList<>();
        unzipPaths.add(YoutubeDL.getInstance().getLibraryUnzipPath());

        for (int i = 0; i < updates.size(); i++) {
            JSONObject item = (JSONObject) updates.get(i);
            String unzipPath = (String) unzipPaths.get(i);
            startDownload(item, unzipPath);

        }

    }


    /**
     * The try count lives on the JSON object itself, so every retry through this method shares it;
     * values 0, 1 and 2 pass the check, which allows at most three attempts, and nothing runs when
     * needUpdate is false.
     */
    private void startDownload(JSONObject object, String unpath) {
        try {
            if (object.getBoolean("needUpdate") && object.optInt("tries") < 3) {
                object.put("tries", object.optInt("tries") + 1);

                String url = object.getString("url");
                String md5 = object.getString("md5");

                String name = object.getString("updateName");
                String version = object.getString("version");

                // The extension keeps its dot, so a url ending in "lib.zip" saves the file as
                // "python.zip" in the library directory.
                String ext = url.substring(url.lastIndexOf("."));

                Utils.printMessage("开始下载", name);

                DownloadUtil.getInstance().download(url, getDownloadDir(), name + ext, new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        Utils.printMessage("下载完成=========>" + name);
                        Utils.printMessage("服务端MD5:", md5);
                        Utils.printMessage("本地MD5:", DigestManager.getInstance().getFileMD5(file));

                        // Checksum mismatch: download again (at most 3 tries in all)
                        if (!DigestManager.getInstance().getFileMD5(file).equals(md5)) {
                            startDownload(object, unpath);
                            return;
                        }
                        // mkdirs creates any missing parents of the YoutubeDL unzip path before
                        // extraction.
                        File libFile = new File(unpath);
                        if (!libFile.exists()) {
                            libFile.mkdirs();
                        }

                        ZipUtils.INSTANCE.unzip(file, libFile);

                        Utils.printMessage("unzip new lib version:" + libFile);

                        String binpath = "";

                        // Only the python key has a binary directory; for any other name binpath
                        // stays empty and the permission step is skipped.
                        if (name.equals(LibraryUpdateManager.pythonScriptyKey)) {
                            binpath = YoutubeDL.getInstance().getPythonBinPath();
                        }


                        if (!binpath.equals("")) {
                            // Only regular files get the execute bit; subdirectories are left as
                            // they are.
                            File[] files = new File(binpath).listFiles();
                            if (files != null) {
                                for (File python : files) {
                                    if (!python.isDirectory()) {
                                        python.setExecutable(true);

                                    }

                                }

                            }

                            Utils.printMessage("权限给予", name);

                        }


                        // The flag and the stored version change only after a verified download
                        // and unzip, so the next checkForUpdate with the same remote version finds
                        // a match and skips the download.
                        updateMaps.put(name, true);

                        updateSharedPrefs(name, version);
                    }


                    @Override
                    public void onDownloading(int progress, long downloadedBytes, long totalBytes) {
                        String.format("下载[%s]=============>%d， %d, %d", name, progress, downloadedBytes, totalBytes);
                        // These byte counts feed getDownloadProgress.
                        DownloadEntity entity = progressMaps.get(name);
                        entity.current = downloadedBytes;
                        entity.total = totalBytes;

                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        // A failed download retries with the same object, so the try counter still
                        // caps the number of attempts.
                        e.printStackTrace();
                        startDownload(object, unpath);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The preference key is the library name and the value is its installed version; apply writes
     * asynchronously.
     */
    private void updateSharedPrefs(String name, String version) {
        SharedPreferences sharedPref = application.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(name, version);
        editor.apply();
    }


    /**
     * Compares the remote "version" with the version saved under the python key; a missing saved
     * value is null, never equal, so the update proceeds. The same JSON object also has to supply
     * url, md5 and version for startDownload. Any exception yields an empty list.
     */
    private List checkForUpdate(String json) {
        List needUpdates = new ArrayList();

        try {
            JSONObject resJson = new JSONObject(json);

            String remoteVersion = resJson.getString("version");


            SharedPreferences sharedPref = application.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
            String localVersion = sharedPref.getString(pythonScriptyKey, null);

            boolean needDownUpdate = true;


            DownloadEntity download = progressMaps.get(pythonScriptyKey);

            if (remoteVersion.equals(localVersion)) {
                needDownUpdate = false;
                updateMaps.put(pythonScriptyKey, true);
                // A total of -1 removes this entry from getDownloadProgress, which counts only
                // totals above zero.
                download.total = -1;
            }

            resJson.put("needUpdate", needDownUpdate);
            resJson.put("updateName", pythonScriptyKey);


            needUpdates.add(resJson);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return needUpdates;
    }


    public Boolean isUpdateLastVersion() {
        return true;
    }

    /**
     * Sums only entries with a positive total, for example 30 of 120 bytes gives 25, and returns 0
     * when no entry qualifies.
     */
    public int getDownloadProgress() {
        long totalSize = 0, currentSize = 0;
        int result = 0;

        for (String key : progressMaps.keySet()) {
            DownloadEntity entity = progressMaps.get(key);
            if (entity.total > 0) {
                totalSize += entity.total;
                currentSize += entity.current;
            }

        }

        if (totalSize > 0) {
            // The ratio is computed in float and the cast truncates it, so 99.9 percent reports
            // 99.
            result = (int) ((currentSize * 1.0f / totalSize) * 100);
        }


        return result;
    }

    public static class DownloadEntity {
        public long current = 0;
        public long total = 0;

        /**
         * For example, 50 of 200 bytes gives 25.
         */
        public int getProgress() {
            return (int) ((current * 1.0f / total) * 100);
        }
    }
}
