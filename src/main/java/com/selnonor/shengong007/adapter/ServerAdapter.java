/*
 * Binds each string of the list to one row inflated from R.layout.item, reusing recycled rows.
 * TestAdapter extends it with its own row layout and a table of checkbox states.
 */
package com.selnonor.shengong007.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentatro.app.R;

import java.util.ArrayList;

/**
 * 服务区域列表，每行一个TextView（item_tv），点击行时页面从中读回文本。
 */
public class ServerAdapter extends BaseAdapter {
	private ArrayList<String> list;
	/**
	 * Protected so the subclass can inflate its own row layout.
	 */
	protected LayoutInflater inflater;

	public ServerAdapter(Context context, ArrayList<String> list) {
		// Kept by reference, so changes to the caller's list appear after notifyDataSetChanged.
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.item_tv);
		tv.setText(list.get(position));
		return convertView;
	}
}
