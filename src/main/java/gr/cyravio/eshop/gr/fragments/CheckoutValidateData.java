/*
 * Builds a read-only checkout review screen from an Order. It shows the buyer's contact, payment,
 * delivery, invoice, company and card details, the basket products held in DataManager, shipping
 * and wrapping costs, and a terms-acceptance toggle. All views are built once in Initialize, which
 * each constructor calls, but only the constructor taking an Order and EventsInterface sets the
 * order that Initialize reads. The host calls ValidateFragmentData before moving on, and this
 * blocks progress until the terms toggle is on. Edit clicks and scroll requests go back to the
 * host through EventsInterface, and both host references are dropped when the view is detached.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.WebDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.PaymentMethod;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.views.nvkJustifyView;

public class CheckoutValidateData extends LinearLayout
{
	/**
	 * Callbacks to the host: UserEditClicked fires from the edit button, and ScrollToTerms fires
	 * when validation finds the terms unaccepted.
	 */
	public interface EventsInterface
	{
		void UserEditClicked();

		void ScrollToTerms();
	}

	private Context context;
	private EventsInterface eventsInterface;
	/**
	 * Set only by the four-argument constructor, and read throughout Initialize.
	 */
	private Order order;

	public CheckoutValidateData(Context _context)
	{
		super(_context, null);
		Initialize(_context);
	}

	public CheckoutValidateData(Context _context, AttributeSet attrs)
	{
		super(_context, attrs);
		Initialize(_context);
	}

	public CheckoutValidateData(Context _context, AttributeSet attrs, int defStyle)
	{
		super(_context, attrs, defStyle);
		Initialize(_context);
	}

	/**
	 * The order and callbacks are assigned before Initialize runs, because Initialize reads order
	 * immediately and wires listeners that check eventsInterface.
	 */
	public CheckoutValidateData(Context _context, Order _order, EventsInterface _eventsInterface)
	{
		super(_context, null);
		context = _context;
		order = _order;
		eventsInterface = _eventsInterface;
		Initialize(_context);
	}

	private void Initialize(final Context _context)
	{
		try {
			context = _context;

			setOrientation(VERTICAL);

			// Clears any earlier content so that a repeated Initialize does not stack a second
			// copy of the layout.
			removeAllViews();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The inflated root is never added itself; only the containers found inside it are
			// moved into the justify view.
			View inflatedLayout = inflater.inflate(R.layout.fragment_checkout_validate_data, null);

			nvkJustifyView justifyView = new nvkJustifyView(context);
			justifyView.setColumnsAsUsual();
			justifyView.AddView(inflatedLayout.findViewById(R.id.checkout_validate_data_user_container), 0);
			justifyView.AddView(inflatedLayout.findViewById(R.id.checkout_validate_data_products_container), 0);
			// The flag passed here and on the next line is false when the cost is zero or
			// negative, so these sections depend on a positive cost.
			justifyView.AddView(inflatedLayout.findViewById(R.id.checkout_validate_data_shipping_container), 0, order.shipping_cost > 0);
			justifyView.AddView(inflatedLayout.findViewById(R.id.checkout_validate_data_wrapping_container), 0, order.wrapping_cost > 0);
			justifyView.AddView(inflatedLayout.findViewById(R.id.checkout_validate_data_terms_container), 0);

			addView(justifyView, Views.newLayoutParams_Match_Wrap());

			justifyView.ForceRedraw();

			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_user_name), order.user.name);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_user_email), order.user.email);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_user_phone), order.user.phone);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_user_mobile), order.user.mobile);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_user_address), order.user.address);
			// Both parts go through NullToEmpty, so if city and postal are both null the text is "
			// - ", which is not empty, and the line stays visible. The card expiry line below
			// behaves the same way.
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_user_city_tk), Strings.NullToEmpty(order.user.city) + " - " + Strings.NullToEmpty(order.user.postal));

			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_user_comment), order.user.notes);

			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_order_data_payment), order.user.payment_method.text);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_order_data_delivery), order.user.delivery_method.text);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_order_data_invoice), order.user.isInvoice ? context.getString(R.string.order_type_invoice) : context.getString(R.string.order_type_receipt));

			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_company_name), order.user.company_name);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_company_address), order.user.company_address);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_company_profession), order.user.company_profession);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_company_afm), order.user.company_afm);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_company_doy), order.user.company_doy);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_company_phone), order.user.company_phone);

			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_card_type), (order.user.credit_type != null ? order.user.credit_type.text : null));

			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_card_number), order.user.card_number);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_card_expire), Strings.NullToEmpty(order.user.card_month) + " - " + Strings.NullToEmpty(order.user.card_year));
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_card_owner), order.user.card_owner_name);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_card_phone), order.user.card_owner_phone);

			// Uses the delivery method's text when a delivery method exists, even if that text is
			// null (it becomes empty, and the line is hidden). Otherwise it uses the order's
			// shipping_text.
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_shipping_cost_text), order.user.delivery_method != null ? Strings.NullToEmpty(order.user.delivery_method.text) : order.shipping_text);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_shipping_cost_value), DataManager.fixPrice(order.shipping_cost + "", false));

			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_wrapping_cost_text), order.wrapping_text);
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_wrapping_cost_value), DataManager.fixPrice(order.wrapping_cost + "", false));

			// The offer comes from a static field on CheckoutOrderDetails, not from the order.
			// When that field is empty the empty string hides the line.
			SetTextOrHide((TextView) findViewById(R.id.checkout_validate_data_custom_offer),
					!Strings.isEmptyOrNull(CheckoutOrderDetails.custom_offer) ? Strings.get(R.string.user_details_order_data_custom_offer) + CheckoutOrderDetails.custom_offer : "");

			// The notes container is hidden as a whole, not just the text view, so its label
			// disappears too.
			findViewById(R.id.checkout_validate_data_user_comment_container).setVisibility(Strings.isEmptyOrNull(order.user.notes) ? GONE : VISIBLE);

			findViewById(R.id.checkout_validate_data_company_container).setVisibility(order.user.isInvoice ? VISIBLE : GONE);
			// Card details appear only for the CARD payment method, and company details only for
			// invoices.
			findViewById(R.id.checkout_validate_data_card_container).setVisibility(order.user.payment_method.method.equals(PaymentMethod.METHOD.CARD) ? VISIBLE : GONE);

			findViewById(R.id.checkout_validate_data_user_edit).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (eventsInterface != null)
						eventsInterface.UserEditClicked();
				}
			});

			// The view's tag holds the checked state of the terms checkbox
			findViewById(R.id.checkout_validate_data_terms_check).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try {
						// A null tag means unchecked. First click: tag null, so checked is true,
						// the tag becomes "1" and the checked drawable is shown. Second click: tag
						// "1", so checked is false and the tag returns to null.
						boolean checked = v.getTag() == null;
						v.setTag(checked ? "1" : null);
						((TextView) v).setCompoundDrawablesWithIntrinsicBounds(checked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked, 0, 0, 0);
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}
			});

			findViewById(R.id.checkout_validate_data_terms_view).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try {
						// Uses the context passed to Initialize, cast to Activity. A non-Activity
						// context throws, and the error is reported through ErrorHandler.
						new WebDialog((Activity) _context).ShowUrl("https://www.store.example/android/terms.php");
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}
			});

			// The product rows come from the shared DataManager.basket, not from the order. The
			// count is read once before the loop.
			int count = DataManager.basket.size();
			LinearLayout with_container = (LinearLayout) findViewById(R.id.checkout_validate_data_products_list);
			with_container.removeAllViews();

			for (int i = 0; i < count; i++) {
				final Product product = DataManager.basket.get(i);

				View inflated_view = inflater.inflate(R.layout.fragment_checkout_validate_data_product, null);
				with_container.addView(inflated_view, Views.newLayoutParams_Match_Wrap());

				// A product with no image array, an empty array or an empty first entry falls back
				// to the id-based DownloadImage call with 0.
				if (product.images == null || product.images.length <= 0 || Strings.isEmptyOrNull(product.images[0]))
					ImageDownloader.DownloadImage(0, (ImageView) inflated_view.findViewById(R.id.checkout_validate_data_product_image), 0, true);
				else
					ImageDownloader.DownloadImage(product.images[0], (ImageView) inflated_view.findViewById(R.id.checkout_validate_data_product_image), 0, true);

				((TextView) inflated_view.findViewById(R.id.checkout_validate_data_product_quantity)).setText(product.quantity + "x");
				((TextView) inflated_view.findViewById(R.id.checkout_validate_data_product_title)).setText(product.title);
				((TextView) inflated_view.findViewById(R.id.checkout_validate_data_product_value)).setText(DataManager.fixPrice(String.valueOf(product.quantity * DataManager.PriceToFloat(product.price)), false));

				// Every row but the last gets a divider. With count 3, rows 0 and 1 show it and
				// row 2 hides it. With count 1, none shows.
				inflated_view.findViewById(R.id.checkout_validate_data_product_divider).setVisibility(count > 1 && i < count - 1 ? VISIBLE : GONE);
			}
		} catch (Exception e) {
			// Any exception from the first failing step is reported here, and the steps after it
			// are skipped.
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Null or empty text hides the view without clearing its previous text. A missing view is
	 * ignored.
	 */
	private void SetTextOrHide(TextView tv, String text)
	{
		if (tv == null)
			return;

		int gone_or_visible = View.VISIBLE;
		if (Strings.isEmptyOrNull(text))
			gone_or_visible = View.GONE;
		else
			tv.setText(text);

		tv.setVisibility(gone_or_visible);
	}

	/**
	 * Returns false only when the terms toggle's tag is null. If an exception is thrown before
	 * that check completes, the catch reports it and the method returns true.
	 */
	public boolean ValidateFragmentData()
	{
		try {
			TextView terms_check = (TextView) findViewById(R.id.checkout_validate_data_terms_check);
			if (terms_check.getTag() == null) {
				terms_check.requestFocus();
				// Casts the context field to Activity, so this needs the Activity the view was
				// built with.
				Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_message_box, R.string.checkout_validate_data_title, R.string.checkout_validate_data_terms_accept);
				if (eventsInterface != null)
					eventsInterface.ScrollToTerms();
				
				// The notice sound plays only when the static SOUNDS preference flag is on.
				if (PreferencesFragment.SOUNDS)
					Media.PlaySoundResource(R.raw.notice);
				return false;
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Drops the host references on detach. The edit listener checks eventsInterface for null,
		// so later clicks do nothing.
		context = null;
		eventsInterface = null;

		try {
			// Any exception from removing the children is swallowed silently.
			removeAllViews();
		} catch (Exception Ex) {}
	}

}
