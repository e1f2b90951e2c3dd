/*
 * Starts background loads of remote images into views. For ad images, a spinner can be shown while
 * the image view is hidden until loading completes. Button images are loaded with the activity's
 * display metrics.
 */
package com.pelribex.sdk.Utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class UiUtils {

    /**
     * A null imageView does nothing. Without a spinner, the view's visibility is left untouched.
     */
    public static void setStaticAdFromRemoteUrl(String url, ImageView imageView, ProgressBar loadingSpinner) {
        if(imageView != null) {

            if(loadingSpinner != null) {
                imageView.setVisibility(View.INVISIBLE);
                loadingSpinner.setVisibility(View.VISIBLE);
            }

            AsyncImageLoaderCallback callback = new AsyncImageLoaderCallback() {
                public void onStart() {

                }

                // Reverses the earlier swap only when a spinner exists, matching the branch that
                // hid the image.
                public void onComplete() {
                    if(loadingSpinner != null) {
                        imageView.setVisibility(View.VISIBLE);
                        loadingSpinner.setVisibility(View.INVISIBLE);
                    }
                }
            };

            new AsyncImageLoader(imageView, callback).execute(url);
        }
    }

    /**
     * When button is non-null, activity must be non-null too. Its default display metrics are
     * filled in and passed to AsyncImageButtonLoader with the url.
     */
    public static void setButtonImageFromRemoteUrl(String url, ImageButton button, Activity activity) {

        if(button != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            new AsyncImageButtonLoader(button, metrics).execute(url);
        }
    }
}
