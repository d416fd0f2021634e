package gr.cyravio.eshop.gr.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.galneno.controls.activities.ActionBarActivity;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.DebugDialog;
import gr.cyravio.eshop.gr.dialogs.ErrorReportDialog;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.User;
import gr.cyravio.eshop.gr.structures.appFragment;

/**
 * A drawer fragment that records itself in staticThis on construction, so other code can reach the
 * current instance without a fragment lookup.
 */
public class DrawerMenuFragment extends appFragment {
    static public DrawerMenuFragment staticThis;

    /**
     * Listener contract that takes a selected drawer position as an int.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private LinearLayout viewListContents;
    private ScrollView viewScroll;
    private View viewBase, mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView viewLoginLogout, viewAccount, viewEmail;
    private ImageView viewAvatar;

    /**
     * The last row passed to selectItem; it is set on every click, even when the tag then routes
     * to a dialog or to exit.
     */
    private DrawerItem selectedMenuItem = null;

    /**
     * Each new instance replaces the static reference, so only the most recently constructed
     * drawer is reachable through staticThis.
     */
    public DrawerMenuFragment() {
        super();
        staticThis = this;
    }

    /**
     * Drops every view, drawer and selection reference and the static self-reference; after this,
     * UpdateDrawer does nothing because its null check on the login view fails.
     */
    @Override
    public void StoreAndDestroy() {
        this.mDrawerToggle = null;
        this.mDrawerLayout = null;
        this.viewScroll = null;
        this.viewListContents = null;
        this.viewBase = null;
        this.mFragmentContainerView = null;
        this.viewLoginLogout = null;
        this.viewAccount = null;
        this.viewEmail = null;
        this.viewAvatar = null;
        this.selectedMenuItem = null;

        staticThis = null;
    }

    @Override
    public void SetInitialArguments(Bundle arguments) {
        SetBackstack("side_drawer", "side_drawer", "eshopgr://side_drawer", false);
    }

