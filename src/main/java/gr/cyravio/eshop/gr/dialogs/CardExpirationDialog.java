/*
 * Lets the user pick a card expiry month and year from two scrollable lists and reports the pair
 * through CardExpirationInterface when Apply is pressed. The constructor only stores the activity,
 * starting selection and callback, and Show builds the dialog. Each list row carries its numeric
 * value as a view tag. Tapping a row updates selectedMonth or selectedYear, and SetSelected
 * repaints both lists from those fields. Cancel or back leaves the callback uncalled, and any
 * dismissal clears dialogThis.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;

import java.util.Calendar;

public class CardExpirationDialog
{
	/**
	 * Receives the month as 1 to 12 and the year as the calendar year shown in the list.
	 */
	public interface CardExpirationInterface
	{
		public void ItemSelected(int month, int year);
	}
	/**
	 * Public so callers can reach the live dialog; it becomes null on dismiss, which is why the
	 * listeners check it before use.
	 */
	public  Dialog dialogThis;
	private View   dialogView;
	private Activity activity;
	/**
	 * Start from the constructor values and change on each tap; these are exactly what Apply
	 * reports.
	 */
	private             int selectedMonth;
	private             int selectedYear;
	private CardExpirationInterface cardExpirationInterface;

	public CardExpirationDialog(Activity mActivity, int currMonth, int currYear, CardExpirationInterface interfce)
	{
	    activity = mActivity;
	    selectedMonth = currMonth;
	    selectedYear = currYear;
	    cardExpirationInterface = interfce;
	}

	/**
	 * Returns this in every case, including a null activity or a build failure, so calls can be
	 * chained; nothing is shown in those cases.
	 */
	public CardExpirationDialog Show()
	{
		if(activity == null) { return this; }

		try
		{
			dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			LinearLayout list;
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogView = inflater.inflate(R.layout.dialog_card_expiration, null, false);

			list = (LinearLayout) dialogView.findViewById(R.id.dialog_list_months);
			list.removeAllViews();

			// Month values 1 to 12 follow the order of the month strings and are what ItemSelected
			// receives.
			AddListItem(list, activity.getResources().getString(R.string.month_01), 1);
			AddListItem(list, activity.getResources().getString(R.string.month_02), 2);
			AddListItem(list, activity.getResources().getString(R.string.month_03), 3);
			AddListItem(list, activity.getResources().getString(R.string.month_04), 4);
			AddListItem(list, activity.getResources().getString(R.string.month_05), 5);
			AddListItem(list, activity.getResources().getString(R.string.month_06), 6);
			AddListItem(list, activity.getResources().getString(R.string.month_07), 7);
			AddListItem(list, activity.getResources().getString(R.string.month_08), 8);
			AddListItem(list, activity.getResources().getString(R.string.month_09), 9);
			AddListItem(list, activity.getResources().getString(R.string.month_10), 10);
			AddListItem(list, activity.getResources().getString(R.string.month_11), 11);
			AddListItem(list, activity.getResources().getString(R.string.month_12), 12);

			list = (LinearLayout) dialogView.findViewById(R.id.dialog_list_years);
			list.removeAllViews();

			// Years offered are the current calendar year Y through Y + 11. A starting year
			// outside that span gets no highlight, but Apply still reports it unchanged until a
			// year is tapped.
			int currYear = Calendar.getInstance().get(Calendar.YEAR);
			for(int i = 0; i < 12; i++)
				{ AddListItem(list, "" + (currYear + i), currYear + i); }

			dialogView.findViewById(R.id.dialog_cancel).setOnClickListener((view)->{
					if((dialogThis != null) && dialogThis.isShowing())
						{ dialogThis.dismiss(); }
			});

			// Dismisses first and then calls back; a callback exception is printed rather than
			// thrown.
			dialogView.findViewById(R.id.dialog_apply).setOnClickListener((view)->{
					if((dialogThis != null) && dialogThis.isShowing())
						{ dialogThis.dismiss(); }
					try
					{
						if(cardExpirationInterface != null)
							{ cardExpirationInterface.ItemSelected(selectedMonth, selectedYear); }
					}
					catch(Exception e) { ErrorHandler.PrintError(e); }
			});

			// Setup scrollviews maxheights.
			ScrollView scroll = (ScrollView) dialogView.findViewById(R.id.dialog_scroll_months);
			// Measures each scroll view with its rows and caps it at 60% of the smaller screen
			// side, e.g. 648 px when that side is 1080 px, so long lists scroll instead of
			// overflowing.
			scroll.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if(scroll.getMeasuredHeight() > Metrics.screenMinDimension * 0.6F)
				{ Views.SetHeight(scroll, Metrics.screenMinDimension * 0.6F); }

			scroll = (ScrollView) dialogView.findViewById(R.id.dialog_scroll_years);
			scroll.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if(scroll.getMeasuredHeight() > Metrics.screenMinDimension * 0.6F)
				{ Views.SetHeight(scroll, Metrics.screenMinDimension * 0.6F); }

			dialogThis.setContentView(dialogView);
			dialogThis.setCancelable(true);
			dialogThis.show();

			// Registered after show; clearing dialogThis makes the cancel and apply null checks
			// skip a second dismiss.
			dialogThis.setOnDismissListener((dialog)-> {
			dialogThis = null; });
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }
		return this;
	}

	/**
	 * Builds one centred, padded, black-text row tagged with its Integer value; returns the view,
	 * or null if building it throws.
	 */
	private View AddListItem(ViewGroup parent, String title, int value)
	{
		try
		{
			TextView view = new TextView(activity);
			parent.addView(view, Views.newLayoutParams_Wrap_Wrap());
			view.setText(title);
			view.setTag(value);
			view.setMinimumHeight((int) activity.getResources().getDimension(R.dimen.clickable_size));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
			view.setGravity(Gravity.CENTER);
			view.setTextColor(Color.BLACK);

			boolean isSelected;
			// The list is told apart by the parent's id: anything that is not the month list is
			// treated as the year list, both for the first highlight and in the tap handler.
			if(parent.getId() == R.id.dialog_list_months) { isSelected = (value == selectedMonth); }
			else                                          { isSelected = (value == selectedYear); }
			view.setBackgroundResource(isSelected ? R.drawable.button_yellow : R.color.transparent);

			view.setPadding(DataManager.PADDING, DataManager.PADDING, DataManager.PADDING, DataManager.PADDING);

			view.setOnClickListener((selectedView)->{
				try
				{
					if(parent.getId() == R.id.dialog_list_months)
						{ selectedMonth = value; }
					else
						{ selectedYear = value; }

					SetSelected();
				}
				catch(Exception e) { ErrorHandler.PrintError(e); }
			});

			return view;
		}
		catch(Exception e)
		{
			ErrorHandler.PrintError(e);
			return null;
		}
	}

	/**
	 * Repaints both lists so the row whose tag equals the current field gets the yellow button
	 * background and the others go transparent; the int casts rely on every child's tag being the
	 * Integer set in AddListItem.
	 */
	private void SetSelected()
	{
		try
		{
			LinearLayout list = (LinearLayout) dialogView.findViewById(R.id.dialog_list_months);
			int selectedBackground;
			int count = list.getChildCount();
			for(int i = 0; i < count; i++)
			{
			    selectedBackground = (((int) list.getChildAt(i).getTag()) == selectedMonth ? R.drawable.button_yellow : R.color.transparent);
			    Views.setBackground(list.getChildAt(i), selectedBackground);
			}
			list = (LinearLayout) dialogView.findViewById(R.id.dialog_list_years);
			count = list.getChildCount();
			for(int i = 0; i < count; i++)
			{
				selectedBackground = (((int) list.getChildAt(i).getTag()) == selectedYear ? R.drawable.button_yellow : R.color.transparent);
				Views.setBackground(list.getChildAt(i), selectedBackground);
			}
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }
	}
}
