/*
 * Adapts a moment's record list to a grid, handing each record's url and its ImageView to the
 * shared ImageLoader on every bind. The list is kept by reference, so changes made by its owner
 * show after notifyDataSetChanged.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.PhotoRecords;
import com.galdarix.sgj.util.ImageLoader;

import java.util.ArrayList;

/**
 * The photo grid of one moment: one image per record, in record order, so a grid position is
 * an index into the records.
 */
public class PhotoListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final ArrayList<PhotoRecords> mRecords;
	private final ImageLoader mImageLoader;

	public PhotoListAdapter(Context context, LayoutInflater inflater, ArrayList<PhotoRecords> records,
			ImageLoader imageLoader) {
		mInflater = inflater;
		mRecords = records;
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty grid.
		return mRecords == null ? 0 : mRecords.size();
	}

	@Override
	public PhotoRecords getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is rebound to the new url; the layout's root must be an ImageView for
		// the cast below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_moment_photo, parent, false);
		}
		mImageLoader.addTask(getItem(position).url, (ImageView) convertView, R.drawable.default_img);
		return convertView;
	}
}
