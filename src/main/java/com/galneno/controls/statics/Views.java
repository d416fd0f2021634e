package com.galneno.controls.statics;

import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * View and layout helpers. Sizes are in pixels and also take LayoutParams.MATCH_PARENT and
 * WRAP_CONTENT; floats are cut to ints.
 */
public class Views {

    //region Sizes
    private static ViewGroup.LayoutParams Params(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        return lp != null ? lp : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void SetWidth(View v, float width) {
        ViewGroup.LayoutParams lp = Params(v);
        lp.width = (int) width;
        v.setLayoutParams(lp);
    }

    public static void SetHeight(View v, float height) {
        ViewGroup.LayoutParams lp = Params(v);
        lp.height = (int) height;
        v.setLayoutParams(lp);
    }

    public static void setHeight(View v, float height) { SetHeight(v, height); }

    public static void SetHeightWrap(View v) { SetHeight(v, ViewGroup.LayoutParams.WRAP_CONTENT); }

    public static void SetDimensions(View v, float width, float height) {
        ViewGroup.LayoutParams lp = Params(v);
        lp.width = (int) width;
        lp.height = (int) height;
        v.setLayoutParams(lp);
    }

    /** The view must already sit in a layout whose params have margins. */
    public static void setMargin(View v, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        v.setLayoutParams(lp);
    }

    public static void SetMarginTop(View v, int top) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = top;
        v.setLayoutParams(lp);
    }

    public static void setPadding(View v, int padding) { v.setPadding(padding, padding, padding, padding); }

    /** The view must be a child of a LinearLayout. */
    public static void setWeight(View v, float weight) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.weight = weight;
        v.setLayoutParams(lp);
    }

    public static LinearLayout.LayoutParams newLayoutParams(float width, float height) { return new LinearLayout.LayoutParams((int) width, (int) height); }
    public static LinearLayout.LayoutParams newLayoutParams_Match_Wrap() { return newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    public static LinearLayout.LayoutParams newLayoutParams_Match_Match() { return newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }
    public static LinearLayout.LayoutParams newLayoutParams_Wrap_Wrap() { return newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    //endregion Sizes

    //region Measure
    /** Runs onMeasured once, after the next layout pass has given the view its size. */
    public static void MeasureView(final View v, final Runnable onMeasured) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                try { onMeasured.run(); } catch (Exception e) { ErrorHandler.PrintError(e); }
            }
        });
    }

    /** Measures at once: at most the screen width, any height. */
    public static void measureView(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(Metrics.screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    public static void Measure_WrapWrap(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /** Top of child in ancestor's coordinates, summing the tops of the views between them. */
    public static int GetTop(View child, View ancestor) {
        int top = 0;
        View v = child;
        while (v != null && v != ancestor) {
            top += v.getTop();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return top;
    }

    /** True inside a ViewPager page, where tab children are shown. */
    public static boolean isInSubfragment(View v) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            if (p instanceof ViewPager) return true;
        }
        return false;
    }
    //endregion Measure

    //region Scroll
    public static void ScrollToView(ScrollView scroll, View v) { ScrollToView(scroll, v, 0); }

    public static void ScrollToView(final ScrollView scroll, final View v, final int offset) {
        scroll.post(() -> scroll.smoothScrollTo(0, GetTop(v, scroll) + offset));
    }

    public static void ScrollVerticalTo(ScrollView scroll, int y, int duration) {
        ObjectAnimator.ofInt(scroll, "scrollY", y).setDuration(duration).start();
    }

    public static void ScrollHorizontalTo(HorizontalScrollView scroll, int x, int duration) {
        ObjectAnimator.ofInt(scroll, "scrollX", x).setDuration(duration).start();
    }

    public static void ScrollToRight(final HorizontalScrollView scroll) {
        scroll.post(() -> scroll.fullScroll(View.FOCUS_RIGHT));
    }
    //endregion Scroll

    //region Backgrounds
    public static void setBackground(View v, int drawableRes) { setBackground(v, drawableRes, true); }

    /** With keep_padding the view keeps its own padding, which a padded drawable would replace. */
    public static void setBackground(View v, int drawableRes, boolean keep_padding) {
        int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
        v.setBackgroundResource(drawableRes);
        if (keep_padding) v.setPadding(l, t, r, b);
    }

    /** Null removes the background. */
    public static void setBackground(View v, Drawable drawable) { v.setBackground(drawable); }
    //endregion Backgrounds

    //region Text
    public static void SetTextSize(TextView v, float px) { v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px); }
    public static void SetTextSizeSmall(TextView v) { SetTextSize(v, Metrics.TEXT_SIZE_SMALL); }
    public static void SetTextSizeSmallMedium(TextView v) { SetTextSize(v, Metrics.TEXT_SIZE_SMALL_MEDIUM); }

    public static void MakeTextBold(TextView v) { v.setTypeface(v.getTypeface(), Typeface.BOLD); }
    public static void MakeTextNormal(TextView v) { v.setTypeface(Typeface.create(v.getTypeface(), Typeface.NORMAL)); }

    /**
     * Speed in dips per second (the platform default is 30). The platform creates its marquee only
     * when scrolling starts, so the speed is set from a post; without a marquee by then the
     * default speed stays.
     */
    public static void SetMarqueeSpeed(final TextView v, final float speed) {
        v.post(() -> {
            try {
                Field field = TextView.class.getDeclaredField("mMarquee");
                field.setAccessible(true);
                Object marquee = field.get(v);
                if (marquee == null) return;
                Field pixels = marquee.getClass().getDeclaredField("mPixelsPerMs");
                pixels.setAccessible(true);
                pixels.setFloat(marquee, speed * v.getResources().getDisplayMetrics().density / 1000f);
            } catch (Exception ignored) {}
        });
    }
    //endregion Text

    //region Other
    public static void SetViewId(View v, int id) { v.setId(id); }

    /** Clicks on the view stop there and never reach the views below it. */
    public static void ConsumeClick(View v) {
        v.setClickable(true);
        v.setOnClickListener(view -> {});
    }
    //endregion Other
}
