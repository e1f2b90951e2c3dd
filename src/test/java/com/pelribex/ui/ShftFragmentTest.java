/*
 * Hosts ShftFragment in plain Robolectric Activities through the ExampleGame helpers and checks
 * how it lays out and wires up the ad that ShftData currently points at. Setup clears the SDK
 * singletons, starts a ShftApiServer on a free port and signs in, then waits until ShftData holds
 * the two ads from the sign-in reply. The first ad uses text buttons and the second uses image
 * buttons. Tests switch ads, before the fragment opens, with incrementCurrentAdvertisementIndex or
 * by replacing the advertisements array. Store links are read from the Intent that each click
 * starts.
 */
package com.pelribex.ui;

import static com.pelribex.example.ExampleGame.battery;
import static com.pelribex.example.ExampleGame.hasImage;
import static com.pelribex.example.ExampleGame.hidden;
import static com.pelribex.example.ExampleGame.idleUntil;
import static com.pelribex.example.ExampleGame.openAdScreen;
import static com.pelribex.example.ExampleGame.showAd;
import static com.pelribex.example.ExampleGame.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.R;
import com.pelribex.sdk.ShftSdk;
import com.pelribex.sdk.ShftSdkTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shftapi.ShftApiServer;

/** The ad screen as a game hosts it, with the ads the SHFT API stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class ShftFragmentTest {

    private ShftApiServer mServer;

    @Before
    public void signInAgainstTheStandIn() throws Exception {
        ShftSdkTest.forgetSdkState();
        mServer = ShftApiServer.start(0);
        Activity game = startGame(battery(80, 100, BatteryManager.BATTERY_STATUS_FULL));
        ShftSdk.setApiUrl(mServer.apiUrl(), null);
        ShftSdk.install(game, "app-1", "key-1", "player-1", "{}", null);
        // Waits for exactly two ads; if the server's data file held another count, setup would
        // idle the full 10 s and then carry on.
        idleUntil(10000, () -> ShftData.getInstance().advertisements.length() == 2);
    }

    @After
    public void stopStandIn() {
        mServer.stop();
    }

    /**
     * Indexed by the RelativeLayout verb constants; a nonzero entry means the rule is set, and the
     * tests read that as the button's position on screen.
     */
    private static int[] rules(Activity adScreen, int id) {
        return ((RelativeLayout.LayoutParams) adScreen.findViewById(id).getLayoutParams()).getRules();
    }

    /**
     * Returns null when the click started no Activity, which the last test relies on when the ad
     * has no packageName.
     */
    private static Uri installFrom(Activity adScreen, int id) {
        adScreen.findViewById(id).performClick();
        Intent started = shadowOf(adScreen).getNextStartedActivity();
        return started == null ? null : started.getData();
    }

    @Test
    public void theTextButtonAdShowsTextButtonsWhereItsLayoutSaysAndItsImage() throws Exception {
        Activity adScreen = showAd();

        assertEquals(adScreen.getString(R.string.button_close), ((Button) adScreen.findViewById(R.id.closeButtonDefault)).getText().toString());
        assertEquals(adScreen.getString(R.string.button_install), ((Button) adScreen.findViewById(R.id.installButtonDefault)).getText().toString());
        assertTrue(!hidden(adScreen, R.id.closeButtonDefault) && !hidden(adScreen, R.id.installButtonDefault));
        assertTrue(hidden(adScreen, R.id.closeButtonImage) && hidden(adScreen, R.id.installButtonImage));
        int[] close = rules(adScreen, R.id.closeButtonDefault), install = rules(adScreen, R.id.installButtonDefault);
        // The first ad's layout places close at the top left and install at the bottom centre.
        assertTrue(close[RelativeLayout.ALIGN_PARENT_TOP] != 0 && close[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        assertTrue(install[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && install[RelativeLayout.CENTER_HORIZONTAL] != 0);

        // Both checks depend on the main image's download having finished, which showAd waited
        // for.
        assertTrue(hasImage(adScreen, R.id.imageView));
        assertTrue(!hidden(adScreen, R.id.imageView) && hidden(adScreen, R.id.loadingSpinner));
    }

    @Test
    public void theImageButtonAdShowsImageButtonsWithTheirImages() throws Exception {
        // Moves to the second ad before the fragment reads it; showAd then waits for the ad image
        // and both button images.
        ShftData.getInstance().incrementCurrentAdvertisementIndex();
        Activity adScreen = showAd();

        assertTrue(!hidden(adScreen, R.id.closeButtonImage) && !hidden(adScreen, R.id.installButtonImage));
        assertTrue(hidden(adScreen, R.id.closeButtonDefault) && hidden(adScreen, R.id.installButtonDefault));
        assertTrue(hasImage(adScreen, R.id.closeButtonImage) && hasImage(adScreen, R.id.installButtonImage));
        // The second ad swaps the sides: close at the bottom, install at the top.
        assertTrue(rules(adScreen, R.id.closeButtonImage)[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        assertTrue(rules(adScreen, R.id.installButtonImage)[RelativeLayout.ALIGN_PARENT_TOP] != 0);
        assertTrue(hasImage(adScreen, R.id.imageView));
    }

    @Test
    public void aListedPositionIsTakenAndAnUnknownOneFallsToTheDefault() throws Exception {
        // The single ad has empty asset URLs and zero sizes; the test reads the text buttons'
        // rules, and openAdScreen suffices because no image has to load.
        ShftData.getInstance().advertisements = new JSONArray().put(new JSONObject("{\"layout\": {"
                + "\"closeButton\": {\"position\": \"bottom-left\", \"assetUrl\": \"\", \"width\": 0, \"height\": 0},"
                + "\"installButton\": {\"position\": \"sideways\", \"assetUrl\": \"\", \"width\": 0, \"height\": 0}}}"));
        Activity adScreen = openAdScreen();

        int[] close = rules(adScreen, R.id.closeButtonDefault), install = rules(adScreen, R.id.installButtonDefault);
        assertTrue(close[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && close[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        // The unknown position sideways ends up vertically centred, with no bottom rule.
        assertTrue(install[RelativeLayout.CENTER_VERTICAL] != 0 && install[RelativeLayout.ALIGN_PARENT_BOTTOM] == 0);

        // Without a layout, close goes to the top right.
        ShftData.getInstance().advertisements = new JSONArray().put(new JSONObject());
        // A new screen is needed because the layout is read when the fragment opens.
        adScreen = openAdScreen();
        close = rules(adScreen, R.id.closeButtonDefault);
        assertTrue(close[RelativeLayout.ALIGN_PARENT_TOP] != 0 && close[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
    }

    @Test
    public void closeMovesToTheNextAdWrappingAndFinishesTheActivity() throws Exception {
        // Close advances the index before the Activity finishes, so the next showAd opens the
        // second ad; closing that one wraps back to the first.
        Activity first = showAd();
        first.findViewById(R.id.closeButtonDefault).performClick();
        assertTrue(first.isFinishing());
        assertEquals("ad-image-buttons", ShftData.getInstance().getCurrentAdvertisement().getString("id"));

        Activity second = showAd();
        second.findViewById(R.id.closeButtonImage).performClick();
        assertTrue(second.isFinishing());
        assertEquals("ad-text-buttons", ShftData.getInstance().getCurrentAdvertisement().getString("id"));
    }

    @Test
    public void installOpensTheStorePageOfTheAdsPackage() throws Exception {
        Activity adScreen = showAd();
        assertEquals(Uri.parse("market://details?id=com.example.bluegame"), installFrom(adScreen, R.id.installButtonDefault));
        // The ad image itself also links to the store page.
        assertEquals(Uri.parse("market://details?id=com.example.bluegame"), installFrom(adScreen, R.id.imageView));

        ShftData.getInstance().incrementCurrentAdvertisementIndex();
        adScreen = showAd();
        assertEquals(Uri.parse("market://details?id=com.example.orangegame"), installFrom(adScreen, R.id.installButtonImage));

        // No store app takes market: URIs here, only a browser the https page.
        Uri storePage = Uri.parse("https://play.google.com/store/apps/details?id=com.example.orangegame");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the https page resolves, to a browser; with checkActivities(true), starting an
        // Intent that nothing resolves fails, so the expected https URI shows the fragment falling
        // back after the market: start fails.
        shadowOf(adScreen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, storePage), browser);
        shadowOf(adScreen.getApplication()).checkActivities(true);
        assertEquals(storePage, installFrom(adScreen, R.id.installButtonImage));

        // With no packageName the click starts nothing, so installFrom returns null.
        ShftData.getInstance().advertisements.getJSONObject(1).remove("packageName");
        assertNull(installFrom(adScreen, R.id.installButtonImage));
    }

    @Test
    public void shftDataWrapsAfterTheLastAdAndKeepsTheLastAdForAMissingSlot() throws Exception {
        // Works on the two ads from sign-in: two increments come back to the very same first
        // object.
        ShftData data = ShftData.getInstance();
        JSONObject first = data.getCurrentAdvertisement();
        data.incrementCurrentAdvertisementIndex();
        JSONObject second = data.getCurrentAdvertisement();
        data.incrementCurrentAdvertisementIndex();
        assertSame(first, data.getCurrentAdvertisement());

        // Index now 1, and getCurrentAdvertisement returns the second ad; once the array is empty,
        // the same object comes back, so a missing slot yields the ad last handed out.
        data.incrementCurrentAdvertisementIndex();
        data.getCurrentAdvertisement();
        data.advertisements = new JSONArray();
        assertSame(second, data.getCurrentAdvertisement());
    }
}
