package com.pelribex.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelribex.sdk.Api.ShftApi;
import com.pelribex.sdk.Callbacks.ShftApiCallback;
import com.pelribex.unity.ShftNotificationReceiver;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade over ShftApi for app or Unity callers; most entry points are static and forward to the
 * single ShftApi instance.
 */
public class ShftSdk {

    private static ShftSdk mInstance = null;
    private Context mContext;
    private static final String TAG = ShftSdk.class.getSimpleName();

    /**
     * Lazily creates the singleton without synchronization, so it should only be called from one
     * thread.
     */
    public static ShftSdk getInstance() {
        if(null == mInstance) {
            mInstance = new ShftSdk();
        }
        return mInstance;
    }

    /**
     * Returns null until install() has run, because only install() assigns mContext.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns null until an authentication or request response has carried both accessToken and
     * userId.
     */
    public static String getUserId() {
        ShftApi api = ShftApi.getInstance();

        return api.getUserId();
    }

    public static String getAccessToken() {
        ShftApi api = ShftApi.getInstance();

        return api.getAccessToken();
    }

    public static void setApiUrl(String apiUrl, ShftApiCallback callback) {
        ShftApi api = ShftApi.getInstance();

        api.setApiUrl(apiUrl, callback);
    }

    /**
     * Gives the callback, if there is one, {error, type} as a failed request does.
     */
    private static void sendError(ShftApiCallback callback, JSONException e) {
        if(null != callback) {
            HashMap<String, String> errorHash = new HashMap<String, String>();
            errorHash.put("error", e.getMessage());
            errorHash.put("type", e.getClass().getName());

            callback.onComplete(new JSONObject(errorHash).toString());
        }
    }

    /**
     * Called when the app starts up to authenticate with the API using the specified HashMap config values
     * @param context Application context that can be retained and used
     * @param appId SHFT application ID
     * @param apiKey SHFT API Key
     * @param userId Player user Id
     * @param configMap A HashMap of additional configuration values
     * @param callback Callback for result success or failure
     */

    public void install(Context context,
                        String appId,
                        String apiKey,
                        String userId,
                        HashMap<String, Object> configMap,
                        ShftApiCallback callback)
    {
        Log.d(TAG, "install() from HashMap configMap");

        mContext = context;
        ShftApi api = ShftApi.getInstance();
        api.authenticate(appId, apiKey, userId, configMap, callback);
    }

    /**
     * Called when the app starts up to authenticate with the API using the specified jsonConfig string values
     * @param context Application context that can be retained and used
     * @param appId SHFT Application ID
     * @param apiKey SHFT API Key
     * @param userId Player user Id
     * @param jsonConfig A JSON string of additional configuration values
     * @param callback Callback for result success or failure
     */

