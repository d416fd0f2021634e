package com.galneno.controls.statics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Threads {

    // Daemon threads, so idle background threads never keep the process alive.
    private static final ThreadFactory FACTORY = r -> { Thread t = new Thread(r, "background"); t.setDaemon(true); return t; };

    /** Runs one task at a time, in the order given. */
    public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(FACTORY);

    /** Used by RunOnBackground; runs tasks in parallel until set to SERIAL_EXECUTOR. */
    public static Executor executor = Executors.newCachedThreadPool(FACTORY);

    private static final Handler handler_ui = new Handler(Looper.getMainLooper());

    /** A Handler on its own looping background thread, for repeated or delayed background work. */
    public static final Handler handler_background;
    static {
        HandlerThread thread = new HandlerThread("handler_background");
        thread.setDaemon(true);
        thread.start();
        handler_background = new Handler(thread.getLooper());
    }

    public static void RunOnBackground(Runnable runnable) { executor.execute(runnable); }

    /** Always posted to the main looper, even from the UI thread, so it runs after the caller returns. */
    public static void RunOnUI(Runnable runnable) { handler_ui.post(runnable); }
    public static void RunOnUI(Runnable runnable, long delay) { handler_ui.postDelayed(runnable, delay); }
    public static void RunOnUIDelayed(Runnable runnable, long delay) { handler_ui.postDelayed(runnable, delay); }

    /** Gives the current thread a Looper if it has none, so Handlers and toasts can be created on it. */
    public static void PrepareLooper() { if (Looper.myLooper() == null) Looper.prepare(); }

    public static boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }
}
