/*
 * Shows a product's large images one at a time in a web view inside a translucent dialog, with
 * previous/next, close and share buttons. Show checks that the product has images, records an
 * analytics event, builds the dialog, wires navigation and calls LoadImage. Each previous/next
 * step changes position and calls LoadImage again. LoadImage updates the arrows, turns off caching
 * and loads a generated HTML page whose script scales the image into 90% of the window. It also
 * rebinds the configuration-change reload and the share button.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Share;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.structures.Product;

public class ImageWebDialog {

	private Activity activity;
	private Product product;
	/**
	 * Index into product.images_big. Show clamps it to 0 when out of range, and the navigation
	 * handlers keep it within the array.
	 */
	private int position;
	public Dialog dialogThis;
	private View dialogView;
	/**
	 * Assigned in Show and used by LoadImage, so LoadImage depends on Show having run.
	 */
	private nvkWebView viewWeb;

	public ImageWebDialog(Activity activity, Product product, int position) {
		this.activity=activity;
		this.product=product;
		this.position=position;
	}

	public ImageWebDialog Show() {
		// Returns this untouched when there is no activity, no product or no large images.
		if(activity==null || product==null || product.images_big==null || product.images_big.length==0)return(this);
		if(position<0 || position>product.images_big.length-1)position=0;

		GAnalytics.SendEvent(
				activity,
				Strings.getString(R.string.ga_event_category_product),
				Strings.getString(R.string.ga_event_action_image_viewer),
				Strings.NullToEmpty(product.id),
				0
		);

		try {
			dialogThis=new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogView=inflater.inflate(R.layout.dialog_image_web, null, false);
			Application.ApplyInsetsToDialog(dialogThis);

			viewWeb=(nvkWebView) dialogView.findViewById(R.id.view_web);
			View view_previous=dialogView.findViewById(R.id.view_previous);
			View view_next=dialogView.findViewById(R.id.view_next);
			View view_close=dialogView.findViewById(R.id.view_close);

			view_previous.setOnClickListener(previous-> {
				// Does nothing at the first image. Any error here is caught inside LoadImage
				// itself.
				if(position<=0)return;

				position--;
				LoadImage();
			});

			view_next.setOnClickListener(next-> {
				try {
					if(position >= product.images_big.length-1)return;
					
					position++;
					LoadImage();
				} catch(Exception ex) { ErrorHandler.PrintError(ex); }
			});

			view_close.setOnClickListener(v-> {
				if(dialogThis!=null && dialogThis.isShowing())dialogThis.dismiss();
			});

			dialogThis.setContentView(dialogView);
			dialogThis.setCancelable(true);
			dialogThis.show();

			// Clearing the field on dismissal makes the close handler skip a dialog that is
			// already gone.
			dialogThis.setOnDismissListener(dismiss-> {
				dialogThis=null;
			});

			LoadImage();
		} catch(Exception ex) { ErrorHandler.PrintError(ex); }

		return(this);
	}

	/**
	 * Runs on every image change and applies the settings, page, reload runnable and share
	 * listener again each time.
	 */
	private void LoadImage() {
		try {
			dialogView.findViewById(R.id.view_previous).setVisibility(position>0 ?View.VISIBLE :View.INVISIBLE);
			dialogView.findViewById(R.id.view_next).setVisibility(position<product.images_big.length-1 ?View.VISIBLE :View.INVISIBLE);

			// Cache clearing, LOAD_NO_CACHE and the timestamp added to the image URL below all
			// serve one purpose: each load fetches the image again instead of reusing a stored
			// copy.
			viewWeb.alwaysClearCache=true;
			viewWeb.isTransparent=false;

			viewWeb.getSettings().setJavaScriptEnabled(true);
			viewWeb.getSettings().setSupportZoom(true);
			viewWeb.getSettings().setBuiltInZoomControls(true);
			viewWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			viewWeb.getSettings().setUseWideViewPort(true);
			viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			// Wide viewport, FAR zoom and the smallest initial scale make the page start zoomed
			// out, with the built-in zoom controls available.
			viewWeb.setInitialScale(1);

			viewWeb.clearCache(true);
			viewWeb.clearHistory();
			viewWeb.clearFormData();

			// The script first loads the image into an off-screen Image. Once it has loaded, it
			// fits the picture inside 90% of the window and then sets the visible img. Example: a
			// 1000x2000 window gives 900x1800, and aspect 2 gives 900/2 = 450 < 1800, so the image
			// is 900x450. The URL gets "?" or "&" plus the current millis, e.g. "a.jpg?x=1"
			// becomes "a.jpg?x=1&" followed by the millis.
			final String html=
				"<html>"+
				"\t<head>\r"+
				"\t</head>\r"+
				"\t<body>\r"+
				"\t\t<table width=\"100%\" height=\"100%\" align=\"center\">\r"+
				"\t\t\t<tr>\r"+
				"\t\t\t\t<td height=\"100%\" valign=\"middle\">\r"+
				"\t\t\t\t\t<center>\r"+
				"\t\t\t\t\t\t<img id=\"image_container\" />\r"+
				"\t\t\t\t\t</center>\r"+
				"\t\t\t\t</td>\r"+
				"\t\t\t</tr>\r"+
				"\t\t</table>\r"+
				"\t\t<script>\r"+
				"\t\t\tvar image_source='"+product.images_big[position]+(product.images_big[position].contains("?") ?"&" :"?")+String.valueOf(System.currentTimeMillis())+"';\r"+
				"\t\t\tvar img = new Image();\r"+
				"\t\t\timg.onload = function() { \r"+
				"\t\t\t\tvar elm_image=document.getElementById('image_container');\r"+
				"\t\t\t\tvar image_width=this.width;\r"+
				"\t\t\t\tvar image_height=this.height;\r"+
				"\t\t\t\tvar image_aspect=image_height>0 ? image_width / image_height : 1;\r"+
				"\t\t\t\tvar screen_width=window.innerWidth * 0.9;\r"+
				"\t\t\t\tvar screen_height=window.innerHeight * 0.9;\r"+
				"\t\t\t\tvar new_width=0;\r"+
				"\t\t\t\tvar new_height=0;\r"+
				"\t\t\t\tif(screen_width / image_aspect < screen_height) { \r"+
				"\t\t\t\t\tnew_width=screen_width;\r"+
				"\t\t\t\t\tnew_height=screen_width / image_aspect;\r"+
				"\t\t\t\t} else { \r"+
				"\t\t\t\t\tnew_width=screen_height * image_aspect;\r"+
				"\t\t\t\t\tnew_height=screen_height;\r"+
				"\t\t\t\t}\r"+
				"\t\t\t\telm_image.width=new_width;\r"+
				"\t\t\t\telm_image.height=new_height;\r"+
				"\t\t\t\telm_image.src=image_source;\r"+
				"\t\t\t}\r"+
				"\t\t\timg.src=image_source;\r"+
				"\t\t</script>\r"+
				"\t</body>\r"+
				"</html>";

			viewWeb.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			// On a configuration change the page is blanked, and after 1 s the zoom is reset and
			// the same HTML reloads, so the script refits the image to the new window size.
			// Because LoadImage replaces this runnable, the reload always uses the current image's
			// HTML.
			viewWeb.runOnConfigurationChange=()-> {
				try {
					viewWeb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
					viewWeb.postDelayed(()-> {
						try {
							viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
							viewWeb.setInitialScale(1);

							viewWeb.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
						} catch(Exception ex) { ErrorHandler.PrintError(ex); }
					}, 1000);
				} catch(Exception ex) { ErrorHandler.PrintError(ex); }
			};

			// The share text joins the title, the product URL and the current image URL with
			// "<br>". When the product URL is empty, a link built from the product id is used
			// instead. The HTML version keeps the tags, and the plain version replaces them with
			// line breaks.
			dialogView.findViewById(R.id.view_share).setOnClickListener(share-> {
				try {
					String text=(
						Strings.NullToEmpty(product.title)+"<br>"+
						(Strings.isEmptyOrNull(product.url) ?("https://store.example/product?id="+product.id) :(product.url))+"<br>"+
						Strings.NullToEmpty(product.images_big[position])
					);

					Share.ShareContent(
						activity,
						activity.getString(R.string.share_title),
						Strings.NullToEmpty(product.title),
						text.replace("<br>", "\n"),
						text,
						null,
						null,
						null
					);

					GAnalytics.SendEvent(
						activity,
						Strings.getString(R.string.ga_event_category_product),
						Strings.getString(R.string.ga_event_action_image_share),
						Strings.NullToEmpty(product.id),
						0
					);
				} catch(Exception ex) { ErrorHandler.PrintError(ex); }
			});
		} catch(Exception ex) { ErrorHandler.PrintError(ex); }
	}
}
