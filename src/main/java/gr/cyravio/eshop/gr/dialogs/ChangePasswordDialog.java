/*
 * Shows a form with current, new and confirmation fields that changes the user's password. OK
 * checks the fields on the UI thread in a fixed order and stops at the first failure with a toast
 * and focus on the field to fix. Only when every check passes is the loading dialog shown and the
 * change sent through the user's server update on a background thread. When that call reports
 * success, the new password is stored and persisted and navigation restarts.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

public class ChangePasswordDialog
{
	public ChangePasswordDialog(final Activity activity)
	{
		if (activity == null) return;

		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialog_view = li.inflate(R.layout.dialog_change_password, null, false);
			final EditText edit_old = dialog_view.findViewById(R.id.change_password_old);
			final EditText edit_new = dialog_view.findViewById(R.id.change_password_new);
			final EditText edit_confirm = dialog_view.findViewById(R.id.change_password_confirm);
			dialog_view.findViewById(R.id.dialog_ok).setOnClickListener(v ->
			{
				try
				{
					final String old_pw = edit_old.getText().toString().trim();
					final String new_pw = edit_new.getText().toString().trim();
					final String confirm_pw = edit_confirm.getText().toString().trim();

					// Checks run in this order: current password empty, current differs from the
					// stored one, new empty, new differs from confirmation. Example: a correct old
					// password, new "abc" and confirm "abd" fail only at the last check, which
					// focuses the new field. All values are trimmed first, so leading or trailing
					// spaces never take part in the comparisons.
					if (Strings.isEmptyOrNull(old_pw))
					{
						Toast.makeText(activity, R.string.change_password_old_empty, Toast.LENGTH_SHORT).show();
						edit_old.requestFocus();
						return;
					}

					if (!old_pw.equals(Strings.NullToEmpty(DataManager.user.password)))
					{
						Toast.makeText(activity, R.string.change_password_old_mismatch, Toast.LENGTH_SHORT).show();
						edit_old.requestFocus();
						return;
					}

					if (Strings.isEmptyOrNull(new_pw))
					{
						Toast.makeText(activity, R.string.change_password_empty, Toast.LENGTH_SHORT).show();
						edit_new.requestFocus();
						return;
					}
					else if (!Strings.NullToEmpty(new_pw).equals(Strings.NullToEmpty(confirm_pw)))
					{
						Toast.makeText(activity, R.string.change_password_mismatch, Toast.LENGTH_SHORT).show();
						edit_new.requestFocus();
						return;
					}

					LoadingDialog.Show();

					Threads.RunOnBackground(() -> 
					{
						// The new password goes to the server before it is saved locally. The
						// local copy and shared preferences change only when the result reports
						// success, so a failed update keeps the old password and leaves the form
						// open.
						DataManager.user.UpdateServer(false, new_pw, new Result(result -> 
						{
							LoadingDialog.Dismiss();

							if (result.GetSuccess())
							{
								// Save new password and restart

								DataManager.user.password = new_pw;
								DataManager.user.SaveToSharedPreferences();
								dialog.dismiss();
								FragmentNavigator.FreshStart();
							}
						}));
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
