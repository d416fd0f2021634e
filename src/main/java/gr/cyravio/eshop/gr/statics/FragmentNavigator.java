/*
 * Keeps the app's single activity and its support fragment manager in static state and uses them
 * to swap screens in the main fragment container by navigator tag. A tag is first normalised by
 * fixFragmentTag, then turned into a new fragment by getFragmentFromTag, and finally shown by
 * showFragment. showFragment either reuses a fragment still registered under the same unique tag
 * by popping back to it, or replaces the container with a new one. A back stack change listener
 * clears the in-progress flag and calls BuildBackStack, which keeps a breadcrumb list in step with
 * the current fragment. Initialize must run before any navigation and Destroy after, because
 * nearly every method reaches the fragment manager through the stored activity.
 */
package gr.cyravio.eshop.gr.statics;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galneno.controls.objects.BackStackItem;
import com.galneno.controls.objects.Fragment;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.fragments.AccountFragment;
import gr.cyravio.eshop.gr.fragments.AssociatedAppsFragment;
import gr.cyravio.eshop.gr.fragments.CatalogueFragment;
import gr.cyravio.eshop.gr.fragments.CategoryFragment;
import gr.cyravio.eshop.gr.fragments.CheckoutFragment;
import gr.cyravio.eshop.gr.fragments.CrazySundaysFragment;
import gr.cyravio.eshop.gr.fragments.DrawerMenuFragment;
import gr.cyravio.eshop.gr.fragments.HistoryFragment;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.fragments.ListFragment;
import gr.cyravio.eshop.gr.fragments.MapFragment;
import gr.cyravio.eshop.gr.fragments.NewsletterFragment;
import gr.cyravio.eshop.gr.fragments.OrderFragment;
import gr.cyravio.eshop.gr.fragments.OrdersFragment;
import gr.cyravio.eshop.gr.fragments.PointsFragment;
import gr.cyravio.eshop.gr.fragments.PreferencesFragment;
import gr.cyravio.eshop.gr.fragments.ProductFragment;
import gr.cyravio.eshop.gr.fragments.SearchFragment;
import gr.cyravio.eshop.gr.fragments.ShowcaseFragment;
import gr.cyravio.eshop.gr.fragments.SpecialsFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseCatalogueFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseCategoryFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseListFragment;
import gr.cyravio.eshop.gr.fragments.TabberFragment;
import gr.cyravio.eshop.gr.fragments.WebFragment;
import gr.cyravio.eshop.gr.fragments.WishlistFragment;
import gr.cyravio.eshop.gr.fragments.WizardsFragment;
import gr.cyravio.eshop.gr.structures.ApplicationClass;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so there is one navigation state for the whole process, bound to
 * whichever activity was last passed to Initialize.
 */
public class FragmentNavigator
{

