package com.galneno.controls.statics;

import android.os.Build;

import com.galneno.controls.objects.Remote;

import java.util.Map;

public class ErrorHandler {

    public static final String TAG = "ERROR_HANDLER";

    /** Where PostError and PostApplicationUnhandledError send their reports; nothing is sent while it is empty. */
    public static String ERROR_URL = null;

    /** Logs the stack trace and returns it, so callers can log or show the same text. */
    public static String PrintError(Throwable e) {
        String trace = android.util.Log.getStackTraceString(e);
        Log.e(TAG, trace);
        return trace;
    }

    public static void PostError(Exception e) { PostError(e, null); }

    /** Prints the error, then posts it with the extra text (such as the response that failed to parse) on a background thread. */
    public static void PostError(final Exception e, final String extra) {
        final String trace = PrintError(e);
        Threads.RunOnBackground(() -> Post(String.valueOf(e), extra, trace));
    }

    /** Posts on the calling thread, since the process may end right after the uncaught-exception handler. */
    public static void PostApplicationUnhandledError(Throwable t, String extra) {
        Post("UNHANDLED " + t, extra, android.util.Log.getStackTraceString(t));
    }

    private static void Post(String subject, String extra, String trace) {
        if (Strings.isEmptyOrNull(ERROR_URL)) return;
        try {
            Map<String, String> params = Remote.GetDefaultNameValuePairs();
            params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            params.put("device", Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT);
            params.put("error_sub", subject);
            params.put("error_message", Strings.NullToEmpty(extra));
            params.put("stack", trace);
            Remote.GetRemoteData(ERROR_URL, params);
        } catch (Exception ex) { Log.e(TAG, "Posting the error failed: " + ex); }
    }
}
