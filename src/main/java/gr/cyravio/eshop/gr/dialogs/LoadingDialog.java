/*
 * Keeps one application-wide busy dialog with two rotating rings and optional text, built on
 * MainActivity.this_static and held in static fields. Show records the text, reuses the dialog
 * when it belongs to the same MainActivity instance or builds a new one, and posts run_show to the
 * UI thread. Dismiss posts run_dismiss. Both Show and Dismiss act through the UI thread, so they
 * can be called from background work.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;

public class LoadingDialog
{
	private static Dialog dialogThis;
	private static String dialog_text;
	/**
	 * Remembers the MainActivity the dialog was built on; when this_static changes, the next Show
	 * builds a fresh dialog.
	 */
	private static Context dialog_context;

	public static Dialog Show()
	{
		return Show(null, true);
	}

	public static Dialog Show(String text)
	{
		return Show(text, true);
	}

	public static Dialog Show(String text, boolean isCancelable)
	{
		// Stored before anything else so that a reused dialog also picks up the new text, which
		// run_show reads when it runs.
		dialog_text = text;

		try
		{
			// Reuse only updates whether the dialog can be cancelled and shows it again, so the
			// layout is not inflated a second time.
			if (dialogThis != null && dialog_context == MainActivity.this_static)
			{
				dialogThis.setCancelable(isCancelable);
				Threads.RunOnUI(run_show);
				return dialogThis;
			}

			dialog_context = MainActivity.this_static;
			dialogThis = new Dialog(MainActivity.this_static, R.style.FadingDialog);
			View dialogView = ((LayoutInflater) MainActivity.this_static.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_loading_image, null, false);
			dialogThis.setContentView(dialogView);

			dialogThis.setCancelable(isCancelable);

			Threads.RunOnUI(run_show);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}

		return dialogThis;
	}

	/**
	 * Shows the dialog and starts both ring rotations, the inner ring over 5000 and the outer over
	 * 3400. The text view is hidden when the stored text is null or empty.
	 */
	private final static Runnable run_show = new Runnable()
	{
		public void run()
		{
			if (dialogThis == null) return;

			try
			{
				dialogThis.show();
				Animations.RotateInfinitely(dialogThis.findViewById(R.id.dialog_inner_ring), 5000);
				Animations.RotateInfinitely(dialogThis.findViewById(R.id.dialog_outer_ring), 3400);

				try
				{
					TextView txt = (TextView) dialogThis.findViewById(R.id.dialog_text);
					txt.setVisibility(Strings.isEmptyOrNull(dialog_text) ? TextView.GONE : TextView.VISIBLE);
					txt.setText(Strings.NullToEmpty(dialog_text));
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
	};

	public static void Dismiss()
	{
		Threads.RunOnUI(run_dismiss);
	}

	/**
	 * Dismisses the dialog and clears both ring animations so they do not keep running while it is
	 * hidden.
	 */
	private final static Runnable run_dismiss = new Runnable()
	{
		public void run()
		{
			if (dialogThis == null) return;

			try
			{
				dialogThis.dismiss();
				dialogThis.findViewById(R.id.dialog_inner_ring).clearAnimation();
				dialogThis.findViewById(R.id.dialog_outer_ring).clearAnimation();
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
	};
}
