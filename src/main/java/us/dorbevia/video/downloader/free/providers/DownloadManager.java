package us.dorbevia.video.downloader.free.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import us.dorbevia.video.downloader.free.providers.downloads.Downloads;

/**
 * Queues downloads as rows of the downloads provider, which fetches each one.
 */
public class DownloadManager {
    private ContentResolver mResolver;

    // The provider's authority is fixed in Downloads, so the package name is not needed to reach it.
    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
    }

    /**
     * Returns the new download's id, or -1 when the row could not be inserted.
     */
    public long enqueue(Request request) {
        Uri downloadUri = mResolver.insert(Downloads.ALL_DOWNLOADS_CONTENT_URI, request.mValues);
        return downloadUri == null ? -1 : ContentUris.parseId(downloadUri);
    }

    public static class Request {
        private ContentValues mValues = new ContentValues();

        public Request(Uri uri) {
            mValues.put(Downloads.COLUMN_URI, uri.toString());
        }

        public Request setAllowedOverRoaming(boolean allowed) {
            mValues.put(Downloads.COLUMN_ALLOW_ROAMING, allowed);
            return this;
        }

        public Request setTitle(CharSequence title) {
            mValues.put(Downloads.COLUMN_TITLE, title.toString());
            return this;
        }

        public Request setDescription(CharSequence description) {
            mValues.put(Downloads.COLUMN_DESCRIPTION, description.toString());
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            mValues.put(Downloads.COLUMN_SHOW_RUNNING_NOTIFICATION, show);
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean isVisible) {
            mValues.put(Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI, isVisible);
            return this;
        }

        public Request setDestinationInExternalDir(String dirType, String subPath) {
            mValues.put(Downloads.COLUMN_DIR, dirType);
            mValues.put(Downloads.COLUMN_FILE_NAME, subPath);
            return this;
        }
    }
}
