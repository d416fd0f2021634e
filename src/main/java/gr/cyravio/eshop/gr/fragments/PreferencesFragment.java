/*
 * Shows and persists the app's user preferences: checkboxes, seek bars, a spinner and one checkbox
 * per push category are bound to public static fields, and each change is written at once to the
 * shared preferences file SP_PREFERENCES. ReadPreferences loads those statics from storage, and
 * other code can call it directly, while FillPreferences copies them into the inflated views after
 * ManageViews has attached the listeners. When the view is created, a snapshot of each push
 * category's enabled flag is taken. On pause, a background task compares the categories with that
 * snapshot, posts only the changed ids to the server, and renews the snapshot after a successful
 * reply.
 */
package gr.cyravio.eshop.gr.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.PushCategory;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static android.widget.Toast.makeText;
import static com.galneno.controls.statics.LocalFiles.SP_PREFERENCES;
import static com.galneno.controls.statics.LocalFiles.getCacheDirectorySizeInMBString;
import static com.galneno.controls.statics.Metrics.DIPS_10;
import static com.galneno.controls.statics.Strings.NullToEmpty;
import static com.galneno.controls.statics.Strings.isEmptyOrNull;
import static com.galneno.controls.statics.Views.newLayoutParams_Match_Wrap;
import static gr.cyravio.eshop.gr.statics.RemoteFiles.GetRemoteData;
import static gr.cyravio.eshop.gr.structures.ApplicationClass.DEBUG_MODE;

/**
 * Each preference has a public static holding its current value, a private default used when the
 * key is absent, and a public storage key.
 */
public class PreferencesFragment extends appFragment {
	/*
	 * Preferences
	 */
	public static boolean SHOW_BREADCRUMBS = true;
	private static final boolean DEFAULT_SHOW_BREADCRUMBS = true;
	public static final String KEY_BREADCRUMBS = "breadcrumbs";
	public static boolean SOUNDS = false;
	private static final boolean DEFAULT_SOUNDS = false;
	public static final String KEY_SOUNDS = "sounds";
	/**
	 * The cache seek bar runs from 0 to MAX_CACHE_SIZE, so its progress is used as the size
	 * directly with no offset.
	 */
	public static int CACHE_SIZE = 12;
	private static final int MIN_CACHE_SIZE = 0, MAX_CACHE_SIZE = 100, DEFAULT_CACHE_SIZE = 12;
	public static final String KEY_CACHE_SIZE = "cache_size";
	public static int HISTORY_SIZE = 30;
	/**
	 * The history seek bar is offset by MIN_HISTORY_SIZE, so progress 0..55 maps to sizes 5..60.
	 */
	private static final int MIN_HISTORY_SIZE = 5, MAX_HISTORY_SIZE = 60, DEFAULT_HISTORY_SIZE = 30;
	public static final String KEY_HISTORY_SIZE = "history_size";
	public static String NEWSLETTER_ID = null;
	public static final String KEY_NEWSLETTER_ID = "newsletter_id";
	public static String NEWSLETTER_OPENED_CATEGORIES = "";
	private static final String DEFAULT_NEWSLETTER_OPENED_CATEGORIES = "";
	public static final String KEY_NEWSLETTER_OPENED_CATEGORIES = "newsletter_opened_categories";
	public static float NEWSLETTER_SCALE = 1.7f;
	public static final float MIN_NEWSLETTER_SCALE = 0.3f, MAX_NEWSLETTER_SCALE = 3f;
	private static final float DEFAULT_NEWSLETTER_SCALE = 1.7f;
	public static final String KEY_NEWSLETTER_SCALE = "newsletter_scale";
	public static boolean ORDERS_DATE_ASC = false;
	private static final boolean DEFAULT_ORDERS_DATE_ASC = false;
	public static final String KEY_ORDERS_DATE_ASC = "orders_date_asc";
	public static final String KEY_LIST_TYPE_SLIDES = "list_type_slides";
	public static int ORIENTATION = 0;
	private static final int DEFAULT_ORIENTATION = 0;
	public static final String KEY_ORIENTATION = "orientation";
	/**
	 * Per-category push flags are stored under this prefix plus the category id, so id "12" is
	 * stored as "push_12".
	 */
	public static final String KEY_PUSH_CATEGORY = "push_";
	/**
	 * Holds each push category's enabled flag as it was last known to the server; onPause sends
	 * only the categories that differ from it.
	 */
	public static final Map<String, PushCategory> initial_push_settings = new HashMap<>();

	/*
	 * Local variables
	 */
	private View viewBase;

