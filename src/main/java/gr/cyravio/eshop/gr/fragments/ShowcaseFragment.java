/*
 * Shows a store showcase screen with a banner pager, rows of text buttons, and two tabbed grids:
 * suggested products and subcategories. SetInitialArguments has to run first, because it derives
 * the cache file names and deep links from the id and the extra bundle values. onCreateView then
 * either downloads the page XML on a background thread and parses it with parseXML, or, when the
 * cache is fresh, restores the already parsed lists from a serialized file. Both paths end by
 * posting run_update_data to the UI thread, which refreshes the adapters, builds the buttons,
 * picks the starting tab and begins loading filters. The list fields are shared between the
 * background parser, the adapters and the UI runnables, and StoreAndDestroy detaches the adapters
 * and nulls the views and lists.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.ListFiltersDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.parsers.FiltersParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.ListFilterGroup;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.Subcategory;
import gr.cyravio.eshop.gr.structures.appFragment;
import gr.cyravio.eshop.gr.views.BannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The backstack and deep link fields it sets (NAVIGATOR_TAG, UNIQUE_TAG, BREADCRUMB_TITLE,
 * DEEP_LINK_*) are inherited from appFragment.
 */
public class ShowcaseFragment extends appFragment {

	/**
	 * Set to true in onCreateView before any data arrives, and cleared at the end of the first
	 * SelectTab call. While it is true, switching to the suggested tab skips the fade.
	 */
	private boolean first_render;

	private View viewBase;
	private TextView viewFilters;
	private BannerView viewBanners;
	private nvkGridView viewGridSuggested, viewGridSubcategories;
	/**
	 * The currently selected tab. The tab click handlers flip it, and run_update_data forces it
	 * whenever only one of the two lists has items.
	 */
	private boolean viewingSuggested = true;

	/**
	 * banners feed the pager. buttons reuse the Banner type for text buttons, which go in the top
	 * or bottom container according to position_bottom.
	 */
	private ArrayList<Banner> banners, buttons;
	private ArrayList<Product> suggested;
	private ArrayList<Subcategory> subcategories;
	/**
	 * Parsed from a separate filters file for main_subcategory. It is counted by FixFilterButton
	 * and handed to the filters dialog.
	 */
	private ArrayList<ListFilterGroup> filters_list;
	private GridSuggestedAdapter gridSuggestedAdapter;
	private GridSubcategoriesAdapter gridSubcategoriesAdapter;
	/**
	 * Created once and reused for every indicator animation, so the leftMargin left by the
	 * previous animation becomes the next start point.
	 */
	private LinearLayout.LayoutParams lpIndicator;

	public static final String PARAM_ID = "id";
	/**
	 * DATA_ID comes from the "id" argument or is generated. DATA_EXTRA holds the other bundle
	 * entries and is sent as extra request parameters. DATA_EXTRA_STRING is appended to the file
	 * names and links.
	 */
	private String DATA_ID, DATA_EXTRA_STRING;
	private Map<String, String> DATA_EXTRA = new HashMap<>();

	/**
	 * fragmentFile holds the raw page XML, serialFile holds the serialized parsed map, and
	 * fileFilters is the filters XML named after the main subcategory id.
	 */
	private File fragmentFile, fileFilters, serialFile;
	private int parse_retry = 0;
	/**
	 * The first linkcategory entry when it has filters. parseXML removes it from the grid list,
	 * and it drives the show-all button and the filters button.
	 */
	private Subcategory main_subcategory;

	private TextView viewGridSuggestedAll;

	/**
	 * Adapters are detached before the fields are nulled, so the grids stop calling back into
	 * adapters that read the lists being released. DATA_ID and the file fields are kept.
	 */
	@Override
	public void StoreAndDestroy() {

		if (viewGridSuggested != null) {
			viewGridSuggested.setAdapter(null);
		}
		if (viewGridSubcategories != null) {
			viewGridSubcategories.setAdapter(null);
		}
		if (viewBanners != null) {
			viewBanners.ClearContents();
		}
		viewBase = null;
		viewFilters = null;
		viewBanners = null;
		viewGridSuggested = null;
		viewGridSubcategories = null;
		banners = null;
		buttons = null;
		suggested = null;
		subcategories = null;
		filters_list = null;
		main_subcategory = null;
		gridSuggestedAdapter = null;
		gridSubcategoriesAdapter = null;
		lpIndicator = null;
		viewGridSuggestedAll = null;
	}

	@Override
	public void OnFinish()
	{
		super.OnFinish();
		// Runs after the base class finish, so cleanup happens last.
		StoreAndDestroy();
	}

