/*
 * Scroller whose every scroll runs for one fixed duration, 2500 by default, whatever duration the
 * caller passes; setmDuration changes the length of later scrolls.
 */
package com.cyrano.tvlauncher.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller{
	
	//滑动持续的时间
	private int mDuration=2500;

	
	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);

	}

			/**
			 * The four-argument form would otherwise use Scroller's default duration, so it also
			 * goes through the five-argument form with mDuration.
			 */
			@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
		//Ignore  received duration, use fixed one instead
					super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	//Ignore  received duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
	
	
	
	public int getmDuration() {
		return mDuration;
	}

	/**
	 * Only scrolls started after this call use the new value, since startScroll reads mDuration
	 * when a scroll begins.
	 */
	public void setmDuration(int mDuration) {
		this.mDuration = mDuration;
	}
	

}
