/*
 * Builds the library's custom views inside a Robolectric activity and checks that they apply
 * custom attributes and measure themselves as their fields ask. Attribute sets are built in code
 * with Robolectric.buildAttributeSet, so no layout XML is needed. Measuring is driven directly
 * with MeasureSpec values, and the sizes are compared with the expected arithmetic.
 */
package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.views.nvkButton;
import com.galneno.controls.views.nvkEditText;
import com.galneno.controls.views.TextViewUtils;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkImageGifView;
import com.galneno.controls.views.nvkScrollView;
import com.galneno.controls.views.nvkTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The library views read their XML attributes and size themselves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A fully set-up activity gives the views a themed context, and each test gets a new one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AttributeSet attrs() {
        // Strikethrough is on and font_size is -5, which each view must turn into
        // Metrics.TEXT_SIZE_SMALL.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.is_strikethrough, "true").addAttribute(R.attr.font_size, "-5").build();
    }

    @Test
    public void textViewsApplyTheirAttributes() {
        // The three TextView subclasses are checked with the same attribute set, and the class
        // name labels whichever one fails.
        for (TextView view : Arrays.asList(new nvkTextView(activity, attrs()), new nvkButton(activity, attrs()), new nvkEditText(activity, attrs()))) {
            String name = view.getClass().getSimpleName();
            assertTrue(name, (view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
            assertEquals(name, Metrics.TEXT_SIZE_SMALL, view.getTextSize(), 0.5f);
        }
    }

    @Test
    public void strokedTextKeepsItsPressedColor() {
        // After a draw with stroke_width set, the colour list must be as it was set, so the
        // pressed state still maps to red.
        AttributeSet stroked = Robolectric.buildAttributeSet().addAttribute(R.attr.stroke_width, "2px").build();
        ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.RED, Color.BLACK});
        for (TextView view : Arrays.asList(new nvkTextView(activity, stroked), new nvkButton(activity, stroked))) {
            view.setTextColor(colors);
            // The layout gives the view a 100 x 40 size, so draw actually renders into the bitmap.
            view.layout(0, 0, 100, 40);
            view.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
            assertEquals(view.getClass().getSimpleName(), Color.RED, view.getTextColors().getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        }
    }

    @Test
    public void fitTextMeasuresAnUnmeasuredViewAtItsLayoutWidth() {
        nvkTextView view = new nvkTextView(activity);
        // The view has never been measured, so the only width FitText can go by is the 100 in the
        // layout params, and the view must end up measured at exactly that width.
        view.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setText("Fast charger 30W");
        TextViewUtils.FitText(view, "Fast charger 30W");
        assertEquals(100, view.getMeasuredWidth());
    }

    @Test
    public void aRedrawnGifKeepsItsPlace() {
        LinearLayout parent = new LinearLayout(activity);
        nvkImageGifView gif = new nvkImageGifView(activity);
        parent.addView(gif);
        parent.addView(new View(activity));
        // After ForceRedraw the view must still be at index 0, ahead of its sibling.
        gif.ForceRedraw();
        assertEquals(0, parent.indexOfChild(gif));
    }

    @Test
    public void gridWrapContentsMeasuresEveryRow() {
        nvkGridView grid = new nvkGridView(activity);
        // Ten items in two columns make five rows of 50 px. WRAP_CONTENTS makes the grid's height
        // cover every row, and extraHeight adds 7, so with zero padding the height is 5 * 50 + 7 =
        // 257.
        grid.setNumColumns(2);
        grid.setPadding(0, 0, 0, 0);
        grid.setAdapter(new ArrayAdapter<String>(activity, 0, Collections.nCopies(10, "item")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = new TextView(activity);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return cell;
            }
        });
        grid.style = nvkGridView.STYLE.WRAP_CONTENTS;
        grid.extraHeight = 7;

        // An UNSPECIFIED height lets the grid choose its own height from its rows.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(5 * 50 + 7, grid.getMeasuredHeight());
    }

    @Test
    public void scrollViewStaysWithinMaxHeight() {
        nvkScrollView scroll = new nvkScrollView(activity);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View tall = new View(activity);
        // The child asks for 2000, more than both the 1000 the parent allows and max_height, so
        // the measured height must be capped at 300.
        tall.setMinimumHeight(2000);
        scroll.addView(tall);
        scroll.max_height = 300;

        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, scroll.getMeasuredHeight());
    }
}
