package com.pelribex.sdk.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at a url off the main thread and sets it on the ImageView. The callback's
 * onStart runs before the download and onComplete when it ends, whether the image loaded or not.
 */
public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = AsyncImageLoader.class.getSimpleName();
    private ImageView _imageView;
    private AsyncImageLoaderCallback _callback;

    public AsyncImageLoader(ImageView imageView, AsyncImageLoaderCallback callback) {
        _imageView = imageView;
        _callback = callback;
    }

    /**
     * Returns null when the url is null or malformed, the download fails or the data is no image.
     */
    static Bitmap downloadBitmap(String urlString) {
        InputStream in = null;

        try {
            in = new URL(urlString).openStream();
            // decodeStream returns null for data that is no image rather than throwing.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the thread that called execute, before the download starts.
        if (null != _callback) {
            _callback.onStart();
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On failure the layout's placeholder stays, so ExampleGame.hasImage stays false.
        if (null != bitmap) {
            _imageView.setImageBitmap(bitmap);
        }

        // Runs after the image is set, so onComplete sees the loaded image.
        if (null != _callback) {
            _callback.onComplete();
        }
    }
}
