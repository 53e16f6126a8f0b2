/*
 * Handles downloads offered by a WebView. Inside an Activity it shows a dialog to rename, download
 * or preview the file; otherwise it queues the download at once. Every queued download goes
 * through one static DownloadManager, which the constructor creates and the static methods share.
 * Files are saved under a folder named in the "settings" preferences, a toast confirms a queued
 * download, and DownloadsActivity opens when an Activity started it. Preview sends a view intent
 * with a wildcard media type through a chooser that leaves out this app. The URL is removed from
 * IDMApplication.links when the dialog is accepted, cancelled or dismissed.
 */
package us.dorbevia.video.downloader.free.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import us.dorbevia.video.downloader.free.IDMApplication;
import us.dorbevia.video.downloader.free.R;
import us.dorbevia.video.downloader.free.activities.DownloadsActivity;
import us.dorbevia.video.downloader.free.constants.AppConst;
import us.dorbevia.video.downloader.free.providers.DownloadManager;
import us.dorbevia.video.downloader.free.utilities.Utils;

public class CustomDownloadListener implements DownloadListener {
    private Context mContext;
    /**
     * Static, so each new listener replaces the manager used by every static download. A listener
     * must be constructed before addDownload runs.
     */
    private static DownloadManager downloadManager;

    public CustomDownloadListener(Context context) {
        mContext = context;
        downloadManager = new DownloadManager(context.getContentResolver(), context.getPackageName());

    }

    /**
     * Builds the rename dialog. The guessed file name fills the text field, and the button chosen
     * decides between download, preview and cancel.
     */
    public static void onDownloadStart(final Activity activity, final String url, String userAgent,
                                       final String contentDisposition, final String mimetype, final long contentLength) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        final View layout = activity.getLayoutInflater().inflate(R.layout.edit_name, null);

