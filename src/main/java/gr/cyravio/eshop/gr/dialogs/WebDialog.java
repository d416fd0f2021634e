/*
 * Shows a full-screen translucent dialog with a WebView that displays either a remote page or an
 * HTML string. ShowUrl and ShowData both lead into Show, which inflates the layout, sets up the
 * WebView, loads the content, routes links and styles the container, then shows the dialog. Show
 * keeps the dialog, its root view and the WebView in fields. SetBackgroundColor and HideClose
 * therefore only take effect after a Show call; called earlier, they hit null fields and the error
 * is logged.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.UrlParser;

@SuppressLint("SetJavaScriptEnabled")
public class WebDialog
{
	private String data;
	private String url;
	
	private Dialog dialogThis;
	
	private View dialogView;
	/**
	 * Assigned by each Show call and null before the first one; it is public so callers can reach
	 * the WebView after showing.
	 */
	public nvkWebView viewWeb;

	private Activity activity;
	private boolean isTransparent;
	private boolean hasCloseFunctionality;
	
	/**
	 * Leaves isTransparent false, so the content gets the white rounded container.
	 */
	public WebDialog(Activity activity)
	{
		this.activity = activity;
	}
	
	public WebDialog(Activity activity, boolean isTransparent)
	{
		this.activity = activity;
		this.isTransparent = isTransparent;
	}
	
	public WebDialog(Activity activity, boolean isTransparent, boolean hasCloseFunctionality)
	{
		this.activity = activity;
		this.isTransparent = isTransparent;
		this.hasCloseFunctionality = hasCloseFunctionality;		
	}
	
	/**
	 * Returns this instance for chaining, even when building the dialog failed.
	 */
	public WebDialog ShowUrl(String url)
	{
		return Show(url, null);
	}
		
	public WebDialog ShowData(String data)
	{
		return Show(null, data);
	}
		
	/**
	 * If data is non-null it is used and url is ignored. If both are null nothing is loaded, but
	 * the dialog is still shown.
	 */
	private WebDialog Show(String url, String data)
	{
		try
		{			
			dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			
			dialogView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_web, null, false); 
			Application.ApplyInsetsToDialog(dialogThis);
			
			// Dismisses only while the dialog is showing, so extra taps after it closes do
			// nothing.
			dialogView.findViewById(R.id.dialog_web_close).setOnClickListener(v ->
			{
				if (dialogThis != null && dialogThis.isShowing())
				{
					dialogThis.dismiss();
				}
			});
			
			viewWeb = dialogView.findViewById(R.id.dialog_web);			

			// Base settings for any page: JavaScript on, pinch zoom, narrow viewport and no cache.
			// The image branch below overrides some of these.
			viewWeb.getSettings().setJavaScriptEnabled(true);
			viewWeb.getSettings().setSupportZoom(true);
			viewWeb.getSettings().setUseWideViewPort(false);
			viewWeb.getSettings().setBuiltInZoomControls(true);
			viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			viewWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			// Initial scale 0 leaves scaling to the WebView default. Clearing cache, history and
			// form data keeps nothing from earlier loads in this view.
			viewWeb.setInitialScale(0);
			viewWeb.clearCache(true);
			viewWeb.clearHistory();
			viewWeb.clearFormData();
			
			if (data != null)
			{
				// A null base URL makes the string load with about:blank as its base, so relative
				// links in it have no site to resolve against.
				viewWeb.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			}
			else if (url != null)
			{
				// An image is recognised only by a .png, .jpg or .gif ending, in any letter case.
				// An image URL followed by a query string therefore takes the page branch.
				if (url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".gif"))
				{
					// Wraps the image in a full-width page and appends the current time in
					// milliseconds, so each show requests a fresh copy. For example, "a.png"
					// becomes "a.png?1234"; "&" is used instead of "?" when the URL already
					// contains a query mark.
					data = "<html><body><img src=\"" + url + (url.contains("?")?"&":"?") + String.valueOf(System.currentTimeMillis()) + "\" width=\"100%\" /></body></html>";
					
					// Wide viewport, far zoom and a 1% initial scale make the image page open
					// zoomed out.
					viewWeb.getSettings().setUseWideViewPort(true);
					viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					viewWeb.setInitialScale(1);						
					viewWeb.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
				}
				else
				{
					// Any URL not starting with "http" in any letter case (which also covers
					// https) is treated as a path on the shop's own site. It gets that site's
					// https base, with a slash added only when missing: "cart" and "/cart" both
					// become base + "/cart".
					if (!url.toLowerCase().startsWith("http"))
					{
						url = "https://www.e-shop.gr" + (!url.startsWith("/") ? "/" : "") + url;
					}
					
					viewWeb.loadUrl(url);
				}
			}

			viewWeb.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// The close URL dismisses the dialog, and returning false lets the WebView go
					// on loading it.
					if (url.equalsIgnoreCase("http://app.e-shop.gr/close_web"))
					{
						dialogThis.dismiss();
						return false;
					}
					else
					{						
						// Links that are not http or https on the app host and not the custom
						// scheme return false, so the WebView follows them inside the dialog.
						if (!url.toLowerCase().startsWith("http://app.e-shop.gr/") && !url.toLowerCase().startsWith("https://app.e-shop.gr/") && !url.toLowerCase().startsWith("eshopgr://"))
						{
							return false;
						}
						
						// App links are handed to UrlParser and the dialog closes; the final true
						// stops the WebView from loading them itself.
						UrlParser.ParseLink(url);
						
						if (dialogThis != null && dialogThis.isShowing())
						{
							dialogThis.dismiss();
						}
					}
					
					return true;
				}				
			});
			
			viewWeb.isTransparent = isTransparent;
			// Opaque mode draws the content in a white rounded box with a small padding.
			if (!isTransparent)
			{
				View dialogContainer = dialogView.findViewById(R.id.dialog_web_container);
				
				dialogContainer.setBackgroundResource(R.drawable.box_white_rounded);
				dialogContainer.setPadding(Metrics.DIPS_04, Metrics.DIPS_04, Metrics.DIPS_04, Metrics.DIPS_04);
			}
			else
			{
				// Transparent mode removes the background drawable and uses software rendering
				// with colour 0x01000000. In ARGB that is black at alpha 1 of 255, so the page
				// sits almost invisibly over the activity.
				viewWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				Views.setBackground(viewWeb, null);
				viewWeb.setBackgroundColor(0x01000000);
			}
			
			dialogThis.setContentView(dialogView);
			// While not cancelable, back presses and outside taps do not close it. The ways out
			// are the close button, the close URL or an app link; HideClose switches this.
			dialogThis.setCancelable(false);

			dialogThis.show();			
		}
		catch (Exception ex)
		{
			// Any setup failure is logged and swallowed, and the dialog may then be half built or
			// not shown.
			ErrorHandler.PrintError(ex);
		}
		
		return this;
	}
	
	private void CloseWebOverlay()
	{
		try
		{
			viewWeb.post(() -> 
			{
				try
				{
					viewWeb.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
				}
				catch (Exception ex) {}
				
				try
				{
					activity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putInt("version_news_" + Application.VERSION_INT, 1).commit();				
					dialogThis.dismiss();
				}
				catch (Exception ex) {}
			});
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Colours the whole inflated layout behind the container.
	 */
	public void SetBackgroundColor(int color)
	{
		try
		{
			dialogView.setBackgroundColor(color);
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Hides the close button and makes the dialog cancelable in the same step, so the back key
	 * still closes it.
	 */
	public void HideClose()
	{
		try
		{
			dialogView.findViewById(R.id.dialog_web_close).setVisibility(View.GONE);
			dialogThis.setCancelable(true);
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
