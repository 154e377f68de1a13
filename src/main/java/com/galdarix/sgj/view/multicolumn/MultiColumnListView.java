package com.galdarix.sgj.view.multicolumn;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays the adapter's items out in rows of android:numColumns (two where the layout gives none), in
 * order, below any header views; the rows scroll like a list. A tap on an item reaches the
 * OnItemClickListener with the item's position after the headers.
 */
public class MultiColumnListView extends PLA_AdapterView<ListAdapter> {
	private final int columns;

	private ListAdapter items;

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.numColumns });
		columns = a.getInt(0, 2);
		a.recycle();
		setDividerHeight(0);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		items = adapter;
		super.setAdapter(adapter == null ? null : new RowAdapter());
	}

	/**
	 * Row r shows items r * columns .. r * columns + columns - 1, each in an equal share of the
	 * width; a short last row keeps its empty cells' space.
	 */
	private class RowAdapter extends BaseAdapter {

		RowAdapter() {
			items.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return (items.getCount() + columns - 1) / columns;
		}

		@Override
		public Object getItem(int row) {
			return row;
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public boolean isEnabled(int row) {
			return false;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			LinearLayout line = (LinearLayout) convertView;
			if (line == null) {
				line = new LinearLayout(getContext());
				for (int c = 0; c < columns; c++) {
					line.addView(new FrameLayout(getContext()),
							new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				}
			}
			for (int c = 0; c < columns; c++) {
				final int index = row * columns + c;
				FrameLayout cell = (FrameLayout) line.getChildAt(c);
				if (index >= items.getCount()) {
					cell.setVisibility(View.INVISIBLE);
					cell.setOnClickListener(null);
					continue;
				}
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				final View item = items.getView(index, old, cell);
				if (item != old) {
					cell.removeAllViews();
					cell.addView(item, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
				cell.setVisibility(View.VISIBLE);
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						reportItemClick(item, index, items.getItemId(index));
					}
				});
			}
			return line;
		}
	}
}
