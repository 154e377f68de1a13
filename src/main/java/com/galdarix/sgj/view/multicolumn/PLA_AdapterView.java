package com.galdarix.sgj.view.multicolumn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A scrolling list whose item taps go to its own OnItemClickListener. The position it reports
 * counts the header rows first, so the adapter's index is position minus the number of headers.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ListView {

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/**
	 * Reports a tap on the adapter's item at index.
	 */
	protected void reportItemClick(View view, int index, long id) {
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(this, view, getHeaderViewsCount() + index, id);
		}
	}
}
