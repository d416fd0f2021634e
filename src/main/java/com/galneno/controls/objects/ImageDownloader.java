/*
 * Loads an image from an http or https URL into an ImageView, keeping a cached copy in a local
 * file and decoding a bitmap sized to the view or the screen. DownloadImage rewrites the URL, tags
 * the view with it, and asks ValidateImage about the cached file; a missing or undecodable file
 * makes DownloadIt submit a DownloadThread to a shared static pool, whose DownloadProcess streams
 * the body into a ".downloading" file and renames it. A successful transfer posts a second
 * validation to the main-looper handler, which shows the bitmap and runs the finish callbacks. Two
 * static lists, guarded by synchronized blocks, record busy instances and in-flight URLs, so a
 * second request for the same URL waits and rechecks after WAIT_FOR_RETRY. Every DownloadImage
 * call counts against session_max_retries, and a stopped instance does nothing until
 * ResetCounters.
 */
package com.galneno.controls.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * An instance serves one target at a time; retries re-enter DownloadImage on the same instance, so
 * retryCounter, initialTag and localFile carry over between calls.
 */
public class ImageDownloader {

    /**
     * Default copied into session_max_retries when an instance is created; LogThreadStop also
     * prints it.
     */
    public static int MAX_RETRIES = 5;
    private static final boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
    public static final int DEFAULT_MAX_THREADS = 7;
    /**
     * Size used when StopAllDownloads rebuilds the pool; a value of 0 makes DownloadImage call
     * InitializeStatics.
     */
    public static int MAX_THREADS = DEFAULT_MAX_THREADS;
    /**
     * Delay in milliseconds before a recheck, and also the fallback when CheckAgainLater gets a
     * delay of zero or less.
     */
    public static long WAIT_FOR_RETRY = 1000L;
    /**
     * Connect timeout in milliseconds; the read timeout is twice this, so 12000 gives 24000.
     */
    public static int CONNECTION_TIMEOUT = 12000;
    public static int INITIAL_CONNECTION_TIMEOUT = 3500;
    private static final String TAG = "ImageDownloader";

    // Divisors applied to the view size and the screen size when decoding the bitmap
    public static int IMAGE_VIEW_SIZE_DENOMINATOR = 2;
    /**
     * Instances copy both divisors when created, so later changes reach only new instances unless
     * setSessionDenominators is called.
     */
    public static int IMAGE_SCREEN_SIZE_DENOMINATOR = 3;

    /**
     * One pool shared by every instance; setMaxThreads and StopAllDownloads replace it.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(DEFAULT_MAX_THREADS);
    /**
     * Instances with a submitted download: DownloadIt adds them, RemoveFromDownloaders takes them
     * out, and StopAllDownloads stops a snapshot of them.
     */
    private static final ArrayList<ImageDownloader> downloaders = new ArrayList<>();
    /**
     * URLs currently being fetched by any instance; DownloadIt adds each at most once, and
     * ValidateImage uses it to return IS_DOWLOADING to other instances asking for the same URL.
     */
    private static final ArrayList<String> downloading_url = new ArrayList<>();
    /**
     * Counts finalizations between explicit System.gc() calls in finalize.
     */
    private static int GARBAGE_COLLECTOR_COUNTER = 0;

    // Override the scheme of the requested urls
    public static boolean FORCE_HTTP = false;
    /**
     * Checked before FORCE_HTTP in every branch of DownloadImage, so it wins when both are set.
     */
    public static boolean FORCE_HTTPS = false;
    /**
     * Enables the verbose per-step log lines.
     */
    public static boolean DEBUG = false;

