/*
 * Loads a URL in a new offscreen nvkWebView and hands the page's html, or a failure, to the
 * caller's Result through events.OnComplete. A GET is run through GetUrlSource, while a form POST
 * uses its own WebViewClient. Both request methods queue all their work with Threads.RunOnUI and
 * turn any exception thrown during setup into a failed Result. In the POST path, the client
 * answers every request whose URL lacks an allowed suffix with the shared empty response. It
 * captures the source once the posted URL finishes loading and reports load, HTTP and SSL errors
 * as failures.
 */
package com.galneno.controls.statics;

import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.objects.Result;
import com.galneno.controls.views.nvkWebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebRequest {

    public static final String TAG = "WEB_REQUEST";

    /**
     * One static instance is returned for every blocked request in every POST client; it carries
     * the css mime type and a body built from an empty string, so blocked resources load as
     * nothing.
     */
    public static final WebResourceResponse EMPTY_WEB_RESOURCE_RESPONSE = new WebResourceResponse("text/css", "UTF-8", Strings.StringToInputStream(""));

    /**
     * Suffixes include the dot and are compared with endsWith against the whole lowercased URL, so
     * page.php?id=1 does not match ".php".
     */
    public static final String[] DEFAULT_ALLOWED_EXTENSIONS = {
            ".php",
            ".html"
    };


    /**
     * Shorter forms pass an empty map and null for the Result, the extension filter and the debug
     * tag.
     */
    public static void WebRequest(String URL)                                                                                           { WebRequest(URL, new HashMap<>(), null,                              null,                          null); }
    public static void WebRequest(String URL, Result result)                                                                            { WebRequest(URL, new HashMap<>(), result,                            null,                          null); }
    public static void WebRequest(String URL, Map<String, String> nameValuePairs)                                                       { WebRequest(URL, nameValuePairs,  null,                              null,                          null); }
    public static void WebRequest(String URL, Map<String, String> nameValuePairs, Result result)                                        { WebRequest(URL, nameValuePairs,  result,                            null,                          null); }
    /**
     * A null or empty debug_tag turns logging off. All
     * WebView work runs through Threads.RunOnUI because a WebView must be created and driven on
     * the UI thread.
     */
    public static void WebRequest(String URL, Map<String, String> nameValuePairs, Result result, String[] allowedExtensions, String debug_tag) {
        // Nothing runs on the caller's thread, so even a bad URL surfaces later, and only through
        // the Result if one was given.
        Threads.RunOnUI(() -> {
            try {
                // A fresh view for each request, so concurrent requests never share a WebView.
                nvkWebView webView = new nvkWebView(Application.context);
                // JavaScript is required because the source is read back by running the script
                // passed to GetUrlSource; ConsoleToLog receives the same debug tag.
                webView.EnableWebStorage()
                       .EnableJavascript()
                       .ConsoleToLog(debug_tag);

                // Only the html text is read, so images are neither loaded nor fetched over the
                // network.
                webView.getSettings().setLoadsImagesAutomatically(false);
                webView.getSettings().setBlockNetworkImage(true);

                // IMPORTANT priority with waivedWhenNotVisible false keeps the renderer's priority
                // even while the view is not visible; the method exists only from API 26, hence
                // the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

                // Builds the address that is loaded and logged from URL and the pairs; the POST
                // path instead encodes the pairs into the body.
                String fullUrl = Strings.GetUrlWithNameValuePairs(URL, nameValuePairs);

                if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "GetUrlSource: " + fullUrl);

                // Script returns the whole html element as the page source.

                webView.GetUrlSource(fullUrl, result, "(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })()", allowedExtensions, debug_tag);

            } catch (Exception e) {
                // The string returned by PrintError becomes the failure message; the Result is
                // completed only when both it and its events are non-null, otherwise the error is
                // just printed.
                String message = ErrorHandler.PrintError(e);
                if (result != null && result.events != null) {
                    result.SetSuccess(false);
                    result.SetMessage(message);
                    result.events.OnComplete(result);
                }
            }
        });
    }


    /**
     * Same defaults as the GET overloads: empty map, null Result, no extension filter, no logging.
     */
    public static void WebRequestPost(String Url)                                                                                           { WebRequestPost(Url, new HashMap<>(), null,   null,             null); }
    public static void WebRequestPost(String Url, Result result)                                                                            { WebRequestPost(Url, new HashMap<>(), result, null,             null); }
    public static void WebRequestPost(String Url, Map<String, String> nameValuePairs)                                                       { WebRequestPost(Url, nameValuePairs,  null,   null,             null); }
    public static void WebRequestPost(String Url, Map<String, String> nameValuePairs, Result result)                                        { WebRequestPost(Url, nameValuePairs,  result, null,             null); }
    public static void WebRequestPost(final String url, final Map<String, String> nameValuePairs, final Result result, final String[] allowedExtensions, final String debug_tag) {
        Threads.RunOnUI(() -> {
            try {
                // The client below captures this variable to run GetSource once the posted page
                // has loaded.
                nvkWebView nvkWebview = new nvkWebView(Application.context);

                nvkWebview.EnableWebStorage()
                          .EnableJavascript()
                          .ConsoleToLog(debug_tag);

                nvkWebview.getSettings().setLoadsImagesAutomatically(false);
                nvkWebview.getSettings().setBlockNetworkImage(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nvkWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

                nvkWebview.setWebViewClient(new WebViewClient() {

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        // Starts out forbidden only when a filter exists and is cleared by the
                        // first matching suffix: with {".php"}, "a/Login.PHP" lowercases to
                        // "a/login.php" and passes, while "a/style.css" gets the empty response.
                        boolean isForbiddenURL = allowedExtensions != null;
                        String lowercaseUrl;

                        if (isForbiddenURL) {
                            lowercaseUrl = Strings.NullToEmpty(url).toLowerCase(java.util.Locale.ROOT);

                            for (String extension : allowedExtensions) {
                                if (lowercaseUrl.endsWith(extension.toLowerCase(java.util.Locale.ROOT))) {
                                    isForbiddenURL = false;
                                    break;
                                }
                            }
                        }

                        if (isForbiddenURL) return EMPTY_WEB_RESOURCE_RESPONSE;

                        // Returning super's result, null by default, lets the WebView load the
                        // resource normally.
                        return super.shouldInterceptRequest(view, url);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        boolean isForbiddenURL = allowedExtensions != null;

                        if (isForbiddenURL) {
                            // Reads the URL from the request object; otherwise the same check as
                            // the string overload.
                            String lowercaseUrl = Strings.NullToEmpty(request.getUrl().toString()).toLowerCase(java.util.Locale.ROOT);

                            for (String extension : allowedExtensions) {
                                if (lowercaseUrl.endsWith(extension.toLowerCase(java.util.Locale.ROOT))) {
                                    isForbiddenURL = false;
                                    break;
                                }
                            }
                        }

                        if (isForbiddenURL) return EMPTY_WEB_RESOURCE_RESPONSE;

                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public void onPageFinished(final WebView view, String pageUrl) {
                        if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onPageFinished " + Strings.NullToEmpty(pageUrl));

                        // Only the page whose URL equals the posted url starts capture, so another
                        // frame or a page reached under a different URL finishing does not run the
                        // script.
                        if (Strings.isEqual(pageUrl, url)) {
                            // Script returns the whole html element as the page source.
                            nvkWebview.GetSource(result, "(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })()");
                        }
                    }

                    // Raised for sub-resources too, but only a main-frame error calls OnComplete.
                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        if (!Strings.isEmptyOrNull(debug_tag))
                            Log.e(debug_tag, "onReceivedHttpError " + (request == null || request.getUrl() == null ? "NULL" : request.getUrl().toString()));

                        super.onReceivedHttpError(view, request, errorResponse);
                        // Sub-resource HTTP errors are only logged; the message is the response
                        // object's toString, not its status or body.
                        if (result != null && request != null && request.isForMainFrame()) {
                            result.SetSuccess(false);
                            result.SetMessage(errorResponse.toString());
                            if (result.events != null) result.events.OnComplete(result);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onReceivedHttpError " + (Strings.isEmptyOrNull(failingUrl) ? "NULL" : failingUrl));

                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // This callback has no main-frame check, so any reported load error fails
                        // the Result, with the WebView's description as the message.
                        if (result != null) {
                            result.SetSuccess(false);
                            result.SetMessage(description);
                            if (result.events != null) result.events.OnComplete(result);
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onReceivedSslError " + error.toString());

                        // The default handling cancels the SSL handler, so the load stops instead
                        // of proceeding past the certificate error.
                        super.onReceivedSslError(view, handler, error);
                        if (result != null) {
                            result.SetSuccess(false);
                            result.SetMessage(error.toString());
                            if (result.events != null) result.events.OnComplete(result);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onReceivedError " + error.toString());

                        super.onReceivedError(view, request, error);
                        // Like the int form, any failing request, main frame or not, fails the
                        // Result, here with the error's toString.
                        if (result != null) {
                            result.SetSuccess(false);
                            result.SetMessage(error.toString());
                            if (result.events != null) result.events.OnComplete(result);
                        }
                    }

                });

                // The body is key=value pairs joined with "&". Keys and values are URL-encoded as
                // UTF-8, so {"q":"a b"} becomes "q=a+b". Order follows
                // HashMap iteration, not the caller's map. A null map or null value throws and is
                // reported through the catch below.
                StringBuilder postData = new StringBuilder();
                // An empty map leaves the body empty, and an empty body is still posted.
                if (nameValuePairs.size() > 0) {
                    // Iterates a copy, so removing each entry after writing it empties only the
                    // copy and leaves the caller's map unchanged.
                    Iterator<Map.Entry<String, String>> iterator = new HashMap<>(nameValuePairs).entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> param = iterator.next();
                        // Writes "&" only once the builder already holds a pair, so pairs a=1 and
                        // b=2 become a=1&b=2 in whatever order the copy yields.
                        postData.append(postData.length() > 0 ? "&" : "");
                        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        postData.append("=");
                        postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        iterator.remove();
                    }
                }

                // Logs the full encoded body, values included, whenever a tag is set.
                if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "postUrl: " + postData);

                // Keys and values are encoded, so the body is plain ASCII.
                nvkWebview.postUrl(url, postData.toString().getBytes());

            } catch (Exception e) {
                // A null key also makes URLEncoder.encode throw and lands here, reported to the
                // Result the same way as in WebRequest.
                String message = ErrorHandler.PrintError(e);
                if (result != null && result.events != null) {
                    result.SetSuccess(false);
                    result.SetMessage(message);
                    result.events.OnComplete(result);
                }
            }
        });
    }
}
