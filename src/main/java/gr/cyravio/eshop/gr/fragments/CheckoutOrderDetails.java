/*
 * Builds the order-details part of checkout as a vertical LinearLayout: the quick or online order
 * type, pickers for payment, delivery, invoice and wrapping, a free-text custom offer,
 * server-defined option groups, and a grid of promotional products. Initialize inflates the layout
 * and matches the order's payment and delivery methods to the available lists. It then wires
 * handlers that open dialogs, write the choice into order.user, and redraw labels through
 * runSetValues, while RefreshShippingCost re-prices through order.GetShippingCost with before and
 * after runnables. Option groups are built by CreateOptionsView into EditText maps held in
 * CheckoutFragment, guarded by the static working_with_edits flag and later checked by
 * ValidateFragmentData. Promotions are fetched on a background thread, parsed by ParseXML_Promo
 * and shown through PromoAdapter, and EventsInterface tells the host about each change.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.sax.Element;
import android.sax.RootElement;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.dialogs.SpinnerDialog;
import gr.cyravio.eshop.gr.dialogs.WrappingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.DeliveryMethod;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.OrderOption;
import gr.cyravio.eshop.gr.structures.OrderOptionBase;
import gr.cyravio.eshop.gr.structures.OrderOptionGroup;
import gr.cyravio.eshop.gr.structures.PaymentMethod;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.views.nvkJustifyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Every handler in this view reads and writes the same Order, so the view must be built with the
 * constructor that receives it; detaching clears the listener, context and promo grid, and nothing
 * rebuilds them.
 */
public class CheckoutOrderDetails extends LinearLayout {

    /**
     * Trimmed text of the custom offer field. It is static so it outlives this view: each new
     * instance puts it back into the field, and the text watcher writes every edit back here.
     */
    public static String custom_offer;
    /**
     * Shared busy flag for the option EditText maps in CheckoutFragment. ManageOrderOptions,
     * ManageDeliveryExtraOptions and ValidateFragmentData each sleep in 100 ms steps while it is
     * true, then set it around their own work and clear it afterwards.
     */
    public static boolean working_with_edits = false;

    /**
     * The order being checked out. It is dereferenced without a null check in Initialize, so only
     * the constructor that takes an Order leaves this view fully wired.
     */
    private Order order;
    /**
     * Optional host listener; every call site checks it for null, and onDetachedFromWindow sets it
     * to null.
     */
    private EventsInterface eventsInterface;
    private nvkGridView viewGridPromo;
    private PromoAdapter adapterPromo;
    /**
     * Kept for inflating, strings and dialogs, and cast to Activity for those dialogs and for the
     * footer views; it is cleared on detach, so any callback that runs later fails inside its own
     * try block.
     */
    private Context context;

    /**
     * With no Order, Initialize inflates the layout and the promo grid, then throws at the first
     * order.user access inside its try block; the exception is printed and no handlers are wired.
     */
    public CheckoutOrderDetails(Context context) {
        super(context, null);
        Initialize(context);
    }

    public CheckoutOrderDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    public CheckoutOrderDetails(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Initialize(context);
    }

    /**
     * Callbacks to the host: ScreenResumed on each attach, PaymentMethodChanged,
     * ShippingMethodChanged and WrappingCostChanged after the matching picker, ShippingCostChanged
     * after each re-price, and PromoSale after a promo goes into the basket.
     */
    public interface EventsInterface {
        void ScreenResumed();

        void PaymentMethodChanged();

        void ShippingMethodChanged();

        void ShippingCostChanged();

        void WrappingCostChanged();

        void PromoSale();
    }