    /**
     * Tags such as login, logout, side_drawer, videos, exit and error_report have no case in
     * getFragmentFromTag, so showing them yields a HomeFragment whose unique tag is the tag
     * itself.
     */
    public static final String FRAGMENT_TAG_HOME = "home";
    public static final String FRAGMENT_TAG_TABBER = "tabber";
    public static final String FRAGMENT_TAG_CATALOGUE = "catalogue";
    public static final String FRAGMENT_TAG_STOCKHOUSE_CATALOGUE = "stockhouse";
    public static final String FRAGMENT_TAG_CATEGORY = "category";
    public static final String FRAGMENT_TAG_STOCKHOUSE_CATEGORY = "stockhouse_category";
    public static final String FRAGMENT_TAG_LIST = "list";
    public static final String FRAGMENT_TAG_STOCKHOUSE_LIST = "stockhouse_list";
    public static final String FRAGMENT_TAG_PRODUCT = "product";
    public static final String FRAGMENT_TAG_SHOWCASE = "showcase";
    public static final String FRAGMENT_TAG_PREFERENCES = "preferences";
    public static final String FRAGMENT_TAG_CRAZY = "crazy";
    public static final String FRAGMENT_TAG_SIDE_DRAWER = "side_drawer";
    public static final String FRAGMENT_TAG_POINTS = "points";
    public static final String FRAGMENT_TAG_ACCOUNT = "account";
    public static final String FRAGMENT_TAG_LOGIN = "login";
    public static final String FRAGMENT_TAG_CHECKOUT = "checkout";
    public static final String FRAGMENT_TAG_WISHLIST = "wishlist";
    public static final String FRAGMENT_TAG_SEARCH = "search";
    public static final String FRAGMENT_TAG_LOGOUT = "logout";
    public static final String FRAGMENT_TAG_NEWSLETTER = "newsletter";
    public static final String FRAGMENT_TAG_ORDERS = "orders";
    public static final String FRAGMENT_TAG_ORDER = "order";
    public static final String FRAGMENT_TAG_SPECIALS = "specials";
    public static final String FRAGMENT_TAG_WIZARDS = "wizards";
    public static final String FRAGMENT_TAG_HISTORY = "history";
    public static final String FRAGMENT_TAG_WEB = "inweb";
    public static final String FRAGMENT_TAG_ABOUT = "about";
    public static final String FRAGMENT_TAG_COMPANY = "company";
    public static final String FRAGMENT_TAG_MAP = "map";
    public static final String FRAGMENT_TAG_VIDEOS = "videos";
    public static final String FRAGMENT_TAG_EXIT = "exit";
    public static final String FRAGMENT_TAG_ASSOCIATED_APPS = "associated_apps";
    public static final String FRAGMENT_TAG_ERROR_REPORT = "error_report";
    public static final String BACKSTACK_NAME_DIVIDER = "#BSND#";
    /**
     * Breadcrumb trail, oldest first; BuildBackStack appends to it and trims it by breadcrumb
     * link.
     */
    public static final ArrayList<BackStackItem> backstack_items = new ArrayList<>();
    /**
     * Set by showFragment and SetCurrentFragment; LowMemory spares this instance, and
     * BuildBackStack reads its breadcrumb fields.
     */
    public static Fragment currentFragment;
    /**
     * True from the start of a showFragment call until the resulting back stack change is
     * reported; while it is set, further showFragment calls return null without navigating.
     */
    private static boolean navigationProcess;
    /**
     * Null before Initialize and after Destroy; GetFragmentManager and the lookup methods return
     * null or false while it is null.
     */
    private static MainActivity mainActivity;
    /**
     * Registered in Initialize and removed in Destroy, so it only fires while an activity is
     * bound.
     */
    private static FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener()
            {
                @Override
                public void onBackStackChanged()
                {
                    // Clearing the flag here is the only way a navigation that was added to the
                    // back stack unlocks showFragment again.
                    navigationProcess = false;

                    if (mainActivity != null)
                        mainActivity.HideFilters();

                    // Pops and commits both land here, so the breadcrumb list is trimmed on back
                    // navigation as well as extended on forward navigation.
                    BuildBackStack();
                }
            };

    public static boolean isInitialized()
    {
        return mainActivity != null;
    }

    public static FragmentManager GetFragmentManager()
    {
        try
        {
            // Callers rely on a null result rather than an exception when no activity is bound.
            if (mainActivity == null)
                return null;

            return mainActivity.getSupportFragmentManager();
        }
        catch (Exception ex)
        {
            // Any failure to reach the manager is reported as null, the same as an unbound
            // activity.
            return null;
        }
    }

