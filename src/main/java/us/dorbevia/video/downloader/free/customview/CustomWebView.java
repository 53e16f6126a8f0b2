/*
 * A web view that sends page, progress, title, icon and window events on to the given
 * IWebController, tagged with its own id. Each loaded resource URL and each long click go to
 * openDownload or to the controller, while files the page downloads go to CustomDownloadListener.
 * Full-screen video is added to the given container, with the orientation saved first so the
 * controller can restore it when hideCustomView or the page ends it. File chooser requests from
 * old and new WebView versions both end in the controller's single-Uri openFileChooser.
 */
package us.dorbevia.video.downloader.free.customview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import us.dorbevia.video.downloader.free.utilities.IWebController;
import us.dorbevia.video.downloader.free.web.CustomDownloadListener;

/**
 * The browser's web view: passes page and window events to its controller, offers every loaded
 * resource and every link the page script reports for download, and shows full-screen video in
 * the container it is given.
 */
public class CustomWebView extends BaseWebView {
    private static final String SEC_USER_AGENT = "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)";
    private static final String DAY_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Captured before any switch, so the default branch of switchUserAgent can return to the
     * view's own agent.
     */
    private final String defaultUserAgent;
    private final WebChromeClient chromeClient;

    public CustomWebView(final Activity activity, final IWebController controller, final FrameLayout customViewContainer) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        // Multiple windows and automatic opening must both be on for pages' new-window requests to
        // reach onCreateWindow.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        defaultUserAgent = getSettings().getUserAgentString();
        // The listener is kept in the inherited downloadListener field and also registered, so
        // files the page starts downloading are handled by it.
        downloadListener = new CustomDownloadListener(activity);
        setDownloadListener(downloadListener);
        // The name must match the object the injected page script calls.
        addJavascriptInterface(new JavaScript(), "MyJavascriptInterface");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                controller.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                controller.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Every subresource URL, not just the main page, is offered to openDownload.
                openDownload(false, url);
            }
        });
        chromeClient = new WebChromeClient() {
            private View customView;
            private CustomViewCallback customViewCallback;
            // Orientation the activity requested before full screen, handed back on hide so it can
            // be restored.
            private int customViewShowAs;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                controller.onProgressChanged(getId(), newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                controller.onReceivedTitle(getId(), title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                controller.setFavicon(getId(), icon);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                controller.onCreateWindow(resultMsg);
                // Returning true promises a window; the controller must then set a view in
                // resultMsg's transport and send it.
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                customView = view;
                customViewCallback = callback;
                customViewShowAs = activity.getRequestedOrientation();
                customViewContainer.addView(view);
                customViewContainer.setVisibility(View.VISIBLE);
                controller.onShowCustomView();
            }

            @Override
            public void onHideCustomView() {
                // The null check makes hiding idempotent, so a call from the back key and one from
                // the page together restore the screen once.
                if (customView != null) {
                    customView = null;
                    controller.onHideCustomView(customViewContainer, customViewCallback, customViewShowAs);
                }
            }

            // Called below API 21
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                controller.openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Adapts the single-Uri answer to the array the newer API wants: null stays null
                // for a cancelled pick, any other value becomes a one-element array.
                controller.openFileChooser(new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri value) {
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
                    }
                });
                // Returning true tells the WebView the callback will be answered.
                return true;
            }
        };
        setWebChromeClient(chromeClient);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return controller.onLongClick();
            }
        });
    }

    @Override
    public void reloadPage() {
        reload();
    }

    @Override
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    @Override
    public void switchUserAgent(UserAgent userAgent) {
        // Any value other than SEC or DAY restores the captured default; a null argument throws on
        // the switch.
        switch (userAgent) {
            case SEC:
                getSettings().setUserAgentString(SEC_USER_AGENT);
                break;
            case DAY:
                getSettings().setUserAgentString(DAY_USER_AGENT);
                break;
            default:
                getSettings().setUserAgentString(defaultUserAgent);
        }
    }
}
