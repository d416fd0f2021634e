/*
 * Hosts the shop's single main screen. onCreate registers the Facebook login callback once and
 * then routes the launch intent through onNewIntent, which on first use inflates the drawer
 * layout, wires the action bar buttons, and either shows the splash dialog or hands a deep link to
 * UrlParser. The layout has two action bars, a top one for portrait and a left one for landscape:
 * ShowAppropriateActionBar picks between them, and each action bar button, badge and filter update
 * is applied to both. Callbacks and back handling read the shared static state in this_static and
 * FragmentNavigator.currentFragment. Login outcomes travel through static fields of User, which
 * the cancel and failure paths reset.
 */
package gr.cyravio.eshop.gr.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.galneno.controls.activities.ActionBarActivity;
import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.Compatibility;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.CallCenterDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.SplashDialog;
import gr.cyravio.eshop.gr.fragments.CheckoutFragment;
import gr.cyravio.eshop.gr.fragments.DrawerMenuFragment;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.fragments.ListFragment;
import gr.cyravio.eshop.gr.fragments.SearchFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseListFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.MainDrawerLayout;
import gr.cyravio.eshop.gr.structures.User;

public class MainActivity extends ActionBarActivity {

	public final static boolean FIREBASE_DEBUG = false;
	public final static boolean GOOGLE_SIGN_IN_DEBUG = false;
	public final static boolean FACEBOOK_DEBUG = false;

	/**
	 * Both are set in onNewIntent when the layout is first inflated; ToggleMenu reads the open
	 * state from drawer_menu and opens or closes through drawer_layout.
	 */
	public MainDrawerLayout drawer_layout;
	public DrawerMenuFragment drawer_menu;

	public View view_base;

	/**
	 * These request codes are matched in onRequestPermissionsResult, where only
	 * LOCATION_REQUEST_CODE and CALL_PHONE_REQUEST lead to a denial toast.
	 */
	public static final int LOCATION_REQUEST_CODE = 111;
	public static final int GOOGLE_SIGN_IN_REQUEST = 207;
	public static final int GOOGLE_SIGN_IN_API_TOKEN_REQUEST = 208;
	public static final int CALL_PHONE_REQUEST = 185;
	public final static int REQUEST_PERMISSIONS = 199;

	/**
	 * Created once in onCreate and given each activity result in onActivityResult, so the Facebook
	 * SDK can deliver the login outcome to the registered callback.
	 */
	public CallbackManager fb_callback_manager;

	/**
	 * Static, so it lasts across activity instances in the same process: the first onNewIntent
	 * shows the splash dialog and clears it, and later intents can go straight to UrlParser.
	 */
	private static boolean first_run = true;

