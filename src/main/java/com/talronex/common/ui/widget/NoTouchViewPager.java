package com.talronex.common.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// ViewPager that ignores all touch input, so pages can only be changed from code
public class NoTouchViewPager extends ViewPager {

	public NoTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoTouchViewPager(Context context) {
		super(context);
	}

	/**
	 * Never steals touches from child pages, so children still receive their events.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		return false;
	}

	/**
	 * Consumes nothing, so swipes never move pages.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return false;
	}

}
