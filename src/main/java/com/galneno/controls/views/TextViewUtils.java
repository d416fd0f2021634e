/*
 * Static helpers that configure three custom text widgets, nvkTextView, nvkButton and nvkEditText,
 * none of which share a typed interface here, so nearly every method tests the concrete type with
 * instanceof, writes the matching field on that widget, and then applies the visible effect
 * through the TextView itself (paint flags, shader, text size, typeface, movement method).
 * Initialize copies XML attributes into those widget fields and then calls the other helpers in a
 * set order: drawables, links, font, size code, strikethrough, gradient, marquee. Font sizes from
 * -1 to -15 act as codes that SetFontSize and GetMeasuredFontSize both map to Metrics text-size
 * constants. FitText steps the text size down one pixel at a time between the widget's max and min
 * sizes, and AutoSizeGroup gives a set of views the smallest size among them. Most failures are
 * caught and logged, or dropped, rather than thrown to the caller.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

/**
 * Holds no state of its own; every value these methods read or change lives in fields of the
 * widget passed in.
 */
public class TextViewUtils {

    /**
     * Only the first branch whose instanceof test matches runs, and it returns, so a plain
     * TextView or EditText passes through untouched. Most attributes fall back to the field's
     * current value, which keeps whatever default the widget already holds. The exceptions are
     * stroke_width, drawable_width and drawable_height, which fall back to 0, and autofill,
     * gradient_text and gradient_vertical, which fall back to true, false and true. Any exception
     * thrown in a branch is logged under INFLATE_ERROR, and the rest of that branch is skipped.
     */
    public static void Initialize(TextView v, Context context, @Nullable AttributeSet attrs) {
        try {
            // All attribute reads come first, and the side-effect calls come after them. This
            // matters because RedrawDrawable, SetGradientText and SetMarqueeSpeed read the fields
            // that were just filled.
            if (v instanceof com.galneno.controls.views.nvkTextView) {
                // The TypedArray is read field by field and handed back with recycle at the end of
                // the branch; it must not be touched after that.
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkTextView);

                // The font asset name is only held here and applied further down, after drawables
                // and links, so that the gradient is sized with the final typeface.
                String font_file = a.getString(R.styleable.nvkTextView_font_asset_file);

                ((com.galneno.controls.views.nvkTextView)v).stroke_width = a.getDimensionPixelSize(R.styleable.nvkTextView_stroke_width, 0);
                ((com.galneno.controls.views.nvkTextView)v).stroke_color = a.getColor(R.styleable.nvkTextView_stroke_color, ((com.galneno.controls.views.nvkTextView)v).stroke_color);

                ((com.galneno.controls.views.nvkTextView)v).min_text_size = a.getFloat(R.styleable.nvkTextView_min_text_size, ((com.galneno.controls.views.nvkTextView)v).min_text_size);
                ((com.galneno.controls.views.nvkTextView)v).max_text_size = a.getFloat(R.styleable.nvkTextView_max_text_size, ((com.galneno.controls.views.nvkTextView)v).max_text_size);
                ((com.galneno.controls.views.nvkTextView)v).max_height = a.getFloat(R.styleable.nvkTextView_view_max_height, ((com.galneno.controls.views.nvkTextView)v).max_height);

                // The attribute is first read as a float. If getFloat throws, the same index is
                // read again as a dimension in pixels. If that also throws, only a log line is
                // written and font_size keeps its earlier value.
                try { ((com.galneno.controls.views.nvkTextView)v).font_size = a.getFloat(R.styleable.nvkTextView_font_size, ((com.galneno.controls.views.nvkTextView)v).font_size); }
                catch (Exception ex) { try { ((com.galneno.controls.views.nvkTextView)v).font_size = a.getDimension(R.styleable.nvkTextView_font_size, ((com.galneno.controls.views.nvkTextView)v).font_size); } catch (Exception ignored) { Log.e("TEXT_VIEW_UTILS", "Cannot set font size"); }}

                ((com.galneno.controls.views.nvkTextView)v).font_size_multiplier = a.getFloat(R.styleable.nvkTextView_font_size_multiplier, ((com.galneno.controls.views.nvkTextView)v).font_size_multiplier);
                ((com.galneno.controls.views.nvkTextView)v).is_auto_size = a.getBoolean(R.styleable.nvkTextView_is_auto_size, ((com.galneno.controls.views.nvkTextView)v).is_auto_size);
                ((com.galneno.controls.views.nvkTextView)v).is_marquee = a.getBoolean(R.styleable.nvkTextView_is_marquee, ((com.galneno.controls.views.nvkTextView)v).is_marquee);
                ((com.galneno.controls.views.nvkTextView)v).marquee_speed = a.getFloat(R.styleable.nvkTextView_marquee_speed, ((com.galneno.controls.views.nvkTextView)v).marquee_speed);
                ((com.galneno.controls.views.nvkTextView)v).html_auto_links = a.getBoolean(R.styleable.nvkTextView_html_auto_links, ((com.galneno.controls.views.nvkTextView)v).html_auto_links);
                ((com.galneno.controls.views.nvkTextView)v).is_strikethrough = a.getBoolean(R.styleable.nvkTextView_is_strikethrough, ((com.galneno.controls.views.nvkTextView)v).is_strikethrough);
                ((com.galneno.controls.views.nvkTextView)v).lined_strikethrough = a.getBoolean(R.styleable.nvkTextView_lined_strikethrough, ((com.galneno.controls.views.nvkTextView)v).lined_strikethrough);
                ((com.galneno.controls.views.nvkTextView)v).strikethrough_color = a.getColor(R.styleable.nvkTextView_strikethrough_color, ((com.galneno.controls.views.nvkTextView)v).strikethrough_color);
                ((com.galneno.controls.views.nvkTextView)v).is_box = a.getBoolean(R.styleable.nvkTextView_is_box, ((com.galneno.controls.views.nvkTextView)v).is_box);
                ((com.galneno.controls.views.nvkTextView)v).custom_size_drawable = a.getBoolean(R.styleable.nvkTextView_custom_size_drawable, ((com.galneno.controls.views.nvkTextView)v).custom_size_drawable);
                ((com.galneno.controls.views.nvkTextView)v).drawable_width = a.getDimensionPixelSize(R.styleable.nvkTextView_drawable_width, 0);
                ((com.galneno.controls.views.nvkTextView)v).drawable_height = a.getDimensionPixelSize(R.styleable.nvkTextView_drawable_height, 0);
                ((com.galneno.controls.views.nvkTextView)v).drawable_color = a.getColor(R.styleable.nvkTextView_drawable_color, ((com.galneno.controls.views.nvkTextView)v).drawable_color);

                ((com.galneno.controls.views.nvkTextView)v).autofill = a.getBoolean(R.styleable.nvkTextView_autofill, true);

                ((com.galneno.controls.views.nvkTextView)v).gradient_text = a.getBoolean(R.styleable.nvkTextView_gradient_text, false);
                ((com.galneno.controls.views.nvkTextView)v).gradient_vertical = a.getBoolean(R.styleable.nvkTextView_gradient_vertical, true);
                ((com.galneno.controls.views.nvkTextView)v).gradient_text_start_color = a.getColor(R.styleable.nvkTextView_gradient_text_start_color, ((com.galneno.controls.views.nvkTextView)v).gradient_text_start_color);
                ((com.galneno.controls.views.nvkTextView)v).gradient_text_end_color = a.getColor(R.styleable.nvkTextView_gradient_text_end_color, ((com.galneno.controls.views.nvkTextView)v).gradient_text_end_color);

                // This applies drawable_width, drawable_height and drawable_color to the compound
                // drawables that the XML set, now that those three fields hold their XML values.
                if (((com.galneno.controls.views.nvkTextView)v).custom_size_drawable) RedrawDrawable(v);

                // Passing true here also turns any web addresses in the text present at inflation
                // into tappable links.
                if (((com.galneno.controls.views.nvkTextView)v).html_auto_links) SetAutoHtmlLinks(v, true);

                // The view's own font_asset_file attribute wins over
                // Application.global_font_asset_file. When both are empty or null, the typeface
                // that came from the layout is left as it is.
                if (!Strings.isEmptyOrNull(font_file)) ((com.galneno.controls.views.nvkTextView)v).SetFont(font_file);
                else if (!Strings.isEmptyOrNull(Application.global_font_asset_file)) ((com.galneno.controls.views.nvkTextView)v).SetFont(Application.global_font_asset_file);

                // Only negative values, the size codes, are handed to the widget's SetFontSize
                // here. A zero or positive font_size read from XML is not applied in this method.
                if (((com.galneno.controls.views.nvkTextView)v).font_size < 0) ((com.galneno.controls.views.nvkTextView)v).SetFontSize(((com.galneno.controls.views.nvkTextView)v).font_size);

                // STRIKETHROUGH
                if (((com.galneno.controls.views.nvkTextView)v).is_strikethrough && !((com.galneno.controls.views.nvkTextView)v).lined_strikethrough) v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // The gradient comes after the font and size, because its vertical extent comes
                // from GetMeasuredFontSize and its horizontal extent from measuring the current
                // text with the current paint.
                if (((com.galneno.controls.views.nvkTextView)v).gradient_text) SetGradientText(v, ((com.galneno.controls.views.nvkTextView)v).gradient_text_start_color, ((com.galneno.controls.views.nvkTextView)v).gradient_text_end_color, ((com.galneno.controls.views.nvkTextView)v).gradient_vertical);

                // A marquee only scrolls when the text is single-line, ellipsized with MARQUEE,
                // and the view is selected or focused, so all of these are set together.
                if (((com.galneno.controls.views.nvkTextView)v).is_marquee) {
                    v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    v.setSingleLine(true);
                    v.setMaxLines(1);
                    v.setSelected(true);
                    // SetMarqueeSpeed sets is_marquee to true again, which does no harm here
                    // because this block only runs when it is already true.
                    SetMarqueeSpeed(v, ((com.galneno.controls.views.nvkTextView)v).marquee_speed);
                    // A repeat limit of -1 makes the marquee scroll without end.
                    v.setMarqueeRepeatLimit(-1);
                    // requestFocus can take focus away from another view that currently holds it.
                    v.requestFocus();
                }
                // Only the path that reaches this point hands the array back, and the return keeps
                // the later instanceof tests from running.
                a.recycle();
                return;
            }

            // Same steps as the nvkTextView branch, reading from the nvkButton styleable.
            if (v instanceof com.galneno.controls.views.nvkButton) {
                // This array is read with nvkButton indices, apart from the max_height read, which
                // uses an nvkTextView index.
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkButton);

                String font_file = a.getString(R.styleable.nvkButton_font_asset_file);

                ((com.galneno.controls.views.nvkButton)v).stroke_width = a.getDimensionPixelSize(R.styleable.nvkButton_stroke_width, 0);
                ((com.galneno.controls.views.nvkButton)v).stroke_color = a.getColor(R.styleable.nvkButton_stroke_color, ((com.galneno.controls.views.nvkButton)v).stroke_color);

                ((com.galneno.controls.views.nvkButton)v).min_text_size = a.getFloat(R.styleable.nvkButton_min_text_size, ((com.galneno.controls.views.nvkButton)v).min_text_size);
                ((com.galneno.controls.views.nvkButton)v).max_text_size = a.getFloat(R.styleable.nvkButton_max_text_size, ((com.galneno.controls.views.nvkButton)v).max_text_size);
                ((com.galneno.controls.views.nvkButton)v).max_height = a.getFloat(R.styleable.nvkTextView_view_max_height, ((com.galneno.controls.views.nvkButton)v).max_height);

                // Same float-then-dimension fallback as the text view branch.
                try { ((com.galneno.controls.views.nvkButton)v).font_size = a.getFloat(R.styleable.nvkButton_font_size, ((com.galneno.controls.views.nvkButton)v).font_size); }
                catch (Exception ex) { try { ((com.galneno.controls.views.nvkButton)v).font_size = a.getDimension(R.styleable.nvkButton_font_size, ((com.galneno.controls.views.nvkButton)v).font_size); } catch (Exception ignored) { Log.e("TEXT_VIEW_UTILS", "Cannot set font size"); }}

                ((com.galneno.controls.views.nvkButton)v).font_size_multiplier = a.getFloat(R.styleable.nvkButton_font_size_multiplier, ((com.galneno.controls.views.nvkButton)v).font_size_multiplier);
                ((com.galneno.controls.views.nvkButton)v).is_auto_size = a.getBoolean(R.styleable.nvkButton_is_auto_size, ((com.galneno.controls.views.nvkButton)v).is_auto_size);
                ((com.galneno.controls.views.nvkButton)v).is_marquee = a.getBoolean(R.styleable.nvkButton_is_marquee, ((com.galneno.controls.views.nvkButton)v).is_marquee);
                ((com.galneno.controls.views.nvkButton)v).marquee_speed = a.getFloat(R.styleable.nvkButton_marquee_speed, ((com.galneno.controls.views.nvkButton)v).marquee_speed);
                ((com.galneno.controls.views.nvkButton)v).html_auto_links = a.getBoolean(R.styleable.nvkButton_html_auto_links, ((com.galneno.controls.views.nvkButton)v).html_auto_links);

                ((com.galneno.controls.views.nvkButton)v).is_strikethrough = a.getBoolean(R.styleable.nvkButton_is_strikethrough, ((com.galneno.controls.views.nvkButton)v).is_strikethrough);
                ((com.galneno.controls.views.nvkButton)v).lined_strikethrough = a.getBoolean(R.styleable.nvkButton_lined_strikethrough, ((com.galneno.controls.views.nvkButton)v).lined_strikethrough);
                ((com.galneno.controls.views.nvkButton)v).strikethrough_color = a.getColor(R.styleable.nvkButton_strikethrough_color, ((com.galneno.controls.views.nvkButton)v).strikethrough_color);

                ((com.galneno.controls.views.nvkButton)v).is_box = a.getBoolean(R.styleable.nvkButton_is_box, ((com.galneno.controls.views.nvkButton)v).is_box);
                ((com.galneno.controls.views.nvkButton)v).custom_size_drawable = a.getBoolean(R.styleable.nvkButton_custom_size_drawable, ((com.galneno.controls.views.nvkButton)v).custom_size_drawable);
                ((com.galneno.controls.views.nvkButton)v).drawable_width = a.getDimensionPixelSize(R.styleable.nvkButton_drawable_width, 0);
                ((com.galneno.controls.views.nvkButton)v).drawable_height = a.getDimensionPixelSize(R.styleable.nvkButton_drawable_height, 0);
                ((com.galneno.controls.views.nvkButton)v).drawable_color = a.getColor(R.styleable.nvkButton_drawable_color, ((com.galneno.controls.views.nvkButton)v).drawable_color);

                ((com.galneno.controls.views.nvkButton)v).autofill = a.getBoolean(R.styleable.nvkButton_autofill, true);

                ((com.galneno.controls.views.nvkButton)v).gradient_text = a.getBoolean(R.styleable.nvkButton_gradient_text, false);
                ((com.galneno.controls.views.nvkButton)v).gradient_vertical = a.getBoolean(R.styleable.nvkButton_gradient_vertical, true);
                ((com.galneno.controls.views.nvkButton)v).gradient_text_start_color = a.getColor(R.styleable.nvkButton_gradient_text_start_color, ((com.galneno.controls.views.nvkButton)v).gradient_text_start_color);
                ((com.galneno.controls.views.nvkButton)v).gradient_text_end_color = a.getColor(R.styleable.nvkButton_gradient_text_end_color, ((com.galneno.controls.views.nvkButton)v).gradient_text_end_color);

                // Applies the XML drawable size and tint, as in the text view branch.
                if (((com.galneno.controls.views.nvkButton)v).custom_size_drawable) RedrawDrawable(v);

                if (((com.galneno.controls.views.nvkButton)v).html_auto_links) SetAutoHtmlLinks(v, true);

                // Same font precedence as above: the view's own attribute first, then the global
                // asset.
                if (!Strings.isEmptyOrNull(font_file)) ((com.galneno.controls.views.nvkButton)v).SetFont(font_file);
                else if (!Strings.isEmptyOrNull(Application.global_font_asset_file)) ((com.galneno.controls.views.nvkButton)v).SetFont(Application.global_font_asset_file);

                // Negative size codes are resolved by the button's own SetFontSize.
                if (((com.galneno.controls.views.nvkButton)v).font_size < 0) ((com.galneno.controls.views.nvkButton)v).SetFontSize(((com.galneno.controls.views.nvkButton)v).font_size);

                // STRIKETHROUGH
                if (((com.galneno.controls.views.nvkButton)v).is_strikethrough && !((com.galneno.controls.views.nvkButton)v).lined_strikethrough) v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // Runs after the font and size are set, so the gradient's extent matches the final
                // text metrics.
                if (((com.galneno.controls.views.nvkButton)v).gradient_text) SetGradientText(v, ((com.galneno.controls.views.nvkButton)v).gradient_text_start_color, ((com.galneno.controls.views.nvkButton)v).gradient_text_end_color, ((com.galneno.controls.views.nvkButton)v).gradient_vertical);

                // The same marquee setup as the text view branch: single line, selected, endless
                // repeat, and a focus request.
                if (((com.galneno.controls.views.nvkButton)v).is_marquee) {
                    v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    v.setSingleLine(true);
                    v.setMaxLines(1);
                    v.setSelected(true);
                    SetMarqueeSpeed(v, ((com.galneno.controls.views.nvkButton)v).marquee_speed);
                    v.setMarqueeRepeatLimit(-1);
                    v.requestFocus();
                }
                // The button branch ends here, so a button never reaches the edit text checks
                // below.
                a.recycle();
                return;
            }

