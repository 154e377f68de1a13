/*
 * Shows a user's gold records in two tabs, income and spending, each a pull-to-refresh list with a
 * running total above it. fillList drives everything: it picks the tab's views, resets shared
 * state when the tab changes, and sends a paged request. The reply is merged into one id-keyed map
 * and one id list. Both tabs share that map and list, so only the tab named in currentTable owns
 * them. A reply for the other tab updates that tab's total and indicator but not the rows. Every
 * merge re-sorts all ids, highest first, and rebuilds the adapter's whole content.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdarix.sgj.adapter.GoldRecordAdapter;
import com.galdarix.sgj.bean.GoldRecord;
import com.galdarix.sgj.bean.UserGoldRecord;
import com.galdarix.sgj.bean.UserIncomeAndPay;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.Urls;
import com.galdarix.sgj.view.multicolumn.ListViewPullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;

public class GoldRecordActivity extends Activity {

	/**
	 * Holds each record by its id and also removes duplicates, so a record fetched twice is shown
	 * once.
	 */
	private final TreeMap<Long, UserGoldRecord> dataMap = new TreeMap<Long, UserGoldRecord>();
	/**
	 * Ids in display order, re-sorted into descending order after every merge.
	 */
	private final List<Long> dataQueue = new ArrayList<Long>();
	/**
	 * "top" requests use it as well, so both request kinds use the same page size.
	 */
	private final Integer pageSize = 20;
	private Integer pageNum = 0;
	/**
	 * Tab id whose rows the map and queue now hold; it is null until the first fillList.
	 */
	private String currentTable;
	private GoldRecordAdapter goldRecordAdapter;
	private ListViewPullToRefreshView grRefreshView1;
	private ListViewPullToRefreshView grRefreshView2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gold_record);
		
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("收入").setContent(R.id.grcontent1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("支出").setContent(R.id.grcontent2));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				fillList(tabId, "top");
			}
		});

		// Each tab title gets text size 16 and is centred in its indicator instead of aligned to
		// the bottom. The cast expects the title to sit in a RelativeLayout.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(16);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
		
		grRefreshView1 = (ListViewPullToRefreshView) findViewById(R.id.grRefreshView1);
		grRefreshView2 = (ListViewPullToRefreshView) findViewById(R.id.grRefreshView2);
		grRefreshView1.setOnHeaderRefreshListener(new ListViewPullToRefreshView.OnHeaderRefreshListener(){
			@Override
			public void onHeaderRefresh(ListViewPullToRefreshView view) {
				fillList("tab1", "top");
			}
		});
		grRefreshView1.setOnFooterRefreshListener(new ListViewPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(ListViewPullToRefreshView view) {
				fillList("tab1", "footer");
			}
		});
		grRefreshView2.setOnHeaderRefreshListener(new ListViewPullToRefreshView.OnHeaderRefreshListener(){
			@Override
			public void onHeaderRefresh(ListViewPullToRefreshView view) {
				fillList("tab2", "top");
			}
		});
		grRefreshView2.setOnFooterRefreshListener(new ListViewPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(ListViewPullToRefreshView view) {
				fillList("tab2", "footer");
			}
		});
		// This first load also sets currentTable, since null differs from tab1.
		fillList("tab1", "top");
	}

	private void fillList(final String tabId, final String type) {
		
		ListView lv;
		TextView tv;
		// Any tab id other than tab1 is treated as tab2.
		if(tabId.equals("tab1")){
			lv = (ListView) findViewById(R.id.grlist1);
			tv = (TextView) findViewById(R.id.grsum1);
		}else{
			lv = (ListView) findViewById(R.id.grlist2);
			tv = (TextView) findViewById(R.id.grsum2);
		}
		// Switching tabs drops the other tab's rows and gives the list a fresh adapter, so paging
		// restarts from an empty map.
		if(!tabId.equals(currentTable)){
			currentTable = tabId;
			dataQueue.clear();
			dataMap.clear();
			pageNum = 0;
			goldRecordAdapter = new GoldRecordAdapter(this);
			lv.setAdapter(goldRecordAdapter);
		}
		final TextView summaryView = tv;
		// A new listener is built for each call, so the reply knows which tab and which kind of
		// request it answers.
		RequestingServer.AsyncHttpGetDataListener asyncHttpGetDataListener = new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onFailure(String content) {
				System.out.println(content);
				completeRefresh(tabId);
			}

			@Override
			public void onSuccess(Object data) {
				UserIncomeAndPay result = (UserIncomeAndPay)data;
				if(tabId.equals("tab1")){
					summaryView.setText("累计收入：￥"+result.getAllIncomeCount()+"元");
					grRefreshView1.onHeaderRefreshComplete();
					grRefreshView1.onFooterRefreshComplete();
				}else{
					summaryView.setText("累计支出：￥"+result.getAllPayCount()+"元");
					grRefreshView2.onHeaderRefreshComplete();
					grRefreshView2.onFooterRefreshComplete();
				}
				// A reply for the tab the user has since left must not reach the shown tab's rows.
				if(!tabId.equals(currentTable)){
					return;
				}
				if(result.getRecords() != null && result.getRecords().size() > 0){
					if(type.equals("top")){
						// New ids from a top reply are pushed and then popped, which reverses
						// their order before they join the queue. The sort below sets the final
						// order anyway.
						Stack<Long> ids = new Stack<Long>();
						for(final UserGoldRecord item: result.getRecords()){
							if(!dataMap.containsKey(item.getUserRmbRecordId())){
								dataMap.put(item.getUserRmbRecordId(), item);
								ids.push(item.getUserRmbRecordId());
							}
						}
						while(!ids.empty()){
							Long id = ids.pop();
							// A null id ends the transfer, and any ids still on the stack are not
							// queued.
							if(id == null)
								break;
							dataQueue.add(id);
						}
					}else{
						// A footer reply appends new ids in the order they arrive, skipping ids
						// already known.
						for(final UserGoldRecord item: result.getRecords()){
							if(!dataMap.containsKey(item.getUserRmbRecordId())){
								dataMap.put(item.getUserRmbRecordId(), item);
								dataQueue.add(item.getUserRmbRecordId());
							}
						}
					}
					Collections.sort(dataQueue,new Comparator<Long>() {
						@Override
						public int compare(Long lhs, Long rhs) {
							// Negating compareTo gives descending order, so ids 5, 9, 7 become 9,
							// 7, 5.
							return lhs.compareTo(rhs)*-1;
						}
					});
					// The adapter receives a fully rebuilt list each time, not only the new rows.
					List<GoldRecord> goldRecords = new ArrayList<GoldRecord>();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
					for (Long id : dataQueue) {
						UserGoldRecord item = dataMap.get(id);
						GoldRecord goldRecord = new GoldRecord();
						goldRecord.date = sdf.format(item.getCreateDate());
						goldRecord.name = item.getName();
						goldRecord.remark = item.getDetail();
						// Types above 10000 are shown as spending with a minus sign: type 10001
						// gives "-" and type 10000 gives "+".
						if(item.getType().intValue()>10000){
							goldRecord.detail = "-"+item.getRmbCount()+"元";
						}else{
							goldRecord.detail = "+"+item.getRmbCount()+"元";
						}
						goldRecords.add(goldRecord);
					}
					goldRecordAdapter.setGoldRecords(goldRecords);

				}
				completeRefresh(tabId);
			}
		};
		
		if(tabId.equals("tab1")){
			// A top pull, or any pull with nothing loaded yet, asks for page 0. Records not yet in
			// the map are added and known ones are skipped.
			if(dataMap.isEmpty() || type.equals("top")){
				RequestingServer.fetchIncomesOrPays(Urls.FETCH_INCOMES, this, asyncHttpGetDataListener, 0, pageSize);
			}else{
				// The page index is size / pageSize. With 40 records that is page 2, the next one;
				// with 45 it is 2 again, the part-filled page, and dataMap filters its known rows out.
				RequestingServer.fetchIncomesOrPays(Urls.FETCH_INCOMES, this, asyncHttpGetDataListener, dataMap.size()/pageSize, pageSize);
			}
		}else{
			// The spending list follows the same rule against its own endpoint.
			if(dataMap.isEmpty() || type.equals("top")){
				RequestingServer.fetchIncomesOrPays(Urls.FETCH_PAYS, this, asyncHttpGetDataListener, 0, pageSize);
			}else{
				RequestingServer.fetchIncomesOrPays(Urls.FETCH_PAYS, this, asyncHttpGetDataListener, dataMap.size()/pageSize, pageSize);
			}
		}
		
	}

	/** Ends the pull-to-refresh header and footer of the given tab's list. */
	private void completeRefresh(String tabId) {
		if(tabId.equals("tab1")){
			grRefreshView1.onHeaderRefreshComplete();
			grRefreshView1.onFooterRefreshComplete();
		}else{
			grRefreshView2.onHeaderRefreshComplete();
			grRefreshView2.onFooterRefreshComplete();
		}
	}

}
