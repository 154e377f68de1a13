/*
 * Lists EvaluateItem choices in the gridview_item layout and lets the user pick one by tapping a
 * row, with the checked flag kept on the items themselves. A tap calls setCheckd, which unchecks
 * every other item and redraws, and getSelect reads back the chosen text.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.EvaluateItem;

import java.util.List;

public class ChatEvaluationAdapter extends BaseAdapter {

	private List<EvaluateItem> mDataList;
	private int[] image = new int[8];
	private Context mContext;
	private boolean isChick = true;
	
	public ChatEvaluationAdapter(List<EvaluateItem> mDataList, Context mContext) {
		super();
		this.mDataList = mDataList;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		
		return mDataList != null ? mDataList.size() : 0;
	}

	@Override
	public EvaluateItem getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position,  View convertView, ViewGroup parent) {
		
		ViewHodler hodler  = null;
		if (convertView == null) {
			hodler = new ViewHodler();
			LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gridview_item , null);
			hodler.iv_ping = (ImageView) convertView.findViewById(R.id.iv_ping);
			hodler.tv = (TextView) convertView.findViewById(R.id.tv);
			hodler.rl = convertView.findViewById(R.id.rl);
			convertView.setTag(hodler);
		}else {
			hodler = (ViewHodler) convertView.getTag();
		}
		EvaluateItem model = getItem(position);
		hodler.tv.setText(model.getText());
		// The ping_on or ping_off image mirrors the model's flag, so icons follow the data after
		// each redraw.
		hodler.iv_ping.setImageResource(model.isCheckd()?R.drawable.ping_on:R.drawable.ping_off);
		
		// The listener is set on every bind so a recycled row reports its current position, not
		// the one it was built for.
		hodler.rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCheckd(position);
			}
		});
		
		
		return convertView;
	}

	
	/**
	 * Walks every item so that afterwards only the tapped one is checked; for example, tapping
	 * position 2 of 4 leaves items 0, 1 and 3 unchecked. notifyDataSetChanged then repaints the
	 * icons.
	 */
	private void setCheckd(int position) {
		for (int i = 0; i < getCount(); i++) {
			EvaluateItem model = getItem(i);
			if (i == position) {
				model.setCheckd(true);
			}else {
				model.setCheckd(false);
			}
		}
		notifyDataSetChanged();
	}
	
	class ViewHodler {
		ImageView iv_ping;
		TextView tv;
		public View rl;
	}

	/**
	 * Returns the text of the first checked item, or null when none is checked or the list is
	 * empty.
	 */
	public String getSelect() {
		for (int i = 0; i < getCount(); i++) {
			EvaluateItem model = getItem(i);
			if (model.isCheckd()) {
				return model.getText();
			}
		}
		return null;
	}
	
	
	
}
