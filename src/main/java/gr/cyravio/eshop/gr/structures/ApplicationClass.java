/*
 * Sets up process-wide state when the app starts. onCreate installs a crash handler that reports
 * the error, clears the cache, records the crash time and relaunches MainActivity. It then sets
 * network, image-download, JSON and file-storage settings on library statics, and after that loads
 * preferences, data, the referrer record and the stored user. The file-storage names are assigned
 * and LocalFiles initialized before any preference, referrer or first-run file is read. Static
 * helpers let other classes exit the app, keep the install referrer on disk and switch the
 * launcher icon between activity aliases.
 */
package gr.cyravio.eshop.gr.structures;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Network;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HistoryFragment;
import gr.cyravio.eshop.gr.fragments.PreferencesFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;

import java.io.File;

public class ApplicationClass extends Application {

    public final static String BUILD_STRING = " beta" + " 20180731.1";
    /**
     * Passed to the library at startup, and gates the multidex test and the memory.txt cleanup in
     * onCreate; it keeps its default of false unless assigned before onCreate runs.
     */
    public static boolean DEBUG_MODE;
    public static final String debug_creds = "MDc3NzBkR1Z6ZERwbEpHaHZjQT09CjMxOTQ0";
    public static final String debug_code = "MDc3NzBOREUyTmpZPQozMTk0NA==";

    /**
     * Static handle to the application, used by the helpers below and by other classes such as
     * Banner to reach shared preferences and the package manager.
     */
    public static Context context;
    /**
     * Install referrer text; ManageReferrerRecord restores it from a file or saves a value already
     * set, and leaves it empty rather than null.
     */
    public static String APK_REFERRER;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     */
    public static final Handler handler = new Handler();

