package com.galneno.controls.objects;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Static HTTP layer on one shared OkHttp client. Requests are form POSTs of the given parameters
 * plus ExtraPostParams, retried up to MAX_RETRIES times. A failed request returns
 * DOWNLOADER_ERROR, a stopped one DOWNLOADER_STOPPED, in place of the body.
 */
public class Remote {

    private static final String TAG = "Remote";

    public static final String DOWNLOADER_ERROR = "#!DOWNLOADER_ERROR!#";
    public static final String DOWNLOADER_STOPPED = "#!DOWNLOADER_STOPPED!#";
    // The message is what ImageDownloader looks for to tell a stop from an error.
    public static final Exception EXCEPTION_THREAD_STOPPED = new Exception("Thread interrupt command send");

    // Settings, read by Initialize_OK_HTTP and by each request. Timeouts and waits are in ms.
    public static int MAX_RETRIES = 3;
    public static int CONNECTION_TIMEOUT = 15000;
    public static int FILE_DOWNLOAD_TIMEOUT = 30000;
    public static long WAIT_FOR_RETRY = 1000L;
    // Layout shown while a failed request waits to retry, and the view in it that stops the retries.
    public static int DIALOG_LAYOUT_ID = 0;
    public static int DIALOG_CANCEL_RESOURCE_ID = 0;
    // Sent as the X-Access-Token header.
    public static String DEFAULT_X_ACCESS_TOKEN = "ANDROID";
    // Added to every POST; a parameter of the request itself wins over one with the same name.
    public static final Map<String, String> ExtraPostParams = Collections.synchronizedMap(new LinkedHashMap<>());

    private static OkHttpClient client;
    private static final ConnectionPool connection_pool = new ConnectionPool();
    // Cookies of all responses, kept in memory for later requests and for web views.
    private static final Map<String, Cookie> cookies = new ConcurrentHashMap<>();
    // Limits how many requests run at once; replaced by setMaxThreads.
    private static Semaphore slots = new Semaphore(2);
    // Bumped by StopAllDownloads, so a request waiting to retry knows it was stopped.
    private static volatile int stop_counter = 0;
    private static Dialog network_dialog;

