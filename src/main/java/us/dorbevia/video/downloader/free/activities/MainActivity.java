package us.dorbevia.video.downloader.free.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Forwards every launch to BrowserActivity and closes itself, so it never stays on screen.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		handleNewIntent(intent);
		// Runs even when forwarding failed, because errors are only logged.
		finish();
	}

	public void handleNewIntent(Intent intent) {

		try {
			// Create a new browser activity Intent
			Intent passIntent = new Intent(this, BrowserActivity.class);

			// If there is a data scheme on the incoming intent, check how we
			// should handle it
			if (intent.getScheme() != null) {

				Uri passURI;
				if (intent.getData() != null) {
					passURI = intent.getData();

					Intent checkIntent;
					try {
						checkIntent = Intent.parseUri(intent.getData().toString(), Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException e) {
						// When the data cannot be parsed, the incoming intent itself is checked
						// instead.
						checkIntent = intent;
					}

					final boolean checkUrl = checkUrl(checkIntent);

					passIntent.setData(passURI);
					// The extra is set only when the intent has a scheme and data; otherwise
					// BrowserActivity gets neither.
					passIntent.putExtra("us.dorbevia.video.downloader.free.Download",
							(checkUrl) ? 1 : -1);
				}

			}
			startActivity(passIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// True if one of this app's activities has a browsable filter with
	// authorities and paths that handles the intent
	private boolean checkUrl(Intent checkIntent) {
		boolean found = false;
		// This changes the intent passed in, which may be the incoming one.
		checkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		List<ResolveInfo> linkList = getPackageManager().queryIntentActivities(checkIntent, PackageManager.GET_RESOLVED_FILTER);
		if (linkList != null && !linkList.isEmpty()) {
			for (ResolveInfo link : linkList) {
				IntentFilter filter = link.filter;
				if (filter != null && filter.countDataAuthorities() != 0 && filter.countDataPaths() > 0) {
					if (link.activityInfo.packageName.equals(getPackageName())) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}
}
