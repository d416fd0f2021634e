/*
 * Shows a full-screen translucent dialog that lists filter groups as collapsible white boxes, each
 * with a yellow badge counting its ticked filters and one checkbox row per filter. The constructor
 * makes working copies of the groups, and Show builds all views from those copies and wires the
 * rows, Clear, Apply and Cancel. Apply puts the copies into the caller's list and hands them to
 * the DialogInterface, while Cancel or back only dismisses. The dont_count_checked field is shared
 * by the checkbox listeners and the Clear button: it stops recounts while boxes are being changed
 * in bulk. In stock mode, ticking a filter first clears every filter, so only one filter stays
 * ticked.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.structures.ListFilter;
import gr.cyravio.eshop.gr.structures.ListFilterGroup;

import java.util.ArrayList;

public class ListFiltersDialog
{
	private Activity activity;
	private Dialog dialogThis;
	private View dialogView;

	/**
	 * filters_list holds the copies that the checkboxes edit, and caller_list is the list passed
	 * in, which is refilled only on Apply.
	 */
	private ArrayList<ListFilterGroup> filters_list, caller_list;
	private DialogInterface dialogInterface;
	private LinearLayout viewList;
	private boolean is_stock;

	/**
	 * While true, checkbox listeners store the new state but neither recount the group nor run the
	 * stock-mode clear, which prevents re-entry while Clear or the stock branch changes boxes in
	 * code.
	 */
	private boolean dont_count_checked = false;

	/**
	 * Receives the edited copies after Apply, once caller_list has already been refilled with
	 * them.
	 */
	public static interface DialogInterface
	{
		public void ApplyPressed(ArrayList<ListFilterGroup> filters_list);
	}

	public ListFiltersDialog(Activity activity, ArrayList<ListFilterGroup> filters_list, DialogInterface dialogInterface, boolean is_stock)
	{
		this.activity = activity;
		// A null list leaves both lists null, so Show later returns without building a dialog.
		if (filters_list != null)
		{
			// The dialog ticks copies of the groups, so Cancel leaves the caller's filters as they
			// were. Apply puts the copies in the caller's list.
			this.caller_list = filters_list;
			this.filters_list = new ArrayList<ListFilterGroup>();
			for (ListFilterGroup group : filters_list) this.filters_list.add((ListFilterGroup) Serializer.StringToObject(Serializer.ObjectToString(group)));
		}
		this.dialogInterface = dialogInterface;
		this.is_stock = is_stock;
	}

	public ListFiltersDialog Show()
	{
		try
		{
			// A null or empty list shows nothing; the instance is still returned so calls can be
			// chained.
			if (filters_list == null || filters_list.size() == 0) return this;

			// Resets the flag in case an earlier Show left it set.
			dont_count_checked = false;

			// Recounts every group from its filters' isChecked values, so the badges and the
			// initial expanded or collapsed state match the copies.
			for (int i = 0; i < filters_list.size(); i++) filters_list.get(i).CountCheckedItems();

			dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			dialogView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_list_filters, null, false);
			Application.ApplyInsetsToDialog(dialogThis);
			viewList = (LinearLayout) dialogView.findViewById(R.id.filter_dialog_scroll_list);
			viewList.removeAllViews();

			for (int i = 0; i < filters_list.size(); i++)
			{
				final ListFilterGroup current = filters_list.get(i);

				LinearLayout viewWrapper = new LinearLayout(activity);
				viewWrapper.setOrientation(LinearLayout.VERTICAL);
				viewWrapper.setBackgroundResource(R.drawable.box_white_rounded);
				viewWrapper.setPadding(Metrics.DIPS_10, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
				viewList.addView(viewWrapper, Views.newLayoutParams_Match_Wrap());
				((LayoutParams) viewWrapper.getLayoutParams()).topMargin = Metrics.DIPS_05;
				viewWrapper.requestLayout();

				LinearLayout groupRow = new LinearLayout(activity);
				groupRow.setOrientation(LinearLayout.HORIZONTAL);
				groupRow.setGravity(Gravity.CENTER);
				groupRow.setMinimumHeight(DataManager.CLICKABLE_SIZE);
				viewWrapper.addView(groupRow, Views.newLayoutParams_Match_Wrap());

				final ImageView img = new ImageView(activity);
				// Groups with no ticks start collapsed and show the expand icon, which matches the
				// 1 px container height set below.
				img.setImageResource(current.checked_items <= 0 ? R.drawable.expand : R.drawable.collapse);
				groupRow.addView(img, Views.newLayoutParams_Wrap_Wrap());

				TextView txt = new TextView(activity);
				txt.setText(current.title);
				txt.setMaxLines(1);
				txt.setLines(1);
				txt.setEllipsize(TruncateAt.END);
				txt.setTextColor(0xFF000000);
				txt.setPadding(Metrics.DIPS_05, 0, Metrics.DIPS_05, 0);
				groupRow.addView(txt, new LayoutParams(0, LayoutParams.WRAP_CONTENT));
				((LayoutParams) txt.getLayoutParams()).weight = 1;
				txt.requestLayout();

				final TextView txt_items_count = new TextView(activity);
				txt_items_count.setText(current.checked_items + "");
				txt_items_count.setMaxLines(1);
				txt_items_count.setLines(1);
				txt_items_count.setTextColor(0xFF000000);
				Views.SetTextSizeSmall(txt_items_count);
				txt_items_count.setBackgroundResource(R.drawable.badge_yellow);
				txt_items_count.setGravity(Gravity.CENTER);
				txt_items_count.setMinimumHeight(DataManager.TEXT_SIZE_SMALL_MEDIUM);
				txt_items_count.setMinimumWidth(DataManager.TEXT_SIZE_SMALL_MEDIUM);
				txt_items_count.setVisibility(current.checked_items > 0 ? TextView.VISIBLE : TextView.GONE);
				// The group key is the badge's tag so that Clear can find the badge with
				// findViewWithTag and hide it.
				txt_items_count.setTag(current.key);
				groupRow.addView(txt_items_count, Views.newLayoutParams_Wrap_Wrap());
				((LayoutParams) txt_items_count.getLayoutParams()).rightMargin = Metrics.DIPS_10;
				txt_items_count.requestLayout();

				final LinearLayout containerInner = new LinearLayout(activity);
				containerInner.setOrientation(LinearLayout.VERTICAL);
				containerInner.setPadding(Metrics.DIPS_15, Metrics.DIPS_05, 0, Metrics.DIPS_05);
				// A height of 1 px marks a collapsed group, and the click handler tests for that
				// value; a group with ticks opens expanded with its content height.
				viewWrapper.addView(containerInner, new LayoutParams(LayoutParams.MATCH_PARENT, current.checked_items <= 0 ? 1 : LayoutParams.WRAP_CONTENT));

				groupRow.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// A container measured at 1 px or less is collapsed, so this click
							// expands it; any taller container is collapsed.
							final boolean going_to_expand = containerInner.getHeight() <= 1;

							img.setImageResource(going_to_expand ? R.drawable.collapse : R.drawable.expand);
							// Animates for 500 ms. After expanding, the height is set back to
							// wrap-content so the box can still resize later instead of staying at
							// a fixed pixel height.
							Animations.AnimateHeight(containerInner, going_to_expand ? LayoutParams.WRAP_CONTENT : 1, 500, () ->
							{
								if (going_to_expand) Views.SetHeightWrap(containerInner);
							});
						}
						catch (Exception e)
						{
							ErrorHandler.PrintError(e);
						}
					}
				});

				for (int j = 0; j < current.filters.size(); j++)
				{
					final ListFilter filterItem = current.filters.get(j);

					LinearLayout childWrapper = new LinearLayout(activity);
					childWrapper.setOrientation(LinearLayout.HORIZONTAL);
					childWrapper.setGravity(Gravity.CENTER);
					containerInner.addView(childWrapper, Views.newLayoutParams_Match_Wrap());

					TextView txtChild = new TextView(activity);
					txtChild.setText(filterItem.title);
					txtChild.setMaxLines(1);
					txtChild.setLines(1);
					txtChild.setEllipsize(TruncateAt.END);
					txtChild.setTextColor(0xFF444444);
					txtChild.setPadding(0, 0, Metrics.DIPS_05, 0);
					childWrapper.addView(txtChild, new LayoutParams(0, LayoutParams.WRAP_CONTENT));
					((LayoutParams) txtChild.getLayoutParams()).weight = 1;
					txtChild.requestLayout();

					final CheckBox chk = new CheckBox(activity);
					chk.setChecked(filterItem.isChecked);
					// The filter key is the checkbox's tag so that Clear can look up each
					// checkbox.
					chk.setTag(filterItem.key);
					childWrapper.addView(chk, Views.newLayoutParams_Wrap_Wrap());
					chk.setOnCheckedChangeListener(new OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							try
							{
								// In stock mode a new tick first clears everything, and Clear's
								// own listener calls leave the flag set. The box is then re-ticked
								// with the flag held true so this branch does not run again. Trace
								// for ticking A: Clear unchecks A and the rest, A is set back to
								// true without a recount, and then the code below recounts the
								// group to 1.
								if (isChecked && is_stock && !dont_count_checked)
								{
									dialogView.findViewById(R.id.dialog_list_filters_clear).performClick();
									dont_count_checked = true;
									buttonView.setChecked(true);
									dont_count_checked = false;
								}

								filterItem.isChecked = isChecked;
								// The recount is skipped during bulk changes because Clear zeroes
								// checked_items itself. The badge still updates from whatever
								// count is current.
								if (!dont_count_checked) current.CountCheckedItems();
								txt_items_count.setText(current.checked_items + "");
								txt_items_count.setVisibility(current.checked_items <= 0 ? TextView.GONE : TextView.VISIBLE);
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError(e);
							}
						}
					});
					// Tapping anywhere on the row toggles the checkbox; performClick changes it
					// and fires the listener above.
					childWrapper.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								chk.performClick();
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError(e);
							}
						}
					});
				}
			}

			// Set buttons
			dialogView.findViewById(R.id.dialog_list_filters_clear).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Set before unchecking so that each setChecked(false) callback only updates
					// its filter and badge, without recounting or starting the stock-mode clear.
					dont_count_checked = true;

					try
					{
						for (int i = 0; i < filters_list.size(); i++)
						{
							// Each group has its own try, so a view that cannot be found in one
							// group does not stop the other groups from being cleared.
							try
							{
								filters_list.get(i).checked_items = 0;
								viewList.findViewWithTag(filters_list.get(i).key).setVisibility(View.GONE);

								for (int j = 0; j < filters_list.get(i).filters.size(); j++)
								{
									CheckBox chk = (CheckBox) viewList.findViewWithTag(filters_list.get(i).filters.get(j).key);
									chk.setChecked(false);
								}
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError(e);
							}
						}
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}

					dont_count_checked = false;
				}
			});
			dialogView.findViewById(R.id.dialog_list_filters_apply).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The caller's list is cleared and refilled instead of being replaced, so
						// anyone holding that list object sees the edited groups.
						if (caller_list != null) { caller_list.clear(); caller_list.addAll(filters_list); }
						if (dialogInterface != null) dialogInterface.ApplyPressed(filters_list);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}

					// Dismisses even if the callback threw, because it sits outside the try.
					if (dialogThis != null && dialogThis.isShowing()) dialogThis.dismiss();
				}
			});
			dialogView.findViewById(R.id.dialog_list_filters_cancel).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel only dismisses, so the edited copies are dropped and the caller's
					// groups stay as they were.
					if (dialogThis != null && dialogThis.isShowing()) dialogThis.dismiss();
				}
			});

			dialogThis.setContentView(dialogView);
			// Back or an outside tap closes the dialog the same way Cancel does, with nothing
			// applied.
			dialogThis.setCancelable(true);
			dialogThis.show();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}

		return this;
	}
}
