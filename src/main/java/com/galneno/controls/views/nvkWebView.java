/*
 * A WebView subclass that adds XML-configured transparency and cache clearing, copies okhttp3
 * cookies into the shared CookieManager, offers chainable settings helpers, and can load a URL and
 * read back its page source. When an Events listener is set, callers get key-up and scroll
 * notifications, and input goes through a plain BaseInputConnection. Page source is read by
 * running a script through evaluateJavascript. GetUrlSource installs its own WebViewClient, loads
 * the URL and calls GetSource when the page finishes, so each Result is first marked failed and
 * then completed by the script callback or an error callback. Pausing swaps in a blank page, and
 * resuming reloads the URL that was showing.
 */
package com.galneno.controls.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.R;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.statics.WebRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Cookie;

public class nvkWebView extends WebView {

    /**
     * Serializes the whole document, including any doctype, rather than only the html element's
     * contents.
     */
    public static final String GET_SOURCE_JAVASCRIPT_DOCUMENT = "new XMLSerializer().serializeToString(document)";

    /**
     * Rebuilds markup from the first html element's innerHTML inside bare html tags, so attributes
     * on the root html element are not part of the result. This is the default script for
     * GetSource and GetUrlSource.
     */
    public static final String GET_SOURCE_JAVASCRIPT_HTML = "(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })()";

    /**
     * Listener set through SetEvents. While it is non-null, dispatchKeyEvent reports key-ups and
     * onScrollChanged reports each new offset.
     */
    public static interface Events {
        void KeyUp(KeyEvent event, int key_code);
        void Scrolled(int x, int y);
    }

    private Events events;
    /**
     * Latest horizontal and vertical scroll offsets, written on every onScrollChanged before the
     * listener is told.
     */
    public int scroll_x;
    public int scroll_y;
    /**
     * Both flags default to false and are read from the nvkWebView styleable attributes, but only
     * by the constructors that take an AttributeSet.
     */
    public boolean isTransparent = false;
    public boolean alwaysClearCache = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Unlike the other constructors, this one does not read attributes, enable DOM storage or sync
     * cookies, so a view built in code needs EnableWebStorage called separately if its pages rely
     * on it.
     */
    public nvkWebView(Context context) {
        super(context);
    }

