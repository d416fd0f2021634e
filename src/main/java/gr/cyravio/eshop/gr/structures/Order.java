/*
 * Holds one order's ids, customer, products, costs, payment and delivery choices and checkout
 * options, and computes, fetches or sends data from them. GetBasketProductsCost reads the products
 * field, while the wrapping, summary and shipping code read the shared DataManager.basket; both
 * cost methods rewrite total_cost as shipping plus products plus wrapping. GetShippingCost and
 * NotifySuccess work on a background thread and use this object's fields there, and
 * GetShippingCost reports back through onFinish on the UI thread. Summary text comes from
 * BuildSummary, then UpdateSummary once the server ids exist, and NotifySuccess sends nothing
 * while summary is empty.
 */
package gr.cyravio.eshop.gr.structures;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dates;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Share;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.fragments.CheckoutFragment;
import gr.cyravio.eshop.gr.fragments.CheckoutOrderDetails;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class Order implements Cloneable, Serializable
{
    private static final long serialVersionUID = -5827094056044320264L;

    public String id;
    public String gym_order_id;
    public String stockorder_id;
    public String plusorder_id;
    public String tpl_order_id;
    public String date;
    /**
     * Sortable form of date as YYYY-MM-DD HH:MM, set by FixDate and compared as plain text by the
     * comparators.
     */
    public String date_fixed;
    public String status;
    public String status_code;
    public String text;
    public String message;
    /**
     * Filled by BuildSummary with #ORDER_...# placeholders that UpdateSummary later replaces with
     * the ids.
     */
    public String summary;
    /**
     * Starts as an empty User and must stay non-null, because GetShippingCost reads its delivery
     * and payment methods without checking.
     */
    public User user = new User();
    /**
     * Used by Share and GetBasketProductsCost; the other basket methods read DataManager.basket
     * instead.
     */
    public ArrayList<Product> products;
    public int total_quantity;
    /**
     * Sum of shipping_cost, products_cost and wrapping_cost, recomputed by GetBasketProductsCost
     * and GetWrappingCost.
     */
    public float total_cost;
    public float products_cost;
    public float shipping_cost;
    public String shipping_text;
    public float wrapping_cost;
    public String wrapping_text;
    public int wrapping_quantity;
    public String shipping_message;
    /**
     * Set from the stock tag of the shipping response when it parses as an integer; otherwise it
     * keeps its previous value.
     */
    public int stock;
    public ArrayList<PaymentMethod> payment_methods;
    public ArrayList<DeliveryMethod> delivery_methods;
    public ArrayList<OrderSubmission> submissions;
    public boolean isQuick = false;
    public boolean checkout_success = false;
    public boolean should_validate = false;
    public boolean use_web = false;
    public String payment_id;

    public String card_target_url;
    public String card_success_url;
    public String extra_thanks_text;
    public ArrayList<OrderOptionBase> order_options_base;
    public ArrayList<String[]> steps;


    //region Initializators
    public static Order CloneFrom(Order order)
    {
        try
        {
            return (Order)order.clone();
        }
        catch (Exception error)
        {
            return null;
        }
    }
    //endregion

    //region Methods
    // Fixes the date how we need it
    public void FixDate()
    {
        // With no date and no id to work from, date_fixed is left as it is.
        if (Strings.isEmptyOrNull(date) && Strings.isEmptyOrNull(id) && Strings.isEmptyOrNull(stockorder_id))
            return;

        // If we have date
        if (!Strings.isEmptyOrNull(date))
        {
            // Get from the string
            date_fixed = Dates.Convert_DD_MM_YYYY_HH_MM_to_YYYY_MM_DD_HH_MM(date);
            // A year of 2070 is not a usable date
            if (date_fixed.contains("2070"))
                date_fixed = null;
        }

        // If we dont have a usable date build it from the order id
        if (Strings.isEmptyOrNull(date_fixed))
        {
            // Lets see which order id we will use
            String order_id = Strings.NullToEmpty(Strings.isEmptyOrNull(id) ? stockorder_id : id);

            // If it starts with that remove it
            if (order_id.startsWith("702"))
                order_id = order_id.substring(3);

            // The remaining id is read as ten leading digits ab cd ef gh ij, giving "20ab-cd-ef
            // gh:ij"; ids shorter than ten characters leave date_fixed empty.
            if (order_id.length() >= 10)
                date_fixed = "20" + order_id.substring(0, 2) + "-" + order_id.substring(2, 4) +
                        "-" + order_id.substring(4, 6) + " " + order_id.substring(6, 8) +
                        ":" + order_id.substring(8, 10);
        }
    }


    /**
     * Shares the products as an HTML table, plus a plain-text version made by Html.fromHtml,
     * addressed to user.email, then sends an analytics event with the order id; does nothing
     * without products.
     */
    public void Share(Activity context)
    {
        if (products == null || products.size() == 0)
            return;

        String productstitle = context.getString(R.string.order_share_title);
        StringBuilder productstring  = new StringBuilder();
        productstring.append("<html><body><h2>").append(productstitle).append("</h2>\n<table>\n");

        for (Product product : products)
        {
            productstring.append("<tr><td>").append(Strings.NullToEmpty(product.id)).append("\t</td><td>").
                    append(Strings.NullToEmpty(product.title)).append("\t</td><td>").
                    append(product.quantity).append(" x ").append(product.price).
                    append("\t</td><td>").append(product.cost).append("\t</td></tr>\n");
        }

        productstring.append("</table>\n</body></html>");
        Share.ShareContent(context, productstitle, productstitle, Html.fromHtml(productstring.toString()).toString(), productstring.toString(), user.email, null, null);

        GAnalytics.SendEvent(context, Strings.getString(R.string.ga_event_category_order),
                Strings.getString(R.string.ga_event_action_share), "Id: " + Strings.NullToEmpty(id), 0L);
    }

    /**
     * Replaces the four placeholders written by BuildSummary with the current ids, using empty
     * text where an id is null; call it after the server ids are set, since replaced placeholders
     * cannot be filled again.
     */
    public void UpdateSummary()
    {
        summary = Strings.NullToEmpty(summary).replace("#ORDER_ID#", Strings.NullToEmpty(id)).
                    replace("#ORDER_STOCK_ID#", Strings.NullToEmpty(stockorder_id)).
                    replace("#ORDER_PLUS_ID#", Strings.NullToEmpty(plusorder_id)).
                    replace("#ORDER_TPL_ID#", Strings.NullToEmpty(tpl_order_id));
    }

    /**
     * Builds an HTML-style text, with lines split by <br>, of placeholder ids, user contact,
     * payment and delivery, two-decimal euro totals and each basket product, then stores it in
     * summary and returns it; an empty basket or any exception leaves summary null.
     */
    public String BuildSummary()
    {
        summary = null;
        StringBuilder summary_string = new StringBuilder();

        try
        {
            if (DataManager.basket.size() == 0)
                return summary;

            summary_string.append("Order ").append("id: ").append("#ORDER_ID#").append("  ").
                    append("stock_id: ").append("#ORDER_STOCK_ID#").append("  ").
                    append("plus_id: ").append("#ORDER_PLUS_ID#").append("  ").
                    append("tpl_id: ").append("#ORDER_TPL_ID#").append("  ").
                    append("<br>");
            summary_string.append("User: ").
                    append((user != null ? Strings.NullToEmpty(user.username) : "")).
                    append((user != null ? (" Phone: " + Strings.NullToEmpty(user.phone) + " ") : "")).
                    append((user != null ? (" Mobile: " + Strings.NullToEmpty(user.mobile)) : "")).
                    append(" UUID: ").append(Strings.NullToEmpty(Application.UUID)).append("<br>");
            if (user != null && user.payment_method != null)
                summary_string.append("Payment: ").append(Strings.NullToEmpty(user.payment_method.text)).append("<br>");
            if (user != null && user.delivery_method != null)
                summary_string.append("Delivery: ").append(Strings.NullToEmpty(user.delivery_method.text)).append("<br>");
            summary_string.append("Total: ").append(Strings.formatDoubleDecimalPlaces(total_cost, 2)).append("\u20ac").
                    append("  Products: ").append(Strings.formatDoubleDecimalPlaces(products_cost, 2)).append("\u20ac").
                    append("  Shipping: ").append(Strings.formatDoubleDecimalPlaces(shipping_cost, 2)).append("\u20ac").
                    append("  Wrapping: ").append(Strings.formatDoubleDecimalPlaces(wrapping_cost, 2)).append("\u20ac").
                    append("<br>");

            // Lists DataManager.basket products, not the products field, as id, title and quantity
            // x price.
            for (Product product : DataManager.basket)
                if (product != null)
                    summary_string.append(Strings.NullToEmpty(product.id)).append(" ").
                            append(Strings.NullToEmpty(product.title)).append(" ").
                            append(product.quantity).append(" x ").append(product.price).
                            append("<br>");

            summary = summary_string.toString();

            return summary;
        }
        catch (Exception error)
        {
            ErrorHandler.PrintError(error);

            return summary = null;
        }
    }

    // Updates the shipping costs based on the basket products
    public void GetShippingCost(Runnable onStart, Runnable onFinish)
    {
        if (onStart != null)
            Threads.RunOnUI(onStart);

        // The work runs off the UI thread, and the fields written here are meant to be read from
        // onFinish.
        Threads.RunOnBackground(() ->
        {
            Threads.PrepareLooper();

            String query = null;

            try
            {
                shipping_message = null;

                // Lets fix some stuff in the basket
                DataManager.GetBasketProductsCost(this);
                DataManager.GetBasketProductsWrappingCost(this);

                // First lets create the query
                StringBuilder products = new StringBuilder();
                StringBuilder products_stock = new StringBuilder();

                // Lets make the query
                for (int i = 0; i < DataManager.basket.size(); i++)
                {
                    Product basket_product = DataManager.basket.get(i);

                    if (Strings.isEmptyOrNull(basket_product.oem))
                    {
                        products.append(products.length() == 0 ? "" : ",").append(basket_product.id).append("--").append(basket_product.quantity);
                    }
                    else
                    {
                        products_stock.append(products_stock.length() == 0 ? "" : ",").append(basket_product.id);
                    }
                }

                Map<String, String> params = Remote.GetDefaultNameValuePairs();

                if (user.delivery_method != null)
                    params.put("apostoli", user.delivery_method.value + "");
                params.put("products_cost", products_cost + "");
                if (user.payment_method != null)
                    params.put("pliromi", user.payment_method.value + "");

                if (!Strings.isEmptyOrNull(products.toString()))
                    params.put("productlist", products.toString());

                if (!Strings.isEmptyOrNull(products_stock.toString()))
                    params.put("stocklist", products_stock.toString());

                // Polls every 100 ms until the CheckoutOrderDetails.working_with_edits flag is
                // clear, then holds it while reading the checkout fragment's selected delivery
                // options and EditTexts.
                if (user.delivery_method != null && user.delivery_method.option_groups.size() > 0)
                {
                    while (CheckoutOrderDetails.working_with_edits)
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    CheckoutOrderDetails.working_with_edits = true;
                    AddParametersFromOptions(params, user.delivery_method.option_groups, CheckoutFragment.selected_delivery_options_edits, CheckoutFragment.selected_delivery_options);
                    CheckoutOrderDetails.working_with_edits = false;
                }

                query = RemoteFiles.GetRemoteData("https://www.store.example/android/shipping.php", params);

                // The downloader's error and stopped strings mean there is no usable response, so
                // shipping_cost, shipping_text and stock keep their previous values.
                if (!Strings.isEmptyOrNull(query) && !Strings.NullToEmpty(query).equals("#!DOWNLOADER_ERROR!#") && !Strings.NullToEmpty(query).equals("#!DOWNLOADER_STOPPED!#"))
                {
                    // Lets get the message from the response
                    shipping_message = Strings.GetTagData(query, "msg");

                    // lets get the price from the response
                    String price = Strings.GetTagData(query, "price");

                    // lets set the price
                    if (!Strings.isEmptyOrNull(price))
                    {
                        // A non-numeric price throws and skips the stock update; a cost of zero or
                        // less selects the no-shipping text; total_cost is not recomputed here.
                        shipping_cost = Float.parseFloat(price);
                        shipping_text = (shipping_cost <= 0 ?
                                (ApplicationClass.context.getString(R.string.checkout_shipping_without)) :
                                (ApplicationClass.context.getString(R.string.checkout_shipping) + ": " + DataManager.fixPrice(shipping_cost + "", false)));
                    }

                    try
                    {
                        stock = Integer.parseInt(Strings.GetTagData(query, "stock"));
                    } catch (Exception ignored) {}
                }
            }
            catch (Exception error)
            {
                ErrorHandler.PrintError(error);
            }

            // onFinish runs on the UI thread whether or not the request succeeded.
            if (onFinish != null)
                Threads.RunOnUI(onFinish);
        });
    }

    // Returns the string representation of the status group
    public String GetStatusGroup()
    {
        // Compares the server status case-insensitively with three server strings; any other
        // status, including null, maps to the processing label.
        String _status = Strings.NullToEmpty(status);

        if (_status.equalsIgnoreCase(ApplicationClass.context.getString(R.string.orders_server_status_cancelled)))
            return ApplicationClass.context.getString(R.string.orders_status_cancelled);
        else if (_status.equalsIgnoreCase(ApplicationClass.context.getString(R.string.orders_server_status_inprogress)))
            return ApplicationClass.context.getString(R.string.orders_status_inprogress);
        else if (_status.equalsIgnoreCase(ApplicationClass.context.getString(R.string.orders_server_status_completed)))
            return ApplicationClass.context.getString(R.string.orders_status_completed);
        else
            return ApplicationClass.context.getString(R.string.orders_status_processing);
    }
    //endregion


    //region Comparators
    public static final Comparator<Order> SortByStatusAndDateAsc = (lOrder, rOrder) ->
    {
        // First lets compare by status, in reverse order
        int result = -Strings.NullToEmpty(lOrder.status).compareTo(Strings.NullToEmpty(rOrder.status));
        // If we have a difference on states return results
        if (result != 0)
            return result;

        // Else continue on dates, the earlier dates first
        return Strings.NullToEmpty(lOrder.date_fixed).compareTo(Strings.NullToEmpty(rOrder.date_fixed));
    };

    /**
     * Statuses are in the same reversed text order as SortByStatusAndDateAsc; date_fixed compares
     * in time order as text, so the negation puts later orders first and a missing date, treated
     * as empty, last.
     */
    public static final Comparator<Order> SortByStatusAndDateDesc = (lOrder, rOrder) ->
    {
        // First lets compare by status, in reverse order
        int result = -Strings.NullToEmpty(lOrder.status).compareTo(Strings.NullToEmpty(rOrder.status));
        // If we have a difference on states return results
        if (result != 0)
            return result;

        // Else continue on dates. Reverse because the later dates first
        return -Strings.NullToEmpty(lOrder.date_fixed).compareTo(Strings.NullToEmpty(rOrder.date_fixed));
    };
    //endregion

    //region Other methods

    // Copies the order id to the clipboard

    public void CopyId() {
        // The toast only shows when DataManager.CopyToClipboard reports success.
        if (DataManager.CopyToClipboard(id))
            Toast.makeText(ApplicationClass.context, R.string.order_id_copied, Toast.LENGTH_SHORT).show();
    }

    // Applies the final total price on each product
    // Returns the products cost
    public float GetBasketProductsCost()
    {
        products_cost = 0;

        try
        {
            // Uses this order's products, not DataManager.basket; an exception mid-loop leaves
            // products_cost holding only the items summed so far.
            if (products != null && products.size() > 0)
            {
                for (Product product : products)
                {
                    product.float_price = DataManager.PriceToFloat(product.price);
                    // For example, price 2.5 and quantity 3 give 2.5 * 100 * 3 / 100 = 7.5, which
                    // is then formatted into cost.
                    product.float_cost = product.float_price * 100f * product.quantity / 100;
                    product.cost = DataManager.fixPrice(product.float_cost + "", false);

                    products_cost += product.float_cost;
                }
            }
        }
        catch (Exception error)
        {
            ErrorHandler.PrintError(error);
        }

        // total_cost is recomputed even after an error, using the current shipping and wrapping
        // costs.
        total_cost = shipping_cost + products_cost + wrapping_cost;
        return products_cost;
    }

    /**
     * Sums wrapping over DataManager.basket after clamping each product's wrap_quantity to its
     * quantity, so wrap 5 on quantity 3 becomes 3 and costs 3 x wrap_price; it then sets
     * wrapping_text from the with or without resource, with #PRODUCTS# replaced by the count, and
     * recomputes total_cost.
     */
    public float GetWrappingCost()
    {
        wrapping_cost = 0;
        wrapping_quantity = 0;

        try
        {
            for (Product product : DataManager.basket)
            {
                product.wrap_quantity = Math.min(product.wrap_quantity, product.quantity);
                wrapping_quantity += product.wrap_quantity;
                wrapping_cost += product.wrap_price * 100f * product.wrap_quantity / 100;
            }
        }
        catch (Exception error)
        {
            ErrorHandler.PrintError(error);
        }

        wrapping_text = Strings.getString(wrapping_quantity > 0 ? R.string.checkout_wrapping_with : R.string.checkout_wrapping_no).replace("#PRODUCTS#", String.valueOf(wrapping_quantity));

        // Since there are no wrapped products lets make sure the price too is zero
        if (wrapping_quantity == 0)
            wrapping_cost = 0;

        total_cost = shipping_cost + products_cost + wrapping_cost;
        return wrapping_cost;
    }

    /**
     * Lists basket products whose wrap_quantity is above zero as id-quantity joined by commas, for
     * example "12-1,15-2"; the result is empty when nothing is wrapped or the basket cannot be
     * read.
     */
    public String GetWrappingString()
    {
        StringBuilder builder = new StringBuilder();

        try
        {
            for (Product basket_product : DataManager.basket)
                if (basket_product != null && basket_product.wrap_quantity > 0)
                    builder.append(builder.length() > 0 ? "," : "").
                            append(Strings.NullToEmpty(basket_product.id)).
                            append("-").append(basket_product.wrap_quantity);
        }
        catch (Exception error)
        {
            ErrorHandler.PrintError(error);
        }

        return builder.toString();
    }

    /**
     * On a background thread, sends an analytics event whose label is the first non-empty of id,
     * stockorder_id, plusorder_id and tpl_order_id, followed by summary after
     * Strings.EncryptAscii, and logs that text; it returns silently when summary is empty, so run
     * UpdateSummary first for the ids to appear.
     */
    public void NotifySuccess()
    {
        Threads.RunOnBackground(() ->
        {
            Threads.PrepareLooper();

            try
            {
                if (Strings.isEmptyOrNull(summary))
                    return;

                String the_summary = Strings.EncryptAscii(summary);

                String order_id = !Strings.isEmptyOrNull(id) ? id
                        :
                        (!Strings.isEmptyOrNull(stockorder_id) ? stockorder_id
                                :
                                (!Strings.isEmptyOrNull(plusorder_id) ? plusorder_id : tpl_order_id));

                GAnalytics.SendEvent(Application.current_activity, Strings.getString(R.string.ga_event_category_order),
                        Strings.getString(R.string.ga_event_action_order_code), order_id + " " + the_summary, 0L);

                Log.e("SUCCESS", the_summary);
            }
            catch (Exception error)
            {
                Log.e("SUCCESS", "Order notification failed. " + ErrorHandler.PrintError(error));
            }
        });
    }

    /**
     * For each group with a non-empty value and a type other than message, joins with commas the
     * values of options that are selected or whose id is in options, then the trimmed text of the
     * EditText keyed by the group id, and puts the result under the group's value; for example, a
     * and b plus typed x give "a,b,x". Returns false on any exception, when earlier groups may
     * already be in params.
     */
    public boolean AddParametersFromOptions(Map<String, String> params, ArrayList<OrderOptionGroup> option_groups, Map<String, EditText> edittexts, ArrayList<String> options)
    {
        try
        {
            if (option_groups.size() <= 0)
                return true;

            for (OrderOptionGroup option_group : option_groups)
            {
                if (Strings.isEmptyOrNull(option_group.value) || Strings.NullToEmpty(option_group.type).equalsIgnoreCase("message"))
                    continue;

                StringBuilder value = new StringBuilder();

                Iterator<OrderOption> iterator = option_group.options.iterator();
                while (iterator.hasNext())
                {
                    OrderOption option = iterator.next();
                    if (!Strings.isEmptyOrNull(option.value) && (option.selected || (options != null && options.contains(option.id))))
                        value.append(value.length() > 0 ? "," : "").append(option.value);
                }

                if (edittexts.get(option_group.id) != null)
                    value.append(value.length() > 0 ? "," : "").append(edittexts.get(option_group.id).getText().toString().trim());

                if (value.length() > 0)
                    params.put(option_group.value, value.toString());
            }

            return true;
        }
        catch (Exception error)
        {
            ErrorHandler.PrintError(error);

            return false;
        }
    }
    //endregion
}
