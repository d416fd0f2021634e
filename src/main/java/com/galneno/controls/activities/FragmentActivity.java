/*
 * Base screen on the fragment-capable activity class with the shared lifecycle hooks.
 * Application.ActivityLoaded is called on create and resume, and Application.ActivityClosed on
 * pause. On create, Metrics is initialized on a background thread if needed; otherwise its display
 * metrics runnable runs at once. onUserScan is an empty method that subclasses can override.
 */
package com.galneno.controls.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {

    //region Override Functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.ActivityLoaded(this);

        // Until Metrics reports initialized, creation starts Initialize in the background.
        // Afterwards only the display metrics runnable runs, directly on this thread.
        if(!Metrics.isInitialized()) {
            Threads.RunOnBackground(new Runnable() {@Override public void run() {Metrics.Initialize();} });
        } else Metrics.run_get_display_metrics.run();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change can alter screen dimensions, so the display metrics are refreshed
        // on the UI thread.
        Threads.RunOnUI(Metrics.run_get_display_metrics);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Application.ActivityClosed(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Application.ActivityLoaded(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //endregion Override Functions

    //region Other Functions
    public void onUserScan(String barcode) {}
    //endregion Other Functions
}
