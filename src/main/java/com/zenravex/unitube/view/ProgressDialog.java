/*
 * Non-cancelable dialog that downloads a URL into files/update through DownloadUtil and mirrors
 * the integer percent in its bar and label. On success it closes and hands the file to the package
 * installer through a FileProvider content URI, and on failure it closes with a toast.
 * startDownload needs the dialog to have been created first, since the progress callbacks use the
 * views found in onCreate.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.DownloadUtil;
import com.zenravex.unitube.tools.Utils;

import java.io.File;

/**
 * Downloads a file (the app update) into the app's files with a progress bar, then offers it to
 * the system through the FileProvider.
 */
public class ProgressDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView percentView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ProgressDialog(Context context) {
        super(context);
        // Back and outside taps can't close it, so it stays until the download succeeds or fails.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        progressBar = findViewById(R.id.dlg_progress_bar);
        percentView = findViewById(R.id.dlg_progress_percent);
    }

    public void startDownload(String url) {
        // The file goes into an "update" folder in the app's private files dir; DownloadUtil
        // creates the folder too if this call could not.
        File dir = new File(getContext().getFilesDir(), "update");
        dir.mkdirs();
        // The file is named after the URL's last path segment, so a URL ending in app-2.apk saves
        // app-2.apk; a URL with no path falls back to update.apk.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) name = "update.apk";
        // The listener is called on the transfer thread; views change on the UI thread.
        DownloadUtil.getInstance().download(url, dir.getAbsolutePath(), name, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                handler.post(() -> {
                    dismiss();
                    openFile(file);
                });
            }

            @Override
            public void onDownloading(int progress, long downloadedBytes, long totalBytes) {
                handler.post(() -> {
                    // One post per 8 KB block, so a large file queues many small updates on the UI
                    // thread, each setting only the same two views.
                    progressBar.setProgress(progress);
                    percentView.setText(progress + "%");
                });
            }

            @Override
            public void onDownloadFailed(Exception e) {
                handler.post(() -> {
                    dismiss();
                    Utils.showToast(getContext().getString(R.string.dlg_download_failed));
                });
            }
        });
    }

    private void openFile(File file) {
        try {
            Context context = getContext();
            // The authority is the package name plus ".fileprovider" and must match the app's
            // declared provider, whose shared paths must cover this folder; otherwise
            // getUriForFile throws and the catch shows the open-failed toast.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // it from a context that is not an activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Utils.showToast(getContext().getString(R.string.dlg_open_failed));
        }
    }
}
