package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.Map;

/**
 * "Send to a friend": builds and shows the form in the constructor, like AddReviewDialog. The
 * friend's and the sender's e-mail are posted to suggest.phtml with the product id and the page it
 * was sent from; the reply's "message" tag is shown, and only a "result" of "1" closes the dialog.
 */
public class SendEmailDialog
{
	public SendEmailDialog(final Activity activity, final Product product, final String page)
	{
		if(activity == null || product == null)
		{ return; }

		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			View view = LayoutInflater.from(activity).inflate(R.layout.dialog_send_email, null, false);
			Application.ApplyInsetsToDialog(dialog);

			final EditText etFriendEmail = view.findViewById(R.id.sendemail_dialog_friend_email);
			final EditText etSenderEmail = view.findViewById(R.id.sendemail_dialog_sender_email);
			final TextView tvStatus = view.findViewById(R.id.sendemail_dialog_status);

			if((DataManager.user != null) && !Strings.isEmptyOrNull(DataManager.user.email))
			{
				etSenderEmail.setText(DataManager.user.email);
			}

			view.findViewById(R.id.sendemail_dialog_cancel).setOnClickListener(view1 -> dialog.dismiss());

			// Both addresses must be present and valid; the first failure shows a red status.
			view.findViewById(R.id.sendemail_dialog_send).setOnClickListener(view1 ->{
					try
					{
						final String friendEmail = etFriendEmail.getText().toString();
						final String senderEmail = etSenderEmail.getText().toString();
						for(EditText field : new EditText[] { etFriendEmail, etSenderEmail })
						{
							String email = field.getText().toString();
							if(Strings.isEmptyOrNull(email) || !Strings.isValidEmail(email))
							{
								tvStatus.setText(Strings.isEmptyOrNull(email) ? R.string.addreview_dialog_status_empty_email : R.string.addreview_dialog_status_invalid_email);
								tvStatus.setTextColor(Color.RED);
								tvStatus.setVisibility(View.VISIBLE);
								field.requestFocus();
								return;
							}
						}

						Keyboard.HideKeyboard(etSenderEmail);
						tvStatus.setText(R.string.addreview_dialog_sending);
						tvStatus.setTextColor(Color.BLACK);
						tvStatus.setVisibility(View.VISIBLE);

						LoadingDialog.Show();
						Threads.RunOnBackground(() ->{
								try
								{
									Map<String, String> data = Remote.GetDefaultNameValuePairs();
									data.put("email", senderEmail);
									data.put("friend_email", friendEmail);
									data.put("kodikos", product.id);
									data.put("page", Strings.NullToEmpty(page));

									String result = RemoteFiles.GetRemoteData(RemoteFiles.PAGE_THANKYOU_SHARE_EMAIL, data);
									final boolean error = Strings.isEmptyOrNull(result) || result.equals("#!DOWNLOADER_ERROR!#")
											|| !Strings.GetTagData(result, "result").equals("1");
									final String message = error && Strings.isEmptyOrNull(Strings.GetTagData(result, "message"))
											? activity.getString(R.string.error_network) : Strings.GetTagData(result, "message");

									Threads.RunOnUI(() ->{
											LoadingDialog.Dismiss();
											CharSequence text = Html.fromHtml(Strings.isEmptyOrNull(message) ? activity.getString(R.string.sendemail_dialog_status_message_sent) : message);
											tvStatus.setText(text);
											tvStatus.setTextColor(Color.RED);
											if(!error)
											{
												Toasts.Show(text.toString());
												dialog.dismiss();
											}
									});
								}catch(Exception e)
								{
									ErrorHandler.PrintError(e);
								}
						});
					}catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
			});

			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.show();
		}catch(Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
}