	/**
	 * Set to the newest instance on each onNewIntent and cleared in onPause when finishing; the
	 * Facebook error message box uses it as its context.
	 */
	public static MainActivity this_static = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The SDK is initialised before CallbackManager and LoginManager are used below.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// Register the Facebook login callback only once
		if(fb_callback_manager == null) {
			fb_callback_manager = CallbackManager.Factory.create();

			LoginManager.getInstance().registerCallback(fb_callback_manager, new FacebookCallback<LoginResult>() {
				private ProfileTracker profile_tracker;

				@Override
				public void onSuccess(final LoginResult login_request) {
					// Marks a login as in progress; the cancel and failure paths below reset it
					// together with the two User callbacks.
					User.login_process = true;

					Log.i("FACEBOOK", "LOGIN SUCCESS");

					// Right after login the profile may still be null; a ProfileTracker waits for
					// it, calls GetProfileData once, and then stops tracking so later profile
					// changes do not start another login.
					if(Profile.getCurrentProfile() == null) {
						Log.i("FACEBOOK", "PROFILE DATA ARE NOT READY");


						profile_tracker = new ProfileTracker() {
							@Override
							protected void onCurrentProfileChanged(Profile old_profile, Profile current_profile) {
								Log.i("FACEBOOK", "PROFILE DATA ARE READY");
								GetProfileData(current_profile, login_request);

								profile_tracker.stopTracking();
							}
						};
					}
					else GetProfileData(Profile.getCurrentProfile(), login_request);
				}

				@Override
				public void onCancel() {
					// The user backed out: the pending callbacks are dropped without running
					// either, and the loading dialog closes.
					User.on_login_success = null;
					User.on_login_error = null;
					User.login_process = false;

					LoadingDialog.Dismiss();
				}

				@Override
				public void onError(final FacebookException error) {
					// An authorization error with a leftover access token is retried: log out,
					// copy the pending callbacks into locals so the retry still has them, start a
					// new Facebook login after a 300 delay, and return early so the code below
					// neither reports an error nor clears the state.
					if(error instanceof FacebookAuthorizationException) {
						try {
							if(AccessToken.getCurrentAccessToken() != null) {
								LoginManager.getInstance().logOut();

								final Runnable on_login_success = User.on_login_success;
								final Runnable on_login_error = User.on_login_error;
								Threads.RunOnUIDelayed(() -> {
									try {
										DataManager.user.UseFacebookToLogin(true, on_login_success, on_login_error);
									}
									catch(final Exception ex2) {}
								}, 300);
								return;
							}
						}
						catch (final Exception ex) {
							ErrorHandler.PrintError(ex);
						}
					}

					// With no caller-supplied error handler, a message box shows the error text in
					// place of the #ERROR# placeholder, or an empty string when error is null.
					if(User.on_login_error != null) Threads.RunOnUI(User.on_login_error);
					else Threads.RunOnUI(() -> Dialogs.MessageBox(this_static,
													Strings.getString(R.string.facebook_login_error),
													Strings.getString(R.string.facebook_login_error_message)
														.replace("#ERROR#", error != null ? error.toString() : "")));

					User.on_login_success = null;
					User.on_login_error = null;
					User.login_process = false;

					LoadingDialog.Dismiss();
				}

				// Asks the Graph API for the email field only. If it is missing or the request
				// fails, the exception is logged, LoginWithFacebook is not called, and the
				// error callback runs and the login state is reset as in onError.
				private void GetProfileData(final Profile profile, final LoginResult result) {
					final String id = profile.getId();
					final String token = result.getAccessToken().getToken();
					
					final GraphRequest request = GraphRequest.newMeRequest(
						result.getAccessToken(),
						(object, response) -> {
							Log.i("FACEBOOK", "GRAPH CALLBACK");

							try {
								final String email = object.getString("email");
								Toasts.Show("Facebook login granted: " + Strings.NullToEmpty(email));
								
								// The display name comes from the Profile rather than the Graph
								// response and is set before LoginWithFacebook is called.
								DataManager.user.name = profile.getName();
								DataManager.user.LoginWithFacebook(token, id, email);
							}
							catch (final Exception ex) {
								ErrorHandler.PrintError(ex);

								if(User.on_login_error != null) Threads.RunOnUI(User.on_login_error);

								User.on_login_success = null;
								User.on_login_error = null;
								User.login_process = false;

								LoadingDialog.Dismiss();
							}
						});
					
					final Bundle params = new Bundle();
					params.putString("fields", "email");
					request.setParameters(params);
					request.executeAsync();
				}
			});
		}

		// The launch intent goes through the same path as later intents, so layout setup and
		// splash or deep-link handling live only in onNewIntent.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// The intent is copied before the original is cleared and the activity's intent is unset,
		// so getIntent no longer returns it and the link is handled from the copy.
		final Intent passed_intent = Compatibility.CopyIntent(intent);
		Compatibility.ClearIntent(intent);
		setIntent(null);

