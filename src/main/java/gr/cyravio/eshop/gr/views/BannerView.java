/*
 * Shows a rotating carousel of promotional banners. setContents inflates one item view per Banner
 * from a weakly held list into contents, and goToPosition swaps the single shown item with a
 * shrink-and-fade then grow-and-fade transition, loads its images, and recolours a row of
 * indicator dots. The runChange Runnable advances current_position every BANNER_DELAY while the
 * view is attached and the list is non-empty, and touches restart that countdown. Short taps with
 * little movement open the shown banner's link, horizontal drags swipe, and vertical drags hand
 * scrolling back to the parent. The height comes from the screen width, is capped by the screen
 * height, and is recomputed on configuration changes.
 */
package gr.cyravio.eshop.gr.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.Link;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BannerView extends FrameLayout implements CommonViewInterface
{
    /**
     * String tags that findViewWithTag uses to pick out the currently shown item and the indicator
     * row among this layout's children. findViewWithTag compares with equals, so these constants
     * work as keys.
     */
    private static final String TAG_VIEW_CONTENT = "#VIEW_CONTENT#", TAG_VIEW_INDICATOR = "#VIEW_INDICATOR#";

    /**
     * Held weakly, so this view does not keep the caller's list alive. If the list is collected,
     * isValid turns false and rotation and navigation stop.
     */
    private WeakReference<ArrayList<Banner>> collection = null; //The actual collection
    /**
     * Inflated item views in the same order as the banners, so an index into the collection also
     * selects the view to show.
     */
    private ArrayList<View> contents = null; //The actual contents of each collections item
    /**
     * Cached dot row. Setting it to null makes FixPageIndicator remove any tagged row and build a
     * new one that matches the banner count.
     */
    private LinearLayout viewIndicator = null;
    /**
     * Index of the banner currently shown. In the animated path it changes only when the fade-out
     * ends.
     */
    public int current_position;
    private int banner_height;

    public BannerView(Context context)
    {
        super(context, null);
        Initialize(context);
    }

    public BannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Initialize(context);
    }

    /**
     * Runs from both constructors. At this point contents is still null, so fixHeight only sizes
     * this view itself.
     */
    private void Initialize(Context context)
    {
        try
        {
            setDrawingCacheEnabled(false);
            fixHeight();
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    private static final int SLIDE_PICTURE_WORKING_WIDTH = 720, SLIDE_PICTURE_ACTUAL_HEIGHT = 290;

    /**
     * The height keeps the 720x290 reference ratio against the screen width: height = 290 *
     * screenWidth / 720. For example, a 1080-wide screen gives a ratio of 0.667 and a height of
     * 435. Metrics.getDisplayMetrics is called before its fields are read.
     */
    private void fixHeight()
    {
        try
        {
            Metrics.getDisplayMetrics();
            float available_width = Metrics.screenWidth, ratio = SLIDE_PICTURE_WORKING_WIDTH / available_width;
            banner_height = (int) (SLIDE_PICTURE_ACTUAL_HEIGHT / ratio);
            // The cap is a third of the screen height in portrait and two fifths in landscape. For
            // example, on 1920x1080 landscape the ratio height of 773 is cut to 0.4 * 1080 = 432.
            float max_allowed = Metrics.isPortrait ? 0.333f : 2 / 5.0f;
            banner_height = (int) Math.min(max_allowed * Metrics.screenHeight, banner_height);
            Views.SetHeight(this, banner_height);
            // Views that were already inflated are resized as well. Each one is resized at three
            // levels (the item, its base and its image), so the items stay the same height as the
            // banner area.
            if (contents != null)
                for (View v : contents)
                {
                    if (v == null)
                        continue;
                    Views.SetHeight(v, banner_height);
                    Views.SetHeight(v.findViewById(R.id.home_banner_item_base), banner_height);
                    Views.SetHeight(v.findViewById(R.id.home_banner_item_image), banner_height);
                }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Rotation changes both the screen width and the portrait cap, so the height is derived again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        fixHeight();
    }

    /**
     * True only when there is at least one item view and none of them is null. FixPageIndicator
     * uses it to decide whether to draw dots.
     */
    public boolean hasContents()
    {
        if (contents == null || contents.size() == 0) return false;
        for (View v : contents)
            if (v == null)
                return false;
        return true;
    }

    /**
     * Restarts rotation on every attach. startAutoChange itself checks that there is a non-empty
     * list and that has_auto_change is set.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        startAutoChange();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopAutoChange();
        // Contents are dropped on detach unless keep_contents is set. Then setContents must be
        // called again after reattaching before anything shows.
        if (!keep_contents)
            ClearContents();
        //get rid of it
        if (!keep_contents)
            ForceDestroy();
    }

    /**
     * Public switches. has_auto_change gates every start of rotation, and keep_contents (true by
     * default) decides whether a detach drops the items.
     */
    public boolean has_auto_change = true, keep_contents = true;

    /**
     * A null list returns without changing anything. An empty list leaves the view GONE with an
     * empty contents list. Otherwise every banner gets an item view, the first one is shown,
     * rotation starts and impressions are reported. The method returns this so calls can be
     * chained.
     */
    public BannerView setContents(ArrayList<Banner> banners)
    {
        if (banners == null)
            return this;
        try
        {
            collection = null;
            collection = new WeakReference<>(banners);
            // Forces FixPageIndicator to rebuild the dots, because the new list can have a
            // different length.
            viewIndicator = null;
            boolean hasCol = isValid();
            if (contents != null) contents = null;
            contents = new ArrayList<>();
            setVisibility(hasCol ? VISIBLE : GONE);
            if (hasCol)
            {
                Context context = getContext();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (Banner banner : banners)
                {
                    try
                    {
                        @SuppressWarnings("ConstantConditions")
                        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.fragment_home_banner_item, null);
                        ImageView image = (ImageView) item.findViewById(R.id.home_banner_item_image);
                        ImageView badge = (ImageView) item.findViewById(R.id.home_banner_item_badge);
                        View txtContainer = item.findViewById(R.id.home_banner_item_texts_container);
                        TextView text = (TextView) item.findViewById(R.id.home_banner_item_text);
                        TextView oldPrice = (TextView) item.findViewById(R.id.home_banner_item_old_price);
                        TextView price = (TextView) item.findViewById(R.id.home_banner_item_price);
                        TextView button = (TextView) item.findViewById(R.id.home_banner_item_button);
                        // A remote image is not fetched here. goToPosition downloads it only when
                        // the item is first shown with no drawable. A local resource is set at
                        // once.
                        if (banner.image != null)
                            image.setScaleType(banner.GetScaleType());
                        else if (banner.image_resource != 0)
                            image.setImageResource(banner.image_resource);
                        // The badge is shown only when showBadge is set and a badge URL exists. In
                        // every other case it is hidden.
                        if (banner.showBadge && banner.badge != null)
                        {
                            badge.setVisibility(VISIBLE);
                            ImageDownloader.DownloadImage(banner.badge, badge, 0, true);
                        }
                        else
                            badge.setVisibility(GONE);
                        if (banner.hasFooter())
                        {
                            text.setText(banner.title);
                            text.setVisibility(banner.title == null ? GONE : VISIBLE);
                            oldPrice.setVisibility(banner.old_price == null ? GONE : VISIBLE);
                            oldPrice.setText(Strings.Get(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(banner.old_price, false))));
                            oldPrice.setVisibility(Strings.isEmptyOrNull(banner.old_price) ? GONE : VISIBLE);
                            price.setText(DataManager.fixPrice(banner.price, true));
                            button.setText(banner.button);
                            button.setVisibility(banner.button == null ? GONE : VISIBLE);
                        }
                        else
                        {
                            text.setVisibility(GONE);
                            oldPrice.setVisibility(GONE);
                            price.setVisibility(GONE);
                            button.setVisibility(GONE);
                        }
                        item.setBackgroundColor(banner.back_color);
                        txtContainer.setVisibility(banner.hasFooter() ? VISIBLE : GONE);
                        Views.SetHeight(item, banner_height);
                        Views.SetHeight(item.findViewById(R.id.home_banner_item_base), banner_height);
                        Views.SetHeight(image, banner_height);
                        contents.add(item);
                    }
                    catch (Exception e)
                    {
                        ErrorHandler.PrintError(e);
                    }
                }
                // The first item has to be attached before startAutoChange. Otherwise runChange
                // would find no shown view to animate away from.
                if (banners != null && banners.size() > 0)
                    goToPosition(0);
                if (has_auto_change) startAutoChange();
                if (banners != null && banners.size() > 0)
                    GAnalytics.SendImpressionsPromotions(getContext(), banners);
                fixHeight(); //just in case
            }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return this;
    }

    /**
     * collection.clear() clears only the weak reference, not the caller's list. Afterwards every
     * child is removed, so the view shows nothing until setContents runs again.
     */
    public void ClearContents()
    {
        if (collection != null)
            try
            {
                collection.clear();
            }
            catch (Exception ignored)
            {
            }
        if (contents != null)
            try
            {
                contents.clear();
            }
            catch (Exception ignored)
            {
            }
        collection = null;
        contents = null;
        viewIndicator = null;
        try
        {
            removeAllViews();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * True when a list was set, has not been collected, and holds at least one banner. Every
     * navigation path calls this first.
     */
    private boolean isValid()
    {
        return collection != null && (collection.get() != null && collection.get().size() > 0);
    }

    /**
     * Self-rescheduling step. It advances one banner, wrapping from the last back to 0 (for
     * example, with 3 banners: 0, 1, 2, 0), and posts itself again. It stops silently once the
     * list is gone or empty.
     */
    private final Runnable runChange = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Removes any other pending copy, so only one step is ever queued at a time.
                removeCallbacks(this);
                if (collection != null && collection.get() != null && isValid())
                {
                    if (current_position < collection.get().size() - 1)
                        goToPosition(current_position + 1);
                    else
                        goToPosition(0);
                    postDelayed(this, BANNER_DELAY);
                }
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }
    };

    /**
     * Clears the pending step first, so repeated calls never stack runnables and each call
     * restarts the full 10 s countdown.
     */
    public void startAutoChange()
    {
        stopAutoChange();
        if (isValid() && has_auto_change)
            try
            {
                postDelayed(runChange, BANNER_DELAY);
            }
            catch (Exception ignored)
            {
            }
    }

    public void stopAutoChange()
    {
        try
        {
            removeCallbacks(runChange);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Times in milliseconds. A banner stays for 10 s, and each swap takes 1 s in total, split
     * about 333 ms for the fade-out and 666 ms for the grow-in.
     */
    private static final long BANNER_DELAY = 10000, BANNER_ANIMATION = 1000;

    /**
     * Swaps the shown item for the one at next_position. Old and new views are found by the
     * content tag. Out-of-range indexes wrap so that swipes can go past either end.
     */
    public void goToPosition(final int next_position)
    {
        try
        {
            if (!isValid()) return;
            // With 3 banners, -1 maps to 2, 3 maps to 0, and 1 stays 1. Only one step past either
            // end is folded back.
            final int real_next_position = next_position < 0 ? collection.get().size() - 1 : next_position > collection.get().size() - 1 ? 0 : next_position;
            final View newView = contents.get(real_next_position % collection.get().size());
            if (newView == null) return;
            // findViewWithTag below only searches attached children. The detached new view is
            // therefore not found, and oldView is the item currently on screen.
            newView.setTag(TAG_VIEW_CONTENT); // TAG tha afora to VIEW
            final ImageView newImage = (ImageView) newView.findViewById(R.id.home_banner_item_image);
            final ImageView newBadge = (ImageView) newView.findViewById(R.id.home_banner_item_badge);
            final View oldView = findViewWithTag(TAG_VIEW_CONTENT);
            if (oldView != null)
            {
                // The animation runs only when something is already shown and the device is not
                // flagged as low memory. Otherwise the swap falls through to the immediate path
                // below.
                if (!DataManager.LOW_MEMORY_DEVICE)
                {
                    ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    animator.setDuration(BANNER_ANIMATION / 3);
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.addUpdateListener(a ->
                    {
                        try
                        {
                            float val = (float) a.getAnimatedValue();
                            // Scale goes from 1 down to 0.4 while alpha goes from 1 to 0. At val =
                            // 0.5 the old view is at 0.7 scale and 0.5 alpha.
                            oldView.setScaleX(1 - 0.3f * 2 * val);
                            oldView.setScaleY(1 - 0.3f * 2 * val);
                            oldView.setAlpha(1 - val);
                        }
                        catch (Exception e)
                        {
                            ErrorHandler.PrintError(e);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            try
                            {
                                // The position is committed only here. A swipe during the fade-out
                                // therefore still counts from the previous index.
                                current_position = real_next_position;
                                if (oldView != null && oldView.getParent() != null)
                                    ((ViewGroup) oldView.getParent()).removeView(oldView);
                                newView.setScaleX(0.6f);
                                newView.setScaleY(0.6f);
                                newView.setAlpha(0.0f);
                                if (newView.getParent() != null) //replace views
                                    ((ViewGroup) newView.getParent()).removeView(newView);
                                View shown;
                                // Removes any item still tagged as shown, for example one added by
                                // an overlapping earlier swap. This leaves exactly one content
                                // view before the new one goes in.
                                while ((shown = findViewWithTag(TAG_VIEW_CONTENT)) != null && shown.getParent() != null)
                                    ((ViewGroup) shown.getParent()).removeView(shown);
                                // Index 0 puts the item beneath later children, so the indicator
                                // row stays drawn on top.
                                addView(newView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, banner_height));
                                // Lazy load: the image and badge are downloaded the first time the
                                // item is shown. A drawable that is already set is left as is.
                                if (newImage != null && newImage.getDrawable() == null && collection.get() != null && real_next_position < collection.get().size() && collection.get().get(real_next_position).image != null)
                                    ImageDownloader.DownloadImage(collection.get().get(real_next_position).image, newImage, 0, true);
                                if (newBadge != null && newBadge.getDrawable() == null && collection.get() != null && real_next_position < collection.get().size() && collection.get().get(real_next_position).badge != null)
                                    ImageDownloader.DownloadImage(collection.get().get(real_next_position).badge, newBadge, 0, true);
                                // Grows the new view from 0.6 to full scale while alpha goes from
                                // 0 to 1, using the remaining two thirds of BANNER_ANIMATION.
                                ValueAnimator a = ValueAnimator.ofFloat(0.0f, 1.0f);
                                a.setDuration(BANNER_ANIMATION * 2 / 3);
                                a.setInterpolator(new DecelerateInterpolator());
                                a.addUpdateListener(a1 ->
                                {
                                    try
                                    {
                                        float val1 = (float) a1.getAnimatedValue();
                                        newView.setScaleX(0.6f + 0.4f * val1);
                                        newView.setScaleY(0.6f + 0.4f * val1);
                                        newView.setAlpha(val1);
                                    }catch (Exception e)
                                    {
                                        ErrorHandler.PrintError(e);
                                    }
                                });
                                a.start();
                                FixPageIndicator();
                            }catch (Exception e)
                            {
                                ErrorHandler.PrintError(e);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                        }
                    });
                    animator.start();
                    // The animated path finishes the swap in onAnimationEnd, so the immediate path
                    // below must not run as well.
                    return;
                }
            }
            // Immediate swap with no transition, used when nothing is shown yet or the device is
            // flagged low memory.
            current_position = real_next_position; //fix current position
            if (oldView != null && oldView.getParent() != null)
                ((ViewGroup) oldView.getParent()).removeView(oldView);
            if (newView.getParent() != null) //replace views
                ((ViewGroup) newView.getParent()).removeView(newView);
            addView(newView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, banner_height));
            if (newImage != null && newImage.getDrawable() == null && collection.get() != null && collection.get().get(current_position).image != null)
                ImageDownloader.DownloadImage(collection.get().get(current_position).image, newImage, 0, true);
            if (newBadge != null && newBadge.getDrawable() == null && collection.get() != null && collection.get().get(current_position).badge != null)
                ImageDownloader.DownloadImage(collection.get().get(current_position).badge, newBadge, 0, true);
            FixPageIndicator();
        }catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Draws one small square per banner: darkgray for current_position and lightgray_more for the
     * rest. It builds the row once, then only recolours it on later calls.
     */
    private void FixPageIndicator()
    {
        try
        {
            if(!isValid()) return;
            if (viewIndicator == null)
            {
                // A row left over from an earlier list is emptied and removed before the new one
                // is built.
                viewIndicator = (LinearLayout) findViewWithTag(TAG_VIEW_INDICATOR);
                if (viewIndicator != null)
                {
                    viewIndicator.removeAllViews();
                    removeView(viewIndicator);
                }
                // No dots are drawn while any item view is missing.
                if (!hasContents()) return;
                viewIndicator = new LinearLayout(getContext());
                viewIndicator.setTag(TAG_VIEW_INDICATOR);
                viewIndicator.setOrientation(LinearLayout.HORIZONTAL);
                viewIndicator.setGravity(Gravity.CENTER);
                int size = collection.get().size();
                for (int a = 0; a < size; a++)
                {
                    View v = new View(getContext());
                    v.setBackgroundColor(getResources().getColor(current_position % collection.get().size() == a ? R.color.darkgray : R.color.lightgray_more));
                    viewIndicator.addView(v, Views.newLayoutParams(Metrics.DIPS_05, Metrics.DIPS_05));
                    Views.setMargin(v, Metrics.DIPS_05, Metrics.DIPS_05, 0, 0);
                }
                addView(viewIndicator, Views.newLayoutParams_Wrap_Wrap());
            }
            else
            {
                int min = Math.min(collection.get().size(), viewIndicator.getChildCount());
                for (int a = 0; a < min; a++)
                    viewIndicator.getChildAt(a).setBackgroundColor(getResources().getColor(current_position % collection.get().size() == a ? R.color.darkgray : R.color.lightgray_more));
            }
        }catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Start point and start time of the current gesture. They are recorded by both
     * onInterceptTouchEvent and onTouchEvent, so they are set even when a child takes the down
     * event.
     */
    private float downX, downY;
    private long downT;

    /**
     * A release counts as a tap when it moves at most CLICKABLE_SIZE on both axes and lasts under
     * 150 ms. Otherwise, a horizontal move past CLICKABLE_SIZE swipes: a finger moving left (downX
     * greater than upX) goes to the next banner and a finger moving right goes to the previous
     * one. Any other release just restarts the rotation timer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                downX = event.getX();
                downY = event.getY();
                downT = System.currentTimeMillis();
            }else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // On a tap, the banner is read at the current index. Non-empty multi_links take
                // priority over the single link, and the click is reported with the banner's index
                // in the list.
                if(Math.abs(downX - event.getX()) <= DataManager.CLICKABLE_SIZE && Math.abs(downY - event.getY()) <= DataManager.CLICKABLE_SIZE && System.currentTimeMillis() - downT < 150)
                {
                    if (getChildCount() > 0)
                    {
                        if(!isValid()) return false;
                        int pos = current_position % collection.get().size();
                        if(pos >= collection.get().size()) return false;
                        Banner b = collection.get().get(pos);
                        if (b != null && (b.link != null || b.multi_links != null))
                        {
                            b.SaveBadgeVersion();
                            if(b.multi_links != null && b.multi_links.size() > 0)
                                ShowMultiLinks(b);
                            else
                                UrlParser.ParseLink(b.link);
                            GAnalytics.SendClickPromotion(getContext(), b, collection.get().indexOf(b));
                        }
                    }
                }else if(Math.abs(downX - event.getX()) > DataManager.CLICKABLE_SIZE)
                    goToPosition(current_position + (downX > event.getX() ? 1 : -1));
                else startAutoChange(); // neither a click nor a swipe, resume auto change
            }else
            {
                // Every other event, such as a move, restarts the 10 s countdown. This keeps auto
                // rotation from firing in the middle of a drag.
                releaseParentOnVerticalDrag(event);
                startAutoChange();
            }
        }catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        // Always consuming the event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Never intercepts, so children still get their touches. This method only tracks the gesture
     * and controls whether the parent may intercept.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                ViewParent parent = getParent();
                // Stops a scrolling parent from taking the gesture, so horizontal swipes reach
                // this view. releaseParentOnVerticalDrag can give the gesture back later.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                downX = ev.getX();
                downY = ev.getY();
                downT = System.currentTimeMillis();
            }
            else releaseParentOnVerticalDrag(ev);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return false;
    }

    /**
     * Lets the parent intercept again once a move is mostly vertical. For example, dx 5 with dy 40
     * releases the gesture when 40 also exceeds CLICKABLE_SIZE, while dx 40 with dy 5 keeps it
     * here.
     */
    private void releaseParentOnVerticalDrag(MotionEvent ev)
    {
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE) return;
        float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
        ViewParent parent = getParent();
        if (parent != null && dy > DataManager.CLICKABLE_SIZE && dy > dx)
            parent.requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Stops rotation before handing the links to Link.MultilinkClicked. Nothing here restarts it
     * until the next touch, attach or setContents.
     */
    private void ShowMultiLinks(Banner banner)
    {
        if (banner.multi_links == null || banner.multi_links.size() == 0) return;
        try
        {
            stopAutoChange();
            Link.MultilinkClicked(banner.multi_links);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Same teardown as ClearContents, but exceptions are not caught when clearing the lists. As
     * there, clearing the weak reference leaves the caller's banner list untouched.
     */
    @Override
    public void ForceDestroy(){
        if (collection != null) collection.clear();
        if(contents != null) contents.clear();
        viewIndicator = null;
        collection = null;
        contents = null;
        try{removeAllViews();}catch (Exception e){}
    }
}
