/*
 * A tappable link whose action string is passed to UrlParser.ParseLink, plus static helpers for
 * choosing among several links. GetMultilinks and the string form of ShowMultiLinks turn stored
 * text into label/action pairs. MultilinkClicked runs a single action directly, and for more than
 * one opens a dialog that lists the labels and runs the chosen action before dismissing. The
 * STICKER links pair a fixed action with a drawable, and ocl_link follows a Link stored as a view
 * tag under R.string.tag_structure.
 */
package gr.cyravio.eshop.gr.structures;

import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galneno.controls.objects.Json;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;
import com.eclipsesource.json.JsonObject;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.UrlParser;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Link implements Serializable {

    private static final long serialVersionUID = 3377247708523596985L;

    public final static String TAG_MULTILINKS = "multilinks";

    public String id, title, action, image;
    public int image_resource;

    public final static Link STICKER_SPECIALS = new Link("specials", "specials", "eshopgr://specials", null, R.drawable.specials_product_badge);
    public final static Link STICKER_CRAZY_SUNDAYS = new Link("crazy", "crazy", "eshopgr://crazy", null, R.drawable.crazy_product_badge);
    public final static Link STICKER_NEWSLETTER = new Link("newsletter", "newsletter", "eshopgr://newsletter", null, R.drawable.newsletter_product_badge);
    public final static Link STICKER_STOCKHOUSE = new Link("stockhouse", "stockhouse", "eshopgr://stockhouse", null, R.drawable.stockhouse_product_badge);
    public final static Link STICKER_WARRANTY = new Link("warranty", "warranty", "eshopgr://inwebdialog/url=https://www.store.example/images/2years_support_Iphone.jpg", null, R.drawable.warranty_bar);

    /**
     * Shared listener for views tagged with a Link; it shows click feedback, then follows the link
     * only when its action is non-empty.
     */
    public static final transient View.OnClickListener ocl_link = v -> {
        Media.visualizeClickEvent(v);
        try {
            // A tag that is not a Link throws ClassCastException, which the catch below logs.
            Link l = (Link) v.getTag(R.string.tag_structure);
            if (l != null && !Strings.isEmptyOrNull(l.action)) {
                UrlParser.ParseLink(l.action);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    };

    public Link() {
    }

    public Link(String id, String title, String action, String imageUrl, int image_resource) {
        this.id = id;
        this.title = title;
        this.action = action;
        this.image = imageUrl;
        this.image_resource = image_resource;
    }

    /**
     * A null or empty action does nothing, and parse errors are logged instead of thrown.
     */
    public void DoAction() {
        if (Strings.isEmptyOrNull(action)) {
            return;
        }
        try {
            UrlParser.ParseLink(action);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public static ArrayList<String[]> GetMultilinks(JsonObject object) {
        ArrayList<String[]> multilinks = new ArrayList<>();
        for (int i = 1; i < 20; i++) {
            if (object.names().contains("link" + i)) {
                String link = Json.asForceString(object, "link" + i);
                if (!Strings.isEmptyOrNull(link)) {
                    String[] split = link.split("\\|");
                    String[] data = new String[2];
                    if (split.length == 1) {
                        data[1] = link;
                    } else {
                        data[0] = split[0];
                        StringBuilder action = new StringBuilder();
                        for (int n = 1; n < split.length; n++) {
                            action.append(n == 1 ? "" : "|");
                            action.append(split[n]);
                        }
                        data[1] = action.toString();
                    }
                    multilinks.add(data);
                }
            }
        }
        return multilinks;
    }

    /**
     * Does nothing for an empty list; a single entry skips the dialog and runs its action
     * directly, so its label is never shown.
     */
    public static void MultilinkClicked(ArrayList<String[]> multiLinks) {
        if (multiLinks.size() > 0) {
            if (multiLinks.size() == 1) {
                UrlParser.ParseLink(multiLinks.get(0)[1]);
            } else {
                Link.ShowMultiLinks(multiLinks);
            }
        }
    }

    public static void ShowMultiLinks(String multilinks) {
        if (Strings.isEmptyOrNull(multilinks)) {
            return;
        }
        try {
            ArrayList<String[]> linkss = new ArrayList<>();
            String[] multisplit;
            if (multilinks.contains("|")) {
                multisplit = multilinks.split("\\|");
            } else {
                multisplit = multilinks.split(URLEncoder.encode("|", "utf-8"));
            }

            for (String m : multisplit) {
                String[] ss = m.split("---");
                if (ss.length >= 1) {
                    ss[0] = URLDecoder.decode(ss[0], "utf-8");
                }
                if (ss.length >= 2) {
                    ss[1] = URLDecoder.decode(ss[1], "utf-8");
                }
                linkss.add(ss);
            }

            Link.ShowMultiLinks(linkss);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Builds the chooser dialog in code. A translucent full-screen frame closes the dialog on any
     * tap outside the list, and a centered white scroll box holds one row per pair. Each row shows
     * the label from index 0 and keeps the action from index 1 as its tag.
     */
    private static void ShowMultiLinks(ArrayList<String[]> multilinks) {
        if (multilinks.size() == 0) return;
        try {
            final Dialog dialog = new Dialog(ApplicationClass.current_activity, android.R.style.Theme_Translucent_NoTitleBar);
            FrameLayout frLayout = new FrameLayout(ApplicationClass.current_activity);
            // #33000000 is black at about 20% alpha, which dims the screen behind the box.
            frLayout.setBackgroundColor(Color.parseColor("#33000000"));
            frLayout.setOnClickListener(v -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });

            ScrollView scrollView = new ScrollView(ApplicationClass.current_activity);
            scrollView.setBackgroundResource(R.drawable.box_white_rounded);
            scrollView.setPadding(Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_15);
            FrameLayout.LayoutParams lparams;
            frLayout.addView(scrollView, lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            lparams.gravity = Gravity.CENTER;

            LinearLayout layout = new LinearLayout(ApplicationClass.current_activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            scrollView.addView(layout, Views.newLayoutParams_Wrap_Wrap());

            // One listener serves every row; it reads the action from the row's tag and dismisses
            // the dialog even when parsing throws.
            View.OnClickListener ocl = v -> {
                Media.visualizeClickEvent(v);
                try {
                    UrlParser.ParseLink((String) v.getTag(R.string.tag_structure));
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            };

            for (int i =0; i< multilinks.size(); i++) {
                TextView link = new TextView(ApplicationClass.current_activity);
                link.setTag(R.string.tag_structure, multilinks.get(i)[1]);
                link.setText(multilinks.get(i)[0]);
                link.setTextColor(Color.BLACK);
                link.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
                link.setMinHeight(Metrics.CLICK_SIZE_TWO_THIRDS);
                link.setGravity(Gravity.CENTER);
                link.setPadding(Metrics.DIPS_15, Metrics.DIPS_05, Metrics.DIPS_15, Metrics.DIPS_05);
                link.setOnClickListener(ocl);
                layout.addView(link, Views.newLayoutParams_Wrap_Wrap());
                // The divider is skipped after the last row, so n rows get n-1 one-pixel dividers.
                if (i < multilinks.size() - 1) {
                    View v= new View(ApplicationClass.current_activity);
                    v.setBackgroundColor(Color.LTGRAY);
                    layout.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
                }
            }

            // The box is measured before it is shown so its height can be capped at 75% of the
            // screen's shorter side; with a 1080 px short side, a taller list scrolls inside an
            // 810 px box.
            Views.measureView(scrollView);
            if (scrollView.getMeasuredHeight() > Metrics.screenMinDimension * .75f) {
                Views.SetHeight(scrollView, Metrics.screenMinDimension * .75f);
            }

            dialog.setContentView(frLayout, Views.newLayoutParams_Match_Match());
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
}
