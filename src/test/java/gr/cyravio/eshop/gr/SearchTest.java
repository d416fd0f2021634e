/*
 * Drives the action bar's search through Robolectric. Each test opens it with OpenSearch, types or
 * submits a query, and waits with Finished for the progress view to hide. It then reads the
 * results title, which reports a count or "No results". FragmentNavigator.currentFragment is read
 * throughout to tell which screen is showing. OpenSearch only relaunches the app when Home is not
 * already current; otherwise it taps search on the activity already running.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galneno.controls.statics.Application;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.fragments.ProductFragment;
import gr.cyravio.eshop.gr.fragments.SearchFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The action bar's search, with quick results while typing, the full search and its filters, and previous searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void typingShowsQuickResultsAndTheSearchKeyTheFilteredFullSearch() throws Exception {
        View search = OpenSearch();
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText("laptop");
        // setText alone starts the quick search, so the title is read only after Finished sees the
        // progress view gone.
        Finished(search);
        // Quick results: the matching category (Laptops), then the products
        assertEquals("Results: 3", Text(search, R.id.search_results_title));

        // Submitting runs the full search, which lists only products, so the count drops from the
        // quick 3 (one category plus two products) to 2.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Finished(search);
        assertEquals("Results: 2", Text(search, R.id.search_results_title));

        WebView filters = search.findViewById(R.id.search_filters_list);
        // The filter list's WebViewClient is handed the filter link directly, as a tap on it
        // would. No progress wait is assumed here, so RunUntil polls the title until the filtered
        // count of 1 appears.
        shadowOf(filters).getWebViewClient().shouldOverrideUrlLoading(filters, "developer:Orbit");
        assertTrue(AppHost.RunUntil(() -> "Results: 1".equals(Text(search, R.id.search_results_title)), 10000));
        // The search key again keeps the chosen developer
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Finished(search);
        assertEquals("Results: 1", Text(search, R.id.search_results_title));

        GridView grid = search.findViewById(R.id.fragment_grid);
        // The grid's cells are filled after the results, so the test waits for a first child
        // before reading its texts.
        assertTrue(AppHost.RunUntil(() -> grid.getChildCount() > 0, 5000));
        assertTrue(AppHost.Texts(grid.getChildAt(0)).contains("WorkBook 15 laptop"));
        grid.getChildAt(0).performClick();
        // The check requires the product screen's title to match the tapped cell, so a product
        // screen showing a different item fails.
        assertTrue(AppHost.RunUntil(() -> FragmentNavigator.currentFragment instanceof ProductFragment && FragmentNavigator.currentFragment.getView() != null
                && "WorkBook 15 laptop".equals(Text(FragmentNavigator.currentFragment.getView(), R.id.product_title)), 30000));

        // Back on search the filtered search runs again from its cache; unchecking the developer brings back both results
        Application.current_activity.onBackPressed();
        assertTrue(AppHost.RunUntil(() -> FragmentNavigator.currentFragment instanceof SearchFragment && FragmentNavigator.currentFragment.getView() != null, 5000));
        // The view is read afresh from the current fragment after going back, rather than reusing
        // the earlier search view.
        View again = FragmentNavigator.currentFragment.getView();
        Finished(again);
        assertEquals("Results: 1", Text(again, R.id.search_results_title));
        WebView againFilters = again.findViewById(R.id.search_filters_list);
        // The same developer link a second time unchecks the filter, taking the count from 1 back
        // to 2.
        shadowOf(againFilters).getWebViewClient().shouldOverrideUrlLoading(againFilters, "developer:Orbit");
        assertTrue(AppHost.RunUntil(() -> "Results: 2".equals(Text(again, R.id.search_results_title)), 10000));
    }

    @Test
    public void previousSearchesAreKeptAndReopenTheirResults() throws Exception {
        View search = OpenSearch();
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText("monitor");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Finished(search);
        assertEquals("Results: 1", Text(search, R.id.search_results_title));

        // Leave search and come back to its last results; clearing the box shows the previous searches
        FragmentNavigator.showFragment("home");
        // Waiting for Home here lets OpenSearch take its path without a relaunch, so the previous
        // search stays in the same running app.
        assertTrue(AppHost.RunUntil(() -> FragmentNavigator.currentFragment instanceof HomeFragment, 5000));
        View again = OpenSearch();
        Finished(again);
        again.findViewById(R.id.search_clear).performClick();
        ViewGroup previous = again.findViewById(R.id.search_previous_searches_list);
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_previous_searches_section).getVisibility());
        // The first row of the previous searches is expected to be the query just run.
        assertEquals("monitor", ((TextView) previous.getChildAt(0)).getText().toString());
        previous.getChildAt(0).performClick();
        Finished(again);
        assertEquals("Results: 1", Text(again, R.id.search_results_title));
    }

    @Test
    public void searchWithNoMatchSaysSo() throws Exception {
        View search = OpenSearch();
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText("zzzz");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Finished(search);
        // With no match the grid is hidden as well as the title changed.
        assertEquals("No results", Text(search, R.id.search_results_title));
        assertEquals(View.GONE, search.findViewById(R.id.fragment_grid).getVisibility());
    }

    /** Starts the app if needed, taps the action bar's search and returns the search screen. */
    private static View OpenSearch() throws Exception {
        MainActivity activity = (MainActivity) com.galneno.controls.statics.Application.current_activity;
        // The launch path runs only when Home is not current: the shop server first, then a launch
        // with no deep link, then a wait until Home has parsed its data.
        if (!(FragmentNavigator.currentFragment instanceof HomeFragment)) {
            AppHost.Shop();
            activity = AppHost.Launch(null);
            assertTrue(AppHost.RunUntil(() -> FragmentNavigator.currentFragment instanceof HomeFragment && HomeFragment.last_parse > 0, 30000));
        }
        activity.findViewById(R.id.main_top_actionbar_search).performClick();
        assertTrue(AppHost.RunUntil(() -> FragmentNavigator.currentFragment instanceof SearchFragment && FragmentNavigator.currentFragment.getView() != null, 5000));
        return FragmentNavigator.currentFragment.getView();
    }

    /** Waits until the running search has shown its results. */
    private static void Finished(View search) throws Exception {
        // A hidden progress view is the only end signal used, with up to 20 seconds allowed.
        assertTrue(AppHost.RunUntil(() -> search.findViewById(R.id.search_progress).getVisibility() == View.GONE, 20000));
    }

    private static String Text(View view, int id) {
        // Throws ClassCastException if id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
