package gr.cyravio.eshop.gr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galneno.controls.statics.Application;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpsServer;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.Product;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServer;

/**
 * Starts the app as Android does, for the start and the tests: the stand-in shop server (once per JVM,
 * kept in the system properties so that every Robolectric sandbox sees the same one), the manifest's
 * content provider (Robolectric does not create providers), then MainActivity's launch intent; and the
 * ways the tests look at and touch its screens.
 */
final class AppHost {

    static HttpsServer Shop() throws Exception {
        HttpsServer server = (HttpsServer) System.getProperties().get("stubs.shop");
        if (server == null) {
            server = ShopServer.start(new File("target/shop"), 443);
            System.getProperties().put("stubs.shop", server);
        }
        return server;
    }

    static MainActivity Launch(String link) {
        // A test before this one in the JVM left the app's statics as its process would keep them: the launch
        // starts as in a new process, with the navigator and the loading dialog free of the old activity and home
        // loading behind the splash.
        if (FragmentNavigator.isInitialized()) {
            FragmentNavigator.Destroy();
            HomeFragment.is_loaded = false;
            try {
                java.lang.reflect.Field loading = LoadingDialog.class.getDeclaredField("dialogThis");
                loading.setAccessible(true);
                loading.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "gr.cyravio.eshop.gr.com.squareup.picasso");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock with it, until done holds or the time (ms) is up; returns done's last
     * answer. Each step draws the current activity's window as a frame would, which moves running scrolls
     * such as the drawer's slide.
     */
    static boolean RunUntil(BooleanSupplier done, long time) throws InterruptedException {
        long end = System.currentTimeMillis() + time;
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (Application.current_activity != null) Application.current_activity.getWindow().getDecorView().draw(frame);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The texts of the visible TextViews below view, in layout order. */
    static List<String> Texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(Texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Fails, with the screen and its texts, unless done holds within the time (ms). */
    static void Wait(String what, BooleanSupplier done, long time) throws InterruptedException {
        if (!RunUntil(done, time)) fail("no " + what + " on " + FragmentNavigator.currentFragment + ": " + Texts());
    }

    /** The current screen's view, or null. */
    static View Screen() { return FragmentNavigator.currentFragment == null ? null : FragmentNavigator.currentFragment.getView(); }

    /** The texts on the current screen. */
    static List<String> Texts() { return Screen() == null ? new ArrayList<>() : Texts(Screen()); }

    /** The products of a list screen of type screen, as its grid's adapter binds them; none on another screen. */
    static List<Product> Items(Class<?> screen) {
        List<Product> items = new ArrayList<>();
        if (!screen.isInstance(FragmentNavigator.currentFragment) || Screen() == null) return items;
        AbsListView grid = Screen().findViewById(R.id.fragment_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            items.add((Product) grid.getAdapter().getView(i, null, grid).getTag(R.string.tag_structure));
        return items;
    }

    /** The window of the last shown dialog, still showing, that has the view id; null when none. */
    static View DialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().findViewById(id) != null) return shown.get(i).getWindow().getDecorView();
        return null;
    }

    /** Clicks the nearest clickable view around the first visible text equal to text; false when there is none. */
    static boolean Click(View root, String text) {
        View view = Find(root, text);
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view != null && view.performClick();
    }

    /** The first visible TextView below view that shows text, or null. */
    static View Find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = Find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The body of a page, read from the stand-in as a browser would. */
    static String Fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
