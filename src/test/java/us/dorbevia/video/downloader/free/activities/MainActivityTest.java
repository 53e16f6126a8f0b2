/*
 * Drives MainActivity with three kinds of launch intent and checks that it finishes at once and
 * starts BrowserActivity, passing on the address and an int extra that tells a page from a media
 * link.
 */
package us.dorbevia.video.downloader.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DOWNLOAD = "us.dorbevia.video.downloader.free.Download";

    /**
     * Setup runs the whole launch, so any forwarding done while the activity starts has already
     * happened; this fails unless the activity is finishing and the next started activity is
     * BrowserActivity.
     */
    private static Intent forward(Intent launch) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void forwardsPagesMediaLinksAndLaunches() {
        Intent page = forward(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/index.html")));
        assertEquals("http://example.com/index.html", page.getDataString());
        // The default 0 differs from both expected values, -1 for a page and 1 for a media file,
        // so a missing extra fails these checks instead of passing.
        assertEquals(-1, page.getIntExtra(DOWNLOAD, 0));

        Intent media = forward(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/films/clip.mp4")));
        assertEquals("https://example.com/films/clip.mp4", media.getDataString());
        assertEquals(1, media.getIntExtra(DOWNLOAD, 0));

        Intent launcher = forward(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertNull(launcher.getData());
        assertFalse(launcher.hasExtra(DOWNLOAD));
    }
}
