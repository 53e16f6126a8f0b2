/*
 * Runs one download on its own thread: the row turns running, the URI is fetched over HTTP and
 * copied into external storage/dir/file name. During the copy, progress goes to the row, to the
 * Maps entries read by DownloadsActivity and, if requested, to an ongoing notification keyed by
 * the row id. The end writes success with the final byte count and cancels that notification; any
 * exception instead shows a short notification through Maps and marks the row failed with bytes
 * reset.
 */
package us.dorbevia.video.downloader.free.providers.downloads;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import us.dorbevia.video.downloader.free.providers.Maps;

/**
 * Fetches one download row's URI into its file, keeping the row, Maps and the running
 * notification current. A failure marks the row failed and tells the user.
 */
class DownloadThread extends Thread {
    // Progress is written at most this often, and once more at the end
    private static final long PROGRESS_INTERVAL_MS = 500;
    private final Context mContext;
    private final long mId;
    private final ContentValues mRequest;

    DownloadThread(Context context, long id, ContentValues request) {
        mContext = context;
        mId = id;
        mRequest = request;
    }

    @Override
    public void run() {
        String title = mRequest.getAsString(Downloads.COLUMN_TITLE);
        // A missing column gives null, which counts as no notification.
        boolean notify = Boolean.TRUE.equals(mRequest.getAsBoolean(Downloads.COLUMN_SHOW_RUNNING_NOTIFICATION));
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        HttpURLConnection connection = null;
        try {
            // Marked running before connecting, so a failed connection still passes through
            // running before failed.
            update(Downloads.STATUS_RUNNING, 0, -1);
            connection = (HttpURLConnection) new URL(mRequest.getAsString(Downloads.COLUMN_URI)).openConnection();
            // Any code but 200 fails, for example a 404 becomes "title: HTTP 404 Not Found" in the
            // failure notification.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // -1 when the server sends no length, in which case progress writes the row but no
            // percent.
            long total = connection.getContentLength();
            File folder = new File(Environment.getExternalStorageDirectory(), mRequest.getAsString(Downloads.COLUMN_DIR));
            // The result of mkdirs is not checked; if the folder cannot be made, opening the file
            // throws and the download fails.
            folder.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(new File(folder, mRequest.getAsString(Downloads.COLUMN_FILE_NAME)));
            long start = SystemClock.elapsedRealtime();
            // Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
            // from boot.
            long lastProgress = 0;
            long current = 0;
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        progress(notify ? notificationManager : null, title, current, total, now - start);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The total is set to the bytes actually read, so the row is complete even when the
            // length was unknown.
            update(Downloads.STATUS_SUCCESS, current, current);
            if (notify) {
                notificationManager.cancel((int) mId);
            }
        } catch (Exception e) {
            // The row id doubles as the notification id, so this message replaces the ongoing
            // progress notification.
            Maps.showTempNotification(mContext, mId, title + ": " + e.getMessage());
            update(Downloads.STATUS_FAILED, 0, -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(NotificationManager notificationManager, String title, long current, long total, long elapsedMs) {
        update(Downloads.STATUS_RUNNING, current, total);
        // With no known total the row still gets the byte count, but percent, speed and time would
        // divide by it, so they are skipped.
        if (total <= 0) {
            return;
        }
        // Example: 2,500,000 of 10,000,000 bytes after 5,000 ms gives 25 percent, 500,000 bytes
        // per second and 7,500,000 / 500,000 = 15 seconds left; the max keeps a zero elapsed time
        // from dividing by zero.
        int percent = (int) (current * 100 / total);
        long speed = current * 1000 / Math.max(elapsedMs, 1);
        Maps.mDownloadPercentMap.put(mId, percent);
        Maps.mNetworkSpeedMap.put(mId, speed);
        // -1 marks the remaining time unknown when nothing has arrived yet.
        Maps.mRemainingTimeMap.put(mId, speed > 0 ? (total - current) / speed : -1);
        if (notificationManager != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(title)
                    .setContentText(percent + "%")
                    .setProgress(100, percent, false)
                    .setOngoing(true);
            // The same id is cancelled at the end of run and by DownloadReceiver when the user
            // dismisses it.
            notificationManager.notify((int) mId, builder.build());
        }
    }

    private void update(int status, long current, long total) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, status);
        values.put(Downloads.COLUMN_CURRENT_BYTES, current);
        values.put(Downloads.COLUMN_TOTAL_BYTES, total);
        // Only this download's row is written, matched by its id.
        mContext.getContentResolver().update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values,
                Downloads._ID + "=?", new String[]{String.valueOf(mId)});
    }
}
