/*
 * Builds and shows a full-screen translucent dialog with the details of one Point, doing all of
 * the work in the constructor. It first logs an analytics event, then inflates the layout and
 * fills each text field through FixHtml. Phone, fax and email become tappable links, and rows
 * whose field is empty are hidden. It then wires the close and map buttons, sizes the box and
 * shows the dialog. Any exception while building is printed and no dialog appears.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Point;

public class PointDialog
{
    public PointDialog(Activity activity, Point point)
    {
        // With no activity or point the constructor returns before logging, so nothing is sent or
        // shown.
        if (activity == null || point == null) { return; }
        // The event is sent before the layout is built, so it is logged even when building the
        // dialog later fails.
        GAnalytics.SendEvent(activity, Strings.getString(R.string.ga_event_category_point), Strings.getString(R.string.ga_event_action_point), point.name, 0L);

        try
        {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            view = inflater.inflate(R.layout.dialog_point_details, null, false);

            ((TextView) view.findViewById(R.id.point_distance)).setText(activity.getString(R.string.point_km).replace("###", String.format("%.1f", (double)point.distance / 1000.0)));
            ((TextView) view.findViewById(R.id.point_name)).setText(FixHtml(point.name));
            ((TextView) view.findViewById(R.id.point_description)).setText(FixHtml(point.description));
            ((TextView) view.findViewById(R.id.point_address)).setText(FixHtml(point.address));
            ((TextView) view.findViewById(R.id.point_tk)).setText(FixHtml(point.tk));
            if (!Strings.isEmptyOrNull(point.phone))
            {
                ((TextView) view.findViewById(R.id.point_phone)).setText(FixHtml("<a href=\"tel://" + point.phone + "\">" + point.phone + "</a>"));
                ((TextView) view.findViewById(R.id.point_phone)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (!Strings.isEmptyOrNull(point.fax))
            {
                ((TextView) view.findViewById(R.id.point_fax)).setText(FixHtml("<a href=\"tel://" + point.fax + "\">" + point.fax + "</a>"));
                ((TextView) view.findViewById(R.id.point_fax)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            // A mailto: anchor lets the mail app open with the address filled in.
            if (!Strings.isEmptyOrNull(point.email))
            {
                ((TextView) view.findViewById(R.id.point_email)).setText(FixHtml("<a href=\"mailto:" + point.email + "\">" + point.email + "</a>"));
                ((TextView) view.findViewById(R.id.point_email)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            ((TextView) view.findViewById(R.id.point_contact)).setText(FixHtml(point.contact));
            ((TextView) view.findViewById(R.id.point_hours)).setText(Html.fromHtml(Strings.NullToEmpty(point.hours)));

            // The distance text above divides by 1000 and keeps one decimal, e.g. 2345 becomes
            // "2.3" inside the point_km template. String.format uses the default locale, so the
            // separator may be a comma. Zero and Double.MAX_VALUE both hide the distance.
            view.findViewById(R.id.point_distance).setVisibility(point.distance == 0 || point.distance == Double.MAX_VALUE ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_name).getParent()).setVisibility(Strings.isEmptyOrNull(point.name) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_description).getParent()).setVisibility(Strings.isEmptyOrNull(point.description) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_address).getParent()).setVisibility(Strings.isEmptyOrNull(point.address) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_tk).getParent()).setVisibility(Strings.isEmptyOrNull(point.tk) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_phone).getParent()).setVisibility(Strings.isEmptyOrNull(point.phone) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_fax).getParent()).setVisibility(Strings.isEmptyOrNull(point.fax) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_email).getParent()).setVisibility(Strings.isEmptyOrNull(point.email) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_contact).getParent()).setVisibility(Strings.isEmptyOrNull(point.contact) ? View.GONE : View.VISIBLE);
            ((View) view.findViewById(R.id.point_hours).getParent()).setVisibility(Strings.isEmptyOrNull(point.hours) ? View.GONE : View.VISIBLE);
            // INVISIBLE keeps the map button's space in the layout when there are no coordinates,
            // unlike the GONE used for the rows.
            view.findViewById(R.id.point_view_on_map).setVisibility(point.coords == null ? View.INVISIBLE : View.VISIBLE);

            view.findViewById(R.id.point_close).setOnClickListener(v ->
            {
                // Guards against dismissing a dialog that is already closed.
                if (dialog == null || !dialog.isShowing()) { return; }
                dialog.dismiss();
            });
            view.findViewById(R.id.point_view_on_map).setOnClickListener(v ->
            {
                try
                {
                    // The dialog is dismissed before the map is launched. If no app handles geo:
                    // URIs, the exception is only printed.
                    dialog.dismiss();
                    // Builds a geo: query from the coordinates plus the name in parentheses as a
                    // label. Uri.encode leaves spaces unencoded here, e.g. coords "37.9,23.7" and
                    // name "A B" give "geo:0,0?q=37.9,23.7 (A B)". It starts from
                    // ApplicationClass.current_activity, not from the activity passed in.
                    ApplicationClass.current_activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + point.coords + " (" + Uri.encode(point.name, " ") + ")")));
                }
                catch (Exception ex) { ErrorHandler.PrintError(ex); }
            });

            // Both sizes get 90% of the smaller screen side, e.g. 1080 px gives a 972 by 972 box.
            Views.SetDimensions(view.findViewById(R.id.point_box), Metrics.screenMinDimension * 0.9f, Metrics.screenMinDimension * 0.9f);

            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.show();
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    /**
     * Turns server HTML into a Spanned. Null passes through as null, and setText(null) then shows
     * nothing. The hours field skips this and goes straight to Html.fromHtml.
     */
    private Spanned FixHtml(final String html)
    {
        if (html == null) { return null; }

        // Line breaks straight after a tag are dropped, each table cell is padded with three
        // non-breaking spaces, and rows are ended with newlines. Every remaining newline then
        // becomes <br/>. For example, "<td>a</td>\n" becomes "<td>a&nbsp;&nbsp;&nbsp;</td>".
        String fixed = html.replace(">\n", ">").replace(">\r\n", ">").replace("</td>", "&nbsp;&nbsp;&nbsp;</td>").replace("</tr>", "</tr>\n").replace("</tr>", "</tr>\n").replace("\n", "<br/>");
        // Loops until no doubled break is left, so runs of three or more breaks also shrink to
        // one, and "<br><br>" becomes "<br/>".
        while (fixed.contains("<br/><br/>") || fixed.contains("<br><br>")) { fixed = fixed.replace("<br/><br/>", "<br/>").replace("<br><br>", "<br/>"); }

        return Html.fromHtml(fixed);
    }
}
