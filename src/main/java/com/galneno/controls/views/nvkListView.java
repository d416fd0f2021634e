/*
 * A ListView that reports its measurements and scroll position to an optional Events listener and
 * can grow to the full height of its rows. onScrollChanged records the offset and forwards it with
 * the visible and total row counts. onMeasure picks a measuring mode from style and writes the
 * result back into the layout params. When keep_contents is false, detaching from the window runs
 * ForceDestroy, which clears the listener and child views.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

public class nvkListView extends ListView implements CommonViewInterface
{
    public static interface Events
    {
        void Measured();
        /**
         * Receives the computed vertical offset, the first visible adapter position, the number of
         * attached child rows, and the adapter's item count.
         */
        void Scrolled(int scroll_y, int first_visible_pos, int visible_items, int total_items);
    }

    public Events events;

    public static enum STYLE
    {
        NORMAL,
        /**
         * FULL_HEIGHT and WRAP_CONTENTS are measured the same way.
         */
        FULL_HEIGHT,
        WRAP_CONTENTS,
    }

    public STYLE style = STYLE.NORMAL;

    public int scroll_x;
    public int scroll_y;

    /**
     * When true, the listener and rows are kept when the view is detached.
     */
    public boolean keep_contents = true;


    public nvkListView(Context context)
    {
        super(context);

        Initialize();
    }

    public nvkListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Initialize();
    }

    public nvkListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        Initialize();
    }

    private void Initialize()
    {
        try
        {
            setCacheColorHint(Color.TRANSPARENT);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        scroll_x = l;
        // A list moves its rows rather than its own scroll position, so t is usually 0 and the
        // offset is computed from the rows instead.
        scroll_y = (t == 0) ? computeVerticalScrollOffset() : t;

        // total_items is 0 when no adapter is set.
        if (events != null)
            events.Scrolled(scroll_y, getFirstVisiblePosition(), getChildCount(), (getAdapter() == null) ? 0 : getAdapter().getCount());
    }

    @Override
    public void onMeasure(final int w, final int h)
    {
        if (style == STYLE.FULL_HEIGHT)
        {
            // The very large AT_MOST bound lets every row be measured instead of limiting the list
            // to the parent's height. The measured height is then stored in the layout params so
            // later layout passes keep it.
            super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST));

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
        else if (style == STYLE.WRAP_CONTENTS)
        {
            super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST));

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(w, h);
        }

        // Measured fires after every measure pass, whatever the style.
        if (events != null)
            events.Measured();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (keep_contents)
            return;

        ForceDestroy();
    }

    @Override
    public void ForceDestroy()
    {
        // Clearing events first stops any further callbacks after teardown.
        events = null;

        try
        {
            removeAllViews();
        }
        catch (Exception e)
        {
            // ignore
        }
    }
}
