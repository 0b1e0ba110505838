/*
 * Reuses ServerAdapter's list and inflater, but builds rows from item_jobs with a label and a
 * display-only checkbox. The checkbox state is read from the static isSelected map, keyed by
 * position. Each new TestAdapter replaces that map, so getIsSelected reflects only the most
 * recently built adapter.
 */
package com.selnonor.shengong007.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentatro.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 带勾选框的列表（工种、省、市、区县、时间段、转单工人），勾选状态存放在静态的isSelected中，
 * 选择页面通过getIsSelected()读写，再notifyDataSetChanged()刷新。
 */
public class TestAdapter extends ServerAdapter {
	// 每一行是否选中，新建适配器时全部为false
	private static HashMap<Integer, Boolean> isSelected;

	public TestAdapter(Context context, ArrayList<String> list) {
		super(context, list);
		// Replacing the static map also resets the selections seen by any earlier TestAdapter.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_jobs, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_jobs);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox_jobs);
		// 勾选框只显示状态，点击交给列表的OnItemClickListener
		cb.setClickable(false);
		cb.setFocusable(false);
		tv.setText((String) getItem(position));
		// Every drawn position needs an entry, because a missing key unboxes null. The constructor
		// fills indexes 0 to size-1, so rows added to the list later need a put before they are
		// drawn.
		cb.setChecked(isSelected.get(position));
		return convertView;
	}

	/**
	 * Returns the live map, so a caller's put changes what getView shows on the next refresh.
	 */
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
}
