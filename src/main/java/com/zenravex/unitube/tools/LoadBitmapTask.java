package com.zenravex.unitube.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads a local image file into an ImageView; a missing or unreadable file changes nothing.
 */
public class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView mImageView;

    public LoadBitmapTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return BitmapFactory.decodeFile(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            mImageView.setImageBitmap(result);
        }
    }
}
