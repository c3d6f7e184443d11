package com.cyrano.tvlauncher.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class FocusFriendlyScrollView extends ScrollView {

	public FocusFriendlyScrollView(Context context) {
		super(context);
	}

	public FocusFriendlyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FocusFriendlyScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void requestChildFocus(View child, final View focused) {
		super.requestChildFocus(child, focused);
		if (focused == null) return;

		// Deferred to the next message-loop pass, so positions are read after the focus change has
		// been handled.
		post(new Runnable() {
			@Override public void run() {
				scrollToMakeFocusedVisibleWithMargin(focused);
			}
		});
	}

	// When focus changes (including keyboard scrolling), ensure there is a margin around the focused view.
	private void scrollToMakeFocusedVisibleWithMargin(View focused) {
		// The first child is the scrolled content; with no content there is nothing to scroll.
		View child = getChildAt(0);
		if (child == null || focused == null) return;

		Rect childRect = new Rect();
		focused.getGlobalVisibleRect(childRect);

		Rect parentRect = new Rect();
		getGlobalVisibleRect(parentRect);

		final int marginPx = dpToPx(FOCUS_EXTRA_MARGIN_DP);

		int scrollY = getScrollY();
		int parentHeight = getHeight();

		int[] childLocation = new int[2];
		focused.getLocationInWindow(childLocation);
		int[] parentLocation = new int[2];
		this.getLocationInWindow(parentLocation);

		// Offset of the focused view from this view's visible top in pixels; window positions
		// already include the current scroll.
		int focusedTopInScrollViewCoords = childLocation[1] - parentLocation[1];
		int focusedBottomInScrollViewCoords = focusedTopInScrollViewCoords + focused.getHeight();

		int desiredScrollY = scrollY;

		// If the focused view's top is too close to the top edge, scroll up a bit.
		if (focusedTopInScrollViewCoords < marginPx) {
			desiredScrollY -= (marginPx - focusedTopInScrollViewCoords);
		}

		// If the focused view's bottom is too close to the bottom edge, scroll down a bit
		// (this takes precedence over the top adjustment).
		int bottomAvailable = parentHeight - marginPx;
		if (focusedBottomInScrollViewCoords > bottomAvailable) {
			// E.g. height 1000, margin 120, focused bottom 950: the limit is 880, so the target is
			// 70px further down.
			desiredScrollY = scrollY + (focusedBottomInScrollViewCoords - bottomAvailable);
		}

		// Clamp to valid range.
		int maxScrollY = child.getHeight() - parentHeight;
		// Content shorter than the viewport cannot scroll, so every target clamps to 0.
		if (maxScrollY < 0) maxScrollY = 0;
		if (desiredScrollY < 0) desiredScrollY = 0;
		if (desiredScrollY > maxScrollY) desiredScrollY = maxScrollY;

		int targetY = desiredScrollY;

		if (targetY != scrollY) {
			smoothScrollTo(0, targetY);
		}
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		// Keep a margin region around the requested rectangle on-screen.
		if (rectangle == null) {
			return super.requestChildRectangleOnScreen(child, rectangle, immediate);
		}

		Rect expanded = new Rect(rectangle);
		// Grows the rectangle vertically so the base scroll also brings the margin into view.
		int marginPx = dpToPx(FOCUS_EXTRA_MARGIN_DP);
		expanded.top -= marginPx;
		expanded.bottom += marginPx;
		return super.requestChildRectangleOnScreen(child, expanded, immediate);
	}

	private static final int FOCUS_EXTRA_MARGIN_DP = 120;

	private int dpToPx(int dp) {
		// Rounds to the nearest pixel: 120dp at density 1.5 gives 180px.
		return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
	}

}
