package com.selnonor.shengong007.util;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called when the wheel view started to scroll
 * <p>The onScrollingFinished() method is called when the wheel view has stopped the
 * scrolling and becomes idle
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started event appeared.
	 * @param wheel wheel view where scrolling started
	 */
	void onScrollingStarted(WheelView wheel);
	/**
	 * Callback method to be invoked when scrolling finished event appeared.
	 * @param wheel wheel view where scrolling stopped
	 */
	void onScrollingFinished(WheelView wheel);
}