    /**
     * Passed back as arg1 of the Message handed to onFinishCallback.
     */
    public int intTag;
    private ImageView viewTarget = null;
    /**
     * The rewritten URL of the latest request; it keys downloading_url and derives the default
     * cache file.
     */
    private String imageUrl = "";
    /**
     * Cache file for imageUrl; its path plus ".downloading" marks a transfer in progress.
     */
    private File localFile;
    private boolean compressImageSize = true;
    /**
     * Zero means derive the decode width from the view or screen size.
     */
    private int preferredWidth = 0;
    private int preferredHeight = 0;
    private boolean fadeInEffect = false;
    private int view_denominator = IMAGE_VIEW_SIZE_DENOMINATOR;
    private int screen_denominator = IMAGE_SCREEN_SIZE_DENOMINATOR;
    /**
     * Both finish hooks run only after a bitmap decodes successfully and has been set on the view.
     */
    public Handler.Callback onFinishCallback = null;
    public Runnable onFinishRunnable = null;
    /**
     * Filled from the decoded bitmap on success, otherwise left as before.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int downloadingDrawableResourceId = 0;
    public boolean manageNonUTFUrls = DEFAULT_MANAGE_NON_UTF_URLS;
    /**
     * Last bitmap decoded by ValidateImage; set to null when a decode fails.
     */
    public Bitmap downloadedBitmap = null;

    /**
     * Compared with retryCounter, which grows on every DownloadImage call, the first included.
     */
    public int session_max_retries = MAX_RETRIES;

    /**
     * Outcome of inspecting the cache file and the target view's ownership.
     */
    public enum ValidateResult {
        TARGET_LOST,
        IS_OK,
        DOES_NOT_EXIST,
        IS_CORRUPTED,
        IS_DOWLOADING
    }

    /**
     * URL the view was tagged with when this request began; a different tag later means the view
     * now belongs to another request, so results are dropped as TARGET_LOST.
     */
    private String initialTag = null;
    private int retryCounter = 0;
    /**
     * Rebuilt on every DownloadImage call and posted by CheckAgainLater to repeat that call.
     */
    private Runnable runnableRecheck;
    private DownloadThread thread = null;
    private Future<?> future = null;
    /**
     * Set by Stop or by an interrupted transfer; every entry point checks it through
     * CheckThreadStop.
     */
    private boolean threadStopped = false;
    /**
     * Bound to the main looper so retries and post-download validation, which touch the ImageView,
     * run on the UI thread.
     */
    private final Handler thread_handler;

    /**
     * Set when the cache file looks like a 503 page; later downloads then go through
     * Remote.AnonymizeUrl.
     */
    private boolean use_anonymizer = false;

    /**
     * Requires Application.context to be set before the first instance is created.
     */
    public ImageDownloader() {
        thread_handler = new Handler(Application.context.getMainLooper());
    }

    /**
     * Restores timeouts and retries to their defaults; the screen divisor falls back to 4 here,
     * not to its initial 3, and the pool itself is not rebuilt.
     */
    private void InitializeStatics() {
        MAX_THREADS = DEFAULT_MAX_THREADS;
        session_max_retries = 5;
        WAIT_FOR_RETRY = 1000L;
        CONNECTION_TIMEOUT = 12000;
        INITIAL_CONNECTION_TIMEOUT = 3500;

        if (IMAGE_VIEW_SIZE_DENOMINATOR <= 0)
            IMAGE_VIEW_SIZE_DENOMINATOR = 2;

        if (IMAGE_SCREEN_SIZE_DENOMINATOR <= 0)
            IMAGE_SCREEN_SIZE_DENOMINATOR = 4;
    }

    /**
     * Creates a new pool for later submissions; the previous pool finishes its tasks and shuts down.
     */
    public static void setMaxThreads(int max) {
        MAX_THREADS = max;
        // The new pool is installed before the old one is shut down, so a submission in between
        // goes to the new pool instead of a shut-down one; max must be positive or
        // newFixedThreadPool throws.
        ExecutorService previous = executorService;
        executorService = Executors.newFixedThreadPool(max);
        previous.shutdown();
    }

    /**
     * The given file replaces the derived cache path and stays set on the instance for later
     * calls.
     */
    public ImageDownloader DownloadImage(ImageView target, String url, File downloadTo) {
        localFile = downloadTo;
        return DownloadImage(target, url);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, File downloadTo, Runnable onFinish) {
        this.onFinishRunnable = onFinish;
        return DownloadImage(target, url, downloadTo);
    }

    public ImageDownloader DownloadImage(ImageView target, String url) {
        return DownloadImage(target, url, false);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, Runnable onFinish) {
        this.onFinishRunnable = onFinish;
        return DownloadImage(target, url, false);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, Handler.Callback onFinish) {
        onFinishCallback = onFinish;
        return DownloadImage(target, url, false);
    }

