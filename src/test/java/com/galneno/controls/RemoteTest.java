/*
 * Checks Remote against a local server. POSTs carry the default pairs plus Remote.ExtraPostParams,
 * and a caller's own value wins over an extra with the same name. Failures are retried up to
 * MAX_RETRIES. DownloadFile writes the body and sends chosen fields as headers. An unreachable
 * server gives DOWNLOADER_ERROR or false, and cookies set by one answer go back with later
 * requests. The /echo endpoint records each form and its request headers into fields that the
 * tests read after a call. The static retry settings are set low before each test.
 */
package com.galneno.controls;

import static com.galneno.controls.Helpers.reply;
import static com.galneno.controls.Helpers.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.LocalFiles;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Remote's POSTs, retries, downloads and cookies against a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteTest {

    private HttpServer server;
    /**
     * Filled by /echo with the decoded form of every POST, so later posts add to earlier names or
     * overwrite them.
     */
    private final Map<String, String> posted = new HashMap<>();
    private Headers headers;

    @Before
    public void setUp() throws Exception {
        Remote.MAX_RETRIES = 3;
        // A 10 ms wait between attempts keeps the retry test short.
        Remote.WAIT_FOR_RETRY = 10;
        LocalFiles.Initialize();
        server = Helpers.startServer();
        server.createContext("/echo", exchange -> {
            posted.putAll(Helpers.form(exchange));
            headers = exchange.getRequestHeaders();
            reply(exchange, 200, "answer".getBytes(StandardCharsets.UTF_8));
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postCarriesTheDefaultAndExtraParameters() {
        // ExtraPostParams is static and shared across tests, so the two entries are removed in
        // finally.
        Remote.ExtraPostParams.put("offer", "X1");
        Remote.ExtraPostParams.put("shared", "extra");
        try {
            Map<String, String> params = Remote.GetDefaultNameValuePairs();
            // "shared" is also an extra; the assert below expects the caller's "own" to be the
            // value sent.
            params.put("shared", "own");
            params.put("q", "a b");

            assertEquals("answer", Remote.GetRemoteData(url(server, "/echo"), params));
            // The test never sets "device", so its value must come from GetDefaultNameValuePairs.
            assertEquals("android", posted.get("device"));
            assertEquals("X1", posted.get("offer"));
            assertEquals("own", posted.get("shared"));
            // The space survives the form encoding on the way out and the decoding in
            // Helpers.form.
            assertEquals("a b", posted.get("q"));
        } finally {
            Remote.ExtraPostParams.remove("offer");
            Remote.ExtraPostParams.remove("shared");
        }
    }

    @Test
    public void failuresAreRetriedUpToMaxRetriesUnlessRetryIsOff() {
        AtomicInteger calls = new AtomicInteger();
        server.createContext("/flaky", exchange -> {
            // Every third call succeeds. With MAX_RETRIES at 3, the first GetRemoteData gets 500,
            // 500 and then "done" on call 3.
            boolean ok = calls.incrementAndGet() % 3 == 0;
            reply(exchange, ok ? 200 : 500, (ok ? "done" : "busy").getBytes(StandardCharsets.UTF_8));
        });
        assertEquals("done", Remote.GetRemoteData(url(server, "/flaky"), null));
        assertEquals(3, calls.get());

        // With these two false flags only one attempt is made: call 4 gets a 500 and the error
        // marker comes back.
        assertEquals(Remote.DOWNLOADER_ERROR, Remote.GetRemoteData(url(server, "/flaky"), null, null, null, false, false));
        assertEquals(4, calls.get());
    }

    @Test
    public void downloadFileWritesTheBodyAndSendsTheHeaderItems() {
        File file = new File(LocalFiles.CacheDirectory, "download.txt");
        Map<String, String> params = new HashMap<>();
        params.put("token", "t1");

        // FieldNamesToArray(params) names the fields sent as headers, so token arrives as a
        // header, while "user" arrives as X-Access-Token.
        assertTrue(Remote.DownloadFile(url(server, "/echo"), file, params, "user", 5000, Remote.FieldNamesToArray(params), true));
        assertEquals("answer", LocalFiles.ReadFileContents(file));
        assertEquals("t1", headers.getFirst("token"));
        assertEquals("user", headers.getFirst("X-Access-Token"));
    }

    @Test
    public void aServerThatIsDownGivesTheErrorMarker() throws Exception {
        // closedPort gives a port with no listener, so every connection attempt is refused.
        String down = "http://127.0.0.1:" + Helpers.closedPort() + "/x";
        File file = new File(LocalFiles.CacheDirectory, "never.txt");

        assertEquals(Remote.DOWNLOADER_ERROR, Remote.GetRemoteData(down, null));
        assertFalse(Remote.DownloadFile(down, file, null, null, 1000, null, false));
        // A failed download must leave no file behind.
        assertFalse(file.exists());
    }

    @Test
    public void cookiesOfAnAnswerGoBackWithLaterRequests() {
        server.createContext("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            reply(exchange, 200, new byte[0]);
        });
        // The login answer sets sid; the echo request that follows records the headers it was
        // sent.
        Remote.GetRemoteData(url(server, "/login"), null);
        Remote.GetRemoteData(url(server, "/echo"), null);

        // The cookie must be both kept in Remote's store and sent in the Cookie header of the next
        // request.
        assertTrue(Remote.GetAllCookies().stream().anyMatch(c -> c.name().equals("sid") && c.value().equals("abc")));
        assertTrue(headers.getFirst("Cookie").contains("sid=abc"));
    }
}
