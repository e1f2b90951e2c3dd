/*
 * Singleton that reacts to taps in ShftFragment. Close advances ShftData to the next advertisement
 * and finishes the activity. Install opens the store page for the current advertisement's
 * "packageName".
 */
package com.pelribex.ui;

import android.app.Activity;
import android.util.Log;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.ShftSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ShftUi {
    private final static String TAG = ShftUi.class.getSimpleName();

    private static ShftUi mInstance;
    public static ShftUi getInstance() {
        if (mInstance == null) mInstance = new ShftUi();
        return mInstance;
    }

    private ShftUi() {
    }

    public void onCloseClicked(Activity activity, ShftFragment fragment) {
        Log.d(TAG, "onCloseClicked");

        // increment current index
        ShftData.getInstance().incrementCurrentAdvertisementIndex();

        // close activity
        activity.finish();
    }

    public void onInstallClicked(Activity activity, ShftFragment fragment) {
        Log.d(TAG, "onInstallClicked");

        // Install does not advance the index. A missing "packageName" is only logged, and no store
        // page opens.
        JSONObject advertisement = ShftData.getInstance().getCurrentAdvertisement();

        try {
            String packageName = advertisement.getString("packageName");

            ShftSdk.openGooglePlayStore(activity, packageName);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }
}
