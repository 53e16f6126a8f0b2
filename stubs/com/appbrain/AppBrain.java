/*
 * Stand-in for the AppBrain ad SDK, which cannot be had here: only the members that
 * AdsSDKManager calls. No network and no ads; a show only logs what would show.
 */
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {
    private static final Ads ADS = new Ads();

    public static void init(Context context) {
    }

    public static Ads getAds() {
        return ADS;
    }

    public static class Ads {
        public void showInterstitial(Context context) {
            Log.i("AppBrain", "AppBrain interstitial would show");
        }
    }
}
