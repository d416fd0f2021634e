/*
 * Shows a newsletter screen in one of two modes: a web page or HTML string in a WebView, or a
 * native list of collapsible categories of two-part image tiles. onCreateView shows a loading
 * dialog and starts run_bg_manage_xml in the background. That runnable either downloads fresh XML,
 * reparses the cached XML, or restores a serialized map of the parsed fields. It then builds the
 * tile list when no web content is given, and posts a UI step that shows the chosen mode, restores
 * the scroll offset and downloads header images before tiles. parseXML, the restore path and the
 * builder share the instance fields, plus the static scale and opened-categories string in
 * PreferencesFragment. StoreAndDestroy nulls those fields, and the parse and build steps check for
 * null to stop.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkHorizontalScrollView;
import com.galneno.controls.views.nvkImageView;
import com.galneno.controls.views.nvkScrollView;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.NewsletterCategory;
import gr.cyravio.eshop.gr.structures.NewsletterTile;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the parsed newsletter, the views built from it and two cache files per parameter set; all
 * view work happens in the UI runnable posted at the end of run_bg_manage_xml.
 */
public class NewsletterFragment extends appFragment
{
	/**
	 * Argument key naming the tile id to expand, highlight and scroll to once the list is built.
	 */
	public static final String PARAM_TARGET = "target";

	/**
	 * Static, so it is shared by every instance in the process; only the first SetInitialArguments
	 * call in a process deletes the cached files, forcing a fresh download on the first visit.
	 */
	private static boolean first_time_here = true;
	/**
	 * Time of the last ManageViews call; when more than 15 minutes have passed, the WebView cache
	 * is cleared. It starts at 0, so the first call always clears.
	 */
	private static long last_time_here = 0;

	/**
	 * Filled by parseXML or by the serialized-map restore; a non-empty newsletter_url or
	 * newsletter_web_content selects web mode over the native list.
	 */
	private String newsletter_id, newsletter_title, newsletter_url, newsletter_web_content, offer_code, offer_date, newsletter_background_color;
	private boolean newsletter_always_expanded;
	private ArrayList<NewsletterCategory> categories;

	/**
	 * Scroll offset saved in onPause and reapplied by a posted scrollTo after the next load, but
	 * only when it is above 0.
	 */
	private int y_offset_on_pause;
	private View viewBase;
	private nvkScrollView viewScroll;
	private LinearLayout viewListContents;
	private nvkWebView viewWeb;
	private View viewZoomer;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * headers holds the category header images, resized by FixViews and downloaded first;
	 * scaled_tiles holds tile images in top/bottom pairs, resized on pinch and downloaded after
	 * the headers.
	 */
	private ArrayList<nvkImageView> headers, scaled_tiles;
	/**
	 * Set while building the tile whose id equals DATA_TARGET; used after that tile's first image
	 * loads to highlight it and centre it in both scroll directions.
	 */
	private HorizontalScrollView viewTargetScroll;
	private View viewTargetTile;
	/**
	 * fragmentFile holds the raw XML and serialFile the serialized parsed map; every error path
	 * deletes both together so they never disagree.
	 */
	private File fragmentFile, serialFile;
	private Runnable runDownloadImages;
	/**
	 * Extra bundle parameters, sent with the download request and folded into the cache file name
	 * through DATA_EXTRA_STRING.
	 */
	private Map<String, String> DATA_EXTRA = new HashMap<>();
	private String DATA_EXTRA_STRING, DATA_TARGET, requestedOfferCode;

	/**
	 * True while the native list is shown; decides whether onPause saves the scroll offset of
	 * viewScroll or of viewWeb.
	 */
	private boolean old_type_newsletter;

	/* TESTING */
	private long xml_download_duration, xml_parse_duration, images_duration;

	/**
	 * Clears categories and drops view references; run_bg_manage_xml and parseXML test categories,
	 * headers and scaled_tiles for null and stop when they find it. viewWeb and the cache files
	 * are kept.
	 */
	@Override
	public void StoreAndDestroy()
	{
		if (categories != null) categories.clear();

		viewBase = viewScroll = null;
		viewListContents = null;
		viewZoomer = null;
		headers = scaled_tiles = null;
		viewTargetTile = viewTargetScroll = null;
		scaleGestureDetector = null;
		categories = null;
		runDownloadImages = null;
		DATA_TARGET = null;
	}

	@Override
	public void OnFinish()
	{
		// Ends the fragment through the base class, then releases the held data and views.
		super.OnFinish(); StoreAndDestroy();
	}

	/**
	 * Reads the target and debug arguments, then derives both cache file names. The names join the
	 * cache directory, a fixed file name, an MD5 of the extras string and the requested offer
	 * code, so each parameter set and each debug offer gets its own cache. The debug dialog calls
	 * this again after changing the offer code.
	 */
	@Override
	public void SetInitialArguments(Bundle b)
	{
		if (b != null && b.containsKey(PARAM_TARGET))
		{
			DATA_TARGET = Strings.NullToEmpty(b.getString(PARAM_TARGET));
		}
		// The debug check runs before the debugoffer check, so a bundle carrying debug=1 can also
		// set a debug offer in the same call.
		if (b != null && b.containsKey("debug") && Strings.IsEqual(b.getString("debug"), "1"))
		{
			ApplicationClass.DEBUG_MODE = true;
		}
		if (b != null && b.containsKey("debugoffer") && ApplicationClass.DEBUG_MODE)
		{
			requestedOfferCode = Strings.NullToEmpty(b.getString("debugoffer"));
		}

		// The returned string is used both in the cache file name and in the backstack link.
		DATA_EXTRA_STRING = DataManager.HandleFragmentBundles(b, DATA_EXTRA, new String[]{PARAM_TARGET});

		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_newsletter.xml" + LocalFiles.MD5Filename(DATA_EXTRA_STRING) + Strings.NullToEmpty(requestedOfferCode));
		serialFile = DataManager.SetSerialFile(fragmentFile);

		// Runs once per process, because first_time_here is static and is cleared here.
		if (first_time_here)
		{
			try { if (fragmentFile.exists()) fragmentFile.delete(); } catch (Exception e) { }
			try { if (serialFile.exists()) serialFile.delete(); } catch (Exception e) { }

			first_time_here = false;
		}

		// Registers the backstack entry under a deep link that carries the same extras string.
		SetBackstack("newsletter", Strings.getString(R.string.newsletter_fragment_title), "eshopgr://newsletter" + DATA_EXTRA_STRING, true);
	}

