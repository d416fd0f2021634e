package com.galneno.controls.statics;

import android.os.StrictMode;

public class Network {

    /** Lifts the StrictMode thread policy, so network calls may run on the main thread. */
    public static void AllowNetworkOnMainThread() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}
