/*
 * Shows interstitial ads from three ad libraries and opens store and share screens from an
 * activity. The static singleton created by init serves the static calls. shouldShowAd counts
 * calls in a static counter and shows an ad through topApps each time the counter passes a limit.
 * getNewInstance builds extra instances that call topApps directly. destroy or destroyInstance
 * drops the activity and ad references, and later calls then skip or rebuild them.
 */
package us.dorbevia.video.downloader.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.appbrain.AppBrain;
import com.applovin.adview.AppLovinInterstitialAd;
import com.startapp.android.publish.StartAppAd;

import java.util.Random;

/**
 * Holds one activity and one StartApp ad. The static singleton drives the counter-based calls, and
 * getNewInstance gives separate instances that share the same static random and counter.
 */
public class AdsSDKManager {
    /**
     * Set only by init and cleared only by destroy; every static ad method checks it and its
     * activity before use.
     */
    private static AdsSDKManager _instance;
    private Activity _activity;
    private StartAppAd startAppAd;
    private static Random rand = new Random();
    /**
     * One call counter for shouldShowAd, shared by the whole process rather than by each instance.
     */
    private static int index = 0;

    private AdsSDKManager(Activity activity) {
        this._activity = activity;
        initAds();
    }

    private void initAds() {
        // Runs on every construction, including getNewInstance, so each instance initialises
        // AppBrain again and preloads its own StartApp ad.
        AppBrain.init(this._activity);
        this.startAppAd = new StartAppAd(this._activity);
        this.startAppAd.loadAd();
    }

    public static AdsSDKManager getInstance() {
        return _instance;
    }

    public static void init(Activity activity) {
        // Only the first activity passed in is kept; later calls change nothing until destroy
        // clears the singleton.
        if (_instance == null) {
            _instance = new AdsSDKManager(activity);
        }
    }

    public static AdsSDKManager getNewInstance(Activity activity) {
        return new AdsSDKManager(activity);
    }

    public void destroyInstance() {
        // After this, topApps does nothing because the activity is null.
        this._activity = null;
        this.startAppAd = null;
    }

    public static void destroy() {
        try {
            // If init was never called, the null dereference throws and is caught, so destroy then
            // does nothing.
            _instance._activity = null;
            _instance.startAppAd = null;
            _instance = null;
        } catch (Exception e) {
        }
    }

    public static void showTopApps(boolean fromFile) {
        if (_instance != null && _instance._activity != null) {
            if (!fromFile) {
                shouldShowAd();
                return;
            }
            // Roll 1 or 4 (two in five) shows StartApp, roll 0 shows AppLovin when ready and
            // AppBrain otherwise, and rolls 2 and 3 show AppBrain.
            int choice = rand.nextInt(5);
            if (choice == 1 || choice == 4) {
                _instance.showStartApp();
            } else if (choice == 0) {
                if (AppLovinInterstitialAd.isAdReadyToDisplay(_instance._activity)) {
                    AppLovinInterstitialAd.show(_instance._activity);
                } else {
                    AppBrain.getAds().showInterstitial(_instance._activity);
                }
            } else {
                AppBrain.getAds().showInterstitial(_instance._activity);
            }
        }
    }

    public void topApps(boolean isAdmob) {
        // Always passes when version or isAdmob is true; otherwise it passes only when nextBoolean
        // is false, about half the time. The roll mapping differs from showTopApps: 0 shows
        // StartApp, 2 and 3 show AppBrain, and 1 and 4 try AppLovin first.
        if (this._activity != null && (IDMApplication.version || isAdmob || !rand.nextBoolean())) {
            int choice = rand.nextInt(5);
            if (choice == 0) {
                showStartApp();
            } else if (choice != 1 && choice != 4) {
                AppBrain.getAds().showInterstitial(this._activity);
            } else if (AppLovinInterstitialAd.isAdReadyToDisplay(this._activity)) {
                AppLovinInterstitialAd.show(this._activity);
            } else {
                AppBrain.getAds().showInterstitial(this._activity);
            }
        }
    }

    public static boolean shouldShowAd() {
        if (_instance != null && _instance._activity != null) {
            // Ads come twice as often once the app counts as the later version
            int max = IDMApplication.version ? 6 : 12;
            // Example with max 12: the first twelve calls see index 0 to 11 and return false, and
            // the thirteenth resets it, shows an ad and returns true; with max 6 it is every
            // seventh call.
            if (index >= max) {
                index = 0;
                _instance.topApps(true);
                return true;
            }
            index++;
            return false;
        }
        // Returns true without showing anything when there is no singleton or activity.
        return true;
    }

    private void showStartApp() {
        // The ad is null after destroy or destroyInstance; a new one is built and preloaded, and
        // AppBrain is shown this time because the new ad has not loaded yet.
        if (this.startAppAd == null) {
            this.startAppAd = new StartAppAd(this._activity);
            this.startAppAd.loadAd();
            AppBrain.getAds().showInterstitial(this._activity);
            return;
        }
        this.startAppAd.showAd();
        // Loads the next ad right after showing, so the following call has one ready.
        this.startAppAd.loadAd();
    }

    public void rateUs() {
        if (this._activity != null) {
            try {
                // The market scheme needs a store app; if starting it throws, the web address is
                // tried and that second start is not guarded.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this._activity.getPackageName()));
                this._activity.startActivity(intent);
            } catch (Exception e) {
                Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + this._activity.getPackageName()));
                this._activity.startActivity(intent2);
            }
        }
    }

    public void shareApps() {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", "Try This " + this._activity.getString(R.string.app_name));
            intent.putExtra("android.intent.extra.TEXT", "Hey Check out this awesome  " + this._activity.getString(R.string.app_name) + " app \nNow available on Google play store,You can also download it from \"https://play.google.com/store/apps/details?id=" + this._activity.getPackageName() + "\"");
            // Any failure, including a null activity, is swallowed; 200 is the request code
            // returned to the activity's onActivityResult.
            this._activity.startActivityForResult(Intent.createChooser(intent, "Share via"), 200);
        } catch (Exception e) {
        }
    }

    public static void showDownloaders(Activity activity) {
        // Static and given its own activity, so it works without init.
        if (activity != null) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pub:Sample Studio"));
                activity.startActivity(intent);
            } catch (Exception e) {
                Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=Sample Studio"));
                activity.startActivity(intent2);
            }
        }
    }
}
