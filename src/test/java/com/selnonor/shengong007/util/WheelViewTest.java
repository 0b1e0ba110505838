/*
 * Checks the order in which WheelView reports item changes and scroll phases, using an adapter of
 * ten two-character items and a single touch drag. Both listener kinds write to one events list,
 * so the assertion fixes how their events interleave as well as their values.
 */
package com.selnonor.shengong007.util;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21: WheelView calls its listeners when its item is set and when it is scrolled. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

	@Test
	public void listenersFireOnSetAndOnScroll() {
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
		wheel.setAdapter(new WheelAdapter() {
			public int getItemsCount() { return 10; }
			public String getItem(int index) { return "0" + index; }
			public int getMaximumLength() { return 2; }
		});
		List<String> events = new ArrayList<>();
		wheel.addChangingListener((w, from, to) -> events.add(from + ">" + to));
		wheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView w) { events.add("start"); }
			public void onScrollingFinished(WheelView w) { events.add("stop"); }
		});
		wheel.setCurrentItem(3);
		// Index 10 is one past the last of the ten items, so no event is recorded and the current
		// item stays 3.
		wheel.setCurrentItem(10); // out of range: no change
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED lets the wheel choose its own height, which the next line
		// divides into five rows.
		wheel.measure(unspecified, unspecified);
		float row = wheel.getMeasuredHeight() / 5f; // the current item and two on each side
		// The drag runs from y = 3 rows up to 0.9 rows, 2.1 rows in all; starting at item 3 it is
		// expected to settle on 5, reported once as 3>5 between start and stop.
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 3 * row, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 0.9f * row, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 0.9f * row, 0));
		assertEquals(Arrays.asList("0>3", "start", "3>5", "stop"), events);
		assertEquals(5, wheel.getCurrentItem());
	}
}
