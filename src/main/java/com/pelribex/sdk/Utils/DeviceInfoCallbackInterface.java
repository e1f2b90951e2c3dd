package com.pelribex.sdk.Utils;

import java.util.HashMap;

/**
 * Receives the nested device information map once it is collected.
 */
public interface DeviceInfoCallbackInterface {
    void onComplete(HashMap<String, Object> deviceInfo);
}
