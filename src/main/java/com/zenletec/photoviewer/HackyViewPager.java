/*
 * Wraps the platform ViewPager so that an IllegalArgumentException or
 * ArrayIndexOutOfBoundsException thrown while deciding whether to intercept a touch is logged
 * instead of crashing.
 */
package com.zenletec.photoviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

//放大的PhotoView会让ViewPager的触摸处理抛异常，这里吞掉，页面不崩溃
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.e("lcp", "HackyViewPager: " + e.getMessage());
			// False means the pager does not claim this touch, so it goes on to the page's child
			// view.
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e("lcp", "HackyViewPager: " + e.getMessage());
			return false;
		}
	}
}
