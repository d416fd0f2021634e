/*
 * Colours an activity's status bar and resolves colour resource ids through the shared Application
 * context, logging failures instead of throwing.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

public class Colors {

    public static void ColorStatusBar(Activity activity, int color) {
        try {
            // This flag comes first, because the window only paints the status bar colour set next
            // while it draws the system bar backgrounds.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    public static int GetColor(int color_id) { return ContextCompat.getColor(Application.context, color_id); }
}
