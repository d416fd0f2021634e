/*
 * Builds the final checkout screen from a completed Order. It lists each shown submission id with
 * a copy button, merges the thank-you texts and picks a delivery or pickup message. It also wires
 * the share button, sends the purchase to analytics, clears the static checkout selections kept by
 * CheckoutFragment and CheckoutOrderDetails, and plays a sound when sounds are enabled. All of
 * this happens once, in Initialize, during construction. The loading dialog is dismissed after
 * setup and again on attach and on each layout pass.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.OrderSubmission;

public class CheckoutThankYou extends LinearLayout {

    private Order order;

    public CheckoutThankYou(Context context, Order order) {
        super(context, null);
        this.order = new Order();
        // The view keeps the object returned by Order.CloneFrom rather than the caller's order.
        this.order = Order.CloneFrom(order);
        Initialize(context);
    }

    public CheckoutThankYou(Context context) {
        super(context, null);
        Initialize(context);
    }

    public CheckoutThankYou(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    public CheckoutThankYou(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context);
    }

    private void Initialize(final Context context) {
        try {

            setOrientation(LinearLayout.VERTICAL);
            removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View base_view = inflater.inflate(R.layout.fragment_checkout_thank_you, null, false);
            addView(base_view, Views.newLayoutParams_Match_Wrap());

            LinearLayout container = base_view.findViewById(R.id.checkout_thank_you_order_ids_container);
            // The container is cleared only when there are submissions to show; otherwise its
            // inflated contents stay.
            if (order.submissions != null && order.submissions.size() > 0) {
                container.removeAllViews();

                for (OrderSubmission submission : order.submissions) {
                    // Submissions that are null, have an empty id or are marked not visible get no
                    // row.
                    if (submission == null || Strings.isEmptyOrNull(submission.id) || !submission.visible) {
                        continue;
                    }

                    final View submission_view = inflater.inflate(R.layout.layout_order_submission, null, false);
                    // The row text is an optional title line, then the id in bold, then optional
                    // small text; for example, title "Order" with id "A1" and no text gives
                    // "Order<br /><b>A1</b>".
                    container.addView(submission_view, Views.newLayoutParams_Match_Wrap());

                    ((TextView) submission_view.findViewById(R.id.order_submission_title)).setText(Html.fromHtml((Strings.isEmptyOrNull(submission.title) ? "" : submission.title + "<br />")
                            + "<b>" + submission.id + "</b>"
                            + (Strings.isEmptyOrNull(submission.text) ? "" : "<br /><small>" + submission.text + "</small>")));

                    // The submission is stored on the button so the single static ocl_copy
                    // listener can tell which id to copy.
                    submission_view.findViewById(R.id.order_submission_copy).setTag(R.string.tag_structure, submission);
                    submission_view.findViewById(R.id.order_submission_copy).setOnClickListener(ocl_copy);
                }
            }

            TextView message_view = findViewById(R.id.checkout_thank_you_extra_text);
            String message_text = Strings.NullToEmpty(order.extra_thanks_text);
            // Appends order.text unless the extra thanks text already contains it, with a
            // blank-line break only when text already precedes it. For example, "Thanks" plus
            // "Ship soon" gives "Thanks<br><br>Ship soon".
            if (!Strings.isEmptyOrNull(order.text) && !message_text.contains(order.text)) {
                message_text += (!message_text.equals("") ? "<br><br>" : "") + order.text;
            }
            if (!Strings.isEmptyOrNull(message_text)) {
                message_view.setVisibility(View.VISIBLE);
                message_view.setText(Html.fromHtml(message_text));
            } else {
                message_view.setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.checkout_thank_you_products_message)).setText(order.user.delivery_method.isDelivery ?
                    R.string.checkout_thank_you_is_delivery : R.string.checkout_thank_you_is_pickup);

            findViewById(R.id.checkout_thank_you_share).setOnClickListener(view -> {
                try {
                    order.Share((Activity) context);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });

            // Analytics are sent each time this view is constructed with an order.
            GAnalytics.SendCheckoutPurchase(context, order);

            // Clearing these static selections means the next checkout does not start with this
            // order's choices.
            CheckoutFragment.selected_delivery_options.clear();
            CheckoutFragment.selected_delivery_options_edits.clear();
            CheckoutFragment.selected_order_options.clear();
            CheckoutFragment.order_options_edits.clear();
            CheckoutFragment.extra_checkout_params.clear();

            CheckoutOrderDetails.custom_offer = null;

            if (PreferencesFragment.SOUNDS) {
                Media.PlaySoundResource(R.raw.success_harp);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        // Placed outside the try block so the loading dialog closes even when setup throws.
        LoadingDialog.Dismiss();
    }

    /**
     * Being static, this listener reads its data only from the clicked view's tag and uses the
     * application context for the toast, which shows only when the clipboard copy reports success.
     */
    private static final View.OnClickListener ocl_copy = view -> {
        try {
            OrderSubmission submission = (OrderSubmission) view.getTag(R.string.tag_structure);
            if (submission != null && !Strings.isEmptyOrNull(submission.id)) {
                if (DataManager.CopyToClipboard(submission.id)) {
                    Toast.makeText(ApplicationClass.context, R.string.order_id_copied, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    };

    /**
     * Dismissing on every layout pass and on attach covers a loading dialog still showing after
     * the screen appears.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LoadingDialog.Dismiss();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LoadingDialog.Dismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            removeAllViews();
        } catch (Exception ignored) {
        }
    }
}
