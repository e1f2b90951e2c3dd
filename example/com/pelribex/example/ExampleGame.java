package com.pelribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelribex.sdk.Api.ShftApi;
import com.pelribex.sdk.Callbacks.ShftApiCallback;
import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.R;
import com.pelribex.sdk.ShftSdk;
import com.pelribex.ui.ShftFragment;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part, which Unity's Android player plays on a device, with Robolectric as the
 * Android host: it calls the SDK's static methods and hosts ShftFragment in an Activity of its own.
 * Start the SHFT API stand-in first; -Dshft.apiUrl points the example elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Counts the callbacks received so far. play() waits on it: 2 after setApiUrl and install,
     * then 6 once request GET, request POST, schedule and cancel have each answered.
     */
    private int mCallbacks;

    /** Starts the game's Activity after the sticky battery broadcast that a device sends. */
    public static Activity startGame(Intent battery) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        game.sendStickyBroadcast(battery);
        return game;
    }

    /**
     * The SDK reads the level as a share of the scale: level 45 of scale 50 reaches the server as
     * 90.0 in ShftSdkTest.
     */
    public static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /** Callbacks run on the main looper: idle it until done, for the given time at most. */
    public static void idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        // Returns quietly when time runs out, so callers must check the outcome themselves. The
        // done test runs before each idle, so a condition that already holds costs no wait.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            // Robolectric runs what was posted to the main looper only when it is idled. The sleep
            // gives download and HTTP threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Opens the current ad as a game does: ShftFragment in an Activity of the game's own. */
    public static Activity openAdScreen() {
        Activity adScreen = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow builds the fragment's views before this returns, so callers can read them
        // straight away.
        adScreen.getFragmentManager().beginTransaction().add(android.R.id.content, new ShftFragment()).commitNow();
        return adScreen;
    }

    /** Opens the current ad and waits for its images. */
    public static Activity showAd() throws InterruptedException {
        Activity adScreen = openAdScreen();
        // Each ad shows either text or image buttons, so an image button counts as ready when it
        // is hidden or has its image.
        idleUntil(10000, () -> hidden(adScreen, R.id.loadingSpinner)
                && hasImage(adScreen, R.id.imageView) && (hidden(adScreen, R.id.closeButtonImage) || hasImage(adScreen, R.id.closeButtonImage))
                && (hidden(adScreen, R.id.installButtonImage) || hasImage(adScreen, R.id.installButtonImage)));
        return adScreen;
    }

    public static boolean hidden(Activity activity, int id) {
        // GONE and INVISIBLE both count as hidden.
        return activity.findViewById(id).getVisibility() != View.VISIBLE;
    }

    /** True once a downloaded image replaced the layout's placeholder. */
    public static boolean hasImage(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    private ShftApiCallback print(String name) {
        return message -> {
            System.out.println(name + ": " + message);
            mCallbacks++;
        };
    }

    /**
     * A visible text button is reported ahead of the image button in the same place.
     */
    private static String shown(Activity adScreen, int textId, int imageId) {
        if (!hidden(adScreen, textId)) {
            return "text \"" + ((Button) adScreen.findViewById(textId)).getText() + "\"";
        }
        return hidden(adScreen, imageId) ? "none" : "image, " + (hasImage(adScreen, imageId) ? "loaded" : "not loaded");
    }

    private static void printAdScreen(Activity adScreen) {
        System.out.println("ad screen for " + ShftData.getInstance().getCurrentAdvertisement().optString("id")
                + ": close button " + shown(adScreen, R.id.closeButtonDefault, R.id.closeButtonImage)
                + ", install button " + shown(adScreen, R.id.installButtonDefault, R.id.installButtonImage)
                + ", ad image " + (hasImage(adScreen, R.id.imageView) ? "loaded" : "not loaded"));
    }

    @Test
    public void play() throws Exception {
        Activity game = startGame(battery(80, 100, BatteryManager.BATTERY_STATUS_CHARGING));

        ShftSdk.setApiUrl(System.getProperty("shft.apiUrl", "http://127.0.0.1:8089/api/v1"), print("setApiUrl"));
        ShftSdk.install(game, "example-app", "example-api-key", "player-1", "{\"version\": \"1.0.0\", \"engine\": \"unity\"}", print("install"));
        idleUntil(10000, () -> mCallbacks == 2);

        ShftSdk.request("runtime/health", "GET", null, print("request GET"));
        ShftSdk.request("scores", "POST", "{\"score\": 42}", print("request POST"));
        // Emptied here so that what ShftData holds next comes from the xpromo request.
        ShftData.getInstance().advertisements = new JSONArray();
        ShftApi.getInstance().getCrossPromoAdvertisements();
        ShftSdk.scheduleLocalPushNotification(game, 7, 60, "Come back", "Your crops are ready", "Crops ready", game.getClass().getName(), print("schedule"));
        ShftSdk.cancelLocalPushNotification(game, 7, print("cancel"));
        // getCrossPromoAdvertisements takes no callback, so its result is awaited as a non-empty
        // ShftData list.
        idleUntil(10000, () -> mCallbacks == 6 && ShftData.getInstance().advertisements.length() > 0);

        JSONArray ads = ShftData.getInstance().advertisements;
        System.out.println("ShftData holds " + ads.length() + " ads:");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            System.out.println("  " + ad.optString("id") + " for " + ad.optString("packageName") + ": " + ad.optJSONObject("layout"));
        }

        Activity adScreen = showAd();
        printAdScreen(adScreen);
        adScreen.findViewById(R.id.installButtonDefault).performClick();
        // Runs whatever the click posted before the started Activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("install opens " + shadowOf(adScreen).getNextStartedActivity().getData());
        adScreen.findViewById(R.id.closeButtonDefault).performClick();
        // Close also moves ShftData to the next ad, which the second showAd below then shows.
        System.out.println("close: ad screen finishing " + adScreen.isFinishing());

        printAdScreen(showAd());
    }
}
