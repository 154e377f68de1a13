/*
 * Lists followed users with avatar, name, online icon and up to four tag labels, and lets the user
 * unfollow someone or open a user's moments screen. It keeps two lists: users is what is shown,
 * and oldUsers is a copy of the last list given to setUsers, which filterUser searches. An
 * unfollow request removes the user from both lists only after the server reports success, then
 * redraws.
 */
package com.galdarix.sgj.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.MomentsActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyflowAdapter extends BaseAdapter {
	private Activity activity;
	private List<OtherUser> users;

	/**
	 * Returns a new list holding the same OtherUser objects, or null for null input, so filtering
	 * can replace users without altering oldUsers.
	 */
	private List<OtherUser> cloneUsers(List<OtherUser> users) {
		if (users == null) {
			return null;
		}
		List<OtherUser> results = new ArrayList<OtherUser>();
		results.addAll(users);
		return results;
	}

	private List<OtherUser> oldUsers;

	public void setUsers(List<OtherUser> users) {
		this.users = users;
		// users keeps the caller's list itself, while oldUsers gets a separate copy to filter
		// from.
		this.oldUsers = cloneUsers(users);
		notifyDataSetChanged();
	}

	public void filterUser(String filterText) {
		// With no stored users nothing changes, even if filter text is given.
		if (this.oldUsers == null || this.oldUsers.isEmpty()) {
			return;
		}
		// Null or empty text restores a fresh copy of the full list.
		if (filterText == null || "".equals(filterText)) {
			this.users = cloneUsers(this.oldUsers);
			this.notifyDataSetChanged();
			return;
		}
		List<OtherUser> results = new ArrayList<OtherUser>();
		for(OtherUser user : oldUsers){
			// The match is a case-sensitive substring test on the name: filter "an" keeps "Dan"
			// but not "Andy".
			if (user.getName().indexOf(filterText)>-1) {
				results.add(user);
			}
		}
		this.users = results;
		this.notifyDataSetChanged();
	}

	public MyflowAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		final ViewHolder viewHolder;
		final OtherUser user = users.get(position);
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.myflowslist,
					null);
			viewHolder = new ViewHolder();
			viewHolder.myflowCancel = (TextView) view
					.findViewById(R.id.myflowCancel);
			viewHolder.myflowUserHeadImage = (ImageView) view
					.findViewById(R.id.myflowUserHeadImage);
			viewHolder.ivOnlineStatus = (ImageView) view.findViewById(R.id.iv_follow_item_online_status);
			viewHolder.textViewuserName = (TextView) view
					.findViewById(R.id.myflowUserName);
			viewHolder.myflowUserLable1 = (TextView) view
					.findViewById(R.id.myflowUserLable1);
			viewHolder.myflowUserLable2 = (TextView) view
					.findViewById(R.id.myflowUserLable2);
			viewHolder.myflowUserLable3 = (TextView) view
					.findViewById(R.id.myflowUserLable3);
			viewHolder.myflowUserLable4 = (TextView) view
					.findViewById(R.id.myflowUserLable4);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Listeners are set again on every bind, so a recycled row acts on the user captured for
		// its current position.
		viewHolder.myflowCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RequestingServer.cancelWatch(user.getUserId(), activity,
						new RequestingServer.AsyncHttpGetDataListener() {

							@Override
							public void onSuccess(Object data) {
								// 回复到达前列表可能已变（过滤或另一行已移除），两个列表都按对象移除
								users.remove(user);
								oldUsers.remove(user);
								notifyDataSetChanged();
							}

							@Override
							public void onFailure(String msg) {
							}
						});

			}
		});

		viewHolder.myflowUserHeadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity,
						MomentsActivity.class).putExtra("user_id", user
						.getUserId()));
			}
		});

		viewHolder.textViewuserName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity,
						MomentsActivity.class).putExtra("user_id", user
						.getUserId()));

			}
		});
		
		// With calls switched off the icon is hidden. Otherwise it shows idle only when selling is
		// on and status is 10, and busy in every other case.
		if(user.getCallSwitch()){
			viewHolder.ivOnlineStatus.setVisibility(View.VISIBLE);
			if(user.getSellSwitch()&&user.getStatus()==10){
				viewHolder.ivOnlineStatus.setImageResource(R.drawable.online_status_idle );
			}
			else{
				viewHolder.ivOnlineStatus.setImageResource(R.drawable.online_status_busy);
			}
		}
		else{
			viewHolder.ivOnlineStatus.setVisibility(View.GONE);
		}
		// All four labels are hidden first, so a recycled row shows none of the previous user's
		// tags.
		viewHolder.myflowUserLable1.setVisibility(View.GONE);
		viewHolder.myflowUserLable2.setVisibility(View.GONE);
		viewHolder.myflowUserLable3.setVisibility(View.GONE);
		viewHolder.myflowUserLable4.setVisibility(View.GONE);

		if (user.getHeadImagePath() != null) {
			ImageLoader.bindImage(activity, viewHolder.myflowUserHeadImage,
					user.getHeadImagePath());
		} else {
			viewHolder.myflowUserHeadImage
					.setImageResource(R.drawable.head_icon_default);
		}

		viewHolder.textViewuserName.setText(user.getName());

		// Users with no tags return here with every label hidden.
		if (user.getTags() == null || user.getTags().length <= 0) {
			return view;
		}
		// i is the next label to fill, from 1 to 4. Tags are trimmed, and blank ones are skipped
		// without using a slot. Example: tags "a", " ", "b" put a in label 1 and b in label 2. Any
		// tags after the fourth filled one are skipped.
		int i = 1;
		for (String t : user.getTags()) {
			t = t.trim();
			if (t.length() <= 0) {
				continue;
			}
			if (i == 1) {
				viewHolder.myflowUserLable1.setText(t);
				viewHolder.myflowUserLable1.setVisibility(View.VISIBLE);
			} else if (i == 2) {
				viewHolder.myflowUserLable2.setText(t);
				viewHolder.myflowUserLable2.setVisibility(View.VISIBLE);
			} else if (i == 3) {
				viewHolder.myflowUserLable3.setText(t);
				viewHolder.myflowUserLable3.setVisibility(View.VISIBLE);
			} else if (i == 4) {
				viewHolder.myflowUserLable4.setText(t);
				viewHolder.myflowUserLable4.setVisibility(View.VISIBLE);
			} else {
				continue;
			}
			i = i + 1;
		}
		return view;
	}

	public static class ViewHolder {
		TextView myflowCancel;
		ImageView myflowUserHeadImage;
		ImageView ivOnlineStatus;
		TextView textViewuserName;
		TextView myflowUserLable1;
		TextView myflowUserLable2;
		TextView myflowUserLable3;
		TextView myflowUserLable4;
	}

}