    /**
     * These overloads all reach the seven-argument form; options not passed come from instance
     * fields, so values from setters or an earlier call persist.
     */
    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload) {
        return DownloadImage(target, url, forceDownload, compressImageSize);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload, boolean compress) {
        return DownloadImage(target, url, forceDownload, compress, preferredWidth, preferredHeight);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload, boolean compress, int prefferedWidth, int preferredHeight) {
        return DownloadImage(target, url, forceDownload, compress, prefferedWidth, preferredHeight, fadeInEffect);
    }

    /**
     * Main entry point, re-entered by runnableRecheck for retries; it always returns this, and the
     * bitmap arrives asynchronously.
     */
    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload,
                                         boolean compress, int preferredWidth, int preferredHeight, boolean showFadeIn) {

        Threads.PrepareLooper();
        // Drops any pending recheck so at most one retry is scheduled per instance.
        thread_handler.removeCallbacksAndMessages(null);

        if (Strings.isEmptyOrNull(url)) {
            if (DEBUG)
                Log.e(TAG, "Empty image url");
            return this;
        }

        // The scheme test is case-sensitive, so "HTTP:" is rejected here, while the force rewrites
        // below compare in lower case.
        if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("//")) {
            if (DEBUG)
                Log.e(TAG, "IMAGE " + url +": Invalid image url");
            return this;
        }

        // A stopped instance also deletes its files here and returns until ResetCounters clears
        // the flag.
        if (CheckThreadStop()) {
            return this;
        }

        if (target == null) {
            if (DEBUG)
                Log.e(TAG, "IMAGE " + url +": Target view is null");
            return this;
        }

        if (MAX_THREADS == 0)
            InitializeStatics();

        if (!LocalFiles.isInitialized()) {
            LocalFiles.Initialize();
        }

        if (url.startsWith("//")) {
            if (FORCE_HTTPS) {
                url = "https:" + url;
            } else if (FORCE_HTTP) {
                url = "http:" + url;
            } else {
                // Default https
                url = "https:" + url;
            }
        }

        if (FORCE_HTTPS && url.toLowerCase().startsWith("http://")) {
            url = "https://" + url.substring(7);
        } else if (FORCE_HTTP && url.toLowerCase().startsWith("https://")) {
            url = "http://" + url.substring(8);
        }

        if (DEBUG)
            Log.e(TAG, "IMAGE " + url +": Final image url= " + url);

        try {

            // initialTag still holds the previous call's URL here; if another request has
            // re-tagged the view since, this instance gives up.
            if (initialTag != null && target.getTag(R.string.tag_file_downloader) != null &&
                    !initialTag.equals(target.getTag(R.string.tag_file_downloader).toString())) {
                Log.d(TAG, "Target lost for " + url);

                return this;
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        // With session_max_retries of 5, calls one to five proceed and the sixth quits; a new URL
        // does not reset the count.
        retryCounter++;
        if (retryCounter > session_max_retries) {

            if (DEBUG)
                Log.e(TAG, "IMAGE " + url +": Maximum retries limit " +
                        session_max_retries + " reached. Quiting downloading");
            return this;
        }

        if (retryCounter > 1)
            Log.e(TAG, "IMAGE " + url +": Rechecking number " + String.valueOf(retryCounter));

        try {
            // The tag is written first so that initialTag, read back below, matches what
            // ValidateImage later compares.
            target.setTag(R.string.tag_file_downloader, url);
            viewTarget = target;
            // A cache file that came from the previous url does not serve a new one.
            if (localFile != null && imageUrl != null && !imageUrl.equals(url) && localFile.equals(LocalFiles.GetTempFileByUrl(imageUrl)))
                localFile = null;
            imageUrl = url;
            compressImageSize = compress;

            this.preferredWidth = preferredWidth;
            this.preferredHeight = preferredHeight;

            initialTag = target.getTag(R.string.tag_file_downloader).toString();
            final String imageUrlFinal = url;

            // The recheck calls the six-argument overload, so its fade setting comes from
            // fadeInEffect rather than from showFadeIn.
            runnableRecheck = () -> {
                thread_handler.removeCallbacksAndMessages(null);
                if (CheckThreadStop())
                    return;

                Threads.PrepareLooper();
                try {
                    DownloadImage(target, imageUrlFinal, forceDownload, compress, preferredWidth, preferredHeight);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            };

            try {
                // Shows the placeholder at once; a failure here must not stop the request.
                viewTarget.setImageResource(downloadingDrawableResourceId);
            } catch (Exception ignored) {

            }

            if (localFile == null)
                localFile = LocalFiles.GetTempFileByUrl(imageUrl);

            // A forced download still validates first, so an existing cached image is shown and
            // its callbacks run before the new copy is fetched; only a transfer in progress defers
            // it.
            if (forceDownload) {
                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": Force download is set");

                if (ValidateImage() == ValidateResult.IS_DOWLOADING) {
                    CheckAgainLater(WAIT_FOR_RETRY);
                } else {
                    DownloadIt();
                }

            } else {
                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": No force download is set");

                // IS_OK has already put the bitmap on the view inside ValidateImage; TARGET_LOST
                // needs no work.
                switch (ValidateImage(showFadeIn)) {
                    case IS_OK:
                    case TARGET_LOST:
                        break;
                    case DOES_NOT_EXIST:
                    case IS_CORRUPTED:
                        DownloadIt();
                        break;
                    case IS_DOWLOADING:
                        CheckAgainLater(WAIT_FOR_RETRY);
                        break;
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return this;
    }

    /**
     * When stopped, unregisters the instance and deletes both the cache file and its
     * ".downloading" file so no partial or stale data is reused; a null localFile is absorbed by
     * the empty catches.
     */
    private boolean CheckThreadStop() {
        if (threadStopped) {
            RemoveFromDownloaders();

            try {
                localFile.delete();
            } catch (Exception ignored) {

            }

            try {
                File temp = new File(localFile.toString() + ".downloading");
                temp.delete();
            } catch (Exception ignored) {

            }
        }

        return threadStopped;
    }

    /**
     * Each list is locked separately; DownloadIt adds a URL at most once, so removing one
     * occurrence clears it.
     */
    private void RemoveFromDownloaders() {
        try {
            synchronized (downloaders) {
                downloaders.remove(this);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        try {
            synchronized (downloading_url) {
                if (downloading_url.contains(imageUrl))
                    downloading_url.remove(imageUrl);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Integer division shows 1000 ms as "1 secs" and 500 ms as "0 secs"; earlier posts are removed
     * so only one recheck is pending.
     */
    private void CheckAgainLater(long delay_millis) {
        if (CheckThreadStop())
            return;

        // delay_millis comes in MILLIS
        if (delay_millis <= 0)
            delay_millis = WAIT_FOR_RETRY;

        Log.e(TAG, "IMAGE " + imageUrl + ": Will check again in " +
                String.valueOf((int)(delay_millis / 1000L)) + " secs");

        thread_handler.removeCallbacksAndMessages(null);

        try {
            thread_handler.postDelayed(runnableRecheck, delay_millis);
        } catch (Exception ignored) {
        }
    }

    private ValidateResult ValidateImage() {
        return ValidateImage(false);
    }

    /**
     * Besides classifying the file, the IS_OK path sets the bitmap, runs both finish hooks and
     * unregisters, while the corrupted path deletes the file so the next attempt fetches it again.
     */
    private ValidateResult ValidateImage(boolean showFadeIn) {

        if (initialTag == null) {
            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl + ": Target view is lost");

            return ValidateResult.TARGET_LOST;
        }

        // A view with no tag still counts as owned; only a different tag means it was reused.
        if (viewTarget == null || (viewTarget.getTag(R.string.tag_file_downloader) != null &&
            !initialTag.equals(viewTarget.getTag(R.string.tag_file_downloader).toString()))) {

            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl +": Target view is lost");

            return ValidateResult.TARGET_LOST;
        }

        ValidateResult result = ValidateResult.IS_OK;

        FileInputStream fis = null;

        try {

            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl +": Local file=" + localFile);

            if (!localFile.exists()) {

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl + ": Local file does not exist");

                // The marker file shows a transfer from any instance using this path; the list
                // below catches a same-URL transfer whose marker is not there.
                if (new File(localFile.toString() + ".downloading").exists()) {
                    result = ValidateResult.IS_DOWLOADING;

                    if (DEBUG)
                        Log.e(TAG, "IMAGE " + imageUrl +": Local file is currently downloading (File check)");

                } else if (downloading_url.contains(imageUrl)) {

                    if (DEBUG)
                        Log.e(TAG, "IMAGE " + imageUrl +": Local file is currently downloading (Memory check)");

                    result = ValidateResult.IS_DOWLOADING;
                } else {

                    if (DEBUG)
                        Log.e(TAG, "IMAGE " + imageUrl +": Local file is not downloading");

                    result = ValidateResult.DOES_NOT_EXIST;
                }

                return result;

            } else if (localFile.length() < 400) {
                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": Local file size is too small " +
                            localFile.length());

                String html = LocalFiles.ReadFileContents(localFile).toLowerCase();

                if (html.contains("<title>503 service temporarily unavailable</title>")) {

                    Log.e(TAG, "IMAGE " + imageUrl +": Service unavailable");

                    use_anonymizer = true;
                    throw new Exception("Service unavailable");
                }
            }

            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl +": Local file not exist");

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap compressedBitmap;

            // RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            int original_width;
            // With no preferred width, a 600 px view on a 1080 px screen and divisors 2 and 3
            // gives min(300, 360) = 300; an unmeasured view gives 360.
            if (preferredWidth > 0) {
                original_width = preferredWidth;
            } else {
                if (viewTarget.getWidth() > 0) {
                    original_width = Math.min(viewTarget.getWidth() / view_denominator,
                            Metrics.screenWidth / screen_denominator);
                } else {
                    original_width = Metrics.screenWidth / screen_denominator;
                }
            }

            int original_height;
            if (preferredHeight > 0) {
                original_height = preferredHeight;
            } else {
                if (viewTarget.getHeight() > 0) {
                    original_height = Math.min(viewTarget.getHeight() / view_denominator,
                            Metrics.screenHeight / screen_denominator);
                } else {
                    original_height = Metrics.screenHeight / screen_denominator;
                }
            }

            // Both bounds must be positive for a sampled decode; divisors larger than the
            // dimension give 0 and fall back to a full decode.
            boolean customSizeIsPassed = original_width > 0 && original_height > 0;

            if (compressImageSize && customSizeIsPassed) {

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": Compress image instruction passed");

                // The target bounds are handed to Bitmaps.decodeSampledBitmap with the RGB_565
                // options.
                compressedBitmap = Bitmaps.decodeSampledBitmap(options, localFile, original_width, original_height);

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": Bitmap after compression is " +
                        (compressedBitmap != null ? "not" : "") + " null");
            } else {

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": No compress image instruction passed. Reading file...");

                // Full-size decode from a stream, which is closed below or in the catch.
                fis = new FileInputStream(localFile);
                compressedBitmap = BitmapFactory.decodeStream(fis, null, options);

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": Bitmap after reading is " +
                        (compressedBitmap != null ? "not" : "") + " null");
            }

            downloadedBitmap = compressedBitmap;

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {

                }
            }

            // A null decode means the bytes are not an image.
            result = compressedBitmap == null ? ValidateResult.IS_CORRUPTED: ValidateResult.IS_OK;

            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl +": Bitmap validation is " +
                        (result == ValidateResult.IS_OK ? "OK" : "IS_CORRUPTED"));

            final ValidateResult resultFinal = result;

            if (resultFinal == ValidateResult.IS_OK) {

                // A bitmap already recycled cannot be drawn, so the placeholder is shown instead.
                if (!compressedBitmap.isRecycled()) {

                    if (DEBUG)
                        Log.e(TAG, "IMAGE " + imageUrl +": Bitmap check for recycle is NOT RECYCLED. Setting bitmap to target view.");

                    Bitmaps.SetImageBitmap(viewTarget, compressedBitmap);

                } else {

                    if (DEBUG)
                        Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap check for recycle is RECYCLED. Setting downloading placeholder to target view.");

                    viewTarget.setImageResource(downloadingDrawableResourceId);
                }

                try {
                    imageWidth = compressedBitmap.getWidth();
                    imageHeight = compressedBitmap.getHeight();

                } catch (Exception ignored) {}

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": Fade effect is " + (showFadeIn ? "ON" : "OFF"));

                if(showFadeIn) {

                    // The fade is posted to the UI thread, since this code may run elsewhere when
                    // called directly.
                    Threads.RunOnUI(() -> Animations.FadeIn(viewTarget,300, true));
                }

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl +": Finish runnable " +
                        (onFinishRunnable != null ? "is set. Running now..." : "is not set"));

                if (onFinishRunnable != null) {
                    // Hook exceptions are caught here so they cannot reach the outer catch, which
                    // would mark the good file corrupted and delete it.
                    try {
                        onFinishRunnable.run();
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }

                if (DEBUG)
                    Log.e(TAG, "IMAGE " + imageUrl + ": Finish callback " +
                        (onFinishCallback != null ? "is set. Calling now..." : "is not set"));

                if (onFinishCallback != null) {
                    try {
                        // The callback receives the bitmap as obj and intTag as arg1.
                        Message message = new Message();
                        message.obj = compressedBitmap;
                        message.arg1 = intTag;
                        onFinishCallback.handleMessage(message);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }

                RemoveFromDownloaders();

            } else {

                try {
                    // Deleting the undecodable file makes the next validation report
                    // DOES_NOT_EXIST and download again.
                    localFile.delete();
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            }

        } catch (Exception ex) {

            // Any failure, including the 503 signal, a zero divisor or a null localFile, ends as
            // IS_CORRUPTED with the file deleted.
            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl +": Bitmap validation is IS_CORRUPTED after error " + ex.getMessage());
            result = ValidateResult.IS_CORRUPTED;

            try {
                if (fis != null)
                    fis.close();
            } catch (Exception ignored) {

            }

            try {
                localFile.delete();

            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }

        return result;
    }

    private void DownloadIt() {

        if (CheckThreadStop())
            return;

        if (downloadingDrawableResourceId != 0) {
            try {
                viewTarget.setImageResource(downloadingDrawableResourceId);

            } catch (Exception ignored) {}
        }

        // Interrupts the DownloadThread object kept from an earlier submission before a new one
        // replaces it.
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception ignored) {}
        }

        // The URL is registered before submission so other instances see IS_DOWLOADING
        // immediately.
        synchronized (downloading_url) {
            if (!downloading_url.contains(imageUrl))
                downloading_url.add(imageUrl);
        }

        synchronized (downloaders) {
            if (!downloaders.contains(this))
                downloaders.add(this);
        }

        thread = new DownloadThread();
        // The future is kept so Stop can cancel the running task.
        future = executorService.submit(thread);

    }

    /**
     * Run by the pool as a plain Runnable; the transfer happens on a pool thread and the result is
     * handed back to the main-looper handler.
     */
    private class DownloadThread extends Thread {
        @Override
        public void run() {
            try {
                if (DownloadProcess()) {

                    if (viewTarget != null) {

                        // Clears pending rechecks so a stale retry cannot race the validation
                        // posted below.
                        thread_handler.removeCallbacksAndMessages(null);

                        thread_handler.post(new Runnable() {
                            @Override
                            public void run() {

                                thread_handler.removeCallbacksAndMessages(null);

                                try {
                                    // Removing the URL before validating lets a missing file
                                    // report DOES_NOT_EXIST rather than IS_DOWLOADING.
                                    synchronized (downloading_url) {
                                        downloading_url.remove(imageUrl);
                                    }

                                    switch (ValidateImage(fadeInEffect)) {

                                        case TARGET_LOST:
                                            Log.d(TAG, "Target lost for " + imageUrl);
                                            RemoveFromDownloaders();
                                            break;

                                        case IS_OK:
                                            RemoveFromDownloaders();
                                            break;

                                        case DOES_NOT_EXIST:
                                            Log.d(TAG, "Image does not exists " + imageUrl);
                                            CheckAgainLater(WAIT_FOR_RETRY);
                                            break;

                                        case IS_CORRUPTED:
                                            // No break: a corrupted result falls through and
                                            // schedules a recheck like IS_DOWLOADING.
                                            Log.d(TAG, "Image is corrupted " + imageUrl);

                                        case IS_DOWLOADING:
                                            CheckAgainLater(WAIT_FOR_RETRY);
                                            break;
                                    }

                                } catch (Exception ex) {
                                    ErrorHandler.PrintError(ex);
                                }
                            }
                        });

                    }

                } else {
                    // A failed transfer releases its URL and retries after WAIT_FOR_RETRY;
                    // CheckAgainLater returns at once if the instance was stopped.
                    synchronized (downloading_url) {
                        downloading_url.remove(imageUrl);
                    }
                    CheckAgainLater(WAIT_FOR_RETRY);
                }

            } catch (Exception ex) {

                // Stops detected by this message text are logged quietly; anything else is
                // reported.
                if (ex.getMessage() != null && ex.getMessage().contains("Thread interrupt command send")) {
                    Log.d(TAG, "Thread interrupted");

                } else {
                    ErrorHandler.PrintError(ex);
                }
            }
        }
    }



    /**
     * Returns true only when the whole body was written and renamed into place; the ".downloading"
     * file exists only while bytes are being written.
     */
    private boolean DownloadProcess() {
        if (CheckThreadStop())
            return false;

        boolean hasError = false;
        BufferedSink sink = null;
        Response response = null;
        File temp = null;

        try {

            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl + ": Download process started");

            // Stale copies are removed first so a half-written file from an earlier attempt is
            // never read.
            localFile.delete();
            temp = new File(localFile.getPath() + ".downloading");
            temp.delete();

            String url = imageUrl;

            if (use_anonymizer)
                url = Remote.AnonymizeUrl(imageUrl);

            if (use_anonymizer)
                Log.d(TAG, "Using anonymizer -> " + url);

            // Encoding is applied after anonymizing, so it covers the final URL.
            if (manageNonUTFUrls) {
                url = Strings.encodeFullUrl(url);
            }

            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl + ": Downloading " + url);

            // Identity encoding asks for the bytes as stored, and the connection is closed after
            // the response.
            Request request = new Request.Builder()
                    .addHeader("connection","close")
                    .addHeader("Accept-Encoding","identity")
                    .url(url)
                    .build();

            OkHttpClient client = Remote.GetClient();
            // The derived client shares Remote's connection pool; automatic retry is off because
            // retries are driven by CheckAgainLater.
            client = client.newBuilder()
                    .connectionPool(Remote.GetConnectionPool())
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();

            response = client.newCall(request).execute();
            sink = Okio.buffer(Okio.sink(temp));
            // The body is stored whatever the HTTP status; ValidateImage later rejects bodies that
            // do not decode.
            sink.writeAll(response.body().source());
            sink.close();

            // A stop during the transfer throws here, so the temp file is dropped before it could
            // be renamed.
            if (CheckThreadStop())
                throw Remote.EXCEPTION_THREAD_STOPPED;

            // The rename makes the complete file appear under localFile in one step, so readers
            // never see a partial image.
            temp.renameTo(localFile);

        } catch (Exception ex) {

            // A timeout only retries, while an interrupt or stop sets threadStopped, which ends
            // the instance's retries.
            if (ex instanceof SocketTimeoutException) {
                Log.e(TAG, "IMAGE " + imageUrl + ": Socket Timeout. Retrying...");
            } else if (ex.equals(Remote.EXCEPTION_THREAD_STOPPED) || ex instanceof InterruptedIOException) {
                Log.e(TAG, "IMAGE " + imageUrl +": Download thread stopped");
                LogThreadStop(ex);
                threadStopped = true;
            } else {
                Log.e(TAG, "IMAGE " + imageUrl + ": Error downloading. " + Strings.NullToEmpty(ex.getMessage()));
                ErrorHandler.PrintError(ex);
            }

            hasError = true;

        } finally {

            // Closing again is harmless after the normal close and releases the sink when writeAll
            // threw.
            try {
                if (sink != null) {
                    sink.close();
                    sink = null;
                }

            } catch (Exception ignored) { }

            try {
                if (response != null) {
                    response.body().close();
                    response = null;
                }
            } catch (Exception ignored) {}

            // After a successful rename nothing remains under the temp name; otherwise this
            // removes partial data.
            if (temp != null)
                temp.delete();

            if (DEBUG)
                Log.e(TAG, "IMAGE " + imageUrl + ": Download process finished" +
                    (hasError ? " with error" : ""));
        }

        return !hasError;
    }

    /**
     * Used by the recheck and by the post-download validation, as well as by later calls that do
     * not pass a fade flag.
     */
    public ImageDownloader setFadeEffect(boolean fade) {
        fadeInEffect = fade;

        return this;
    }

    /**
     * cancel(true) interrupts the pool thread running the task; the instance then stays stopped
     * until ResetCounters.
     */
    public void Stop() {
        try {
            if (thread != null)
                thread.interrupt();
            if (future != null)
                future.cancel(true);

        } catch (Exception ignored) {
            Log.e(TAG, "Cannot interrupt thread");
        }

        threadStopped = true;
        CheckThreadStop();
    }

    /**
     * Stops every registered instance, clears the url registry and replaces the pool. The old
     * pool is shut down with shutdownNow; in debug mode the number of tasks that never started
     * is logged.
     */
    public static void StopAllDownloads() {
        // A snapshot is iterated because Stop removes each instance from downloaders.
        try {
            ArrayList<ImageDownloader> stopping;
            synchronized (downloaders) {
                stopping = new ArrayList<>(downloaders);
            }
            for(int i = 0; i < stopping.size(); i++) {
                try {
                    stopping.get(i).Stop();
                } catch (Exception ignored) {}
            }

            synchronized (downloading_url) {
                downloading_url.clear();
            }

            // shutdownNow interrupts running tasks and returns those never started, whose count is
            // logged.
            if (Application.isDebugMode()) {
                try {
                    Log.e(TAG, "Running threads: " +
                        executorService.shutdownNow().size() +
                        " - Downloaders: " + downloaders.size());
                } catch (Exception ignored) {
                }
            } else {
                executorService.shutdownNow();
            }


            // Later downloads go to this fresh pool of MAX_THREADS.
            executorService = Executors.newFixedThreadPool(MAX_THREADS);

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Returns the cache path, which may not exist yet or may have been deleted after a failure.
     */
    public File downloadedFile() {
        return localFile;
    }

    /**
     * Needed to reuse an instance after Stop or after the retry limit was reached.
     */
    public void ResetCounters() {
        retryCounter = 0;
        threadStopped = false;
    }

    /**
     * A zero divisor makes ValidateImage divide by zero, which is caught and treated as
     * IS_CORRUPTED.
     */
    public ImageDownloader setSessionDenominators(int viewDenominator, int screenDenominator) {

        view_denominator = viewDenominator;
        screen_denominator = screenDenominator;

        return this;
    }

    /**
     * Zero in either dimension means derive it from the view or screen.
     */
    public ImageDownloader setPreferredDimensions(int imageWidth, int imageHeight) {

        preferredWidth = imageWidth;
        preferredHeight = imageHeight;

        return this;
    }

    /**
     * The first attempt counts, so 1 allows a single call and no retries.
     */
    public ImageDownloader setSessionMaxRetries(int maxRetries) {

        session_max_retries = maxRetries;

        return this;
    }

    /**
     * With 10 registered instances System.gc() runs on every fifth finalization; with 0 or 1,
     * size/2 is 0, so every finalization triggers it.
     */
    @Override
    protected void finalize() throws Throwable {
        CheckThreadStop();

        GARBAGE_COLLECTOR_COUNTER++;

        if (GARBAGE_COLLECTOR_COUNTER >= downloaders.size() / 2) {
            GARBAGE_COLLECTOR_COUNTER = 0;
            System.gc();
        }

        if (downloaders.size() <= 0) {
            // With no download registered, idle connections in the shared pool are closed.
            Remote.GetConnectionPool().evictAll();
        }

        super.finalize();
    }

    /**
     * Prints the retry count against the global MAX_RETRIES, not the session limit.
     */
    private void LogThreadStop(Exception ex) {
        String msg = new StringBuilder().append("Image thread stopped.\nurl: ")
                .append(Strings.NullToEmpty(imageUrl)).append("\nretry: ").append(retryCounter)
                .append("/").append(MAX_RETRIES).append("\nerror: ")
                .append(ex != null ? ex.toString() : "none").toString();

        Log.d(TAG, msg);
    }

    /**
     * Shown while loading and when a decoded bitmap turns out to be recycled.
     */
    public ImageDownloader setPlaceholder(int resourceId) {
        this.downloadingDrawableResourceId = resourceId;

        return this;
    }

}
