/*
 * A ViewPager that can stop chosen ancestor containers from intercepting touches, tears itself
 * down on detach unless keep_contents is set, and can swap in a cmnScroller to change how long
 * page scrolls take. Touch blocking needs dispatchTouch true, activity set and parentIds holding
 * ids that activity can find. ForceDestroy nulls activity and parentIds, so blocking stays off
 * afterwards until both are set again.
 */
package com.galneno.controls.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.cmnScroller;
import com.galneno.controls.statics.ErrorHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class nvkViewPager extends androidx.viewpager.widget.ViewPager implements CommonViewInterface{
	/**
	 * False by default, which leaves ancestor interception untouched.
	 */
	public boolean dispatchTouch = false;
	public Activity activity;
	/**
	 * Each id is looked up again through activity.findViewById on every intercept call.
	 */
	public ArrayList<Integer> parentIds = new ArrayList<Integer>();
	public boolean keep_contents = false;
		
	public nvkViewPager(Context context) {
		super(context);
	}
	
	public nvkViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(this.dispatchTouch && this.parentIds!=null && this.activity!=null){
			for(int i=0; i<this.parentIds.size(); i++){
				// Ids that are not found, or that belong to some other type, are skipped without
				// error.
				View parent = this.activity.findViewById(this.parentIds.get(i));
				if(parent!=null){
					if(parent instanceof ViewPager){
						((ViewPager)parent).requestDisallowInterceptTouchEvent(true);
					}else if(parent instanceof ListView){
						((ListView)parent).requestDisallowInterceptTouchEvent(true);
					}else if(parent instanceof ScrollView){
						((ScrollView)parent).requestDisallowInterceptTouchEvent(true);
					}else if(parent instanceof GridView){
						((GridView)parent).requestDisallowInterceptTouchEvent(true);
					}
				}
			}
		}
		// The pager's own interception always runs after the ancestors have been told.
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// With keep_contents set, a detached pager keeps its adapter and children, so it can be
		// attached again intact.
		if(this.keep_contents)
			return;
		
		this.ForceDestroy();
	}

	@Override
	public void ForceDestroy(){
		// Failures are swallowed so the rest of the teardown still runs.
		try{
			this.setAdapter(null);
		}catch(Exception ignored){}
		
		if(this.parentIds!=null)
			this.parentIds.clear();
		
		this.activity = null;
		this.parentIds = null;
		
		try{
			this.removeAllViews();
		}catch(Exception ignored){}
	}
	
	public void SetScrollFactor(double factor){
		try{
			// replace the pager's scroller through reflection, keeping its interpolator
			Field fields = ViewPager.class.getDeclaredField("mScroller");
			fields.setAccessible(true);
			
			Field fieldsInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
			fieldsInterpolator.setAccessible(true);
			// sInterpolator is static, so it is read with a null instance.
			Interpolator scrollInterpolator = (Interpolator)fieldsInterpolator.get(null);
			cmnScroller mScroller = new cmnScroller(this.getContext(), scrollInterpolator);
			fields.set(this, mScroller);
			mScroller.setScrollDurationFactor(factor);
		}catch(Exception error){
			ErrorHandler.PrintError(error);
		}
		
	}
}
