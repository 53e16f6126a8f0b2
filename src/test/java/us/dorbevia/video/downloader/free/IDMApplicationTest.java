/*
 * Runs the application's onCreate and checks that it sets version, empties the stored links and
 * leaves a javascript: script that calls MyJavascriptInterface.onVideoSrcItercept.
 */
package us.dorbevia.video.downloader.free;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDMApplicationTest {

    @Test
    public void startUpCountsAsLaterVersionAndKeepsTheInlineScript() {
        IDMApplication.links.add("http://example.com/old.mp4");
        IDMApplication.version = false;
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(IDMApplication.version);
        assertTrue(IDMApplication.links.isEmpty());
        assertTrue(IDMApplication.javascript.startsWith("javascript:"));
        assertTrue(IDMApplication.javascript.contains("MyJavascriptInterface.onVideoSrcItercept(video)"));
    }
}
