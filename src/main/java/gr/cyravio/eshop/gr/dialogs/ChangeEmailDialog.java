/*
 * Shows a modal form that lets the signed-in user replace their account email, with the current
 * address as the field's hint. OK validates the typed address on the UI thread, shows the loading
 * dialog and sends the request from a background thread. The reply is parsed there and handed back
 * to the UI thread, which logs the user out and restarts navigation when the server reports
 * success. Cancel or back only close the form, and any failure leaves it open so the user can try
 * again.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.RemoteFiles;

import java.util.Map;

public class ChangeEmailDialog
{
	public ChangeEmailDialog(final Activity activity)
	{
		if (activity == null) return;

		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialog_view = li.inflate(R.layout.dialog_change_email, null, false);
			final EditText edit_email = dialog_view.findViewById(R.id.change_email_edit);
			edit_email.setHint(DataManager.user.email);
			dialog_view.findViewById(R.id.dialog_ok).setOnClickListener(v ->
			{
				try
				{
					// Input is trimmed before validation, so surrounding spaces neither fail the
					// check nor reach the server.
					final String new_email = edit_email.getText().toString().trim();

					if (!Strings.isValidEmail(new_email))
					{
						Toast.makeText(activity, activity.getString(R.string.change_email_invalid), Toast.LENGTH_SHORT).show();
						return;
					}

					LoadingDialog.Show();

					Threads.RunOnBackground(() -> 
					{
						try
						{
							// The request carries the current and new email plus one credential
							// set: the Facebook token and id when both are non-empty, else the
							// Google pair when both of those are non-empty, else the stored
							// password. A user with a Facebook token but no id therefore falls
							// through to Google or password.
							final Map<String, String> params = Remote.GetDefaultNameValuePairs();

							String msg = "";
							String result = "";

							params.put("email", Strings.NullToEmpty(DataManager.user.email));
							params.put("newemail", Strings.NullToEmpty(new_email));

							if (!Strings.isEmptyOrNull(DataManager.user.fb_access_token) && !Strings.isEmptyOrNull(DataManager.user.fb_user_id))
							{
								params.put("provider", "facebook");
								params.put("token", DataManager.user.fb_access_token);
								params.put("providerid", DataManager.user.fb_user_id);
							}
							else if (!Strings.isEmptyOrNull(DataManager.user.google_access_token) && !Strings.isEmptyOrNull(DataManager.user.google_user_id))
							{
								params.put("provider", "google");
								params.put("token", DataManager.user.google_access_token);
								params.put("providerid", DataManager.user.google_user_id);
							}
							else params.put("password", Strings.NullToEmpty(DataManager.user.password));

							String rawdata = RemoteFiles.GetRemoteData("https://www.store.example/android/user_change_email.php", params);

							// An empty reply or either of the two marker strings means there is no
							// usable response, so a local error text is shown and result stays
							// empty, which later counts as failure.
							if (Strings.isEmptyOrNull(rawdata) || Strings.NullToEmpty(rawdata).equals("#!DOWNLOADER_ERROR!#") || Strings.NullToEmpty(rawdata).equals("#!DOWNLOADER_STOPPED!#"))
							{
								msg = activity.getString(R.string.user_details_server_update_error);
							}
							else // SUCCESS
							{
								msg = Strings.GetTagData(rawdata, "message");
								result = Strings.GetTagData(rawdata, "result");
							}

							// Copies are needed because the lambda can only capture effectively
							// final locals, and msg and result are reassigned above.
							final String message = msg;
							final String final_result = result;

							Threads.RunOnUI(() -> 
							{
								LoadingDialog.Dismiss();

								try
								{
									// Only the exact result "1" counts as success and ends the
									// session; the server message is still shown afterwards. On
									// any other result the form stays open and only the message
									// appears.
									final boolean result_ok = Strings.NullToEmpty(final_result).equals("1");
									if (result_ok)
									{
										DataManager.user.Logout(activity);
										dialog.dismiss();
										FragmentNavigator.FreshStart();
									}

									if (!Strings.isEmptyOrNull(message)) Dialogs.DressedMessageBox(activity, R.layout.dialog_message_box, null, message);
								}
								catch (final Exception ex)
								{
									ErrorHandler.PrintError(ex);
								}
							});
						}
						catch (final Exception ex)
						{
							ErrorHandler.PrintError(ex);
						}
					});
				}
				catch (final Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			});
			dialog_view.findViewById(R.id.dialog_cancel).setOnClickListener(v ->
			{
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
			});
			View dialog_box = dialog_view.findViewById(R.id.dialog_box);
			// The box is 70% of the smaller screen dimension, e.g. 0.7 × 1080 = 756 on a 1080×1920
			// screen, so its width is the same in both orientations.
			Views.SetWidth(dialog_box, 0.7f * Metrics.screenMinDimension);

			dialog.setContentView(dialog_view);
			dialog.setCancelable(true);
			dialog.show();
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
