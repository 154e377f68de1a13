/*
 * Shows the saved user's share code and lets them share to a WeChat friend or to WeChat Moments.
 * onCreate loads the user before initView, which reads that user to fill the code text and wire
 * both buttons to this activity's onClick.
 */
package com.galdarix.sgj;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.util.ShareUtiles;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareRecommendActivity extends BaseActivity implements View.OnClickListener{

	private Button mShareByWxFriendBtn,mShareByWxCircleBtn;
	private User mUser;
	private TextView mShareCodeTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		mUser = getSavedUser();
		initView();
	}
	
	private void initView(){
		mShareCodeTv=(TextView) findViewById(R.id.share_code_tv);
		// mUser must already be set by onCreate, because its myCode is read here.
		mShareCodeTv.setText(mUser.myCode);
		
		mShareByWxFriendBtn=(Button) findViewById(R.id.share_wx_friend_btn);
		mShareByWxCircleBtn=(Button) findViewById(R.id.share_wx_circle_btn);
		mShareByWxFriendBtn.setOnClickListener(this);
		mShareByWxCircleBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v==mShareByWxFriendBtn){
			ShareUtiles.getInstance(this).shareByPlatform(SHARE_MEDIA.WEIXIN);
		}
		else if(v==mShareByWxCircleBtn){
			ShareUtiles.getInstance(this).shareByPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
		}
	}
	
	
}
