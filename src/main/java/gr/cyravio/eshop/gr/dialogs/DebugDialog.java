/*
 * Shows a developer panel with four actions: dump device memory to a file, request garbage
 * collection, view the device log, and toggle an automatic rotation test. The constructor only
 * stores the activity, and show builds and displays the panel and returns this for chaining.
 * Rotation state is static, so it outlives the dialog and is shared by every instance until the
 * test is toggled off.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DebugDialog
{
	private Activity activity;
	private Dialog dialogThis;
	private View dialogView;

	public DebugDialog(final Activity activity)
	{
		this.activity = activity;
	}

	public DebugDialog show()
	{
		try
		{
			dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogView = li.inflate(R.layout.dialog_debug, null, false);

			dialogView.findViewById(R.id.debug_dialog_memory_dump).setOnClickListener(view ->
			{
				DataManager.DeviceMemoryDump();
				Toast.makeText(activity, "Memory dumped to " + LocalFiles.FilesDirectory + "memory.txt", Toast.LENGTH_SHORT).show();
			});
			dialogView.findViewById(R.id.debug_dialog_gc).setOnClickListener(view ->
			{
				System.gc();
				Runtime.getRuntime().gc();

				Toast.makeText(activity, "GC called", Toast.LENGTH_SHORT).show();
			});
			dialogView.findViewById(R.id.debug_dialog_log).setOnClickListener(view ->
			{
				try
				{
					// logcat -d prints the current log and exits, so the read loop ends; lines are
					// joined without separators before being shown.
					Process process = Runtime.getRuntime().exec("logcat -d");
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));

					StringBuilder log = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null)
					{
						log.append(line);
					}
					new WebDialog(activity, false, true).ShowData(log.toString());
				}
				catch (final Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			});
			dialogView.findViewById(R.id.debug_dialog_auto_rotation).setOnClickListener(view ->
			{
				// Turning the test on remembers this activity and starts the rotation loop.
				// Turning it off restores sensor-driven orientation and drops the activity
				// reference.
				auto_rating = !auto_rating;
				Toast.makeText(activity, "Auto rotation " + (auto_rating ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();

				if (auto_rating)
				{
					rotation_activity = activity;
					handler_rotation.post(runRotate);
				}
				else
				{
					try
					{
						rotation_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					catch (final Exception ignore) {}

					rotation_activity = null;
				}
			});

			View dialog_box = dialogView.findViewById(R.id.dialog_box);
			Views.SetWidth(dialog_box, 0.7f * Metrics.screenMinDimension);

			dialogThis.setContentView(dialogView);
			dialogThis.setCancelable(true);
			dialogThis.show();
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		return this;
	}

	private static Activity rotation_activity = null;
	private static boolean auto_rating = false;
	private static boolean orientation_portrait = false;
	/**
	 * Created without a looper argument when the class is initialized, so it runs on that thread's
	 * looper.
	 */
	private static final Handler handler_rotation = new Handler();
	private static final Runnable runRotate = new Runnable()
	{
		@Override
		public void run()
		{
			// Removing pending callbacks first keeps at most one rotation scheduled, even if
			// runRotate is posted again while a loop is running.
			handler_rotation.removeCallbacksAndMessages(null);

			if (auto_rating && rotation_activity != null)
			{
				// Each run flips between portrait and landscape, e.g. starting from false the
				// first run requests portrait and the next, 5 s later, landscape.
				orientation_portrait = !orientation_portrait;
				try
				{
					rotation_activity.setRequestedOrientation(orientation_portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				catch (final Exception ex)
				{
					// If the request fails, the test stops and no further run is scheduled.
					ErrorHandler.PrintError(ex);

					auto_rating = false;
				}

				if (auto_rating) handler_rotation.postDelayed(this, 5000);
			}
		}
	};
}
