/*
 * Reports the carrier name and the current connection type as lowercase strings: "none", "wifi" or
 * "mobile". Before Lollipop, only the active network is checked. From Lollipop on, every network
 * is scanned for the first connected one of a known type.
 */
package com.pelribex.sdk.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.pelribex.sdk.ShftSdk;

public class NetworkUtils {

  public enum NetworkType {
    None,
    Wifi,
    Mobile
  }

  /**
   * Returns the registered network operator name from TelephonyManager.
   */
  public static String getCarrierName() {
    TelephonyManager manager = (TelephonyManager) ShftSdk.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    return manager.getNetworkOperatorName();
  }

  /**
   * A null info, or any type other than Wi-Fi or mobile, such as Ethernet, maps to None.
   */
  private static NetworkType getNetworkTypeEnum(NetworkInfo networkInfo) {
    if(networkInfo != null) {
      int networkType = networkInfo.getType();
      switch(networkType) {
        case ConnectivityManager.TYPE_WIFI:
          return NetworkType.Wifi;
        case ConnectivityManager.TYPE_MOBILE:
          return NetworkType.Mobile;
      }
    }
    return NetworkType.None;
  }

  public static String getNetworkType() {
    ConnectivityManager connectionManager = (ConnectivityManager)ShftSdk.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkType networkType;
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      NetworkInfo activeNetworkInfo = connectionManager.getActiveNetworkInfo();
      networkType = getNetworkTypeEnum(activeNetworkInfo);
    } else {
      networkType = getNetworkType(connectionManager);
    }

    // The enum name is lowercased, so Wifi becomes "wifi".
    return networkType.toString().toLowerCase();
  }

  /**
   * Stops at the first connected Wi-Fi or mobile network. A connected network of another type
   * leaves None and the scan continues.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static NetworkType getNetworkType(@NonNull ConnectivityManager connectionManager) {
    NetworkType networkTypeResult = NetworkType.None;
    Network allNetworks[] = connectionManager.getAllNetworks();
    for(Network network : allNetworks) {
      NetworkInfo networkInfo = connectionManager.getNetworkInfo(network);

      if(networkInfo != null && networkInfo.isConnected()) {
        networkTypeResult = getNetworkTypeEnum(networkInfo);
        if(networkTypeResult != NetworkType.None) {
          break;
        }
      }
    }
    return networkTypeResult;
  }

}
