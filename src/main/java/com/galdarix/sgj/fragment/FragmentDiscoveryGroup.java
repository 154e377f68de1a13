/*
 * Shows a searchable, paged, multi-column list of groups fetched from the server. Several triggers
 * all set the page offset and call getData: the search button, the keyboard search action, a
 * pull-down, a pull-up and a group-refresh broadcast. Results come back to this fragment, which is
 * the listener, through onSuccess or onFailure. The offset and keyword fields are shared by these
 * triggers and the callback, which replaces the list when the offset is 0 and appends to it
 * otherwise.
 */
package com.galdarix.sgj.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.sgj.GroupSettingActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.adapter.DiscoveryGroupAdapter;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.multicolumn.MultiColumnListView;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现群
 */
@SuppressLint("ValidFragment")
public class FragmentDiscoveryGroup extends Fragment implements View.OnClickListener,RequestingServer.AsyncHttpGetDataListener{
	private MulticolumPullToRefreshView pull_refresh_view;
	private MultiColumnListView listView;
	private DiscoveryGroupAdapter adapter;
	private ArrayList<Group> itemList;
	private Button btn_search;
	private EditText et_search;
	/**
	 * Holds the most recently created instance; each newInstance call overwrites it.
	 */
	private static FragmentDiscoveryGroup newFragment;
	/**
	 * Offset sent to the server: 0 for a fresh load, or the current item count when loading more.
	 */
	private int page;
	/**
	 * Current search keyword. It stays set across refreshes until the next search replaces it.
	 */
	private String name = "";
	public static FragmentDiscoveryGroup newInstance() {
		newFragment = new FragmentDiscoveryGroup();
        return newFragment;
    }
	
	@Override
	public void onDestroy() {
		try{
			// This is wrapped in try because unregistering a receiver that was never registered
			// throws, which happens if init did not run.
			getActivity().unregisterReceiver(receiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discovery_group, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init(getView());
	}
	
	private void init(View v){
		// Any GROUP_REFRESH broadcast reloads from offset 0 with the current keyword.
		getActivity().registerReceiver(receiver, new IntentFilter(GroupSettingActivity.GROUP_REFRESH));
		btn_search = (Button) v.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		et_search = (EditText) v.findViewById(R.id.et_search);
		pull_refresh_view = (MulticolumPullToRefreshView) v.findViewById(R.id.pull_refresh_view);
		listView = (MultiColumnListView) v.findViewById(R.id.listView);
		itemList = new ArrayList<Group>();
		adapter = new DiscoveryGroupAdapter(getActivity(), itemList);
		listView.setAdapter(adapter);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@SuppressWarnings("static-access")
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 修改回车键功能
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The adapter is cleared at once so the old results disappear before the new
					// search returns. The search then restarts from offset 0 with the typed
					// keyword.
					itemList.clear();
				    adapter.setItemList(itemList);
					name = et_search.getText().toString();
					page = 0;
					getData();
				}
				// Returning false lets the editor's default handling of the action run as well.
				return false;
			}
		});
		
		listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		pull_refresh_view.setOnHeaderRefreshListener(new MulticolumPullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(MulticolumPullToRefreshView view) {
				// A pull-down keeps the keyword. The list is not cleared here; onSuccess clears it
				// because page is 0.
				page = 0;
				getData();
			}
		});
		pull_refresh_view.setOnFooterRefreshListener(new MulticolumPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(MulticolumPullToRefreshView view) {
				// The next offset is the number of items already shown; for example, with 20
				// groups loaded the request asks for offset "20".
				page = adapter.getCount();
				getData();
			}
		});
		// Pull-up stays disabled until a response brings at least one group.
		pull_refresh_view.disableScroolUp();
		getData();
	}
	
	private void getData(){
		// The type "10" and the offset go to the server as strings; the page size is set by RequestingServer.
		RequestingServer.searchGroupList(getActivity(), name, "10", page + "", this);
	}
		
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// Performs the same reset as the keyboard search action: empty list, new keyword,
			// offset 0.
			itemList.clear();
		    adapter.setItemList(itemList);
			name = et_search.getText().toString();
			page = 0;
			getData();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onFailure(String content) {
		// Both refresh indicators are ended, whichever one started the request.
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data) {
		// page still holds the offset of the request being answered, so a fresh load replaces the
		// list and a load-more appends to it.
		if(page == 0){
			itemList.clear();
		}
		List<Group> dataList = (List<Group>) data;
		// An empty or null result means there is nothing more to load, so pull-up is disabled; any
		// results enable it again.
		if(dataList != null && !dataList.isEmpty()){
			pull_refresh_view.enableScroolUp();
		}else{
			pull_refresh_view.disableScroolUp();
		}
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
		if(dataList != null){
			itemList.addAll(dataList);
		}
		adapter.setItemList(itemList);
	}
	
	/**
	 * Registered in init and removed in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			page = 0;
			getData();
		}
	};
}
