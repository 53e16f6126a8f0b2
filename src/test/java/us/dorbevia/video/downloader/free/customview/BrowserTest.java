/*
 * Exercises BrowserActivity and its CustomWebView, with a local TestServer serving one clip with a
 * length and one without. Tests fire web view callbacks by hand through the ShadowWebView, then
 * read the effects from the last loaded URL, the latest AlertDialog, the static
 * IDMApplication.links set and the downloads provider. A fresh server starts before each test and
 * stops after it, and open() must run before any test touches activity, webView or page.
 */
package us.dorbevia.video.downloader.free.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.dorbevia.video.downloader.free.IDMApplication;
import us.dorbevia.video.downloader.free.R;
import us.dorbevia.video.downloader.free.TestServer;
import us.dorbevia.video.downloader.free.activities.BrowserActivity;
import us.dorbevia.video.downloader.free.databases.SpaceTokenizer;
import us.dorbevia.video.downloader.free.providers.downloads.Downloads;
import us.dorbevia.video.downloader.free.web.CustomDownloadListener;
import us.dorbevia.video.downloader.free.web.MyJavascriptInterface;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Maps request paths to bodies; TestServer sends the body length as a header, except under the
     * /nolength/ prefix, where it passes 0, which HttpServer answers in chunks with no
     * Content-Length.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private TestServer server;
    private BrowserActivity activity;
    private CustomWebView webView;
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        // The download path refuses to queue while storage is not mounted (it shows a toast
        // instead), so every test here starts mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both bodies are 3000 zero bytes; only their size and the presence of a length header
        // matter to these tests.
        files.put("/a/clip.mp4", new byte[3000]);
        files.put("/nolength/live.mp4", new byte[3000]);
        server = new TestServer(files);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets all three fields together, and a second call replaces them, so code after a reopen sees
     * only the newest activity.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        webView = (CustomWebView) activity.findViewById(R.id.web_view);
        page = shadowOf(webView);
    }

    /**
     * Idling the main looper after the click runs any work the button handler posted, so the
     * assertions that follow see its effects.
     */
    private static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null until a dialog has been shown since the last reset, which the await conditions
     * below rely on.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void browsesForwardedAndTypedAddresses() {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")));
        assertEquals("http://example.com/", page.getLastLoadedUrl());
        // Finishing a page makes the client load IDMApplication.javascript into the web view, so
        // the last loaded URL moves from the page to that script.
        page.getWebViewClient().onPageFinished(webView, "http://example.com/");
        assertEquals(IDMApplication.javascript, page.getLastLoadedUrl());
        MultiAutoCompleteTextView address = (MultiAutoCompleteTextView) activity.findViewById(R.id.address);
        // The first page address is offered back as the first suggestion in the address box.
        assertEquals("http://example.com/", address.getAdapter().getItem(0));

        address.setText("example.org/news");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/news", page.getLastLoadedUrl());
        // Text made only of spaces loads nothing, so the last URL stays the previous one.
        address.setText("  ");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/news", page.getLastLoadedUrl());
    }

    @Test
    public void webViewEventsReachTheScreen() {
        open(new Intent());
        final boolean[] hidden = {false};
        // Showing a full-screen custom view hides the bar and shows the container; the first back
        // press undoes both and calls the callback without finishing the activity.
        page.getWebChromeClient().onShowCustomView(new View(activity), new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(View.GONE, activity.getBarView().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_view_container).getVisibility());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.getBarView().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_view_container).getVisibility());
        assertFalse(activity.isFinishing());

        page.getWebChromeClient().onReceivedTitle(webView, "News");
        assertEquals("News", activity.getTitle());
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, server.url("/a/clip.mp4")));
        // A long press on an anchor is not consumed (false), yet its href is recorded in
        // IDMApplication.links.
        assertFalse(page.getOnLongClickListener().onLongClick(webView));
        assertTrue(IDMApplication.links.contains(server.url("/a/clip.mp4")));

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // A new window gets its own web view through the transport; a URL that window tries to
        // load ends up loaded in the main web view instead.
        page.getWebChromeClient().onCreateWindow(webView, false, true, Message.obtain(new Handler(), 0, transport));
        shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), "http://example.com/popup");
        assertEquals("http://example.com/popup", page.getLastLoadedUrl());

        webView.switchUserAgent(BaseWebView.UserAgent.SEC);
        assertTrue(webView.getSettings().getUserAgentString().contains("Windows Phone"));
        webView.switchUserAgent(BaseWebView.UserAgent.DAY);
        assertTrue(webView.getSettings().getUserAgentString().contains("X11"));
        webView.switchUserAgent(BaseWebView.UserAgent.NOR);
        // NOR restores exactly the user agent a fresh WebView has, not a modified string.
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), webView.getSettings().getUserAgentString());
        // With no custom view showing, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageScriptLinksOpenTheDownloadDialogOnce() {
        open(new Intent());
        // The bridge is registered on the page under the name MyJavascriptInterface, which is how
        // page script reaches it.
        MyJavascriptInterface script = (MyJavascriptInterface) page.getJavascriptInterface("MyJavascriptInterface");
        // A video source from the page opens the note dialog, with the name box filled from the
        // last path segment, clip.mp4.
        script.onVideoSrcItercept("http://example.com/v/clip.mp4");
        ShadowAlertDialog shown = shadowOf(dialog());
        assertEquals(activity.getString(R.string.action_note), shown.getTitle());
        assertEquals("clip.mp4", ((EditText) dialog().findViewById(R.id.edit_name)).getText().toString());
        AlertDialog first = dialog();
        // Neither the same address again nor a blob: address brings up a new dialog, so the first
        // stays the latest.
        script.onVideoSrcItercept("http://example.com/v/clip.mp4");
        script.onVideoSrcItercept("blob:http://example.com/v/other.mp4");
        assertSame(first, dialog());

        // An m3u8 address shows a dialog titled Error once the looper runs, and its positive
        // button reloads the page exactly once.
        script.onVideoSrcItercept("http://example.com/live/index.m3u8");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Error", shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void loadedResourcesWithASizeOpenTheDialog() throws Exception {
        open(new Intent());
        // Of these three resources, only the clip served with a length ends up in links and opens
        // the dialog; the stylesheet and the chunked live file do not.
        page.getWebViewClient().onLoadResource(webView, "http://example.com/style/site.css");
        page.getWebViewClient().onLoadResource(webView, server.url("/nolength/live.mp4"));
        page.getWebViewClient().onLoadResource(webView, server.url("/a/clip.mp4"));
        // The resource check finishes off the main thread, so the test polls, idling the looper,
        // until a dialog appears.
        TestServer.await(() -> dialog() != null);
        assertEquals("clip.mp4", ((EditText) dialog().findViewById(R.id.edit_name)).getText().toString());
        // links must end up holding exactly the clip address, which shows that neither the
        // stylesheet nor the lengthless file was recorded.
        TestServer.await(() -> IDMApplication.links.equals(java.util.Collections.singleton(server.url("/a/clip.mp4"))));

        // A link opened with the app and matched as media goes the same way
        IDMApplication.links.clear();
        // Clears the latest dialog so the wait below can only pass on a dialog this second
        // activity shows.
        ShadowAlertDialog.reset();
        // With download extra 1 the browser loads nothing into the web view and opens the download
        // dialog for the address instead.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/a/clip.mp4"))).putExtra("us.dorbevia.video.downloader.free.Download", 1));
        assertNull(page.getLastLoadedUrl());
        TestServer.await(() -> dialog() != null);
    }

    @Test
    public void theDialogDownloadsCancelsAndPreviews() throws Exception {
        open(new Intent());
        String url = server.url("/a/clip.mp4");
        webView.openDownload(true, url);
        ((EditText) dialog().findViewById(R.id.edit_name)).setText("my clip.mp4");
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming the first download stores a download flag of true in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("download", false));
        webView.openDownload(true, url);
        // Once that flag is set, the dialog shows the dialog_download message.
        assertEquals(activity.getString(R.string.dialog_download), shadowOf(dialog()).getMessage());
        ((EditText) dialog().findViewById(R.id.edit_name)).setText("x");
        click(AlertDialog.BUTTON_POSITIVE);
        // Rows come newest first: the second download, typed as x, is stored with the title
        // Video_, while the first keeps its typed name.
        assertEquals(Arrays.asList("Video_", "my clip.mp4"), titles());

        webView.openDownload(true, url);
        // The neutral button, once posted work has run, removes the address from links.
        click(AlertDialog.BUTTON_NEUTRAL);
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(IDMApplication.links.contains(url));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/page"));
        // Registers one player in this app's own package and one elsewhere, for both the video
        // intent and the plain page intent.
        for (String viewer : new String[]{activity.getPackageName(), "com.example.player"}) {
            ResolveInfo player = new ResolveInfo();
            player.activityInfo = new ActivityInfo();
            player.activityInfo.packageName = viewer;
            player.activityInfo.name = "Player";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, player);
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, player);
        }
        webView.openDownload(true, url);
        // The negative button opens a chooser aimed at the other player only; this app's own
        // package is left out, and no initial intents are added.
        click(AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.example.player", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // Without a type or a known extension the address goes to whatever views it
        CustomDownloadListener.previewFile(activity, page.getDataString(), null);
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // No viewer is registered for this address; the test only requires that the call returns
        // without throwing.
        CustomDownloadListener.previewFile(activity, "http://localhost/page", null);
    }

    /**
     * Reads the title of every download row, ordered by _ID descending, so the newest row comes
     * first.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null, null, null, Downloads._ID + " DESC")) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_TITLE)));
            }
        }
        return titles;
    }

    @Test
    public void openDownloadTellsTheMediaTypeFromTheAddress() {
        open(new Intent());
        final List<String> types = new ArrayList<>();
        // Replaces the web view's listener so each openDownload records the media type it worked
        // out, without queuing a download.
        webView.downloadListener = new CustomDownloadListener(activity) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                types.add(mimetype);
            }
        };
        for (String url : new String[]{"http://example.com/a.MP4", "http://example.com/b.mp3?x=1", "http://example.com/c.mp4.mp3",
                "http://example.com/watch?v=1", "http://a/", "http://example.com/d.webm"}) {
            webView.openDownload(true, url);
        }
        webView.openDownload(false, "http://example.com/page.html");
        // Seven calls give only five types, so two of the addresses never reach onDownloadStart;
        // the order still shows that an upper-case extension and a query string are handled, a.MP4
        // giving Videomp4 and b.mp3?x=1 giving Audiomp3.
        assertEquals(Arrays.asList("Videomp4", "Audiomp3", "Videomp4", "Videomp4", "Videowebm"), types);
        // Opening with false leaves the address out of links.
        assertFalse(IDMApplication.links.contains("http://example.com/page.html"));
    }

    @Test
    public void tokenizerAndScriptListsFollowTheirRules() {
        SpaceTokenizer tokenizer = new SpaceTokenizer();
        // From cursor 6 the token starts at 4, just past the run of spaces; from 2, itself a
        // space, the end found is 6, the text length.
        assertEquals(4, tokenizer.findTokenStart("ab  cd", 6));
        assertEquals(6, tokenizer.findTokenEnd("ab  cd", 2));
        assertEquals("ab ", tokenizer.terminateToken("ab").toString());
        // terminateToken adds one trailing space, but adds none when the text already ends in a
        // space.
        assertEquals("ab ", tokenizer.terminateToken("ab ").toString());

        final List<String> links = new ArrayList<>();
        MyJavascriptInterface script = new MyJavascriptInterface() {
            @Override
            public void onLinkDetected(String link) {
                links.add(link);
            }
        };
        // Only the first address of the first video list reaches onLinkDetected; the second video,
        // both audio addresses (one of them ftp) and the text that is not JSON produce nothing,
        // and the bad text throws nothing.
        script.onVideoSourcesItercept("[\"http://example.com/a.mp4\", \"http://example.com/b.mp4\"]");
        script.onAudioSourcesItercept("[\"ftp://example.com/a.mp3\", \"http://example.com/b.mp3\"]");
        script.onVideoSourcesItercept("not json");
        assertEquals(Arrays.asList("http://example.com/a.mp4"), links);
    }
}
