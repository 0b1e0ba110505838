/*
 * Draws up to five rows of adapter text centred on currentItem, the middle row black and the
 * others gray. Dragging turns vertical movement into whole-row steps, which move currentItem
 * through setCurrentItem. setCurrentItem checks the adapter range and notifies change listeners.
 * Scroll listeners hear a start on touch down and a finish on up or cancel.
 */
package com.selnonor.shengong007.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮控件：显示WheelAdapter提供的当前项及上下各两项，上下拖动按行高逐项切换。
 * 当前项改变时通知OnWheelChangedListener，拖动开始和结束时通知OnWheelScrollListener。
 */
public class WheelView extends View {
	// 当前项上下各显示的项数
	private static final int NEIGHBOURS = 2;

	private WheelAdapter adapter;
	/**
	 * Index into the adapter's items; setAdapter resets it to 0.
	 */
	private int currentItem = 0;
	private Paint itemPaint;
	private Paint valuePaint;
	private int itemHeight;
	private boolean isScrolling;
	private float lastY;
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics());
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(Color.GRAY);
		valuePaint = new Paint(itemPaint);
		valuePaint.setColor(Color.BLACK);
		// Example: 18sp at scaled density 2 gives textSize 36 px and itemHeight 72, so the natural
		// height is 5 × 72 = 360 plus padding.
		itemHeight = (int) (textSize * 2);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Reset without calling change listeners, unlike setCurrentItem.
		currentItem = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	// 设置当前项，超出范围时不变
	public void setCurrentItem(int index) {
		// The same index is a no-op, so listeners hear only real changes.
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter != null ? adapter.getMaximumLength() : 0;
		// Estimates width as the longest item length times the width of "0", using at least one
		// character.
		int width = (int) (itemPaint.measureText("0") * Math.max(length, 1)) + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * (NEIGHBOURS * 2 + 1) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		float x = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// 文字基线相对行中心的偏移
		float baseline = -(itemPaint.ascent() + itemPaint.descent()) / 2;
		for (int i = -NEIGHBOURS; i <= NEIGHBOURS; i++) {
			int index = currentItem + i;
			// Rows past either end are left blank, so the first item shows with empty space above
			// it.
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text != null) {
				canvas.drawText(text, x, centerY + i * itemHeight + baseline, i == 0 ? valuePaint : itemPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			// With no adapter, touches are consumed but ignored.
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			isScrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 向下拖动一行高显示上一项，向上拖动显示下一项
			int steps = (int) ((lastY - event.getY()) / itemHeight);
			if (steps != 0) {
				// Clamped to the first and last item so a long drag stops at the ends.
				int index = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps));
				setCurrentItem(index);
				// Moves lastY by whole rows only (300 - 144 = 156 in the example), so the 6 px
				// left over counts toward the next step.
				lastY -= steps * itemHeight;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Finish listeners fire only after a matching start.
			if (isScrolling) {
				isScrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		// Every event is consumed so the wheel keeps the whole gesture.
		return true;
	}
}
