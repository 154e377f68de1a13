/*
 * Shows a pull-to-refresh list of gifts and, when one is tapped, opens its details in a child
 * fragment placed in a container on the same screen. The user and group IDs read from the
 * arguments are passed on to each details fragment. Closing the details works by broadcast: the
 * details back button sends ACTION, and this fragment's receiver responds by hiding the container
 * and removing the child. This fragment's own back button sends
 * VideoCallActivity.ACTION_GIFT_BACK.
 */
package com.galdarix.sgj.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdarix.sgj.R;
import com.galdarix.sgj.VideoCallActivity;
import com.galdarix.sgj.adapter.GiftListAdapter;
import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.view.multicolumn.MultiColumnListView;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼品
 */
@SuppressLint("ValidFragment")
public class FragmentGift extends Fragment implements View.OnClickListener,RequestingServer.AsyncHttpGetDataListener{
	/**
	 * Broadcast action that closes the details view; FragmentGiftDetalis sends it from its back
	 * button.
	 */
	public static final String ACTION = "FragmentGift";
	private HeaderBar header;
	private MulticolumPullToRefreshView pull_refresh_view;
	private MultiColumnListView listView;
	private GiftListAdapter adapter;
	private ArrayList<Gift> itemList;
	/**
	 * Set to 0 or to the item count by the refresh listeners. onSuccess reads it to decide whether
	 * to replace the list or append to it.
	 */
	private int page;
	private String mCurrentUserId;
	private String mCurrentGroupId;
	/**
	 * Holds the last created instance; each newInstance call overwrites it.
	 */
	private static FragmentGift newFragment;
	/**
	 * The most recently opened details fragment, or null before the first tap. The receiver hides
	 * and removes it.
	 */
	private FragmentGiftDetalis fragmentGiftDetalis;
	private View gift_details_layout;
	public static FragmentGift newInstance() {
		newFragment = new FragmentGift();
        return newFragment;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Registration happens in init, so the call is wrapped in case init never ran.
			getActivity().unregisterReceiver(receiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_gift, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init(getView());
	}
	
	private void init(View v){
		header = (HeaderBar) v.findViewById(R.id.header);
		header.getBackBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().sendBroadcast(new Intent(VideoCallActivity.ACTION_GIFT_BACK));
			}
		});
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION));
		Bundle bundle = getArguments();
		// The arguments must be set before the view is created. Either ID is null if its key is
		// missing, and both are passed on unchanged.
		mCurrentUserId = bundle.getString("user_id");
		mCurrentGroupId = bundle.getString("group_id");
		pull_refresh_view = (MulticolumPullToRefreshView) v.findViewById(R.id.pull_refresh_view);
		gift_details_layout = v.findViewById(R.id.gift_details_layout);
		listView = (MultiColumnListView) v.findViewById(R.id.gridView);
		itemList = new ArrayList<Gift>();

		adapter = new GiftListAdapter(getActivity(), itemList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				// Every tap creates and adds a new details fragment, carrying both IDs and the
				// tapped Gift as a Serializable. position indexes itemList, which backs the
				// adapter.
				gift_details_layout.setVisibility(View.VISIBLE);
				fragmentGiftDetalis = FragmentGiftDetalis.newInstance();
				Gift item = itemList.get(position);
				Bundle bundleGift = new Bundle();
				bundleGift.putString("user_id", mCurrentUserId);
				bundleGift.putString("group_id", mCurrentGroupId);
				bundleGift.putSerializable("item", item);
				fragmentGiftDetalis.setArguments(bundleGift);
			    getChildFragmentManager().beginTransaction().add(R.id.gift_details_layout, fragmentGiftDetalis).show(fragmentGiftDetalis).commit();
			}
		});
		pull_refresh_view.setOnHeaderRefreshListener(new MulticolumPullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(MulticolumPullToRefreshView view) {
				page = 0;
				getData();
			}
		});
		pull_refresh_view.setOnFooterRefreshListener(new MulticolumPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(MulticolumPullToRefreshView view) {
				// page becomes the number of gifts shown; for example, with 12 shown it is 12, so
				// onSuccess appends the reply instead of replacing the list.
				page = adapter.getCount();
				getData();
			}
		});
		pull_refresh_view.disableScroolUp();
		getData();
	}
	
	private void getData(){
		// The request carries no page value, so every call asks for the same gift list.
		RequestingServer.getGiftList(getActivity(),this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
		
	}
	@Override
	public void onFailure(String content) {
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data) {
		// page 0 means the first load or a pull-down, so the old items are dropped before the
		// reply is added.
		if(page == 0){
			itemList.clear();
		}
		List<Gift> dataList = (List<Gift>) data;
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
		itemList.addAll(dataList);
		adapter.setItemList(itemList);
	} 
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The hide and the removal run as two separate transactions. Afterwards the container
			// stays gone until the next tap adds a new details fragment.
			gift_details_layout.setVisibility(View.GONE);
			if (fragmentGiftDetalis != null) {
				getChildFragmentManager().beginTransaction().hide(fragmentGiftDetalis).commit();
				getChildFragmentManager().beginTransaction().remove(fragmentGiftDetalis).commit();
			}
		}
	};
}