    public static void install(Context context,
                               String appId,
                               String apiKey,
                               String userId,
                               String jsonConfig,
                               ShftApiCallback callback)
    {
        // Malformed jsonConfig skips install; the callback gets {error, type} as a failed request
        // does.
        Log.d(TAG, "install() from string jsonConfig");

        try {
            HashMap<String, Object> configMap = new HashMap<>();
            JSONObject jsonObject = new JSONObject(jsonConfig);

            // Copies only top-level keys; nested objects stay JSONObject or JSONArray values
            // inside the map.
            Iterator iter = jsonObject.keys();

            while(iter.hasNext()) {
                String key = (String)iter.next();
                Object value = jsonObject.get(key);
                configMap.put(key, value);
            }

            // Routes through the instance overload so mContext is stored on the singleton.
            getInstance().install(context, appId, apiKey, userId, configMap, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(callback, e);
        }
    }

    /**
     * Make an authenticated API request
     * @param url API endpoint URL (can be relative URL such as /runtime/health
     * @param method HTTP method to use (GET, POST, PATCH, PUT, DELETE)
     * @param requestBody Map of data to send with request
     * @param callback Callback object which will receive the result object
     */

    public static void request(String url, String method, String requestBody, ShftApiCallback callback) {

        // The log text puts a slash before the method, so a GET shows as "/GET url".
        Log.d(TAG, "request() to /" + method + " " + url);

        try {
            HashMap<String, Object> requestBodyMap = new HashMap<>();

            // A null or empty body becomes an empty map, not a parse error.
            if(null != requestBody && requestBody.length() > 0) {
                JSONObject jsonObject = new JSONObject(requestBody);
                Iterator iter = jsonObject.keys();

                while(iter.hasNext()) {
                    String key = (String)iter.next();
                    Object value =  jsonObject.get(key);
                    requestBodyMap.put(key, value);
                }
            }

            ShftApi api = ShftApi.getInstance();
            api.request(url, method, requestBodyMap, callback);
        } catch (JSONException e) {
            // An unparseable body is not sent; the callback gets {error, type} as a failed request
            // does.
            e.printStackTrace();
            sendError(callback, e);
        }
    }

    /**
     * Cancel a local push notification
     * @param activity Current activity context
     * @param notificationId Unique notfication Id
     * @param callback Callback object which will receive the result object
     */

    public static void cancelLocalPushNotification(Activity activity, int notificationId, ShftApiCallback callback) {

        // The receiver's result is passed back to the callback under "cancelled".
        boolean notificationCancelled = ShftNotificationReceiver.cancelNotification(activity, notificationId);

        // A null callback is allowed; the cancel still happens.
        if(null != callback) {

            HashMap<String, Object> cancelledNotification = new HashMap<String, Object>();
            cancelledNotification.put("notificationId", notificationId);
            cancelledNotification.put("cancelled", notificationCancelled);

            JSONObject notificationObject = new JSONObject(cancelledNotification);
            callback.onComplete(notificationObject.toString());
        }
    }

    /**
     * Schedule a local push notification to be displayed after a delay (in seconds)
     * @param activity Current activity context
     * @param notificationId Unique notification Id for this notification
     * @param delayInSeconds Number of seconds to delay notification
     * @param title Title of the notification
     * @param text Description text for the notification
     * @param ticker Ticker value for the notification
     * @param unityClass Current activity class name
     * @param callback Callback object which will recieve reuslt object
     */

    public static void scheduleLocalPushNotification(Activity activity,
                                                     int notificationId,
                                                     long delayInSeconds,
                                                     String title, String text,
                                                     String ticker,
                                                     String unityClass,
                                                     ShftApiCallback callback)
    {
        // Scheduling happens before the callback, and the callback echoes the inputs rather than
        // any result from the receiver.
        ShftNotificationReceiver.scheduleNotification(activity, notificationId, delayInSeconds, title, text, ticker, unityClass);

        if(null != callback) {

            HashMap<String, Object> pushNotification = new HashMap<String, Object>();
            pushNotification.put("notificationId", notificationId);
            pushNotification.put("title", title);
            pushNotification.put("text", text);
            pushNotification.put("ticker", ticker);
            // The delay is echoed in seconds, exactly as passed in.
            pushNotification.put("delayInSeconds", delayInSeconds);

            JSONObject notificationObject = new JSONObject(pushNotification);
            callback.onComplete(notificationObject.toString());
        }
    }

    /**
     * Opens Google Play Store to specified package name
     * @param activity Current activity context
     * @param packageName Package name (such as com.google.android.gm)
     */

    public static void openGooglePlayStore(final Activity activity, final String packageName) {

        // The intents are started on the UI thread, so this can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Try to open Google Play Store App
                    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    activity.startActivity(market);
                } catch(ActivityNotFoundException ex) {
                    // We cannot open play store app, so load up Google Play Store store front in browser
                    ex.printStackTrace();
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    // Nothing catches a failure here, so a device with neither a store app nor a
                    // browser throws from this runnable.
                    activity.startActivity(playStoreIntent);
                }
            }
        });
    }
}
