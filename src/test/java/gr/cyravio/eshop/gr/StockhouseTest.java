package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.ProductFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseCatalogueFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseCategoryFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseListFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The stockhouse's catalogue, a group's subcategories, a list with its filters, and an outlet product; an outlet code of another product is not found. */
@RunWith(RobolectricTestRunner.class)
public class StockhouseTest {

    @Test
    public void stockhouseLeadsFromItsCatalogueThroughAFilteredListToAnOutletProduct() throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch("eshopgr://stockhouse");
        // The first screen gets a 30000 limit; the later steps wait 10000.
        AppHost.Wait("catalogue", () -> FragmentNavigator.currentFragment instanceof StockhouseCatalogueFragment && AppHost.Texts().contains("TV and Audio"), 30000);
        assertTrue(AppHost.Texts().containsAll(List.of("Phones", "Used phones", "Computers", "Used laptops")));

        assertTrue(AppHost.Click(AppHost.Screen(), "Phones"));
        AppHost.Wait("category", () -> FragmentNavigator.currentFragment instanceof StockhouseCategoryFragment && AppHost.Texts().contains("Used phones"), 10000);
        assertTrue(AppHost.Click(AppHost.Screen(), "Used phones"));
        // The list counts as ready only with four bound items and a visible filters button, since
        // the filters step clicks that button.
        AppHost.Wait("list", () -> Items().size() == 4 && activity.findViewById(R.id.main_top_actionbar_filters).getVisibility() == View.VISIBLE, 10000);
        // Outlet items carry an oem code, and every code in this list starts with "S-".
        assertTrue(Items().stream().allMatch(p -> p.oem.startsWith("S-")));

        // The filters narrow the list to the open-box items
        activity.findViewById(R.id.main_top_actionbar_filters).performClick();
        View filters = AppHost.DialogWith(R.id.dialog_list_filters_apply);
        // The value is found by its full label, count included, so "Open box (2)" must match the
        // dialog's text exactly.
        assertTrue(AppHost.Texts(filters).contains("Open box (2)"));
        AppHost.Click(filters, "Open box (2)");
        filters.findViewById(R.id.dialog_list_filters_apply).performClick();
        AppHost.Wait("filtered list", () -> Items().size() == 2 && Items().stream().allMatch(p -> p.availability.equals("Open box")), 10000);

        // An item opens its outlet product page at the outlet price
        AbsListView grid = AppHost.Screen().findViewById(R.id.fragment_grid);
        // The first grid cell's bound Product is read from its tag before the click, so the
        // product page can then be checked against its title, id and price.
        Product item = (Product) grid.getChildAt(0).getTag(R.string.tag_structure);
        grid.getChildAt(0).performClick();
        AppHost.Wait("product", () -> FragmentNavigator.currentFragment instanceof ProductFragment && AppHost.Texts().contains(item.title), 10000);
        // An outlet product's id is shown followed by " (used)".
        assertEquals(item.id + " (used)", ((TextView) AppHost.Screen().findViewById(R.id.product_id)).getText().toString());
        assertTrue(AppHost.Texts().contains(item.price));
    }

    @Test
    public void anOutletCodeOfAnotherProductIsNotFound() throws Exception {
        AppHost.Shop();
        // The oem code here belongs to a product other than TEL.1001.
        MainActivity activity = AppHost.Launch("eshopgr://product/id=TEL.1001&oem=S-0002");
        // This waits for any toast to appear; the next line then checks that its text is
        // product_not_found.
        AppHost.Wait("not found", () -> ShadowToast.getTextOfLatestToast() != null, 30000);
        assertEquals(activity.getString(R.string.product_not_found), ShadowToast.getTextOfLatestToast());
    }

    // region Helpers

    /** The stock list's items, as its grid's adapter binds them. */
    private static List<Product> Items() { return AppHost.Items(StockhouseListFragment.class); }

    // endregion
}
