/*
 * Callback base whose hooks do nothing, so subclasses override only what they need.
 */
package com.pelribex.sdk.Utils;

public class AsyncImageLoaderCallback implements AsyncImageLoaderCallbackInterface {
    public void onStart() {

    }

    public void onComplete() {

    }
}
