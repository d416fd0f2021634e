/*
 * Shows the signed-in user's wishlist as a product grid, with an item count and total cost, and
 * lets the user add everything to the basket, remove an item, or open it. onCreateView inflates
 * the layout, registers a login/logout observer, wires the views through ManageViews, and then
 * starts run_bg_request_wishlist on a background thread. That runnable posts the user's
 * credentials to the wishlist endpoint and hands the reply to ParseData. ParseData parses the
 * reply on the calling thread, then replaces grid_items on the UI thread and runs run_update_data.
 * GridAdapter reads grid_items directly instead of its own backing list, so that field is state
 * shared by all of these and is only reassigned on the UI thread.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.parsers.WishlistParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.User;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class WishlistFragment extends appFragment
{
	private nvkGridView viewGrid;
	private TextView viewTotalItems, viewTotalCost;
	/**
	 * The list the grid shows. It is replaced whole, never edited in place, and may be null; the
	 * adapter then reports zero items.
	 */
	private ArrayList<Product> grid_items;
	private GridAdapter grid_adapter;
	private View viewBase;
	private File fragmentFile;
	/**
	 * Total from the last successful parse. ParseData writes it on a background thread, and the UI
	 * code reads it.
	 */
	private float totalCost;

	public WishlistFragment()
	{
		super();
	}

	@Override
	public void StoreAndDestroy()
	{
		// The adapter is detached before the fields are nulled, so the grid stops calling getView
		// against a null grid_items.
		if (viewGrid != null) viewGrid.setAdapter(null);
		viewBase = null;
		viewGrid = null;
		viewTotalItems = viewTotalCost = null;
		grid_items = null; grid_adapter = null;
	}

	@Override
	public void OnFinish()
	{
		super.OnFinish();
		StoreAndDestroy();
	}

	public boolean BackPressed()
	{
		return false;
	}

	@Override
	public void SetInitialArguments(Bundle arguments)
	{
		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_wishlist.xml");
		SetBackstack("wishlist", Strings.getString(R.string.wishlist_fragment_title), "eshopgr://wishlist", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// If inflation fails, viewBase stays null; ManageViews then fails inside its own catch,
		// and this method returns null.
		try{viewBase = inflater.inflate(R.layout.fragment_wishlist, container, false);}catch (Exception e){ErrorHandler.PrintError(e);}

		// The observer is registered under the key "wishlist" and reloads only while this screen
		// is the current fragment, so wishlist instances that are not shown never fetch on login
		// changes.
		DataManager.user.AddObserver("wishlist", new User.Events()
		{
			@Override
			public void LoggedIn(User caller)
			{
				if (FragmentNavigator.currentFragment instanceof WishlistFragment) RequestWishlist();
			}
			@Override
			public void LoggedOut()
			{
				if (FragmentNavigator.currentFragment instanceof WishlistFragment) RequestWishlist();
			}
		});

		ManageViews();
		// The first fetch runs off the main thread because GetRemoteData is a network call.
		Threads.RunOnBackground(run_bg_request_wishlist);

		return viewBase;
	}

	private void ParseData(String xml)
	{
		// Shared failure path: it shows the no-network box, whose callback pops the navigator back
		// off this screen.
		final Runnable run_error = () -> Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box,
								R.string.network_check_connection,
								R.string.network_no_network,
								FragmentNavigator::popBack);
		try
		{
			// An empty reply and the downloader's error marker are both treated as a failed fetch.
			if (Strings.isEmptyOrNull(xml) || Strings.IsEqual(xml, "#!DOWNLOADER_ERROR!#"))
			{
				LoadingDialog.Dismiss();
				Threads.RunOnUI(run_error);
				return;
			}

			WishlistParser parser = new WishlistParser();
			String[] result = parser.parseXML(xml);
			// A first parser result of "1" counts as a failure; a null result is coerced to "" and
			// so passes through as success.
			if (Strings.NullToEmpty(result[0]).equals("1"))
			{
				LoadingDialog.Dismiss();
				Threads.RunOnUI(run_error);
				return;
			}

			totalCost = parser.totalCost;
			// The parsed list is captured in a final local so the UI lambda assigns this reply's
			// list and not a later one.
			final ArrayList<Product> items = parser.grid_items;
			if (parser.grid_items != null)
			{
				// Each id is wrapped on both sides; for example, ids 12 and 34 give "#12##34#". If
				// the parser list is null, the stored ids are left unchanged.
				StringBuilder wishlist_ids= new StringBuilder();
				for (Product item : parser.grid_items)
				{
					wishlist_ids.append("#").append(item.id).append("#");
				}
				DataManager.user.wishlist_ids = wishlist_ids.toString();
			}
			// The assignment happens on the UI thread so the adapter never sees grid_items change
			// between getCount and getView.
			Threads.RunOnUI(() -> { grid_items = items; run_update_data.run(); });
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			try{LoadingDialog.Dismiss(); Threads.RunOnUI(run_error);}catch (Exception e1){}
		}
	}

	public void RequestWishlist()
	{
		Threads.RunOnBackground(run_bg_request_wishlist);
	}

	final private Runnable run_bg_request_wishlist = () ->
	{
		try
		{
			// grid_items is replaced on the UI thread before the login check, so a logged-out user
			// gets an empty grid and getCount returns 0.
			Threads.RunOnUI(() -> { grid_items = new ArrayList<>(); if (grid_adapter != null) grid_adapter.notifyDataSetChanged(); });

			// The loading dialog is shown only for logged-in users. It is closed either by
			// ParseData's failure paths or by run_update_data. A logged-out user gets ManageViews
			// instead, which rebuilds the adapter and placeholder texts.
			if (DataManager.user.isLoggedIn)
			{
				LoadingDialog.Show();

				Map<String,String> map = Remote.GetDefaultNameValuePairs();
				map.put("email", Strings.NullToEmpty(DataManager.user.username));
				// The password is sent only when it is non-empty. If both Facebook and Google
				// tokens are set, Facebook wins because it is checked first.
				if (!Strings.isEmptyOrNull(DataManager.user.password)) map.put("password", DataManager.user.password);

				if (!Strings.isEmptyOrNull(DataManager.user.fb_access_token))
				{
					map.put("provider", "facebook");
					map.put("providerid", Strings.NullToEmpty(DataManager.user.fb_user_id));
					map.put("token", Strings.NullToEmpty(DataManager.user.fb_access_token));
				}
				else if (!Strings.isEmptyOrNull(DataManager.user.google_access_token))
				{
					map.put("provider",  "google");
					map.put("providerid", Strings.NullToEmpty(DataManager.user.google_user_id));
					map.put("token", Strings.NullToEmpty(DataManager.user.google_access_token));
				}

				ParseData(RemoteFiles.GetRemoteData("https://www.webstore.example/android/wishlist.php", map));
			}
			else Threads.RunOnUI(this::ManageViews);
		}
		catch (Exception e){ErrorHandler.PrintError(e);}
	};

	final private Runnable run_fix_footer = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				LinearLayout viewFooter = viewBase.findViewById(R.id.wishlist_footer);
				// The footer is stacked vertically in portrait and side by side otherwise. It is
				// visible only for a logged-in user with at least one item. Exceptions are
				// swallowed, for example when viewBase is already null.
				viewFooter.setOrientation(Metrics.isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
				viewFooter.setVisibility(
						(DataManager.user.isLoggedIn && grid_items != null && grid_items.size() > 0) ?
								View.VISIBLE : View.GONE);
			}
			catch (Exception e){}
		}
	};

	/**
	 * Always reached on the UI thread through ParseData. The loading dialog is dismissed first so
	 * it closes even if a later view update throws.
	 */
	final private Runnable run_update_data = () ->
	{
		LoadingDialog.Dismiss();
		try
		{
			grid_adapter.notifyDataSetChanged();

			viewBase.findViewById(R.id.wishlist_right_shadow).setVisibility(Metrics.isPortrait ? View.INVISIBLE : View.VISIBLE);

			// totalCost goes through float-to-string concatenation before fixPrice formats it; for
			// example, 12.5f becomes "12.5".
			viewTotalCost.setText(DataManager.fixPrice(totalCost + "", false));

			// One item shows the singular string. Three items show the plural string with "###"
			// replaced by "3". Zero items, a null list, or a logged-out user show the empty text.
			viewTotalItems.setText(DataManager.user.isLoggedIn && grid_items != null && grid_items.size() > 0 ?
											(grid_items.size() == 1 ? getString(R.string.wishlist_item_in_list) : getString(R.string.wishlist_items_in_list).replace("###", grid_items.size() + "")) :
											getString(R.string.wishlist_empty)
									);

			viewBase.findViewById(R.id.wishlist_show_login).setVisibility(DataManager.user.isLoggedIn ? View.GONE : View.VISIBLE);

			((TextView)viewBase.findViewById(R.id.wishlist_your_products)).setText(DataManager.user.isLoggedIn ?
					R.string.wishlist_your_products : R.string.wishlist_must_login);

			Threads.RunOnUI(run_fix_footer);
		}
		catch (Exception e){ErrorHandler.PrintError(e);}
	};

	/**
	 * Called on creation and on every logged-out request, and it builds a fresh adapter each time.
	 * Its texts are placeholders such as the loading message until run_update_data replaces them.
	 */
	private void ManageViews()
	{
		try
		{
			viewGrid = viewBase.findViewById(R.id.fragment_grid);
			viewTotalItems = viewBase.findViewById(R.id.wishlist_total_items);
			viewTotalCost = viewBase.findViewById(R.id.wishlist_total_cost);

			// The items argument is null; the adapter never uses it and reads grid_items instead.
			grid_adapter = new GridAdapter(getActivity(), R.layout.grid_item_product, null);
			viewGrid.setAdapter(grid_adapter);

			viewBase.findViewById(R.id.wishlist_right_shadow).setVisibility(Metrics.isPortrait ? View.INVISIBLE : View.VISIBLE);

			viewTotalCost.setText(DataManager.fixPrice(totalCost + "", false));
			viewTotalItems.setText(DataManager.user.isLoggedIn ? R.string.wishlist_fragment_title : R.string.wishlist_empty);
			viewBase.findViewById(R.id.wishlist_show_login).setVisibility(DataManager.user.isLoggedIn ? View.GONE : View.VISIBLE);
			((TextView)viewBase.findViewById(R.id.wishlist_your_products)).setText(DataManager.user.isLoggedIn ? R.string.wishlist_loading : R.string.wishlist_must_login);

			viewBase.findViewById(R.id.wishlist_add_all_to_basket).setOnClickListener(view ->
			{
				try
				{
					// Does nothing unless the user is logged in and the list has at least one
					// item.
					if (!DataManager.user.isLoggedIn || grid_items == null || grid_items.size() == 0) return;

					DataManager.AddMultipleToBasket(grid_items);

					GAnalytics.SendCartEvent(ApplicationClass.context, grid_items, true);
				}
				catch (Exception e){ErrorHandler.PrintError(e);}
			});

			viewBase.findViewById(R.id.wishlist_show_login).setOnClickListener(view ->
			{
				try
				{
					new LoginDialog(getActivity()).Show();
				}
				catch (Exception e){ErrorHandler.PrintError(e);}
			});

			Threads.RunOnUI(run_fix_footer);
		}
		catch (Exception e){ErrorHandler.PrintError(e);}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Lets the adapter recompute its column count for the new orientation before the footer is
		// re-laid out.
		if (grid_adapter != null) grid_adapter.onConfigurationChanged();

		Threads.RunOnUI(run_fix_footer);
	}

	private class GridAdapter extends ArrayAdapter<Product>
	{
		/**
		 * A value of 0 means the column count is still adaptive. Once FixSizes locks a value,
		 * FixSizes and onConfigurationChanged stop recomputing it.
		 */
		private int fixed_columns = 0;
		private final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private final int layoutId;

		public GridAdapter(Context context, int layoutId, ArrayList<Product> items)
		{
			// The backing list stays empty; getCount and getView are overridden to use grid_items.
			// fixed_columns is still 0 here, so FixSizes is what runs.
			super(context, layoutId, new ArrayList<Product>());
			this.layoutId = R.layout.grid_item_product;
			if (fixed_columns > 0)
			{
				try
				{
					viewGrid.setNumColumns(fixed_columns);
				}
				catch (Exception e){}
			}
			else FixSizes();
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Columns are recomputed before every refresh, so a rotation or a new list picks up
			// the current grid width.
			FixSizes();

			super.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return grid_items != null ? grid_items.size() : 0;
		}

		public void onConfigurationChanged()
		{
			if (fixed_columns == 0) notifyDataSetChanged();
		}

		public void FixSizes()
		{
			if (fixed_columns > 0) return;

			int[] result = DataManager.FixGridColumns(viewGrid);
			// Only the second and third entries are used here, as minimum and maximum. For
			// example, 3 and 3 lock the grid at 3 columns, while 2 and 4 leave it adaptive.
			int min = result[1], max = result[2];

			if (min > 0 && min == max) fixed_columns = min;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent)
		{
			try
			{
				final Product item = grid_items.get(position);
				item.position = position;
				Product.ViewHolder holder;

				if (convertView == null) holder = new Product.ViewHolder();
				else holder = (Product.ViewHolder) convertView.getTag(R.string.tag_viewholder);

				if (convertView == null)
				{
					// Inflate view
					convertView = layoutInflater.inflate(layoutId, parent, false);

					holder.FindViews(convertView);

					// The remove button is made visible only when a cell is inflated; recycled
					// cells keep that state.
					holder.viewRemove.setVisibility(View.VISIBLE);
				}

				// Without a usable first image URL, resource id 0 is passed to the downloader
				// instead.
				if (item.images != null && item.images.length > 0 && !Strings.isEmptyOrNull(item.images[0]))
					ImageDownloader.DownloadImage(item.images[0], holder.viewImage, 0, true);
				else ImageDownloader.DownloadImage(0, holder.viewImage, 0, true);

				String price_string = DataManager.fixPrice(item.price, true);

				holder.viewTitle.setText(item.title);
				holder.viewCategory.setText(item.category);
				holder.viewAvailability.setText(item.availability);
				holder.viewPriceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(item.price_last_30, false))));
				holder.viewPriceLast30.setVisibility(Strings.isEmptyOrNull(item.price_last_30) ? View.GONE : View.VISIBLE);

				holder.viewPriceOld.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(item.price_old, false))));
				// The old price is hidden when the product is exhausted or when it has no old
				// price.
				holder.viewPriceOld.setVisibility(item.isExhausted || Strings.isEmptyOrNull(item.price_old) ? View.GONE : View.VISIBLE);
				holder.viewPrice.setText(price_string);
				holder.viewPer.setText(item.id);
				holder.viewRating.setImageResource(item.GetRatingImageId());
				Views.setBackground(holder.viewAddToBasket, item.isExhausted ? R.drawable.button_grey : R.drawable.button_yellow);

				// Listeners are set again on every bind so a recycled cell acts on its current
				// item, not on the one it showed before.
				holder.viewAddToBasket.setOnClickListener(view ->
				{
					try
					{
						// Exhausted products are recognised by their price text matching the
						// exhausted string; clicks on them do nothing.
						if (item == null || item.price == null || item.price.equals(getString(R.string.exhausted))) return;

						DataManager.AddToBasket(item);
						new BasketDialog(getActivity(), item);
					}
					catch (Exception e){ErrorHandler.PrintError(e);}
				});

				holder.viewRemove.setOnClickListener(view ->
				{
					try
					{
						// Opens a confirmation dialog with no close callback. Its positive button
						// is found by tag, and the removal runs on a background thread because it
						// is a network call.
						Dialog dialog = Dialogs.DressedMessageBox(getActivity(),
									R.layout.dialog_confirm_remove,
									getString(R.string.wishlist_remove_title),
									getString(R.string.wishlist_remove_message).replace("###", Strings.NullToEmpty(item.title)),
									null);

						View base = dialog.findViewById(R.id.dialog_base);
						base.findViewWithTag("button_positive").setOnClickListener(view1 ->
						{
							if (dialog != null && dialog.isShowing()) dialog.dismiss();

							try
							{
								Threads.RunOnBackground(() -> removeFromWishlist(item.id));
							}
							catch (Exception e){ErrorHandler.PrintError(e);}
						});

						if (item.images != null && item.images.length > 0 && !Strings.isEmptyOrNull(item.images[0]))
							ImageDownloader.DownloadImage(item.images[0], (ImageView) base.findViewWithTag("product_image"), 0, true);
						else
							ImageDownloader.DownloadImage(0, (ImageView) base.findViewWithTag("product_image"), 0, true);

						dialog.setCancelable(true);
					}
					catch (Exception e){ErrorHandler.PrintError(e);}
				});

				convertView.setOnClickListener(view ->
				{
					try
					{
						UrlParser.ParseLink(
										Strings.isEmptyOrNull(item.link) ?
											"eshopgr://product/id=" + item.id + (Strings.isEmptyOrNull(item.oem) ? "" : "&oem=" + item.oem) :
											item.link);
					}
					catch (Exception e){ErrorHandler.PrintError(e);}
				});

				convertView.setOnLongClickListener(view ->
				{
					if (item != null)
					{
						new CopyItemDialog(getActivity(), item.id, item.title, view);
					}
					return true;
				});

				return convertView;
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
				// On failure the incoming convertView is returned as is, and it may be null.
				return convertView;
			}
		}
	}

	/**
	 * Runs on a background thread. It sends the same credential fields as the fetch, plus "del",
	 * and does nothing for an empty id or a logged-out user. The reply goes through ParseData like
	 * a normal fetch, so the grid, totals and stored ids are rebuilt from whatever list it
	 * returns.
	 */
	private void removeFromWishlist(String product_id)
	{
		if (Strings.isEmptyOrNull(product_id) || !DataManager.user.isLoggedIn) return;

		try
		{
			LoadingDialog.Show();

			Map<String,String> map = Remote.GetDefaultNameValuePairs();
			map.put("del", product_id);
			map.put("email", Strings.NullToEmpty(DataManager.user.username));
			if (!Strings.isEmptyOrNull(DataManager.user.password)) map.put("password", DataManager.user.password);

			if (!Strings.isEmptyOrNull(DataManager.user.fb_access_token))
			{
				map.put("provider", "facebook");
				map.put("providerid", Strings.NullToEmpty(DataManager.user.fb_user_id));
				map.put("token", Strings.NullToEmpty(DataManager.user.fb_access_token));
			}
			else if (!Strings.isEmptyOrNull(DataManager.user.google_access_token))
			{
				map.put("provider",  "google");
				map.put("providerid", Strings.NullToEmpty(DataManager.user.google_user_id));
				map.put("token", Strings.NullToEmpty(DataManager.user.google_access_token));
			}

			ParseData(RemoteFiles.GetRemoteData("https://www.webstore.example/android/wishlist.php", map));
		}
		catch (Exception e){ErrorHandler.PrintError(e);}
	}
}
