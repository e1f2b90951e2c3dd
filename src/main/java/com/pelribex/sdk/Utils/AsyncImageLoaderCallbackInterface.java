/*
 * Start and completion hooks for an asynchronous image load.
 */
package com.pelribex.sdk.Utils;

public interface AsyncImageLoaderCallbackInterface {
    void onStart();
    void onComplete();
}
