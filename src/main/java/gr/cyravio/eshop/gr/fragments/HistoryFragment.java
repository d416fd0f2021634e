/*
 * Keeps a static, newest-first list of visited screens and shows it as a list of tappable rows.
 * UpdateHistory is called with a fragment: it skips some screen types, removes the fragment's
 * earlier entry, puts a new entry at the front, trims the list to the preference size and redraws
 * the breadcrumb. When the view is created, ManageViews wires an "all"/"products" filter and a
 * clear button, and RefreshList rebuilds the rows from the shared list. Because the list and the
 * filter flag are static, every instance shares them and they outlive the view. GetHistoryList
 * turns the first ten entries into plain text.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.Fragment;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.HistoryItem;
import gr.cyravio.eshop.gr.structures.appFragment;
import gr.cyravio.eshop.gr.views.BreadcrumbView;

import java.util.ArrayList;

public class HistoryFragment extends appFragment
{
    /**
     * Index 0 is the newest entry. The list is public and static, and UpdateHistory and
     * GetHistoryList create a new one if it has been set to null.
     */
    public static ArrayList<HistoryItem> history_items = new ArrayList<HistoryItem>();
    /**
     * Static, so the last chosen filter is still in effect when the fragment is created again.
     */
    private static boolean show_products = false;
    /**
     * Set in onCreateView and cleared in StoreAndDestroy. The click handlers and RefreshList read
     * it, so they only work while the view exists.
     */
    private View viewBase;

    @Override
    public void StoreAndDestroy()
    {
        viewBase = null;
    }

    @Override
    public void OnFinish()
    {
        super.OnFinish();
        // After the base finish, drops the view reference so the inflated layout is not held.
        StoreAndDestroy();
    }

    @Override
    public void SetInitialArguments(Bundle initialArguments)
    {
        // Registers this screen's backstack entry. UpdateHistory skips HistoryFragment, so this
        // screen never appears in its own list.
        SetBackstack("history", Strings.getString(R.string.history_fragment_title), "eshopgr://history", true);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        try
        {
            // If inflating or wiring throws, the error is printed and whatever viewBase holds,
            // possibly null, is still returned.
            viewBase = inflater.inflate(R.layout.fragment_history, container, false);
            ManageViews();
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return viewBase;
    }

    private void ManageViews()
    {
        try
        {


            View history_show_all = viewBase.findViewById(R.id.history_show_all);
            View history_show_products = viewBase.findViewById(R.id.history_show_products);


            // The first tab backgrounds come from the static flag, so a reopened screen shows the
            // filter it was left on.
            history_show_all.setBackgroundResource(!show_products ? R.drawable.scrolltab_selector_on : R.drawable.scrolltab_selector_off);
            history_show_products.setBackgroundResource(show_products ? R.drawable.scrolltab_selector_on : R.drawable.scrolltab_selector_off);


            history_show_all.setOnClickListener(v ->
            {
                try
                {
                    // The flag is set before FixSelection and RefreshList because both of them
                    // read it.
                    show_products = false;
                    FixSelection();
                    RefreshList();
                }
                catch (Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            });
            history_show_products.setOnClickListener(v ->
            {
                try
                {
                    // Same order as the "all" tab, with the filter switched on.
                    show_products = true;
                    FixSelection();
                    RefreshList();
                }
                catch (Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            });
            viewBase.findViewById(R.id.history_clear).setOnClickListener(v ->
            {
                try
                {
                    // Empties the shared list, saves it through DataManager, then refreshes, which
                    // hides the list box because the list is now empty.
                    history_items.clear();
                    DataManager.SaveHistory();
                    RefreshList();
                }
                catch (Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            });

            // Gives the row that holds the filter tabs, the parent of the "all" tab, a height of
            // 2.5 large text heights.
            Views.SetHeight((View) viewBase.findViewById(R.id.history_show_all).getParent(), Metrics.TEXT_HEIGHT_LARGE * 2.5f);

            RefreshList();
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    private void FixSelection()
    {
        try
        {
            // Does the same background choice as ManageViews, using the flag's current value.
            viewBase.findViewById(R.id.history_show_all).setBackgroundResource(!show_products ? R.drawable.scrolltab_selector_on : R.drawable.scrolltab_selector_off);
            viewBase.findViewById(R.id.history_show_products).setBackgroundResource(show_products ? R.drawable.scrolltab_selector_on : R.drawable.scrolltab_selector_off);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    private void RefreshList()
    {
        try
        {
            LinearLayout history_list_box = (LinearLayout) viewBase.findViewById(R.id.history_list_box);
            final LinearLayout history_list = (LinearLayout) viewBase.findViewById(R.id.history_list);

            // Visibility depends on the whole list, not the filtered rows. With the product filter
            // on and no "product" entries, the box stays visible with no rows.
            history_list_box.setVisibility((history_items != null && history_items.size() > 0) ? View.VISIBLE : View.GONE);

            try
            {
                // Clears all rows first, so each refresh rebuilds the list from scratch.
                history_list.removeAllViews();
                if (history_items!=null && history_items.size() > 0)
                {
                    for (final HistoryItem history_item : history_items)
                    {
                        if (history_item==null) continue;
                        // With the filter off every entry passes. With it on, only entries whose
                        // tag is exactly "product" pass, and a null tag becomes empty and fails.
                        if (!show_products || Strings.NullToEmpty(history_item.tag).equals("product"))
                        {
                            View divider = new View(getActivity());
                            history_list.addView(divider, Views.newLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
                            // The child count is read after the divider is added. The first
                            // divider makes the count 1, so it is transparent with no top margin.
                            // The second item's divider makes the count 3, so it is dark gray with
                            // a 10-dip top margin.
                            divider.setBackgroundColor(history_list.getChildCount()>1 ? Color.DKGRAY : Color.TRANSPARENT);
                            Views.setMargin(divider, Metrics.DIPS_10, history_list.getChildCount() > 1 ? Metrics.DIPS_10 : 0, Metrics.DIPS_10, Metrics.DIPS_10);


                            // The title is the screen title for the navigator tag. The entry's own
                            // title is appended after a colon only when it is non-null and
                            // differs, giving for example "<screen title>: <item title>".
                            String history_title = FragmentNavigator.getFragmentTitle(history_item.tag);
                            if (history_item.title!=null && !history_item.title.equals(history_title))
                                history_title += ": " + history_item.title;
                            TextView text = new TextView(getActivity());
                            history_list.addView(text, Views.newLayoutParams_Match_Wrap());
                            text.setText(history_title);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
                            text.setTextColor(Color.DKGRAY);
                            text.setPadding(DataManager.PADDING,DataManager.PADDING,DataManager.PADDING,DataManager.PADDING);
                            // The row is at least the clickable-size dimension tall, with the text
                            // centered vertically.
                            text.setMinHeight((int) getResources().getDimension(R.dimen.clickable_size));
                            text.setGravity(Gravity.CENTER_VERTICAL);
                            text.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_right_icon,0);
                            text.setOnClickListener(v ->
                            {
                                try
                                {
                                    // A tap opens the entry's stored link through UrlParser. The
                                    // lambda captures the final loop variable, so each row keeps
                                    // its own entry.
                                    UrlParser.ParseLink(history_item.link);
                                }
                                catch (Exception e)
                                {
                                    ErrorHandler.PrintError(e);
                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    public static void UpdateHistory(Fragment history_fragment)
    {
        try
        {
            // Recreates the list if it was nulled, before any early return.
            if (history_items == null) history_items = new ArrayList<HistoryItem>();

            if (history_fragment==null || history_fragment.UNIQUE_TAG==null)
                return;

            // These screen types are never recorded.
            if (history_fragment instanceof HistoryFragment) return;
            if (history_fragment instanceof HomeFragment) return;
            if (history_fragment instanceof PreferencesFragment) return;
            if (history_fragment instanceof  AccountFragment) return;
            if (history_fragment instanceof DrawerMenuFragment) return;


            // Walks from the end so that removing by index does not skip entries. It drops null or
            // id-less entries and removes the first entry whose id equals the fragment's unique
            // tag. After that break, entries nearer the front are not checked.
            for (int i = history_items.size() - 1; i >= 0; i--)
            {
                HistoryItem history_item = history_items.get(i);
                if (history_item == null || history_item.id == null)
                    history_items.remove(i);
                else
                {
                    if (history_item.id.equals(history_fragment.UNIQUE_TAG))
                    {
                        history_items.remove(i);
                        break;
                    }
                }
            }

            // The new entry is built from the fragment's unique tag, breadcrumb title, navigator
            // tag and breadcrumb link, and goes to index 0. With the removal above, a revisited
            // screen moves to the front instead of appearing twice.
            history_items.add(0, new HistoryItem(history_fragment.UNIQUE_TAG, history_fragment.BREADCRUMB_TITLE, history_fragment.NAVIGATOR_TAG, history_fragment.BREADCRUMB_LINK));

            // Newest entries are at the front, so trim the oldest from the end
            while (history_items.size() > PreferencesFragment.HISTORY_SIZE)
                history_items.remove(history_items.size() - 1);

            // Redrawn only after the list is final. An exception earlier in the method skips the
            // redraw.
            BreadcrumbView.Redraw(history_fragment);

        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    public static String GetHistoryList()
    {
        StringBuilder result = new StringBuilder();
        try
        {
            if (history_items == null) history_items = new ArrayList<HistoryItem>();

            // Reads at most the first ten entries, apart from HISTORY_SIZE. A skipped null or
            // id-less entry keeps its index gap, so the output can read "[0] …" then "[2] …".
            for (int i = 0 ; i < history_items.size() && i < 10; i++)
            {
                HistoryItem history_item = history_items.get(i);
                if (history_item == null || history_item.id == null)
                    ;else result.append("[" + i + "] " + Strings.NullToEmpty(history_item.title) + " : " + history_item.id + "\n");
            }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return result.toString();
    }

    public boolean BackPressed()
    {
        // Returns false without acting on the back press.
        return false;
    }
}
