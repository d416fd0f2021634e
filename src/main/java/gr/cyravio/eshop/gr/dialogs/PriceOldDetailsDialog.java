/*
 * Shows a small box near a source view, on a translucent full-screen dialog that any tap closes.
 * The box is hidden and measured first. Once the measure callback runs, it gets a width and a
 * bottom margin worked out from the box height and the source's position, and is then made
 * visible. Errors, including a null source, are printed and no dialog is shown.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;

public class PriceOldDetailsDialog
{
    public PriceOldDetailsDialog(Activity activity, View source)
    {
        if (activity == null) { return; }

        try
        {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            view = inflater.inflate(R.layout.dialog_price_old_details, null, false);

            final View dialog_box = view.findViewById(R.id.dialog_box);

            // Both the backdrop and the box close the dialog, so a tap anywhere dismisses it.
            view.setOnClickListener(v ->
            {
                if (dialog.isShowing()) { dialog.dismiss(); }
            });
            dialog_box.setOnClickListener(v ->
            {
                if (dialog.isShowing()) { dialog.dismiss(); }
            });

            final int[] screen_location = new int[2];
            // Only the vertical screen position of the source is used below.
            source.getLocationOnScreen(screen_location);
            final int dialog_y = screen_location[1];
            // The box stays invisible until it has been measured, so it never shows at its default
            // position.
            dialog_box.setVisibility(View.INVISIBLE);
            Views.MeasureView(dialog_box, () ->
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialog_box.getLayoutParams();
                lp.width = (int) (Metrics.screenMinDimension * 0.7f);
                // Takes the smaller of two margins. One keeps the whole box above the screen
                // bottom with a DIPS_05 gap. The other is the screen height minus the source's top
                // plus the source height. With screen 2000, source at y 800 and height 100, the
                // second margin is 1300, which is used unless the box is taller than about 700.
                lp.bottomMargin = Math.min(Metrics.screenHeight - dialog_box.getMeasuredHeight() - Metrics.DIPS_05, Metrics.screenHeight - dialog_y + source.getMeasuredHeight());
                dialog_box.setLayoutParams(lp);
                dialog_box.setVisibility(View.VISIBLE);
            });

            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.show();
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
