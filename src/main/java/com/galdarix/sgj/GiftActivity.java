/*
 * Shows a pull-to-refresh, multi-column list of gifts and opens the gift-giving screen for the
 * tapped gift. The user and group ids come in as intent extras and are passed on with the chosen
 * gift. init starts one load, and a header pull or a footer pull starts another. Each request
 * replies through onSuccess or onFailure on this activity. The page field decides whether a reply
 * replaces the list or is appended to it.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galdarix.sgj.adapter.GiftListAdapter;
import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.multicolumn.MultiColumnListView;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼物列表
 */
public class GiftActivity extends BaseGiftActivity implements View.OnClickListener,RequestingServer.AsyncHttpGetDataListener{
	private String mCurrentUserId;
	private String mCurrentGroupId;
	private MulticolumPullToRefreshView pull_refresh_view;
	private MultiColumnListView listView;
	private GiftListAdapter adapter;
	/**
	 * The adapter is built over this same list and is handed it again after each load.
	 */
	private ArrayList<Gift> itemList;

	/**
	 * A header pull sets this to zero, so the next reply replaces the list. A footer pull sets it
	 * to the current item count, so the reply is appended. It starts at zero, so the first load
	 * replaces.
	 */
	private int page;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift);
		init();
	}

	public void init() {
		mCurrentUserId = getIntent().getStringExtra("user_id");
		mCurrentGroupId = getIntent().getStringExtra("group_id");
		
		pull_refresh_view = (MulticolumPullToRefreshView) findViewById(R.id.pull_refresh_view);
		listView = (MultiColumnListView) findViewById(R.id.gridView);
		itemList = new ArrayList<Gift>();
		adapter = new GiftListAdapter(this, itemList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				// position indexes itemList directly, which lines up because the adapter holds the
				// same list.
				Gift item = itemList.get(position);
				
				startActivity(new Intent(GiftActivity.this, GiveGiftActivity.class).putExtra("user_id", mCurrentUserId).putExtra("group_id", mCurrentGroupId)
						.putExtra("item", item));
				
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
				page = adapter.getCount();
				getData();
				
			}
		});
		pull_refresh_view.disableScroolUp();
		getData();
	}

	private void getData() {
		RequestingServer.getGiftList(this,this);

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_go_chat:
			break;
		
		default:
			
			break;
		}
		
	}
	@Override
	public void onFailure(String content) {
		// Both indicators are ended because the request does not record which pull started it.
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
		
	}
	@Override
	public void onSuccess(Object data) {
		// With page 0 the old rows are dropped. After a footer pull on 12 items, page is 12, so
		// the new gifts are added after those 12.
		if(page == 0) {
			itemList.clear();
		}
		// The reply arrives as Object and is cast to a gift list without a check.
		List<Gift> dataList = (List<Gift>) data;
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
		
		itemList.addAll(dataList);
		
		adapter.setItemList(itemList);
		
	}


}
