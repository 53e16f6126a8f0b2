/*
 * Hosts one CustomWebView under an address bar and acts as its IWebController, so page, window,
 * full-screen, progress and file-chooser events from the view come back through the callback
 * methods here. onCreate builds the view inside the web_frame layout, wires the address box to
 * load what is typed, then either loads the intent's link or hands it to openDownload. Each
 * finished page gets the app's script injected and its URL added to the address suggestions. A
 * file request from the page waits in uploadMessage until onActivityResult answers it.
 */
package us.dorbevia.video.downloader.free.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.dorbevia.video.downloader.free.AdsSDKManager;
import us.dorbevia.video.downloader.free.IDMApplication;
import us.dorbevia.video.downloader.free.R;
import us.dorbevia.video.downloader.free.customview.CustomWebView;
import us.dorbevia.video.downloader.free.databases.SpaceTokenizer;
import us.dorbevia.video.downloader.free.utilities.IWebController;

/**
 * The browser screen: an address box over the web view. Links forwarded with Download = 1 go
 * straight to the download check instead of loading.
 */
public class BrowserActivity extends Activity implements IWebController {
    /**
     * Request code that ties the chooser started in openFileChooser to its result in
     * onActivityResult.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;
    private View bar;
    private ImageView favicon;
    private MultiAutoCompleteTextView address;
    private ArrayAdapter<String> suggestions;
    private ProgressBar progress;
    private FrameLayout customViewContainer;
    private CustomWebView webView;
    /**
     * The page's pending file callback; it is set in openFileChooser and cleared once a value is
     * delivered, so no callback gets two answers.
     */
    private ValueCallback<Uri> uploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsSDKManager.init(this);
        setContentView(R.layout.activity_browser);
        bar = findViewById(R.id.bar);
        favicon = (ImageView) findViewById(R.id.favicon);
        address = (MultiAutoCompleteTextView) findViewById(R.id.address);
        progress = (ProgressBar) findViewById(R.id.progress);
        customViewContainer = (FrameLayout) findViewById(R.id.custom_view_container);
        // This activity is both the host and the controller, and full-screen video goes into
        // customViewContainer rather than into the web frame.
        webView = new CustomWebView(this, this, customViewContainer);
        // The id given here is what getCurrentId returns and what the web view passes as id to the
        // progress, title and favicon callbacks.
        webView.setId(R.id.web_view);
        ((FrameLayout) findViewById(R.id.web_frame)).addView(webView);

        suggestions = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        address.setAdapter(suggestions);
        address.setTokenizer(new SpaceTokenizer());
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = address.getText().toString().trim();
                if (url.length() > 0) {
                    webView.loadUrl(url.contains("://") ? url : "http://" + url);
                }
                // Returning true consumes every editor action, whatever its id.
                return true;
            }
        });

        Intent intent = getIntent();
        if (intent.getData() != null) {
            // A missing extra reads as -1, so only an intent that carries exactly 1 skips loading
            // and goes to openDownload.
            if (intent.getIntExtra("us.dorbevia.video.downloader.free.Download", -1) == 1) {
                webView.openDownload(false, intent.getDataString());
            } else {
                webView.loadUrl(intent.getDataString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen video, then steps back in the page history, and only with
        // neither left closes the activity.
        if (customViewContainer.getVisibility() == View.VISIBLE) {
            webView.hideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        AdsSDKManager.destroy();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && uploadMessage != null) {
            // A cancelled pick or one with no data still answers the page, with null, so its
            // upload request ends.
            uploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            uploadMessage = null;
        }
    }

    @Override
    public View getBarView() {
        return bar;
    }

    @Override
    public int getCurrentId() {
        return webView.getId();
    }

    /**
     * Offers the link or media under the finger for download and lets the web view go on.
     */
    @Override
    public boolean onLongClick() {
        WebView.HitTestResult result = webView.getHitTestResult();
        // getExtra holds the link URL or image source for the touched element and is null for
        // plain text or empty space, which offers nothing.
        if (result != null && result.getExtra() != null) {
            webView.openDownload(false, result.getExtra());
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        address.setText(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The script is injected after every finished load, because a new page drops what the
        // previous one was given; it reports to the MyJavascriptInterface object that
        // CustomWebView registers.
        view.loadUrl(IDMApplication.javascript);
        // getPosition below zero means the URL is not yet suggested, so each address is added once
        // per activity.
        if (suggestions.getPosition(url) < 0) {
            suggestions.add(url);
        }
    }

    /**
     * The new window's first address loads in this view.
     */
    @Override
    public void onCreateWindow(Message resultMsg) {
        // A hidden helper view: the first URL it is asked to load is sent to the main web view
        // instead, and the helper is destroyed.
        WebView window = new WebView(this);
        window.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                view.destroy();
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
    }

    @Override
    public void onShowCustomView() {
        bar.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView(FrameLayout customViewContainer, WebChromeClient.CustomViewCallback customViewCallback, int customViewShowAs) {
        customViewContainer.removeAllViews();
        customViewContainer.setVisibility(View.GONE);
        customViewCallback.onCustomViewHidden();
        // Puts back the orientation that was saved when the video went full screen.
        setRequestedOrientation(customViewShowAs);
        bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(int id, int progress) {
        this.progress.setProgress(progress);
        // The bar stays visible while loading and disappears once progress reaches 100.
        this.progress.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setFavicon(int id, Bitmap icon) {
        favicon.setImageBitmap(icon);
    }

    @Override
    public void onReceivedTitle(int id, String title) {
        setTitle(title);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST);
    }
}
