package com.galneno.controls.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that can size itself to hold all its rows, e.g. inside a scroll view.
 */
public class nvkGridView extends GridView {
    public enum STYLE {
        NORMAL,
        WRAP_CONTENTS,
    }

    public STYLE style = STYLE.NORMAL;
    // Pixels added below the rows in WRAP_CONTENTS.
    public int extraHeight = 0;

    public nvkGridView(Context context) {
        super(context);
    }

    public nvkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public nvkGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int w, int h) {
        if (style == STYLE.WRAP_CONTENTS) {
            // As in nvkListView: a limit large enough that every row fits.
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + extraHeight);
        } else {
            super.onMeasure(w, h);
        }
    }
}