	/*
	 * Runnables
	 */
	private final Runnable run_bg_send_push_preferences_to_server = () -> {
		// For a category missing from the snapshot, its current flag is sent either way. For a
		// known category, it is sent only if the flag changed. For example, if "3" was turned on
		// and "7" turned off, the request carries addcat "3" and remcat "7".
		try {
			StringBuilder add_ids = new StringBuilder(), remove_ids = new StringBuilder();
			for (PushCategory category : DataManager.push_categories)
				if (category == null || isEmptyOrNull(category.id))
					continue;
				else {
					PushCategory initial = initial_push_settings.get(category.id);
					if (initial == null)
						if (category.enabled)
							add_ids.append(add_ids.length() == 0 ? "" : ",").append(category.id);
						else
							remove_ids.append(remove_ids.length() == 0 ? "" : ",").append(category.id);
					else
						if (initial.enabled != category.enabled)
							if (category.enabled)
								add_ids.append(add_ids.length() == 0 ? "" : ",").append(category.id);
							else
								remove_ids.append(remove_ids.length() == 0 ? "" : ",").append(category.id);
				}
			// No request is made when nothing changed, so repeated pauses without edits cost no
			// network call.
			if (add_ids.length() > 0 || remove_ids.length() > 0) {
				Map<String, String> input = Remote.GetDefaultNameValuePairs();
				if (add_ids.length() > 0)
					input.put("addcat", add_ids.toString());
				if (remove_ids.length() > 0)
					input.put("remcat", remove_ids.toString());
				String output = GetRemoteData("https://www.store.example/android/push.php", input);
				// A downloader error or stop marker, or no network, counts as failure. The
				// snapshot is then left alone, so the same changes are sent again on the next
				// pause.
				if (NullToEmpty(output).equals("#!DOWNLOADER_ERROR!#") || NullToEmpty(output).equals("#!DOWNLOADER_STOPPED!#") || !Remote.isNetworkAvailable())
					Log.e("PREFERENCES", "Could not communicate with server.\n" + NullToEmpty(output));
				else {
					Log.i("PREFERENCES", "Server updated with push preferences");
					// After a successful reply the snapshot takes the current flags, so the next
					// pause sends only later edits.
					for (PushCategory category : DataManager.push_categories)
						if (category != null && !isEmptyOrNull(category.id))
							initial_push_settings.put(category.id, new PushCategory(category.id, category.enabled));
				}
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	};

	/*
	 * initialization
	 */

	@Override
	public void SetInitialArguments(Bundle arguments) {
		SetBackstack("preferences", Strings.getString(R.string.preferences_fragment_title), "eshopgr://preferences", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try {
			// An inflate failure is only logged; ManageViews then fails inside its own catch, and
			// the method returns whatever viewBase holds.
			viewBase = inflater.inflate(R.layout.fragment_preferences, container, false);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		ManageViews();
		return viewBase;
	}

	/**
	 * Static, so once the code has been entered, later triple presses toggle debug mode without
	 * the dialog for the rest of the process.
	 */
	private static boolean debug_mode_code_asked = false;

	/**
	 * The lint warning is suppressed because every write here uses commit(), which stores the
	 * value synchronously on the calling thread.
	 */
	@SuppressLint("ApplySharedPref")
	private void ManageViews() {
		try {

			// Listeners are attached before FillPreferences sets the stored values. setChecked and
			// setProgress may then fire them, which only writes the same values back.
			final SharedPreferences sp = getActivity().getSharedPreferences(LocalFiles.SP_PREFERENCES, Context.MODE_PRIVATE);
			final CheckBox breadcrumb_box = viewBase.findViewById(R.id.preferences_breadcrumb), sounds_box = viewBase.findViewById(R.id.preferences_sounds);
			final TextView viewCacheText = viewBase.findViewById(R.id.preferences_cache_text);
			final SeekBar viewCacheSeek = viewBase.findViewById(R.id.preferences_cache_seek);
			final TextView viewHistoryText = viewBase.findViewById(R.id.preferences_history_text);
			final SeekBar viewHistorySeek = viewBase.findViewById(R.id.preferences_history_seek);
			final TextView clear_cache_view = viewBase.findViewById(R.id.preferences_clear_cache), debug_view = viewBase.findViewById(R.id.preferences_debug);

			/*
			 * Breadcrumbs
			 */
			breadcrumb_box.setOnCheckedChangeListener((buttonView, isChecked) -> {
				try {
					sp.edit().putBoolean(KEY_BREADCRUMBS, isChecked).commit();
				} catch (Exception ignored) {

				}
			});
			/*
			 * Sounds
			 */
			sounds_box.setOnCheckedChangeListener((buttonView, isChecked) -> {
				try {
					sp.edit().putBoolean(KEY_SOUNDS, isChecked).commit();
				} catch (Exception ignored) {

				}
			});
			/*
			 * Clear cache
			 */
			clear_cache_view.setText(getActivity().getString(R.string.preferences_clear_cache).replace("###", getCacheDirectorySizeInMBString()));
			// Empties the cache by size, deletes the picasso-cache directory and clears the web
			// view cache, then redraws the label with the new size in place of "###".
			clear_cache_view.setOnClickListener(view -> {
				try {
					LocalFiles.ClearCacheBySize(0);
					LocalFiles.DeleteDirectory(new File(LocalFiles.CacheDirectory + "picasso-cache"));
					try {
						// A failure here is ignored so that the label is still refreshed.
						new nvkWebView(ApplicationClass.current_activity).clearCache(true);
					} catch (Exception ignored) {

					}
					clear_cache_view.setText(getActivity().getString(R.string.preferences_clear_cache).replace("###", getCacheDirectorySizeInMBString()));
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
			});
			/*
			 * Cache size
			 */
			viewCacheSeek.incrementProgressBy(1);
			// The maximum must be set before FillPreferences calls setProgress, or a stored value
			// above the default maximum would be clamped.
			viewCacheSeek.setMax(MAX_CACHE_SIZE);
			viewCacheSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					try {
						// Reads from the seek bar rather than the callback's progress argument;
						// both give the same value here.
						CACHE_SIZE = viewCacheSeek.getProgress();
					} catch (Exception ignored) {

					}
					try {
						viewCacheText.setText(getActivity().getString(R.string.preferences_cache_text).replace("###", "" + CACHE_SIZE));
					} catch (Exception ignored) {

					}
					try {
						sp.edit().putInt(KEY_CACHE_SIZE, CACHE_SIZE).commit();
					} catch (Exception ignored) {

					}
				}
			});
			/*
			 * History size
			 */
			viewHistoryText.setText(getActivity().getString(R.string.preferences_history_size).replace("###", "" + HISTORY_SIZE));
			viewHistorySeek.setMax(MAX_HISTORY_SIZE - MIN_HISTORY_SIZE);
			viewHistorySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					try {
						// Adds back the offset: progress 25 gives a history size of 30.
						HISTORY_SIZE = viewHistorySeek.getProgress() + MIN_HISTORY_SIZE;
					} catch (Exception ignored) {

					}
					try {
						viewHistoryText.setText(getActivity().getString(R.string.preferences_history_size).replace("###", "" + HISTORY_SIZE));
					} catch (Exception ignored) {

					}
					try {
						sp.edit().putInt(KEY_HISTORY_SIZE, viewHistorySeek.getProgress() + MIN_HISTORY_SIZE).commit();
					} catch (Exception ignored) {

					}
				}
			});
			/*
			 * Screen orientation
			 */
			final Spinner viewOrientation = viewBase.findViewById(R.id.preferences_orientation);
			viewOrientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// The first selection reported after the listener is attached is skipped, so it is
				// not treated as a user choice and the orientation is not re-applied.
				boolean ignore_first = true;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (ignore_first) {
						ignore_first = false;
						return;
					}
					try {
						ORIENTATION = position;
						// The new position is stored only if applying the orientation succeeds; on
						// failure the method returns before the commit.
						DataManager.SetOrientation(PreferencesFragment.this.getActivity());
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
						return;
					}
					try {
						sp.edit().putInt(KEY_ORIENTATION, ORIENTATION).commit();
					} catch (Exception ignored) {

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			/*
			 * Debug mode
			 */
			final Runnable debug_mode_toggled = () -> {
				try {
					// Shows or hides the debug panel, refreshes the main activity's drawer if that
					// is the current activity, and shows a toast with the resulting state.
					debug_view.setVisibility(DEBUG_MODE ? View.VISIBLE : View.GONE);
					try {
						if (ApplicationClass.current_activity instanceof MainActivity)
							((MainActivity) ApplicationClass.current_activity).drawer_menu.UpdateDrawer();
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
					makeText(getActivity(), "Debug mode: " + (DEBUG_MODE ? "ENABLED" : "DISABLED"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
			};
			// Three long presses on the title toggle debug mode
			final int[] count = new int[1];
			viewBase.findViewById(R.id.preferences_fragment_title).setOnLongClickListener(v -> {
				try {
					// The counter resets on every third press, so presses 3, 6, 9 each act.
					if (++count[0] >= 3) {
						count[0] = 0;
						// Turning debug mode off never needs the code.
						if (DEBUG_MODE) {
							DEBUG_MODE = false;
							debug_mode_toggled.run();
						} else if (debug_mode_code_asked) {
							DEBUG_MODE = !DEBUG_MODE;
							debug_mode_toggled.run();
						} else {
							final EditText code_text = new EditText(getActivity());
							code_text.setMaxLines(1);
							code_text.setSingleLine();
							new AlertDialog.Builder(getActivity())
									.setTitle("Debug")
									.setView(code_text)
									.setPositiveButton("OK", (dialog, which) -> {
										try {
											// The typed text is compared with a string decrypted
											// at runtime. Only a match flips the mode and records
											// that the code was given, but the toast runs either
											// way and reports the unchanged state after a wrong
											// entry.
											if (code_text.getText().toString().equals(Strings.DecryptString("MDc3NzBOREUyTmpZPQozMTk0NA=="))) {
												DEBUG_MODE = !DEBUG_MODE;
												debug_mode_code_asked = true;
											}
										} catch (Exception e) {
											ErrorHandler.PrintError(e);
										}
										debug_mode_toggled.run();
									})
									.show();
							code_text.requestFocus();
						}
					}
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
				return true;
			});
			// The debug panel lists the default name/value pairs that Remote sends with requests.
			debug_view.setText(Strings.MapToString(Remote.GetDefaultNameValuePairs()));
			debug_view.setVisibility(DEBUG_MODE ? View.VISIBLE : View.GONE);

			// The push snapshot must be taken before ReadPreferences and FillPreferences, so that
			// it holds the stored flags before any checkbox edit.
			ReadInitialPushPreferences();
			ReadPreferences();
			FillPreferences();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Rebuilds the snapshot from storage, with absent keys counting as enabled. If the category
	 * list is still empty, it scans every stored key with the push prefix instead, so "push_12"
	 * gives id "12".
	 */
	private static void ReadInitialPushPreferences() {
		try {
			final SharedPreferences sp = ApplicationClass.context.getSharedPreferences(SP_PREFERENCES, Context.MODE_PRIVATE);
			initial_push_settings.clear();
			if (DataManager.push_categories.size() > 0) {
				for (PushCategory category : DataManager.push_categories)
					if (category == null || isEmptyOrNull(category.id))
						continue;
					else {
						// This also updates the live category objects, so the later checkboxes
						// start from the stored flags.
						category.enabled = sp.getBoolean(KEY_PUSH_CATEGORY + category.id, true);
						initial_push_settings.put(category.id, new PushCategory(category.id, category.enabled));
					}
			} else {
				for (Map.Entry<String, ?> entry : sp.getAll().entrySet())
					if (NullToEmpty(entry.getKey()).startsWith(KEY_PUSH_CATEGORY))
						initial_push_settings.put(entry.getKey().substring(KEY_PUSH_CATEGORY.length()), new PushCategory(entry.getKey().substring(KEY_PUSH_CATEGORY.length()), sp.getBoolean(entry.getKey(), true)));
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Loads every static from storage, falling back to the defaults. Push categories with no
	 * stored flag count as enabled.
	 */
	public static void ReadPreferences() {
		try {
			final SharedPreferences sp = ApplicationClass.context.getSharedPreferences(SP_PREFERENCES, Context.MODE_PRIVATE);
			SHOW_BREADCRUMBS = sp.getBoolean(KEY_BREADCRUMBS, DEFAULT_SHOW_BREADCRUMBS);
			SOUNDS = sp.getBoolean(KEY_SOUNDS, DEFAULT_SOUNDS);
			HISTORY_SIZE = sp.getInt(KEY_HISTORY_SIZE, DEFAULT_HISTORY_SIZE);
			CACHE_SIZE = sp.getInt(KEY_CACHE_SIZE, DEFAULT_CACHE_SIZE);
			NEWSLETTER_ID = sp.getString(KEY_NEWSLETTER_ID, null);
			NEWSLETTER_OPENED_CATEGORIES = sp.getString(KEY_NEWSLETTER_OPENED_CATEGORIES, DEFAULT_NEWSLETTER_OPENED_CATEGORIES);
			// Clamps the scale into 0.3..3, so a stored 5.0 loads as 3.0 and 0.1 loads as 0.3.
			NEWSLETTER_SCALE = Math.max(MIN_NEWSLETTER_SCALE, Math.min(sp.getFloat(KEY_NEWSLETTER_SCALE, DEFAULT_NEWSLETTER_SCALE), MAX_NEWSLETTER_SCALE));
			ORDERS_DATE_ASC = sp.getBoolean(KEY_ORDERS_DATE_ASC, DEFAULT_ORDERS_DATE_ASC);
			ORIENTATION = sp.getInt(KEY_ORIENTATION, DEFAULT_ORIENTATION);
			for (PushCategory category : DataManager.push_categories)
				if (category == null || isEmptyOrNull(category.id))
					continue;
				else
					category.enabled = sp.getBoolean(KEY_PUSH_CATEGORY + category.id, true);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Builds a checkbox per push category with a non-empty id, then shows the statics in the fixed
	 * views.
	 */
	private void FillPreferences() {
		try {
			final SharedPreferences sp = ApplicationClass.context.getSharedPreferences(SP_PREFERENCES, Context.MODE_PRIVATE);
			final LinearLayout notifications_categories = viewBase.findViewById(R.id.preferences_notifications_container);
			final CheckBox breadcrumb_box = viewBase.findViewById(R.id.preferences_breadcrumb), sounds_box = viewBase.findViewById(R.id.preferences_sounds);
			final TextView cache_text = viewBase.findViewById(R.id.preferences_cache_text);
			final SeekBar cache_seek = viewBase.findViewById(R.id.preferences_cache_seek);
			final TextView history_text = viewBase.findViewById(R.id.preferences_history_text);
			final SeekBar history_seek = viewBase.findViewById(R.id.preferences_history_seek);
			final Spinner orientation = viewBase.findViewById(R.id.preferences_orientation);
			final int padding_checkbox = (int) getResources().getDimension(R.dimen.padding_checkbox);
			// Clearing first keeps categories from being listed twice when the view is filled
			// again.
			notifications_categories.removeAllViews();
			for (int i = 0; i < DataManager.push_categories.size(); i++) {
				final PushCategory category = DataManager.push_categories.get(i);
				if (category == null || isEmptyOrNull(category.id))
					continue;
				final CheckBox checkBox = new CheckBox(getActivity());
				notifications_categories.addView(checkBox, newLayoutParams_Match_Wrap());
				checkBox.setText(category.title);
				checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
				checkBox.setTextColor(Color.BLACK);
				checkBox.setButtonDrawable(R.drawable.checkbox);
				checkBox.setPadding(padding_checkbox, DIPS_10, 0, DIPS_10);
				checkBox.setChecked(category.enabled);
				checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// The live category object is updated at once, as well as storage, so the
					// comparison in onPause sees the change.
					category.enabled = isChecked;
					try {
						sp.edit().putBoolean(KEY_PUSH_CATEGORY + category.id, isChecked).commit();
					} catch (Exception ignored) {

					}
				});
			}
			breadcrumb_box.setChecked(SHOW_BREADCRUMBS);
			sounds_box.setChecked(SOUNDS);
			cache_seek.setProgress(CACHE_SIZE);
			cache_text.setText(getActivity().getString(R.string.preferences_cache_text).replace("###", "" + CACHE_SIZE));
			// Removes the offset: a history size of 30 sets progress 25.
			history_seek.setProgress(HISTORY_SIZE - MIN_HISTORY_SIZE);
			history_text.setText(getActivity().getString(R.string.preferences_history_size).replace("###", "" + HISTORY_SIZE));
			// Clamps the stored orientation into the spinner's positions 0..2, so 5 selects 2 and
			// -1 selects 0.
			orientation.setSelection(ORIENTATION < 0 ? 0 : ORIENTATION > 2 ? 2 : ORIENTATION);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Writes the three newsletter statics in one commit; ReadPreferences reads them back and
	 * clamps the scale.
	 */
	public static void StoreNewsletterPreferences() {
		try {
			ApplicationClass.context.getSharedPreferences(SP_PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_NEWSLETTER_ID, NEWSLETTER_ID).putString(KEY_NEWSLETTER_OPENED_CATEGORIES, NEWSLETTER_OPENED_CATEGORIES).putFloat(KEY_NEWSLETTER_SCALE, NEWSLETTER_SCALE).commit();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Persists only the orders sort direction; the other statics are written by their own
	 * listeners.
	 */
	public static void StoreOrdersPreferences() {
		try {
			ApplicationClass.context.getSharedPreferences(SP_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_ORDERS_DATE_ASC, ORDERS_DATE_ASC).commit();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/*
	 * After object overrides
	 */
	@Override
	public void OnFinish() {
		super.OnFinish();
		// Drops the view reference so that later calls do not touch views that are no longer
		// shown.
		StoreAndDestroy();
	}

	@Override
	public void StoreAndDestroy() {
		viewBase = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reloads the statics from storage before the push comparison runs on a background thread.
		ReadPreferences();
		Threads.RunOnBackground(run_bg_send_push_preferences_to_server);
	}

	public boolean BackPressed() {
		return false;
	}
}
