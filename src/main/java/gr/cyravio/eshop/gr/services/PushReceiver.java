package gr.cyravio.eshop.gr.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.structures.NotificationObject;

/**
 * Receives a push message, whose data (keys a, message, c and i) comes as the broadcast's extras.
 * A message without id or message is dropped. Otherwise the notification's details are read from
 * the server, laid over the message and shown; without details the message alone is shown.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final NotificationObject notification = NotificationObject.CreateFromBundle(intent.getExtras());
		if (notification == null) return;
		// Show downloads the images, so it runs in the background, and the broadcast is kept
		// alive until it is done.
		final PendingResult pending = goAsync();
		notification.GetData(new Result(result -> Threads.RunOnBackground(() -> {
			if (result.GetSuccess()) notification.parse(result.GetStringValue());
			notification.Show(context.getApplicationContext(), false);
			pending.finish();
		})));
	}
}
