package gr.cyravio.eshop.gr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.activities.NotificationActivity;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.services.HomescreenWidget;
import gr.cyravio.eshop.gr.services.PushReceiver;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowRemoteViewsAdapter;
import org.robolectric.util.ReflectionHelpers;

import stubs.PushScripts;
import stubs.ShopServer;

/**
 * The start (not a test): starts the stand-in shop server, launches the app in Robolectric as Android
 * would (ApplicationClass, then MainActivity's launch intent with an optional deep link as its data), runs
 * the main looper until the screen has loaded, writes target/start.png and prints the texts on screen.
 * With --push id it first hands the push receiver the message of that id as the push service would, prints
 * the notification then shown, taps it and starts at the link it opens; with --widget it places the
 * home-screen widget as a launcher does, sends its update and draws both its tabs instead.
 * Run by start.sh: java ... gr.cyravio.eshop.gr.Start [deep link | --push id | --widget]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Start.WidgetHost.class, Start.WidgetRows.class })
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.link", args[0]);
        if (args.length > 1) System.setProperty("start.push", args[1]);
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost.Shop();
        String link = System.getProperty("start.link");
        if ("--widget".equals(link)) {
            Widget();
            return;
        }
        if ("--push".equals(link)) link = Push(System.getProperty("start.push"));
        MainActivity activity = AppHost.Launch(link);
        // Home's data, then the screen's: until the shop server has had no request for two seconds.
        AppHost.RunUntil(() -> HomeFragment.last_parse > 0, 30000);
        AppHost.RunUntil(() -> System.currentTimeMillis() - ShopServer.lastRequest > 2000, 30000);
        Draw(activity.getWindow().getDecorView(), "target/start.png");
        System.out.println("launcher entries: " + LauncherEntries());
    }

    /** The app's entries in the launcher (MainActivity or an icon alias, set_app_icon). */
    static List<String> LauncherEntries() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(main, 0).stream().map(e -> e.activityInfo.name).collect(Collectors.toList());
    }

    /** Hands the push receiver the message of id, prints the notification shown, taps it and returns the link it opens. */
    static String Push(String id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        app.sendBroadcast(new Intent(app, PushReceiver.class).putExtras(Message(id)));
        if (!AppHost.RunUntil(() -> manager.getActiveNotifications().length > 0, 10000)) {
            System.out.println("notification: none");
            return null;
        }
        Notification n = manager.getActiveNotifications()[0].getNotification();
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null) for (CharSequence line : lines) System.out.println("notification line: " + line);
        if (n.bigContentView != null) Draw(Applied(n.bigContentView, 320, 256), "target/notification.png");
        // The tap: NotificationActivity, then the link it hands Android
        n.contentIntent.send();
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        String link = Opened();
        System.out.println("tap opens: " + link);
        return link;
    }

    /** The link that the app, not open on screen, hands Android to open (an alarm that starts it): fires it and returns the link. */
    static String Opened() throws Exception {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        AppHost.RunUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 10000);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    /** The push data of notification id, as the shop's push sender hands it to the push service. */
    static Bundle Message(String id) {
        Bundle data = new Bundle();
        PushScripts.message(id).forEach(data::putString);
        return data;
    }

    /** Places the widget, sends its update and draws it: the deal of the day, then the Crazy Sundays tab. */
    static void Widget() throws Exception {
        AppWidgetHostView widget = WidgetHost.Place(RuntimeEnvironment.getApplication());
        AppHost.RunUntil(() -> WidgetHost.Loaded(widget), 30000);
        Draw(widget, "target/start.png");
        widget.findViewById(R.id.widget_header_crazy).performClick();
        AppHost.RunUntil(() -> WidgetHost.Loaded(widget) && ((ListView) widget.findViewById(R.id.widget_crazy)).getChildCount() > 0, 30000);
        Draw(widget, "target/start-crazy.png");
    }

    /** Remote views applied to a view of width x height dp, laid out. */
    static View Applied(RemoteViews remote, int width, int height) {
        return Laid(remote.apply(RuntimeEnvironment.getApplication(), null), width, height);
    }

    static View Laid(View view) { return Laid(view, 320, 180); }

    static View Laid(View view, int width, int height) {
        float dp = view.getResources().getDisplayMetrics().density;
        view.measure(View.MeasureSpec.makeMeasureSpec((int) (width * dp), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (height * dp), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /** Writes a PNG of view to file and prints its texts. */
    static void Draw(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        for (String text : AppHost.Texts(view)) System.out.println("text: " + text);
    }

    /**
     * The launcher's widget host: a placed widget shows in an AppWidgetHostView, and the widget's updates reach it
     * (by id or by provider) as the system's widget service hands them on.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        static final Map<Integer, AppWidgetHostView> VIEWS = new HashMap<>();

        /** Places a HomescreenWidget and sends it the launcher's update broadcast; returns its host view. */
        static AppWidgetHostView Place(Context context) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int id = VIEWS.size() + 1;
            ((WidgetHost) Shadow.extract(manager)).bindAppWidgetId(id, new ComponentName(context, HomescreenWidget.class));
            AppWidgetHostView view = new AppWidgetHostView(context);
            view.setAppWidget(id, manager.getAppWidgetInfo(id));
            VIEWS.put(id, view);
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, HomescreenWidget.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
            return view;
        }

        /** Whether the widget has drawn its data: its loading cover is gone. Lays it out at a launcher's 4x2 cells. */
        static boolean Loaded(View widget) {
            View cover = Laid(widget).findViewById(R.id.widget_consumer);
            return cover != null && cover.getVisibility() == View.GONE;
        }

        /** As the launcher's AppWidgetHostView does: views of the same layout take the update, another layout replaces them. */
        @Implementation
        protected void updateAppWidget(int id, RemoteViews views) {
            AppWidgetHostView host = VIEWS.get(id);
            if (host.getChildCount() > 0 && views.canRecycleView(host.getChildAt(0))) views.reapply(host.getContext(), host.getChildAt(0));
            else {
                host.removeAllViews();
                host.addView(views.apply(host.getContext(), host));
            }
        }

        @Implementation
        protected void updateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) updateAppWidget(id, views);
        }

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) { updateAppWidget(getAppWidgetIds(provider), views); }

        /** A partial update's changes go onto the views that the widget shows, keeping the rest (such as click intents). */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) if (VIEWS.get(id).getChildCount() > 0) views.reapply(VIEWS.get(id).getContext(), VIEWS.get(id).getChildAt(0));
        }
    }

    /** The launcher's list rows: from the widget's RemoteViewsService, applied as collection items, as the system's adapter does. */
    @Implements(className = "android.widget.RemoteViewsAdapter", isInAndroidSdk = false)
    public static class WidgetRows extends ShadowRemoteViewsAdapter {
        @RealObject private RemoteViewsAdapter adapter;
        private RemoteViewsService.RemoteViewsFactory rows;

        @Implementation
        @SuppressWarnings("unchecked")
        protected View getView(int position, View convertView, ViewGroup parent) {
            Intent intent = adapter.getRemoteViewsServiceIntent();
            if (rows == null) rows = Robolectric.setupService((Class<RemoteViewsService>) ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName())).onGetViewFactory(intent);
            // Each row crosses to the launcher's process as a parcel: its own copy, fill-in intent and all
            Parcel parcel = Parcel.obtain();
            rows.getViewAt(position).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            RemoteViews row = RemoteViews.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            return row.apply(parent.getContext(), parent);
        }
    }
}
