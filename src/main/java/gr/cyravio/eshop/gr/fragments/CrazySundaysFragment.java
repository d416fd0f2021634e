/*
 * Shows a "Crazy Sundays" product list: onCreateView shows a loading dialog and starts a
 * background job that downloads the list XML or reads a serialized cache. Either path hands the
 * products and a banner URL to UpdateData on the UI thread, which fills the GridAdapter. Row 0 is
 * always drawn as a banner, and the other rows as products. When a deep link names a product id,
 * FindTarget records its row, and after the next layout the list scrolls to that row and briefly
 * highlights it. Fields are nulled on teardown, and the UI callbacks check for null so that late
 * results are dropped.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.parsers.CrazySundaysParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CrazySundaysFragment extends appFragment
{
	public static final String PARAM_TARGET = "target";

	private View viewBase;
	private GridAdapter gridAdapter;
	private ListView viewGrid;
	private File fragmentFile,serialFile;
	private Map<String, String> DATA_EXTRA = new HashMap<>();
	private String DATA_EXTRA_STRING;
	private String DATA_TARGET;
	/**
	 * Row index of the linked product; -1 means there is nothing to scroll to or highlight.
	 */
	private int target_position = -1;
	private int days_resource_id = 0;
	/**
	 * Row last tapped or added to the basket; GotoTarget scrolls back to it on the next refresh
	 * and then resets it to -1.
	 */
	private int selected_position = -1;
	private int parse_retry = 0;

	@Override
	public void StoreAndDestroy()
	{
		if (viewGrid != null)
			viewGrid.setAdapter(null);

		viewBase = null;
		viewGrid = null;
		gridAdapter = null;
	}

	@Override
	public void OnFinish()
	{
		super.OnFinish();

		StoreAndDestroy();
	}

	@Override
	public void SetInitialArguments(Bundle args)
	{
		// DATA_TARGET is only set when the key is present, and a null value becomes an empty
		// string.
		if (args != null)
			if (args.containsKey(PARAM_TARGET))
				DATA_TARGET = Strings.NullToEmpty(args.getString(PARAM_TARGET));

		// The returned string is part of the backstack link and is hashed into the cache file
		// name, so each distinct set of extra parameters gets its own cached XML and serial file.
		DATA_EXTRA_STRING = DataManager.HandleFragmentBundles(args, DATA_EXTRA, new String[]{PARAM_TARGET});

		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_crazy.xml" + LocalFiles.MD5Filename(DATA_EXTRA_STRING));
		serialFile = DataManager.SetSerialFile(fragmentFile);

		SetBackstack("crazy", Strings.getString(R.string.crazy_fragment_title), "eshopgr://crazy" + DATA_EXTRA_STRING, true);

		DEEP_LINK_SCHEME = "eshopgr://crazy/";
		DEEP_LINK_URL = "http://app.store.example/crazy/";
		DEEP_LINK_APP = "android-app://gr.cyravio.eshop.gr/eshopgr/crazy/";
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause()
	{
		// Clearing the position means a reload only highlights the target if FindTarget finds it
		// again.
		super.onPause();

		target_position = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		try
		{
			// The dialog is dismissed either in UpdateData's finally block or on the download
			// failure path.
			LoadingDialog.Show();

			try
			{
				viewBase = inflater.inflate(R.layout.fragment_crazy_sundays, container, false);
			}
			catch (Exception ex)
			{
				ErrorHandler.PrintError(ex);
			}

			ManageViews();

			// The age limit is 3600 * 1000 ms, one hour; otherwise the list comes from the
			// serialized cache.
			if (DataManager.ShouldRequestFileFromServer(fragmentFile,serialFile, 3600 * 1000))
				Threads.RunOnBackground(run_bg_download_xml);
			else
				Threads.RunOnBackground(run_bg_read_serial_file);
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		return viewBase;
	}

	private void ManageViews()
	{
		try
		{
			viewGrid = viewBase.findViewById(R.id.fragment_grid);

			gridAdapter = new GridAdapter(getActivity(), R.layout.grid_item_product, new ArrayList<>());
			viewGrid.setAdapter(gridAdapter);

			// Days left until Sunday, clamped to 1..7
			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			// Calendar numbers Sunday as 1 and Saturday as 7, so Sunday gives 7 and Monday (2)
			// gives 6, selecting the drawable "crazy_days_6".
			day = 8 - day;
			day = day < 1 ? 1 : day > 7 ? 7 : day;
			String day_name = "crazy_days_" + day;
			// The resource id is resolved once here and is later used by every banner row in
			// getView.
			days_resource_id =  getResources().getIdentifier(day_name, "drawable", getActivity().getPackageName());
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	private final Runnable run_bg_download_xml = () ->
	{
		try
		{
			Map<String, String> nameValuePairs = Remote.GetDefaultNameValuePairs();

			// Extra fragment parameters are copied over the default request pairs, replacing any
			// default with the same key; null keys are skipped.
			if (DATA_EXTRA != null)
			{
				if (DATA_EXTRA.size() > 0)
					for (String key : DATA_EXTRA.keySet())
					{
						String val = DATA_EXTRA.get(key);

						if (key == null)
							continue;

						nameValuePairs.put(key, val);
					}
			}

			String url = "https://www.store.example/android/crazysundays.php";

			// The parser runs only if the download succeeded, the network is up and the file is
			// readable with more than one byte; anything else deletes the partial file and shows a
			// no-network message that pops the fragment.
			if (RemoteFiles.DownloadFile(url, fragmentFile, nameValuePairs) && Remote.isNetworkAvailable() && fragmentFile.exists() && fragmentFile.canRead() && fragmentFile.length() > 1)
			{
				CrazySundaysParser parser = new CrazySundaysParser(fragmentFile, serialFile, DATA_TARGET);
				// This runs before the result check because FindTarget itself tolerates a null
				// list.
				FindTarget(parser.grid_items);

				if (parser.result && parser.grid_items != null)
					Threads.RunOnUI(() -> UpdateData(parser.grid_items, parser.banner_url));
				else
					Threads.RunOnUI(FragmentNavigator::popBack);
			}
			else
			{
				fragmentFile.delete();

				LoadingDialog.Dismiss();

				Threads.RunOnUI(() -> Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, FragmentNavigator::popBack));
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);

			Threads.RunOnUI(FragmentNavigator::popBack);
		}
	};

	/** Sets target_position to the row of the link's target in grid_items, downloaded or read from the cache. */
	private void FindTarget(ArrayList<Product> grid_items)
	{
		// Position 0 is the banner, so the search starts at 1
		if (DATA_TARGET != null && grid_items != null)
			if (grid_items.size() > 1)
				for (int i = 1; i < grid_items.size(); i++)
					if (grid_items.get(i).id.equals(DATA_TARGET))
					{
						target_position = i;
						break;
					}
	}

	/**
	 * Reads the cached map with keys "grid_items" and "banner_url"; any failure, such as a missing
	 * file or a wrong type, falls back to a fresh download.
	 */
	private final Runnable run_bg_read_serial_file = () ->
	{
		try
		{
			Map<String,Object> map = (Map<String,Object>) Serializer.StringToObject(LocalFiles.ReadFileContents(serialFile));
			final ArrayList<Product> grid_items = (ArrayList<Product>) map.get("grid_items");

			FindTarget(grid_items);

			final String banner_url = (String) map.get("banner_url");

			Threads.RunOnUI(() -> UpdateData(grid_items, banner_url));
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);

			Threads.RunOnBackground(run_bg_download_xml);
		}
	};

	private void UpdateData(ArrayList<Product> grid_items, String  banner_url)
	{
		try
		{
			// Both early returns still reach the finally block, so the loading dialog is dismissed
			// even when the view was torn down.
			if (viewBase == null)
				return;

			if (gridAdapter==null || grid_items == null)
				return;

			gridAdapter.SetBannerUrl(banner_url);
			gridAdapter.clear();
			gridAdapter.addAll(grid_items);

			gridAdapter.notifyDataSetChanged();

			// This reports gridAdapter.items, the adapter's own list, which now holds the new
			// products.
			GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_list), gridAdapter.items);
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		finally
		{
			LoadingDialog.Dismiss();
		}
	}

	/**
	 * Returns false for every press and adds no back handling of its own.
	 */
	public boolean BackPressed()
	{
		return false;
	}

	private class GridAdapter extends ArrayAdapter<Product>
	{
		/**
		 * This is the same list handed to ArrayAdapter, so the clear and addAll calls on the
		 * adapter also change it.
		 */
		private ArrayList<Product> items;
		private String banner_url;

		private LayoutInflater layoutInflater;
		private int layoutId;

		public void SetBannerUrl(String url)
		{
			banner_url = url;
		}

		public GridAdapter(Context context, int layoutResourceId, ArrayList<Product> items)
		{
			super(context, layoutResourceId, items);

			this.items = items;

			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutId = R.layout.grid_item_product;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Each call registers a one-shot layout listener that removes itself and then runs
			// GotoTarget, so the scroll happens after the new rows have been measured.
			try
			{
				if (viewGrid == null)
					return;

				// Scroll to the target once the list has been laid out
				viewGrid.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						if (viewGrid == null)
							return;

						try
						{
							viewGrid.removeOnLayoutChangeListener(this);
						}
						catch (Exception ignored) {}

						GotoTarget();
					}
				});
			}
			catch (Exception ex)
			{
				ErrorHandler.PrintError(ex);
			}

			super.notifyDataSetChanged();
		}

		private void GotoTarget()
		{
			try
			{
				// The deep-link target takes precedence over a remembered tap. Three seconds after
				// scrolling, the target is cleared and the list is refreshed so that getView
				// redraws the highlighted row white. That refresh's own listener then finds no
				// target and falls through to selected_position.
				if (target_position >= 0 && DATA_TARGET != null)
				{
					viewGrid.clearFocus();
	
					viewGrid.post(() ->
					{
						try
						{
							viewGrid.requestFocusFromTouch();
							viewGrid.setSelection(target_position);
							viewGrid.requestFocus();
	
							viewGrid.postDelayed(() ->
							{
								target_position = -1;
								DATA_TARGET = null;
	
								notifyDataSetChanged();
							},3000);
						}
						catch (Exception ex)
						{
							ErrorHandler.PrintError(ex);
						}
					});
				}

				else if (selected_position >= 0)
				{
					viewGrid.clearFocus();

					viewGrid.post(() ->
					{
						try
						{
							viewGrid.requestFocusFromTouch();
							viewGrid.setSelection(selected_position);
							viewGrid.requestFocus();
							selected_position = -1;
						}
						catch (Exception ex)
						{
							ErrorHandler.PrintError(ex);
						}
					});
				}
			}
			catch (Exception ex)
			{
				ErrorHandler.PrintError(ex);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			Product.ViewHolder holder;

			try
			{
				// Index 0 of the list is never drawn as a product. A new banner row is inflated on
				// each call, and it never gets the view-holder tag, so when it is recycled the
				// product branch below inflates a fresh row instead of reusing it.
				if (position == 0)
				{
					row = layoutInflater.inflate(R.layout.fragment_crazy_sundays_banner,parent,false);

					ImageView banner_days = row.findViewById(R.id.crazy_banner_days);
					banner_days.setImageResource(days_resource_id);

					ImageView banner_image = row.findViewById(R.id.crazy_banner_image);

					// With no banner URL, the bundled crazy_banner drawable is shown.
					if (Strings.isEmptyOrNull(banner_url))
						banner_image.setImageResource(R.drawable.crazy_banner);
					else
						ImageDownloader.DownloadImage(banner_url, banner_image,0,false);

					row.setTag(null);

					return row;
				}

				Product product = items.get(position);
				product.position = position;

				// A row is reused only when it carries the view-holder tag; otherwise a new holder
				// and a newly inflated row are made.
				if (convertView != null && convertView.getTag(R.string.tag_viewholder) != null)
					holder = (Product.ViewHolder) convertView.getTag(R.string.tag_viewholder);
				else
					holder = new Product.ViewHolder();

				if (convertView == null || convertView.getTag(R.string.tag_viewholder) == null)
				{
					row = layoutInflater.inflate(layoutId, parent, false);
					holder.FindViews(row);
				}

				if (product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull(product.images[0]))
					ImageDownloader.DownloadImage(product.images[0], holder.viewImage,0,true);
				else
					ImageDownloader.DownloadImage(0, holder.viewImage,0,true);

				Views.setBackground(holder.viewAddToBasket, product.isExhausted ? R.drawable.button_grey : R.drawable.button_yellow);

				holder.viewTitle.setText(product.title);
				holder.viewCategory.setText(product.category);
				holder.viewAvailability.setText(product.availability);
				// The "#PRICE#" placeholder in the string resource is replaced with the price, or
				// with an empty string when there is none.
				holder.viewPriceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(product.price_last_30)));
				holder.viewPriceLast30.setVisibility(Strings.isEmptyOrNull(product.price_last_30) || product.hide_list_price ? View.GONE : View.VISIBLE);
				holder.viewPriceOld.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(product.price_old)));
				holder.viewPriceOld.setVisibility(product.isExhausted || Strings.isEmptyOrNull(product.price_old) || product.hide_list_price ? View.GONE : View.VISIBLE);
				holder.viewPrice.setText(product.price);
				holder.viewPer.setText(product.id);
				holder.viewRating.setImageResource(product.GetRatingImageId());

				holder.viewAddToBasket.setOnClickListener(v ->
				{
					try
					{
						// An item is added only when its price text differs from the "exhausted"
						// string.
						if (product != null && product.price != null && !product.price.equals(getString(R.string.exhausted)))
						{
							selected_position = position;

							DataManager.AddToBasket(product);
							new BasketDialog(getActivity(),product);
						}
					}
					catch (Exception ex)
					{
						ErrorHandler.PrintError(ex);
					}
				});

				holder.viewAddToBasket.setVisibility(product.hide_list_button ? View.GONE : View.VISIBLE);
				holder.viewPrice.setVisibility(product.hide_list_price ? View.GONE : View.VISIBLE);

				row.setOnClickListener(v ->
				{
					try
					{
						if (viewGrid != null)
						{
							selected_position = position;
						}

						String item_link = !Strings.isEmptyOrNull(product.link) ? product.link : (Strings.isEmptyOrNull(product.id) ? null : "eshopgr://product/id=" + product.id + (Strings.isEmptyOrNull(product.oem) ? "" : "&oem=" + product.oem));
						UrlParser.ParseLink(item_link);
					}
					catch (Exception ex)
					{
						ErrorHandler.PrintError(ex);
					}
				});

				row.setOnLongClickListener(v ->
				{
					if (product != null)
						new CopyItemDialog(getActivity(), product.id, product.title, v);

					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				});

				// Only the row at target_position is drawn yellow; once GotoTarget resets the
				// target, the next refresh draws every row white.
				row.setBackgroundResource(position == target_position ? R.drawable.box_yellow_rounded : R.drawable.box_white_rounded);
			}
			catch (Exception ex)
			{
				ErrorHandler.PrintError(ex);
			}

			return row;
		}
	}
}
