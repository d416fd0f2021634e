package com.galneno.controls.statics;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size, dip constants and text size presets, all in pixels. The values start from the
 * system metrics when the class loads, so they can be read before Initialize has finished, and
 * follow the application's metrics on every getDisplayMetrics.
 */
public class Metrics {

    /** Preset text sizes, in the order of the TEXT_SIZE_* values. */
    public enum TextSize {
        PICO, PICO_TINY, TINY, TINY_SMALL, SMALL, SMALL_MEDIUM, MEDIUM, MEDIUM_LARGE,
        LARGE, LARGE_BIG, BIG, BIG_ENORMOUS, ENORMOUS, ENORMOUS_GIGA, GIGA
    }

    //region Values
    private static DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    private static boolean initialized = false;

    public static int screenWidth, screenHeight, screenMinDimension, screenWidthDp, screenHeightDp;
    public static boolean isPortrait, isTablet;

    public static int DIPS_01, DIPS_02, DIPS_03, DIPS_04, DIPS_05, DIPS_07, DIPS_08, DIPS_10,
            DIPS_15, DIPS_30, DIPS_35, DIPS_80, DIPS_250;
    // A full touch target is 48dp.
    public static int CLICK_SIZE_TWO_THIRDS, click_size_x0_5;

    public static float TEXT_SIZE_PICO, TEXT_SIZE_PICO_TINY, TEXT_SIZE_TINY, TEXT_SIZE_TINY_SMALL,
            TEXT_SIZE_SMALL, TEXT_SIZE_SMALL_MEDIUM, TEXT_SIZE_MEDIUM, TEXT_SIZE_MEDIUM_LARGE,
            TEXT_SIZE_LARGE, TEXT_SIZE_LARGE_BIG, TEXT_SIZE_BIG, TEXT_SIZE_BIG_ENORMOUS,
            TEXT_SIZE_ENORMOUS, TEXT_SIZE_ENORMOUS_GIGA, TEXT_SIZE_GIGA;
    /** Height of one line of TEXT_SIZE_LARGE text. */
    public static float TEXT_HEIGHT_LARGE;

    public static final Runnable run_get_display_metrics = Metrics::getDisplayMetrics;

    static { getDisplayMetrics(); }
    //endregion Values

    //region Initialize
    public static boolean isInitialized() { return initialized; }

    public static void Initialize() {
        getDisplayMetrics();
        initialized = true;
    }

    /**
     * Reads the application's display metrics (the system's before Application.context is set)
     * and recomputes every value from them.
     */
    public static DisplayMetrics getDisplayMetrics() {
        try {
            metrics = (Application.context != null ? Application.context.getResources() : Resources.getSystem()).getDisplayMetrics();
        } catch (Exception e) { ErrorHandler.PrintError(e); }

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenMinDimension = Math.min(screenWidth, screenHeight);
        screenWidthDp = Math.round(screenWidth / metrics.density);
        screenHeightDp = Math.round(screenHeight / metrics.density);
        isPortrait = screenHeight >= screenWidth;
        isTablet = Math.min(screenWidthDp, screenHeightDp) >= 600;

        DIPS_01 = ConvertDipToPixels(1);
        DIPS_02 = ConvertDipToPixels(2);
        DIPS_03 = ConvertDipToPixels(3);
        DIPS_04 = ConvertDipToPixels(4);
        DIPS_05 = ConvertDipToPixels(5);
        DIPS_07 = ConvertDipToPixels(7);
        DIPS_08 = ConvertDipToPixels(8);
        DIPS_10 = ConvertDipToPixels(10);
        DIPS_15 = ConvertDipToPixels(15);
        DIPS_30 = ConvertDipToPixels(30);
        DIPS_35 = ConvertDipToPixels(35);
        DIPS_80 = ConvertDipToPixels(80);
        DIPS_250 = ConvertDipToPixels(250);
        CLICK_SIZE_TWO_THIRDS = ConvertDipToPixels(32);
        click_size_x0_5 = ConvertDipToPixels(24);

        TEXT_SIZE_PICO = ConvertSpToPixels(8);
        TEXT_SIZE_PICO_TINY = ConvertSpToPixels(9);
        TEXT_SIZE_TINY = ConvertSpToPixels(10);
        TEXT_SIZE_TINY_SMALL = ConvertSpToPixels(11);
        TEXT_SIZE_SMALL = ConvertSpToPixels(12);
        TEXT_SIZE_SMALL_MEDIUM = ConvertSpToPixels(13);
        TEXT_SIZE_MEDIUM = ConvertSpToPixels(14);
        TEXT_SIZE_MEDIUM_LARGE = ConvertSpToPixels(15);
        TEXT_SIZE_LARGE = ConvertSpToPixels(16);
        TEXT_SIZE_LARGE_BIG = ConvertSpToPixels(18);
        TEXT_SIZE_BIG = ConvertSpToPixels(20);
        TEXT_SIZE_BIG_ENORMOUS = ConvertSpToPixels(22);
        TEXT_SIZE_ENORMOUS = ConvertSpToPixels(24);
        TEXT_SIZE_ENORMOUS_GIGA = ConvertSpToPixels(27);
        TEXT_SIZE_GIGA = ConvertSpToPixels(30);
        TEXT_HEIGHT_LARGE = TEXT_SIZE_LARGE * 1.25f;

        return metrics;
    }
    //endregion Initialize

    //region Conversions
    public static int ConvertDipToPixels(float dp) { return Math.round(dp * metrics.density); }

    public static float ConvertSpToPixels(float sp) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics); }

    public static float ConvertPixelsToSp(int px) { return px / metrics.scaledDensity; }
    //endregion Conversions
}
