/*
 * Opens and decodes the first URL on the background thread with BitmapFactory, then sets the
 * bitmap on the view on the UI thread in onPostExecute. A null from any step leaves the view's
 * current image in place.
 */
package com.zenravex.unitube.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image (a thumbnail URL) into an ImageView; an empty URL or a failure changes
 * nothing.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView mImageView;

    public DownloadImageTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String url = urls[0];
        // Only urls[0] is used, and a null or empty one returns null without any network call.
        if (url == null || url.isEmpty()) return null;
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream returns null for data it cannot decode, which onPostExecute ignores
            // just like a failure.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            mImageView.setImageBitmap(result);
        }
    }
}
