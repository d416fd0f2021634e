/*
 * Runs a five-step checkout screen (basket, order data, user data, confirmation, thank-you page)
 * by swapping one step view into a scroll container while a shared header and footer follow the
 * current step and the order's costs. GoToStep builds each step view, and the footer's next and
 * back buttons call it, with the step views' ValidateFragmentData gating progress through steps 2
 * to 4. ValidateBasket posts the basket on a background thread; parseXML_ValidateBasket reconciles
 * DataManager.basket and refills the order's delivery, order-option and payment lists plus the
 * static basket_buttons; the UI thread then refreshes the step and calls an optional callback.
 * SendOrderProcess revalidates and then starts either run_web_pay, which hands
 * run_checkout_process to a pay dialog, or run_checkout_process directly. run_checkout_process
 * posts the order, parse_Checkout fills the order from the reply, and on success the basket is
 * cleared and step 5 is shown.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.RootElement;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.dialogs.MessageBox;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.CheckoutWebPayDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.DeliveryMethod;
import gr.cyravio.eshop.gr.structures.DeliveryMethodOption;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.OrderOption;
import gr.cyravio.eshop.gr.structures.OrderOptionBase;
import gr.cyravio.eshop.gr.structures.OrderOptionGroup;
import gr.cyravio.eshop.gr.structures.OrderSubmission;
import gr.cyravio.eshop.gr.structures.PaymentMethod;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.User;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One Order object lives for the whole fragment: it is created on the first onCreateView and
 * reused when the view is inflated again, so entered data survives view rebuilds and step changes.
 * checkoutStep is only written by GoToStep, which keeps it between 1 and 5.
 */
public class CheckoutFragment extends appFragment
{
    // MAIN CLASS VARIABLES
    private View viewBase;
    /**
     * The view currently shown in the scroll container. Handlers test its runtime type with
     * instanceof (CheckoutBasketFragment, CheckoutOrderDetails, CheckoutUserDetails,
     * CheckoutValidateData) before calling step-specific methods, so a reply that arrives after
     * the user changed step only touches the view that is really shown.
     */
    private View viewStep;
    /**
     * Created lazily in onCreateView and never replaced afterwards in this class; every step view,
     * the footer totals and the server requests read and write this same instance.
     */
    private Order order;
    /**
     * Step numbers map to 1 basket, 2 order data, 3 user data, 4 confirmation and 5 thank-you
     * page; it starts at 1 and survives StoreAndDestroy, so ManageViews can restore it after a
     * view rebuild.
     */
    private int checkoutStep = 1;
    /**
     * Guard set for the duration of GoToStep; any GoToStep call made while it is true returns at
     * once without changing the step.
     */
    private boolean navigating = false;
    /**
     * Static, so it is shared with the other checkout views and outlives this instance; GoToStep
     * clears it on entering step 1 and onDestroy clears it, and both ValidateBasket and
     * run_checkout_process pass it to AddParametersFromOptions.
     */
    public static final ArrayList<String> selected_delivery_options = new ArrayList<>();
    /**
     * Paired with selected_delivery_options and cleared with it in onDestroy; the two request
     * builders read it only while holding CheckoutOrderDetails.working_with_edits.
     */
    public static final Map<String, EditText> selected_delivery_options_edits = new HashMap<>();
    /**
     * Unlike the two delivery collections, this list and order_options_edits are not cleared in
     * onDestroy, so their contents carry over to the next fragment instance; both are passed for
     * every OrderOptionBase when request parameters are built.
     */
    public static final ArrayList<String> selected_order_options = new ArrayList<>();
    public static final Map<String, EditText> order_options_edits = new HashMap<>();
    /**
     * Merged with putAll as the last step before the checkout post, so any key placed here
     * replaces a parameter of the same name built earlier in run_checkout_process.
     */
    public static final Map<String, String> extra_checkout_params = new HashMap<>();
    /**
     * Replaced under its own monitor at the end of parseXML_ValidateBasket on a background thread;
     * ManageBasketButtons copies it under the same lock before iterating, so the UI never walks
     * the list while it is being refilled.
     */
    public static final ArrayList<Banner> basket_buttons = new ArrayList<>();

    /**
     * Drops only the view references; order and checkoutStep stay, so the next onCreateView can
     * restore the same order and, for steps 1 to 4, the same step.
     */
    @Override
    public void StoreAndDestroy()
    {
        this.viewBase = null;
        this.viewStep = null;
    }

    @Override
    public void SetInitialArguments(Bundle args)
    {
        SetBackstack("checkout", Strings.getString(R.string.checkout_fragment_title), "eshopgr://checkout", true);
    }

