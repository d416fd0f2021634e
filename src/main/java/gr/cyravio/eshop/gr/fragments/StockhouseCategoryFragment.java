/*
 * Shows the subcategories of one stockhouse category, chosen by the "cat" argument, as a grid of
 * tiles. SetInitialArguments reads the id, pops back when it is missing, and looks it up in
 * StockhouseCatalogueFragment.categories if that list is already loaded. onCreateView shows the
 * loading dialog and, on a background thread, either downloads and parses the shared catalogue XML
 * (adding the bundle's extra values to the POST fields) or restores the list from its serial file.
 * run_update_data then finds the category, binds its subcategories through GridAdapter, retitles
 * the breadcrumb and reports the screen; it pops back when no category has that id.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.parsers.StockhouseCategoryParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Category;
import gr.cyravio.eshop.gr.structures.Subcategory;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StockhouseCategoryFragment extends appFragment
{
	public static final String PARAM_CAT = "cat";
	private String DATA_CAT;
	/**
	 * Bundle values other than cat, collected by HandleFragmentBundles and merged into the POST
	 * fields on download.
	 */
	private Map<String, String> DATA_EXTRA;
	/**
	 * Appended to the deep link so the backstack entry carries the same extras.
	 */
	private String DATA_EXTRA_STRING;
	private File fragmentFile, serialFile;
	private int parse_retry;
	/**
	 * Stays null until the id is found in the shared list; StoreAndDestroy resets it.
	 */
	private Category category;
	private View viewBase;
	private nvkGridView viewGrid;

	@Override
	public void StoreAndDestroy()
	{
		viewBase = null;
		viewGrid = null;
		category = null;
	}
	
	@Override
	public void OnFinish()
	{
		super.OnFinish();
		StoreAndDestroy();
	}
	
	public StockhouseCategoryFragment()
	{
		DATA_EXTRA = new HashMap<>();
		parse_retry = 0;
	}
	
	@Override
	public void SetInitialArguments(Bundle args)
	{
		// A null bundle or one without cat leaves DATA_CAT null, so the check below pops back.
		if (args != null && args.containsKey(PARAM_CAT))
		{
			DATA_CAT = Strings.NullToEmpty(args.getString(PARAM_CAT));
		}
		
		if (Strings.isEmptyOrNull(DATA_CAT))
		{
			FragmentNavigator.popBack();
			return;
		}
		
		DATA_EXTRA_STRING = DataManager.HandleFragmentBundles(args, DATA_EXTRA, new String[] { PARAM_CAT });
		
		// This early lookup only gives the breadcrumb a title. When the list is not loaded yet,
		// the title is an ellipsis and run_update_data repeats the lookup.
		if (StockhouseCatalogueFragment.categories != null && StockhouseCatalogueFragment.categories.size() > 0)
		{
			for (Category c : StockhouseCatalogueFragment.categories)
			{
				if (c == null)
				{
					continue;
				}
				
				// Ids are compared as strings after null-to-empty, so a category with a null id
				// never matches the non-empty DATA_CAT.
				if (Strings.NullToEmpty(c.id).equals(Strings.NullToEmpty(DATA_CAT)))
				{
					category = c;
					break;
				}
			}
		}
		
		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_stockhouse_catalogue.xml");
		serialFile = DataManager.SetSerialFile(fragmentFile);
		SetBackstack("stockhouse_category", (category != null ? category.title : "\u2026"), ("eshopgr://stockhouse_category/cat=" + DATA_CAT) + DATA_EXTRA_STRING, false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Dismissed at the end of run_update_data or when the download fails.
		LoadingDialog.Show();
		
		try
		{
			viewBase = inflater.inflate(R.layout.fragment_stockhouse_category, container, false);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		
		ManageViews();
		
		// Same file and same 21600000 ms argument as the catalogue, so a download made by either
		// fragment serves both.
		if (DataManager.ShouldRequestFileFromServer(fragmentFile, serialFile, 21600000L))
		{
			Threads.RunOnBackground(run_bg_download_xml);
		}
		else
		{
			Threads.RunOnBackground(run_bg_read_serial_file);
		}
		
		return viewBase;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void ManageViews()
	{
		try
		{
			viewGrid = (nvkGridView) viewBase.findViewById(R.id.fragment_grid);
			viewGrid.style = nvkGridView.STYLE.WRAP_CONTENTS;
			// -1 is GridView.AUTO_FIT: the column count comes from the column width set below, and
			// STRETCH_SPACING spreads the leftover width between columns.
			viewGrid.setNumColumns(-1);
			viewGrid.setBackgroundResource(R.drawable.box_white_rounded);
			viewGrid.setPadding(Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10);
			viewGrid.setHorizontalSpacing(0);
			viewGrid.setVerticalSpacing(Metrics.DIPS_10);
			viewGrid.setColumnWidth((int) getResources().getDimension(R.dimen.category_grid_item_width));
			viewGrid.setStretchMode(GridView.STRETCH_SPACING);
			
			// The cast expects the grid's parent to be a LinearLayout; otherwise the exception is
			// logged and the margins stay unchanged.
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) viewGrid.getLayoutParams();
			p.leftMargin = Metrics.DIPS_05;
			p.rightMargin = Metrics.DIPS_05;
			p.topMargin = Metrics.DIPS_05;
			p.bottomMargin = Metrics.DIPS_05;
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Binds each Subcategory to a tile sized by the category_grid_item_width and
	 * category_grid_item_height dimensions.
	 */
	private class GridAdapter extends ArrayAdapter<Subcategory>
	{
		private LayoutInflater layoutInflater;
		private ArrayList<Subcategory> grid_items;
		private int gridItemWidth;
		private int gridItemHeight;
		
		public GridAdapter(Context context, int textViewResourceId, ArrayList<Subcategory> _grid_items)
		{
			super(context, textViewResourceId, _grid_items);
			grid_items = _grid_items;
			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridItemWidth = (int) getResources().getDimension(R.dimen.category_grid_item_width);
			gridItemHeight = (int) getResources().getDimension(R.dimen.category_grid_item_height);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			try
			{
				final Subcategory g = grid_items.get(position);
				// A recycled view only supplies its holder object; a new view is inflated on every
				// call and the holder's fields are pointed at it.
				Subcategory.ViewHolder holder = (view == null) ? new Subcategory.ViewHolder() : (Subcategory.ViewHolder) view.getTag(R.string.tag_viewholder);
				
				view = layoutInflater.inflate(R.layout.fragment_category_grid_item, parent, false);
				
				holder.viewImage = (ImageView) view.findViewById(R.id.category_grid_item_image);
				holder.viewTitle = (TextView) view.findViewById(R.id.category_grid_item_title);
				
				view.setTag(R.string.tag_viewholder, holder);
				
				view.setOnClickListener(null);
				if (g.image != null)
				{
					ImageDownloader.DownloadImage(g.image, holder.viewImage, 0, true);
				}
				else
				{
					ImageDownloader.DownloadImage(0, holder.viewImage, 0, true);
				}
				
				holder.viewTitle.setText(Strings.CapitalizeFirstLetter(g.title));
				// The title is hidden when the subcategory has none.
				holder.viewTitle.setVisibility(g.title != null ? View.VISIBLE : View.GONE);
				
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// A subcategory without a link does nothing when tapped.
							if (g != null && !Strings.isEmptyOrNull(g.link))
							{
								UrlParser.ParseLink(g.link);
							}
						}
						catch (Exception e)
						{
							ErrorHandler.PrintError(e);
						}
					}
				});
				
				// A fixed item size matches the column width given to the grid in ManageViews.
				view.setLayoutParams(new AbsListView.LayoutParams(gridItemWidth, gridItemHeight));
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			
			return view;
		}
	}
	
	private final Runnable run_bg_download_xml = () -> {
		// This runs on a background thread, so the header change is posted to the UI thread.
		Threads.RunOnUI(this.run_fix_header);
		
		try
		{
			fragmentFile.delete();
			serialFile.delete();
		}
		catch (Exception e)
		{
		}
		
		try
		{
			final Runnable no_network = () -> {
				Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, FragmentNavigator::popBack);
			};
		
			boolean success;
		
			Map<String, String> post_vars = Remote.GetDefaultNameValuePairs();
			// Extras are merged into the default POST fields, replacing any field with the same
			// key; null keys are skipped.
			if (DATA_EXTRA != null && DATA_EXTRA.size() > 0)
			{
				for (String key : DATA_EXTRA.keySet())
				{
					if (key == null) continue;
					post_vars.put(key, DATA_EXTRA.get(key));
				}
			}
			
			success = RemoteFiles.DownloadFile("https://www.store.example/android/stock_catsx.php", fragmentFile, post_vars);
			if (!success || !fragmentFile.exists() || !fragmentFile.canRead() || fragmentFile.length() <= 1)
			{
				fragmentFile.delete();
				LoadingDialog.Dismiss();
				Threads.RunOnUI(no_network);
				return;
			}
			
			//Fill Categories Array
			StockhouseCatalogueFragment.categories = new ArrayList<Category>();
			StockhouseCategoryParser catalogue_parser = new StockhouseCategoryParser();
			success = catalogue_parser.parseXML(fragmentFile, StockhouseCatalogueFragment.categories);
			if (!success)
			{
				fragmentFile.delete();
				LoadingDialog.Dismiss();
				Threads.RunOnUI(no_network);
				return;
			}
			
			Threads.RunOnUI(this.run_update_data);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	};
	
	private final Runnable run_bg_read_serial_file = () -> {
		// A missing or empty serial file falls back to a download.
		if (serialFile.length() <= 0)
		{
			run_bg_download_xml.run();
			return;
		}
		
		try 
		{
			String serial_contents = LocalFiles.ReadFileContents(serialFile);
			ArrayList<Category> temp_categories = (ArrayList<Category>) Serializer.StringToObject(serial_contents);
			// A null or empty deserialized list also triggers a download.
			if (temp_categories == null || temp_categories.size() <= 0)
			{
				run_bg_download_xml.run();
				return;
			}
			
			if (StockhouseCatalogueFragment.categories == null)
			{
				StockhouseCatalogueFragment.categories = new ArrayList<>();
			}
			
			// The entries are copied into the existing list object instead of swapping the
			// reference, so any code holding the old reference sees the new entries.
			StockhouseCatalogueFragment.categories.clear();
			StockhouseCatalogueFragment.categories.addAll(temp_categories);
			
			//Find category
			if (StockhouseCatalogueFragment.categories != null && StockhouseCatalogueFragment.categories.size() > 0)
			{
				for (Category c : StockhouseCatalogueFragment.categories)
				{
					if (c == null)
					{
						continue;
					}
					
					if (Strings.NullToEmpty(c.id).equals(Strings.NullToEmpty(DATA_CAT)))
					{
						category = c;
						break;
					}
				}
			}
			
			Threads.RunOnUI(this.run_update_data);
		} 
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			run_bg_download_xml.run();
			return;
		}
	};
	
	/**
	 * Returns early once StoreAndDestroy has cleared viewBase. Landscape shows the banner;
	 * portrait shows only its title.
	 */
	private final Runnable run_fix_header = () -> {
		if (viewBase == null)
		{
			return;
		}
		
		try
		{
			viewBase.findViewById(R.id.stockhouse_banner).setVisibility(Metrics.isPortrait ? View.GONE : View.VISIBLE);
			viewBase.findViewById(R.id.stockhouse_banner_title).setVisibility(Metrics.isPortrait ? View.VISIBLE : View.GONE);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	};
	
	private final Runnable run_update_data = () -> {
		try
		{
			// Repeats the lookup for the case where the list was loaded after SetInitialArguments
			// ran.
			if (category == null && StockhouseCatalogueFragment.categories != null && StockhouseCatalogueFragment.categories.size() > 0)
			{
				for (Category c : StockhouseCatalogueFragment.categories)
				{
					if (c == null)
					{
						continue;
					}
					
					if (Strings.NullToEmpty(c.id).equals(Strings.NullToEmpty(DATA_CAT)))
					{
						category = c;
						break;
					}
				}
			}
			
			// An id that matches no category leaves the screen.
			if (category == null)
			{
				FragmentNavigator.popBack();
				return;
			}
			
			// When subcategories is null no adapter is set, and the grid is shown empty.
			if (category != null && category.subcategories != null)
			{
				GridAdapter adapter = new GridAdapter(getActivity(), R.layout.fragment_category_grid_item, category.subcategories);
				viewGrid.setAdapter(adapter);
			}
			
			run_fix_header.run();
			viewGrid.setVisibility(View.VISIBLE);
			
			// After 500 ms on the UI thread, the breadcrumb takes the real title in place of the
			// ellipsis and the history entry is updated.
			Threads.RunOnUI(() -> {
				try
				{
					if (category != null && category.title != null)
					{
						SetBackstack(NAVIGATOR_TAG, category.title, UNIQUE_TAG, false);
						HistoryFragment.UpdateHistory(this);
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			}, 500L);
			
			GAnalytics.SendScreen(getActivity(), "stockhouse_category", BREADCRUMB_TITLE);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		
		// Reached even when an exception occurred above, so the loading dialog never stays open.
		LoadingDialog.Dismiss();
	};
	
	public boolean BackPressed()
	{
		return false;
	}
}