        final EditText editText = (EditText) layout.findViewById(R.id.edit_name);
        // A name ending in ".bin" is treated as video: "clip.bin" loses its last three characters
        // and gets "mp4", giving "clip.mp4".
        if (name.contains(".") && name.endsWith(".bin")) {
            name = name.substring(0, name.length() - 3) + "mp4";
        }
        editText.setText(name);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The "download" flag starts false, so the first dialog shows a titled note. Accepting
        // once stores true, and later dialogs show only the download message.
        boolean isEnabled = mPreferences.getBoolean("download", false);
        if (!isEnabled) {
            mBuilder.setTitle(R.string.action_note);
            mBuilder.setMessage(R.string.note);
        } else {
            mBuilder.setMessage(R.string.dialog_download);
        }
        mBuilder.setPositiveButton(R.string.action_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String fName = "Video_";
                // Empty or one-character text falls back to "Video_". Two or more characters are
                // used as typed.
                if (editText.getText() != null && editText.getText().length() > 1) {
                    fName = editText.getText().toString();
                }
                // The URL leaves links before the download is queued, in the same way cancel and
                // dismiss clear it.
                IDMApplication.links.remove(url);
                mPreferences.edit().putBoolean("download", true).commit();
                download(activity, url, contentDisposition, fName, mimetype, contentLength);
            }
        });
        mBuilder.setNegativeButton(R.string.alert_preview, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                previewFile(activity, url, mimetype);
            }
        });

        mBuilder.setView(layout);
        mBuilder.setNeutralButton(R.string.action_cancel, null);
        mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                if (IDMApplication.links.contains(url)) {
                    IDMApplication.links.remove(url);
                }

            }
        });
        // The dismiss listener is attached only when AppConst.API is at least JELLY_BEAN_MR1.
        // Below that, only cancel clears the URL from links.
        if (AppConst.API >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (IDMApplication.links.contains(url)) {
                        IDMApplication.links.remove(url);
                    }

                }
            });
        }
        AlertDialog dlg = mBuilder.create();
        dlg.show();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Only the non-Activity branch uses this guessed name; the dialog path guesses its own.
        String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        if (mContext instanceof Activity) {
            onDownloadStart((Activity) mContext, url, userAgent, contentDisposition, mimetype, contentLength);
        } else {
            download(url, contentDisposition, name, mimetype, contentLength);
        }
    }

    private void download(String url, String contentDisposition, String filename, String mimeType, long length) {
        download(mContext, url, contentDisposition, filename, mimeType, length);
    }

    /**
     * Shared entry for both paths, which resolves the folder, the type and the name before
     * queueing.
     */
    private static void download(Context mContext, String url, String contentDisposition, String filename, String mimeType, long length) {
        // The folder name comes from the "settings" file. A missing or empty value becomes
        // "FreeIDM".
        String path = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("download", "FreeIDM");
        if (path == null || path.length() < 1) {
            path = "FreeIDM";
        }
        // Without mounted external storage nothing is queued, and only a toast is shown.
        if (!isStorageAvailable()) {
            Utils.showToast(mContext, mContext.getString(R.string.download_no_sdcard_dlg_msg));
        } else {
            if (mimeType == null) {
                mimeType = getMimeType(url);
            }
            // The dialog always supplies a name, so guessing here only matters when a caller
            // passes null.
            if (filename == null)
                filename = URLUtil.guessFileName(url, contentDisposition, mimeType);

            if (filename != null) {
                String size = "";
                // Only a positive length is formatted. An unknown length of 0 or -1 leaves an
                // empty string.
                if (length > 0) {
                    size = Formatter.formatFileSize(mContext, length);
                }
                // A positive id from the manager counts as queued, and only then does the pending
                // toast appear.
                long dl = addDownload(mContext, url, filename, path, size);
                if (dl > 0) {
                    Utils.showToast(mContext, mContext.getString(R.string.download_pending));
                }
            }
        }
    }

    public static boolean isStorageAvailable() {
        try {
            // Any exception from the storage query is treated as unavailable.
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The request allows roaming, shows a running notification, appears in the downloads list and
     * writes name under path in the external directory.
     */
    public static long addDownload(Context mContext, String url, String name, String path, String length) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setAllowedOverRoaming(true).setTitle(name).setDescription(url);
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalDir(path, name);
        // The returned id decides whether DownloadsActivity opens. A non-Activity context never
        // starts it.
        long lastDownload = downloadManager.enqueue(request);
        if (lastDownload > 0) {
            if (mContext instanceof Activity) {
                Intent in = new Intent(mContext, DownloadsActivity.class);
                mContext.startActivity(in);
            }
        }
        return lastDownload;
    }

    /**
     * Returns null when the URL has no extension or the platform map has no type for that
     * extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getMimeTypeAfterLastDot(String url) {
        // Takes the tail from the last dot, so ".../clip.mp4" gives ".mp4", and looks up its
        // extension. The caller checks that a dot exists first.
        String tail = url.substring(url.lastIndexOf("."));
        String extension = MimeTypeMap.getFileExtensionFromUrl(tail);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static String getExtType(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    public static void previewFile(Activity activity, String url, String mimeType) {
        if (mimeType == null) {
            mimeType = getMimeType(url);
        }
        // A second attempt for URLs whose extension the first lookup could not find, using only
        // the text after the last dot.
        if (mimeType == null && url.contains(".")) {
            mimeType = getMimeTypeAfterLastDot(url);
        }
        // Broad types are collapsed to wildcards so any player of that kind is offered. A type
        // still unknown stays null, so any viewer of the address is offered.
        if (mimeType != null && (mimeType.contains("Audio") || mimeType.contains("audio") || mimeType.contains("mp3") || mimeType.contains("music"))) {
            mimeType = "audio/*";
        } else if (mimeType != null && (mimeType.contains("Video") || mimeType.contains("video") || mimeType.contains("mp3") || mimeType.contains("mp4"))) {
            mimeType = "video/*";
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK starts the viewer as its own task rather than inside this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse(url), mimeType);

            // Any exception from starting the viewer is caught and printed, so a failed preview
            // shows nothing to the user.
            activity.startActivity(getIntent(intent, activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds a chooser over all viewers of the intent except this app itself.
    private static Intent getIntent(Intent in, Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(in, 0);
        String packageNameOfAppToHide = activity.getPackageName();
        ArrayList<Intent> targetIntents = new ArrayList<>();
        for (ResolveInfo currentInfo : activities) {
            String packageName = currentInfo.activityInfo.packageName;
            // Each matching activity from another package gets its own view intent, pinned to that
            // package with the same data and type.
            if (!packageNameOfAppToHide.equals(packageName)) {
                Intent targetIntent = new Intent("android.intent.action.VIEW");
                targetIntent.setDataAndType(in.getData(), in.getType());
                targetIntent.setPackage(packageName);
                targetIntents.add(targetIntent);
            }
        }
        Intent intent = null;
        // The first target becomes the chooser's main intent and the rest become initial intents.
        // With no targets, null is returned.
        if (targetIntents.size() > 0) {
            intent = Intent.createChooser(targetIntents.remove(0), "Open file with");
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
        }
        return intent;
    }
}
