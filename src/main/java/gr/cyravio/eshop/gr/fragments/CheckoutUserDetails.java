/*
 * Builds a vertical form for a user's personal, address, comment, company and card details, and
 * uses it for checkout, for the account page and for registration. The main constructor takes a
 * User and an Order, picks the starting delivery and payment methods, and then runs Initialize.
 * Initialize inflates the layout, finds the inputs, groups the sections in a container and fills
 * the fields from the User. It also wires the pickers for payment, delivery, receipt or invoice,
 * card type and expiry. The caller later runs ValidateFragmentData, which marks each field valid
 * or invalid and, only when nothing fails, writes the fields back into the same User and logs what
 * changed. onDetachedFromWindow drops the view and context references.
 */
package gr.cyravio.eshop.gr.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.CardExpirationDialog;
import gr.cyravio.eshop.gr.dialogs.ChangeEmailDialog;
import gr.cyravio.eshop.gr.dialogs.ChangePasswordDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.SpinnerDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.DeliveryMethod;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.PaymentMethod;
import gr.cyravio.eshop.gr.structures.User;
import gr.cyravio.eshop.gr.views.nvkJustifyView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The three flags user.isLoggedIn, isUserAccount and is_registration decide which sections,
 * buttons and checks apply. The fields hold the state that Initialize, the picker callbacks and
 * ValidateFragmentData all share.
 */
public class CheckoutUserDetails extends LinearLayout {
	/**
	 * The object being shown and edited. The card type, expiry and isInvoice pickers write into it
	 * at once, while the typed text is copied into it only after ValidateFragmentData finds no
	 * errors.
	 */
	private User user;
	/**
	 * True on the account page. It hides the invoice row, changes the company checks to an
	 * optional phone format and skips every payment and card check.
	 */
	private boolean isUserAccount;
	/**
	 * Shows the password inputs, makes the password required and lets ValidateFragmentData store
	 * the typed password.
	 */
	private boolean is_registration;
	/**
	 * When its payment or delivery lists are non-null and non-empty, they feed the pickers instead
	 * of the DataManager lists.
	 */
	private Order order;
	/**
	 * Working selection from the delivery picker. It is copied into user.delivery_method only on a
	 * successful validation, and its isDelivery flag decides whether the address fields are
	 * required.
	 */
	private DeliveryMethod local_delivery_method;
	/**
	 * Working selection from the payment picker. Its method and use_web values decide whether the
	 * card section is shown and checked, and it is committed to the user only when validation
	 * succeeds.
	 */
	private PaymentMethod local_payment_method;
	/**
	 * Kept for dialogs and string lookups, and cleared in onDetachedFromWindow.
	 */
	private Context context;
	
	/**
	 * Holds the inflated sections. The payment and invoice pickers show or hide the card and
	 * company sections through setViewVisibility on it.
	 */
	private nvkJustifyView viewMainContainer;
	/**
	 * Each EditText below has a matching ImageView that ValidateFragmentData sets to the valid
	 * icon, to the invalid icon, or to INVISIBLE when the field is not checked.
	 */
	private EditText viewUserName, viewUserEmail, viewUserPhone, viewUserMobile;
	private ImageView viewUserNameValid, viewUserEmailValid, viewUserPhoneValid, viewUserMobileValid;
	private EditText viewUserPassword, viewUserPasswordConfirm;
	private ImageView viewUserPasswordValid, viewUserPasswordConfirmValid;
	private EditText viewLocationAddress, viewLocationCity, viewLocationTk;
	private ImageView viewLocationAddressValid, viewLocationCityValid, viewLocationTkValid;
	private EditText viewComment;
	private EditText viewCompanyName, viewCompanyProfession, viewCompanyAddress, viewCompanyAfm, viewCompanyDoy, viewCompanyPhone;
	private ImageView viewCompanyNameValid, viewCompanyProfessionValid, viewCompanyAddressValid, viewCompanyAfmValid, viewCompanyDoyValid, viewCompanyPhoneValid;
	private EditText viewCardNumber, viewCardCvv, viewCardOwner, viewCardPhone;
	private ImageView viewCardNumberValid, viewCardCvvValid, viewCardOwnerValid, viewCardPhoneValid;
	
	/**
	 * The user must be non-null, because the default methods are read from it here. Both local
	 * methods are resolved before Initialize because Initialize reads local_payment_method when it
	 * adds the card section, and again in ManageOrderDataBox.
	 */
	public CheckoutUserDetails(final Context context, final User user, final boolean isUserAccount, boolean is_registration, final Order order) {
		super(context, null);
		
		this.user = user;
		this.isUserAccount = isUserAccount;
		this.is_registration = is_registration;
		this.order = order;
		// A user without a saved delivery method starts on DataManager's default, and the same
		// holds for payment below. Nothing is written to the user until validation succeeds.
		this.local_delivery_method = user.delivery_method == null ?
				DataManager.getDefaultDeliveryMethod() :
				user.delivery_method;
		this.local_payment_method = user.payment_method == null ?
				DataManager.getDefaultPaymentMethod() :
				user.payment_method;
		
		Initialize(context);
	}
	
	/**
	 * Leaves user, order, the flags and the local methods at their Java defaults before Initialize
	 * runs.
	 */
	public CheckoutUserDetails(final Context context) {
		super(context, null);
		
		Initialize(context);
	}
	
	/**
	 * Layout-inflation constructor. Like the one above, it sets no user or order before
	 * Initialize.
	 */
	public CheckoutUserDetails(final Context context, final AttributeSet viewAttributes) {
		super(context, viewAttributes);
		
		Initialize(context);
	}
	
	public CheckoutUserDetails(final Context context, final AttributeSet viewAttributes, final int defaultViewStyle) {
		super(context, viewAttributes, defaultViewStyle);
		
		Initialize(context);
	}
	
