/*
 * Runs ImageDownloader, nvkImageView and ImageDownloaderSimple against a local server. One
 * endpoint returns the 2x2 PNG and one answers 404, and every request to either is counted in
 * hits. Downloads finish on other threads and post back to the main looper, so the tests wait on
 * the completion callbacks through waitFor. They then check the drawable shown, the temp file
 * named for the URL and the number of requests made. The static retry settings are set low here.
 */
package com.galneno.controls;

import static com.galneno.controls.Helpers.reply;
import static com.galneno.controls.Helpers.url;
import static com.galneno.controls.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.views.nvkImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/** ImageDownloader and ImageDownloaderSimple download, cache and show images from a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImagesTest {

    private HttpServer server;
    /**
     * Shared by both endpoints, so it counts requests to either one; the caching test and the
     * retry test both read it.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        LocalFiles.Initialize();
        // A 10 ms wait between retries keeps the failing-download test short.
        ImageDownloader.WAIT_FOR_RETRY = 10;
        server = Helpers.startServer();
        server.createContext("/red.png", exchange -> {
            hits.incrementAndGet();
            reply(exchange, 200, Helpers.PNG);
        });
        server.createContext("/missing.png", exchange -> {
            hits.incrementAndGet();
            reply(exchange, 404, new byte[0]);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void imageDownloaderShowsTheImageAndCachesItsFile() {
        String url = url(server, "/red.png");
        ImageView first = new ImageView(Application.context);
        ImageView second = new ImageView(Application.context);
        boolean[] done = {false, false};

        new ImageDownloader().DownloadImage(first, url, () -> done[0] = true);
        waitFor(() -> done[0]);
        // The second download starts only after the first has written its cache file, so it should
        // be served from that file; hits staying at 1 below shows that no second request was made.
        new ImageDownloader().DownloadImage(second, url, () -> done[1] = true);
        waitFor(() -> done[1]);

        // The PNG is 2 pixels wide, so a bitmap width of 2 shows that the downloaded image reached
        // the view.
        assertEquals(2, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        assertNotNull(second.getDrawable());
        assertTrue(LocalFiles.GetTempFileByUrl(url).exists());
        assertEquals(1, hits.get());
    }

    @Test
    public void aReusedDownloaderFetchesItsNewUrl() {
        server.createContext("/other.png", exchange -> reply(exchange, 200, Helpers.PNG));
        ImageDownloader downloader = new ImageDownloader();
        boolean[] done = {false, false};

        // The same downloader instance is used twice; the check below expects the second call to
        // fetch and cache the new URL rather than keep the first.
        downloader.DownloadImage(new ImageView(Application.context), url(server, "/red.png"), () -> done[0] = true);
        waitFor(() -> done[0]);
        downloader.DownloadImage(new ImageView(Application.context), url(server, "/other.png"), () -> done[1] = true);
        waitFor(() -> done[1]);

        assertTrue(LocalFiles.GetTempFileByUrl(url(server, "/other.png")).exists());
    }

    @Test
    public void imageViewShowsTheFileItsSimpleDownloaderSaved() {
        String url = url(server, "/red.png");
        nvkImageView view = new nvkImageView(Application.context);
        boolean[] done = {false};

        view.SetImage(url, false, () -> done[0] = true);
        waitFor(() -> done[0]);

        assertNotNull(view.getDrawable());
        // The view's downloader reports the file it saved, which must be the temp file derived
        // from the URL.
        assertEquals(LocalFiles.GetTempFileByUrl(url), view.getDownloader().downloadedFile());
    }

    @Test
    public void aFailingSimpleDownloadStopsAfterMaxRetriesWithoutFinishing() throws Exception {
        // MAX_RETRIES is static, so the 3 set here stays in effect for any later test in the same
        // run.
        ImageDownloaderSimple.MAX_RETRIES = 3;
        boolean[] done = {false};

        new ImageDownloaderSimple().DownloadImage(url(server, "/missing.png"), false, () -> done[0] = true);
        // Each attempt reaches the 404 endpoint, so three hits mean three attempts have been made.
        waitFor(() -> hits.get() == 3);
        // The sleep and the idle() give room for a further attempt or a late finish callback to
        // appear; a fourth hit or done becoming true would fail the asserts below.
        Thread.sleep(100);
        Helpers.idle();

        assertEquals(3, hits.get());
        assertFalse(done[0]);
    }
}
