package com.pelribex.sdk.Api;

import com.pelribex.sdk.Callbacks.ShftApiCallback;
import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.Utils.DeviceDetection;
import com.pelribex.sdk.Utils.DeviceInfoCallback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the auth state; the token and userId are replaced by any response
 * that contains both.
 */
public class ShftApi {

    private static ShftApi mInstance = null;
    private static final String TAG = ShftApi.class.getSimpleName();

    /**
     * Static and public, so setApiUrl changes it for every later request, including ones built
     * after authentication.
     */
    public static String API_URL = "https://api.service.example/api/v1";

    private String mAccessToken;
    private String mUserId;
    private String mAppId;

    private String mApiKey;
    private HashMap<String, Object> mConfigMap;

    /**
     * Lazy and unsynchronized; the first caller creates the only instance.
     */
    public static ShftApi getInstance() {
        if(null == mInstance) {
            mInstance = new ShftApi();
        }
        return mInstance;
    }

    /**
     * private constructor
     */

    private ShftApi() {

    }

    /**
     * Builds the full API URL for an API method
     * @param apiMethod API Method for endpoint
     */

    private String getUrlForApiMethod(String apiMethod) {
        // Joins with a slash, so a relative url such as "/runtime/health" gives a double slash and
        // "x" gives API_URL + "/x".
        return String.format("%1$s/%2$s", API_URL, apiMethod);
    }

    /**
     * Set the API URL for the SHFT API Server
     * @param apiUrl New API url to use
     * @param callback Callback object to receive callback object
     */

    public void setApiUrl(String apiUrl, ShftApiCallback callback) {
        // Applies to every later request; requests already started keep the URL they were built
        // with.
        API_URL = apiUrl;

        if(callback != null) {
            HashMap<String, String> responseHash = new HashMap<String, String>();
            responseHash.put("apiUrl", apiUrl);

            JSONObject response = new JSONObject(responseHash);
            callback.onComplete(response.toString());
        }
    }

    /**
     * Returns a HashMap with header values to include with API request call
     * @param additionalHeaders Additional header values to include
     */

    private HashMap<String, String> getHeaders(HashMap<String, String> additionalHeaders) {
        HashMap<String, String> headers = new HashMap<String, String>();

        // Default headers

        headers.put("accept", "application/json; charset=UTF-8");
        // Both defaults are set first, so a key in additionalHeaders with the same lowercase name
        // replaces them.
        headers.put("content-type", "application/json; charset=UTF-8");

        // additionalHeaders must not be null, because putAll on null throws.
        headers.putAll(additionalHeaders);
        return headers;
    }

    /**
     * Returns a HashMap with authorization header (auth token)
     */

    private HashMap<String, String> getAuthorizationHeader() {
        HashMap<String, String> authHeader = new HashMap<>();
        // Before authentication this puts a null value under "authorization".
        authHeader.put("authorization", mAccessToken);
        return authHeader;
    }

    /**
     * Return the access token for the currently authenticated user
     */

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Return the current userId for the currently authenticated user
     */

    public String getUserId() {
        return mUserId;
    }

    private String getError(String error, String reason) {

        HashMap<String, String> errorHash = new HashMap<String, String>();
        errorHash.put("error", error);
        errorHash.put("reason", reason);

        JSONObject errorObject = new JSONObject(errorHash);

        return errorObject.toString();
    }

    /**
     * Make an authenticated API request
     * @param url Url for API request
     * @param method HTTP method (GET, POST, PUT, PATCH, DELETE)
     * @param requestBody Key/value pairs to send with request (as post body)
     * @param requestCallback Request callback which will receive JSONObject in response
     */

