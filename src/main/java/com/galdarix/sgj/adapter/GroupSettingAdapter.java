/*
 * Shows group members in the setting_item layout with avatar, in-group nickname, an online marker
 * and an identity label. userId names one member whose row shows the yunxin label. Setting userId
 * or replacing the list with setItemList redraws all rows.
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
import com.galdarix.sgj.bean.GroupMember;
import com.galdarix.sgj.util.ImageLoader;

import java.util.List;

public class GroupSettingAdapter extends BaseAdapter {
	private Context mContext;
	private List<GroupMember> mDataList;
	private ImageLoader mImageLoader;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		// Rows compare against userId on every bind, so this refresh moves the label to the
		// matching member.
		notifyDataSetChanged();
	}

	private String userId;

	public GroupSettingAdapter(Context mContext, List<GroupMember> mDataList) {
		this.mContext = mContext;
		this.mDataList = mDataList;
		this.mImageLoader = new ImageLoader(mContext);
	}

	public List<GroupMember> getItemList() {
		return mDataList;
	}

	public void setItemList(List<GroupMember> itemList) {
		this.mDataList = itemList;
		// Logs the new list size to standard output before the redraw.
		System.out.println("-=-=-=" + mDataList.size());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList != null ? mDataList.size() : 0;
	}

	@Override
	public GroupMember getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.setting_item, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_online = (ImageView) convertView
					.findViewById(R.id.iv_online);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.tv);
			viewHolder.tv_identity = (TextView) convertView
					.findViewById(R.id.tv_identity);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GroupMember item = mDataList.get(position);
		viewHolder.tv.setText(item.getNicknameInGroup());
		// The comparison calls equals on the member's id, so while the userId field is null no row
		// matches and every label stays hidden.
		if (item.getUserId().equals(userId)) {
			viewHolder.tv_identity.setVisibility(View.VISIBLE);
			viewHolder.tv_identity.setText(R.string.yunxin);
		} else {
			viewHolder.tv_identity.setVisibility(View.GONE);
		}
		// callSwitch is a string flag: only the exact text true shows the online icon, and
		// anything else, null included, hides it.
		if ("true".equals(item.getCallSwitch())) {
			viewHolder.iv_online.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_online.setVisibility(View.GONE);
		}
		// The avatar request goes to the adapter's single loader with head_icon_default passed as
		// the third argument.
		mImageLoader.addTask(item.getHeadImagePath(), viewHolder.iv,
				R.drawable.head_icon_default);

		return convertView;
	}

	public static class ViewHolder {
		ImageView iv;
		ImageView iv_online;
		TextView tv;
		TextView tv_identity;
	}
}
