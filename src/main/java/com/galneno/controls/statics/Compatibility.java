package com.galneno.controls.statics;

import android.content.Intent;
import android.os.Build;

import java.io.InputStream;
import java.util.Locale;

public class Compatibility {

    public static final int AndroidAPIVersion = Build.VERSION.SDK_INT;

    public static Intent CopyIntent(Intent intent) { return intent == null ? null : new Intent(intent); }

    /** Drops the data, action and extras, so the intent no longer carries a link to handle. */
    public static void ClearIntent(Intent intent) {
        if (intent == null) return;
        intent.setData(null);
        intent.setAction(null);
        intent.replaceExtras((android.os.Bundle) null);
    }

    public static Locale GetLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Application.context.getResources().getConfiguration().getLocales().get(0)
                : Application.context.getResources().getConfiguration().locale;
    }

    /** This process's log as "logcat -d" prints it; "" when it cannot be read. */
    public static String GetLogCat() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (InputStream in = process.getInputStream()) { return LocalFiles.ReadStream(in); }
        } catch (Exception e) { ErrorHandler.PrintError(e); return ""; }
    }
}
