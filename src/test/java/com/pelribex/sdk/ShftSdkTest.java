/*
 * Calls the SDK's static entry points from a Robolectric Activity against a new in-process
 * ShftApiServer for each test, then checks both what reached the server and what came back through
 * the callbacks. Setup first clears the ShftApi and ShftData singletons, so no token, user or ads
 * from an earlier test carry over. Every callback appends to mMessages. signIn and request note
 * the list's size before a call, idle the main looper until it grows, then read the entry at that
 * index. The setApiUrl in setup is the first call to report into the list.
 */
package com.pelribex.sdk;

import static com.pelribex.example.ExampleGame.battery;
import static com.pelribex.example.ExampleGame.idleUntil;
import static com.pelribex.example.ExampleGame.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.pelribex.sdk.Api.ShftApi;
import com.pelribex.sdk.Data.ShftData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shftapi.ShftApiServer;

/** The SDK as a game calls it, against the SHFT API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShftSdkTest {

    /**
     * Started with port 0 for each test, so lastPath begins null and a test can assert that
     * nothing reached this server.
     */
    private ShftApiServer mServer;
    private Activity mGame;
    /**
     * Callback messages in arrival order; the helpers read each reply by the index the list had
     * before the call.
     */
    private final List<String> mMessages = new ArrayList<>();

    /** A new game process: no sign-in and no ads kept. */
    public static void forgetSdkState() throws Exception {
        // Sets the static mInstance field of both classes to null by reflection; getDeclaredField
        // throws NoSuchFieldException if either class no longer declares a field of that name.
        for (Class<?> singleton : new Class<?>[] {ShftApi.class, ShftData.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void startGameAgainstTheStandIn() throws Exception {
        // Cleared before anything in this setup calls into the SDK.
        forgetSdkState();
        mServer = ShftApiServer.start(0);
        mGame = startGame(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING));
        ShftSdk.setApiUrl(mServer.apiUrl(), mMessages::add);
    }

    @After
    public void stopStandIn() {
        mServer.stop();
    }

    /**
     * If no message arrives within 10 s, idleUntil simply returns and mMessages.get(before) throws
     * IndexOutOfBoundsException, failing the test there.
     */
    private String signIn(String userId, String jsonConfig) throws Exception {
        int before = mMessages.size();
        ShftSdk.install(mGame, "app-1", "key-1", userId, jsonConfig, mMessages::add);
        idleUntil(10000, () -> mMessages.size() > before);
        return mMessages.get(before);
    }

    /**
     * The reply must parse as a JSON object, or the test fails with a JSONException.
     */
    private JSONObject request(String url, String method, String body) throws Exception {
        int before = mMessages.size();
        ShftSdk.request(url, method, body, mMessages::add);
        idleUntil(10000, () -> mMessages.size() > before);
        return new JSONObject(mMessages.get(before));
    }

    @Test
    public void installSignsInWithDeviceInfoAndKeepsTokenUserAndAds() throws Exception {
        JSONObject reply = new JSONObject(signIn("player-1", "{\"version\": \"2.1\", \"levels\": [1, 2]}"));

        assertEquals("/api/v1/applications/app-1/auth/user/player-1", mServer.lastPath);
        assertEquals("key-1", mServer.lastHeaders.getFirst("SHFT-API-KEY"));
        JSONObject body = new JSONObject(mServer.lastBody);
        assertEquals("2.1", body.getJSONObject("sdk").getString("version"));
        assertEquals(2, body.getJSONObject("sdk").getJSONArray("levels").getInt(1));
        JSONObject device = body.getJSONObject("device");
        // Setup sent level 45 on a scale of 50, so 45 / 50 * 100 gives the expected 90.0.
        assertEquals(90.0, device.getDouble("batteryLevel"), 0.001);
        assertEquals("charging", device.getString("batteryState"));
        assertEquals("", device.getString("googleAdvertisingId"));
        for (String section : new String[] {"apps", "display", "network", "system"}) {
            assertTrue(section, body.has(section));
        }

        assertEquals(reply.getString("accessToken"), ShftSdk.getAccessToken());
        assertEquals("player-1", ShftSdk.getUserId());
        // The ads in the sign-in reply are kept in ShftData without any separate xpromo call.
        assertEquals(2, ShftData.getInstance().advertisements.length());
    }

    @Test
    public void signInWithoutUserIdTakesTheServersAndBatteryExtrasFallBack() throws Exception {
        // A battery Intent with no extras replaces the sticky one from setup; the expected 50.0
        // and unknown are what the SDK reports without those extras.
        mGame.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        signIn("", "{}");

        // With an empty user id the path ends at user, so the server's optional group is null and
        // it makes up a random UUID, which getUserId then returns.
        assertEquals("/api/v1/applications/app-1/auth/user", mServer.lastPath);
        assertFalse(ShftSdk.getUserId().isEmpty());
        JSONObject device = new JSONObject(mServer.lastBody).getJSONObject("device");
        assertEquals(50.0, device.getDouble("batteryLevel"), 0.001);
        assertEquals("unknown", device.getString("batteryState"));
    }

    @Test
    public void installReportsAMalformedConfigOrARefusedSignInToItsCallback() throws Exception {
        // The config is rejected before any request is made: the callback gets the exception's
        // class name under type, and the server records nothing.
        assertEquals("org.json.JSONException", new JSONObject(signIn("player-1", "{not json")).getString("type"));
        assertNull(mServer.lastPath);

        // The stand-in refuses this path: the sign-in fails with an HTTP error.
        ShftSdk.setApiUrl(mServer.apiUrl() + "/elsewhere", null);
        JSONObject refused = new JSONObject(signIn("player-1", "{}"));

        // This path starts with the base path but matches neither pattern, so the server asks for
        // a token that install does not yet have and answers 401, which reaches the callback as an
        // IOException.
        assertEquals("/api/v1/elsewhere/applications/app-1/auth/user/player-1", mServer.lastPath);
        assertEquals("java.io.IOException", refused.getString("type"));
        assertNull(ShftSdk.getAccessToken());
    }

    @Test
    public void setApiUrlEchoesTheUrlAndLaterRequestsGoThere() throws Exception {
        // The echo is serialised JSON, in which each slash of the URL appears escaped as \/.
        assertEquals("{\"apiUrl\":\"" + mServer.apiUrl().replace("/", "\\/") + "\"}", mMessages.get(0));

        ShftApiServer other = ShftApiServer.start(0);
        try {
            ShftSdk.setApiUrl(other.apiUrl(), null);
            // No sign-in has happened, so the other server refuses this request; only the path it
            // recorded matters here.
            request("runtime/health", "GET", null);
            assertEquals("/api/v1/runtime/health", other.lastPath);
            assertNull(mServer.lastPath);
        } finally {
            other.stop();
        }
    }

    @Test
    public void requestsCarryTheTokenAndTheBodyAndAnEmptyReplyStillCompletes() throws Exception {
        signIn("player-1", "{}");

        // The token is sent as the raw authorization header value, with nothing before it.
        assertEquals("/api/v1/runtime/health", request("runtime/health", "GET", "").getString("path"));
        assertEquals(ShftSdk.getAccessToken(), mServer.lastHeaders.getFirst("authorization"));

        JSONObject reply = request("scores", "POST", "{\"score\": 42}");
        assertEquals(42, reply.getInt("score"));
        assertEquals("POST", reply.getString("method"));
        // The server trims only the ends of the body, so the missing inner space shows that the
        // SDK re-serialises the body before sending it.
        assertEquals("{\"score\":42}", mServer.lastBody);

        // The stand-in answers DELETE with no content.
        assertEquals("{}", request("scores/42", "DELETE", null).toString());
        assertEquals("/api/v1/scores/42", mServer.lastPath);
    }

    @Test
    public void aReplyWithTokenAndUserReplacesThemAndAFailedRequestGivesErrorAndType() throws Exception {
        signIn("player-1", "{}");

        // The echo returns the fields that were sent, so this reply carries accessToken and
        // userId, and the SDK takes both from it.
        request("profile", "PUT", "{\"accessToken\": \"token-2\", \"userId\": \"player-2\"}");
        assertEquals("token-2", ShftSdk.getAccessToken());
        assertEquals("player-2", ShftSdk.getUserId());

        // The stand-in never issued token-2, so it refuses the next request.
        JSONObject failure = request("runtime/health", "GET", null);
        assertEquals("java.io.IOException", failure.getString("type"));
        assertNotNull(failure.getString("error"));
    }

    @Test
    public void crossPromoAdsLandInShftDataOnlyAfterSignIn() throws Exception {
        // Before sign-in the call sends nothing: a second of idling still leaves lastPath null.
        ShftApi.getInstance().getCrossPromoAdvertisements();
        idleUntil(1000, () -> mServer.lastPath != null);
        assertNull(mServer.lastPath);

        signIn("player-1", "{}");
        // Emptied so that the wait below can only end on ads from the xpromo reply, not on those
        // kept from sign-in.
        ShftData.getInstance().advertisements = new JSONArray();
        ShftApi.getInstance().getCrossPromoAdvertisements();
        idleUntil(10000, () -> ShftData.getInstance().advertisements.length() > 0);

        assertEquals("/api/v1/advertisements/xpromo", mServer.lastPath);
        JSONArray ads = ShftData.getInstance().advertisements;
        assertEquals(2, ads.length());
        assertEquals("com.example.bluegame", ads.getJSONObject(0).getString("packageName"));
    }
}
