/*
 * Lists the groups the user belongs to, filtered by a name search, in a pull-to-refresh list whose
 * rows open a group chat. init registers two broadcast receivers, wires the search box, button and
 * list, and makes the first request. Every load goes through getData with the current name, and
 * onSuccess replaces the whole list, so there is no paging. onDestroy unregisters both receivers,
 * each in its own try so one failure does not skip the other.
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

import com.galdarix.sgj.ChatActivity;
import com.galdarix.sgj.GroupSettingActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.adapter.MyGroupAdapter;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.multicolumn.MultiColumnListView;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FragmentMyGroup extends Fragment implements View.OnClickListener, RequestingServer.AsyncHttpGetDataListener {
	private MultiColumnListView listView;// 列表View
	private MulticolumPullToRefreshView pull_refresh_view;
	private MyGroupAdapter adapter;

	int index;
	private List<Group> itemList;
	private Button btn_search;
	private EditText et_search;

	private static FragmentMyGroup newFragment;
	/**
	 * Search text sent with every request; it starts empty and changes only when a search is
	 * submitted.
	 */
	private String name="";
	
	/**
	 * A GROUP_REFRESH broadcast reloads the list from the server.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getData();
		}
	};
	
	/**
	 * A broadcast on ACTION_MSG only redraws the rows from the data already held, with no server
	 * call.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Action string msgReceiver listens for.
	 */
	public static final String ACTION_MSG = "msg";
	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(msgReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Redraws rows whenever the fragment becomes visible; this relies on init having created
		// the adapter in onActivityCreated, which runs earlier.
		adapter.notifyDataSetChanged();
	}

	public static FragmentMyGroup newInstance() {
		newFragment = new FragmentMyGroup();
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_group, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init(getView());
	}

	@SuppressWarnings("deprecation")
	private void init(View v) {
		getActivity().registerReceiver(receiver, new IntentFilter(GroupSettingActivity.GROUP_REFRESH)); // 注册广播接收者
		getActivity().registerReceiver(msgReceiver, new IntentFilter(ACTION_MSG)); // 注册广播接收者
		
		btn_search = (Button) v.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		
		et_search = (EditText) v.findViewById(R.id.et_search);
		
		pull_refresh_view = (MulticolumPullToRefreshView)v.findViewById(R.id.pull_refresh_view);
		listView = (MultiColumnListView) v.findViewById(R.id.listView);
		
		itemList = new ArrayList<Group>();
		
		adapter = new MyGroupAdapter(getActivity(), itemList);
		listView.setAdapter(adapter);
		
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action runs a query; returning false leaves other
				// handling of the key to the system.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					name = et_search.getText().toString();
					
					// The old results are cleared at once, so the list is empty while the new
					// search is loading.
					itemList.clear();
					adapter.setItemList(itemList);
					
					getData();
				}
				return false;
			}
		});
		
		listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				// it is group chat
				intent.putExtra("chatType", 2);
				// Passes the group object and its HX group id for the chat screen; the position is
				// used directly because this list has no header.
				intent.putExtra("group", itemList.get(position));
				intent.putExtra("groupId", itemList.get(position)
						.getHxIdOfGroup());
				startActivityForResult(intent, 0);
			}
		});
		pull_refresh_view.setOnHeaderRefreshListener(new MulticolumPullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(MulticolumPullToRefreshView view) {
				getData();
			}
		});

		// Left empty, so pulling up does not load anything.
		pull_refresh_view.setOnFooterRefreshListener(new MulticolumPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(MulticolumPullToRefreshView view) {
				
			}
		});
		
		// Pull-up stays disabled, matching the empty footer listener.
		pull_refresh_view.disableScroolUp();
		
		getData();
	}

	/**
	 * Public, so the refresh receiver and outside callers can reload with the current search name.
	 */
	public void getData() {
		RequestingServer.getMyInGroupList(getActivity(), name, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			itemList.clear();
			adapter.setItemList(itemList);
			
			// The button path clears first and reads the text after, while the keyboard path does
			// the reverse; the result is the same.
			name = et_search.getText().toString();
			getData();
			break;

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
		// Each response replaces the list completely, so a reload never duplicates groups.
		itemList.clear();
		List<Group> dataList = (List<Group>) data;

		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
		itemList.addAll(dataList);
		adapter.setItemList(itemList);
	}
	
}
