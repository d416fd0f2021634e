/*
 * Handles a tap on a push notification. When the intent carries both an action and an id, it
 * clears the local cache by size, logs an analytics view event, reports the id to a remote
 * endpoint on a background thread, passes the action to UrlParser and finishes; if either extra is
 * missing it only finishes.
 */
package gr.cyravio.eshop.gr.activities;

import android.os.Bundle;

import com.galneno.controls.activities.Activity;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;

public class NotificationActivity extends Activity {
	private static final String TAG = "NOTIFICATION_ACTIVITY";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action = null;
		
		// Each extra is read in its own try, so a failure leaves that value null and leads to a
		// plain finish.
		try {
			action = getIntent().getStringExtra("action");
		}
		catch(final Exception ex) {}

		String notification_id = null;

		try {
			notification_id = getIntent().getStringExtra("id");
		}
		catch(final Exception ex) {}

		try {
			if(action != null && notification_id != null) {
				LocalFiles.ClearCacheBySize(0);

				GAnalytics.SendEvent(this, getString(R.string.ga_event_category_notification), getString(R.string.ga_event_action_notification_view), "ID: " + notification_id, 0);
				
				final String push_id = notification_id;
				// push_id is a final copy of notification_id so the background lambda can capture
				// it.
				Threads.RunOnBackground(() -> RemoteFiles.GetRemoteData("https://www.store-host.example/android/push_update.php?id=" + push_id));

				UrlParser.ParseLink(action);
				
				finish();
			}
			else finish();
		}
		catch(final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			System.gc();
		}
		catch(final Exception ex) {}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			System.gc();
		}
		catch(final Exception ex) {}
	}
}