    public void request(String url, final String method, final HashMap<String, Object> requestBody, final ShftApiCallback requestCallback) {

        // The header map is built now, so the token in use is the one held when request() is
        // called, not when it runs.
        final HashMap<String, String> headers = getHeaders(getAuthorizationHeader());

        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {

                // Both keys must be present; a response with only one leaves the stored token and
                // userId unchanged.
                if(responseBody.has("accessToken") && responseBody.has("userId")) {
                    try {
                        // If there is an auth token assigned, re-assign auth token (we were given a new auth token or it got refreshed)

                        mAccessToken = responseBody.getString("accessToken");
                        mUserId = responseBody.getString("userId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The caller gets the raw response, including error objects built by
                // ShftApiRequest.
                if(null != requestCallback) {
                    requestCallback.onComplete(responseBody.toString());
                }
            }
        };

        String apiUrl = getUrlForApiMethod(url);
        // The request runs off the main thread; the callback is delivered later on the main
        // thread.
        new ShftApiRequest(requestBody, headers, callback).execute(apiUrl, method);
    }

    /**
     * Called after authenticating with API to handle parsing response
     * @param responseBody Json response body from API
     */

    private void handleCrossPromoAdvertisementResponse(JSONObject responseBody) {

        // Without the key, any advertisements already in ShftData are kept.
        if(responseBody.has("advertisements")) {

            try {
                JSONArray advertisements = responseBody.getJSONArray("advertisements");
                ShftData.getInstance().advertisements = advertisements;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests advertisements for cross promotion
     */

    public void getCrossPromoAdvertisements() {

        // Does nothing at all before authentication; no callback exists to report that.
        if(mAccessToken != null) {

            HashMap<String, Object> requestBody = new HashMap<>();

            final HashMap<String, String> headers = getHeaders(getAuthorizationHeader());

            ShftApiRequestCallback callback = new ShftApiRequestCallback() {
                @Override
                public void onComplete(JSONObject responseBody) {
                    // Only updates ShftData; callers must read it after the response arrives.
                    handleCrossPromoAdvertisementResponse(responseBody);
                }
            };

            String apiUrl = getUrlForApiMethod("advertisements/xpromo");
            new ShftApiRequest(requestBody, headers, callback).execute(apiUrl, "GET");
        }
    }

    /**
     * Returns API endpoint authentication API method, such as applications/{appId}/auth/user/<userId> or applications/{appId}/auth/user
     * @param appId Application Id to authenticate
     * @param userId UserId for the player to authenticate (can be null
     */

    private String getAuthApiPath(String appId, String userId) {

        // A null or empty userId selects the path without a userId segment.
        if(userId != null && userId.length() != 0) {
            return String.format("applications/%1$s/auth/user/%2$s", appId, userId);
        } else {
            return String.format("applications/%1$s/auth/user", appId);
        }
    }

    /**
     *
     * @param appId Application Id
     * @param apiKey API key
     * @param configMap Custom configMap object used to pass into SDK
     * @param installCallback Callback object to receive response on auth
     */

    public void authenticate(final String appId, String apiKey, final String userId, final HashMap<String, Object> configMap, final ShftApiCallback installCallback) {

        // Stored before device detection finishes; the API key sent in the header is read from
        // mApiKey when the detection completes, so a later authenticate call can replace it.
        mAppId = appId;
        mApiKey = apiKey;
        mConfigMap = configMap;

        DeviceDetection deviceDetection = new DeviceDetection();

        DeviceInfoCallback deviceInfoCallback = new DeviceInfoCallback() {
            @Override
            public void onComplete(HashMap<String, Object> deviceInfo) {

                // 1. Create the post body

                HashMap<String, Object> postBody = new HashMap<String, Object>();

                // 2. Assign HashMap<String, Object> configMap object into post body

                HashMap<String, Object> sdkMap = new HashMap<>();
                sdkMap.put("sdk", configMap);

                // The config goes under the single key "sdk", so its own keys cannot clash with
                // device info.
                postBody.putAll(sdkMap);

                // 3. Assign deviceInfo into post body

                postBody.putAll(deviceInfo);

                // 4. Add SHFT API KEY into header

                HashMap<String, String> additionalHeaders = new HashMap<>();
                additionalHeaders.put("SHFT-API-KEY", mApiKey);

                final HashMap<String, String> headers = getHeaders(additionalHeaders);

                ShftApiRequestCallback callback = new ShftApiRequestCallback() {
                    @Override
                    public void onComplete(JSONObject responseBody) {

                        // Without both keys the sign-in failed, and installCallback gets the reply or
                        // the error object as it is.
                        if(responseBody.has("accessToken") && responseBody.has("userId")) {
                            try {
                                // 6. Assign access token into internal variable
                                mAccessToken = responseBody.getString("accessToken");
                                mUserId = responseBody.getString("userId");

                                // 7. Handle a response that includes advertisement data

                                handleCrossPromoAdvertisementResponse(responseBody);

                                // 8. Return install callback once completed

                                if(null != installCallback) {
                                    installCallback.onComplete(responseBody.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if(null != installCallback) {
                            installCallback.onComplete(responseBody.toString());
                        }
                    }
                };

                String authMethod = getAuthApiPath(appId, userId);
                String apiUrl = getUrlForApiMethod(authMethod);

                // 5. Authenticate with the SHFT Api service using the post body and headers set up with device info and SHFT-API-KEY header
                new ShftApiRequest(postBody, headers, callback).execute(apiUrl, "POST");
            }
        };

        deviceDetection.getDeviceInfoAsync(deviceInfoCallback);
    }
}
