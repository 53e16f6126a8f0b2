/*
 * Runs real downloads through CustomDownloadListener.addDownload against a local TestServer and
 * follows them through the downloads content provider. Each download is polled with
 * TestServer.await until its row reaches success or failure. The tests then check the saved files,
 * the failure notification and its dismissal, or the rows DownloadsActivity lists. setUp mounts
 * external storage, starts a fresh server and builds a listener on a plain activity before every
 * test.
 */
package us.dorbevia.video.downloader.free.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import us.dorbevia.video.downloader.free.R;
import us.dorbevia.video.downloader.free.TestServer;
import us.dorbevia.video.downloader.free.activities.DownloadsActivity;
import us.dorbevia.video.downloader.free.providers.downloads.Downloads;
import us.dorbevia.video.downloader.free.web.CustomDownloadListener;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Map<String, byte[]> files = new HashMap<>();
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files.put("/a/clip.mp4", new byte[100000]);
        files.put("/b/song.mp3", "la la la".getBytes());
        // Setting the last byte to 7 means a file cut short or left as zeros would not match the
        // served body.
        files.get("/a/clip.mp4")[99999] = 7;
        server = new TestServer(files);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the constructor's effect on the activity is wanted here; the instance itself is not
        // kept.
        new CustomDownloadListener(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Assumes the row exists; moveToFirst is not checked, so a missing id fails when the status is
     * read.
     */
    private int status(long id) {
        try (Cursor c = activity.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null,
                Downloads._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
        }
    }

    private long download(String path, String name, int endStatus) throws Exception {
        // The third argument names the folder: files land in FreeIDM under external storage, as
        // the checks below read them from there.
        long id = CustomDownloadListener.addDownload(activity, server.url(path), name, "FreeIDM", "");
        assertTrue(id > 0);
        TestServer.await(() -> status(id) == endStatus);
        return id;
    }

    @Test
    public void queuedFilesArriveInTheDownloadFolder() throws Exception {
        download("/a/clip.mp4", "clip.mp4", Downloads.STATUS_SUCCESS);
        // Queuing the first download also starts DownloadsActivity.
        assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        download("/b/song.mp3", "song.mp3", Downloads.STATUS_SUCCESS);
        File folder = new File(Environment.getExternalStorageDirectory(), "FreeIDM");
        assertArrayEquals(files.get("/a/clip.mp4"), Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
        assertArrayEquals(files.get("/b/song.mp3"), Files.readAllBytes(new File(folder, "song.mp3").toPath()));


        // Without an Activity a download is queued at once, without a dialog
        CustomDownloadListener plain = new CustomDownloadListener(activity.getApplicationContext());
        // With an application context the download is queued straight away, making a third row and
        // showing no dialog.
        plain.onDownloadStart(server.url("/b/song.mp3"), null, null, "audio/mpeg", 8);
        assertEquals(3, rows());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the no-sdcard message is toasted and no row is added, so the count
        // stays 3.
        plain.onDownloadStart(server.url("/b/song.mp3"), null, null, "audio/mpeg", 8);
        assertEquals(activity.getString(R.string.download_no_sdcard_dlg_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows());
    }

    private int rows() {
        try (Cursor c = activity.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aFailedDownloadNotifiesUntilDismissed() throws Exception {
        // The server answers 404 for this path, and the row ends as STATUS_FAILED.
        long id = download("/missing.mp4", "missing.mp4", Downloads.STATUS_FAILED);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification is posted under the download's row id.
        Notification notification = shadowOf(manager).getNotification((int) id);
        assertEquals(activity.getString(R.string.notification_download_failed), shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification).getContentText().toString().contains("404"));

        Intent hide = shadowOf(notification.deleteIntent).getSavedIntent();
        // Broadcasting the notification's delete intent cancels it, which happens asynchronously,
        // hence the wait.
        activity.sendBroadcast(hide);
        TestServer.await(() -> shadowOf(manager).getNotification((int) id) == null);
    }

    @Test
    public void theDownloadsScreenListsEachDownloadWithItsState() throws Exception {
        download("/b/song.mp3", "song.mp3", Downloads.STATUS_SUCCESS);
        long failed = download("/missing.mp4", "missing.mp4", Downloads.STATUS_FAILED);
        // Rows are listed newest first, so the failed download sits at position 0 and the song at
        // 1.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("missing.mp4", text(list, 0, android.R.id.text1));
        assertEquals("Failed", text(list, 0, android.R.id.text2));
        assertEquals("song.mp3", text(list, 1, android.R.id.text1));
        assertEquals("Complete", text(list, 1, android.R.id.text2));

        // A running row shows its progress from Maps as soon as the row changes
        Maps.mDownloadPercentMap.put(failed, 42);
        ContentValues running = new ContentValues();
        running.put(Downloads.COLUMN_STATUS, Downloads.STATUS_RUNNING);
        screen.getContentResolver().update(Downloads.ALL_DOWNLOADS_CONTENT_URI, running,
                Downloads._ID + "=?", new String[]{String.valueOf(failed)});
        TestServer.await(() -> text(list, 0, android.R.id.text2).startsWith("Running 42%"));
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view on each call, so polling sees the adapter's current data rather
        // than a cached view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
