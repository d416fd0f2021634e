/*
 * Shows one product category as a paged grid, with a dialog for picking list filters.
 * SetInitialArguments turns the arguments into request parameters, cache file names and deep
 * links. onCreateView then either downloads the first page's XML or restores a serialized
 * snapshot, and it downloads the filter definitions in parallel. Background runnables parse each
 * page into grid_items_page and post its new items into grid_items_all, which the adapter
 * displays; run_update_data then refreshes the grid on the UI thread. Scrolling near the end
 * increments listPage and loads the next page, with queringServer preventing overlapping requests.
 * StoreAndDestroy saves a snapshot to serialFile.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.dialogs.ListFiltersDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.parsers.FiltersParser;
import gr.cyravio.eshop.gr.parsers.ProductListParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.ListFilter;
import gr.cyravio.eshop.gr.structures.ListFilterGroup;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All list state is held in fields shared by the UI thread and background runnables, so the null
 * checks after StoreAndDestroy or OnFinish matter.
 */
public class ListFragment extends appFragment {

	//Data passed in from other Fragments
	public static final String PARAM_ID             = "id";
	/**
	 * PARAM_PAGETITLE and PARAM_PAGE_TITLE both set the title; PARAM_PAGE_TITLE is read second, so
	 * it wins when both are present.
	 */
	public static final String PARAM_PAGETITLE      = "pagetitle";
	public static final String PARAM_PAGE_TITLE     = "page_title";
	/**
	 * A non-empty override replaces both titles, and parseXML also prefers it over the title
	 * parsed from the server.
	 */
	public static final String PARAM_TITLE_OVERRIDE = "title_override";
	/**
	 * An empty or missing id is replaced by an MD5 name of the current time, so cache files still
	 * get a distinct key.
	 */
	private String DATA_ID;
	private String DATA_EXTRA_STRING;
	/**
	 * Holds the "&key=value" string of every extra argument, not only the filters, until
	 * ShowListFiltersDialog replaces it with the dialog's filter parameters; it is part of the
	 * page cache key.
	 */
	private String DATA_FILTERS_STRING;
	/**
	 * Arguments whose keys start with "fid-" go to DATA_FILTERS, and all others go to DATA_EXTRA;
	 * a filter value can hold several ids joined by "|".
	 */
	private Map<String, String> DATA_EXTRA;
	private Map<String, String> DATA_FILTERS;
	/**
	 * Zero-based page index sent as "page" and hashed into the page cache file name, so each page
	 * has its own cache.
	 */
	private int listPage = 0;
	public boolean hasFilters;
	private boolean isLastPage;
	/**
	 * Set by the scroll listener and the XML download, and cleared in the finally block of
	 * run_update_data; while it is true, no further page is requested.
	 */
	private boolean queringServer;
	private boolean screen_sent;
	private String title_override;
	/**
	 * True while GotoTarget scrolls programmatically, so onScroll does not overwrite
	 * selected_position with intermediate positions.
	 */
	private boolean custom_scrolling;
	/**
	 * Grid index to scroll back to after a refresh; -1 means none. It is set by clicks and by
	 * scrolling.
	 */
	private int selected_position = -1;
	/**
	 * Counts failed parses; parseXML schedules a new download until this reaches 3.
	 */
	private int parse_retry = 0;
	/**
	 * Set in onResume and consumed by the first notifyDataSetChanged(true), so the scroll restore
	 * happens at most once per resume.
	 */
	private boolean allow_goto_target = false;

	//Views
	private View viewBase;
	private nvkGridView viewGrid;

	//Adapters
	private GridAdapter gridAdapter;

	//Data Holders
	private ArrayList<Product> grid_items_page;
	/**
	 * grid_items_page holds only the latest parsed page, while grid_items_all accumulates every
	 * page without duplicates and backs the adapter.
	 */
	private ArrayList<Product> grid_items_all;

	//Filters
	private ArrayList<ListFilterGroup> filters_list;
	/**
	 * Read by run_update_data to decide whether an empty, unfiltered list should close the
	 * fragment.
	 */
	private boolean filters_downloaded;

	//Files
	private File fragmentFile;
	/**
	 * The page and filter XML caches, plus serialized snapshots derived from them;
	 * UpdateFragmentFile rebuilds all four whenever the page or parameters change.
	 */
	private File fileFilters;
	private File serialFile;
	private File serialFilters;








