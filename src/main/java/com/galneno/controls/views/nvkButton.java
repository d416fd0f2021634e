/*
 * Gives an AppCompatButton extra text styling: font, outline stroke, drawable size and tint,
 * strikethrough, gradient text, auto-sizing, marquee and a square box shape. The state lives in
 * protected fields, and most setters and all of the setup go to TextViewUtils with this button
 * passed in. The two constructors that take attributes run Initialize; the one that takes only a
 * Context does not, so its fields keep their defaults. The layout callbacks re-fit the text while
 * auto-size is on, onMeasure can make the view square or cap its height, and onDraw adds an
 * outline pass and a diagonal strike line.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkButton extends AppCompatButton implements CommonViewInterface
{
  /**
   * Public constant holding the AppCompatButton class object; nothing in this class reads it.
   */
  public static final Class
                    super_class = androidx.appcompat.widget.AppCompatButton.class;

  protected Typeface   font = null;

  protected int        stroke_color = 0xFF000000;
  protected int        drawable_color = 0xFF000000;
  protected float      stroke_width = 0.0f;
  /**
   * A max_height of -1 means no cap, because onMeasure applies the cap only when the value is
   * above zero.
   */
  protected float      min_text_size = 8.0f,
                       max_text_size = 25.0f,
                       max_height = -1;
  protected float      font_size = 0.0f,
                       font_size_multiplier = 1.0f;
  protected float      marquee_speed = 30;
  protected float      drawable_width = 0.0f,
                       drawable_height = 0.0f;
  /**
   * in_fit_process gates all three fitting calls in the layout callbacks; this class never sets it
   * itself.
   */
  protected boolean    custom_size_drawable = false,
                       is_auto_size = false,
                       is_marquee = false,
                       is_box = false,
                       is_strikethrough = false,
                       lined_strikethrough = false,
                       in_fit_process = false,
                       html_auto_links = false;
  protected int        strikethrough_color = 0xFF888888;
  protected boolean    autofill = true;
  protected boolean    gradient_text  = false,
                       gradient_vertical = true;
  protected int        gradient_text_start_color = 0xFF000000,
                       gradient_text_end_color = 0xFF000000;


  /**
   * Does not call Initialize, so no attributes are read and every field keeps its declared
   * default.
   */
  public nvkButton(Context context) { super(context); }

	public nvkButton(Context context, AttributeSet attrs)
  {
		super(context, attrs);
    Initialize(context, attrs);
	}

	public nvkButton(Context context, AttributeSet attrs, int defStyle)
  {
		super(context, attrs, defStyle);
    Initialize(context, attrs);
	}


  private void Initialize(Context context, AttributeSet attrs)
  {
    TextViewUtils.Initialize(this, context, attrs);
  }


  /**
   * When auto-size fitting runs, super.onSizeChanged is skipped entirely; the superclass is called
   * only on the else path.
   */
  @Override
  protected void onSizeChanged(int x, int y, int ox, int oy)
  {
    if (is_auto_size && !in_fit_process)
      {
        TextViewUtils.FitText(this, getText().toString());
      }
    else
      super.onSizeChanged(x, y, ox, oy);
  }


  /**
   * Empty text never triggers fitting and always goes to the superclass, so clearing the text does
   * not try to fit zero characters.
   */
  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
  {
    if (text.length() > 0 && is_auto_size && !in_fit_process)
      {
        TextViewUtils.FitText(this, text.toString());
      }
    else
      super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }


  /**
   * The superclass measures first, then fitting may run, and then the shape rules act on the
   * measured size. For example, a box measured 120x80 becomes 120x120 and Views.SetDimensions also
   * gets 120x120. A non-box with max_height 50 measured at 80 tall becomes 50 tall. max_height is
   * ignored while is_box is set.
   */
  @Override
  protected void onMeasure(int wm, int hm)
  {
    super.onMeasure(wm, hm);
    if (is_auto_size && !in_fit_process) FitText(getText().toString());

    if (is_box)
      {
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        if (getMeasuredWidth() != getMeasuredHeight())
          {
            setMeasuredDimension(size, size);
            Views.SetDimensions(this, size, size);
          }
      }
    else if (max_height > 0.0 && getMeasuredHeight() > max_height)
      {
        setMeasuredDimension(getMeasuredWidth(), (int) max_height);
      }
  }


  public float[] GetDrawableSize()
  {
    // Returns a new two-element array each call, width first and height second.
    return new float[] { drawable_width, drawable_height };
  }


  public float GetDrawableWidth()
  {
    return drawable_width;
  }


  public float GetDrawableHeight()
  {
    return drawable_height;
  }


  public boolean isCustomSizeDrawable()
  {
    return custom_size_drawable;
  }


  public int GetDrawableColor()
  {
    return drawable_color;
  }


  public void SetDrawableColor(int color)
  {
    drawable_color = color;
    TextViewUtils.RedrawDrawable(this);
  }


  /**
   * Only flips the flag; the stored width and height stay as they were before the redraw.
   */
  public void SetCustomSizeDrawable(boolean custom)
  {
    custom_size_drawable = custom;
    TextViewUtils.RedrawDrawable(this);
  }


  /**
   * Passes the same value as width and height, which gives a square drawable.
   */
  public void SetCustomSizeDrawable(float wh)
  {
    SetCustomSizeDrawable(wh, wh);
  }


  /**
   * The flag and both sizes are stored before RedrawDrawable runs, so the redraw can read the new
   * values.
   */
  public void SetCustomSizeDrawable(float w, float h)
  {
    custom_size_drawable = true;
    drawable_height = h;
    drawable_width = w;
    TextViewUtils.RedrawDrawable(this);
  }


  public void SetHtmlText(String text)
  {
    TextViewUtils.SetHtmlText(this, text);
  }


  public void SetHtmlText(String text, boolean auto_links)
  {
    TextViewUtils.SetHtmlText(this, text, auto_links);
  }


  public void SetHtmlText(int res_id)
  {
    TextViewUtils.SetHtmlText(this, res_id);
  }


  public void SetHtmlText(int res_id, boolean auto_links)
  {
    TextViewUtils.SetHtmlText(this, res_id, auto_links);
  }


  public void SetStrikethrough(boolean of)
  {
    TextViewUtils.SetStrikethrough(this, of);
  }


  public void SetStrikethrough(boolean of, int color)
  {
    TextViewUtils.SetStrikethrough(this, of, color);
  }


  /** Set button text font size scalar**/
  public void SetFontSize(float size)
  {
    TextViewUtils.SetFontSize(this, size);
  }
  
  
  /** Set maximum height **/
  public void SetMaxHeight(float maximum_height)
  {
    // Only stores the value and requests no layout, so the cap takes effect at the next measure
    // pass.
    max_height = maximum_height;
  }
  
  
  /** Get current max height allowed **/
  public float GetMaxHeight()
  {
    return max_height;
  }


  /** Set button text font size pre-defined level **/
  public void SetFontSize(Metrics.TextSize size)
  {
    TextViewUtils.SetFontSize(this, size);
  }


  public void SetGradientText(int start, int end)
  {
    TextViewUtils.SetGradientText(this, start, end, true);
  }


  public void SetGradientText(int start, int end, boolean vertical)
  {
    TextViewUtils.SetGradientText(this, start, end, vertical);
  }


  public void SetGradientTextOff()
  {
    TextViewUtils.SetGradientTextOff(this);
  }


  public void SetMarquee(boolean of)
  {
    TextViewUtils.SetMarquee(this, of);
  }


  public void SetMarqueeSpeed(float speed)
  {
    // The speed is kept in marquee_speed and also passed on to TextViewUtils.
    marquee_speed = speed;
    TextViewUtils.SetMarqueeSpeed(this, speed);
  }


  private void FitText(String text)
  {
    TextViewUtils.FitText(this, text);
  }


  public void SetAutoSize(float min_size, float max_size)
  {
    // Reuses the current font_size_multiplier, which defaults to 1.0.
    TextViewUtils.SetAutoSize(this, min_size, max_size, font_size_multiplier);
  }


  public void SetAutoSize(float min_size, float max_size, float multiplier)
  {
    TextViewUtils.SetAutoSize(this, min_size, max_size, multiplier);
  }


  public void SetAutoSizeOff()
  {
    TextViewUtils.SetAutoSizeOff(this);
  }


  public void SetFont(String path)
  {
    TextViewUtils.SetFont(this, path);
  }


  public Typeface GetFont()
  {
    return font;
  }


  /**
   * Stores the values without invalidating the view, so the new outline appears at the next draw.
   */
  public void SetStroke(int color, float width)
  {
    stroke_color = color;
    stroke_width = width;
  }


  public int GetStrokeColor()
  {
    return stroke_color;
  }


  public float GetStrokeWidth()
  {
    return stroke_width;
  }


  @Override
  protected void onDraw(Canvas canvas)
  {
    // With a positive stroke width the text is drawn twice here: first as an outline in
    // stroke_color, then filled in the saved text color. The color is saved first because
    // setTextColor replaces the text colors, so the whole list, with its pressed and disabled
    // colors, must be put back before the fill pass.
    Paint paint = getPaint();
    if (stroke_width > 0)
      {
        ColorStateList color = getTextColors();
        setTextColor(stroke_color);
        paint.setStrokeWidth(stroke_width);
        paint.setStyle(Paint.Style.STROKE);
        super.onDraw(canvas);
        setTextColor(color);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
      }

    // The diagonal line is drawn only when both flags are set; with only is_strikethrough set,
    // nothing is drawn here.
    if (is_strikethrough && lined_strikethrough)
      {
        paint.setColor(strikethrough_color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        // The line runs diagonally inside the padding, from the lower left (height minus bottom
        // padding) to the upper right at paddingTop. It is drawn before the last
        // super.onDraw, so the text is painted over it.
        canvas.drawLine(getPaddingLeft(),
                        getHeight() - getPaddingBottom(),
                        getWidth() - getPaddingRight(),
                        getPaddingTop(), paint);
      }
    
    super.onDraw(canvas);
  }


  public void setAutoHtmlLinks(boolean of)
  {
    TextViewUtils.SetAutoHtmlLinks(this, of);
  }


  /**
   * While is_marquee is set, focus changes never reach the superclass, so TextView's focus
   * handling does not run for them.
   */
  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
  {
    if (is_marquee) return;
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
  }


  /**
   * Window focus changes are dropped the same way while the marquee is on.
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus)
  {
    if (is_marquee) return;
    super.onWindowFocusChanged(hasWindowFocus);
  }


  public boolean isAutoSized()
  {
    return is_auto_size;
  }


  @Override
  public int getAutofillType()
  {
    // Reports text autofill unless autofill is false; the field defaults to true.
    return autofill ? View.AUTOFILL_TYPE_TEXT : View.AUTOFILL_TYPE_NONE ;
  }


  /**
   * Required by CommonViewInterface; this button has nothing to release, so the body is empty.
   */
  @Override
  public void ForceDestroy()
  {
  }
}
