/*
 * Exercises the offer screens against ShopServer, reaching each one through Home's grid, the
 * drawer or a deep link, and waiting until the navigator's current fragment has the expected tag
 * before reading any views. The helpers at the end start the app, locate views by their exact
 * shown text, climb to clickable parents and read countdowns and row colours, so the assertions
 * depend on the server's data strings. ShopServer.LAST_PARAMS and lastRequest are the shared state
 * the tests use to tell that a request reached the server and that traffic has since gone quiet.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.ListFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.ApplicationClass;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShopServer;

/** The offer of the day, crazy Sundays, the newsletter and the wizards, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    @Test
    public void theOfferOfTheDayCountsDownAndBuyPutsItInTheBasket() throws Exception {
        MainActivity activity = Home(null);
        // The first of Home's options is the offer of the day
        ((GridView) activity.findViewById(R.id.home_grid)).getChildAt(0).performClick();
        // The wait needs the specials tag, the content view and its visibility together before the
        // countdown and product texts are read.
        assertTrue(AppHost.RunUntil(() -> Showing("specials") && activity.findViewById(R.id.specials_content) != null && activity.findViewById(R.id.specials_content).getVisibility() == View.VISIBLE, 10000));

        TextView time = activity.findViewById(R.id.specials_product_time);
        String first = time.getText().toString();
        // The countdown reads hours, then two-digit minutes and seconds, as in "5h 07m 09s". The
        // next wait only checks that the text changes, not in which direction.
        assertTrue(first, first.matches("\\d+h \\d\\dm \\d\\ds"));
        assertTrue(AppHost.RunUntil(() -> !time.getText().toString().equals(first), 5000));

        String title = ((TextView) activity.findViewById(R.id.specials_product_title)).getText().toString();
        String price = ((TextView) activity.findViewById(R.id.specials_product_price)).getText().toString();
        // Dropping the entry first lets the later wait tell the basket's validation request apart
        // from any earlier productsx.php call.
        ShopServer.LAST_PARAMS.remove("productsx.php");
        activity.findViewById(R.id.specials_add_to_basket).performClick();
        // This is checked right after performClick returns, so the product has to be in the basket
        // before the checkout screen shows.
        assertTrue(DataManager.basket.stream().anyMatch(product -> title.equals(product.title)));
        assertTrue(AppHost.RunUntil(() -> Showing("checkout"), 5000));
        // The basket's validation keeps the offer's price
        assertTrue(AppHost.RunUntil(() -> ShopServer.LAST_PARAMS.containsKey("productsx.php") && System.currentTimeMillis() - ShopServer.lastRequest > 1000, 10000));
        assertEquals(price, DataManager.basket.stream().filter(product -> title.equals(product.title)).findFirst().get().price);
    }

    @Test
    public void crazySundaysShowsItsBannerAndDealsAndADealOpensItsProduct() throws Exception {
        MainActivity activity = Home(null);
        Drawer(activity, "crazy");
        // More than one child means the banner row plus at least one deal: row 0 holds the banner
        // and row 1 the first deal.
        assertTrue(AppHost.RunUntil(() -> Showing("crazy") && activity.findViewById(R.id.fragment_grid) != null && ((ListView) activity.findViewById(R.id.fragment_grid)).getChildCount() > 1, 10000));
        ListView grid = activity.findViewById(R.id.fragment_grid);

        assertTrue(grid.getChildAt(0).findViewById(R.id.crazy_banner_image) != null);
        List<String> deal = AppHost.Texts(grid.getChildAt(1));
        assertTrue(deal.toString(), deal.contains("Fast charger 30W USB-C") && deal.contains("14.90€") && deal.contains("was 24.90€"));

        grid.getChildAt(1).performClick();
        // A deal counts as opened when the product screen's breadcrumb link starts with that
        // deal's product id.
        assertTrue(AppHost.RunUntil(() -> Showing("product") && FragmentNavigator.currentFragment.BREADCRUMB_LINK.startsWith("eshopgr://product/id=TEL.1006"), 5000));
    }

    @Test
    public void crazySundaysLinksTargetIsHighlightedOnTheFirstOpen() throws Exception {
        MainActivity activity = Home("eshopgr://crazy/target=MSC.5002");
        // The deals are downloaded (no cache yet); the target's row shows in the highlight's colour
        assertTrue(AppHost.RunUntil(() -> Showing("crazy") && Highlight(activity.findViewById(R.id.fragment_grid), "Star Racer game") == 0xFFFFF3B0, 30000));
    }

    @Test
    public void theNewsletterShowsItsTilesATileOpensItsLinkAndItsOfferCodeIsKept() throws Exception {
        MainActivity activity = Home("eshopgr://newsletter");
        // The wait ends once a view with id 5002 exists, the view whose parent is tapped below.
        assertTrue(AppHost.RunUntil(() -> Showing("newsletter") && activity.findViewById(5002) != null, 30000));

        assertEquals("This week's newsletter", ((TextView) activity.findViewById(R.id.newsletter_title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.newsletter_offer_code)).getText().toString().contains("NEWS27"));
        assertTrue(DataManager.user.offers.containsKey("NEWS27"));
        // The code must also show up under the "offer" key of Remote.ExtraPostParams. If the key
        // were missing, get would return null and the check would end in an exception rather than
        // a failed assertion.
        assertTrue(Remote.ExtraPostParams.get("offer").contains("NEWS27"));

        // The first tile of the first category is a product's
        ((View) activity.findViewById(5002).getParent()).performClick();
        assertTrue(AppHost.RunUntil(() -> Showing("product") && FragmentNavigator.currentFragment.BREADCRUMB_LINK.startsWith("eshopgr://product/id=TEL.1001"), 5000));

        // Back on the newsletter its tiles are there still; the third, a list's, opens that list
        activity.onBackPressed();
        assertTrue(AppHost.RunUntil(() -> Showing("newsletter") && activity.findViewById(5006) != null, 5000));
        ((View) activity.findViewById(5006).getParent()).performClick();
        // The list screen is checked through the items AppHost reports for ListFragment, passing
        // when any item has id TEL.1006.
        assertTrue(AppHost.RunUntil(() -> AppHost.Items(ListFragment.class).stream().anyMatch(p -> p.id.equals("TEL.1006")), 10000));
    }

    @Test
    public void aWizardsAnswersLeadToTheProductsThatMatch() throws Exception {
        MainActivity activity = Home(null);
        Drawer(activity, "wizards");
        assertTrue(AppHost.RunUntil(() -> Showing("wizards") && Find(activity.findViewById(R.id.wizards_wizards_list), "Laptop finder") != null, 10000));
        ViewGroup wizards = activity.findViewById(R.id.wizards_wizards_list);

        View root = activity.findViewById(R.id.fragment_scroll), products = activity.findViewById(R.id.wizards_product_list);
        // Answers and headers are tapped through Clickable, which climbs from the text view to the
        // nearest ancestor with a click listener.
        Clickable(wizards, "Laptop finder").performClick();
        assertTrue(AppHost.RunUntil(() -> Find(root, "1. Use") != null, 5000));
        Clickable(root, "1. Use").performClick();
        // Answer waits up to 5 seconds for each text before tapping it, which gives each step time
        // to appear after the previous tap.
        Answer(root, "Games and video");
        Answer(root, "Above 700€");

        // The laptop finder groups its products by category, each group opened by its header
        assertTrue(AppHost.RunUntil(() -> Find(products, "Laptops (1)") != null, 5000));
        Clickable(products, "Laptops (1)").performClick();
        assertTrue(AppHost.RunUntil(() -> Find(products, "AirBook 14 laptop") != null, 5000));
        // The price is compared as its full shown text, with two decimals and the euro sign.
        assertTrue(AppHost.Texts(products).contains("899.00€"));
    }

    @Test
    public void theOfferOfTheDaysEndFetchesTheNextOffer() throws Exception {
        MainActivity activity = Home("eshopgr://specials");
        assertTrue(AppHost.RunUntil(() -> Showing("specials") && activity.findViewById(R.id.specials_content) != null && activity.findViewById(R.id.specials_content).getVisibility() == View.VISIBLE, 30000));
        TextView time = activity.findViewById(R.id.specials_product_time);

        // The main looper's clock runs to just before the countdown's end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.max(0, Seconds(time) - 3)));
        // Up to 5 seconds left is accepted, leaving room for ticks around the idle.
        assertTrue(time.getText().toString(), Seconds(time) <= 5);
        // At the end the screen asks the server again and counts down to the next offer
        assertTrue(AppHost.RunUntil(() -> Seconds(time) > 5, 15000));
    }

    @Test
    public void aNewslettersExpiredOfferCodeIsNotKept() throws Exception {
        // The finally block clears the static ApplicationClass.DEBUG_MODE whether or not the
        // asserts pass, so later tests in the JVM start outside debug mode.
        try {
            MainActivity activity = Home("eshopgr://newsletter/debug=1&debugoffer=OFFER26");
            assertTrue(AppHost.RunUntil(() -> Showing("newsletter") && activity.findViewById(R.id.newsletter_web) != null && activity.findViewById(R.id.newsletter_web).getVisibility() == View.VISIBLE, 30000));
            WebView web = activity.findViewById(R.id.newsletter_web);

            assertTrue(((TextView) activity.findViewById(R.id.newsletter_offer_code)).getText().toString().contains("OFFER26"));
            // Robolectric records the URL the WebView was last asked to load, and the assertion
            // compares it in full.
            assertEquals("https://www.store.example/android/newsletter.php?page=26", shadowOf(web).getLastLoadedUrl());
            // The code is shown on screen, yet it must not be added to the user's offers.
            assertFalse(DataManager.user.offers.containsKey("OFFER26"));
        } finally {
            ApplicationClass.DEBUG_MODE = false;
        }
    }

    @Test
    public void aChangedAnswerNarrowsTheProductsAnew() throws Exception {
        // The link's step is the last: the first step's header then opens that step's answers
        MainActivity activity = Home("eshopgr://wizards/id=3&step=2");
        assertTrue(AppHost.RunUntil(() -> Showing("wizards") && Find(activity.findViewById(R.id.fragment_scroll), "1. Room") != null, 30000));
        View root = activity.findViewById(R.id.fragment_scroll), products = activity.findViewById(R.id.wizards_product_list);
        Clickable(root, "1. Room").performClick();
        Answer(root, "Bedroom");
        assertTrue(AppHost.RunUntil(() -> Find(products, "Vista 43 TV") != null, 5000));
        // Find returns null when no view shows the exact text, so the other TV must be absent from
        // the product list.
        assertTrue(Find(products, "Vista 55 4K TV") == null);

        // Back to the first step, once its answers are in again: the other answer lists the other TV only
        TextView before = Find(root, "Living room");
        // Once answered, the step's header reads its title followed by the chosen answer, so that
        // combined text is what gets clicked.
        Clickable(root, "1. Room: Bedroom").performClick();
        assertTrue(AppHost.RunUntil(() -> Find(root, "Living room") != before, 5000));
        Answer(root, "Living room");
        assertTrue(AppHost.RunUntil(() -> Find(products, "Vista 55 4K TV") != null && Find(products, "Vista 43 TV") == null, 5000));

        // The last step's header asks for its products again: they are listed once still
        ShopServer.LAST_PARAMS.remove("wizard.php");
        Clickable(root, "2. TVs").performClick();
        assertTrue(AppHost.RunUntil(() -> ShopServer.LAST_PARAMS.containsKey("wizard.php") && System.currentTimeMillis() - ShopServer.lastRequest > 1000, 10000));
        // Exactly one row for the TV means the repeated request replaced the listed products
        // rather than adding to them.
        assertEquals(1, AppHost.Texts(products).stream().filter("Vista 55 4K TV"::equals).count());
    }

    /**
     * Starts the app, with the deep link if any; without, waits for Home's options.
     */
    private static MainActivity Home(String link) throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(link);
        // A deep link lands on its own screen, so only a launch without one waits for Home's grid
        // to have at least one option.
        if (link == null) assertTrue(AppHost.RunUntil(() -> activity.findViewById(R.id.home_grid) != null && ((GridView) activity.findViewById(R.id.home_grid)).getChildCount() > 0, 30000));
        return activity;
    }

    /** Opens the drawer and taps its item. */
    private static void Drawer(MainActivity activity, String tag) throws Exception {
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.drawer_menu.isDrawerOpen(), 5000));
        ((ViewGroup) activity.findViewById(R.id.main_drawer_list)).findViewWithTag(tag).findViewById(R.id.menu_item_text).performClick();
    }

    /**
     * Checks for null first, so it can be polled before any fragment is current.
     */
    private static boolean Showing(String tag) {
        return FragmentNavigator.currentFragment != null && tag.equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG);
    }

    /** Waits for a step's answer and taps it. */
    private static void Answer(View root, String answer) throws Exception {
        assertTrue(answer, AppHost.RunUntil(() -> Find(root, answer) != null, 5000));
        Clickable(root, answer).performClick();
    }

    /** The TextView below view that shows text, or null. */
    private static TextView Find(View view, String text) {
        // The search is depth-first with children in order, so the first TextView in layout order
        // whose whole text matches is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = Find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The background colour of the list's row that shows text; 0 when none shows it. */
    private static int Highlight(View list, String text) {
        View view = list == null ? null : Find(list, text);
        while (view != null && !(view.getParent() instanceof ListView)) view = (View) view.getParent();
        // The cast expects the row's background to be a GradientDrawable; its colour list's
        // default colour is returned.
        return view == null ? 0 : ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** The nearest view that takes clicks, from the one that shows text up. */
    private static View Clickable(View root, String text) {
        View view = Find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** The countdown's time in seconds. */
    private static long Seconds(TextView time) {
        // Everything except digits and spaces is dropped before splitting. For example, "5h 07m
        // 09s" becomes "5 07 09", which gives 5*3600 + 7*60 + 9 = 18429.
        String[] t = time.getText().toString().replaceAll("[^0-9 ]", "").trim().split(" +");
        // Fewer than three numbers count as 0; an empty text, for instance, splits into a single
        // empty string.
        return t.length < 3 ? 0 : Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2]);
    }
}
