/*
 * Shows either inline HTML or a URL in a web view under a title bar with a close button, set up
 * from string arguments. SetInitialArguments reads the data, url and title values and the
 * hide_close and deep_links flags, collects the remaining keys through DataManager into an extra
 * query string, and registers an "inweb" backstack link. onCreateView pops back when neither data
 * nor url is given, and otherwise ManageViews configures the web view and loads the content.
 * BackPressed steps back through the web view's history first, and the WebViewClient intercepts
 * the close address and app links.
 */
package gr.cyravio.eshop.gr.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class WebFragment extends appFragment {

    public static final String PARAM_DATA = "data";
    public static final String PARAM_URL = "url";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_HIDE_CLOSE = "hide_close";
    public static final String PARAM_DEEP_LINKS = "deep_links";

    private View viewBase;
    private nvkWebView viewWeb;

    /**
     * DATA_EXTRA_STRING holds the argument keys that are not among the known ones, already
     * formatted, and is appended as is to the backstack link.
     */
    private String DATA_DATA, DATA_URL, DATA_TITLE, DATA_EXTRA_STRING;
    private boolean HIDE_CLOSE;
    private boolean DEEP_LINKS;
    private Map<String, String> DATA_EXTRA = new HashMap<>();

    @Override
    public void OnFinish() {
        super.OnFinish();
        StoreAndDestroy();
    }

    /**
     * Drops the layout and web view references so the next onCreateView inflates afresh.
     */
    public void ReleaseMemory() {
        viewBase = null;
        viewWeb = null;
    }

    @Override
    public void SetInitialArguments(Bundle Arguments) {
        //region Arguments
        if (Arguments != null && Arguments.containsKey(PARAM_DATA))
            DATA_DATA = Strings.NullToEmpty(Arguments.getString(PARAM_DATA));
        if (Arguments != null && Arguments.containsKey(PARAM_URL))
            DATA_URL = Strings.NullToEmpty(Arguments.getString(PARAM_URL));
        if (Arguments != null && Arguments.containsKey(PARAM_TITLE))
            DATA_TITLE = Strings.NullToEmpty(Arguments.getString(PARAM_TITLE));
        if (Arguments != null && Arguments.containsKey(PARAM_HIDE_CLOSE))
            HIDE_CLOSE = Strings.NullToEmpty(Arguments.getString(PARAM_HIDE_CLOSE)).equalsIgnoreCase("true");
        if (Arguments != null && Arguments.containsKey(PARAM_DEEP_LINKS))
            DEEP_LINKS = Strings.NullToEmpty(Arguments.getString(PARAM_DEEP_LINKS)).equalsIgnoreCase("true");
        //endregion Arguments
        //region DATA_EXTRA
        DATA_EXTRA_STRING = DataManager.HandleFragmentBundles(Arguments, DATA_EXTRA, new String[]{PARAM_DATA, PARAM_URL, PARAM_TITLE, PARAM_HIDE_CLOSE, PARAM_DEEP_LINKS});
        //endregion DATA_EXTRA
        SetBackstack("inweb", Strings.getString(R.string.web_fragment_title), "eshopgr://" + "inweb" + "/" + PARAM_DATA + "=" + Strings.NullToEmpty(DATA_DATA) + "&" + PARAM_URL + "=" + Strings.NullToEmpty(DATA_URL) + "&" + PARAM_TITLE + "=" + Strings.NullToEmpty(DATA_TITLE) + Strings.NullToEmpty(DATA_EXTRA_STRING), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With nothing to show, it leaves the screen and returns no view.
        if (Strings.isEmptyOrNull(DATA_DATA) && Strings.isEmptyOrNull(DATA_URL)) {
            FragmentNavigator.popBack(); // back
            return null;
        }
        // Reusing the existing view keeps the loaded page and its history when the view is
        // recreated.
        if (viewBase != null) return viewBase;
        try {
            viewBase = inflater.inflate(R.layout.fragment_web, container, false);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        ManageViews();
        return viewBase;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns true when the back press was used to go back inside the web page, and false to let
     * the caller handle it.
     */
    public boolean BackPressed() {
        try {
            if (viewWeb != null) {
                if (viewWeb.canGoBack()) {
                    viewWeb.goBack();
                    return true;
                }
            }
        } catch (Exception ex) {
            //Empty
        }
        return false;
    }

    /**********************************************************
     Controls
     **********************************************************/
    private void ManageViews() {
        try {
            // Close
            View viewClose = viewBase.findViewById(R.id.web_close);
            viewClose.setOnClickListener(v -> FragmentNavigator.popBack());
            viewClose.setVisibility(HIDE_CLOSE ? View.GONE : View.VISIBLE);
            final TextView viewTitle = viewBase.findViewById(R.id.web_title);
            // Title
            viewTitle.setText(DATA_TITLE);
            // Without a title, the title bar's parent is made transparent.
            if (Strings.isEmptyOrNull(DATA_TITLE)) {
                ((View) viewBase.findViewById(R.id.web_title).getParent()).setBackgroundColor(Color.TRANSPARENT);
            }
            // Web
            viewWeb = viewBase.findViewById(R.id.web_web);
            viewWeb.getSettings().setJavaScriptEnabled(true);
            viewWeb.getSettings().setSupportZoom(true);
            viewWeb.getSettings().setUseWideViewPort(false);
            viewWeb.getSettings().setBuiltInZoomControls(true);
            viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            // No cache, plus clearing the cache, history and form data, means each open starts
            // fresh.
            viewWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            viewWeb.setInitialScale(0);
            viewWeb.clearCache(true);
            viewWeb.clearHistory();
            viewWeb.clearFormData();
            // Inline data takes precedence over the URL when both are given.
            if (!Strings.isEmptyOrNull(DATA_DATA)) {
                viewWeb.loadDataWithBaseURL(null, DATA_DATA, "text/html", "utf-8", null);
            } else if (!Strings.isEmptyOrNull(DATA_URL)) {
                if (DATA_URL.toLowerCase().endsWith(".png") || DATA_URL.toLowerCase().endsWith(".jpg") || DATA_URL.toLowerCase().endsWith(".gif")) {
                    // The timestamp query parameter makes every load a distinct URL, so
                    // "a.png?k=1" becomes "a.png?k=1&" followed by the millis. The image is then
                    // shown at full width with a wide viewport.
                    String DATA_DATA_IMAGE = "<html><body><img src=\"" + DATA_URL + (DATA_URL.contains("?") ? "&" : "?") + System.currentTimeMillis() + "\" width=\"100%\" /></body></html>";
                    viewWeb.getSettings().setUseWideViewPort(true);
                    viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    viewWeb.setInitialScale(1);
                    viewWeb.loadDataWithBaseURL(null, DATA_DATA_IMAGE, "text/html", "utf-8", null);
                } else {
                    if (!DATA_URL.toLowerCase().startsWith("http")) {
                        viewWeb.loadUrl("https://www.webstore.example" + (DATA_URL.startsWith("/") ? "" : "/") + DATA_URL);
                        if (ApplicationClass.DEBUG_MODE) {
                            Log.e("WEB", "https://www.webstore.example" + (DATA_URL.startsWith("/") ? "" : "/") + DATA_URL);
                        }
                    } else {
                        viewWeb.loadUrl(DATA_URL);
                        if (ApplicationClass.DEBUG_MODE) {
                            Log.e("WEB", DATA_URL);
                        }
                    }
                }
            }
            viewWeb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Only this exact address, in any case, closes the web screen instead of
                    // loading.
                    if (url.equalsIgnoreCase("http://app.webstore.example/close_web")) {
                        FragmentNavigator.popBack(); // back
                        return true;
                    } else if (DEEP_LINKS && (url.toLowerCase().startsWith("http://app.webstore.example/") || url.toLowerCase().startsWith("https://app.webstore.example/") || url.toLowerCase().startsWith("eshopgr://"))) {
                        UrlParser.ParseLink(url);
                        return true;
                    }
                    // With deep links off, those same links are still blocked but not routed, and
                    // every other URL loads in the web view.
                    return url.toLowerCase().startsWith("http://app.webstore.example/") || url.toLowerCase().startsWith("https://app.webstore.example/") || url.toLowerCase().startsWith("eshopgr://");
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    public void StoreAndDestroy() {
    }
}
