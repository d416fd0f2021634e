package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.galneno.controls.statics.ErrorHandler;

import java.util.Arrays;

/**
 * A single-choice list. The position handed to the listener indexes the items the dialog was
 * given, and the text is that item; the current choice is checked when it is in the list.
 */
public class SpinnerDialog
{
	public interface OnItemSelected
	{
		void onSelected(int position, String text);
	}

	public SpinnerDialog(final Activity activity, String title, final String[] items, String selectedText, final OnItemSelected listener)
	{
		if (activity == null || items == null) return;

		try
		{
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setSingleChoiceItems(items, Arrays.asList(items).indexOf(selectedText), (dialog, which) ->
					{
						dialog.dismiss();
						if (listener != null) listener.onSelected(which, items[which]);
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
