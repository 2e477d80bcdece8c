/*
 * Backs a list view with an array of ItemDetails. setData replaces the array and tells the list to
 * redraw. The list then asks getCount and getView for each visible row. getView reuses a recycled
 * row or inflates the layout given at construction, then sets the row's itemIcon and itemTitle
 * from the item at that position.
 */
package com.tellalor.paintify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists ItemDetails, a row each with its icon and title.
 */
public class ItemListBaseAdapter extends BaseAdapter {

	/**
	 * Empty at first, so the list shows no rows until setData is called.
	 */
	private ItemDetails[] mItems = new ItemDetails[0];
	private LayoutInflater mInflater;
	private int mRowLayout;

	public ItemListBaseAdapter(Context context, int rowLayout) {
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
	}

	public void setData(ItemDetails[] items) {
		mItems = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItems.length;
	}

	public Object getItem(int position) {
		return mItems[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(mRowLayout, parent, false);
		((ImageView) convertView.findViewById(R.id.itemIcon)).setImageResource(mItems[position].icon);
		((TextView) convertView.findViewById(R.id.itemTitle)).setText(mItems[position].title);
		return convertView;
	}
}
