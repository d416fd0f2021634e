/*
 * Robolectric tests that drive the app through deep links passed to UrlParser.ParseLink, with a
 * stub shop server that records, in ShopServer.LAST_PARAMS, the parameters of the latest request
 * to each script, and in ShopServer.lastRequest, when the latest request came. Start launches the
 * app and records every resumed fragment in RESUMED. Open, OpensDialog and Request then parse one
 * link each and wait for its screen, dialog or request. Settle follows most steps so that one
 * link's requests or self-closing screen can't spill into the next check. Tests share static
 * state: RESUMED, DataManager.user and ApplicationClass.DEBUG_MODE.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.galneno.controls.objects.Fragment;
import com.galneno.controls.statics.LocalFiles;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;

import java.io.File;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.ShopServer;

/**
 * Deep links open their screens and remote commands do what their code says; the extras of a link, the
 * url params and the offers reach the shop; home's option badges. History lists the visited screens and
 * reopens one.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    /** The screens that have been resumed. */
    private static final Set<androidx.fragment.app.Fragment> RESUMED = ConcurrentHashMap.newKeySet();

    /**
     * Launches straight into a link without Start, so no home-loaded wait or resume tracking
     * happens first.
     */
    @Test
    public void aDeepLinkOpensItsScreenAfterHome() throws Exception {
        // The shop stub is set up before every launch, as Start does too.
        AppHost.Shop();
        AppHost.Launch("eshopgr://catalog");
        // The 30000 ms limit leaves room for home to load before the linked screen opens over it.
        assertTrue(AppHost.RunUntil(() -> Shown("catalogue"), 30000));
    }

    @Test
    public void everyScreenTagOpensItsScreen() throws Exception {
        Start(null);
        // Each pair is an expected NAVIGATOR_TAG and a link that must open it; several links use
        // other names than their tag, such as catsx for catalogue, item for product, vitrina for
        // showcase and basket for checkout.
        String[][] screens = { { "tabber", "eshopgr://tabber" }, { "catalogue", "eshopgr://catsx" }, { "stockhouse", "eshopgr://stockhouse" },
                { "category", "eshopgr://category/cat=1" }, { "stockhouse_category", "eshopgr://stock_category/cat=Phones" },
                { "list", "eshopgr://listx/id=11" }, { "stockhouse_list", "eshopgr://stockhouse_list/id=s1" },
                { "product", "eshopgr://item/id=TEL.1001" }, { "showcase", "eshopgr://vitrina/id=11" }, { "preferences", "eshopgr://preferences" },
                { "crazy", "eshopgr://crazy_sundays" }, { "points", "eshopgr://eshop_points" }, { "wishlist", "eshopgr://wish_list" },
                { "search", "eshopgr://search" }, { "account", "eshopgr://account" }, { "checkout", "eshopgr://basket" },
                { "newsletter", "eshopgr://newsletter" }, { "orders", "eshopgr://orders" }, { "order", "eshopgr://order/id=2605101030" },
                { "specials", "eshopgr://eshopspecials" }, { "wizards", "eshopgr://wizard" }, { "history", "eshopgr://history" },
                { "associated_apps", "eshopgr://associated_apps" }, { "company", "eshopgr://company" }, { "about", "eshopgr://about" },
                { "inweb", "eshopgr://inweb/url=https%3A%2F%2Fwww.store.example%2Fandroid%2Fterms.php" }, { "home", "eshopgr://mainscreen" } };
        // Screens open one after another in this order, and home is last, so the run ends back on
        // home.
        for (String[] screen : screens) Open(screen[1], screen[0]);

        // Web dialog, product list dialog and message box
        assertTrue(OpensDialog("eshopgr://inwebdialog/url=https%3A%2F%2Fwww.store.example%2Fandroid%2Fterms.php", null));
        // The list dialog's url is percent-encoded twice (%253A decodes to %3A), so it still
        // carries an encoded url after the link's own decoding; its title must appear in the
        // dialog.
        assertTrue(OpensDialog("eshopgr://list_dialog/url=https%253A%252F%252Fwww.store.example%252Fandroid%252Flistx.php%253Fid%253D11&title=Deals", "Deals"));
        // The + in the text must reach the dialog as a space, so it shows "Welcome back".
        assertTrue(OpensDialog("eshopgr://message/title=Hello&text=Welcome+back", "Welcome back"));
    }

    @Test
    public void remoteCommandsDoWhatTheirCodeSays() throws Exception {
        MainActivity activity = Start(null);
        File cached = new File(LocalFiles.CacheDirectory + "eshop_list_x.xml");
        File[] files = { new File(LocalFiles.FilesDirectory + "a.txt"), new File(LocalFiles.FilesDirectory + "b.txt"), new File(LocalFiles.FilesDirectory + "c.txt") };
        // createNewFile returns false when the file already exists, so this also fails if an
        // earlier run left any of them behind.
        for (File f : new File[] { cached, files[0], files[1], files[2] }) assertTrue(f.createNewFile());

        // clear_cache must remove the cached list file from the cache directory.
        UrlParser.ParseLink("eshopgr://command/clear_cache");
        assertFalse(cached.exists());
        // File names after delete_file are split at &, so a.txt and b.txt go while c.txt, never
        // named, stays.
        UrlParser.ParseLink("eshopgr://command/delete_file/a.txt&b.txt");
        assertFalse(files[0].exists() || files[1].exists());
        assertTrue(files[2].exists());

        UrlParser.ParseLink("eshopgr://command/debug");
        assertTrue(ApplicationClass.DEBUG_MODE);
        // The debug flag is static, so it is switched off again before the rest of the tests run.
        ApplicationClass.DEBUG_MODE = false;

        Open("eshopgr://catalogue", "catalogue");
        Open("eshopgr://history", "history");
        // back must leave history and return to the screen opened before it.
        UrlParser.ParseLink("eshopgr://command/back");
        assertTrue(AppHost.RunUntil(() -> Shown("catalogue"), 5000));

        DataManager.user.name = "Maria";
        DataManager.user.isLoggedIn = true;
        // clear_account must both log the user out and drop the stored name.
        UrlParser.ParseLink("eshopgr://command/clear_account");
        assertFalse(DataManager.user.isLoggedIn);
        assertNull(DataManager.user.name);

        // commit writes each preferences file at once, so clear_all finds the values already on
        // disk.
        for (String prefs : new String[] { "accountdata", "preferences_data", "search" }) activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        UrlParser.ParseLink("eshopgr://command/clear_all");
        // The preferences name is the assertion message, so a failure says which file was not
        // emptied.
        for (String prefs : new String[] { "accountdata", "preferences_data", "search" }) assertTrue(prefs, activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll().isEmpty());

        // close_application must both kill the process, as the shadow records it, and finish the
        // activity.
        UrlParser.ParseLink("eshopgr://command/close_application");
        assertTrue(AppHost.RunUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlParamsAndOffersGoWithTheNextRequests() throws Exception {
        Start(null);
        // The parameter is written as name#value; once added it must go with each later request
        // until it is deleted.
        UrlParser.ParseLink("eshopgr://command/add_url_param/campaign#spring");
        assertEquals("spring", Request("eshopgr://category/cat=1").get("campaign"));
        UrlParser.ParseLink("eshopgr://command/del_url_param/campaign");
        assertFalse(Request("eshopgr://category/cat=2").containsKey("campaign"));

        // An offer is kept with its expiry date among the user's offers, which every request sends.
        UrlParser.ParseLink("eshopgr://command/add_offer/SPRING10#" + LocalDate.now().plusDays(10));
        // Offers map each code to its expiry date in LocalDate's yyyy-MM-dd form.
        assertEquals(LocalDate.now().plusDays(10).toString(), DataManager.user.offers.get("SPRING10"));
        assertEquals("SPRING10", Request("eshopgr://category/cat=3").get("offer"));
        UrlParser.ParseLink("eshopgr://command/del_offer/SPRING10");
        assertTrue(DataManager.user.offers.isEmpty());
        assertFalse(Request("eshopgr://category/cat=4").containsKey("offer"));

        // A code without a date is kept for the default 30 days, with the dated code after it
        UrlParser.ParseLink("eshopgr://command/add_offer/WELCOME&SUMMER5#" + LocalDate.now().plusDays(7));
        // Codes are split at &, and the date after # belongs to the last code only, so WELCOME
        // gets today plus 30 days and SUMMER5 today plus 7.
        assertEquals(LocalDate.now().plusDays(30).toString(), DataManager.user.offers.get("WELCOME"));
        assertEquals(LocalDate.now().plusDays(7).toString(), DataManager.user.offers.get("SUMMER5"));
        UrlParser.ParseLink("eshopgr://command/del_offer/WELCOME&SUMMER5");
        assertTrue(DataManager.user.offers.isEmpty());

        // A link's offer with its date is kept and sent too
        assertEquals("LINK7", Request("eshopgr://category/cat=5/Gaming///offer=LINK7/offer_date=" + LocalDate.now().plusDays(5)).get("offer"));
        assertEquals(LocalDate.now().plusDays(5).toString(), DataManager.user.offers.get("LINK7"));
    }

    @Test
    public void aLinksExtraArgumentsReachTheShop() throws Exception {
        Start(null);
        // Each pair is a link with an extra ref argument and the server script whose request must
        // carry it.
        String[][] screens = { { "eshopgr://category/cat=1&ref=mail", "subcatsx.php" }, { "eshopgr://crazy/ref=mail", "crazysundays.php" },
                { "eshopgr://newsletter/ref=mail", "newsletter.php" }, { "eshopgr://order/id=2605101030&ref=mail", "status.php" },
                { "eshopgr://product/id=TEL.1001&ref=mail", "itemx.php" }, { "eshopgr://wizards/ref=mail", "wizard.php" } };
        for (String[] screen : screens) {
            // The old entry is removed first, so a request from an earlier link can't satisfy the
            // wait.
            ShopServer.LAST_PARAMS.remove(screen[1]);
            UrlParser.ParseLink(screen[0]);
            assertTrue(screen[0], AppHost.RunUntil(() -> ShopServer.LAST_PARAMS.containsKey(screen[1]), 10000));
            assertEquals(screen[0], "mail", ShopServer.LAST_PARAMS.get(screen[1]).get("ref"));
            // Settling keeps this screen's requests from landing under the next link's script.
            Settle();
        }
    }

    @Test
    public void homeOptionBadgesShowUntilTheOptionIsTapped() throws Exception {
        MainActivity activity = Start(null);
        ViewGroup grid = activity.findViewById(R.id.home_grid);
        // The specials option (the first) has a badge and a version; the others have none.
        View badge = grid.getChildAt(0).findViewById(R.id.home_grid_item_badge);
        // Only the first option's badge is checked as VISIBLE; the second's must be INVISIBLE.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.home_grid_item_badge).getVisibility());

        // Tapping the first option must open specials at once, without waiting.
        grid.getChildAt(0).performClick();
        assertEquals("specials", FragmentNavigator.currentFragment.NAVIGATOR_TAG);
        Settle();
        Open("eshopgr://home", "home");
        // Home rebuilds its grid when shown again, so the wait also needs its options back before
        // the badge is read.
        assertTrue(AppHost.RunUntil(() -> Shown("home") && ((ViewGroup) activity.findViewById(R.id.home_grid)).getChildCount() > 0, 10000));
        // After the tap the first option's badge stays INVISIBLE.
        assertEquals(View.INVISIBLE, ((ViewGroup) activity.findViewById(R.id.home_grid)).getChildAt(0).findViewById(R.id.home_grid_item_badge).getVisibility());
    }

    @Test
    public void historyListsTheVisitedScreensAndReopensOne() throws Exception {
        MainActivity activity = Start(null);
        Open("eshopgr://catalogue", "catalogue");
        Open("eshopgr://company", "company");

        // The history entry is reached the way a user would, through the drawer menu, not by a
        // link.
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.drawer_menu.isDrawerOpen(), 5000));
        ((ViewGroup) activity.findViewById(R.id.main_drawer_list)).findViewWithTag("history").findViewById(R.id.menu_item_text).performClick();
        assertTrue(AppHost.RunUntil(() -> Shown("history"), 5000));

        ViewGroup list = activity.findViewById(R.id.history_list);
        String catalogue = activity.getString(R.string.catalogue_fragment_title), company = activity.getString(R.string.web_company_title);
        // Only the two screens opened here are listed, so home from launch does not appear.
        assertEquals(2, AppHost.Texts(list).size());
        // The newest visit comes first: company, then catalogue.
        assertTrue(AppHost.Texts(list).toString(), AppHost.Texts(list).get(0).startsWith(company));
        assertTrue(AppHost.Texts(list).toString(), AppHost.Texts(list).get(1).startsWith(catalogue));
        // Only TextView rows whose text starts with the catalogue title are tapped.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView && ((TextView) list.getChildAt(i)).getText().toString().startsWith(catalogue)) list.getChildAt(i).performClick();
        assertTrue(AppHost.RunUntil(() -> Shown("catalogue"), 5000));
    }

    /** Launches the app with link as a new process would and waits until home has loaded its options. */
    private static MainActivity Start(String link) throws Exception {
        // The stub must be set up before launch, since home requests its data while loading.
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(link);
        // The callback is registered after launch, so it records only fragments resumed from here
        // on; false leaves child fragment managers out.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, androidx.fragment.app.Fragment fragment) { RESUMED.add(fragment); }
        }, false);
        // Home counts as loaded only once its flag is set and its grid has at least one option.
        assertTrue(AppHost.RunUntil(() -> HomeFragment.is_loaded && activity.findViewById(R.id.home_grid) != null
                && ((ViewGroup) activity.findViewById(R.id.home_grid)).getChildCount() > 0, 30000));
        return activity;
    }

    /**
     * True only while the navigator's current screen has this tag and is resumed; false while no
     * screen is current.
     */
    private static boolean Shown(String tag) {
        return FragmentNavigator.currentFragment != null && tag.equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG) && FragmentNavigator.currentFragment.isResumed();
    }

    /**
     * Opens link and checks that it opens the screen tag. A screen whose server script is missing closes itself
     * again, even at once: it counts once resumed. Then settles, so that its closing can't close the next screen.
     */
    private static void Open(String link, String tag) throws Exception {
        // ParseLink returns the opened screen, or null when the link opens none.
        Fragment screen = (Fragment) UrlParser.ParseLink(link);
        // A null screen compares as a null tag, so a link that opens nothing fails with the link
        // as message.
        assertEquals(link, tag, screen == null ? null : screen.NAVIGATOR_TAG);
        // The wait checks this exact instance, so an earlier screen with the same tag can't
        // satisfy it.
        assertTrue(link, AppHost.RunUntil(() -> RESUMED.contains(screen), 10000));
        Settle();
    }

    /** Runs until the app's requests are over. */
    private static void Settle() throws Exception {
        // The result is ignored: if requests keep coming for 20 s the test goes on anyway; quiet
        // means 1.5 s since the last request.
        AppHost.RunUntil(() -> System.currentTimeMillis() - ShopServer.lastRequest > 1500, 20000);
    }

    /**
     * Whether link shows a new dialog, with text among its texts when text is given. A list dialog whose list
     * can't be read closes again, even at once: it counts once shown.
     */
    private static boolean OpensDialog(String link, String text) throws Exception {
        // Comparing against the latest dialog by identity means a dialog already on screen can't
        // count as the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        UrlParser.ParseLink(link);
        // With no text given, any new dialog is enough.
        return AppHost.RunUntil(() -> ShadowDialog.getLatestDialog() != before
                && (text == null || AppHost.Texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text)), 5000);
    }

    /** The parameters of the category screen's request that link makes. */
    private static Map<String, String> Request(String link) throws Exception {
        // Clearing first ensures the map returned is this link's request, not an earlier one.
        ShopServer.LAST_PARAMS.remove("subcatsx.php");
        UrlParser.ParseLink(link);
        assertTrue(link, AppHost.RunUntil(() -> ShopServer.LAST_PARAMS.containsKey("subcatsx.php"), 10000));
        // Settling before returning keeps this link's later requests out of the next call.
        Settle();
        return ShopServer.LAST_PARAMS.get("subcatsx.php");
    }
}
