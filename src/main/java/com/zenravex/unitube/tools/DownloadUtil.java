/*
 * Streams the body of an HTTP GET into saveDir/fileName on OkHttp's worker thread and reports
 * through the listener. onDownloading follows each written block, then comes onDownloadSuccess
 * with the file, or onDownloadFailed for a network error, a non-2xx status, a missing body or a
 * write error. Every call shares the one OkHttpClient of the lazily made singleton.
 */
package com.zenravex.unitube.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file over HTTP into a folder. The listener is called on OkHttp's thread.
 */
public class DownloadUtil {
    private static DownloadUtil instance;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void download(String url, String saveDir, String fileName, OnDownloadListener listener) {
        // A malformed url throws here, on the caller's thread, before the listener is ever called.
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        // A bad status becomes an IOException, e.g. "HTTP 404 " plus the url, so
                        // it takes the same catch and onDownloadFailed path as a write error.
                        throw new IOException("HTTP " + response.code() + " " + url);
                    }
                    File dir = new File(saveDir);
                    // mkdirs also creates missing parent folders; a folder that can't be made
                    // surfaces as the FileOutputStream's IOException below.
                    if (!dir.exists()) dir.mkdirs();
                    File file = new File(dir, fileName);
                    // contentLength is -1 when the server sends no length.
                    long total = body.contentLength();
                    long sum = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sum += len;
                            // Without a length the progress stays 0 until success.
                            int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                            // Progress is an integer percent, e.g. 4096 of 8192 bytes gives 50,
                            // and the multiplication is done on long, so it also holds for files
                            // past 2 GB.
                            listener.onDownloading(progress, sum, total);
                        }
                    }
                    // Runs only after both streams are closed, so the file is complete when the
                    // listener gets it.
                    listener.onDownloadSuccess(file);
                } catch (IOException e) {
                    listener.onDownloadFailed(e);
                }
            }
        });
    }

    /**
     * All three methods are called on OkHttp's thread, so a listener that touches views must post
     * to the UI thread.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress, long downloadedBytes, long totalBytes);

        void onDownloadFailed(Exception e);
    }
}
