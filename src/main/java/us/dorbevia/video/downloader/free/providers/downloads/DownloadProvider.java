/*
 * Content provider over one SQLite table that holds each download's request columns, status and
 * byte counts. DownloadManager inserts a row, and the insert starts a DownloadThread for it; the
 * thread reports back through update. Every query cursor watches the all-downloads URI, and each
 * insert and update notifies it, so open lists refresh. Rows cannot be deleted.
 */
package us.dorbevia.video.downloader.free.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the download rows in SQLite. Inserting a row starts its download.
 */
public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // New rows start pending, with total -1 meaning size unknown and current 0.
                db.execSQL("CREATE TABLE " + TABLE + " (" + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Downloads.COLUMN_URI + " TEXT, " + Downloads.COLUMN_TITLE + " TEXT, "
                        + Downloads.COLUMN_DESCRIPTION + " TEXT, " + Downloads.COLUMN_ALLOW_ROAMING + " INTEGER, "
                        + Downloads.COLUMN_SHOW_RUNNING_NOTIFICATION + " INTEGER, "
                        + Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + " INTEGER, " + Downloads.COLUMN_DIR + " TEXT, "
                        + Downloads.COLUMN_FILE_NAME + " TEXT, " + Downloads.COLUMN_STATUS + " INTEGER DEFAULT "
                        + Downloads.STATUS_PENDING + ", " + Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1, "
                        + Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is not examined; every query reads the whole table, narrowed only by the
        // caller's selection.
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Downloads.ALL_DOWNLOADS_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite reports a failed insert as -1; null here makes DownloadManager.enqueue return -1,
        // and no thread starts.
        if (id < 0) {
            return null;
        }
        // Observers hear of the pending row before the thread can change it.
        notifyChange();
        // The thread gets the request values as inserted, not a reread of the row, so column
        // defaults are not among them.
        new DownloadThread(getContext(), id, values).start();
        return ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        // Observers are notified even when no row matched.
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Downloads are not deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Downloads.ALL_DOWNLOADS_CONTENT_URI, null);
    }
}