    /**
     * Order and listener are stored before Initialize because the defaults, the first label pass
     * and the first shipping refresh inside it all use them.
     */
    public CheckoutOrderDetails(Context context, Order order, EventsInterface eventsInterface) {
        super(context, null);
        this.order = order;
        this.eventsInterface = eventsInterface;
        Initialize(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (eventsInterface != null) {
            eventsInterface.ScreenResumed();
        }
    }

    /**
     * Every step sits in one try block, so an exception stops the rest of the wiring and is only
     * printed. Later steps depend on earlier ones: methods are matched before runSetValues reads
     * their text, and the promo grid exists before run_request_promos fills it.
     */
    private void Initialize(Context context) {
        try {
            this.context = context;

            setOrientation(LinearLayout.VERTICAL);
            // Clearing first means a second call rebuilds the content instead of stacking a second
            // copy.
            removeAllViews();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.fragment_checkout_order_details, null, false);
            addView(layout, Views.newLayoutParams_Match_Wrap());

            // The type, options and user-data containers from the inflated layout are handed to an
            // nvkJustifyView, which is inserted as the first child above the layout.
            nvkJustifyView viewJustify = new nvkJustifyView(context);
            viewJustify.setColumns(1, 1, 1, 2);
            viewJustify.AddView(findViewById(R.id.checkout_order_details_type_container), 0, 0);
            viewJustify.AddView(findViewById(R.id.checkout_order_details_order_options_container), 0);
            viewJustify.AddView(findViewById(R.id.user_details_data_container), 0);
            addView(viewJustify, 0, Views.newLayoutParams_Match_Wrap());
            viewJustify.ForceRedraw();

            // A logged-in user has no choice to make between order types, so the chooser is shown
            // only to guests.
            findViewById(R.id.checkout_order_details_type_container).setVisibility(DataManager.user.isLoggedIn ? GONE : VISIBLE);

            viewGridPromo = (nvkGridView) findViewById(R.id.checkout_promo_grid);
            viewGridPromo.style = nvkGridView.STYLE.WRAP_CONTENTS;
            // The adapter starts with an empty list and the argument is not used; items arrive
            // only later through grid_items. viewGridPromo must already be assigned, because the
            // constructor measures it.
            adapterPromo = new PromoAdapter(context, R.layout.grid_item_product, null);
            viewGridPromo.setAdapter(adapterPromo);

            View viewOrderTypeQuick = findViewById(R.id.checkout_order_details_quick_order);
            View viewOrderTypeOnline = findViewById(R.id.checkout_order_details_online_order);

            TextView viewPaymentTitle = (TextView) findViewById(R.id.user_details_order_data_payment);
            View viewPaymentChange = findViewById(R.id.user_details_order_data_payment_change);

            TextView viewDeliveryTitle = (TextView) findViewById(R.id.user_details_order_data_delivery);
            View viewDeliveryChange = findViewById(R.id.user_details_order_data_delivery_change);

            TextView viewInvoiceTitle = (TextView) findViewById(R.id.user_details_order_data_invoice);
            View viewInvoiceChange = findViewById(R.id.user_details_order_data_invoice_change);

            TextView viewWrappingTitle = (TextView) findViewById(R.id.user_details_order_data_wrapping);
            View viewWrappingChange = findViewById(R.id.user_details_order_data_wrapping_change);

            EditText viewCustomOffer = (EditText) findViewById(R.id.user_details_order_data_custom_offer);

            // Uses the order's own delivery list when it has one, else the global list. The
            // delivery picker's positions index into this same list, so both must stay the same
            // object.
            ArrayList<DeliveryMethod> sorted_delivery_methods = order != null && order.delivery_methods != null ? order.delivery_methods : DataManager.deliveryMethods;
            // A missing method gets the global default. The validation below then swaps it for the
            // matching instance from the list, or for the list's first entry.
            if (order.user.delivery_method == null) {
                order.user.delivery_method = DataManager.getDefaultDeliveryMethod();
            }
            ValidateUserDeliveryMethod(sorted_delivery_methods);

            // A one-element array lets the lambda below replace the list. Each run re-reads
            // order.payment_methods, so a list the order gains later is used on the next run.
            final ArrayList[] sorted_payment_methods = new ArrayList[1];
            Runnable runUpdatePaymentOptions = () ->
            {
                try {
                    sorted_payment_methods[0] = order != null && order.payment_methods != null ? order.payment_methods : DataManager.paymentMethods;
                    if (order.user.payment_method == null) {
                        order.user.payment_method = DataManager.getDefaultPaymentMethod();
                    }
                    ValidateUserPaymentMethod(sorted_payment_methods[0]);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };
            runUpdatePaymentOptions.run();

            // The order starts as quick exactly when the user is not logged in.
            order.isQuick = !order.user.isLoggedIn;
            // Choosing quick needs no check; runSetValues only swaps the two check icons.
            viewOrderTypeQuick.setOnClickListener(v ->
            {
                try {
                    order.isQuick = true;
                    runSetValues.run();
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });

            // A logged-in user switches to online at once. A guest stays on quick and gets the
            // login dialog; after a login, the order's user is copied from DataManager.user and
            // its delivery and payment methods are matched again against the lists, because the
            // copied user may carry methods that are missing from them. Shipping is then
            // re-priced.
            viewOrderTypeOnline.setOnClickListener(v ->
            {
                try {
                    if (order.user.isLoggedIn) {
                        order.isQuick = false;
                        runSetValues.run();
                    } else {
                        order.isQuick = true;

                        new LoginDialog((Activity) context).setInterface(() ->
                        {
                            try {
                                order.isQuick = false;
                                order.user.CloneFrom(DataManager.user);

                                ValidateUserDeliveryMethod(sorted_delivery_methods);
                                runUpdatePaymentOptions.run();
                                ValidateUserPaymentMethod(sorted_payment_methods[0]);
                                RefreshShippingCost();
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                        }).Show();
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });

            // The payment list is refreshed before the dialog opens, so the position the dialog
            // returns indexes the same list the dialog showed. The current method's text is passed
            // as the preselected entry.
            OnClickListener oclPayment = v ->
            {
                try {
                    runUpdatePaymentOptions.run();
                    new SpinnerDialog((Activity) context, context.getString(R.string.user_details_order_data_payment_change), DataManager.getPaymentMethodsInArray(sorted_payment_methods[0]), order.user.payment_method.text, (pos, txt) ->
                    {
                        try {
                            viewPaymentTitle.setText(txt);
                            order.user.payment_method = (PaymentMethod) sorted_payment_methods[0].get(pos);
                            runSetValues.run();
                            if (eventsInterface != null) {
                                eventsInterface.PaymentMethodChanged();
                            }
                            // The log line is written on a background thread so the click handler
                            // does not wait for it.
                            Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.oclPayment)", "Event: User changed payment method to " + Strings.NullToEmpty(txt)));
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    });
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };
            viewPaymentTitle.setOnClickListener(oclPayment);
            viewPaymentChange.setOnClickListener(oclPayment);

            // A new delivery method can change the price, so shipping is re-priced before
            // ShippingMethodChanged is sent. The labels are redrawn later by
            // run_after_shipping_cost.
            OnClickListener oclDelivery = v ->
            {
                try {
                    new SpinnerDialog((Activity) context, context.getString(R.string.user_details_order_data_delivery_change), DataManager.getDeliveryMethodsInArray(sorted_delivery_methods), order.user.delivery_method.text, (pos, txt) ->
                    {
                        try {
                            viewDeliveryTitle.setText(txt);
                            order.user.delivery_method = sorted_delivery_methods.get(pos);
                            RefreshShippingCost();
                            if (eventsInterface != null) {
                                eventsInterface.ShippingMethodChanged();
                            }
                            Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.oclDelivery)", "Event: User changed delivery method to " + Strings.NullToEmpty(txt)));
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    });
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };
            viewDeliveryTitle.setOnClickListener(oclDelivery);
            viewDeliveryChange.setOnClickListener(oclDelivery);

            // The choice is stored as a boolean: only text equal to the invoice string sets
            // isInvoice, and any other entry means a receipt. Shipping is re-priced as well.
            OnClickListener oclInvoice = v ->
            {
                try {
                    new SpinnerDialog((Activity) context, context.getString(R.string.user_details_order_data_invoice_change), DataManager.getInvoiceMethodsInArray(), context.getString(order.user.isInvoice ? R.string.order_type_invoice : R.string.order_type_receipt), (pos, txt) ->
                    {
                        try {
                            viewInvoiceTitle.setText(txt);
                            order.user.isInvoice = txt.equals(context.getString(R.string.order_type_invoice));
                            runSetValues.run();
                            RefreshShippingCost();
                            Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.oclInvoice)", "Event: User changed invoice type to " + Strings.NullToEmpty(txt)));
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    });
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };
            viewInvoiceTitle.setOnClickListener(oclInvoice);
            viewInvoiceChange.setOnClickListener(oclInvoice);

            // The dialog edits a temporary Order holding a copy of the basket and the current
            // wrapping fields. The real order and the global basket change only inside the
            // callback.
            OnClickListener oclWrapping = v ->
            {
                try {
                    final Order temp_order = new Order();
                    temp_order.products = new ArrayList<>(DataManager.basket);
                    temp_order.wrapping_cost = order.wrapping_cost;
                    temp_order.wrapping_text = order.wrapping_text;
                    temp_order.wrapping_quantity = order.wrapping_quantity;

                    new WrappingDialog((Activity) context, temp_order, () ->
                    {
                        // The dialog's product list becomes the order's list, and the global
                        // basket is cleared and refilled from it so both hold the same items.
                        order.products = temp_order.products;
                        DataManager.basket.clear();
                        DataManager.basket.addAll(order.products);
                        // The three wrapping fields are assigned from the dialog's copy after this
                        // call, so the dialog's values are the ones runSetValues shows.
                        order.GetWrappingCost();
                        order.wrapping_cost = temp_order.wrapping_cost;
                        order.wrapping_text = temp_order.wrapping_text;
                        order.wrapping_quantity = temp_order.wrapping_quantity;
                        runSetValues.run();
                        if (eventsInterface != null) {
                            try {
                                eventsInterface.WrappingCostChanged();
                            } catch (Exception ex) {
                            }
                        }
                        Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.oclWrapping)", "Event: User changed wrapping. Cost=" + order.wrapping_cost + " - " + "Text: " + Strings.NullToEmpty(order.wrapping_text) + " - " + "Quantity: " + order.wrapping_quantity));
                    });
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };
            viewWrappingTitle.setOnClickListener(oclWrapping);
            viewWrappingChange.setOnClickListener(oclWrapping);

            // Restores the text kept from an earlier instance of this view.
            viewCustomOffer.setText(custom_offer);
            // The value at build time, kept in an array so the focus listener can read it. Once
            // the text differs from it, any later focus change sets order.should_validate, and
            // nothing here sets it back.
            final String[] initialCustomOffer = {custom_offer};
            viewCustomOffer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        custom_offer = viewCustomOffer.getText().toString().trim();
                    } catch (Exception ex) {
                    }
                }
            });
            viewCustomOffer.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        // Runs when the field gains focus as well as when it loses it, comparing
                        // the untrimmed text.
                        if (!Strings.IsEqual(initialCustomOffer[0], viewCustomOffer.getText().toString())) {
                            order.should_validate = true;
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            final View viewPaymentTitle2 = findViewById(R.id.user_details_order_data_payment_header);
            final View viewDeliveryTitle2 = findViewById(R.id.user_details_order_data_delivery_header);
            final View viewInvoiceTitle2 = findViewById(R.id.user_details_order_data_invoice_header);
            final View viewWrappingTitle2 = findViewById(R.id.user_details_order_data_wrapping_header);
            // Give all section headers the width of the widest one, retrying until they are measured
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Drops any pending copy of this runnable before deciding to post again,
                        // so at most one copy waits at a time.
                        removeCallbacks(this);
                        // A detached view has no parent, which ends the polling.
                        if (getParent() == null) {
                            return;
                        }

                        // A width of zero means that header has not been measured yet, so the
                        // check runs again 10 ms later until all four have sizes.
                        if (viewPaymentTitle2.getMeasuredWidth() == 0
                                || viewDeliveryTitle2.getMeasuredWidth() == 0
                                || viewInvoiceTitle2.getMeasuredWidth() == 0
                                || viewWrappingTitle2.getMeasuredWidth() == 0) {
                            postDelayed(this, 10);
                            return;
                        }

                        // Example: widths of 120, 150, 90 and 130 give 150, and all four headers
                        // are set to 150 so the values beside them line up.
                        int maxWidth = Math.max(
                                Math.max(
                                        Math.max(
                                                viewPaymentTitle2.getMeasuredWidth(),
                                                viewDeliveryTitle2.getMeasuredWidth()
                                        ),
                                        viewInvoiceTitle2.getMeasuredWidth()
                                ),
                                viewWrappingTitle2.getMeasuredWidth()
                        );

                        Views.SetWidth(viewPaymentTitle2, maxWidth);
                        viewPaymentTitle2.setMinimumWidth(maxWidth);

                        Views.SetWidth(viewDeliveryTitle2, maxWidth);
                        viewDeliveryTitle2.setMinimumWidth(maxWidth);

                        Views.SetWidth(viewInvoiceTitle2, maxWidth);
                        viewInvoiceTitle2.setMinimumWidth(maxWidth);

                        Views.SetWidth(viewWrappingTitle2, maxWidth);
                        viewWrappingTitle2.setMinimumWidth(maxWidth);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });

            // First fill of the labels, after the methods above have been matched.
            runSetValues.run();

            // The adapter is still empty at this point, so the promo container starts hidden and
            // is shown only once promotions arrive.
            findViewById(R.id.checkout_order_details_promo_container).setVisibility(adapterPromo.grid_items.size() > 0 ? VISIBLE : GONE);
            Threads.RunOnUI(run_request_promos);

            // Prices shipping for the starting methods and options. run_after_shipping_cost then
            // writes the result and runs runSetValues again.
            RefreshShippingCost();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Swaps the order's delivery method for the list instance with the same value, after calling
     * GetSelectedOptionValue on it. With no match, the first entry is taken and the method
     * recurses; that entry then matches itself, so it recurses once and returns true. An empty
     * list keeps the current method and returns false.
     */
    private boolean ValidateUserDeliveryMethod(ArrayList<DeliveryMethod> grid_items) {
        boolean isFound = false;
        for (DeliveryMethod item : grid_items) {
            if (order.user.delivery_method.value == item.value) {
                item.GetSelectedOptionValue();
                order.user.delivery_method = item;
                isFound = true;
                break;
            }
        }

        if (!isFound && grid_items.size() > 0) {
            order.user.delivery_method = grid_items.get(0);
            return ValidateUserDeliveryMethod(grid_items);
        }

        return isFound;
    }

    /**
     * Matches by value like the delivery check but does not recurse. With no match, the first
     * entry is set and false is still returned. Example: a stored value of 9 against a list
     * holding 1 and 2 sets method 1 and returns false.
     */
    private boolean ValidateUserPaymentMethod(ArrayList<PaymentMethod> grid_items) {
        boolean isFound = false;
        for (PaymentMethod item : grid_items) {
            if (order.user.payment_method.value == item.value) {
                order.user.payment_method = item;
                isFound = true;
                break;
            }
        }

        if (!isFound && grid_items.size() > 0) {
            order.user.payment_method = grid_items.get(0);
        }

        return isFound;
    }

    /**
     * Public entry for the host to redraw all labels from the order; any exception is swallowed.
     */
    public void RefreshValues() {
        try {
            runSetValues.run();
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the views for the order's base options and refills
     * CheckoutFragment.order_options_edits, which ValidateFragmentData later reads.
     */
    public void ManageOrderOptions() {
        try {
            final LinearLayout viewOptionsBaseContainer = (LinearLayout) findViewById(R.id.checkout_order_details_order_options_container);
            if (viewOptionsBaseContainer != null) {
                viewOptionsBaseContainer.removeAllViews();
                // With no bases the container is emptied and hidden, and the shared map keeps its
                // earlier entries.
                if (order.order_options_base == null || order.order_options_base.size() == 0) {
                    viewOptionsBaseContainer.setVisibility(GONE);
                    return;
                }

                // The inputs of every base are gathered in the shared map. Each base starts from
                // the previous inputs, so typed values carry over.
                final Map<String, EditText> previous_edits = new HashMap<>(CheckoutFragment.order_options_edits);
                CheckoutFragment.order_options_edits.clear();
                for (OrderOptionBase item : order.order_options_base) {
                    // A base with neither a title nor option groups gets no view at all.
                    if (Strings.isEmptyOrNull(item.text) && (item.option_groups == null || item.option_groups.size() == 0)) {
                        continue;
                    }

                    LayoutInflater inflater = LayoutInflater.from(context);
                    LinearLayout viewLayout = (LinearLayout) inflater.inflate(R.layout.layout_order_base_option, null, false);
                    viewOptionsBaseContainer.addView(viewLayout, Views.newLayoutParams_Match_Wrap());

                    TextView viewTitle = (TextView) viewLayout.findViewById(R.id.checkout_order_details_order_options_base_title);
                    viewTitle.setText(Strings.NullToEmpty(item.text));
                    viewTitle.setVisibility(Strings.isEmptyOrNull(item.text) ? GONE : VISIBLE);

                    LinearLayout viewGroupsContainer = (LinearLayout) viewLayout.findViewById(R.id.checkout_order_details_order_options_base_groups_container);
                    // A base with a title but no groups shows only its title.
                    if (item.option_groups == null || item.option_groups.size() == 0) {
                        viewGroupsContainer.setVisibility(GONE);
                        continue;
                    }
                    viewGroupsContainer.setVisibility(VISIBLE);

                    // Thread.sleep blocks whichever thread calls this while another builder or
                    // validator holds the flag.
                    while (working_with_edits) {
                        Thread.sleep(100);
                    }
                    working_with_edits = true;
                    // Each base gets its own copy of the earlier fields. CreateOptionsView removes
                    // keys this base does not use, so only this base's fields are merged back.
                    // Example: earlier keys a and b, a base with group a, then a base with group
                    // b: the first copy ends as {a}, the second as {b}, and the shared map as {a,
                    // b}.
                    Map<String, EditText> base_edits = new HashMap<>(previous_edits);
                    CreateOptionsView(viewGroupsContainer, item.option_groups, CheckoutFragment.selected_order_options, base_edits);
                    CheckoutFragment.order_options_edits.putAll(base_edits);
                    working_with_edits = false;
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Shows the shipping message and builds the option views of the current delivery method into
     * the delivery data container. The shared delivery map is passed in directly, so fields of
     * groups the new method lacks are removed from it.
     */
    public void ManageDeliveryExtraOptions() {
        try {
            final LinearLayout viewOptionsContainer = (LinearLayout) findViewById(R.id.user_details_order_data_delivery_data_container);
            final TextView viewDeliveryMessage = (TextView) findViewById(R.id.user_details_order_data_delivery_message);
            viewOptionsContainer.removeAllViews();

            // With no method, both the options and the message are hidden.
            if (order.user.delivery_method == null) {
                viewOptionsContainer.setVisibility(GONE);
                viewDeliveryMessage.setVisibility(GONE);
                return;
            }

            viewDeliveryMessage.setText(order.shipping_message);
            viewDeliveryMessage.setVisibility(Strings.isEmptyOrNull(order.shipping_message) ? GONE : VISIBLE);

            // The method's option_groups list must not be null here.
            if (order.user.delivery_method.option_groups.size() > 0) {
                while (working_with_edits) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
                working_with_edits = true;
                CreateOptionsView(viewOptionsContainer, order.user.delivery_method.option_groups, CheckoutFragment.selected_delivery_options, CheckoutFragment.selected_delivery_options_edits);
                working_with_edits = false;
            } else {
                viewOptionsContainer.setVisibility(GONE);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * GetShippingCost receives the two runnables: run_before_shipping_cost shows the footer
     * progress views and run_after_shipping_cost writes the result. Any exception from starting it
     * is printed, and the labels stay as they were.
     */
    private void RefreshShippingCost() {
        try {
            order.GetShippingCost(run_before_shipping_cost, run_after_shipping_cost);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Redraws every label from the order and re-sends the analytics dimensions. It is run after
     * almost every change, so it has to be cheap and must not throw out of its own try block.
     */
    private final Runnable runSetValues = new Runnable() {
        @Override
        public void run() {
            try {
                ImageView viewQuickOrderCheck = (ImageView) findViewById(R.id.checkout_order_details_quick_order_check);
                // After onDetachedFromWindow removes all children the icon is gone, so this
                // returns before touching anything else.
                if (viewQuickOrderCheck == null) {
                    return;
                }
                viewQuickOrderCheck.setImageResource(order.isQuick ? R.drawable.option_selected : R.drawable.option_deselected);

                ImageView viewOnlineOrderCheck = (ImageView) findViewById(R.id.checkout_order_details_online_order_check);
                viewOnlineOrderCheck.setImageResource(order.isQuick ? R.drawable.option_deselected : R.drawable.option_selected);

                TextView viewPaymentTitle = (TextView) findViewById(R.id.user_details_order_data_payment);
                viewPaymentTitle.setText(order.user.payment_method.text);

                TextView viewDeliveryTitle = (TextView) findViewById(R.id.user_details_order_data_delivery);
                viewDeliveryTitle.setText(order.user.delivery_method.text);

                TextView viewInvoiceTitle = (TextView) findViewById(R.id.user_details_order_data_invoice);
                // setText is given a string resource id here, so the label follows the app's
                // language.
                viewInvoiceTitle.setText(order.user.isInvoice ? R.string.order_type_invoice : R.string.order_type_receipt);

                TextView viewShippingCost = (TextView) findViewById(R.id.user_details_shipping_cost);
                viewShippingCost.setText(order.shipping_text);

                TextView viewWrapping = (TextView) findViewById(R.id.user_details_order_data_wrapping);
                viewWrapping.setText(order.wrapping_text);

                TextView viewWrappingCost = (TextView) findViewById(R.id.user_details_wrapping_cost);
                // Example: a wrapping_cost of 2.5 is passed to fixPrice as "2.5". With a cost of 0
                // the line is hidden.
                viewWrappingCost.setText(Strings.getString(R.string.checkout_wrapping) + ": " + DataManager.fixPrice(String.valueOf(order.wrapping_cost), false));
                findViewById(R.id.user_details_wrapping_cost).setVisibility(order.wrapping_cost > 0 ? VISIBLE : GONE);

                // The current payment, delivery and document-type labels are sent as tracker
                // dimensions on every redraw.
                GAnalytics.SetTrackerDimension(4, order.user.payment_method.text);
                GAnalytics.SetTrackerDimension(5, order.user.delivery_method.text);
                GAnalytics.SetTrackerDimension(6, context.getString(!order.user.isInvoice ? R.string.order_type_receipt : R.string.order_type_invoice));
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
    };

    /**
     * The progress views belong to the Activity's footer, outside this view. Each is set in its
     * own try block so a missing one does not stop the other.
     */
    private final Runnable run_before_shipping_cost = () ->
    {
        try {
            ((Activity) context).findViewById(R.id.checkout_footer_shipping_progress).setVisibility(VISIBLE);
        } catch (Exception ex) {
        }
        try {
            ((Activity) context).findViewById(R.id.checkout_footer_total_progress).setVisibility(VISIBLE);
        } catch (Exception ex) {
        }
    };

    /**
     * Every step is guarded on its own, so one failure does not skip the rest. runSetValues comes
     * last so its redraw includes the new shipping text.
     */
    private final Runnable run_after_shipping_cost = () ->
    {
        try {
            TextView viewShippingCost = (TextView) CheckoutOrderDetails.this.findViewById(R.id.user_details_shipping_cost);
            viewShippingCost.setText(order.shipping_text);
        } catch (Exception ex) {
        }
        try {
            ((Activity) context).findViewById(R.id.checkout_footer_shipping_progress).setVisibility(GONE);
        } catch (Exception ex) {
        }
        try {
            // The message is hidden when the re-priced order has none.
            TextView viewShippingMessage = (TextView) CheckoutOrderDetails.this.findViewById(R.id.user_details_order_data_delivery_message);
            viewShippingMessage.setText(order.shipping_message);
            viewShippingMessage.setVisibility(Strings.isEmptyOrNull(order.shipping_message) ? GONE : VISIBLE);
        } catch (Exception ex) {
        }
        if (eventsInterface != null) {
            try {
                eventsInterface.ShippingCostChanged();
            } catch (Exception ex) {
            }
        }
        try {
            runSetValues.run();
        } catch (Exception ex) {
        }
    };

    /**
     * Forwarded so the promo grid can measure its columns again after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapterPromo != null) {
            adapterPromo.onConfigurationChanged();
        }
    }

    /**
     * Requests promotions for the current basket. It is posted to the UI thread at build time and
     * again after each promo purchase. An empty basket leaves the grid as it is.
     */
    private final Runnable run_request_promos = () ->
    {
        try {
            if (DataManager.basket.size() <= 0) {
                return;
            }

            // The grid is dimmed and disabled while the request runs, and the UI block below
            // restores it.
            viewGridPromo.setAlpha(0.5f);
            viewGridPromo.setEnabled(false);

            Threads.RunOnBackground(() ->
            {
                try {
                    // GetBasketProductsString returns four strings: products, promo products,
                    // stock order and quantities, in that order.
                    String[] products = DataManager.GetBasketProductsString(",");
                    String products_string = products[0];
                    String promo_products_string = products[1];
                    String stock_order_string = products[2];
                    String quantities_string = products[3];

                    Map<String, String> post_data = Remote.GetDefaultNameValuePairs();
                    post_data.put("products", products_string);
                    // The promo-product and stock-order fields are sent only when they are not
                    // empty. Products and quantity are always sent.
                    if (!Strings.isEmptyOrNull(promo_products_string)) {
                        post_data.put("promoproducts", promo_products_string);
                    }
                    if (!Strings.isEmptyOrNull(stock_order_string)) {
                        post_data.put("stockorder", stock_order_string);
                    }
                    post_data.put("quantity", quantities_string);

                    String url_request = "https://www.store.example/android/promocheckout.php";
                    String url_results = RemoteFiles.GetRemoteData(url_request, post_data);

                    // An empty reply or either downloader marker string skips parsing, and the
                    // grid keeps its old items.
                    if (!Strings.isEmptyOrNull(url_results) && !Strings.NullToEmpty(url_results).equals("#!DOWNLOADER_ERROR!#") && !Strings.NullToEmpty(url_results).equals("#!DOWNLOADER_STOPPED!#")) {
                        ParseXML_Promo(url_results);
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }

                // ParseXML_Promo queues its own UI update before this one is queued. This block
                // restores the grid, shows the container only when items exist, and sends
                // impressions for them.
                Threads.RunOnUI(() ->
                {
                    try {
                        try {
                            findViewById(R.id.checkout_order_details_promo_progress).setVisibility(GONE);
                        } catch (Exception ex) {
                        }

                        try {
                            viewGridPromo.setAlpha(1f);
                            viewGridPromo.setEnabled(true);

                            findViewById(R.id.checkout_order_details_promo_container).setVisibility(adapterPromo.grid_items.size() > 0 ? VISIBLE : GONE);
                            adapterPromo.notifyDataSetChanged();
                            if (adapterPromo.grid_items != null && adapterPromo.grid_items.size() > 0) {
                                GAnalytics.SendImpressions(context, context.getString(R.string.ga_impressions_promos), adapterPromo.grid_items);
                            }
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    };

    /**
     * Parses the promotion reply with android.sax: a root of items with item children, each read
     * into a new Product marked as a promo. A successful parse replaces the adapter's items on the
     * UI thread, so a reply with no items empties the grid. It returns true once that update is
     * queued, before it has run.
     */
    private boolean ParseXML_Promo(String xml_string) {
        // A blank reply is logged and rejected without starting the parser.
        if (Strings.NullToEmpty(xml_string).trim().equals("")) {
            Log.e("PROMO XML PARSER", "EMPTY XML");
            return false;
        }

        final ArrayList<Product> grid_items = new ArrayList<>();
        // A one-element array so the listeners can replace the item being filled in.
        final Product[] current_item = new Product[1];

        RootElement root = new RootElement("items");
        Element item = root.getChild("item");

        Element id = item.getChild("id");
        Element oem = item.getChild("oem");
        Element title = item.getChild("title");
        Element developer = item.getChild("developer");
        Element category = item.getChild("cat");
        Element price = item.getChild("price");
        Element price_old = item.getChild("price_old");
        Element price30 = item.getChild("price30");
        Element image = item.getChild("image");
        Element availability = item.getChild("avail");
        Element rating = item.getChild("rating_number");
        Element max_quantity = item.getChild("max_quantity");

        item.setStartElementListener(attributes ->
        {
            current_item[0] = new Product();
            current_item[0].isPromo = true;
        });
        // Prices are adjusted by FixFloatPrices once all child elements of the item have been
        // read.
        item.setEndElementListener(() ->
        {
            current_item[0].FixFloatPrices();
            grid_items.add(current_item[0]);
        });

        // These fields store null for empty text. price_old and price30 keep their text as it is,
        // which the adapter then tests for emptiness.
        id.setEndTextElementListener(text -> current_item[0].id = Strings.EmptyToNull(text));
        oem.setEndTextElementListener(text -> current_item[0].oem = Strings.EmptyToNull(text));
        title.setEndTextElementListener(text -> current_item[0].title = Strings.EmptyToNull(text));
        developer.setEndTextElementListener(text -> current_item[0].developer = Strings.EmptyToNull(text));
        category.setEndTextElementListener(text -> current_item[0].category = Strings.EmptyToNull(text));
        price.setEndTextElementListener(text -> current_item[0].price = Strings.EmptyToNull(text));
        price_old.setEndTextElementListener(text -> current_item[0].price_old = text);
        price30.setEndTextElementListener(text -> current_item[0].price_last_30 = text);
        availability.setEndTextElementListener(text -> current_item[0].availability = Strings.EmptyToNull(text));
        // Text that is not an integer is ignored, so the Product keeps its default rating.
        // max_quantity behaves the same.
        rating.setEndTextElementListener(text ->
        {
            try {
                current_item[0].rating = Integer.parseInt(text);
            } catch (Exception ex) {
            }
        });
        max_quantity.setEndTextElementListener(text ->
        {
            try {
                current_item[0].max_quantity = Integer.parseInt(text);
            } catch (Exception ex) {
            }
        });
        // Fires only when an image element is present. Items without one get SetImageForList in
        // the UI update below.
        image.setEndTextElementListener(text ->
        {
            if (!Strings.isEmptyOrNull(text)) {
                current_item[0].images = new String[]{text};
            } else {
                current_item[0].SetImageForList();
            }
        });

        try {
            Xml.parse(xml_string, root.getContentHandler());

            if (adapterPromo != null) {
                Threads.RunOnUI(() ->
                {
                    try {
                        // The list is cleared and refilled on the UI thread so the grid never
                        // draws a half-filled list.
                        adapterPromo.grid_items.clear();
                        adapterPromo.grid_items.addAll(grid_items);

                        int count = adapterPromo.grid_items.size();
                        for (int i = 0; i < count; i++) {
                            if (adapterPromo.grid_items.get(i).images == null || adapterPromo.grid_items.get(i).images.length <= 0) {
                                adapterPromo.grid_items.get(i).SetImageForList();
                            }
                        }
                        adapterPromo.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });
            }

            return true;
        } catch (SAXException e) {
            ErrorHandler.PostError(e, xml_string);
            com.galneno.controls.statics.Log.e("XML", "ORDER DETAILS XML: " + xml_string);

            // The promotions are optional, so a bad reply leaves the grid as it was and checkout goes on.
            return false;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return false;
        }
    }

    /**
     * Runs its checks in order and stops at the first failure, each failure showing a message box
     * and, if sounds are on, a fail sound. Base option groups are checked against the shared
     * option map, then payment, then delivery, then the delivery method's option groups.
     */
    public boolean ValidateFragmentData() {
        if (order.order_options_base != null && order.order_options_base.size() > 0) {
            for (OrderOptionBase item : order.order_options_base) {
                if (!ValidateOptions(item.option_groups, CheckoutFragment.order_options_edits)) {
                    return false;
                }
            }
        }

        // A payment method counts as missing when it is null or its method is
        // PaymentMethod.METHOD.NULL.
        if (order.user.payment_method == null || order.user.payment_method.method == PaymentMethod.METHOD.NULL) {
            Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_payment_method));
            if (PreferencesFragment.SOUNDS) {
                Media.PlaySoundResource(R.raw.fail);
            }
            return false;
        }

        // A delivery method counts as missing when it is null or its value is negative.
        if (order.user.delivery_method == null || order.user.delivery_method.value < 0) {
            Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_delivery_method));
            if (PreferencesFragment.SOUNDS) {
                Media.PlaySoundResource(R.raw.fail);
            }
            return false;
        }

        // Waits for the flag like the builders so the delivery field map is not read while it is
        // being rebuilt.
        if (order.user.delivery_method.option_groups.size() > 0) {
            while (working_with_edits) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            working_with_edits = true;
            boolean valid = ValidateOptions(order.user.delivery_method.option_groups, CheckoutFragment.selected_delivery_options_edits);
            working_with_edits = false;
            if (!valid) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks each group by its type and returns false on the first group that fails, after showing
     * a message. Text groups are judged by the text_type of their field. Button and hidden fields
     * only need some text when required. Any other required group needs a selected option with a
     * non-empty value.
     */
    private boolean ValidateOptions(ArrayList<OrderOptionGroup> option_groups, Map<String, EditText> edits) {
        for (OrderOptionGroup group : option_groups) {
            // Only groups whose id has a field in the map take a field branch. A required text,
            // button or hidden group without one falls through to the option check at the end.
            if (Strings.isEqual("text", group.type, true) && edits.get(group.id) != null) {
                String text = null;
                String error = "";

                // Number fields: an empty optional field passes, text that is not an integer
                // fails, and the value must lie within min_number to max_number. Example: with 1
                // to 10, "0" gives the minimum message, "12" the maximum message and "abc" the
                // invalid-number message.
                if (Strings.isEqual("number", group.text_type)) {
                    EditText editText = null;
                    try {
                        editText = edits.get(group.id);
                    } catch (Exception ex) {
                    }
                    if (editText == null) {
                        try {
                            editText = edits.get(group.unique_id);
                        } catch (Exception ex) {
                        }
                    }
                    if (editText != null) {
                        try {
                            text = editText.getText().toString();
                        } catch (Exception ex) {
                        }
                    }
                    if (Strings.isEmptyOrNull(text) && !group.required) {
                        continue;
                    }

                    int number = -99999;
                    try {
                        number = Integer.parseInt(text);
                    } catch (Exception ex) {
                        error = Strings.getString(R.string.user_details_empty_delivery_method_text_invalid_number).replace("#GROUP_TITLE#", group.title);
                    }
                    // Each later check runs only when no earlier error is set, so a single message
                    // is shown.
                    if (Strings.isEmptyOrNull(error) && number < group.min_number) {
                        error = Strings.getString(R.string.user_details_empty_delivery_method_text_min_number).replace("#GROUP_TITLE#", group.title).replace("#MIN_NUMBER#", String.valueOf(group.min_number));
                    }
                    if (Strings.isEmptyOrNull(error) && number > group.max_number) {
                        error = Strings.getString(R.string.user_details_empty_delivery_method_text_max_number).replace("#GROUP_TITLE#", group.title).replace("#MAX_NUMBER#", String.valueOf(group.max_number));
                    }

                    // The failing field gets focus before the message appears, so the user lands
                    // on it.
                    if (!Strings.isEmptyOrNull(error)) {
                        if (editText != null) {
                            editText.requestFocus();
                        }

                        Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), error);
                        if (PreferencesFragment.SOUNDS) {
                            Media.PlaySoundResource(R.raw.fail);
                        }
                        return false;
                    }
                } else if (Strings.isEqual("email", group.text_type)) {
                    try {
                        text = edits.get(group.id).getText().toString();
                    } catch (Exception ex) {
                    }
                    // An email field passes when it is empty and optional, or when it holds a
                    // valid address. An empty required field gets the invalid-email message.
                    if ((Strings.isEmptyOrNull(text) && !group.required) || (!Strings.isEmptyOrNull(text) && Strings.isValidEmail(text))) {
                        continue;
                    }

                    edits.get(group.id).requestFocus();
                    Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_delivery_method_text_invalid_email).replace("#GROUP_TITLE#", group.title));
                    if (PreferencesFragment.SOUNDS) {
                        Media.PlaySoundResource(R.raw.fail);
                    }
                    return false;
                } else if (Strings.isEqual("mobile", group.text_type)) {
                    try {
                        // All non-digits are removed before the phone check, so spaces and dashes
                        // in the input do not fail it.
                        text = Strings.KeepOnlyDigits(edits.get(group.id).getText().toString());
                    } catch (Exception ex) {
                    }
                    if ((Strings.isEmptyOrNull(text) && !group.required) || (!Strings.isEmptyOrNull(text) && Strings.isValidPhone(text))) {
                        continue;
                    }

                    edits.get(group.id).requestFocus();
                    Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_delivery_method_text_invalid_mobile).replace("#GROUP_TITLE#", group.title));
                    if (PreferencesFragment.SOUNDS) {
                        Media.PlaySoundResource(R.raw.fail);
                    }
                    return false;
                } else {
                    try {
                        text = edits.get(group.id).getText().toString().trim();
                    } catch (Exception ex) {
                    }
                    // Any other text type fails only when it is required and its trimmed text is
                    // empty.
                    if ((Strings.isEmptyOrNull(text) && !group.required) || !Strings.isEmptyOrNull(text)) {
                        continue;
                    }

                    edits.get(group.id).requestFocus();
                    Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_delivery_method_text_required).replace("#GROUP_TITLE#", group.title));
                    if (PreferencesFragment.SOUNDS) {
                        Media.PlaySoundResource(R.raw.fail);
                    }
                    return false;
                }
            } else if (Strings.isEqual("button", group.type, true) && edits.get(group.id) != null) {
                String text = null;

                try {
                    text = edits.get(group.id).getText().toString().trim();
                } catch (Exception ex) {
                }
                if ((Strings.isEmptyOrNull(text) && !group.required) || !Strings.isEmptyOrNull(text)) {
                    continue;
                }

                Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_delivery_method_text_required).replace("#GROUP_TITLE#", group.title));
                if (PreferencesFragment.SOUNDS) {
                    Media.PlaySoundResource(R.raw.fail);
                }
                return false;
            } else if (Strings.isEqual("hidden", group.type, true) && edits.get(group.id) != null) {
                String text = null;

                try {
                    text = edits.get(group.id).getText().toString().trim();
                } catch (Exception ex) {
                }
                if ((Strings.isEmptyOrNull(text) && !group.required) || !Strings.isEmptyOrNull(text)) {
                    continue;
                }

                // Hidden groups may have no title, so it is made non-null before the placeholder
                // is replaced.
                Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_delivery_method_text_required).replace("#GROUP_TITLE#", Strings.NullToEmpty(group.title)));
                if (PreferencesFragment.SOUNDS) {
                    Media.PlaySoundResource(R.raw.fail);
                }
                return false;
            } else if (group.required) {
                OrderOption selected_option = null;
                for (OrderOption option : group.options) {
                    if (option.selected) {
                        selected_option = option;
                        break;
                    }
                }
                if (selected_option == null || Strings.isEmptyOrNull(selected_option.value)) {
                    Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, context.getString(R.string.user_details_title), Strings.getString(R.string.user_details_empty_delivery_method_option));
                    if (PreferencesFragment.SOUNDS) {
                        Media.PlaySoundResource(R.raw.fail);
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An ArrayAdapter whose own list stays empty: getCount and getView use grid_items, which
     * ParseXML_Promo fills.
     */
    private class PromoAdapter extends ArrayAdapter<Product> {
        /**
         * Zero means the column count is not settled and is measured again on each data change;
         * once it is above zero, measuring stops.
         */
        private int fixed_columns = 0;
        public final ArrayList<Product> grid_items = new ArrayList<>();
        private LayoutInflater layoutInflater;
        private int layoutId;

        public PromoAdapter(Context context, int layoutId, ArrayList<Product> grid_items) {
            super(context, layoutId, new ArrayList<>());

            try {
                this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                this.layoutId = R.layout.grid_item_product;

                if (fixed_columns <= 0) {
                    FixSizes();
                } else {
                    try {
                        viewGridPromo.setNumColumns(fixed_columns);
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }

        /**
         * Measures the columns again after a configuration change only while no count has been
         * settled.
         */
        public void onConfigurationChanged() {
            if (fixed_columns == 0) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Columns are measured before the base class notifies the grid, so the redraw uses the
            // new count.
            FixSizes();
            super.notifyDataSetChanged();
        }

        public void FixSizes() {
            if (fixed_columns > 0) {
                return;
            }

            int[] column_sizes = DataManager.FixGridColumns(viewGridPromo);
            // The count settles only when the second and third returned values are equal and
            // positive. Example: 3 and 3 settle on 3 columns, while 3 and 4 leave it at 0.
            fixed_columns = column_sizes[1] > 0 && column_sizes[1] == column_sizes[2] ? column_sizes[1] : 0;
        }

        @Override
        public int getCount() {
            return grid_items != null ? grid_items.size() : 0;
        }

        /**
         * Reuses a recycled view through the ViewHolder stored under R.string.tag_viewholder, then
         * fills the image, texts, prices, rating and the two click handlers for the product at
         * this position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                final Product grid_item = grid_items.get(position);
                // The product records its own grid position.
                grid_item.position = position;

                Product.ViewHolder viewHolder;
                if (view == null) {
                    viewHolder = new Product.ViewHolder();
                } else {
                    viewHolder = (Product.ViewHolder) view.getTag(R.string.tag_viewholder);
                }

                if (view == null) {
                    view = layoutInflater.inflate(layoutId, parent, false);
                    viewHolder.FindViews(view);
                }

                // A product without a usable first image goes through the integer overload with 0
                // instead of a URL.
                if (grid_item.images == null || grid_item.images.length <= 0 || Strings.isEmptyOrNull(grid_item.images[0])) {
                    ImageDownloader.DownloadImage(0, viewHolder.viewImage, 0, true);
                } else {
                    ImageDownloader.DownloadImage(grid_item.images[0], viewHolder.viewImage, 0, true);
                }

                String price = DataManager.fixPrice(grid_item.price, true);

                viewHolder.viewTitle.setText(grid_item.title);
                viewHolder.viewCategory.setText(grid_item.category);
                viewHolder.viewAvailability.setText(grid_item.FixAvailabilityText(grid_item.availability));
                viewHolder.viewPriceLast30.setText(Strings.Get(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(grid_item.price_last_30, false))));
                // The last-30-days and old price lines are shown only when the product has those
                // values.
                viewHolder.viewPriceLast30.setVisibility(Strings.isEmptyOrNull(grid_item.price_last_30) ? GONE : VISIBLE);
                viewHolder.viewPriceOld.setText(Strings.Get(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(grid_item.price_old, false))));
                viewHolder.viewPriceOld.setVisibility(Strings.isEmptyOrNull(grid_item.price_old) ? GONE : VISIBLE);
                viewHolder.viewPrice.setText(price);
                viewHolder.viewPer.setText(grid_item.id);
                viewHolder.viewRating.setImageResource(grid_item.GetRatingImageId());
                // Opens the product through its own link when it has one, else through an app link
                // built from its id and, when present, its oem.
                view.setOnClickListener(view2 ->
                {
                    try {
                        String url = !Strings.isEmptyOrNull(grid_item.link) ? grid_item.link : "eshopgr://product/id=" + grid_item.id + (Strings.isEmptyOrNull(grid_item.oem) ? "" : "&oem=" + grid_item.oem);
                        UrlParser.ParseLink(url);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });

                viewHolder.viewAddToBasket.setText(R.string.checkout_order_details_promo_button);
                // Adds the promo to the basket and saves it, tells the host, then requests
                // promotions again so the grid follows the new basket.
                viewHolder.viewAddToBasket.setOnClickListener(view2 ->
                {
                    try {
                        DataManager.AddToBasket(grid_item);
                        DataManager.SaveBasket();
                        Toast.makeText(context, R.string.basket_dialog_item_added, Toast.LENGTH_SHORT).show();
                        if (eventsInterface != null) {
                            eventsInterface.PromoSale();
                        }
                        Threads.RunOnUI(run_request_promos);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });

            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }

            return view;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (viewGridPromo != null) {
            try {
                viewGridPromo.setAdapter(null);
            } catch (Exception ex) {
            }
        }

        context = null;
        eventsInterface = null;
        viewGridPromo = null;
        adapterPromo = null;
        try {
            removeAllViews();
        } catch (Exception ex) {
        }
    }

    /**
     * For each option group, appends a vertical block with an optional HTML title and subtitle and
     * one input chosen by the group's type. Text and hidden fields are registered in edits under
     * the group id, and other keys are removed at the end. Each choice updates selected_options
     * and the options' selected flags, then re-prices shipping.
     */
    private void CreateOptionsView(LinearLayout viewLayout, ArrayList<OrderOptionGroup> option_groups, ArrayList<String> selected_options, Map<String, EditText> edits) {
        try {
            // Only text and hidden groups add their id, so the pruning below keeps only those
            // fields.
            List<String> used_ids = new ArrayList<>();
            viewLayout.setVisibility(VISIBLE);
            for (OrderOptionGroup group : option_groups) {
                final LinearLayout viewOptionsLayout = new LinearLayout(context);
                viewOptionsLayout.setOrientation(LinearLayout.VERTICAL);
                viewLayout.addView(viewOptionsLayout, Views.newLayoutParams_Match_Wrap());

                // The block has already been added, so a count above one means this is not the
                // first block and it gets a small top padding.
                if (viewLayout.getChildCount() > 1) {
                    viewOptionsLayout.setPadding(viewOptionsLayout.getPaddingLeft(), Metrics.DIPS_05, viewOptionsLayout.getPaddingRight(), viewOptionsLayout.getPaddingBottom());
                }

                // Hidden groups never show a title or subtitle.
                if (!Strings.isEmptyOrNull(group.title) && !Strings.IsEqual(group.type, "hidden", true)) {
                    nvkTextView viewGroupTitle = new nvkTextView(context);
                    viewGroupTitle.setText(Html.fromHtml(group.title));
                    viewOptionsLayout.addView(viewGroupTitle, Views.newLayoutParams_Match_Wrap());
                    viewGroupTitle.SetFontSize(Metrics.TextSize.SMALL);
                    viewGroupTitle.setTextColor(Color.BLACK);
                    viewGroupTitle.setPadding(Metrics.DIPS_05, 0, Metrics.DIPS_05, 0);
                }

                if (!Strings.isEmptyOrNull(group.subtitle) && !Strings.IsEqual(group.type, "hidden", true)) {
                    nvkTextView viewGroupSubtitle = new nvkTextView(context);
                    viewOptionsLayout.addView(viewGroupSubtitle, Views.newLayoutParams_Match_Wrap());
                    viewGroupSubtitle.setText(Html.fromHtml(group.subtitle));
                    viewGroupSubtitle.SetFontSize(Metrics.TextSize.TINY_SMALL);
                    viewGroupSubtitle.setTextColor(Color.DKGRAY);
                    viewGroupSubtitle.setPadding(Metrics.DIPS_05, 0, Metrics.DIPS_05, 0);
                }

                // Message groups show only their title and subtitle.
                if (!Strings.NullToEmpty(group.type).equalsIgnoreCase("message")) {
                    if (Strings.NullToEmpty(group.type).equalsIgnoreCase("select")) {
                        Spinner viewSpinner = new Spinner(context);

                        viewSpinner.setTag(R.string.tag_id, group.unique_id);
                        viewOptionsLayout.addView(viewSpinner, Views.newLayoutParams_Match_Wrap());

                        List<String> spinner_items = new ArrayList<>();
                        for (OrderOption option : group.options) {
                            spinner_items.add(option.title);
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinner_items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        viewSpinner.setAdapter(adapter);

                        final OrderOptionGroup group2 = group;
                        // On a choice, every option of this group leaves selected_options, as does
                        // any entry that starts with the group id and a dash. Example: for group 7
                        // the entry 7-2 is removed before the chosen option's id is added.
                        viewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    for (OrderOption option : group2.options) {
                                        option.selected = false;
                                        if (selected_options.contains(option.id)) {
                                            selected_options.remove(option.id);
                                        }
                                    }
                                    for (int i = selected_options.size() - 1; i >= 0; i--) {
                                        if (Strings.NullToEmpty(selected_options.get(i)).startsWith(Strings.NullToEmpty(group2.id) + "-")) {
                                            selected_options.remove(i);
                                        }
                                    }
                                    selected_options.add(group2.options.get(position).id);
                                    group2.options.get(position).selected = true;
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.spinner_option.setOnItemSelectedListener)", "Event: User changed " + (Strings.isEmptyOrNull(group2.title) ? Strings.NullToEmpty(group2.value) : group2.title) + " to " + Strings.NullToEmpty(group2.options.get(position).title)));

                                    RefreshShippingCost();
                                } catch (Exception ex) {
                                    ErrorHandler.PrintError(ex);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // Restores the first preselected option. Android may also call
                        // onItemSelected for the starting selection, which then does the same
                        // bookkeeping and shipping refresh.
                        for (int i = 0; i < group.options.size(); i++) {
                            if (group.options.get(i).selected) {
                                viewSpinner.setSelection(i);
                                break;
                            }
                        }
                    } else if (Strings.NullToEmpty(group.type).equalsIgnoreCase("option")) {
                        RadioGroup viewRadioButtons = new RadioGroup(context);
                        viewOptionsLayout.addView(viewRadioButtons, Views.newLayoutParams_Match_Wrap());

                        for (OrderOption option : group.options) {
                            RadioButton viewRadio = new RadioButton(context);
                            viewRadio.setText(option.title);
                            viewRadio.setTextColor(Color.BLACK);
                            Views.SetTextSizeSmall(viewRadio);
                            viewRadio.setTag(R.string.tag_id, group.unique_id);
                            viewRadioButtons.addView(viewRadio, Views.newLayoutParams_Match_Wrap());
                            // Checked once it is in its group, which tracks only a button it holds.
                            viewRadio.setChecked(option.selected);
                            // The listener is added after the starting state is set, so building
                            // the list triggers no refresh.
                            viewRadio.setOnCheckedChangeListener((v, is_checked) ->
                            {
                                try {
                                    option.selected = is_checked;
                                    if (is_checked && !selected_options.contains(option.id)) {
                                        selected_options.add(option.id);
                                    } else if (!is_checked && selected_options.contains(option.id)) {
                                        selected_options.remove(option.id);
                                    }
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.radio_button.setOnCheckedChangeListener)", "Event: User changed " + Strings.NullToEmpty(option.title) + " to " + (is_checked ? "true" : "false")));

                                    RefreshShippingCost();
                                } catch (Exception ex) {
                                }
                            });
                        }
                    } else if (Strings.NullToEmpty(group.type).equalsIgnoreCase("check") || Strings.NullToEmpty(group.type).equalsIgnoreCase("radio")) {
                        for (OrderOption option : group.options) {
                            CheckBox viewCheck = new CheckBox(context);
                            viewCheck.setText(option.title);
                            viewCheck.setTextColor(Color.BLACK);
                            Views.SetTextSizeSmall(viewCheck);
                            viewCheck.setChecked(option.selected);
                            viewCheck.setTag(R.string.tag_id, group.unique_id);
                            viewOptionsLayout.addView(viewCheck, Views.newLayoutParams_Match_Wrap());
                            final ViewGroup layout2 = viewOptionsLayout;
                            final OrderOptionGroup group2 = group;
                            viewCheck.setOnCheckedChangeListener((v, is_checked) ->
                            {
                                try {
                                    // "radio" groups keep only the ticked box checked; the
                                    // group's title and subtitle are not check boxes.
                                    if (Strings.NullToEmpty(group2.type).equalsIgnoreCase("radio") && is_checked) {
                                        // Unticking the other boxes runs their own listeners with
                                        // false, which clears their options and removes their ids
                                        // from selected_options.
                                        for (int j = 0; j < layout2.getChildCount(); j++) {
                                            if (layout2.getChildAt(j) instanceof CheckBox && layout2.getChildAt(j) != v) {
                                                ((CheckBox) layout2.getChildAt(j)).setChecked(false);
                                            }
                                        }
                                        v.setChecked(true);

                                        // In a radio group only the ticked option stays selected,
                                        // whatever the other listeners did.
                                        for (OrderOption option2 : group2.options) {
                                            option2.selected = false;
                                        }
                                        option.selected = true;
                                    } else {
                                        option.selected = is_checked;
                                    }
                                    if (is_checked && !selected_options.contains(option.id)) {
                                        selected_options.add(option.id);
                                    } else if (!is_checked && selected_options.contains(option.id)) {
                                        selected_options.remove(option.id);
                                    }
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.checkbox_option.setOnCheckedChangeListener)", "Event: User changed " + Strings.NullToEmpty(option.title) + " to " + (is_checked ? "true" : "false")));

                                    RefreshShippingCost();
                                    // Unlike the other choice types, this one also redraws the
                                    // labels at once, before the re-price finishes.
                                    runSetValues.run();
                                } catch (Exception ex) {
                                }
                            });
                        }
                    } else if (Strings.NullToEmpty(group.type).equalsIgnoreCase("text")) {
                        EditText viewEdit = new EditText(context);
                        viewEdit.setTextColor(Color.BLACK);
                        // Text typed into a field from an earlier build carries over. Without one,
                        // the group's default value is used.
                        viewEdit.setText(edits.get(group.id) != null ? edits.get(group.id).getText().toString() : group.default_value);
                        viewEdit.setSingleLine(true);
                        // The text_type picks the keyboard: number, email, phone, or plain text
                        // for any other value.
                        viewEdit.setInputType(Strings.isEqual(group.text_type, "number", true) ? InputType.TYPE_CLASS_NUMBER : Strings.isEqual(group.text_type, "email", true) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : Strings.isEqual(group.text_type, "mobile", true) ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
                        // A max_length of zero or less sets no length limit.
                        if (group.max_length > 0) {
                            viewEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(group.max_length)});
                        }

                        viewEdit.setTag(R.string.tag_id, group.unique_id);
                        viewOptionsLayout.addView(viewEdit, Views.newLayoutParams_Match_Wrap());
                        if (!used_ids.contains(group.id)) {
                            used_ids.add(group.id);
                        }
                        // A later group with the same id replaces this field in the map, so
                        // validation reads only the last one.
                        edits.put(group.id, viewEdit);
                    } else if (Strings.NullToEmpty(group.type).equalsIgnoreCase("button")) {
                        final Button viewButton = new Button(context);
                        viewButton.setTextColor(Color.BLACK);
                        viewButton.setBackgroundColor(Colors.GetColor(R.color.app_yellow));
                        viewButton.setText(Strings.isEmptyOrNull(group.button_title) ? group.title : group.button_title);

                        viewButton.setTag(R.string.tag_id, group.unique_id);
                        viewButton.setSingleLine(true);
                        // Without an action the button does nothing when clicked. It never enters
                        // edits, so pruning removes any earlier field under its id.
                        if (!Strings.isEmptyOrNull(group.action)) {
                            final OrderOptionGroup group2 = group;
                            viewButton.setOnClickListener(v ->
                            {
                                Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.view_button.setOnClickListener)", "Event: User clicked option " + Strings.NullToEmpty(Strings.isEmptyOrNull(group2.button_title) ? group2.title : group2.button_title)));

                                UrlParser.ParseLink(group2.action);
                            });
                        }
                        viewOptionsLayout.addView(viewButton, Views.newLayoutParams_Match_Wrap());
                    } else if (Strings.NullToEmpty(group.type).equalsIgnoreCase("hidden")) {
                        // An invisible field carries the group's value, carried over or default,
                        // so validation and the order can read it like a text field.
                        EditText viewEdit = new EditText(context);
                        viewEdit.setVisibility(GONE);
                        viewEdit.setText(edits.get(group.id) != null ? edits.get(group.id).getText().toString() : group.default_value);

                        viewEdit.setTag(R.string.tag_id, group.unique_id);
                        viewOptionsLayout.addView(viewEdit, Views.newLayoutParams_Match_Wrap());
                        if (!used_ids.contains(group.id)) {
                            used_ids.add(group.id);
                        }
                        edits.put(group.id, viewEdit);
                    }
                }
            }

            // Drop edits of groups that are no longer shown, retrying a few times on concurrent modification
            int retry_count = 3;
            // Example: retry_count starts at 3 and each failure lowers it, so after the fourth
            // failure it is -1 and pruning is skipped. That gives at most four passes.
            boolean should_retry;
            do {
                try {
                    should_retry = false;
                    if (edits.size() > 0) {
                        for (Iterator<String> iterator = edits.keySet().iterator(); iterator.hasNext(); ) {
                            // Keys for groups that are not text or hidden fields in this build are
                            // removed, which also drops fields left over from earlier builds.
                            if (!used_ids.contains(iterator.next())) {
                                iterator.remove();
                            }
                        }
                    }
                } catch (Exception ex) {
                    should_retry = --retry_count >= 0;
                    Log.e("CreateOptionsView", "ConcurrentModificationException occurred. " + (should_retry ? "Retrying..." : "Skipping..."));
                }
            } while (should_retry);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }
}
