/*
 * Asks the user for an order number and checks it against the store's status endpoint. On OK it
 * validates the input, shows the loading dialog and sends the request on a background thread. It
 * then sorts the reply into found, not found or problem on the UI thread. A found order closes the
 * dialog and opens the order's own link.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;

import java.util.Map;

public class SearchOrderDialog
{
    public SearchOrderDialog(final Activity activity)
    {
        if (activity == null) { return; }

        try
        {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            view = inflater.inflate(R.layout.dialog_search_order, null, false);
            final EditText etOrderNumber = view.findViewById(R.id.search_order_code);

            // The OK button reads the number, trimmed, at the moment it is pressed.
            view.findViewById(R.id.dialog_ok).setOnClickListener(v ->
            {
                try
                {
                    final String order_number = etOrderNumber.getText().toString().trim();
                    // Empty input shows a short toast and sends no request.
                    if (Strings.isEmptyOrNull(order_number)) { Toast.makeText(activity, activity.getString(R.string.search_order_empty_number), Toast.LENGTH_SHORT).show(); return; }

                    // The loading dialog is dismissed on the UI thread once a reply has been
                    // sorted.
                    LoadingDialog.Show();
                    Threads.RunOnBackground(() ->
                    {
                        try
                        {
                            Map<String, String> params = Remote.GetDefaultNameValuePairs();
                            // The order number is added to the default request parameters as "id".
                            params.put("id", order_number);

                            String result = RemoteFiles.GetRemoteData("https://www.store.example/android/status.php", params);

                            String message = "";
                            boolean ok = false;
                            // An empty reply or a downloader marker counts as a problem. The empty
                            // element is tested before the general tag check because an empty
                            // element also contains both tags. Any other reply without both tags
                            // is also a problem.
                            if (Strings.isEmptyOrNull(result) || Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#") || Strings.NullToEmpty(result).equals("#!DOWNLOADER_STOPPED!#"))
                                message = activity.getString(R.string.search_order_problem);
                            else if (result.contains("<katastasi></katastasi>")) { message = activity.getString(R.string.search_order_not_found); }
                            else if (result.contains("<katastasi>") && result.contains("</katastasi>"))
                            {
                                message = activity.getString(R.string.search_order_found);
                                ok = true;
                            }
                            else message = activity.getString(R.string.search_order_problem);

                            final String final_message = message;
                            final boolean final_ok = ok;
                            Threads.RunOnUI(() ->
                            {
                                try
                                {
                                    LoadingDialog.Dismiss();
                                    Toasts.Show(final_message, Toast.LENGTH_LONG);

                                    // Only a found order closes this dialog and hands an order
                                    // link carrying the number to UrlParser. In the other cases
                                    // the dialog stays open for another try.
                                    if (final_ok)
                                    {
                                        dialog.dismiss();
                                        UrlParser.ParseLink("eshopgr://order/id=" + order_number);
                                    }

                                }
                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                            });
                        }
                        catch (Exception ex) { ErrorHandler.PrintError(ex); }
                    });

                }
                catch (Exception ex) { ErrorHandler.PrintError(ex); LoadingDialog.Dismiss(); }
            });
            // The cancel button only closes the dialog if it is still showing.
            view.findViewById(R.id.dialog_cancel).setOnClickListener(v ->
            {
                if (dialog == null || !dialog.isShowing()) { return; }
                dialog.dismiss();
            });

            // The box is 70% of the smaller screen side wide, e.g. 700 px on a 1000 px side.
            Views.SetWidth(view.findViewById(R.id.dialog_box), Metrics.screenMinDimension * 0.7f);

            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.show();
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
