/*
 * Base screen on the AppCompat activity class that hooks into the lifecycle. Each create and
 * resume calls Application.ActivityLoaded and each pause calls Application.ActivityClosed.
 * Creation also initializes Metrics on a background thread, or refreshes the display metrics when
 * Metrics is already initialized. onUserScan does nothing here and exists for subclasses to
 * override.
 */
package com.galneno.controls.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {

    //region Override Functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.ActivityLoaded(this);

        // Initialization goes to a background thread while Metrics is uninitialized. After that,
        // each creation just reruns the display metrics runnable inline.
        if(!Metrics.isInitialized()) {
            Threads.RunOnBackground(new Runnable() {@Override public void run() {Metrics.Initialize();} });
        } else Metrics.run_get_display_metrics.run();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display metrics are posted to the UI thread again because orientation or window size
        // may have changed.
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
    //endregion
}