    public nvkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context,attrs);
    }

    public nvkWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context,attrs);
    }

    /**
     * The TypedArray is recycled right after the two flags are read and before any setting is
     * applied. Transparency uses a software layer with the background cleared, and DOM storage is
     * enabled for every view inflated from XML.
     */
    private void initializeProperties(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkWebView);

        isTransparent = a.getBoolean(R.styleable.nvkWebView_isTransparent, isTransparent);
        alwaysClearCache = a.getBoolean(R.styleable.nvkWebView_alwaysClearCache, alwaysClearCache);

        a.recycle();

        if (isTransparent) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);

            Views.setBackground(this, null);
            setBackgroundColor(1<<24);
        }

        if (alwaysClearCache)
            ClearCache(context);

        EnableWebStorage();

        // A failure to create or sync the cookie manager is ignored, so inflation does not fail
        // because of cookies.
        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception ex) { }
    }

    public void SetEvents(Events e) {
        events = e;
    }

    public void ClearCache() {
        ClearCache(Application.context);
    }

    /**
     * Each clear runs in its own try, so one throwing call does not stop the rest.
     * clearCache(true) also removes the disk cache, not just memory.
     */
    public void ClearCache(Context a_context) {
        try {
            clearHistory();
        } catch (Exception ex) {
        }

        try {
            clearFormData();
        } catch (Exception ex) {
        }

        try {
            clearCache(true);
        } catch (Exception ex) {
        }
    }

    /**
     * URL shown before the last onPause and reloaded by onResume; it stays null until the first
     * pause.
     */
    private String beforePauseUrl = null;

    @Override
    public void onPause() {
        // The URL must be saved before the blank document loads below, or getUrl would no longer
        // return the page that was showing.
        beforePauseUrl = getUrl();
        super.onPause();
        // Swaps in an empty document so the paused page stops running; onResume loads the saved
        // URL again.
        loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cookies are synced on both sides of the reload, and any error from the sync manager is
        // ignored.
        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception ex) { }

        if (beforePauseUrl != null) {
            loadUrl(beforePauseUrl);
        }

        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception ex) { }
    }

    public Runnable runOnConfigurationChange = null;
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // postDelayed with zero delay queues the runnable to run after the configuration change
        // has been handled, instead of inside this call.
        if (runOnConfigurationChange != null) {
            try {
                postDelayed(runOnConfigurationChange, 0);
            } catch (Exception ex) { }
        }
    }

    /**
     * Turning transparency off only updates the flag; the layer type and background set earlier
     * stay as they are.
     */
    public void setTransparent(boolean pTransparent) {
        isTransparent = pTransparent;

        if (isTransparent) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);

            Views.setBackground(this, null);
            setBackgroundColor(0x00000000);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With a listener attached, a plain BaseInputConnection that is not a full editor replaces
        // the WebView's own, so typed keys arrive as key events that dispatchKeyEvent can see.
        if (events == null)
            return super.onCreateInputConnection(outAttrs);
        else
            return new BaseInputConnection(this, false);
    }

    // This is needed to intercept key presses
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (events == null) {
            return super.dispatchKeyEvent(event);
        }

        // The web view handles the event first, and its return value is passed back unchanged, so
        // the listener only observes and cannot consume the key. Only ACTION_UP reaches KeyUp,
        // giving one call per press.
        boolean value = super.dispatchKeyEvent(event);
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_UP)
        {
            events.KeyUp(event, keyCode);
        }
        return value;
    }

    public void SetCookiesFromRemote() {
        SetCookies(Remote.GetAllCookies());
    }

    /**
     * A null list throws inside the try and is only printed. Each cookie is written in the
     * Set-Cookie form from CookieString. Before LOLLIPOP, the sync manager must exist before the
     * cookie manager is used.
     */
    public void SetCookies(List<Cookie> cookies) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Setting cookies:\n");
            CookieManager cm = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(getContext());
            }

            cm.setAcceptCookie(true);
            for (Cookie c : cookies) {
                // Stored with the cookie's domain passed as the URL.
                String cookie_value = CookieString(c);
                sb.append(cookie_value);
                sb.append("\n");
                cm.setCookie(c.domain(), cookie_value);
            }

            // In debug mode, every cookie string, values included, is written to the error log
            // under WEB_VIEW.
            if (Application.isDebugMode()) {
                com.galneno.controls.statics.Log.e("WEB_VIEW", sb.toString());
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public void SetCookies(Map<String, Cookie> cookies) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Setting cookies:\n");
            CookieManager cm = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(getContext());
            }

            cm.setAcceptCookie(true);
            // Keys are used only to look up values. A null value throws inside CookieString; the
            // catch prints it, and cookies later in the iteration are not set.
            for (String key : cookies.keySet()) {
                Cookie c = cookies.get(key);
                String cookie_value = CookieString(c);
                sb.append(cookie_value);
                sb.append("\n");
                cm.setCookie(c.domain(), cookie_value);
            }

            if (Application.isDebugMode()) {
                com.galneno.controls.statics.Log.e("WEB_VIEW", sb.toString());
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * The cookie as a Set-Cookie string, e.g. "sid=abc; domain=example.com; path=/; secure". Expiry,
     * secure and httponly go along, so the web view keeps a session cookie from scripts and plain
     * connections.
     */
    private static String CookieString(Cookie c) {
        // Locale.US keeps day and month names in English whatever the device language, and the GMT
        // zone matches the literal GMT suffix. A cookie whose persistent() is false gets no
        // expires part, so the web view keeps it as a session cookie.
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        return c.name() + "=" + c.value() + "; domain=" + c.domain() + "; path=" + c.path() + (c.persistent() ? "; expires=" + date.format(new Date(c.expiresAt())) : "") + (c.secure() ? "; secure" : "") + (c.httpOnly() ? "; httponly" : "");
    }

    /**
     * Returns the Cookie header value that the shared CookieManager holds for the URL, or null if
     * it holds none.
     */
    public String GetCookies(String a_url) {
        return CookieManager.getInstance().getCookie(a_url);
    }

    public void ClearContents() {
        try {
            // Replaces the page with an empty document; failures are only printed.
            loadDataWithBaseURL(null, "<html></html>", "text/html", "utf-8", null);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public nvkWebView DisableCopyPaste() {
        // The listener returns true to consume the long press, so the WebView never starts text
        // selection or shows its copy menu.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);
        setHapticFeedbackEnabled(false);

        return this;
    }

    public nvkWebView EnableJavascript() {
        getSettings().setJavaScriptEnabled(true);
        return this;
    }

    public nvkWebView DisableJavascript() {
        getSettings().setJavaScriptEnabled(false);
        return this;
    }

    public nvkWebView EnableWebStorage() {
        getSettings().setDomStorageEnabled(true);
        return this;
    }

    public nvkWebView DisableWebStorage() {
        getSettings().setDomStorageEnabled(false);
        return this;
    }

    public nvkWebView EnableDomStorage() {
        return EnableWebStorage();
    }

    public nvkWebView DisableDomStorage() {
        return DisableWebStorage();
    }

    /**
     * Built-in zoom stays on, so pinch zoom still works, while the on-screen zoom buttons are
     * hidden. DisableZoomControls below turns zoom off entirely.
     */
    public nvkWebView DisableZoomControlsDisplay() {
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        return this;
    }

    public nvkWebView DisableZoomControls() {
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        return this;
    }

    /**
     * Lays the page out at its wide viewport width and zooms out so the whole page fits on screen.
     */
    public nvkWebView UseWidePort() {
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        return this;
    }

    public nvkWebView ConsoleToLog() {
        return ConsoleToLog("nvkWebView");
    }

    public nvkWebView ConsoleToLog(final String tag) {
        // Replaces any WebChromeClient set earlier. Returning true marks each console message as
        // handled, and a null or empty tag falls back to the class name.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e(Strings.isEmptyOrNull(tag) ? "nvkWebView" : tag, consoleMessage.message());
                return true;
            }
        });
        return this;
    }

    public static void ClearCookies() {
        try {
            // From LOLLIPOP_MR1, cookies are removed asynchronously with no callback and then
            // flushed to storage; older versions go through the sync manager. The method is static
            // and clears the CookieManager shared by all web views in the process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager csm = CookieSyncManager.createInstance(Application.context);
                csm.startSync();
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookie();
                cm.removeSessionCookie();

                csm.stopSync();
                csm.sync();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        scroll_x = l;
        scroll_y = t;

        if(events != null) {
            events.Scrolled(l,t);
        }
    }

    public void GetSource(final Result a_result) {
        GetSource(a_result, GET_SOURCE_JAVASCRIPT_HTML);
    }

    /**
     * Success is set to false before the script runs, so a Result reused from an earlier call
     * reads as failed until the callback arrives. The callback comes later, so the Result's fields
     * are final only once OnComplete fires.
     */
    public void GetSource(final Result a_result, String a_javascript) {
        if (a_result != null)
            a_result.SetSuccess(false);

        try {
            evaluateJavascript(a_javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (a_result != null) {
                        // For the default script, the callback receives a JSON string value. Only
                        // its first and last characters are removed, so escape sequences inside it
                        // are not decoded before RemoveUTFCharacters runs.
                        a_result.SetSuccess(true);
                        // The returned value is a quoted string, so the surrounding quotes are stripped
                        a_result.SetMessage(Strings.RemoveUTFCharacters(s == null ? null : s.substring(1, s.length() - 1)));

                        if (a_result.events != null)
                            a_result.events.OnComplete(a_result);
                    }
                }
            });
        } catch (Exception ex) {
            // If the script cannot be started, the printed error text becomes the message, and
            // success stays false from the start of the method.
            if (a_result == null)
                ErrorHandler.PrintError(ex);
            else {
                a_result.SetMessage(ErrorHandler.PrintError(ex));

                if (a_result.events != null)
                    a_result.events.OnComplete(a_result);
            }
        }
    }

    public void GetUrlSource(String url, final Result a_result) {
        GetUrlSource(url, a_result, GET_SOURCE_JAVASCRIPT_HTML);
    }

    public void GetUrlSource(String url, final Result a_result, final String a_javascript) {
        GetUrlSource(url, a_result, a_javascript, null, null);
    }

    /**
     * Replaces the view's WebViewClient, so a client set earlier, including one from an earlier
     * GetUrlSource call on this view, stops receiving callbacks.
     */
    public void GetUrlSource(String url, final Result a_result, final String a_javascript, final String[] allowed_extensions, final String debug_tag) {
        try {
            if (a_result != null)
                a_result.SetSuccess(false);

            setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    boolean should_abort = allowed_extensions != null;
                    if (should_abort && allowed_extensions != null) {
                        for (String ext : allowed_extensions) {
                            if (Strings.NullToEmpty(url).endsWith(ext)) {
                                should_abort = false;
                                break;
                            }
                        }
                    }

                    if (should_abort) {
                        return WebRequest.EMPTY_WEB_RESOURCE_RESPONSE;
                    } else
                        return super.shouldInterceptRequest(view, url);
                }
                @TargetApi(21)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Same rule as the overload above, applied to the URL of the
                    // WebResourceRequest form used from API 21.
                    boolean should_abort = allowed_extensions != null;
                    if (should_abort && allowed_extensions != null) {
                        for (String ext : allowed_extensions) {
                            if (Strings.NullToEmpty(request.getUrl().toString()).endsWith(ext)) {
                                should_abort = false;
                                break;
                            }
                        }
                    }

                    if (should_abort) {
                        return WebRequest.EMPTY_WEB_RESOURCE_RESPONSE;
                    } else
                        return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs the source script whenever a page finishes. A Result can therefore get
                    // OnComplete from an error callback below and then again from here.
                    GetSource(a_result, a_javascript);
                }

                @TargetApi(23)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (!Strings.isEmptyOrNull(debug_tag))
                        Log.e(debug_tag, "onReceivedError " + error.toString());

                    super.onReceivedError(view, request, error);

                    // Marks the result failed for any request's error, sub-resources included,
                    // unlike the HTTP-error handler below, which reacts only to the main frame.
                    if (a_result != null) {
                        a_result.SetSuccess(false);
                        a_result.SetMessage(error.toString());

                        if (a_result.events != null)
                            a_result.events.OnComplete(a_result);
                    }
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (!Strings.isEmptyOrNull(debug_tag))
                        Log.e(debug_tag, "onReceivedHttpError " + (Strings.isEmptyOrNull(failingUrl) ? "NULL" : failingUrl));

                    super.onReceivedError(view, errorCode, description, failingUrl);

                    if (a_result != null) {
                        a_result.SetSuccess(false);
                        a_result.SetMessage(description);

                        if (a_result.events != null)
                            a_result.events.OnComplete(a_result);
                    }
                }
                @TargetApi(21)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if (!Strings.isEmptyOrNull(debug_tag))
                        Log.e(debug_tag, "onReceivedHttpError " + ((request == null || request.getUrl() == null) ? "NULL" : request.getUrl().toString()));

                    super.onReceivedHttpError(view, request, errorResponse);

                    // A sub-resource's error doesn't end the page's load
                    if (a_result != null && request != null && request.isForMainFrame()) {
                        a_result.SetSuccess(false);
                        a_result.SetMessage(errorResponse.toString());

                        if (a_result.events != null)
                            a_result.events.OnComplete(a_result);
                    }
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if (!Strings.isEmptyOrNull(debug_tag))
                        Log.e(debug_tag, "onReceivedSslError " + error.toString());

                    // The default handler cancels the load, so the page does not continue after an
                    // SSL error, and the result reports the error text.
                    super.onReceivedSslError(view, handler, error);

                    if (a_result != null) {
                        a_result.SetSuccess(false);
                        a_result.SetMessage(error.toString());

                        if (a_result.events != null)
                            a_result.events.OnComplete(a_result);
                    }
                }
            });
            // WebView loads must run on the UI thread, so the load goes through Threads.RunOnUI,
            // and the client above is already in place when it starts.
            Threads.RunOnUI(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        } catch (Exception ex) {
            // Success was set to false at the top, so a caught failure reports the printed error
            // text through OnComplete, as GetSource does.
            if (a_result == null)
                ErrorHandler.PrintError(ex);
            else {
                a_result.SetMessage(ErrorHandler.PrintError(ex));

                if (a_result.events != null)
                    a_result.events.OnComplete(a_result);
            }
        }
    }

}
