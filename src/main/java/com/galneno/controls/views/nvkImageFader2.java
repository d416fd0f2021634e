package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

/**
 * Class implementing a sequential fade from view to view.
 * User can choose to display an image url set or a loacal resources set.<br>
 * <b>XML Attributes</b><br> 
 * app:disallowParentsTouchEvents<br>
 * app:allowFade<br>
 * app:showBullets<br>
 * app:fadeDuration (int)<br>
 * app:toggleDelay (int)<br>
 * app:bulletsGravity<br>
 *
 */
public class nvkImageFader2 extends FrameLayout implements CommonViewInterface {
	
	//Attributes
	public boolean DisallowParentsTouchEvents = false;//If true, you cannot tap trough this view to the one below
	
	/**
	 * When false, the first image still shows, and ActuallyFade, FadeToNext and FadeToPrevious do
	 * nothing.
	 */
	public boolean allowFade = true;//If its false, initially the first image is displayed, but no fade is scheduled
	public int fadeDuration = 1000;//In millis, duration of the fade animation
	public int toggleDelay = 7000;//In millis, delay for next scheduled fade trigger
	
	public boolean showBullets = true;//Should we show little bullets at the bottom of each fader view. Useful when you have only 2 images to display and dont want to display them
	public int bulletsGravity = Gravity.RIGHT | Gravity.BOTTOM;//R|B Default
	/**
	 * Flag to help with memory consumption related issues. If true, then image drawables will be saved even if view is no longer attached to a window.
	 */
	public boolean keep_contents = true;
	private Context context;
	private String[] ImageUrlSet;
	private int[] ImageResourceSet;
	private ImageView viewBack, viewFront;
	private LinearLayout viewBulletContainer;
	private int showingIndex;
	
	/**
	 * Flag to help information if the front is displayed. Used as flip flap, T/F
	 */
	private boolean showingfront = false;
	
	/**
	 * This constructor reads no XML attributes, so the field defaults above apply.
	 */
	public nvkImageFader2(Context context) {
		super(context);
		this.context = context;
		InitializeLayout();
	}

