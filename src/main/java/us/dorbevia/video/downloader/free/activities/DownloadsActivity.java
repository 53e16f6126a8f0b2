/*
 * Shows one row per download whose is_visible_in_downloads_ui flag is 1, with its title and a
 * state text. The adapter requeries whenever the provider's URI is notified, which happens on each
 * insert and each progress or status write, so the rows keep up with DownloadThread. For a running
 * download with a known size, the percent, speed and remaining time come from Maps rather than
 * from the row.
 */
package us.dorbevia.video.downloader.free.activities;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import us.dorbevia.video.downloader.free.R;
import us.dorbevia.video.downloader.free.providers.Maps;
import us.dorbevia.video.downloader.free.providers.downloads.Downloads;

/**
 * Lists the downloads shown in the downloads UI, newest first, with their state. The list follows
 * the provider's changes.
 */
public class DownloadsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] states = getResources().getStringArray(R.array.download_states);
        // With FLAG_REGISTER_CONTENT_OBSERVER the adapter watches the cursor; onContentChanged
        // then swaps in a fresh query instead of requerying the old cursor.
        setListAdapter(new CursorAdapter(this, query(), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            protected void onContentChanged() {
                changeCursor(query());
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The id is the key into the Maps entries that DownloadThread writes during a
                // transfer.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(Downloads._ID));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
                String state = states[status];
                Integer percent = Maps.mDownloadPercentMap.get(id);
                // Maps holds a percent only once the size is known, so a running download of
                // unknown size keeps its plain state text.
                if (status == Downloads.STATUS_RUNNING && percent != null) {
                    state = getString(R.string.download_running, percent,
                            Formatter.formatFileSize(context, Maps.mNetworkSpeedMap.get(id, 0L)),
                            Maps.mRemainingTimeMap.get(id, 0L));
                }
                ((TextView) view.findViewById(android.R.id.text1))
                        .setText(cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_TITLE)));
                ((TextView) view.findViewById(android.R.id.text2)).setText(state);
            }
        });
    }

    private Cursor query() {
        // Booleans put into the request are stored as 1 or 0, so "1" picks the visible rows; ids
        // come from AUTOINCREMENT and grow, so _ID DESC puts the newest first.
        return getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null,
                Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + "=?", new String[]{"1"}, Downloads._ID + " DESC");
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor
        ((CursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }
}