	/**
	 * Shows the loading dialog before any work; it is dismissed by the UI runnable posted at the
	 * end of run_bg_manage_xml, or by that runnable's outer catch. If inflation fails, viewBase
	 * stays null and ManageViews throws into its own catch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		try
		{
			LoadingDialog.Show();

			try { viewBase = inflater.inflate(R.layout.fragment_newsletter, container, false); }
			catch (Exception e) { ErrorHandler.PrintError(e); }

			ManageViews();
			Threads.RunOnBackground(run_bg_manage_xml);
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }

		return viewBase;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Stores the newsletter preferences and forgets the target, so returning to the screen does
	 * not scroll to the same tile again. It saves the scroll offset of whichever view the current
	 * mode shows.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		PreferencesFragment.StoreNewsletterPreferences();

		viewTargetTile = null;
		viewTargetScroll = null;
		DATA_TARGET = null;

		if (old_type_newsletter && viewScroll != null)
		{
			y_offset_on_pause = viewScroll.getScrollY();
		}
		else if (!old_type_newsletter && viewWeb != null)
		{
			y_offset_on_pause = viewWeb.getScrollY();
		}
	}

	/**
	 * Removes the zoomer's touch listener so web mode does not route touches through the pinch
	 * handler.
	 */
	private void DettachGestureDetector()
	{
		try
		{
			viewZoomer = viewBase.findViewById(R.id.newsletter_zoomer);
			viewZoomer.setOnTouchListener(null);
			scaleGestureDetector = null;
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * Lays the zoomer over the list so pinch gestures resize tiles while scrolling keeps working.
	 */
	private void AttachGestureDetector()
	{
		try
		{
			viewZoomer = viewBase.findViewById(R.id.newsletter_zoomer);
			// Consumes every touch, feeds it to the scale detector, then forwards the same event
			// to viewScroll; the order lets a pinch and a scroll come from one event stream.
			viewZoomer.setOnTouchListener((v, event) ->
			{
				try
				{
					scaleGestureDetector.onTouchEvent(event);
					viewScroll.dispatchTouchEvent(event);
				}
				catch (Exception e) { ErrorHandler.PrintError(e); }

				return true;
			});

			scaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.OnScaleGestureListener()
			{
				@Override
				public void onScaleEnd(ScaleGestureDetector detector) { }

				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector)
				{
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector detector)
				{
					try
					{
						// Multiplies the shared scale by the gesture factor and clamps it to
						// 0.3–3.0. For example, 2.5 × 1.5 = 3.75 is clamped to 3.0, and a tile
						// first sized 200×100 becomes 600×300.
						PreferencesFragment.NEWSLETTER_SCALE *= detector.getScaleFactor();
						PreferencesFragment.NEWSLETTER_SCALE = Math.max(0.3f, Math.min(PreferencesFragment.NEWSLETTER_SCALE, 3.0f));

						// The scale is still updated when no tiles exist yet; newly built tiles
						// read it at creation time.
						if (scaled_tiles == null) return false;
						for (nvkImageView image : scaled_tiles)
						{
							// Sizes are recomputed from the unscaled initial dimensions, not from
							// the current size, so repeated pinches do not compound rounding.
							float w = image.initial_width * PreferencesFragment.NEWSLETTER_SCALE;
							float h = image.initial_height * PreferencesFragment.NEWSLETTER_SCALE;

							Views.SetDimensions(image, w, h);
						}
					}
					catch (Exception e) { }

					return true;
				}
			});
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * Configures the WebView, sets its link routing and the debug offer dialog, then applies the
	 * orientation layout.
	 */
	private void ManageViews()
	{
		try
		{
			viewWeb = (nvkWebView)viewBase.findViewById(R.id.newsletter_web);
			viewWeb	.EnableWebStorage()
					.DisableCopyPaste()
					.EnableJavascript();
			viewWeb.getSettings().setSupportZoom(true);
			viewWeb.getSettings().setBuiltInZoomControls(true);
			// Exposes SetOfferDate to page script under the name AndroidApp.
			viewWeb.addJavascriptInterface(new WebViewJavaScriptInterface(), "AndroidApp");

			// 15 × 60 × 1000 = 900000 ms.
			if (System.currentTimeMillis() - last_time_here > 15 * 60 * 1000)
				viewWeb.clearCache(true);

			last_time_here = System.currentTimeMillis();

			viewWeb.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// All prefix tests use the lower-cased URL. set_end_date links are swallowed,
					// deep links and the app host prefixes go to UrlParser, and newsletter app
					// pages are blocked. Only other URLs load inside the WebView (return false).
					if (url.toLowerCase().startsWith("set_end_date="))
					{
						return true;
					}
					else if (url.toLowerCase().startsWith("eshopgr://") || url.toLowerCase().startsWith("http://app.store.example/") || url.toLowerCase().startsWith("https://app.store.example/"))
					{
						UrlParser.ParseLink(url);
						return true;
					}
					else if (url.toLowerCase().startsWith("https://www.store.example/newsletter/app-"))
					{
						return true;
					}

					return false;
				}
			});

			viewScroll =(nvkScrollView)viewBase.findViewById(R.id.newsletter_base_scroll);
			viewScroll.allowHorizontalScrollViewToGetFocus = false;

			// Debug builds only. Input that does not start with "offer" (any case) gets an OFFER
			// prefix, so "123" becomes "OFFER123" while "offer9" stays. The cache is then deleted,
			// SetInitialArguments recomputes the file names including the code, and the load runs
			// again.
			if (ApplicationClass.DEBUG_MODE)
			{
				viewBase.findViewById(R.id.newsletter_offer_code).setOnClickListener(v ->
				{
					try
					{
						final EditText et = new EditText(getActivity());

						new AlertDialog.Builder(getActivity()).setTitle("Set offer code").setView(et).setPositiveButton("OK", (dialog, which) ->
						{
							try
							{
								requestedOfferCode = et.getText().toString();
								if (!Strings.isEmptyOrNull(requestedOfferCode) && !Strings.NullToEmpty(requestedOfferCode).toLowerCase().startsWith("offer"))
									requestedOfferCode = "OFFER" + requestedOfferCode;

								fragmentFile.delete();
								serialFile.delete();

								SetInitialArguments(getArguments());
								Threads.RunOnBackground(run_bg_manage_xml);
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError(e);
							}
						}).show();
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				});
			}

			FixViews(Metrics.isPortrait);
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * Portrait means width dp below height dp, so a square screen counts as landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		FixViews(newConfig.screenWidthDp < newConfig.screenHeightDp);
	}

	/**
	 * Portrait hides the right header shadow and stretches headers to the parent width. Landscape
	 * shows the shadow and sets headers to 70% of the screen width; for example, 1080 px × 0.7
	 * gives 756.
	 */
	private void FixViews(boolean portrait)
	{
		try
		{
			viewBase.findViewById(R.id.newsletter_header_right_shadow).setVisibility(portrait ? View.GONE : View.VISIBLE);

			if (headers != null) for (nvkImageView image : headers)
			{
				float w = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : Metrics.screenWidth * 0.7f;
				Views.SetWidth(image, w);
				image.setAdjustViewBounds(true);
			}
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * Its methods are called by page script off the UI thread, so view updates are posted with
	 * Threads.RunOnUI.
	 */
	private class WebViewJavaScriptInterface
	{
		@JavascriptInterface
		public void SetOfferDate(final String date)
		{
			Threads.RunOnUI(() -> {
				try
				{
					// An empty date keeps the previous offer_date, and the label is updated only
					// when a date is known.
					if (!Strings.isEmptyOrNull(date)) offer_date = date;
					if (!Strings.isEmptyOrNull(offer_date))
						((TextView)viewBase.findViewById(R.id.newsletter_offer_date)).setText(getString(R.string.newsletter_offer_date).replace("###", offer_date));
				}
				catch (Exception e) { ErrorHandler.PrintError(e); }
			});
		}
	}

	/**
	 * Chooses the data source, builds the native list when needed, then posts the display step.
	 * The XML is re-downloaded when DataManager says fragmentFile needs it within 10 minutes
	 * (600000 ms). The XML is reparsed when only serialFile needs refreshing. Otherwise the
	 * serialized map is restored.
	 */
	private final Runnable run_bg_manage_xml = () ->
	{
		try
		{
			boolean error = false;

			// A requested debug offer always forces a fresh download
			if (!Strings.isEmptyOrNull(requestedOfferCode))
			{
				fragmentFile.delete();
				serialFile.delete();
			}

			if (DataManager.ShouldRequestFileFromServer(fragmentFile, 10 * 60 * 1000))
			{
				// Forces the list to be rebuilt from the new data further down.
				viewListContents = null;

				Map<String, String> extra = Remote.GetDefaultNameValuePairs();
				// Default request pairs plus the bundle extras; null keys are skipped.
				if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) for (String key : DATA_EXTRA.keySet())
				{
					if (key != null) extra.put(key, DATA_EXTRA.get(key));
				}

				long t_xml_download_start = System.currentTimeMillis();
				// The debugoffer query is added only for a non-empty requested code.
				boolean result = RemoteFiles.DownloadFile("https://www.store.example/android/newsletter.php" + (requestedOfferCode == null || requestedOfferCode.equals("") ? "" : "?debugoffer=" + requestedOfferCode), fragmentFile, extra);
				xml_download_duration = System.currentTimeMillis() - t_xml_download_start;
				// A download counts as successful only when the call reports success and the file
				// is readable and longer than 1 byte; anything else clears both caches.
				if (result && fragmentFile.exists() && fragmentFile.canRead() && fragmentFile.length() > 1)
				{
					long t_xml_parse_start = System.currentTimeMillis();
					if (!parseXML()) error = true;
					xml_parse_duration = System.currentTimeMillis() - t_xml_parse_start;
				}
				else
				{
					error = true;
					fragmentFile.delete();
					serialFile.delete();
				}
			}
			else if (DataManager.ShouldRequestFileFromServer(serialFile, 10 * 60 * 1000))
			{
				String text = LocalFiles.ReadFileContents(fragmentFile);
				// The file is reused only when it is non-empty and is not the downloader's error
				// marker text.
				if (!Strings.isEmptyOrNull(text) && !Strings.NullToEmpty(text).equals("#!DOWNLOADER_ERROR!#"))
				{
					if (!parseXML()) error = true;
				}
				else
				{
					error = true;
					fragmentFile.delete();
					serialFile.delete();
				}
			}
			else
			{
				// Both caches are fresh, so the parsed fields are restored from the serialized map
				// without parsing. A missing key or a bad cast throws into the catch, which falls
				// back to parsing the XML.
				try
				{
					Map<String, Object> map = (Map<String, Object>) Serializer.StringToObject(LocalFiles.ReadFileContents(serialFile));

					newsletter_id = (String)map.get("newsletter_id");
					newsletter_title = (String)map.get("newsletter_title");
					newsletter_url = (String)map.get("newsletter_url");
					newsletter_web_content = (String)map.get("newsletter_web_content");
					offer_code = (String)map.get("offer_code");
					offer_date = (String)map.get("offer_date");
					newsletter_background_color = (String)map.get("newsletter_background_color");
					newsletter_always_expanded = (Boolean)map.get("newsletter_always_expanded");
					categories = (ArrayList<NewsletterCategory>)map.get("categories");

					// Marks as opened the first category that holds the target tile, so its
					// container is built expanded; the outer loop ends at that first match.
					for (NewsletterCategory category : categories)
					{
						boolean target_found = false; for (NewsletterTile tile : category.tiles) if (DATA_TARGET != null && DATA_TARGET.equals(Strings.NullToEmpty(tile.id)))
						{
							if (!PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES.contains("#" + category.index + "#"))
								PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES += "#" + category.index + "#";

							target_found = true;
							break;
						}
						if (target_found) break;
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);

					String text = LocalFiles.ReadFileContents(fragmentFile);
					if (!Strings.isEmptyOrNull(text) && !Strings.NullToEmpty(text).equals("#!DOWNLOADER_ERROR!#"))
					{
						if (!parseXML()) error = true;
					}
					else
					{
						error = true;
						fragmentFile.delete();
						serialFile.delete();
					}
				}
			}

			// Builds the native list only in list mode and only when no list is held. After a
			// restore from the serial file, a list built earlier by this instance is reused.
			if (!error && Strings.isEmptyOrNull(newsletter_url) && Strings.isEmptyOrNull(newsletter_web_content) && viewListContents == null)
			{
				viewListContents = new LinearLayout(getActivity());
				viewListContents.setOrientation(LinearLayout.VERTICAL);
				viewListContents.setGravity(Gravity.CENTER_HORIZONTAL);

				// Stops pending image downloads before their views are replaced.
				ImageDownloader.StopAllDownloads();
				ImageDownloaderSimple.StopAllDownloads();
				scaled_tiles = new ArrayList<>();
				headers = new ArrayList<>();
				// Base for generated view ids. A header takes ++counter, the tile top image takes
				// counter+1 and the bottom takes counter+2. From 5000: header 5001, then tile
				// images 5002 and 5003, then the next tile 5004 and 5005.
				int click_counter = 5000;
				// Categories with neither a header nor items add nothing.
				for (NewsletterCategory final_category : categories) if (final_category.visible_header || final_category.visible_items)
				{
					// Holds the category's tiles; it is 1 px high when collapsed and WRAP_CONTENT
					// when opened.
					final LinearLayout container = new LinearLayout(getActivity());
					try
					{
						if (!Strings.isEmptyOrNull(final_category.background_color)) container.setBackgroundColor(Color.parseColor(final_category.background_color));
					}
					catch (Exception e) { }

					if (final_category.visible_header)
					{
						final nvkImageView view_header = new nvkImageView(getActivity());
						viewListContents.addView(view_header, Views.newLayoutParams_Match_Wrap());
						Views.SetViewId(view_header, ++click_counter);
						// The tag carries the header image URL that runDownloadImages reads.
						view_header.setTag(final_category.image);
						view_header.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								try
								{
									// A header with a link navigates instead of toggling; in
									// always-expanded mode a tap does nothing.
									if (!Strings.isEmptyOrNull(final_category.link))
									{
										UrlParser.ParseLink(final_category.link);
										return;
									}

									if (newsletter_always_expanded) return;

									// Toggle the category between collapsed and expanded
									final boolean opened = container.getMeasuredHeight() > 1;
									Animations.AnimateHeight(container, newsletter_always_expanded || !opened ? -2 : 0, 500, () ->
									{
										if (!opened) try
										{
											Views.SetHeight(container, ViewGroup.LayoutParams.WRAP_CONTENT);

											// After opening, the header is scrolled to the top
											// when the category's scaled bottom lies below the
											// visible area. For example, top 1200 plus height 300
											// at scale 1 gives 1500; that exceeds scroll 0 plus
											// view height 1400, so it scrolls after 500 ms.
											int desired_scroll_y = (int)(container.getTop() + final_category.height * PreferencesFragment.NEWSLETTER_SCALE);
											if (desired_scroll_y > viewScroll.getScrollY() + viewScroll.getMeasuredHeight())
											{
												final int scroll_view_top = view_header.getTop();
												viewBase.postDelayed(() -> { try { viewScroll.smoothScrollTo(0, scroll_view_top); } catch (Exception e) { } }, 500);
											}
										}
										catch (Exception e) { ErrorHandler.PrintError(e); }
									});
									// Keeps each "#index#" at most once: closing index 3 turns
									// "#0##3#" into "#0#", and opening 3 when it is already
									// present leaves the string unchanged.
									PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES = opened ?
											PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES.replace("#" + final_category.index + "#", "") :
											PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES.contains("#" + final_category.index + "#") ? PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES : PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES + "#" + final_category.index + "#";
								}
								catch (Exception e) { ErrorHandler.PrintError(e); }
							}
						});
						view_header.setAdjustViewBounds(Metrics.isPortrait);
						try {
							if (!Strings.isEmptyOrNull(final_category.background_color))
								view_header.setBackgroundColor(Color.parseColor(final_category.background_color));
						} catch (Exception e) { }
						view_header.setVisibility(Strings.isEmptyOrNull(final_category.image) ? View.GONE : View.VISIBLE);
						headers.add(view_header);
					}

					if (final_category.visible_items)
					{
						// Height is WRAP_CONTENT when always expanded or when the category's
						// "#index#" is in the opened string; otherwise it is 1 px.
						viewListContents.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, newsletter_always_expanded || PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES.contains("#" + final_category.index + "#") ? ViewGroup.LayoutParams.WRAP_CONTENT : 1));
						container.setOrientation(LinearLayout.HORIZONTAL);
						container.setGravity(Gravity.CENTER);

						nvkHorizontalScrollView list = new nvkHorizontalScrollView(getActivity());
						container.addView(list, Views.newLayoutParams_Wrap_Wrap());
						list.centerContents = true;
						list.keep_contents = true;

						LinearLayout tiles = new LinearLayout(getActivity());
						list.addView(tiles, Views.newLayoutParams_Wrap_Wrap());
						tiles.setOrientation(LinearLayout.HORIZONTAL);
						tiles.setGravity(Gravity.CENTER);

						// Tiles whose top and bottom heights add up to 2 or less are not shown.
						for (final NewsletterTile tile : final_category.tiles) if (tile.top_height + tile.bottom_height > 2)
						{
							LinearLayout tile2 = new LinearLayout(getActivity());
							tiles.addView(tile2, Views.newLayoutParams_Wrap_Wrap());
							tile2.setOrientation(LinearLayout.VERTICAL);

							// The link wins over the list, and the list wins over the product id.
							// A list value without the deep-link prefix gets the prefix plus
							// "list/", so "shoes" becomes the prefix followed by "list/shoes".
							tile2.setOnClickListener(v ->
							{
								try
								{
									String current_deeplink_commanad = "eshopgr://";
									if (!Strings.isEmptyOrNull(tile.link))
									{
										LoadingDialog.Show();
										UrlParser.ParseLink(tile.link);
									}
									else if (!Strings.isEmptyOrNull(tile.list))
									{
										LoadingDialog.Show();
										UrlParser.ParseLink((tile.list.startsWith(current_deeplink_commanad) ? "" : current_deeplink_commanad) + "list/" + tile.list);
									}
									else if (!Strings.isEmptyOrNull(tile.id))
									{
										LoadingDialog.Show();
										UrlParser.ParseLink("eshopgr://product/id=" + tile.id);
									}
								} catch (Exception e)
								{
									ErrorHandler.PrintError(e);
								}
							});

							nvkImageView iv1 = new nvkImageView(getActivity());
							// The view size is the tile size times the current scale; 300×200 at
							// scale 1.5 gives 450×300, truncated to int.
							tile2.addView(iv1, new LinearLayout.LayoutParams((int)(tile.width * PreferencesFragment.NEWSLETTER_SCALE), (int)(tile.top_height * PreferencesFragment.NEWSLETTER_SCALE)));
							Views.SetViewId(iv1, click_counter + 1);

							// Unscaled sizes are kept so pinch resizing can start from them.
							iv1.setInitialDimensions(tile.width, tile.top_height);
							// Image url, width and height, read back when downloading the images
							iv1.setContentDescription(tile.top_image + "#DIV#" + tile.width + "#DIV#" + tile.top_height);
							((LinearLayout.LayoutParams)iv1.getLayoutParams()).gravity = Gravity.BOTTOM;

							click_counter += 2;

							nvkImageView iv2 = new nvkImageView(getActivity());
							tile2.addView(iv2, new LinearLayout.LayoutParams((int)(tile.width * PreferencesFragment.NEWSLETTER_SCALE), (int)(tile.bottom_height * PreferencesFragment.NEWSLETTER_SCALE)));
							Views.SetViewId(iv2, click_counter);

							iv2.setInitialDimensions(tile.width, tile.bottom_height);
							iv2.setContentDescription(tile.bottom_image + "#DIV#" + tile.width + "#DIV#" + tile.bottom_height);
							((LinearLayout.LayoutParams)iv2.getLayoutParams()).gravity = Gravity.TOP;

							// Remembers the horizontal scroller and the tile's container, so the
							// target can be centred after its image loads.
							if (DATA_TARGET != null && DATA_TARGET.equals(Strings.NullToEmpty(tile.id)))
							{
								viewTargetScroll = list;
								viewTargetTile = (View) iv1.getParent();
							}

							scaled_tiles.add(iv1);
							scaled_tiles.add(iv2);
						}

						// Category heights of 2 or less were zeroed in parseXML, which hides the
						// scroller here.
						list.setVisibility(final_category.height <= 0 ? View.GONE : View.VISIBLE);
					}
				}
			}

			// Copies the flag into a final local so the lambda can read it.
			final boolean err = error;
			Threads.RunOnUI(() ->
			{
				LoadingDialog.Dismiss();

				try
				{
					// On error the fragment pops itself off the navigation stack.
					if (err)
					{
						LoadingDialog.Dismiss();

						FragmentNavigator.popBack();
					}
					else if (!Strings.isEmptyOrNull(newsletter_url) || !Strings.isEmptyOrNull(newsletter_web_content) || viewListContents != null)
					{
						// Records the id of the newsletter being shown in the app's private
						// preferences.
						try { getActivity().getSharedPreferences("preferences_data", Context.MODE_PRIVATE).edit().putString("newsletter_id", newsletter_id).commit(); } catch (Exception e) { }

						LinearLayout list = (LinearLayout)viewBase.findViewById(R.id.newsletter_list);
						list.removeAllViews();
						FrameLayout header_container = (FrameLayout)viewBase.findViewById(R.id.newsletter_header_container);
						View header = viewBase.findViewById(R.id.newsletter_header);
						LinearLayout scroll_view_container = (LinearLayout)viewBase.findViewById(R.id.newsletter_base_scroll_content);

						try {
							if (!Strings.isEmptyOrNull(newsletter_background_color))
								viewScroll.setBackgroundColor(Color.parseColor(newsletter_background_color));
						} catch (Exception e) { }

						if (!Strings.isEmptyOrNull(newsletter_title)) ((TextView)viewBase.findViewById(R.id.newsletter_title)).setText(newsletter_title);
						viewBase.findViewById(R.id.newsletter_title).setVisibility(Strings.isEmptyOrNull(newsletter_title) ? View.GONE : View.VISIBLE);
						// The offer code and date views are made visible even when their text was
						// not set.
						if (!Strings.isEmptyOrNull(offer_code)) ((TextView)viewBase.findViewById(R.id.newsletter_offer_code)).setText(getString(R.string.newsletter_offer_code).replace("###", offer_code));
						viewBase.findViewById(R.id.newsletter_offer_code).setVisibility(View.VISIBLE);
						if (!Strings.isEmptyOrNull(offer_date)) ((TextView)viewBase.findViewById(R.id.newsletter_offer_date)).setText(getString(R.string.newsletter_offer_date).replace("###", offer_date));
						viewBase.findViewById(R.id.newsletter_offer_date).setVisibility(View.VISIBLE);

						// Registers the offer with the user, passing the date only when one
						// exists.
						if (!Strings.isEmptyOrNull(offer_code))
							DataManager.user.AddOffers(new String[]{offer_code}, Strings.isEmptyOrNull(offer_date) ? null : new String[]{offer_date});

						old_type_newsletter = Strings.isEmptyOrNull(newsletter_url) && Strings.isEmptyOrNull(newsletter_web_content);

						if ((Strings.isEmptyOrNull(newsletter_url) && Strings.isEmptyOrNull(newsletter_web_content)))
						{
							// In list mode the header moves into the scroll content so it scrolls
							// away with the list; web mode moves it back into the fixed header
							// container.
							try { if (!header.getParent().equals(scroll_view_container)) { ((ViewGroup)header.getParent()).removeView(header); scroll_view_container.addView(header, 0, Views.newLayoutParams_Match_Wrap()); } } catch (Exception e) { ErrorHandler.PrintError(e); }

							viewScroll.setVisibility(View.VISIBLE);
							viewWeb.setVisibility(View.GONE);

							// A view can have only one parent, so a list kept from an earlier load
							// is detached before it is added again.
							if (viewListContents.getParent() != null)
							{
								((ViewGroup)viewListContents.getParent()).removeView(viewListContents);
							}

							list.addView(viewListContents, Views.newLayoutParams_Match_Wrap());

							final View viewBar = viewBase.findViewById(R.id.newsletter_loading_bar);

							// Posted so the scroll is applied after the list has been laid out.
							if (y_offset_on_pause > 0)
							{
								viewScroll.post(new Runnable()
								{
									@Override
									public void run()
									{
										try { viewScroll.scrollTo(0, y_offset_on_pause); }
										catch (Exception e) { }
									}
								});
							}

							// Header images load one by one. Only the last header's completion
							// starts the tile downloads, or they start at once when there are no
							// headers.
							// Headers without an image URL in their tag are skipped.
							runDownloadImages = () ->
							{
								try
								{
									if (headers == null) return;

									long t_images_duration_start = System.currentTimeMillis();

									// The loop runs at least once, so with no headers a single
									// pass with iv null starts the tiles at once. With 3 headers,
									// passes 0 and 1 download plainly and pass 2 downloads with
									// runTiles as its completion.
									for (int i = 0; i < Math.max(headers.size(), 1); i++)
									{
										final nvkImageView iv = headers.isEmpty() ? null : headers.get(i);

										if (iv != null && iv.getTag() == null) continue;

										// The tiles are downloaded once the last header image has finished, or at once without headers
										if (i >= headers.size() - 1)
										{
											final Runnable runTiles = new Runnable()
											{
												@Override
												public void run()
												{
													try
													{
													LoadingDialog.Dismiss();

													if (null == scaled_tiles) return;

													// A one-element array lets the completion lambdas
													// increment a shared count.
													final int[] counter = new int[]{0};
													boolean target_found = false;
													for (final nvkImageView iv2 : scaled_tiles)
													{
														if (iv2.getContentDescription() == null) continue;

														final String[] vars = iv2.getContentDescription().toString().split("#DIV#");

														// Only the first image of the target tile, its top
														// image, gets its own downloader, whose completion
														// highlights the tile and centres it. That image is
														// not counted in counter.
														if (viewTargetScroll != null && viewTargetTile != null && iv2.getParent().equals(viewTargetTile) && !target_found)
														{
															target_found = true;

															ImageDownloader id = (new ImageDownloader());
															id.setSessionDenominators(DataManager.LOW_MEMORY_DEVICE ? 4 : 2, DataManager.LOW_MEMORY_DEVICE ? 4 : 2);
															id.onFinishRunnable = () ->
															{
																if (null == viewScroll) return;

																try
																{
																viewScroll.postDelayed(() ->
																{
																	try
																	{
																	viewTargetTile.setBackgroundResource(R.drawable.newsletter_target_bg);
																	View tile_container = (View)viewTargetScroll.getParent();
																	// Centres the category vertically: top 2000, scroll
																	// height 1600 and container height 400 give 2000 −
																	// 600 = 1400. The horizontal position follows the
																	// same formula with the tile's left edge.
																	int vertical_scroll_position = tile_container.getTop() - (int)((viewScroll.getHeight() - tile_container.getHeight()) / 2);
																	Views.ScrollVerticalTo(viewScroll, vertical_scroll_position, 1000);
																	Views.ScrollHorizontalTo(viewTargetScroll, (int)(viewTargetTile.getLeft() - (viewTargetScroll.getWidth() - viewTargetTile.getWidth()) / 2), 1000);
																	// Clears the target so later loads do not repeat the
																	// scroll.
																	DATA_TARGET = null;
																	}
																	catch (Exception e) { ErrorHandler.PrintError(e); }
																}, 200);
																}
																catch (Exception e) { ErrorHandler.PrintError(e); }
															};
															// Images are requested at half their unscaled size,
															// so 300×200 is fetched as 150×100.
															id.DownloadImage(iv2, vars[0], false, true, Integer.valueOf(vars[1]) / 2, Integer.valueOf(vars[2]) / 2);

															continue;
														}

														ImageDownloader id = new ImageDownloader();
														id.onFinishRunnable = () ->
														{
															counter[0]++;
															if (null == scaled_tiles || 0 == scaled_tiles.size()) return;

															// The progress bar hides when every image is
															// counted, or at one short of that, since the
															// target's image does not increment counter. In
															// between its width is base width × count ÷ total;
															// for example, 1080 × 5 ÷ 20 = 270.
															if (counter[0] == scaled_tiles.size())
															{
																try { viewBar.setVisibility(View.GONE); }
																catch (Exception e) { }

																images_duration = System.currentTimeMillis() - t_images_duration_start;
																if (Application.isDebugMode())
																{
																	// Debug mode only: appends download and parse
																	// timings to a stats file.
																	LocalFiles.AppendToFile(new File(LocalFiles.FilesDirectory + "/newsletter_stats.txt"), "\n\n-------------------------\nTime: " + DateFormat.getDateTimeInstance().format(new Date()) + "\nMax threads: " + DataManager.MAX_THREADS_IMAGES + "\nXML DOWNLOAD: " + xml_download_duration + "ms\nXML_PARSE: " + xml_parse_duration + "ms\nIMAGES DOWNLOAD: " + images_duration + "ms");
																}
															}
															else try
															{
																if (counter[0] == scaled_tiles.size() - 1) viewBar.setVisibility(View.GONE);
																else Views.SetWidth(viewBar, ((float)viewBase.getMeasuredWidth() * counter[0]) / scaled_tiles.size());
															}
															catch (Exception e) { }
														};
														id.DownloadImage(iv2, vars[0], false, true, Integer.valueOf(vars[1]) / 2, Integer.valueOf(vars[2]) / 2);
													}
													}
													catch (Exception e) { ErrorHandler.PrintError(e); }
												}
											};
											// The last header is downloaded with runTiles as its
											// completion; with no header the tiles start at once.
											if (iv == null) runTiles.run();
											else (new ImageDownloader()).setSessionDenominators(DataManager.LOW_MEMORY_DEVICE ? 2 : 1, DataManager.LOW_MEMORY_DEVICE ? 4 : 2).DownloadImage(iv, (String)iv.getTag(), runTiles);
										}
										else
										{
											(new ImageDownloader()).setSessionDenominators(1, 2).DownloadImage(iv, (String)iv.getTag());
										}
									}
								}
								catch (Exception e) { ErrorHandler.PrintError(e); }
							};

							// Sizes the headers for the current orientation, starts the downloads
							// and enables pinch scaling.
							FixViews(Metrics.isPortrait);
							runDownloadImages.run();

							AttachGestureDetector();
						}
						else
						{
							try { if (!header.getParent().equals(header_container)) { ((ViewGroup)header.getParent()).removeView(header); header_container.addView(header, 0, Views.newLayoutParams_Match_Wrap()); } } catch (Exception e) { ErrorHandler.PrintError(e); }

							viewScroll.setVisibility(View.GONE);
							viewWeb.setVisibility(View.VISIBLE);

							// Inline HTML wins over the URL and is loaded with a null base URL.
							if (!Strings.isEmptyOrNull(newsletter_web_content))
								viewWeb.loadDataWithBaseURL(null, newsletter_web_content, "text/html", "utf-8", null);
							else
								viewWeb.loadUrl(newsletter_url);

							DettachGestureDetector();

							if (y_offset_on_pause > 0)
							{
								viewWeb.post(new Runnable()
								{
									@Override
									public void run()
									{
										try { viewWeb.scrollTo(0, y_offset_on_pause); }
										catch (Exception e) { }
									}
								});
							}
						}
					}
					else
					{
						// Neither web content nor a list is available, so the fragment pops
						// itself.
						LoadingDialog.Dismiss();

						FragmentNavigator.popBack();
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			});
		}
		catch (Exception e)
		{
			// Dismisses the dialog if the background step fails before posting the UI step.
			ErrorHandler.PrintError(e);
			LoadingDialog.Dismiss();
		}
	};

	/**
	 * Parses fragmentFile into the fields and categories, then writes the serial map. Each tag is
	 * read on its own and skipped when missing, so an absent tag leaves that field at its earlier
	 * value. With no category nodes it returns true without writing the serial file. A parse
	 * failure reports the file contents, deletes both caches and returns false.
	 */
	public boolean parseXML()
	{
		try
		{
			categories = new ArrayList<>();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns off external entity loading; a parser that rejects these features is used as
			// it is.
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e) { }
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(fragmentFile);
			Element docElem = dom.getDocumentElement();

			// A value is the first text child of the first element with that tag.
			try { newsletter_id = docElem.getElementsByTagName("newsletter_id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
			try { newsletter_title = docElem.getElementsByTagName("newsletter_title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
			try { offer_code = docElem.getElementsByTagName("offercode").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
			try { offer_date = docElem.getElementsByTagName("expiredate").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
			try { newsletter_always_expanded = docElem.getElementsByTagName("always_expanded").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception e) { }
			try { newsletter_background_color = docElem.getElementsByTagName("background_color").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
			try { newsletter_url = docElem.getElementsByTagName("newsletter_url").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
			try { newsletter_web_content = docElem.getElementsByTagName("newsletter_web_content").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }

			NodeList nodeList_categories = docElem.getElementsByTagName("category");
			if (nodeList_categories != null && nodeList_categories.getLength() > 0)
			{
				// The null test on categories stops parsing if StoreAndDestroy ran meanwhile.
				for (int i = 0; i < nodeList_categories.getLength() && categories != null; i++)
				{
					Node item_category = nodeList_categories.item(i);
					if (item_category.getNodeType() == Node.ELEMENT_NODE)
					{
						Element element_category = (Element)item_category;
						final NewsletterCategory category = new NewsletterCategory();
						// The index is the category's position among category nodes and forms the
						// "#index#" key in the opened-categories string.
						category.index = i;
						try { category.image = element_category.getElementsByTagName("headerimg").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
						try { category.link = element_category.getElementsByTagName("headerlink").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
						try { category.background_color = element_category.getElementsByTagName("background_color").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
						category.visible_header = !Strings.isEmptyOrNull(category.image);

						NodeList nodeList_items = element_category.getElementsByTagName("item");
						if (nodeList_items != null && nodeList_items.getLength() > 0)
						{
							for (int j = 0; j < nodeList_items.getLength() && categories != null; j++)
							{
								Node item_item = nodeList_items.item(j);
								if (item_item.getNodeType() == Node.ELEMENT_NODE)
								{
									Element element_item = (Element)item_item;
									NewsletterTile tile = new NewsletterTile();
									try { tile.id = element_item.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
									try { tile.list = element_item.getElementsByTagName("list").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
									// The bottom image URL replaces ".jpg" with "-t.jpg", so
									// "a.jpg" becomes "a-t.jpg"; a URL without ".jpg" is used
									// unchanged.
									try { tile.top_image = element_item.getElementsByTagName("itemimg").item(0).getChildNodes().item(0).getNodeValue(); tile.bottom_image = tile.top_image.replace(".jpg", "-t.jpg"); } catch (Exception e) { }
									try { tile.link = element_item.getElementsByTagName("itemlink").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception e) { }
									try { tile.width = Integer.valueOf(element_item.getElementsByTagName("width").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception e) { }
									try { tile.top_height = Integer.valueOf(element_item.getElementsByTagName("height").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception e) { }
									try { tile.bottom_height = Integer.valueOf(element_item.getElementsByTagName("text_height").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception e) { }
									// Heights of 1 or less are zeroed, and any positive total
									// makes the category's items visible. Category height is the
									// largest tile total; tiles of 200+50 and 180+60 give 250.
									if (tile.top_height <= 1) tile.top_height = 0;
									if (tile.bottom_height <= 1) tile.bottom_height = 0;
									if (tile.top_height + tile.bottom_height > 0) category.visible_items = true;
									category.tiles.add(tile);
									category.height = Math.max(category.height, tile.top_height + tile.bottom_height);
									// A tile matching the target marks its category as opened, so
									// that category is built expanded.
									if (DATA_TARGET != null && DATA_TARGET.equals(Strings.NullToEmpty(tile.id)) && !PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES.contains("#" + category.index + "#"))
									{
										PreferencesFragment.NEWSLETTER_OPENED_CATEGORIES += "#" + category.index + "#";
									}
								}
							}
						}
						// A height of 2 or less is zeroed, which hides the category's scroller.
						if (category.height <= 2) category.height = 0;
						if (categories == null) return false;
						categories.add(category);
					}
				}

				// The fragment may have been destroyed while parsing
				if (categories == null) return false;

				try
				{
					Map<String, Object> map = new HashMap<>();
					map.put("newsletter_id", newsletter_id);
					map.put("newsletter_title", newsletter_title);
					map.put("newsletter_url", newsletter_url);
					map.put("newsletter_web_content", newsletter_web_content);
					map.put("offer_code", offer_code);
					map.put("offer_date", offer_date);
					map.put("categories", categories);
					map.put("newsletter_always_expanded", newsletter_always_expanded);
					map.put("newsletter_background_color", newsletter_background_color);
					// A failed serial write is only logged; the XML stays cached and is reparsed
					// next time.
					LocalFiles.WriteStringToFile(serialFile, Strings.NullToEmpty(Serializer.ObjectToString(map)));
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			}
			else return true;
		}
		catch (Exception e)
		{
			// Sends the error with the raw file contents before both caches are deleted.
			ErrorHandler.PostError(e, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + LocalFiles.ReadFileContents(fragmentFile));
			Log.e("XML", "NEWSLETTER XML: " + LocalFiles.ReadFileContents(fragmentFile));
			fragmentFile.delete();
			serialFile.delete();
			return false;
		}
		return true;
	}
}
