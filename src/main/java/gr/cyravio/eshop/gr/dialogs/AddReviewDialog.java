/*
 * Shows a product review form in a full-screen translucent dialog and, on send, posts the sender
 * email, review text, product id and a 1 to 10 grade to a remote script. The constructor wires
 * everything. A delayed runnable sizes the rating bar once it has been measured. A touch listener
 * stores the chosen grade as an Integer tag on the rating overlay. The send handler validates the
 * fields, reads that tag and runs the request on a background thread, then shows the reply on the
 * UI thread, where success closes the dialog and failure leaves it open with red status text.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.Map;

/**
 * Holds no state; constructing an instance is what builds and shows the dialog, so callers create
 * it and keep no reference.
 */
public class AddReviewDialog
{
	/**
	 * Enforced through an InputFilter on the message field, so typing or pasting stops at 500
	 * characters instead of being rejected on send.
	 */
	private final static int					MAX_MESSAGE_CHARACTERS	= 500;

	public AddReviewDialog(Activity activity, Product product)
	{
		// A null activity or product returns before any dialog is created, so nothing appears on
		// screen.
		if(activity == null)
		{ return; }
		if(product == null)
		{ return; }

		try
		{
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_add_review, null, false);
			Application.ApplyInsetsToDialog(dialog);

			View viewBase = view.findViewById(R.id.view_base);

			final EditText etSenderEmail = (EditText) viewBase.findViewById(R.id.addreview_dialog_sender_email);
			final EditText etMessage = (EditText) viewBase.findViewById(R.id.addreview_dialog_message);
			final TextView tvStatus = (TextView) viewBase.findViewById(R.id.addreview_dialog_status);
			TextView tvSend = (TextView) viewBase.findViewById(R.id.addreview_dialog_send);
			TextView tvCancel = (TextView) viewBase.findViewById(R.id.addreview_dialog_cancel);

			final View viewRateBack = viewBase.findViewById(R.id.addreview_dialog_rating_back);
			final View viewRate = viewBase.findViewById(R.id.addreview_dialog_rating_overlay);
			final View viewRateValue = viewBase.findViewById(R.id.addreview_dialog_rating_value);

			// Pre-fills the email only when DataManager holds a user with a non-empty email;
			// otherwise the field keeps whatever the layout gives it.
			if((DataManager.user != null) && !Strings.isEmptyOrNull(DataManager.user.email))
			{
				etSenderEmail.setText(DataManager.user.email);
			}
			if(etSenderEmail.isEnabled())
			{
				etSenderEmail.requestFocus();
			}
			
			etMessage.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_MESSAGE_CHARACTERS) });

			tvCancel.setOnClickListener(view1 ->{
					if(dialog.isShowing())
					{
						dialog.dismiss();
					}
			});

			// The overlay has no width until layout runs, so this retries every 100 ms until the
			// measured width is positive. At DIPS_250 or wider the layout sizes are kept. Narrower
			// bars get a 5:1 shape, e.g. width 200 px gives height 40 px, and the back view is
			// made DIPS_05 narrower with the same ratio.
			viewRate.postDelayed(new Runnable()
			{
				@Override public void run()
				{
					try
					{
						// Drops any other queued copy of this runnable so at most one retry is
						// pending at a time.
						viewRate.removeCallbacks(this);
						int width = viewRate.getMeasuredWidth();
						if(width <= 0)
						{
							viewRate.postDelayed(this, 100);
							return;
						}
						if(width >= Metrics.DIPS_250)
						{
							return;
						}

						Views.SetHeight(viewRate, width / 5);
						Views.SetDimensions(viewRateBack,
						                    width - Metrics.DIPS_05, (width - Metrics.DIPS_05) / 5);
					}catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			}, 100);
			// Maps the touch x to a grade out of 10 on every touch event, so dragging updates it
			// live. unit is width / 10 in integer math, e.g. width 305 gives unit 30, and x = 95
			// gives grade 3 with a 90 px fill. Touches past width minus half a unit snap to the
			// end and give 10, and anything left of the first unit is raised to 1.
			viewRate.setOnTouchListener((v, event) ->{
					try
					{
						int totalGrades = 10;
						int width = v.getMeasuredWidth();
						float unit = width / totalGrades;
						float x = event.getX();
						if(x < 0f)
						{
							x = 0f;
						}
						if(x > v.getMeasuredWidth() - (unit / 2f))
						{
							x = v.getMeasuredWidth();
						}
						if(x > v.getMeasuredWidth() + 1)
						{
							x = v.getMeasuredWidth() + 1;
						}
						int grade = (int) (x / unit);
						if(grade <= 0)
						{
							grade = 1;
						}
						if(grade > totalGrades)
						{
							grade = totalGrades;
						}

						// The grade lives only in this tag; the send handler reads it back, and it
						// stays null until the bar has been touched.
						v.setTag(grade);
						viewRateValue.getLayoutParams().width = (int) (grade * unit);
						viewRateValue.requestLayout();
					}catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					// Returning true consumes the gesture so move events keep arriving and the
					// grade follows the finger.
					return true;
			});

			// Checks run in the order empty email, malformed email, empty message, missing grade;
			// the first failure shows red status text, focuses the field where there is one, and
			// returns without sending.
			tvSend.setOnClickListener(view1 ->{
					try
					{
						String senderEmail = etSenderEmail.getText().toString();
						if(Strings.isEmptyOrNull(senderEmail))
						{
							tvStatus.setText(R.string.addreview_dialog_status_empty_email);
							tvStatus.setTextColor(Color.RED);
							tvStatus.setVisibility(View.VISIBLE);
							etSenderEmail.requestFocus();
							return;
						}
						if(!Strings.isValidEmail(senderEmail))
						{
							tvStatus.setText(R.string.addreview_dialog_status_invalid_email);
							tvStatus.setTextColor(Color.RED);
							tvStatus.setVisibility(View.VISIBLE);
							etSenderEmail.requestFocus();
							return;
						}

						String message = etMessage.getText().toString();
						if(Strings.isEmptyOrNull(message))
						{
							tvStatus.setText(R.string.addreview_dialog_no_comment);
							tvStatus.setTextColor(Color.RED);
							tvStatus.setVisibility(View.VISIBLE);
							etMessage.requestFocus();
							return;
						}

						String grade = viewRate.getTag() == null ? null : Strings.NullToEmpty(viewRate.getTag().toString());
						if(Strings.isEmptyOrNull(grade))
						{
							tvStatus.setText(R.string.addreview_dialog_no_rate);
							tvStatus.setTextColor(Color.RED);
							tvStatus.setVisibility(View.VISIBLE);
							return;
						}

						Keyboard.HideKeyboard(etSenderEmail);

						tvStatus.setText(R.string.addreview_dialog_sending);
						tvStatus.setVisibility(View.VISIBLE);

						// The loading dialog shown here is dismissed in the UI callback once the
						// reply has been handled.
						LoadingDialog.Show();
						Threads.RunOnBackground(() ->{
								try
								{
									String message1 = null;
									boolean error = false;

									// Starts from the default pairs supplied by Remote and adds
									// the review fields; the grade is sent as its decimal text,
									// e.g. "7".
									Map<String, String> data = Remote.GetDefaultNameValuePairs();
									data.put("email", senderEmail);
									data.put("review", message);
									data.put("kodikos", product.id);
									data.put("grade", grade);

									String result = RemoteFiles.GetRemoteData("https://www.webstore.example/android/comments_add.php", data);
									// An empty reply or the downloader's error marker counts as a
									// network failure with a red HTML message. Otherwise the
									// reply's message tag is shown, and only a result tag of
									// exactly "1" counts as success.
									if(Strings.isEmptyOrNull(result) || result.equals("#!DOWNLOADER_ERROR!#"))
									{
										message1 = "<font color='red'>" + activity.getString(R.string.error_network) + "</font><br>";
										error = true;
									}
									else
									{
										message1 = Strings.GetTagData(result, "message");
										error = !Strings.GetTagData(result, "result").equals("1");
									}

									// Copied into final locals so the UI lambda can capture them.
									final String finalMessage = message1;
									final boolean finalError = error;

									Threads.RunOnUI(() ->{
											LoadingDialog.Dismiss();
											try
											{
												// An empty message falls back to the generic sent
												// text; parsing as HTML lets the font tags of the
												// network error render.
												tvStatus.setText(Html.fromHtml(Strings.isEmptyOrNull(finalMessage) ? activity
														.getString(R.string.sendemail_dialog_status_message_sent) : finalMessage));
												Toast.makeText(activity, tvStatus.getText(), Toast.LENGTH_LONG).show();

												if(!finalError)
												{
													dialog.dismiss();
												}
												else
												{
													tvStatus.setTextColor(Color.RED);
												}

												// The review event is sent whether or not the post
												// succeeded, labelled with the product id and title.
												GAnalytics.SendEvent(activity, Strings.getString(R.string.ga_event_category_product),
												                     Strings.getString(R.string.ga_event_action_send_review),
												                     Strings.NullToEmpty(product.id) + " - " +
														                     Strings.NullToEmpty(product.title), 0);
											}catch(Exception e)
											{
												ErrorHandler.PrintError(e);
											}
									});
								}catch(Exception e)
								{
									ErrorHandler.PrintError(e);
								}
						});
					}catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
			});

			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.show();
		}catch(Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
}
