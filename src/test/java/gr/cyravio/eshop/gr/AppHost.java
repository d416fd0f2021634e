package gr.cyravio.eshop.gr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galneno.controls.statics.Application;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpsServer;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.ShopServer;

/**
 * Starts the app as Android does, for the start and the tests: the stand-in shop server (once per JVM,
 * kept in the system properties so that every Robolectric sandbox sees the same one), the manifest's
 * content provider (Robolectric does not create providers), then MainActivity's launch intent.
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
}
