package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Edit text with the nvkTextView settings (font, auto-size, height cap, drawable size, marquee,
 * strikethrough, gradient); TextViewUtils reads and writes these fields.
 */
public class nvkEditText extends androidx.appcompat.widget.AppCompatEditText {
	protected Typeface font = null;
	protected int stroke_color = Color.BLACK, drawable_color = Color.BLACK, strikethrough_color = Color.GRAY;
	protected float stroke_width = 0, drawable_width = 0, drawable_height = 0;
	protected float min_text_size = 8, max_text_size = 25f, max_height = -1;
	protected float font_size = 0, font_size_multiplier = 1.0f, marquee_speed = 30;
	protected boolean is_auto_size = false, is_marquee = false, html_auto_links = false, is_strikethrough = false;
	protected boolean lined_strikethrough = false, is_box = false, custom_size_drawable = false, in_fit_process = false;
	protected boolean autofill = true, gradient_text = false, gradient_vertical = true;
	protected int gradient_text_start_color = Color.BLACK, gradient_text_end_color = Color.BLACK;

	/**
	 * This constructor skips Initialize, so every field keeps the default declared above.
	 */
	public nvkEditText(Context context) {
		super(context);
	}

	public nvkEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextViewUtils.Initialize(this, context, attrs);
	}

	public nvkEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TextViewUtils.Initialize(this, context, attrs);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (text.length() > 0 && is_auto_size && !in_fit_process) TextViewUtils.FitText(this, text.toString());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Same box and height cap rules as nvkTextView.
		if (is_box) {
			int max_val = Math.max(getMeasuredWidth(), getMeasuredHeight());
			setMeasuredDimension(max_val, max_val);
		} else if (max_height > 0 && getMeasuredHeight() > max_height) {
			setMeasuredDimension(getMeasuredWidth(), (int) max_height);
		}
	}

	public float[] GetDrawableSize() {
		return new float[]{drawable_width, drawable_height};
	}

	public boolean isCustomSizeDrawable() {
		return custom_size_drawable;
	}

	public int GetDrawableColor() {
		return drawable_color;
	}

	public void SetFont(String filename) {
		TextViewUtils.SetFont(this, filename);
	}

	public void SetFontSize(float size) {
		TextViewUtils.SetFontSize(this, size);
	}

	@Override
	public int getAutofillType() {
		return autofill ? View.AUTOFILL_TYPE_TEXT : View.AUTOFILL_TYPE_NONE;
	}
}
