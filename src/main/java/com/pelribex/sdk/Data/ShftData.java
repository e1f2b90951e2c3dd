/*
 * Process-wide holder for the advertisement list and a cursor into it, used to rotate through ads.
 * The cursor wraps to zero when the next slot is missing, and the getter falls back to the last
 * object it returned.
 */
package com.pelribex.sdk.Data;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShftData {
    private static ShftData mInstance= null;
    private int currentAdvertisementIndex = 0;
    public JSONArray advertisements = new JSONArray();
    private JSONObject currentAdvertisement = new JSONObject();

    private static final String TAG = ShftData.class.getSimpleName();

    private ShftData() {}

    public static ShftData getInstance() {
        if(mInstance == null) {
            mInstance = new ShftData();
        }
        return mInstance;
    }

    /**
     * JSONArray.isNull is true past the end, so with three ads, index 2 moves to 0.
     */
    public void incrementCurrentAdvertisementIndex() {
        int nextIndex = currentAdvertisementIndex + 1;

        if(advertisements.isNull(nextIndex)) {
            currentAdvertisementIndex = 0;
        } else {
            currentAdvertisementIndex += 1;
        }
    }

    /**
     * If the slot is missing, the previous cached object is returned. A non-object entry makes
     * optJSONObject yield null.
     */
    public JSONObject getCurrentAdvertisement() {
        if(!advertisements.isNull(currentAdvertisementIndex)) {
            currentAdvertisement = advertisements.optJSONObject(currentAdvertisementIndex);
        }

        return currentAdvertisement;
    }

}
