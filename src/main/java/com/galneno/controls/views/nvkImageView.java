/*
 * An image view that records where its current picture came from and uses that record to decide
 * whether the old bitmap may be recycled when a new one replaces it. The source can be a resource
 * id, a URI, a URL being downloaded, or a plain bitmap or drawable. The four overridden setters
 * call RecycleImage first and then reset the source fields, so the outgoing image is judged by its
 * own source. Resource images are also written once to a temp PNG, so onDraw can reload them from
 * disk if drawing fails. SetImage downloads through one reused ImageDownloaderSimple and drops
 * results whose URL is no longer current, and onMeasure can size the view from the drawable's
 * aspect ratio.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;

import java.io.File;
import java.io.FileOutputStream;

public class nvkImageView extends AppCompatImageView implements CommonViewInterface
{
    public int initial_width;
    public int initial_height;

    /**
     * AlowChangeBoundsOnMeasure applies aspect sizing on every measure. The Once variant is
     * cleared by the first measure that finds a drawable, so later passes fall back to default
     * measuring unless the permanent flag is also set.
     */
    public boolean AlowChangeBoundsOnMeasure = false;
    public boolean AlowChangeBoundsOnMeasureOnce = false;

    public boolean StretchInBoundsWithAspect = false;
    public boolean ChangeWidthByAspect = false;
    public boolean ChangeHeightByAspect = false;

    /**
     * Multiplies the spec size of the fixed side before the other side is derived from the aspect
     * ratio; 1 keeps the spec size unchanged.
     */
    public float ScaleFactor = 1;

    /**
     * When false, RecycleImage leaves the current bitmap alone; each setter rewrites this flag for
     * the image it installs.
     */
    public boolean can_recycle = true;

    /**
     * Source of the current image: a nonzero resource id, a URL (with isDownloading true while its
     * request is pending), or a URI. Setters reset the fields that no longer apply.
     */
    private int imageResourceId = 0;
    private String imageUrl = null;
    private Uri imageUri = null;
    private boolean isDownloading = false;

    /**
     * Temp PNG copy of the current resource image, which onDraw reloads from after a failed draw.
     */
    private File fileResource = null;

    /**
     * Created by the first SetImage and reused after that, so starting a new download stops the
     * previous one.
     */
    private ImageDownloaderSimple downloader;


    public nvkImageView(Context context)
    {
        super(context);

        Initialize();

    }

    public nvkImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);

        Initialize();

    }

    public nvkImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        try
        {
            // Attributes are read only at run time, so in the layout editor the fields keep their
            // defaults. Any failure while reading is swallowed, which also leaves the defaults in
            // place.
            if (!isInEditMode())
            {
                TypedArray a = context.obtainStyledAttributes(attrs, com.galneno.controls.R.styleable.nvkImageView, defStyle, 0);

                // Read the boolean options declared in attrs.xml
                can_recycle = a.getBoolean(com.galneno.controls.R.styleable.nvkImageView_can_recycle, true);
                AlowGetOriginalSize = a.getBoolean(com.galneno.controls.R.styleable.nvkImageView_allow_get_original_size, false);

                AlowChangeBoundsOnMeasure = a.getBoolean(com.galneno.controls.R.styleable.nvkImageView_allow_change_bounds_on_measure, false);
                AlowChangeBoundsOnMeasureOnce = a.getBoolean(com.galneno.controls.R.styleable.nvkImageView_allow_change_bounds_on_measure_once, false);

                StretchInBoundsWithAspect = a.getBoolean(com.galneno.controls.R.styleable.nvkImageView_stretch_in_bounds_with_aspect, false);
                ChangeWidthByAspect = a.getBoolean(com.galneno.controls.R.styleable.nvkImageView_change_width_by_aspect, false);
                ChangeHeightByAspect = a.getBoolean(com.galneno.controls.R.styleable.nvkImageView_change_height_by_aspect, false);

                a.recycle();
            }
        }
        catch (Exception e)
        {
        }

        // This constructor reads the XML attributes. The one argument constructor keeps the
        // field defaults.
        Initialize();
    }

    private void Initialize()
    {
        setDrawingCacheEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Custom sizing runs only when a measuring permission flag and at least one aspect mode
        // are set; otherwise the normal ImageView measure is used.
        if ((AlowChangeBoundsOnMeasure || AlowChangeBoundsOnMeasureOnce) && (StretchInBoundsWithAspect || ChangeWidthByAspect || ChangeHeightByAspect))
        {
            Drawable imgView = getDrawable();

            // Without a drawable there is no aspect ratio, so measuring falls back and the once
            // flag stays set for a later pass.
            if (imgView == null)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            AlowChangeBoundsOnMeasureOnce = false;

            // FIT_CENTER stays set after this pass, so the drawable is scaled into the new bounds
            // without distortion.
            setScaleType(ImageView.ScaleType.FIT_CENTER);

            int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            int drawableWidth = imgView.getIntrinsicWidth();
            int drawableHeight = imgView.getIntrinsicHeight();


            int w;
            int h;

            // A zero intrinsic height would divide by zero, so a ratio of 1 is used instead.
            float aspectRatio = (drawableHeight == 0) ? 1 : (drawableWidth / (float) drawableHeight);

            if (StretchInBoundsWithAspect)
            {
                // Stretched to fit the original bounds with the correct aspect ratio
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Height mode wins when both aspect modes are set, and only spec sizes are used, not
            // spec modes. Example: spec width 400, ScaleFactor 1 and a 200x100 drawable give ratio
            // 2, so w is 400 and h is 200.
            if (ChangeHeightByAspect)
            {
                w = (int)(originalWidth * ScaleFactor);
                h = (int)(w / aspectRatio);
            }
            else if (ChangeWidthByAspect)
            {
                // Example: spec height 300, ScaleFactor 0.5 and the same 2:1 drawable give h 150
                // and w 300.
                h = (int)(originalHeight * ScaleFactor);
                w = (int)(h * aspectRatio);
            }
            else
            {
                w = 0;
                h = 0;
            }

            setMeasuredDimension(w, h);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
        }
        catch (Exception e)
        {
            // Drawing a bitmap that was recycled elsewhere throws, so the handler recovers instead
            // of crashing. A pending download's image is cleared, but its URL is kept so the
            // download can still land.
            Log.e("nvkImageView","Bitmap is recycled" );
            // continue without throwing
            if (imageResourceId != 0 && fileResource != null)
            {
                // setImageBitmap resets imageResourceId to 0, so the id is saved and restored
                // around the reload. Restoring it keeps RecycleImage from recycling the reloaded
                // copy.
                int old = imageResourceId;
                setImageFromFile(fileResource);
                imageResourceId = old;
            }
            else if (imageUrl != null && isDownloading)
                ClearImage();
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public nvkImageView setInitialDimensions(int w, int h)
    {
        initial_width = w;
        initial_height = h;

        return (nvkImageView)this;
    }

    /**
     * setImageBitmap(null) recycles the current bitmap when allowed and wipes the source fields.
     * Saving and restoring those fields keeps a pending download recognised as current, so its
     * callback still displays the result. can_recycle is left false afterwards.
     */
    private void ClearImage()
    {
        int tmpImageResourceId = imageResourceId;
        String tmpImageUrl = imageUrl;
        Uri tmpImageUri = imageUri;
        boolean tmpIsDownloading = isDownloading;

        setImageBitmap(null);

        imageResourceId = tmpImageResourceId;
        imageUri = tmpImageUri;
        imageUrl = tmpImageUrl;
        isDownloading = tmpIsDownloading;
    }

    /**
     * Recycles only when recycling is enabled globally, the image is not from a resource, and
     * can_recycle allows it. Drawables that are not BitmapDrawable, and bitmaps that are already
     * recycled, are skipped.
     */
    public void RecycleImage()
    {
        if (Bitmaps.allow_recycle && imageResourceId == 0 && can_recycle)
        {
            Drawable drawable = getDrawable();

            if (drawable instanceof BitmapDrawable)
            {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled())
                {
                    try
                    {
                        bitmap.recycle();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
        }
    }


    /**
     * Writes the resource bitmap once to a temp file keyed by the resource id as text, and reuses
     * an existing file as it is. A failed compress or any exception deletes the file, so the next
     * call writes it again instead of keeping a partial PNG.
     */
    private void StoreImageResource()
    {
        fileResource = LocalFiles.GetTempFileByUrl("" + imageResourceId);
        if (fileResource.exists())
            return;

        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(fileResource.toString());
            if (!Bitmaps.getBitmapFromDrawable(imageResourceId).compress(Bitmap.CompressFormat.PNG, 100, out))
                fileResource.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fileResource.delete();
        }
        finally
        {
            // The stream is closed on both success and failure, and close errors are ignored.
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void setImageFromFile(File file)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and drops alpha, which halves memory compared with
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // The target size is the view size capped at half the screen, or half the screen
            // before layout. Example: on a 1080-wide screen, an 800-wide view asks for 540, and an
            // unmeasured view also asks for 540.
            Bitmap bitmap = Bitmaps.decodeSampledBitmap(options, file,
                    (getWidth() > 0) ? Math.min(getWidth(), Metrics.screenWidth / 2) : Metrics.screenWidth / 2,
                    (getHeight() > 0) ? Math.min(getHeight(), Metrics.screenHeight / 2) : Metrics.screenHeight / 2);

            Bitmaps.SetImageBitmap(this, bitmap);
        }
        catch (Exception e)
        {
            // On failure the current image stays in place.
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public void setImageResource(int resId)
    {
        // Recycling happens before the source fields change, so the outgoing image is judged by
        // its own source.
        RecycleImage();

        imageResourceId = resId;

        imageUrl = null;
        imageUri = null;
        isDownloading = false;

        // The nonzero id and this flag together keep resource images from ever being recycled.
        can_recycle = false;

        // The file is stored before display, so onDraw has a copy to reload from.
        StoreImageResource();

        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri)
    {
        RecycleImage();

        imageResourceId = 0;
        imageUrl = null;
        imageUri = uri;
        isDownloading = false;

        // URI images are kept from recycling.
        can_recycle = false;

        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        RecycleImage();

        imageResourceId = 0;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;

        // A non-null drawable becomes recyclable, so the next setter may recycle its bitmap if it
        // is a BitmapDrawable.
        can_recycle = drawable != null;

        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        RecycleImage();

        imageResourceId = 0;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;

        can_recycle = bitmap != null;

        try
        {
            // An already recycled bitmap is shown as empty rather than handed to the view.
            super.setImageBitmap((bitmap != null && !bitmap.isRecycled()) ? bitmap : null);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);

            try
            {
                // If setting the bitmap fails, clearing is tried so the view ends up empty.
                super.setImageBitmap(null);
            }
            catch (Exception e1)
            {
                // ignore
            }
        }
    }

    public boolean AlowGetOriginalSize = false;

    /**
     * The overloads fill in recycle_old_image true, keep_in_cache false and no callbacks, and all
     * end in the five-argument version.
     */
    public void SetImage(final String imageUrl)
    {
        SetImage(imageUrl, true);
    }

    public void SetImage(final String imageUrl, boolean recycle_old_image)
    {
        SetImage(imageUrl, recycle_old_image, false);
    }

    public void SetImage(final String imageUrl, boolean recycle_old_image, boolean keep_in_cache)
    {
        SetImage(imageUrl, recycle_old_image, keep_in_cache, (Runnable) null);
    }

    public void SetImage(final String imageUrl, final boolean recycle_old_image, final Runnable onFinish)
    {
        SetImage(imageUrl, recycle_old_image, false, onFinish, (Handler.Callback) null);
    }

    public void SetImage(final String imageUrl, final boolean recycle_old_image, final boolean keep_in_cache, final Runnable onFinish)
    {
        SetImage(imageUrl, recycle_old_image, keep_in_cache, onFinish, (Handler.Callback) null);
    }

    public void SetImage(final String imageUrl, final boolean recycle_old_image, final Handler.Callback onFinish)
    {
        SetImage(imageUrl, recycle_old_image, false, null, onFinish);
    }

    public void SetImage(final String imageUrl, final boolean recycle_old_image, final boolean keep_in_cache, final Handler.Callback onFinish)
    {
        SetImage(imageUrl, recycle_old_image, keep_in_cache, null, onFinish);
    }

    public void SetImage(final String imageUrl, final boolean recycle_old_image, final boolean keep_in_cache, final Runnable onFinishRunnable, final Handler.Callback onFinishCallback)
    {
        // Passing false skips recycling the bitmap that is currently displayed.
        if (recycle_old_image)
            RecycleImage();

        imageResourceId = 0;

        this.imageUrl = imageUrl;
        this.imageUri = null;

        // isDownloading stays true until the matching result arrives; onDraw uses it to decide
        // whether to clear after a failed draw.
        isDownloading = true;
        can_recycle = true;

        // Start lookup
        if (downloader == null)
            downloader = new ImageDownloaderSimple();
        else
            downloader.Stop();

        downloader.ResetCounters();
        downloader.DownloadImage(imageUrl, keep_in_cache, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A newer request replaced this one while it was downloading
                    if (!Strings.NullToEmpty(imageUrl).equals(Strings.NullToEmpty(nvkImageView.this.imageUrl)))
                    {
                        // ClearImage keeps the newer request's fields, so the later result is
                        // still accepted when it arrives.
                        ClearImage();
                        return;
                    }

                    isDownloading = false;

                    // Decodes the downloaded file. If this or the display throws, the error is
                    // printed and neither callback runs.
                    Bitmap original = Bitmaps.getBitmapFromFile(downloader.localFile);
                    can_recycle = true;

                    Bitmaps.SetImageBitmap(nvkImageView.this, original);
                    // can_recycle is set again after display because setImageBitmap rewrites it.
                    can_recycle = true;

                    // imageUrl is restored because setImageBitmap clears it, and a later onDraw or
                    // callback check compares against it.
                    nvkImageView.this.imageUrl = imageUrl;

                    if (onFinishRunnable != null)
                        onFinishRunnable.run();

                    if (onFinishCallback != null)
                    {
                        // The callback receives the decoded bitmap in Message.obj.
                        Message m = new Message();
                        m.obj = original;
                        onFinishCallback.handleMessage(m);
                    }
                }
                catch (Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            }
        });
    }

    /**
     * Returns null until the first SetImage.
     */
    public ImageDownloaderSimple getDownloader()
    {
        return downloader;
    }

    @Override
    public void ForceDestroy()
    {
        // Do nothing
    }
}
