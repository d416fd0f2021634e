/*
 * Drives the main screen's side drawer under Robolectric. Once the shop is started and Home has
 * parsed its data, a tap on the menu handler must open the drawer, which lists the catalogue entry
 * and shows the login label. Each tagged drawer item is then tapped in turn, and the navigator's
 * current fragment must carry that tag before the next item is tried.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu button opens the drawer with its items, and an item opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void menuOpensTheDrawerAndItsItemsOpenTheirScreens() throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(null);
        // The wait ends when HomeFragment.last_parse is above zero, or after 30 seconds. Its
        // result is not asserted, so a slow Home shows up later as a failed drawer check.
        AppHost.RunUntil(() -> HomeFragment.last_parse > 0, 30000);

        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.drawer_menu.isDrawerOpen(), 5000));
        ViewGroup list = activity.findViewById(R.id.main_drawer_list);
        assertTrue(AppHost.Texts(list).contains(activity.getString(R.string.main_drawer_catalogue)));
        assertEquals(activity.getString(R.string.main_drawer_login), ((TextView) activity.findViewById(R.id.main_drawer_user_login_logout)).getText().toString());

        // The items are tapped in this order from the drawer opened above, which is not reopened
        // between taps. Each wait passes the tag as its message, so a failure names the item whose
        // screen did not become current.
        for (String tag : new String[] { "catalogue", "specials", "crazy", "newsletter", "wizards", "history", "points", "preferences", "company" }) {
            View item = list.findViewWithTag(tag);
            item.findViewById(R.id.menu_item_text).performClick();
            assertTrue(tag, AppHost.RunUntil(() -> tag.equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000));
        }
    }
}
