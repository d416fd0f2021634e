/*
 * A ScrollView that controls which focused descendants may move its scroll position, can cap its
 * measured height, and reports scroll changes and downward pulls past the top to one listener. It
 * can also stop ancestors from intercepting its touches. Each scroll change is copied into public
 * fields. The listener set through setScrollViewListener serves both scroll and touch reporting.
 * Detaching from the window clears the listener and removes all children unless keep_contents is
 * set.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;

public class nvkScrollView extends ScrollView implements CommonViewInterface {
    /**
     * These are written only in onScrollChanged, so they hold the last reported offset.
     */
    public int scroll_x, scroll_y;
    public boolean allowEditTextToGetFocus = false;
    public boolean allowTextViewToGetFocus = false;
    public boolean allowWebViewToGetFocus = false;
    public boolean allowListViewToGetFocus = false;
    public boolean allowGridViewToGetFocus = false;
    public boolean allowHorizontalScrollViewToGetFocus = false;
    public boolean DisallowParentsTouchEvents = false;
    public boolean keep_contents = false;
    /**
     * Zero or less leaves measuring untouched; the XML max_height attribute can set it.
     */
    public int max_height = 0;
    public nvkScrollListener scrollListener = null;
    /**
     * These carry state between the touch events of one gesture, and each ACTION_DOWN resets them.
     */
    private int downY = 0;
    private int offsetY = 0;

    public nvkScrollView(Context context) {
        super(context);
    }

    public nvkScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context, attrs);
    }

    public nvkScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context, attrs);
    }


    private void initializeProperties(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.nvkScrollView);
        DisallowParentsTouchEvents = typedArray.getBoolean(R.styleable.nvkScrollView_disallowParentsTouchEvents, DisallowParentsTouchEvents);
        max_height = typedArray.getInt(R.styleable.nvkScrollView_max_height, max_height);
        typedArray.recycle();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Returning without calling super stops ScrollView from scrolling to reveal the focused
        // view. For example, an EditText that gains focus leaves the scroll position as it is
        // while allowEditTextToGetFocus is false.
        if (((focused instanceof EditText) && !allowEditTextToGetFocus)
                || ((focused instanceof WebView) && !allowWebViewToGetFocus)
                || ((focused instanceof GridView) && !allowGridViewToGetFocus)
                || ((focused instanceof ListView) && !allowListViewToGetFocus)
                || ((focused instanceof HorizontalScrollView) && !allowHorizontalScrollViewToGetFocus)
        ) {
            return;
        }
        super.requestChildFocus(child, focused);
    }

    public void scrollToDeepChild(final View child, final boolean smooth) {
        Point point = new Point();
        getDeepChildOffset(child.getParent(), child, point);
        // The rect is the child's bounds in this view's content coordinates. The computed delta is
        // the vertical scroll needed to bring that rect on screen.
        final int deltay = computeScrollDeltaToGetChildRectOnScreen(new Rect(point.x, point.y, point.x + child.getWidth(), point.y + child.getHeight()));
        // The scroll runs later from the message queue, not during this call.
        post(new Runnable() {
            @Override
            public void run() {
                if (smooth) smoothScrollBy(0, deltay);
                else scrollBy(0, deltay);
            }
        });
    }

    /**
     * Adds the left and top of the child and of each ancestor until the parent is this view. For
     * example, a child at top 20 inside a layout at top 100 gives y = 120. The child must be a
     * descendant of this view.
     */
    private void getDeepChildOffset(final ViewParent parent, final View child, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        if (parentGroup == this) {
            return;
        }
        getDeepChildOffset(parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    public void setScrollViewListener(nvkScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scroll_x = l;
        scroll_y = t;
        if (scrollListener != null) scrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int cHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (max_height > 0) {
                if (cHeight > max_height) {
                    cHeight = max_height;
                }
                // For example, if the parent offers 800 px and max_height is 500, the spec becomes
                // AT_MOST 500. The spec is rebuilt as AT_MOST even when the offered size is below
                // the cap.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(cHeight, MeasureSpec.AT_MOST);
                // If this throws, the catch swallows it and finally still measures with the spec
                // already rebuilt above.
                getLayoutParams().height = cHeight;
            }
        } catch (Exception ignored) {
        } finally {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // Reports pulling down past the top to the listener (2 while moving, 1 on release)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Blocking interception on ACTION_DOWN keeps the whole gesture with this view.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && DisallowParentsTouchEvents) {
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }

        if (scrollListener != null) {
            try {
                int scrollY = this.getScrollY();
                int Action = ev.getAction();
                if (Action == MotionEvent.ACTION_DOWN) {
                    downY = (int) ev.getY();
                    offsetY = 0;
                } else if (Action == MotionEvent.ACTION_UP) {
                    // On release at the top after a downward pull, the listener gets Dir 1. A pull
                    // over 30 px returns true, so the event is intercepted.
                    if (scrollY <= 0 && offsetY > 0) {
                        scrollListener.onOverScroll(this, offsetY, 1);
                        if (offsetY > 30) return true;
                    }
                    return false;
                } else if (Action == MotionEvent.ACTION_MOVE) {
                    int Y = (int) ev.getY();
                    // A negative downY - Y means the finger moved down. For example, downY 100 and
                    // Y 140 give offset 40, reported with Dir 2.
                    if ((scrollY <= 0) && (downY - Y < 0)) {
                        offsetY = Math.abs((downY - Y));
                        scrollListener.onOverScroll(this, offsetY, 2);
                        return false;
                    }
                }

            } catch (Exception ignored) {
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // When keep_contents is set, children survive a detach and a later reattach.
        if (keep_contents) return;
        ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        scrollListener = null;
        try {
            removeAllViews();
        } catch (Exception ignored) {
        }
    }

    public interface nvkScrollListener {
        void onScrollChanged(nvkScrollView scrollView, int x, int y, int oldx, int oldy);

        void onOverScroll(nvkScrollView scrollView, int offset, int Dir);
    }
}
