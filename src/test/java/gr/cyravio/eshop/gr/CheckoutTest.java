package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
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

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.CheckoutScripts;

/** A15: the basket and the five checkout steps against the stand-in's productsx, promocheckout, shipping, payurl and checkout scripts. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    private MainActivity activity;

    @Test
    public void guestBuysFromTheBasketIconThroughWebPaymentToThankYou() throws Exception {
        OpenBasket("TEL.1001");
        assertEquals("Nova X5 smartphone 128GB", DataManager.basket.get(0).title);

        // Order details: card on the bank's page, courier, gift wrapping; the promo add-ons of phones show
        Next(CheckoutOrderDetails.class);
        assertTrue(Texts().toString(), AppHost.RunUntil(() -> Texts().contains("Slim case for Nova X5"), 10000));
        Pick(R.id.user_details_order_data_payment, "Credit or debit card");
        Pick(R.id.user_details_order_data_delivery, "Courier to your door");
        Click(R.id.user_details_order_data_wrapping);
        Dialog wrapping = Shown(R.id.wrapping_dialog_send);
        wrapping.findViewById(R.id.grid_item_product_wrap_quantity).performClick();
        shadowOf(Looper()).idle();
        ((android.widget.Spinner) wrapping.findViewById(R.id.grid_item_product_wrap_quantity_spinner)).setSelection(1);
        AppHost.RunUntil(() -> false, 200);
        wrapping.findViewById(R.id.wrapping_dialog_send).performClick();
        assertTrue(AppHost.RunUntil(() -> Text(R.id.checkout_footer_total).equals("401.00€"), 10000));

        // User details of a guest, then the terms, then the bank's page
        Next(CheckoutUserDetails.class);
        Type(R.id.user_details_personal_name, "Eleni Guest");
        Type(R.id.user_details_personal_email, "eleni@example.com");
        Type(R.id.user_details_personal_phone, "2101111111");
        Type(R.id.user_details_location_address, "Ermou 1");
        Type(R.id.user_details_location_city, "Athens");
        Type(R.id.user_details_location_tk, "10563");
        Next(CheckoutValidateData.class);
        Click(R.id.checkout_validate_data_terms_check);
        Click(R.id.checkout_footer_next);
        PayOnTheBanksPage(Shown(R.id.dialog_web));

        assertTrue(AppHost.RunUntil(() -> Step() instanceof CheckoutThankYou, 20000));
        assertEquals(0, DataManager.basket.size());
        assertTrue(Texts().toString(), Texts().stream().anyMatch(t -> t.contains("eleni@example.com")));
    }

    // region Helpers

    /** Starts the app with the product put in the basket by the app's add_to_basket link, opens the basket from BasketDialog and waits for its validation. */
    private void OpenBasket(String id, String... more) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.Shop();
        activity = AppHost.Launch("eshopgr://add_to_basket/id=" + id);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace(System.out));
        Dialog dialog = Shown(R.id.basket_dialog_view_basket);
        for (String other : more) {
            dialog.dismiss();
            UrlParser.ParseLink("eshopgr://add_to_basket/id=" + other);
            dialog = Shown(R.id.basket_dialog_view_basket);
        }
        dialog.findViewById(R.id.basket_dialog_view_basket).performClick();
        assertTrue(AppHost.RunUntil(() -> Step() instanceof CheckoutBasketFragment && DataManager.basket.stream().allMatch(p -> p.title != null)
                && Text(R.id.checkout_footer_total).contains("€") && activity.findViewById(R.id.checkout_footer_shipping_progress).getVisibility() != View.VISIBLE, 20000));
    }

    private static android.os.Looper Looper() { return android.os.Looper.getMainLooper(); }

    private static View Step() {
        return FragmentNavigator.currentFragment instanceof CheckoutFragment ? ((CheckoutFragment) FragmentNavigator.currentFragment).GetStepView() : null;
    }

    private void Next(Class<?> step) throws Exception {
        Click(R.id.checkout_footer_next);
        assertTrue(step.getSimpleName(), AppHost.RunUntil(() -> step.isInstance(Step()), 10000));
        AppHost.RunUntil(() -> false, 500);
    }

    private void Click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper()).idle();
    }

    private String Text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    private void Type(int id, String text) { ((EditText) activity.findViewById(id)).setText(text); }

    private java.util.List<String> Texts() { return AppHost.Texts(activity.findViewById(R.id.fragment_container)); }

    /** Opens the SpinnerDialog of a picker and chooses the item with that text. */
    private void Pick(int picker, String item) throws Exception {
        Click(picker);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(item)) shadowOf(dialog).clickOnItem(i);
        AppHost.RunUntil(() -> false, 500);
        assertEquals(item, Text(picker));
    }

    /** The showing dialog that holds the view. */
    private static Dialog Shown(int id) throws Exception {
        AppHost.RunUntil(() -> Find(id) != null, 20000);
        return Find(id);
    }

    private static Dialog Find(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        return null;
    }

    /**
     * Robolectric's WebView loads nothing, so the test is its engine: it fetches each page the web pay dialog
     * opens, finishes the load and answers the dialog's script with the page's HTML (a JSON string, as WebView does).
     */
    private static void PayOnTheBanksPage(Dialog dialog) throws Exception {
        android.webkit.WebView web = dialog.findViewById(R.id.dialog_web);
        ShadowWebView shadow = shadowOf(web);
        String page = Fetch(shadow.getLastLoadedUrl());
        Matcher pay = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, pay.find());
        Finish(web, page);
        web.loadUrl(new URL(new URL(shadow.getLastLoadedUrl()), pay.group(1).replace("&amp;", "&")).toString());
        Finish(web, Fetch(shadow.getLastLoadedUrl()));
    }

    private static void Finish(android.webkit.WebView web, String page) {
        ShadowWebView shadow = shadowOf(web);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + page.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        shadowOf(Looper()).idle();
    }

    private static String Fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // endregion
}