	//Runnables
	private final Runnable run_update_data = () -> {
		// Runs on the UI thread after data is ready. It refreshes the adapter, requesting a scroll
		// restore when a position is selected, toggles the empty placeholder, records impressions,
		// updates the filter icon and sends the screen event once.
		try {
			if (viewBase == null) return;
			// These are nulled when the fragment is stored or finished, and this runnable may
			// still be queued at that point.
			if (gridAdapter == null || grid_items_page == null || grid_items_all == null) return;

			//Update the list view
			gridAdapter.notifyDataSetChanged(selected_position >= 0);

			//Handle no data placeholders
			if (grid_items_page.size() > 0) {
				// Impressions are sent for the latest page, together with its page number.
				viewBase.findViewById(R.id.fragment_no_data).setVisibility(View.GONE);
				GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_list), grid_items_page, listPage);
			} else {
				// An empty latest page with earlier items still shown is the end of paging, so
				// impressions cover the accumulated list instead.
				if (grid_items_all != null && grid_items_all.size() > 0)
					GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_list), grid_items_all);
				else {
					//Delete any old files
					if (fragmentFile != null) fragmentFile.delete();
					// An empty result is not kept on disk, so the next open downloads again
					// instead of restoring nothing.
					if (serialFile != null) serialFile.delete();
					//Display no data placeholder
					View view = viewBase.findViewById(R.id.fragment_no_data);
					view.setVisibility(View.VISIBLE);
					// The list closes itself only when the filters are known and none is selected.
					// An empty filtered result stays open so the user can change filters.
					if (filters_downloaded && DataManager.CountListSelectedFilters(filters_list) <= 0) {
						view.postDelayed(() -> {
							// The delayed pop is skipped if the user has already navigated away
							// from this fragment within the 3000 ms delay.
							if (FragmentNavigator.currentFragment != null && FragmentNavigator.currentFragment == ListFragment.this) {
								try {
									FragmentNavigator.popBack();
								} catch (Exception ignore) {}
							}
						}, 3000);
					}
				}
			}

			//Handle filters button
			FixFilterButton();

			//Send Google Analytics screen
			if (!screen_sent) {
				GAnalytics.SendScreen(getActivity(), "list", BREADCRUMB_TITLE);
				screen_sent = true;
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		} finally {
			// In finally, so the loading dialog is dismissed and paging is unlocked even after an
			// exception or an early return.
			LoadingDialog.Dismiss();
			queringServer = false;
		}
	};
	/**
	 * Background job that downloads the current page's XML, parses it and posts run_update_data;
	 * on failure it shows a network message whose button pops the fragment.
	 */
	private final Runnable run_bg_download_xml = () -> {

		//Remove old cache files
		try {
			// Stale cache files for this page are removed first, so a failed download leaves no
			// outdated data to be restored.
			fragmentFile.delete();
			serialFile.delete();
		} catch (Exception ignore) {}

		queringServer = true;
		try {

			Runnable failure_runnable = () -> Dialogs.DressedMessageBox(
					getActivity(),
					R.layout.dialog_message_box,
					R.string.network_check_connection,
					R.string.network_no_network,
					FragmentNavigator::popBack
			);

			// Request parameters: defaults, the list id and page, then the filters in the form
			// given by FiltersToNameValuePairs, then the extras. Later puts overwrite earlier ones
			// with the same key.
			Map<String, String> params = Remote.GetDefaultNameValuePairs();
			params.put(PARAM_ID, DATA_ID);
			params.put("page", "" + listPage);
			if (DATA_FILTERS != null && DATA_FILTERS.size() > 0)
				DataManager.FiltersToNameValuePairs(DATA_FILTERS, params);
			if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) {
				for (String key : DATA_EXTRA.keySet())
					if (key != null) {
						params.put(key, DATA_EXTRA.get(key));
					}
			}
			boolean result = RemoteFiles.DownloadFile(
					"https://www.store.example/android/listx.php",
					fragmentFile,
					params,
					null,
					Remote.CONNECTION_TIMEOUT,
					Remote.FieldNamesToArray(params)
			);
			// A file of one byte or less counts as an empty response and is treated as a failure.
			if (!result || !fragmentFile.exists() || !fragmentFile.canRead() || fragmentFile.length() <= 1) {
				fragmentFile.delete();
				LoadingDialog.Dismiss();
				Threads.RunOnUI(failure_runnable);
				return;
			}
			if (ApplicationClass.DEBUG_MODE) Log.e("DEBUG", "https://www.store.example/android/listx.php" + "?" + Strings.MapToUrlParams(params, false));
			if (ApplicationClass.DEBUG_MODE) LocalFiles.CopyFile(fragmentFile, new File("/sdcard/" + BREADCRUMB_TITLE + ".txt"));

			//Parse XML in background
			boolean parsingResult = parseXML();
			// parseXML has already queued a new download while fewer than 3 parses have failed.
			// For example, on the first failure parse_retry becomes 1 and this job simply returns;
			// only on the third failure does it reach 3, and the failure message is shown.
			if (!parsingResult) {
				if (parse_retry < 3) return;
				fragmentFile.delete();
				serialFile.delete();
				Threads.RunOnUI(failure_runnable);
			} else {
				// parseXML posted the append to grid_items_all before this line, so the refresh is
				// queued after it.
				Threads.RunOnUI(run_update_data);
				if (ApplicationClass.DEBUG_MODE) Threads.RunOnUI(() -> FragmentNavigator.UpdateDebugView(FragmentNavigator.currentFragment));
			}

		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
	};
	/**
	 * Background job that fetches the filter definitions, merges them into filters_list, ticks the
	 * filters passed in as arguments and updates the filter icon.
	 */
	private final Runnable run_bg_download_filters = () -> {

		try {

			//Get list filters from server
			Map<String, String> params = Remote.GetDefaultNameValuePairs();
			params.put(PARAM_ID, DATA_ID);
			params.put("page", "" + listPage);
			// Unlike the XML request, the filter values are put in raw, one parameter per "fid-"
			// key.
			if (DATA_FILTERS != null && DATA_FILTERS.size() > 0) for (String key : DATA_FILTERS.keySet())
				if (key != null) {
					params.put(key, DATA_FILTERS.get(key));
				}
			if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) for (String key : DATA_EXTRA.keySet())
				if (key != null) {
					params.put(key, DATA_EXTRA.get(key));
				}
			// Stays false if the download check returns early; after a caught exception the final
			// assignment still sets it to true.
			filters_downloaded = false;
			boolean filtersDownloadResult = RemoteFiles.DownloadFile(
					"https://www.store.example/android/filtersx.php",
					fileFilters,
					params,
					null,
					Remote.CONNECTION_TIMEOUT,
					Remote.FieldNamesToArray(params)
			);
			if (!filtersDownloadResult || !fileFilters.exists() || !fileFilters.canRead() || fileFilters.length() <= 1) {
				fileFilters.delete();
				LoadingDialog.Dismiss();
				return;
			}

			//Cache filters in memory
			String filtersXML = LocalFiles.ReadFileContents(fileFilters);
			FiltersParser filtersParser = new FiltersParser();
			// The existing filters_list is passed to the parser, which returns the list used from
			// then on; it may be null.
			filters_list = filtersParser.parseFiltersXML(filtersXML, filters_list);
			if (filters_list != null) {
				//Make sure any initial filters are checked
				try {
					// Example: DATA_FILTERS {"fid-a": "x|y"} ticks the filters keyed "x" and "y"
					// inside the group whose key is "fid-a".
					if (DATA_FILTERS != null && DATA_FILTERS.size() > 0)
						for (String fid : DATA_FILTERS.keySet()) {
							if (fid == null) continue;
							String fids = Strings.NullToEmpty(DATA_FILTERS.get(fid));
							if (Strings.isEmptyOrNull(fids)) continue;
							String[] ids = fids.split("\\|");
							for (String id : ids) {
								if (Strings.isEmptyOrNull(id)) continue;
								//Find specific filter amongst all values
								for (int i = 0; i < filters_list.size(); i++) {
									ListFilterGroup fGroup = filters_list.get(i);
									if (fGroup.key.equals(fid)) {
										for (int j = 0; j < fGroup.filters.size(); j++) {
											ListFilter fItem = fGroup.filters.get(j);
											if (Strings.NullToEmpty(fItem.key).equals(id)) {
												fItem.isChecked = true;
												// Only the first matching filter in a group is
												// ticked for each id.
												break;
											}
										}
									}
								}
							}
						}
				} catch (Exception err) {
					ErrorHandler.PrintError(err);
				}
			}

			//Fix filters button
			Threads.RunOnUI(this::FixFilterButton);


		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
		filters_downloaded = true;



	};
	/**
	 * Restores a saved snapshot of the page instead of downloading it. Any failure, including an
	 * empty snapshot, falls through to run_bg_download_xml on the same background thread.
	 */
	private final Runnable run_bg_read_serial_file = () -> {
		try {
			String serial_data = LocalFiles.ReadFileContents(serialFile);
			Map<String, Object> store_map = (Map<String, Object>) Serializer.StringToObject(serial_data);
			//Get data
			SetBackstack(NAVIGATOR_TAG, (String) store_map.get("fragment_title"), UNIQUE_TAG, false);
			HistoryFragment.UpdateHistory(this);
			// Missing flags default to false rather than failing the unboxing.
			hasFilters = store_map.get("hasFilters") != null && (Boolean) store_map.get("hasFilters");
			isLastPage = store_map.get("isLastPage") != null && (Boolean) store_map.get("isLastPage");
			grid_items_page = (ArrayList<Product>) store_map.get("grid_items_page");
			grid_items_all = (ArrayList<Product>) store_map.get("grid_items_all");
			if (grid_items_page != null && grid_items_page.size() > 0
					&& grid_items_all != null && grid_items_all.size() > 0)
				Threads.RunOnUI(run_update_data);
			else throw new Exception("Empty serial data. Proceed to XML download");
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
			run_bg_download_xml.run();
		}
	};

	//Click Listeners
	private final View.OnClickListener click_row = new View.OnClickListener() {
		// Opens the tapped product. It records its index in grid_items_all so the grid can scroll
		// back to it when the user returns.
		@Override
		public void onClick(View v) {
			try {
				if (v == null || grid_items_all == null || grid_items_all.size() <= 0) return;
				Product temp_object = (Product)v.getTag(R.string.tag_structure);
				if (temp_object == null) return;
				int position = grid_items_all.indexOf(temp_object);
				if (position < 0 || position >= grid_items_all.size()) return;
				selected_position = position;
				// The product's own link is preferred; otherwise a product deep link is built from
				// the id, with the oem appended only when present.
				String deep_link = !Strings.isEmptyOrNull(temp_object.link) ? temp_object.link : "eshopgr://product/id=" + temp_object.id + (Strings.isEmptyOrNull(temp_object.oem) ? "" : ("&oem=" + temp_object.oem));
				UrlParser.ParseLink(deep_link);
			} catch (Exception err) {
				ErrorHandler.PrintError(err);
			}
		}
	};
	/**
	 * Adds the tagged product to the basket and shows the basket dialog. Items whose price text
	 * equals the "exhausted" string are ignored.
	 */
	private final View.OnClickListener click_basket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (v == null || grid_items_all == null || grid_items_all.size() <= 0) return;
				Product temp_object = (Product)v.getTag(R.string.tag_structure);
				if (temp_object == null) return;
				if (Strings.NullToEmpty(temp_object.price).equals(getString(R.string.exhausted))) return;
				int position = grid_items_all.indexOf(temp_object);
				if (position < 0 || position >= grid_items_all.size()) return;
				selected_position = position;
				DataManager.AddToBasket(temp_object);
				new BasketDialog(getActivity(), temp_object);
			} catch (Exception err) {
				ErrorHandler.PrintError(err);
			}
		}
	};
	/**
	 * Opens the copy dialog for the product's id and title. It returns true on every path, so the
	 * long press never also fires the click listener.
	 */
	private final View.OnLongClickListener long_click_row = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				if (v == null || grid_items_all == null || grid_items_all.size() <= 0) return true;
				Product temp_object = (Product)v.getTag(R.string.tag_structure);
				if (temp_object == null) return true;
				int position = grid_items_all.indexOf(temp_object);
				if (position < 0 || position >= grid_items_all.size()) return true;
				selected_position = position;
				new CopyItemDialog(getActivity(), temp_object.id, temp_object.title, v);
			} catch (Exception err) {
				ErrorHandler.PrintError(err);
			}
			return true;
		}
	};




	//Class Codes



	@Override
	public void StoreAndDestroy() {
		//Prepare all data into structures for backup
		try {
			// The keys written here must match those read back in run_bg_read_serial_file. The
			// snapshot goes to the current page's serialFile.
			Map<String, Object> store_map = new HashMap<>();
			store_map.put("fragment_title", BREADCRUMB_TITLE);
			store_map.put("hasFilters", hasFilters);
			store_map.put("isLastPage", isLastPage);
			store_map.put("grid_items_page", grid_items_page);
			store_map.put("grid_items_all", grid_items_all);
			//Store
			String serialized = Serializer.ObjectToString(store_map);
			LocalFiles.WriteStringToFile(serialFile, Strings.NullToEmpty(serialized));
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}

		// Filters are saved in a separate snapshot next to the filter XML cache, so a failure in
		// one save does not block the other.
		try {
			//Store filters
			Map<String, Object> store_filters_map = new HashMap<>();
			store_filters_map.put("filters_list", filters_list);
			String serialized = Serializer.ObjectToString(store_filters_map);
			LocalFiles.WriteStringToFile(serialFilters, Strings.NullToEmpty(serialized));
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}

		//Destroy
		if (viewGrid != null) viewGrid.setAdapter(null);
		// The adapter is detached first so the grid no longer references the lists being dropped;
		// queued runnables check for these nulls.
		viewBase = null;
		viewGrid = null;
		gridAdapter = null;
		grid_items_all = null;
		grid_items_page = null;
		filters_list = null;
	}
	/**
	 * Same teardown as StoreAndDestroy, but nothing is saved to disk.
	 */
	@Override
	public void OnFinish() {
		super.OnFinish();
		if (viewGrid != null) viewGrid.setAdapter(null);
		viewBase = null;
		viewGrid = null;
		gridAdapter = null;
		grid_items_all = null;
		grid_items_page = null;
		filters_list = null;
	}

	/**
	 * Returns false in all cases.
	 */
	public boolean BackPressed() {
		return false;
	}

	/**
	 * Must run before onCreateView, because it sets DATA_ID and the parameter maps and builds the
	 * cache files through UpdateFragmentFile.
	 */
	@Override
	public void SetInitialArguments(Bundle arguments) {
		//Recover passed arguments
		String page_title = ApplicationClass.context.getString(R.string.symbol_ellipsis);
		// Each argument is read only if its key is present; null values become empty strings.
		if (arguments != null && arguments.containsKey(PARAM_ID))               DATA_ID = Strings.NullToEmpty(arguments.getString(PARAM_ID));
		if (arguments != null && arguments.containsKey(PARAM_PAGETITLE))        page_title = Strings.NullToEmpty(arguments.getString(PARAM_PAGETITLE));
		if (arguments != null && arguments.containsKey(PARAM_PAGE_TITLE))       page_title = Strings.NullToEmpty(arguments.getString(PARAM_PAGE_TITLE));
		if (arguments != null && !Strings.isEmptyOrNull(arguments.getString(PARAM_TITLE_OVERRIDE))) title_override = page_title = Strings.NullToEmpty(arguments.getString(PARAM_TITLE_OVERRIDE));
		//Generate a random id
		if (Strings.isEmptyOrNull(DATA_ID)) DATA_ID = LocalFiles.MD5Filename("" + System.currentTimeMillis());
		//Restorable data
		DATA_EXTRA_STRING = "";
		// extras gets non-filter values URL-encoded and filter values raw, while extras_no_escape,
		// despite its name, encodes every value.
		StringBuilder extras = new StringBuilder();
		StringBuilder extras_no_escape = new StringBuilder();
		DATA_FILTERS = new HashMap<>();
		DATA_EXTRA = new HashMap<>();
		try {
			// Example: "q" = "a b" gives "&q=a+b" in both builders. "fid-3" = "5|8" gives
			// "&fid-3=5|8" in extras and "&fid-3=5%7C8" in extras_no_escape. Id, title keys and
			// empty values are skipped, but title_override is kept.
			if (arguments != null) for (String key : arguments.keySet())
				if (key != null && !key.equals(PARAM_ID) && !key.equals(PARAM_PAGETITLE) && !key.equals(PARAM_PAGE_TITLE)
						&& !Strings.isEmptyOrNull(arguments.getString(key))) {
					//All parameters, url-escaped
					extras_no_escape.append("&").append(key).append("=").append(URLEncoder.encode(arguments.getString(key), "utf-8"));
					if (!key.startsWith("fid-")) {
						DATA_EXTRA.put(key, arguments.getString(key));
						//Escaped parameters
						extras.append("&").append(key).append("=").append(URLEncoder.encode(arguments.getString(key), "utf-8"));
					} else {
						DATA_FILTERS.put(key, arguments.getString(key));
						extras.append("&").append(key).append("=").append(arguments.getString(key));
					}
				}
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
		DATA_FILTERS_STRING = extras.toString();
		// Called after DATA_FILTERS_STRING is set, since the cache file names are hashed from it.
		UpdateFragmentFile();
		// The backstack tag and the app deep link use the raw strings, while the other links pass
		// each part through EncodeUTF8.
		SetBackstack("list", page_title, "eshopgr://list/id=" + DATA_ID + DATA_EXTRA_STRING + DATA_FILTERS_STRING, false);
		DEEP_LINK_SCHEME = "eshopgr://list/id=" + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_ID)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_FILTERS_STRING));
		DEEP_LINK_URL = "http://app.store.example/list/id=" + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_ID)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING)) + extras_no_escape;
		DEEP_LINK_APP    = "android-app://gr.cyravio.eshop.gr/eshopgr/list/id=" + DATA_ID + DATA_EXTRA_STRING + DATA_FILTERS_STRING;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Shows the loading dialog, inflates the layout and starts two background jobs: the page
	 * loader, which downloads or reads the snapshot depending on cache freshness, and the filters
	 * download.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try {

			// Dismissed by run_update_data's finally block or by the failure paths of the download
			// jobs.
			LoadingDialog.Show();

			//Initialize the views
			try {
				// If inflation fails, viewBase stays null, ManageViews throws inside its own
				// catch, and null is returned.
				viewBase = inflater.inflate(R.layout.fragment_list, container, false);
			} catch (Exception ex) {
				ErrorHandler.PrintError(ex);
		    }

			//Fix object views
			ManageViews();

			//Check if stale cache data
			if (DataManager.ShouldRequestFileFromServer(fragmentFile, serialFile, 900000L, true))
	    		Threads.RunOnBackground(run_bg_download_xml);
			else
				Threads.RunOnBackground(run_bg_read_serial_file);

			//Get filters for this category
			Threads.RunOnBackground(run_bg_download_filters);

		    } catch (Exception err) {
			    ErrorHandler.PrintError(err);
		    }
	    return viewBase;
    }

    /**
     * The adapter recomputes its columns on rotation only if the count is not yet locked.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		if (gridAdapter != null) gridAdapter.onConfigurationChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the one-time scroll back to selected_position after returning to this
		// fragment.
		allow_goto_target = true;
	}

	//Helper Codes
	private void ManageViews() {
		// Binds the grid to the adapter and installs the scroll listener that tracks position and
		// triggers paging.
		try {
			//Fix object views onto app views
			viewGrid = viewBase.findViewById(R.id.fragment_grid);

			//Create adapters
			gridAdapter = new GridAdapter(getActivity(), R.layout.fragment_points_grid_item, null);
			viewGrid.setAdapter(gridAdapter);

			//Add list listeners
			viewGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Programmatic scrolling ends once the grid settles, so user scrolling can
					// update the position again.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && custom_scrolling) custom_scrolling = false;
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Position 0 is never recorded, and nothing is recorded while another fragment
					// is current.
					try {
						//Set current selected position
						if (FragmentNavigator.currentFragment instanceof ListFragment &&
								firstVisibleItem > 0 && visibleItemCount > 0 && !custom_scrolling)
							selected_position = firstVisibleItem;
						//Query server for more data
						if (!isLastPage && !queringServer && grid_items_all != null && grid_items_all.size() > 0) {
							// Loads more when the last visible item is within 5 of the end.
							// Example: total 40, first 30, visible 6 gives 36 >= 35, which
							// triggers.
							boolean threshold = firstVisibleItem + visibleItemCount >= totalItemCount - 5 && FragmentNavigator.currentFragment instanceof ListFragment;
							if (!queringServer && threshold) {
								// Set before the job starts, so further scroll callbacks during
								// the request do not start another one.
								queringServer = true;
								listPage++;
								// The file names must be rebuilt for the new page first; an
								// existing snapshot of that page is read instead of downloading
								// it.
								UpdateFragmentFile();
								Threads.RunOnBackground(serialFile.exists() ? run_bg_read_serial_file : run_bg_download_xml);
							}
						}
					} catch (Exception err) {
						ErrorHandler.PrintError(err);
					}
				}
			});
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
	}
	/**
	 * Counts ticked filters and updates the activity's filter icon; if the host is not a
	 * MainActivity, the cast fails and is only logged.
	 */
	private void FixFilterButton() {
		try {
			int selected_filters = DataManager.CountListSelectedFilters(filters_list);
			((MainActivity)getActivity()).ManageFiltersIcon(hasFilters, selected_filters);
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
	}
	/**
	 * The page cache name hashes id, extras, filters and page, so each page and filter combination
	 * has its own file. The filter cache omits filters and page, so it is shared across them.
	 */
	private void UpdateFragmentFile() {
		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_list_###.xml".replace("###", LocalFiles.MD5Filename(DATA_ID + DATA_EXTRA_STRING + DATA_FILTERS_STRING + "_" + listPage)));
		fileFilters = new File(LocalFiles.CacheDirectory + "eshop_filters_###.xml".replace("###", LocalFiles.MD5Filename(DATA_ID + DATA_EXTRA_STRING)));
		serialFile = DataManager.SetSerialFile(fragmentFile);
		serialFilters = DataManager.SetSerialFile(fileFilters);
	}
	public void ShowListFiltersDialog() {
		// Without downloaded filters there is nothing to show, so no dialog opens.
		if (filters_list == null || filters_list.size() == 0) return;
		//Open dialog for filters
		try {
			// A null result leaves the list unchanged; otherwise the list is reset and reloaded
			// from page 0 with the new filters.
			new ListFiltersDialog(getActivity(), filters_list, result -> {
				if (result == null) return;
				try {
					//Reset current dataset
					grid_items_all.clear();
					grid_items_page.clear();
					listPage = 0;
					//Set filter variables
					DATA_FILTERS = new HashMap<>();
					// Rebuilds the filter map from the ticked items. Example: group "fid-2" with
					// ticked keys "4" and "6" becomes "4|6".
					for (ListFilterGroup fGroup : result) {
						for (ListFilter fItem : fGroup.filters) {
							if (fItem.isChecked) {
								String prev_value = Strings.NullToEmpty(DATA_FILTERS.get(fGroup.key));
								DATA_FILTERS.put(fGroup.key, prev_value + (prev_value.equals("") ? "" : "|") + fItem.key);
							}
						}
					}
					DATA_FILTERS_STRING = DataManager.getFiltersUrlParameters(result);
					// New file names ensure the new filter set does not restore the old results'
					// cache.
					UpdateFragmentFile();
					//Prepare to download data
					LoadingDialog.Show();
					Threads.RunOnBackground(run_bg_download_xml);
				} catch (Exception err) {
					ErrorHandler.PrintError(err);
				}
			}, false).Show();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
	/**
	 * Replaces grid_items_page with the freshly parsed page and appends its new items to
	 * grid_items_all. On failure it deletes the caches and either retries or leaves the failure to the caller.
	 */
	private boolean parseXML() {
		//Parse XML
		grid_items_page = new ArrayList<>();
		// The parser fills the new grid_items_page directly from the cached file, using
		// DataManager.LIST_PAGE_LIMIT.
		ProductListParser listParser = new ProductListParser(
				grid_items_page,
				null,
				fragmentFile,
				DataManager.LIST_PAGE_LIMIT
		);
		//Read XML results
		if (listParser.result) {
			hasFilters = listParser.has_filters;
			isLastPage = listParser.last_page;
			//Fix history
			try {
				// A backstack failure is ignored so the parsed items are still used.
				SetBackstack(NAVIGATOR_TAG, Strings.isEmptyOrNull(title_override) ? listParser.page_title : title_override, UNIQUE_TAG, false);
			} catch (Exception ignore) {}
			HistoryFragment.UpdateHistory(this);
			//Append to existing data
			final ArrayList<Product> page_items = grid_items_page;
			Threads.RunOnUI(() -> {
				// ProductInList returns a negative value for items not yet present, so a page
				// overlapping an earlier one adds no duplicates.
				if (grid_items_all == null) grid_items_all = new ArrayList<>();
				for (Product item : page_items)
					if (DataManager.ProductInList(item, grid_items_all) < 0)
						grid_items_all.add(item);
			});
		} else {
			//Log error
			ErrorHandler.PostError(listParser.error, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + LocalFiles.ReadFileContents(fragmentFile));
			// The raw XML is reported and logged before the file is deleted.
			Log.e("XML", "LIST XML: " + LocalFiles.ReadFileContents(fragmentFile));
			//Delete cache file - there is no data to get
			fragmentFile.delete();
			serialFile.delete();
			//Leave the failure to the caller after too many retries, otherwise download again
			if (++parse_retry >= 3) return false;
			else {
				fragmentFile.delete();
				serialFile.delete();
				LoadingDialog.Show();
				Threads.RunOnBackground(run_bg_download_xml);
			}
		}
		// On the retry path this returns false as well, but a new download is already queued, so
		// the caller only returns.
		return listParser.result;
	}

	//Adapters
	private class GridAdapter extends ArrayAdapter<Product> {
		/**
		 * Displays grid_items_all through the getCount and getView overrides; the list given to
		 * the superclass is a new empty one, and the objects argument is ignored.
		 */
		private LayoutInflater layoutInflater;
		private int layoutId;
		/**
		 * Once a positive column count is locked, FixSizes and onConfigurationChanged stop
		 * recomputing it.
		 */
		private int fixed_columns = 0;
		public GridAdapter(Context context, int textViewResourceId, ArrayList<Product> objects) {
			super(context, textViewResourceId, new ArrayList<>());
			layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutId = R.layout.grid_item_product;
			if (fixed_columns > 0) {
				try {
					viewGrid.setNumColumns(fixed_columns);
				} catch (Exception ignored) {}
			} else FixSizes();
		}
		/**
		 * Rotation triggers a refresh without a scroll restore.
		 */
		public void onConfigurationChanged() {
			if (fixed_columns == 0) notifyDataSetChanged(false);
		}
		/**
		 * When camera is set and a restore is allowed, a one-shot layout listener scrolls to the
		 * selected item after the new data has been laid out.
		 */
		public void notifyDataSetChanged(boolean camera) {
			FixSizes();
			if (camera && allow_goto_target) {
				allow_goto_target = false;
				try {
					viewGrid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// The listener removes itself first, so GotoTarget runs only for the
							// first layout pass.
							try {viewGrid.removeOnLayoutChangeListener(this);} catch (Exception ignored) {}
							GotoTarget();
						}
					});
				} catch (Exception err) {
					ErrorHandler.PrintError(err);
				}
			}
			super.notifyDataSetChanged();
		}
		private void GotoTarget() {
			try {
				if (selected_position >= 0) {
					custom_scrolling = true;
					viewGrid.clearFocus();
					// The selection is posted after clearing focus, and the touch focus request
					// comes before setSelection; custom_scrolling is cleared once it is done.
					viewGrid.post(() -> {
						try {
							viewGrid.requestFocusFromTouch();
							viewGrid.setSelection(selected_position);
							viewGrid.requestFocus();
							custom_scrolling = false;
						} catch (Exception err) {
							ErrorHandler.PrintError(err);
						}
					});
				}
			} catch (Exception err) {
				ErrorHandler.PrintError(err);
			}
		}
		public void FixSizes() {
			if (fixed_columns > 0) return;
			int[] result = DataManager.FixGridColumns(viewGrid);
			// Locks the column count only when the values at indexes 1 and 2 of the result are
			// positive and equal; otherwise it keeps 0 so the next call recomputes.
			fixed_columns = result[1] > 0 && result[1] == result[2] ? result[1] : 0;
		}
		@Override
		public int getCount() {
			return grid_items_all != null ? grid_items_all.size() : 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Get data item for this position and make sure the position is tagged in case something happens in between
			try {
				// The position is stored on the product so it stays available while the view is
				// reused.
				Product product = grid_items_all.get(position);
				product.position = position;
				Product.ViewHolder holder;
				if (convertView == null) holder = new Product.ViewHolder();
				else holder = (Product.ViewHolder)convertView.getTag(R.string.tag_viewholder);
				//Check if there is already a view to use
				if (convertView == null) {
					convertView = layoutInflater.inflate(layoutId, parent, false);
					holder.FindViews(convertView);
					// Listeners are attached only to new views; they read the product from the
					// tag, so recycled views need no new listeners.
					convertView.setOnClickListener(click_row);
					convertView.setOnLongClickListener(long_click_row);
				}
				//Give a reference position for the click events
				convertView.setTag(R.string.tag_structure, product);
				// The button carries its own tag, so the basket click resolves the product without
				// reaching the row.
				holder.viewAddToBasket.setTag(R.string.tag_structure, product);
				// Here the view is returned with updated tags but without rebinding its content.
				if (position == 0 && viewGrid.getFirstVisiblePosition() > 1) return convertView;
				//Manage views according to data
				if (product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull(product.images[0]))
					ImageDownloader.DownloadImage(product.images[0], holder.viewImage, 0, true);
				else
					ImageDownloader.DownloadImage(0, holder.viewImage, 0, true);
				holder.viewTitle.setText(product.title);
				holder.viewCategory.setText(product.category);
				holder.viewAvailability.setText(product.availability);
				// The "#PRICE#" placeholder in the resource string is replaced, and the row is
				// hidden when there is no value.
				holder.viewPriceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(product.price_last_30)));
				holder.viewPriceLast30.setVisibility(Strings.isEmptyOrNull(product.price_last_30) ? View.GONE : View.VISIBLE);
				holder.viewPriceOld.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(product.price_old)));
				holder.viewPriceOld.setVisibility(Strings.isEmptyOrNull(product.price_old) ? View.GONE : View.VISIBLE);
				holder.viewPrice.setText(product.price);
				holder.viewPer.setText(product.id);
				holder.viewRating.setImageResource(product.GetRatingImageId());
				holder.viewAddToBasket.setText(product.isSuperCode ? R.string.product_view_more : R.string.product_add_to_basket);
				// For super-code products, the button opens the product like a row tap instead of
				// adding it to the basket.
				holder.viewAddToBasket.setOnClickListener(product.isSuperCode ? click_row : click_basket);
			} catch (Exception err) {
				ErrorHandler.PrintError(err);
			}
			return convertView;
		}
	}
}