    public static void BuildBackStack()
    {
        try
        {
            // Fragments without a breadcrumb link, and the side drawer, leave the list unchanged.
            if (currentFragment != null &&
                    !Strings.isEmptyOrNull(currentFragment.BREADCRUMB_LINK) &&
                    !Strings.NullToEmpty(currentFragment.NAVIGATOR_TAG).equals(FragmentNavigator.FRAGMENT_TAG_SIDE_DRAWER))
            {
                final int count = backstack_items.size();

                // Searches from the newest breadcrumb backwards, so when links repeat, the latest
                // matching entry wins.
                int i = count - 1;
                while (i >= 0)
                    if (Strings.NullToEmpty(backstack_items.get(i).link)
                            .equals(currentFragment.BREADCRUMB_LINK))
                        break;
                    else
                        --i;

                // On a match everything after it is dropped. Example: links [A, B, C, D] with
                // current link B give i = 1; the loop runs for 2 and 3, removing two tail items
                // and leaving [A, B]. With no match, the current item is appended.
                if (i >= 0)
                    for (++i; i < count; ++i)
                        backstack_items.remove(backstack_items.size() - 1);
                else
                    backstack_items.add(currentFragment.back_stack_item);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Frees memory by removing cached fragments from the manager, then rebuilds breadcrumbs.
     */
    public static void LowMemory()
    {
        try
        {
            FragmentManager fragmentManager = GetFragmentManager();
            if (fragmentManager != null)
            {
                // Every fragment except home, checkout, the drawer menu and the current fragment
                // is removed. Each removal has its own try, so one failure does not
                // stop the rest.
                for (Object f : fragmentManager.getFragments())
                    if (f != null &&
                            !(f instanceof HomeFragment) &&
                            !(f instanceof CheckoutFragment) &&
                            !(f instanceof DrawerMenuFragment))
                        if (currentFragment != null && currentFragment.getClass() != null &&
                                !f.getClass().equals(currentFragment.getClass()))
                            try
                            {
                                // Reached when there is a current fragment and f is of a different
                                // class. A fragment that is not of the library Fragment type
                                // throws on the cast and is skipped by the empty catch.
                                fragmentManager
                                        .beginTransaction()
                                        .remove((Fragment) f)
                                        .commit();
                            }
                            catch (Exception ignore)
                            {
                            }
                        else if (f != currentFragment)
                            try
                            {
                                // The else binds to the class check, so it covers both a null
                                // current fragment and a same-class fragment; either is removed
                                // unless it is the current instance itself.
                                fragmentManager
                                        .beginTransaction()
                                        .remove((Fragment) f)
                                        .commit();
                            }
                            catch (Exception ignore)
                            {
                            }

                try
                {
                    // Only requests a collection from the runtime; it is not guaranteed to run.
                    System.gc();
                }
                catch (Exception ignore)
                {
                }

                // Removed fragments do not change the breadcrumb list directly, so it is rebuilt
                // against the current fragment.
                BuildBackStack();
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * The activity must be non-null: GetFragmentManager would return null and the listener
     * registration would throw a NullPointerException that is not caught here.
     */
    public static void Initialize(MainActivity activity)
    {
        FragmentNavigator.mainActivity = activity;
        GetFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Resets any flag left over from a previous activity so navigation is possible straight
        // away.
        navigationProcess = false;
    }

    public static void Destroy()
    {
        navigationProcess = false;

        try
        {
            // Removing the listener before popping means these pops no longer call BuildBackStack.
            GetFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        catch (Exception ignore)
        {
        }

        try
        {
            // A null name with the inclusive flag pops every entry on the back stack.
            GetFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch (Exception ignore)
        {
        }

        // Clearing both fields makes isInitialized false and turns later navigation calls into
        // no-ops that return null.
        currentFragment = null;
        mainActivity = null;
    }

    /**
     * Unlocks navigation, asks the manager for one pop, and hides the loading dialog whether or
     * not the pop succeeded.
     */
    public static void popBack()
    {
        navigationProcess = false;

        try
        {
            // This pop is queued rather than immediate, so the back stack listener fires later and
            // rebuilds the breadcrumbs.
            GetFragmentManager().popBackStack();
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        LoadingDialog.Dismiss();
    }

    /**
     * Lets a fragment register itself as current, for example after a back pop, unless it has set
     * DONT_UPDATE_CURRENT_FRAGMENT.
     */
    public static void SetCurrentFragment(Fragment fragment)
    {
        if (fragment == null)
            return;
        else if (fragment instanceof Fragment)
            if (fragment.DONT_UPDATE_CURRENT_FRAGMENT)
                return;

        // Unlike showFragment, this path also refreshes the drawer menu and rebuilds the
        // breadcrumbs at once.
        currentFragment = fragment;

        if (mainActivity != null)
            mainActivity.drawer_menu.UpdateDrawer();

        BuildBackStack();
    }

    /**
     * Forces the flag off first so that a navigation left pending cannot block the return to the
     * home screen.
     */
    public static void FreshStart()
    {
        navigationProcess = false;
        showFragment(FRAGMENT_TAG_HOME);
    }

    public static Fragment showFragment(String tag)
    {
        return showFragment(tag, null);
    }

    /**
     * Returns the fragment that is now shown, or null when the tag is null, another navigation is
     * in progress, or any step throws.
     */
    public static Fragment showFragment(String tag, Bundle data)
    {
        if (tag == null)
            return null;

        try
        {
            // Guards against overlapping navigations, for example from repeated taps, until the
            // previous transaction's back stack change arrives.
            if (navigationProcess)
                return null;

            navigationProcess = true;

            // Image downloads for the outgoing screen are stopped and the keyboard is hidden
            // before the switch.
            com.galneno.controls.objects.ImageDownloader.StopAllDownloads();
            ImageDownloaderSimple.StopAllDownloads();
            Keyboard.HideKeyboard();
            DataManager.SetDownloadersMaxThreads();

            // A throwaway fragment is built only to learn its unique tag, which is then looked up
            // among the fragments the manager holds.
            final Fragment existingFragment =
                    GetFragmentFromBackStack(getFragmentFromTag(tag, data, addToBackstack(tag)).UNIQUE_TAG);

            Fragment fragment = existingFragment;

            if (fragment == null)
            {
                // A second fresh instance is built for display, receiving the same tag and data as
                // the probe.
                fragment = getFragmentFromTag(tag, data, addToBackstack(tag));

                FragmentTransaction fragmentTransaction = GetFragmentManager().beginTransaction();
                // The four animations are enter, exit, pop-enter and pop-exit, so back navigation
                // fades the same way.
                if (fragmentTransaction != null)
                    fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out,
                            R.anim.fragment_fade_in, R.anim.fragment_fade_out);

                // The fragment is registered under its unique tag, which is what
                // GetFragmentFromBackStack later finds by.
                if (fragmentTransaction != null)
                    fragmentTransaction
                            .replace(R.id.fragment_container, fragment, fragment.UNIQUE_TAG);

                // Transactions kept off the back stack, currently only for the login tag, produce
                // no back stack change, so the flag is cleared here instead.
                if (addToBackstack(tag) && fragmentTransaction != null)
                    fragmentTransaction.addToBackStack(fragment.UNIQUE_TAG);
                else
                    navigationProcess = false;

                // Commits even if the activity has already saved its state; the change may then be
                // lost on restore.
                if (fragmentTransaction != null)
                    fragmentTransaction.commitAllowingStateLoss();
            }
            else
            {
                // An existing fragment is reached by popping the entries above it; since no new
                // back stack entry is queued, the flag is cleared directly.
                GoBackToFragment(fragment.UNIQUE_TAG);
                navigationProcess = false;
            }

            // Set directly without SetCurrentFragment, so the drawer is not refreshed here, and
            // the breadcrumbs are only rebuilt when the listener fires.
            currentFragment = fragment;

            // Stopped again after the switch, in case downloads started during the transaction
            // setup.
            com.galneno.controls.objects.ImageDownloader.StopAllDownloads();
            ImageDownloaderSimple.StopAllDownloads();

            // Screens opened per item, such as category, list, product, showcase and order, are
            // not reported to analytics.
            if (ShouldSendScreen(tag))
                GAnalytics.SendScreen(mainActivity, tag, "");

            System.gc();

            if (ApplicationClass.DEBUG_MODE)
            {
                Fragment finalFragment = fragment;
                // A final copy is needed for the lambda; the one-second delay gives the
                // transaction time to complete before the overlay is filled.
                Threads.RunOnUIDelayed(() -> UpdateDebugView(finalFragment), 1_000);
            }

            return fragment;
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        // Reached only after an exception, so a failed navigation does not leave showFragment
        // locked.
        navigationProcess = false;

        return null;
    }

    /**
     * Fills the debug overlay with the fragment's class, tags, breadcrumb and deep link, and hides
     * the overlay's parent when the fragment is null.
     */
    public static void UpdateDebugView(Fragment fragment)
    {
        try
        {
            // Throws a NullPointerException if no activity is bound; the catch reports it.
            TextView debugView = (TextView) mainActivity.findViewById(R.id.main_debug);
            if (debugView == null)
                return;

            debugView.setText(fragment == null ? "" :
                    "Fragment: " + Strings.NullToEmpty(fragment.getClass().getName()) +
                            "\nTag: " + Strings.NullToEmpty(fragment.UNIQUE_TAG) +
                            "\nBreadcrumb: " + Strings.NullToEmpty(fragment.BREADCRUMB_TITLE) +
                            "\nLink: " + Strings.NullToEmpty(fragment.BREADCRUMB_LINK) +
                            "\nDeep link: " + Strings.NullToEmpty(fragment.DEEP_LINK_SCHEME));

            ((View) debugView.getParent()).setVisibility(fragment == null ? View.GONE : View.VISIBLE);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * An empty or null tag counts as reportable; only the six item-level tags below are excluded.
     */
    private static boolean ShouldSendScreen(String tag)
    {
        if (Strings.isEmptyOrNull(tag))
            return true;
        else if (tag.equals(FRAGMENT_TAG_CATEGORY))
            return false;
        else if (tag.equals(FRAGMENT_TAG_STOCKHOUSE_CATEGORY))
            return false;
        else if (tag.equals(FRAGMENT_TAG_LIST))
            return false;
        else if (tag.equals(FRAGMENT_TAG_PRODUCT))
            return false;
        else if (tag.equals(FRAGMENT_TAG_SHOWCASE))
            return false;
        else if (tag.equals(FRAGMENT_TAG_ORDER))
            return false;
        else
            return true;
    }

    /**
     * Maps a navigator tag to a new fragment instance, stamps it with the tag and hands it the
     * data bundle. Example: "company" produces a WebFragment whose bundle gains "url" and "title".
     */
    public static Fragment getFragmentFromTag(String tag, Bundle data,
                                              boolean isAddingToTheBackstack)
    {
        try
        {
            // This default HomeFragment is kept only when no branch matches, and in that case it
            // carries the tag as its unique tag; for any matched tag, a new instance replaces it
            // and the assignment on the next line is discarded.
            Fragment fragment_to_show = (Fragment) new HomeFragment();
            fragment_to_show.UNIQUE_TAG = tag;

            if (tag.equals(FRAGMENT_TAG_HOME))
                fragment_to_show = (Fragment) new HomeFragment();
            else if (tag.equals(FRAGMENT_TAG_TABBER))
                fragment_to_show = (Fragment) new TabberFragment();
            else if (tag.equals(FRAGMENT_TAG_CATALOGUE))
                fragment_to_show = (Fragment) new CatalogueFragment();
            else if (tag.equals(FRAGMENT_TAG_STOCKHOUSE_CATALOGUE))
                fragment_to_show = (Fragment) new StockhouseCatalogueFragment();
            else if (tag.equals(FRAGMENT_TAG_CATEGORY))
                fragment_to_show = (Fragment) new CategoryFragment();
            else if (tag.equals(FRAGMENT_TAG_STOCKHOUSE_CATEGORY))
                fragment_to_show = (Fragment) new StockhouseCategoryFragment();
            else if (tag.equals(FRAGMENT_TAG_LIST))
                fragment_to_show = (Fragment) new ListFragment();
            else if (tag.equals(FRAGMENT_TAG_STOCKHOUSE_LIST))
                fragment_to_show = (Fragment) new StockhouseListFragment();
            else if (tag.equals(FRAGMENT_TAG_PRODUCT))
                fragment_to_show = (Fragment) new ProductFragment();
            else if (tag.equals(FRAGMENT_TAG_SHOWCASE))
                fragment_to_show = (Fragment) new ShowcaseFragment();
            else if (tag.equals(FRAGMENT_TAG_PREFERENCES))
                fragment_to_show = (Fragment) new PreferencesFragment();
            else if (tag.equals(FRAGMENT_TAG_CRAZY))
                fragment_to_show = (Fragment) new CrazySundaysFragment();
            else if (tag.equals(FRAGMENT_TAG_POINTS))
                fragment_to_show = (Fragment) new PointsFragment();
            else if (tag.equals(FRAGMENT_TAG_WISHLIST))
                fragment_to_show = (Fragment) new WishlistFragment();
            else if (tag.equals(FRAGMENT_TAG_SEARCH))
                fragment_to_show = (Fragment) new SearchFragment();
            else if (tag.equals(FRAGMENT_TAG_ACCOUNT))
                fragment_to_show = (Fragment) new AccountFragment();
            else if (tag.equals(FRAGMENT_TAG_CHECKOUT))
                fragment_to_show = (Fragment) new CheckoutFragment();
            else if (tag.equals(FRAGMENT_TAG_NEWSLETTER))
                fragment_to_show = (Fragment) new NewsletterFragment();
            else if (tag.equals(FRAGMENT_TAG_ORDERS))
                fragment_to_show = (Fragment) new OrdersFragment();
            else if (tag.equals(FRAGMENT_TAG_ORDER))
                fragment_to_show = (Fragment) new OrderFragment();
            else if (tag.equals(FRAGMENT_TAG_SPECIALS))
                fragment_to_show = (Fragment) new SpecialsFragment();
            else if (tag.equals(FRAGMENT_TAG_WIZARDS))
                fragment_to_show = (Fragment) new WizardsFragment();
            else if (tag.equals(FRAGMENT_TAG_HISTORY))
                fragment_to_show = (Fragment) new HistoryFragment();
            else if (tag.equals(FRAGMENT_TAG_ASSOCIATED_APPS))
                fragment_to_show = (Fragment) new AssociatedAppsFragment();
            else if (tag.equals(FRAGMENT_TAG_WEB))
                fragment_to_show = (Fragment) new WebFragment();
            else if (tag.equals(FRAGMENT_TAG_MAP))
                fragment_to_show = (Fragment) new MapFragment();
            else if (tag.equals(FRAGMENT_TAG_COMPANY))
            {
                fragment_to_show = (Fragment) new WebFragment();

                // A caller's bundle is modified in place; a new one is created only when none was
                // given.
                if (data == null)
                    data = new Bundle();

                // The remote default parameters are appended as the query string of the page URL.
                data.putString("url", "https://www.store.example/android/company_info.php?" +
                        Remote.DefaultGetParams());
                data.putString("title", ApplicationClass.context.getString(R.string.web_company_title));
            }
            else if (tag.equals(FRAGMENT_TAG_ABOUT))
            {
                fragment_to_show = (Fragment) new WebFragment();

                if (data == null)
                    data = new Bundle();

                data.putString("url", "https://www.store.example/android/app_version_news.php?" +
                        Remote.DefaultGetParams());
                data.putString("title", ApplicationClass.context.getString(R.string.web_about_title));
            }

            // The navigator tag is what BuildBackStack compares against the side drawer tag.
            fragment_to_show.NAVIGATOR_TAG = tag;
            // The same bundle, which may still be null for most tags, is passed both to the
            // fragment's own setup hook and to the standard arguments.
            fragment_to_show.SetInitialArguments(data);
            fragment_to_show.setArguments(data);

            return fragment_to_show;
        }
        catch (Exception ex)
        {
            // A null tag fails at the first equals and ends up here.
            ErrorHandler.PrintError(ex);
        }

        // The fallback HomeFragment has no navigator tag and no arguments set.
        return new HomeFragment();
    }

    /**
     * Returns true whenever the pop was attempted, even if no back stack entry had that name.
     */
    public static boolean GoBackToFragment(String fragment_tag)
    {
        if (fragment_tag == null)
            return false;

        try
        {
            if (mainActivity != null && fragment_tag != null)
            {
                FragmentManager fragmentManager = GetFragmentManager();
                if (fragmentManager == null)
                    return false;

                // Flag 0 keeps the named entry and pops only those above it; entry names equal the
                // unique tags given to addToBackStack in showFragment.
                fragmentManager.popBackStackImmediate(fragment_tag, 0);

                return true;
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return false;
    }

    /**
     * Returns null when no activity is bound, the tag is null, no fragment has that tag, or the
     * found fragment is not of the library Fragment type.
     */
    public static Fragment GetFragmentFromBackStack(String fragment_tag)
    {
        try
        {
            if (mainActivity != null && fragment_tag != null)
            {
                FragmentManager fragmentManager = GetFragmentManager();
                if (fragmentManager == null)
                    return null;

                // A fragment of another type makes this cast throw; the exception is caught and
                // the method returns null.
                return (Fragment) fragmentManager.findFragmentByTag(fragment_tag);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return null;
    }

    /**
     * Returns true only when a library Fragment with this exact tag is currently held by the
     * manager.
     */
    public static boolean FragmentExists(String fragment_tag)
    {
        return mainActivity != null &&
                fragment_tag != null &&
                FragmentNavigator.GetFragmentFromBackStack(fragment_tag) != null;
    }

    /**
     * Throws a NullPointerException on a null tag; showFragment rejects null before calling it.
     */
    private static boolean addToBackstack(String fragment_tag)
    {
        return !fragment_tag.equals(FRAGMENT_TAG_LOGIN);
    }

    /**
     * Returns a localized title per tag; a null tag, an unmatched tag such as map or inweb, or any
     * failure gives the app name.
     */
    public static String getFragmentTitle(String tag)
    {
        if (tag == null)
            return ApplicationClass.context.getString(R.string.app_name);

        try
        {
            if (tag.equals(FRAGMENT_TAG_HOME))
                return ApplicationClass.context.getString(R.string.home_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_LOGIN))
                return ApplicationClass.context.getString(R.string.home_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_TABBER))
                return ApplicationClass.context.getString(R.string.tabber_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_CATALOGUE))
                return ApplicationClass.context.getString(R.string.catalogue_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_STOCKHOUSE_CATALOGUE))
                return ApplicationClass.context.getString(R.string.stockhouse_catalogue_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_CATEGORY))
                return ApplicationClass.context.getString(R.string.category_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_STOCKHOUSE_CATEGORY))
                return ApplicationClass.context.getString(R.string.stockhouse_category_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_LIST))
                return ApplicationClass.context.getString(R.string.list_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_STOCKHOUSE_LIST))
                return ApplicationClass.context.getString(R.string.stockhouse_category_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_PRODUCT))
                return ApplicationClass.context.getString(R.string.product_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_SHOWCASE))
                return ApplicationClass.context.getString(R.string.showcase_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_PREFERENCES))
                return ApplicationClass.context.getString(R.string.preferences_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_CRAZY))
                return ApplicationClass.context.getString(R.string.crazy_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_POINTS))
                return ApplicationClass.context.getString(R.string.points_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_WISHLIST))
                return ApplicationClass.context.getString(R.string.wishlist_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_SEARCH))
                return ApplicationClass.context.getString(R.string.search_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_ACCOUNT))
                return ApplicationClass.context.getString(R.string.account_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_NEWSLETTER))
                return ApplicationClass.context.getString(R.string.newsletter_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_ORDERS))
                return ApplicationClass.context.getString(R.string.orders_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_ORDER))
                return ApplicationClass.context.getString(R.string.order_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_SPECIALS))
                return ApplicationClass.context.getString(R.string.specials_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_WIZARDS))
                return ApplicationClass.context.getString(R.string.wizards_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_HISTORY))
                return ApplicationClass.context.getString(R.string.history_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_ASSOCIATED_APPS))
                return ApplicationClass.context.getString(R.string.associated_apps_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_CHECKOUT))
                return ApplicationClass.context.getString(R.string.checkout_fragment_title);
            else if (tag.equals(FRAGMENT_TAG_COMPANY))
                return ApplicationClass.context.getString(R.string.web_company_title);
            else if (tag.equals(FRAGMENT_TAG_ABOUT))
                return ApplicationClass.context.getString(R.string.web_about_title);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return ApplicationClass.context.getString(R.string.app_name);
    }

    // Maps alternative tag spellings (e.g. from links) to navigator tags
    public static String fixFragmentTag(String fragment_tag)
    {
        // Matching is case-insensitive, and null or empty input means home. Unmatched input is
        // returned unchanged, so only exact-case navigator tags work with showFragment. Example:
        // "Basket" becomes "checkout".
        if (fragment_tag == null ||
                fragment_tag.equals(""))
            return FragmentNavigator.FRAGMENT_TAG_HOME;
        else if (fragment_tag.equalsIgnoreCase("mainscreen"))
            return FragmentNavigator.FRAGMENT_TAG_HOME;
        else if (fragment_tag.equalsIgnoreCase("catalog") ||
                fragment_tag.equalsIgnoreCase("catsx"))
            return FragmentNavigator.FRAGMENT_TAG_CATALOGUE;
        else if (fragment_tag.equalsIgnoreCase("stockhouse_catalog") ||
                fragment_tag.equalsIgnoreCase("stockhouse_catalogue") ||
                fragment_tag.equalsIgnoreCase("stock_catalog") ||
                fragment_tag.equalsIgnoreCase("stock_catsx"))
            return FragmentNavigator.FRAGMENT_TAG_STOCKHOUSE_CATALOGUE;
        else if (fragment_tag.equalsIgnoreCase("subcatsx"))
            return FragmentNavigator.FRAGMENT_TAG_CATEGORY;
        else if (fragment_tag.equalsIgnoreCase("stock_subcatsx") ||
                fragment_tag.equalsIgnoreCase("stock_category"))
            return FragmentNavigator.FRAGMENT_TAG_STOCKHOUSE_CATEGORY;
        else if (fragment_tag.equalsIgnoreCase("listx") ||
                fragment_tag.equalsIgnoreCase("table"))
            return FragmentNavigator.FRAGMENT_TAG_LIST;
        else if (fragment_tag.equalsIgnoreCase("stock_listx") ||
                fragment_tag.equalsIgnoreCase("stock_table"))
            return FragmentNavigator.FRAGMENT_TAG_STOCKHOUSE_LIST;
        else if (fragment_tag.equalsIgnoreCase("special") ||
                fragment_tag.equalsIgnoreCase("eshop_special") ||
                fragment_tag.equalsIgnoreCase("eshopspecials"))
            return FragmentNavigator.FRAGMENT_TAG_SPECIALS;
        else if (fragment_tag.equalsIgnoreCase("item") ||
                fragment_tag.equalsIgnoreCase("itemx"))
            return FragmentNavigator.FRAGMENT_TAG_PRODUCT;
        else if (fragment_tag.equalsIgnoreCase("vitrina") ||
                fragment_tag.equalsIgnoreCase("linkx") ||
                fragment_tag.equalsIgnoreCase("linksx"))
            return FragmentNavigator.FRAGMENT_TAG_SHOWCASE;
        else if (fragment_tag.equalsIgnoreCase("crazys") ||
                fragment_tag.equalsIgnoreCase("crazy_sundays") ||
                fragment_tag.equalsIgnoreCase("crazysundays") ||
                fragment_tag.equalsIgnoreCase("crazysunday"))
            return FragmentNavigator.FRAGMENT_TAG_CRAZY;
        else if (fragment_tag.equalsIgnoreCase("eshoppoints") ||
                fragment_tag.equalsIgnoreCase("eshop-points") ||
                fragment_tag.equalsIgnoreCase("eshop_points"))
            return FragmentNavigator.FRAGMENT_TAG_POINTS;
        else if (fragment_tag.equalsIgnoreCase("wish_list") ||
                fragment_tag.equalsIgnoreCase("wish-list"))
            return FragmentNavigator.FRAGMENT_TAG_WISHLIST;
        else if (fragment_tag.equalsIgnoreCase("basket") ||
                fragment_tag.equalsIgnoreCase("check_out"))
            return FragmentNavigator.FRAGMENT_TAG_CHECKOUT;
        else if (fragment_tag.equalsIgnoreCase("wizard"))
            return FragmentNavigator.FRAGMENT_TAG_WIZARDS;
        else if (fragment_tag.equalsIgnoreCase("web-ext"))
            return "web";
        else
            return fragment_tag;

    }

    /**
     * Calls OnFinish on every held library Fragment except HomeFragment; the fragments are not
     * removed from the manager.
     */
    public static void FinilizeAllFragments()
    {
        try
        {
            FragmentManager fragmentManager = GetFragmentManager();
            if (fragmentManager != null)
            {
                List<androidx.fragment.app.Fragment> fragments = fragmentManager.getFragments();

                // Nulls and fragments of other types are skipped instead of being cast.
                if (fragments != null)
                    if (fragments.size() != 0)
                        for (androidx.fragment.app.Fragment fragment : fragments)
                            if (fragment != null)
                                if (fragment instanceof Fragment)
                                    if (!(fragment instanceof HomeFragment))
                                        ((Fragment) fragment).OnFinish();
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

}
