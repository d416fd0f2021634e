/*
 * Drives the app's product page end to end under Robolectric. Each test launches the app with a
 * product deep link through Open, and Loaded waits until a new ProductFragment shows its scroll
 * view. The test then taps views and checks texts, dialogs, started intents, toasts and
 * DataManager state. Dialogs are found by a view id through Shown and Dialogs, and every wait goes
 * through AppHost.RunUntil with a time limit. FragmentNavigator.currentFragment is the static
 * state the helpers compare before and after a navigation, so a test knows a different page has
 * arrived.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.ProductFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The product page from a deep link and from a list, with its gallery, prices, reviews, actions and related items. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    @Test
    public void deepLinkShowsGalleryPricesStockAndWarranty() throws Exception {
        // Open returns only after the page has loaded, so the price, old price and availability
        // texts are read straight away with no further wait.
        MainActivity activity = Open("eshopgr://product/id=TEL.1001");
        assertEquals("399.00€", Text(activity, R.id.product_price));
        assertEquals("was 449.00€", Text(activity, R.id.product_price_old));
        assertEquals("Αμεσα διαθέσιμο", Text(activity, R.id.product_availability));

        ViewGroup pager = activity.findViewById(R.id.product_pager);
        // The gallery pager fills in after the page appears, so this waits for its three images
        // before tapping the first one.
        assertTrue(AppHost.RunUntil(() -> pager.getChildCount() == 3, 5000));
        pager.getChildAt(0).performClick();
        Dialog gallery = Shown(R.id.view_web);
        WebView big = gallery.findViewById(R.id.view_web);
        // The gallery dialog loads HTML data, not a URL, so the check looks for the big image's
        // path inside that data.
        assertTrue(shadowOf(big).getLastLoadDataWithBaseURL().data.contains("/images/TEL/BIG/TEL.1001.jpg"));
        gallery.findViewById(R.id.view_close).performClick();

        activity.findViewById(R.id.product_price_old).performClick();
        assertTrue(AppHost.Texts(Shown(R.id.dialog_box).getWindow().getDecorView()).contains("Previous price"));
        // Dismissed so that it stops counting as showing, because Dialogs filters on isShowing.
        Shown(R.id.dialog_box).dismiss();

        activity.findViewById(R.id.product_warranty).performClick();
        WebView warranty = Shown(R.id.dialog_web).findViewById(R.id.dialog_web);
        assertTrue(shadowOf(warranty).getLastLoadDataWithBaseURL().data.contains("/images/2years_support_Iphone.jpg"));
    }

    @Test
    public void moreReviewsLoadTheNextPage() throws Exception {
        MainActivity activity = Open("eshopgr://product/id=TEL.1001");
        ViewGroup reviews = activity.findViewById(R.id.product_reviews_list);
        assertTrue(AppHost.Texts(reviews).contains("Fast and the screen is bright outdoors."));
        // Only the first page of reviews is shown at first, so this later review must still be
        // missing.
        assertTrue(!AppHost.Texts(reviews).contains("Screen scratches easily, get a case."));

        activity.findViewById(R.id.product_reviews_more).performClick();
        assertTrue(AppHost.RunUntil(() -> AppHost.Texts(reviews).contains("Screen scratches easily, get a case."), 10000));
        // Once the next page has been appended, the more button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.product_reviews_more).getVisibility());
    }

    @Test
    public void addedReviewShowsOnThePage() throws Exception {
        MainActivity activity = Open("eshopgr://product/id=TEL.1004");
        activity.findViewById(R.id.product_add_review).performClick();
        Dialog dialog = Shown(R.id.addreview_dialog_send);
        // The review field and Send are laid out inside the window
        View message = dialog.findViewById(R.id.addreview_dialog_message), send = dialog.findViewById(R.id.addreview_dialog_send);
        int[] at = new int[2];
        send.getLocationInWindow(at);
        // The check passes only if the message field has a height and Send's bottom edge, its
        // window y plus its height, lies within the decor view's height.
        assertTrue(message.getHeight() > 0 && at[1] + send.getHeight() <= dialog.getWindow().getDecorView().getHeight());
        ((TextView) dialog.findViewById(R.id.addreview_dialog_sender_email)).setText("reader@example.com");
        ((TextView) dialog.findViewById(R.id.addreview_dialog_message)).setText("Battery lasts a week.");
        View rate = dialog.findViewById(R.id.addreview_dialog_rating_overlay);
        // A single ACTION_DOWN at the overlay's right edge, with x equal to its width and y of 1,
        // is the rating input here; the other rating touch in this class is at x 1.
        rate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, rate.getWidth(), 1, 0));
        dialog.findViewById(R.id.addreview_dialog_send).performClick();
        assertTrue(AppHost.RunUntil(() -> !dialog.isShowing(), 10000));

        // Back to the page from another one: it loads again, with the new review.
        Open(activity, "eshopgr://product/id=TEL.1005");
        // Opening another product first makes Loaded see a new fragment, so TEL.1004 is built
        // again from the shop's reply and not reused.
        Open(activity, "eshopgr://product/id=TEL.1004");
        assertTrue(AppHost.Texts(activity.findViewById(R.id.product_reviews_list)).contains("Battery lasts a week."));
    }

    @Test
    public void shareSendToAFriendAndAddToBasket() throws Exception {
        MainActivity activity = Open("eshopgr://product/id=PER.2001");
        activity.findViewById(R.id.product_facebook).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so that inner intent is the one
        // whose text holds the product link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("product?id=PER.2001"));

        activity.findViewById(R.id.product_to_friend).performClick();
        Dialog dialog = Shown(R.id.sendemail_dialog_send);
        ((TextView) dialog.findViewById(R.id.sendemail_dialog_friend_email)).setText("friend@example.com");
        ((TextView) dialog.findViewById(R.id.sendemail_dialog_sender_email)).setText("me@example.com");
        dialog.findViewById(R.id.sendemail_dialog_send).performClick();
        assertTrue(AppHost.RunUntil(() -> !dialog.isShowing(), 10000));
        // The toast takes the product's title from the page and the friend's address from the
        // dialog.
        assertEquals("AirBook 14 laptop was sent to friend@example.com.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.product_add_to_basket).performClick();
        // The basket is checked in DataManager's list by product id, not through any view.
        assertTrue(DataManager.basket.stream().anyMatch(product -> product.id.equals("PER.2001")));
    }

    @Test
    public void relatedItemOpensItsProduct() throws Exception {
        MainActivity activity = Open("eshopgr://product/id=TLS.3001");
        ViewGroup related = activity.findViewById(R.id.product_relative_list);
        assertTrue(AppHost.RunUntil(() -> related.getChildCount() == 2, 5000));
        // The related item opens another ProductFragment, so instanceof alone would pass at once;
        // Loaded also needs a fragment other than this one.
        Object before = FragmentNavigator.currentFragment;
        related.getChildAt(0).performClick();
        Loaded(before);
        assertEquals("Boom mini speaker", Text(activity, R.id.product_title));
    }

    @Test
    public void reviewWithAnEmptyFieldIsRefused() throws Exception {
        MainActivity activity = Open("eshopgr://product/id=TEL.1002");
        activity.findViewById(R.id.product_add_review).performClick();
        Dialog dialog = Shown(R.id.addreview_dialog_send);
        ((TextView) dialog.findViewById(R.id.addreview_dialog_sender_email)).setText("reader@example.com");
        dialog.findViewById(R.id.addreview_dialog_send).performClick();
        // The condition never holds, so this only gives the refused send up to half a second to
        // act before the dialog is checked.
        AppHost.RunUntil(() -> false, 500);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.addreview_dialog_no_comment), ((TextView) dialog.findViewById(R.id.addreview_dialog_status)).getText().toString());
    }

    @Test
    public void reviewThatCannotBeSentSaysSoInRed() throws Exception {
        MainActivity activity = Open("eshopgr://product/id=TEL.1002");
        activity.findViewById(R.id.product_add_review).performClick();
        Dialog dialog = Shown(R.id.addreview_dialog_send);
        ((TextView) dialog.findViewById(R.id.addreview_dialog_sender_email)).setText("reader@example.com");
        ((TextView) dialog.findViewById(R.id.addreview_dialog_message)).setText("Nice.");
        View rate = dialog.findViewById(R.id.addreview_dialog_rating_overlay);
        rate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The shop goes down; the next test starts a new one.
        AppHost.Shop().stop(0);
        // The shop is stopped first and this property is removed next, before Send is tapped, so
        // the review's request cannot reach the shop.
        System.getProperties().remove("stubs.shop");
        dialog.findViewById(R.id.addreview_dialog_send).performClick();
        TextView status = dialog.findViewById(R.id.addreview_dialog_status);
        // The network error can take long to surface, hence the 60 s limit, and the text is
        // trimmed before comparing.
        assertTrue(AppHost.RunUntil(() -> activity.getString(R.string.error_network).equals(status.getText().toString().trim()), 60000));
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void wishlistAsksForLoginWhenLoggedOutThenAddsAndRemoves() throws Exception {
        MainActivity activity = Open("eshopgr://product/id=TEL.1002");
        View toggle = activity.findViewById(R.id.product_wishlist);
        // The tap is made while logged out, so it brings up the login dialog and does not change
        // the wishlist.
        toggle.performClick();
        Dialog login = Shown(R.id.login_login);
        ((EditText) login.findViewById(R.id.login_username)).setText("maria@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("maria123");
        login.findViewById(R.id.login_login).performClick();
        // Her wishlist (TEL.1001 and TLS.3003) comes with the login
        assertTrue(AppHost.RunUntil(() -> DataManager.user.isLoggedIn && !login.isShowing() && DataManager.user.wishlist_ids != null
                && DataManager.user.wishlist_ids.contains("#TEL.1001#"), 10000));
        assertFalse(DataManager.user.wishlist_ids.contains("#TEL.1002#"));

        // The icon changes on the tap, before the reply: to in the wishlist for the add, to out of it for the removal
        ImageView icon = activity.findViewById(R.id.product_wishlist_icon);
        toggle.performClick();
        // The drawable is checked right after the tap, with no wait, which shows the icon switches
        // before the shop answers.
        assertEquals(R.drawable.slide_wishlist_enabled, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The next tap comes once the reply is handled, as the loading dialog holds the user until then
        assertTrue(AppHost.RunUntil(() -> DataManager.user.wishlist_ids.contains("#TEL.1002#") && Boolean.TRUE.equals(icon.getTag()), 10000));
        toggle.performClick();
        assertEquals(R.drawable.slide_wishlist, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(AppHost.RunUntil(() -> !DataManager.user.wishlist_ids.contains("#TEL.1002#"), 10000));
    }

    /** Starts the app with link and waits until its product page has loaded. */
    private static MainActivity Open(String link) throws Exception {
        AppHost.Shop();
        // Captured before the launch so that Loaded waits for a page other than whatever fragment
        // was current.
        Object before = FragmentNavigator.currentFragment;
        MainActivity activity = AppHost.Launch(link);
        Loaded(before);
        return activity;
    }

    /** Opens link from the current screen and waits until its product page has loaded. */
    private static void Open(MainActivity activity, String link) throws Exception {
        Object before = FragmentNavigator.currentFragment;
        UrlParser.ParseLink(link);
        Loaded(before);
    }

    private static void Loaded(Object before) throws Exception {
        // All four conditions must hold at once: a new fragment, of product type, with its view
        // built and its base scroll view visible; a 30 s timeout fails the test.
        assertTrue(AppHost.RunUntil(() -> FragmentNavigator.currentFragment != before && FragmentNavigator.currentFragment instanceof ProductFragment
                && FragmentNavigator.currentFragment.getView() != null
                && FragmentNavigator.currentFragment.getView().findViewById(R.id.fragment_base_scroll).getVisibility() == View.VISIBLE, 30000));
    }

    private static String Text(MainActivity activity, int id) {
        // The text is read from the current fragment's view, so it always reflects the page that
        // loaded most recently.
        return ((TextView) FragmentNavigator.currentFragment.getView().findViewById(id)).getText().toString();
    }

    /** The last shown dialog that holds the view id. */
    private static Dialog Shown(int id) throws Exception {
        // Waits up to 5 s; if no matching dialog shows by then, the method returns null.
        AppHost.RunUntil(() -> Dialogs(id).size() > 0, 5000);
        List<Dialog> dialogs = Dialogs(id);
        // The last match in Robolectric's shown-dialog list is the one opened most recently, for
        // example a web dialog opened over another.
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private static List<Dialog> Dialogs(int id) {
        // getShownDialogs also keeps dialogs that have since been dismissed, so isShowing drops
        // them, and the id picks out the wanted kind.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing() && dialog.findViewById(id) != null).collect(Collectors.toList());
    }
}
