package gr.cyravio.eshop.gr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HomeFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ShopServer;

/**
 * The start (not a test): starts the stand-in shop server, launches the app in Robolectric as Android
 * would (ApplicationClass, then MainActivity's launch intent with an optional deep link as its data), runs
 * the main looper until the screen has loaded, writes target/start.png and prints the texts on screen.
 * Run by start.sh: java ... gr.cyravio.eshop.gr.Start [deep link]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.link", args[0]);
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(System.getProperty("start.link"));
        // Home's data, then the screen's: until the shop server has had no request for two seconds.
        AppHost.RunUntil(() -> HomeFragment.last_parse > 0, 30000);
        AppHost.RunUntil(() -> System.currentTimeMillis() - ShopServer.lastRequest > 2000, 30000);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        for (String text : AppHost.Texts(root)) System.out.println("text: " + text);
    }
}