    @Override
    public void onCreate() {

        // Assigned before super.onCreate so the static context is already available during the
        // base class's own startup.
        context = this;
        super.onCreate();

        Application.SetDebugMode(DEBUG_MODE);

        // Replaces the handler for every thread and never returns to the default one, because it
        // ends by killing the process. Any uncaught exception therefore relaunches MainActivity.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {

            Log.e("UNCAUGHT EXCEPTION", "UNCAUGHT EXCEPTION");
            // Called before the reporting steps below, which run on whichever thread crashed,
            // including the main thread.
            Network.AllowNetworkOnMainThread();
            ErrorHandler.PrintError(throwable);
            String history = HistoryFragment.GetHistoryList();

            GAnalytics.SendEvent(ApplicationClass.this,
                    "Errors v" + VERSION_INT + " [" + VERSION_CODE + "]",
                    throwable.toString() + (throwable.getMessage() != null ? (" : " + throwable.getMessage()) : ""),
                    history + "\nMemory: " + DataManager.DeviceMemoryDump(), 0L);

            ErrorHandler.PostApplicationUnhandledError(throwable, null);
            LocalFiles.ClearCacheBySize(0);

            SharedPreferences p = context.getSharedPreferences(LocalFiles.SP_USER, Context.MODE_PRIVATE);
            // Defaults to 0 when no crash was recorded, so the first crash always counts as more
            // than 10 seconds after the previous one.
            long lastCrash = p.getLong("last_crash", 0);
            long now = System.currentTimeMillis();
            // commit writes synchronously, so the timestamp reaches disk before the process is
            // killed below; an asynchronous apply could be lost.
            p.edit().putLong("last_crash", now).commit();

            Intent intent = new Intent(context, MainActivity.class);

            // Keep the current screen link unless the previous crash happened within the last 10 seconds
            if (FragmentNavigator.currentFragment != null && (now - lastCrash) > 10000) {
                // Example: crashes at 1000000 ms and 1005000 ms are 5000 ms apart, so the second
                // relaunch gets no crash_link and does not reopen the screen that just crashed
                // twice.
                intent.putExtra("crash_link", FragmentNavigator.currentFragment.BREADCRUMB_LINK);
            }
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK drops the old back stack so the relaunch starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The finally block kills the process even if startActivity throws, so the handler
            // never returns into the failed state.
            try {
                context.startActivity(intent);
            } finally {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // Runs only on API level 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Application.ApplyInsetsToActivities();
        }

        // Network client settings: up to 10 retries 1000 ms apart and a 20000 ms connection
        // timeout, set before Initialize_OK_HTTP below.
        Remote.MAX_RETRIES = 10;
        Remote.CONNECTION_TIMEOUT = 20000;
        Remote.WAIT_FOR_RETRY = 1000L;
        Remote.DIALOG_LAYOUT_ID = R.layout.dialog_network_base;
        Remote.DIALOG_CANCEL_RESOURCE_ID = R.id.network_dialog_cancel;
        // Every request posts app_variant, plus an offer parameter when the user's offers string
        // is non-empty.
        Remote.ExtraPostParams.put("app_variant", "hms");
        if (!Strings.isEmptyOrNull(DataManager.user.GetOffersString())) {
            Remote.ExtraPostParams.put("offer", DataManager.user.GetOffersString());
        }
        Remote.Initialize_OK_HTTP();

        Json.null_to_empty = true;
        ErrorHandler.ERROR_URL = "https://www.store.example/android/errors.php";

        if (DataManager.user != null) {
            DataManager.user.ReadOffers();
            DataManager.user.ValidateOffers();
        }

        Threads.executor = Threads.SERIAL_EXECUTOR;

        DataManager.SetDownloadersMaxThreads();

        // Image downloads use their own settings: 10 retries 1000 ms apart, a 5000 ms initial
        // connection timeout and a 12000 ms general timeout.
        ImageDownloader.MAX_RETRIES = 10;
        ImageDownloader.WAIT_FOR_RETRY = 1000L;
        ImageDownloader.CONNECTION_TIMEOUT = 12000;
        ImageDownloader.IMAGE_VIEW_SIZE_DENOMINATOR = 1;
        ImageDownloader.IMAGE_SCREEN_SIZE_DENOMINATOR = 2;
        ImageDownloader.INITIAL_CONNECTION_TIMEOUT = 5000;
        ImageDownloader.FORCE_HTTPS = false;

        Bitmaps.allow_recycle = false;

        // Assigned before LocalFiles.Initialize. Banner reads the same accountdata file directly
        // by name, so renaming SP_USER separates the two.
        LocalFiles.SP_PREFERENCES = "preferences_data";
        LocalFiles.SP_USER = "accountdata";
        LocalFiles.FILES_PREFIX = "eshop_";
        LocalFiles.Initialize();

        if (DEBUG_MODE) {
            Application.DoMultidexTest();
        }

        PreferencesFragment.ReadPreferences();

        DataManager.Initialize();

        ManageReferrerRecord();

        DataManager.LOW_MEMORY_DEVICE = LowMemoryDevice();
        Log.d("Device Memory", DataManager.LOW_MEMORY_DEVICE ? "Low memory mode" : "Normal mode");

        // Builds its marker path from LocalFiles.FilesDirectory, as do the referrer record and the
        // debug memory file.
        FirstRunCommands();

        DataManager.user.ReadFromSharedPreferences();
        // The login flag is forced off after the stored account is loaded, so each process start
        // begins logged out whatever was saved.
        DataManager.user.isLoggedIn = false;

        // Read from resources once, so DataManager code can use it without a Context.
        DataManager.PRICE_EXHAUSTED_STRING = getString(R.string.exhausted);

        if (DEBUG_MODE) {
            try {
                // In debug mode, deletes any memory.txt left by a previous run; failures are
                // ignored.
                new File(LocalFiles.FilesDirectory + "memory.txt").delete();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads display metrics after each configuration change, such as a rotation.
        Metrics.getDisplayMetrics();
    }

    /**
     * Detects the first launch of each app version with a marker file named init.<VERSION_INT>.
     * For example, version 57 checks init.57; if it is missing, the cache is cleared and the
     * marker created, so later launches of that version skip this. If createNewFile throws,
     * writing "1" to the file is the fallback way to create it.
     */
    private void FirstRunCommands() {
        try {
            File f = new File(LocalFiles.FilesDirectory + "init." + VERSION_INT);
            if (!f.exists()) {
                LocalFiles.ClearCacheBySize(0);
                try {
                    f.createNewFile();
                } catch (Exception e) {
                    LocalFiles.WriteStringToFile(f, "1");
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Keeps the referrer stable across launches. A non-empty value in the hidden file, named from
     * the MD5 of the package name, takes priority over APK_REFERRER, and any non-empty result is
     * written back. If neither has text, or anything throws, APK_REFERRER ends as an empty string.
     */
    public static void ManageReferrerRecord() {
        try {
            File f = new File(LocalFiles.FilesDirectory + "." + LocalFiles.MD5Filename(context.getPackageName()) + ".ref");
            String store = f.exists() ? LocalFiles.ReadFileContents(f) : "";
            if (!Strings.isEmptyOrNull(store)) {
                APK_REFERRER = store;
            }
            if (!Strings.isEmptyOrNull(APK_REFERRER)) {
                LocalFiles.WriteStringToFile(f, APK_REFERRER);
            } else {
                APK_REFERRER = "";
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            APK_REFERRER = "";
        }
    }

    public static void ResetPublicStatics() {
    }

    /**
     * Saves history and trims the cache to the user's configured size, then passes 400 ms to
     * Application.Exit.
     */
    public static void ExitApplication() {
        DataManager.SaveHistory();
        LocalFiles.ClearCacheBySize(PreferencesFragment.CACHE_SIZE);
        Application.Exit(400L);
    }

    /**
     * Switches the launcher entry by enabling one activity alias and disabling the rest; null,
     * empty, default and main all map to MainActivity. Returns false if the name equals the stored
     * one, matches no listed activity, or an error occurs. Returns true only after the components
     * were changed and the name stored.
     */
    public static boolean SetIcon(String icon) {
        try {
            if (Strings.isEmptyOrNull(icon) || Strings.IsEqual(icon, "default") || Strings.IsEqual(icon, "main")) {
                icon = "gr.cyravio.eshop.gr.activities.MainActivity";
            }

            SharedPreferences sp = context.getSharedPreferences("APP_ICON", Context.MODE_PRIVATE);
            // getString returns null before any icon has been stored, so the first call goes on to
            // apply the icon.
            String previous = sp.getString("app_icon", null);

            if (Strings.IsEqual(previous, icon)) {
                return false;
            }

            String[] activities = new String[] {
                    "gr.cyravio.eshop.gr.activities.MainActivity",
                    "gr.cyravio.eshop.gr.activities.AliasChristmas",
                    "gr.cyravio.eshop.gr.activities.AliasBlackFriday",
                    "gr.cyravio.eshop.gr.activities.AliasCyberWeek",
                    "gr.cyravio.eshop.gr.activities.AliasEaster"
            };
            String selected = null;

            PackageManager packageManager = context.getPackageManager();

            for (String activity : activities) {
                if (activity.equals(icon)) {
                    selected = activity;
                    break;
                }
            }
            // Unknown names are rejected before any component is touched, so a bad name never
            // disables the current entry.
            if (selected == null) {
                return false;
            }

            // The chosen component is enabled before the others are disabled, so the launcher is
            // never left with every entry disabled; DONT_KILL_APP keeps the process running.
            packageManager.setComponentEnabledSetting(new ComponentName(context, selected),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            for (String activity : activities) {
                if (!activity.equals(icon)) {
                    try {
                        // Each disable is tried on its own, so one failure does not stop the
                        // others.
                        packageManager.setComponentEnabledSetting(new ComponentName(context, activity),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } catch (Exception ignored) {
                    }
                }
            }

            sp.edit().putString("app_icon", icon).apply();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }

        return true;
    }
}
