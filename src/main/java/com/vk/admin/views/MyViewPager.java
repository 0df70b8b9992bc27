/*
 * ViewPager whose paging can be switched off with setSwipable, in which case it neither intercepts
 * nor handles touches. Exceptions from ViewPager's touch handling are caught and reported, and the
 * event is then treated as unhandled.
 */
package com.vk.admin.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.vk.admin.utils.AdminLog;

public class MyViewPager extends ViewPager {
	private boolean swipeEnabled = true;

	public MyViewPager(Context context) {
		super(context);
		swipeEnabled = true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		try{
			return swipeEnabled?super.onInterceptTouchEvent(ev):false;
		} catch (Exception e) {
			AdminLog.logError("MyViewPager: "+e.getMessage());
		}
		return false;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		try {
			return swipeEnabled?super.onTouchEvent(ev):false;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Takes effect from the next touch event.
	 */
	public void setSwipable(boolean swipable){
		swipeEnabled = swipable;
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		swipeEnabled = true;
	}

}
