/*
 * Stand-in for the AppLovin ad SDK, which cannot be had here: only the members that
 * AdsSDKManager calls. No network; no ad is ever ready, and a show only logs what would show.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppLovinInterstitialAd {

    public static boolean isAdReadyToDisplay(Context context) {
        return false;
    }

    public static void show(Activity activity) {
        Log.i("AppLovin", "AppLovin interstitial would show");
    }
}
