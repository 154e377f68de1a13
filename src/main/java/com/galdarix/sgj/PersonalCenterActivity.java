/*
 * Personal center screen: a list whose header view shows the user's avatar, sex, name, star rating
 * and counts, above menu rows that open other screens or the share page. User data comes from the
 * server in loadUserInfo, called once while building the view and again when a "Refresh" broadcast
 * arrives. refreshUserData then fills the header and sets the menu adapter's unread photo-feedback
 * count. A second broadcast action only resets that count to zero. The receiver is registered in
 * onCreate before initView runs and unregistered in onDestroy.
 */
package com.galdarix.sgj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdarix.sgj.adapter.PersonalCenterAdapter;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.ShareUtiles;
import com.galdarix.sgj.view.HeaderBar;
import com.umeng.socialize.UMShareAPI;

public class PersonalCenterActivity extends BaseActivity implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	private HeaderBar mHeader;
	private ListView mMenuListView;
	private PersonalCenterAdapter mMenuAdapter;
	private ImageView mUserHeadIconIv, mModifyInfoBtn, mUserSexIv;
	private RatingBar mRbUserStar;
	private TextView mUserNameTv, mUserFansCountTv, mUserGiftCountTv, mtvJimuFans;
	private User user;

	private ImageLoader mImageLoader;
	private final String MAN_VALUE = "10";
	private final String WOMAN_VALUE = "20";

	@Override
	public void onDestroy() {
		// Exceptions from unregistering are printed and swallowed so super.onDestroy still runs;
		// clearing the field keeps a second call from unregistering again.
		try {
			if (mRefreshReceiver != null) {
				unregisterReceiver(mRefreshReceiver);
				mRefreshReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		registBroadcast();
		initView();
	}

    public static final String ACTION = "PersonalCenterActivity";
    public static final String PHOTO_FEEDBACK_NOT_READ_COUNT_REFRESH_ACTION = "photo_feedback_not_read_count_refresh_action";
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The photo-feedback action zeroes the unread count without a server call; any other
            // action the receiver gets, such as "Refresh", reloads the whole user record.
            if(PHOTO_FEEDBACK_NOT_READ_COUNT_REFRESH_ACTION.equals(action)) {
                if(mMenuAdapter != null) {
                    mMenuAdapter.setPhotoFeedbackNotReadCount(0);
                }
            } else {
				loadUserInfo();
			}
        }
    };

    private void registBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Refresh");
        filter.addAction(PHOTO_FEEDBACK_NOT_READ_COUNT_REFRESH_ACTION);
        registerReceiver(mRefreshReceiver, filter);
    }

    private void initView() {

        mImageLoader = new ImageLoader(this);



        registerReceiver(mRefreshReceiver, new IntentFilter("Refresh"));

		mHeader = (HeaderBar) findViewById(R.id.header);
		mHeader.setTitle(getString(R.string.personal_center));
    	// Inflated without a parent because it is handed to the list as a header view below.
    	LinearLayout headview = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.personal_center_head_view, null);

		mModifyInfoBtn = (ImageView) headview.findViewById(R.id.modify_info_btn);
		mModifyInfoBtn.setOnClickListener(this);

		mUserHeadIconIv = (ImageView) headview.findViewById(R.id.personal_center_head_icon_iv);
		mUserSexIv = (ImageView) headview.findViewById(R.id.personal_center_sex_iv);
		mUserNameTv = (TextView) headview.findViewById(R.id.personal_center_user_name_tv);
		mRbUserStar = (RatingBar) headview.findViewById(R.id.rb_personal_center_star);
		mUserFansCountTv = (TextView) headview.findViewById(R.id.personal_center_fans_count_tv);
		mUserGiftCountTv = (TextView) headview.findViewById(R.id.personal_center_gift_count_tv);
		mtvJimuFans = (TextView) headview.findViewById(R.id.personal_center_jimu_fans);

		mMenuListView = (ListView) findViewById(R.id.listView);

		// Added before setAdapter, which older Android versions require for header views; the
		// header takes list position 0 and shifts every menu position in onItemClick by one.
		mMenuListView.addHeaderView(headview);

		mMenuListView.setOnItemClickListener(this);

		mMenuAdapter = new PersonalCenterAdapter(this);
		mMenuListView.setAdapter(mMenuAdapter);
		loadUserInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the menu rows each time the screen returns to the foreground; the header fields
		// are not reloaded here.
		mMenuAdapter.notifyDataSetChanged();
	}

	private void refreshUserData(User user)
	{
		mMenuAdapter.notifyDataSetChanged();

		mImageLoader.addTask(user.headImagePath, mUserHeadIconIv, R.drawable.head_icon_default);

		// Sex code "10" selects the boy icon; an empty value and every other code fall back to the
		// girl icon.
		if((TextUtils.isEmpty(user.getSex())))
		{
			mUserSexIv.setImageResource(R.drawable.sex_girl);
		}
		else if(MAN_VALUE.equals(user.getSex()))
		{
			mUserSexIv.setImageResource(R.drawable.sex_boy);
		}
		else
		{
			mUserSexIv.setImageResource(R.drawable.sex_girl);
		}
		mUserNameTv.setText(user.name);

		// At least 0.1 sizes the bar to the rounded-up value, e.g. 3.2 gives 4 stars with a 3.2
		// rating. Below that, the bar keeps its star count (it ignores a count of 0) and shows
		// them empty.
		float star = Float.parseFloat(user.getStarLevel());
		Log.d("PersonalCenter", "the star Level is:" + star);

		if (0.1 <= star) {
			int numStars=(int) Math.ceil(star);
			mRbUserStar.setNumStars(numStars);
			mRbUserStar.setRating(star);
		} else {
			float defaultRating = mRbUserStar.getRating();
			mRbUserStar.setNumStars((int)Math.ceil(defaultRating));
			mRbUserStar.setRating(star);
		}

		mUserFansCountTv.setText(user.getFansCount());

		mUserGiftCountTv.setText(user.getReceivedGiftCount());

		mtvJimuFans.setText(user.allFansCount);

		// The unread count arrives as text; Integer.parseInt throws NumberFormatException if it is
		// null or not a whole number.
		mMenuAdapter.setPhotoFeedbackNotReadCount(Integer.parseInt(user.getPhotoFeedbackNotReadCount()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_info_btn:
			Intent intent = new Intent(PersonalCenterActivity.this, PersonalInfoActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = null;
		// arg2 counts the header view as position 0, so case 2 is the second menu row; only
		// positions 2, 4 and 5 do anything.
		switch (arg2) {
		case 2:

            intent = new Intent(mContext, MomentsActivity.class);
            intent.putExtra("user_id", getSavedUser().userId);
			break;

		case 4: // share

			// Sharing opens its own page and leaves intent null, so nothing else is started.
			ShareUtiles.getInstance(PersonalCenterActivity.this)
			.startSharePage();
			break;
		case 5: // settings
			intent = new Intent(PersonalCenterActivity.this, MoreSettingActivity.class);
			break;

		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void loadUserInfo()
	{
		RequestingServer.getMyInfo(mContext, new RequestingServer.AsyncHttpGetDataListener() {
			
			@Override
			public void onSuccess(Object result)
			{
				// A null result or a failure leaves the header showing its previous values.
				if(null != result)
				{
					User user = (User) result;
					
					refreshUserData(user);
				}
			}
			
			@Override
			public void onFailure(String error)
			{
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the Umeng share API so share flows started from this screen can
		// finish.
		UMShareAPI.get(PersonalCenterActivity.this).onActivityResult(requestCode, resultCode, data);
	}
}
