/*
 * Shows a product search screen whose queries run through QueryTask. QueryTask downloads a
 * response into a cache file and parses it: JSON for quick searches, XML for full ones. The parse
 * yields Product lists and developer/category filter lists, which are posted back to the UI
 * thread. The filter panel is an HTML page built by UpdateFilters and loaded into a WebView; its
 * links come back as "tag:value" URLs that toggle SearchFilter flags, and FilterItems then
 * refilters all_items into the grid adapter. Parsed results and filter states are serialized per
 * query-plus-selection key, so a repeated search is read from disk instead of downloaded. Past
 * full searches are kept in SharedPreferences and listed when the box is empty.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkWebView;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.SearchFilter;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchFragment extends appFragment {
    /**
     * These tags double as URL schemes in the generated filter page: every link's href is
     * "<tag>:<payload>". shouldOverrideUrlLoading matches the tag plus colon as a prefix to choose
     * the action.
     */
    private static final String FILTERS_CLOSE_TAG = "close";
    private static final String FILTERS_CLEAR_TAG = "clear";
    private static final String FILTERS_DEVELOPER_TAG = "developer";
    private static final String FILTERS_CATEGORY_TAG = "category";
    private static final String FILTERS_COLLAPSE_CATEGORIES_TAG = "collapsecategories";
    private static final String FILTERS_COLLAPSE_DEVELOPERS_TAG = "collapsedevelopers";
    /**
     * Each selected value is wrapped in this marker on both sides, so selecting developers A and B
     * gives "#DiV#A#DiV##DiV#B#DiV#". A contains() check for "#DiV#A#DiV#" then matches whole
     * values only, never a longer title such as "AB".
     */
    private static final String FILTERS_DIVIDER_TAG = "#DiV#";

    private View viewBase;
    /**
     * Unfiltered result of the last completed query. The adapter's grid_items is rebuilt from it
     * by FilterItems whenever the selection changes, and SaveSerialFile caches this list rather
     * than the filtered one.
     */
    private ArrayList<Product> all_items = new ArrayList<>();
    /**
     * Most recent first. Only completed non-quick searches are added, and repeating a query moves
     * it to the front instead of duplicating it.
     */
    private ArrayList<String> previousSearches = new ArrayList<>();
    private View viewPreviousSearchesSection, viewPreviousSearchesTitle, viewSearchProgress, viewPreviousSearchesScroll, viewPreviousSearchesDivider;
    private View viewFiltersSection, viewFiltersScroll;
    private LinearLayout viewPreviousSearchesList;
    private nvkGridView viewGrid;
    private TextView viewPreviousSearchesClear, viewResultsTitle, viewFiltersTitle;
    private EditText viewSearchEdit;
    private GridAdapter gridAdapter;
    private nvkWebView viewFiltersList;
    /**
     * Both lists are replaced wholesale when a query completes and are then mutated in place by
     * the filter page toggles. Their is_checked flags are what selectedDevelopers and
     * selectedCategories are rebuilt from.
     */
    private ArrayList<SearchFilter> filters_developers = new ArrayList<>();
    private ArrayList<SearchFilter> filters_categories = new ArrayList<>();
    /**
     * lastSearch is set in every QueryTask constructor before any download, so it names the latest
     * request even if that request never completes. lastSearchWasQuick changes only when results
     * arrive; onResume and the clear link replay the pair.
     */
    private String lastSearch;
    /**
     * One-shot flag: the next afterTextChanged clears it and returns without resetting filters or
     * starting a query. It is set before a programmatic setText and in onPause.
     */
    private boolean textWatcher_dont_run, lastSearchWasQuick;
    /**
     * Only the latest task is referenced. CreateRequest cancels the previous one before replacing
     * it, and a cancelled task's thread posts no results.
     */
    private QueryTask queryTask;
    private boolean categories_collapsed, developers_collapsed;
    /**
     * Divider-wrapped concatenations of checked titles; an empty string means no filter of that
     * kind is selected. Both feed the cache key in UpdateFiles and are appended to the full-search
     * query text.
     */
    private String selectedDevelopers = "", selectedCategories = "";
    /**
     * fileServer receives the raw server response. fileSerial, the same name plus "_serial", holds
     * the serialized parsed results and filter states for the same key.
     */
    private File fileServer, fileSerial;
    /**
     * Grid index of the last tapped item, or -1 for none. GotoTarget selects it again after the
     * next data change and then resets it to -1.
     */
    private int selected_position = -1;

    /**
     * Detaches the adapter first so the grid stops requesting rows, then drops every view
     * reference, the adapter and the task reference. The filter lists and search history are left
     * as they are.
     */
    @Override
    public void StoreAndDestroy() {
        if (viewGrid != null)
            viewGrid.setAdapter(null);
        all_items.clear();

        viewBase = null;
        viewSearchProgress = null;
        viewPreviousSearchesSection = null;
        viewPreviousSearchesTitle = null;
        viewPreviousSearchesScroll = null;
        viewPreviousSearchesDivider = null;
        viewFiltersSection = null;
        viewFiltersScroll = null;
        viewGrid = null;
        viewPreviousSearchesList = null;
        viewResultsTitle = null;
        viewPreviousSearchesClear = null;
        viewFiltersTitle = null;
        viewSearchEdit = null;
        viewFiltersList = null;
        queryTask = null;

        gridAdapter = null;
    }

    @Override
    public void OnFinish() {
        // Runs the base class finish logic, then releases views and data through StoreAndDestroy.
        super.OnFinish();
        StoreAndDestroy();
    }

    @Override
    public void SetInitialArguments(Bundle arguments) {
        // Registers this screen in the app's back stack under the key "search", with the localized
        // title and an internal deep link. The arguments bundle is not read.
        SetBackstack("search", Strings.getString(R.string.search_fragment_title), "eshopgr://search", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // If inflation throws, the error is printed and viewBase stays null. ManageViews then
        // fails inside its own try, and null is returned as the view.
        try {
            viewBase = inflater.inflate(R.layout.fragment_search, container, false);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        ManageViews();
        return viewBase;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a previous query, re-runs it in the same quick or full mode; a non-empty serial
        // cache file for that key answers it without network. Otherwise, after 1000 ms, the edit
        // box is focused and the keyboard shown. Any exception there, for example if the views
        // were released meanwhile, is ignored.
        if (!Strings.isEmptyOrNull(lastSearch))
            CreateRequest(lastSearch, lastSearchWasQuick);
        else Threads.RunOnUIDelayed(() -> {
            try {
                viewBase.findViewById(R.id.search_edit).requestFocus();
                Keyboard.ShowKeyboard(3);
            } catch (Exception ex) {
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Arms the one-shot flag, so the next text-change event does not reset filters or start a
        // query.
        textWatcher_dont_run = true;
    }

    /**
     * Loads the saved searches before binding views, because the initial visibility of the
     * previous-searches section depends on their count. Then it binds every view, creates the
     * adapter and wires every listener; it runs after each inflation in onCreateView.
     */
    private void ManageViews() {
        try {
            ReadPreviousSearches();

            viewSearchProgress = viewBase.findViewById(R.id.search_progress);
            viewSearchEdit = (EditText)viewBase.findViewById(R.id.search_edit);
            viewGrid = (nvkGridView)viewBase.findViewById(R.id.fragment_grid);
            viewPreviousSearchesSection = viewBase.findViewById(R.id.search_previous_searches_section);
            viewPreviousSearchesTitle = viewBase.findViewById(R.id.search_previous_searches_title);
            viewPreviousSearchesScroll = viewBase.findViewById(R.id.search_previous_searches_scroll);
            viewPreviousSearchesList = (LinearLayout) viewBase.findViewById(R.id.search_previous_searches_list);
            viewFiltersSection = viewBase.findViewById(R.id.search_filters_section);
            viewFiltersTitle = (TextView) viewBase.findViewById(R.id.search_filters_title);
            viewFiltersScroll = viewBase.findViewById(R.id.search_filters_scroll);
            viewFiltersList = (nvkWebView) viewBase.findViewById(R.id.search_filters_list);
            viewResultsTitle = (TextView) viewBase.findViewById(R.id.search_results_title);

            // The adapter ignores the list argument and keeps its own grid_items, which starts
            // empty.
            gridAdapter = new GridAdapter(getActivity(), R.layout.grid_item_product, null);
            viewGrid.setAdapter(gridAdapter);

            viewFiltersList.alwaysClearCache = true;

            if (viewPreviousSearchesDivider == null) {
                viewPreviousSearchesDivider = new View(getActivity());
                viewPreviousSearchesDivider.setBackgroundColor(Color.DKGRAY);
            }

            // The clear button is created only when the field is null. UpdatePreviousSearches
            // detaches it from any earlier parent before adding it again, so the same instance can
            // be reattached.
            if (viewPreviousSearchesClear == null) {
                viewPreviousSearchesClear = new TextView(getActivity());
                viewPreviousSearchesClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
                viewPreviousSearchesClear.setText(R.string.search_previous_clear);
                viewPreviousSearchesClear.setTextColor(Color.WHITE);
                viewPreviousSearchesClear.setBackgroundResource(R.drawable.button_black);
                viewPreviousSearchesClear.setGravity(Gravity.CENTER);
                viewPreviousSearchesClear.setPadding(DataManager.PADDING, DataManager.PADDING, DataManager.PADDING, DataManager.PADDING);
                viewPreviousSearchesClear.setMinHeight((int) getResources().getDimension(R.dimen.clickable_size));
                // Empties the list, persists the empty list and rebuilds the list view. The
                // rebuilt view has no rows and no clear button, and the whole section is hidden.
                viewPreviousSearchesClear.setOnClickListener((view) -> {
                    try {
                        previousSearches.clear();
                        SavePreviousSearches();
                        UpdatePreviousSearches();
                        viewPreviousSearchesSection.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });
            }

            viewPreviousSearchesTitle.setOnClickListener((view) -> {
                try {
                    // A scroll area of height 0 or 1 counts as closed and animates open to half of
                    // Metrics.screenMinDimension; otherwise it animates to 0. For example, with
                    // screenMinDimension 1080 it opens to 540 px.
                    int h = viewPreviousSearchesScroll.getHeight() <= 1 ? Metrics.screenMinDimension / 2 : 0;
                    Animations.AnimateHeight(viewPreviousSearchesScroll, h, 500);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });

            viewFiltersTitle.setOnClickListener((view) -> {
                try {
                    // When closed, the panel opens to the main container's height minus the title
                    // and Metrics.DIPS_10; for example 1600 − 120 − 30 = 1450 px. After the
                    // animation, an open panel switches to MATCH_PARENT so it follows later
                    // container size changes, and a closed one stays at its animated height.
                    int h = viewFiltersScroll.getHeight() <= 1 ? viewBase.findViewById(R.id.search_main_container).getMeasuredHeight() - viewFiltersTitle.getMeasuredHeight() - Metrics.DIPS_10 : 0;
                    Animations.AnimateHeight(viewFiltersScroll, h, 500, () -> {
                        try {
                            if (viewFiltersScroll.getHeight() > 1)
                                ((LinearLayout.LayoutParams) viewFiltersScroll.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
                            viewFiltersScroll.requestLayout();
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    });
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });

            viewSearchEdit.setOnEditorActionListener((textView, i, keyEvent) -> {
                // The keyboard's Search or Done key submits a full search of the trimmed text, and
                // a successful full search enters the history. True is returned only when that
                // succeeds without an exception; any other action, or a failure, falls through to
                // default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE) {
                    try {
                        Keyboard.HideKeyboard(textView);
                        CreateRequest(textView.getText().toString().trim(), false);
                        return true;
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
                return false;
            });

            viewSearchEdit.addTextChangedListener(new TextWatcher() {
                private String prevText;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // This snapshot, taken before each edit, lets afterTextChanged tell an
                    // insertion from a deletion.
                    prevText = charSequence == null ? "" : charSequence.toString();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Consumes the one-shot flag set by programmatic text changes and onPause,
                        // so that change neither clears filters nor queries.
                        if (textWatcher_dont_run) {
                            textWatcher_dont_run = false;
                            return;
                        }
                        // Any user edit drops the current filter selection, so the next query's
                        // cache key and query text cover the bare search.
                        selectedCategories = "";
                        selectedDevelopers = "";
                        // A blank box hides results, grid and filters and shows the
                        // previous-searches section.
                        if (editable == null || Strings.isEmptyOrNull(editable.toString().trim())) {
                            viewPreviousSearchesSection.setVisibility(View.VISIBLE);
                            viewFiltersSection.setVisibility(View.GONE);
                            viewResultsTitle.setVisibility(View.GONE);
                            viewGrid.setVisibility(View.GONE);
                        } else {
                            // A deletion only clears the selection and never starts a query; for
                            // example, "abcde" → "abcd" returns here. prevText is not updated on
                            // this path.
                            if (prevText.length() > editable.length())
                                return;
                            prevText = editable.toString();
                            viewPreviousSearchesSection.setVisibility(View.GONE);

                            // A quick search starts once the untrimmed text has at least 4
                            // characters, and again on every later insertion. For example, typing
                            // "lapt" queries "lapt", and typing "o" next cancels that task and
                            // queries "lapto".
                            if (editable.toString().length() >= 4)
                                CreateRequest(editable.toString().trim(), true);
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });

            viewSearchEdit.setOnFocusChangeListener((view, b) -> {
                // The listener can fire after StoreAndDestroy has nulled these fields, so it
                // returns early then.
                if (viewPreviousSearchesSection == null || viewSearchEdit == null || previousSearches == null)
                    return;
                try {
                    if (b == false) Keyboard.HideKeyboard(view);
                    // Losing focus hides the keyboard. The history section shows only when the box
                    // is blank and at least one saved search exists.
                    viewPreviousSearchesSection.setVisibility(Strings.isEmptyOrNull(viewSearchEdit.getText().toString().trim()) && previousSearches.size() > 0 ? View.VISIBLE : View.GONE);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });

            viewBase.findViewById(R.id.search_clear).setOnClickListener((v -> {
                try {
                    // Setting empty text goes through the TextWatcher's blank branch, which swaps
                    // the results for the history section.
                    viewSearchEdit.setText("");
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            }));

            // Initial visibility follows the same rule as the focus listener. The results title is
            // hidden for a blank box.
            viewPreviousSearchesSection.setVisibility(viewSearchEdit.getText().toString().trim().equals("") && previousSearches != null && previousSearches.size() > 0 ? View.VISIBLE : View.GONE);
            viewResultsTitle.setVisibility(Strings.isEmptyOrNull(viewSearchEdit.getText().toString().trim()) ? View.GONE : View.VISIBLE);
            // The new adapter is empty here, so the title shows the no-results text until the
            // first notifyDataSetChanged sets "results N".
            viewResultsTitle.setText(gridAdapter.hasData() ? getString(R.string.search_results) + ' ' + gridAdapter.grid_items.size() : getString(R.string.search_no_results));

            // Every URL the filter page tries to open is intercepted. The method returns true on
            // every path, unrecognized URLs and errors included, so the WebView never navigates
            // away from the generated page.
            viewFiltersList.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        String type = null;
                        if (url.startsWith(FILTERS_DEVELOPER_TAG + ":")) type = FILTERS_DEVELOPER_TAG;
                        else if (url.startsWith(FILTERS_CATEGORY_TAG + ":")) type = FILTERS_CATEGORY_TAG;
                        else if (url.startsWith(FILTERS_CLEAR_TAG + ":")) type = FILTERS_CLEAR_TAG;
                        else if (url.startsWith(FILTERS_CLOSE_TAG + ":")) type = FILTERS_CLOSE_TAG;
                        else if (url.startsWith(FILTERS_COLLAPSE_CATEGORIES_TAG + ":"))
                            type = FILTERS_COLLAPSE_CATEGORIES_TAG;
                        else if (url.startsWith(FILTERS_COLLAPSE_DEVELOPERS_TAG + ":"))
                            type = FILTERS_COLLAPSE_DEVELOPERS_TAG;
                        else return true;
                        // Unchecks every filter and redraws the page without changing the panel's
                        // open state. It then re-runs the last query; with an empty selection, its
                        // cache key is the one for the bare search.
                        if (type.equals(FILTERS_CLEAR_TAG)) {
                            selectedDevelopers = "";
                            selectedCategories = "";
                            for (int i = 0; i < filters_developers.size(); i++)
                                filters_developers.get(i).is_checked = false;
                            for (int i = 0; i < filters_categories.size(); i++)
                                filters_categories.get(i).is_checked = false;
                            UpdateFilters(true);
                            Keyboard.HideKeyboard(viewSearchEdit);
                            if (!Strings.isEmptyOrNull(lastSearch))
                                CreateRequest(lastSearch, lastSearchWasQuick);
                            return true;
                        } else if (type.equals(FILTERS_CLOSE_TAG)) {
                            // Close reuses the title's toggle listener, which animates an open
                            // panel shut.
                            viewFiltersTitle.performClick();
                            return true;
                        } else if (type.equals(FILTERS_COLLAPSE_CATEGORIES_TAG)) {
                            // The collapse links only flip a flag and redraw. A collapsed section
                            // stays in the markup with height 0.
                            categories_collapsed = !categories_collapsed;
                            UpdateFilters(true);
                            return true;
                        } else if (type.equals(FILTERS_COLLAPSE_DEVELOPERS_TAG)) {
                            developers_collapsed = !developers_collapsed;
                            UpdateFilters(true);
                            return true;
                        } else {
                            // The payload after "tag:" is URL-decoded, undoing URLEncoder in
                            // UpdateFilters; for example "developer:A+B" gives "A B". Only the
                            // first filter with an equal title is toggled. A value matching none
                            // leaves everything unchanged and shows no dialog.
                            ArrayList<SearchFilter> filters = type.equals(FILTERS_DEVELOPER_TAG) ? filters_developers : filters_categories;
                            String value = URLDecoder.decode(url.substring(type.length() + 1), "utf-8");
                            for (int i = 0; i < filters.size(); i++)
                                if (filters.get(i).title.equals(value)) {
                                    filters.get(i).is_checked = !filters.get(i).is_checked;

                                    // The dialog is shown before the work is posted, so it is
                                    // visible while filtering runs on a later turn of the UI loop.
                                    LoadingDialog.Show();

                                    Threads.PrepareLooper();
                                    // Filtering, the cache write and the adapter and WebView
                                    // updates are posted to the UI thread, and LoadingDialog is
                                    // dismissed on both the success path and the error path.
                                    viewGrid.post(() -> {
                                        try {
                                            FilterItems();
                                            // The file names are recomputed because the cache key
                                            // includes the selected filters, which have just
                                            // changed. SaveSerialFile then stores the full list
                                            // and the filter states under that new key.
                                            UpdateFiles(lastSearchWasQuick);
                                            SaveSerialFile();
                                            gridAdapter.notifyDataSetChanged();
                                            // Passing false lets the panel open if it is closed,
                                            // and schedules its automatic close 2 s later.
                                            UpdateFilters(false);
                                        } catch (Exception ex) {
                                            ErrorHandler.PrintError(ex);
                                        }
                                        LoadingDialog.Dismiss();
                                    });
                                    return true;
                                }
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                    return true;
                }
            });

            // Builds the history rows from the list loaded at the top of this method.
            UpdatePreviousSearches();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter recomputes grid columns on rotation unless a fixed column count has already
        // been settled.
        if (gridAdapter != null)
            gridAdapter.onConfigurationChanged();
    }

    private void ReadPreviousSearches() {
        try {
            // The stored string is deserialized and cast to ArrayList<String>. A missing or empty
            // value, or any exception, leaves an empty list instead.
            SharedPreferences prefs = getActivity().getSharedPreferences("search", Context.MODE_PRIVATE);
            String str = prefs.getString("searches", null);
            previousSearches = Strings.isEmptyOrNull(str) ? null : (ArrayList<String>) Serializer.StringToObject(str);
        } catch (Exception ex) {
        }
        if (previousSearches == null)
            previousSearches = new ArrayList<>();
    }

    private void SavePreviousSearches() {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("search", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the list is persisted before the method returns.
            prefs.edit().putString("searches", Serializer.ObjectToString(previousSearches)).commit();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Rebuilds the list from scratch: a row per search with a divider between rows, then a closing
     * divider and the reused clear button. The button is detached first because a View can have
     * only one parent. For example, 3 searches give 3 rows, 2 inner dividers, 1 closing divider
     * and the button: 7 children.
     */
    private void UpdatePreviousSearches() {
        try {
            if (viewPreviousSearchesClear.getParent() != null)
                ((ViewGroup) viewPreviousSearchesClear.getParent()).removeView(viewPreviousSearchesClear);

            viewPreviousSearchesList.removeAllViews();
            for (int i = 0; i < previousSearches.size(); i++) {
                final String search = previousSearches.get(i);
                final TextView view = new TextView(getActivity());
                viewPreviousSearchesList.addView(view, Views.newLayoutParams_Match_Wrap());
                view.setText(search);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
                view.setTextColor(Color.DKGRAY);
                view.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
                view.setMinHeight((int) getResources().getDimension(R.dimen.clickable_size));
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_icon, 0);
                // Arms the one-shot flag before setText so the TextWatcher does not start a quick
                // search. It then runs a full search, which on success moves this entry to the
                // front of the history.
                view.setOnClickListener((v -> {
                    try {
                        textWatcher_dont_run = true;
                        viewSearchEdit.setText(search);
                        Keyboard.HideKeyboard(v);
                        CreateRequest(search, false);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }

                }));

                // Inner dividers go only between rows, so the last row gets none here; the closing
                // divider below follows it instead.
                if (i < previousSearches.size() - 1) {
                    View divider = new View(getActivity());
                    viewPreviousSearchesList.addView(divider, Views.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                    divider.setPadding(Metrics.DIPS_05, 0, Metrics.DIPS_05, 0);
                    divider.setBackgroundColor(Color.DKGRAY);
                }
            }
            // The closing divider and clear button are added only when there is history. An empty
            // history leaves the list with no children.
            if (previousSearches.size() > 0) {
                View divider = new View(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                viewPreviousSearchesList.addView(divider, lp);
                divider.setBackgroundColor(Color.DKGRAY);

                viewPreviousSearchesList.addView(viewPreviousSearchesClear, Views.newLayoutParams_Wrap_Wrap());
                lp = (LinearLayout.LayoutParams) viewPreviousSearchesClear.getLayoutParams();
                // The clear button sits at the right with margins of Metrics.DIPS_05 above, right
                // and below.
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                lp.topMargin = lp.rightMargin = lp.bottomMargin = Metrics.DIPS_05;
                viewPreviousSearchesClear.setLayoutParams(lp);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Builds the filter panel as one HTML string, then fills the #DEVELOPERS# and #CATEGORIES#
     * placeholders with one button per filter. It rebuilds both selection strings from the flags,
     * restyles the panel title, and loads the page into the WebView. dontShowFilters is true from
     * the panel's clear and collapse links, which leaves the panel's open state alone.
     */
    private void UpdateFilters(boolean dontShowFilters) {
        try {
            // Header links use the collapse schemes with a dummy payload. The badge shows how many
            // filters exist, not how many are checked, and is left out when there are none. The
            // arrow image comes from the app's assets and depends on the collapsed flag.
            String text = "<html>" +
                    "<head>" +
                    "<style>" +
                    "body { " +
                    "color: black; " +
                    "text-decoration: none; " +
                    "vertical-align: middle; " +
                    "} " +
                    "a { " +
                    "color: black; " +
                    "text-decoration: none; " +
                    "} " +
                    ".filter_header { " +
                    "display: block; " +
                    "padding-left: 15px; " +
                    "color: black; " +
                    "font-size: 18px; " +
                    "font-weight: bold; " +
                    "margin-bottom: 3px; " +
                    "float: left; " +
                    "} " +
                    ".badge { " +
                    "display: block; " +
                    "font-size: 12px; " +
                    "font-weight: normal; " +
                    "padding: 3px; " +
                    "color: white; " +
                    "border-radius: 30px; " +
                    "background-color: #efa423; " +
                    "margin-left: 5px; " +
                    "float: left; " +
                    "} " +
                    ".filter_header_icon { " +
                    "display: block; " +
                    "font-size: 1.5em; " +
                    "margin-top: -0.3em; " +
                    "color: black; " +
                    "height: 1em; " +
                    "float: right; " +
                    "} " +
                    ".filter_button { " +
                    "display: flex; " +
                    "font-size: 12px; " +
                    "padding: 5px; " +
                    "box-sizing: border-box; " +
                    "border-radius: 4px; " +
                    "margin: 0 0.5% 8px 0.5%; " +
                    "width: 48%; " +
                    "text-align: center; " +
                    "border: 1px solid #CCC; " +
                    "vertical-align: middle; " +
                    "overflow: hidden; " +
                    "float: left; " +
                    "height: 3em; " +
                    "justify-content: center; " +
                    "flex-direction: column; " +
                    "} " +
                    ".filter_button a { " +
                    "color: black; " +
                    "text-align: center; " +
                    "vertical-align: middle; " +
                    "} " +
                    ".other_button { " +
                    "display: inline-block; " +
                    "padding: 5px; " +
                    "color: white; " +
                    "background-color: black; " +
                    "border-radius: 4px; " +
                    "margin: 0 0.5% 8px 0.5%; " +
                    "text-align: center; " +
                    "} " +
                    ".enabled { " +
                    "background-color: #FFD50F; " +
                    "} " +
                    ".disabled { " +
                    "background-color: white; " +
                    "} " +
                    "</style>" +
                    "</head>" +
                    "<body>" +
                    "<a href=\"collapsedevelopers:collapsedevelopers\" style=\"display: block;\"><span class=\"filter_header\">" + getString(R.string.search_filters_developers) + "</span>" + (filters_developers.size() > 0 ? " <span class=\"badge\">" + filters_developers.size() + "</span>" : "") + "<img src=\"file:///android_asset/" + (developers_collapsed ? "expand" : "collapse") + ".png" + "\" class=\"filter_header_icon\" />" + "</a><div style=\"clear: both; height: 1px;\"></div><div style=\"overflow: hidden; " + (developers_collapsed ? "height: 0px;" : "") + "\"" + ">#DEVELOPERS#</div><hr />" +
                    "<a href=\"collapsecategories:collapsecategories\" style=\"display: block;\"><span class=\"filter_header\">" + getString(R.string.search_filters_categories) + "</span>" + (filters_categories.size() > 0 ? " <span class=\"badge\">" + filters_categories.size() + "</span>" : "") + "<img src=\"file:///android_asset/" + (!categories_collapsed ? "collapse" : "expand") + ".png" + "\" class=\"filter_header_icon\" />" + "</a><div style=\"clear: both; height: 1px;\"></div><div style=\"overflow: hidden; " + (categories_collapsed ? "height: 0px;" : "") + "\"" + ">#CATEGORIES#</div><div>" +
                    "<a class=\"other_button\" style=\"float: right; color: #FFD50F; background-color: #404040; \" href=\"clear:clear\">" + getString(R.string.search_filters_clear) + "</a>" +
                    "</div>" +
                    "</body>" +
                    "</html>";
            // Each button's href carries the URL-encoded title, and its label is the HTML-escaped
            // title. A title with spaces, quotes or angle brackets therefore survives both as a
            // link payload and as text. A checked filter gets the "enabled" class, an unchecked
            // one "disabled".
            StringBuilder button_developers = new StringBuilder();
            StringBuilder selected_developers_uncoded = new StringBuilder();
            for (int i = 0; i < filters_developers.size(); i++) {
                SearchFilter item = filters_developers.get(i);
                button_developers.append("<div class=\"filter_button " + (item.is_checked ? "enabled" : "disabled") + "\">");
                button_developers.append("<a href=\"");
                button_developers.append(FILTERS_DEVELOPER_TAG);
                button_developers.append(':');
                button_developers.append(URLEncoder.encode(Strings.NullToEmpty(item.title), "utf-8"));
                button_developers.append("\">");
                button_developers.append(TextUtils.htmlEncode(Strings.NullToEmpty(item.title)));
                button_developers.append("</a>");
                button_developers.append("</div>");
                // The selection string follows list order. For checked filters A then C it becomes
                // "#DiV#A#DiV##DiV#C#DiV#".
                if (item.is_checked) {
                    selected_developers_uncoded.append(FILTERS_DIVIDER_TAG);
                    selected_developers_uncoded.append(item.title);
                    selected_developers_uncoded.append(FILTERS_DIVIDER_TAG);
                }
            }
            selectedDevelopers = selected_developers_uncoded.toString();

            StringBuilder button_categories = new StringBuilder();
            StringBuilder selected_categories_uncoded = new StringBuilder();
            for (int i = 0; i < filters_categories.size(); i++) {
                SearchFilter item = filters_categories.get(i);
                button_categories.append("<div class=\"filter_button " + (item.is_checked ? "enabled" : "disabled") + "\">");
                button_categories.append("<a href=\"");
                button_categories.append(FILTERS_CATEGORY_TAG);
                button_categories.append(':');
                button_categories.append(URLEncoder.encode(Strings.NullToEmpty(item.title), "utf-8"));
                button_categories.append("\">");
                button_categories.append(TextUtils.htmlEncode(Strings.NullToEmpty(item.title)));
                button_categories.append("</a>");
                button_categories.append("</div>");
                if (item.is_checked) {
                    selected_categories_uncoded.append(FILTERS_DIVIDER_TAG);
                    selected_categories_uncoded.append(item.title);
                    selected_categories_uncoded.append(FILTERS_DIVIDER_TAG);
                }
            }
            selectedCategories = selected_categories_uncoded.toString();

            // Both placeholders are replaced only after the whole template is assembled. Empty
            // lists leave the sections empty rather than showing the placeholder text.
            text = text.replace("#DEVELOPERS#", button_developers.toString()).replace("#CATEGORIES#", button_categories.toString());

            viewFiltersList.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

            // The title uses the plain background, black text and plain icon only when neither
            // selection string has content. Any checked filter switches all three to the
            // highlighted versions.
            Views.setBackground(viewFiltersTitle, selectedDevelopers.length() <= 0 && selectedCategories.length() <= 0 ? R.drawable.filter_bg : R.drawable.filter_selected_bg);
            viewFiltersTitle.setTextColor(getResources().getColor(selectedDevelopers.length() <= 0 && selectedCategories.length() <= 0 ? R.color.black : R.color.app_yellow));
            viewFiltersTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, selectedDevelopers.length() <= 0 && selectedCategories.length() <= 0 ? R.drawable.filter_icon_plain : R.drawable.filter_icon_yellow, 0);

            if (!dontShowFilters) {
                // Auto Show FILTERS section if it hasn't opened yet
                if (viewFiltersScroll.getHeight() <= 1) {
                    if (filters_categories != null && filters_categories.size() > 0)
                        viewFiltersTitle.performClick();
                    else if (filters_developers != null && filters_developers.size() > 0)
                        viewFiltersTitle.performClick();
                }

                // auto-close filters after 2 seconds
                viewFiltersScroll.postDelayed(() -> {
                    // Runs 2000 ms after each update that may show the panel, and closes it if it
                    // is still open. The null check covers views released by StoreAndDestroy in
                    // the meantime.
                    if (viewFiltersScroll == null || viewFiltersTitle == null) return;
                    try {
                        if (viewFiltersScroll.getHeight() > 1)
                            viewFiltersTitle.performClick();
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }, 2000);
            }

            // In debug mode the generated page is also written to the app's files directory as
            // search_filters.html.
            if (ApplicationClass.DEBUG_MODE)
                LocalFiles.WriteStringToFile(new File(LocalFiles.FilesDirectory + "search_filters.html"), text);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Rebuilds both selection strings from the flags and refills grid_items from all_items. With
     * no selection every item is kept; with only developers, an item's developer must be selected;
     * with only categories, its category must be. With both, it must match both: for developers
     * {A} and categories {X}, (A, X) stays while (A, Y) and (B, X) go. A null developer or
     * category compares as empty, which no filter title can be.
     */
    private void FilterItems() {
        try {
            StringBuilder selected_developers_uncoded = new StringBuilder();
            StringBuilder selected_categories_uncoded = new StringBuilder();
            for (SearchFilter filter : filters_developers) {
                if (filter.is_checked) {
                    selected_developers_uncoded.append(FILTERS_DIVIDER_TAG);
                    selected_developers_uncoded.append(filter.title);
                    selected_developers_uncoded.append(FILTERS_DIVIDER_TAG);
                }
            }
            for (SearchFilter filter : filters_categories) {
                if (filter.is_checked) {
                    selected_categories_uncoded.append(FILTERS_DIVIDER_TAG);
                    selected_categories_uncoded.append(filter.title);
                    selected_categories_uncoded.append(FILTERS_DIVIDER_TAG);
                }
            }
            selectedDevelopers = selected_developers_uncoded.toString();
            selectedCategories = selected_categories_uncoded.toString();

            // Only the adapter's list is mutated here. The caller must call notifyDataSetChanged
            // for the grid to redraw.
            gridAdapter.grid_items.clear();

            if (selectedCategories.equals("") && selectedDevelopers.equals("")) {
                gridAdapter.grid_items.addAll(all_items);
            } else {
                for (Product item : all_items) {
                    if (selectedDevelopers.contains(FILTERS_DIVIDER_TAG + Strings.NullToEmpty(item.developer) + FILTERS_DIVIDER_TAG) && selectedCategories.equals(""))
                        gridAdapter.grid_items.add(item);
                    else if (selectedCategories.contains(FILTERS_DIVIDER_TAG + Strings.NullToEmpty(item.category) + FILTERS_DIVIDER_TAG) && selectedDevelopers.equals(""))
                        gridAdapter.grid_items.add(item);
                    else if (selectedDevelopers.contains(FILTERS_DIVIDER_TAG + Strings.NullToEmpty(item.developer) + FILTERS_DIVIDER_TAG) && selectedCategories.contains(FILTERS_DIVIDER_TAG + Strings.NullToEmpty(item.category) + FILTERS_DIVIDER_TAG))
                        gridAdapter.grid_items.add(item);
                }
            }

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Must run on the UI thread. FilterItems comes before UpdateFilters and SaveSerialFile, so the
     * filter page and the cache both reflect the current selection. The grid is shown only when
     * something survived filtering, and the filters section only when there is at least one
     * filter.
     */
    private void UpdateData() {
        LoadingDialog.Dismiss();
        try {
            // Hides the inline progress view. It then applies the same visibility rules as the
            // focus listener, now with the new search text.
            viewSearchProgress.setVisibility(View.GONE);
            viewPreviousSearchesSection.setVisibility(Strings.isEmptyOrNull(viewSearchEdit.getText().toString().trim()) && previousSearches.size() > 0 ? View.VISIBLE : View.GONE);
            viewResultsTitle.setVisibility(Strings.isEmptyOrNull(viewSearchEdit.getText().toString().trim()) ? View.GONE : View.VISIBLE);

            // Filtering, then the page rebuild and the cache write, happen in this order, so the
            // cache stores filter states that match the grid.
            FilterItems();
            UpdateFilters(false);
            SaveSerialFile();

            gridAdapter.notifyDataSetChanged();

            // The grid is hidden when filtering left nothing, and the title then shows the
            // no-results text set by notifyDataSetChanged.
            viewGrid.setVisibility(gridAdapter.hasData() ? View.VISIBLE : View.GONE);

            // The filters section appears only when at least one developer or category filter
            // exists.
            if (filters_categories != null && filters_developers != null && (filters_categories.size() > 0 || filters_developers.size() > 0))
                viewFiltersSection.setVisibility(View.VISIBLE);
            else viewFiltersSection.setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * The cache key is the MD5 of lastSearch + selectedCategories + selectedDevelopers, under a
     * "qsearch_" or "search_" prefix. Quick and full results for the same text and selection
     * therefore live in separate files. For example, "tv" with nothing selected hashes just "tv",
     * and checking developer A changes the key to the hash of "tv#DiV#A#DiV#".
     */
    private void UpdateFiles(boolean quickSearch) {
        try {
            fileServer = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + (quickSearch ? "qsearch_" : "search_") + LocalFiles.MD5Filename(lastSearch + selectedCategories + selectedDevelopers));
            fileSerial = new File(fileServer.toString() + "_serial");
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Stores all_items, not the filtered grid_items, together with both filter lists and their
     * checked states, under the key computed by the last UpdateFiles call. A later QueryTask for
     * the same key loads this list and filters it again by those states.
     */
    private void SaveSerialFile() {
        Map<String, Object> serials = new HashMap<>();
        serials.put("result", all_items);
        serials.put("task_filters_categories", filters_categories);
        serials.put("task_filters_developers", filters_developers);
        try {
            // A null serialization is written as an empty file. QueryTask treats an empty serial
            // file as a cache miss, because it checks that the length is greater than 0.
            LocalFiles.WriteStringToFile(fileSerial, Strings.NullToEmpty(Serializer.ObjectToString(serials)));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    private void CreateRequest(String search, boolean isQuick) {
        // The QueryTask constructor does all the work: it updates views and starts the worker
        // thread. The old task is only flagged, so its thread drops its result at its next
        // is_cancelled check.
        if (queryTask != null) queryTask.Cancel();
        queryTask = new QueryTask(search.trim(), isQuick);
    }

    public boolean BackPressed() {
        // Always false, so back handling is left to the caller.
        return false;
    }

    /**
     * One search request. The constructor runs on the UI thread: it records lastSearch, stops
     * downloads, computes the cache files, dims the grid and starts a worker thread. The worker
     * reads the serial cache, or on a miss downloads and parses the response, then posts to
     * viewBase. The posted code replaces all_items and the filter lists. Posted UI updates check
     * is_cancelled again, because a newer task may have started meanwhile.
     */
    private class QueryTask {
        private boolean is_cancelled = false;
        /**
         * Filled by a parser or by the serial cache on the worker thread. They are handed to the
         * fragment's filter fields only in the success post.
         */
        private ArrayList<SearchFilter> task_filters_categories, task_filters_developers;

        public void Cancel() {
            is_cancelled = true;
        }

        /**
         * Reads fileServer as a JSON object with optional "filters" (developer and category string
         * arrays), "results" (categories and products arrays) and "suggestions". Returns null when
         * cancelled, when the file is missing or when it cannot be parsed; otherwise a possibly
         * empty list. Unlike parseSearchXML, filters keep server order unsorted and start
         * unchecked.
         */
        private ArrayList<Product> parseSearchQuickJSON() {
            if (is_cancelled)
                return null;
            if (!fileServer.exists())
                return null;

            ArrayList<Product> list = new ArrayList<>();
            JsonObject json = null;
            Reader reader = null;
            try {
                reader = new FileReader(fileServer.toString());
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
                return null;
            }
            try {
                json = JsonObject.readFrom(reader);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
                return null;
            } finally {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
            if (is_cancelled)
                return null;

            // The selection strings are cleared from this worker thread before the new filter
            // lists exist.
            selectedDevelopers = "";
            selectedCategories = "";

            // Duplicates are skipped by a contains check on the wrapped value; for example,
            // ["A","A","B"] gives "#DiV#A#DiV##DiV#B#DiV#". An error inside either array ends only
            // that array, and what was collected stays.
            String developer_filters = "";
            String category_filters = "";
            if (json.names().contains("filters")) {
                JsonObject json_filters = json.get("filters").asObject();
                try {
                    JsonArray json_array = json_filters.get("developer").asArray();
                    for (int i = 0; i < json_array.size(); i++) {
                        if (is_cancelled)
                            break;
                        String value = json_array.get(i).asString();
                        if (!developer_filters.contains(FILTERS_DIVIDER_TAG + value + FILTERS_DIVIDER_TAG))
                            developer_filters += FILTERS_DIVIDER_TAG + value + FILTERS_DIVIDER_TAG;
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
                if (is_cancelled)
                    return null;
                try {
                    JsonArray json_array = json_filters.get("category").asArray();
                    for (int i = 0; i < json_array.size(); i++) {
                        if (is_cancelled)
                            break;
                        String value = json_array.get(i).asString();
                        if (!category_filters.contains(FILTERS_DIVIDER_TAG + value + FILTERS_DIVIDER_TAG))
                            category_filters += FILTERS_DIVIDER_TAG + value + FILTERS_DIVIDER_TAG;
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            }
            if (is_cancelled)
                return null;

            // products and suggestions share one duplicate check
            String product_md5s = "#";
            if (json.names().contains("results")) {
                JsonObject json_results = json.get("results").asObject();
                try {
                    if (json_results.names().contains("categories")) {
                        JsonArray json_array = json_results.get("categories").asArray();
                        // Category and developer entries are deduplicated by MD5 within this array
                        // only, separately from product_md5s.
                        String md5s = "#";
                        for (int i = 0; i < json_array.size(); i++) {
                            if (is_cancelled)
                                break;
                            JsonObject obj = json_array.get(i).asObject();
                            Product item = new Product();

                            // Accented capital Greek vowels are replaced with unaccented ones
                            // before the split, so the category prefix can compare equal to the
                            // fixed label below whatever accents the server used.
                            item.title = Strings.NullToEmpty(obj.get("t").asString())
                                    .replace("Ά", "Α")
                                    .replace("Έ", "Ε")
                                    .replace("Ή", "Η")
                                    .replace("Ί", "Ι")
                                    .replace("Ό", "Ο")
                                    .replace("Ύ", "Υ")
                                    .replace("Ώ", "Ω");
                            // "Prefix:rest" splits into category = prefix and title = rest, with
                            // any further colons restored; for example "X:a:b" gives category "X"
                            // and title "a:b". A title without a colon gets an empty category.
                            if (item.title.contains(":")) {
                                String[] splitted = item.title.split(":");
                                item.category = splitted[0];
                                item.title = "";
                                for (int j = 1; j < splitted.length; j++)
                                    item.title += (item.title.equals("") ? "" : ":") + splitted[j];
                            } else item.category = "";

                            // Entries whose prefix equals this fixed label become developer
                            // entries, all others category entries. Neither gets an id, so getView
                            // shows them as "view all" tiles.
                            if (Strings.IsEqual(item.category, "ΚΑΤΑΣΚΕΥΑΣΤΕΣ"))
                                item.tag = FILTERS_DEVELOPER_TAG;
                            else item.tag = FILTERS_CATEGORY_TAG;
                            item.link = obj.get("l").asString();
                            // An empty image string leaves images null. The try encloses the whole
                            // loop, so an exception on one entry, such as a missing key, skips the
                            // rest of the array.
                            item.images = !obj.get("i").asString().equals("") ? new String[]{obj.get("i").asString()} : null;
                            if (!md5s.contains("#" + item.GetMD5() + "#")) {
                                list.add(item);
                                md5s += item.md5 + "#";
                            }
                        }
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
                if (is_cancelled)
                    return null;

                try {
                    if (json_results.names().contains("products")) {
                        JsonArray json_array = json_results.get("products").asArray();
                        for (int i = 0; i < json_array.size(); i++) {
                            if (is_cancelled)
                                break;
                            JsonObject obj = json_array.get(i).asObject();
                            Product item = new Product();

                            // Each product field is read in its own try. A missing or non-string
                            // key leaves that field at its default, and the product is still
                            // added.
                            item.tag = "product";
                            try {
                                item.id = obj.get("k").asString();
                            } catch (Exception ex) {
                            }
                            try {
                                item.title = obj.get("t").asString();
                            } catch (Exception ex) {
                            }
                            try {
                                item.developer = obj.get("d").asString();
                            } catch (Exception ex) {
                            }
                            try {
                                item.category = obj.get("c").asString();
                            } catch (Exception ex) {
                            }
                            try {
                                item.price = DataManager.fixPrice(obj.get("e").asString(), true);
                            } catch (Exception ex) {
                            }
                            try {
                                item.price_old = DataManager.fixPrice(obj.get("o").asString(), false);
                            } catch (Exception ex) {
                            }
                            try {
                                item.price_last_30 = DataManager.fixPrice(obj.get("la").asString(), false);
                            } catch (Exception ex) {
                            }
                            try {
                                item.link = obj.get("l").asString();
                            } catch (Exception ex) {
                            }
                            try {
                                item.rating = Integer.parseInt(obj.get("r").asString());
                            } catch (Exception ex) {
                            }
                            try {
                                String imagesString = obj.get("i").asString();
                                // A non-empty "i" becomes the only image; otherwise
                                // item.FixImagesFromId() is called.
                                if (!Strings.isEmptyOrNull(imagesString))
                                    item.images = new String[]{imagesString};
                                else
                                    item.FixImagesFromId();
                            } catch (Exception ex) {
                            }
                            try {
                                item.max_quantity = Integer.parseInt(obj.get("q").asString());
                            } catch (Exception ex) {
                            }
                            try {
                                item.isSuperCode = obj.get("b").asString().equals("1");
                            } catch (Exception ex) {
                            }
                            item.FixFloatPrices();

                            // product_md5s is shared with suggestions, so a suggestion with the
                            // same MD5 as an earlier product is not added again.
                            if (!product_md5s.contains("#" + item.GetMD5() + "#")) {
                                list.add(item);
                                product_md5s += item.md5 + "#";
                            }
                        }
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            }

            try {
                if (json.names().contains("suggestions")) {
                    JsonArray json_array = json.get("suggestions").asArray();
                    for (int i = 0; i < json_array.size(); i++) {
                        if (is_cancelled)
                            break;
                        JsonObject obj = json_array.get(i).asObject();
                        Product item = new Product();

                        item.tag = "product";
                        try {
                            item.id = obj.get("data").asString();
                            // The id is the text after the last "-p-" in "data"; for example
                            // "name-p-12345" gives "12345". Without the marker the whole string is
                            // kept.
                            String[] splitted = item.id.split("-p-");
                            item.id = splitted[splitted.length - 1];
                        } catch (Exception ex) {
                        }
                        try {
                            item.title = obj.get("value").asString();
                        } catch (Exception ex) {
                        }
                        try {
                            item.developer = obj.get("developer").asString();
                        } catch (Exception ex) {
                        }
                        try {
                            item.category = obj.get("category").asString();
                        } catch (Exception ex) {
                        }
                        try {
                            String priceString = Json.asForceString(obj, "price");
                            item.price = DataManager.fixPrice(priceString, true);
                        } catch (Exception ex) {
                        }
                        try {
                            item.price_old = DataManager.fixPrice(Json.asForceString(obj, "priceold"), false);
                        } catch (Exception ex) {
                        }
                        try {
                            item.price_last_30 = DataManager.fixPrice(Json.asForceString(obj, "price30"), false);
                        } catch (Exception ex) {
                        }
                        try {
                            item.FixImagesFromId();
                        } catch (Exception ex) {
                        }
                        item.FixLinkFromId();
                        item.FixFloatPrices();

                        if (!product_md5s.contains("#" + item.GetMD5() + "#")) {
                            list.add(item);
                            product_md5s += item.md5 + "#";
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            try {
                reader.close();
            } catch (Exception ex) {
            }
            if (is_cancelled)
                return null;

            // split keeps the leading empty piece and the empty pieces between adjacent dividers.
            // For example, "#DiV#A#DiV##DiV#B#DiV#" splits into ["", "A", "", "B"], and the blank
            // pieces are skipped. No filter title is ever blank as a result.
            task_filters_developers = new ArrayList<>();
            String[] splitted = developer_filters.split(FILTERS_DIVIDER_TAG);
            for (String dev : splitted) {
                if (dev.trim().equals(""))
                    continue;
                task_filters_developers.add(new SearchFilter(dev, false));
            }

            task_filters_categories = new ArrayList<>();
            splitted = category_filters.split(FILTERS_DIVIDER_TAG);
            for (String cat : splitted) {
                if (cat.trim().equals(""))
                    continue;
                task_filters_categories.add(new SearchFilter(cat, false));
            }

            return list;
        }

        /**
         * Parses fileServer as XML, taking every "p" element as a product whose k, t, d, c, s, e,
         * o, la, i, r, q and b children supply the fields from their first text node. Returns null
         * on cancellation, a missing file or any parse error; otherwise the products in document
         * order. The distinct developers and categories become unchecked filters sorted by title.
         */
        private ArrayList<Product> parseSearchXML() {
            if (is_cancelled)
                return null;
            if (!fileServer.exists())
                return null;
            ArrayList<Product> list = new ArrayList<>();
            // Clears the grid on the UI thread while this thread keeps parsing, so a full search
            // shows an empty grid until its results arrive. The post is skipped if the task was
            // cancelled by then.
            viewGrid.post(() -> {
                try {
                    if (!is_cancelled) {
                        gridAdapter.grid_items.clear();
                        gridAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });

            selectedDevelopers = "";
            selectedCategories = "";
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // refuse DOCTYPE declarations where the parser supports it
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ex) {
                }
                DocumentBuilder builder = factory.newDocumentBuilder();

                if (is_cancelled)
                    return null;

                Document doc = builder.parse(fileServer);

                Element docElement = doc.getDocumentElement();
                // getElementsByTagName searches all descendants, so "p" elements at any depth are
                // taken as products.
                NodeList products_nodes = docElement.getElementsByTagName("p");
                Product product;
                Node product_node;

                String development_filters = "";
                String category_filters = "";

                if (products_nodes != null && products_nodes.getLength() > 0) {
                    String last_product_category = null;
                    String last_product_development = null;
                    for (int i = 0; i < products_nodes.getLength(); i++) {
                        if (is_cancelled)
                            break;
                        product_node = products_nodes.item(i);
                        if (product_node.getNodeType() == Node.ELEMENT_NODE) {
                            Element current_product_node = (Element) product_node;

                            product = new Product();

                            try {
                                product.id = current_product_node.getElementsByTagName("k").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                product.title = current_product_node.getElementsByTagName("t").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                product.developer = current_product_node.getElementsByTagName("d").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                product.category = current_product_node.getElementsByTagName("c").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                product.subcategory = current_product_node.getElementsByTagName("s").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                product.price = current_product_node.getElementsByTagName("e").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                product.price_old = current_product_node.getElementsByTagName("o").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                product.price_last_30 = current_product_node.getElementsByTagName("la").item(0).getChildNodes().item(0).getNodeValue();
                            } catch (Exception ex) {
                            }
                            try {
                                // With no "i" text the product falls back to SetImageForList(); an
                                // exception, such as a missing element, leaves images unset.
                                Node image_text = current_product_node.getElementsByTagName("i").item(0).getChildNodes().item(0);
                                String image_url = image_text == null ? null : image_text.getNodeValue();
                                if (!Strings.isEmptyOrNull(image_url))
                                    product.images = new String[]{image_url};
                                else product.SetImageForList();
                            } catch (Exception ex) {
                            }
                            try {
                                product.rating = Integer.parseInt(current_product_node.getElementsByTagName("r").item(0).getChildNodes().item(0).getNodeValue());
                            } catch (Exception ex) {
                            }
                            try {
                                product.max_quantity = Integer.parseInt(current_product_node.getElementsByTagName("q").item(0).getChildNodes().item(0).getNodeValue());
                            } catch (Exception ex) {
                            }
                            try {
                                String temp = current_product_node.getElementsByTagName("b").item(0).getChildNodes().item(0).getNodeValue();
                                // The b flag is true when its text is "1" or equals the product's
                                // id.
                                product.isSuperCode = temp.equals("1") || temp.equals(product.id) ? true : false;
                            } catch (Exception ex) {
                            }
                            product.FixFloatPrices();
                            list.add(product);

                            // A value is appended only when it differs from the previous product's
                            // value and is not already in the string. The contains check alone
                            // keeps the list unique; for example, categories X, X, Y, X give X and
                            // Y.
                            if ((last_product_category == null || (product.category != null && !last_product_category.equals(product.category))) && category_filters.contains(FILTERS_DIVIDER_TAG + product.category + FILTERS_DIVIDER_TAG) == false)
                                category_filters += FILTERS_DIVIDER_TAG + product.category + FILTERS_DIVIDER_TAG;
                            if ((last_product_development == null || (product.developer != null && !last_product_development.equals(product.developer))) && development_filters.contains(FILTERS_DIVIDER_TAG + product.developer + FILTERS_DIVIDER_TAG) == false)
                                development_filters += FILTERS_DIVIDER_TAG + product.developer + FILTERS_DIVIDER_TAG;

                            // The previous values are updated after each element-type node,
                            // including when they are null.
                            last_product_category = product.category;
                            last_product_development = product.developer;
                        }
                    }
                }
                if (is_cancelled)
                    return null;

                String[] splitted;
                task_filters_developers = new ArrayList<>();
                splitted = development_filters.split(FILTERS_DIVIDER_TAG);
                for (String dev : splitted) {
                    if (dev.trim().equals(""))
                        continue;
                    task_filters_developers.add(new SearchFilter(dev, false));
                }

                task_filters_categories = new ArrayList<>();
                splitted = category_filters.split(FILTERS_DIVIDER_TAG);
                for (String cat : splitted) {
                    if (cat.trim().equals(""))
                        continue;
                    task_filters_categories.add(new SearchFilter(cat, false));
                }

                // Sorted by title with SearchFilter.comparator_by_title, so filter buttons from a
                // full search appear in that order.
                Collections.sort(task_filters_developers, SearchFilter.comparator_by_title);
                Collections.sort(task_filters_categories, SearchFilter.comparator_by_title);

                return list;
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }

            return null;
        }

        /**
         * Runs on the UI thread and starts the request at once; there is no separate start call.
         * Each step depends on the one before it: lastSearch feeds the cache key, and the cache
         * files must exist before the worker reads them.
         */
        public QueryTask(final String search, final boolean isQuick) {
            // Set first, because UpdateFiles below builds the cache key from lastSearch and the
            // current selection.
            lastSearch = search;

            // Stops downloads in progress in the three downloader classes before the new request's
            // files are chosen.
            Remote.StopAllDownloads();
            ImageDownloader.StopAllDownloads();
            ImageDownloaderSimple.StopAllDownloads();

            UpdateFiles(isQuick);

            try {
                viewGrid.setAlpha(0.5f);
                viewGrid.setEnabled(false);
                viewPreviousSearchesSection.setVisibility(View.GONE);
                viewSearchProgress.setVisibility(View.VISIBLE);

                Remote.StopAllDownloads();
                ImageDownloader.StopAllDownloads();
                ImageDownloaderSimple.StopAllDownloads();

                // A full search shows the blocking dialog. A quick search shows only the inline
                // progress view, so typing can continue.
                if (!isQuick) LoadingDialog.Show();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
                // If any view step fails, the task is flagged cancelled. The worker still runs but
                // ends with no result and posts nothing.
                is_cancelled = true;
            }

            Threads.PrepareLooper();
            new Thread(() -> {
                Threads.PrepareLooper();
                ArrayList<Product> task_result = null;
                try {
                    boolean error = false;

                    // Cache hit: a non-empty serial file for this key supplies the results and
                    // both filter lists with their checked states, with no network request. A
                    // missing file has length 0. A file that fails to deserialize is deleted and
                    // treated as a miss.
                    if (fileSerial.length() > 0) {
                        try {
                            Map<String, Object> serials = (Map<String, Object>) Serializer.StringToObject(LocalFiles.ReadFileContents(fileSerial));
                            task_result = (ArrayList<Product>) serials.get("result");
                            task_filters_categories = (ArrayList<SearchFilter>) serials.get("task_filters_categories");
                            task_filters_developers = (ArrayList<SearchFilter>) serials.get("task_filters_developers");
                        } catch (Exception ex) {
                            error = true;
                            ErrorHandler.PrintError(ex);
                            fileSerial.delete();
                        }
                    } else error = true;

                    if (error) {
                        // A quick search sends the text as "query" along with params "1", and its
                        // response is parsed as JSON.
                        if (isQuick) {
                            Map<String, String> values = Remote.GetDefaultNameValuePairs();
                            values.put("params", "1");
                            values.put("query", search);
                            boolean success = RemoteFiles.DownloadFile("https://www.e-shop.gr/sort_search_group.phtml", fileServer, values);
                            if (!is_cancelled && success && Remote.isNetworkAvailable() && fileServer.exists() && fileServer.canRead() && fileServer.length() > 1)
                                task_result = parseSearchQuickJSON();
                        } else {
                            Map<String, String> values = Remote.GetDefaultNameValuePairs();
                            // A full search appends the selected titles to the query text with
                            // dividers turned into spaces. For example, "tv" with developer A
                            // selected becomes "tv A ". Its response is parsed as XML.
                            values.put("q", search + selectedDevelopers.replace(FILTERS_DIVIDER_TAG, " ") + selectedCategories.replace(FILTERS_DIVIDER_TAG, " "));
                            boolean success = RemoteFiles.DownloadFile("https://www.e-shop.gr/android/search.php", fileServer, values);
                            // A parse is attempted only when the task is still live, the download
                            // reported success, the network is available and the file holds more
                            // than 1 byte. Otherwise task_result stays null and the failure branch
                            // runs.
                            if (!is_cancelled && success && Remote.isNetworkAvailable() && fileServer.exists() && fileServer.canRead() && fileServer.length() > 1)
                                task_result = parseSearchXML();
                        }
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }

                // Success branch. The posted code checks is_cancelled again, because a newer task
                // may have been created between post and run.
                if (task_result != null && !is_cancelled) {
                    try {
                        ArrayList<Product> final_task_result = task_result;
                        viewBase.post(() -> {
                            try {
                                LoadingDialog.Dismiss();
                                if (!is_cancelled && final_task_result != null) {
                                    viewGrid.setAlpha(1f);
                                    viewGrid.setEnabled(true);

                                    // From the cache these lists keep their saved checked states;
                                    // from a fresh parse every filter is unchecked.
                                    filters_developers = task_filters_developers;
                                    filters_categories = task_filters_categories;

                                    // Only full searches enter the history, moved to the front.
                                    // For example, history [b, a] and a search for "a" give [a,
                                    // b].
                                    if (!isQuick) {
                                        if (previousSearches.contains(search)) {
                                            previousSearches.remove(search);
                                        }
                                        previousSearches.add(0, search);
                                        SavePreviousSearches();
                                        UpdatePreviousSearches();
                                    }
                                    // lastSearchWasQuick is updated only here, so onResume replays
                                    // the mode of the last completed search.
                                    lastSearchWasQuick = isQuick;
                                    all_items = final_task_result;

                                    // Pre-fills the grid with everything; UpdateData's FilterItems
                                    // then refills it according to the restored flags.
                                    gridAdapter.grid_items.clear();
                                    gridAdapter.grid_items.addAll(all_items);
                                    UpdateData();
                                }
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                        });
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                } else if (!is_cancelled) {
                    try {
                        viewBase.post(() -> {
                            try {
                                if (!is_cancelled) {
                                    LoadingDialog.Dismiss();
                                    viewGrid.setAlpha(1f);
                                    viewGrid.setEnabled(true);
                                    viewSearchProgress.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                        });
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            }).start();
        }
    }

    /**
     * ArrayAdapter over an empty backing list. getCount and getView read grid_items instead, so
     * callers mutate grid_items and then call notifyDataSetChanged.
     */
    private class GridAdapter extends ArrayAdapter<Product> {
        public ArrayList<Product> grid_items = new ArrayList<>();
        private LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * Rows always inflate this layout; the resource passed to the constructor only reaches the
         * superclass.
         */
        private int layoutId = R.layout.grid_item_product_search;
        private View.OnClickListener click_row, click_basket;
        private View.OnLongClickListener long_click_row;
        /**
         * 0 until FixSizes settles a column count. Once it is positive, FixSizes and the rotation
         * recompute are skipped.
         */
        private int fixed_columns = 0;

        @Override
        public void notifyDataSetChanged() {
            // Before notifying the grid, this settles the columns and updates the results title.
            // It also adds a one-shot layout listener that removes itself on the first layout
            // change and then calls GotoTarget. Each call adds its own listener.
            FixSizes();
            try {
                viewResultsTitle.setText(grid_items.size() > 0 ? getString(R.string.search_results) + ' ' + grid_items.size() : getString(R.string.search_no_results));
            } catch (Exception ex) {

            }

            try {
                viewGrid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        try {
                            viewGrid.removeOnLayoutChangeListener(this);
                        } catch (Exception ex) {
                        }
                        GotoTarget();
                    }
                });
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            super.notifyDataSetChanged();
        }

        public boolean hasData() {
            // True only for a non-null, non-empty grid_items.
            return grid_items != null && grid_items.size() > 0 ? true : false;
        }

        @Override
        public int getCount() {
            return grid_items != null ? grid_items.size() : 0;
        }

        public void onConfigurationChanged() {
            // Columns are recomputed on rotation only while no fixed count has been settled.
            if (fixed_columns == 0)
                notifyDataSetChanged();
        }

        public void FixSizes() {
            if (fixed_columns > 0)
                return;

            // The column count is fixed only when elements 1 and 2 of the returned array are equal
            // and positive. For example, {…, 3, 3} fixes 3, while {…, 3, 4} leaves 0 so the next
            // call tries again.
            int[] cols = DataManager.FixGridColumns(viewGrid);

            int y = cols[1];
            int p = cols[2];

            fixed_columns = y > 0 && y == p ? y : 0;
        }

        /**
         * Selects selected_position again after a data change. The selection is posted so it runs
         * after the current layout, and the index is reset to -1 so it applies once.
         */
        private void GotoTarget() {
            try {
                if (selected_position >= 0) {
                    viewGrid.clearFocus();
                    viewGrid.post(() -> {
                        try {
                            viewGrid.requestFocusFromTouch();
                            viewGrid.setSelection(selected_position);
                            viewGrid.requestFocus();
                            selected_position = -1;
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    });
                }
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }

        /**
         * Rows are recycled with a Product.ViewHolder kept as a tag, and click listeners are
         * attached only when a row is inflated. Items without an id are the category or developer
         * tiles from quick search. They show an image, or their title when there is none, and
         * return early.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                Product item = grid_items.get(position);
                // position is rewritten on every bind, so it matches the current grid_items index.
                item.position = position;

                Product.ViewHolder holder = null;
                if (convertView == null)
                    holder = new Product.ViewHolder();
                else holder = (Product.ViewHolder) convertView.getTag(R.string.tag_viewholder);

                if (convertView == null) {
                    convertView = layoutInflater.inflate(layoutId, parent, false);

                    holder.FindViewsSearch(convertView);

                    convertView.setOnClickListener(click_row);
                    convertView.setOnLongClickListener(long_click_row);
                    holder.viewSearchCategoryView.setOnClickListener(click_row);
                }
                // Tags are refreshed on every bind because a recycled row may now show a different
                // item. The click handlers resolve the item from these tags.
                convertView.setTag(R.string.tag_structure, item);
                holder.viewAddToBasket.setTag(R.string.tag_structure, item);

                if (item.id == null) {
                    holder.viewSearchProductContainer.setVisibility(View.INVISIBLE);
                    holder.viewSearchCategoryContainer.setVisibility(View.VISIBLE);

                    if (item.images != null && item.images.length > 0 && !Strings.isEmptyOrNull(item.images[0])) {
                        holder.viewSearchCategoryImage.setVisibility(View.VISIBLE);
                        gr.cyravio.eshop.gr.statics.ImageDownloader.DownloadImage(item.images[0], holder.viewSearchCategoryImage, 0, true);
                        holder.viewSearchCategoryTitle.setVisibility(View.GONE);
                    } else {
                        holder.viewSearchCategoryImage.setVisibility(View.INVISIBLE);
                        gr.cyravio.eshop.gr.statics.ImageDownloader.DownloadImage(0, holder.viewSearchCategoryImage, 0, true);
                        holder.viewSearchCategoryTitle.setVisibility(View.VISIBLE);
                    }
                    holder.viewSearchCategoryTitle.setText(item.title);
                    // Developer tiles leave the type line empty and use the "view all from
                    // developer" text with the title in #DEVELOPER#. Category tiles show their
                    // category and the generic "view all" text.
                    holder.viewSearchCategoryType.setText(item.tag.equals("developer") ? "" : item.category);

                    holder.viewSearchCategoryView.setText(item.tag.equals("developer") ? getString(R.string.product_view_all_developer).replace("#DEVELOPER#", item.title) : getString(R.string.product_view_all_products));

                    return convertView;
                } else {
                    holder.viewSearchProductContainer.setVisibility(View.VISIBLE);
                    holder.viewSearchCategoryContainer.setVisibility(View.GONE);
                }

                if (item.images != null && item.images.length > 0 && !Strings.isEmptyOrNull(item.images[0]))
                    gr.cyravio.eshop.gr.statics.ImageDownloader.DownloadImage(item.images[0], holder.viewImage, 0, true);
                else gr.cyravio.eshop.gr.statics.ImageDownloader.DownloadImage(0, holder.viewImage, 0, true);

                holder.viewTitle.setText(item.title);
                holder.viewCategory.setText(item.category);
                // The last-30-days and old price lines are hidden when the raw value is empty.
                // They are filled through the #PRICE# placeholder of their string resources.
                holder.viewPriceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(item.price_last_30, false))));
                holder.viewPriceLast30.setVisibility(Strings.isEmptyOrNull(item.price_last_30) ? View.GONE : View.VISIBLE);
                holder.viewPriceOld.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(item.price_old, false))));
                holder.viewPriceOld.setVisibility(Strings.isEmptyOrNull(item.price_old) ? View.GONE : View.VISIBLE);
                // A euro sign is appended only when float_price is positive and the text does not
                // already end with one; for example "12,50" becomes "12,50€".
                holder.viewPrice.setText(Strings.NullToEmpty(item.price) + (item.float_price > 0 && !Strings.NullToEmpty(item.price).endsWith("€") ? "€" : ""));
                holder.viewPer.setText(item.id);
                holder.viewRating.setImageResource(item.GetRatingImageId());

                // The basket button is hidden when the price equals
                // DataManager.PRICE_EXHAUSTED_STRING.
                holder.viewAddToBasket.setVisibility(Strings.NullToEmpty(item.price).equals(DataManager.PRICE_EXHAUSTED_STRING) ? View.GONE : View.VISIBLE);
                holder.viewAddToBasket.setText(item.isSuperCode ? R.string.product_view_more : R.string.product_add_to_basket);
                // Super-code items relabel the button and send it to the row handler, which opens
                // the product, instead of the basket handler.
                holder.viewAddToBasket.setOnClickListener(item.isSuperCode ? click_row : click_basket);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            return convertView;
        }

        public GridAdapter(Context context, int resource, ArrayList<Product> objects) {
            // The superclass gets a fresh empty list; the objects argument is never used.
            super(context, resource, new ArrayList<>());

            if (fixed_columns > 0) {
                try {
                    viewGrid.setNumColumns(fixed_columns);
                } catch (Exception ex) {
                }
            } else FixSizes();

            // Finds the tapped item's position with grid_items.indexOf on the view's tag and
            // remembers it for GotoTarget. It then opens the item's link, or builds an internal
            // product link from the id plus an oem parameter when oem is set. Taps on items not in
            // grid_items do nothing.
            click_row = view -> {
                if (view != null)
                    try {
                        if (grid_items != null && grid_items.size() > 0) {
                            Object structure = view.getTag(R.string.tag_structure);

                            if (structure != null) {
                                int position = grid_items.indexOf(structure);
                                if (position < 0 || position >= grid_items.size()) {
                                } else {
                                    selected_position = position;
                                    Product product = (Product) structure;
                                    UrlParser.ParseLink(!Strings.isEmptyOrNull(product.link) ? product.link : "eshopgr://product/id=" + product.id + (Strings.isEmptyOrNull(product.oem) ? "" : "&oem=" + product.oem));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
            };

            // Opens the copy dialog with the item's id and title. It always returns true, so a
            // long press never also fires the normal click.
            long_click_row = view -> {
                if (view != null)
                    try {
                        if (grid_items != null && grid_items.size() > 0) {
                            Object structure = view.getTag(R.string.tag_structure);

                            if (structure != null) {
                                int position = grid_items.indexOf(structure);
                                if (position < 0 || position >= grid_items.size()) {
                                } else {
                                    selected_position = position;
                                    Product p = (Product) structure;
                                    new CopyItemDialog(getActivity(), p.id, p.title, view);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                return true;
            };

            // Adds the tagged product to the basket through DataManager and then shows the basket
            // dialog for it. An item not found in grid_items is ignored.
            click_basket = view -> {
                if (view != null)
                    try {
                        if (grid_items != null && grid_items.size() > 0) {
                            Object structure = view.getTag(R.string.tag_structure);
                            if (structure != null) {
                                int position = grid_items.indexOf(structure);
                                if (position < 0 || position >= grid_items.size()) {
                                } else {
                                    selected_position = position;
                                    Product p = (Product) structure;
                                    DataManager.AddToBasket(p);
                                    new BasketDialog(getActivity(), p);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
            };
        }
    }
}
