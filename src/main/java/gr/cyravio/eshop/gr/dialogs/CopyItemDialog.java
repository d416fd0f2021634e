/*
 * Shows a small menu level with an item thumbnail that copies the item's id or title to the
 * clipboard. Choosing either entry closes the menu, copies the text and shows a confirmation
 * toast. Tapping the background closes the menu without copying.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;

public class CopyItemDialog
{
	public CopyItemDialog(final Activity activity, final String item_id, final String item_title, final View thumbnail_view)
	{
		if (activity == null) return;

		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialog_view = li.inflate(R.layout.dialog_copy_item, null, false);
			View dialog_box = dialog_view.findViewById(R.id.dialog_box);
			dialog_view.setOnClickListener(v ->
			{
				if (dialog.isShowing()) dialog.dismiss();
			});
			dialog_view.findViewById(R.id.copy_dialog_item_id).setOnClickListener(v -> 
			{
				if (dialog.isShowing()) dialog.dismiss();

				DataManager.CopyToClipboard(item_id);
				Toasts.Show(R.string.item_id_copied, Toast.LENGTH_SHORT);
			});
			dialog_view.findViewById(R.id.copy_dialog_item_title).setOnClickListener(v -> 
			{
				if (dialog.isShowing()) dialog.dismiss();

				DataManager.CopyToClipboard(item_title);
				Toasts.Show(R.string.item_title_copied, Toast.LENGTH_SHORT);
			});

			// The box's top margin is the thumbnail's y on screen, e.g. a thumbnail at 480 px puts
			// the menu's top 480 px down, level with it. The cast requires the box's parent in the
			// layout to be a LinearLayout.
			int[] loc = new int[2];
			thumbnail_view.getLocationOnScreen(loc);
			int y = loc[1];

			Views.SetWidth(dialog_box, 0.7f * Metrics.screenMinDimension);
			((LinearLayout.LayoutParams) dialog_box.getLayoutParams()).topMargin = y;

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
