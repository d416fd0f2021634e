package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.ProductFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseCatalogueFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseCategoryFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseListFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A7: the stockhouse's catalogue, a group's subcategories, a list with its filters, and an outlet product; an outlet code of another product is not found. */
@RunWith(RobolectricTestRunner.class)
public class StockhouseTest {

    @Test
    public void stockhouseLeadsFromItsCatalogueThroughAFilteredListToAnOutletProduct() throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch("eshopgr://stockhouse");
        Wait("catalogue", () -> FragmentNavigator.currentFragment instanceof StockhouseCatalogueFragment && Texts().contains("TV and Audio"), 30000);
        assertTrue(Texts().containsAll(List.of("Phones", "Used phones", "Computers", "Used laptops")));

        assertTrue(Click(Screen(), "Phones"));
        Wait("category", () -> FragmentNavigator.currentFragment instanceof StockhouseCategoryFragment && Texts().contains("Used phones"), 10000);
        assertTrue(Click(Screen(), "Used phones"));
        Wait("list", () -> Items().size() == 4 && activity.findViewById(R.id.main_top_actionbar_filters).getVisibility() == View.VISIBLE, 10000);
        assertTrue(Items().stream().allMatch(p -> p.oem.startsWith("S-")));

        // The filters narrow the list to the open-box items
        activity.findViewById(R.id.main_top_actionbar_filters).performClick();
        View filters = DialogWith(R.id.dialog_list_filters_apply);
        assertTrue(AppHost.Texts(filters).contains("Open box (2)"));
        Click(filters, "Open box (2)");
        filters.findViewById(R.id.dialog_list_filters_apply).performClick();
        Wait("filtered list", () -> Items().size() == 2 && Items().stream().allMatch(p -> p.availability.equals("Open box")), 10000);

        // An item opens its outlet product page at the outlet price
        AbsListView grid = Screen().findViewById(R.id.fragment_grid);
        Product item = (Product) grid.getChildAt(0).getTag(R.string.tag_structure);
        grid.getChildAt(0).performClick();
        Wait("product", () -> FragmentNavigator.currentFragment instanceof ProductFragment && Texts().contains(item.title), 10000);
        assertEquals(item.id + " (used)", ((TextView) Screen().findViewById(R.id.product_id)).getText().toString());
        assertTrue(Texts().contains(item.price));
    }

    @Test
    public void anOutletCodeOfAnotherProductIsNotFound() throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch("eshopgr://product/id=TEL.1001&oem=S-0002");
        Wait("not found", () -> ShadowToast.getTextOfLatestToast() != null, 30000);
        assertEquals(activity.getString(R.string.product_not_found), ShadowToast.getTextOfLatestToast());
    }

    // region Helpers

    private static void Wait(String what, BooleanSupplier done, long time) throws InterruptedException {
        if (!AppHost.RunUntil(done, time)) fail("no " + what + " on " + FragmentNavigator.currentFragment + ": " + Texts());
    }

    private static View Screen() { return FragmentNavigator.currentFragment == null ? null : FragmentNavigator.currentFragment.getView(); }

    private static List<String> Texts() { return Screen() == null ? new ArrayList<>() : AppHost.Texts(Screen()); }

    /** The stock list's items, as its grid's adapter binds them. */
    private static List<Product> Items() {
        List<Product> items = new ArrayList<>();
        if (!(FragmentNavigator.currentFragment instanceof StockhouseListFragment) || Screen() == null) return items;
        AbsListView grid = Screen().findViewById(R.id.fragment_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            items.add((Product) grid.getAdapter().getView(i, null, grid).getTag(R.string.tag_structure));
        return items;
    }

    /** The window of the last shown dialog, still showing, that has the view id; null when none. */
    private static View DialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().findViewById(id) != null) return shown.get(i).getWindow().getDecorView();
        return null;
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
