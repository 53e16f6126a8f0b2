/*
 * A web view host implements these callbacks so it receives browser events: page start and finish,
 * new windows, full-screen custom views, progress, favicons, titles and file upload pickers.
 * Several events carry an int id, and getCurrentId reports the host's current id.
 */
package us.dorbevia.video.downloader.free.utilities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public interface IWebController {

    View getBarView();

    int getCurrentId();

    boolean onLongClick();

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    void onCreateWindow(Message resultMsg);

    void onShowCustomView();

    /**
     * The container, callback and show mode are passed in so the host can undo the full-screen
     * view it set up.
     */
    void onHideCustomView(FrameLayout customViewContainer, WebChromeClient.CustomViewCallback customViewCallback, int customViewShowAs);

    void onProgressChanged(int id, int progress);

    void setFavicon(int id, Bitmap icon);

    void onReceivedTitle(int id, String title);

    void openFileChooser(ValueCallback<Uri> uploadMsg);
}
