/*
 * Shows one gift passed in from the list screen: its small image, its price and its description.
 * The give button sends a give request for that gift with the user and group ids received. A
 * successful reply is announced by two broadcasts, one with the base activity's action and one
 * with this class's own action, so receivers of either can react.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;

/**
 * 赠送礼物窗口
 */
public class GiveGiftActivity extends BaseGiftActivity implements View.OnClickListener,RequestingServer.AsyncHttpGetDataListener{
	/**
	 * Action string of the second broadcast sent after a gift is given.
	 */
	public static final String ACTION = "GiveGiftActivity";
	private String mCurrentUserId;
	private String mCurrentGroupId;
	private ImageLoader mImageLoader;
	private ImageView iv;
	private TextView tv_price,tv_gift_introduction;
	private Gift item;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_give_gift);
		init();
	}

	public void init() {
		mCurrentUserId = getIntent().getStringExtra("user_id");
		mCurrentGroupId = getIntent().getStringExtra("group_id");
		item = (Gift)getIntent().getSerializableExtra("item");
		mImageLoader = new ImageLoader(this);
		iv = (ImageView) findViewById(R.id.iv);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_gift_introduction = (TextView) findViewById(R.id.tv_gift_introduction);
		showData();
		
	}

	private void showData() {
		// The extra may be absent, and then the views keep their layout defaults.
		if(item !=null) {
			mImageLoader.addTask(item.getSmallImagePath(), iv, 0);
			// Price and description are inserted into format strings taken from resources.
			tv_price.setText(String.format(getString(R.string.yuan),item.getPrice()));
			tv_gift_introduction.setText(String.format(getString(R.string.gift_introduction),item.getDescription()));

		}
	}
	private void givenGift() {
		// Without a gift there is no gift id, so no request is sent.
		if(item !=null) {
			RequestingServer.givenGift(this, mCurrentUserId, item.getGiftId(), mCurrentGroupId, this);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_immediately_give_away:
			givenGift();
			break;
		
		default:
			
			break;
		}
		
	}

	@Override
	public void onFailure(String content) {
		
	}

	@Override
	public void onSuccess(Object data) {
		sendBroadcast(new Intent(BaseGiftActivity.ACTION));
		sendBroadcast(new Intent(ACTION));
		
	}

	
}
