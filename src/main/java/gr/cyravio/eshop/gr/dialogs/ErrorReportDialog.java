/*
 * Shows a translucent dialog where the user types a problem description and can choose to attach
 * the device log, then posts the report to a remote endpoint on a background thread. The dialog is
 * built and shown as soon as the constructor runs. The send handler checks the input, shows a
 * loading indicator and builds the request parameters. It sends the request off the UI thread and,
 * once the response arrives, closes the loading indicator and then either confirms and closes the
 * dialog or shows a network error. Exceptions are printed through ErrorHandler and go no further.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Compatibility;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.RemoteFiles;

import java.util.Map;

public class ErrorReportDialog {

	/**
	 * Building the object is what shows the dialog, and there is no separate show call. A null
	 * activity returns at once and nothing is shown.
	 */
	public ErrorReportDialog(final Activity activity) {
		if(activity==null)return;

		try {
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.dialog_error_report, null, false);

			View view_cancel=view.findViewById(R.id.error_report_cancel);
			view_cancel.setOnClickListener(cancel-> {
				// The isShowing check makes a second tap on cancel harmless after the dialog is
				// gone.
				if(dialog!=null && dialog.isShowing())dialog.dismiss();
			});

			View view_send=view.findViewById(R.id.error_report_send);
			view_send.setOnClickListener(send-> {
				try {
					EditText edit=view.findViewById(R.id.error_report_edit);
					CheckBox add_log=view.findViewById(R.id.error_report_add_log);

					Keyboard.HideKeyboard(edit);

					// The text is read here on the UI thread, and the background lambda only
					// captures the resulting string.
					String error_message=Strings.NullToEmpty(edit.getText().toString());

					// Empty input stops the send: a toast asks the user to fill the field and
					// focus goes back to it, so no request is made.
					if(Strings.isEmptyOrNull(error_message)) {
						Toasts.Show(R.string.error_report_fill_edit, Toast.LENGTH_SHORT);
						edit.requestFocus();
						return;
					}

					// The checkbox state is copied into a final local so the background task uses
					// the value from the moment of the tap.
					final boolean add_log_clicked=add_log.isChecked();

					LoadingDialog.Show();
					// The longer wait message appears only when the log is attached, because
					// collecting the log happens in the background task before the request.
					if(add_log_clicked)Toasts.Show(R.string.error_report_please_wait, Toast.LENGTH_LONG);

					Threads.RunOnBackground(()-> {
						Threads.PrepareLooper(); try {
							Map<String, String> params_post=Remote.GetDefaultNameValuePairs();
							params_post.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
							params_post.put("device", Build.DEVICE+" "+Build.MODEL+" "+Build.PRODUCT);
							params_post.put("error_sub", "USER ERROR REPORT");
							params_post.put("error_message", error_message);
							// When the user did not ask for the log, "stack" is sent as an empty
							// string rather than left out.
							params_post.put("stack", (add_log_clicked ?Compatibility.GetLogCat() :""));

							String content= RemoteFiles.GetRemoteData("https://www.store.example/android/errors.php", params_post);
							// The loading indicator is dismissed on the UI thread before the
							// response is checked, so it closes whatever the outcome.
							Threads.RunOnUI(LoadingDialog::Dismiss);
							// Success means the response starts with "ok" ignoring case, e.g. "OK
							// saved", and only then does the dialog close. An empty response or
							// the downloader error marker shows a network error. Any other text
							// shows nothing and leaves the dialog open.
							if(Strings.NullToEmpty(content).toLowerCase().startsWith("ok")) {
								Toasts.Show(R.string.error_report_sent, Toast.LENGTH_SHORT);
								Threads.RunOnUI(()-> {
									if(dialog!=null && dialog.isShowing())dialog.dismiss();
								});
							} else
							if(Strings.isEmptyOrNull(content) || Strings.NullToEmpty(content).equals("#!DOWNLOADER_ERROR!#"))
								Toasts.Show(R.string.network_error, Toast.LENGTH_SHORT);
						} catch(Exception ex) { ErrorHandler.PrintError(ex); }
					});
				} catch(Exception ex) { ErrorHandler.PrintError(ex); }
			});

			View dialog_box=view.findViewById(R.id.dialog_box);
			// The box width is 75% of the smaller screen side, e.g. 1080 px gives 810 px.
			Views.SetWidth(dialog_box, ((float)Metrics.screenMinDimension * 0.75f));

			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.show();
		} catch(Exception ex) { ErrorHandler.PrintError(ex); }
	}
}
