package com.galneno.controls.objects;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scroll durations are multiplied by a factor, e.g. 2 scrolls at half speed.
 */
public class cmnScroller extends Scroller {
    private double scroll_factor = 1;

    public cmnScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDurationFactor(double factor) {
        scroll_factor = factor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, (int) (duration * scroll_factor));
    }
}
