package us.dorbevia.video.downloader.free.providers.downloads;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the downloads provider: its URI, the columns of a download row and its states.
 */
public final class Downloads implements BaseColumns {
    public static final String AUTHORITY = "us.dorbevia.video.downloader.free.downloads";
    public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ALLOW_ROAMING = "allow_roaming";
    public static final String COLUMN_SHOW_RUNNING_NOTIFICATION = "show_running_notification";
    public static final String COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";
    // The destination is <external storage>/<dir>/<file name>
    public static final String COLUMN_DIR = "dir";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";

    // Also the indexes of the download_states texts
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILED = 3;

    private Downloads() {
    }
}
