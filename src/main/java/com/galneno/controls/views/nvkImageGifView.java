package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

/**
 * Plays a GIF through android.graphics.Movie, scaled down to fit and centred. The frame time comes
 * from the uptime clock while not paused.
 */
public class nvkImageGifView extends View implements CommonViewInterface{

	public interface Events{
		void OneLoopCompleted();
		void MovieStarted();
	}
	private Events events;

	/**
	 * Sets interface instance to get events from
	 * @param events
     */
	public void SetEvents(Events events){
		this.events = events;
	}

	private int mMovieResourceId;
	private Movie mMovie;
	private long mMovieStart;
	private int mCurrentAnimationTime = 0;

	private float mLeft;
	private float mTop;
	private float mScale;
	private int mMeasuredMovieWidth;
	private int mMeasuredMovieHeight;

	/**
	 * Written from setPaused and read in onDraw.
	 */
	private volatile boolean mPaused = false;
	private boolean mVisible = true;
	private boolean single_shot, one_loop_completed;

	private static final int DEFAULT_MOVIEW_DURATION = 1000;

	public nvkImageGifView(Context context) {
		this(context, null);
	}

	public nvkImageGifView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.ImageGifViewStyle);
	}

	public nvkImageGifView(Context context, AttributeSet attrs,
						   int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setViewAttributes(context, attrs, defStyleAttr);
	}

	private void setViewAttributes(Context context, AttributeSet attrs,
								   int defStyleAttr) {
		// Movie drawing needs a software canvas. A hardware layer (SetSoftwareAccelaration(false))
		// may not render the GIF.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// obtain a typed array of attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.nvkImageGifView, defStyleAttr, R.style.Widget_ImageGifView);

		// gets resource ID of the GIF that is set by the developer in the XML layout file.
		mMovieResourceId = a.getResourceId(R.styleable.nvkImageGifView_gif, -1);
		mPaused = a.getBoolean(R.styleable.nvkImageGifView_paused, false);
		single_shot = a.getBoolean(R.styleable.nvkImageGifView_single_shot, false);
		// A single-shot GIF starts paused and waits for Play().
		if (single_shot){
			mPaused = true;
		}

		a.recycle();

		// -1 means no gif attribute was given, so no movie is decoded and the view measures to its
		// minimum size.
		if (mMovieResourceId != -1) {
			mMovie = decodeMovieResource(mMovieResourceId);
		}
	}

	private Movie decodeMovieResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			return Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException error) {
				ErrorHandler.PrintError(error);
			}
		}
	}

	public void setMovieResource(int movieResId) {
		this.mMovieResourceId = movieResId;
		mMovie = decodeMovieResource(mMovieResourceId);
		requestLayout();
	}

	public void setMovie(Movie movie) {
		this.mMovie = movie;
		requestLayout();
	}

	public Movie getMovie() {
		return mMovie;
	}

	public void setMovieTime(int time) {
		mCurrentAnimationTime = time;
		invalidate();
	}

	/**
	 * Resumes the animation
	 */
	public void Play() {
		setPaused(false);//Actually play
	}

	/**
	 * Pause or play the animation depending on the paused parameter
	 */
	public void setPaused(boolean paused) {
		this.mPaused = paused;

		if (!paused) {
			/* calculate new movie start time, so that it resumes from the same
			 * frame.
			 */
			mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
		}
		invalidate();
	}

	public boolean isPaused() {
		return this.mPaused;
	}

	/**
	 * Modifies the Layer type of this view
	 * @param use -> If true, it is set to software rendering. If not, its hardware accelerated.
     */
	public void SetSoftwareAccelaration(boolean use){
		setLayerType(use ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			int movieWidth = mMovie.width();
			int movieHeight = mMovie.height();

			/*
			 * Calculate horizontal scaling
			 */
			float scaleH = 1f;
			int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);

			// The movie is only ever scaled down, never up.
			if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
				int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);

				if (movieWidth > maximumWidth) {
					scaleH = (float) movieWidth / (float) maximumWidth;
				}
			}

			/*
			 * calculate vertical scaling
			 */
			float scaleW = 1f;
			int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);

			if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
				int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);

				if (movieHeight > maximumHeight) {
					scaleW = (float) movieHeight / (float) maximumHeight;
				}
			}

			/*
			 * calculate overall scale
			 */
			mScale = 1f / Math.max(scaleH, scaleW);

			mMeasuredMovieWidth = (int) (movieWidth * mScale);
			mMeasuredMovieHeight = (int) (movieHeight * mScale);
			setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
		}
		else {
			/*
			 * No movie set, just set minimum available size.
			 */
			setMeasuredDimension(getSuggestedMinimumWidth(),
					getSuggestedMinimumHeight());
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		/* Calculate left / top for drawing in center
		 * Scale should already be calculated by onMeasure().
		 */
		mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
		mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
		mVisible = getVisibility() == View.VISIBLE;//Possible source of error if one of the parents is not VISIBLE
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie != null) {
			if (!mPaused) {
				updateAnimationTime();
				drawMovieFrame(canvas);
				// Drawing an unpaused frame requests the next one, which keeps the animation
				// running until it is paused or hidden.
				invalidateView();
			}
			else {
				drawMovieFrame(canvas);
			}
		}
	}

	private void invalidateView() {
		if (mVisible) {
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Simply force redraw this GIF
	 */
	public void ForceRedraw(){
		mMovieStart = 0;
		mCurrentAnimationTime = 0;

		this.setVisibility(View.VISIBLE);
		mVisible = true;

		if (getParent() != null){
			try{
				//Re-attach to the same parent
				ViewGroup parent = (ViewGroup)getParent();
				// It goes back at its own index, so the parent's order stays.
				int index = parent.indexOfChild(this);
				parent.removeView(this);
				parent.addView(this, index);
			}catch(Exception error){
				ErrorHandler.PrintError(error);
			}
		}

		if (mMovie != null) {
			updateAnimationTime();
		}
		forceLayout();
		invalidateView();

		postInvalidate();
	}

	private void updateAnimationTime() {
		long now = SystemClock.uptimeMillis();
		int previousAnimationTime = mCurrentAnimationTime;
		boolean started = false;

		// 0 means "not started", so the first frame sets the start to now. ForceRedraw resets it
		// to 0 for the same effect.
		if (mMovieStart == 0) { // first time
			mMovieStart = now;
			started = true;
		}

		int dur = mMovie.duration();

		// Some GIFs report a duration of 0. Falling back to 1000 ms avoids a modulo by zero.
		if (dur == 0) {
			dur = DEFAULT_MOVIEW_DURATION;
		}

		mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
		if (mCurrentAnimationTime > 0){
			// The loop counts as complete from 98% of the duration, for example 980 ms of 1000.
			// OneLoopCompleted can fire on several frames in a row.
			if (mCurrentAnimationTime >= (int)(dur*.98)){
				one_loop_completed = true;
				if (events != null)
					events.OneLoopCompleted();
			}
		}
		if (started || mCurrentAnimationTime < previousAnimationTime){
			if (events != null)
				events.MovieStarted();
		}
	}

	public boolean HasCompleteOneLoop(){
		return one_loop_completed;
	}

	private void drawMovieFrame(Canvas canvas) {
		mMovie.setTime(mCurrentAnimationTime);

		canvas.save();
		canvas.scale(mScale, mScale);
		// The offsets are divided by the scale because the canvas is already scaled. mLeft 50 at
		// scale 0.5 draws at 100 movie units.
		mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
		canvas.restore();
	}

	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		mVisible = screenState == SCREEN_STATE_ON;
		invalidateView();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		mVisible = visibility == VISIBLE;
		invalidateView();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == VISIBLE;
		invalidateView();
	}

	@Override
	public void ForceDestroy() {

	}
}
