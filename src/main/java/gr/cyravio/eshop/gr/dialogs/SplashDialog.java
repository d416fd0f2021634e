package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;

import java.io.File;
import java.util.Map;

/**
 * The start's only path to home. It covers the screen while home loads, then hands the launch
 * intent's link to UrlParser and shows what HomeParser stored for the session: the server message,
 * a required update and the web overlay. Home's serial file appears once its data is parsed; after
 * MAX_WAIT ms (a failed download shows its own message) the splash goes anyway. The saved user is
 * logged in again as the splash opens.
 */
public class SplashDialog
{
	private static final long MAX_WAIT = 60000L;

	private final Activity activity;
	private final String link;

	public SplashDialog(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.link = intent == null ? null : intent.getDataString();
	}

	public void Show()
	{
		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			ImageView logo = new ImageView(activity);
			logo.setImageResource(R.mipmap.ic_launcher);
			logo.setBackgroundColor(0xFF1E5AA8);
			dialog.setContentView(logo);
			dialog.show();

			final File serialFile = DataManager.SetSerialFile(new File(LocalFiles.CacheDirectory + "eshop_home.xml"));
			final long started = System.currentTimeMillis();
			DataManager.user.AutoLogin(activity);
			FragmentNavigator.FreshStart();

			Threads.RunOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					if (!HomeFragment.is_loaded || (!serialFile.exists() && System.currentTimeMillis() - started < MAX_WAIT))
					{
						Threads.RunOnUI(this, 100);
						return;
					}
					dialog.dismiss();
					if (!Strings.isEmptyOrNull(link)) UrlParser.ParseLink(link);
					ShowHomeMessages(serialFile);
				}
			});
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	private void ShowHomeMessages(File serialFile)
	{
		try
		{
			if (!serialFile.exists()) return;
			Map<String, Object> data = (Map<String, Object>) Serializer.StringToObject(LocalFiles.ReadFileContents(serialFile));

			String message = (String) data.get("server_message");
			if (!Strings.isEmptyOrNull(message))
				Dialogs.DressedMessageBox(activity, R.layout.dialog_message_box, null, message);

			if (Boolean.TRUE.equals(data.get("require_update")))
				Dialogs.DressedMessageBox(activity, R.layout.dialog_message_box, R.string.splash_update_title, R.string.splash_update_message,
						() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteFiles.PAGE_THIRD_STORE_LINK))));

			new WebOverlayDialog(activity, (String) data.get("web_overlay_url"));
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
