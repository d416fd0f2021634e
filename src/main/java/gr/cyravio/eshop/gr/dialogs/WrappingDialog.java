/*
 * Builds and shows, inside the constructor, a dialog where the user picks how many units of each
 * product in an order to wrap. Products with a wrap_price of zero or less are named in a notice as
 * not wrappable, and every other product gets a row whose quantity label opens a spinner. A
 * spinner choice is written straight into product.wrap_quantity, then order.GetWrappingCost is
 * called and the quantity and cost texts are reread from the order. Send dismisses the dialog and
 * runs the caller's callback on the UI thread. Cancel only dismisses, so choices already written
 * stay on the products.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.ArrayList;
import java.util.List;

public class WrappingDialog
{
	public WrappingDialog(Activity activity, Order order, Runnable runWrappingChosen)
	{
		// A null activity or order shows nothing.
		if (activity == null || order == null)
		{
			return;
		}
	
		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			final View dialogView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_wrapping, null, false); 
			Application.ApplyInsetsToDialog(dialog);
			
			// All controls are looked up under view_base, not the dialog root.
			View view = dialogView.findViewById(R.id.view_base);
													
			final TextView dialogWrappingTxtQuantity = view.findViewById(R.id.wrapping_dialog_quantity);
			final TextView dialogWrappingTxtCost = view.findViewById(R.id.wrapping_dialog_cost);
			final TextView dialogWrappingTxtCannotWrap = view.findViewById(R.id.wrapping_dialog_cannot_wrap);
			final TextView dialogWrappingBtnSend = view.findViewById(R.id.wrapping_dialog_send);
			final TextView dialogWrappingBtnCancel = view.findViewById(R.id.wrapping_dialog_cancel);
			
			final LinearLayout viewWrappingList = view.findViewById(R.id.wrapping_list);			
			// Collects the comma-separated titles of products that cannot be wrapped, for the
			// notice text.
			final StringBuilder builder = new StringBuilder();
			
			// Reads the totals from order.wrapping_quantity and order.wrapping_cost, not from the
			// rows. It runs once here for the starting values and again after each spinner choice.
			final Runnable run_refresh_texts = () -> 
			{
				try
				{
					dialogWrappingTxtQuantity.setText(Strings.getString(R.string.wrapping_dialog_quantity).replace("#WRAPPING_QUANTITY#", String.valueOf(order.wrapping_quantity)));
					dialogWrappingTxtCost.setText(Strings.getString(R.string.wrapping_dialog_cost).replace("#WRAPPING_COST#", DataManager.fixPrice(String.valueOf(order.wrapping_cost), false, true)));
				}
				catch (Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			};
			
			run_refresh_texts.run();
			
			final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One listener serves every row: the tapped label carries its Product as a tag, set
			// when the row is built.
			final View.OnClickListener listener_choose_wrap = v ->
			{
				try
				{
					final Product product = (Product)v.getTag(R.string.tag_structure);
					// Only rows of wrappable products carry a tag, so this stops on a missing or
					// unwrappable product.
					if (product == null || product.wrap_price <= 0)
					{
						return;
					}
					
					// The spinner is looked up through the tapped label's parent, so it must sit
					// in the same row container as the label.
					final Spinner spinnerWrap = ((ViewGroup)v.getParent()).findViewById(R.id.grid_item_product_wrap_quantity_spinner);
					if (spinnerWrap != null)
					{
						// Entry 0 is the "without" label and entry n is the number n, so the
						// spinner position equals the wrap quantity. A quantity of 3 gives
						// [without, 1, 2, 3].
						final List<String> list_products = new ArrayList<String>();
						list_products.add(activity.getString(R.string.wrapping_dialog_without));
						for (int i = 1; i <= product.quantity; i++)
						{
							list_products.add(String.valueOf(i));
						}
						
						ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, list_products);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerWrap.setAdapter(adapter);
						spinnerWrap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
						{
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
							{
								try
								{																
									// Position 0 stores 0, meaning no wrapping.
									product.wrap_quantity = position;
								}
								catch (Exception ex) {}
								
								try
								{
									order.GetWrappingCost();
								}
								catch (Exception ex) {}
								
								// Copies the chosen entry's text onto the tapped label.
								try
								{								
									((TextView)v).setText(list_products.get(position));
								}
								catch (Exception ex) {}
								
								Threads.RunOnUI(run_refresh_texts);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {}
						});
						
						// Preselects the current wrap quantity, capped at the product quantity so
						// the position stays within the list: quantity 2 with wrap_quantity 5
						// selects entry 2. performClick then opens the dropdown, so tapping the
						// label opens the spinner directly.
						spinnerWrap.setSelection(product.wrap_quantity<=product.quantity?product.wrap_quantity:product.quantity);
						spinnerWrap.performClick();
					}
				}
				catch (Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			};			
			
			int products_without_wrap = 0;
			
			for (Product product : order.products)
			{
				// Each product either joins the notice list or gets its own row.
				if (product.wrap_price <= 0)
				{
					products_without_wrap++;
					builder.append((builder.length() > 0?", ":"") + Strings.NullToEmpty(product.title));
				}
				else
				{
					final View viewProductWrap = inflater.inflate(R.layout.grid_item_product_wrap, null); 
					viewWrappingList.addView(viewProductWrap, Views.newLayoutParams_Match_Wrap());
					
					// The image is requested only when the first image path is present and
					// non-empty.
					if (product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull(product.images[0]))
					{
						ImageDownloader.DownloadImage(product.images[0], (ImageView)viewProductWrap.findViewById(R.id.grid_item_product_image), 0, true);
					}
					
					((TextView)viewProductWrap.findViewById(R.id.grid_item_product_total_quantity)).setText(Strings.getString(R.string.wrapping_dialog_from_quantity) + " " + product.quantity);
					((TextView)viewProductWrap.findViewById(R.id.grid_item_product_wrap_quantity)).setText(product.wrap_quantity>0?String.valueOf(product.wrap_quantity):activity.getString(R.string.wrapping_dialog_without));
					((TextView)viewProductWrap.findViewById(R.id.grid_item_product_title)).setText(product.title);
					
					viewProductWrap.findViewById(R.id.grid_item_product_wrap_quantity).setOnClickListener(listener_choose_wrap);
					viewProductWrap.findViewById(R.id.grid_item_product_wrap_quantity).setTag(R.string.tag_structure, product);
				}
			}
			
			// If no product is wrappable, a toast is shown instead and the dialog never appears.
			// This includes an order with no products, where both counts are 0.
			if (products_without_wrap == order.products.size())
			{
				Toasts.Show(R.string.wrapping_dialog_no_wrappable_products);
				return;
			}
			
			// Uses the singular text for exactly one product and the plural otherwise, with
			// "#PRODUCTS#" replaced by the titles: "A" and "B" give "A, B" in the plural text. The
			// notice is hidden when the count is 0.
			dialogWrappingTxtCannotWrap.setText(activity.getString(products_without_wrap == 1?R.string.wrapping_dialog_cannot_wrap_one:R.string.wrapping_dialog_cannot_wrap_many).replace("#PRODUCTS#", builder.toString()));
			dialogWrappingTxtCannotWrap.setVisibility(products_without_wrap > 0?View.VISIBLE:View.GONE);
						
			dialogWrappingBtnSend.setOnClickListener(v ->
			{
				try
				{
					// A failed dismiss does not stop the callback from running.
					dialog.dismiss();
				}
				catch (Exception ex) {}
				
				if (runWrappingChosen != null)
				{
					Threads.RunOnUI(runWrappingChosen);
				}
			});
						
			dialogWrappingBtnCancel.setOnClickListener(v ->
			{											
				dialog.dismiss();
			});
			
			dialog.setContentView(dialogView);
			// Not cancelable, so only Send or Cancel closes it.
			dialog.setCancelable(false);		
			
			dialog.show();
		}			
		catch (Exception ex)
		{
			// A failure while building is logged and the dialog is not shown.
			ErrorHandler.PrintError(ex);
		}
	}
}
