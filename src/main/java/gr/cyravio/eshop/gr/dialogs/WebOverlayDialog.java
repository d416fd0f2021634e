/*
 * Opens a URL in a translucent, cancelable dialog that holds one programmatically created WebView;
 * all the work happens in the constructor. Whenever the page navigates, the overlay is first
 * blanked and closed. Links on the app host then go to UrlParser, other http or https links reopen
 * in a new WebDialog, and other schemes are left to the WebView.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.statics.UrlParser;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayDialog
{
	public WebOverlayDialog(Activity activity, String url)
	{
		// A null activity or an empty URL shows nothing.
		if (activity == null || Strings.isEmptyOrNull(url))
		{
			return;
		}
		
		try
		{			
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			Application.ApplyInsetsToDialog(dialog);
			
			final nvkWebView view = new nvkWebView(activity);

			// Each step has its own try, so a failed blank load still lets the dialog dismiss.
			final Runnable run_close = () -> 
			{
				try
				{
					view.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
				}
				catch (Exception ex) {}
				
				try
				{
					dialog.dismiss();
				}
				catch (Exception ex) {}
			};
				
			view.isTransparent = false;
			
			view.getSettings().setJavaScriptEnabled(true);
			view.getSettings().setSupportZoom(true);
			// The page starts zoomed out, with wide viewport, far zoom and a 1% initial scale.
			view.getSettings().setUseWideViewPort(true);
			view.getSettings().setBuiltInZoomControls(true);
			view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			view.setInitialScale(1);
			view.setVisibility(View.VISIBLE);
			
			view.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// The overlay closes before routing, for every link including ones that return
					// false below.
					run_close.run();
					
					if (url.toLowerCase().startsWith("http://app.e-shop.gr") || url.toLowerCase().startsWith("https://app.e-shop.gr"))
					{
						try
						{
							UrlParser.ParseLink(url);
						}
						catch (Exception ex) {}
						
						return true;
					}
					else if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:"))
					{
						try
						{						
							new WebDialog(activity).ShowUrl(url);
						}
						catch (Exception ex) {}
						
						return true;
					}
					
					// Other schemes return false so the WebView loads them, although the dialog
					// has already been dismissed.
					return false;
				}
			});
			
			view.loadUrl(url);
			view.setBackgroundColor(0x01000000);
			
			dialog.setContentView(view);
			// Cancelable, so the back key closes the overlay without any link being followed.
			dialog.setCancelable(true);
			
			dialog.show();			
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
