/*
 * Drives the app's browsing screens under Robolectric. Each test launches MainActivity through
 * AppHost against the shared ShopServer, with a deep link or with none for the home, then polls
 * with AppHost.Wait until the expected fragment and texts appear. Lists are read from the Product
 * tags their grid adapter binds rather than from the drawn rows, so checks on counts, brands and
 * prices do not depend on what is scrolled into view. Some tests add handlers to the shared
 * server, or hold the app's background thread, to force an order of replies that timing alone
 * would not give.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.CatalogueFragment;
import gr.cyravio.eshop.gr.fragments.CategoryFragment;
import gr.cyravio.eshop.gr.fragments.ListFragment;
import gr.cyravio.eshop.gr.fragments.PreferencesFragment;
import gr.cyravio.eshop.gr.fragments.ShowcaseFragment;
import gr.cyravio.eshop.gr.fragments.TabberFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.views.BannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * Catalogue and category, product list (paging, sort, filters, basket, copy), showcase and tabber, product list
 * dialog; then the list's rules: a filter narrows it, the sort orders it, an empty list goes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void catalogueOpensACategoryWithItsGroupsAndBannerThenItsList() throws Exception {
        // Starts from the home once its grid has rows, so the action bar and the drawer are in
        // place before the menu handler is clicked.
        MainActivity activity = Home();
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        // The drawer slides over several frames, which RunUntil draws, so isDrawerOpen turns true
        // only after some waiting.
        AppHost.Wait("drawer", () -> activity.drawer_menu.isDrawerOpen(), 5000);
        // The catalogue entry is found by its tag in the drawer list, and the click goes to its
        // menu_item_text view.
        activity.findViewById(R.id.main_drawer_list).findViewWithTag("catalogue").findViewById(R.id.menu_item_text).performClick();
        // Both conditions are needed, because the fragment can be current before its categories
        // have arrived.
        AppHost.Wait("catalogue", () -> FragmentNavigator.currentFragment instanceof CatalogueFragment && AppHost.Texts().contains("Phones"), 10000);
        assertTrue(AppHost.Click(AppHost.Screen(), "Phones"));

        // Only Accessories is polled for; the remaining group and subgroup texts are then checked
        // together.
        AppHost.Wait("category", () -> FragmentNavigator.currentFragment instanceof CategoryFragment && AppHost.Texts().contains("Accessories"), 10000);
        assertTrue(AppHost.Texts().containsAll(List.of("Mobile", "Smartphones", "Feature phones", "Cases", "Chargers")));
        // The banner pager must hold contents, not merely be laid out.
        assertTrue(((BannerView) AppHost.Screen().findViewById(R.id.fragment_pager)).hasContents());

        AppHost.Click(AppHost.Screen(), "Cases");
        // A list's first page holds 25 products, which the paging test below also relies on.
        AppHost.Wait("list", () -> FragmentNavigator.currentFragment instanceof ListFragment && Items().size() == 25, 10000);
        // The opened list takes the tapped subgroup's name as its breadcrumb title.
        assertEquals("Cases", FragmentNavigator.currentFragment.BREADCRUMB_TITLE);
    }

    @Test
    public void listPagesSortsFiltersAndItsItemsGoToTheBasketAndTheClipboard() throws Exception {
        // The deep link opens list 13 directly, without passing through the home.
        MainActivity activity = Open("eshopgr://list/id=13");
        AppHost.Wait("list", () -> Items().size() == 25, 30000);

        // Scrolled to its end, the list loads its second and last page
        AbsListView grid = AppHost.Screen().findViewById(R.id.fragment_grid);
        // Selecting index 24, the last of the first 25, brings the grid to its end; a count of 27
        // means the next page added 2 products.
        grid.setSelection(24);
        AppHost.Wait("page 2", () -> Items().size() == 27, 10000);

        // Filters: brand Acme, lowest price first
        AppHost.Wait("filters button", () -> activity.findViewById(R.id.main_top_actionbar_filters).getVisibility() == View.VISIBLE, 10000);
        activity.findViewById(R.id.main_top_actionbar_filters).performClick();
        View filters = AppHost.DialogWith(R.id.dialog_list_filters_apply);
        // Title picks the brand entry as the dialog labels it with its count, for example "Acme
        // (4)" rather than "Acme".
        AppHost.Click(filters, Title(AppHost.Texts(filters), "Acme"));
        AppHost.Click(filters, "Lowest price");
        filters.findViewById(R.id.dialog_list_filters_apply).performClick();
        // Waits until the filtered reply has replaced the items: a non-empty list holding only
        // Acme products.
        AppHost.Wait("filtered", () -> Items().size() > 0 && Items().stream().allMatch(p -> p.developer.equals("Acme")), 10000);
        List<Float> prices = Prices(Items());
        // A copy of the prices is sorted in natural order and compared with the shown order, which
        // checks that "Lowest price" took effect.
        prices.sort(null);
        assertEquals(prices, Prices(Items()));
        // The badge counts the filters in use: one brand plus one sort gives 2.
        assertEquals("2", ((TextView) activity.findViewById(R.id.main_top_actionbar_filters_badge)).getText().toString());

        // The basket button adds the item, shows BasketDialog and counts it on the badge
        int basket = DataManager.basket.size();
        // The first visible row of the filtered grid; the same row is used for the basket and for
        // the long press below.
        View row = grid.getChildAt(0);
        row.findViewById(R.id.grid_item_product_add_to_basket).performClick();
        assertTrue(AppHost.DialogWith(R.id.basket_dialog_view_basket).isShown());
        // The expected count is taken relative to the basket size read before the click, because
        // DataManager.basket is static and can already hold lines.
        assertEquals("" + (basket + 1), ((TextView) activity.findViewById(R.id.main_top_actionbar_basket_badge)).getText().toString());
        // The basket dialog is closed first, so only the copy dialog is showing after the long
        // press.
        AppHost.DialogWith(R.id.basket_dialog_close).findViewById(R.id.basket_dialog_close).performClick();

        // A long press offers to copy the item's code
        row.performLongClick();
        AppHost.DialogWith(R.id.copy_dialog_item_id).findViewById(R.id.copy_dialog_item_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must equal the row's product id, read from the same tag the adapter
        // sets.
        assertEquals(((Product) row.getTag(R.string.tag_structure)).id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void showcaseShowsItsOffersAndListsAndItsFiltersOpenTheList() throws Exception {
        MainActivity activity = Open("eshopgr://showcase/id=3");
        // The offer titles arrive after the showcase becomes current, so the wait covers both.
        AppHost.Wait("showcase", () -> FragmentNavigator.currentFragment instanceof ShowcaseFragment && AppHost.Texts().contains("Vista 55 4K TV"), 30000);
        assertTrue(AppHost.Texts().contains("Quiet Pro headphones"));
        // An offer opens its product; Back returns to the showcase
        assertTrue(AppHost.Click(AppHost.Screen(), "Vista 55 4K TV"));
        // The product screen is recognised by its breadcrumb link, which starts with the product
        // link for the tapped offer's id.
        AppHost.Wait("product", () -> FragmentNavigator.currentFragment.BREADCRUMB_LINK.startsWith("eshopgr://product/id=TLS.3001"), 10000);
        activity.onBackPressed();
        // Back must bring the showcase back with its content shown, not an empty screen.
        AppHost.Wait("showcase again", () -> FragmentNavigator.currentFragment instanceof ShowcaseFragment && AppHost.Texts().contains("Categories"), 10000);
        AppHost.Click(AppHost.Screen(), "Categories");
        AppHost.Wait("its lists", () -> AppHost.Texts().containsAll(List.of("TVs", "Headphones", "Speakers")), 5000);

        View button = AppHost.Screen().findViewById(R.id.showcase_filters);
        // The filters button becomes visible only later, so its visibility is polled before the
        // click.
        AppHost.Wait("filters button", () -> button.getVisibility() == View.VISIBLE, 10000);
        button.performClick();
        View filters = AppHost.DialogWith(R.id.dialog_list_filters_apply);
        AppHost.Click(filters, Title(AppHost.Texts(filters), "Sonique"));
        filters.findViewById(R.id.dialog_list_filters_apply).performClick();
        // Applying a filter from the showcase moves to a ListFragment; the Sonique brand yields 2
        // products there.
        AppHost.Wait("filtered list", () -> FragmentNavigator.currentFragment instanceof ListFragment && Items().size() == 2, 10000);
        assertTrue(Items().stream().allMatch(p -> p.developer.equals("Sonique")));
    }

    @Test
    public void tabberShowsTheHomeTabsWithTheirScreens() throws Exception {
        // tab_index=0 opens the tabber on its first tab.
        Open("eshopgr://tabber/tab_index=0");
        AppHost.Wait("tabber", () -> FragmentNavigator.currentFragment instanceof TabberFragment && AppHost.Texts().contains("Phones"), 30000);
        // The line break in "Offer\nof the day" is part of that tab's text as shown.
        assertTrue(AppHost.Texts().containsAll(List.of("Catalogue", "Offer\nof the day", "Crazy Sundays", "Newsletter")));
    }

    @Test
    public void listDialogShowsTheItemsOfItsUrl() throws Exception {
        // The list's url is carried inside the link percent-encoded twice, and title sets the
        // dialog title that is checked below.
        Open("eshopgr://list_dialog/url=https%253A%252F%252Fwww.store.example%252Fandroid%252Flistx.php%253Fid%253D11&title=Smartphones");
        // The dialog is polled for until its list adapter holds the 3 products served for that
        // url.
        AppHost.Wait("dialog", () -> AppHost.DialogWith(R.id.dialog_list) != null && ((AbsListView) AppHost.DialogWith(R.id.dialog_list).findViewById(R.id.dialog_list)).getAdapter().getCount() == 3, 30000);
        List<String> texts = AppHost.Texts(AppHost.DialogWith(R.id.dialog_list));
        assertTrue(texts.toString(), texts.containsAll(List.of("Smartphones", "Nova X5 smartphone 128GB", "Nova Lite smartphone 64GB")));
        AppHost.DialogWith(R.id.dialog_close).findViewById(R.id.dialog_close).performClick();

        // A url without data closes its dialog; one that fails after the dialog was closed leaves the app running
        CountDownLatch closed = new CountDownLatch(1);
        // Length -1 makes HttpExchange send a 200 reply with no body, so the dialog gets no data.
        AppHost.Shop().createContext("/android/nolist.php", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        // latelist holds its reply until the test has closed the dialog, or for at most 10 s, and
        // then sends text that is not a list.
        AppHost.Shop().createContext("/android/latelist.php", exchange -> {
            try { closed.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("no list".getBytes());
            exchange.close();
        });
        UrlParser.ParseLink("eshopgr://list_dialog/url=https%253A%252F%252Fwww.store.example%252Fandroid%252Fnolist.php&title=None");
        // An empty reply makes the list dialog close on its own.
        AppHost.Wait("closed", () -> AppHost.DialogWith(R.id.dialog_list) == null, 10000);
        UrlParser.ParseLink("eshopgr://list_dialog/url=https%253A%252F%252Fwww.store.example%252Fandroid%252Flatelist.php&title=Late");
        // The dialog is closed while its request is still being held, so the failing reply arrives
        // with no dialog open.
        AppHost.DialogWith(R.id.dialog_close).findViewById(R.id.dialog_close).performClick();
        // Releases the held reply only after the close.
        closed.countDown();
        // RunUntil returns true as soon as the process is marked killed; false after 3 s means the
        // late failure did not end the app.
        assertFalse(AppHost.RunUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 3000));
    }

    @Test
    public void aFilterNarrowsTheListToTheCountItShows() throws Exception {
        // With the breadcrumbs off, the list hides their bar
        PreferencesFragment.SHOW_BREADCRUMBS = false;
        MainActivity activity;
        try {
            // fid-brand in the link preselects the brand filter before any list is shown.
            activity = Open("eshopgr://list/id=1&fid-brand=voltix");
            AppHost.Wait("list", () -> Items().size() > 0 && activity.findViewById(R.id.main_top_actionbar_filters).getVisibility() == View.VISIBLE, 30000);
            // The parent of the breadcrumb view is the bar that must be hidden.
            assertEquals(View.GONE, ((View) AppHost.Screen().findViewById(R.id.fragment_breadcrumb).getParent()).getVisibility());
        } finally {
            PreferencesFragment.SHOW_BREADCRUMBS = true;
        }
        assertTrue(Items().stream().allMatch(p -> p.developer.equals("Voltix")));
        activity.findViewById(R.id.main_top_actionbar_filters).performClick();
        View filters = AppHost.DialogWith(R.id.dialog_list_filters_apply);
        List<String> texts = AppHost.Texts(filters);
        // The brand's entry shows the number of products it matched, which must equal the list's
        // items, for example "Voltix (7)" for 7 items.
        assertTrue(texts.contains("Voltix (" + Items().size() + ")"));

        // A tick that Cancel closes on is gone when the filters open again
        assertTrue(AppHost.Click(filters, "Lowest price"));
        // Cancel closes the dialog without applying the Lowest price tick.
        filters.findViewById(R.id.dialog_list_filters_cancel).performClick();
        activity.findViewById(R.id.main_top_actionbar_filters).performClick();
        // Reopened, the dialog must show exactly the texts it had before the tick.
        assertEquals(texts, AppHost.Texts(AppHost.DialogWith(R.id.dialog_list_filters_apply)));
    }

    @Test
    public void theSortOrdersTheListByPrice() throws Exception {
        // The link preselects a descending price sort and the in-stock filter.
        MainActivity activity = Open("eshopgr://list/id=13&fid-sort=price_desc&fid-avail=instock");
        AppHost.Wait("list", () -> Items().size() == 25, 30000);
        List<Float> prices = Prices(Items());
        // The comparator puts the highest price first, matching price_desc.
        prices.sort((a, b) -> Float.compare(b, a));
        assertEquals(prices, Prices(Items()));

        // Low memory leaves the list on screen with its items
        Fragment list = FragmentNavigator.currentFragment;
        // onLowMemory is called directly, as the system would call it; idling runs anything it
        // posted.
        activity.onLowMemory();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isAdded());
        assertEquals(25, Items().size());
    }

    @Test
    public void aListWithoutItemsShowsNoDataAndGoesBack() throws Exception {
        Home();
        // The list's page, then its filters, download one after the other on the app's background thread; the empty
        // list goes back when its page shows after the filters have come, so the page is held until both are in.
        CountDownLatch hold = new CountDownLatch(1), downloaded = new CountDownLatch(1);
        Threads.RunOnBackground(() -> { try { hold.await(); } catch (InterruptedException ignore) {} });
        // The list's downloads are queued behind the blocked task, so none has started yet.
        UrlParser.ParseLink("eshopgr://list/id=99");
        AppHost.Wait("list", () -> FragmentNavigator.currentFragment instanceof ListFragment && AppHost.Screen() != null, 10000);
        // Queued after the list's page and filter downloads, so its count-down runs only once both
        // have finished.
        Threads.RunOnBackground(downloaded::countDown);
        // Frees the thread to run the queued downloads in order.
        hold.countDown();
        assertTrue(downloaded.await(30, TimeUnit.SECONDS));
        AppHost.Wait("no data", () -> FragmentNavigator.currentFragment instanceof ListFragment && AppHost.Screen().findViewById(R.id.fragment_no_data).isShown(), 30000);
        Fragment list = FragmentNavigator.currentFragment;
        // The empty list leaves by itself; the wait ends once its fragment is no longer added.
        AppHost.Wait("back", () -> !list.isAdded(), 10000);
    }

    // region Helpers

    /** The app started on its home, once the home shows its options. */
    private static MainActivity Home() throws Exception {
        // A null link gives a plain ACTION_MAIN launch, which opens the home.
        MainActivity activity = Open(null);
        // The home counts as ready once its grid has at least one child view.
        AppHost.Wait("home", () -> activity.findViewById(R.id.home_grid) != null && ((AbsListView) activity.findViewById(R.id.home_grid)).getChildCount() > 0, 30000);
        return activity;
    }

    /** The app started with link. */
    private static MainActivity Open(String link) throws Exception {
        // The server is started before the launch, because the activity's setup already sends the
        // app's first requests.
        AppHost.Shop();
        return AppHost.Launch(link);
    }

    /** The list's products, as its grid's adapter binds them. */
    private static List<Product> Items() { return AppHost.Items(ListFragment.class); }

    private static List<Float> Prices(List<Product> items) {
        List<Float> prices = new ArrayList<>();
        // Drops the euro sign and turns a decimal comma into a point, so "19,90€" parses to 19.9;
        // a price such as "449.00€" parses unchanged.
        for (Product p : items) prices.add(Float.parseFloat(p.price.replace("€", "").replace(",", ".")));
        return prices;
    }

    /** The text that starts with start followed by a count, as the filters show their values. */
    private static String Title(List<String> texts, String start) {
        // For start "Acme" and a text "Acme (4)", returns "Acme (4)"; with no counted entry it
        // falls back to start itself, which Click then looks for as a plain text.
        return texts.stream().filter(t -> t.startsWith(start + " (")).findFirst().orElse(start);
    }

    // endregion
}
