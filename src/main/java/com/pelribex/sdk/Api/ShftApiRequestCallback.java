/*
 * Empty default that callers override to receive each parsed reply.
 */
package com.pelribex.sdk.Api;

import org.json.JSONObject;

public class ShftApiRequestCallback implements ShftApiRequestCallbackInterface {

    @Override
    public void onComplete(JSONObject json) {
        // Overridden by callers
    }
}
