package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.CatalogueFragment;
import gr.cyravio.eshop.gr.fragments.CategoryFragment;
import gr.cyravio.eshop.gr.fragments.ListFragment;
import gr.cyravio.eshop.gr.fragments.ShowcaseFragment;
import gr.cyravio.eshop.gr.fragments.TabberFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.views.BannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A4 catalogue and category, A5 product list (paging, sort, filters, basket, copy), A6 showcase and tabber, A10 product list
 * dialog; then the list's rules: a filter narrows it, the sort orders it, an empty list goes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void catalogueOpensACategoryWithItsGroupsAndBannerThenItsList() throws Exception {
        MainActivity activity = Home();
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        Wait("drawer", () -> activity.drawer_menu.isDrawerOpen(), 5000);
        activity.findViewById(R.id.main_drawer_list).findViewWithTag("catalogue").findViewById(R.id.menu_item_text).performClick();
        Wait("catalogue", () -> FragmentNavigator.currentFragment instanceof CatalogueFragment && Texts().contains("Phones"), 10000);
        assertTrue(Click(Screen(), "Phones"));

        Wait("category", () -> FragmentNavigator.currentFragment instanceof CategoryFragment && Texts().contains("Accessories"), 10000);
        assertTrue(Texts().containsAll(List.of("Mobile", "Smartphones", "Feature phones", "Cases", "Chargers")));
        assertTrue(((BannerView) Screen().findViewById(R.id.fragment_pager)).hasContents());

        Click(Screen(), "Cases");
        Wait("list", () -> FragmentNavigator.currentFragment instanceof ListFragment && Items().size() == 25, 10000);
        assertEquals("Cases", FragmentNavigator.currentFragment.BREADCRUMB_TITLE);
    }

    @Test
    public void listPagesSortsFiltersAndItsItemsGoToTheBasketAndTheClipboard() throws Exception {
        MainActivity activity = Open("eshopgr://list/id=13");
        Wait("list", () -> Items().size() == 25, 30000);

        // Scrolled to its end, the list loads its second and last page
        AbsListView grid = Screen().findViewById(R.id.fragment_grid);
        grid.setSelection(24);
        Wait("page 2", () -> Items().size() == 27, 10000);

        // Filters: brand Acme, lowest price first
        Wait("filters button", () -> activity.findViewById(R.id.main_top_actionbar_filters).getVisibility() == View.VISIBLE, 10000);
        activity.findViewById(R.id.main_top_actionbar_filters).performClick();
        View filters = DialogWith(R.id.dialog_list_filters_apply);
        Click(filters, Title(AppHost.Texts(filters), "Acme"));
        Click(filters, "Lowest price");
        filters.findViewById(R.id.dialog_list_filters_apply).performClick();
        Wait("filtered", () -> Items().size() > 0 && Items().stream().allMatch(p -> p.developer.equals("Acme")), 10000);
        List<Float> prices = Prices(Items());
        prices.sort(null);
        assertEquals(prices, Prices(Items()));
        assertEquals("2", ((TextView) activity.findViewById(R.id.main_top_actionbar_filters_badge)).getText().toString());

        // The basket button adds the item, shows BasketDialog and counts it on the badge
        int basket = DataManager.basket.size();
        View row = grid.getChildAt(0);
        row.findViewById(R.id.grid_item_product_add_to_basket).performClick();
        assertTrue(DialogWith(R.id.basket_dialog_view_basket).isShown());
        assertEquals("" + (basket + 1), ((TextView) activity.findViewById(R.id.main_top_actionbar_basket_badge)).getText().toString());
        DialogWith(R.id.basket_dialog_close).findViewById(R.id.basket_dialog_close).performClick();

        // A long press offers to copy the item's code
        row.performLongClick();
        DialogWith(R.id.copy_dialog_item_id).findViewById(R.id.copy_dialog_item_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(((Product) row.getTag(R.string.tag_structure)).id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void showcaseShowsItsOffersAndListsAndItsFiltersOpenTheList() throws Exception {
        Open("eshopgr://showcase/id=3");
        Wait("showcase", () -> FragmentNavigator.currentFragment instanceof ShowcaseFragment && Texts().contains("Vista 55 4K TV"), 30000);
        assertTrue(Texts().contains("Quiet Pro headphones"));
        Click(Screen(), "Categories");
        Wait("its lists", () -> Texts().containsAll(List.of("TVs", "Headphones", "Speakers")), 5000);

        View button = Screen().findViewById(R.id.showcase_filters);
        Wait("filters button", () -> button.getVisibility() == View.VISIBLE, 10000);
        button.performClick();
        View filters = DialogWith(R.id.dialog_list_filters_apply);
        Click(filters, Title(AppHost.Texts(filters), "Sonique"));
        filters.findViewById(R.id.dialog_list_filters_apply).performClick();
        Wait("filtered list", () -> FragmentNavigator.currentFragment instanceof ListFragment && Items().size() == 2, 10000);
        assertTrue(Items().stream().allMatch(p -> p.developer.equals("Sonique")));
    }

    @Test
    public void tabberShowsTheHomeTabsWithTheirScreens() throws Exception {
        Open("eshopgr://tabber/tab_index=0");
        Wait("tabber", () -> FragmentNavigator.currentFragment instanceof TabberFragment && Texts().contains("Phones"), 30000);
        assertTrue(Texts().containsAll(List.of("Catalogue", "Offer\nof the day", "Crazy Sundays", "Newsletter")));
    }

    @Test
    public void listDialogShowsTheItemsOfItsUrl() throws Exception {
        Open("eshopgr://list_dialog/url=https%253A%252F%252Fwww.store.example%252Fandroid%252Flistx.php%253Fid%253D11&title=Smartphones");
        Wait("dialog", () -> DialogWith(R.id.dialog_list) != null && ((AbsListView) DialogWith(R.id.dialog_list).findViewById(R.id.dialog_list)).getAdapter().getCount() == 3, 30000);
        List<String> texts = AppHost.Texts(DialogWith(R.id.dialog_list));
        assertTrue(texts.toString(), texts.containsAll(List.of("Smartphones", "Nova X5 smartphone 128GB", "Nova Lite smartphone 64GB")));
    }

    @Test
    public void aFilterNarrowsTheListToTheCountItShows() throws Exception {
        MainActivity activity = Open("eshopgr://list/id=1&fid-brand=voltix");
        Wait("list", () -> Items().size() > 0 && activity.findViewById(R.id.main_top_actionbar_filters).getVisibility() == View.VISIBLE, 30000);
        assertTrue(Items().stream().allMatch(p -> p.developer.equals("Voltix")));
        activity.findViewById(R.id.main_top_actionbar_filters).performClick();
        assertTrue(AppHost.Texts(DialogWith(R.id.dialog_list_filters_apply)).contains("Voltix (" + Items().size() + ")"));
    }

    @Test
    public void theSortOrdersTheListByPrice() throws Exception {
        Open("eshopgr://list/id=13&fid-sort=price_desc&fid-avail=instock");
        Wait("list", () -> Items().size() == 25, 30000);
        List<Float> prices = Prices(Items());
        prices.sort((a, b) -> Float.compare(b, a));
        assertEquals(prices, Prices(Items()));
    }

    @Test
    public void aListWithoutItemsShowsNoDataAndGoesBack() throws Exception {
        Open("eshopgr://list/id=99");
        Wait("no data", () -> FragmentNavigator.currentFragment instanceof ListFragment && Screen().findViewById(R.id.fragment_no_data).isShown(), 30000);
        Fragment list = FragmentNavigator.currentFragment;
        Wait("back", () -> !list.isAdded(), 10000);
    }

    // region Helpers

    /** The app started on its home, once the home shows its options. */
    private static MainActivity Home() throws Exception {
        MainActivity activity = Open(null);
        Wait("home", () -> activity.findViewById(R.id.home_grid) != null && ((AbsListView) activity.findViewById(R.id.home_grid)).getChildCount() > 0, 30000);
        return activity;
    }

    /** The app started with link. */
    private static MainActivity Open(String link) throws Exception {
        AppHost.Shop();
        return AppHost.Launch(link);
    }

    private static void Wait(String what, BooleanSupplier done, long time) throws InterruptedException {
        if (!AppHost.RunUntil(done, time))
            fail("no " + what + " on " + FragmentNavigator.currentFragment + ": " + Texts());
    }

    /** The texts on the screen. */
    private static List<String> Texts() { return Screen() == null ? new ArrayList<>() : AppHost.Texts(Screen()); }

    private static View Screen() { return FragmentNavigator.currentFragment == null ? null : FragmentNavigator.currentFragment.getView(); }

    /** The window of the last shown dialog, still showing, that has the view id; null when none. */
    private static View DialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().findViewById(id) != null) return shown.get(i).getWindow().getDecorView();
        return null;
    }

    /** The list's products, as its grid's adapter binds them. */
    private static List<Product> Items() {
        List<Product> items = new ArrayList<>();
        if (!(FragmentNavigator.currentFragment instanceof ListFragment) || Screen() == null) return items;
        AbsListView grid = Screen().findViewById(R.id.fragment_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            items.add((Product) grid.getAdapter().getView(i, null, grid).getTag(R.string.tag_structure));
        return items;
    }

    private static List<Float> Prices(List<Product> items) {
        List<Float> prices = new ArrayList<>();
        for (Product p : items) prices.add(Float.parseFloat(p.price.replace("€", "").replace(",", ".")));
        return prices;
    }

    /** The text that starts with start followed by a count, as the filters show their values. */
    private static String Title(List<String> texts, String start) {
        return texts.stream().filter(t -> t.startsWith(start + " (")).findFirst().orElse(start);
    }

    /** Clicks the nearest clickable view around the first visible text equal to text; false when there is none. */
    private static boolean Click(View root, String text) {
        View view = Find(root, text);
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view != null && view.performClick();
    }

    private static View Find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = Find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // endregion
}