    public static void Initialize_OK_HTTP() {
        client = new OkHttpClient.Builder()
                .connectionPool(connection_pool)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                        for (Cookie c : list) cookies.put(c.domain() + c.path() + "|" + c.name(), c);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> list = new ArrayList<>();
                        for (Cookie c : cookies.values())
                            if (c.expiresAt() > System.currentTimeMillis() && c.matches(url)) list.add(c);
                        return list;
                    }
                })
                .build();
    }

    public static OkHttpClient GetClient() {
        if (client == null) Initialize_OK_HTTP();
        return client;
    }

    public static ConnectionPool GetConnectionPool() {
        return connection_pool;
    }

    public static List<Cookie> GetAllCookies() {
        return new ArrayList<>(cookies.values());
    }

    /**
     * A copy of the url that no cache in between can answer: a time stamp is added to its query.
     */
    public static String AnonymizeUrl(String url) {
        return url + (url.contains("?") ? "&" : "?") + "_=" + System.currentTimeMillis();
    }

    /**
     * A new map for each call, so the caller can add its own parameters.
     */
    public static Map<String, String> GetDefaultNameValuePairs() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device", "android");
        params.put("v", "" + Application.VERSION_INT);
        params.put("uuid", Strings.NullToEmpty(Application.UUID));
        return params;
    }

    /**
     * The default parameters as an encoded query string, without a leading "?".
     */
    public static String DefaultGetParams() {
        HttpUrl.Builder url = new HttpUrl.Builder().scheme("https").host("localhost");
        for (Map.Entry<String, String> e : GetDefaultNameValuePairs().entrySet()) url.addQueryParameter(e.getKey(), e.getValue());
        return Strings.NullToEmpty(url.build().encodedQuery());
    }

    public static String[] FieldNamesToArray(Map<String, String> params) {
        return params == null ? new String[0] : params.keySet().toArray(new String[0]);
    }

    public static boolean isNetworkAvailable() {
        try {
            NetworkInfo info = ((ConnectivityManager) Application.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    public static void setMaxThreads(int max) {
        slots = new Semaphore(max);
    }

    /**
     * Cancels every running request and stops those waiting to retry.
     */
    public static void StopAllDownloads() {
        stop_counter++;
        GetClient().dispatcher().cancelAll();
    }

    public static String GetRemoteData(String url, Map<String, String> params) {
        return GetRemoteData(url, params, DEFAULT_X_ACCESS_TOKEN, null, false, true);
    }

    /**
     * @param header_items names of parameters that are also sent as request headers
     * @param force_ssl    turns an http url into https
     * @param retry        false makes a single attempt
     * @return the response body, or DOWNLOADER_ERROR / DOWNLOADER_STOPPED
     */
    public static String GetRemoteData(String url, Map<String, String> params, String user_token, String[] header_items, boolean force_ssl, boolean retry) {
        try {
            return Execute(BuildRequest(url, params, user_token, header_items, force_ssl), CONNECTION_TIMEOUT, retry, response -> response.body().string());
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return DOWNLOADER_ERROR;
        }
    }

    /**
     * Saves the response body to file; the file is replaced only when the whole body arrived.
     */
    public static boolean DownloadFile(String url, File file, Map<String, String> params, String user_token, int timeout, String[] header_items, boolean retry) {
        try {
            String result = Execute(BuildRequest(url, params, user_token, header_items, false), timeout, retry, response -> Save(response, file));
            return !DOWNLOADER_ERROR.equals(result) && !DOWNLOADER_STOPPED.equals(result);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    /**
     * A plain GET of url into file, in one attempt, on the calling thread.
     */
    public static boolean DownloadFile_Simple(String url, File file) {
        try (Response response = GetClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return false;
            Save(response, file);
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    private interface ResponseReader {
        String Read(Response response) throws IOException;
    }

    private static String Save(Response response, File file) throws IOException {
        File temp = new File(file.getPath() + ".downloading");
        try (BufferedSink sink = Okio.buffer(Okio.sink(temp))) {
            sink.writeAll(response.body().source());
        }
        file.delete();
        if (!temp.renameTo(file)) throw new IOException("Cannot write " + file.getPath());
        return "";
    }

    private static Request BuildRequest(String url, Map<String, String> params, String user_token, String[] header_items, boolean force_ssl) {
        if (force_ssl && url.startsWith("http://")) url = "https://" + url.substring(7);

        Map<String, String> all = new LinkedHashMap<>();
        if (params != null) all.putAll(params);
        synchronized (ExtraPostParams) {
            for (Map.Entry<String, String> e : ExtraPostParams.entrySet()) all.putIfAbsent(e.getKey(), e.getValue());
        }

        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : all.entrySet())
            if (e.getKey() != null) form.add(e.getKey(), Strings.NullToEmpty(e.getValue()));

        Headers.Builder headers = new Headers.Builder();
        if (!Strings.isEmptyOrNull(user_token)) headers.add("X-Access-Token", user_token);
        if (header_items != null)
            for (String name : header_items)
                if (!Strings.isEmptyOrNull(name) && all.get(name) != null) headers.addUnsafeNonAscii(name, all.get(name));

        return new Request.Builder().url(url).headers(headers.build()).post(form.build()).build();
    }

    /**
     * Runs the request until it succeeds, up to MAX_RETRIES times with WAIT_FOR_RETRY between
     * attempts (once when retry is false), and returns what reader makes of the response.
     */
    private static String Execute(Request request, int timeout, boolean retry, ResponseReader reader) {
        OkHttpClient http = GetClient();
        if (timeout != CONNECTION_TIMEOUT)
            http = http.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).build();

        final int stops = stop_counter;
        final Semaphore slot = slots;
        boolean dialog_shown = false;
        try {
            slot.acquire();
            try {
                for (int attempt = 1; ; attempt++) {
                    if (stops != stop_counter) return DOWNLOADER_STOPPED;
                    Call call = http.newCall(request);
                    try (Response response = call.execute()) {
                        if (response.isSuccessful()) return reader.Read(response);
                        Log.e(TAG, request.url() + ": HTTP " + response.code());
                    } catch (IOException ex) {
                        if (call.isCanceled()) return DOWNLOADER_STOPPED;
                        Log.e(TAG, request.url() + ": " + ex);
                    }
                    if (!retry || attempt >= MAX_RETRIES) return DOWNLOADER_ERROR;

                    if (!dialog_shown) dialog_shown = ShowNetworkDialog(true);
                    Thread.sleep(WAIT_FOR_RETRY);
                }
            } finally {
                slot.release();
                if (dialog_shown) ShowNetworkDialog(false);
            }
        } catch (InterruptedException ex) {
            return DOWNLOADER_STOPPED;
        }
    }

    /**
     * Shows or closes the DIALOG_LAYOUT_ID dialog on the current activity; its cancel view stops
     * all requests. Returns whether there is a layout to show.
     */
    private static boolean ShowNetworkDialog(final boolean show) {
        if (DIALOG_LAYOUT_ID == 0) return false;

        Threads.RunOnUI(() -> {
            try {
                if (!show) {
                    if (network_dialog != null) network_dialog.dismiss();
                    network_dialog = null;
                } else if (network_dialog == null && Application.current_activity != null) {
                    network_dialog = new Dialog(Application.current_activity);
                    network_dialog.setContentView(DIALOG_LAYOUT_ID);
                    network_dialog.setCancelable(false);
                    View cancel = network_dialog.findViewById(DIALOG_CANCEL_RESOURCE_ID);
                    if (cancel != null) cancel.setOnClickListener(v -> {
                        StopAllDownloads();
                        ShowNetworkDialog(false);
                    });
                    network_dialog.show();
                }
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        });
        return true;
    }
}
