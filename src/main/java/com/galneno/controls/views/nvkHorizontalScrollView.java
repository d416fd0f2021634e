package com.galneno.controls.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.galneno.controls.interfaces.CommonViewInterface;

public class nvkHorizontalScrollView extends HorizontalScrollView implements CommonViewInterface {
    // Centres a child narrower than the view; a wider child scrolls as usual.
    public boolean centerContents = false;
    // As in nvkScrollView: unless set, detaching drops all children.
    public boolean keep_contents = false;

    public nvkHorizontalScrollView(Context context) {
        super(context);
    }

    public nvkHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public nvkHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (centerContents && getChildCount() > 0)
            ((FrameLayout.LayoutParams) getChildAt(0).getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!keep_contents) ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        try {
            removeAllViews();
        } catch (Exception ignored) {
        }
    }
}
