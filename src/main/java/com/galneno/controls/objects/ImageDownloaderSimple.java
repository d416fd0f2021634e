package com.galneno.controls.objects;

import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads an image url to its cache file (LocalFiles.GetTempFileByUrl) on a background thread
 * and runs a callback on the UI thread when the file is ready. It sets no view itself.
 */
public class ImageDownloaderSimple {

    private static final String TAG = "ImageDownloaderSimple";
    public static int MAX_RETRIES = 3;

    private static final ExecutorService executor = Executors.newFixedThreadPool(ImageDownloader.DEFAULT_MAX_THREADS);
    // Instances with a download running; StopAllDownloads walks this list.
    private static final ArrayList<ImageDownloaderSimple> downloaders = new ArrayList<>();

    public File localFile;
    // Bumped by each download and by Stop, so a replaced or stopped download ends quietly.
    private volatile int session = 0;
    private volatile Call call;

    /**
     * @param keep_in_cache an earlier downloaded file of the url is used as is
     * @param onFinish      runs on the UI thread once localFile holds the image; may be null
     */
    public ImageDownloaderSimple DownloadImage(final String url, boolean keep_in_cache, final Runnable onFinish) {
        if (Strings.isEmptyOrNull(url)) return this;

        localFile = LocalFiles.GetTempFileByUrl(url);
        final int mine = ++session;

        if (keep_in_cache && localFile.exists() && localFile.length() > 0) {
            if (onFinish != null) Threads.RunOnUI(onFinish);
            return this;
        }

        synchronized (downloaders) { downloaders.add(this); }
        executor.execute(() -> {
            int tries = 0;
            try {
                while (mine == session && tries++ < MAX_RETRIES) {
                    if (Download(url)) {
                        if (onFinish != null && mine == session) Threads.RunOnUI(onFinish);
                        return;
                    }
                    Thread.sleep(ImageDownloader.WAIT_FOR_RETRY);
                }
            } catch (InterruptedException ignored) {
            } finally {
                synchronized (downloaders) { downloaders.remove(this); }
            }
        });
        return this;
    }

    private boolean Download(String url) {
        File file = localFile;
        File temp = new File(file.getPath() + ".downloading");
        try {
            call = Remote.GetClient().newCall(new Request.Builder().url(url).build());
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, url + ": HTTP " + response.code());
                    return false;
                }
                try (BufferedSink sink = Okio.buffer(Okio.sink(temp))) {
                    sink.writeAll(response.body().source());
                }
            }
            file.delete();
            return temp.renameTo(file);
        } catch (Exception ex) {
            Log.e(TAG, url + ": " + Strings.NullToEmpty(ex.getMessage()));
            return false;
        } finally {
            temp.delete();
        }
    }

    public File downloadedFile() {
        return localFile;
    }

    public void Stop() {
        session++;
        Call running = call;
        if (running != null) running.cancel();
    }

    /**
     * Each download counts its own retries, so reusing an instance does not need this.
     */
    public void ResetCounters() {
    }

    public static void StopAllDownloads() {
        ArrayList<ImageDownloaderSimple> running;
        synchronized (downloaders) { running = new ArrayList<>(downloaders); }
        for (ImageDownloaderSimple downloader : running) downloader.Stop();
    }
}
