/*
 * Launches the main activity without calling AppHost.Shop first. It then polls Robolectric's
 * record of shown dialogs for up to 60 seconds, until one that is still showing has the app's
 * no-network string somewhere in its window's view tree.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import gr.cyravio.eshop.gr.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** With the stand-in shop down, Home shows its no-network message box. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

    @Test
    public void homeShowsTheNoNetworkMessageWhenTheShopIsDown() throws Exception {
        MainActivity activity = AppHost.Launch(null);
        String message = activity.getString(R.string.network_no_network);
        // ShadowDialog keeps dismissed dialogs in its list too, so isShowing filters them out
        // before their texts are searched.
        assertTrue(AppHost.RunUntil(() -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .anyMatch(dialog -> AppHost.Texts(dialog.getWindow().getDecorView()).contains(message)), 60000));
    }
}