	public nvkImageFader2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		InitializeProperties(context, attrs);
	}

	public nvkImageFader2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		InitializeProperties(context, attrs);
	}
	
	@SuppressWarnings("ResourceType")
	private void InitializeProperties(Context context, AttributeSet attrs){
		// Each getter falls back to the current field value, so an attribute left out of the XML
		// keeps the default.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageFader);
		DisallowParentsTouchEvents = a.getBoolean(R.styleable.nvkImageFader_disallowParentsTouchEvents, DisallowParentsTouchEvents);
		
		allowFade = a.getBoolean(R.styleable.nvkImageFader_allowFade, allowFade);
		showBullets = a.getBoolean(R.styleable.nvkImageFader_showBullets, showBullets);
		fadeDuration = a.getInt(R.styleable.nvkImageFader_fadeDuration, fadeDuration);
		toggleDelay = a.getInt(R.styleable.nvkImageFader_toggleDelay, toggleDelay);
		bulletsGravity = a.getInt(R.styleable.nvkImageFader_bulletsGravity, bulletsGravity);
		
		a.recycle();
		InitializeLayout();
	}
	
	public void Reset(){
		String[] urls = ImageUrlSet;
		int[] resources = ImageResourceSet;
		Destroy();
		ImageUrlSet = urls;
		ImageResourceSet = resources;
		InitializeLayout();
	}
	
	/**
	 * Experiment to manually cleanup unused bitmaps. Use only if you know what you are doing
	 */
	public void Destroy(){
		Bitmaps.RecycleViewDrawables(this);
		this.removeAllViews();
		viewBack = null;
		viewFront = null;
		viewBulletContainer = null;
		ImageUrlSet = null;
		ImageResourceSet = null;
	}

	/**
	 * Initializes containers and layout params
	 */
	private void InitializeLayout(){
		// The order of addView sets the stacking: back is drawn first, front covers it, and the
		// bullets sit on top of both.
		try{
			//Initialize background image view
			viewBack = new ImageView(context);
			this.addView(viewBack, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			viewBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewBack.setDrawingCacheEnabled(false);
			
			//Initialize front image view
			viewFront = new ImageView(context);
			this.addView(viewFront, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			viewFront.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The front starts hidden, so the first fade (showingfront becoming true) fades it in
			// over the back.
			viewFront.setVisibility(View.INVISIBLE);
			viewFront.setDrawingCacheEnabled(false);
			
			//Initialize bullet container layout
			viewBulletContainer = new LinearLayout(context);
			this.addView(viewBulletContainer, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			viewBulletContainer.setVisibility((showBullets ? View.VISIBLE : View.GONE));
			viewBulletContainer.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
			((FrameLayout.LayoutParams)viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
			viewBulletContainer.requestLayout();
			
			//Set the content of the each image view
			if (ImageUrlSet != null){
				SetImageUrlSet(ImageUrlSet);//If it was previously set, then simply set it again
			}else{
				if(ImageResourceSet != null){
					SetImageResourceSet(ImageResourceSet);
				}
			}
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}
	
    /**
     * Only ACTION_DOWN asks the parent to stop intercepting. Returning false keeps child views
     * receiving every event.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev){
        //On touch down disallow parents touch events
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			if (DisallowParentsTouchEvents){
				ViewParent p = this.getParent();
				if (p != null)
					p.requestDisallowInterceptTouchEvent(true);
			}
        return false;//Intercept Return VALUE
    }
	
	/**
	 * Only the first two images are fetched here. Later ones load as ActuallyFade reaches them, or
	 * are preloaded by SetNextIndex and SetPreviousIndex.
	 */
	public void SetImageUrlSet(String[] urls){
		showingIndex = 0;
		showingfront = false;
		try{
			ImageUrlSet = urls;
			viewFront.setVisibility(View.INVISIBLE);
			if (urls != null){
				if (urls.length >= 1){
					final ImageDownloaderSimple dlBack = new ImageDownloaderSimple();
					dlBack.DownloadImage(urls[0], false, new Runnable() { public void run() {
						Bitmaps.setBitmapFromFile(viewBack, dlBack.localFile);
					}});
				}
				if (urls.length >= 2){
					final ImageDownloaderSimple dlFront = new ImageDownloaderSimple();
					dlFront.DownloadImage(urls[1], false, new Runnable() { public void run() {
						Bitmaps.setBitmapFromFile(viewFront, dlFront.localFile);
					}});
				}
				// One bullet per url, including when the array is empty, which clears the bullets.
				CreateBullets(urls.length);//Create bullets according to the number of urls submited
			}
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}

	/**
	 * Sets resources array to display images from
	 * @param resources field
	 */
	public void SetImageResourceSet(int[] resources){
		showingIndex = 0;
		showingfront = false;
		try{
			ImageResourceSet = resources;
			viewFront.setVisibility(View.INVISIBLE);
			if (resources != null){
				if (resources.length >= 1)
					viewBack.setImageResource(resources[0]);
				if (ImageResourceSet.length >= 2)
					viewFront.setImageResource(resources[1]);
				CreateBullets(ImageResourceSet.length);//Create bullets according to the number of resources submited
			}
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}
	
	/**
	 * Creates little dots to describe the user the current index
	 */
	private void CreateBullets(int count){
		try{
			viewBulletContainer.removeAllViews();
			
			int i = 0;
			while(i<count){
				View v = new View(context);
				// Each bullet is a square of DIPS_02 + DIPS_10, with a DIPS_03 left margin as
				// spacing.
				viewBulletContainer.addView(v, new LinearLayout.LayoutParams(Metrics.DIPS_02 + Metrics.DIPS_10, Metrics.DIPS_02 + Metrics.DIPS_10));
				Views.setBackground(v, (i==0 ? R.drawable.bullet_on : R.drawable.bullet_off));
				((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin = Metrics.DIPS_03;
				v.requestLayout();
				
				i += 1;
			}
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}
	
	/**
	 * Grey out all bullets except the correct
	 * @param correctIndex
	 */
	private void HighlightBullet(int correctIndex){
		try{
			int i = 0;
			while(i<viewBulletContainer.getChildCount()){
				Views.setBackground(viewBulletContainer.getChildAt(i), (i==correctIndex ? R.drawable.bullet_on : R.drawable.bullet_off));
				
				i += 1;
			}
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}

	/**
	 * Moves showingIndex property to the next image and preloads the image after it
	 */
	private void SetNextIndex(){
		try{
			String preload_img = null;
			
			// A set with one or no entries leaves the index unchanged.
			if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
				showingIndex += 1;
				if (ImageUrlSet != null && showingIndex > ImageUrlSet.length-1)
					showingIndex = 0;
				else if(ImageResourceSet != null && showingIndex > ImageResourceSet.length-1)
					showingIndex = 0;
				
				// This is the index after the new one, wrapped to 0 at the end, so it is cached
				// before its fade.
				int isnext = showingIndex + 1;
				isnext = ((ImageUrlSet != null && isnext > ImageUrlSet.length-1) || (ImageResourceSet != null && isnext > ImageResourceSet.length-1) ? 0 : isnext);
				preload_img = (ImageUrlSet != null && isnext < ImageUrlSet.length ? ImageUrlSet[isnext] : null);
				
				if (preload_img != null){
					//Download on background
					new ImageDownloaderSimple().DownloadImage(preload_img, false, null);
				}
			}
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}

	/**
	 * Moves showingIndex property to the previous image and preloads the image before it
	 */
	private void SetPreviousIndex(){
		try{
			String preload_img = null;
			
			if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
				showingIndex -= 1;
				if (ImageUrlSet != null && showingIndex < 0)
					showingIndex = ImageUrlSet.length -1;
				else if(ImageResourceSet != null && showingIndex < 0)
					showingIndex = ImageResourceSet.length -1;
				
				// This is the index before the new one, wrapped to the last entry when it would
				// drop below 0.
				int nextshowing = (ImageUrlSet != null && showingIndex - 1 < 0 ? ImageUrlSet.length-1 : (ImageResourceSet != null && showingIndex-1 < 0 ? ImageResourceSet.length-1 : showingIndex-1));
				preload_img = (ImageUrlSet != null && nextshowing < ImageUrlSet.length ? ImageUrlSet[nextshowing] : null);

				if (preload_img != null){
					//Download on background
					new ImageDownloaderSimple().DownloadImage(preload_img, false, null);
				}
			}
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}

	/**
	 * Caution! Calling this, you are actually stopping ANY scheduled activity
	 */
	public void ClearPendingRunnables(){
		try{
			this.removeCallbacks(runToggle);
			this.removeCallbacks(runSchedule);
			viewFront.removeCallbacks(runToggle);
			viewFront.removeCallbacks(runSchedule);
			viewFront.clearAnimation();
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}
	
	/**
	 * Manually fade front to next. Also stuck current schedule and re-schedules it if allowFade = true;
	 */
	public void FadeToNext(){
		if (allowFade){
			//Adjust variables based on who is showing 
			if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
				ClearPendingRunnables();
				SetNextIndex();//Set the showingIndex on the next
				ActuallyFade();//Actually fade to next
			}
		}
	}
	
	/**
	 * Manually fades first to previous.
	 */
	public void FadeToPrevious(){
		if (allowFade){
			if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
				ClearPendingRunnables();
				SetPreviousIndex();//Set the showingIndex on the previous
				ActuallyFade();
			}
		}
	}
	
	/**
	 * Actually fades thorough between back and front
	 */
	private void ActuallyFade(){
		try{
			//Protect from fading, if we mean not to
			if (!allowFade)
				return;
			if ((ImageUrlSet != null && ImageUrlSet.length <= 1) || (ImageResourceSet != null && ImageResourceSet.length <= 1))
				return;
			
			// showingIndex was already moved by SetNextIndex or SetPreviousIndex, so the bullet
			// matches the image about to appear.
			HighlightBullet(showingIndex);

			//Main code
			showingfront = !showingfront;//Flip flop
			
			if (showingfront){
				//Change againt the one in front
				if (ImageUrlSet != null){//Urls Set
					// The cached file from an earlier download or preload is used when present, so
					// no network wait comes before the fade.
					if (LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()){//If local file exists, just fade it in
						Bitmaps.setBitmapFromFile(viewFront, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
						Animations.FadeIn(viewFront, fadeDuration, runSchedule);
					}else{//If not, download it and fade it in, when ready
						final ImageDownloaderSimple dl = new ImageDownloaderSimple();
						// viewFront.post moves the bitmap and animation work onto the view's UI
						// thread from the download callback.
						dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable(){ @Override public void run() {
							try{
								viewFront.post(new Runnable(){ @Override public void run() {
									try{
										Bitmaps.setBitmapFromFile(viewFront, dl.localFile);
										Animations.FadeIn(viewFront, fadeDuration, runSchedule);
									}catch(Exception error){
										ErrorHandler.PrintError(error);
									}
								}});
							}catch(Exception error){
								ErrorHandler.PrintError(error);
							}
						}});
					}
				}else{
					// Resource images load synchronously, so the fade starts at once.
					if (ImageResourceSet != null){//Resources Set. If we get in here, it means there are definately more than one images
						viewFront.setImageResource(ImageResourceSet[showingIndex]);
						Animations.FadeIn(viewFront, fadeDuration, runSchedule);
					}
				}
			}else{
				//Change the one in back hidden behing the front
				if (ImageUrlSet != null){//Urls Set
					if (LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()){//If local file exists, just fade the front out
						Bitmaps.setBitmapFromFile(viewBack, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
						Animations.FadeOut(viewFront, fadeDuration, runSchedule);
					}else{//If not, download it and fade the front out, when ready
						final ImageDownloaderSimple dl = new ImageDownloaderSimple();
						dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable(){ @Override public void run() {
							try{
								viewFront.post(new Runnable(){ @Override public void run() {
									try{
										Bitmaps.setBitmapFromFile(viewBack, dl.localFile);
										Animations.FadeOut(viewFront, fadeDuration, runSchedule);
									}catch(Exception error){
										ErrorHandler.PrintError(error);
									}
								}});
							}catch(Exception error){
								ErrorHandler.PrintError(error);
							}
						}});
					}
				}else{
					if (ImageResourceSet != null){//Resources Set. If we get in here, it means there are definately more than one images
						viewBack.setImageResource(ImageResourceSet[showingIndex]);
						Animations.FadeOut(viewFront, fadeDuration, runSchedule);
					}
				}
			}
			
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
		
		System.gc();//Free previous drawables
	}
	
	/**
	 * Shutdown the loop by disallowing future fades
	 */
	public void StopFade(){
		// A runToggle or runSchedule already queued still runs, but it checks allowFade and does
		// nothing.
		allowFade = false;
		ClearPendingRunnables();
	}
	
	/**
	 * Schedules next transition, depending on current toggleDelay
	 */
	public void ScheduleFade(){
		ScheduleFade(toggleDelay);
	}
	
	/**
	 * Schedules next fade after a user defined delay. Also raises the flag allowFade to true.
	 */
	public void ScheduleFade(final int delay){
		if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)){
			allowFade = true;
			ClearPendingRunnables();
			this.postDelayed(runToggle, delay);
		}
	}
	
	/**
	 * Main fader runnable
	 */
	private Runnable runToggle = new Runnable() {
		@Override
		public void run() {
			if (allowFade)
				FadeToNext();
		}
	};
	
	/**
	 * Schedules the fader runnable after toggleDelay
	 */
	private Runnable runSchedule = new Runnable() {
		@Override
		public void run() {
			if (allowFade)
				try{
					postDelayed(runToggle, toggleDelay);
				}catch(Exception error){
				}
		}
	};
	
	public void setBulletsGravity(int gravity){
		bulletsGravity = gravity;
		try{
			((FrameLayout.LayoutParams)viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
			viewBulletContainer.requestLayout();
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}
	
	/**
	 * Simply hide bullets container and permanently flag the property as false
	 */
	public void hideBullets(){
		showBullets = false;
		try{
			viewBulletContainer.setVisibility(View.GONE);
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}

	/**
	 * Simply show bullets container and permanently flag the property as true
	 */
	public void showBullets(){
		showBullets = true;
		try{
			viewBulletContainer.setVisibility(View.VISIBLE);
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
	}
	
	@Override protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// With the default true, detaching keeps the child views and images.
		if (keep_contents) return;//If view is kept with everything, dont get rid of it

		ForceDestroy();
	}
	
	/**
	 * Force destroy all stuff
	 */
	@Override
	public void ForceDestroy(){
		context = null;
		viewBack = null;
		viewFront = null;
		viewBulletContainer = null;
		try{ this.removeAllViews(); }catch(Exception e){ }
	}
}
