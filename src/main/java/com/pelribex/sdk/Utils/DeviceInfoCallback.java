package com.pelribex.sdk.Utils;

import java.util.HashMap;

/**
 * Callback base with an empty hook, so callers override only onComplete.
 */
public class DeviceInfoCallback implements DeviceInfoCallbackInterface {
    public void onComplete(HashMap<String, Object> deviceInfo) {

    }
}
