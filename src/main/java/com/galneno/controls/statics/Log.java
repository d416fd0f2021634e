package com.galneno.controls.statics;

/**
 * Wraps android.util.Log; null tags and messages are logged as "null" instead of failing.
 */
public class Log {

    public static final String TAG = "LOG";

    public static void e(String msg) { e(TAG, msg); }
    public static void e(String tag, String msg) { android.util.Log.e(String.valueOf(tag), String.valueOf(msg)); }
    public static void d(String tag, String msg) { android.util.Log.d(String.valueOf(tag), String.valueOf(msg)); }
}
