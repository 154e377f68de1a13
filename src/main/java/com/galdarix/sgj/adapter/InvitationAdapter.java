/*
 * Lists users in the yaoq_item layout for inviting, in one of two modes chosen by groupId. With a
 * non-empty groupId, a button tap sends a group invitation through RequestingServer and marks the
 * user selected once the server reports success. With an empty or null groupId, the tap only
 * toggles the selected flag, and getSelectList collects the chosen users afterwards. In both
 * modes, the selected flag on each OtherUser drives the button text.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.MomentsActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;

import java.util.ArrayList;
import java.util.List;

public class InvitationAdapter extends BaseAdapter {
	private String groupId;
	private Context mContext;
	private List<OtherUser> mDataList;
	private ImageLoader mImageLoader;

	public InvitationAdapter(Context mContext, List<OtherUser> mDataList, String groupId) {
		this.groupId = groupId;
		this.mContext = mContext;
		this.mDataList = mDataList;
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount() {
		return mDataList != null ? mDataList.size() : 0;
	}

	public List<OtherUser> getItemList() {
		return mDataList;
	}
	
	public void setItemList(List<OtherUser> itemList) {
		this.mDataList = itemList;
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list of the users whose selected flag is set, in list order; an empty result
	 * means none were picked.
	 */
	public ArrayList<OtherUser> getSelectList() {
		ArrayList<OtherUser> list = new ArrayList<OtherUser>();
		for (OtherUser otherUser : mDataList) {
			if(otherUser.isSelect()){
				list.add(otherUser);
			}
		}
		return list;
	}
	@Override
	public OtherUser getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final OtherUser item = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.yaoq_item, null);
			viewHolder = new ViewHolder();
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv23);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv111);
			viewHolder.tv2 = (TextView) convertView.findViewById(R.id.tv222);
			viewHolder.tv3 = (TextView) convertView.findViewById(R.id.tv333);
			viewHolder.btn_shenq = (Button) convertView
					.findViewById(R.id.btn_shenq2);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tapping the avatar opens MomentsActivity for that user, passing the id under user_id.
		viewHolder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext,
						MomentsActivity.class).putExtra("user_id",
						item.getUserId()));
			}
		});
		mImageLoader.addTask(item.getHeadImagePath(), viewHolder.iv,
				R.drawable.head_icon_default);
		viewHolder.tv_name.setText(item.getName());
		// The button text follows the selected flag: have_invited when set, invite otherwise.
		viewHolder.btn_shenq
				.setText(item.isSelect() ? R.string.have_invited : R.string.invite);
		// The mode is checked and the listener replaced on every bind, so a recycled button never
		// keeps the other mode's handler.
		if (!TextUtils.isEmpty(groupId)) //不为空为邀请群成员
			viewHolder.btn_shenq.setOnClickListener( new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					inviteUserToGroup(position);
				}
		});
		else 
			viewHolder.btn_shenq.setOnClickListener( new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Local-only toggle: nothing is sent, the flag flips and the row text
					// refreshes.
					item.setSelect(!item.isSelect());
					notifyDataSetChanged();
				}
			});
		
		return convertView;
	}
	
	private void inviteUserToGroup(final int position) {
		
		final OtherUser item = getItem(position);
		// An already invited user is skipped, so repeated taps send no second request.
		if (item.isSelect()) {
			return;
		}
		
		final List<String> userIds = new ArrayList<String>();
		userIds.add(item.getUserId());
		RequestingServer.inviteUserToGroup(mContext, groupId, userIds, new RequestingServer.AsyncHttpGetDataListener() {
			
			@Override
			public void onSuccess(Object data) {
				Utiles.getToast(mContext.getApplicationContext(), mContext.getString(R.string.invite_success)).show();
				// The flag is set only after success, so a failed request leaves the button on
				// invite and a later tap tries again.
				item.setSelect(true);
				notifyDataSetChanged();
			}

			@Override
			public void onFailure(String content) {
				
			}
		});
		
		
	}

	public static class ViewHolder {
		ImageView iv;
		TextView tv_name;
		TextView tv2;
		TextView tv3;
		Button btn_shenq;
	}

	
}
