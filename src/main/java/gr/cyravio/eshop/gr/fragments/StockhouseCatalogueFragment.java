/*
 * Shows the stockhouse catalogue as a grid of category tiles. onCreateView inflates the layout,
 * hides the grid and starts one of two background jobs. It downloads and parses the catalogue XML
 * when DataManager.ShouldRequestFileFromServer asks for a fetch (it is passed 21600000 ms, six
 * hours); otherwise it deserializes the category list from the serial file. Both jobs store the
 * list in the static categories field, which StockhouseCategoryFragment also reads and refills.
 * They then post run_update_data to the UI thread, which builds one tile per category, shows the
 * grid and removes the loading indicators.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.parsers.StockhouseCategoryParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Category;
import gr.cyravio.eshop.gr.structures.appFragment;
import gr.cyravio.eshop.gr.views.nvkJustifyView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class StockhouseCatalogueFragment extends appFragment
{
	/**
	 * Zero means the column count follows orientation. FixSizes sets a positive value when the
	 * portrait and landscape counts match, after which FixSizes returns early and ManageViews
	 * applies that count to all four slots.
	 */
	private int fixed_columns;
	private File fragmentFile, serialFile;
	/**
	 * Static list shared across fragments: the download jobs here and in
	 * StockhouseCategoryFragment write it, and the category fragment searches it by id. A failed
	 * parse here sets it to null.
	 */
	public static ArrayList<Category> categories;
	private int parse_retry;
	private View viewBase;
	private nvkJustifyView viewGrid;
	/**
	 * Tile image width: the smaller of a third of Metrics.screenMinDimension and the
	 * catalogue_grid_item_image_width dimension. For example, a minimum dimension of 1080 and a
	 * 400 dimension give min(360, 400) = 360.
	 */
	private int image_width;

	@Override
	public void StoreAndDestroy()
	{
		// Only the view references are dropped; categories and the cache files stay for the next
		// instance.
		viewBase = null;
		viewGrid = null;
	}
	
	@Override
	public void OnFinish()
	{
		super.OnFinish();
		StoreAndDestroy();
	}
	
	public StockhouseCatalogueFragment()
	{
		fixed_columns = 0;
		parse_retry = 0;
	}
	
	@Override
	public void SetInitialArguments(Bundle args)
	{
		// StockhouseCategoryFragment uses the same XML path, so both fragments share one cached
		// download.
		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_stockhouse_catalogue.xml");
		serialFile = new File(fragmentFile.toString() + "_serial");
		SetBackstack("stockhouse", Strings.getString(R.string.stockhouse_catalogue_fragment_title), "eshopgr://stockhouse", true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		try
		{
			viewBase = inflater.inflate(R.layout.fragment_stockhouse_catalogue, container, false);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		
		ManageViews();

		// The grid stays invisible until run_update_data has filled it.
		viewGrid.setVisibility(View.INVISIBLE);
		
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
	
	private void ManageViews()
	{
		try
		{
			image_width = Math.min(Metrics.screenMinDimension / 3, (int) getResources().getDimension(R.dimen.catalogue_grid_item_image_width));
			
			viewGrid = (nvkJustifyView) viewBase.findViewById(R.id.fragment_grid);
			// FixSizes sets fixed_columns, which decides the branch below.
			FixSizes();
			
			if (fixed_columns > 0)
			{
				try
				{
					viewGrid.setColumns(fixed_columns, fixed_columns, fixed_columns, fixed_columns);
				}
				catch (Exception e)
				{
					
				}
			}
			else
			{
				FixSizes();
			}
			
			FixHeader();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	private void FixSizes()
	{
		try
		{
			if (fixed_columns > 0)
			{
				return;
			}
			
			Metrics.getDisplayMetrics();
			GetColumns(Metrics.isPortrait);
			int portrait_columns, landscape_columns;
			portrait_columns = GetColumns(true);
			landscape_columns = GetColumns(false);
			// Example: portrait gives 1 and a 900 dp landscape side gives 2, so fixed_columns
			// stays 0 and the grid swaps counts on rotation. With a 700 dp side both counts are 1,
			// so fixed_columns becomes 1.
			fixed_columns = (portrait_columns > 0 && portrait_columns == landscape_columns) ? portrait_columns : 0;
			viewGrid.setColumns(portrait_columns, landscape_columns, portrait_columns, landscape_columns);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Portrait always yields 1. Landscape uses the longer screen side in dp: up to 800 gives 1, up
	 * to 1024 gives 2, up to 2048 gives 3, anything larger gives 4.
	 */
	private int GetColumns(boolean portrait)
	{
		int width = Metrics.screenWidthDp, height = Metrics.screenHeightDp, res;
		res = portrait ? Math.min(width, height) : Math.max(width, height);
		
		if (portrait)
		{
			return (Metrics.isTablet ? 1 : 1);
		}
		else
		{
			if (res <= 800)
			{
				return (Metrics.isTablet ? 1 : 1);
			}
			else if (res <= 1024)
			{
				return (Metrics.isTablet ? 2 : 2);
			}
			else if (res <= 2048)
			{
				return (Metrics.isTablet ? 3 : 3);
			}
			else
			{
				return 4;
			}
		}
	}
	
	private View getView(final Category object, LayoutInflater factory)
	{
		View result = null;
		
		try
		{
			result = factory.inflate(R.layout.fragment_catalogue_grid_item_portrait, null, false);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			return result;
		}
		
		try
		{
			ImageView viewImage = (ImageView) result.findViewById(R.id.catalogue_grid_item_image);
			TextView viewTitle = (TextView) result.findViewById(R.id.catalogue_grid_item_title);
			TextView viewSubtitle = (TextView) result.findViewById(R.id.catalogue_grid_item_subtitle);
			Views.SetWidth(viewImage, image_width);
			
			// Uses the remote image when one is set, otherwise the bundled image_resource.
			if (object.image != null)
			{
				ImageDownloader.DownloadImage(object.image, viewImage, 0, true);
			}
			else
			{
				ImageDownloader.DownloadImage(object.image_resource, viewImage, 0, true);
			}
			
			viewTitle.setText(object.title);
			viewSubtitle.setText(object.subtitle);
			result.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// A tile with neither a link nor an id does nothing when tapped.
						if (Strings.isEmptyOrNull(object.link) && Strings.isEmptyOrNull(object.id))
						{
							return;
						}
						
						String link = Strings.isEmptyOrNull(object.link) ? ("eshopgr://stockhouse_category/cat=" + Strings.NullToEmpty(object.id)) : object.link;
						UrlParser.ParseLink(link);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		
		return result;
	}
	
	private void FixHeader()
	{
		try
		{
			if (viewBase != null && viewBase.findViewById(R.id.stockhouse_banner) != null)
			{
				// Landscape shows the full banner; portrait shows only the banner title.
				viewBase.findViewById(R.id.stockhouse_banner).setVisibility(Metrics.isPortrait ? View.GONE : View.VISIBLE);
				viewBase.findViewById(R.id.stockhouse_banner_title).setVisibility(Metrics.isPortrait ? View.VISIBLE : View.GONE);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Runs again after rotation; FixSizes does nothing once fixed_columns is positive.
		FixHeader();
		FixSizes();
	}
	
	private final Runnable run_bg_download_xml = () -> {
		try
		{
			// Both cache files are removed before downloading, so a failed download leaves no old
			// cache and the next open tries the server again.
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
			success = RemoteFiles.DownloadFile("https://www.store.example/android/stock_catsx.php", fragmentFile, post_vars);
			// A missing, unreadable or one-byte file counts as a failure. The no-network dialog
			// then appears, and closing it pops this fragment.
			if (!success || !fragmentFile.exists() || !fragmentFile.canRead() || fragmentFile.length() <= 1)
			{
				fragmentFile.delete();
				LoadingDialog.Dismiss();
				Threads.RunOnUI(no_network);
				return;
			}
			
			//Fill Categories Array
			categories = new ArrayList<Category>();
			// The parser fills the fresh categories list in place; on failure the list is reset to
			// null.
			StockhouseCategoryParser catalogue_parser = new StockhouseCategoryParser();
			success = catalogue_parser.parseXML(fragmentFile, categories);
			if (!success)
			{
				categories = null;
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
		try
		{
			// A missing or empty serial file (length 0) falls back to a download, and so does any
			// read or deserialization error below.
			if (serialFile.length() <= 0)
			{
				run_bg_download_xml.run();
				return;
			}
			
			String serial_contents = LocalFiles.ReadFileContents(serialFile);
			categories = (ArrayList<Category>) Serializer.StringToObject(serial_contents);
			Threads.RunOnUI(this.run_update_data);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			run_bg_download_xml.run();
		}
	};
	
	private final Runnable run_update_data = () -> {
		try
		{
			Metrics.getDisplayMetrics();
			FixHeader();
			final LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Clearing first keeps a repeated run from adding duplicate tiles.
			viewGrid.ClearContents();
			if (categories != null)
			{
				for (Category category : categories)
				{
					viewGrid.AddView(getView(category, factory));
				}
			}
			
			viewGrid.setVisibility(View.VISIBLE);
			viewGrid.Redraw();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		
		// The loading dialog is dismissed even when building the grid threw.
		LoadingDialog.Dismiss();
		
		try
		{
			// The progress view may be missing once viewBase has been cleared, so any error here
			// is ignored.
			viewBase.findViewById(R.id.stockhouse_grid_progress).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}
	};
	
	public boolean BackPressed()
	{
		return false;
	}
}
