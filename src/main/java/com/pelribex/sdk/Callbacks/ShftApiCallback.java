/*
 * Callback that receives a single string message when an API operation completes.
 */
package com.pelribex.sdk.Callbacks;

public interface ShftApiCallback {
    void onComplete(String message);
}
