/*
 * HorizontalScrollView that never scrolls itself for arrow keys or focus moves, so its horizontal
 * position changes only through explicit scroll calls.
 */
package com.cyrano.tvlauncher.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class FocusFriendlyHorizontalScrollView extends HorizontalScrollView {

	public FocusFriendlyHorizontalScrollView(Context context) {
		super(context);
	}

	public FocusFriendlyHorizontalScrollView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public FocusFriendlyHorizontalScrollView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean arrowScroll (int direction) {
		// Returning false reports the key as not handled here, so focus navigation outside this
		// view can act on it.
		return false;
	}
	
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
	    // A delta of zero means a child that gains focus never moves the scroll position.
	    return 0;
	}
	
}
