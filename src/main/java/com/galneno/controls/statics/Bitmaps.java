package com.galneno.controls.statics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

/**
 * Bitmap helpers. Decoders return null when the file is missing or cannot be decoded.
 */
public class Bitmaps {

    /** When false, no view recycles its bitmaps. */
    public static boolean allow_recycle = true;

    //region Decode
    public static Bitmap getBitmapFromFile(File file) {
        try {
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size. Example: 2000x1600 asked for 450x360 decodes at 1/4, 500x400.
     */
    public static Bitmap decodeSampledBitmap(BitmapFactory.Options options, File file, int reqWidth, int reqHeight) {
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);

            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight)
                options.inSampleSize *= 2;

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /** Bitmap drawables give their own bitmap; any other drawable is drawn at its intrinsic size. */
    public static Bitmap getBitmapFromDrawable(int drawableRes) {
        Drawable drawable = Application.context.getDrawable(drawableRes);
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    //endregion Decode

    //region Views
    /** Sets the bitmap at once, on the calling thread. */
    public static void SetImageBitmap(ImageView v, Bitmap bitmap) {
        try {
            v.setImageBitmap(bitmap);
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /** Decodes on the calling thread; off the UI thread the bitmap is set through the view's post. */
    public static void setBitmapFromFile(final ImageView v, File file) {
        final Bitmap bitmap = getBitmapFromFile(file);
        if (Threads.isMainThread()) SetImageBitmap(v, bitmap);
        else v.post(() -> SetImageBitmap(v, bitmap));
    }

    /** Clears the images of root and every ImageView under it, recycling their bitmaps when allowed. */
    public static void RecycleViewDrawables(View root) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) RecycleViewDrawables(((ViewGroup) root).getChildAt(i));
        }
        if (root instanceof ImageView) {
            Drawable drawable = ((ImageView) root).getDrawable();
            ((ImageView) root).setImageDrawable(null);
            if (allow_recycle && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
                ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }
    //endregion Views
}
