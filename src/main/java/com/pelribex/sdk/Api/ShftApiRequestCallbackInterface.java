/*
 * Receives the JSON object a finished request produces.
 */
package com.pelribex.sdk.Api;

import org.json.JSONObject;

public interface ShftApiRequestCallbackInterface {
    void onComplete(JSONObject data);
}