    /**
     * Resets tracker dimensions 4, 5 and 6 to empty strings and empties the shared delivery
     * selections, so a later checkout does not start with options chosen in this one.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        GAnalytics.SetTrackerDimension(4,"");
        GAnalytics.SetTrackerDimension(5,"");
        GAnalytics.SetTrackerDimension(6,"");

        selected_delivery_options.clear();
        selected_delivery_options_edits.clear();
    }

    /**
     * Every resume, including the first one after onCreateView restored a later step, sends the
     * flow back to step 1, which also starts a basket revalidation through GoToStep.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        GoToStep(1);
    }

    /**
     * Detaches a view kept from an earlier pass from its old parent, inflates a fresh one, creates
     * the order on first use, registers the login observer and then wires the views. If inflation
     * throws, the error is only logged and viewBase keeps its earlier value.
     */
    @Override
    public View onCreateView(LayoutInflater container, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        super.onCreateView(container, viewGroup, savedInstanceState);

        // A view kept across a rebuild may still sit in its previous container; removing it first
        // keeps it from being attached to two parents.
        if (this.viewBase != null && this.viewBase.getParent() != null)
            ((ViewGroup)this.viewBase.getParent()).removeView(this.viewBase);

        try { this.viewBase = container.inflate(R.layout.fragment_checkout, viewGroup, false); } catch (Exception ex) { ErrorHandler.PrintError(ex); }

        // initialize the order
        if (this.order == null)
        {
            // The order works on its own user object filled by CloneFrom from DataManager.user, so
            // checkout edits land in the order; a missing delivery or payment method falls back to
            // the DataManager defaults.
            this.order = new Order();
            this.order.user.CloneFrom(DataManager.user);
            if (this.order.user.delivery_method == null) this.order.user.delivery_method = DataManager.getDefaultDeliveryMethod();
            if (this.order.user.payment_method == null) this.order.user.payment_method = DataManager.getDefaultPaymentMethod();
            // Placeholder shown in the footer until GetShippingCost replaces order.shipping_text
            // and UpdateFooter shows it.
            this.order.shipping_text = getString(R.string.checkout_shipping_default);
        }

        // The observer is registered under the key "checkout" on every onCreateView; both
        // callbacks act on the screen only while a CheckoutFragment is the navigator's current
        // fragment, and they post GoToStep through Threads.RunOnUI so the step is rebuilt on the
        // UI thread.
        DataManager.user.AddObserver
        (
            "checkout",
            new User.Events()
            {
                @Override
                public void LoggedIn(User source)
                {
                    // Step 3 is rebuilt after a login because its view is built from order.user,
                    // which CloneFrom has just refilled; other steps keep their view and only get
                    // the toast.
                    try
                    {
                        // logged in: update order user fields
                        order.user.CloneFrom(DataManager.user);
                        if (order.user.delivery_method == null) order.user.delivery_method = DataManager.getDefaultDeliveryMethod();
                        if (order.user.payment_method == null) order.user.payment_method = DataManager.getDefaultPaymentMethod();

                        Toasts.Show(R.string.checkout_user_data_updated, Toast.LENGTH_SHORT);

                        if (FragmentNavigator.currentFragment instanceof CheckoutFragment && checkoutStep == 3)
                            Threads.RunOnUI
                            (
                                () -> GoToStep(3)
                            );
                    }
                    catch (Exception ex) { ErrorHandler.PrintError(ex); }
                }

                // Clearing order.user discards the entered customer data, and the flow restarts at
                // the basket whatever step was shown.
                @Override
                public void LoggedOut()
                {
                    // logged out: move to step 1 and set empty user
                    order.user.Clear();

                    if (FragmentNavigator.currentFragment instanceof CheckoutFragment)
                        Threads.RunOnUI
                        (
                            () -> GoToStep(1)
                        );
                }
            }
        );

        // Runs after the order exists, because the footer cost text and the shipping request read
        // this.order.
        ManageViews();

        return this.viewBase;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); }

    /**
     * Fixes the header and footer for the orientation, restores a step, installs the next and back
     * handlers, then starts the shipping cost request and fills the wrapping line.
     */
    private void ManageViews()
    {
        try
        {
            // fix views scroll for orientation
            FixViews(Metrics.isPortrait);

            // move to state 1 or the previous state if we are not on step 5 (due to a view change)
            int goToStep = (this.checkoutStep >= 1 && this.checkoutStep < 5) ? this.checkoutStep : 1;
            // GoToStep reads and rebuilds the header, footer and scroll content, which is why
            // FixViews runs before it on the freshly inflated view.
            GoToStep(goToStep);

            // next click handler
            this.viewBase.findViewById(R.id.checkout_footer_next).setOnClickListener
            (
                view ->
                {
                    // Any exception inside the handler is only logged, so a failing step leaves
                    // the screen where it was.
                    try
                    {
                        // nothing to do if currently there` an empty basket and we ae not on the last step
                        if (DataManager.basket.size() <= 0 && this.checkoutStep < 5)
                        {
                            if (this.checkoutStep != 1) GoToStep(1);
                            return;
                        }

                        // no step view: move to the first step
                        if (this.viewStep == null)
                        {
                            if (this.checkoutStep != 1) GoToStep(1);
                            return;
                        }

                        // move to current step
                        switch (this.checkoutStep)
                        {
                            case 1:
                            {
                                GoToStep(2);
                                break;
                            }

                            case 2:
                            {
                                if (this.viewStep instanceof CheckoutOrderDetails && ((CheckoutOrderDetails) this.viewStep).ValidateFragmentData())
                                    GoToStep(3);
                                break;
                            }

                            case 3:
                            {
                                if (this.viewStep instanceof CheckoutUserDetails && ((CheckoutUserDetails) this.viewStep).ValidateFragmentData())
                                    GoToStep(4);
                                break;
                            }

                            case 4:
                            {
                                if (this.viewStep instanceof CheckoutValidateData && ((CheckoutValidateData) this.viewStep).ValidateFragmentData())
                                    SendOrderProcess();
                                break;
                            }

                            // Leaving the thank-you page resets the step to 1 before the navigator
                            // shows the "crazy" fragment, so a later visit starts at the basket.
                            case 5:
                            {
                                GoToStep(1);
                                FragmentNavigator.showFragment("crazy");
                                break;
                            }
                        }
                    }
                    catch (Exception ex) { ErrorHandler.PrintError(ex); }
                }
            );

            // back click handler
            this.viewBase.findViewById(R.id.checkout_footer_back).setOnClickListener
            (
                view ->
                {
                    // On step 5 back restarts navigation with FreshStart; on steps 2 to 5 it
                    // otherwise moves one step back, and at step 1 nothing happens (UpdateFooter
                    // keeps the back button invisible there).
                    if (this.checkoutStep == 5)
                    {
                        FragmentNavigator.FreshStart();
                        return;
                    }

                    if (this.checkoutStep > 1) GoToStep(this.checkoutStep - 1);
                }
            );

            // set shipping cost
            TextView textView = this.viewBase.findViewById(R.id.checkout_footer_shipping);
            // Footer lines use 90% of the small text size, e.g. 30 px becomes 27 px; the wrapping
            // line below uses the same factor.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_SMALL * 0.9f);
            // run_before_shipping shows the shipping and total spinners, and the completion
            // callback calls UpdateFooter with null, which hides the shipping spinner again
            // without changing the next button's label.
            order.GetShippingCost
            (
                this.run_before_shipping,
                () -> UpdateFooter(null)
            );

            // set wrapping cost
            textView = this.viewBase.findViewById(R.id.checkout_footer_wrapping);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_SMALL * 0.9f);

            // Filled from the wrapping cost known at this moment; UpdateFooter later recomputes
            // the cost and hides the line when it is zero.
            String wrapText = Strings.getString(R.string.checkout_wrapping) + ": " + DataManager.fixPrice(String.valueOf(this.order.wrapping_cost), false);
            textView.setText(wrapText);
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    /**
     * Returns true when it handled a back press by moving one step back on steps 2 to 4; at step 1
     * or 5 it returns false so the caller handles back. The confirmation view's edit action also
     * uses it to go from step 4 to step 3.
     */
    public boolean CancelBack()
    {
        if (checkoutStep > 1 && checkoutStep < 5)
        {
            GoToStep(checkoutStep - 1);
            return true;
        }

        return false;
    }

    /**
     * Portrait is derived from the new configuration itself, e.g. 400 by 700 dp counts as
     * portrait; UpdateHeader gets null so the current title text stays.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        FixViews(newConfig.screenWidthDp < newConfig.screenHeightDp);
        UpdateHeader(null, newConfig.screenWidthDp < newConfig.screenHeightDp);
    }

    /**
     * In portrait the header stacks the title above the step labels at full width; in landscape
     * both get width zero, which in a horizontal LinearLayout leaves their width to layout
     * weights, and the footer's totals and next button follow the same vertical or horizontal
     * switch.
     */
    private void FixViews(boolean isPortrait)
    {
        try
        {
            // get views in question
            LinearLayout linearLayout = this.viewBase.findViewById(R.id.checkout_header);
            View viewHeaderTitlesContainer = this.viewBase.findViewById(R.id.checkout_header_title_container);
            View viewHeaderStepsContainer = this.viewBase.findViewById(R.id.checkout_steps);

            // change header
            linearLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            ((LinearLayout.LayoutParams)viewHeaderTitlesContainer.getLayoutParams()).width = isPortrait ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
            // The layout params are changed in place, so requestLayout is needed for the new width
            // to take effect.
            viewHeaderTitlesContainer.requestLayout();
            ((LinearLayout.LayoutParams)viewHeaderStepsContainer.getLayoutParams()).width = isPortrait ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
            viewHeaderStepsContainer.requestLayout();
            // INVISIBLE rather than GONE keeps the shadow's space in portrait, so only its drawing
            // disappears.
            this.viewBase.findViewById(R.id.checkout_header_title_right_shadow).setVisibility(isPortrait ? View.INVISIBLE : View.VISIBLE);

            // change footer
            linearLayout = this.viewBase.findViewById(R.id.checkout_footer_total_next);
            linearLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    /**
     * Lets other classes reach the current step view; it is null until a step has been built and
     * after StoreAndDestroy.
     */
    public View GetStepView()
    {
        return this.viewStep;
    }

    /**
     * With false the button row is hidden and left as is; with true it is rebuilt from a snapshot
     * of basket_buttons. Buttons with no title are skipped, and only those with a link get the
     * shared ocl_button listener, which reads the Banner back from the tag_structure tag.
     */
    private void ManageBasketButtons(boolean checkoutStepIsValid)
    {
        try
        {
            // get buttons layout
            LinearLayout linearLayoutButtons = this.viewBase.findViewById(R.id.checkout_basket_buttons);
            linearLayoutButtons.setVisibility(checkoutStepIsValid ? View.VISIBLE : View.GONE);
            if (!checkoutStepIsValid) return;
            linearLayoutButtons.removeAllViews();

            // add buttons
            ArrayList<Banner> buttons;
            // Copying under the lock lets parseXML_ValidateBasket replace the shared list on its
            // thread while this loop runs on the copy.
            synchronized (basket_buttons) { buttons = new ArrayList<>(basket_buttons); }
            for (Banner button : buttons)
            {
                if (button == null || Strings.isEmptyOrNull(button.title)) continue;

                nvkTextView textView = new nvkTextView(ApplicationClass.current_activity);
                textView.setTag(R.string.tag_structure, button);
                textView.setTag(R.string.tag_id, button.id);
                textView.setGravity(Gravity.CENTER);
                textView.setText(button.title);
                textView.setTextColor(button.color);
                textView.setBackgroundColor(button.back_color);
                textView.setPadding(Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08);
                textView.setMinHeight(Metrics.CLICK_SIZE_TWO_THIRDS);
                if (!Strings.isEmptyOrNull(button.link)) textView.setOnClickListener(ocl_button);

                linearLayoutButtons.addView(textView, Views.newLayoutParams_Match_Wrap());
            }
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    /**
     * Sets the step, clears the scroll container, builds that step's header, footer and view, adds
     * the view, sends analytics and scrolls to the top after 50 ms. Calls made while another
     * GoToStep is running are dropped, including calls made from code it runs synchronously.
     */
    private void GoToStep(int newStep)
    {
        // do not allow multiple navigations during the same time
        if (this.navigating) return;
        this.navigating = true;

        // set new step
        if (newStep < 1 || newStep > 5) this.checkoutStep = 1;
        else this.checkoutStep = newStep;

        try
        {
            // cleanup
            ScrollView viewScroll = this.viewBase.findViewById(R.id.checkout_scroll);
            // The previous step view is removed before the new one is built so only one child ends
            // up in the scroll view.
            viewScroll.removeAllViews();

            // prepare new step according to current state
            switch (this.checkoutStep)
            {
                case 1:
                {
                    String headerText;
                    // The count replaces "###" in the title, e.g. 3 items turn "###" into "3"; one
                    // item uses the singular string and an empty basket the empty title.
                    if (DataManager.basket.size() > 0)
                    {
                        headerText = getString(DataManager.basket.size() == 1 ? R.string.checkout_basket_title_one_item_in_list : R.string.checkout_basket_title_items_in_list);
                        headerText = headerText.replace("###", "" + DataManager.basket.size());
                    }
                    else headerText = getString(R.string.checkout_basket_title_empty);

                    UpdateHeader(headerText);
                    // After the footer, the basket view is assigned to viewStep and then
                    // ValidateBasket(null) runs; the validation reply reads viewStep to call
                    // RefreshBasket and to decide whether to show the basket buttons, so the
                    // assignment has to come first.
                    UpdateFooter(getString(R.string.checkout_next_order_data));

                    // the following array gets filled by each product option press of delivery methods (used to edit which options have been selected)
                    CheckoutFragment.selected_delivery_options.clear();

                    // basket
                    this.viewStep = new CheckoutBasketFragment
                    (
                        getActivity(),
                        () ->
                        {
                            // Runs when the basket view reports a change to its contents; header,
                            // shipping cost, footer and the activity's basket badge are all
                            // refreshed from the current DataManager.basket.
                            try
                            {
                                // check if we moved all products or not
                                String headerText1;
                                // Same title rule as on entering step 1; once the last product is
                                // removed the empty title appears and UpdateHeader hides the step
                                // labels.
                                if (DataManager.basket.size() > 0)
                                {
                                    headerText1 = getString(DataManager.basket.size() == 1 ? R.string.checkout_basket_title_one_item_in_list : R.string.checkout_basket_title_items_in_list);
                                    headerText1 = headerText1.replace("###", "" + DataManager.basket.size());
                                }
                                else headerText1 = getString(R.string.checkout_basket_title_empty);

                                // update header
                                UpdateHeader(headerText1);

                                // recalculate shipping method (products removed)
                                this.order.GetShippingCost
                                (
                                    this.run_before_shipping,
                                    () -> UpdateFooter(null)
                                );

                                // update footer
                                UpdateFooter(getString(R.string.checkout_next_order_data));

                                // update the badge
                                ((MainActivity) getActivity()).UpdateBasketBadge();
                            }
                            catch (Exception ex) { ErrorHandler.PrintError(ex); }
                        }
                    );

                    // validate basket
                    this.ValidateBasket(null);

                    // log event
                    Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Event: User moved to checkout step 1 (basket)"));

                    break;
                }

                // The order-details view gets the shared order plus callbacks; each change that
                // affects prices or options sends the basket back to the server through
                // ValidateBasket.
                case 2:
                {
                    // prepare header and footer
                    UpdateHeader(getString(R.string.checkout_header_order_data));
                    // Basket buttons belong to step 1 only, so steps 2 to 5 hide them before
                    // building their view.
                    UpdateFooter(getString(R.string.checkout_next_user_data));

                    // hide basket buttons
                    ManageBasketButtons(false);

                    // prepare order details fragment
                    this.viewStep = new CheckoutOrderDetails
                    (
                        getActivity(),
                        this.order,
                        new CheckoutOrderDetails.EventsInterface()
                        {
                            // A promotional item changes what is validated, so the basket is
                            // revalidated and the callback then redraws the order options and
                            // delivery extras; UpdateFooter and the badge update run straight
                            // after ValidateBasket starts, not after its reply.
                            @Override
                            public void PromoSale()
                            {
                                try
                                {
                                    ValidateBasket
                                    (
                                        message ->
                                        {
                                            // ValidateBasket may call the callback on the caller's
                                            // thread when it returns early or from its UI block
                                            // after the reply; posting with RunOnUI covers both,
                                            // and the type check skips the redraw when the user
                                            // has since left step 2.
                                            if (viewStep != null && viewStep instanceof CheckoutOrderDetails)
                                                Threads.RunOnUI
                                                (
                                                    () ->
                                                    {
                                                        try
                                                        {
                                                            ((CheckoutOrderDetails) viewStep).ManageOrderOptions();
                                                            ((CheckoutOrderDetails) viewStep).ManageDeliveryExtraOptions();
                                                        }
                                                        catch (Exception ex) { /* no action */ }
                                                    }
                                                );

                                            // ValidateBasket never reads the value its callback
                                            // returns, so true here has no effect.
                                            return true;
                                        }
                                    );

                                    UpdateFooter(getString(R.string.checkout_next_user_data));
                                    ((MainActivity) getActivity()).UpdateBasketBadge();
                                }
                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                            }

                            // The request carries the chosen method's value under apostoli plus
                            // its option parameters, so the reply can bring different order
                            // options and delivery extras, which the callback redraws.
                            @Override
                            public void ShippingMethodChanged()
                            {
                                ValidateBasket
                                (
                                    message ->
                                    {
                                        if (viewStep != null && viewStep instanceof CheckoutOrderDetails)
                                            Threads.RunOnUI
                                            (
                                                () ->
                                                {
                                                    try
                                                    {
                                                        ((CheckoutOrderDetails) viewStep).ManageOrderOptions();
                                                        ((CheckoutOrderDetails) viewStep).ManageDeliveryExtraOptions();
                                                    }
                                                    catch (Exception ex) { /* no action */ }
                                                }
                                            );

                                        return true;
                                    }
                                );
                            }

                            // The payment value goes out under pliromi; only the order options are
                            // redrawn afterwards, and any error in that redraw is dropped.
                            @Override
                            public void PaymentMethodChanged()
                            {
                                ValidateBasket
                                (
                                    message ->
                                    {
                                        if (viewStep != null && viewStep instanceof CheckoutOrderDetails)
                                            Threads.RunOnUI
                                            (
                                                () ->
                                                {
                                                    try { ((CheckoutOrderDetails) viewStep).ManageOrderOptions(); } catch (Exception ignored) { }
                                                }
                                            );

                                        return true;
                                    }
                                );
                            }

                            // Only the footer depends on the shipping cost, so no revalidation is
                            // needed here.
                            @Override
                            public void ShippingCostChanged()
                            {
                                try
                                {
                                    // update order footer
                                    UpdateFooter(getString(R.string.checkout_next_user_data));
                                }
                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                            }

                            // UpdateFooter recomputes the wrapping cost from the basket through
                            // DataManager.GetBasketProductsWrappingCost, then hides the wrapping
                            // line when it comes out as zero.
                            @Override
                            public void WrappingCostChanged()
                            {
                                try
                                {
                                    // update order footer
                                    UpdateFooter(getString(R.string.checkout_next_user_data));

                                    // save basket in order to keep the wrapping status
                                    DataManager.SaveBasket();
                                }
                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                            }

                            @Override
                            public void ScreenResumed()
                            {
                                // on screen resume revalidate order data so we can have accurate price information
                                try
                                {
                                    // Unlike the other callbacks, the step type is checked inside
                                    // the posted block, so it reflects the view shown when the
                                    // block runs, and errors there are logged rather than dropped.
                                    ValidateBasket
                                    (
                                        message ->
                                        {
                                            Threads.RunOnUI
                                            (
                                                () ->
                                                {
                                                    if (viewStep != null && viewStep instanceof CheckoutOrderDetails)
                                                        try
                                                        {
                                                            ((CheckoutOrderDetails) viewStep).ManageOrderOptions();
                                                            ((CheckoutOrderDetails) viewStep).ManageDeliveryExtraOptions();
                                                        }
                                                        catch (Exception ex) { ErrorHandler.PrintError(ex); }
                                                }
                                            );

                                            return true;
                                        }
                                    );
                                }
                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                            }
                        }
                    );

                    // log event
                    Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Event: User moved to checkout step 2 (order data)"));

                    break;
                }

                // should_validate is cleared by ValidateBasket after a valid reply, so entering
                // step 3 repeats the server check only when the order has been marked for it
                // again.
                case 3:
                {
                    if (order.should_validate) ValidateBasket(null);

                    // prepare header and footer
                    UpdateHeader(getString(R.string.checkout_header_user_data));
                    // The user-details view then receives order.user itself, so its edits go into
                    // the order's own user object and not into DataManager.user.
                    UpdateFooter(getString(R.string.checkout_next_confirm_order));

                    // hide basket buttons
                    ManageBasketButtons(false);

                    // prepare user details fragment
                    this.viewStep = new CheckoutUserDetails
                    (
                        getActivity(),
                        this.order.user,
                        false,
                        false,
                        this.order
                    );

                    // log event
                    Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Event: User moved to checkout step 3 (user data)"));

                    break;
                }

                // The confirmation view shows the order; its two callbacks go back to step 3 or
                // bring the terms checkbox into view.
                case 4:
                {
                    // prepare header and footer
                    UpdateHeader(getString(R.string.checkout_header_confirm_order));
                    UpdateFooter(getString(R.string.checkout_next_complete_order));

                    // hide basket buttons
                    ManageBasketButtons(false);

                    // prepare order confirmation view
                    this.viewStep = new CheckoutValidateData
                    (
                        getActivity(),
                        this.order,
                        new CheckoutValidateData.EventsInterface()
                        {
                            // CancelBack moves from step 4 to step 3, where the user data can be
                            // edited.
                            @Override
                            public void UserEditClicked()
                            {
                                CancelBack();
                            }

                            // Finds the terms container in the current layout and does nothing
                            // when it is missing; otherwise, after 50 ms, it scrolls the container
                            // into view and flashes the terms checkbox text.
                            @Override
                            public void ScrollToTerms()
                            {
                                try
                                {
                                    final View viewTerms = viewBase.findViewById(R.id.checkout_validate_data_terms_container);
                                    if (viewTerms == null) return;

                                    // Posting with a 50 ms delay runs the scroll and flashing on a
                                    // later pass of the UI queue instead of inside the click.
                                    viewBase.postDelayed
                                    (
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    // scroll the terms view to visible area
                                                    Views.ScrollToView(viewScroll, viewTerms);

                                                    // make the "errors" flash
                                                    final int[] flashes = new int[1];
                                                    // Holding the count in a one-element array lets the
                                                    // anonymous runnable below change it, since captured
                                                    // locals must be effectively final.
                                                    final TextView viewCheck = viewBase.findViewById(R.id.checkout_validate_data_terms_check);

                                                    // Each run bumps the count; runs 1 to 10 alternate
                                                    // black on odd and red on even counts, repost
                                                    // themselves after 300 ms, and run 11 sets black and
                                                    // stops, so the text is red five times over about
                                                    // three seconds.
                                                    viewBase.post
                                                    (
                                                        new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                try
                                                                {
                                                                    // Removing any still-queued copy of this runnable
                                                                    // before reposting keeps a single chain driving the
                                                                    // flashing.
                                                                    viewBase.removeCallbacks(this);

                                                                    flashes[0]++;
                                                                    if (flashes[0] > 10)
                                                                    {
                                                                        viewCheck.setTextColor(Color.BLACK);
                                                                        return;
                                                                    }

                                                                    viewCheck.setTextColor(flashes[0] % 2 == 0 ? Color.RED : Color.BLACK);

                                                                    viewBase.postDelayed(this, 300);
                                                                }
                                                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                                                            }

                                                        }
                                                    );
                                                }
                                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                                            }
                                        },
                                        50
                                    );
                                }
                                catch (Exception ex) { ErrorHandler.PrintError(ex); }
                            }
                        }
                    );

                    // log event
                    Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Event: User moved to checkout step 4 (order confirmation)"));

                    break;
                }

                // Reached only from run_checkout_process after a successful order; the thank-you
                // view gets the order, which by then holds the ordered products and the server
                // reply.
                case 5:
                {
                    // prepare header and footer
                    UpdateHeader(getString(R.string.checkout_header_complete_order));
                    UpdateFooter(getString(R.string.checkout_thank_you_view_crazy));

                    // hide basket buttons
                    ManageBasketButtons(false);

                    // prepare thank you view
                    this.viewStep = new CheckoutThankYou(getActivity(), this.order);

                    // log event
                    Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Event: User moved to thank you page (order completed)"));

                    break;
                }
            }

            // Runs once after the switch; if building the step threw, the catch skips this and the
            // scroll view stays empty.
            viewScroll.addView(this.viewStep, Views.newLayoutParams_Match_Wrap());

            // send analytics screen information
            GAnalytics.SendScreen(getActivity(), this.checkoutStep);
            // The screen is reported on every step, the checkout-step event only while the basket
            // is non-empty.
            if (DataManager.basket.size() > 0) GAnalytics.SendCheckoutStep(getActivity(), this.checkoutStep);

            // scroll to top
            this.viewBase.postDelayed
            (
                () ->
                {
                    try { viewScroll.smoothScrollTo(0,0); } catch (Exception ex) { ErrorHandler.PrintError(ex); }

                    // The loading dialog shown by run_checkout_process is dismissed here, after
                    // the thank-you view is in place.
                    if (checkoutStep == 5) LoadingDialog.Dismiss();
                },
                50
            );
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }

        // Reset outside the try block, so an exception while building a step still unlocks
        // navigation.
        this.navigating = false;
    }

    // header manage Overloads
    private void UpdateHeader(String headerText)
    {
        // Uses the stored orientation; onConfigurationChanged calls the two-argument form with the
        // new configuration instead.
        UpdateHeader(headerText, Metrics.isPortrait);
    }

    /**
     * Shows the step labels only when the basket has items, sets the title when text is given
     * (null or empty keeps the current title), and highlights the current step's label.
     */
    private void UpdateHeader(String headerText, boolean isPortrait)
    {
        try
        {
            // update steps visibility
            this.viewBase.findViewById(R.id.checkout_steps).setVisibility(DataManager.basket.size() > 0 ? View.VISIBLE : View.GONE);

            // update header
            TextView headerTextView = this.viewBase.findViewById(R.id.checkout_header_title);
            // Portrait centres the title over the stacked header; landscape aligns it left beside
            // the step labels.
            headerTextView.setGravity(isPortrait ? Gravity.CENTER : (Gravity.LEFT | Gravity.CENTER_VERTICAL));
            if (!Strings.isEmptyOrNull(headerText)) headerTextView.setText(headerText);

            // update progress bubbles
            // step 1
            int normalColor = getResources().getColor(R.color.step_todo);
            int fontColor = Color.BLACK;

            // Each label uses the same rule: the current step gets black bold text on the
            // step_done background, every other step the step_todo colour and background with
            // normal text.
            TextView stepTextView = this.viewBase.findViewById(R.id.checkout_step_1);
            stepTextView.setTextColor(this.checkoutStep == 1 ? fontColor : normalColor);
            Views.setBackground(stepTextView, this.checkoutStep == 1 ? R.drawable.step_done : R.drawable.step_todo);
            if (this.checkoutStep == 1) Views.MakeTextBold(stepTextView);
            else Views.MakeTextNormal(stepTextView);
            // Labels 1 to 4 get a listener only when the current step is past them, e.g. at step 3
            // labels 1 and 2 respond; each of these listeners calls GoToStep(1).
            stepTextView.setOnClickListener(this.checkoutStep <= 1 ? null : view -> GoToStep(1));

            // step 2
            stepTextView = this.viewBase.findViewById(R.id.checkout_step_2);
            stepTextView.setTextColor(this.checkoutStep == 2 ? fontColor : normalColor);
            Views.setBackground(stepTextView, this.checkoutStep == 2 ? R.drawable.step_done : R.drawable.step_todo);
            if (this.checkoutStep == 2) Views.MakeTextBold(stepTextView);
            else Views.MakeTextNormal(stepTextView);
            stepTextView.setOnClickListener(this.checkoutStep <= 2 ? null : view -> GoToStep(1));

            // step 3
            stepTextView = this.viewBase.findViewById(R.id.checkout_step_3);
            stepTextView.setTextColor(this.checkoutStep == 3 ? fontColor : normalColor);
            Views.setBackground(stepTextView, this.checkoutStep == 3 ? R.drawable.step_done : R.drawable.step_todo);
            if (this.checkoutStep == 3) Views.MakeTextBold(stepTextView);
            else Views.MakeTextNormal(stepTextView);
            stepTextView.setOnClickListener(this.checkoutStep <= 3 ? null : view -> GoToStep(1));

            // step 4
            stepTextView = this.viewBase.findViewById(R.id.checkout_step_4);
            stepTextView.setTextColor(this.checkoutStep == 4 ? fontColor : normalColor);
            Views.setBackground(stepTextView, this.checkoutStep == 4 ? R.drawable.step_done : R.drawable.step_todo);
            if (this.checkoutStep == 4) Views.MakeTextBold(stepTextView);
            else Views.MakeTextNormal(stepTextView);
            stepTextView.setOnClickListener(this.checkoutStep <= 4 ? null : view -> GoToStep(1));

            // step 5
            stepTextView = this.viewBase.findViewById(R.id.checkout_step_5);
            // No click listener is ever set on label 5, so it only shows progress.
            stepTextView.setTextColor(this.checkoutStep == 5 ? fontColor : normalColor);
            Views.setBackground(stepTextView, this.checkoutStep == 5 ? R.drawable.step_done : R.drawable.step_todo);
            if (this.checkoutStep == 5) Views.MakeTextBold(stepTextView);
            else Views.MakeTextNormal(stepTextView);
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // footer manage Overloads
    private void UpdateFooter(String nextButtonText)
    {
        Threads.RunOnUI
        (
            () ->
            {
                try
                {
                    // update order costs
                    DataManager.GetBasketProductsCost(order);
                    DataManager.GetBasketProductsWrappingCost(order);

                    // After the cost update so the order stays correct when the view has been
                    // released by StoreAndDestroy.
                    if (this.viewBase == null) return;

                    // shipping
                    TextView textView = this.viewBase.findViewById(R.id.checkout_footer_shipping);
                    // The shipping spinner is hidden right after the text is set, undoing
                    // run_before_shipping.
                    textView.setText(this.order.shipping_text);

                    // progress
                    this.viewBase.findViewById(R.id.checkout_footer_shipping_progress).setVisibility(View.GONE);

                    // wrapping
                    textView = this.viewBase.findViewById(R.id.checkout_footer_wrapping);
                    String wrapText = Strings.getString(R.string.checkout_wrapping) + ": " + DataManager.fixPrice(String.valueOf(this.order.wrapping_cost), false);
                    textView.setText(wrapText);
                    // The wrapping line appears only for a positive cost, e.g. 0 hides it and 1.5
                    // shows it.
                    textView.setVisibility(this.order.wrapping_cost > 0 ? View.VISIBLE : View.GONE);

                    // total
                    if (this.checkoutStep != 5)
                    {
                        this.viewBase.findViewById(R.id.checkout_footer_total_container).setVisibility(View.VISIBLE);
                        textView = this.viewBase.findViewById(R.id.checkout_footer_total);
                        // The total adds products, shipping and wrapping, e.g. 40 + 3.5 + 2 gives
                        // 45.5 formatted by fixPrice; on step 5 the whole total container is
                        // hidden instead.
                        textView.setText(DataManager.fixPrice(String.valueOf(this.order.products_cost + this.order.shipping_cost + this.order.wrapping_cost), false));
                        textView.setVisibility(View.VISIBLE);
                        this.viewBase.findViewById(R.id.checkout_footer_total_progress).setVisibility(View.GONE);
                    }
                    else this.viewBase.findViewById(R.id.checkout_footer_total_container).setVisibility(View.GONE);

                    // next button text
                    if (!Strings.isEmptyOrNull(nextButtonText))
                    {
                        textView = this.viewBase.findViewById(R.id.checkout_footer_next);
                        textView.setText(nextButtonText);
                    }

                    // footer
                    this.viewBase.findViewById(R.id.checkout_footer).setVisibility(DataManager.basket.size() > 0 || this.checkoutStep == 5 ? View.VISIBLE : View.GONE);

                    // back text
                    textView = this.viewBase.findViewById(R.id.checkout_footer_back);
                    // The footer shows when the basket has items or on step 5; back reads "home"
                    // on step 5 and stays invisible at step 1, keeping its space.
                    textView.setText(this.checkoutStep == 5 ? R.string.checkout_footer_home : R.string.checkout_footer_back);
                    textView.setVisibility(this.checkoutStep > 1 ? View.VISIBLE : View.INVISIBLE);
                }
                catch (Exception ex) { ErrorHandler.PrintError(ex); }
            }
        );
    }

    // show the progress views while the shipping cost is calculated
    private final Runnable run_before_shipping = new Runnable()
    {
        // Two separate try blocks mean a missing shipping spinner does not stop the total spinner
        // from showing; failures, e.g. after viewBase was released, are dropped.
        public void run()
        {
            try
            {
                // show shipping cost progress
                CheckoutFragment.this.viewBase.findViewById(R.id.checkout_footer_shipping_progress).setVisibility(View.VISIBLE);
            }
            catch (Exception inner_ex) { /* no action */ }

            try
            {
                // show total price progress
                CheckoutFragment.this.viewBase.findViewById(R.id.checkout_footer_total_progress).setVisibility(View.VISIBLE);
            }
            catch (Exception inner_ex) { /* no action */ }
        }
    };

    // revalidate basket items, recalculate
    private void ValidateBasket(final Handler.Callback callback)
    {
        // A fresh Message has arg1 equal to 0, so every early return hands the callback the "not
        // validated" result.
        final Message message = new Message();

        // With an empty basket nothing is posted: the callback runs at once on the caller's thread
        // and the basket buttons are hidden.
        if (DataManager.basket.size() == 0)
        {
            if (callback != null) callback.handleMessage(message);

            Threads.RunOnUI
            (
                () -> ManageBasketButtons(false)
            );

            return;
        }

        // prepare post args
        final String[] postArgs = DataManager.GetBasketProductsString("|");

        // From how the parts are used: index 0 feeds id, 1 promoproducts, 2 stockorder and 3
        // quantity; when both 0 and 2 are empty there is nothing to check and it returns as for an
        // empty basket.
        if
        (
            Strings.isEmptyOrNull(postArgs[0]) && Strings.isEmptyOrNull(postArgs[2])
        )
        {
            if (callback != null) callback.handleMessage(message);

            Threads.RunOnUI
            (
                () -> ManageBasketButtons(false)
            );

            return;

        }

        // dim the basket view
        final View viewProducts = this.viewBase.findViewById(R.id.checkout_basket_grid);
        // The basket and promo grids exist only on the basket step, hence the null checks; they
        // are dimmed and disabled until the reply restores them.
        if (viewProducts != null) viewProducts.setAlpha(0.5f);
        if (viewProducts != null) viewProducts.setEnabled(false);

        // dim the promo view
        final View viewProductsPromo = this.viewBase.findViewById(R.id.checkout_promo_grid);
        if (viewProductsPromo != null) viewProductsPromo.setAlpha(0.5f);
        if (viewProductsPromo != null) viewProductsPromo.setEnabled(false);

        // show progress bar
        final View viewProgress = this.viewBase.findViewById(R.id.checkout_footer_total_progress);
        if (viewProgress != null) viewProgress.setVisibility(View.VISIBLE);

        // The UI block after the reply dismisses this dialog on both the valid and the invalid
        // path.
        LoadingDialog.Show();

        Threads.RunOnBackground
        (
            () ->
            {
                // The background job builds the parameters, downloads the reply, parses it with
                // parseXML_ValidateBasket and hands the results to the UI thread.
                try
                {
                    // get post arguments
                    Map<String, String> parametersPost = Remote.GetDefaultNameValuePairs();
                    parametersPost.put("id", postArgs[0]);
                    if (!Strings.isEmptyOrNull(postArgs[1])) parametersPost.put("promoproducts", postArgs[1]);
                    if (!Strings.isEmptyOrNull(postArgs[2])) parametersPost.put("stockorder", postArgs[2]);
                    // The payment method's value goes out under pliromi and only when a payment
                    // method is set.
                    if (CheckoutFragment.this.order.user.payment_method != null) parametersPost.put("pliromi", "" + CheckoutFragment.this.order.user.payment_method.value);
                    parametersPost.put("quantity", postArgs[3]);

                    // set the offer param if set
                    String postOffer = CheckoutFragment.this.order != null && CheckoutFragment.this.order.user != null ? this.order.user.GetOffersString() : "";
                    // The offer parameter is left out when the user has no offers string.
                    if (!Strings.isEmptyOrNull(postOffer)) parametersPost.put("offer", postOffer);

                    // set the delivery method id and additional options if necessray
                    if (CheckoutFragment.this.order != null && CheckoutFragment.this.order.user != null && this.order.user.delivery_method != null)
                    {
                        // The delivery method's value goes out under apostoli, followed by the
                        // parameters of its option groups.
                        parametersPost.put("apostoli", "" + this.order.user.delivery_method.value);

                        // wait until other threads have finished
                        while (CheckoutOrderDetails.working_with_edits) try { Thread.sleep(100); } catch (Exception ignored) {}
                        // Waits in 100 ms steps while CheckoutOrderDetails.working_with_edits is
                        // set, then sets it itself while the edit fields are read and clears it
                        // afterwards.
                        CheckoutOrderDetails.working_with_edits = true;

                        // get the parameters
                        this.order.AddParametersFromOptions(parametersPost, this.order.user.delivery_method.option_groups, CheckoutFragment.selected_delivery_options_edits, CheckoutFragment.selected_delivery_options);

                        // we are finished
                        CheckoutOrderDetails.working_with_edits = false;
                    }

                    // Every order option base adds its groups' parameters from the shared
                    // order-option selections and edit fields.
                    if (CheckoutFragment.this.order.order_options_base != null && CheckoutFragment.this.order.order_options_base.size() > 0)
                        for (OrderOptionBase order_option : CheckoutFragment.this.order.order_options_base)
                            CheckoutFragment.this.order.AddParametersFromOptions(parametersPost, order_option.option_groups, CheckoutFragment.order_options_edits, CheckoutFragment.selected_order_options);

                    // download basket
                    String xml = RemoteFiles.GetRemoteData("https://www.store.example/android/productsx.php", parametersPost);
                    // The default result reads as invalid and unchanged; it is kept when the reply
                    // is empty, equals the #!DOWNLOADER_ERROR!# marker or the network is reported
                    // unavailable.
                    Object[] response = new Object[]{false, false, null, null, null};

                    // parse basket
                    if (!Strings.NullToEmpty(xml).equals("") && !Strings.NullToEmpty(xml).equals("#!DOWNLOADER_ERROR!#") && Remote.isNetworkAvailable())
                        response = this.parseXML_ValidateBasket(xml);

                    // Results by index: 0 valid, 1 basket changed, 2 notice text, 3 notice link, 4
                    // collected change messages.
                    final boolean valid = (Boolean) response[0];
                    final boolean changed = (Boolean) response[1];
                    final String parse_message = (String) response[2];
                    final String parse_link = (String) response[3];
                    final String failureMessage = (String) response[4];

                    Threads.RunOnUI
                    (
                        () ->
                        {
                            // arg1 becomes 1 only for a valid and unchanged basket, e.g. valid
                            // with a price change gives 0, so SendOrderProcess stops before
                            // sending.
                            try
                            {
                                // set result
                                message.arg1 = valid && !changed ? 1 : 0;

                                // dismiss loading dialog
                                LoadingDialog.Dismiss();

                                // restore products alpha
                                if (viewProducts != null) viewProducts.setAlpha(1f);
                                if (viewProducts != null) viewProducts.setEnabled(true);

                                // restore promo alpha
                                if (viewProductsPromo != null) viewProductsPromo.setAlpha(1f);
                                if (viewProductsPromo != null) viewProductsPromo.setEnabled(true);

                                // error
                                if (!valid)
                                {
                                    // On an invalid reply the callback gets arg1 0, buttons and
                                    // spinner are hidden, and should_validate is left as it was.
                                    if (callback != null) callback.handleMessage(message);

                                    Threads.RunOnUI
                                    (
                                        () ->
                                        {
                                            ManageBasketButtons(false);
                                            if (viewProgress != null) viewProgress.setVisibility(View.GONE);
                                        }
                                    );

                                    return;
                                }

                                // no need to validate more
                                CheckoutFragment.this.order.should_validate = false;

                                // refresh order options
                                if (viewStep != null && viewStep instanceof CheckoutOrderDetails)
                                {
                                    // refresh the view
                                    ((CheckoutOrderDetails) viewStep).RefreshValues();

                                    // manage the difference in the order options
                                    ((CheckoutOrderDetails) viewStep).ManageOrderOptions();

                                    // manage the difference in the delivery method options
                                    ((CheckoutOrderDetails) viewStep).ManageDeliveryExtraOptions();
                                }

                                // refresh basket
                                else if (viewStep != null && viewStep instanceof CheckoutBasketFragment)
                                    ((CheckoutBasketFragment) viewStep).RefreshBasket();

                                // warn if there` are product changes or if low stock or price changes
                                if (changed)
                                {
                                    // refresh basket display
                                    if (checkoutStep != 1)
                                    {
                                        // show dialog to move to basket and notify user
                                        Dialogs.DressedMessageBox
                                        (
                                            getActivity(),
                                            R.layout.dialog_message_box,
                                            getString(R.string.checkout_basket_something_changed),
                                            Strings.NullToEmpty(failureMessage),
                                            () -> GoToStep(1)
                                        );

                                        // log event
                                        Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Basket has changes dialog appeared with message " + Strings.NullToEmpty(failureMessage)));
                                    }

                                    else if (viewStep != null && viewStep instanceof CheckoutBasketFragment)
                                    {
                                        // At step 1 the basket view is refreshed again so the
                                        // corrected basket shows; on other steps a dialog explains
                                        // the changes and on dismissal returns to step 1.
                                        try { ((CheckoutBasketFragment) viewStep).RefreshBasket(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                                    }

                                    // hide progress bar
                                    Threads.RunOnUI
                                    (
                                        () ->
                                        {
                                            if (viewProgress != null) viewProgress.setVisibility(View.GONE);
                                        }
                                    );

                                    // This path ends without calling the callback and without
                                    // showing the reply's notice message.
                                    return;
                                }

                                // message
                                if (!Strings.isEmptyOrNull(parse_message))
                                {
                                    // A notice from the server is shown only for an unchanged
                                    // basket; on dismissal its link is opened through UrlParser,
                                    // or without a link the flow returns to step 1.
                                    Dialogs.DressedMessageBox
                                    (
                                        getActivity(),
                                        R.layout.dialog_message_box,
                                        getString(R.string.checkout_fragment_title),
                                        parse_message,
                                        () ->
                                        {
                                            if (Strings.isEmptyOrNull(parse_link))
                                            {
                                                GoToStep(1);
                                            }
                                            else
                                            {
                                                // do the link
                                                UrlParser.ParseLink(parse_link);
                                            }
                                        }
                                    );

                                    // log event
                                    Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Basket validation dialog appeared with message " + Strings.NullToEmpty(parse_message)));
                                }

                                // call callback
                                if (callback != null)
                                {
                                    // Reached only when the reply was valid and unchanged, so the
                                    // callback sees arg1 1.
                                    callback.handleMessage(message);
                                }

                                // manage basket buttons
                                Threads.RunOnUI
                                (
                                    () ->
                                    {
                                        // The basket buttons show only while the basket view is
                                        // the current step.
                                        ManageBasketButtons(viewStep != null && viewStep instanceof CheckoutBasketFragment);
                                        if (viewProgress != null) viewProgress.setVisibility(View.GONE);
                                    }
                                );
                            }
                            catch (Exception ex) { ErrorHandler.PrintError(ex); }
                        }
                    );
                }
                catch (Exception ex)
                {
                    // An exception in the background job is logged and only the total spinner is
                    // hidden.
                    ErrorHandler.PrintError(ex);

                    // hide progress bar
                    Threads.RunOnUI
                    (
                        () ->
                        {
                            if (viewProgress != null) viewProgress.setVisibility(View.GONE);
                        }
                    );
                }
            }
        );
    }

    /**
     * Static and shared by every basket button; it reads the Banner stored under tag_structure and
     * opens its link through UrlParser.
     */
    private static final View.OnClickListener ocl_button = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                // get the button
                Banner button = (Banner) view.getTag(R.string.tag_structure);

                // do action
                if (button != null && !Strings.isEmptyOrNull(button.link)) UrlParser.ParseLink(button.link);
            }
            catch (Exception ex) { ErrorHandler.PrintError(ex); }
        }
    };

    /**
     * Builds three strings from the basket: 0 holds normal items as "quantityxid price" joined by
     * ";", 1 holds promo ids joined by ",", and 2 holds items with an oem as "id oem" joined by
     * "|". An exception part way is logged and the strings built so far are returned.
     */
    private String[] GetCheckoutStrings()
    {
        String[] strings = new String[]{"", "", ""};

        try
        {
            // save cart basket items
            for (int i = 0; i < DataManager.basket.size(); i++)
            {
                Product product = DataManager.basket.get(i);

                // stock order item
                if (!Strings.isEmptyOrNull(product.oem))
                {
                    strings[2] += (strings[2].length() > 0 ? "|" : "") + product.id + " " + product.oem;
                }

                // normal order item
                else
                {
                    // String.format without a locale uses the device's default format locale, so 2
                    // of product 12 at 9.5 gives "2x12 9.50", or "2x12 9,50" where the decimal
                    // separator is a comma.
                    strings[0] += (strings[0].length() > 0 ? ";" : "") + product.quantity + "x" + product.id + " " + String.format("%.2f", DataManager.PriceToFloat(product.price));
                }

                // promo product
                if (product.isPromo)
                {
                    // A promo product also goes into string 0 or 2, so the promo list is added to
                    // what those strings already carry.
                    strings[1] += (strings[1].length() > 0 ? "," : "") + product.id;
                }
            }
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }

        return strings;
    }

    /**
     * Requires an order with a user; missing email, name or phone sends the flow back to step 3.
     * Otherwise it shows the loading dialog and revalidates the basket, and only a valid unchanged
     * result leads to sending the order.
     */
    private void SendOrderProcess()
    {
        // we need valid user
        if
        (
            this.order == null || this.order.user == null
        )
        {
            return;
        }

        // move to missing details step
        if
        (
            Strings.isEmptyOrNull(this.order.user.email) ||
            Strings.isEmptyOrNull(this.order.user.name) ||
            Strings.isEmptyOrNull(this.order.user.phone)
        )
        {
            // GoToStep(3) rebuilds the user-details view so the missing fields can be filled in
            // before confirming again.
            GoToStep(3);
            return;
        }

        // show loading dialog
        LoadingDialog.Show();

        // move to next step and revalidate basket, go to a basket error if there` one
        this.ValidateBasket
        (
            message ->
            {
                // not valid
                if (message.arg1 != 1)
                {
                    // arg1 other than 1 means an invalid or changed basket, so the loading dialog
                    // is closed and nothing is sent.
                    LoadingDialog.Dismiss();
                    return true;
                }

                // invalid payment method
                if (CheckoutFragment.this.order.user.payment_method == null)
                {
                    // Otherwise use_web is copied from the payment method and picks the background
                    // job: run_web_pay for web payments, run_checkout_process for the rest.
                    LoadingDialog.Dismiss();
                    return true;
                }

                // set use web
                CheckoutFragment.this.order.use_web = CheckoutFragment.this.order.user.payment_method.use_web;

                // send order
                Threads.RunOnBackground(CheckoutFragment.this.order.use_web ? this.run_web_pay : this.run_checkout_process);
                return true;
            }
        );
    }

    /**
     * Posts stock, delivery value and costs, reads card_target_url and card_success_url from the
     * reply into the order, then on the UI thread shows an error box, an empty-address notice or
     * the web pay dialog.
     */
    private final Runnable run_web_pay = new Runnable()
    {
        public void run()
        {
            // Stays null unless the request throws, so the UI block below can tell a network
            // failure from a reply without addresses.
            String errorMessage = null;

            try
            {
                // create parameters
                Map<String, String> parametersPost = Remote.GetDefaultNameValuePairs();
                parametersPost.put("stock", String.valueOf(CheckoutFragment.this.order.stock));
                parametersPost.put("apostoli", String.valueOf(CheckoutFragment.this.order.user.delivery_method.value));
                parametersPost.put("shipping", String.valueOf(CheckoutFragment.this.order.shipping_cost));
                parametersPost.put("wrapping", String.valueOf(CheckoutFragment.this.order.wrapping_cost));
                // The products_cost parameter includes wrapping, e.g. products 40 and wrapping 2
                // send 42.0, while wrapping also goes out alone.
                parametersPost.put("products_cost", String.valueOf(CheckoutFragment.this.order.products_cost + CheckoutFragment.this.order.wrapping_cost));

                // execute post
                String xml = RemoteFiles.GetRemoteData("https://www.store.example/android/payurl.php", parametersPost);

                // parse
                CheckoutFragment.this.order.card_target_url = Strings.GetTagData(xml, "card_target_url");
                CheckoutFragment.this.order.card_success_url = Strings.GetTagData(xml, "card_success_url");
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
                // Only an exception sets this message; an empty reply leaves the card addresses
                // unset and is caught by the emptiness check below.
                errorMessage = Strings.getString(R.string.network_network_problem_retry);
            }

            final String error = errorMessage;

            Threads.RunOnUI
            (
                () ->
                {
                    // hide
                    LoadingDialog.Dismiss();

                    try
                    {
                        // show error message
                        if (!Strings.isEmptyOrNull(error))
                        {
                            // The negative button is hidden so the error box offers a single
                            // answer.
                            MessageBox messageBox = new MessageBox(CheckoutFragment.this.getActivity(), Strings.getString(R.string.checkout_error_error_response), error, null);
                            messageBox.HideNegativeButton();

                            // log event
                            Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Error: Cannot get wep pay data. " + error));
                        }

                        // if web url is empty show notice
                        else if (Strings.isEmptyOrNull(CheckoutFragment.this.order.card_target_url) || Strings.isEmptyOrNull(CheckoutFragment.this.order.card_success_url))
                        {
                            // Either address missing gives this notice; with both present the next
                            // branch builds a CheckoutWebPayDialog that receives the order and
                            // run_checkout_process.
                            MessageBox messageBox = new MessageBox(CheckoutFragment.this.getActivity(), Strings.getString(R.string.checkout_error_error_response), Strings.getString(R.string.checkout_error_empty_web_pay_url), null);
                            messageBox.HideNegativeButton();

                            // log event
                            Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Error: Cannot get wep pay data. " + Strings.getString(R.string.checkout_error_empty_web_pay_url)));
                        }

                        // if web page url is ok then show web pay dialog
                        else
                        {
                            // log event
                            Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Event: Checkout web pay dialog opened"));

                            // open dialog
                            CheckoutWebPayDialog webPayDialog = new CheckoutWebPayDialog(CheckoutFragment.this.getActivity(), CheckoutFragment.this.order, CheckoutFragment.this.run_checkout_process);
                        }
                    }
                    catch (Exception ex) { ErrorHandler.PrintError(ex); }
                }
            );
        }
    };

    /**
     * Resets the order's result fields, builds the order, account and option parameters, posts
     * them and parses the reply; on the UI thread it then shows an error dialog or clears the
     * basket and moves to step 5.
     */
    private final Runnable run_checkout_process = new Runnable()
    {
        public void run()
        {
            // Starts empty, and each later check fills it only while it is still empty, so the
            // first failure found is the one reported.
            String errorMessage = "";
            String xml = null;

            try
            {
                // PrepareLooper runs before any dialog is shown from this job.
                Threads.PrepareLooper();

                // log event
                Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Event: Checkout process started"));

                // prepare the order
                CheckoutFragment.this.order.id = null;
                // Clearing the ids and the success flag keeps a result from an earlier attempt
                // from passing the success check below.
                CheckoutFragment.this.order.stockorder_id = null;
                CheckoutFragment.this.order.checkout_success = false;

                // show progress dialog
                LoadingDialog.Show();

                // prepare post data
                String orderDate = DateFormat.format("yyyy-MM-dd kk:mm:ss z", new Date()).toString();

                // order_details: date|all cost|offer to send|products to get
                // (products to get: quantity x product_id price   ;   product_id price ...)
                DataManager.GetBasketProductsCost(CheckoutFragment.this.order);
                // Costs are recomputed right before the order string is built, so it carries the
                // basket's current prices.
                DataManager.GetBasketProductsWrappingCost(CheckoutFragment.this.order);
                String offerText = CheckoutFragment.this.order.user.GetOffersString();
                // "(null)" stands in for an empty offers string so the order string keeps its
                // field count.
                if (Strings.isEmptyOrNull(offerText)) offerText = "(null)";

                // get the checkout strings
                String[] stringsCheckout = CheckoutFragment.this.GetCheckoutStrings();

                // build the data strings
                String orderString = orderDate + "|" + CheckoutFragment.this.order.products_cost + "|" + offerText + "|" + stringsCheckout[0];
                // The order string joins date, products cost, offers and string 0 with "|", e.g.
                // the formatted date followed by |19.0|(null)|2x12 9.50; the date uses 24-hour
                // time and the zone.
                String userString = CheckoutFragment.this.order.user.GetChechoutUserString();

                // build the order summary
                CheckoutFragment.this.order.BuildSummary();

                // create parameters
                Map<String, String> parametersPost = Remote.GetDefaultNameValuePairs();
                // Promo and stock strings are added only when non-empty; device, version,
                // shipping, wrapping and wrap details are always sent.
                parametersPost.put("order", orderString);
                parametersPost.put("account", userString);
                if (!Strings.isEmptyOrNull(stringsCheckout[1])) parametersPost.put("promoproducts", stringsCheckout[1]);
                if (!Strings.isEmptyOrNull(stringsCheckout[2])) parametersPost.put("stockorder", stringsCheckout[2]);
                parametersPost.put("device", "android");
                parametersPost.put("v", "" + Application.VERSION_INT);
                parametersPost.put("shipping", "" + CheckoutFragment.this.order.shipping_cost);
                parametersPost.put("wrapping", "" + CheckoutFragment.this.order.wrapping_cost);
                parametersPost.put("wrap", CheckoutFragment.this.order.GetWrappingString());

                // if is web payment then add the payment id
                if (!Strings.isEmptyOrNull(CheckoutFragment.this.order.payment_id)) parametersPost.put("payment_id", CheckoutFragment.this.order.payment_id);

                // if the delivery method had any additional options add those too
                if (CheckoutFragment.this.order.user.delivery_method != null && CheckoutFragment.this.order.user.delivery_method.option_groups.size() > 0)
                {
                    // wait until other threads have finished
                    while (CheckoutOrderDetails.working_with_edits) try { Thread.sleep(100); } catch (Exception ignored) {}
                    // Same wait, set and clear of working_with_edits as in ValidateBasket, here
                    // only when the delivery method has option groups.
                    CheckoutOrderDetails.working_with_edits = true;

                    // get the parameters
                    CheckoutFragment.this.order.AddParametersFromOptions(parametersPost, CheckoutFragment.this.order.user.delivery_method.option_groups, CheckoutFragment.selected_delivery_options_edits, CheckoutFragment.selected_delivery_options);

                    // we are finished
                    CheckoutOrderDetails.working_with_edits = false;
                }

                // get the delivery possible order options
                if (CheckoutFragment.this.order.order_options_base != null && CheckoutFragment.this.order.order_options_base.size() > 0)
                {
                    // Order-option parameters come next, and the extra checkout params are merged
                    // last, overriding any key of the same name.
                    for (OrderOptionBase order_option : CheckoutFragment.this.order.order_options_base)
                        CheckoutFragment.this.order.AddParametersFromOptions(parametersPost, order_option.option_groups, CheckoutFragment.order_options_edits, CheckoutFragment.selected_order_options);
                }

                // add the extra checkout params set by remote commands
                parametersPost.putAll(CheckoutFragment.extra_checkout_params);

                // execute post
                xml = RemoteFiles.GetRemoteData("https://www.store.example/android/checkout.php", parametersPost);

                // errors
                if (Strings.isEmptyOrNull(xml)) errorMessage = getString(R.string.checkout_error_empty_response);
                // The checks run in order: empty reply, downloader marker, parse failure, then
                // missing ids or a non-successful result.
                if (errorMessage.equals("") && Strings.NullToEmpty(xml).equals("#!DOWNLOADER_ERROR!#")) errorMessage = CheckoutFragment.this.getString(R.string.checkout_error_error_response);
                if (errorMessage.equals("") && !parse_Checkout(xml)) errorMessage = CheckoutFragment.this.getString(R.string.checkout_error_parse_error);
                // Success needs at least one of the two ids and checkout_success, e.g. an orderid
                // with orderresult "pending" still fails with the order-fail message.
                if
                (
                    errorMessage.equals("") &&
                    (
                        (Strings.isEmptyOrNull(CheckoutFragment.this.order.id) && Strings.isEmptyOrNull(CheckoutFragment.this.order.stockorder_id)) ||
                        !CheckoutFragment.this.order.checkout_success
                    )
                )
                {
                    errorMessage = getString(R.string.checkout_error_order_fail);
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);

                // The exception text is appended to the unknown-error message and the order's
                // result fields are reset.
                errorMessage = getString(R.string.checkout_error_unknown) + " " + ex.getMessage();

                // reset order
                CheckoutFragment.this.order.id = null;
                CheckoutFragment.this.order.stockorder_id = null;
                CheckoutFragment.this.order.checkout_success = false;
            }

            try
            {
                // Copied into final locals so the UI lambda can use them.
                final String message = errorMessage;
                final String response = xml;

                Threads.RunOnUI
                (
                    () ->
                    {
                        try
                        {
                            Threads.PrepareLooper();

                            // dismiss dialog
                            LoadingDialog.Dismiss();

                            // error
                            if (!Strings.isEmptyOrNull(message))
                            {
                                // google analytics
                                GAnalytics.SendEvent
                                (
                                    getActivity(),
                                    Strings.getString(R.string.ga_event_category_checkout),
                                    Strings.getString(R.string.ga_event_action_order_error),
                                    "Error: " + message + "   OS: Android   Version: " + Application.VERSION_CODE,
                                    0
                                );

                                // The dialog shows the server's order message, if parse_Checkout
                                // stored one, above a fixed text; the error text itself goes only
                                // to analytics and the checkout log.
                                Dialogs.DressedMessageBox
                                (
                                    getActivity(),
                                    R.layout.dialog_message_box,
                                    getString(R.string.checkout_error_order_fail_dialog_title),
                                    Strings.NullToEmpty(CheckoutFragment.this.order.message) + "\n\n" + getString(R.string.checkout_error_order_fail_dialog_message)
                                );

                                // log error
                                Threads.RunOnBackground(() -> CheckoutLog(order.BuildSummary(), "Error: Checkout failed with error " + message));
                            }

                            // success
                            else
                            {
                                // google analytics
                                GAnalytics.SendEvent
                                (
                                    getActivity(),
                                    "Checkout",
                                    "Order done",
                                    "Id: " + Strings.NullToEmpty(CheckoutFragment.this.order.id) + " - Stock order id: " + Strings.NullToEmpty(CheckoutFragment.this.order.stockorder_id)  + "    OS: Android   Version: " + Application.VERSION_CODE,
                                    0
                                );

                                // update summary
                                CheckoutFragment.this.order.UpdateSummary();

                                // keep ordered products for thank page
                                CheckoutFragment.this.order.products = new ArrayList<>();
                                // The ordered products are copied into a new list before the
                                // basket is cleared, so the thank-you view still has them
                                // afterwards.
                                CheckoutFragment.this.order.products.addAll(DataManager.basket);

                                // log event
                                Threads.RunOnBackground(() -> CheckoutLog(order.summary, "Event: Checkout succeeded " + response));

                                // clear basket
                                DataManager.ClearBasket();

                                // notify
                                try { CheckoutFragment.this.order.NotifySuccess(); } catch (Exception ex) { }

                                // move to thank you step
                                GoToStep(5);
                            }
                        }
                        catch (Exception ex) { ErrorHandler.PrintError(ex); }
                    }
                );
            }
            catch (Exception ex) { ErrorHandler.PrintError(ex); }
        }
    };

    /**
     * Parses the checkout reply with android.sax listeners under an "order" root, each writing one
     * order field, and collects orderids/orderitem entries into order.submissions. Returns false
     * on any parse exception, after clearing order.id and checkout_success.
     */
    private boolean parse_Checkout(String xml)
    {
        boolean ret = true;

        // xml fields
        RootElement root = new RootElement("order");

        // order nodes
        Element nodeTagOrderID = root.getChild("orderid");
        // Child elements are matched only as direct children of the path declared here; tags
        // elsewhere in the document fire no listener.
        Element nodeTagStockOrderID = root.getChild("stockorderid");
        Element nodeTagResult = root.getChild("orderresult");
        Element nodeTagExtra = root.getChild("thankyouextra");
        Element nodeTagMessage = root.getChild("message");
        Element nodeTagTplOrderID = root.getChild("threeplorderid");
        Element nodeTagGymOrderID = root.getChild("gymorderid");
        Element nodeTagPlusOrderID = root.getChild("plusorderid");
        Element nodeTagText = root.getChild("text");
        Element nodeTagCardTargetUrl = root.getChild("card_target_url");
        Element nodeTagCardSuccessUrl = root.getChild("card_success_url");

        // submissions nodes
        Element nodeSubmissions = root.getChild("orderids");
        // Submission fields are read inside each orderitem under orderids.
        Element nodeSubmissionItem = nodeSubmissions.getChild("orderitem");
        Element nodeTagSubmissionID = nodeSubmissionItem.getChild("id");
        Element nodeTagSubmissionIsVisible = nodeSubmissionItem.getChild("visibility");
        Element nodeTagSubmissionTitle = nodeSubmissionItem.getChild("otitle");
        Element nodeTagSubmissionText = nodeSubmissionItem.getChild("otext");

        // notices
        nodeTagOrderID.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.id = Strings.EmptyToNull(text)
        );

        // EmptyToNull turns an empty tag into null, which the success check in
        // run_checkout_process treats as a missing id.
        nodeTagStockOrderID.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.stockorder_id = Strings.EmptyToNull(text)
        );

        // Only the exact text "successful" marks success, e.g. "Successful" or "ok" leave it
        // false.
        nodeTagResult.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.checkout_success = Strings.NullToEmpty(text).equals("successful")
        );

        nodeTagMessage.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.message = Strings.NullToEmpty(text)
        );

        nodeTagExtra.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.extra_thanks_text = Strings.NullToEmpty(text)
        );

        nodeTagTplOrderID.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.tpl_order_id = Strings.NullToEmpty(text)
        );

        nodeTagPlusOrderID.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.plusorder_id = Strings.NullToEmpty(text)
        );

        nodeTagGymOrderID.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.gym_order_id = Strings.NullToEmpty(text)
        );

        nodeTagText.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.text = Strings.NullToEmpty(text)
        );

        nodeTagCardTargetUrl.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.card_target_url = Strings.NullToEmpty(text)
        );

        nodeTagCardSuccessUrl.setEndTextElementListener
        (
            text -> CheckoutFragment.this.order.card_success_url = Strings.NullToEmpty(text)
        );

        // submissions
        final OrderSubmission[] current_submission = new OrderSubmission[1];
        // The submissions list is replaced at the start of orderids; a reply without that element
        // leaves the previous list in place.
        nodeSubmissions.setStartElementListener
        (
            attributes -> CheckoutFragment.this.order.submissions = new ArrayList<>()
        );
        // A new holder is made for each orderitem and filled by the listeners below until its end
        // tag adds it.
        nodeSubmissionItem.setStartElementListener
        (
            attributes -> current_submission[0] = new OrderSubmission()
        );

        // submissions id listener
        nodeTagSubmissionID.setEndTextElementListener
        (
            text -> current_submission[0].id = Strings.EmptyToNull(text)
        );

        // submissions visibility listener
        nodeTagSubmissionIsVisible.setEndTextElementListener
        (
            text -> current_submission[0].visible = Strings.NullToEmpty(text).equals("1")
        );

        // submissions title listener
        nodeTagSubmissionTitle.setEndTextElementListener
        (
            text -> current_submission[0].title = Strings.EmptyToNull(text)
        );

        // submissions text listener
        nodeTagSubmissionText.setEndTextElementListener
        (
            text -> current_submission[0].text = Strings.EmptyToNull(text)
        );

        // submissions add listener
        nodeSubmissionItem.setEndElementListener
        (
            () ->
            {
                // Added at the item's end tag, after all its field listeners have run.
                if (current_submission[0] != null) CheckoutFragment.this.order.submissions.add(current_submission[0]);
            }
        );

        // parse
        try
        {
            Xml.parse(xml, root.getContentHandler());
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            if (ex instanceof SAXException)
            {
                // Only SAX errors are posted with the reply and logged; other exceptions are just
                // printed.
                ErrorHandler.PostError(ex, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + xml);
                Log.e("XML", "CHECKOUT XML: " + xml);
            }

            ret = false;
            CheckoutFragment.this.order.id = null;
            CheckoutFragment.this.order.checkout_success = false;
        }

        // return result
        return ret;
    }

    // validation data holder method
    private Object[] parseXML_ValidateBasket(String xml)
    {
        // empty xml
        if (Strings.NullToEmpty(xml).trim().equals(""))
        {
            // Blank input returns the invalid result at once. Otherwise the reply is parsed with
            // DOM: its items are merged into DataManager.basket, and the delivery methods, order
            // options, payment methods and basket buttons are rebuilt. The result is true, changed
            // flag, notice, link and change messages, or false with nulls on any exception.
            android.util.Log.e("BASKET XML PARSER", "EMPTY XML");
            return new Object[]{false, false, null, null, null};
        }

        // not empty xml
        StringBuilder changes_message = new StringBuilder();
        // True only while this call holds DataManager.working_on_delivery_methods, so the catch
        // releases the flag only when this call set it.
        boolean holds_delivery_lock = false;

        try
        {
            // create holder
            ArrayList<Product> products = new ArrayList<>();

            // prepare xml
            Document basket = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Strings.StringToInputSource(xml));

            // get products
            NodeList nodeListItems = basket.getDocumentElement().getElementsByTagName("item");

            // Every item element anywhere under the root becomes a Product; non-element nodes are
            // skipped.
            if (nodeListItems != null && nodeListItems.getLength() > 0)
            {
                for (int i = 0; i < nodeListItems.getLength(); i++)
                {
                    // get nodes
                    Node node = nodeListItems.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;

                    // create element
                    Product product = new Product();
                    org.w3c.dom.Element element = (org.w3c.dom.Element) node;

                    // get fields
                    try { product.id = element.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ignored) {}
                    // Each field is read in its own try, so a missing or empty tag leaves that
                    // field at its default and the rest still load.
                    try { product.oem = element.getElementsByTagName("oem").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ignored) {}
                    try { product.title = element.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ignored) {}
                    try { product.developer = element.getElementsByTagName("developer").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ignored) {}
                    try { product.category = element.getElementsByTagName("cat").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ignored) {}
                    try { product.price = DataManager.fixPrice(element.getElementsByTagName("price").item(0).getChildNodes().item(0).getNodeValue(), true); } catch (Exception ignored) {}
                    try { product.price_old = DataManager.fixPrice(element.getElementsByTagName("price_old").item(0).getChildNodes().item(0).getNodeValue(), false); } catch (Exception ignored) {}
                    try { product.price_last_30 = DataManager.fixPrice(element.getElementsByTagName("price30").item(0).getChildNodes().item(0).getNodeValue(), false); } catch (Exception ignored) {}
                    try { product.availability = product.FixAvailabilityText(element.getElementsByTagName("avail").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ignored) {}
                    // A non-numeric rating or max_quantity leaves the default value.
                    try { product.rating = Integer.parseInt(element.getElementsByTagName("rating_number").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ignored) {}
                    try { product.max_quantity = Integer.parseInt(element.getElementsByTagName("max_quantity").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ignored) {}
                    try { product.wrap_price = Float.parseFloat(element.getElementsByTagName("wrapprice").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ignored) {}
                    try
                    {
                        Node image_text = element.getElementsByTagName("image").item(0).getChildNodes().item(0);
                        String image = image_text == null ? null : image_text.getNodeValue();
                        // A missing image falls back to SetImageForList; after this an item with
                        // an oem gets max_quantity 1.
                        if (!Strings.isEmptyOrNull(image)) product.images = new String[]{image};
                        else product.SetImageForList();
                    }
                    catch (Exception ignored) {}

                    // product max quantity for oem
                    if (!Strings.isEmptyOrNull(product.oem)) product.max_quantity = 1;

                    // add product
                    products.add(product);
                }
            }

            // check against real basket if changed
            boolean products_changed = products.size() != DataManager.basket.size();

            // for each server product
            for (int i = 0; i < products.size(); i++)
            {
                // get product
                Product server_product = products.get(i);

                // find server item in the basket and update fields
                boolean product_in_basket = false;
                // products_changed starts true when the counts differ, e.g. 3 in the basket and 2
                // from the server; a basket entry matches a server item by id and by oem, with
                // null and empty oem treated alike.
                boolean product_has_new_price = false;
                for (int j = 0; j < DataManager.basket.size(); j++)
                {
                    // get basket product
                    Product product = DataManager.basket.get(j);

                    // check basket product for this server product
                    if
                    (
                        !product.id.equals(server_product.id) ||
                        !Strings.NullToEmpty(product.oem).equals(Strings.NullToEmpty(server_product.oem))
                    )
                    {
                        // Non-matching entries are skipped; only the first match is updated
                        // because of the break below.
                        continue;
                    }

                    // mark that item in basket
                    product_in_basket = true;

                    // check if the price has been changed before overriding
                    product_has_new_price = DataManager.PriceToFloat(product.price) != DataManager.PriceToFloat(server_product.price);

                    // update fields from server
                    product.title = server_product.title;
                    // The price difference is worked out before the fields are overwritten; the
                    // quantity is then capped, e.g. 5 with max_quantity 3 becomes 3.
                    product.developer = server_product.developer;
                    product.category = server_product.category;
                    product.price = server_product.price;
                    product.price_old = server_product.price_old;
                    product.price_last_30 = server_product.price_last_30;
                    product.images = server_product.images;
                    product.availability = server_product.availability;
                    product.rating = server_product.rating;
                    product.max_quantity = server_product.max_quantity;
                    product.wrap_price = server_product.wrap_price;
                    if (product.quantity > product.max_quantity) product.quantity = product.max_quantity;

                    // found product, exit loop
                    break;
                }

                // if the product is not in basket add it
                if (!product_in_basket)
                {
                    // Server items not in the basket are appended and count as a change.
                    DataManager.basket.add(server_product);
                    products_changed = true;
                }

                // set message about price change
                if (product_has_new_price)
                {
                    // #PRODUCT# becomes "id: oem : title" with an HTML-safe title, e.g. "12: Cup"
                    // when there is no oem.
                    changes_message.append(Strings.getString(R.string.checkout_basket_product_price_change).replace("#PRODUCT#", Strings.NullToEmpty(server_product.id) + ": " + (Strings.isEmptyOrNull(server_product.oem) ? "" : server_product.oem + " : ") + Strings.HtmlSafe(Strings.NullToEmpty(server_product.title))));
                    products_changed = true;
                }
            }

            // move for each basket product
            for (int i = DataManager.basket.size() - 1; i >= 0; i--)
            {
                // get product
                Product product = DataManager.basket.get(i);
                // Walking backwards lets remove(i) drop entries without skipping unvisited ones;
                // an entry stays only with a positive price, a positive quantity and a match in
                // the server list.
                product.FixFloatPrices();

                // keep only available products that exist in the server list
                if (product.float_price > 0 && product.quantity > 0)
                {
                    // search in server products list
                    boolean product_exists = false;
                    // Same id and oem matching as the merge loop above.
                    for (int j = 0; j < products.size(); j++)
                    {
                        // for each server product
                        Product server_product = products.get(j);

                        // check product for this basket
                        if
                        (
                            product.id.equals(server_product.id) &&
                            Strings.NullToEmpty(product.oem).equals(Strings.NullToEmpty(server_product.oem))
                        )
                        {
                            product_exists = true;
                            break;
                        }
                    }

                    // Anything not kept, e.g. an entry with quantity 0, is removed and reported as
                    // unavailable.
                    if (product_exists) continue;
                }

                // remove from user basket
                DataManager.basket.remove(i);
                // The message uses the basket entry's fields, since the product may be missing
                // from the reply.
                changes_message.append(Strings.getString(R.string.checkout_basket_product_not_available).replace("#PRODUCT#", Strings.NullToEmpty(product.id) + ": " + (Strings.isEmptyOrNull(product.oem) ? "" : product.oem + " : ") + Strings.HtmlSafe(Strings.NullToEmpty(product.title))));
                products_changed = true;
            }

            // store the basket
            DataManager.SaveBasket();

            // get notice and notice link
            String notice_message = null;
            // Both stay null unless the reply has the matching elements.
            String notice_link = null;
            try
            {
                org.w3c.dom.Element nodeBasket = basket.getDocumentElement();
                // The first message element anywhere under the root is used, including one nested
                // deeper.
                org.w3c.dom.Element nodeNotes = nodeBasket != null && basket.getDocumentElement().getElementsByTagName("message") != null && basket.getDocumentElement().getElementsByTagName("message").getLength() > 0 ? (org.w3c.dom.Element) basket.getDocumentElement().getElementsByTagName("message").item(0) : null;

                // Only the element's first child node is read, so an element without children
                // leaves the notice null.
                if (nodeNotes != null && nodeNotes.getFirstChild() != null) notice_message = nodeNotes.getFirstChild().getNodeValue();

                org.w3c.dom.Element nodeLink = nodeBasket != null && basket.getDocumentElement().getElementsByTagName("message_link") != null && basket.getDocumentElement().getElementsByTagName("message_link").getLength() > 0 ? (org.w3c.dom.Element) basket.getDocumentElement().getElementsByTagName("message_link").item(0) : null;

                // The link is read the same way as the notice, from the first message_link element
                // anywhere under the root.
                if (nodeLink != null && nodeLink.getFirstChild() != null) notice_link = nodeLink.getFirstChild().getNodeValue();
            }
            catch (Exception ex) { ErrorHandler.PrintError(ex); }

            // wait for variables
            // The loop polls every 100 ms until no one else holds working_on_delivery_methods, and
            // takes it in the same step, as HomeParser does. The flag is then held until the
            // delivery block ends. The catch at the end also clears it, so a failed parse never
            // leaves later callers waiting.
            while (true)
            {
                synchronized (DataManager.class)
                {
                    if (!DataManager.working_on_delivery_methods) { DataManager.working_on_delivery_methods = holds_delivery_lock = true; break; }
                }
                try { Thread.sleep(100); } catch (Exception ex) { }
            }

            // get delivery options
            org.w3c.dom.Element nodeDeliveryOptionsMain = basket != null && basket.getDocumentElement().getElementsByTagName("delivery_options") != null && basket.getDocumentElement().getElementsByTagName("delivery_options").getLength() > 0 ? (org.w3c.dom.Element) basket.getDocumentElement().getElementsByTagName("delivery_options").item(0) : null;
            // getElementsByTagName("option") returns every option element below delivery_options,
            // at any depth.
            if (nodeDeliveryOptionsMain != null)
            {
                // get all options
                NodeList nodeDeliveryOptionFields = nodeDeliveryOptionsMain.getElementsByTagName("option");

                // The method list is replaced only when at least one option element exists;
                // otherwise the previous list stays.
                if (nodeDeliveryOptionFields != null && nodeDeliveryOptionFields.getLength() > 0)
                {
                    // init main array
                    this.order.delivery_methods = new ArrayList<>();

                    // for each option
                    for (int i = 0; i < nodeDeliveryOptionFields.getLength(); i++)
                    {
                        // get node
                        Node node = nodeDeliveryOptionFields.item(i);
                        if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                        org.w3c.dom.Element elementDeliveryOption = (org.w3c.dom.Element) node;
                        DeliveryMethod delivery_method = new DeliveryMethod();

                        // get title
                        try { delivery_method.text = elementDeliveryOption.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        // isDelivery is true exactly when the delivery tag reads "0".
                        try { delivery_method.isDelivery = elementDeliveryOption.getElementsByTagName("delivery").item(0).getChildNodes().item(0).getNodeValue().equals("0"); } catch (Exception ex) { }
                        // A missing or non-numeric value becomes 1, which the next check skips
                        // along with negatives, e.g. "abc" drops the method.
                        try { delivery_method.value = Integer.parseInt(elementDeliveryOption.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { try { delivery_method.value = 1; } catch (Exception inner_ex) { } }
                        // A method marked option_selected "1" becomes the user's method straight
                        // away, and a later marked one replaces an earlier one.
                        try { delivery_method.parse_selected = elementDeliveryOption.getElementsByTagName("option_selected").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }

                        // ignore invalid delivery methods
                        if (delivery_method.value < 0 || delivery_method.value == 1) continue;

                        // check if this is the selected delivery option
                        if (delivery_method.parse_selected) CheckoutFragment.this.order.user.delivery_method = delivery_method;

                        // parse the additional orders for this delivery method
                        org.w3c.dom.Element nodeOptionGroupsMain = elementDeliveryOption != null && elementDeliveryOption.getElementsByTagName("option_groups") != null && elementDeliveryOption.getElementsByTagName("option_groups").getLength() > 0 ? (org.w3c.dom.Element) elementDeliveryOption.getElementsByTagName("option_groups").item(0) : null;
                        // Option groups are rebuilt for each method when its option_groups element
                        // has option_group entries.
                        if (nodeOptionGroupsMain != null)
                        {
                            // get all options
                            NodeList nodeOptionGroup = nodeOptionGroupsMain.getElementsByTagName("option_group");

                            if (nodeOptionGroup != null && nodeOptionGroup.getLength() > 0)
                            {
                                // init main array
                                delivery_method.option_groups.clear();
                                for (int j = 0; j < nodeOptionGroup.getLength(); j++)
                                {
                                    // get node
                                    Node groupNode = nodeOptionGroup.item(j);
                                    if (groupNode.getNodeType() != Node.ELEMENT_NODE) continue;
                                    org.w3c.dom.Element elementOptionGroup = (org.w3c.dom.Element) groupNode;
                                    OrderOptionGroup option_group = new OrderOptionGroup();

                                    // get title
                                    try { option_group.title = elementOptionGroup.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.value = elementOptionGroup.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.type = elementOptionGroup.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.subtitle = elementOptionGroup.getElementsByTagName("subtitle").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    // A group is required exactly when nullable reads "0".
                                    try { option_group.required =  elementOptionGroup.getElementsByTagName("nullable").item(0).getChildNodes().item(0).getNodeValue().equals("0"); } catch (Exception ex) { }
                                    try { option_group.text_type = elementOptionGroup.getElementsByTagName("text_type").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.max_length = Integer.parseInt(elementOptionGroup.getElementsByTagName("max_length").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                                    try { option_group.min_number = Integer.parseInt(elementOptionGroup.getElementsByTagName("min_number").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                                    try { option_group.max_number = Integer.parseInt(elementOptionGroup.getElementsByTagName("max_number").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                                    try { option_group.default_value = elementOptionGroup.getElementsByTagName("default_value").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.action = elementOptionGroup.getElementsByTagName("action").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.unique_id = elementOptionGroup.getElementsByTagName("unique_id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    // The group id uses the count of groups added so far and the
                                    // type, e.g. the first group of type "radio" gets og_0_radio.
                                    try { option_group.button_title = elementOptionGroup.getElementsByTagName("button_title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }

                                    // set option field id
                                    option_group.id = "og_" + delivery_method.option_groups.size() + "_" + Strings.NullToEmpty(option_group.type);

                                    // parse the options
                                    org.w3c.dom.Element nodeOptionChilds = elementOptionGroup != null && elementOptionGroup.getElementsByTagName("option_childs") != null && elementOptionGroup.getElementsByTagName("option_childs").getLength() > 0 ? (org.w3c.dom.Element) elementOptionGroup.getElementsByTagName("option_childs").item(0) : null;
                                    if (nodeOptionChilds != null)
                                    {
                                        // get all options
                                        NodeList nodeOptionChild = nodeOptionChilds.getElementsByTagName("option_child");

                                        if (nodeOptionChild != null && nodeOptionChild.getLength() > 0)
                                        {
                                            // init main array
                                            option_group.options.clear();
                                            for (int k = 0; k < nodeOptionChild.getLength(); k++)
                                            {
                                                // get node
                                                Node childNode = nodeOptionChild.item(k);
                                                if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                                                org.w3c.dom.Element elementOptionChild = (org.w3c.dom.Element) childNode;
                                                // Child ids add the child's position, title, value
                                                // and cost to the group id, e.g. og_0_radio-0_A_5_2
                                                // for title A, value 5 and cost 2.
                                                DeliveryMethodOption option_child = new DeliveryMethodOption();

                                                // get title
                                                try { option_child.title = elementOptionChild.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                                try { option_child.value = elementOptionChild.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                                try { option_child.cost = elementOptionChild.getElementsByTagName("cost").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                                try { option_child.selected = elementOptionChild.getElementsByTagName("selected").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }

                                                // set option field id
                                                option_child.id = option_group.id + "-" + option_group.options.size() + "_" + Strings.NullToEmpty(option_child.title) + "_" + Strings.NullToEmpty(option_child.value) + "_" + Strings.NullToEmpty(option_child.cost);

                                                // add option
                                                option_group.options.add(option_child);
                                            }
                                        }
                                    }

                                    // add group
                                    delivery_method.option_groups.add(option_group);
                                }
                            }
                        }

                        // add delivery method
                        this.order.delivery_methods.add(delivery_method);
                    }

                    // if the selected delivery method is not in the list use the first one
                    if (this.order.delivery_methods.size() > 0 && this.order.user.delivery_method != null)
                    {
                        // If the user's method value is absent from the list, the user gets the
                        // list's first entry.
                        DeliveryMethod suggested_delivery_method = null;
                        boolean delivery_method_found = false;
                        for (DeliveryMethod delivery_method : this.order.delivery_methods)
                        {
                            if (delivery_method.value == this.order.user.delivery_method.value)
                            {
                                delivery_method_found = true;
                                break;
                            }
                            if (suggested_delivery_method == null) suggested_delivery_method = delivery_method;
                        }

                        if (!delivery_method_found && suggested_delivery_method != null) this.order.user.delivery_method = suggested_delivery_method;
                    }

                    // if there is no delivery method selected then set the default one
                    if (this.order.user.delivery_method == null)
                    {
                        // With no method chosen at all, the DataManager default is used before the
                        // list match below.
                        this.order.user.delivery_method = DataManager.getDefaultDeliveryMethod();
                    }

                    // select the matching delivery method from the list or the first one
                    if (this.order.delivery_methods.size() > 0)
                    {
                        DeliveryMethod suggested_delivery_method = null;
                        for (DeliveryMethod delivery_method : this.order.delivery_methods)
                        {
                            if (this.order.user.delivery_method.value == delivery_method.value)
                            {
                                suggested_delivery_method = delivery_method;
                                break;
                            }
                        }

                        // The user then gets the list's own instance with the same value, or the
                        // first entry, e.g. value 7 with list values 3 and 7 picks the freshly
                        // parsed 7 with its new option groups; the delivery flag is released right
                        // after.
                        if (suggested_delivery_method != null) this.order.user.delivery_method = suggested_delivery_method;
                        else this.order.user.delivery_method = this.order.delivery_methods.get(0);
                    }
                }
            }

            // release the delivery methods
            DataManager.working_on_delivery_methods = holds_delivery_lock = false;

            // get order options
            org.w3c.dom.Element nodeOrderOptionsMain = basket != null && basket.getDocumentElement().getElementsByTagName("order_options") != null && basket.getDocumentElement().getElementsByTagName("order_options").getLength() > 0 ? (org.w3c.dom.Element) basket.getDocumentElement().getElementsByTagName("order_options").item(0) : null;
            // order_options_base is replaced whenever order_options exists, so an element with no
            // options leaves an empty list.
            if (nodeOrderOptionsMain != null)
            {
                // clear holder
                this.order.order_options_base = new ArrayList<>();

                // get all options
                NodeList nodeOptionFields = nodeOrderOptionsMain.getElementsByTagName("option");

                if (nodeOptionFields != null && nodeOptionFields.getLength() > 0)
                {
                    // for each option
                    for (int i = 0; i < nodeOptionFields.getLength(); i++)
                    {
                        // get node
                        Node node = nodeOptionFields.item(i);
                        if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                        org.w3c.dom.Element elementField = (org.w3c.dom.Element) node;
                        OrderOptionBase order_option_base = new OrderOptionBase();

                        // get title
                        try { order_option_base.text = elementField.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        // A missing or non-numeric value falls back to 1; order options are kept
                        // whatever their value.
                        try { order_option_base.value = Integer.parseInt(elementField.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { try { order_option_base.value = 1; } catch (Exception inner_ex) { } }

                        // parse the groups
                        org.w3c.dom.Element nodeOptionGroupsMain = elementField != null && elementField.getElementsByTagName("option_groups") != null && elementField.getElementsByTagName("option_groups").getLength() > 0 ? (org.w3c.dom.Element) elementField.getElementsByTagName("option_groups").item(0) : null;
                        if (nodeOptionGroupsMain != null)
                        {
                            // get all options
                            NodeList nodeOptionGroup = nodeOptionGroupsMain.getElementsByTagName("option_group");

                            if (nodeOptionGroup != null && nodeOptionGroup.getLength() > 0)
                            {
                                // init main array
                                order_option_base.option_groups.clear();
                                for (int j = 0; j < nodeOptionGroup.getLength(); j++)
                                {
                                    // get node
                                    Node groupNode = nodeOptionGroup.item(j);
                                    if (groupNode.getNodeType() != Node.ELEMENT_NODE) continue;
                                    org.w3c.dom.Element elementOptionGroup = (org.w3c.dom.Element) groupNode;
                                    OrderOptionGroup option_group = new OrderOptionGroup();

                                    // get title
                                    try { option_group.title = elementOptionGroup.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.value = elementOptionGroup.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.type = elementOptionGroup.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.subtitle = elementOptionGroup.getElementsByTagName("subtitle").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.required =  elementOptionGroup.getElementsByTagName("nullable").item(0).getChildNodes().item(0).getNodeValue().equals("0"); } catch (Exception ex) { }
                                    try { option_group.text_type = elementOptionGroup.getElementsByTagName("text_type").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    try { option_group.max_length = Integer.parseInt(elementOptionGroup.getElementsByTagName("max_length").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                                    try { option_group.min_number = Integer.parseInt(elementOptionGroup.getElementsByTagName("min_number").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                                    try { option_group.max_number = Integer.parseInt(elementOptionGroup.getElementsByTagName("max_number").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                                    try { option_group.default_value = elementOptionGroup.getElementsByTagName("default_value").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                    // The group id is "option_group_" plus the count so far and
                                    // the type, e.g. option_group_0_check.
                                    try { option_group.unique_id = elementOptionGroup.getElementsByTagName("unique_id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }

                                    // set option field id
                                    option_group.id = "option_group_" + order_option_base.option_groups.size() + "_" + Strings.NullToEmpty(option_group.type);

                                    // parse the options
                                    org.w3c.dom.Element nodeOptionChilds = elementOptionGroup != null && elementOptionGroup.getElementsByTagName("option_childs") != null && elementOptionGroup.getElementsByTagName("option_childs").getLength() > 0 ? (org.w3c.dom.Element) elementOptionGroup.getElementsByTagName("option_childs").item(0) : null;
                                    if (nodeOptionChilds != null)
                                    {
                                        // get all options
                                        NodeList nodeOptionChild = nodeOptionChilds.getElementsByTagName("option_child");

                                        if (nodeOptionChild != null && nodeOptionChild.getLength() > 0)
                                        {
                                            // init main array
                                            option_group.options.clear();
                                            for (int k = 0; k < nodeOptionChild.getLength(); k++)
                                            {
                                                // get node
                                                Node childNode = nodeOptionChild.item(k);
                                                if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                                                org.w3c.dom.Element elementOptionChild = (org.w3c.dom.Element) childNode;
                                                OrderOption option_child = new OrderOption();

                                                // get title
                                                try { option_child.title = elementOptionChild.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                                try { option_child.value = elementOptionChild.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                                                // Child ids prefix "option_group_child_" to the
                                                // group id, then position, title and value, e.g.
                                                // option_group_child_option_group_0_check-0_Gift_1.
                                                try { option_child.selected = elementOptionChild.getElementsByTagName("selected").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }

                                                // set option field id
                                                option_child.id = "option_group_child_" + option_group.id + "-" + option_group.options.size() + "_" + Strings.NullToEmpty(option_child.title) + "_" + Strings.NullToEmpty(option_child.value);

                                                // add option
                                                option_group.options.add(option_child);
                                            }
                                        }
                                    }

                                    // add option
                                    order_option_base.option_groups.add(option_group);
                                }
                            }
                        }

                        // add field
                        this.order.order_options_base.add(order_option_base);
                    }
                }
            }

            // get payment options
            org.w3c.dom.Element nodePaymentOptionsMain = basket != null && basket.getDocumentElement().getElementsByTagName("payment_options") != null && basket.getDocumentElement().getElementsByTagName("payment_options").getLength() > 0 ? (org.w3c.dom.Element) basket.getDocumentElement().getElementsByTagName("payment_options").item(0) : null;
            // Payment methods are rebuilt only when payment_options holds payment_option entries;
            // the text is the element's first child node.
            if (nodePaymentOptionsMain != null)
            {
                // get all options
                NodeList nodePaymentOptions = nodePaymentOptionsMain.getElementsByTagName("payment_option");

                if (nodePaymentOptions != null && nodePaymentOptions.getLength() > 0)
                {
                    // init main array
                    this.order.payment_methods = new ArrayList<>();

                    // for each option
                    for (int i = 0; i < nodePaymentOptions.getLength(); i++)
                    {
                        // get node
                        Node node = nodePaymentOptions.item(i);
                        if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                        org.w3c.dom.Element elementPaymentOption = (org.w3c.dom.Element) node;
                        PaymentMethod payment_method = new PaymentMethod();

                        // get title
                        try { payment_method.text = elementPaymentOption.getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }

                        // get value, skip options without value
                        try
                        {
                            // getAttribute returns an empty string for a missing attribute, so
                            // options without a value are skipped; a non-numeric value falls back
                            // to 1, e.g. "x" gives 1.
                            if (Strings.isEmptyOrNull(elementPaymentOption.getAttribute("value"))) continue;
                            payment_method.value = Strings.isEmptyOrNull(elementPaymentOption.getAttribute("value")) ? -1 : Integer.parseInt(elementPaymentOption.getAttribute("value"));
                        }
                        catch (Exception ex) { try { payment_method.value = 1; } catch (Exception inner_ex) { } }

                        // payment method
                        try
                        {
                            // The method attribute maps card, bank and cash to their enum
                            // constants; anything else becomes NULL.
                            String method = elementPaymentOption.getAttribute("method");
                            if (method.equals("card"))
                            {
                                payment_method.method = PaymentMethod.METHOD.CARD;
                            }
                            else if (method.equals("bank"))
                            {
                                payment_method.method = PaymentMethod.METHOD.BANK;
                            }
                            else if (method.equals("cash"))
                            {
                                payment_method.method = PaymentMethod.METHOD.CASH;
                            }
                            else
                            {
                                payment_method.method = PaymentMethod.METHOD.NULL;
                            }
                        }
                        catch (Exception ex) { }

                        // use web
                        try
                        {
                            // use_web is set only when useweb reads "1"; SendOrderProcess uses it
                            // to choose run_web_pay.
                            payment_method.use_web = elementPaymentOption.getAttribute("useweb").equals("1");
                        }
                        catch (Exception ex) { }

                        // add field
                        this.order.payment_methods.add(payment_method);
                    }

                    // if the selected payment method is not in the list use the first one
                    if (this.order.payment_methods.size() > 0 && this.order.user.payment_method != null)
                    {
                        // The same first-entry fallback as for delivery methods, applied to
                        // payment values.
                        PaymentMethod suggested_payment_method = null;
                        boolean payment_method_found = false;
                        for (PaymentMethod payment_method : this.order.payment_methods)
                        {
                            if (payment_method.value == this.order.user.payment_method.value)
                            {
                                payment_method_found = true;
                                break;
                            }
                            if (suggested_payment_method == null) suggested_payment_method = payment_method;
                        }

                        if (!payment_method_found && suggested_payment_method != null) this.order.user.payment_method = suggested_payment_method;
                    }

                    // if there is no payment method selected then set the default one
                    if (this.order.user.payment_method == null)
                    {
                        // With no payment method chosen, the DataManager default is used before
                        // the list match below.
                        this.order.user.payment_method = DataManager.getDefaultPaymentMethod();
                    }

                    // select the matching valid payment method from the list or the first one
                    if (this.order.payment_methods.size() > 0)
                    {
                        // A match must also have a method other than NULL, e.g. a stored value 4
                        // whose list entry has an unknown method gives way to the list's first
                        // entry.
                        PaymentMethod suggested_payment_method = null;
                        for (PaymentMethod payment_method : this.order.payment_methods)
                        {
                            if (payment_method.method != PaymentMethod.METHOD.NULL && this.order.user.payment_method.value == payment_method.value)
                            {
                                suggested_payment_method = payment_method;
                                break;
                            }
                        }

                        if (suggested_payment_method != null) this.order.user.payment_method = suggested_payment_method;
                        else this.order.user.payment_method = this.order.payment_methods.get(0);
                    }
                }
            }

            // collect the new buttons; they replace the shared list below
            ArrayList<Banner> new_basket_buttons = new ArrayList<>();

            // get all buttons
            NodeList nodeBasketButtons = basket.getDocumentElement().getElementsByTagName("basket_button");

            // getElementsByTagName returns a list that is empty when nothing matches, so the
            // button list is cleared on every successful parse before it is refilled.
            if (nodeBasketButtons != null && nodeBasketButtons.getLength() > 0)
            {
                // Each basket_button element anywhere under the root becomes a Banner.
                for (int i = 0; i < nodeBasketButtons.getLength(); i++)
                {
                    // get node and create element
                    Node node = nodeBasketButtons.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                    org.w3c.dom.Element elementBanner = (org.w3c.dom.Element) node;
                    Banner banner = new Banner();

                    // get fields
                    try { banner.id = elementBanner.getElementsByTagName("basket_button_id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                    try { banner.title = elementBanner.getElementsByTagName("basket_button_title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                    try { banner.link = elementBanner.getElementsByTagName("basket_button_action").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                    // A colour string Color.parseColor cannot read leaves the Banner's default
                    // colour.
                    try { banner.color = Color.parseColor(elementBanner.getElementsByTagName("basket_button_color").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                    try { banner.back_color = Color.parseColor(elementBanner.getElementsByTagName("basket_button_back_color").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }

                    // if there` title then add button
                    if
                    (
                        !Strings.isEmptyOrNull(banner.title)
                    )
                    {
                        // Only titled buttons are kept, matching the title check in
                        // ManageBasketButtons.
                        new_basket_buttons.add(banner);
                    }
                }
            }

            // clear old buttons and store the new ones
            synchronized (basket_buttons)
            {
                // Clearing and refilling under the lock means ManageBasketButtons copies either
                // the old list or the new one.
                if (basket.getDocumentElement().getElementsByTagName("basket_buttons") != null) basket_buttons.clear();
                basket_buttons.addAll(new_basket_buttons);
            }

            // return results
            return new Object[]{true, products_changed, notice_message, notice_link, changes_message.toString()};
        }
        catch (Exception ex)
        {
            // clear data
            if (holds_delivery_lock) DataManager.working_on_delivery_methods = false;

            // Releases the delivery flag only if this call took it; SAX errors are also posted
            // with the reply, and the method returns the invalid result.
            ErrorHandler.PrintError(ex);
            if (ex instanceof SAXException)
            {
                ErrorHandler.PostError(ex, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + xml);
                Log.e("XML", "VALIDATE BASKET XML: " + xml);
            }
        }

        // return results
        return new Object[]{ false, false, null, null, null };
    }

    /**
     * Does nothing unless DataManager.CHECKOUT_LOG is set; it posts the summary and event text and
     * logs the event with the server's answer. Every call in this class runs it through
     * Threads.RunOnBackground, since it makes a network request.
     */
    public static void CheckoutLog(String order, String data)
    {
        if (!DataManager.CHECKOUT_LOG) return;

        // post to server
        try
        {
            Map<String, String> parametersPost = Remote.GetDefaultNameValuePairs();

            // "<br>" in the summary and the event text becomes a space and a newline before
            // posting; empty values are left out.
            if (!Strings.isEmptyOrNull(order)) parametersPost.put("order", order.replace("<br>", " \n"));
            if (!Strings.isEmptyOrNull(data)) parametersPost.put("data", data.replace("<br>", " \n"));

            String result = RemoteFiles.GetRemoteData("https://www.store.example/android/checkout_log.php", parametersPost);
            android.util.Log.e("CHECKOUT_LOG", Strings.NullToEmpty(data) + " [" + result + "]");
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
