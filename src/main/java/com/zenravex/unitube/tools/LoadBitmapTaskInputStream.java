/*
 * Decodes an image from an InputStream on a background thread, then on the UI thread shows it in
 * the given ImageView with corners rounded by half the shorter side. A stream that fails to decode
 * leaves the view unchanged.
 */
package com.zenravex.unitube.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

public class LoadBitmapTaskInputStream extends AsyncTask<InputStream , Void, Bitmap> {

    private ImageView mImageView;

    public LoadBitmapTaskInputStream(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(InputStream... params) {
        // Only the first stream passed to execute is read.
        return BitmapFactory.decodeStream(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result == null) return; // data that does not decode leaves the view as it is
        Bitmap roundedBitmap = getRoundedCornerBitmap(result);
        mImageView.setImageBitmap(roundedBitmap);
    }

    /**
     * A radius of half the shorter side turns a square into a circle and gives a 200x100 image
     * semicircular ends. The CLAMP shader fills the rounded rectangle with the source pixels, and
     * the ARGB_8888 target keeps the area outside the corners transparent.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int radius = Math.min(width, height) / 2;

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        return roundedBitmap;
    }
}
