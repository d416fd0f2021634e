/*
 * Shows a call-center dialog whose call button reaches the company phone number, with analytics at
 * each step. Opening the dialog logs a phone click event. The call button dismisses the dialog,
 * tries the dialer, and falls back to a direct call when launching the dialer throws. It logs a
 * call event unless that fallback requested a permission or failed.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;

public class CallCenterDialog
{
    public CallCenterDialog(Activity activity)
    {
        if(activity == null)
        { return; }

        try
        {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_call_center, null, false);

            // Any error from dismiss is swallowed so this listener never throws.
            view.findViewById(R.id.call_center_dialog_close).setOnClickListener((view1)->{
                try
                { dialog.dismiss(); }catch(Exception ignored) { }
            });

            view.findViewById(R.id.call_center_dialog_call).setOnClickListener((view1)->{
                try
                { dialog.dismiss(); }catch(Exception ignored) { }

                try
                { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + DataManager.COMPANY_DEPENDED_PHONE))); }
                catch(Exception e)
                {
                    ErrorHandler.PrintError(e);
                    try
                    {
                        // In case we don't have permission.
                        if(ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        {
                            // The request uses MainActivity.CALL_PHONE_REQUEST as its code, so the
                            // answer arrives in the activity's permission callback; the call is
                            // not retried here and no call event is logged.
                            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE},
                                                              MainActivity.CALL_PHONE_REQUEST);
                            return;
                        }
                        // With the permission granted, ACTION_CALL places the call directly
                        // without showing the dialer.
                        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataManager.COMPANY_DEPENDED_PHONE)));
                    }
                    catch(Exception e1)
                    {
                        ErrorHandler.PrintError(e1);
                        return;
                    }
                }

                // Logged after a dial attempt that did not fail, apart from the permission-request path.
                GAnalytics.SendEvent(activity,
                                Strings.getString(R.string.ga_event_category_engagement),
                                Strings.getString(R.string.ga_event_action_call),
                                Strings.getString(R.string.ga_event_label_phone),
                                0);
            });

            View dialogBox = view.findViewById(R.id.dialog_box);
            // Box width is 70% of the smaller screen side.
            Views.SetWidth(dialogBox, Metrics.screenMinDimension * 0.7F);

            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.show();

            // Logged once each time the dialog opens, independent of whether the user then calls.
            GAnalytics.SendEvent(activity,
                                 Strings.getString(R.string.ga_event_category_global),
                                 Strings.getString(R.string.ga_event_action_click),
                                 Strings.getString(R.string.ga_event_label_phone),
                                 0);
        }catch(Exception e)
          { ErrorHandler.PrintError(e); }
    }
}
