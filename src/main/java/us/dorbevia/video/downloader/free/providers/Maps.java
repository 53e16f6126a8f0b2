package us.dorbevia.video.downloader.free.providers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import us.dorbevia.video.downloader.free.R;
import us.dorbevia.video.downloader.free.providers.downloads.DownloadReceiver;
import us.dorbevia.video.downloader.free.providers.downloads.Downloads;

/**
 * This class contains three maps, which help to inform user about current download process.
 * Each maps keyed by its download's ID, value of each maps indicates a value of
 * percentage, speed, and remaining time of each download.
 */
public class Maps {
	public static LongSparseArray<Integer> mDownloadPercentMap = new LongSparseArray<Integer>();
	public static LongSparseArray<Long> mNetworkSpeedMap = new LongSparseArray<Long>();
	public static LongSparseArray<Long> mRemainingTimeMap = new LongSparseArray<Long>();



	/**
	 * When having a download deleted, the map needs to clear the mapping
	 * @param downloadId
	 *            The ID information mapping in maps needs to be deleted
	 */
	public static void removeFromAllMaps(long downloadId)
	{
		// If one removal throws, the maps after it keep their entry.
		try {
			mDownloadPercentMap.remove(downloadId);
			mNetworkSpeedMap.remove(downloadId);
			mRemainingTimeMap.remove(downloadId);
		}catch (UnsupportedOperationException e){
			Log.e("etag", "ID " + downloadId + " removeFromAllMaps: " + e.getMessage());
		}
	}

	public static void showTempNotification(Context context, long downloadId,String message)
	{
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setContentTitle(context.getString(R.string.notification_download_failed));
		mBuilder.setAutoCancel(true);

		// Dismissing the notification broadcasts this action to DownloadReceiver with the
		// download's URI.
		Intent mIntent = new Intent("android.intent.action.DOWNLOAD_HIDE");
		mIntent.setClassName(context.getPackageName(),
				DownloadReceiver.class.getName());

		Uri contentUri = ContentUris.withAppendedId(
				Downloads.ALL_DOWNLOADS_CONTENT_URI, downloadId);
		mIntent.setData(contentUri);

		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentText(message);
		// Intents with different data URIs are not equal, so each download gets its own delete
		// PendingIntent even with request code 0.
		mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, mIntent, 0));
		// The ID is cast to int, so 4294967297 becomes 1. The notification replaces any earlier
		// one with the same int ID.
		notificationManager.notify((int) downloadId, mBuilder.build());
	}
}
