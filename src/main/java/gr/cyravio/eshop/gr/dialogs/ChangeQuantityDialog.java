/*
 * Lets the user pick a quantity with minus and plus buttons or by typing, then passes the value to
 * the caller's listener on Apply. The buttons and the edit field share one value, held in a
 * one-element array so the lambdas can change it. Typed text is committed only when the field
 * loses focus, which the buttons and Apply force by clearing focus first.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.R;

public class ChangeQuantityDialog
{
	public ChangeQuantityDialog(final Activity activity, int quantity, final DialogInterface listener, final int quantity_max)
	{
		if (activity == null) return;

		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialog_view = li.inflate(R.layout.dialog_change_quantity, null, false);

			final int[] qty = {quantity};

			final EditText edit_qty = dialog_view.findViewById(R.id.change_quantity_edit);
			edit_qty.setText(String.valueOf(qty[0]));
			dialog_view.findViewById(R.id.change_quantity_minus).setOnClickListener(v ->
			{
				try
				{
					edit_qty.clearFocus();
					// Going below zero is undone, so pressing minus at 0 leaves the value and the
					// field at 0.
					int new_qty = --qty[0];
					if (new_qty < 0) qty[0] = new_qty = 0;
					edit_qty.setText(String.valueOf(new_qty));
				}
				catch (final Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			});
			dialog_view.findViewById(R.id.change_quantity_plus).setOnClickListener(v ->
			{
				try
				{
					edit_qty.clearFocus();
					int new_qty = ++qty[0];
					// Going past quantity_max is clamped, e.g. with a max of 5, plus at 5 gives 6,
					// which is set back to 5.
					if (new_qty > quantity_max) qty[0] = new_qty = quantity_max;
					edit_qty.setText(String.valueOf(new_qty));
				}
				catch (final Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			});
			edit_qty.setOnFocusChangeListener((v, hasFocus) ->
			{
				if (!hasFocus)
				{
					try
					{
						// Typed text is cleaned by the Strings helper, parsed and capped at
						// quantity_max, e.g. "12" with a max of 10 shows 10. Any parse failure,
						// empty text included, resets the field to 1, and the shown text is then
						// parsed back into the shared value.
						String text = edit_qty.getText().toString().replace(".", ",");
						text = Strings.KeepOnlyDigitsAndPoints(text);

						edit_qty.setText(String.valueOf(Math.min(Integer.parseInt(text), quantity_max)));
					}
					catch (final Exception ex)
					{
						edit_qty.setText("1");
					}

					qty[0] = Integer.parseInt(edit_qty.getText().toString());
				}
			});
			dialog_view.findViewById(R.id.change_quantity_apply).setOnClickListener(v ->
			{
				try
				{
					// Clearing focus first makes the focus listener commit any typed text into
					// qty[0] before the listener receives it.
					edit_qty.clearFocus();
					if (listener != null) listener.ApplyPressed(qty[0]);
					dialog.dismiss();
				}
				catch (final Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			});
			dialog_view.findViewById(R.id.change_quantity_cancel).setOnClickListener(v ->
			{
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
			});

			dialog.setContentView(dialog_view);
			dialog.setCancelable(true);
			dialog.show();
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	public interface DialogInterface
	{
		public void ApplyPressed(int quantity);
	}
}
