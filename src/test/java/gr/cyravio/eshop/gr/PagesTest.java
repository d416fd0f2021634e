package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.fragments.MapFragment;
import gr.cyravio.eshop.gr.fragments.PreferencesFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.PageScripts;

/**
 * Pick-up points, preferences and debug mode, web pages, error reports and the call centre, each from the
 * app's start; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @After
    public void EndProcess() {
        // The JVM keeps the app's statics from test to test: AppHost.Launch starts the next as a new process, debug mode ends here.
        ApplicationClass.DEBUG_MODE = false;
    }

    /** The points come sorted by the distance from where the device is, one opens in maps, all on the map screen. */
    @Test
    public void pointsAreSortedByDistanceAndOpenInMaps() throws Exception {
        MainActivity activity = Start(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Drawer(activity, "points");
        assertTrue(AppHost.RunUntil(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 20000));

        // The device reports a place in Piraeus
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.9430);
        here.setLongitude(23.6480);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(here);
        GridView grid = FragmentNavigator.currentFragment.getView().findViewById(R.id.fragment_grid);
        assertTrue(AppHost.RunUntil(() -> Names(grid).size() == 5 && Names(grid).get(0).equals("Piraeus store"), 20000));
        // The point without coordinates comes last, with no map button and no distance, in its row and in its dialog
        assertEquals(List.of("Piraeus store", "Athens Centre store", "Marousi locker", "Thessaloniki store", "Heraklion partner"), Names(grid));
        View heraklion = grid.getAdapter().getView(4, null, grid);
        assertEquals(View.INVISIBLE, heraklion.findViewById(R.id.point_view_on_map).getVisibility());
        assertEquals(View.GONE, heraklion.findViewById(R.id.point_distance).getVisibility());
        heraklion.findViewById(R.id.point_view_details).performClick();
        Dialog partner = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, partner.findViewById(R.id.point_distance).getVisibility());
        partner.findViewById(R.id.point_close).performClick();
        assertFalse(partner.isShowing());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.point_distance).getVisibility());

        grid.getChildAt(0).findViewById(R.id.point_view_details).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = AppHost.Texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Nikos Georgiou") && texts.contains("18535"));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        dialog.findViewById(R.id.point_view_on_map).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=37.942,23.6465 (Piraeus store)", maps.getDataString());
        assertFalse(dialog.isShowing());

        FragmentNavigator.currentFragment.getView().findViewById(R.id.points_view_all_to_map).performClick();
        // The map: a marker for each point with coordinates, Thessaloniki north of Piraeus
        assertTrue(AppHost.RunUntil(() -> FragmentNavigator.currentFragment instanceof MapFragment && AppHost.Texts().size() == 4, 5000));
        assertEquals(List.of("Piraeus store", "Athens Centre store", "Marousi locker", "Thessaloniki store"), AppHost.Texts());
        assertTrue(AppHost.Find(AppHost.Screen(), "Thessaloniki store").getTop() < AppHost.Find(AppHost.Screen(), "Piraeus store").getTop());
    }

    /** Settings and push categories stay after a restart, the cache clears, and leaving sends the removed category to push.php. */
    @Test
    public void preferencesStayClearTheCacheAndSendPushCategories() throws Exception {
        MainActivity activity = Start(null);
        Drawer(activity, "preferences");
        View screen = FragmentNavigator.currentFragment.getView();
        ((CheckBox) screen.findViewById(R.id.preferences_sounds)).performClick();
        CheckBox offers = Category(screen, "Offers");
        assertTrue(offers.isChecked());
        offers.performClick();

        File cached = new File(LocalFiles.CacheDirectory + "eshop_test.xml");
        LocalFiles.WriteStringToFile(cached, "<d/>");
        screen.findViewById(R.id.preferences_clear_cache).performClick();
        assertFalse(cached.exists());

        // Leaving sends the category turned off (Offers, id 2)
        Drawer(activity, "home");
        assertTrue(PageScripts.Kept("push_setting").toString(), AppHost.RunUntil(() -> PageScripts.Kept("push_setting").stream().anyMatch(r -> r.get("uuid")
                .equals(Strings.NullToEmpty(Application.UUID)) && r.get("push_id").equals("2") && r.get("enabled").equals("0")), 10000));

        // A restart: a new process starts with the defaults, then the application's start reads the settings
        PreferencesFragment.SOUNDS = false;
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(PreferencesFragment.SOUNDS);
        Drawer(activity, "preferences");
        View again = FragmentNavigator.currentFragment.getView();
        assertTrue(((CheckBox) again.findViewById(R.id.preferences_sounds)).isChecked());
        assertFalse(Category(again, "Offers").isChecked());
        assertTrue(Category(again, "Orders").isChecked());
    }

    /** The debug link turns debug mode on; the drawer then offers DEBUG, which opens the debug dialog. */
    @Test
    public void debugLinkOffersTheDebugDialogInTheDrawer() throws Exception {
        MainActivity activity = Start("eshopgr://command/debug");
        assertTrue(AppHost.RunUntil(() -> ApplicationClass.DEBUG_MODE, 10000));
        Drawer(activity, "DEBUG");
        assertNotNull(Showing(R.id.debug_dialog_gc));
    }

    /**
     * The company page (drawer); its links go back into the app (a web dialog, an image) only when it is opened with
     * deep links on, and close_web closes.
     */
    @Test
    public void companyPageLinksGoBackIntoTheApp() throws Exception {
        MainActivity activity = Start(null);
        Drawer(activity, "company");
        WebView drawer = FragmentNavigator.currentFragment.getView().findViewById(R.id.web_web);
        String url = shadowOf(drawer).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.store.example/android/company_info.php?"));
        String page = AppHost.Fetch(url);
        assertTrue(page, page.contains("Piraeus store") && page.contains("2100000000"));
        // Without deep links an app link is held back
        assertTrue(shadowOf(drawer).getWebViewClient().shouldOverrideUrlLoading(drawer, Link(page, "Shipping costs")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.dialog_web) != null));

        shadowOf(drawer).getWebViewClient().shouldOverrideUrlLoading(drawer, Link(page, "Close"));
        assertTrue(AppHost.RunUntil(() -> "home".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000));

        UrlParser.ParseLink("eshopgr://company/deep_links=true");
        assertTrue(AppHost.RunUntil(() -> "company".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG) && FragmentNavigator.currentFragment.getView() != null, 5000));
        WebView web = FragmentNavigator.currentFragment.getView().findViewById(R.id.web_web);

        // Shipping costs open in a web dialog, whose close link closes it
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Link(page, "Shipping costs")));
        Dialog dialog = Showing(R.id.dialog_web);
        WebView dialogWeb = dialog.findViewById(R.id.dialog_web);
        String shipping = shadowOf(dialogWeb).getLastLoadedUrl();
        assertEquals("https://www.store.example/android/shipping.html", shipping);
        assertTrue(AppHost.Fetch(shipping).contains("Courier to your door: 3.50"));
        shadowOf(dialogWeb).getWebViewClient().shouldOverrideUrlLoading(dialogWeb, Link(AppHost.Fetch(shipping), "Close"));
        assertFalse(dialog.isShowing());

        // An image opens in a web dialog of its own
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Link(page, "Delivery areas"));
        WebView image = Showing(R.id.dialog_web).findViewById(R.id.dialog_web);
        assertTrue(shadowOf(image).getLastLoadDataWithBaseURL().data.contains("<img src=\"https://images.store.example/images/pages/delivery-areas.png?"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Link(page, "Close"));
        assertTrue(AppHost.RunUntil(() -> "home".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000));
    }

    /** The about link shows what's new up to this version, over it the overlay page that home names at start. */
    @Test
    public void aboutLinkAndTheOverlayAtStart() throws Exception {
        Start("eshopgr://about");
        assertTrue(AppHost.RunUntil(() -> "about".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 10000));
        String news = AppHost.Fetch(shadowOf((WebView) FragmentNavigator.currentFragment.getView().findViewById(R.id.web_web)).getLastLoadedUrl());
        assertTrue(news, news.contains("Version 1.0") && !news.contains("Version 2.0"));

        Dialog overlay = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.getWindow().getDecorView().findViewById(android.R.id.content) != null
                && ((ViewGroup) d.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0) instanceof WebView).findFirst().orElse(null);
        assertNotNull(overlay);
        WebView web = (WebView) ((ViewGroup) overlay.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://www.store.example/android/webover.html", url);
        // Its link closes it and opens the page in a web dialog
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Link(AppHost.Fetch(url), "Shipping costs"));
        assertFalse(overlay.isShowing());
        assertEquals("https://www.store.example/android/shipping.html", shadowOf((WebView) Showing(R.id.dialog_web).findViewById(R.id.dialog_web)).getLastLoadedUrl());
    }

    /** An inweb link opens the page in the web screen under its title. */
    @Test
    public void inwebLinkOpensThePage() throws Exception {
        Start("eshopgr://inweb/url=https%3A%2F%2Fwww.store.example%2Fandroid%2Fshipping.html&title=Shipping");
        assertTrue(AppHost.RunUntil(() -> "inweb".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 10000));
        View screen = FragmentNavigator.currentFragment.getView();
        assertEquals("Shipping", ((TextView) screen.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://www.store.example/android/shipping.html", shadowOf((WebView) screen.findViewById(R.id.web_web)).getLastLoadedUrl());
    }

    /** Associated apps list the shop's apps; one not installed opens the store, one installed opens itself. */
    @Test
    public void associatedAppsOpenTheStoreOrTheApp() throws Exception {
        // A link in the running app (a banner's, a page's) opens the list once home has loaded
        MainActivity activity = Start(null);
        UrlParser.ParseLink("eshopgr://associated_apps");
        assertTrue(AppHost.RunUntil(() -> "associated_apps".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 10000));
        ViewGroup list = FragmentNavigator.currentFragment.getView().findViewById(R.id.associated_apps_list);
        assertEquals(List.of("Outlet app", "Service and repairs"), AppHost.Texts(list));
        assertNull(AppHost.DialogWith(R.id.dialog_inner_ring));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("example.store.service");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, Resolve("example.store.service"));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        list.getChildAt(0).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().contains("example.store.outlet"));
        list.getChildAt(1).performClick();
        assertEquals("example.store.service", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /** The user's report (drawer) reaches errors.php and the dialog says it arrived. */
    @Test
    public void errorReportReachesErrorsPhp() throws Exception {
        MainActivity activity = Start(null);
        Drawer(activity, "error_report");
        Dialog dialog = Showing(R.id.error_report_edit);
        ((EditText) dialog.findViewById(R.id.error_report_edit)).setText("The basket shows the wrong total");
        dialog.findViewById(R.id.error_report_send).performClick();
        assertTrue(AppHost.RunUntil(() -> !dialog.isShowing(), 10000));
        assertEquals(activity.getString(R.string.error_report_sent), ShadowToast.getTextOfLatestToast());
        Map<String, String> report = Report("The basket shows the wrong total");
        assertEquals("USER ERROR REPORT", report.get("error_sub"));
        assertEquals(Strings.NullToEmpty(Application.UUID), report.get("uuid"));
    }

    /** An uncaught throwable, an Error too, reaches errors.php through the application's crash handler, and the app starts again. */
    @Test
    public void crashReportReachesErrorsPhp() throws Exception {
        MainActivity activity = Start(null);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        Thread crash = new Thread(() -> { throw new StackOverflowError("Crash on purpose"); });
        crash.start();
        crash.join();
        Map<String, String> report = PageScripts.Kept("error_report").stream().filter(r -> r.get("error_sub").contains("Crash on purpose")).findFirst().orElse(null);
        assertNotNull(report);
        assertTrue(report.get("stack"), report.get("stack").contains("StackOverflowError"));
        // The app starts again on a new task and its crashed process ends
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getFlags() + "", (restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The call centre (action bar) shows no fixed number and dials the company's number that the shop gave. */
    @Test
    public void callCentreDialsTheCompany() throws Exception {
        MainActivity activity = Start(null);
        activity.findViewById(R.id.main_top_actionbar_call).performClick();
        Dialog dialog = Showing(R.id.call_center_dialog_call);
        assertFalse(AppHost.Texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.company_depended_phone)));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        dialog.findViewById(R.id.call_center_dialog_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2100000000", dial.getDataString());
    }

    /** The dialog refuses an empty report; errors.php refuses a blank one that the dialog lets through, and the dialog stays open. */
    @Test
    public void blankErrorReportIsRefused() throws Exception {
        MainActivity activity = Start(null);
        int kept = PageScripts.Kept("error_report").size();
        Drawer(activity, "error_report");
        Dialog dialog = Showing(R.id.error_report_edit);
        dialog.findViewById(R.id.error_report_send).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.getString(R.string.error_report_fill_edit).equals(ShadowToast.getTextOfLatestToast()), 5000));

        ((EditText) dialog.findViewById(R.id.error_report_edit)).setText("   ");
        dialog.findViewById(R.id.error_report_send).performClick();
        // The app's background tasks run one after another: once this one runs, the send is over
        AtomicBoolean sent = new AtomicBoolean();
        Threads.RunOnBackground(() -> sent.set(true));
        assertTrue(AppHost.RunUntil(sent::get, 10000));
        assertTrue(dialog.isShowing());
        assertFalse(activity.getString(R.string.error_report_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(kept, PageScripts.Kept("error_report").size());
    }

    // region Helpers

    /** Launches the app and waits until home has loaded and the splash has handed over. */
    private static MainActivity Start(String link) throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(link);
        assertTrue(AppHost.RunUntil(() -> HomeFragment.last_parse > 0 && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && AppHost.Texts(d.getWindow().getDecorView()).contains("This is a test shop: prices and stock are made up.")), 30000));
        return activity;
    }

    /** Opens the drawer and picks the item with this tag. */
    private static void Drawer(MainActivity activity, String tag) throws Exception {
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.drawer_menu.isDrawerOpen(), 5000));
        View item = ((ViewGroup) activity.findViewById(R.id.main_drawer_list)).findViewWithTag(tag);
        assertEquals(tag, View.VISIBLE, item.getVisibility());
        item.findViewById(R.id.menu_item_text).performClick();
        AppHost.RunUntil(() -> FragmentNavigator.currentFragment != null && tag.equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000);
    }

    /** The showing dialog that holds a view with this id, waiting for it. */
    private static Dialog Showing(int id) throws Exception {
        Dialog[] found = new Dialog[1];
        AppHost.RunUntil(() -> (found[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(id) != null)
                .reduce((a, b) -> b).orElse(null)) != null, 5000);
        assertNotNull(found[0]);
        return found[0];
    }

    /** The names of the grid's rows, as its adapter makes them (the grid itself holds only the rows on screen). */
    private static List<String> Names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.point_name)).getText().toString());
        return names;
    }

    private static CheckBox Category(View screen, String title) {
        ViewGroup list = screen.findViewById(R.id.preferences_notifications_container);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((CheckBox) list.getChildAt(i)).getText().toString().equals(title)) return (CheckBox) list.getChildAt(i);
        throw new AssertionError("no category " + title);
    }

    private static Map<String, String> Report(String message) throws Exception {
        Map<String, String>[] found = new Map[1];
        AppHost.RunUntil(() -> (found[0] = PageScripts.Kept("error_report").stream().filter(r -> r.get("error_message").equals(message)).findFirst().orElse(null)) != null, 5000);
        assertNotNull(found[0]);
        return found[0];
    }

    /** What the package manager finds for an installed app's launcher activity. */
    private static ResolveInfo Resolve(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    /** The page at url, as the web view would get it from the shop. */
    /** The href of the page's link with this text. */
    private static String Link(String page, String text) {
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(page);
        assertTrue(text, m.find());
        return m.group(1);
    }

    // endregion
}