	/**
	 * Looks up each input and its icon inside the freshly inflated tree rather than in this view,
	 * because that tree is not attached to anything yet. If one lookup throws, the error is
	 * printed and the fields after it stay null, which is why Initialize wraps each listener
	 * assignment in its own try.
	 */
	private void GetViews(final View containerView) {
		try {
			viewUserName = (EditText) containerView.findViewById(R.id.user_details_personal_name);
			viewUserNameValid = (ImageView) containerView.findViewById(R.id.user_details_personal_name_valid);
			
			viewUserEmail = (EditText) containerView.findViewById(R.id.user_details_personal_email);
			viewUserEmailValid = (ImageView) containerView.findViewById(R.id.user_details_personal_email_valid);
			
			viewUserPhone = (EditText) containerView.findViewById(R.id.user_details_personal_phone);
			viewUserPhoneValid = (ImageView) containerView.findViewById(R.id.user_details_personal_phone_valid);
			
			viewUserMobile = (EditText) containerView.findViewById(R.id.user_details_personal_mobile);
			viewUserMobileValid = (ImageView) containerView.findViewById(R.id.user_details_personal_mobile_valid);
			
			viewUserPassword = (EditText) containerView.findViewById(R.id.user_details_personal_password_first);
			viewUserPasswordValid = (ImageView) containerView.findViewById(R.id.user_details_personal_password_first_valid);
			
			viewUserPasswordConfirm = (EditText) containerView.findViewById(R.id.user_details_personal_password_confirm);
			viewUserPasswordConfirmValid = (ImageView) containerView.findViewById(R.id.user_details_personal_password_confirm_valid);
			
			viewLocationAddress = (EditText) containerView.findViewById(R.id.user_details_location_address);
			viewLocationAddressValid = (ImageView) containerView.findViewById(R.id.user_details_location_address_valid);
			
			viewLocationCity = (EditText) containerView.findViewById(R.id.user_details_location_city);
			viewLocationCityValid = (ImageView) containerView.findViewById(R.id.user_details_location_city_valid);
			
			viewLocationTk = (EditText) containerView.findViewById(R.id.user_details_location_tk);
			viewLocationTkValid = (ImageView) containerView.findViewById(R.id.user_details_location_tk_valid);
			
			viewComment = (EditText) containerView.findViewById(R.id.user_details_comment_edit);
			
			viewCompanyName = (EditText) containerView.findViewById(R.id.user_details_company_name);
			viewCompanyNameValid = (ImageView) containerView.findViewById(R.id.user_details_company_name_valid);
			
			viewCompanyProfession = (EditText) containerView.findViewById(R.id.user_details_company_profession);
			viewCompanyProfessionValid = (ImageView) containerView.findViewById(R.id.user_details_company_profession_valid);
			
			viewCompanyAddress = (EditText) containerView.findViewById(R.id.user_details_company_address);
			viewCompanyAddressValid = (ImageView) containerView.findViewById(R.id.user_details_company_address_valid);
			
			viewCompanyAfm = (EditText) containerView.findViewById(R.id.user_details_company_afm);
			viewCompanyAfmValid = (ImageView) containerView.findViewById(R.id.user_details_company_afm_valid);
			
			viewCompanyDoy = (EditText) containerView.findViewById(R.id.user_details_company_doy);
			viewCompanyDoyValid = (ImageView) containerView.findViewById(R.id.user_details_company_doy_valid);
			
			viewCompanyPhone = (EditText) containerView.findViewById(R.id.user_details_company_phone);
			viewCompanyPhoneValid = (ImageView) containerView.findViewById(R.id.user_details_company_phone_valid);
			
			viewCardNumber = (EditText) containerView.findViewById(R.id.user_details_card_data_number);
			viewCardNumberValid = (ImageView) containerView.findViewById(R.id.user_details_card_data_number_valid);
			
			viewCardCvv = (EditText) containerView.findViewById(R.id.user_details_card_data_cvv);
			viewCardCvvValid = (ImageView) containerView.findViewById(R.id.user_details_card_data_cvv_valid);
			
			viewCardOwner = (EditText) containerView.findViewById(R.id.user_details_card_data_owner);
			viewCardOwnerValid = (ImageView) containerView.findViewById(R.id.user_details_card_data_owner_valid);
			
			viewCardPhone = (EditText) containerView.findViewById(R.id.user_details_card_data_phone);
			viewCardPhoneValid = (ImageView) containerView.findViewById(R.id.user_details_card_data_phone_valid);
		} catch (Exception exception) {
			ErrorHandler.PrintError(exception);
		}
	}
	
