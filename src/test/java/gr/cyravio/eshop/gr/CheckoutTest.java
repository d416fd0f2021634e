/*
 * Walks the basket and the checkout steps of CheckoutFragment. Each test puts products in the
 * basket through add_to_basket links and opens the basket, then advances with the footer's next
 * button, each time waiting until the step view has the expected class and the app is settled.
 * Settled combines ShopServer's time of the last request with the footer's progress indicators, so
 * assertions run only after revalidations and shipping costs have come back. Orders are checked
 * through the parameters the server recorded for checkout.php, read either by order code through
 * CheckoutScripts.OrderParams or from ShopServer.LAST_PARAMS. OpenBasket sets the shared activity
 * field, and the helpers that read views depend on it.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.CheckoutBasketFragment;
import gr.cyravio.eshop.gr.fragments.CheckoutFragment;
import gr.cyravio.eshop.gr.fragments.CheckoutOrderDetails;
import gr.cyravio.eshop.gr.fragments.CheckoutThankYou;
import gr.cyravio.eshop.gr.fragments.CheckoutUserDetails;
import gr.cyravio.eshop.gr.fragments.CheckoutValidateData;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;

import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.CheckoutScripts;
import stubs.ShopServer;

/** The basket and the five checkout steps against the stand-in's productsx, promocheckout, shipping, payurl and checkout scripts. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Set by OpenBasket; the instance helpers look up their views in this activity.
     */
    private MainActivity activity;

    /**
     * The tests share one JVM: the app's last requests must be over before the next test (a late basket validation would
     * refill its basket), and FragmentNavigator would keep this test's activity, which a new process starts without.
     */
    @After
    public void LeaveTheApp() throws Exception {
        // Waits for 2 s with no request reaching ShopServer, giving up after 30 s, so that a reply
        // still on its way cannot change the static basket under the next test.
        AppHost.RunUntil(() -> System.currentTimeMillis() - ShopServer.lastRequest > 2000, 30000);
        // Releases the navigator so that the next launch finds it uninitialized.
        FragmentNavigator.Destroy();
    }

    @Test
    public void guestBuysFromTheBasketThroughWebPaymentToThankYou() throws Exception {
        // Opened from the basket dialog's button; OpenBasket's own wait covers the basket's
        // validation.
        OpenBasket(false, "TEL.1001");
        // The line's title is filled by the basket validation's reply.
        assertEquals("Nova X5 smartphone 128GB", DataManager.basket.get(0).title);

        // Order details of a guest (the account choice asks for a login): card on the bank's page, courier,
        // gift wrapping, the phone's promo add-ons
        Next(CheckoutOrderDetails.class);
        // The account choice brings up a login dialog, which is dismissed so the order stays a
        // guest order.
        Click(R.id.checkout_order_details_online_order);
        Shown(R.id.login_login).dismiss();
        // The phone's promo add-ons appear only after the promotions reply, so their text is
        // polled for.
        assertTrue(AppHost.RunUntil(() -> Texts().contains("Slim case for Nova X5"), 10000));
        Pick(R.id.user_details_order_data_payment, "Credit or debit card");
        Pick(R.id.user_details_order_data_delivery, "Courier to your door");
        // Wrapping opens a dialog where each product's wrap quantity is chosen.
        Click(R.id.user_details_order_data_wrapping);
        Dialog wrapping = Shown(R.id.wrapping_dialog_send);
        // The quantity view is clicked to show its spinner before a value is set; index 1 is the
        // spinner's second entry.
        wrapping.findViewById(R.id.grid_item_product_wrap_quantity).performClick();
        ((Spinner) wrapping.findViewById(R.id.grid_item_product_wrap_quantity_spinner)).setSelection(1);
        // Lets the spinner's selection handling run before Send is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        wrapping.findViewById(R.id.wrapping_dialog_send).performClick();
        // The total changes only once the new payment, delivery and wrapping costs are in, so it
        // is polled rather than read once.
        assertTrue(AppHost.RunUntil(() -> Text(R.id.checkout_footer_total).equals("401.00€"), 10000));

        // The guest's details, the terms, the bank's page, then the order
        Next(CheckoutUserDetails.class);
        GuestDetails();
        Next(CheckoutValidateData.class);
        // The terms open in a web dialog; Robolectric's WebView only records the url it was asked
        // to load.
        Click(R.id.checkout_validate_data_terms_view);
        Dialog terms = Shown(R.id.dialog_web);
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.dialog_web)).getLastLoadedUrl().endsWith("/android/terms.php"));
        terms.findViewById(R.id.dialog_web_close).performClick();
        // The terms box is ticked before next, because next on this step places the order.
        Click(R.id.checkout_validate_data_terms_check);
        Click(R.id.checkout_footer_next);
        // Card payment goes through the bank's page in a web dialog, which the helper plays out
        // below.
        PayOnTheBanksPage(Shown(R.id.dialog_web));
        assertTrue(AppHost.RunUntil(() -> Step() instanceof CheckoutThankYou, 20000));
        // A completed order leaves the basket empty.
        assertEquals(0, DataManager.basket.size());
        assertTrue(Texts().stream().anyMatch(t -> t.contains("to eleni@example.com")));

        // The new order is then among the orders: the orders screen finds it by its number
        Matcher code = Pattern.compile("order (\\d{10,12}) to").matcher(String.join(" ", Texts()));
        assertTrue(code.find());
        UrlParser.ParseLink("eshopgr://orders");
        // The orders screen is recognised by its navigator tag.
        assertTrue(AppHost.RunUntil(() -> "orders".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 10000));
        Click(R.id.orders_search);
        // The search button's dialog is the latest one shown.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_order_code)).setText(code.group(1));
        search.findViewById(R.id.dialog_ok).performClick();
        // The order_code view is checked for before its text is read, because it is absent until
        // the order screen is built.
        assertTrue(AppHost.RunUntil(() -> "order".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG)
                && activity.findViewById(R.id.order_code) != null && code.group(1).equals(Text(R.id.order_code)), 10000));
    }

    @Test
    public void aQuantityChangeMovesTheTotals() throws Exception {
        // Opened from the action bar's icon, after the basket dialog has been closed.
        OpenBasket(true, "TEL.1006");
        // One item gives 19.90€, which matches 14.90 with the same 3.50 and 1.50 fees the comment
        // below names.
        assertEquals("19.90€", Text(R.id.checkout_footer_total));

        Click(R.id.grid_item_product_quantity);
        Dialog quantity = Shown(R.id.change_quantity_apply);
        // The plus button raises the quantity from 1 to 2 before Apply is pressed.
        quantity.findViewById(R.id.change_quantity_plus).performClick();
        quantity.findViewById(R.id.change_quantity_apply).performClick();
        // 2 x 14.90 (its Crazy Sundays price) with courier 3.50 and cash on delivery 1.50
        assertTrue(AppHost.RunUntil(() -> Text(R.id.checkout_footer_total).equals("34.80€"), 10000));
        // The line's quantity view shows the new count.
        assertEquals("2", Text(R.id.grid_item_product_quantity));
        assertEquals(2, DataManager.basket.get(0).quantity);
    }

    @Test
    public void aQuantityTypedWhileItsFieldHasTheFocusReachesTheBasket() throws Exception {
        OpenBasket(false, "TEL.1004");
        Click(R.id.grid_item_product_quantity);
        Dialog quantity = Shown(R.id.change_quantity_apply);
        EditText field = quantity.findViewById(R.id.change_quantity_edit);
        // Focus is taken first, so the value is typed while the field has the focus, the case this
        // test is about.
        assertTrue(field.requestFocus());
        field.setText("2");
        quantity.findViewById(R.id.change_quantity_apply).performClick();
        // 2 x 29.90 with courier 3.50 and cash on delivery 1.50
        assertTrue(AppHost.RunUntil(() -> Text(R.id.checkout_footer_total).equals("64.80€"), 10000));
        // The typed quantity reached the basket line itself, not only the shown total.
        assertEquals(2, DataManager.basket.get(0).quantity);

        // A quantity above the line's maximum is lowered to the maximum
        Click(R.id.grid_item_product_quantity);
        quantity = Shown(R.id.change_quantity_apply);
        field = quantity.findViewById(R.id.change_quantity_edit);
        assertTrue(field.requestFocus());
        // One above max_quantity, for example 6 when the maximum is 5.
        field.setText(String.valueOf(DataManager.basket.get(0).max_quantity + 1));
        quantity.findViewById(R.id.change_quantity_apply).performClick();
        // Checked straight after Apply without waiting, so the lowering to the maximum happens on
        // the click itself.
        assertEquals(DataManager.basket.get(0).max_quantity, DataManager.basket.get(0).quantity);
    }

    @Test
    public void validationDropsALineOutOfStockAndLowersAQuantityAboveTheStock() throws Exception {
        // TEL.1003 is out of stock and dropped, while the three adds of HAP.4002 ask for more than
        // its stock and are lowered to 2.
        OpenBasket(false, "TEL.1003", "HAP.4002", "HAP.4002", "HAP.4002");

        assertEquals(1, DataManager.basket.size());
        assertEquals("HAP.4002", DataManager.basket.get(0).id);
        assertEquals(2, DataManager.basket.get(0).quantity);
        // With one line left, the header uses the one-item title string.
        assertEquals(activity.getString(R.string.checkout_basket_title_one_item_in_list), Text(R.id.checkout_header_title));
        assertFalse(Texts().contains("Pixelon 7 smartphone 256GB"));
        // The availability text is shown in Greek.
        assertTrue(Texts().contains("Διαθέσιμο σε 1-3 ημέρες"));
    }

    @Test
    public void anOfferCodeLowersAPriceAndTheRevalidationShowsTheChange() throws Exception {
        OpenBasket(false, "TEL.1001");
        Next(CheckoutOrderDetails.class);
        // Focus is taken, the code typed and the focus dropped, as a user leaving the field would.
        EditText code = activity.findViewById(R.id.user_details_order_data_custom_offer);
        code.requestFocus();
        code.setText("PHONE10");
        code.clearFocus();

        // Next revalidates the basket with the code, and a changed price shows in a dialog instead
        // of the next step.
        Click(R.id.checkout_footer_next);
        Dialog changed = Shown(R.id.dialog_base);
        // The dialog names the changed line by its id and title.
        assertTrue(AppHost.Texts(changed.getWindow().getDecorView()).toString().contains("TEL.1001: Nova X5 smartphone 128GB"));
        changed.dismiss();
        // After the dialog the flow is back on the basket step; Settled waits for its revalidation
        // to finish.
        assertTrue(AppHost.RunUntil(() -> Step() instanceof CheckoutBasketFragment && Settled(), 10000));
        // The lowered price is stored in the basket line and shown on the screen.
        assertEquals("359.10€", DataManager.basket.get(0).price);
        assertTrue(Texts().contains("359.10€"));
    }

    @Test
    public void shippingIsFreeFromTheThreshold() throws Exception {
        // MSC.5001 on its own reaches the free-shipping threshold.
        OpenBasket(false, "MSC.5001");

        assertEquals(activity.getString(R.string.checkout_shipping_without), Text(R.id.checkout_footer_shipping));
        assertEquals("449.00€", Text(R.id.checkout_footer_total));
        // A malformed promotions reply leaves the order details where they are
        CountDownLatch promos = new CountDownLatch(1);
        // Replaces promocheckout on the shared server with an unclosed XML fragment; the latch
        // shows that the app did request it.
        AppHost.Shop().createContext("/android/promocheckout.php", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<items><item>".getBytes());
            exchange.close();
            promos.countDown();
        });
        try {
            Next(CheckoutOrderDetails.class);
            assertTrue(promos.await(10, TimeUnit.SECONDS));
            // RunUntil returns false after 3 s when the step never changes, which is the outcome
            // asserted.
            assertFalse(AppHost.RunUntil(() -> !(Step() instanceof CheckoutOrderDetails), 3000));
        } finally {
            // Removed in finally so the malformed reply is not left on the shared server for later
            // tests in the JVM.
            AppHost.Shop().removeContext("/android/promocheckout.php");
        }
        // The free-delivery note is still shown on the order details after the failed promotions.
        assertTrue(Texts().contains("Free delivery for this order."));
    }

    @Test
    public void anEmptyCardNumberKeepsTheUserDetailsAndTheExpiryComesFromItsDialog() throws Exception {
        OpenBasket(false, "TEL.1001");
        Next(CheckoutOrderDetails.class);
        // Instalment payment asks for the card's details on the user details step.
        Pick(R.id.user_details_order_data_payment, "Card in instalments (card details here)");
        Next(CheckoutUserDetails.class);
        GuestDetails();

        // Next with no card number shows an error dialog and stays on the same step.
        Click(R.id.checkout_footer_next);
        Dialog error = Shown(R.id.dialog_base);
        assertTrue(AppHost.Texts(error.getWindow().getDecorView()).toString().contains(activity.getString(R.string.user_details_empty_card_number)));
        error.dismiss();
        assertTrue(Step() instanceof CheckoutUserDetails);

        Type(R.id.user_details_card_data_number, "4111111111111111");
        Type(R.id.user_details_card_data_cvv, "123");
        Type(R.id.user_details_card_data_owner, "Eleni Guest");
        Type(R.id.user_details_card_data_phone, "6901111111");
        Click(R.id.user_details_card_data_expire);
        Dialog expiry = Shown(R.id.dialog_apply);
        // Two years ahead keeps the expiry in the future; the years list is searched by an Integer
        // tag, which findViewWithTag matches through equals.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        ((ViewGroup) expiry.findViewById(R.id.dialog_list_months)).getChildAt(2).performClick();
        ((ViewGroup) expiry.findViewById(R.id.dialog_list_years)).findViewWithTag(year).performClick();
        expiry.findViewById(R.id.dialog_apply).performClick();
        Next(CheckoutValidateData.class);
        // The validation step shows the expiry as "month - year".
        assertEquals("3 - " + year, Text(R.id.checkout_validate_data_card_expire));
    }

    @Test
    public void aCheckoutParameterFromARemoteCommandReachesCheckoutPhp() throws Exception {
        OpenBasket(false, "PER.2004");
        // The remote command adds campaign with value spring to the extra checkout parameters; "#"
        // separates the name from the value.
        UrlParser.ParseLink("eshopgr://command/add_checkout_param/campaign#spring");

        Next(CheckoutOrderDetails.class);
        // set_checkout_option fills an order option's and the delivery's option's field by its unique_id
        Pick(R.id.user_details_order_data_delivery, "Pick-up locker");
        // Two name#value pairs joined by "&"; "%20" in the value is shown as a space.
        UrlParser.ParseLink("eshopgr://command/set_checkout_option/gift_note#Happy%20birthday&locker#L-204");
        assertTrue(Texts().containsAll(List.of("Happy birthday", "L-204")));
        // Places the order as a guest and returns what checkout.php received.
        Map<String, String> params = OrderAsGuest();
        assertEquals("spring", params.get("campaign"));
        assertEquals("Happy birthday", params.get("gift_note"));
        assertEquals("L-204", params.get("locker"));
        // The extra parameters are cleared once they have been sent with an order.
        assertTrue(CheckoutFragment.extra_checkout_params.isEmpty());
    }

    @Test
    public void eachKindOfOrderOptionKeepsOneChoiceAndARemoteCommandTicksACheckBox() throws Exception {
        OpenBasket(false, "PER.2004");
        Next(CheckoutOrderDetails.class);
        // An option group (radio buttons) and a radio group (check boxes) keep the one chosen, also once a
        // revalidation has rebuilt them
        Tap("Weekdays");
        Tap("Paper bag");
        Pick(R.id.user_details_order_data_payment, "Bank transfer");
        assertTrue(((CheckBox) AppHost.Find(Step(), "Paper bag")).isChecked());
        // Weekend and Box replace the earlier choices, so only "we" and "box" reach the order.
        Tap("Weekend");
        Tap("Box");
        // set_checkout_option on a check box ticks it, not the group's title
        UrlParser.ParseLink("eshopgr://command/set_checkout_option/call_before#1");
        assertTrue(((CheckBox) AppHost.Find(Step(), "Yes")).isChecked());
        assertTrue(Texts().contains("Call me before delivery"));
        Map<String, String> params = OrderAsGuest();
        // The order carries the option's value, not its label.
        assertEquals("we", params.get("window"));
        assertEquals("box", params.get("packing"));
        assertEquals("1", params.get("call_before"));
    }

    // region Helpers

    /**
     * Starts the app with the products put in the basket by the app's add_to_basket link (each showing BasketDialog),
     * opens the basket from the last BasketDialog or from the action bar's basket icon and waits for its validation.
     */
    private void OpenBasket(boolean byIcon, String id, String... more) throws Exception {
        // The server is started before the launch, because the launch link already adds to the
        // basket.
        AppHost.Shop();
        // The add_to_basket launch link puts the product in the basket and shows BasketDialog.
        activity = AppHost.Launch("eshopgr://add_to_basket/id=" + id);
        Dialog dialog = Shown(R.id.basket_dialog_view_basket);
        for (String other : more) {
            // The current dialog is closed before each further add, so Shown finds the new
            // BasketDialog rather than the old one.
            dialog.findViewById(R.id.basket_dialog_close).performClick();
            UrlParser.ParseLink("eshopgr://add_to_basket/id=" + other);
            dialog = Shown(R.id.basket_dialog_view_basket);
        }
        // With byIcon the last dialog is closed and the basket is opened from the action bar
        // instead.
        if (byIcon) dialog.findViewById(R.id.basket_dialog_close).performClick();
        (byIcon ? activity.findViewById(R.id.main_top_actionbar_basket) : dialog.findViewById(R.id.basket_dialog_view_basket)).performClick();
        // The basket counts as validated once every line has a title, the total shows a euro
        // amount and nothing is pending.
        assertTrue(AppHost.RunUntil(() -> Step() instanceof CheckoutBasketFragment && DataManager.basket.stream().allMatch(p -> p.title != null)
                && Text(R.id.checkout_footer_total).contains("€") && Settled(), 20000));
    }

    private void GuestDetails() {
        Type(R.id.user_details_personal_name, "Eleni Guest");
        Type(R.id.user_details_personal_email, "eleni@example.com");
        Type(R.id.user_details_personal_phone, "2101111111");
        Type(R.id.user_details_location_address, "Ermou 1");
        Type(R.id.user_details_location_city, "Athens");
        Type(R.id.user_details_location_tk, "10563");
    }

    /** From the order details, orders as the guest with the terms accepted; the parameters checkout.php got. */
    private Map<String, String> OrderAsGuest() throws Exception {
        Next(CheckoutUserDetails.class);
        GuestDetails();
        Next(CheckoutValidateData.class);
        Click(R.id.checkout_validate_data_terms_check);
        Click(R.id.checkout_footer_next);
        // Placing the order goes through the server, hence the longer 20 s wait.
        assertTrue(AppHost.RunUntil(() -> Step() instanceof CheckoutThankYou, 20000));

        Matcher code = Pattern.compile("order (\\d{10,12}) to").matcher(String.join(" ", Texts()));
        assertTrue(Texts().toString(), code.find());
        // Reads the parameters the server saved for that order code.
        return CheckoutScripts.OrderParams(code.group(1));
    }

    private static View Step() {
        // Gives null outside checkout, so the isInstance checks on it fail instead of throwing.
        return FragmentNavigator.currentFragment instanceof CheckoutFragment ? ((CheckoutFragment) FragmentNavigator.currentFragment).GetStepView() : null;
    }

    private void Next(Class<?> step) throws Exception {
        Click(R.id.checkout_footer_next);
        // The step's class name is the failure message, so a failure shows which step was never
        // reached.
        assertTrue(step.getSimpleName(), AppHost.RunUntil(() -> step.isInstance(Step()) && Settled(), 10000));
    }

    /** The app's requests are over (none for a second) and no basket validation or shipping cost is shown under way. */
    private boolean Settled() {
        // No request for 1000 ms and neither footer progress indicator visible.
        return System.currentTimeMillis() - ShopServer.lastRequest > 1000
                && activity.findViewById(R.id.checkout_footer_total_progress).getVisibility() != View.VISIBLE
                && activity.findViewById(R.id.checkout_footer_shipping_progress).getVisibility() != View.VISIBLE;
    }

    private void Click(int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so work posted by the click has run before the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the order option that shows text. */
    private void Tap(String text) {
        AppHost.Find(Step(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String Text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    private void Type(int id, String text) { ((EditText) activity.findViewById(id)).setText(text); }

    /**
     * Only the fragment container is read, so texts in dialogs and the action bar are left out.
     */
    private List<String> Texts() { return AppHost.Texts(activity.findViewById(R.id.fragment_container)); }

    /** Opens the SpinnerDialog of a picker and chooses the item with that text. */
    private void Pick(int picker, String item) throws Exception {
        Click(picker);
        // The picker shows its choices as an AlertDialog list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(item)) shadowOf(dialog).clickOnItem(i);
        assertTrue(AppHost.RunUntil(this::Settled, 10000));
        // The picker then shows the chosen text.
        assertEquals(item, Text(picker));
    }

    /** The showing dialog that holds the view. */
    private static Dialog Shown(int id) throws Exception {
        // Waits up to 20 s; when no dialog shows, Find returns null to the caller.
        AppHost.RunUntil(() -> Find(id) != null, 20000);
        return Find(id);
    }

    private static Dialog Find(int id) {
        // Searches from the oldest shown dialog, unlike AppHost.DialogWith, and skips those no
        // longer showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        return null;
    }

    /**
     * Robolectric's WebView loads nothing, so the test is its engine: it fetches each page the web pay dialog
     * opens, finishes the load and answers the dialog's script with the page's HTML (a JSON string, as WebView does).
     */
    private static void PayOnTheBanksPage(Dialog dialog) throws Exception {
        WebView web = dialog.findViewById(R.id.dialog_web);
        ShadowWebView shadow = shadowOf(web);
        // Fetches the bank's page at the url the dialog loaded, since the WebView fetches nothing.
        String page = AppHost.Fetch(shadow.getLastLoadedUrl());
        // The first href on the page is taken as the pay link.
        Matcher pay = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, pay.find());
        Finish(web, page);
        // Resolved against the page's url so a relative href works; "&amp;" from the HTML
        // attribute becomes "&" again.
        web.loadUrl(new URL(new URL(shadow.getLastLoadedUrl()), pay.group(1).replace("&amp;", "&")).toString());
        String paid = AppHost.Fetch(shadow.getLastLoadedUrl());
        // Cleared before the paid page finishes, so the check below sees only an order sent
        // because of that finish.
        ShopServer.LAST_PARAMS.remove("checkout.php");
        Finish(web, paid);
        // remove returns the recorded parameters, which are non-null only if checkout.php was
        // called.
        assertTrue(ShopServer.LAST_PARAMS.remove("checkout.php") != null);
        // The paid page finishing again (a reload) sends no second order
        Finish(web, paid);
        assertFalse(ShopServer.LAST_PARAMS.containsKey("checkout.php"));
    }

    private static void Finish(WebView web, String page) {
        ShadowWebView shadow = shadowOf(web);
        // Reports the finished load to the dialog's WebViewClient, which then evaluates its
        // script.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for a quote would be doubled too, so a"b would become "a\\"b" instead of "a\"b".
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + page.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        shadowOf(Looper.getMainLooper()).idle();
    }

    // endregion
}
