package us.dorbevia.video.downloader.free.providers.downloads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes away the notification of the download in the intent's data when the user dismisses it.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.DOWNLOAD_HIDE".equals(intent.getAction()) && intent.getData() != null) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cast like Maps.showTempNotification does
            notificationManager.cancel((int) Long.parseLong(intent.getData().getLastPathSegment()));
        }
    }
}
