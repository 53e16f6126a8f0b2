/*
 * Stand-in for the StartApp ad SDK, which cannot be had here: only the members that
 * AdsSDKManager calls. No network and no ads; a show only logs what would show.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public void showAd() {
        Log.i("StartApp", "StartApp interstitial would show");
    }
}
