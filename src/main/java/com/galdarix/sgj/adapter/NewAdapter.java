/*
 * Shows user avatars followed by one extra cell for the invite button, so the count is the list
 * size plus one, or 1 for a null list. Each call inflates a new item view and ignores convertView,
 * so no holder is reused.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.util.ImageLoader;

import java.util.List;

public class NewAdapter extends BaseAdapter {
	
	private Context mContext;
	private ImageLoader mImageLoader;
	private List<OtherUser> mDataList;
	
	public NewAdapter(Context context, List<OtherUser> mDataList) {
		this.mContext = context;
		this.mDataList = mDataList;
		mImageLoader = new ImageLoader(context);
	}

	public int getCount() {
		return mDataList != null ? mDataList.size() + 1 : 1;
	}

	@Override
	public OtherUser getItem(int position) {
		return mDataList.get(position);
	}

	public List<OtherUser> getItemList() {
		return mDataList;
	}

	public void setItemList(List<OtherUser> itemList) {
		this.mDataList = itemList;
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder = new ViewHolder();
		view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_new, null);
		holder.iv = (ImageView) view.findViewById(R.id.iv);
		view.setTag(holder);

		// 最后一项为邀请按钮
		if (mDataList == null || position == mDataList.size()) {
			holder.iv.setImageResource(R.drawable.btn_invite_selector);
		} else {
			OtherUser item = getItem(position);
			mImageLoader.addTask(item.getHeadImagePath(), holder.iv,R.drawable.head_icon_default);
		}

		return view;
	}

	static public class ViewHolder {

		ImageView iv;
		Button btn; // 邀请按钮
	}

}