    /**
     * Without setHasOptionsMenu the framework would not call onCreateOptionsMenu or
     * onOptionsItemSelected here, so the toggle could not handle the home button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Call base
        super.onActivityCreated(savedInstanceState);

        // Set as having an options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Setup and return view
            viewBase = inflater.inflate(R.layout.activity_main_drawer, container, false);

            // Create menu
            ManageViews();

            // Load information
            UpdateDrawer();

            // Fix menu according to resolution(s)
            FixMenu();

            // Add user observer for login/logout
            DataManager.user.AddObserver("drawer_menu", new User.Events() {
                // Observer callbacks may arrive off the main thread, so both hand UpdateDrawer to
                // the UI thread before it touches views.
                @Override
                public void LoggedIn(User user) {
                    Threads.RunOnUI(() -> UpdateDrawer());
                }

                @Override
                public void LoggedOut() {
                    Threads.RunOnUI(() -> UpdateDrawer());
                }
            });
        } catch (Exception e) {
            // If inflation or setup throws, a bare FrameLayout is returned instead, so the
            // fragment still has a view.
            ErrorHandler.PrintError(e);

            try {
                // Fall back to an empty view
                viewBase = new FrameLayout(getActivity());
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
        return viewBase;
    }

    /**
     * Looks up the header and list views, wires header clicks, and rebuilds the menu rows from
     * scratch; it relies on viewBase already being inflated.
     */
    private void ManageViews() {
        try {
            // Get list
            viewScroll = viewBase.findViewById(R.id.main_drawer_scroll);
            viewListContents = viewScroll.findViewById(R.id.main_drawer_list);

            // Get header views
            viewAccount = viewBase.findViewById(R.id.main_drawer_user_name);
            viewEmail = viewBase.findViewById(R.id.main_drawer_user_email);
            viewLoginLogout = viewBase.findViewById(R.id.main_drawer_user_login_logout);
            viewAvatar = viewBase.findViewById(R.id.main_drawer_user_avatar);

            // The version label is optional. A missing view or failed lookup is swallowed so it
            // cannot stop the menu from being built.
            try {
                // Setup BETA text
                TextView viewBeta = viewBase.findViewById(R.id.main_drawer_beta);
                // Text is "v" plus the version code, with a beta suffix only when DEBUG_MODE is
                // set.
                viewBeta.setText((new StringBuilder().append("v").append(Application.VERSION_CODE).append((ApplicationClass.DEBUG_MODE ? " beta 20180731.1" : "")).toString()));
            } catch (Exception e) {
            }

            // Listen to user avatar/name click
            View.OnClickListener clickListener = view -> {
                // The account screen is shown only when it is not already the current fragment, so
                // a repeat tap just closes the drawer.
                try {
                    // Check account fragment visibility and show account fragment
                    if (FragmentNavigator.currentFragment == null || !(FragmentNavigator.currentFragment instanceof AccountFragment))
                        FragmentNavigator.showFragment("account");

                    mDrawerLayout.closeDrawers();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            };
            // The avatar, name and email views share one listener, so a tap anywhere in the user
            // block behaves the same.
            viewAvatar.setOnClickListener(clickListener);
            viewAccount.setOnClickListener(clickListener);
            viewEmail.setOnClickListener(clickListener);

            // Create menu
            viewListContents.removeAllViews();

            // Each DrawerItem is built just before it is added, so its index equals the child
            // position of its row. For example, home gets 0 with its separator at 1, orders 2,
            // wishlist 4, the null spacer 6, and catalogue 7.
            AddDrawerMenuItem(new DrawerItem("home", R.string.main_drawer_home, R.drawable.menu_home, R.drawable.menu_home_selected, 0));
            AddDrawerMenuItem(new DrawerItem("orders", R.string.main_drawer_orders, R.drawable.menu_orders, R.drawable.menu_orders_selected, 0));
            AddDrawerMenuItem(new DrawerItem("wishlist", R.string.main_drawer_wishlist, R.drawable.menu_wishlist, R.drawable.menu_wishlist_selected, 0));
            // A null item inserts a 30 dip blank spacer that groups the sections. It is a plain
            // View, not a LinearLayout, so the highlight reset in UpdateDrawer skips it.
            AddDrawerMenuItem(null);
            AddDrawerMenuItem(new DrawerItem("catalogue", R.string.main_drawer_catalogue, R.drawable.menu_catalogue, R.drawable.menu_catalogue_selected, 0));
            AddDrawerMenuItem(new DrawerItem("specials", R.string.main_drawer_specials, R.drawable.menu_specials, R.drawable.menu_specials, 0));
            AddDrawerMenuItem(new DrawerItem("crazy", R.string.main_drawer_crazy, R.drawable.menu_crazy, R.drawable.menu_crazy, 0));
            AddDrawerMenuItem(new DrawerItem("newsletter", R.string.main_drawer_newsletter, R.drawable.menu_newsletter, R.drawable.menu_newsletter, 0));
            AddDrawerMenuItem(new DrawerItem("wizards", R.string.main_drawer_wizards, R.drawable.menu_wizards, R.drawable.menu_wizards, 0));
            AddDrawerMenuItem(null);
            AddDrawerMenuItem(new DrawerItem("history", R.string.main_drawer_history, R.drawable.menu_history, R.drawable.menu_history_selected, 0));
            AddDrawerMenuItem(new DrawerItem("points", R.string.main_drawer_points, R.drawable.menu_points, R.drawable.menu_points_selected, 0));
            AddDrawerMenuItem(new DrawerItem("preferences", R.string.main_drawer_preferences, R.drawable.menu_settings, R.drawable.menu_settings_selected, 0));
            AddDrawerMenuItem(null);
            AddDrawerMenuItem(new DrawerItem("company", R.string.main_drawer_company, R.drawable.menu_company, R.drawable.menu_company_selected, 0));
            AddDrawerMenuItem(new DrawerItem("videos", R.string.main_drawer_videos, R.drawable.menu_videos, R.drawable.menu_videos_selected, 0));
            AddDrawerMenuItem(new DrawerItem("error_report", R.string.main_drawer_error_report, R.drawable.menu_error_report, R.drawable.menu_error_report_selected, 0));
            AddDrawerMenuItem(null);
            // The debug row is always built, which keeps the indices of the rows after it stable.
            // It is hidden by visible=false outside debug mode.
            DrawerItem debug = new DrawerItem("DEBUG", R.string.main_drawer_debug, R.drawable.menu_debug, R.drawable.menu_debug, 0);
            debug.visible = ApplicationClass.DEBUG_MODE;
            AddDrawerMenuItem(debug);
            // The last row added is exit, so the child removed next is the 1 px separator that
            // follows it.
            AddDrawerMenuItem(new DrawerItem("exit", R.string.main_drawer_exit, R.drawable.menu_exit, R.drawable.menu_exit, 0));

            // Remove last spacer
            viewListContents.removeViewAt(viewListContents.getChildCount() - 1);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Posting through the progress view's own message queue lets callers on any thread toggle the
     * spinner; any failure, such as a missing view, is silently ignored.
     */
    public void UpdateLoginProgress(boolean isRunning) {
        try {
            View viewLoginProgress = viewBase.findViewById(R.id.main_drawer_login_progress);

            // Update in UI thread
            viewLoginProgress.post(() -> {
                int visibility = isRunning ? View.VISIBLE : View.GONE;

                try {
                    viewLoginProgress.setVisibility(visibility);
                } catch (Exception e) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the header and the highlighted row from DataManager.user and FragmentNavigator. It
     * is safe to call before the views exist or after StoreAndDestroy, because the login view null
     * check skips all work.
     */
    public void UpdateDrawer() {
        try {
            // The click listener is cleared first so that exactly one of the two branches below
            // installs the current handler.
            if (viewLoginLogout != null) {
                // Set login header data
                viewLoginLogout.setOnClickListener(null);

                // The header counts as logged in only if the username is non-empty and isLoggedIn
                // is true. In that case the name and username fill the two header lines.
                if (Strings.isEmptyOrNull(DataManager.user.username) == false && DataManager.user.isLoggedIn) {
                    viewAccount.setText(DataManager.user.name);
                    viewEmail.setText(DataManager.user.username);

                    // Show logout UI
                    viewLoginLogout.setOnClickListener(view -> {
                        try {
                            mDrawerLayout.closeDrawers();

                            // Create a proper dialog for logout
                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                            // The logout layout is inflated with no parent because the dialog's
                            // setContentView attaches it.
                            View view_logout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_logout, null, false);

                            // Add text and button events
                            ((TextView) view_logout.findViewById(R.id.dialog_message)).setText(getActivity().getString(R.string.logout_dialog_message).replace("###", DataManager.user.username));
                            view_logout.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                            });
                            // Order: log out, dismiss the dialog, then refresh the basket badge.
                            // That refresh assumes the host activity is a MainActivity. The header
                            // itself is updated through the user observer, not here.
                            view_logout.findViewById(R.id.dialog_logout).setOnClickListener(v -> {
                                try {
                                    DataManager.user.Logout(getActivity());
                                    dialog.dismiss();

                                    ((MainActivity) getActivity()).UpdateBasketBadge();
                                } catch (Exception e) {
                                    ErrorHandler.PrintError(e);
                                }
                            });

                            // Attach to dialog
                            dialog.setContentView(view_logout);
                            dialog.setCancelable(true);
                            dialog.show();

                            // Set box width
                            Views.SetWidth(view_logout.findViewById(R.id.dialog_base_box), 0.8f * Metrics.screenMinDimension);
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                    });
                } else {
                    // Logged-out header: a generic account label, an empty email line, and a tap
                    // that opens the login dialog.
                    viewAccount.setText(R.string.main_drawer_account);
                    viewEmail.setText("");

                    // Login dialog
                    viewLoginLogout.setOnClickListener(view -> {
                        try {
                            mDrawerLayout.closeDrawers();

                            new LoginDialog(getActivity()).Show();
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                    });
                }

                // The button label depends only on isLoggedIn, while the avatar also requires a
                // non-empty username.
                viewLoginLogout.setText(DataManager.user.isLoggedIn ? R.string.main_drawer_logout : R.string.main_drawer_login);
                viewAvatar.setImageResource(Strings.isEmptyOrNull(DataManager.user.username) == false && DataManager.user.isLoggedIn ? R.drawable.menu_user_default : R.drawable.menu_user_not_logged);

                // Set/Clear selected item
                if (FragmentNavigator.currentFragment != null && FragmentNavigator.currentFragment.NAVIGATOR_TAG != null) {
                    // Reset background of all menu items
                    for (int i = 0; i < viewListContents.getChildCount(); i++)
                        if (viewListContents.getChildAt(i).getClass().equals(LinearLayout.class))
                            viewListContents.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.menu_normal_bg));

                    // Get item and set properties
                    View selected = viewListContents.findViewWithTag(FragmentNavigator.currentFragment.NAVIGATOR_TAG);
                    if (selected != null)
                        selected.setBackgroundColor(getResources().getColor(R.color.menu_selected_bg));
                }

                // Update debug menu visibility
                View viewDebug = viewListContents.findViewWithTag("DEBUG");
                if (viewDebug != null)
                    viewDebug.setVisibility(ApplicationClass.DEBUG_MODE ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Appends one list entry to viewListContents. Null adds a blank spacer; an item adds its row
     * followed by a 1 px light grey separator, which is why row indices advance by two.
     */
    public void AddDrawerMenuItem(DrawerItem item) {
        try {
            // Check parameters
            if (item == null) {
                // Add separator
                View view = new View(getActivity());
                viewListContents.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Metrics.DIPS_30));
            } else {
                // Create a view from XML layout and add it
                LinearLayout layout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_main_drawer_item, null);
                TextView viewMenuText = layout.findViewById(R.id.menu_item_text);
                ImageView viewMenuImage = layout.findViewById(R.id.menu_item_icon);

                layout.setTag(item.fragmentTag);
                layout.setBackgroundColor(getResources().getColor(R.color.menu_normal_bg));

                // Set parameters
                viewMenuText.setTag(this);
                // Both constructors fill text, so the resource fallback is used only if text is
                // null at this point.
                viewMenuText.setText((item.text == null ? getString(item.textResource) : item.text));
                // Only the label is clickable; taps on the icon or the row background do nothing.
                viewMenuText.setOnClickListener(view -> {
                    if (item != null)
                        selectItem(item);
                });
                viewMenuImage.setImageResource(item.imageResource);
                layout.setVisibility(item.visible ? View.VISIBLE : View.GONE);

                // Add to list
                viewListContents.addView(layout, Views.newLayoutParams_Match_Wrap());

                // Add separator too
                View view = new View(getActivity());
                viewListContents.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                view.setBackgroundColor(Color.LTGRAY);
                // The separator copies the row's visibility so a hidden row, such as debug in
                // release, leaves no stray line behind.
                view.setVisibility(layout.getVisibility());
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Returns false until setUp has supplied the drawer layout; an exception from the query is
     * logged and also yields false.
     */
    public boolean isDrawerOpen() {
        try {
            return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
        } catch (Exception e) {
            ErrorHandler.PrintError(e);

            // Return default
            return false;
        }
    }

    /**
     * Must be called by the host activity once the fragment is attached, since it reads the drawer
     * container from the activity and needs a support action bar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        try {
            // Get view to fix up
            mFragmentContainerView = getActivity().findViewById(fragmentId);
            // Kept for closeDrawer, isDrawerOpen and the toggle; until this runs those paths find
            // a null drawer layout.
            mDrawerLayout = drawerLayout;

            // Set background scrim of drawer layout
            mDrawerLayout.setScrimColor(Color.parseColor("#44000000"));

            // Set up the ActionBarDrawerToggle
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The toggle ties the action bar home button to the drawer and overrides the open,
            // close and slide callbacks to refresh the menu and fade the drawer.
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.main_actionbar_menu_handler, R.string.main_drawer_open, R.string.main_drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);

                    // Drawer events can arrive after the fragment is detached, when getActivity
                    // returns null, so they are ignored then.
                    if (!isAdded())
                        return;

                    try {
                        // Rebuilding the options menu re-runs onCreateOptionsMenu, which shows the
                        // app title bar only while the drawer is open.
                        getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()

                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    if (!isAdded())
                        return;

                    try {
                        getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);

                    try {
                        // Fades the drawer in as it opens: offset 0 gives alpha 0.5, 0.5 gives
                        // 0.75, and fully open (1) gives 1.0.
                        viewBase.setAlpha((slideOffset / 2f) + 0.5f);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }
            };

            // Sync toggle state on the UI thread
            getActivity().runOnUiThread(() -> {
                try {
                    mDrawerToggle.syncState();

                    // Fix layout again
                    FixMenu();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            });

            // Listen to drawer events
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Routes a tapped row by its fragment tag. Special tags open dialogs, restart navigation,
     * launch an external page or exit; any other tag is passed to FragmentNavigator.
     */
    private void selectItem(DrawerItem item) {
        // Assign new selected menu item
        selectedMenuItem = item;

        // Fragment tag has been defined and menu item is selected
        if (selectedMenuItem != null && selectedMenuItem.fragmentTag != null)
            try {
                // The row's stored index points to its own child in the list, giving click
                // feedback on the row rather than on a separator.
                if (viewListContents != null)
                    Media.visualizeClickEvent(viewListContents.getChildAt(selectedMenuItem.index));

                // Exit is handled before the drawer closes, so the application exits with the
                // drawer still open.
                if (selectedMenuItem.fragmentTag.equals("exit"))
                    ApplicationClass.ExitApplication();
                else {
                    if (mDrawerLayout != null)
                        mDrawerLayout.closeDrawer(mFragmentContainerView);

                    if (selectedMenuItem.fragmentTag.equals("DEBUG")) {
                        new DebugDialog(getActivity()).show();
                    } else if (selectedMenuItem.fragmentTag.equals("error_report")) {
                        // The error report dialog is only constructed here; no show call follows,
                        // unlike the debug dialog.
                        new ErrorReportDialog(getActivity());
                    } else if (selectedMenuItem.fragmentTag.equals("home")) {
                        // Home is not shown through showFragment; FragmentNavigator.FreshStart is
                        // called instead.
                        FragmentNavigator.FreshStart();
                    } else if (selectedMenuItem.fragmentTag.equals("videos")) {
                        // Opens the video channel through an ACTION_VIEW intent. Failures, such as
                        // no app able to handle the link, are swallowed.
                        try {
                            // Open videos channel
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/videos")));
                        } catch (Exception e) {
                        }
                    } else {
                        FragmentNavigator.showFragment(selectedMenuItem.fragmentTag);
                    }
                }
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
    }

    /**
     * A rotation changes which edge the handle sits on, so margins are recomputed. The toggle is
     * updated only once setUp has created it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Fix drawer menu
        FixMenu();

        // Update toggle button (in case actionbar buttons change)
        if (mDrawerToggle != null)
            try {
                mDrawerToggle.onConfigurationChanged(newConfig);
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
    }

    /**
     * Keeps the list and the beta label clear of the menu handle. In portrait the list gets a top
     * margin of one clickable_size, and in landscape it gets a left margin instead; the beta label
     * only ever gets the left margin.
     */
    private void FixMenu() {
        try {
            // Calculate margin dimension
            int menuHandlerSize = (int) getResources().getDimension(R.dimen.clickable_size);

            // Get display metrics and use portrait flag for calculations
            Metrics.getDisplayMetrics();

            // Set layout param properly given screen resolution/orientation
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewScroll.getLayoutParams();
            layoutParams.topMargin = (Metrics.isPortrait ? menuHandlerSize : 0);
            layoutParams.leftMargin = (Metrics.isPortrait ? 0 : menuHandlerSize);
            viewScroll.setLayoutParams(layoutParams);

            // Rule also for BETA since it is under the handle
            FrameLayout.LayoutParams layoutParamsBeta = (FrameLayout.LayoutParams) viewBase.findViewById(R.id.main_drawer_beta).getLayoutParams();
            layoutParamsBeta.leftMargin = (Metrics.isPortrait ? 0 : menuHandlerSize);
            // The beta params are changed in place rather than set back, so requestLayout is what
            // makes the new margin take effect.
            viewBase.findViewById(R.id.main_drawer_beta).requestLayout();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * R.menu.main is inflated and the app title shown only while the drawer is open. When closed,
     * nothing is added here, leaving the options menu to other contributors.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // When the drawer is open, show the global context actionbar
            if (mDrawerLayout != null && isDrawerOpen()) {
                inflater.inflate(R.menu.main, menu);
                showGlobalContextActionBar();
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The toggle consumes the home/menu button press to open or close the drawer. Before
            // setUp it is null, and the error is logged before falling back to the base class.
            if (mDrawerToggle.onOptionsItemSelected(item))
                return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the action bar to standard navigation with the app name as the visible title.
     */
    private void showGlobalContextActionBar() {
        try {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.app_name);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Requires the host activity to be an ActionBarActivity; any other host makes this cast throw.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * An inner class, because both constructors read the fragment: getString for the label and the
     * current list size for the index. Items therefore have to be created after ManageViews has
     * found the list view.
     */
    public class DrawerItem {
        public String fragmentTag, text;
        public int textResource;
        public int imageResource, imageResourceSelected;
        public int badge;
        public boolean visible = true;
        public int index;

        public DrawerItem(String tag, int textResource, int imageResource, int imageResourceSelected, int badge) {
            // Set properties
            this.fragmentTag = tag;
            // The label is resolved to text now; the textResource field is not assigned by this
            // constructor.
            this.text = getString(textResource);
            this.imageResource = imageResource;
            this.imageResourceSelected = imageResourceSelected;
            this.badge = badge;

            try {
                // Captures the row's future position in the list. It is correct only if the item
                // is added before any other child is inserted.
                this.index = viewListContents.getChildCount();
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }

        /**
         * Same as the constructor above, but takes literal label text; textResource stays unset
         * here too.
         */
        public DrawerItem(String tag, String text, int imageResource, int imageResourceSelected, int badge) {
            // Set properties
            this.fragmentTag = tag;
            this.text = text;
            this.imageResource = imageResource;
            this.imageResourceSelected = imageResourceSelected;
            this.badge = badge;

            try {
                this.index = viewListContents.getChildCount();
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }
    }
}
