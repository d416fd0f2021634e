/*
 * Exposes static analytics entry points for screens, events, product clicks and impressions, cart
 * changes, promotions and checkout steps, plus two lookups that turn a checkout step number or a
 * screen tag into a title read from string resources. The tracking methods have empty bodies, so
 * calls to them return without effect. The shorter overloads of SendScreen and SendImpressions
 * only fill in defaults and forward to a fuller overload. The two title lookups are the only
 * methods that produce a value.
 */
package gr.cyravio.eshop.gr.statics;

import android.content.Context;

import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.ArrayList;

/**
 * Analytics hooks. The tracking calls are no-ops in this build.
 */
public class GAnalytics {

    public static boolean send_impressions;
    public static double sample_rate = 50.0;

    /**
     * Resolves the step into a screen name through GetCheckoutStepTitle and passes an empty title;
     * step 3 becomes the ga_screen_checkout_step_3 string, while step 0 or 6 becomes an empty
     * screen name.
     */
    public static void SendScreen(Context context, int step) {
        String screen_name = GetCheckoutStepTitle(step);
        SendScreen(context, screen_name, "");
    }

    private static void GetTracker(Context context) {
    }

    /**
     * Target of SendScreen(Context, int), which always calls it with an empty title.
     */
    public static void SendScreen(Context context, String screen, String title) {
    }

    public static void SendEvent(Context context, String ga_category, String ga_action, String ga_label, long ga_value) {
    }

    public static void SendClick(Context context, String list, Product product, int position) {
    }

    public static void SendImpressions(Context context, String list, Product product) {
        // Wraps the single product in a one-element list so the list overloads handle both the
        // single and the list case.
        ArrayList<Product> product_array = new ArrayList<>();
        product_array.add(product);
        SendImpressions(context, list, product_array);
    }

    public static void SendImpressions(Context context, String list, ArrayList<Product> products) {
        // Defaults the click position to 0 before forwarding.
        SendImpressions(context, list, products, 0);
    }

    public static void SendImpressions(Context context, String list, ArrayList<Product> products, int click_position) {
        // Forwards with no clicked product, passing null as the click object.
        SendImpressions(context, list, products, click_position, null);
    }

    public static void SendImpressions(Context context, String list, ArrayList<Product> products, int click_position, Product click_object) {
    }

    public static void SendCartEvent(Context context, ArrayList<Product> products, boolean checkout) {
    }

    public static void SendECommerceEvent(Context context, ArrayList<Product> products,
                                          boolean added) {
    }

    public static void SendClickPromotion(Context context, Banner banner, int banner_pos) {
    }

    public static void SendImpressionsPromotions(Context context, ArrayList<Banner> banners) {
    }

    public static void SendCheckoutStep(Context context, int step_no) {
    }

    public static void SendCheckoutPurchase(Context context, Order order) {
    }

    /**
     * Maps steps 1 through 5 to their own checkout string resources; any other number, including 0
     * and negatives, falls through the switch and returns an empty string.
     */
    public static String GetCheckoutStepTitle(int step) {
        switch (step) {
            case 1: return Strings.getString(R.string.ga_screen_checkout_step_1);
            case 2: return Strings.getString(R.string.ga_screen_checkout_step_2);
            case 3: return Strings.getString(R.string.ga_screen_checkout_step_3);
            case 4: return Strings.getString(R.string.ga_screen_checkout_step_4);
            case 5: return Strings.getString(R.string.ga_screen_checkout_step_5);
        }
        return "";
    }

    /**
     * Compares the tag against fixed names with case-sensitive equals and returns on the first
     * match; null and unmatched tags, such as "Home", both get ga_screen_default.
     */
    public static String GetScreenTitleByTag(String tag) {
        // Null is tested first because the equals calls below would throw on a null tag.
        if (tag == null) return Strings.getString(R.string.ga_screen_default);
        if (tag.equals("home")) return Strings.getString(R.string.ga_screen_home);
        if (tag.equals("login")) return Strings.getString(R.string.ga_screen_login);
        // "tabber" and "catalogue" share one title, so both report as the same catalogue screen.
        if (tag.equals("tabber")) return Strings.getString(R.string.ga_screen_catelogue);
        if (tag.equals("catalogue")) return Strings.getString(R.string.ga_screen_catelogue);
        // The stockhouse variants of catalogue, category and list map to their separate *_stock
        // titles.
        if (tag.equals("stockhouse")) return Strings.getString(R.string.ga_screen_catelogue_stock);
        if (tag.equals("category")) return Strings.getString(R.string.ga_screen_category);
        if (tag.equals("stockhouse_category")) return Strings.getString(R.string.ga_screen_category_stock);
        if (tag.equals("list")) return Strings.getString(R.string.ga_screen_list);
        if (tag.equals("stockhouse_list")) return Strings.getString(R.string.ga_screen_list_stock);
        if (tag.equals("product")) return Strings.getString(R.string.ga_screen_product);
        if (tag.equals("showcase")) return Strings.getString(R.string.ga_screen_showcase);
        if (tag.equals("preferences")) return Strings.getString(R.string.ga_screen_preferences);
        if (tag.equals("crazy")) return Strings.getString(R.string.ga_screen_crazy);
        if (tag.equals("points")) return Strings.getString(R.string.ga_screen_points);
        if (tag.equals("wishlist")) return Strings.getString(R.string.ga_screen_wishlist);
        if (tag.equals("search")) return Strings.getString(R.string.ga_screen_search);
        if (tag.equals("account")) return Strings.getString(R.string.ga_screen_account);
        if (tag.equals("newsletter")) return Strings.getString(R.string.ga_screen_newsletter);
        if (tag.equals("orders")) return Strings.getString(R.string.ga_screen_orders);
        if (tag.equals("order")) return Strings.getString(R.string.ga_screen_order);
        if (tag.equals("specials")) return Strings.getString(R.string.ga_screen_specials);
        if (tag.equals("wizards")) return Strings.getString(R.string.ga_screen_wizards);
        if (tag.equals("history")) return Strings.getString(R.string.ga_screen_history);
        if (tag.equals("associated_apps")) return Strings.getString(R.string.ga_screen_associated_apps);
        if (tag.equals("checkout")) return Strings.getString(R.string.ga_screen_checkout);
        if (tag.equals("company")) return Strings.getString(R.string.ga_screen_company);
        if (tag.equals("about")) return Strings.getString(R.string.ga_screen_about);
        if (tag.equals("map")) return Strings.getString(R.string.ga_screen_map);
        return Strings.getString(R.string.ga_screen_default);
    }

    public static void SetTrackerDimension(int index, String dimension) {
    }

}