	/**
	 * Steps must run in this order. First inflate and find the inputs, then move the sections into
	 * viewMainContainer and add it to this view. Only after that can findViewById on this reach
	 * the password, change and order-data views, and only after that can fields be filled and
	 * pickers wired.
	 */
	@SuppressLint ("ClickableViewAccessibility")
	private void Initialize(final Context context) {
		try {
			this.context = context;
			
			this.setOrientation(VERTICAL);
			// Clears earlier children so that running Initialize again does not stack a second
			// copy of the form.
			this.removeAllViews();
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			@SuppressLint ("InflateParams")
			final View containerView = inflater.inflate(R.layout.fragment_user_details, null);
			
			GetViews(containerView);
			
			final View viewDelete = containerView.findViewById(R.id.user_details_personal_account_delete);
			// The delete-account action appears only when all three hold: the user is logged in,
			// this is the account page, and it is not registration.
			viewDelete.setVisibility(user.isLoggedIn && isUserAccount && !is_registration ?
					VISIBLE : GONE);
			viewDelete.setOnClickListener((clickedView) -> {
				try {
					// A full-screen translucent dialog is used, so its inner box is sized by hand
					// once it is shown.
					final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
					
					final LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View dialogLayout = inflater1.inflate(R.layout.dialog_delete_account, null, false);
					
					final TextView viewMessage = dialogLayout.findViewById(R.id.dialog_message);
					// The #EMAIL# marker in the message is replaced with user.username, not with
					// the email field.
					viewMessage.setText(Strings.getString(R.string.account_deletion_message).replace("#EMAIL#", user.username));
					
					final View viewCancel = dialogLayout.findViewById(R.id.dialog_cancel);
					viewCancel.setOnClickListener((clickedView1) -> {
						// Cancel closes the dialog only if it is still showing; tapping outside
						// also closes it because setCancelable(true) is set below.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					});
					
					final View viewConfirm = dialogLayout.findViewById(R.id.dialog_confirm);
					viewConfirm.setOnClickListener((clickedView1) -> {
						// The confirmation is closed and a loading dialog shown before user.Delete
						// runs on a background thread. The result is handled back on the UI
						// thread, where the loading dialog is dismissed first.
						dialog.dismiss();
						LoadingDialog.Show();
						Threads.RunOnBackground(() -> {
							final Result result = user.Delete();
							Threads.RunOnUI(() -> {
								LoadingDialog.Dismiss();
								try {
									if (result.GetSuccess()) {
										// Only a successful deletion logs the user out and
										// navigates to the "home" fragment. The result message is
										// shown in both cases, and both calls need the context to
										// be a MainActivity, or the cast throws and the error is
										// printed.
										user.Logout((MainActivity) context);
										FragmentNavigator.showFragment("home");
									}
									
									Dialogs.MessageBox((MainActivity) context, "", result.GetMessage());
								} catch (Exception exception) {
									ErrorHandler.PrintError(exception);
								}
							});
						});
					});
					
					dialog.setContentView(dialogLayout);
					dialog.setCancelable(true);
					dialog.show();
					
					final View viewDialogContainer = dialogLayout.findViewById(R.id.dialog_base_box);
					// Width is 80% of the smaller screen side; for a 1080 by 1920 screen that is
					// 0.80 × 1080 = 864. It is set after show so the dialog layout exists.
					Views.SetWidth(viewDialogContainer, Metrics.screenMinDimension * 0.80F);
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			});
			
			// Sections are added in display order: personal, location, comment, order data,
			// company, card.
			viewMainContainer = new nvkJustifyView(context);
			viewMainContainer.setColumnsAsUsual();
			viewMainContainer.AddView(containerView.findViewById(R.id.user_details_personal_container), 0);
			viewMainContainer.AddView(containerView.findViewById(R.id.user_details_location_container), 0);
			viewMainContainer.AddView(containerView.findViewById(R.id.user_details_comment_container), 0);
			// The order-data section gets isUserAccount as its flag, and the company section gets
			// user.isInvoice || isUserAccount.
			viewMainContainer.AddView(containerView.findViewById(R.id.user_details_order_data), 0, isUserAccount);
			viewMainContainer.AddView(containerView.findViewById(R.id.user_details_company_container), 0, user.isInvoice || isUserAccount);
			// This flag simplifies to !isUserAccount && method is CARD && !use_web, the same
			// condition the payment picker uses later. The section therefore starts in the state
			// the picker would give it.
			viewMainContainer.AddView(containerView.findViewById(R.id.user_details_card_data), 0, isUserAccount || !local_payment_method.method.equals(PaymentMethod.METHOD.CARD)|| local_payment_method.use_web ? false : true);
			this.addView(viewMainContainer, Views.newLayoutParams_Match_Wrap());
			viewMainContainer.ForceRedraw();
			
			// findViewById on this works here only because viewMainContainer, holding the
			// sections, has just been added. The password inputs are shown only during
			// registration.
			final View viewPasswordContainer = findViewById(R.id.user_details_personal_password_container);
			viewPasswordContainer.setVisibility(is_registration ? VISIBLE : GONE);
			
			final View viewChangeContainer = findViewById(R.id.user_details_personal_change_container);
			viewChangeContainer.setVisibility(user.isLoggedIn && isUserAccount ? VISIBLE : GONE);
			
			final View viewChangePassword = findViewById(R.id.user_details_personal_change_password);
			// Change-password is offered only to a logged-in account user with no Facebook or
			// Google access token, so social logins see only change-email.
			viewChangePassword.setVisibility(user.isLoggedIn && isUserAccount && Strings.isEmptyOrNull(user.fb_access_token) && Strings.isEmptyOrNull(user.google_access_token) ? VISIBLE : GONE);
			
			// Fields are filled straight from the user with no checks. Symbols are cleaned only on
			// focus loss or during validation.
			viewUserName.setText(user.name);
			viewUserEmail.setText(user.email);
			viewUserPhone.setText(user.phone);
			viewUserMobile.setText(user.mobile);
			viewLocationAddress.setText(user.address);
			viewLocationCity.setText(user.city);
			viewLocationTk.setText(user.postal);
			viewComment.setText(user.notes);
			viewCompanyName.setText(user.company_name);
			viewCompanyProfession.setText(user.company_profession);
			viewCompanyAddress.setText(user.company_address);
			viewCompanyAfm.setText(user.company_afm);
			viewCompanyDoy.setText(user.company_doy);
			viewCompanyPhone.setText(user.company_phone);
			
			FixMandatories();
			
			// Both boxes look up their views on this, so they must run after the sections are
			// attached. Each returns early if its section's views are missing from the layout.
			ManageOrderDataBox();
			ManageCardDataBox();
			
			final View viewChangeEmail = findViewById(R.id.user_details_personal_change_email);
			viewChangeEmail.setOnClickListener((clickedView) -> {
				try {
					// Both change dialogs need the context to be an Activity; a failed cast is
					// caught and printed.
					new ChangeEmailDialog((Activity) context);
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			});
			
			viewChangePassword.setOnClickListener((clickedView) -> {
				try {
					new ChangePasswordDialog((Activity) context);
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			});
		} catch (Exception exception) {
			ErrorHandler.PrintError(exception);
		}
		
		// Each assignment sits in its own try so that a null field left by a failed GetViews does
		// not stop the rest. The shared listener cleans the text whenever a field loses focus.
		try {
			viewUserName.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewUserEmail.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewUserPhone.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewUserMobile.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewUserPassword.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewUserPasswordConfirm.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewLocationAddress.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewLocationCity.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewLocationTk.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewComment.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCompanyName.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCompanyProfession.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCompanyAddress.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCompanyAfm.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCompanyDoy.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCompanyPhone.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCardNumber.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCardCvv.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCardOwner.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
		try {
			viewCardPhone.setOnFocusChangeListener(focusChangeListener);
		} catch (Exception e) {}
	}
	
	/**
	 * Wires the payment, delivery and receipt/invoice rows of the order-data section and shows
	 * their current values. If the payment row is not in the layout, nothing is wired.
	 */
	private void ManageOrderDataBox() {
		try {
			final TextView viewPayment = findViewById(R.id.user_details_order_data_payment);
			final View viewPaymentChange = findViewById(R.id.user_details_order_data_payment_change);
			
			final TextView viewDelivery = findViewById(R.id.user_details_order_data_delivery);
			final View viewDeliveryChange = findViewById(R.id.user_details_order_data_delivery_change);
			
			final TextView viewInvoice = findViewById(R.id.user_details_order_data_invoice);
			final View viewInvoiceChange = findViewById(R.id.user_details_order_data_invoice_change);
			
			if (viewPayment == null) {
				return;
			}
			
			// On the account page the invoice row and its divider are removed, so only payment and
			// delivery remain.
			if (isUserAccount) {
				final View viewInvoiceContainer = findViewById(R.id.user_details_order_data_invoice_container);
				viewInvoiceContainer.setVisibility(GONE);
				
				final View viewInvoiceDivider = findViewById(R.id.user_details_order_data_invoice_divider);
				viewInvoiceDivider.setVisibility(GONE);
			}
			
			// The order's own lists win only when non-null and non-empty. For example, an order
			// with an empty payment list falls back to DataManager.paymentMethods.
			final ArrayList<PaymentMethod>		paymentMethods = order != null && order.payment_methods != null	&& order.payment_methods.size() > 0		? order.payment_methods		: DataManager.paymentMethods;
			final ArrayList<DeliveryMethod>		deliveryMethods = order != null && order.delivery_methods != null	&& order.delivery_methods.size() > 0	? order.delivery_methods	: DataManager.deliveryMethods;
																// Duplicates are removed before the first label is
																// shown. The delivery click handler repeats this
																// before building the picker, so
																// deliveryMethods.get(which) picks from the same
																// list the labels came from.
																DataManager.RemoveDuplicatesDeliveryMethods(deliveryMethods);
			
			// Opens a picker with the current payment method preselected by its text. A choice
			// updates the label and local_payment_method, then shows or hides the card section.
			final View.OnClickListener onPaymentChange = (clickedView) -> {
				try {
					new SpinnerDialog((Activity) context,
							context.getString(R.string.user_details_order_data_payment_change),
							DataManager.getPaymentMethodsInArray(paymentMethods),
							local_payment_method.text,
							(which, choice) -> {
								try {
									viewPayment.setText(choice);
									
									// The index refers to the list the spinner was built from
									local_payment_method = paymentMethods.get(which);
									
									final PaymentMethod payment_method = local_payment_method;
									// Example: a checkout with a CARD method whose use_web is
									// false gives VISIBLE. The same method with use_web true, or
									// any method on the account page, gives GONE.
									final boolean visible = !isUserAccount && payment_method.method.equals(PaymentMethod.METHOD.CARD) && !payment_method.use_web;
									viewMainContainer.setViewVisibility(R.id.user_details_card_data, visible ? VISIBLE : GONE);
								} catch (Exception exception) {}
							});
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			};
			
			viewPayment.setOnClickListener(onPaymentChange);
			viewPaymentChange.setOnClickListener(onPaymentChange);
			
			// Same flow as payment, but a choice only replaces the label and
			// local_delivery_method. Its isDelivery value is read later by ValidateFragmentData to
			// decide whether the address is required.
			final View.OnClickListener onDelivaryChange = (clickedView) -> {
				try {
					DataManager.RemoveDuplicatesDeliveryMethods(deliveryMethods);
					new SpinnerDialog((Activity) context,
							context.getString(R.string.user_details_order_data_delivery_change),
							DataManager.getDeliveryMethodsInArray(deliveryMethods),
							local_delivery_method.text,
							(which, choice) -> {
								try {
									viewDelivery.setText(choice);
									local_delivery_method = deliveryMethods.get(which);
								} catch (Exception exception) {
									ErrorHandler.PrintError(exception);
								}
							});
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			};
			
			viewDelivery.setOnClickListener(onDelivaryChange);
			viewDeliveryChange.setOnClickListener(onDelivaryChange);
			
			final View.OnClickListener onInvoiceChange = (clickedView) -> {
				try {
					new SpinnerDialog((Activity) context,
							context.getString(R.string.user_details_order_data_invoice_change),
							DataManager.getInvoiceMethodsInArray(),
							user.isInvoice ? context.getString(R.string.order_type_invoice) : context.getString(R.string.order_type_receipt),
							(which, choice) -> {
								try {
									viewInvoice.setText(choice);
									
									// The choice is compared with the invoice label, and any other
									// choice counts as a receipt. This writes to user.isInvoice at
									// once, before any validation, and the company section follows
									// it.
									user.isInvoice = choice.equals(context.getString(R.string.order_type_invoice));
									
									viewMainContainer.setViewVisibility(R.id.user_details_company_container, user.isInvoice ? VISIBLE : GONE);
								} catch (Exception exception) {
									ErrorHandler.PrintError(exception);
								}
							});
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			};
			
			viewInvoice.setOnClickListener(onInvoiceChange);
			viewInvoiceChange.setOnClickListener(onInvoiceChange);
			
			// Queues the header width equalising. It runs from a posted task, so it measures after
			// the labels below are set and laid out.
			FixOrderDataHeadersSize();
			
			// Labels start from the working selections resolved in the constructor, and from
			// user.isInvoice.
			viewPayment.setText(local_payment_method.text);
			viewDelivery.setText(local_delivery_method.text);
			viewInvoice.setText(user.isInvoice ? R.string.order_type_invoice : R.string.order_type_receipt);
		} catch (Exception exception) {
			ErrorHandler.PrintError(exception);
		}
	}
	
	/**
	 * Wires the card-type and expiry rows and fills them from the user. Some of the user's card
	 * fields get defaults here even if the card section is never shown.
	 */
	private void ManageCardDataBox() {
		try {
			final TextView viewCardType = findViewById(R.id.user_details_card_data_type);
			final View viewCardTypeChange = findViewById(R.id.user_details_card_data_type_change);
			
			final TextView viewCardExpire = findViewById(R.id.user_details_card_data_expire);
			final View viewCardExpireChange = findViewById(R.id.user_details_card_data_expire_change);
			
			// Filled before the early return, so user.credit_type is set even when the card views
			// are absent.
			if (user.credit_type == null) {
				user.credit_type = DataManager.getDefaultCreditType();
			}
			
			if (viewCardType == null) {
				return;
			}
			
			final View.OnClickListener onCardTypeChange = (clickedView) -> {
				try {
					new SpinnerDialog((Activity) context,
							context.getString(R.string.user_details_card_data_type_change),
							DataManager.getCreditTypesInArray(),
							user.credit_type.text,
							(which, choice) -> {
								try {
									viewCardType.setText(choice);
									// The index is taken from DataManager.creditTypes, so that
									// list must line up position for position with
									// getCreditTypesInArray.
									user.credit_type = DataManager.creditTypes.get(which);
								} catch (Exception exception) {
									ErrorHandler.PrintError(exception);
								}
							});
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			};
			
			viewCardType.setOnClickListener(onCardTypeChange);
			viewCardTypeChange.setOnClickListener(onCardTypeChange);
			
			// The starting expiry is the stored card_month and card_year when they parse as
			// integers. A value that does not parse, such as null, empty or text, is replaced in
			// the user by the current month or year, so an unset month in March becomes "3".
			final Calendar c = Calendar.getInstance();
			int nowMonth = c.get(Calendar.MONTH) + 1;
			int nowYear = c.get(Calendar.YEAR);
			
			try {
				nowMonth = Integer.parseInt(user.card_month);
			} catch (Exception e) {
				user.card_month = String.valueOf(nowMonth);
			}
			try {
				nowYear = Integer.parseInt(user.card_year);
			} catch (Exception e) {
				user.card_year = String.valueOf(nowYear);
			}
			
			// The dialog always opens at these values from setup. Its callback updates only the
			// user fields and the label, not month and year.
			final int month = nowMonth;
			final int year  = nowYear;
			
			final View.OnClickListener onCardExpireChange = (clickedView) -> {
				try {
					new CardExpirationDialog((Activity) context, month, year,
							(new_month, new_year) -> {
								try {
									// Stored without zero padding, so month 3 becomes "3" and the
									// label reads "3 - " followed by the year.
									user.card_month = "" + new_month;
									user.card_year = "" + new_year;
									
									viewCardExpire.setText(Strings.NullToEmpty(user.card_month) + " - " + Strings.NullToEmpty(user.card_year));
								} catch (Exception exception) {
									ErrorHandler.PrintError(exception);
								}
							}
					).Show();
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			};
			
			viewCardExpire.setOnClickListener(onCardExpireChange);
			viewCardExpireChange.setOnClickListener(onCardExpireChange);
			
			viewCardType.setText(user.credit_type.text);
			viewCardExpire.setText(Strings.NullToEmpty(user.card_month) + " - " + Strings.NullToEmpty(user.card_year));
		} catch (Exception exception) {
			ErrorHandler.PrintError(exception);
		}
	}
	
	/**
	 * Makes the payment, delivery and invoice headers equally wide so their values line up. It
	 * does nothing when the order-data section is missing or not VISIBLE.
	 */
	private void FixOrderDataHeadersSize() {
		try {
			final View viewOrderData = findViewById(R.id.user_details_order_data);
			if (viewOrderData == null || viewOrderData.getVisibility() != VISIBLE) {
				return;
			}
			
			final View viewPaymentHeader = findViewById(R.id.user_details_order_data_payment_header);
			final View viewDeliveryHeader = findViewById(R.id.user_details_order_data_delivery_header);
			final View viewInvoiceHeader = findViewById(R.id.user_details_order_data_invoice_header);
			
			post(new Runnable() {
				@Override
				public void run() {
					try {
						// Clears any other queued copy of this task, so only one retry is pending
						// at a time.
						removeCallbacks(this);
						
						// Stops once this view has no parent, which ends the retry loop after the
						// form leaves the screen.
						if (getParent() == null)
							return;
						
						// Waits until all three headers are measured, then sets each to the
						// widest. For example, widths 120, 150 and 90 all become 150.
						if (viewPaymentHeader.getMeasuredWidth() != 0 && viewDeliveryHeader.getMeasuredWidth() != 0 && viewInvoiceHeader.getMeasuredWidth() != 0) {
							final int finalWidth = Math.max(viewPaymentHeader.getMeasuredWidth(), Math.max(viewDeliveryHeader.getMeasuredWidth(), viewInvoiceHeader.getMeasuredWidth()));
							
							Views.SetWidth(viewPaymentHeader, finalWidth);
							viewPaymentHeader.setMinimumWidth(finalWidth);
							
							Views.SetWidth(viewDeliveryHeader, finalWidth);
							viewDeliveryHeader.setMinimumWidth(finalWidth);
							
							Views.SetWidth(viewInvoiceHeader, finalWidth);
							viewInvoiceHeader.setMinimumWidth(finalWidth);
						} else {
							// Not measured yet, so it tries again every 10 ms until all three
							// widths are nonzero or the view is detached.
							postDelayed(this, 10);
						}
					} catch (Exception exception) {
						ErrorHandler.PrintError(exception);
					}
				}
			});
		} catch (Exception exception) {
			ErrorHandler.PrintError(exception);
		}
	}
	
	//region [FixMandatories]
	private void FixMandatories() {
	}
	//endregion
	
	public boolean ValidateFragmentData() {
		try {
			// Messages are joined with a blank line between them. The name check adds no separator
			// because it always comes first.
			String error = "";
			
			{
				final EditText		viewDataContainer			= viewUserName;
				final ImageView		viewValidContainer			= viewUserNameValid;
									// Cleans the field's symbols before reading it, so both the
									// check and the value saved later use the cleaned text. Only
									// the checked copy is trimmed.
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_personal_name);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewUserEmail;
				final ImageView		viewValidContainer			= viewUserEmailValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_personal_email);
				} else if (!Strings.isValidEmail(data)) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_invalid_personal_email);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewUserPhone;
				final ImageView		viewValidContainer			= viewUserPhoneValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_personal_phone);
				} else if (!Strings.isValidPhone(data)) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_invalid_personal_phone);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewUserMobile;
				final ImageView		viewValidContainer			= viewUserMobileValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				// Mobile is optional: an empty value hides its icon and adds no error, while a
				// non-empty one must pass isValidPhone.
				if (data.equals("")) {
					viewValidContainer.setVisibility(View.INVISIBLE);
				} else if (!Strings.isValidPhone(data)) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_invalid_personal_mobile);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				if (is_registration) {
					final EditText		viewDataContainer			= viewUserPassword;
					final ImageView		viewValidContainer			= viewUserPasswordValid;
										FixViewText(viewDataContainer);
					final String		data							= viewDataContainer.getText().toString().trim();
										viewValidContainer.setVisibility(VISIBLE);
					if (data.equals("")) {
						viewValidContainer.setImageResource(R.drawable.invalid_icon);
						error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_personal_password);
					} else {
						viewValidContainer.setImageResource(R.drawable.valid_icon);
					}
					
					// The confirmation is compared only when a password was typed, and both are
					// trimmed first, so "abc " matches "abc". The saved password is still the
					// untrimmed field text.
					if (!data.equals("")) {
						final EditText		viewDataContainerConfirm	= viewUserPasswordConfirm;
						final ImageView		viewValidContainerConfirm	= viewUserPasswordConfirmValid;
											FixViewText(viewDataContainerConfirm);
						final String		dataConfirm					= viewDataContainerConfirm.getText().toString().trim();
											viewValidContainerConfirm.setVisibility(VISIBLE);
						if (!dataConfirm.equals(data)) {
							viewValidContainerConfirm.setImageResource(R.drawable.invalid_icon);
							error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_personal_password_mismatch);
						} else {
							viewValidContainerConfirm.setImageResource(R.drawable.valid_icon);
						}
					}
				}
			} if (local_delivery_method.isDelivery) {{
				final EditText		viewDataContainer			= viewLocationAddress;
				final ImageView		viewValidContainer			= viewLocationAddressValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_location_address);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewLocationCity;
				final ImageView		viewValidContainer			= viewLocationCityValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_location_city);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewLocationTk;
				final ImageView		viewValidContainer			= viewLocationTkValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_location_tk);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}} else {													viewLocationAddressValid.setVisibility(View.INVISIBLE);
														viewLocationCityValid.setVisibility(View.INVISIBLE);
														viewLocationTkValid.setVisibility(View.INVISIBLE);
			} if (!isUserAccount && user.isInvoice) {{
				final EditText		viewDataContainer			= viewCompanyName;
				final ImageView		viewValidContainer			= viewCompanyNameValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_company_name);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewCompanyProfession;
				final ImageView		viewValidContainer			= viewCompanyProfessionValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_company_profession);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewCompanyAddress;
				final ImageView		viewValidContainer			= viewCompanyAddressValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_company_address);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewCompanyAfm;
				final ImageView		viewValidContainer			= viewCompanyAfmValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_company_afm);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewCompanyDoy;
				final ImageView		viewValidContainer			= viewCompanyDoyValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_company_doy);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewCompanyPhone;
				final ImageView		viewValidContainer			= viewCompanyPhoneValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_company_phone);
				} else if (!Strings.isValidPhone(data)) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_invalid_company_phone);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}} else if (isUserAccount) {{
				final EditText		viewDataContainer			= viewCompanyPhone;
				final ImageView		viewValidContainer			= viewCompanyPhoneValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (!Strings.isEmptyOrNull(data) && !Strings.isValidPhone(data)) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_invalid_company_phone);
				} else {
														viewCompanyAddressValid.setVisibility(View.INVISIBLE);
														viewCompanyAfmValid.setVisibility(View.INVISIBLE);
														viewCompanyDoyValid.setVisibility(View.INVISIBLE);
														viewCompanyNameValid.setVisibility(View.INVISIBLE);
														viewCompanyPhoneValid.setVisibility(View.INVISIBLE);
														viewCompanyProfessionValid.setVisibility(View.INVISIBLE);
				}
			}} else {													viewCompanyAddressValid.setVisibility(View.INVISIBLE);
														viewCompanyAfmValid.setVisibility(View.INVISIBLE);
														viewCompanyDoyValid.setVisibility(View.INVISIBLE);
														viewCompanyNameValid.setVisibility(View.INVISIBLE);
														viewCompanyPhoneValid.setVisibility(View.INVISIBLE);
														viewCompanyProfessionValid.setVisibility(View.INVISIBLE);
			} if (!isUserAccount && (local_payment_method == null || local_payment_method.method == PaymentMethod.METHOD.NULL)) {
				error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_payment_method);
			} if (!isUserAccount && local_payment_method.method.equals(PaymentMethod.METHOD.CARD) && !local_payment_method.use_web) {{
				final EditText		viewDataContainer			= viewCardNumber;
				final ImageView		viewValidContainer			= viewCardNumberValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_card_number);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewCardCvv;
				final ImageView		viewValidContainer			= viewCardCvvValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_card_cvv);
				} else if (!(data.length() == 3)) { //Syntax validation
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_invalid_card_cvv);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				// Compares the stored expiry with today, and an unparseable month or year counts
				// as 0. Example: in month 5, a card stored for month 4 of this year is expired,
				// while month 5 passes. A stored year below the current one always fails, and this
				// check sets no icon.
				final Calendar c = Calendar.getInstance();
				int month = c.get(Calendar.MONTH) + 1;
				int year  = c.get(Calendar.YEAR);
				int good_month = 0;
				int good_year = 0;
				
				try {
					good_month = Integer.parseInt(user.card_month);
				} catch (Exception e) {}
				try {
					good_year = Integer.parseInt(user.card_year);
				} catch (Exception e) {}
				
				           if (year   > good_year) {
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_card_has_expired);
				} else if (year  == good_year) {
					     if (month > good_month) {
						error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_card_has_expired);
					}
				}
			}{
				final EditText		viewDataContainer			= viewCardOwner;
				final ImageView		viewValidContainer			= viewCardOwnerValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_card_owner);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}{
				final EditText		viewDataContainer			= viewCardPhone;
				final ImageView		viewValidContainer			= viewCardPhoneValid;
									FixViewText(viewDataContainer);
				final String		data						= viewDataContainer.getText().toString().trim();
									viewValidContainer.setVisibility(VISIBLE);
				if (data.equals("")) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_empty_card_phone);
				} else if (!Strings.isValidPhone(data)) {
					viewValidContainer.setImageResource(R.drawable.invalid_icon);
					error += (error.length() > 0 ? "\n\n" : "") + context.getString(R.string.symbol_bullet) + " " + context.getString(R.string.user_details_invalid_card_phone);
				} else {
					viewValidContainer.setImageResource(R.drawable.valid_icon);
				}
			}} else {													viewCardNumberValid.setVisibility(View.INVISIBLE);
														viewCardCvvValid.setVisibility(View.INVISIBLE);
														viewCardOwnerValid.setVisibility(View.INVISIBLE);
														viewCardPhoneValid.setVisibility(View.INVISIBLE);
			}
			
			// Nothing is written to the user on failure. The sound plays only when
			// PreferencesFragment.SOUNDS is set, and the combined message goes in one dialog.
			if (error.length() > 0) {
				if (PreferencesFragment.SOUNDS) {
					Media.PlaySoundResource(R.raw.fail);
				}
				
				Dialogs.DressedMessageBox((Activity) context,
						R.layout.dialog_message_box,
						context.getString(R.string.user_details_title),
						error);
				
				return false;
			}
			
			{
				// Snapshot taken before overwriting, used only to list what changed for the log.
				final User origUser = new User().CloneFrom(user);
				
				user.name				= viewUserName.getText().toString();
				user.email				= viewUserEmail.getText().toString();
				user.phone				= viewUserPhone.getText().toString();
				user.mobile				= viewUserMobile.getText().toString();
				user.address			= viewLocationAddress.getText().toString();
				user.city				= viewLocationCity.getText().toString();
				user.postal				= viewLocationTk.getText().toString();
				user.notes				= viewComment.getText().toString();
				// Company fields are copied even when the company section is hidden.
				user.company_name		= viewCompanyName.getText().toString();
				user.company_address	= viewCompanyAddress.getText().toString();
				user.company_profession	= viewCompanyProfession.getText().toString();
				user.company_afm		= viewCompanyAfm.getText().toString();
				user.company_doy		= viewCompanyDoy.getText().toString();
				user.company_phone		= viewCompanyPhone.getText().toString();
				
				// The picked methods are committed only here, so a failed validation keeps the
				// user's earlier methods.
				user.delivery_method	= local_delivery_method;
				user.payment_method		= local_payment_method;
				
				if (is_registration) {
					user.password	= viewUserPassword.getText().toString();
				}
				
				// Card number, CVV and owner fields are saved only in the card-checked case. Card
				// type and expiry were already written by their pickers.
				if (!isUserAccount && local_payment_method.method.equals(PaymentMethod.METHOD.CARD) && !local_payment_method.use_web) {
					user.card_number		= viewCardNumber.getText().toString();
					user.card_cvv2			= viewCardCvv.getText().toString();
					user.card_owner_name	= viewCardOwner.getText().toString();
					user.card_owner_phone	= viewCardPhone.getText().toString();
				}
				
				try {
					// Each changed field adds an item such as "city=new from old", with items
					// separated by a comma. Delivery and payment methods are compared by reference
					// and printed by their text, or "null".
					StringBuilder event = new StringBuilder();
					
					if (!Strings.IsEqual(	user.name				, origUser.name				)) { event.append(event.length() == 0 ? "" : ", "); event.append("name=").append(Strings.NullToEmpty(user.name)																					).append(" from ").append(Strings.NullToEmpty(origUser.name)					); }
					if (!Strings.IsEqual(	user.email				, origUser.email			)) { event.append(event.length() == 0 ? "" : ", "); event.append("email=").append(Strings.NullToEmpty(user.email)																				).append(" from ").append(Strings.NullToEmpty(origUser.email)				); }
					if (!Strings.IsEqual(	user.phone				, origUser.phone			)) { event.append(event.length() == 0 ? "" : ", "); event.append("phone=").append(Strings.NullToEmpty(user.phone)																				).append(" from ").append(Strings.NullToEmpty(origUser.phone)				); }
					if (!Strings.IsEqual(	user.mobile				, origUser.mobile			)) { event.append(event.length() == 0 ? "" : ", "); event.append("mobile=").append(Strings.NullToEmpty(user.mobile)																				).append(" from ").append(Strings.NullToEmpty(origUser.mobile)				); }
					if (!Strings.IsEqual(	user.address			, origUser.address			)) { event.append(event.length() == 0 ? "" : ", "); event.append("address=").append(Strings.NullToEmpty(user.address)																			).append(" from ").append(Strings.NullToEmpty(origUser.address)				); }
					if (!Strings.IsEqual(	user.city				, origUser.city				)) { event.append(event.length() == 0 ? "" : ", "); event.append("city=").append(Strings.NullToEmpty(user.city)																					).append(" from ").append(Strings.NullToEmpty(origUser.city)				); }
					if (!Strings.IsEqual(	user.postal				, origUser.postal			)) { event.append(event.length() == 0 ? "" : ", "); event.append("postal=").append(Strings.NullToEmpty(user.postal)																				).append(" from ").append(Strings.NullToEmpty(origUser.postal)				); }
					if (!Strings.IsEqual(	user.notes				, origUser.notes			)) { event.append(event.length() == 0 ? "" : ", "); event.append("notes=").append(Strings.NullToEmpty(user.notes)																					).append(" from ").append(Strings.NullToEmpty(origUser.notes)				); }
					if (!Strings.IsEqual(	user.company_name		, origUser.company_name		)) { event.append(event.length() == 0 ? "" : ", "); event.append("company_name=").append(Strings.NullToEmpty(user.company_name)																		).append(" from ").append(Strings.NullToEmpty(origUser.company_name)		); }
					if (!Strings.IsEqual(	user.company_address	, origUser.company_address	)) { event.append(event.length() == 0 ? "" : ", "); event.append("company_address=").append(Strings.NullToEmpty(user.company_address)																	).append(" from ").append(Strings.NullToEmpty(origUser.company_address)		); }
					if (!Strings.IsEqual(	user.company_profession	, origUser.company_profession)) { event.append(event.length() == 0 ? "" : ", "); event.append("company_profession=").append(Strings.NullToEmpty(user.company_profession)															).append(" from ").append(Strings.NullToEmpty(origUser.company_profession)	); }
					if (!Strings.IsEqual(	user.company_afm		, origUser.company_afm		)) { event.append(event.length() == 0 ? "" : ", "); event.append("company_afm=").append(Strings.NullToEmpty(user.company_afm)																				).append(" from ").append(Strings.NullToEmpty(origUser.company_afm)			); }
					if (!Strings.IsEqual(	user.company_doy		, origUser.company_doy		)) { event.append(event.length() == 0 ? "" : ", "); event.append("company_doy=").append(Strings.NullToEmpty(user.company_doy)																				).append(" from ").append(Strings.NullToEmpty(origUser.company_doy)			); }
					if (!Strings.IsEqual(	user.company_phone		, origUser.company_phone	)) { event.append(event.length() == 0 ? "" : ", "); event.append("company_phone=").append(Strings.NullToEmpty(user.company_phone)																		).append(" from ").append(Strings.NullToEmpty(origUser.company_phone)		); }
					if (user.delivery_method != origUser.delivery_method						) { event.append(event.length() == 0 ? "" : ", "); event.append("delivery_method=").append(user.delivery_method != null ? Strings.NullToEmpty(user.delivery_method.text) : "null"	).append(" from ").append(origUser.delivery_method != null ? Strings.NullToEmpty(origUser.delivery_method.text) : "null" ); }
					if (user.payment_method != origUser.payment_method						) { event.append(event.length() == 0 ? "" : ", "); event.append("payment_method=").append(user.payment_method != null ? Strings.NullToEmpty(user.payment_method.text) : "null"	).append(" from ").append(origUser.payment_method != null ? Strings.NullToEmpty(origUser.payment_method.text) : "null" ); }
					
					if (event.length() > 0) {
						// Logged off the UI thread, and only when at least one field changed.
						Threads.RunOnBackground(() -> {
							CheckoutFragment.CheckoutLog("Order data is unavailable (CheckoutUserDetails.ValidateFragmentData)", "Event: User changed order data. " + event);
						});
					}
					
				} catch (Exception exception) {
					ErrorHandler.PrintError(exception);
				}
			}
			
			// The error text is always empty by this point, so this returns true.
			return error.equals("");
			
		} catch (Exception exception) {
			ErrorHandler.PrintError(exception);
		}
		
		return false;
	}
	
	/**
	 * A single static listener shared by every input. It holds no instance reference and cleans an
	 * EditText's text when it loses focus.
	 */
	private static final View.OnFocusChangeListener focusChangeListener = (view, hasFocus) -> {
		try {
			if (!hasFocus && view instanceof EditText) {
				FixViewText((EditText) view);
			}
		} catch (Exception ignored) {}
	};
	
	/**
	 * Replaces the whole text with Strings.ReplaceInvalidSymbols of the current text, even when
	 * nothing changes. Any failure, including a null view, is ignored.
	 */
	private static void FixViewText(final EditText view) {
		try {
			view.setText(Strings.ReplaceInvalidSymbols(view.getText().toString()));
		} catch (Exception ignored) {}
	}
	
	/**
	 * Drops the context and every view reference, then removes the children. After this,
	 * ValidateFragmentData hits null fields and its outer catch returns false.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		context = null;
		viewMainContainer = null;
		viewCompanyName = viewCompanyProfession = viewCompanyAddress = viewCompanyAfm = viewCompanyDoy = viewCompanyPhone = null;
		viewLocationAddress = viewLocationCity = viewLocationTk = null;
		viewUserName = viewUserEmail = viewUserPhone = viewUserMobile = null;
		viewUserPassword = viewUserPasswordConfirm = viewComment = null;
		viewCardNumber = viewCardCvv = viewCardOwner = viewCardPhone = null;
		viewCompanyNameValid = viewCompanyProfessionValid = viewCompanyAddressValid = viewCompanyAfmValid = viewCompanyDoyValid = viewCompanyPhoneValid = null;
		viewLocationAddressValid = viewLocationCityValid = viewLocationTkValid = null;
		viewUserNameValid = viewUserEmailValid = viewUserMobileValid = viewUserPhoneValid = viewUserPasswordValid = viewUserPasswordConfirmValid = null;
		viewCardNumberValid = viewCardCvvValid = viewCardOwnerValid = viewCardPhoneValid = null;
		
		try {
			removeAllViews();
		} catch (Exception ignored) {}
	}
}