		try {
			this_static = this;

			DataManager.SetOrientation(this);

			if(!FragmentNavigator.isInitialized()) FragmentNavigator.Initialize(this);

			// The layout is inflated only when the drawer is not yet present, so repeated
			// onNewIntent calls on the same instance skip setup and do only the link or splash
			// handling below.
			if(findViewById(R.id.drawer_layout) == null) {
				setContentView(R.layout.activity_main);

				Colors.ColorStatusBar(this, Color.BLACK);

				drawer_menu = (DrawerMenuFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
				drawer_layout = (MainDrawerLayout) findViewById(R.id.drawer_layout);

				drawer_menu.setUp(R.id.navigation_drawer, drawer_layout);

				// The drawer takes 80% of the screen's shorter side, so its width is the same in
				// both orientations; e.g. 1080 and 1920 give 864.
				final int drawer_width = Math.min(Metrics.screenWidth, Metrics.screenHeight);
				findViewById(R.id.navigation_drawer).getLayoutParams().width = (int) (drawer_width * 0.8d);

				try {
					// The framework action bar is hidden, and the layout's own top and left bars
					// take its place.
					getSupportActionBar().hide();
				}
				catch(final Exception ex) {
					ErrorHandler.PrintError(ex);
				}

				ShowAppropriateActionBar();

				// The basket is read before ManageViews, so UpdateBasketBadge already shows its
				// size.
				DataManager.ReadBasket();
				ManageViews();
			}

			// When the home screen is loaded and this is not the first run, a deep link is parsed
			// once MainActivity is the current activity, and the runnable re-posts itself after
			// 100 until then; an intent without data does nothing. In every other case the splash
			// dialog receives the intent.
			if(HomeFragment.is_loaded && !first_run) {
				if(!Strings.isEmptyOrNull(passed_intent.getDataString())) {
					Threads.RunOnUI(new Runnable() {
						@Override
						public void run()
						{
							if(!(Application.current_activity instanceof MainActivity)) {
								Threads.RunOnUI(this, 100);
								return;
							}
							
							UrlParser.ParseLink(passed_intent.getDataString());
						}
					});
				}
			}
			else {
				first_run = false;
				new SplashDialog(this, passed_intent).Show();
			}
		}
		catch(final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Each result goes to the Facebook manager, and any exception it throws is swallowed.
			fb_callback_manager.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {}
	}

	private void ManageViews() {
		try {
			view_base = findViewById(R.id.drawer_layout);

			final View main_top_actionbar_menu = findViewById(R.id.main_top_actionbar_menu_handler);
			final View main_left_actionbar_menu = findViewById(R.id.main_left_actionbar_menu_handler);

			final View main_top_actionbar_logo = findViewById(R.id.main_top_actionbar_logo);
			final View main_left_actionbar_logo = findViewById(R.id.main_left_actionbar_logo);

			final View main_top_actionbar_filters = findViewById(R.id.main_top_actionbar_filters);
			final View main_left_actionbar_filters = findViewById(R.id.main_left_actionbar_filters);

			final View main_top_actionbar_call = findViewById(R.id.main_top_actionbar_call);
			final View main_left_actionbar_call = findViewById(R.id.main_left_actionbar_call);

			final View main_top_actionbar_search = findViewById(R.id.main_top_actionbar_search);
			final View main_left_actionbar_search = findViewById(R.id.main_left_actionbar_search);

			final View main_top_actionbar_basket = findViewById(R.id.main_top_actionbar_basket);
			final View main_left_actionbar_basket = findViewById(R.id.main_left_actionbar_basket);

			final View debug_copy = findViewById(R.id.main_debug_copy);
			// Copies the main_debug text to the clipboard; any failure is silently ignored.
			debug_copy.setOnClickListener((view) -> {
				try {
					DataManager.CopyToClipboard(((TextView) findViewById(R.id.main_debug)).getText().toString());

					Toasts.Show("Debug copied", Toast.LENGTH_SHORT);
				}
				catch (final Exception ex) {}
			});

			final View.OnClickListener OnMenuClick = (view) -> ToggleMenu();
			main_top_actionbar_menu.setOnClickListener(OnMenuClick);
			main_left_actionbar_menu.setOnClickListener(OnMenuClick);

			final View.OnClickListener OnLogoClick = (view) -> FragmentNavigator.FreshStart();
			main_top_actionbar_logo.setOnClickListener(OnLogoClick);
			main_left_actionbar_logo.setOnClickListener(OnLogoClick);
			
			// The filter dialog opens only for a ListFragment or StockhouseListFragment that
			// reports hasFilters; other screens ignore the tap.
			final View.OnClickListener OnFiltersClick = (view) -> {
				try {
					if(FragmentNavigator.currentFragment != null) {
						if(FragmentNavigator.currentFragment instanceof ListFragment) {
							if(((ListFragment) FragmentNavigator.currentFragment).hasFilters) {
								((ListFragment) FragmentNavigator.currentFragment).ShowListFiltersDialog();
							}
						}
						else if(FragmentNavigator.currentFragment instanceof StockhouseListFragment && ((StockhouseListFragment) FragmentNavigator.currentFragment).hasFilters) {
							((StockhouseListFragment) FragmentNavigator.currentFragment).ShowListFiltersDialog();
						}
					}
				}
				catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};
			main_top_actionbar_filters.setOnClickListener(OnFiltersClick);
			main_left_actionbar_filters.setOnClickListener(OnFiltersClick);
			
			final View.OnClickListener OnCallClick = (view) -> {
				try {
					new CallCenterDialog(this);
				}
				catch (final Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};
			main_top_actionbar_call.setOnClickListener(OnCallClick);
			main_left_actionbar_call.setOnClickListener(OnCallClick);

			final View.OnClickListener OnSearchClick = (view) -> {
				try {
					// Search and checkout are not reopened when already showing, and nothing
					// happens while no fragment is current.
					if(FragmentNavigator.currentFragment != null && !(FragmentNavigator.currentFragment instanceof SearchFragment)) {
						FragmentNavigator.showFragment("search");
					}
				}
				catch (final Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};
			main_top_actionbar_search.setOnClickListener(OnSearchClick);
			main_left_actionbar_search.setOnClickListener(OnSearchClick);

			final View.OnClickListener OnBasketClick = (view) -> {
				try {
					if(FragmentNavigator.currentFragment != null && !(FragmentNavigator.currentFragment instanceof CheckoutFragment)) {
						FragmentNavigator.showFragment("checkout");
					}
				}
				catch (final Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};
			main_top_actionbar_basket.setOnClickListener(OnBasketClick);
			main_left_actionbar_basket.setOnClickListener(OnBasketClick);
			
			UpdateBasketBadge();

			// Small screens get the compact logos
			if(Math.min(Metrics.screenWidthDp, Metrics.screenHeightDp) <= 320) {
				((ImageView) main_top_actionbar_logo).setImageResource(R.drawable.main_top_actionbar_small);
				((ImageView) main_left_actionbar_logo).setImageResource(R.drawable.main_left_actionbar_small);
			}
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ShowAppropriateActionBar();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			DataManager.SaveHistory();

			if(isFinishing()) {
				this_static = null;
				// When the activity is finishing, history has already been saved above, the static
				// reference is dropped, and the whole application exits.
				ApplicationClass.ExitApplication();
			}
		} catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Time of the last back press that showed the close hint; onBackPressed uses it for the
	 * double-press exit.
	 */
	private long last_back_press_time = 0L;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ShowAppropriateActionBar();

		// Analytics dimension 7 records the new orientation as "1" for landscape and "0"
		// otherwise.
		GAnalytics.SetTrackerDimension(7, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0");
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		try {
			switch(keyCode) {
				// The hardware menu key toggles the drawer and consumes the event; other keys go
				// to the superclass, and an exception also counts as handled.
				case KeyEvent.KEYCODE_MENU:
				{
					ToggleMenu();
					return true;
				}
			}

			return super.onKeyUp(keyCode, event);
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
			return true;
		}
	}

	public void ToggleMenu() {
		try {
			// The fragment's own open state decides the action, and opening always comes from the
			// left edge.
			if(drawer_menu.isDrawerOpen()) drawer_layout.closeDrawers();
			else drawer_layout.openDrawer(Gravity.LEFT);
		} catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
	
	public void UpdateBasketBadge() {
		try {
			final TextView main_top_actionbar_basket_badge = (TextView) findViewById(R.id.main_top_actionbar_basket_badge);
			// Both badges show the number of basket entries and hide at zero; e.g. 3 entries show
			// "3", and an empty basket hides both badges.
			main_top_actionbar_basket_badge.setText("" + DataManager.basket.size());
			main_top_actionbar_basket_badge.setVisibility(DataManager.basket.size() > 0 ? View.VISIBLE : View.GONE);
			
			final TextView main_left_actionbar_basket_badge = (TextView) findViewById(R.id.main_left_actionbar_basket_badge);
			main_left_actionbar_basket_badge.setText("" + DataManager.basket.size());
			main_left_actionbar_basket_badge.setVisibility(DataManager.basket.size() > 0 ? View.VISIBLE : View.GONE);
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
	
	private void ShowAppropriateActionBar() {
		// The top bar shows only when Metrics.isPortrait is true after this call, and the left bar
		// only when it is false.
		Metrics.getDisplayMetrics();
		
		try {
			findViewById(R.id.main_top_actionbar).setVisibility(Metrics.isPortrait ? View.VISIBLE : View.GONE);
			findViewById(R.id.main_left_actionbar).setVisibility(Metrics.isPortrait ? View.GONE : View.VISIBLE);
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
	
	public void HideFilters() {
		try {
			findViewById(R.id.main_top_actionbar_filters).setVisibility(View.GONE);
			findViewById(R.id.main_left_actionbar_filters).setVisibility(View.GONE);
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * show_button controls both filter buttons, while the badges follow active_filters separately
	 * and are visible only above zero; e.g. 2 shows "2" and 0 hides them.
	 */
	public void ManageFiltersIcon(final boolean show_button, final int active_filters) {
		try {
			findViewById(R.id.main_top_actionbar_filters).setVisibility(show_button ? View.VISIBLE : View.GONE);
			findViewById(R.id.main_left_actionbar_filters).setVisibility(show_button ? View.VISIBLE : View.GONE);

			final TextView main_top_actionbar_filters_badge = (TextView) findViewById(R.id.main_top_actionbar_filters_badge);
			main_top_actionbar_filters_badge.setVisibility(active_filters > 0 ? View.VISIBLE : View.GONE);
			main_top_actionbar_filters_badge.setText("" + active_filters);
		
			final TextView main_left_actionbar_filters_badge = (TextView) findViewById(R.id.main_left_actionbar_filters_badge);
			main_left_actionbar_filters_badge.setVisibility(active_filters > 0 ? View.VISIBLE : View.GONE);
			main_left_actionbar_filters_badge.setText("" + active_filters);
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			final FragmentManager fragmentManager = getSupportFragmentManager();

			// On checkout, CancelBack may consume the press; otherwise a plain back runs, without
			// the OnFinish call and download stop of the general branch.
			if(FragmentNavigator.currentFragment != null && FragmentNavigator.currentFragment instanceof CheckoutFragment) {
				if(((CheckoutFragment) FragmentNavigator.currentFragment).CancelBack()) return;
			
				super.onBackPressed();
			}
			else if((FragmentNavigator.currentFragment != null && FragmentNavigator.currentFragment instanceof HomeFragment) ||
				fragmentManager.getBackStackEntryCount() <= 1) {
				// Home or close
				if(FragmentNavigator.currentFragment == null || !(FragmentNavigator.currentFragment instanceof HomeFragment)) {
					// Any other screen at the bottom of the back stack returns to home instead of
					// closing.
					FragmentNavigator.FreshStart();
				}
				else if(System.currentTimeMillis() - last_back_press_time > 2000L) {
					Toast.makeText(this, getString(R.string.back_to_close), Toast.LENGTH_SHORT).show();
					last_back_press_time = System.currentTimeMillis();
				}
				else {
					ApplicationClass.ExitApplication();
				}
			}
			else {
				// Normal back press
				if(FragmentNavigator.currentFragment != null) FragmentNavigator.currentFragment.OnFinish();

				// Both downloaders stop all pending downloads before the fragment is popped.
				ImageDownloader.StopAllDownloads();
				ImageDownloaderSimple.StopAllDownloads();

				super.onBackPressed();
			}
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.e("LOW MEMORY", "Low memory");

		// The event reports the current fragment's NAVIGATOR_TAG, or empty when there is none; the
		// navigator then trims itself, and LOW_MEMORY_DEVICE is set before SetLowMemoryMode runs.
		GAnalytics.SendEvent(this, getString(R.string.ga_event_category_warnings), getString(R.string.ga_event_action_low_memory),
			FragmentNavigator.currentFragment != null ? Strings.NullToEmpty(FragmentNavigator.currentFragment.NAVIGATOR_TAG) : "",
			0);

		FragmentNavigator.LowMemory();

		DataManager.LOW_MEMORY_DEVICE = true;

		DataManager.SetLowMemoryMode();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Stays empty unless a known request's first result is a denial, so grants, other request
		// codes and empty result arrays (a cancelled request) show no toast.
		String permission_denied = "";
		
		switch(requestCode)
		{
			case LOCATION_REQUEST_CODE:
			{
				if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) permission_denied = getString(R.string.location_permission_dialog_fail_message);
			}
			break;
			
			case CALL_PHONE_REQUEST:
			{
				if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) permission_denied = getString(R.string.phone_permission_dialog_fail_message);
			}
			break;
		}
		
		if(!Strings.isEmptyOrNull(permission_denied)) Toasts.Show(permission_denied, Toast.LENGTH_LONG);
	}
}
