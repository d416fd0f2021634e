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

import java.io.File;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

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

    /**
     * android.util.Xml's SAX parse runs on Expat, a native library that Robolectric lacks; this shadow (a test
     * class's {@code @Config(shadows = AppHost.ShadowXml.class)}) parses with the JDK's namespace-aware SAX
     * parser instead, as android.sax expects.
     */
    @Implements(android.util.Xml.class)
    public static class ShadowXml {
        @Implementation
        protected static void parse(String xml, ContentHandler handler) throws Exception {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(xml)));
        }
    }
}
