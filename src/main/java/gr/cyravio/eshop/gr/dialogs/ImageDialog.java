/*
 * Shows a full-screen viewer for a list of image URLs with previous/next buttons, sharing, drag
 * scrolling and pinch zoom. Show checks its inputs, records an analytics event, builds the dialog
 * and schedules load_and_apply. That runnable downloads images[position] into the image view. Its
 * callback stores the bitmap, updates the arrows, rebinds share and calls SetListeners.
 * SetListeners waits briefly for layout, sizes the image to fit the dialog, attaches the touch
 * detectors to an overlay view and centres the two scroll views. position and bitmap are mutable
 * state shared by the click handlers and these delayed callbacks.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Share;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkHorizontalScrollView;
import com.galneno.controls.views.nvkImageView;
import com.galneno.controls.views.nvkScrollView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;

public class ImageDialog {
    private Activity activity;
    private String url;
    private String[] images;
    /**
     * Index into images for the picture now shown. Show resets it to 0 when it is out of range,
     * and only the previous/next handlers change it afterwards.
     */
    private int position;
    /**
     * Bitmap from the most recent download. A null value makes SetListeners close the dialog.
     */
    private Bitmap bitmap=null;
    /**
     * Null until Show builds the dialog, and set back to null by the dismiss listener.
     */
    public Dialog dialogThis;
    private View dialogView;
    /**
     * Label sent with the analytics events; null is sent as an empty string.
     */
    private String event_title;

    /**
     * Only stores the arguments; nothing appears on screen until Show is called.
     */
    public ImageDialog(Activity activity, String[] images, int position, String event_title) {
        this.activity =activity;
        this.images =images;
        this.position =position;
        this.event_title =event_title;
    }

    /**
     * Returns this on every path, including when nothing is shown, so a call can be chained after
     * the constructor.
     */
    public ImageDialog Show() {
        if(activity ==null || images ==null || images.length==0)return(this);

        // A start index outside the list falls back to the first image, e.g. position 5 with 3
        // images becomes 0.
        if(position<0 || position>images.length-1)position=0;

        GAnalytics.SendEvent(
                activity,
                Strings.getString(R.string.ga_event_category_product),
                Strings.getString(R.string.ga_event_action_image_viewer),
                Strings.NullToEmpty(event_title),
                0
        );

        try {
            dialogThis=new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView=inflater.inflate(R.layout.dialog_image, null, false);

            nvkScrollView view_scroll=(nvkScrollView) dialogView.findViewById(R.id.view_scroll);
            View view_previous=dialogView.findViewById(R.id.view_previous);
            View view_next=dialogView.findViewById(R.id.view_next);
            View view_share=dialogView.findViewById(R.id.view_share);
            View view_close=dialogView.findViewById(R.id.view_close);

            view_scroll.DisallowParentsTouchEvents=true;
            view_scroll.allowHorizontalScrollViewToGetFocus=true;

            final nvkImageView view_image=(nvkImageView) dialogView.findViewById(R.id.view_image);

            // The runnable reads position each time it runs, so one instance serves the first load
            // and every previous/next step.
            final Runnable load_and_apply=()-> {
                try {
                    url=images[position];

                    new ImageDownloader().DownloadImage(
                            view_image,
                            url,
                            (openOrClose)-> {
                                // A missing message or payload from the downloader closes the
                                // dialog. The callback returns true on every path.
                                if(openOrClose==null || openOrClose.obj==null) {
                                    dialogThis.dismiss();
                                    return(true);
                                }

                                try {
                                    // Share is unbound first. If a later step throws, the button
                                    // stays unbound instead of sharing the previous image.
                                    view_share.setOnClickListener(null);

                                    bitmap=(Bitmap) openOrClose.obj;
                                    if(bitmap==null) {
                                        dialogThis.dismiss();
                                        return(true);
                                    }

                                    // INVISIBLE rather than GONE keeps the arrows' space in the
                                    // layout, e.g. at position 0 of 3 only next is visible.
                                    view_previous.setVisibility(position>0 ?View.VISIBLE :View.INVISIBLE);
                                    view_next.setVisibility(position<images.length-1 ?View.VISIBLE :View.INVISIBLE);

                                    // Runs once for each loaded image, so sizing and touch
                                    // handling are recomputed for the new picture.
                                    SetListeners();
                                    view_share.setOnClickListener(share-> {
                                        try {
                                            // Shares the file the downloader saved, as a file Uri,
                                            // with the sales e-mail placeholder in the HTML text
                                            // replaced by the value from DataManager.
                                            Share.ShareContent(
                                                    activity,
                                                    activity.getString(R.string.share_title),
                                                    activity.getString(R.string.share_subject),
                                                    activity.getString(R.string.share_text),
                                                    activity.getString(R.string.share_html).replace("#COMPANY_DEPENDED_EMAIL_SALES#", DataManager.COMPANY_DEPENDED_EMAIL_SALES),
                                                    null,
                                                    null,
                                                    Uri.fromFile(view_image.getDownloader().downloadedFile())
                                            );
                                        } catch(Exception ex) { ErrorHandler.PrintError(ex); }

                                        GAnalytics.SendEvent(
                                                activity,
                                                Strings.getString(R.string.ga_event_category_product),
                                                Strings.getString(R.string.ga_event_action_image_share),
                                                Strings.NullToEmpty(event_title),
                                                0
                                        );
                                    });
                                } catch(Exception ex) { ErrorHandler.PrintError(ex); }

                                return(true);
                            }
                    );
                } catch(Exception ex) { ErrorHandler.PrintError(ex); }
            };

            view_previous.setOnClickListener(previous-> {
                // Does nothing at the first image. Otherwise the load is posted with zero delay,
                // so it runs on a later pass of the UI message loop rather than inside the click.
                if(position<=0)return;

                position--;
                try {
                    view_image.postDelayed(load_and_apply, 0);
                } catch(Exception ex) { ErrorHandler.PrintError(ex); }
            });

            view_next.setOnClickListener(next-> {
                try {
                    // Does nothing at the last index, which mirrors the check in the previous
                    // handler.
                    if(position>=images.length-1)return;

                    position++;
                    view_image.postDelayed(load_and_apply, 0);
                } catch(Exception ex) { ErrorHandler.PrintError(ex); }
            });

            view_close.setOnClickListener(v-> {
                if(dialogThis!=null && dialogThis.isShowing())dialogThis.dismiss();
            });

            dialogThis.setContentView(dialogView);
            dialogThis.setCancelable(true);
            dialogThis.show();

            // Clearing the field on dismissal lets the close handler's null check skip a dialog
            // that is already gone.
            dialogThis.setOnDismissListener(dismiss-> {
                dialogThis=null;
            });

            // The first load is posted 100 ms after show rather than run at once.
            view_image.postDelayed(load_and_apply, 100);
        } catch(Exception ex) { ErrorHandler.PrintError(ex); }

        return(this);
    }

    /**
     * Needs Show to have run first, because it uses dialogView and dialogThis. With no bitmap it
     * closes the dialog instead of wiring anything.
     */
    public void SetListeners() {
        try {
            if(bitmap==null) {
                dialogThis.dismiss();
                return;
            }

            // measure once the image has been laid out
            final nvkImageView view_image=(nvkImageView) dialogView.findViewById(R.id.view_image);
            view_image.postDelayed(()-> {
                try {
                    // The bitmap is checked again because this task runs later, after the check
                    // above.
                    if(bitmap==null) {
                        dialogThis.dismiss();
                        return;
                    }

                    nvkScrollView view_scroll=(nvkScrollView) dialogView.findViewById(R.id.view_scroll);
                    nvkHorizontalScrollView view_horizontal_scroll=(nvkHorizontalScrollView) dialogView.findViewById(R.id.view_horizontal_scroll);

                    View view_overlay=dialogView.findViewById(R.id.view_overlay);

                    Rect rc=view_image.getDrawable().getBounds();
                    // Aspect is width over height of the drawable bounds, e.g. 800x400 gives 2. A
                    // zero height gives 1, which avoids dividing by zero.
                    final float aspect=(rc.height()==0 ?1f: ((float) rc.width() / (float) rc.height()));
                    // Zoom floor: the width may not drop below a quarter of the dialog width, and
                    // the height floor is that width divided by aspect.
                    final int zoom_limit_min_width=dialogView.getMeasuredWidth() / 4, zoom_limit_min_height=(int)(((float) zoom_limit_min_width) / aspect);
                    // Fits the image inside the dialog. If full width would make it taller than
                    // the dialog, the width comes from the height instead. Example with a
                    // 1080x1920 dialog: aspect 2 gives 1080/2 = 540, which fits, so the width is
                    // 1080. Aspect 0.5 gives 2160, which is too tall, so the width is 1920*0.5+1 =
                    // 961.
                    final int start_width=(((int)(((float) dialogView.getMeasuredWidth() / aspect)))>dialogView.getMeasuredHeight() ?((int)(((float) dialogView.getMeasuredHeight() * aspect))+1) : dialogView.getMeasuredWidth());
                    final int start_height=(int)(((float) start_width / aspect));

                    Views.SetWidth(view_image, start_width);

                    // Only onScroll consumes events. A drag moves the vertical scroll view by
                    // distanceY and the horizontal one by distanceX, so the image pans on both
                    // axes through the two nested views.
                    final GestureDetectorCompat gesture_detector=new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return(false);
                        }

                        @Override
                        public void onShowPress(MotionEvent e) {
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return(false);
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            try {
                                view_scroll.scrollBy(0, (int) distanceY);
                                view_horizontal_scroll.scrollBy((int) distanceX, 0);
                            } catch(Exception ex) { ErrorHandler.PrintError(ex); }

                            return(true);
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            return(false);
                        }
                    });

                    /**
                     *
                     * PINCH ZOOM
                     *
                     */

                    final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
                        /**
                         * Zoom relative to start_width, kept between min_zoom and max_zoom.
                         */
                        public float scale_factor=1.0f;
                        private float min_zoom = 1.0f;
                        private float max_zoom = 5.0f;

                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector) {
                            return(true);
                        }

                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            try {
                                // The per-event factor multiplies the running total, which is then
                                // clamped, e.g. 1.0 then 1.2 then 1.1 gives 1.32, and nothing
                                // rises past 5.
                                scale_factor*=detector.getScaleFactor();
                                scale_factor=Math.min(max_zoom, Math.max(min_zoom, scale_factor));

                                int new_width=(int)((float) start_width * scale_factor);

                                // The width is applied only if it and its derived height stay at
                                // or above the floors. Example: start 1080 at factor 1.5 gives
                                // 1620. Otherwise the current factor becomes the new lower clamp.
                                if(new_width>=zoom_limit_min_width && ((int)((float) new_width / aspect))>=zoom_limit_min_height)
                                    Views.SetWidth(view_image, (float) start_width * scale_factor);
                                else
                                    min_zoom=scale_factor;
                            } catch(Exception ex) { ErrorHandler.PrintError(ex); }

                            return(true);
                        }

                        @Override
                        public void onScaleEnd(ScaleGestureDetector detector) {
                        }
                    }

                    // A new listener is made on every call, so zoom restarts at 1 for each image.
                    final ScaleListener detector_listener=new ScaleListener();
                    final ScaleGestureDetector detector=new ScaleGestureDetector(activity, detector_listener);
                    // The old touch listener is removed before the new one is attached, because
                    // SetListeners runs again for each image.
                    view_overlay.setOnTouchListener(null);
                    // Every event goes to both detectors. Returning true consumes all touches on
                    // the overlay, so the views beneath it never receive them.
                    view_overlay.setOnTouchListener((touch_view, motion_event)-> {
                        try {
                            detector.onTouchEvent(motion_event);
                            gesture_detector.onTouchEvent(motion_event);
                        } catch(Exception ex) { /*ignore*/ }

                        return(true);
                    });

                    view_image.postDelayed(()-> {
                        try {
                            // Scrolls to half the gap between the image and the screen on each
                            // axis, e.g. start_height 540 with screen height 1920 gives
                            // |540-1920|/2 = 690.
                            view_scroll.scrollTo(0, Math.abs(start_height-Metrics.screenHeight)/2);
                            view_horizontal_scroll.scrollTo(Math.abs(start_width-Metrics.screenWidth)/2, 0);
                        } catch(Exception ex) { ErrorHandler.PrintError(ex); }
                    }, 100);
                } catch(Exception ex) { ErrorHandler.PrintError(ex); }
            }, 50);
        } catch(Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
