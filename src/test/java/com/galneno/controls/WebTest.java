/*
 * Drives nvkWebView through Robolectric's ShadowWebView, which records loads and scripts instead
 * of running them. Each test therefore plays the page's part by hand: it calls the WebViewClient
 * callbacks and the JavaScript callback itself, then checks the Result. The last test fills
 * Remote's cookies from a local HTTP server and checks what SetCookiesFromRemote puts into
 * CookieManager.
 */
package com.galneno.controls;

import static com.galneno.controls.Helpers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.WebRequest;
import com.galneno.controls.views.nvkWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** nvkWebView page source, filters and cookies, as far as Robolectric's WebView goes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebTest {

    private static final String PAGE = "http://127.0.0.1/page.html";

    @Test
    public void pageSourceComesBackThroughTheResult() {
        nvkWebView web = new nvkWebView(Application.context);
        // A one-element array lets the lambda hand the message back to the test.
        String[] source = {null};
        Result result = new Result(r -> source[0] = r.GetMessage());

        web.GetUrlSource(PAGE, result);
        // idle lets queued work run before the shadow is asked for the last loaded URL.
        idle();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        // Only the finished page sends the source script, so nothing has been evaluated before
        // this call.
        shadow.getWebViewClient().onPageFinished(web, PAGE);
        assertEquals(nvkWebView.GET_SOURCE_JAVASCRIPT_HTML, shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\u003Chtml>\\u003Cb>hi\\u003C/b>\\n\\u003C/html>\"");

        assertTrue(result.GetSuccess());
        assertEquals("<html><b>hi</b>\n</html>", source[0]);
    }

    @Test
    public void loadErrorsFailTheResultAndUnlistedExtensionsAreBlocked() {
        nvkWebView web = new nvkWebView(Application.context);
        String[] message = {null};
        Result result = new Result(r -> message[0] = r.GetMessage());

        // With only .html allowed, the .css request gets the shared empty response, checked by
        // identity, while the page itself is not blocked.
        web.GetUrlSource(PAGE, result, nvkWebView.GET_SOURCE_JAVASCRIPT_HTML, new String[] {".html"}, null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertSame(WebRequest.EMPTY_WEB_RESOURCE_RESPONSE, client.shouldInterceptRequest(web, "http://127.0.0.1/style.css"));
        assertNotSame(WebRequest.EMPTY_WEB_RESOURCE_RESPONSE, client.shouldInterceptRequest(web, PAGE));

        // A load error must fail the result, and its description becomes the result's message.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertFalse(result.GetSuccess());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", message[0]);
    }

    @Test
    public void webViewTakesTheCookiesOfRemote() throws Exception {
        HttpServer server = Helpers.startServer();
        try {
            // A single response sets two cookies: a plain one and one marked Secure and HttpOnly.
            // The server is stopped before the web view asks for them, so they must come from what
            // Remote kept.
            server.createContext("/login", exchange -> {
                exchange.getResponseHeaders().add("Set-Cookie", "session=w1; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "secret=s1; Path=/; Secure; HttpOnly");
                Helpers.reply(exchange, 200, new byte[0]);
            });
            Remote.GetRemoteData(Helpers.url(server, "/login"), null);
        } finally {
            server.stop(0);
        }

        // SetCookiesFromRemote copies Remote's cookies into CookieManager and keeps the Secure
        // attribute with them.
        new nvkWebView(Application.context).SetCookiesFromRemote();
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("session=w1"));
        // A secure cookie goes only to secure pages
        assertFalse(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("secret=s1"));
        assertTrue(CookieManager.getInstance().getCookie("https://127.0.0.1/").contains("secret=s1"));
    }
}
