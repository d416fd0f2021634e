/*
 * Base screen on the AppCompat activity class with shared lifecycle hooks. It calls
 * Application.ActivityLoaded on create and resume and Application.ActivityClosed on pause. It also
 * keeps Metrics current: Metrics is initialized on first need and the display metrics are
 * refreshed on later creations and configuration changes. onUserScan is an empty hook that
 * subclasses can override.
 */
package com.galneno.controls.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;

public class ActionBarActivity
        extends androidx.appcompat.app.AppCompatActivity {

    //region Override Functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.ActivityLoaded(this);

        // While Metrics is not yet initialized, Initialize runs on a background thread to keep it
        // off the UI thread. Once it is initialized, the display metrics runnable runs directly
        // here instead.
        if(!Metrics.isInitialized()) {
            Threads.RunOnBackground(new Runnable() {@Override public void run() {Metrics.Initialize();} });
        } else Metrics.run_get_display_metrics.run();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change such as rotation changes the screen size, so the display metrics
        // refresh is queued on the UI thread.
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
