/*
 * Fetches the byte length that a URL reports, off the main thread, and passes it to a callback on
 * the main thread. doInBackground reads the first parameter as the URL, and onPostExecute forwards
 * the result unless the task was cancelled.
 */
package us.dorbevia.video.downloader.free.utilities;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileSizeTask extends AsyncTask<String, Void, Long> {

    /**
     * The callback may be null, in which case the result is dropped.
     */
    private onSizeTask task;

    public FileSizeTask(onSizeTask adapter) {
        this.task = adapter;
    }

    protected Long doInBackground(String... params) {
        return getVideoFileSize(params[0]);
    }


    private Long getVideoFileSize(String link) {
        Long l;
        try {

            URL url = new URL(link);
            URLConnection ucon = url.openConnection();
            ucon.connect();
            // getContentLength returns -1 when no length header is sent. Any exception also gives
            // -1, so callers cannot tell a missing length from a failure.
            int file_size = ucon.getContentLength();
            if (ucon instanceof HttpURLConnection) {
                ((HttpURLConnection) ucon).disconnect();
            }

            l = (long) file_size;

        } catch (Exception e) {
            l = -1L;
        }
        return l;
    }

    protected void onPostExecute(Long size) {
        if (!isCancelled()) {
            if (task != null)
                task.onSize(size);
        }
    }

    public interface onSizeTask {

        void onSize(long size);
    }
}
