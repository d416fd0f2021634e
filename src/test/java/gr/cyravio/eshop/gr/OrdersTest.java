/*
 * Walks the orders, order search and wishlist screens opened from the drawer, using an account
 * that ShopServer knows. Start waits until Home has loaded and is current, and OpenFromDrawer
 * waits until the tapped item's screen is current. LogIn fills in the dialog the screen opened and
 * waits until the user is logged in and the dialog has closed, so each step begins on a settled
 * screen. The static DataManager.user and DataManager.basket are read directly to check what the
 * screens changed.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders and wishlist, from the drawer, for the stand-in's user maria@example.com (stubs/data/accounts.txt). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Test
    public void ordersAreListedByStatusAndAnOrderOpensWithItsStepsAndItems() throws Exception {
        MainActivity activity = Start();
        OpenFromDrawer(activity, "orders");
        // The screen asks for the login, then lists the orders.
        activity.findViewById(R.id.orders_show_login).performClick();
        LogIn("maria@example.com", "maria123");
        assertTrue(AppHost.RunUntil(() -> Texts(activity, R.id.orders_list).contains("2606021845"), 10000));
        List<String> texts = Texts(activity, R.id.orders_list);
        // Each status heading must come before an order of that status in the list's text order,
        // for example the in-progress heading before 2606021845.
        assertTrue(texts.toString(), texts.indexOf(activity.getString(R.string.orders_status_inprogress)) < texts.indexOf("2606021845"));
        assertTrue(texts.toString(), texts.indexOf(activity.getString(R.string.orders_status_completed)) < texts.indexOf("2605101030"));
        // The summary's price is built with DataManager.fixPrice, so the check follows the app's
        // own price formatting.
        assertTrue(texts.toString(), texts.contains("2 items, " + DataManager.fixPrice("143.9", false)));

        ((ViewGroup) activity.findViewById(R.id.orders_list).findViewWithTag("In progress")).getChildAt(0).performClick();
        // The order screen counts as ready only once its status text matches; the tag check alone
        // would pass before the details are filled in.
        assertTrue(AppHost.RunUntil(() -> "order".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG)
                && "Your order is on its way.".equals(Text(activity, R.id.order_status)), 10000));
        assertEquals("2606021845", Text(activity, R.id.order_code));
        List<String> steps = Texts(activity, R.id.order_step_list);
        // Step names and their states alternate in view order, so joining them with spaces turns
        // any missing, extra or reordered step into a different string.
        assertEquals(steps.toString(), "Received Done Prepared Done Shipped Done Delivered Pending", String.join(" ", steps));
        assertTrue(AppHost.RunUntil(() -> Texts(activity, R.id.order_product_list).contains("AirBook 14 laptop"), 5000));
    }

    @Test
    public void searchOrderFindsAnOrderByItsNumber() throws Exception {
        MainActivity activity = Start();
        OpenFromDrawer(activity, "orders");
        activity.findViewById(R.id.orders_search).performClick();
        // The dialog is taken right after the tap, so the search dialog has to be the latest one
        // shown.
        Dialog search = ShadowDialog.getLatestDialog();

        ((EditText) search.findViewById(R.id.search_order_code)).setText("2699999999");
        search.findViewById(R.id.dialog_ok).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.getString(R.string.search_order_not_found).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // An unknown number only raises a toast, and the dialog stays open for another try.
        assertTrue(search.isShowing());

        ((EditText) search.findViewById(R.id.search_order_code)).setText("2607011100");
        search.findViewById(R.id.dialog_ok).performClick();
        assertTrue(AppHost.RunUntil(() -> "order".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG)
                && "We have received your order.".equals(Text(activity, R.id.order_status)), 10000));
        assertEquals("2607011100", Text(activity, R.id.order_code));
    }

    @Test
    public void theWishlistShowsItsItemsAndTotalRemovesOneAndAddsAllToTheBasket() throws Exception {
        MainActivity activity = Start();
        OpenFromDrawer(activity, "wishlist");
        activity.findViewById(R.id.wishlist_show_login).performClick();
        LogIn("maria@example.com", "maria123");
        GridView grid = activity.findViewById(R.id.fragment_grid);
        // The adapter's count is read rather than the grid's children, because only items on
        // screen become child views.
        assertTrue(AppHost.RunUntil(() -> grid.getAdapter().getCount() == 2, 10000));
        assertEquals("2 products in your wishlist", Text(activity, R.id.wishlist_total_items));
        assertEquals(DataManager.fixPrice("528.0", false), Text(activity, R.id.wishlist_total_cost));

        // Remove the headphones (the grid's second item, below the screen's end), confirmed in the dialog.
        View headphones = grid.getAdapter().getView(1, null, grid);
        // getView builds the row straight from the adapter, which reaches an item the grid has not
        // laid out.
        assertTrue(AppHost.Texts(headphones).contains("Quiet Pro headphones"));
        headphones.findViewById(R.id.grid_item_product_remove).performClick();
        // The confirmation dialog's positive button is found by its tag inside dialog_base.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base).findViewWithTag("button_positive").performClick();
        assertTrue(AppHost.RunUntil(() -> grid.getAdapter().getCount() == 1, 10000));
        assertEquals("1 product in your wishlist", Text(activity, R.id.wishlist_total_items));
        assertEquals(DataManager.fixPrice("399.0", false), Text(activity, R.id.wishlist_total_cost));
        // The user's wishlist ids form a string of ids set between # signs; once the headphones
        // are removed, only TEL.1001 is left.
        assertEquals("#TEL.1001#", DataManager.user.wishlist_ids);

        // Emptying the basket first means the size check counts only what add-all puts in.
        DataManager.basket.clear();
        activity.findViewById(R.id.wishlist_add_all_to_basket).performClick();
        // The basket is checked right after the click with no wait, so add-all has to fill it
        // synchronously.
        assertEquals(1, DataManager.basket.size());
        assertEquals("TEL.1001", DataManager.basket.get(0).id);

        // With the last item removed the wishlist is empty, and it says so to the logged-in user
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_item_product_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base).findViewWithTag("button_positive").performClick();
        assertTrue(AppHost.RunUntil(() -> activity.getString(R.string.wishlist_empty).equals(Text(activity, R.id.wishlist_total_items)), 10000));
        assertEquals(activity.getString(R.string.wishlist_your_products), Text(activity, R.id.wishlist_your_products));
    }

    /** The app started from the launcher, at home. */
    private static MainActivity Start() throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(null);
        // Home counts as ready once HomeFragment.is_loaded is set and the current fragment's tag
        // is home.
        assertTrue(AppHost.RunUntil(() -> HomeFragment.is_loaded && "home".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 30000));
        return activity;
    }

    private static void OpenFromDrawer(MainActivity activity, String tag) throws Exception {
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.drawer_menu.isDrawerOpen(), 5000));
        ((ViewGroup) activity.findViewById(R.id.main_drawer_list)).findViewWithTag(tag).findViewById(R.id.menu_item_text).performClick();
        // The drawer item's tag doubles as the screen's navigator tag, which this wait relies on.
        assertTrue(AppHost.RunUntil(() -> tag.equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000));
    }

    /** Logs in through the login dialog that the screen opened. */
    private static void LogIn(String email, String password) throws Exception {
        // The wait covers the time until the screen's login dialog exists and is showing; that
        // same dialog is then filled in.
        assertTrue(AppHost.RunUntil(() -> LoginDialog.dialogStatic != null && LoginDialog.dialogStatic.isShowing(), 5000));
        Dialog login = LoginDialog.dialogStatic;
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login).performClick();
        // Success needs both the user's logged-in flag and the dialog to be closed.
        assertTrue(AppHost.RunUntil(() -> DataManager.user.isLoggedIn && !login.isShowing(), 10000));
    }

    /** The text of the view, "" while the screen has no such view. */
    private static String Text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returning "" lets Text be polled inside waits before the view exists.
        return view == null ? "" : view.getText().toString();
    }

    private static List<String> Texts(MainActivity activity, int id) {
        return AppHost.Texts(activity.findViewById(id));
    }
}
