/*
 * Shows another user's profile: a cover image header sized from the screen width, and a list of
 * title/value rows. init reads the User from the intent, sets the header bar title and report
 * button, loads the cover image, then builds four rows that pair string-array titles with user
 * fields. The inner adapter renders those rows with recycled views.
 */
package com.galdarix.sgj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.MyMap;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity {

	private HeaderBar mHeader;
	private ListView mListView;
	private LinearLayout mHeadView;
	private RelativeLayout rlMomentsHeadView;
	private ImageView mivMomentsCover;
	private ImageView mivMomentsCoverModify;
	private ImageLoader mImageLoader;
	private UserInfoAdapter mAdapter;
	private User mUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		init();
		
	}

	private void init(){
		// The intent must carry a Serializable User under "User"; everything below reads from it.
		mUser = (User)getIntent().getSerializableExtra("User");
		mImageLoader = new ImageLoader(this);
		mHeader = (HeaderBar) findViewById(R.id.header_bar);
		mHeader.setTitle(mUser.name);
		// 右上角：举报此用户
		mHeader.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the report screen with this user's id.
				startActivity(new Intent(mContext, AccusationActivity.class).putExtra("userId", mUser.userId));
			}
		});
		
		mHeadView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.user_info_head_view, null);
		rlMomentsHeadView = (RelativeLayout) mHeadView.findViewById(R.id.rl_head_view);
		mivMomentsCover = (ImageView) mHeadView.findViewById(R.id.moments_cover_iv);
		mivMomentsCoverModify = (ImageView) mHeadView.findViewById(R.id.modify_cover_img_iv);
		
		// The cover height is half the screen width, so a width of 1080 gives a 540-pixel header.
		int headViewHeight = SGJApplication.getmWidth() * 1 / 2;
		ViewGroup.LayoutParams para = rlMomentsHeadView.getLayoutParams();
		para.height = headViewHeight;
		rlMomentsHeadView.setLayoutParams(para);
		mImageLoader.addTask(mUser.bannerImagePath, mivMomentsCover);
		// The edit-cover icon from the shared header layout is hidden on this screen.
		mivMomentsCoverModify.setVisibility(View.GONE);
		
		mListView=(ListView) findViewById(R.id.lv_user_info);
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(mHeadView);
		// user_info_array must hold at least four titles, indexed 0 to 3 below.
		String[] titleList=mContext.getResources().getStringArray(R.array.user_info_array);
		ArrayList<MyMap> userInfoList=new ArrayList<MyMap>();
		// Null fields become "" so that getValue().toString() in getView never meets a null.
		userInfoList.add(new MyMap(titleList[0],mUser.userId==null?"":mUser.userId));
		userInfoList.add(new MyMap(titleList[1],mUser.sex==null?"":Utiles.getSexText(mContext, mUser.sex)));
		userInfoList.add(new MyMap(titleList[2],mUser.occupation==null?"":mUser.occupation));
		userInfoList.add(new MyMap(titleList[3],mUser.horoscope==null?"":mUser.horoscope));
		mAdapter=new UserInfoAdapter(this, userInfoList);
		mListView.setAdapter(mAdapter);
		
	}
	
	/**
	 * Backed by the list passed in; position is used directly as the item id.
	 */
	public class UserInfoAdapter extends BaseAdapter {

		private ArrayList<MyMap> mUserInfoList;
		private Context mContext;

		public UserInfoAdapter(Context context, ArrayList<MyMap> infoList) {
			this.mContext = context;
			this.mUserInfoList = infoList;
		}

		@Override
		public int getCount() {
			return mUserInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mUserInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			ViewHolder viewHolder = null;
			// A new row is inflated only when there is no recycled view; otherwise the ViewHolder
			// stored in its tag is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_user_info, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String title = ((MyMap) getItem(position)).getKey();
			String value = ((MyMap) getItem(position)).getValue().toString();
			viewHolder.tv_title.setText(title);
			viewHolder.tv_value.setText(value);

			return convertView;
		}

		private class ViewHolder {
			public TextView tv_title;
			public TextView tv_value;
		}
	}

}
