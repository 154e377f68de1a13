/*
 * Renders group search results in the item_group_search layout with avatar, name, member counts
 * and two buttons. The apply button sends a join request through RequestingServer and shows a
 * toast on success. The detail button opens GroupSettingActivity with this group's id. setItemList
 * replaces the list and redraws, and the ImageLoader is handed each avatar path with its target
 * view.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.GroupSettingActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;

import java.util.List;

public class DiscoveryGroupAdapter extends BaseAdapter {
	private Context mContext;
	private List<Group> mDataList;

	public DiscoveryGroupAdapter(Context mContext, List<Group> mDataList) {
		this.mContext = mContext;
		this.mDataList = mDataList;
		this.mImageLoader = new ImageLoader(mContext);
	}
	/**
	 * Created once in the constructor and reused for every row.
	 */
	private ImageLoader mImageLoader;

	@Override
	public int getCount() {
		return mDataList != null ? mDataList.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<Group> getItemList() {
		return mDataList;
	}
	
	public void setItemList(List<Group> itemList) {
		this.mDataList = itemList;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Group item = mDataList.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_group_search, null);
			viewHolder = new ViewHolder();
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.iv_group_avatar);
			viewHolder.tv_group_name = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			viewHolder.tv_group_member_online_status = (TextView) convertView
					.findViewById(R.id.tv_group_member_online_status);
			viewHolder.iv_group_member_sexuality_ratio = (ImageView) convertView
					.findViewById(R.id.iv_group_member_sexuality_icon);
			viewHolder.tv_sexuality_ratio = (TextView) convertView
					.findViewById(R.id.tv_sexuality_ratio);
			viewHolder.btn_apply_join_group = (Button) convertView
					.findViewById(R.id.btn_apply_join_group);
			viewHolder.btn_group_detail = (Button) convertView
					.findViewById(R.id.btn_group_detail);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Only an exact empty string selects the default avatar; any other value, null included,
		// is passed to the image loader.
		if (!"".equals(item.getHeadImagePath())) {
			mImageLoader.addTask(item.getHeadImagePath(), viewHolder.iv);
		} else {
			viewHolder.iv.setImageResource(R.drawable.head_icon_default);
		}
		// The top flag is a string, so only the exact text true adds the bracketed has_the_top
		// label before the name.
		if ("true".equals(item.getIsTop())) {
			viewHolder.tv_group_name.setText("["+mContext.getString(R.string.has_the_top)+"]"+item.getName());
		}else {
			viewHolder.tv_group_name.setText(item.getName());
		}
		// Counts are joined as plain text: for example, 3 men and 5 women give 3:5, and 2 online
		// of 10 members give 2/10.
		viewHolder.tv_sexuality_ratio.setText(item.getMaleCount() + ":"
				+ item.getFemaleCount());
		viewHolder.tv_group_member_online_status.setText(item.getOnlineCount()
				+ "/" + item.getMemberCount());
		
		// 申请加入群聊
		viewHolder.btn_apply_join_group
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						applyInGroup(position);
					}
				});
		// Both click listeners are replaced on every bind so a recycled row acts on its current
		// position.
		viewHolder.btn_group_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewGroupDetail(position);
			}
		});
		return convertView;
	}

	/**
	 * 申请加入群聊
	 */
	private void applyInGroup(int position) {
		Group item = mDataList.get(position);
		// Only success gives feedback, a toast with already_applied; onFailure does nothing, so
		// the row shows no change when the request fails.
		RequestingServer.applyInGroup(mContext, item.getGroupId(),
				new RequestingServer.AsyncHttpGetDataListener() {

					@Override
					public void onSuccess(Object data) {
						Utiles.getToast(mContext, mContext.getString(R.string.already_applied))
								.show();
					}

					@Override
					public void onFailure(String content) {
					}
				});
	}
	
	/**
	 * 查看当前群聊的设置
	 */
	private void viewGroupDetail(int position) {
		
		Group item = mDataList.get(position);
		// Starts the settings screen with the row's groupId and with isGroupMember always false
		// for rows from this list.
		Intent intent = new Intent(mContext,GroupSettingActivity.class);
		intent.putExtra("groupId", item.getGroupId());
		intent.putExtra("isGroupMember", false);
		mContext.startActivity(intent);
	}
	
	public static class ViewHolder {
		ImageView iv;
		TextView tv_group_name;
		TextView tv_group_member_online_status;
		ImageView iv_group_member_sexuality_ratio;
		TextView tv_sexuality_ratio;
		Button btn_apply_join_group;
		Button btn_group_detail;
	}
}
