package us.dorbevia.video.downloader.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import us.dorbevia.video.downloader.free.activities.BrowserActivity;
import us.dorbevia.video.downloader.free.activities.MainActivity;

/**
 * The start (README): Robolectric plays the device. Launches MainActivity, as from the launcher
 * or with -Durl=ADDRESS as a link opened with the app, follows it into BrowserActivity and
 * prints what the screen holds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = System.getProperty("url", "");
        Intent launch = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        // The device's main loop runs a while, so a size lookup can end in a dialog
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Title:       " + browser.getTitle());
        System.out.println("Address box: " + ((TextView) browser.findViewById(R.id.address)).getText());
        System.out.println("Web view:    " + shadowOf((android.webkit.WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("Dialog:      " + shadow.getTitle() + " / " + shadow.getMessage());
            TextView name = (TextView) dialog.findViewById(R.id.edit_name);
            if (name != null) {
                System.out.println("  name:      " + name.getText());
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                System.out.println("  button:    " + dialog.getButton(which).getText());
            }
        }
    }
}
