/*
 * Starts each case from outside the app's activities. Send broadcasts a push bundle straight to
 * PushReceiver, and Shown reads back the first active notification. The widget cases place a
 * widget through Start.WidgetHost and poll its Loaded check, while the icon case launches command
 * links and reads Start.LauncherEntries. The two shadows named in the Config annotation are what
 * let Robolectric host the widget and its rows. Every test starts ShopServer through AppHost.Shop,
 * and one of them stops it partway through.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.activities.NotificationActivity;
import gr.cyravio.eshop.gr.services.PushReceiver;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PushScripts;

/**
 * The cases that start outside the app's screens: a push message becomes its notification, the launcher's widget
 * shows the deal of the day and the Crazy Sundays, and the icon command switches the launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.WidgetHost.class, Start.WidgetRows.class })
public class OutsideTest {

    @Test
    public void pushMessageIsShownAsItsNotificationWithItsImage() throws Exception {
        AppHost.Shop();
        Send(Start.Message("2"));
        assertTrue(AppHost.RunUntil(() -> Shown() != null, 30000));

        Notification n = Shown();
        assertEquals("Offer of the day", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Quiet Pro headphones at a new price.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        View image = Start.Applied(n.bigContentView, 320, 256);
        // The big content view is applied at 320 by 256, so its texts and image can be read like a
        // laid-out view.
        assertEquals("[99,00 €, Noise-cancelling wireless headphones]", AppHost.Texts(image).toString());
        assertNotNull(((BitmapDrawable) ((ImageView) image.findViewById(R.id.notification_image_image)).getDrawable()).getBitmap());
    }

    @Test
    public void pushWithoutIdOrMessageIsIgnored() throws Exception {
        AppHost.Shop();
        // Both bundles start as full copies of message 2; one loses its "a" key and the other its
        // "message" key.
        Bundle noId = Start.Message("2"), noMessage = Start.Message("2");
        noId.remove("a");
        noMessage.remove("message");
        Send(noId);
        Send(noMessage);
        // A valid message is sent last. The first notification shown has to be this one, which
        // shows that neither broken bundle produced a notification.
        Send(Start.Message("1"));
        assertTrue(AppHost.RunUntil(() -> Shown() != null, 30000));
        assertEquals("Your order has shipped", Shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void tapOnTheNotificationMarksItReadAndOpensItsLink() throws Exception {
        AppHost.Shop();
        Send(Start.Message("3"));
        assertTrue(AppHost.RunUntil(() -> Shown() != null, 30000));

        Shown().contentIntent.send();
        // Sending the content intent only records the start, so the activity is built from the
        // next started intent to make NotificationActivity actually run.
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertTrue(AppHost.RunUntil(() -> PushScripts.isRead("3"), 10000));
        assertEquals("eshopgr://list/id=11", Start.Opened());
    }

    @Test
    public void widgetUpdateShowsTheDealOfTheDay() throws Exception {
        AppHost.Shop();
        AppWidgetHostView widget = Start.WidgetHost.Place(RuntimeEnvironment.getApplication());
        assertTrue(AppHost.RunUntil(() -> Start.WidgetHost.Loaded(widget), 30000));

        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_specials).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_crazy).getVisibility());
        List<String> texts = AppHost.Texts(widget.findViewById(R.id.widget_specials));
        // The title line has to end in a product id in brackets, and any one of the four listed
        // ids is accepted.
        assertTrue(texts.toString(), texts.get(0).matches(".+ \\[(TLS\\.3003|HAP\\.4001|TEL\\.1002|PER\\.2003)]"));
        assertTrue(texts.toString(), texts.get(1).matches("was \\d+\\.\\d\\d€") && texts.get(2).matches("\\d+\\.\\d\\d€"));
        assertNotNull(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_specials_image)).getDrawable()).getBitmap());
    }

    @Test
    public void widgetUpdateWithTheShopDownKeepsItsDataUncovered() throws Exception {
        AppHost.Shop();
        AppWidgetHostView widget = Start.WidgetHost.Place(RuntimeEnvironment.getApplication());
        assertTrue(AppHost.RunUntil(() -> Start.WidgetHost.Loaded(widget), 30000));
        List<String> texts = AppHost.Texts(widget.findViewById(R.id.widget_specials));
        // The app's background tasks run one after another: once this one runs, every placed widget's download is over
        AtomicBoolean over = new AtomicBoolean();
        Threads.RunOnBackground(() -> over.set(true));
        assertTrue(AppHost.RunUntil(over::get, 30000));
        // The shop goes down; the next test starts a new one.
        AppHost.Shop().stop(0);
        System.getProperties().remove("stubs.shop");
        // The update drops the cached download as it covers the widget, then fails
        widget.findViewById(R.id.widget_update).performClick();
        File cached = new File(LocalFiles.CacheDirectory + "eshop_specials.xml");
        // The cached file disappearing shows that the update has begun; the Loaded wait after it
        // marks its end.
        assertTrue(AppHost.RunUntil(() -> !cached.exists(), 10000));
        assertTrue(AppHost.RunUntil(() -> Start.WidgetHost.Loaded(widget), 30000));
        // The texts read before the shop went down must still be shown unchanged.
        assertEquals(texts, AppHost.Texts(widget.findViewById(R.id.widget_specials)));
    }

    @Test
    public void widgetTabShowsTheCrazySundaysAndAnItemOpensItsProduct() throws Exception {
        AppHost.Shop();
        AppWidgetHostView widget = Start.WidgetHost.Place(RuntimeEnvironment.getApplication());
        assertTrue(AppHost.RunUntil(() -> Start.WidgetHost.Loaded(widget), 30000));

        widget.findViewById(R.id.widget_header_crazy).performClick();
        ListView list = widget.findViewById(R.id.widget_crazy);
        assertTrue(AppHost.RunUntil(() -> Start.WidgetHost.Loaded(widget) && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 30000));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_specials).getVisibility());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("[Fast charger 30W USB-C, TEL.1006, Chargers, was 24.90€, 14.90€]", AppHost.Texts(list.getChildAt(0)).toString());

        // The launcher binds the next row too, as a scroll would: the first row still opens its own product
        list.getAdapter().getView(1, null, list);
        // The click comes after getView has bound position 1, so the opened link shows whether the
        // click follows row 0's position or the last row bound.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("eshopgr://product/id=TEL.1006", Start.Opened());
    }

    @Test
    public void iconCommandSwitchesTheLauncherEntryAndBack() throws Exception {
        AppHost.Shop();
        // The splash hands the link over once home has loaded
        AppHost.Launch("eshopgr://command/set_app_icon/gr.cyravio.eshop.gr.activities.AliasChristmas");
        // Comparing the list's text checks at once that the alias is the only launcher entry and
        // that it is the alias expected.
        assertTrue(AppHost.RunUntil(() -> Start.LauncherEntries().toString().equals("[gr.cyravio.eshop.gr.activities.AliasChristmas]"), 30000));
        // The alias takes the app's links, the one back to the default icon too
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("eshopgr://command/set_app_icon/default")).addCategory(Intent.CATEGORY_BROWSABLE);
        // A browsable view intent for the app's scheme must resolve to the alias, so links still
        // reach the app while the alias is the launcher entry.
        assertEquals("gr.cyravio.eshop.gr.activities.AliasChristmas", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        AppHost.Launch("eshopgr://command/set_app_icon/default");
        assertTrue(AppHost.RunUntil(() -> Start.LauncherEntries().toString().equals("[gr.cyravio.eshop.gr.activities.MainActivity]"), 30000));
    }

    /** Hands the push receiver a message as the push service does. */
    private static void Send(Bundle message) {
        Context app = RuntimeEnvironment.getApplication();
        // An explicit intent for PushReceiver that carries the message's extras.
        app.sendBroadcast(new Intent(app, PushReceiver.class).putExtras(message));
    }

    /** The notification Android holds, or null. */
    private static Notification Shown() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Only the first active notification is read, so where several are shown, the one the
        // manager lists first is checked.
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }
}
