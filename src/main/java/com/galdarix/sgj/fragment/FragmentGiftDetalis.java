/*
 * Shows one gift's image, price and description and lets the user give it through the server,
 * using the current user and group IDs. init reads the IDs and the Gift from the arguments set by
 * FragmentGift, finds the views and fills them through showData. The give button calls givenGift,
 * and the reply comes back to this fragment as listener. A success is announced with the ACTION
 * broadcast, and the back button asks FragmentGift, also by broadcast, to hide and remove this
 * fragment.
 */
package com.galdarix.sgj.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.view.HeaderBar;

/**
 * 礼品 详情
 */
@SuppressLint("ValidFragment")
public class FragmentGiftDetalis extends Fragment implements View.OnClickListener,RequestingServer.AsyncHttpGetDataListener{
	/**
	 * Broadcast sent after a gift has been given successfully.
	 */
	public static final String ACTION = "GiveGiftActivity";
	private HeaderBar header;
	private TextView tv_price,tv_gift_introduction;
	private Button btn_immediately_give_away;
	private Gift item;
	private String mCurrentUserId;
	private String mCurrentGroupId;
	/**
	 * Holds the last created instance; each newInstance call replaces it.
	 */
	private static FragmentGiftDetalis newFragment;
	private ImageView iv;
	private ImageLoader mImageLoader;
	/** Kept while attached: the reply may arrive after the screen has closed. */
	private Context mAppContext;
	public static FragmentGiftDetalis newInstance() {
		newFragment = new FragmentGiftDetalis();
        return newFragment;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_gift_details, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init(getView());
	}
	
	private void init(View v){
		Bundle bundle = getArguments();
		mCurrentUserId = bundle.getString("user_id");
		mCurrentGroupId = bundle.getString("group_id");
		// item is null if the key is missing; showData and givenGift then do nothing.
		item = (Gift) bundle.getSerializable("item");
		mImageLoader = new ImageLoader(getActivity());
		mAppContext = getActivity().getApplicationContext();
		header = (HeaderBar) v.findViewById(R.id.header);
		btn_immediately_give_away = (Button) v.findViewById(R.id.btn_immediately_give_away);
		header.getBackBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FragmentGift's receiver handles this by hiding the details container and
				// removing this fragment.
				getActivity().sendBroadcast(new Intent(FragmentGift.ACTION));
			}
		});
		iv = (ImageView) v.findViewById(R.id.iv);
		tv_price = (TextView)v.findViewById(R.id.tv_price);
		tv_gift_introduction = (TextView)v.findViewById(R.id.tv_gift_introduction);
		btn_immediately_give_away.setOnClickListener(this);
		showData();
	}

	private void showData(){
		if(item != null){
			mImageLoader.addTask(item.getSmallImagePath(), iv, 0);
			// The price and the description fill the format placeholders of their string
			// resources.
			tv_price.setText(String.format(getString(R.string.yuan),item.getPrice()));
			tv_gift_introduction.setText(String.format(getString(R.string.gift_introduction),item.getDescription()));
		}
	}
	
	private void givenGift(){
		if(item != null){
			// Sends the stored user ID, the gift's ID and the group ID. The result arrives in
			// onSuccess or onFailure.
			RequestingServer.givenGift(getActivity(),mCurrentUserId, item.getGiftId(), mCurrentGroupId, this);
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
		// Sent on any success, whatever data was returned; the details screen itself stays open.
		mAppContext.sendBroadcast(new Intent(ACTION));
	}
}
