package com.galneno.controls.statics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

/**
 * Base application: keeps the application context, the package and version, and the activity on
 * screen in statics. The library's base activities report to ActivityLoaded/ActivityClosed.
 */
public class Application extends android.app.Application {

    //region Statics
    public static Context context;
    /** The activity that was last created or resumed; dropped when it finishes. */
    public static Activity current_activity;
    public static String PACKAGE_NAME;
    /** versionName */
    public static String VERSION_CODE;
    /** versionCode */
    public static int VERSION_INT;
    /** Settings.Secure.ANDROID_ID */
    public static String UUID;
    /** Font file in assets for every nvk text view that sets none of its own. */
    public static String global_font_asset_file;

    private static boolean debug_mode = false;
    private static boolean apply_insets = false;
    //endregion Statics

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        PACKAGE_NAME = getPackageName();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            VERSION_INT = info.versionCode;
            VERSION_CODE = info.versionName;
        } catch (Exception e) { ErrorHandler.PrintError(e); }
        UUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //region Activities
    public static void ActivityLoaded(Activity activity) {
        current_activity = activity;
        // The decor exists from the first onResume on; onCreate's call comes before setContentView.
        if (apply_insets && activity.getWindow().peekDecorView() != null) ApplyInsets(activity.getWindow().getDecorView());
    }

    public static void ActivityClosed(Activity activity) {
        if (current_activity == activity && activity.isFinishing()) current_activity = null;
    }

    /** Finishes the task and ends the process after delay ms. */
    public static void Exit(long delay) {
        Threads.RunOnUI(() -> {
            if (current_activity != null) current_activity.finishAffinity();
            Process.killProcess(Process.myPid());
        }, delay);
    }
    //endregion Activities

    //region Insets
    /** From now on every activity pads its content clear of the system bars and the keyboard. */
    public static void ApplyInsetsToActivities() { apply_insets = true; }

    /** Same for a dialog, on Android 15 and later, where windows are drawn edge-to-edge. */
    public static void ApplyInsetsToDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) ApplyInsets(dialog.getWindow().getDecorView());
    }

    private static void ApplyInsets(View decor) {
        View content = decor.findViewById(android.R.id.content);
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return insets;
        });
        content.requestApplyInsets();
    }
    //endregion Insets

    //region Device
    public static boolean isDebugMode() { return debug_mode; }

    public static void SetDebugMode(boolean debug) { debug_mode = debug; }

    public static boolean LowMemoryDevice() {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }

    /** Loads the class of every activity, service and receiver in the manifest and logs those missing from the dex files. */
    public static void DoMultidexTest() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
            for (ComponentInfo[] list : new ComponentInfo[][] {info.activities, info.services, info.receivers}) {
                if (list == null) continue;
                for (ComponentInfo component : list) {
                    // An activity-alias has no class of its own.
                    if (component instanceof ActivityInfo && ((ActivityInfo) component).targetActivity != null) continue;
                    try { Class.forName(component.name); } catch (ClassNotFoundException e) { Log.e("Multidex", "Missing class " + component.name); }
                }
            }
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }
    //endregion Device
}
