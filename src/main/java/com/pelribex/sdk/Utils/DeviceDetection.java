/*
 * Gathers device, display, network, system and app facts into nested maps for the SDK.
 * getDeviceInfoAsync fetches the Google advertising ID on a background task. When that task
 * finishes, onPostExecute on the main thread builds the map and hands it to the callback. Every
 * helper takes its Context from the ShftSdk singleton, so that singleton must hold a context
 * before any call.
 */
package com.pelribex.sdk.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelribex.sdk.ShftSdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class DeviceDetection {

  /**
   * True when at least one activity can handle the intent.
   */
  private boolean canOpenIntent(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> activities =  packageManager.queryIntentActivities(intent, 0);
    return activities.size() > 0;
  }

  /**
   * getPackageInfo throws NameNotFoundException for an absent package, and that exception becomes
   * false.
   */
  private boolean hasPackageInstalled(Context context, String packageName) {
    final PackageManager packageManager = context.getPackageManager();
    boolean packageAvailable;
    try {
      packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      packageAvailable = true;
    } catch (PackageManager.NameNotFoundException e) {
      packageAvailable = false;
    }
    return packageAvailable;
  }

  /**
   * Keeps the requested names that are installed, in input order. Empty input gives an empty list.
   */
  private List<String> getInstalledPackages(String[] packagesList) {
    Context context = ShftSdk.getInstance().getContext();
    List<String> packages = new ArrayList<String>();

    for (String packageString : packagesList) {
      if (hasPackageInstalled(context, packageString)) {
        packages.add(packageString);
      }
    }
    return packages;
  }

  private Intent getBatteryIntent() {
    Context context = ShftSdk.getInstance().getContext();
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Passing a null receiver returns the current sticky battery intent without registering
    // anything.
    return context.registerReceiver(null, ifilter);
  }

  /**
   * Level is scaled to a percentage: level 45 with scale 50 gives 90.0. If either extra is absent,
   * it reports a neutral 50.0.
   */
  private float getBatteryLevel() {
    Intent batteryIntent = getBatteryIntent();
    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    if(level == -1 || scale == -1) {
      return 50.0f;
    }

    return ((float)level / (float)scale) * 100.0f;
  }

  /**
   * Maps BatteryManager status constants to strings. A missing extra (-1) or any other value gives
   * "unknown".
   */
  private String getBatteryState() {
    Intent batteryIntent = getBatteryIntent();
    int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

    switch (status) {
      case BatteryManager.BATTERY_STATUS_CHARGING:
        return "charging";
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
        return "discharging";
      case BatteryManager.BATTERY_STATUS_FULL:
        return "full";
      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        return "not-charging";
      default:
        return "unknown";
    }
  }

  /**
   * Returns the language's display name, such as "English", not a language code.
   */
  private String getLanguage() {
    return Locale.getDefault().getDisplayLanguage();
  }

  /**
   * getISO3Country throws MissingResourceException when the country has no three-letter code, and
   * an empty string is returned then.
   */
  private String getLocale() {
    String locale = "";
    try {
      locale = Locale.getDefault().getISO3Country();
    } catch(MissingResourceException ignored) {}
    return locale;
  }

  private String getTimeZone() {
    return TimeZone.getDefault().getID();
  }

  /**
   * Reads the ANDROID_ID setting through the application's content resolver.
   */
  private String getDeviceId() {
    Context context = ShftSdk.getInstance().getContext();
    return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * The advertising ID lookup blocks, so it runs in doInBackground off the main thread.
   */
  private void getGoogleAdvertisingIdAsync(final DeviceInfoCallback deviceInfoCallback) {
    AsyncTask<Void, Void, String> getDeviceInfoAsyncTask = new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        AdvertisingIdClient.Info adInfo = null;

        // Each of the three failures is printed and leaves adInfo null, so the task yields a null
        // ID.
        try {
          Context context = ShftSdk.getInstance().getContext();
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
          e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
          e.printStackTrace();
        }

        String googleAdvertisingId = null;

        if(adInfo != null) {
          googleAdvertisingId = adInfo.getId();
        }

        return googleAdvertisingId;
      }

      @Override
      protected void onPostExecute(String googleAdvertisingId) {
        // Runs on the main thread. A missing ID becomes an empty string, so the map never holds
        // null here.
        String advertisingId = googleAdvertisingId == null ? "" : googleAdvertisingId;
        DeviceDetection.this.setGoogleAdvertisingIdAndGetDeviceInfo(advertisingId, deviceInfoCallback);
      }
    };

    getDeviceInfoAsyncTask.execute();
  }

  /**
   * Builds five top-level groups: apps, device, display, network and system. Numeric values are
   * stored boxed as Object.
   */
  private void setGoogleAdvertisingIdAndGetDeviceInfo(String googleAdvertisingId, DeviceInfoCallback deviceInfoCallback) {
    HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
    // With this empty array, "installed" is always an empty list.
    String[] packages = {};

    HashMap<String, Object> apps = new HashMap<String, Object>();
    apps.put("installed", getInstalledPackages(packages));

    HashMap<String, Object> device = new HashMap<String, Object>();
    device.put("batteryLevel", getBatteryLevel());
    device.put("batteryState", getBatteryState());
    device.put("brand", Build.BRAND);
    device.put("googleAdvertisingId", googleAdvertisingId);
    device.put("googleDeviceId", getDeviceId());
    device.put("hardware", Build.HARDWARE);
    device.put("language", getLanguage());
    device.put("locale", getLocale());
    device.put("manufacturer", Build.MANUFACTURER);
    device.put("model", Build.MODEL);
    device.put("name", Build.DEVICE);
    device.put("product", Build.PRODUCT);
    device.put("sdkVersion", Build.VERSION.SDK_INT);
    device.put("timeZone", getTimeZone());

    Context context = ShftSdk.getInstance().getContext();
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    HashMap<String, Object> display = new HashMap<String, Object>();
    display.put("xdpi", metrics.xdpi);
    display.put("ydpi", metrics.ydpi);
    display.put("widthPixels", metrics.widthPixels);
    display.put("heightPixels", metrics.heightPixels);
    display.put("density", metrics.density);
    display.put("densityDpi", metrics.densityDpi);

    // Values are strings such as "wifi" and the operator name from NetworkUtils.
    HashMap<String, Object> network = new HashMap<String, Object>();
    network.put("type", NetworkUtils.getNetworkType());
    network.put("carrier", NetworkUtils.getCarrierName());

    HashMap <String, Object> system = new HashMap<String, Object>();
    // System.getProperty returns null for an unset key, so these entries may be null.
    system.put("arch", System.getProperty("os.arch"));
    system.put("name", System.getProperty("os.name"));
    system.put("version", System.getProperty("os.version"));

    deviceInfo.put("apps", apps);
    deviceInfo.put("device", device);
    deviceInfo.put("display", display);
    deviceInfo.put("network", network);
    deviceInfo.put("system", system);

    // With a null callback, the map is built and then dropped.
    if(deviceInfoCallback != null) {
      deviceInfoCallback.onComplete(deviceInfo);
    }
  }

  /**
   * Returns immediately; the result arrives later through the callback on the main thread.
   */
  public void getDeviceInfoAsync(final DeviceInfoCallback deviceInfoCallback) {
    getGoogleAdvertisingIdAsync(deviceInfoCallback);
  }

}