            // Same sequence of steps for the editable widget.
            if (v instanceof com.galneno.controls.views.nvkEditText) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkTextView);

                String font_file = a.getString(R.styleable.nvkTextView_font_asset_file);

                ((com.galneno.controls.views.nvkEditText)v).stroke_width = a.getDimensionPixelSize(R.styleable.nvkEditText_stroke_width, 0);
                ((com.galneno.controls.views.nvkEditText)v).stroke_color = a.getColor(R.styleable.nvkEditText_stroke_color, ((com.galneno.controls.views.nvkEditText)v).stroke_color);

                ((com.galneno.controls.views.nvkEditText)v).min_text_size = a.getFloat(R.styleable.nvkEditText_min_text_size, ((com.galneno.controls.views.nvkEditText)v).min_text_size);
                ((com.galneno.controls.views.nvkEditText)v).max_text_size = a.getFloat(R.styleable.nvkEditText_max_text_size, ((com.galneno.controls.views.nvkEditText)v).max_text_size);
                ((com.galneno.controls.views.nvkEditText)v).max_height = a.getFloat(R.styleable.nvkTextView_view_max_height, ((com.galneno.controls.views.nvkEditText)v).max_height);

                try { ((com.galneno.controls.views.nvkEditText)v).font_size = a.getFloat(R.styleable.nvkEditText_font_size, ((com.galneno.controls.views.nvkEditText)v).font_size); }
                catch (Exception ex) { try { ((com.galneno.controls.views.nvkEditText)v).font_size = a.getDimension(R.styleable.nvkEditText_font_size, ((com.galneno.controls.views.nvkEditText)v).font_size); } catch (Exception ignored) { Log.e("TEXT_VIEW_UTILS", "Cannot set font size"); }}

                ((com.galneno.controls.views.nvkEditText)v).font_size_multiplier = a.getFloat(R.styleable.nvkEditText_font_size_multiplier, ((com.galneno.controls.views.nvkEditText)v).font_size_multiplier);
                ((com.galneno.controls.views.nvkEditText)v).is_auto_size = a.getBoolean(R.styleable.nvkEditText_is_auto_size, ((com.galneno.controls.views.nvkEditText)v).is_auto_size);
                ((com.galneno.controls.views.nvkEditText)v).is_marquee = a.getBoolean(R.styleable.nvkEditText_is_marquee, ((com.galneno.controls.views.nvkEditText)v).is_marquee);
                ((com.galneno.controls.views.nvkEditText)v).marquee_speed = a.getFloat(R.styleable.nvkEditText_marquee_speed, ((com.galneno.controls.views.nvkEditText)v).marquee_speed);
                ((com.galneno.controls.views.nvkEditText)v).html_auto_links = a.getBoolean(R.styleable.nvkEditText_html_auto_links, ((com.galneno.controls.views.nvkEditText)v).html_auto_links);
                ((com.galneno.controls.views.nvkEditText)v).is_strikethrough = a.getBoolean(R.styleable.nvkEditText_is_strikethrough, ((com.galneno.controls.views.nvkEditText)v).is_strikethrough);
                ((com.galneno.controls.views.nvkEditText)v).lined_strikethrough = a.getBoolean(R.styleable.nvkEditText_lined_strikethrough, ((com.galneno.controls.views.nvkEditText)v).lined_strikethrough);
                ((com.galneno.controls.views.nvkEditText)v).strikethrough_color = a.getColor(R.styleable.nvkEditText_strikethrough_color, ((com.galneno.controls.views.nvkEditText)v).strikethrough_color);
                ((com.galneno.controls.views.nvkEditText)v).is_box = a.getBoolean(R.styleable.nvkEditText_is_box, ((com.galneno.controls.views.nvkEditText)v).is_box);
                ((com.galneno.controls.views.nvkEditText)v).custom_size_drawable = a.getBoolean(R.styleable.nvkEditText_custom_size_drawable, ((com.galneno.controls.views.nvkEditText)v).custom_size_drawable);
                ((com.galneno.controls.views.nvkEditText)v).drawable_width = a.getDimensionPixelSize(R.styleable.nvkEditText_drawable_width, 0);
                ((com.galneno.controls.views.nvkEditText)v).drawable_height = a.getDimensionPixelSize(R.styleable.nvkEditText_drawable_height, 0);
                ((com.galneno.controls.views.nvkEditText)v).drawable_color = a.getColor(R.styleable.nvkEditText_drawable_color, ((com.galneno.controls.views.nvkEditText)v).drawable_color);

                ((com.galneno.controls.views.nvkEditText)v).autofill = a.getBoolean(R.styleable.nvkEditText_autofill, true);

                ((com.galneno.controls.views.nvkEditText)v).gradient_text = a.getBoolean(R.styleable.nvkEditText_gradient_text, false);
                ((com.galneno.controls.views.nvkEditText)v).gradient_vertical = a.getBoolean(R.styleable.nvkEditText_gradient_vertical, true);
                ((com.galneno.controls.views.nvkEditText)v).gradient_text_start_color = a.getColor(R.styleable.nvkEditText_gradient_text_start_color, ((com.galneno.controls.views.nvkEditText)v).gradient_text_start_color);
                ((com.galneno.controls.views.nvkEditText)v).gradient_text_end_color = a.getColor(R.styleable.nvkEditText_gradient_text_end_color, ((com.galneno.controls.views.nvkEditText)v).gradient_text_end_color);

                // Applies the XML drawable size and tint, as in the other branches.
                if (((com.galneno.controls.views.nvkEditText)v).custom_size_drawable) RedrawDrawable(v);

                if (((com.galneno.controls.views.nvkEditText)v).html_auto_links) SetAutoHtmlLinks(v, true);

                // Same font precedence as above: the view's own attribute first, then the global
                // asset.
                if (!Strings.isEmptyOrNull(font_file)) ((com.galneno.controls.views.nvkEditText)v).SetFont(font_file);
                else if (!Strings.isEmptyOrNull(Application.global_font_asset_file)) ((com.galneno.controls.views.nvkEditText)v).SetFont(Application.global_font_asset_file);

                // Negative size codes are resolved by the edit text's own SetFontSize.
                if (((com.galneno.controls.views.nvkEditText)v).font_size < 0) ((com.galneno.controls.views.nvkEditText)v).SetFontSize(((com.galneno.controls.views.nvkEditText)v).font_size);

                // STRIKETHROUGH
                if (((com.galneno.controls.views.nvkEditText)v).is_strikethrough && !((com.galneno.controls.views.nvkEditText)v).lined_strikethrough) v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // Runs after the font and size are set, as in the other branches.
                if (((com.galneno.controls.views.nvkEditText)v).gradient_text) SetGradientText(v, ((com.galneno.controls.views.nvkEditText)v).gradient_text_start_color, ((com.galneno.controls.views.nvkEditText)v).gradient_text_end_color, ((com.galneno.controls.views.nvkEditText)v).gradient_vertical);

                // Turning on the marquee here also calls requestFocus on an editable field.
                if (((com.galneno.controls.views.nvkEditText)v).is_marquee) {
                    v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    v.setSingleLine(true);
                    v.setMaxLines(1);
                    v.setSelected(true);
                    SetMarqueeSpeed(v, ((com.galneno.controls.views.nvkEditText)v).marquee_speed);
                    v.setMarqueeRepeatLimit(-1);
                    v.requestFocus();
                }
                // The array is handed back only on this normal path.
                a.recycle();
                return;
            }
        } catch (Exception e) { Log.e("INFLATE_ERROR", ErrorHandler.PrintError(e)); }
    }

    /**
     * Sizes and tints the compound drawables. It returns early when the widget reports through
     * isCustomSizeDrawable that custom sizing is off, and a plain TextView also leaves unchanged.
     * GetDrawableSize is indexed as width then height, and both are cast to int, so {24.7, 24.0}
     * becomes bounds (0, 0, 24, 24).
     */
    public static void RedrawDrawable(TextView v) {
        try {
            if ((v instanceof com.galneno.controls.views.nvkTextView && !((com.galneno.controls.views.nvkTextView)v).isCustomSizeDrawable()) || (v instanceof com.galneno.controls.views.nvkEditText && !((com.galneno.controls.views.nvkEditText)v).isCustomSizeDrawable()) || (v instanceof com.galneno.controls.views.nvkButton && !((com.galneno.controls.views.nvkButton)v).isCustomSizeDrawable())) return;

            // size and color are set by whichever type branch matches. The final else returns, so
            // neither is ever read unset.
            float[] size; int color;
            if (v instanceof com.galneno.controls.views.nvkTextView) { size = ((com.galneno.controls.views.nvkTextView)v).GetDrawableSize(); color = ((com.galneno.controls.views.nvkTextView)v).GetDrawableColor(); }
            else if (v instanceof com.galneno.controls.views.nvkEditText) { size = ((com.galneno.controls.views.nvkEditText)v).GetDrawableSize(); color = ((com.galneno.controls.views.nvkEditText)v).GetDrawableColor(); }
            else if (v instanceof com.galneno.controls.views.nvkButton) { size = ((com.galneno.controls.views.nvkButton)v).GetDrawableSize(); color = ((com.galneno.controls.views.nvkButton)v).GetDrawableColor(); }
            else return;

            // The four entries are start or left, top, end or right, and bottom. Empty slots are
            // null and are skipped.
            Drawable[] drawables = v.getCompoundDrawables();
            if (drawables != null && drawables.length > 0) {
                for (Drawable d : drawables) {
                    if (d != null) {
                        d.setBounds(0, 0, (int)size[0], (int)size[1]);
                        // The tint is set on the drawable object itself, so every holder of that
                        // same object sees it.
                        DrawableCompat.setTint(d, color);
                    }
                }
                // setCompoundDrawables, not the intrinsic-bounds variant, is used so the bounds
                // set just above are kept. Passing the drawables back also makes the view lay
                // itself out again with the new sizes.
                v.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /**
     * These overloads only set the text. Unlike SetAutoHtmlLinks, they don't change the widget's
     * html_auto_links field or the view's movement method.
     */
    public static void SetHtmlText(TextView v, String text) { v.setText(Strings.Html(Strings.NullToEmpty(text))); }
    public static void SetHtmlText(TextView v, String text, boolean auto_links) { v.setText(Strings.Html(Strings.NullToEmpty(text), auto_links)); }
    /**
     * The int overloads take a string resource id instead of the text itself.
     */
    public static void SetHtmlText(TextView v, int text_id) { v.setText(Strings.Html(text_id)); }
    public static void SetHtmlText(TextView v, int text_id, boolean auto_links) { v.setText(Strings.Html(text_id, auto_links)); }

    /**
     * The three-argument form always uses a vertical gradient.
     */
    public static void SetGradientText(TextView v, int gradient_start, int gradient_end) { SetGradientText(v, gradient_start, gradient_end, true); }
    /**
     * This flags gradient_text on the widget and puts a two-colour LinearGradient on the paint.
     * CLAMP holds the end colour past the gradient's end point. Vertical runs from y 0 to y =
     * GetMeasuredFontSize; for example, a stored code of -7 ends it at Metrics.TEXT_SIZE_MEDIUM.
     * Horizontal runs from (0, 0) to (measured width of the current text, text size), so it is
     * sized for the text at the time of the call and not recomputed by this method when the text
     * changes.
     */
    public static void SetGradientText(TextView v, int gradient_start, int gradient_end, boolean vertical) {
        if (v instanceof com.galneno.controls.views.nvkTextView) ((com.galneno.controls.views.nvkTextView)v).gradient_text = true;
        else if (v instanceof com.galneno.controls.views.nvkButton) ((com.galneno.controls.views.nvkButton)v).gradient_text = true;
        else if (v instanceof com.galneno.controls.views.nvkEditText) ((com.galneno.controls.views.nvkEditText)v).gradient_text = true;
        final Shader text_gradient = vertical ? new LinearGradient(0, 0, 0, GetMeasuredFontSize(v), new int[] { gradient_start, gradient_end }, new float[] { 0, 1 }, Shader.TileMode.CLAMP) : new LinearGradient(0, 0, v.getPaint().measureText(v.getText().toString()), v.getTextSize(), new int[] { gradient_start, gradient_end }, new float[] { 0, 1 }, Shader.TileMode.CLAMP);
        v.getPaint().setShader(text_gradient);
    }

    /**
     * This replaces the gradient with one whose two ends are both the current text colour, so the
     * text draws in a single colour. The flag is cleared afterwards because SetGradientText has
     * just set it to true.
     */
    public static void SetGradientTextOff(TextView v) {
        SetGradientText(v, v.getCurrentTextColor(), v.getCurrentTextColor());
        if (v instanceof com.galneno.controls.views.nvkTextView) ((com.galneno.controls.views.nvkTextView)v).gradient_text = false;
        else if (v instanceof com.galneno.controls.views.nvkButton) ((com.galneno.controls.views.nvkButton)v).gradient_text = false;
        else if (v instanceof com.galneno.controls.views.nvkEditText) ((com.galneno.controls.views.nvkEditText)v).gradient_text = false;
    }

    /**
     * Stores the flag and then syncs the paint. The strike-through paint flag is set only when
     * strikethrough is on and lined_strikethrough is off. In every other case the paint flag is
     * cleared if it is present. A plain TextView is left unchanged.
     */
    public static void SetStrikethrough(TextView v, boolean is_strikethrough) {
        if (v instanceof com.galneno.controls.views.nvkTextView) {
            ((com.galneno.controls.views.nvkTextView)v).is_strikethrough = is_strikethrough;
            try {
                if (((com.galneno.controls.views.nvkTextView)v).is_strikethrough && !((com.galneno.controls.views.nvkTextView)v).lined_strikethrough) v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else if ((v.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } catch (Exception e) { ErrorHandler.PrintError(e); }
        } else if (v instanceof com.galneno.controls.views.nvkEditText) {
            ((com.galneno.controls.views.nvkEditText)v).is_strikethrough = is_strikethrough;
            try {
                if (((com.galneno.controls.views.nvkEditText)v).is_strikethrough && !((com.galneno.controls.views.nvkEditText)v).lined_strikethrough) v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else if ((v.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } catch (Exception e) { ErrorHandler.PrintError(e); }
        } else if (v instanceof com.galneno.controls.views.nvkButton) {
            ((com.galneno.controls.views.nvkButton)v).is_strikethrough = is_strikethrough;
            try {
                if (((com.galneno.controls.views.nvkButton)v).is_strikethrough && !((com.galneno.controls.views.nvkButton)v).lined_strikethrough) v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else if ((v.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } catch (Exception e) { ErrorHandler.PrintError(e); }
        }
    }

    /**
     * Stores the colour, but lined_strikethrough is only ever set to true here and never cleared.
     * The same boolean is then passed to the two-argument overload as is_strikethrough, so a call
     * with false also turns strikethrough off, and a call with true leaves the paint flag cleared
     * because lined is now on.
     */
    public static void SetStrikethrough(TextView v, boolean lined_strikethrough, int strikethrough_color) {
        if (v instanceof com.galneno.controls.views.nvkTextView) {
            ((com.galneno.controls.views.nvkTextView)v).strikethrough_color = strikethrough_color;
            if (lined_strikethrough) ((com.galneno.controls.views.nvkTextView)v).lined_strikethrough = true;
        } else if (v instanceof com.galneno.controls.views.nvkEditText) {
            ((com.galneno.controls.views.nvkEditText)v).strikethrough_color = strikethrough_color;
            if (lined_strikethrough) ((com.galneno.controls.views.nvkEditText)v).lined_strikethrough = true;
        } else if (v instanceof com.galneno.controls.views.nvkButton) {
            ((com.galneno.controls.views.nvkButton)v).strikethrough_color = strikethrough_color;
            if (lined_strikethrough) ((com.galneno.controls.views.nvkButton)v).lined_strikethrough = true;
        }
        SetStrikethrough(v, lined_strikethrough);
    }

    /**
     * Resolves the stored font_size into a size value. The codes -1 to -15 map to the Metrics
     * constants, and any other value is returned as it is. For example, -5 gives
     * Metrics.TEXT_SIZE_SMALL, 14 gives 14, and a plain TextView gives 0. The equality tests are
     * exact, so a value such as -1.5 is also returned unchanged.
     */
    public static float GetMeasuredFontSize(TextView v) {
        float font_size = 0;
        if (v instanceof com.galneno.controls.views.nvkTextView) font_size = ((com.galneno.controls.views.nvkTextView)v).font_size;
        else if (v instanceof com.galneno.controls.views.nvkEditText) font_size = ((com.galneno.controls.views.nvkEditText)v).font_size;
        else if (v instanceof com.galneno.controls.views.nvkButton) font_size = ((com.galneno.controls.views.nvkButton)v).font_size;

        // If reading a Metrics constant throws, the loop falls through and the raw stored value is
        // returned instead.
        try {
            if (font_size == -1) return Metrics.TEXT_SIZE_PICO;
            if (font_size == -2) return Metrics.TEXT_SIZE_PICO_TINY;
            if (font_size == -3) return Metrics.TEXT_SIZE_TINY;
            if (font_size == -4) return Metrics.TEXT_SIZE_TINY_SMALL;
            if (font_size == -5) return Metrics.TEXT_SIZE_SMALL;
            if (font_size == -6) return Metrics.TEXT_SIZE_SMALL_MEDIUM;
            if (font_size == -7) return Metrics.TEXT_SIZE_MEDIUM;
            if (font_size == -8) return Metrics.TEXT_SIZE_MEDIUM_LARGE;
            if (font_size == -9) return Metrics.TEXT_SIZE_LARGE;
            if (font_size == -10) return Metrics.TEXT_SIZE_LARGE_BIG;
            if (font_size == -11) return Metrics.TEXT_SIZE_BIG;
            if (font_size == -12) return Metrics.TEXT_SIZE_BIG_ENORMOUS;
            if (font_size == -13) return Metrics.TEXT_SIZE_ENORMOUS;
            if (font_size == -14) return Metrics.TEXT_SIZE_ENORMOUS_GIGA;
            if (font_size == -15) return Metrics.TEXT_SIZE_GIGA;
        } catch (Exception ignored) {}

        return font_size;
    }

    /**
     * Stores the raw value, code or size, on the widget first, so that GetMeasuredFontSize and
     * vertical gradients can resolve it later. The codes -1 to -15 are applied as their Metrics
     * constants. Any other number, including 0 or a negative outside that range such as -20, goes
     * to Views.SetTextSize unchanged. Exceptions are dropped.
     */
    public static void SetFontSize(TextView v, float font_size) {
        if (v instanceof com.galneno.controls.views.nvkTextView) ((com.galneno.controls.views.nvkTextView)v).font_size = font_size;
        else if (v instanceof com.galneno.controls.views.nvkEditText) ((com.galneno.controls.views.nvkEditText)v).font_size = font_size;
        else if (v instanceof com.galneno.controls.views.nvkButton) ((com.galneno.controls.views.nvkButton)v).font_size = font_size;

        try {
            if (font_size == -1) { Views.SetTextSize(v, Metrics.TEXT_SIZE_PICO); return; }
            if (font_size == -2) { Views.SetTextSize(v, Metrics.TEXT_SIZE_PICO_TINY); return; }
            if (font_size == -3) { Views.SetTextSize(v, Metrics.TEXT_SIZE_TINY); return; }
            if (font_size == -4) { Views.SetTextSize(v, Metrics.TEXT_SIZE_TINY_SMALL); return; }
            if (font_size == -5) { Views.SetTextSize(v, Metrics.TEXT_SIZE_SMALL); return; }
            if (font_size == -6) { Views.SetTextSize(v, Metrics.TEXT_SIZE_SMALL_MEDIUM); return; }
            if (font_size == -7) { Views.SetTextSize(v, Metrics.TEXT_SIZE_MEDIUM); return; }
            if (font_size == -8) { Views.SetTextSize(v, Metrics.TEXT_SIZE_MEDIUM_LARGE); return; }
            if (font_size == -9) { Views.SetTextSize(v, Metrics.TEXT_SIZE_LARGE); return; }
            if (font_size == -10) { Views.SetTextSize(v, Metrics.TEXT_SIZE_LARGE_BIG); return; }
            if (font_size == -11) { Views.SetTextSize(v, Metrics.TEXT_SIZE_BIG); return; }
            if (font_size == -12) { Views.SetTextSize(v, Metrics.TEXT_SIZE_BIG_ENORMOUS); return; }
            if (font_size == -13) { Views.SetTextSize(v, Metrics.TEXT_SIZE_ENORMOUS); return; }
            if (font_size == -14) { Views.SetTextSize(v, Metrics.TEXT_SIZE_ENORMOUS_GIGA); return; }
            if (font_size == -15) { Views.SetTextSize(v, Metrics.TEXT_SIZE_GIGA); return; }

            Views.SetTextSize(v, font_size);
        } catch (Exception ignored) {}
    }

    /**
     * Unlike the float overload, this one does not store anything in the widget's font_size, so
     * GetMeasuredFontSize keeps returning the earlier value. A null enum makes the switch throw a
     * NullPointerException, which the catch swallows, so nothing changes.
     */
    public static void SetFontSize(TextView v, Metrics.TextSize font_size) {
        try {
            switch (font_size) {
                case PICO: { Views.SetTextSize(v, Metrics.TEXT_SIZE_PICO); return; }
                case PICO_TINY: { Views.SetTextSize(v, Metrics.TEXT_SIZE_PICO_TINY); return; }
                case TINY: { Views.SetTextSize(v, Metrics.TEXT_SIZE_TINY); return; }
                case TINY_SMALL: { Views.SetTextSize(v, Metrics.TEXT_SIZE_TINY_SMALL); return; }
                case SMALL: { Views.SetTextSize(v, Metrics.TEXT_SIZE_SMALL); return; }
                case SMALL_MEDIUM: { Views.SetTextSize(v, Metrics.TEXT_SIZE_SMALL_MEDIUM); return; }
                case MEDIUM: { Views.SetTextSize(v, Metrics.TEXT_SIZE_MEDIUM); return; }
                case MEDIUM_LARGE: { Views.SetTextSize(v, Metrics.TEXT_SIZE_MEDIUM_LARGE); return; }
                case LARGE: { Views.SetTextSize(v, Metrics.TEXT_SIZE_LARGE); return; }
                case LARGE_BIG: { Views.SetTextSize(v, Metrics.TEXT_SIZE_LARGE_BIG); return; }
                case BIG: { Views.SetTextSize(v, Metrics.TEXT_SIZE_BIG); return; }
                case BIG_ENORMOUS: { Views.SetTextSize(v, Metrics.TEXT_SIZE_BIG_ENORMOUS); return; }
                case ENORMOUS: { Views.SetTextSize(v, Metrics.TEXT_SIZE_ENORMOUS); return; }
                case ENORMOUS_GIGA: { Views.SetTextSize(v, Metrics.TEXT_SIZE_ENORMOUS_GIGA); return; }
                case GIGA: { Views.SetTextSize(v, Metrics.TEXT_SIZE_GIGA); return; }
                default: break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores the flag and, when it is true, sets up single-line scrolling. Passing false only
     * stores the flag; it does not undo the ellipsize, single-line or selection set before. Unlike
     * Initialize, this method does not set a speed or a repeat limit.
     */
    public static void SetMarquee(TextView v, boolean is_marquee) {
        if (v instanceof com.galneno.controls.views.nvkTextView) ((com.galneno.controls.views.nvkTextView)v).is_marquee = is_marquee;
        else if (v instanceof com.galneno.controls.views.nvkEditText) ((com.galneno.controls.views.nvkEditText)v).is_marquee = is_marquee;
        else if (v instanceof com.galneno.controls.views.nvkButton) ((com.galneno.controls.views.nvkButton)v).is_marquee = is_marquee;

        if (is_marquee) {
            v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            v.setSingleLine(true);
            v.setMaxLines(1);
            v.setSelected(true);
            v.requestFocus();
        }
    }

    /**
     * Marks the widget as a marquee but leaves the ellipsize and single-line setup to SetMarquee
     * or Initialize. The speed itself is applied by Views.SetMarqueeSpeed.
     */
    public static void SetMarqueeSpeed(TextView v, float speed) {
        if (v instanceof com.galneno.controls.views.nvkTextView) ((com.galneno.controls.views.nvkTextView)v).is_marquee = true;
        else if (v instanceof com.galneno.controls.views.nvkEditText) ((com.galneno.controls.views.nvkEditText)v).is_marquee = true;
        else if (v instanceof com.galneno.controls.views.nvkButton) ((com.galneno.controls.views.nvkButton)v).is_marquee = true;
        Views.SetMarqueeSpeed(v, speed);
    }

    /**
     * Only clears the flag and asks for a redraw. The text size keeps whatever value the last fit
     * gave it.
     */
    public static void SetAutoSizeOff(TextView v) {
        if (v instanceof com.galneno.controls.views.nvkTextView) ((com.galneno.controls.views.nvkTextView)v).is_auto_size = false;
        else if (v instanceof com.galneno.controls.views.nvkEditText) ((com.galneno.controls.views.nvkEditText)v).is_auto_size = false;
        else if (v instanceof com.galneno.controls.views.nvkButton) ((com.galneno.controls.views.nvkButton)v).is_auto_size = false;
        try { v.invalidate(); } catch (Exception ignored) {}
    }

    /**
     * When asset_file is non-empty, a Typeface is loaded from the application's assets through
     * Application.context and cached in the widget's font field. The cached font is then applied
     * even when asset_file is empty or null, so SetFont(v, null) re-applies the last loaded font.
     * If loading throws, the error goes to ErrorHandler and the earlier font stays.
     */
    public static void SetFont(TextView v, @Nullable String asset_file) {
        try {
            if (v instanceof com.galneno.controls.views.nvkTextView) {
                if (!Strings.isEmptyOrNull(asset_file)) ((com.galneno.controls.views.nvkTextView)v).font = Typeface.createFromAsset(Application.context.getAssets(), asset_file);
                if (((com.galneno.controls.views.nvkTextView)v).font != null) v.setTypeface(((com.galneno.controls.views.nvkTextView)v).font);
            } else if (v instanceof com.galneno.controls.views.nvkEditText) {
                if (!Strings.isEmptyOrNull(asset_file)) ((com.galneno.controls.views.nvkEditText)v).font = Typeface.createFromAsset(Application.context.getAssets(), asset_file);
                if (((com.galneno.controls.views.nvkEditText)v).font != null) v.setTypeface(((com.galneno.controls.views.nvkEditText)v).font);
            } else if (v instanceof com.galneno.controls.views.nvkButton) {
                if (!Strings.isEmptyOrNull(asset_file)) ((com.galneno.controls.views.nvkButton)v).font = Typeface.createFromAsset(Application.context.getAssets(), asset_file);
                if (((com.galneno.controls.views.nvkButton)v).font != null) v.setTypeface(((com.galneno.controls.views.nvkButton)v).font);
            }
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /**
     * Stores the flag. When the flag is true, web addresses in the current text become link spans
     * and LinkMovementMethod makes them react to taps. Passing false only stores the flag; links
     * and the movement method already in place remain.
     */
    public static void SetAutoHtmlLinks(TextView v, boolean html_auto_links) {
        if (v instanceof com.galneno.controls.views.nvkTextView) ((com.galneno.controls.views.nvkTextView)v).html_auto_links = html_auto_links;
        else if (v instanceof com.galneno.controls.views.nvkEditText) ((com.galneno.controls.views.nvkEditText)v).html_auto_links = html_auto_links;
        else if (v instanceof com.galneno.controls.views.nvkButton) ((com.galneno.controls.views.nvkButton)v).html_auto_links = html_auto_links;

        if (html_auto_links) {
            try {
                // As Linkify.addLinks(TextView), but the text keeps the links that it already has
                Spannable text = v.getText() instanceof Spannable ? (Spannable) v.getText() : new SpannableString(v.getText());
                // When the view already holds a Spannable, the links are added to it in place, and
                // setText is skipped. A new SpannableString is set back only when Strings.AddLinks
                // reports that it added something.
                if (Strings.AddLinks(text) && text != v.getText()) v.setText(text);
                v.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Shrinks the text until its scaled width fits the view. It returns at once if a fit is
     * already running on this widget, so a nested call made while the size changes does nothing.
     * Example: max 30, min 12, multiplier 1.0, width 200, and text measuring 240 at 30 px. The
     * sizes 29, 28, 27 and 26 measure about 232, 224, 216 and 208. At 25 it measures 200, which is
     * not over 200, so the fit stops at 25.
     */
    public static void FitText(TextView v, @NonNull String text) {
        if (v instanceof com.galneno.controls.views.nvkTextView) {
            if (((com.galneno.controls.views.nvkTextView)v).in_fit_process) return;

            ((com.galneno.controls.views.nvkTextView)v).in_fit_process = true;
            // The search always starts from max_text_size, whatever the current size is. If
            // min_text_size is not below max, the loop never runs and the view gets max_text_size.
            float text_size = ((com.galneno.controls.views.nvkTextView)v).max_text_size;

            try {
                // An unmeasured view reports a width of 0, and nothing would ever fit in that. So
                // the view is measured once before its width is read. A fixed layout size is
                // measured exactly, and match or wrap content unbounded (a spec of 0).
                if (v.getMeasuredWidth() == 0) {
                    // With no layout params this call throws, the catch skips the loop, and the
                    // view ends up at max_text_size.
                    v.measure(ViewGroup.getChildMeasureSpec(0, 0, v.getLayoutParams().width), ViewGroup.getChildMeasureSpec(0, 0, v.getLayoutParams().height));
                }
                // The width is read once and not measured again inside the loop. It includes
                // padding, and the comparison uses that whole width.
                final int view_width = v.getMeasuredWidth();

                // measureText uses the paint's current size, so each candidate size is set before
                // the text is measured.
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                // The multiplier inflates the measured width before the comparison, so 1.1 keeps
                // about ten percent spare room. The int cast truncates the scaled width.
                while (text_size > ((com.galneno.controls.views.nvkTextView)v).min_text_size && (int)(v.getPaint().measureText(text) * ((com.galneno.controls.views.nvkTextView)v).font_size_multiplier) > view_width) {
                    text_size -= 1.0f;
                    // A step that reaches or passes min_text_size clamps to min and stops, even
                    // when the text is still too wide.
                    if (text_size <= ((com.galneno.controls.views.nvkTextView)v).min_text_size) {
                        text_size = ((com.galneno.controls.views.nvkTextView)v).min_text_size;
                        break;
                    }
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                }
            } catch (Exception ignored) {}

            // Applied again after the loop, because the break path leaves the paint one step above
            // min_text_size, and the catch path may leave it part-way.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
            ((com.galneno.controls.views.nvkTextView)v).in_fit_process = false;
            return;
        }

        // Same one-pixel shrinking search for the editable widget, reading its own min, max and
        // multiplier.
        if (v instanceof com.galneno.controls.views.nvkEditText) {
            if (((com.galneno.controls.views.nvkEditText)v).in_fit_process) return;

            ((com.galneno.controls.views.nvkEditText)v).in_fit_process = true;
            float text_size = ((com.galneno.controls.views.nvkEditText)v).max_text_size;

            try {
                if (v.getMeasuredWidth() == 0) {
                    v.measure(ViewGroup.getChildMeasureSpec(0, 0, v.getLayoutParams().width), ViewGroup.getChildMeasureSpec(0, 0, v.getLayoutParams().height));
                }
                final int view_width = v.getMeasuredWidth();

                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                // The width is compared against the text argument, not the field's current
                // content.
                while (text_size > ((com.galneno.controls.views.nvkEditText)v).min_text_size && (int)(v.getPaint().measureText(text) * ((com.galneno.controls.views.nvkEditText)v).font_size_multiplier) > view_width) {
                    text_size -= 1.0f;
                    if (text_size <= ((com.galneno.controls.views.nvkEditText)v).min_text_size) {
                        text_size = ((com.galneno.controls.views.nvkEditText)v).min_text_size;
                        break;
                    }
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                }
            } catch (Exception ignored) {}

            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
            ((com.galneno.controls.views.nvkEditText)v).in_fit_process = false;
            return;
        }

        // Same one-pixel shrinking search for the button.
        if (v instanceof com.galneno.controls.views.nvkButton) {
            if (((com.galneno.controls.views.nvkButton)v).in_fit_process) return;

            ((com.galneno.controls.views.nvkButton)v).in_fit_process = true;
            float text_size = ((com.galneno.controls.views.nvkButton)v).max_text_size;

            try {
                if (v.getMeasuredWidth() == 0) {
                    v.measure(ViewGroup.getChildMeasureSpec(0, 0, v.getLayoutParams().width), ViewGroup.getChildMeasureSpec(0, 0, v.getLayoutParams().height));
                }
                final int view_width = v.getMeasuredWidth();

                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                // As above, the multiplier scales the measured width before it is compared with
                // view_width.
                while (text_size > ((com.galneno.controls.views.nvkButton)v).min_text_size && (int)(v.getPaint().measureText(text) * ((com.galneno.controls.views.nvkButton)v).font_size_multiplier) > view_width) {
                    text_size -= 1.0f;
                    if (text_size <= ((com.galneno.controls.views.nvkButton)v).min_text_size) {
                        text_size = ((com.galneno.controls.views.nvkButton)v).min_text_size;
                        break;
                    }
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                }
            } catch (Exception ignored) {}

            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
            ((com.galneno.controls.views.nvkButton)v).in_fit_process = false;
        }
    }

    /**
     * Sets the fit bounds and multiplier and turns auto-size on. Nothing here checks that min is
     * at most max, and FitText is not called directly; only a redraw is requested.
     */
    public static void SetAutoSize(TextView v, float min_text_size, float max_text_size, float text_size_multiplier) {
        if (v instanceof com.galneno.controls.views.nvkTextView) {
            ((com.galneno.controls.views.nvkTextView)v).is_auto_size = true;
            ((com.galneno.controls.views.nvkTextView)v).min_text_size = min_text_size;
            ((com.galneno.controls.views.nvkTextView)v).max_text_size = max_text_size;
            ((com.galneno.controls.views.nvkTextView)v).font_size_multiplier = text_size_multiplier;
        } else if (v instanceof com.galneno.controls.views.nvkEditText) {
            ((com.galneno.controls.views.nvkEditText)v).is_auto_size = true;
            ((com.galneno.controls.views.nvkEditText)v).min_text_size = min_text_size;
            ((com.galneno.controls.views.nvkEditText)v).max_text_size = max_text_size;
            ((com.galneno.controls.views.nvkEditText)v).font_size_multiplier = text_size_multiplier;
        } else if (v instanceof com.galneno.controls.views.nvkButton) {
            ((com.galneno.controls.views.nvkButton)v).is_auto_size = true;
            ((com.galneno.controls.views.nvkButton)v).min_text_size = min_text_size;
            ((com.galneno.controls.views.nvkButton)v).max_text_size = max_text_size;
            ((com.galneno.controls.views.nvkButton)v).font_size_multiplier = text_size_multiplier;
        }
        try { v.invalidate(); } catch (Exception ignored) {}
    }

    /**
     * Gives every view in the group the smallest text size among them. First each text is set
     * again, so each view can size itself. Then, after 100 ms on the UI thread, the smallest size
     * is found and applied to all of them. Example: sizes 28, 22 and 25 px all become 22. A null
     * element throws inside the try, and the error is passed to ErrorHandler.
     */
    public static void AutoSizeGroup(TextView[] group) {
        if (group == null || group.length == 0) return;
        try {
            // toString() drops any spans, so styled or linked text in the group becomes plain.
            for (int t = 0; t < group.length; t++) group[t].setText(group[t].getText().toString());

            Threads.RunOnUIDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 1000 acts as a ceiling: if every view's size were above 1000 px, 1000
                        // would be used.
                        float min_size = 1000;
                        for (int t1 = 0; t1 < group.length; t1++) {
                            if (min_size > group[t1].getTextSize()) min_size = group[t1].getTextSize();
                        }

                        for (int t1 = 0; t1 < group.length; t1++) {
                            group[t1].setTextSize(TypedValue.COMPLEX_UNIT_PX, min_size);
                            // Setting min and max to the same size locks later auto-size fits to
                            // that size, so the views stay matched.
                            if (group[t1] instanceof com.galneno.controls.views.nvkTextView) TextViewUtils.SetAutoSize(group[t1], min_size, min_size, ((com.galneno.controls.views.nvkTextView)group[t1]).font_size_multiplier);
                            else if (group[t1] instanceof com.galneno.controls.views.nvkEditText) TextViewUtils.SetAutoSize(group[t1], min_size, min_size, ((com.galneno.controls.views.nvkEditText)group[t1]).font_size_multiplier);
                            else if (group[t1] instanceof com.galneno.controls.views.nvkButton) TextViewUtils.SetAutoSize(group[t1], min_size, min_size, ((com.galneno.controls.views.nvkButton)group[t1]).font_size_multiplier);
                            // The layout is requested again so the views are measured at the
                            // shared size.
                            group[t1].requestLayout();
                        }
                    } catch (Exception e) { ErrorHandler.PrintError(e); }
                }
            }, 100L);
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /**
     * The selection is posted rather than set at once, so it runs after work already queued on the
     * view's thread. It spans from 0 to the full text length. A null edit_text is ignored.
     */
    public static void SelectAll(EditText edit_text) {
        if (edit_text != null) edit_text.post(() -> edit_text.setSelection(0, Strings.NullToEmpty(edit_text.getText().toString()).length()));
    }

}
