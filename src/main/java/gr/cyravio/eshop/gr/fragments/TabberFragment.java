/*
 * Shows a horizontal strip of tab labels above a swipeable pager, with one page for each entry in
 * the shared static tabberItems list and an indicator bar under the current tab. ManageViews
 * builds a TextView for each item and gives every label the same width once layout completes. It
 * also wires the pager so that swipes slide the indicator, while a selection recolors the labels,
 * scrolls the strip and refreshes the backstack entry through UpdateFragmentData.
 * StepFragmentCollection copies the list when it is built and creates each page's fragment from
 * its link only when the page is first requested. tabberItems must be filled before onCreateView
 * runs.
 */
package gr.cyravio.eshop.gr.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.objects.Fragment;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkHorizontalScrollView;
import com.galneno.controls.views.nvkViewPager;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.TabberItem;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class TabberFragment extends appFragment {
    public static final String PARAM_TAB_INDEX = "tab_index";
    /**
     * Static, so it is shared by every instance and outlives this fragment. ManageViews gives each
     * item its viewTab, and getItem stores each item's fragment on first request.
     */
    public static ArrayList<TabberItem> tabberItems = new ArrayList<>();
    private View viewBase;
    private LinearLayout viewTabsContainer;
    private View viewTabIndicator;
    private nvkViewPager viewPager;
    private StepFragmentCollection adapter;
    /**
     * Serves both as the highlighted label and as the pager page. It is read from the arguments,
     * updated by clicks and page selection, and encoded in the backstack link.
     */
    private int selectedTabIndex = 0;
    private int selectedColor = Color.BLACK;
    private int unselectedColor = Color.parseColor("#777777");
    private LinearLayout.LayoutParams indicatorLP;
    /**
     * Common pixel width given to every label, equal to the widest measured one. It stays 0 until
     * the first layout pass is handled, so indicator margins and widths computed before then are
     * 0.
     */
    private int max_width = 0;

    /**
     * Detaches the adapter before dropping the views. Clearing viewTab on the static items matters
     * because the list outlives this fragment and would otherwise keep the old TextViews alive.
     */
    @Override
    public void StoreAndDestroy() {
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
        if (viewBase != null && viewPager != null && viewPager.getParent() != null) {
            ((ViewGroup) viewBase).removeView(viewPager);
        }
        if (tabberItems != null) {
            for (TabberItem item : tabberItems) {
                if (item != null) item.viewTab = null;
            }
        }
        viewBase = null;
        viewTabIndicator = null;
        viewTabsContainer = null;
        indicatorLP = null;
        viewPager = null;
        adapter = null;
    }

    @Override
    public void OnFinish() {
        super.OnFinish();
        StoreAndDestroy();
    }

    @Override
    public void SetInitialArguments(Bundle Arguments) {
        if (Arguments != null && Arguments.containsKey(PARAM_TAB_INDEX)) {
            // The index arrives as a string, so a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            selectedTabIndex = Integer.valueOf(Arguments.getString(PARAM_TAB_INDEX));
        }
        SetBackstack("tabber", "…", "eshopgr://" + "tabber" + "/" + PARAM_TAB_INDEX + "=" + selectedTabIndex, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        viewBase = inflater.inflate(R.layout.fragment_tabber, container, false);
        ManageViews();
        Keyboard.HideKeyboard(viewBase);
        return viewBase;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the current tab in the backstack and history when the fragment pauses.
        UpdateFragmentData();
    }


    /************************
     Controls
     ************************/
    private void ManageViews() {
        try {
            nvkHorizontalScrollView viewScroll = viewBase.findViewById(R.id.tabber_tabs_scroll);
            viewTabsContainer = viewBase.findViewById(R.id.tabber_tabs);
            viewTabIndicator = viewBase.findViewById(R.id.tabber_selected_tab);
            // Returns true only for ACTION_MOVE, so move events that reach the container itself
            // are consumed there.
            viewTabsContainer.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
            // With an empty list nothing is built, including the pager, so viewPager and adapter
            // stay null.
            if (tabberItems != null && tabberItems.size() != 0) {
                viewTabsContainer.removeAllViews();
                for (int i = 0; i < tabberItems.size(); i++) {
                    final int i1 = i;
                    TabberItem item = tabberItems.get(i);
                    item.viewTab = new TextView(getActivity());
                    viewTabsContainer.addView(item.viewTab, Views.newLayoutParams_Wrap_Wrap());
                    // A <br> in a title breaks it onto a second line, and setMaxLines caps the
                    // label at two lines.
                    item.viewTab.setText(item.title.replace("<br>", "\n"));
                    item.viewTab.setTextColor(selectedTabIndex == i ? selectedColor : unselectedColor);
                    item.viewTab.setPadding(Metrics.DIPS_07, 0, Metrics.DIPS_07, 0);
                    item.viewTab.setGravity(Gravity.CENTER);
                    item.viewTab.setMaxLines(2);
                    Views.SetTextSizeSmallMedium(item.viewTab);
                    // Moving the pager also fires onPageSelected on a change, which recolors the
                    // labels and moves the indicator.
                    item.viewTab.setOnClickListener(v -> {
                        try {
                            selectedTabIndex = i1;
                            viewPager.setCurrentItem(i1);
                            UpdateFragmentData();
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    });
                }

                if (tabberItems.size() > 0) {
                    final View viewLastTab = tabberItems.get(tabberItems.size() - 1).viewTab;
                    // Widths are known only after layout, so equalizing waits for a global layout
                    // pass and then unregisters the listener.
                    viewLastTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                viewScroll.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                for (int i2 = 0; i2 < viewTabsContainer.getChildCount(); i2++) {
                                    viewTabsContainer.getChildAt(i2).measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    int width = viewTabsContainer.getChildAt(i2).getMeasuredWidth();
                                    // A zero width returns before the listener is removed, so the
                                    // work repeats on the next layout pass; widths 120, 150 and 90
                                    // give max_width 150.
                                    if (width > 0) max_width = Math.max(max_width, width);
                                    else return;
                                }
                                for (int i2 = 0; i2 < viewTabsContainer.getChildCount(); i2++) {
                                    // Equal widths put tab i at i*max_width, which is what the
                                    // indicator margin math relies on; with a width of 150, tab 2
                                    // starts at 300.
                                    Views.SetWidth(viewTabsContainer.getChildAt(i2), max_width);
                                }
                                indicatorLP = new LinearLayout.LayoutParams(max_width, Metrics.DIPS_04);
                                indicatorLP.leftMargin = max_width * selectedTabIndex;
                                viewTabIndicator.setLayoutParams(indicatorLP);
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                            try {
                                viewLastTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } catch (Exception ex) {
                                //Empty
                            }
                        }
                    });
                }

                //region ViewPager
                viewPager = viewBase.findViewById(R.id.home_viewpager);
                // Turns each page about its vertical axis by -30 degrees per page of offset, so a
                // page one position away is turned -30 degrees.
                viewPager.setPageTransformer(true, (page, position) -> page.setRotationY(-30f * position));

                // Uses the child fragment manager so the pages belong to this fragment.
                adapter = new StepFragmentCollection(getChildFragmentManager());
                viewPager.setAdapter(adapter);

                // Runs before the layout listener fires, so max_width is still 0 here on a first
                // build and the indicator has zero width until equalizing sets it.
                indicatorLP = new LinearLayout.LayoutParams(max_width, Metrics.DIPS_04);
                indicatorLP.leftMargin = max_width * selectedTabIndex;
                viewTabIndicator.setLayoutParams(indicatorLP);
                // A one-element array lets the lambdas change the flag. It blocks indicator moves
                // driven by scrolling for 500 ms after a selection, so the settle scroll cannot
                // pull the indicator off the snapped position.
                boolean[] disallow_indicator_redraw = {false};
                Runnable run_allow_indicator_redraw = () -> disallow_indicator_redraw[0] = false;
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        try {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            if (positionOffset > 0 && !disallow_indicator_redraw[0]) {
                                // Slides the indicator with the drag; with max_width 150, position
                                // 1 and offset 0.4, the margin is 150 + 60 = 210.
                                int leftMargin = (position * max_width) + (int) (positionOffset * (max_width));
                                indicatorLP.leftMargin = leftMargin;
                                indicatorLP.width = max_width;
                                viewTabIndicator.setLayoutParams(indicatorLP);
                            }
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            selectedTabIndex = position;
                            for (int i2 = 0; i2 < tabberItems.size(); i2++) {
                                tabberItems.get(i2).viewTab.setTextColor(selectedTabIndex == i2 ? selectedColor : unselectedColor);
                            }
                            // The scroll range is the total tab width minus the visible width,
                            // floored at 0, and the target is proportional to the position. Five
                            // tabs of 150 in 400 pixels give 350, and position 2 scrolls to 175.
                            // With one tab, 0f/0 is NaN, which casts to 0.
                            int pixels = Math.max(0, max_width * tabberItems.size() - viewScroll.getMeasuredWidth());
                            viewScroll.smoothScrollTo((int) (pixels * ((float) position / (tabberItems.size() - 1))), 0);
                            indicatorLP.leftMargin = max_width * position;
                            indicatorLP.width = max_width;
                            viewTabIndicator.setLayoutParams(indicatorLP);
                            disallow_indicator_redraw[0] = true;
                            // Re-enables scroll-driven indicator updates after 500 ms.
                            Threads.RunOnUI(run_allow_indicator_redraw, 500);
                            UpdateFragmentData();
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                // Delayed so the pager is attached before jumping to the restored index. Staying
                // on page 0 fires no onPageSelected.
                viewPager.postDelayed(() -> {
                    try {
                        viewPager.setCurrentItem(selectedTabIndex, true);
                    } catch (Exception ex) {
                        //EMPTY
                    }
                }, 100);
                //endregion ViewPager
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Uses the selected page fragment's breadcrumb title when that fragment exists and the title
     * is not empty. Otherwise it falls back to this fragment's own BREADCRUMB_TITLE. An
     * out-of-range index or an unset fragment throws inside the try and leaves the title null. The
     * backstack link is then rewritten and history updated.
     */
    private void UpdateFragmentData() {
        String title = null;
        if (tabberItems != null && tabberItems.size() > 0) {
            try {
                title = tabberItems.get(selectedTabIndex).fragment.BREADCRUMB_TITLE;
            } catch (Exception ex) {
                //EMPTY
            }
        }
        SetBackstack("tabber", Strings.isEmptyOrNull(title) ? BREADCRUMB_TITLE : title, "eshopgr://" + "tabber" + "/" + PARAM_TAB_INDEX + "=" + selectedTabIndex, true);
        HistoryFragment.UpdateHistory(this);
    }
    /************************
     Fragment Pager
     ************************/

    public class StepFragmentCollection extends FragmentStatePagerAdapter {
        /**
         * A snapshot of the list, so later changes to tabberItems do not change the page count.
         * The items themselves are shared, so fragments stored here are visible through
         * tabberItems.
         */
        private ArrayList<TabberItem> items;

        public StepFragmentCollection(FragmentManager fm) {
            super(fm);
            items = new ArrayList<>();
            items.addAll(tabberItems);
        }

        /**
         * On first request it builds the page fragment from the item's link and marks it
         * DONT_UPDATE_CURRENT_FRAGMENT. It returns null for an out-of-range position or when
         * creation throws.
         */
        @Override
        public Fragment getItem(int position) {
            try {
                if (items != null && position >= 0 && position < items.size()) {
                    if (items.get(position).fragment == null) {
                        items.get(position).fragment = (Fragment) UrlParser.ParseLink(items.get(position).link, true);
                        if (items.get(position).fragment != null) {
                            items.get(position).fragment.DONT_UPDATE_CURRENT_FRAGMENT = true;
                            UpdateFragmentData();
                        }
                    }
                    // Set after every request so the tabber, not the page, is left as
                    // FragmentNavigator's current fragment.
                    FragmentNavigator.currentFragment = TabberFragment.this;
                    return items.get(position).fragment;
                }
                FragmentNavigator.currentFragment = TabberFragment.this;
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            return null;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items != null && position >= 0 && position < items.size() ? items.get(position).title : null;
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on a data-set change and
            // recreate it.
            return POSITION_NONE;
        }
    }
}
