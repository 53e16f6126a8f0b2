/*
 * Abstract WebView base that turns page URLs into download requests for media files. openDownload
 * is called with fromJavascript true by the JavaScript link callback, or with false by other
 * callers. It skips URLs already in the shared IDMApplication.links set and infers a file
 * extension from the URL. Playlist-type URLs get a reload prompt; other URLs are recorded and
 * handed to the download listener. Non-JavaScript URLs first have their size fetched by a
 * background FileSizeTask, and only a positive size starts the download; destroy cancels that task
 * if it is still running.
 */
package us.dorbevia.video.downloader.free.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebView;

import us.dorbevia.video.downloader.free.IDMApplication;
import us.dorbevia.video.downloader.free.R;
import us.dorbevia.video.downloader.free.utilities.FileSizeTask;
import us.dorbevia.video.downloader.free.web.CustomDownloadListener;
import us.dorbevia.video.downloader.free.web.MyJavascriptInterface;

/**
 * Subclasses supply page reload, custom-view hiding and user-agent switching; the base keeps the
 * activity, which is used for dialogs and UI-thread posts.
 */
public abstract class BaseWebView extends WebView {
    /**
     * Static, so every instance locks the same object around the check-and-add on
     * IDMApplication.links.
     */
    public static Object mLock = new Object();
    /**
     * Must be assigned by a subclass before openDownload reaches a download, since both download
     * paths call it.
     */
    protected CustomDownloadListener downloadListener;
    private Activity activity;
    /**
     * Holds the latest size lookup so destroy can cancel it.
     */
    private FileSizeTask task;

    public BaseWebView(Activity context) {
        super(context);
        activity = context;
    }

    protected class JavaScript extends MyJavascriptInterface {
        @Override
        public void onLinkDetected(String link) {
            // Early check avoids the lock for links already recorded; openDownload checks again
            // under the lock.
            if (!IDMApplication.links.contains(link)) {
                openDownload(true, link);
            }
        }
    }

    public abstract void reloadPage();

    public abstract void hideCustomView();

    public enum UserAgent {
        SEC, DAY, NOR
    }

    public abstract void switchUserAgent(UserAgent userAgent);

    @Override
    public void destroy() {
        // Cancels only an unfinished task, with interrupt, so an in-flight size lookup is stopped
        // before the view is torn down.
        if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
            task.cancel(true);
        }
        super.destroy();
    }

    /**
     * Returns false on every path and does its work through side effects; the method monitor
     * guards one view, while mLock guards all views.
     */
    public synchronized boolean openDownload(boolean fromJavascript, final String url) {
        synchronized (mLock) {
            // URLs shorter than 10 characters are ignored.
            if (!IDMApplication.links.contains(url) && (url != null) && (url.length() >= 10)) {
                String extension = "";
                // Branches are tried in order and the first pattern found anywhere in the URL
                // wins, so a URL like clip.mp4?x.webm gets ".mp4".
                if (url.matches(".*.3gp.*")) {
                    extension = ".3gp";
                } else if (url.matches(".*.mp4.*") || url.matches(".*.MP4.*")) {
                    extension = ".mp4";
                } else if (url.matches(".*.avi.*") || url.matches(".*.AVI.*")) {
                    extension = ".avi";
                } else if (url.matches(".*.mp3.*") || url.matches(".*.MP3.*")) {
                    extension = ".mp3";
                } else if (url.matches(".*.ogg.*") || url.matches(".*.OGG.*")) {
                    extension = ".ogg";
                } else if (url.matches(".*.wmv.*") || url.matches(".*.WMV.*")) {
                    extension = ".wmv";
                } else if (url.matches(".*.wma.*") || url.matches(".*.WMA.*")) {
                    extension = ".wma";
                } else if (url.matches(".*.mpg.*") || url.matches(".*.MPG.*")) {
                    extension = ".mpg";
                } else if (url.matches(".*.flv.*") || url.matches(".*.FLV.*")) {
                    extension = ".flv";
                } else if (url.matches(".*.mkv.*") || url.matches(".*.MKV.*")) {
                    extension = ".mkv";
                } else if (url.matches(".*.swf.*") || url.matches(".*.SWF.*")) {
                    extension = ".swf";
                } else if (url.matches(".*.f4v.*") || url.matches(".*.F4V.*")) {
                    extension = ".f4v";
                } else if (url.matches(".*.m2ts.*") || url.matches(".*.M2TS.*")) {
                    extension = ".m2ts";
                } else if (url.matches(".*.m3u.*") || url.matches(".*.M3U.*")) {
                    extension = ".m3u";
                } else if (url.matches(".*.m3u8.*") || url.matches(".*.M3U8.*")) {
                    extension = ".m3u8";
                } else if (url.matches(".*.m4v.*") || url.matches(".*.M4V.*")) {
                    extension = ".m4v";
                } else if (url.matches(".*.mpeg.*") || url.matches(".*.MPEG.*")) {
                    extension = ".mpeg";
                } else if (url.matches(".*.mts.*") || url.matches(".*.MTS.*")) {
                    extension = ".mts";
                } else if (url.matches(".*.ogm.*") || url.matches(".*.OGM.*")) {
                    extension = ".ogm";
                } else if (url.matches(".*.rmvb.*") || url.matches(".*.RMVB.*")) {
                    extension = ".rmvb";
                } else if (url.matches(".*.vob.*") || url.matches(".*.VOB.*")) {
                    extension = ".vob";
                } else if (url.matches(".*.webm.*") || url.matches(".*.WEBM.*")) {
                    extension = ".webm";
                } else if (!fromJavascript) {
                    return false;
                } else {
                    extension = ".mp4";
                }
                // Playlist extensions are not downloaded; the user is offered a reload instead,
                // and the URL stays out of links so it can be detected again.
                if (extension.contains(".m3u")) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                            .setTitle("Error")
                            .setMessage("A video found,Please reload page and play video to access")
                            .setPositiveButton("Reload", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reloadPage();
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, null);
                    // Posted to the UI thread so the dialog shows whichever thread calls this
                    // method.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert.create().show();
                        }
                    });
                } else {
                    // Drops the leading dot: ".mp3" gives "Audiomp3", and ".webm" gives
                    // "Videowebm".
                    final String mimeType = (extension.contains("mp3") || extension.contains("ogg") ? "Audio" : "Video") + extension.substring(1);
                    // Recorded before any size lookup finishes, so repeat detections of the same
                    // URL are skipped meanwhile.
                    IDMApplication.links.add(url);
                    if (fromJavascript) {
                        // -1 is passed as the size because this path does no size lookup.
                        downloadListener.onDownloadStart(url, "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)",
                                "Video Downloader", mimeType, -1);
                    } else {
                        task = new FileSizeTask(new FileSizeTask.onSizeTask() {
                            @Override
                            public void onSize(long size) {
                                // A size of zero or less removes the URL from links so a later
                                // detection can try again.
                                if (size <= 0) {
                                    IDMApplication.links.remove(url);
                                } else {
                                    downloadListener.onDownloadStart(url, "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)",
                                            "Video Downloader", mimeType, size);
                                }
                            }
                        });
                        // From Honeycomb on, plain execute runs tasks one at a time, so the thread
                        // pool lets lookups run in parallel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        } else {
                            task.execute(url);
                        }
                    }
                }
            }
            return false;
        }
    }

}