	@Override
	public void SetInitialArguments(Bundle args) {
		
		if (args != null) {
			if (args.containsKey(PARAM_ID)) {
				DATA_ID = Strings.NullToEmpty(args.getString(PARAM_ID));
			}
		}

		// Fix data for file naming conventions

		if (Strings.isEmptyOrNull(DATA_ID)) {
			// With no id given, the MD5 of the current time in milliseconds gives each such open
			// its own cache file name, so it is never served from another page's cache.
			DATA_ID = LocalFiles.MD5Filename("" + System.currentTimeMillis());
		}
		// The returned extras string is UTF-8 encoded and appended to the file name and every
		// link, so requests with different extras get separate cache files.
		DATA_EXTRA_STRING = DataManager.HandleFragmentBundles(args, DATA_EXTRA, new String[] {PARAM_ID});
		
		// Set files to use
		
		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_showcase_###.xml".replace("###", DATA_ID) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING)));
		// The serialized-object file is derived from the XML file, so the two always share the
		// same id and extras.
		serialFile = DataManager.SetSerialFile(fragmentFile);

		// Set urls

		SetBackstack("showcase", "\u2026", "eshopgr://showcase/id=" + DATA_ID + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING)), false);
		// All three deep link forms end with the id plus the encoded extras. Only the web form
		// encodes the id itself as well.
		DEEP_LINK_SCHEME = "eshopgr://showcase/id=" + DATA_ID + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING));
		DEEP_LINK_URL = "http://app.store.example/showcase/id=" + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_ID)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING));
		DEEP_LINK_APP = "android-app://gr.cyravio.eshop.gr/eshopgr/showcase/id=" + DATA_ID + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING));

	}

	@Override
	public void onStop() {
		
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		try {
			// Dismissed at the end of run_update_data, or by the download runnable when it fails.
			LoadingDialog.Show();

			try {
				// If inflation throws, viewBase stays null. The following calls then throw and are
				// caught by the outer handler.
				viewBase = inflater.inflate(R.layout.fragment_showcase, container, false);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
			ManageViews();

			// Set before any background work starts, so the first SelectTab run after the data
			// arrives switches to suggested without animating.
			first_render = true;

			// Should we download from server?

			if (DataManager.ShouldRequestFileFromServer(fragmentFile, serialFile, 1l*60l*60l*1000l)) {
				// This branch runs when the cache needs refreshing, with a maximum age of
				// 1*60*60*1000 = 3,600,000 ms (one hour). The scroll content stays hidden until
				// run_update_data makes it visible.
				viewBase.findViewById(R.id.fragment_scroll).setVisibility(View.GONE);
				viewingSuggested = true; // Always start with suggested products so we can see something
				Threads.RunOnBackground(run_bg_download_xml);
			}
			// ... or maybe our serialized object file is ok?
			else {
				// A fresh cache restores the lists from the serialized file, which avoids both the
				// network and XML parsing.
				Threads.RunOnBackground(run_bg_read_serial_file);
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return viewBase;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The suggested grid recomputes its columns for the new width unless a fixed count has
		// already been locked in.
		super.onConfigurationChanged(newConfig);
		if (gridSuggestedAdapter != null) {
			gridSuggestedAdapter.onConfigurationChanged();
		}
		// Re-measures the indicator after its 100 ms delay, without animating, so it lines up with
		// the tab labels at the new width.
		FixIndicatorWidth(false);
	}

	private void ManageViews()
	{
		try {
			// Looks up all views once and keeps them in fields for the runnables and the adapters.
			viewBanners = (BannerView) viewBase.findViewById(R.id.fragment_pager);
			viewGridSuggested = (nvkGridView) viewBase.findViewById(R.id.showcase_grid_suggested);
			viewGridSubcategories = (nvkGridView) viewBase.findViewById(R.id.showcase_grid_categories);
			viewGridSuggestedAll = (TextView) viewBase.findViewById(R.id.showcase_grid_suggested_all);

			viewGridSuggested.style = nvkGridView.STYLE.WRAP_CONTENTS;
			// The adapter receives null data because it reads the fragment's suggested list
			// directly.
			gridSuggestedAdapter = new GridSuggestedAdapter(getActivity(), R.layout.grid_item_product, null);
			viewGridSuggested.setAdapter(gridSuggestedAdapter);

			viewGridSubcategories.style = nvkGridView.STYLE.WRAP_CONTENTS;
			// Columns auto-fit to category_grid_item_width, and extra horizontal room is spread as
			// spacing between columns rather than widening the items.
			viewGridSubcategories.setNumColumns(nvkGridView.AUTO_FIT);
			viewGridSubcategories.setHorizontalSpacing(0);
			viewGridSubcategories.setVerticalSpacing(Metrics.DIPS_10);
			viewGridSubcategories.setColumnWidth((int) getResources().getDimension(R.dimen.category_grid_item_width));
			viewGridSubcategories.setStretchMode(nvkGridView.STRETCH_SPACING);
			viewGridSubcategories.setPadding(Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08);
			gridSubcategoriesAdapter = new GridSubcategoriesAdapter(getActivity(), R.layout.fragment_category_grid_item, null);
			viewGridSubcategories.setAdapter(gridSubcategoriesAdapter);
			viewGridSubcategories.setOnItemClickListener((parent, view, position, id) -> {
				try {
					// The Subcategory comes from the tag that GridSubcategoriesAdapter.getView
					// sets on each item view.
					Subcategory subcategory = (Subcategory) (view != null?view.getTag():null);
					if (subcategory != null && !Strings.isEmptyOrNull(subcategory.link)) {
						UrlParser.ParseLink(subcategory.link);
					}
				}
				catch (Exception e1) {
					ErrorHandler.PrintError(e1);
				}
			});

			// Filters button actions
			
			viewFilters = (TextView) viewBase.findViewById(R.id.showcase_filters);
			
			// Indicator switches

			viewBase.findViewById(R.id.showcase_show_suggested).setOnClickListener(v -> {
				try {
					// Returns early when this tab is already selected, so repeated taps do not
					// restart the fade or the indicator animation.
					if (viewingSuggested) return ;
					viewingSuggested = true;
					SelectTab(true);
				}
				catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
			});

			viewBase.findViewById(R.id.showcase_show_categories).setOnClickListener(v -> {
				try {
					if (!viewingSuggested) return ;
					viewingSuggested = false;
					SelectTab(true);
				}
				catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
			});

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Runs on the UI thread after either the download-and-parse path or the serialized restore has
	 * filled the list fields. It dismisses the loading dialog even if a step throws.
	 */
	private final Runnable run_update_data = () -> {
		try {

			// Banners Update

			if (!viewBanners.hasContents() && banners != null && banners.size() > 0) {
				// Contents are set only the first time. On later runs the pager already holds
				// banners and its auto change is restarted instead.
				viewBanners.setContents(banners);
			} else if (viewBanners.hasContents()) {
				viewBanners.startAutoChange();
			}

			// Content Update

			gridSuggestedAdapter.notifyDataSetChanged();
			viewGridSuggested.setVisibility((suggested != null && suggested.size() != 0) ? View.VISIBLE : View.GONE);

			// The "see all" link under the grid needs both a main subcategory link and at least
			// one suggested product.
			viewGridSuggestedAll.setVisibility((main_subcategory == null || Strings.isEmptyOrNull(main_subcategory.link) || suggested == null || suggested.size() == 0) ? View.GONE : View.VISIBLE);

			gridSubcategoriesAdapter.notifyDataSetChanged();
			viewGridSubcategories.setVisibility((subcategories != null && subcategories.size() != 0) ? View.VISIBLE : View.GONE);

			// Indicator Tabs and Switches Update
			
			viewBase.findViewById(R.id.showcase_show_suggested).setEnabled(suggested != null && suggested.size() > 0);
			viewBase.findViewById(R.id.showcase_show_categories).setEnabled(subcategories != null && subcategories.size() > 0);
			// When exactly one list has items, the tab is forced to it. When both or neither have
			// items, the current choice is kept.
			if ((suggested == null || suggested.size() == 0) && (subcategories != null && subcategories.size() > 0)) {
				viewingSuggested = false;
			} else if ((suggested != null && suggested.size() > 0) && (subcategories == null || subcategories.size() == 0)) {
				viewingSuggested = true;
			}

			// We need to use delay so the view dimensions are 100% after UI thread messages' processing.
			viewBase.postDelayed(() -> SelectTab(false), 100);

			// Should be show any buttons?

			View viewButtonShowAll = viewBase.findViewById(R.id.showcase_show_all);
			// With a main subcategory, the show-all button and the filters button are configured
			// from it. Without one but with subcategories, the button block is hidden and the
			// categories tab is selected.
			if (main_subcategory != null) {
				if (!Strings.isEmptyOrNull(main_subcategory.link)) {
					viewButtonShowAll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								UrlParser.ParseLink(main_subcategory.link);
							} catch (Exception e) {
								ErrorHandler.PrintError(e);
							}
						}
					});
					viewButtonShowAll.setVisibility(View.VISIBLE);

					// The link under the grid simply clicks the show-all button, so both use the
					// single listener set above.
					viewGridSuggestedAll.setOnClickListener(v -> viewButtonShowAll.performClick());

				} else {
					viewButtonShowAll.setVisibility(View.GONE);
				}
				if (main_subcategory.hasFilters) {
					viewFilters.setOnClickListener(v -> ShowListFiltersDialog());
					// Each main subcategory id gets its own filters cache file.
					fileFilters = new File(LocalFiles.CacheDirectory + "eshop_filters_###.xml".replace("###", main_subcategory.id));
					final Runnable runnable = () -> {
						try {
							String rawXml = LocalFiles.ReadFileContents(fileFilters);
							// The existing filters_list is passed to the parser along with the
							// file contents. The button is then refreshed on the UI thread,
							// because this runs in the background.
							filters_list = new FiltersParser().parseFiltersXML(rawXml, filters_list);
							Threads.RunOnUI(this::FixFilterButton); // get back to UI thread after everything is ready
						} catch (Exception e1) {
							ErrorHandler.PrintError(e1);
						}
					};
					// The filters file has a maximum age of 2*24*60*60*1000 = 172,800,000 ms (two
					// days). A stale or missing file is downloaded with the main subcategory id
					// plus the same extras as the page request.
					if (DataManager.ShouldRequestFileFromServer(fileFilters, 2l*24l*60l*60l*1000l)) {
						Threads.RunOnBackground(() -> {
							try	{
								Map<String, String> parameters = Remote.GetDefaultNameValuePairs();
								parameters.put(PARAM_ID, main_subcategory.id);
								if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) {
									for (String key : DATA_EXTRA.keySet()) {
										if (key == null) continue;
										parameters.put(key, DATA_EXTRA.get(key));
									}
								}
								if (RemoteFiles.DownloadFile("https://www.store.example/android/filtersx.php", fileFilters, parameters)) {
									// A downloaded file of one byte or less is treated as empty
									// and is not parsed.
									if (fileFilters.exists() && fileFilters.canRead() && fileFilters.length() > 1) {
										Threads.RunOnBackground(runnable);
									}
								}
							}
							catch (Exception e1) {
								ErrorHandler.PrintError(e1);
							}
						});
					}
					// parse the cached filters if we have none yet
					else if (filters_list == null || filters_list.size() == 0) {
						// A fresh filters file is parsed only when no filters are loaded yet, so a
						// second run_update_data does not parse it again.
						Threads.RunOnBackground(runnable);
					}
				}
			} else if (subcategories != null && subcategories.size() > 0) {
				try {
					viewBase.findViewById(R.id.showcase_buttons).setVisibility(View.GONE);
				}
				catch (Exception e) {
				}
				// Selects the categories tab directly without animating, because the suggested
				// list is either empty or unused on this page.
				viewingSuggested = false;
				SelectTab(false);
				try {
					viewBase.findViewById(R.id.showcase_show_categories).performClick();
				}
				catch (Exception e) {
				}
			}

			// Applied immediately so the button starts hidden. The background filter parse calls
			// it again once the list has items.
			FixFilterButton();

			// Fix Buttons


			boolean hasTopButtons = false;
			// Buttons are paired two per row, separately for the top and bottom containers.
			// Example: three top buttons A, B, C give row 1 [A, B] and row 2 [C, placeholder], and
			// row 2 gets a 5 dp top margin.
			boolean hasBottomButtons = false;
			LinearLayout featuredRowTop = null;
			LinearLayout featuredRowBottom = null;
			LinearLayout viewTopButtons = (LinearLayout) viewBase.findViewById(R.id.showcase_top_buttons);
			LinearLayout viewBottomButtons = (LinearLayout) viewBase.findViewById(R.id.showcase_bottom_buttons);
			Banner latestTopButton = null;
			Banner latestBottomButton = null;
			if (buttons != null && buttons.size() > 0) {
				// A transparent divider DIPS_05 wide is shown only between the two buttons of a
				// row, acting as a gap.
				ShapeDrawable dividerDrawable = new ShapeDrawable();
				dividerDrawable.setIntrinsicWidth(Metrics.DIPS_05);
				dividerDrawable.setAlpha(0);
				for (Banner button : buttons) {
					// Buttons without a title are skipped entirely. They create no row and do not
					// mark their container as having buttons.
					if (Strings.isEmptyOrNull(button.title)) continue;
					boolean bottomPosition = button.position_bottom;
					LinearLayout currentContainer = bottomPosition ? featuredRowBottom : featuredRowTop;
					if (bottomPosition) {
						hasBottomButtons = true;
						latestBottomButton = button;
					} else {
						hasTopButtons = true;
						latestTopButton = button;
					}
					// A new row is started when this position has no row yet or its current row
					// already holds two buttons.
					if (currentContainer == null || currentContainer.getChildCount() >= 2) {
						currentContainer = new LinearLayout(getActivity());
						currentContainer.setOrientation(LinearLayout.HORIZONTAL);
						currentContainer.setDividerDrawable(dividerDrawable);
						currentContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
						if (bottomPosition) {
							viewBottomButtons.addView(currentContainer, Views.newLayoutParams_Match_Wrap());
							if (viewBottomButtons.getChildCount() > 1) {
								Views.SetMarginTop(currentContainer, Metrics.DIPS_05);
							}
						} else {
							viewTopButtons.addView(currentContainer, Views.newLayoutParams_Match_Wrap());
							if (viewTopButtons.getChildCount() > 1) {
								Views.SetMarginTop(currentContainer, Metrics.DIPS_05);
							}
						}
					}
					// Adjust references if we create a new row
					if (bottomPosition) {
						// Remembers the row per position, so top and bottom buttons interleaved in
						// the list still fill their own rows.
						featuredRowBottom = currentContainer;
					} else {
						featuredRowTop = currentContainer;
					}

					nvkTextView buttonView = new nvkTextView(getActivity());
					buttonView.setTextAppearance(getActivity(), R.style.button_round);
					buttonView.SetHtmlText(button.title);
					// parseXML stores 0 when a colour is missing or unparsable, so 0 means "use
					// the default": black text and a light grey background.
					buttonView.setTextColor((button.color != 0)?button.color:Color.BLACK);
					if (button.back_color != 0) {
						buttonView.setBackgroundColor(button.back_color);
					} else {
						Views.setBackground(buttonView, R.drawable.button_light_grey);
					}
					buttonView.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
					buttonView.setMinHeight(Metrics.DIPS_35);
					buttonView.setGravity(Gravity.CENTER);
					if (!Strings.isEmptyOrNull(button.link)) {
						buttonView.setOnClickListener(v -> UrlParser.ParseLink(button.link));
					}
					// Zero width with weight 1 splits the row equally between its two children.
					currentContainer.addView(buttonView, Views.newLayoutParams(0f, ViewGroup.LayoutParams.WRAP_CONTENT));
					Views.setWeight(buttonView, 1);
				}
			}
			// Fill a single-button row with an empty placeholder
			if (featuredRowTop != null && latestTopButton != null && featuredRowTop.getChildCount() == 1) {
				// A lone button in the last row gets a weighted empty view next to it, so it keeps
				// half the width instead of stretching across.
				View noButtonView = new View(getActivity());
				featuredRowTop.addView(noButtonView, Views.newLayoutParams(0f, Metrics.DIPS_01));
				Views.setWeight(noButtonView, 1);
			}
			if (featuredRowBottom != null && latestBottomButton != null && featuredRowBottom.getChildCount() == 1) {
				View noButtonView = new View(getActivity());
				featuredRowBottom.addView(noButtonView, Views.newLayoutParams(0f, Metrics.DIPS_01));
				Views.setWeight(noButtonView, 1);
			}
			viewTopButtons.setVisibility(hasTopButtons ? View.VISIBLE : View.GONE);
			viewBottomButtons.setVisibility(hasBottomButtons ? View.VISIBLE : View.GONE);

			// Reveals the content that onCreateView hid while downloading.
			viewBase.findViewById(R.id.fragment_scroll).setVisibility(View.VISIBLE);
			
			if (suggested != null && suggested.size() > 0) {
				GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_showcase), suggested);
			}
			
			GAnalytics.SendScreen(getActivity(), "showcase", BREADCRUMB_TITLE);

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		LoadingDialog.Dismiss();
	};

	/**
	 * Requests the page XML with the default parameters plus the id and every non-null extra. On
	 * any failure it deletes the cached file, dismisses loading, and shows a message whose button
	 * pops this fragment off the navigator.
	 */
	private final Runnable run_bg_download_xml = () -> {
		try
		{
			Map<String, String> parameters = Remote.GetDefaultNameValuePairs();
			parameters.put(PARAM_ID, DATA_ID);
			if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) {
				for (String key : DATA_EXTRA.keySet()) {
					if (key == null) continue;
					parameters.put(key, DATA_EXTRA.get(key));
				}
			}
			if (RemoteFiles.DownloadFile("https://www.store.example/android/linksx.php", fragmentFile, parameters))
			{
				if (fragmentFile.exists() && fragmentFile.canRead() && fragmentFile.length() > 1) {
					// parseXML fills the list fields on this background thread before
					// run_update_data is posted, so the UI only sees complete lists.
					if (parseXML()) {

						Threads.RunOnUI(run_update_data);

					} else {
						// The cached XML is deleted so the next visit downloads it again instead
						// of reparsing bad data.
						fragmentFile.delete();
						LoadingDialog.Dismiss();
						Threads.RunOnUI(() -> Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, FragmentNavigator::popBack));
					}
				} else {
					fragmentFile.delete();
					LoadingDialog.Dismiss();
					Threads.RunOnUI(() -> Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, FragmentNavigator::popBack));
				}
			} else {
				fragmentFile.delete();
				LoadingDialog.Dismiss();
				Threads.RunOnUI(() -> Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, FragmentNavigator::popBack));
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	};

	/**
	 * The map keys read here must match those parseXML writes into the serialized file.
	 */
	private final Runnable run_bg_read_serial_file = () -> {
		try
		{
			// Read serialized objects from file
			
			@SuppressWarnings("unchecked")
			Map<String, Object> values = (Map<String, Object>) Serializer.StringToObject(LocalFiles.ReadFileContents(serialFile));
			
			// Update the browsing history
			SetBackstack(NAVIGATOR_TAG, (String) values.get("fragment_title"), UNIQUE_TAG, false);
			HistoryFragment.UpdateHistory(ShowcaseFragment.this);

			// Unchecked casts: a map whose values have other types throws here, which triggers the
			// download fallback below.
			banners = (ArrayList<Banner>) values.get("banners");
			buttons = (ArrayList<Banner>) values.get("buttons");
			subcategories = (ArrayList<Subcategory>) values.get("subcategories");
			suggested = (ArrayList<Product>) values.get("suggested");
			main_subcategory = (Subcategory) values.get("main_subcategory");
			
			Threads.RunOnUI(run_update_data);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			// Any failure, including a missing or corrupt serial file, falls back to downloading
			// on this same background thread.
			run_bg_download_xml.run(); // download again in case of error
		}
	};
	

	/**
	 * When only one tab has items, the indicator spans the full width. Otherwise, after 100 ms (so
	 * layout has measured the labels), it takes the selected label's width and, when not
	 * animating, moves to its left edge. When animating, SelectTab's animation sets the margin.
	 */
	private void FixIndicatorWidth(boolean animate)
	{
		try {
			View viewCategories = (TextView) viewBase.findViewById(R.id.showcase_show_categories);
			View viewSuggested = (TextView) viewBase.findViewById(R.id.showcase_show_suggested);
			View viewIndicator = viewBase.findViewById(R.id.showcase_show_indicator);
			boolean hasSuggested = (suggested != null && suggested.size() > 0);
			boolean hasCategories = (subcategories != null && subcategories.size() > 0);

			// No indicator to display

			if (!hasSuggested || !hasCategories) {
				Views.SetWidth(viewIndicator, LinearLayout.LayoutParams.MATCH_PARENT);
			} 
			
			// Indicator is visible
			
			else {
				final View currentView = viewingSuggested ? viewSuggested : viewCategories;
				currentView.postDelayed(() -> {
					try {
						Views.SetWidth(viewIndicator, currentView.getMeasuredWidth());
						if (!animate) Views.setMargin(viewIndicator, currentView.getLeft(), 0, 0, 0);
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}, 100);
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}


	/**
	 * Styles the selected label bold black and the other gray, swaps the two containers, hides
	 * labels for empty lists, then sizes and optionally slides the indicator.
	 */
	private void SelectTab(boolean animate)
	{
		try {
			final TextView viewCategories = (TextView) viewBase.findViewById(R.id.showcase_show_categories);
			TextView viewIndicatorEnd = viewCategories;
			TextView viewSuggested = (TextView) viewBase.findViewById(R.id.showcase_show_suggested);
			final View layoutCategories = viewBase.findViewById(R.id.showcase_categories_container);
			final View layoutSuggested = viewBase.findViewById(R.id.showcase_suggested_container);
			final View viewIndicator = viewBase.findViewById(R.id.showcase_show_indicator);

			// Change the semantic visual state of the texts to denote selection

			if (viewingSuggested) {
				Views.MakeTextNormal(viewCategories);
				viewCategories.setTextColor(Color.GRAY);
				Views.MakeTextBold(viewSuggested);
				viewSuggested.setTextColor(Color.BLACK);

				// The containers are swapped only when the other one is currently showing, so
				// calling this again for the same tab changes no visibility.
				if (layoutCategories.getVisibility() == View.VISIBLE) {
					if (!animate || first_render) {
						layoutCategories.setVisibility(View.GONE);
						layoutSuggested.setVisibility(View.VISIBLE);
					} else {
						// Fades out over 150*2 = 300 ms, then swaps visibility and fades the
						// suggested container in over another 300 ms.
						Animations.FadeOut(layoutCategories, 150*2, () -> {
							try {
								layoutCategories.setVisibility(View.GONE);
								layoutSuggested.setVisibility(View.VISIBLE);
								Animations.FadeIn(layoutSuggested, 150*2, true);
							} catch (Exception e1) {
								ErrorHandler.PrintError(e1);
							}
						}, true);
					}
				}
			} else {
				Views.MakeTextNormal(viewSuggested);
				viewSuggested.setTextColor(Color.GRAY);
				Views.MakeTextBold(viewCategories);
				viewCategories.setTextColor(Color.BLACK);
				if (layoutSuggested.getVisibility() == View.VISIBLE) {
					if (animate) {
						Animations.FadeOut(layoutSuggested, 150*2, () -> {
							try {
								layoutSuggested.setVisibility(View.GONE);
								layoutCategories.setVisibility(View.VISIBLE);
								Animations.FadeIn(layoutCategories, 150*2, true);
							} catch (Exception e1) {
								ErrorHandler.PrintError(e1);
							}
						}, true);
					} else {
						layoutSuggested.setVisibility(View.GONE);
						layoutCategories.setVisibility(View.VISIBLE);
					}
				}
			}
			// Cleared after the first call, so later switches to suggested use the fade.
			this.first_render = false;

			boolean hasSuggested = (suggested != null && suggested.size() > 0);
			boolean hasCategories = (subcategories != null && subcategories.size() > 0);

			viewSuggested.setVisibility(hasSuggested?View.VISIBLE:View.GONE);
			viewCategories.setVisibility(hasCategories?View.VISIBLE:View.GONE);

			FixIndicatorWidth(animate);

			// Do we have to animate the indicator?

			if (animate && hasSuggested && hasCategories) {
				// Animate
				if (lpIndicator == null) lpIndicator = new LinearLayout.LayoutParams(Metrics.DIPS_02, Metrics.DIPS_04);
				// The indicator slides toward the label of the newly selected tab.
				// viewIndicatorEnd defaults to the categories label.
				if (viewingSuggested) viewIndicatorEnd = viewSuggested;
				// The start is wherever the previous animation left the shared params. New params
				// start at a left margin of 0.
				final int startMargin = lpIndicator.leftMargin;
				final int endMargin = viewIndicatorEnd.getLeft();
				final TextView viewIndicatorEndFinal = viewIndicatorEnd;
				Animations.ValueAnimation(viewIndicator, 0, 1000, 500l, (message -> {
					try {
						int value = message.arg1;
						// Values run 0 to 1000 over 500 ms and are used as a fraction. Example:
						// start 0, end 300, value 500 gives 0 + 300 * 0.5 = 150.
						lpIndicator.leftMargin = startMargin + (int) ((endMargin - startMargin)*(value/1000f));
						viewIndicator.setLayoutParams(lpIndicator);
					} catch (Exception e1) {
						ErrorHandler.PrintError(e1);
					}
					return true;
				})).setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							// Snaps to the label's exact left edge in case the last animated value
							// stopped short of 1000.
							lpIndicator.leftMargin = viewIndicatorEndFinal.getLeft();
							viewIndicator.setLayoutParams(lpIndicator);
						} catch (Exception e1) {
							ErrorHandler.PrintError(e1);
						}
					}
				});
				((ScrollView) viewBase.findViewById(R.id.fragment_scroll)).smoothScrollTo(0, 0);
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	private void FixFilterButton()
	{
		try {
			if (viewFilters == null) return ;
			// The button is highlighted (yellow text and icon) when at least one filter is
			// selected.
			boolean filters_active = (DataManager.CountListSelectedFilters(filters_list) > 0);
			Views.setBackground(viewFilters, filters_active?R.drawable.filter_selected_bg:R.drawable.filter_bg);
			viewFilters.setTextColor(getResources().getColor(filters_active?R.color.app_yellow:R.color.black));
			viewFilters.setCompoundDrawablesWithIntrinsicBounds(0, 0, filters_active?R.drawable.filter_icon_yellow:R.drawable.filter_icon_plain, 0);
			// INVISIBLE rather than GONE keeps the button's space in the layout while filters are
			// absent or still loading.
			viewFilters.setVisibility((main_subcategory != null && main_subcategory.hasFilters && filters_list != null && filters_list.size() > 0) ? View.VISIBLE : View.INVISIBLE);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with onPause, so the pager only cycles while the fragment is resumed.
		if (viewBanners != null) viewBanners.startAutoChange();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (viewBanners != null) viewBanners.stopAutoChange();
	}


	/**
	 * Backed by an empty internal list, with getCount and getView reading the fragment's suggested
	 * field, so reassigning that field and calling notifyDataSetChanged is enough to refresh.
	 */
	private class GridSuggestedAdapter extends ArrayAdapter<Product> {

		private LayoutInflater layoutInflater;
		/**
		 * Once positive, the column count is locked and FixSizes and onConfigurationChanged stop
		 * recomputing it.
		 */
		private int fixed_columns = 0;

		public GridSuggestedAdapter(Context context, int resource, ArrayList<Product> objects) {
			// fixed_columns is still 0 at this point, so construction ends by calling FixSizes.
			super(context, resource, new ArrayList<Product>()); // we don't want to handle the data ourselves
			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (fixed_columns > 0) {
				try {
					viewGridSuggested.setNumColumns(fixed_columns);
				} catch (Exception e) {
				}
				return ;
			}
			FixSizes();
		}

		@Override
		public void notifyDataSetChanged() {
			// Columns are recomputed before the grid is told to redraw, so the redraw uses the new
			// count.
			FixSizes();
			super.notifyDataSetChanged();
		}

		public void onConfigurationChanged() {
			if (fixed_columns != 0) {
				return ;
			}
			notifyDataSetChanged();
		}

		public void FixSizes()
		{
			try {
				if (fixed_columns > 0) return ;
				int[] columns_stretch = DataManager.FixGridColumns(viewGridSuggested);
				int forced_columns = columns_stretch[1];
				// The count is locked only when element 1 returned by FixGridColumns is positive
				// and equals element 2. Otherwise it stays 0 and is recomputed on the next
				// refresh.
				fixed_columns = (forced_columns > 0 && forced_columns == columns_stretch[2])?forced_columns:0;
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}

		@Override
		public int getCount() {
			return (suggested != null) ? suggested.size() : 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = layoutInflater.inflate(R.layout.grid_item_product, null);
			try {
				final Product product = suggested.get(position);
				// Records the grid position on the product object itself.
				product.position = position;
				ImageView image = (ImageView) convertView.findViewById(R.id.grid_item_product_image);
				ImageView viewRating = (ImageView) convertView.findViewById(R.id.grid_item_product_rating);
				TextView title = (TextView) convertView.findViewById(R.id.grid_item_product_title);
				TextView category = (TextView) convertView.findViewById(R.id.grid_item_product_category);
				TextView viewAvailability = (TextView) convertView.findViewById(R.id.grid_item_product_availability);
				TextView viewPriceLast30 = (TextView) convertView.findViewById(R.id.grid_item_product_price_last_30);
				TextView viewPriceOld = (TextView) convertView.findViewById(R.id.grid_item_product_price_old);
				TextView viewPrice = (TextView) convertView.findViewById(R.id.grid_item_product_price);
				TextView id = (TextView) convertView.findViewById(R.id.grid_item_product_id);
				TextView addToBasket = (TextView) convertView.findViewById(R.id.grid_item_product_add_to_basket);

				if (product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull(product.images[0])) {
					ImageDownloader.DownloadImage(product.images[0], image, 0, true);
				} else {
					// Passes 0 instead of a URL when the product has no usable first image.
					ImageDownloader.DownloadImage(0, image, 0, true);
				}
				title.setText(product.title);
				category.setText(product.category);
				viewAvailability.setText(product.availability);
				// The #PRICE# token in the string resource is replaced with the formatted price.
				// The row is hidden when the raw value is empty.
				viewPriceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(product.price_last_30, false))));
				viewPriceLast30.setVisibility(Strings.isEmptyOrNull(product.price_last_30) ? View.GONE : View.VISIBLE);
				viewPriceOld.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(product.price_old, false))));
				viewPriceOld.setVisibility(Strings.isEmptyOrNull(product.price_old) ? View.GONE : View.VISIBLE);
				viewPrice.setText(DataManager.fixPrice(product.price, true));
				// INVISIBLE keeps the cell height consistent with cells that have a price.
				viewPrice.setVisibility((product.price != null) ? View.VISIBLE : View.INVISIBLE);
				id.setText(product.id);
				viewRating.setImageResource(product.GetRatingImageId());
				addToBasket.setText(product.isSuperCode?R.string.product_view_more:R.string.product_add_to_basket);

				addToBasket.setOnClickListener(v -> {
					try {
						// Taps are ignored when there is no price or the price equals the
						// localized "exhausted" text.
						if (product == null || product.price == null || product.price.equals(getString(R.string.exhausted))) return ;
						// Super-code products open their link instead of being added to the
						// basket.
						if (product.isSuperCode) {
							UrlParser.ParseLink(product.link);
							return ;
						}
						DataManager.AddToBasket(product);
						new BasketDialog(getActivity(), product);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				});
				// A null link clears the listener, so a recycled view does not keep opening the
				// previous product.
				convertView.setOnClickListener(product.link == null ? null : v -> {
					try {
						UrlParser.ParseLink(product.link);
						return;
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				});

			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Like the suggested adapter, it reads the fragment's subcategories list rather than its own
	 * data.
	 */
	private class GridSubcategoriesAdapter extends ArrayAdapter<Subcategory> {

		private int gridItemWidth, gridItemHeight;
		private LayoutInflater layoutInflater;

		public GridSubcategoriesAdapter(Context context, int resource, ArrayList<Subcategory> objects) {
			super(context, resource, new ArrayList<Subcategory>()); // we don't want to handle the data ourselves
			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridItemWidth = (int) getResources().getDimension(R.dimen.category_grid_item_width);
			gridItemHeight = (int) getResources().getDimension(R.dimen.category_grid_item_height);
		}

		@Override
		public int getCount() {
			return (subcategories != null) ? subcategories.size() : 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try {
				Subcategory item = subcategories.get(position);
				// Position 0 always gets a freshly inflated view. Other positions reuse
				// convertView when one is given.
				if (convertView == null || position == 0) convertView = layoutInflater.inflate(R.layout.fragment_category_grid_item, null);
				
				ImageView image = (ImageView) convertView.findViewById(R.id.category_grid_item_image);
				TextView title = (TextView) convertView.findViewById(R.id.category_grid_item_title);

				// The tag is what the grid's item click listener reads to find the subcategory's
				// link.
				convertView.setTag(item);
				if (item.image != null) {
					ImageDownloader.DownloadImage(item.image, image, 0, true);
				} else {
					ImageDownloader.DownloadImage(0, image, 0, true);
				}
				title.setText(item.title);
				title.setVisibility(item.title == null ? View.GONE : View.VISIBLE);
				// Each item is forced to the same dimension resources, so cells match the column
				// width set in ManageViews.
				convertView.setLayoutParams(new AbsListView.LayoutParams(gridItemWidth, gridItemHeight));
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
			
			return convertView;
		}
	}
	
	private void ShowListFiltersDialog()
	{
		// Does nothing without filters or without a main link to append filter parameters to.
		if (filters_list == null || filters_list.size() == 0 || main_subcategory == null || main_subcategory.link == null) {
			return ;
		}
		try {
			new ListFiltersDialog(getActivity(), filters_list, (new_list) -> {

				// A null result from the dialog navigates nowhere. Otherwise the main link plus
				// the filter parameters is opened.
				if (new_list == null) {
					return ;
				}
				try {
					UrlParser.ParseLink(main_subcategory.link + DataManager.getFiltersUrlParameters(new_list));
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}

			}, false).Show();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Runs on a background thread and replaces all four list fields. Each child tag is read in its
	 * own try block, so a missing tag leaves that field at its default. Any other failure posts
	 * the error with the file contents, deletes both cache files and returns false. On success,
	 * the lists are serialized for the next visit.
	 */
	private boolean parseXML() {

		Node n = null, n2 = null;
		NodeList nl = null;
		Element el = null;

		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities where the parser supports it
			try {
				// Unsupported features throw and are ignored, so parsing continues with the
				// factory defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(fragmentFile);
			Element docEle = doc.getDocumentElement();

			// Page Title

			try {
				// Uses the first pagetitle text as the breadcrumb title and records the page in
				// history.
				n = docEle.getElementsByTagName("pagetitle").item(0).getChildNodes().item(0);
				SetBackstack(NAVIGATOR_TAG, n.getNodeValue(), UNIQUE_TAG, false);
				HistoryFragment.UpdateHistory(this);
			} catch (Exception e) {
			}

			// Suggested products list

			try {
				suggested = new ArrayList<Product>();
				nl = docEle.getElementsByTagName("item");
				if (nl != null && nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						n = nl.item(i);
						if (n.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						el = (Element) n;
						Product item = new Product();
						try {
							n2 = el.getElementsByTagName("id").item(0);
							item.id = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("oem").item(0);
							item.oem = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("title").item(0);
							item.title = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("developer").item(0);
							item.developer = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("category").item(0);
							item.category = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("subcat2").item(0);
							item.subcategory = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("price").item(0);
							// Only the current price is formatted with the true flag, which is the
							// same flag the adapter uses when displaying it.
							item.price = DataManager.fixPrice(n2.getChildNodes().item(0).getNodeValue(), true);
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("price_old").item(0);
							item.price_old = DataManager.fixPrice(n2.getChildNodes().item(0).getNodeValue(), false);
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("price30").item(0);
							item.price_last_30 = DataManager.fixPrice(n2.getChildNodes().item(0).getNodeValue(), false);
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("avail").item(0);
							item.availability = item.FixAvailabilityText(n2.getChildNodes().item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("rating_number").item(0);
							// A non-numeric rating makes parseInt throw, leaving the product's
							// default rating.
							item.rating = Integer.parseInt(n2.getChildNodes().item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("link").item(0);
							item.link = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try
						{
							n2 = el.getElementsByTagName("max_quantity").item(0);
							item.max_quantity = Integer.parseInt(n2.getChildNodes().item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("image").item(0);
							// An empty image tag has no child node, so it yields null and the
							// product falls back to SetImageForList.
							String image = n2.getChildNodes().item(0) == null ? null : n2.getChildNodes().item(0).getNodeValue();
							if (!Strings.isEmptyOrNull(image)) {
								item.images = new String[] {image};
							} else {
								item.SetImageForList();
							}
						} catch (Exception e) {
						}
						if (suggested == null) return false;
						item.FixFloatPrices();
						suggested.add(item);
					}
				}
			} catch (Exception e) {
				throw e;
			}

			// Begin subcategories

			try {
				subcategories = new ArrayList<Subcategory>();
				nl = docEle.getElementsByTagName("linkcategory");
				if (nl != null && nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						n = nl.item(i);
						if (n.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						el = (Element) n;
						Subcategory item = new Subcategory();
						try {
							n2 = el.getElementsByTagName("linkid").item(0);
							item.id = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("linktype").item(0);
							// Only the exact text "1" marks the subcategory as having filters.
							item.hasFilters = n2.getChildNodes().item(0).getNodeValue().equals("1");
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("linkname").item(0);
							item.title = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("linkimg").item(0);
							item.image = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("linkscheme").item(0);
							item.link = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						if (subcategories == null) return false;
						subcategories.add(item);
					}
				}
			} catch (Exception e) {
				throw e;
			}

			// Begin pager

			try {
				banners = new ArrayList<Banner>();
				nl = docEle.getElementsByTagName("slide_item");
				if (nl != null && nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						n = nl.item(i);
						if (n.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						el = (Element) n;
						Banner item = new Banner();
						try {
							n2 = el.getElementsByTagName("slide_id").item(0);
							item.id = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("slide_image_url").item(0);
							item.image = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("slide_target_url").item(0);
							item.link = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("slide_share_link").item(0);
							item.share_link = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("slide_back_color").item(0);
							// parseColor throws on an unparsable value, leaving back_color at its
							// default.
							item.back_color = Color.parseColor(n2.getChildNodes().item(0).getNodeValue());
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("slide_scale_type").item(0);
							item.scale_type = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
							// Falls back to "center_crop" when the tag is missing or empty.
							item.scale_type = "center_crop";
						}
						if (banners == null) return false;
						banners.add(item);
					}
				}
			} catch (Exception e) {
				throw e;
			}

			// Action Buttons

			try {
				buttons = new ArrayList<Banner>();
				nl = docEle.getElementsByTagName("showcase_button");
				if (nl != null && nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						n = nl.item(i);
						if (n.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						el = (Element) n;
						Banner item = new Banner();
						try {
							n2 = el.getElementsByTagName("showcase_button_text").item(0);
							item.title = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("showcase_button_link").item(0);
							item.link = n2.getChildNodes().item(0).getNodeValue();
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("showcase_button_position").item(0);
							// Either "1" or "bottom" places the button in the bottom container.
							// Anything else, or a missing tag, keeps it at the top.
							item.position_bottom = n2.getChildNodes().item(0).getNodeValue().equals("1") || n2.getChildNodes().item(0).getNodeValue().equals("bottom");
						} catch (Exception e) {
						}
						try {
							n2 = el.getElementsByTagName("showcase_button_back_color").item(0);
							item.back_color = Color.parseColor(n2.getChildNodes().item(0).getNodeValue());
						} catch (Exception e) {
							item.back_color = 0;
						}
						try {
							n2 = el.getElementsByTagName("showcase_button_text_color").item(0);
							item.color = Color.parseColor(n2.getChildNodes().item(0).getNodeValue());
						} catch (Exception e) {
							item.color = 0;
						}
						if (buttons == null) return false;
						buttons.add(item);
					}
				}
			} catch (Exception e) {
				throw e;
			}

			// If the first category has filters, use it as the main category

			if (subcategories != null && subcategories.size() > 0 && subcategories.get(0).hasFilters) {
				// Example: linkcategory entries [A (linktype 1), B, C] make A the main subcategory
				// and leave [B, C] for the grid. If A has no filters, all three stay in the grid
				// and main_subcategory is unchanged.
				main_subcategory = subcategories.get(0);
				subcategories.remove(0);
			}

		} catch (Exception e) {
			// The error report includes the fragment tag and the full XML text for diagnosis.
			// Deleting both files forces a fresh download on the next visit.
			ErrorHandler.PostError(e, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + LocalFiles.ReadFileContents(fragmentFile));
			Log.e("XML", "SHOWCASE XML: " + LocalFiles.ReadFileContents(fragmentFile));
			fragmentFile.delete();
			serialFile.delete();
			return false;
		}

		// These keys and types are what run_bg_read_serial_file expects when it restores the page.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("fragment_title", BREADCRUMB_TITLE);
		values.put("banners", banners);
		values.put("buttons", buttons);
		values.put("subcategories", subcategories);
		values.put("suggested", suggested);
		values.put("main_subcategory", main_subcategory);
		try {
			// A failed serialization is only logged. The method still returns true, so the freshly
			// parsed data is shown anyway.
			LocalFiles.WriteStringToFile(serialFile, Strings.NullToEmpty(Serializer.ObjectToString(values)));
		}
		catch (Exception e1)
		{
			ErrorHandler.PrintError(e1);
		}

		return true;
	}

	/**
	 * Returns false on every call.
	 */
	public boolean BackPressed() {
		return false;
	}
}
