/*
 * Runs a card payment inside a full-screen web view that loads the order's target page. After each
 * page finishes, the page HTML is searched for a payment id marker. The first id found is stored
 * on the order, the dialog is closed and the success callback runs on the UI thread. Orders that
 * are not web payments or lack valid target and success URLs open nothing. Back never closes the
 * dialog but steps through web history, so apart from success only the close button exits.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.structures.Order;

public class CheckoutWebPayDialog
{
	private Dialog this_dialog;
	private Order order;
	private Runnable on_success;
	/**
	 * Set on the first extracted payment id, so later page loads never store a second id or call
	 * on_success again.
	 */
	private boolean success_handled;

	public CheckoutWebPayDialog(final Activity activity, final Order order, final Runnable on_success)
	{
		try
		{
			// Any loading dialog left open by the caller is closed first, even when the checks
			// below reject the order and nothing opens.
			LoadingDialog.Dismiss();

			// Do some sanity checks

			if (order == null || !order.use_web || Strings.isEmptyOrNull(order.card_target_url) || Strings.isEmptyOrNull(order.card_success_url)) return;
			if (!Patterns.WEB_URL.matcher(order.card_target_url).matches() || !Patterns.WEB_URL.matcher(order.card_success_url).matches()) return;

			this.order = order;
			this.on_success = on_success;

			this_dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialog_view = li.inflate(R.layout.dialog_checkout_web_pay, null, false);

			Application.ApplyInsetsToDialog(this_dialog);

			dialog_view.findViewById(R.id.dialog_web_close).setOnClickListener(v ->
			{
				if (this_dialog != null) this_dialog.dismiss();
				LoadingDialog.Dismiss();
			});

			final View dialog_progress = dialog_view.findViewById(R.id.dialog_web_progress);
			// The progress overlay consumes every touch, which blocks taps on the page while it
			// loads.
			dialog_progress.setOnTouchListener((v, event) -> true);

			final nvkWebView web_view = dialog_view.findViewById(R.id.dialog_web);
			web_view.EnableJavascript();
			web_view.getSettings().setSupportZoom(true);
			web_view.getSettings().setUseWideViewPort(false);
			web_view.getSettings().setBuiltInZoomControls(true);
			web_view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

			// Disable any caching so we reload everything on next use

			web_view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			web_view.setInitialScale(0);

			// Cache, history and form data are cleared so history starts empty and back cannot
			// return to pages from an earlier use.
			web_view.clearCache(true);
			web_view.clearHistory();
			web_view.clearFormData();
			web_view.loadUrl(order.card_target_url);
			web_view.setWebViewClient(new WebViewClient() 
			{
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) 
				{
					super.onPageStarted(view, url, favicon);

					try { dialog_progress.setVisibility(View.VISIBLE); } catch (final Exception ignore) {}
				}

				@Override
				public void onPageFinished(WebView view, final String url) 
				{
					super.onPageFinished(view, url);

					try { dialog_progress.setVisibility(View.GONE); } catch (final Exception ignore) {}

					LoadingDialog.Dismiss();

					// Get the page HTML and look for GetPaymentId(\"...\"); which carries the payment id

					web_view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", html -> 
					{
						// evaluateJavascript delivers its result JSON-encoded, so quotes inside
						// the HTML arrive as \" and the marker is matched with that escape.
						// Example: the text GetPaymentId(\"AB12\"); sets start_at at the marker
						// and end_at at the closing \"); which yields a payment_id of AB12.
						final String found = "GetPaymentId(\\\"";
						int start_at = Strings.NullToEmpty(html).indexOf(found);
						if (start_at >= 0) // OK, we have an ID to use
						{
							int end_at = Strings.NullToEmpty(html).indexOf("\\\");", start_at + found.length());
							// A marker without its closing sequence gives an end_at of -1 and is
							// ignored.
							if (end_at > 0 && !success_handled)
							{
								success_handled = true;
								order.payment_id = Strings.NullToEmpty(html).substring(start_at + found.length(), end_at);
								Threads.RunOnUI(() -> 
								{
									try
									{
										this_dialog.dismiss();
									}
									catch (final Exception ignore) {}
								});
								// on_success also runs on the UI thread, and only for the first id
								// found.
								if (on_success != null) Threads.RunOnUI(on_success);
							}
						}
					});
				}
			});

			// The back key navigates back inside the web view while it has history

			this_dialog.setOnKeyListener((dialog, keyCode, event) -> 
			{
				try
				{
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && web_view.canGoBack())
					{
						web_view.goBack();
						return true;
					}
				}
				catch (final Exception ignore) {}

				return false;
			});

			this_dialog.setContentView(dialog_view);
			// Not cancelable, so back never closes the dialog and is left to the key listener
			// above.
			this_dialog.setCancelable(false);
			this_dialog.show();
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
