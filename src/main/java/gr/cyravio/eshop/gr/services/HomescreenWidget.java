/*
 * Runs a home-screen widget that shows either one daily special product or a list of "crazy"
 * products, switched by taps on two header tabs. onUpdate attaches click intents to every
 * instance, registers a static minute-tick receiver once, and then either restores products cached
 * in the "widget" shared preferences or starts run_request_data on a background thread.
 * run_request_data downloads and parses two XML feeds, fetches bitmaps, saves the results, and
 * hands off to run_redraw or run_show_no_data, which push partial updates to all instances.
 * onReceive handles the self-addressed broadcasts: it switches tabs, opens deep links, or deletes
 * cache files and reruns onUpdate. The static crazy_products list is shared with ListProvider,
 * which builds the list rows from it.
 */
package gr.cyravio.eshop.gr.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Compatibility;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.parsers.CrazySundaysParser;
import gr.cyravio.eshop.gr.parsers.SpecialsParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Product;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class HomescreenWidget extends AppWidgetProvider {
	public static final String						TAG									= "WIDGET";

	/** holds the crazy products shown in the widget list */
	public static final ArrayList<Product>			crazy_products						= new ArrayList<Product>();
	/** holds file path to xml file */
	private static File								file_specials_xml;
	/** holds file path to xml file */
	private static File								file_crazy_xml;
	/** holds file path to serialized file */
	private static File								file_crazy_serial;

	/** holds time of last update */
	private static long								last_update;
	/** holds active android broadcast receiver for time changes */
	private static BroadcastReceiver				receiver_time_tick					= null;
	/** UI holds today's special */
	private Product									product_special						= null;
	/** true for specials and false for crazy */
	private boolean									showing_specials					= true;
	
	/**
	 * onUpdate ignores its id parameter and looks up every id of this provider, so the value
	 * passed from onReceive does not change which widgets are redrawn.
	 */
	private int[]									app_widget_ids;

	/** keeps a reference to the spawner's context */
	private Context 								context;

	/********************
	 * GENERIC BROADCASTS
	 ********************/
	/** broadcast: update cache and then refresh */
	public static final String						ACTION_FORCE_UPDATE					= "ACTION_FORCE_UPDATE";
	/** broadcast: update cache */
	public static final String						ACTION_FORCE_UPDATE_SPECIALS		= "ACTION_FORCE_UPDATE_SPECIALS";
	/** broadcast: update cache */
	public static final String						ACTION_FORCE_UPDATE_CRAZY			= "ACTION_FORCE_UPDATE_CRAZY";
	/** broadcast: for changing widget clean header */
	public static final String						ACTION_TAB_SPECIALS					= "ACTION_TAB_SPECIALS";
	/** broadcast: for changing widget clean header */
	public static final String						ACTION_TAB_CRAZY					= "ACTION_TAB_CRAZY";
	/** for opening activity provided by widget ListProvider */
	public static final String						ACTION_DEEP_LINK					= "ACTION_DEEP_LINK";
	/** broadcast: swallows clicks on the progress overlay */
	public static final String						ACTION_CONSUME_CLICK				= "ACTION_CONSUME_CLICK";

	/** extra: deep link string */
	public static final String						KEY_DEEP_LINK						= "KEY_DEEP_LINK";

	/********************
	 * OVERRIDE METHODS
	 ********************/

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		try {
			// The tick receiver was registered on the application context. It is released only
			// when no instance remains, and the reference is cleared so onUpdate registers it again.
			int[] remaining_ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HomescreenWidget.class));
			if (receiver_time_tick != null && (remaining_ids == null || remaining_ids.length == 0)) {
				context.getApplicationContext().unregisterReceiver(receiver_time_tick);
				receiver_time_tick = null;
			}
		} catch (Exception ignore) {}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Instance fields do not carry from one broadcast to the next, so the tab choice is
		// reloaded before the superclass dispatches to callbacks such as onUpdate.
		showing_specials = context.getSharedPreferences("widget", Activity.MODE_PRIVATE).getBoolean("showing_specials", true);
		super.onReceive(context, intent);
		// The null check comes after super.onReceive, so standard widget broadcasts are still
		// dispatched even when they carry no action.
		if (intent == null || intent.getAction() == null) return;
		try {
			String deep_link = null;
			// Only intents built by GetPendingSelfIntent or filled in by ListProvider rows carry
			// this extra; for every other action it stays null.
			if (intent.getExtras() != null) deep_link = intent.getExtras().getString(KEY_DEEP_LINK, null);

			// Defaults to true when any cache path is unset, as in a new process before onUpdate
			// runs, or when a file is gone. An action that is not matched below therefore still
			// triggers a refresh if a cache file is missing.
			boolean update = file_specials_xml == null || !file_specials_xml.exists() || file_crazy_xml == null || !file_crazy_xml.exists() || file_crazy_serial == null || !file_crazy_serial.exists();

			if (intent.getAction().equals(ACTION_CONSUME_CLICK)) {
				// The overlay covers the widget while it is loading; its taps end here, with no
				// refresh even when cache files are missing.
				update = false;

			} else if (intent.getAction().equals(ACTION_TAB_SPECIALS)) {
				showing_specials = true;
				// The instance field is set before the asynchronous save, so the onUpdate call
				// below already draws the chosen tab.
				context.getSharedPreferences("widget", Activity.MODE_PRIVATE).edit().putBoolean("showing_specials", showing_specials).apply();
				update = true;

			} else if (intent.getAction().equals(ACTION_TAB_CRAZY)) {
				showing_specials = false;
				context.getSharedPreferences("widget", Activity.MODE_PRIVATE).edit().putBoolean("showing_specials", showing_specials).apply();
				update = true;

			} else if (intent.getAction().equals(ACTION_DEEP_LINK)) {
				// update keeps the value from the file check, so a deep-link tap refreshes the
				// widget only when a cache file is missing.
				MainActivity.this_static = null;
				Application.current_activity = null;
				UrlParser.ParseLink(deep_link);

			} else if (intent.getAction().equals(ACTION_FORCE_UPDATE)) {
				// Deleting the files makes the exists() checks in onUpdate fail, which sends it
				// down the download path.
				if (file_specials_xml != null) file_specials_xml.delete();
				if (file_crazy_xml != null) file_crazy_xml.delete();
				if (file_crazy_serial != null) file_crazy_serial.delete();
				update = true;

			} else if (intent.getAction().equals(ACTION_FORCE_UPDATE_CRAZY)) {
				// The specials XML is kept, but onUpdate requires both XML files, so
				// run_request_data still downloads both feeds.
				if (file_crazy_xml != null) file_crazy_xml.delete();
				if (file_crazy_serial != null) file_crazy_serial.delete();
				update = true;

			} else if (intent.getAction().equals(ACTION_FORCE_UPDATE_SPECIALS)) {
				if (file_specials_xml != null) file_specials_xml.delete();
				update = true;

			}

			if (update) onUpdate(context, AppWidgetManager.getInstance(context), app_widget_ids);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager app_widget_manager, int[] app_widget_ids) {
		// Stored for the runnables, which run later and read this field instead of receiving a
		// context.
		this.context = context;
		
		try {
			// Kept static and registered on the application context because ACTION_TIME_TICK
			// reaches only receivers registered at runtime; the null check means only one receiver
			// exists per process.
			if (receiver_time_tick == null) {
				receiver_time_tick = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							if (intent == null || intent.getAction() == null) return;
							if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
								Calendar calendar_now = Calendar.getInstance();
								Calendar calendar_noon = Calendar.getInstance();
								// Noon today plus one second. Once now is past this, a last update
								// earlier than it counts as needing the midday specials refresh.
								calendar_noon.set(Calendar.HOUR_OF_DAY, 12);
								calendar_noon.set(Calendar.MINUTE, 0);
								calendar_noon.set(Calendar.SECOND, 1);
								Calendar last_update_cal = Calendar.getInstance();
								last_update_cal.setTimeInMillis(last_update);

								// Compares only the day of week; for example, a last update at
								// 23:59 followed by a tick at 00:00 gives true.
								boolean day_changed = calendar_now.get(Calendar.DAY_OF_WEEK) != last_update_cal.get(Calendar.DAY_OF_WEEK);
								// Example: a last update at 11:30 and a tick at 12:01 give true.
								// After the refresh stores a last_update later than noon, later
								// ticks that day give false.
								boolean has_to_update_12pm = last_update_cal.before(calendar_noon) && calendar_now.after(calendar_noon);
								String action_to_execute = null;

								// A new day that is also past noon refreshes both feeds; otherwise
								// only the part that is stale is dropped.
								if (day_changed && has_to_update_12pm) action_to_execute = ACTION_FORCE_UPDATE;
								else if (day_changed) action_to_execute = ACTION_FORCE_UPDATE_CRAZY;
								else if (has_to_update_12pm) action_to_execute = ACTION_FORCE_UPDATE_SPECIALS;

								if (!Strings.isEmptyOrNull(action_to_execute)) {
									Intent new_intent = new Intent(context, HomescreenWidget.class);
									new_intent.setAction(action_to_execute);
									// The broadcast returns to this provider's onReceive, which
									// deletes the matching cache files and calls onUpdate.
									context.sendBroadcast(new_intent);
								}
							}
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
						}
					}
				};

				context.getApplicationContext().registerReceiver(receiver_time_tick, new IntentFilter(Intent.ACTION_TIME_TICK));
			}

			file_specials_xml = new File(LocalFiles.CacheDirectory + "eshop_specials.xml");
			file_crazy_xml = new File(LocalFiles.CacheDirectory + "eshop_crazy.xml");
			// The serialized companion file is derived from the crazy XML path by DataManager; it
			// is passed to CrazySundaysParser and deleted along with that XML.
			file_crazy_serial = DataManager.SetSerialFile(file_crazy_xml);

			ComponentName provider = new ComponentName(context, HomescreenWidget.class);
			for (int appWidgetId : app_widget_manager.getAppWidgetIds(provider)) {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreen_widget);

				// Puts every instance into its loading state before any data work starts. The
				// progress text is cleared here and filled in as percentages by run_request_data.
				views.setViewVisibility(R.id.widget_consumer, View.VISIBLE);
				views.setViewVisibility(R.id.widget_update, View.GONE);
				views.setViewVisibility(R.id.widget_update_progress, View.VISIBLE);
				views.setTextViewText(R.id.widget_consumer_progress, "");

				// Each widget gets fresh views, so click intents are attached for every widget id.
				views.setOnClickPendingIntent(R.id.widget_consumer, GetPendingSelfIntent(context, ACTION_CONSUME_CLICK, null));
				views.setOnClickPendingIntent(R.id.widget_update, GetPendingSelfIntent(context, ACTION_FORCE_UPDATE, null));
				views.setOnClickPendingIntent(R.id.widget_header_specials, GetPendingSelfIntent(context, ACTION_TAB_SPECIALS, null));
				views.setOnClickPendingIntent(R.id.widget_header_crazy, GetPendingSelfIntent(context, ACTION_TAB_CRAZY, null));
				// Only this view carries a deep link here; the list rows get theirs from
				// ListProvider fill-in intents merged into the template below.
				views.setOnClickPendingIntent(R.id.widget_specials_image, GetPendingSelfIntent(context, ACTION_DEEP_LINK, "eshopgr://specials"));

				Intent intent = new Intent(context, getClass());
				intent.setAction(ACTION_DEEP_LINK);
				// Gives the template data that the specials-image intent lacks. Without it, the
				// two ACTION_DEEP_LINK broadcasts with request code 0 would match as one
				// PendingIntent.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				// FLAG_MUTABLE lets each row's fill-in intent add its KEY_DEEP_LINK extra to this
				// template.
				views.setPendingIntentTemplate(R.id.widget_crazy, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

				// A full update replaces each instance's views, so the click intents above are in
				// place before the partial updates made by the runnables.
				app_widget_manager.updateAppWidget(appWidgetId, views);
			}

				/** load saved data */
				SharedPreferences prefs = context.getSharedPreferences("widget", Activity.MODE_PRIVATE);
				// Returns 0 when nothing has been saved, which fails the 24-hour check below and
				// forces a download.
				last_update = prefs.getLong("last_update", 0);

				long time_now = System.currentTimeMillis();
				Calendar calendar_now = Calendar.getInstance();
				Calendar last_update_cal = Calendar.getInstance();
				last_update_cal.setTimeInMillis(last_update);

				// The cache is reused only when both XML files exist, the last update is no more
				// than a day old, and it falls on the same day of the year.
				if (file_crazy_xml.exists() && file_specials_xml.exists() && time_now - last_update <= DateUtils.DAY_IN_MILLIS && //
						!(last_update_cal.get(Calendar.DAY_OF_YEAR) != calendar_now.get(Calendar.DAY_OF_YEAR))) {
					// same day
					if (last_update_cal.get(Calendar.HOUR_OF_DAY)>=12||calendar_now.get(Calendar.HOUR_OF_DAY)<12) {
						// less than 24hrs, and not updated before 12pm while it is now after 12pm
						try {
							// A missing or unreadable saved special leaves product_special null,
							// which leads to a download below.
							product_special = (Product) Serializer.StringToObject(prefs.getString("product_special", null));
						} catch (Exception e) {
							product_special = null;
						}
						crazy_products.clear();
						try {
							Object deserialized = Serializer.StringToObject(prefs.getString("crazy_products", null));
							// The cast is unchecked, so a stored object that is not a list fails
							// here and leaves crazy_products empty.
							ArrayList<Product> cached_products = (ArrayList<Product>) deserialized;
							if (cached_products != null) crazy_products.addAll(cached_products);
						} catch (Exception ignore) {}

						// Both the special and at least one crazy product are needed to redraw
						// from cache; otherwise both feeds are fetched again.
						if (product_special != null && crazy_products.size() > 0) Threads.RunOnUI(run_redraw);
						else Threads.RunOnBackground(run_request_data);
					} else Threads.RunOnBackground(run_request_data);
				} else Threads.RunOnBackground(run_request_data);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/********************
	 * LOCAL METHODS
	 ********************/
	
	/**
	 * sets the remote adapter of the crazy products list
	 */
	private void SetListAdapter(RemoteViews views) {
		try {
			Intent intent = new Intent(context, WidgetService.class);
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			// The list rows are served by WidgetService, which returns a ListProvider reading
			// crazy_products.
			views.setRemoteAdapter(R.id.widget_crazy, intent);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	protected PendingIntent GetPendingSelfIntent(Context context, String action, String deep_link) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		intent.putExtra(KEY_DEEP_LINK, deep_link);
		// Every self intent uses request code 0 and no data, and extras do not count when
		// PendingIntents are matched. Each action therefore maps to a single PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/****************************
	 * RUNNABLE, RETURN ON UI
	 ****************************/

	private transient Runnable run_show_no_data = new Runnable() {
		@Override
		public void run() {
			try {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreen_widget);
				
				// Ends the loading state and shows the no-data view with the update button, so the
				// user can retry.
				views.setViewVisibility(R.id.widget_consumer, View.GONE);
				views.setViewVisibility(R.id.widget_update_progress, View.GONE);
				views.setViewVisibility(R.id.widget_update, View.VISIBLE);
				views.setViewVisibility(R.id.widget_content, View.GONE);
				views.setViewVisibility(R.id.widget_no_data, View.VISIBLE);
				
				// Updates every instance of this provider at once, keeping the click intents set in onUpdate.
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, HomescreenWidget.class)), views);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
	};

	private transient Runnable run_request_data = new Runnable() {
		@Override
		public void run() {
			try {
				// The same parameters are sent with both feed downloads.
				Map<String, String> get_params = Remote.GetDefaultNameValuePairs();

				// On failure the widget shows product_special if this instance still holds one
				// from the cache, and the no-data view otherwise.
				if (!RemoteFiles.DownloadFile("https://store.example/android/specials.php", file_specials_xml, get_params)) {
					// return with existing data if any, or with error
					Threads.RunOnUI(product_special == null ? run_show_no_data : run_redraw);
				} else {
					SpecialsParser parser_specials = new SpecialsParser();

					// The parser's result and parsed_product are read right after construction; a
					// parse failure shows no data even if a cached special exists.
					if (!parser_specials.result || parser_specials.parsed_product == null) Threads.RunOnUI(run_show_no_data);
					else {
						product_special = parser_specials.parsed_product;
						// GetBitmapNow runs here on the background thread, before run_redraw calls
						// it again on the UI thread.
						product_special.GetBitmapNow();

						if (!RemoteFiles.DownloadFile("https://store.example/android/sundays.php", file_crazy_xml, get_params)) {
							// return with existing data if any, or with error
							Threads.RunOnUI(crazy_products.size() <= 0 ? run_show_no_data : run_redraw);
						} else {
							CrazySundaysParser parser_crazy = new CrazySundaysParser(file_crazy_xml, file_crazy_serial, null);
							if (!parser_crazy.result || parser_crazy.grid_items == null) Threads.RunOnUI(run_show_no_data);
							else {
								// clean nulls so that the count will be corresponding
								for (int i = parser_crazy.grid_items.size() - 1; i >= 0; --i)
									if (parser_crazy.grid_items.get(i) == null) parser_crazy.grid_items.remove(i);
								
								// The shared list is replaced only after a successful parse, so
								// ListProvider keeps the old rows whenever a step above fails.
								crazy_products.clear();
								crazy_products.addAll(parser_crazy.grid_items);

								RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreen_widget);
								for (Product p : crazy_products) {
									try {
										// must be nullsafe
										views.setTextViewText(R.id.widget_consumer_progress, (crazy_products.indexOf(p) + 1) * 100 / crazy_products.size() + "%");
										AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HomescreenWidget.class)), views);
									} catch (Exception e) {
										ErrorHandler.PrintError(e);
									}
									// The progress text is pushed before each product's
									// GetBitmapNow call, so the overlay shows the share of
									// products reached so far.
									p.GetBitmapNow();
								}

								// last_update advances only after both feeds parse, which keeps
								// the tick receiver and the cache check in onUpdate in step.
								last_update = System.currentTimeMillis();
								// save ui and refresh
								context.getSharedPreferences("widget", Activity.MODE_PRIVATE).edit().putLong("last_update", last_update).putBoolean("showing_specials", showing_specials).putString("product_special", Serializer.ObjectToString(product_special)).putString("crazy_products", Serializer.ObjectToString(crazy_products)).commit();

								Threads.RunOnUI(run_redraw);
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
	};

	private transient Runnable run_redraw = new Runnable() {
		@Override
		public void run() {
			try {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreen_widget);

				// When there is no special, the specials views are left as they were, because the
				// partial update below touches only the views set here.
				if (product_special != null) {
					// for null safety, set product specials first
					views.setViewVisibility(R.id.widget_content, View.VISIBLE);
					views.setBitmap(R.id.widget_specials_image, "setImageBitmap", product_special.GetBitmapNow());
					// Shows the title followed by the product id in small type, parsed as HTML;
					// null fields become empty text.
					views.setTextViewText(R.id.widget_specials_title, Html.fromHtml(Strings.NullToEmpty(product_special.title) + " <small>[" + Strings.NullToEmpty(product_special.id) + "]</small>"));
					views.setTextViewText(R.id.widget_specials_price_old, context.getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(product_special.price_old)));
					views.setViewVisibility(R.id.widget_specials_price_old, Strings.isEmptyOrNull(product_special.price_old) ? View.GONE : View.VISIBLE);
					views.setTextViewText(R.id.widget_specials_price, Strings.NullToEmpty(product_special.price));
					views.setViewVisibility(R.id.widget_specials_prices, View.VISIBLE);
					// Exhausted and the price container are complementary: a float_price of 0 or
					// less shows exhausted and hides the prices.
					views.setViewVisibility(R.id.widget_specials_exhausted, product_special.float_price <= 0 ? View.VISIBLE : View.GONE);
					views.setViewVisibility(R.id.widget_specials_price_container, product_special.float_price > 0 ? View.VISIBLE : View.GONE);
				}
				
				// The remote adapter is attached only while the crazy tab is shown.
				if (!showing_specials) SetListAdapter(views);
				
				// manipulate the view outside specials container views
				views.setViewVisibility(R.id.widget_specials, showing_specials ? View.VISIBLE : View.GONE);
				views.setViewVisibility(R.id.widget_crazy, showing_specials ? View.GONE : View.VISIBLE);
				// The two header backgrounds are swapped, so the active tab uses the other colour
				// from the inactive one.
				views.setInt(R.id.widget_header_specials, "setBackgroundColor", Color.parseColor(showing_specials ? "#99FFFFFF" : "#33FFFFFF"));
				views.setInt(R.id.widget_header_crazy, "setBackgroundColor", Color.parseColor(showing_specials ? "#33FFFFFF" : "#99FFFFFF"));
				// The label uses the specials XML modification time; File.lastModified returns 0
				// for a missing file, which clears the label.
				long time = file_specials_xml.lastModified();
				if (time <= 0) views.setTextViewText(R.id.widget_last_update, "");
				else {
					Calendar last_update = Calendar.getInstance();
					last_update.setTimeInMillis(time);
					views.setTextViewText(R.id.widget_last_update, new SimpleDateFormat("EEE d MMM HH:mm", Compatibility.GetLocale()).format(last_update.getTime()));
				}

				// Clears the loading state that onUpdate set, leaving the update button visible.
				views.setViewVisibility(R.id.widget_consumer, View.GONE);
				views.setViewVisibility(R.id.widget_update_progress, View.GONE);
				views.setViewVisibility(R.id.widget_update, View.VISIBLE);
				views.setViewVisibility(R.id.widget_no_data, View.GONE);

				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, HomescreenWidget.class)), views);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		};
	};
}
