/*
 * A text view that keeps its own styling state (outline stroke, gradient, strikethrough, auto-size
 * bounds, drawable size, marquee, autofill) in protected fields and hands most setters to the
 * static TextViewUtils helper, passing itself in. The size, text and measure callbacks re-run
 * TextViewUtils.FitText while auto-size is on, and skip it while in_fit_process is set. After the
 * base measure, onMeasure either makes the view square or caps its height. onDraw can paint an
 * outline pass under the fill and a diagonal strike line before the final text pass, and marquee
 * mode swallows both focus callbacks.
 */
package com.galneno.controls.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkTextView extends androidx.appcompat.widget.AppCompatTextView {
	/**
	 * Public constant holding the parent widget class; nothing in this class reads it.
	 */
	final static public Class super_class = androidx.appcompat.widget.AppCompatTextView.class;
	
	//both regular and autosize
	protected Typeface font = null;               //font
	protected int stroke_color = Color.BLACK;     //stroke color
	protected int drawable_color = Color.BLACK;   //drawable color
	protected float stroke_width = 0;             //stroke width
	protected float min_text_size = 8;            //minimal size for auto-sizing
	protected float max_text_size = 25f;          //max size for auto-sizing
	/**
	 * Stays -1 until SetMaxHeight is called; onMeasure only caps when this is above zero.
	 */
	protected float max_height=-1;                //max height of view, for wrap_content
	protected float font_size = 0;                //current font size
	/**
	 * Reused by the two-argument SetAutoSize, so a multiplier set earlier carries over to later
	 * auto-size calls.
	 */
	protected float font_size_multiplier = 1.0f;  //final multiplication of font size
	protected float marquee_speed = 30;           //speed for marquee
	protected float drawable_width = 0, drawable_height = 0; //drawable size, if different from normal
	protected boolean custom_size_drawable = false;          //if the drawable size is custom
	protected boolean is_auto_size = false;                  //if text automatically resizes
	protected boolean is_marquee = false;         //marquee
	protected boolean is_box = false;             //if its a perfect box
	protected boolean is_strikethrough = false;   //strike through
	protected boolean lined_strikethrough = false;//lined strikethrough
	/**
	 * Read by onSizeChanged, onTextChanged and onMeasure to skip fitting; this class never sets it
	 * itself.
	 */
	protected boolean in_fit_process = false;     //in a fit process
	protected boolean html_auto_links = false;    //automatically check for links in HTML
	protected int strikethrough_color = Color.GRAY;//Color of strikethrough line
	@SuppressLint("UseSwitchCompatOrMaterialCode")
	protected boolean autofill = true;
	/**
	 * Vertical is the default, matching the two-colour SetGradientText overload, which passes
	 * true.
	 */
	protected boolean gradient_text = false, gradient_vertical = true;
	protected int gradient_text_start_color = Color.BLACK, gradient_text_end_color = Color.BLACK;
	
	/**
	 * Code-created views skip Initialize, so every field keeps its default until a setter changes
	 * it.
	 */
	public nvkTextView(Context context) {
		super(context);
	}
	
	public nvkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after the base constructor, so the helper works on a fully built TextView when it
		// reads the attributes.
		Initialize(context, attrs);
	}
	
	public nvkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Initialize(context, attrs);
	}
	
	@SuppressLint("UseSwitchCompatOrMaterialCode")
	private void Initialize(Context ctx, AttributeSet attrs) {
		TextViewUtils.Initialize(this, ctx, attrs);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// When a fit runs, the base onSizeChanged is not called for that change.
		if (is_auto_size && !in_fit_process) {
			TextViewUtils.FitText(this, getText().toString());
		} else {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// Empty text never triggers a fit; it goes straight to the base handler even with
		// auto-size on.
		if (text.length() > 0 && is_auto_size && !in_fit_process) {
			TextViewUtils.FitText(this, text.toString());
		} else {
			super.onTextChanged(text, start, before, after);
		}
	}
	
	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The base measure must run first so the measured width and height exist for the fit,
		// square and height-cap steps below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (is_auto_size && !in_fit_process)
			FitText(getText().toString());
		
		//if scale is box
		if (is_box) {
			// A measured 120x80 becomes 120x120, and the same size is also passed to
			// Views.SetDimensions; a view that is already square is left alone.
			int max_val = Math.max(getMeasuredWidth(), getMeasuredHeight());
			if (getMeasuredWidth() != getMeasuredHeight()) {
				setMeasuredDimension(max_val, max_val);
				Views.SetDimensions(this, max_val, max_val);
			}
			//if max height was set
		} else {
			// With max_height 100 and a measured height of 150, the height becomes 100 and the
			// width is kept; the cap is ignored when is_box is set.
			if (max_height > 0 && getMeasuredHeight() > max_height)
				setMeasuredDimension(getMeasuredWidth(), (int) max_height);
		}
	}

	/**
	 * Returns a new two-item array, width first, on each call.
	 */
	public float[] GetDrawableSize(){
		return new float[]{this.drawable_width, this.drawable_height};
	}

	public float GetDrawableWidth(){
		return this.drawable_width;
	}

	public float GetDrawableHeight(){
		return this.drawable_height;
	}

	public boolean isCustomSizeDrawable() {
		return this.custom_size_drawable;
	}

	public int GetDrawableColor(){
		return this.drawable_color;
	}

	public void SetDrawableColor(int c){
		this.drawable_color = c;
		// Each drawable setter updates the fields first and then calls RedrawDrawable, so the
		// redraw sees the new values.
		TextViewUtils.RedrawDrawable(this);
	}
	
	public void SetCustomSizeDrawable(boolean custom){
		this.custom_size_drawable = custom;
		TextViewUtils.RedrawDrawable(this);
	}

	public void SetCustomSizeDrawable(float size){
		// A single size gives a square drawable.
		this.SetCustomSizeDrawable(size, size);
	}

	public void SetCustomSizeDrawable(float width, float height){
		// Sizing always turns the custom flag on, even if it was off before.
		this.custom_size_drawable = true;
		this.drawable_height = height;
		this.drawable_width = width;
		TextViewUtils.RedrawDrawable(this);
	}
	
	/**
	 * A replacement setText method that supports HTML tags
	 * @param html html string
	 */
	@SuppressWarnings("unused")
	public void SetHtmlText(String html){
		TextViewUtils.SetHtmlText(this, html);
	}

	@SuppressWarnings("unused")
	public void SetHtmlText(String html, boolean auto_links){
		TextViewUtils.SetHtmlText(this, html, auto_links);
	}

	@SuppressWarnings("unused")
	public void SetHtmlText(int res_id){
		TextViewUtils.SetHtmlText(this, res_id);
	}

	@SuppressWarnings("unused")
	public void SetHtmlText(int res_id, boolean automatic_detection){
		TextViewUtils.SetHtmlText(this, res_id, automatic_detection);
	}
	
	@SuppressWarnings("unused")
	public void SetStrikethrough(boolean is_strikethrough) {
		TextViewUtils.SetStrikethrough(this, is_strikethrough);
	}
	
	@SuppressWarnings("unused")
	public void SetStrikethrough(boolean is_lined, int strike_color) {
		TextViewUtils.SetStrikethrough(this, is_lined, strike_color);
	}

	@SuppressWarnings("unused")
	public void SetFontSize(float size){
		TextViewUtils.SetFontSize(this, size);
	}

	@SuppressWarnings("unused")
	public void SetFontSize(Metrics.TextSize size){
		TextViewUtils.SetFontSize(this, size);
	}

	@SuppressWarnings("unused")
	public void SetGradientText(int start_color, int end_color) {
		// Same as the three-argument form with a vertical gradient.
		TextViewUtils.SetGradientText(this, start_color, end_color, true);
	}

	@SuppressWarnings("unused")
	public void SetGradientText(int start_color, int end_color, boolean vertical_gradient) {
		TextViewUtils.SetGradientText(this, start_color, end_color, vertical_gradient);
	}

	@SuppressWarnings("unused")
	public void SetGradientTextOff(){
		TextViewUtils.SetGradientTextOff(this);
	}

	@SuppressWarnings("unused")
	public void SetMarquee(boolean marquee) {
		TextViewUtils.SetMarquee(this, marquee);
	}

	@SuppressWarnings("unused")
	public void SetMarqueeSpeed(float speed) {
		// Kept here for later reads and also handed to the helper right away.
		this.marquee_speed = speed;
		TextViewUtils.SetMarqueeSpeed(this, speed);
	}

	private void FitText(String text) {
		TextViewUtils.FitText(this, text);
	}
	
	public void SetMaxHeight(float new_max_h){
		this.max_height = new_max_h;
	}
	
	public float GetMaxHeight(){
		return this.max_height;
	}
	
	@SuppressWarnings("unused")
	public void SetAutoSize(float min_size, float max_size){
		// Keeps whatever multiplier the view already has.
		TextViewUtils.SetAutoSize(this, min_size, max_size, this.font_size_multiplier);
	}

	@SuppressWarnings("unused")
	public void SetAutoSize(float min_size, float max_size, float multiplier){
		TextViewUtils.SetAutoSize(this, min_size, max_size, multiplier);
	}
	
	@SuppressWarnings("unused")
	public void SetAutoSizeOff(){
		TextViewUtils.SetAutoSizeOff(this);
	}
	
	@SuppressWarnings("unused")
	public void SetFont(String filename) {
		TextViewUtils.SetFont(this, filename);
	}
	
	public Typeface GetFont() {
		return this.font;
	}
	
	public void SetStroke(int color, float width) {
		// Only stores the values; onDraw uses them on the next draw, and stroking happens only
		// when the width is above zero.
		this.stroke_color = color;
		this.stroke_width = width;
	}
	
	public int GetStrokeColor() {
		return this.stroke_color;
	}
	
	public float GetStrokeWidth() {
		return this.stroke_width;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = getPaint();

		// The text is drawn as an outline in stroke_color, then filled in its own colours, so the
		// fill sits inside the outline.
		if (this.stroke_width > 0) {
			// Stroke
			ColorStateList text_color = getTextColors();
			setTextColor(stroke_color);
			paint.setStrokeWidth(this.stroke_width);
			paint.setStyle(Paint.Style.STROKE);
			super.onDraw(canvas);

			// Inner area (fill)
			setTextColor(text_color);
			// The paint is set back to fill, so the strike line and the final pass are not drawn
			// as outlines.
			paint.setStrokeWidth(0.0f);
			paint.setStyle(Paint.Style.FILL);
			super.onDraw(canvas);

		}

		// The line runs diagonally across the padded area. With a 200x50 view and 10 padding on
		// each side, it goes from (10, 40) to (190, 10). It is drawn before the final text pass,
		// so the text lies over it.
		if (this.is_strikethrough && this.lined_strikethrough) {
			// Colour, style and width are set on the shared text Paint that the final pass also
			// uses.
			paint.setColor(strikethrough_color);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(2);
			canvas.drawLine(getPaddingLeft(), getHeight() - getPaddingBottom(), getWidth() - getPaddingRight(),
					getPaddingTop(), paint);
		}

		// Runs in every case, so without a stroke or strike line this is the only text pass.
		super.onDraw(canvas);
	}
	
	public void setAutoHtmlLinks(boolean enabled) {
		TextViewUtils.SetAutoHtmlLinks(this, enabled);
	}
	
	/**
	 * While is_marquee is true the base class never receives focus changes.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		//ignore this with marquee
		if (this.is_marquee)
			return;
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	
	/**
	 * Window focus changes are dropped the same way while is_marquee is true.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		//we need to ignore any changes with marquee
		if (this.is_marquee)
			return;
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public boolean isAutoSized(){
		return this.is_auto_size;
	}

    @SuppressLint({"ClassVerificationFailure", "NewApi"})
    @Override
	public int getAutofillType() {
		// View.AUTOFILL_TYPE_TEXT and View.AUTOFILL_TYPE_NONE exist only from API 26, hence the
		// NewApi suppression.
		return this.autofill ? View.AUTOFILL_TYPE_TEXT : View.AUTOFILL_TYPE_NONE;
	}
}
