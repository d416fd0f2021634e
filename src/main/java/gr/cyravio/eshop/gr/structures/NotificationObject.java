/*
 * Holds one push message and turns it into a system notification. An object is filled either from
 * a push Bundle by CreateFromBundle, which sets only the id, message, category, image URL and
 * type, or by parse, which reads an XML document whose root is notification and sets every display
 * field through android.sax listeners. GetData sends the id to a server script on a background
 * thread and reports back on the UI thread through the given Result. Show reads the fields as they
 * are at call time and picks one of four layouts from type: a custom image view, a three-item
 * showcase, an inbox list, or a plain notification. It downloads any images into the cache
 * directory, posts under one fixed notification id, and wakes the screen for about five seconds.
 */
package gr.cyravio.eshop.gr.structures;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.sax.Element;
import android.sax.RootElement;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Compatibility;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.NotificationActivity;
import gr.cyravio.eshop.gr.statics.Locals;
import gr.cyravio.eshop.gr.statics.RemoteFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every field is public and is written directly by CreateFromBundle, parse or callers, and Show
 * reads them only when it runs, so any change has to be made before Show is called.
 */
public class NotificationObject implements Serializable{

    /**
     * Chooses which branch of Show builds the notification. parse maps the text of the type
     * element to these values without regard to case. CreateFromBundle only ever picks SIMPLE or
     * IMAGE.
     */
    public enum NOTIFICATION_TYPE {
        SIMPLE,
        IMAGE,
        INBOX,
        SHOWCASE
    }

    /**
     * Used in three ways: as the log tag in Log, as both the id and the visible name of the
     * channel that Show creates, and as the channel id given to each builder.
     */
    public final static String TAG = "NOTIFICATION";

    /**
     * Fixed so that instances serialized earlier still load after changes that keep the fields
     * compatible. Changing it makes those stored objects fail to deserialize.
     */
    private static final long serialVersionUID = -1973117057034721345L;

    /**
     * Raw strings, most of which Show passes through Html.fromHtml, so they may carry simple HTML
     * markup. parse stores each element's text through Strings.EmptyToNull, and any field whose
     * element never appears stays null.
     */
    public String id, category, action, title, message, ticker, small_icon, large_icon, image_url, image_header, summary_text, image_text,
            inbox_line1, inbox_line2, inbox_line3, inbox_line4, inbox_line5, showcase_title, inbox_button_left_text, inbox_button_center_text, inbox_button_right_text;
    /**
     * Each showcaseN_action becomes the action extra of the click intent for that item, and only
     * when it is non-null. The price and text strings appear only if that item's image decoded.
     */
    public String image_price_text, showcase1_text, showcase1_price, showcase1_action, showcase2_text, showcase2_price, showcase2_action, showcase3_text, showcase3_price, showcase3_action;
    /**
     * URLs handed to RemoteFiles.DownloadFile in the SHOWCASE branch, one cache file per item. An
     * empty or null URL skips the download, and that item is then hidden.
     */
    public String showcase1_image, showcase2_image, showcase3_image;

    /**
     * Both start as the launcher icon and change only when parse meets a small_icon or large_icon
     * element. From then on GetIconResourceId picks a notification drawable, so even an empty
     * element gives notification_eshop rather than the launcher icon.
     */
    public int small_icon_resource = R.drawable.ic_launcher, large_icon_resource = R.drawable.ic_launcher;
    /**
     * Stays SIMPLE unless CreateFromBundle finds an image URL or parse reads a recognised type
     * element.
     */
    public NOTIFICATION_TYPE type = NOTIFICATION_TYPE.SIMPLE;

    /**
     * Becomes true when a GetData request finishes, whether it succeeded or failed. Until then,
     * Log prints Pending for the action instead of the stored value.
     */
    public boolean further_data_received = false;

    //Bigger image options
    public Integer image_price_size, image_text_size;
    /**
     * ARGB colour ints that default to fully transparent. parse replaces them only when
     * Color.parseColor accepts the element text.
     */
    public int image_text_background = 0x00000000, image_price_background = 0x00000000;
    /**
     * Defaults to 0, which is Gravity.NO_GRAVITY. It is set through GetGravity only when the
     * element is present, and Show applies it only when the price text is not blank.
     */
    public int image_price_gravity;

    //Showcase options
    public int showcase_title_size = (int) Metrics.TEXT_SIZE_SMALL_MEDIUM;
    /**
     * Default sizes come from Metrics constants truncated to int. Show applies them as dip sizes,
     * so a value of 12 means 12 dip.
     */
    public int showcase1_text_size = (int) Metrics.TEXT_SIZE_TINY, showcase1_price_size = (int) Metrics.TEXT_SIZE_TINY_SMALL;
    /**
     * Defaults to CENTER. If the element is present but its text is unrecognised, GetGravity
     * replaces this with TOP|LEFT, not CENTER.
     */
    public int showcase1_price_gravity = Gravity.CENTER;
    public int showcase2_text_size = (int) Metrics.TEXT_SIZE_TINY, showcase2_price_size = (int) Metrics.TEXT_SIZE_TINY_SMALL;
    public int showcase2_price_gravity = Gravity.CENTER;
    public int showcase3_text_size = (int) Metrics.TEXT_SIZE_TINY, showcase3_price_size = (int) Metrics.TEXT_SIZE_TINY_SMALL;
    public int showcase3_price_gravity = Gravity.CENTER;

