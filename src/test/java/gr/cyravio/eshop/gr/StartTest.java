/*
 * Starts the app as the launcher does, with no deep link and the shop server running. It waits
 * until Home has parsed its data and filled its grid, then checks the texts under the fragment
 * container and the action bar's visibility. Finally it polls the shown dialogs for the server's
 * message.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher start shows Home with the stand-in's banners and options, under the app's action bar, then the server's message. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToHomeWithTheShopsBannersAndOptions() throws Exception {
        // The server is started before the launch so the app's first requests have a server to
        // reach.
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(null);
        // Both conditions are needed: the texts read below come from the grid's cells, which
        // appear after parsing.
        assertTrue(AppHost.RunUntil(() -> HomeFragment.last_parse > 0 && ((GridView) activity.findViewById(R.id.home_grid)).getChildCount() > 0, 30000));

        assertEquals("home", FragmentNavigator.currentFragment.NAVIGATOR_TAG);
        List<String> texts = AppHost.Texts(activity.findViewById(R.id.fragment_container));
        // The full list of texts is the failure message, so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.contains("Summer deals"));
        assertTrue(texts.toString(), texts.contains("Fast charger 30W USB-C"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_top_actionbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_top_actionbar_basket).getVisibility());
        // The splash hands over to the server's message once home has loaded.
        assertTrue(AppHost.RunUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && AppHost.Texts(dialog.getWindow().getDecorView()).contains("This is a test shop: prices and stock are made up.")), 5000));
    }
}
