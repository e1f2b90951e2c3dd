package com.pelribex.sdk.Utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageButton;

/**
 * Downloads the image at a url off the main thread and sets it on the ImageButton, scaled by the
 * display density so that it keeps its size on screen. A failed download leaves the button as it
 * was.
 */
public class AsyncImageButtonLoader extends AsyncTask<String, Void, Bitmap> {

    private ImageButton _button;
    private DisplayMetrics _metrics;

    public AsyncImageButtonLoader(ImageButton button, DisplayMetrics metrics) {
        _button = button;
        _metrics = metrics;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first url is used. A null bitmap means the download or decoding failed, and the
        // button keeps its image.
        Bitmap bitmap = AsyncImageLoader.downloadBitmap(params[0]);

        if (null == bitmap) {
            return null;
        }

        // At density 2.0, a 100x40 image becomes 200x80. The floor of 1 stops a tiny image from
        // rounding to 0, which createScaledBitmap rejects.
        int width = Math.max(1, Math.round(bitmap.getWidth() * _metrics.density));
        int height = Math.max(1, Math.round(bitmap.getHeight() * _metrics.density));

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (null != bitmap) {
            _button.setImageBitmap(bitmap);
        }
    }
}
