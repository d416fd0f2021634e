/*
 * Base screen on the plain platform activity class, with the same lifecycle hooks as the other
 * base activities. It reports to Application.ActivityLoaded on create and resume and to
 * Application.ActivityClosed on pause. It initializes Metrics in the background when needed, or
 * else refreshes the display metrics. onUserScan is an empty method for subclasses to override.
 */
package com.galneno.controls.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;

public class Activity extends android.app.Activity {

    //region Override Functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.ActivityLoaded(this);

        // The first branch starts Metrics.Initialize off the UI thread. Once Metrics reports
        // initialized, only the cheaper display metrics refresh runs, synchronously on this
        // thread.
        if(!Metrics.isInitialized()) {
            Threads.RunOnBackground(new Runnable() {@Override public void run() {
                Metrics.Initialize();}});
        } else Metrics.run_get_display_metrics.run();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The screen size may differ after the change, so the display metrics are re-read on the
        // UI thread.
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
    public void onUserScan(String barcode) {
    }
    //endregion Other Functions
}
