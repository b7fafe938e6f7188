// Stand-in for the unserved youtubedl-android engine (Python + ffmpeg for Android, which can't run
// here). executeForTiny reads the request JSON file that TinyDownloadManager wrote and does the
// transfer for real over HTTP in Java (TransferProcess), giving each output line to the callback:
//   {"type":"info","msg":{title, ext, filesize, duration, thumbnail}}
//   {"type":"progress","msg":{percent (int), speed ("1.5MB/s" | "800.0KB/s"), filesize, downloaded, eta, title}}
//   {"type":"finish","msg":{filepath, ext, filesize, title, duration, thumbnail, percent}}
//   {"type":"error","msg":{error, title}}
//   {"type":"playlist","msg":{title, videos:[{url, title}]}}  (downloader.playlist "true"; each
//       url carries medl_pname, medl_pindex, medl_ptotal)
// The paths it names are where the engine's binaries would be unpacked; the stand-in runs none.
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeDL {
    private static final YoutubeDL instance = new YoutubeDL();
    private File baseDir;

    public static YoutubeDL getInstance() {
        return instance;
    }

    public void init(Context context) throws YoutubeDLException {
        File dir = new File(context.getNoBackupFilesDir(), "youtubedl-android");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new YoutubeDLException("can't create " + dir);
        baseDir = dir;
    }

    private String path(String relative) {
        return baseDir == null ? null : new File(baseDir, relative).getAbsolutePath();
    }

    public String getLibraryUnzipPath() {
        return path("packages");
    }

    public String getPythonBinPath() {
        return path("packages/python/usr/bin");
    }

    public String getFFmpegPath() {
        return path("packages/ffmpeg/usr/bin/ffmpeg");
    }

    public String getCurlPath() {
        return path("packages/curl/usr/bin/curl");
    }

    public String getQuickJsPath() {
        return path("packages/quickjs/usr/bin/qjs");
    }

    /**
     * Runs the request (its only command is the request JSON file's path) until the transfer ends.
     * processCallback gets the process and its reader threads before any line is delivered; stopping
     * is process.destroy(), interrupting the threads, or interrupting this call's thread.
     * processId is not used by the stand-in.
     */
    public YoutubeDLResponse executeForTiny(YoutubeDLRequest request, String processId,
                                            Function3<Float, Long, String, Unit> callback,
                                            Function3<Process, StreamProcessExtractor, StreamGobbler, Unit> processCallback)
            throws YoutubeDLException {
        List<String> command = request.getCommands();
        if (command.size() != 1) throw new YoutubeDLException("the request must name one request JSON file");
        long start = System.currentTimeMillis();
        TransferProcess process;
        try {
            String json = new String(Files.readAllBytes(new File(command.get(0)).toPath()), StandardCharsets.UTF_8);
            process = new TransferProcess(new JSONObject(json).getJSONObject("downloader"));
        } catch (IOException | JSONException e) {
            throw new YoutubeDLException("can't run the request " + command.get(0), e);
        }
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        StreamProcessExtractor extractor = new StreamProcessExtractor(out, process.getInputStream(), callback);
        StreamGobbler gobbler = new StreamGobbler(err, process.getErrorStream());
        if (processCallback != null) processCallback.invoke(process, extractor, gobbler);
        extractor.start();
        gobbler.start();
        int exitCode;
        try {
            exitCode = process.waitFor();
            extractor.join();
            gobbler.join();
        } catch (InterruptedException e) {
            // stopped (e.g. the subscription was disposed)
            process.destroy();
            extractor.interrupt();
            gobbler.interrupt();
            exitCode = 143;
        }
        return new YoutubeDLResponse(command, exitCode, System.currentTimeMillis() - start, out.toString(), err.toString());
    }
}
