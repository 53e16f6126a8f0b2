/*
 * Robolectric tests for the static ad pacing in AdsSDKManager and for its rate, share and
 * more-apps intents. The first test drains the shared call counter until a call returns true, then
 * expects six false calls and a true seventh that logs an interstitial line; after destroy, calls
 * return true again. The second checks the started intents: a market details link, a chooser
 * started for request code 200 around an ACTION_SEND, and an ACTION_VIEW.
 */
package us.dorbevia.video.downloader.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsSDKManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() {
        // Another test's browser may have left its instance
        AdsSDKManager.destroy();
    }

    @Test
    public void everySeventhCallShowsAnAdOnceInitialised() {
        // Before init, every call returns true.
        assertTrue(AdsSDKManager.shouldShowAd());
        AdsSDKManager.init(activity);
        IDMApplication.version = true;
        // Run the shared counter to its reset first
        for (int i = 0; i < 13 && !AdsSDKManager.shouldShowAd(); i++) {
        }
        ShadowLog.clear();
        for (int i = 0; i < 6; i++) {
            assertFalse(AdsSDKManager.shouldShowAd());
        }
        // The seventh call after the reset shows the ad and writes the first log line since the
        // clear.
        assertTrue(AdsSDKManager.shouldShowAd());
        assertTrue(ShadowLog.getLogs().get(0).msg.endsWith("interstitial would show"));
        AdsSDKManager.destroy();
        assertTrue(AdsSDKManager.shouldShowAd());
    }

    @Test
    public void rateShareAndMoreAppsOpenTheirIntents() {
        AdsSDKManager ads = AdsSDKManager.getNewInstance(activity);
        ShadowActivity shadow = shadowOf(activity);
        ads.rateUs();
        assertEquals("market://details?id=us.dorbevia.video.downloader.free", shadow.getNextStartedActivity().getDataString());
        ads.shareApps();
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        assertEquals(200, share.requestCode);
        Intent sent = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Video Downloader"));
        AdsSDKManager.showDownloaders(activity);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
    }
}