    /**
     * A random value from 0 to 9999, used as the request code of the main PendingIntent in Show.
     * Two objects that draw the same value share one PendingIntent, and FLAG_UPDATE_CURRENT then
     * gives it the extras of whichever was shown last.
     */
    public int unique_id = (int) (Math.random() * 10000);

    /**
     * Builds a minimal object from a push payload, reading id from key a, category from key c and
     * message from key message. It returns null when either the id or the message is missing or
     * empty. It also returns null on any exception, including a null bundle.
     */
    public static NotificationObject CreateFromBundle(Bundle bundle){
        try{
            NotificationObject object = new NotificationObject();
            //Simple
            object.id = bundle.getString("a");
            object.message = bundle.getString("message");
            object.category = bundle.getString("c");
            //image url
            object.image_url = Strings.NullToEmpty(bundle.getString("i")).equals("1") ? RemoteFiles.BASE_AND_URL_NOTIFICATION_IMAGES.replace("###", Strings.NullToEmpty(object.id)) : "";
            // The image URL is derived only when key i equals 1: every ### in
            // RemoteFiles.BASE_AND_URL_NOTIFICATION_IMAGES is replaced by the id. For example, id
            // 42 puts 42 in place of ###. Any other value of i leaves the URL empty, which makes
            // the type SIMPLE; otherwise it is IMAGE.
            object.type = object.image_url.equals("") ? NOTIFICATION_TYPE.SIMPLE : NOTIFICATION_TYPE.IMAGE;
            // Show sends this value as the action extra. An object built here and never filled by
            // parse therefore hands Pending to NotificationActivity.
            object.action = "Pending";
            // Logging happens before validation, so bundles that are rejected below still appear
            // in the log.
            object.Log();
            // A null or empty id or message rejects the bundle. Only accepted bundles reach the
            // Locals.DeleteFilesOnNotification call.
            if (Strings.isEmptyOrNull(object.id) || Strings.isEmptyOrNull(object.message)) return null;
            //Do only in case of receive notification
            Locals.DeleteFilesOnNotification();
            return object;
        } catch(Exception e){
            // Any failure is printed and swallowed. Callers get null, the same result as for a
            // rejected bundle.
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Asynchronous. It returns at once and later calls result.events.OnComplete on the UI thread
     * exactly once, both after success and after an exception, so result.events must be set before
     * calling.
     */
    public void GetData(final Result result){
        Threads.RunOnBackground(() -> {
            try{
                // The server receives the default name-value pairs from Remote plus this object's
                // id. A null id is sent as an empty string.
                Map<String, String> params = Remote.GetDefaultNameValuePairs();
                params.put("id", Strings.NullToEmpty(id));
                // The raw response text, with null turned into an empty string, is stored on the
                // result. Success is set only if no exception was thrown first.
                result.SetStringValue(Strings.NullToEmpty(RemoteFiles.GetRemoteData("https://store.example/android/push_read.php", params)));
                result.SetSuccess(true);
                Log();
            } catch (Exception e) {
                // On failure, the result message becomes the text returned by
                // ErrorHandler.PrintError, and the success flag is not touched here.
                result.SetMessage(ErrorHandler.PrintError(e));
            }
            // Set after both paths, so it records only that the request finished, not that it
            // succeeded.
            further_data_received = true;
            // The callback is posted to the UI thread so listeners can touch views, and it runs
            // after the flag above is set.
            Threads.RunOnUI(() -> {
                result.events.OnComplete(result);
            });
        });
    }

    /**
     * Writes one debug entry with the id, message, category, image URL and action, one per line.
     * Null values print as empty, except message, which StringBuilder prints as null.
     */
    public void Log(){
        StringBuilder sb = new StringBuilder();
        sb.append("Id: ").append(Strings.NullToEmpty(id)).append("\n");
        sb.append("Message: ").append(message).append("\n");
        sb.append("Category: ").append(Strings.NullToEmpty(category)).append("\n");
        sb.append("Image: ").append(Strings.NullToEmpty(image_url)).append("\n");
        // The stored action is shown only once further_data_received is true. Before that, the
        // literal Pending is printed whatever the field holds.
        sb.append("Action: ").append(further_data_received ? Strings.NullToEmpty(action) : "Pending");
        Log.d(TAG, sb.toString());
    }

    /**
     * Fills this object's fields from an XML string and returns this object. It returns null if
     * parsing throws. Listeners run while the document streams, so fields set before an error stay
     * set even when null is returned.
     */
    public NotificationObject parse(String notification){
        // getChild matches only elements directly under the notification root. Deeper or
        // differently named elements are ignored.
        RootElement feed = new RootElement("notification");
        final Element id = feed.getChild("id");
        final Element category = feed.getChild("category");
        final Element action = feed.getChild("action");

        final Element title = feed.getChild("title");
        final Element message = feed.getChild("message");
        final Element ticker = feed.getChild("ticker");
        final Element large_icon = feed.getChild("large_icon");
        final Element small_icon = feed.getChild("small_icon");
        final Element type = feed.getChild("type");
        final Element image_url = feed.getChild("image_url");
        final Element image_header = feed.getChild("image_header");
        final Element summary_text = feed.getChild("summary_text");
        final Element image_text = feed.getChild("image_text");
        final Element image_text_size = feed.getChild("image_text_size");
        final Element image_text_background = feed.getChild("image_text_background");
        final Element image_price_text = feed.getChild("image_price_text");
        final Element image_price_gravity = feed.getChild("image_price_gravity");
        final Element image_price_size = feed.getChild("image_price_size");
        final Element image_price_background = feed.getChild("image_price_background");
        final Element inbox_button_left_text = feed.getChild("inbox_button_left_text");
        final Element inbox_button_center_text = feed.getChild("inbox_button_center_text");
        final Element inbox_button_right_text = feed.getChild("inbox_button_right_text");
        final Element inbox_line1 = feed.getChild("inbox_line1");
        final Element inbox_line2 = feed.getChild("inbox_line2");
        final Element inbox_line3 = feed.getChild("inbox_line3");
        final Element inbox_line4 = feed.getChild("inbox_line4");
        final Element inbox_line5 = feed.getChild("inbox_line5");

        final Element showcase_title = feed.getChild("showcase_title");
        final Element showcase_title_size = feed.getChild("showcase_title_size");
        final Element showcase1_image =  feed.getChild("showcase1_image");
        final Element showcase1_text = feed.getChild("showcase1_text");
        final Element showcase1_text_size = feed.getChild("showcase1_text_size");
        final Element showcase1_price = feed.getChild("showcase1_price");
        final Element showcase1_price_size = feed.getChild("showcase1_price_size");
        final Element showcase1_action = feed.getChild("showcase1_action");
        final Element showcase1_price_gravity = feed.getChild("showcase1_price_gravity");
        final Element showcase2_image =  feed.getChild("showcase2_image");
        final Element showcase2_text = feed.getChild("showcase2_text");
        final Element showcase2_text_size = feed.getChild("showcase2_text_size");
        final Element showcase2_price = feed.getChild("showcase2_price");
        final Element showcase2_price_size = feed.getChild("showcase2_price_size");
        final Element showcase2_action = feed.getChild("showcase2_action");
        final Element showcase2_price_gravity = feed.getChild("showcase2_price_gravity");
        final Element showcase3_image =  feed.getChild("showcase3_image");
        final Element showcase3_text = feed.getChild("showcase3_text");
        final Element showcase3_text_size = feed.getChild("showcase3_text_size");
        final Element showcase3_price = feed.getChild("showcase3_price");
        final Element showcase3_price_size = feed.getChild("showcase3_price_size");
        final Element showcase3_action = feed.getChild("showcase3_action");
        final Element showcase3_price_gravity = feed.getChild("showcase3_price_gravity");

        // Each listener runs when its element closes. If an element appears twice, the last
        // occurrence wins.
        id.setEndTextElementListener(body -> NotificationObject.this.id = Strings.EmptyToNull(body));
        category.setEndTextElementListener(body -> NotificationObject.this.category = Strings.EmptyToNull(body));
        action.setEndTextElementListener(body -> NotificationObject.this.action = Strings.EmptyToNull(body));

        title.setEndTextElementListener(body -> NotificationObject.this.title = Strings.EmptyToNull(body));
        message.setEndTextElementListener(body -> NotificationObject.this.message = Strings.EmptyToNull(body));
        ticker.setEndTextElementListener(body -> NotificationObject.this.ticker = Strings.EmptyToNull(body));
        image_url.setEndTextElementListener(body -> NotificationObject.this.image_url = Strings.EmptyToNull(body));
        image_header.setEndTextElementListener(body -> NotificationObject.this.image_header = Strings.EmptyToNull(body));
        summary_text.setEndTextElementListener(body -> NotificationObject.this.summary_text = Strings.EmptyToNull(body));
        image_text.setEndTextElementListener(body -> NotificationObject.this.image_text = Strings.EmptyToNull(body));
        // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB. For example, #FF0000 stores
        // 0xFFFF0000. Bad, empty or missing text throws inside the listener and is ignored, so the
        // previous colour stays.
        image_text_background.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.image_text_background = Color.parseColor(Strings.EmptyToNull(body));
            } catch(Exception e){}
        });
        image_price_text.setEndTextElementListener(body -> NotificationObject.this.image_price_text = Strings.EmptyToNull(body));
        // Gravity names are mapped by GetGravity. An empty element gives null, which maps to
        // TOP|LEFT.
        image_price_gravity.setEndTextElementListener(body -> NotificationObject.this.image_price_gravity = GetGravity(Strings.EmptyToNull(body)));
        image_price_background.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.image_price_background = Color.parseColor(Strings.EmptyToNull(body));
            } catch(Exception e){}
        });
        inbox_button_left_text.setEndTextElementListener(body -> NotificationObject.this.inbox_button_left_text = Strings.EmptyToNull(body));
        inbox_button_center_text.setEndTextElementListener(body -> NotificationObject.this.inbox_button_center_text = Strings.EmptyToNull(body));
        inbox_button_right_text.setEndTextElementListener(body -> NotificationObject.this.inbox_button_right_text = Strings.EmptyToNull(body));
        // Only plain integer text is accepted. Text such as 14sp or an empty element fails
        // Integer.parseInt, and the field stays null, so Show keeps the layout's own size.
        image_price_size.setEndTextElementListener(body -> {
            try{
                NotificationObject.this.image_price_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch(Exception e){}
        });
        image_text_size.setEndTextElementListener(body -> {
            try{
                NotificationObject.this.image_text_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch(Exception e){}
        });
        inbox_line1.setEndTextElementListener(body -> NotificationObject.this.inbox_line1 = Strings.EmptyToNull(body));
        inbox_line2.setEndTextElementListener(body -> NotificationObject.this.inbox_line2 = Strings.EmptyToNull(body));
        inbox_line3.setEndTextElementListener(body -> NotificationObject.this.inbox_line3 = Strings.EmptyToNull(body));
        inbox_line4.setEndTextElementListener(body -> NotificationObject.this.inbox_line4 = Strings.EmptyToNull(body));
        inbox_line5.setEndTextElementListener(body -> NotificationObject.this.inbox_line5 = Strings.EmptyToNull(body));

        showcase_title.setEndTextElementListener(body -> NotificationObject.this.showcase_title = Strings.EmptyToNull(body));
        // As with the other showcase sizes, a value that does not parse leaves the default from
        // Metrics in place.
        showcase_title_size.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.showcase_title_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch (Exception e){}
        });
        showcase1_image.setEndTextElementListener(body -> NotificationObject.this.showcase1_image = Strings.EmptyToNull(body));
        showcase1_text.setEndTextElementListener(body -> NotificationObject.this.showcase1_text = Strings.EmptyToNull(body));
        showcase1_text_size.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.showcase1_text_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch (Exception e){}
        });
        showcase1_price.setEndTextElementListener(body -> NotificationObject.this.showcase1_price = Strings.EmptyToNull(body));
        showcase1_price_size.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.showcase1_price_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch (Exception e){}
        });
        showcase1_action.setEndTextElementListener(body -> NotificationObject.this.showcase1_action = Strings.EmptyToNull(body));
        showcase1_price_gravity.setEndTextElementListener(body -> NotificationObject.this.showcase1_price_gravity = GetGravity(Strings.EmptyToNull(body)));
        showcase2_image.setEndTextElementListener(body -> NotificationObject.this.showcase2_image = Strings.EmptyToNull(body));
        showcase2_text.setEndTextElementListener(body -> NotificationObject.this.showcase2_text = Strings.EmptyToNull(body));
        showcase2_text_size.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.showcase2_text_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch (Exception e){}
        });
        showcase2_price.setEndTextElementListener(body -> NotificationObject.this.showcase2_price = Strings.EmptyToNull(body));
        showcase2_price_size.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.showcase2_price_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch (Exception e){}
        });
        showcase2_action.setEndTextElementListener(body -> NotificationObject.this.showcase2_action = Strings.EmptyToNull(body));
        showcase2_price_gravity.setEndTextElementListener(body -> NotificationObject.this.showcase2_price_gravity = GetGravity(Strings.EmptyToNull(body)));
        showcase3_image.setEndTextElementListener(body -> NotificationObject.this.showcase3_image = Strings.EmptyToNull(body));
        showcase3_text.setEndTextElementListener(body -> NotificationObject.this.showcase3_text = Strings.EmptyToNull(body));
        showcase3_text_size.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.showcase3_text_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch (Exception e){}
        });
        showcase3_price.setEndTextElementListener(body -> NotificationObject.this.showcase3_price = Strings.EmptyToNull(body));
        showcase3_price_size.setEndTextElementListener(body -> {
            try {
                NotificationObject.this.showcase3_price_size = Integer.parseInt(Strings.EmptyToNull(body));
            } catch (Exception e){}
        });
        showcase3_action.setEndTextElementListener(body -> NotificationObject.this.showcase3_action = Strings.EmptyToNull(body));
        showcase3_price_gravity.setEndTextElementListener(body -> NotificationObject.this.showcase3_price_gravity = GetGravity(Strings.EmptyToNull(body)));

        // The raw icon name is stored and mapped to a drawable in one step, so large_icon and
        // large_icon_resource always change together.
        large_icon.setEndTextElementListener(body -> NotificationObject.this.large_icon_resource = GetIconResourceId(NotificationObject.this.large_icon = Strings.EmptyToNull(body)));
        small_icon.setEndTextElementListener(body -> NotificationObject.this.small_icon_resource = GetIconResourceId(NotificationObject.this.small_icon = Strings.EmptyToNull(body)));
        // Maps the type text to an enum value. Empty or unrecognised text falls back to SIMPLE.
        type.setEndTextElementListener(body -> {
            String clean_body = Strings.EmptyToNull(body);
            if(clean_body == null) {
                NotificationObject.this.type = NOTIFICATION_TYPE.SIMPLE;
                return;
            }
            // Removes every character outside printable ASCII, space to tilde, such as tabs and
            // line breaks. For example, image followed by a newline matches IMAGE, but a leading
            // space stays and the text then falls through to SIMPLE.
            clean_body = clean_body.replaceAll("[^\\p{Print}]", "");
            if(clean_body.equalsIgnoreCase("simple")) {
                NotificationObject.this.type = NOTIFICATION_TYPE.SIMPLE;
                return;
            }
            if(clean_body.equalsIgnoreCase("image")) {
                NotificationObject.this.type = NOTIFICATION_TYPE.IMAGE;
                return;
            }
            if(clean_body.equalsIgnoreCase("inbox")) {
                NotificationObject.this.type = NOTIFICATION_TYPE.INBOX;
                return;
            }
            if(clean_body.equalsIgnoreCase("showcase")) {
                NotificationObject.this.type = NOTIFICATION_TYPE.SHOWCASE;
                return;
            }
            NotificationObject.this.type = NOTIFICATION_TYPE.SIMPLE;
        });
        try {
            // Parses from a String, so the whole document must already be in memory. Malformed XML
            // throws, and is caught below.
            Xml.parse(notification, feed.getContentHandler());
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
        // Returns the same instance so a call can be chained, for example checking new
        // NotificationObject().parse(xml) for null.
        return this;
    }

    /**
     * Turns a case-insensitive position name into Gravity flags. For example, bottom_right gives
     * BOTTOM|RIGHT, and left centres vertically on the left edge.
     */
    private int GetGravity(String gravity){
        if(gravity == null) return Gravity.TOP | Gravity.LEFT;
        if(gravity.toLowerCase().equals("top_left")) return Gravity.TOP | Gravity.LEFT;
        if(gravity.toLowerCase().equals("left")) return Gravity.CENTER_VERTICAL | Gravity.LEFT;
        if(gravity.toLowerCase().equals("bottom_left")) return Gravity.BOTTOM | Gravity.LEFT;
        if(gravity.toLowerCase().equals("top_right")) return Gravity.TOP | Gravity.RIGHT;
        if(gravity.toLowerCase().equals("right")) return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        if(gravity.toLowerCase().equals("bottom_right")) return Gravity.BOTTOM | Gravity.RIGHT;
        if(gravity.toLowerCase().equals("top")) return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if(gravity.toLowerCase().equals("bottom")) return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if(gravity.toLowerCase().equals("center")) return Gravity.CENTER;
        // Null or any unlisted name, including a misspelling, gives TOP|LEFT.
        return Gravity.TOP | Gravity.LEFT;
    }

    /**
     * Maps an icon name, ignoring case, to one of four drawables. Null or an unknown name gives
     * notification_eshop.
     */
    private int GetIconResourceId(String feed_icon){
        if(feed_icon == null) return R.drawable.notification_eshop;
        if(feed_icon.toLowerCase().equals("crazy")) return R.drawable.notification_crazy;
        if(feed_icon.toLowerCase().equals("specials")) return R.drawable.notification_specials;
        if(feed_icon.toLowerCase().equals("deals")) return R.drawable.notification_deals;
        return R.drawable.notification_eshop;
    }

    /**
     * Builds and posts the notification for the current type. When remove_all is true, every
     * notification this app has showing is cancelled first. Any exception is printed, and then
     * nothing is shown or only part of the work is done.
     */
    public void Show(Context context, boolean remove_all){
        try {
            //Incase of wrong context args
            if (context == null && Application.current_activity != null) context = Application.current_activity;
            // The context falls back to the passed one, then the current activity, then the
            // application context. If all of these are null, the next service lookup throws and
            // the outer catch ends the call.
            if (context == null) context = Application.context;
            //Remove all other
            if (remove_all)
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            //Prepare variables
            Notification.Builder build;
            // The first three branches use the compat builder. The final branch uses the platform
            // builder, which is why both variables are declared here.
            NotificationCompat.Builder buildV4;
            //Ratify oreo and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
            //Check on action
            Intent showcase_action = new Intent(context, NotificationActivity.class);
            // Tapping the notification body opens NotificationActivity with this object's action
            // and id as extras.
            showcase_action.putExtra("action", action);
            showcase_action.putExtra("id", id);
            // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent already made with the
            // same request code.
            PendingIntent pending_intent = PendingIntent.getActivity(context, unique_id, showcase_action, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            //Show the notification builder, based on style
            File file = new File(LocalFiles.CacheDirectory + "eshop_notification_image");
            // The image, showcase and inbox layouts need the platform version reported by
            // Compatibility to be at least Jelly Bean. Below that, every type falls through to the
            // plain branch.
            if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN && type == NOTIFICATION_TYPE.IMAGE) {
                Bitmap bitmap_image = null;
                //Download the correct image
                if (Strings.NullToEmpty(image_url).length() > 0) {
                    // Every image notification downloads to the same cache file, overwriting the
                    // last one. The file is read right after DownloadFile returns.
                    RemoteFiles.DownloadFile(image_url, file);
                    //Image
                    FileInputStream input_stream = null;
                    try {
                        input_stream = new FileInputStream(file);
                        // decodeStream returns null for a missing or undecodable file, and then
                        // the layout's image is set to null.
                        bitmap_image = BitmapFactory.decodeStream(input_stream);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                    //Close the input stream
                    try {
                        if (input_stream != null) input_stream.close();
                    } catch (Exception e) {
                    }
                }
                //Create the image layout
                RemoteViews image_layout = new RemoteViews(context.getPackageName(), R.layout.notification_image);
                image_layout.setImageViewBitmap(R.id.notification_image_image, bitmap_image);
                // Only non-blank price text fills the price view and applies its size, gravity and
                // background. Otherwise the price views keep the layout's defaults.
                if (Strings.NullToEmpty(image_price_text).trim().length() > 0) {
                    image_layout.setTextViewText(R.id.notification_image_price, Html.fromHtml(Strings.NullToEmpty(image_price_text)));

                    // The size is applied only when parse read a valid number. Without one, the
                    // size from the XML layout remains.
                    if(image_price_size != null) image_layout.setTextViewTextSize(R.id.notification_image_price, TypedValue.COMPLEX_UNIT_DIP, image_price_size);

                    image_layout.setInt(R.id.notification_image_price_layout, "setGravity", image_price_gravity);
                    image_layout.setInt(R.id.notification_image_price, "setBackgroundColor", image_price_background);
                }
                // The caption is always set, as an empty string when image_text is null, and its
                // background is always set, transparent by default.
                image_layout.setTextViewText(R.id.notification_image_text, Html.fromHtml(Strings.NullToEmpty(image_text)));

                if(image_text_size != null) image_layout.setTextViewTextSize(R.id.notification_image_text, TypedValue.COMPLEX_UNIT_DIP, image_text_size);

                image_layout.setInt(R.id.notification_image_text, "setBackgroundColor", image_text_background);
                //Show the notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    buildV4 = new NotificationCompat.Builder(context, context.getPackageName());
                else buildV4 = new NotificationCompat.Builder(context);
                // The builder is created with the package name as its channel and then moved to
                // the TAG channel that was created above. A blank title or ticker falls back to
                // the app name.
                buildV4.setChannelId(TAG)
                        .setSmallIcon(small_icon_resource)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon_resource))
                        .setContentTitle(Html.fromHtml(Strings.NullToEmpty(title).trim().length() > 0 ? title : context.getString(R.string.app_name)))
                        .setContentText(Html.fromHtml(Strings.NullToEmpty(message)))
                        .setTicker(Html.fromHtml(Strings.NullToEmpty(ticker).trim().length() > 0 ? ticker : context.getString(R.string.app_name)))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pending_intent)
                        .setAutoCancel(true);
                Notification notification = buildV4.build();
                // The custom layout becomes the expanded view of the already built notification.
                // The collapsed view still shows the title and message set above.
                notification.bigContentView = image_layout;
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notification);
            } else if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN && type == NOTIFICATION_TYPE.SHOWCASE) {
                // Each item's bitmap starts as null and stays null unless its download decodes. A
                // null bitmap hides the whole item further down.
                Bitmap item1 = null, item2 = null, item3 = null;
                FileInputStream input_stream = null;
                // Each item gets its own cache file, for example eshop_notification_image_1, and a
                // new showcase overwrites these files.
                File file1 = new File(file + "_1"), file2 = new File(file + "_2"), file3 = new File(file + "_3");
                if (Strings.NullToEmpty(showcase1_image).length() > 0) {
                    RemoteFiles.DownloadFile(showcase1_image, file1);
                    input_stream = null;
                    try {
                        input_stream = new FileInputStream(file1);
                        item1 = BitmapFactory.decodeStream(input_stream);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                    try {
                        if (input_stream != null) input_stream.close();
                    } catch (Exception e) {
                    }
                }
                if (Strings.NullToEmpty(showcase2_image).length() > 0) {
                    RemoteFiles.DownloadFile(showcase2_image, file2);
                    try {
                        input_stream = new FileInputStream(file2);
                        item2 = BitmapFactory.decodeStream(input_stream);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                    try {
                        if (input_stream != null) input_stream.close();
                    } catch (Exception e) {
                    }
                }
                if (Strings.NullToEmpty(showcase3_image).length() > 0) {
                    RemoteFiles.DownloadFile(showcase3_image, file3);
                    try {
                        input_stream = new FileInputStream(file3);
                        item3 = BitmapFactory.decodeStream(input_stream);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                    try {
                        if (input_stream != null) input_stream.close();
                    } catch (Exception e) {
                    }
                }

                RemoteViews image_layout = new RemoteViews(context.getPackageName(), R.layout.notification_showcase);
                image_layout.setTextViewText(R.id.notification_showcase_title, Html.fromHtml(Strings.NullToEmpty(showcase_title)));
                image_layout.setTextViewTextSize(R.id.notification_showcase_title, TypedValue.COMPLEX_UNIT_DIP, showcase_title_size);

                // An item is shown only if its image decoded. With no image, its whole base view
                // is set to GONE, even if it has text and a price.
                if (item1 != null) {
                    image_layout.setImageViewBitmap(R.id.notification_item1_image, item1);
                    image_layout.setTextViewText(R.id.notification_item1_text, Html.fromHtml(Strings.NullToEmpty(showcase1_text)));
                    image_layout.setTextViewTextSize(R.id.notification_item1_text, TypedValue.COMPLEX_UNIT_DIP, showcase1_text_size);
                    image_layout.setTextViewText(R.id.notification_item1_price, Html.fromHtml(Strings.NullToEmpty(showcase1_price)));
                    image_layout.setTextViewTextSize(R.id.notification_item1_price, TypedValue.COMPLEX_UNIT_DIP, showcase1_price_size);
                    // Without an action, no separate click intent is attached to this item's base
                    // view.
                    if (showcase1_action != null) {
                        Intent action = new Intent(context, NotificationActivity.class);
                        action.putExtra("action", showcase1_action);
                        action.putExtra("id", id);
                        // Fixed request codes 100, 200 and 300 keep the three item intents apart.
                        // A later showcase replaces the extras behind the same codes.
                        image_layout.setOnClickPendingIntent(R.id.notification_item1_base, PendingIntent.getActivity(context, 100, action, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0), null));
                    }
                } else {
                    image_layout.setInt(R.id.notification_item1_base, "setVisibility", View.GONE);
                }
                if (item2 != null) {
                    image_layout.setImageViewBitmap(R.id.notification_item2_image, item2);
                    image_layout.setTextViewText(R.id.notification_item2_text, Html.fromHtml(Strings.NullToEmpty(showcase2_text)));
                    image_layout.setTextViewTextSize(R.id.notification_item2_text, TypedValue.COMPLEX_UNIT_DIP, showcase2_text_size);
                    image_layout.setTextViewText(R.id.notification_item2_price, Html.fromHtml(Strings.NullToEmpty(showcase2_price)));
                    image_layout.setTextViewTextSize(R.id.notification_item2_price, TypedValue.COMPLEX_UNIT_DIP, showcase2_price_size);
                    if (showcase2_action != null) {
                        Intent action = new Intent(context, NotificationActivity.class);
                        action.putExtra("action", showcase2_action);
                        action.putExtra("id", id);
                        image_layout.setOnClickPendingIntent(R.id.notification_item2_base, PendingIntent.getActivity(context, 200, action, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0), null));
                    }
                } else {
                    image_layout.setInt(R.id.notification_item2_base, "setVisibility", View.GONE);
                }
                if (item3 != null) {
                    image_layout.setImageViewBitmap(R.id.notification_item3_image, item3);
                    image_layout.setTextViewText(R.id.notification_item3_text, Html.fromHtml(Strings.NullToEmpty(showcase3_text)));
                    image_layout.setTextViewTextSize(R.id.notification_item3_text, TypedValue.COMPLEX_UNIT_DIP, showcase3_text_size);
                    image_layout.setTextViewText(R.id.notification_item3_price, Html.fromHtml(Strings.NullToEmpty(showcase3_price)));
                    image_layout.setTextViewTextSize(R.id.notification_item3_price, TypedValue.COMPLEX_UNIT_DIP, showcase3_price_size);
                    if (showcase3_action != null) {
                        Intent action = new Intent(context, NotificationActivity.class);
                        action.putExtra("action", showcase3_action);
                        action.putExtra("id", id);
                        image_layout.setOnClickPendingIntent(R.id.notification_item3_base, PendingIntent.getActivity(context, 300, action, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0), null));
                    }
                } else
                    image_layout.setInt(R.id.notification_item3_base, "setVisibility", View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    buildV4 = new NotificationCompat.Builder(context, context.getPackageName());
                else buildV4 = new NotificationCompat.Builder(context);
                // Unlike the other branches, auto-cancel is off, so tapping the notification does
                // not dismiss it.
                buildV4.setChannelId(TAG)
                        .setSmallIcon(small_icon_resource)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon_resource))
                        .setContentTitle(Html.fromHtml(Strings.NullToEmpty(title).trim().length() > 0 ? title : context.getString(R.string.app_name)))
                        .setContentText(Html.fromHtml(Strings.NullToEmpty(message)))
                        .setTicker(Html.fromHtml(Strings.NullToEmpty(ticker).trim().length() > 0 ? ticker : context.getString(R.string.app_name)))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pending_intent)
                        .setAutoCancel(false);
                Notification notification = buildV4.build();
                notification.bigContentView = image_layout;
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notification);
            } else if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN && type == NOTIFICATION_TYPE.INBOX) {
                //Build the Bulidev4
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    buildV4 = new NotificationCompat.Builder(context, context.getPackageName());
                else buildV4 = new NotificationCompat.Builder(context);
                // The inbox branch uses the same header setup as the image branch, then adds the
                // buttons and lines below.
                buildV4.setChannelId(TAG)
                        .setSmallIcon(small_icon_resource)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon_resource))
                        .setContentTitle(Html.fromHtml(Strings.NullToEmpty(title).trim().length() > 0 ? title : context.getString(R.string.app_name)))
                        .setContentText(Html.fromHtml(Strings.NullToEmpty(message)))
                        .setTicker(Html.fromHtml(Strings.NullToEmpty(ticker).trim().length() > 0 ? ticker : context.getString(R.string.app_name)))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pending_intent)
                        .setAutoCancel(true);
                //Add buttons
                if (Strings.NullToEmpty(inbox_button_left_text).trim().length() + Strings.NullToEmpty(inbox_button_center_text).trim().length() + Strings.NullToEmpty(inbox_button_right_text).trim().length() > 0) {
                    // If any button label is non-blank, all three buttons are added, and all open
                    // the main pending intent. With only a left label of Buy, the center and right
                    // buttons appear with empty labels.
                    buildV4.addAction(R.drawable.empty, Html.fromHtml(Strings.NullToEmpty(inbox_button_left_text)), pending_intent);
                    buildV4.addAction(R.drawable.empty, Html.fromHtml(Strings.NullToEmpty(inbox_button_center_text)), pending_intent);
                    buildV4.addAction(R.drawable.empty, Html.fromHtml(Strings.NullToEmpty(inbox_button_right_text)), pending_intent);
                }
                //Inbox style
                NotificationCompat.InboxStyle inb = new NotificationCompat.InboxStyle();
                if (Strings.NullToEmpty(inbox_line1).trim().length() > 0) inb.addLine(Html.fromHtml(inbox_line1));
                if (Strings.NullToEmpty(inbox_line2).trim().length() > 0) inb.addLine(Html.fromHtml(inbox_line2));
                if (Strings.NullToEmpty(inbox_line3).trim().length() > 0) inb.addLine(Html.fromHtml(inbox_line3));
                if (Strings.NullToEmpty(inbox_line4).trim().length() > 0) inb.addLine(Html.fromHtml(inbox_line4));
                if (Strings.NullToEmpty(inbox_line5).trim().length() > 0) inb.addLine(Html.fromHtml(inbox_line5));
                //Set the summary text on the inbox
                if (Strings.NullToEmpty(summary_text).trim().length() > 0) inb.setSummaryText(Html.fromHtml(summary_text));
                // An inbox style with no lines still replaces the expanded view, and the summary
                // appears only if summary_text is not blank.
                buildV4.setStyle(inb);
                //Show it
                Notification notification = buildV4.build();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notification);
            } else {
                // Handles SIMPLE, and any type on devices below Jelly Bean, with the platform
                // builder. Every branch posts with the same notify tag and id, so each new
                // notification replaces the last one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    build = new Notification.Builder(context, context.getPackageName());
                else build = new Notification.Builder(context);
                // The platform builder's setChannelId exists only from Oreo on, so unlike the
                // compat branches it is guarded here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) build.setChannelId(TAG);
                build.setSmallIcon(small_icon_resource)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon_resource))
                        .setContentTitle(Html.fromHtml(Strings.NullToEmpty(title).trim().length() > 0 ? title : context.getString(R.string.app_name)))
                        .setContentText(Html.fromHtml(Strings.NullToEmpty(message)))
                        .setTicker(Html.fromHtml(Strings.NullToEmpty(ticker).trim().length() > 0 ? ticker : context.getString(R.string.app_name)))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pending_intent)
                        .setAutoCancel(true);
                //Show it
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, build.build());
            }
            //Turn on the screen globally
            final PowerManager.WakeLock mWakelock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, ApplicationClass.PACKAGE_NAME + ":GCM_PUSH");
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The 5000 ms timeout
            // releases the lock even if the timer below never runs.
            mWakelock.acquire(5000);
            //After some time remove the lock
            final Timer release_timer = new Timer();
            // The timer releases the lock after 5000 ms and then cancels itself, so its thread
            // ends.
            release_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // When the timed acquire has already released the lock, release can throw. The
                    // exception is caught and printed here.
                    try { mWakelock.release(); } catch (Exception e) { ErrorHandler.PrintError(e); }
                    release_timer.cancel();
                }
            }, 5000);
        } catch(Exception e){
            // Failures anywhere in Show are printed and swallowed, and the caller gets no signal.
            ErrorHandler.PrintError(e);
        }
    }
}
