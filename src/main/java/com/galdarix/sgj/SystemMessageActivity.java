/*
 * Shows the paged list of system messages, with pull-down to reload and pull-up to load more, and
 * lets rows delete messages or answer group invitations and applications. Opening the screen
 * resets the shared unread counters and broadcasts "num". startIndex tracks how many messages are
 * held and is the offset for the next page. mDataList is the list the adapter displays, and every
 * change to it is followed by msgAdapter.refresh.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdarix.sgj.adapter.SystemMessageAdapter;
import com.galdarix.sgj.bean.SystemMessageData;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.multicolumn.ListViewPullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {

	private ListViewPullToRefreshView lstPullToRefreshView;
	private SystemMessageAdapter msgAdapter;
	/**
	 * Shared with the adapter; changed only in request callbacks and then pushed to the adapter
	 * through refresh.
	 */
	private List<SystemMessageData> mDataList = new ArrayList<SystemMessageData>();
	private ListView lv_msgList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		initView();
	}

	private enum RefreshMode {
		TOP, BOTTOM
	}

	private void initView() {
		// Clears the static unread count and map in DemoHXSDKHelper before the "num" broadcast is
		// sent.
		DemoHXSDKHelper.msgNum = 0;
		DemoHXSDKHelper.peopleMap = new HashMap<String, String>();
		mContext.sendBroadcast(new Intent("num"));
		lstPullToRefreshView = (ListViewPullToRefreshView) findViewById(R.id.lstv_ptrv_sysmsg);
		lv_msgList = (ListView) findViewById(R.id.lv_sysmsg);
		msgAdapter = new SystemMessageAdapter(this, mDataList);
		lv_msgList.setAdapter(msgAdapter);
		lv_msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});
		lstPullToRefreshView
				.setOnFooterRefreshListener(new ListViewPullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(ListViewPullToRefreshView view) {
						getData(RefreshMode.BOTTOM);

					}
				});
		lstPullToRefreshView
				.setOnHeaderRefreshListener(new ListViewPullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(ListViewPullToRefreshView view) {
						getData(RefreshMode.TOP);
					}
				});
		// The first load passes BOTTOM with startIndex still 0, so getSystemMesssage takes the
		// replace branch.
		getData(RefreshMode.BOTTOM);
	}

	/**
	 * Offset of the next page to request; it equals the number of messages held after each
	 * successful load.
	 */
	private int startIndex = 0;

	private final int PageSize = 20;

	private void getData(RefreshMode mode) {
		switch (mode) {
		case TOP:
			// A header refresh always reloads from offset 0, which replaces the list.
			getSystemMesssage(0);
			break;
		case BOTTOM:
			getSystemMesssage(startIndex);
			break;

		default:
			break;
		}

	}

	private void getSystemMesssage(final int startInd) {
		// With startInd above 0, new items are appended and skipped if already present; with 0,
		// the list is replaced. For example, after a first page of 20, startIndex is 20. If the
		// next page returns 20 items of which 2 are already held, 18 are added and startIndex
		// becomes 38.
		RequestingServer.getSystemMessageList(this, startInd, PageSize,
				new RequestingServer.AsyncHttpGetDataListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(Object data) {
						// Both refresh indicators are completed, since either the header or the
						// footer may have started this request.
						lstPullToRefreshView.onFooterRefreshComplete();
						lstPullToRefreshView.onHeaderRefreshComplete();
						List<SystemMessageData> newMsgList = (List<SystemMessageData>) data;
						if (startInd > 0) {
							for (SystemMessageData msgData : newMsgList) {
								// contains relies on SystemMessageData's equals, so duplicates are
								// detected only as far as that method allows.
								if (!mDataList.contains(msgData)) {
									mDataList.add(msgData);
									startIndex++;
								}
							}

						} else {
							mDataList.clear();
							mDataList.addAll(newMsgList);
							startIndex = mDataList.size();
						}
						msgAdapter.refresh(mDataList);
					}

					@Override
					public void onFailure(String content) {
						lstPullToRefreshView.onFooterRefreshComplete();
						lstPullToRefreshView.onHeaderRefreshComplete();
						Utiles.getToast(getApplicationContext(), content)
								.show();
					}
				});
	}

	/**
	 * position must still index the same item in mDataList when the delete succeeds; the row is
	 * removed by index, not by id.
	 */
	public void delSystemMesssage(String msgId, final int position) {
		RequestingServer.delSystemMessage(this, msgId,
				new RequestingServer.AsyncHttpGetDataListener() {
					@Override
					public void onSuccess(Object data) {
						mDataList.remove(position);
						msgAdapter.refresh(mDataList);
						Utiles.getToast(
								getApplicationContext(),
								getString(R.string.delete_succeed))
								.show();
					}

					@Override
					public void onFailure(String content) {
						Utiles.getToast(getApplicationContext(), content)
								.show();
					}
				});
	}

	public void replyGroupInvitaionMessage(String msgId, String repStaus,
			final RequestingServer.AsyncHttpGetDataListener listener) {
		// On failure only a toast is shown; the caller's listener receives onSuccess only.
		RequestingServer.replyGroupInvitaionMessage(this, msgId, repStaus,
				new RequestingServer.AsyncHttpGetDataListener() {
					@Override
					public void onSuccess(Object data) {
						listener.onSuccess(data);
					}

					@Override
					public void onFailure(String content) {
						Utiles.getToast(getApplicationContext(), content)
								.show();
					}
				});
	}

	public void replyGroupApplicationMessage(String groupId,
			String triggerUserId, String repStaus,
			final RequestingServer.AsyncHttpGetDataListener listener) {
		RequestingServer.replyGroupApplicationMessage(this, groupId,
				triggerUserId, repStaus, new RequestingServer.AsyncHttpGetDataListener() {
					@Override
					public void onSuccess(Object data) {
						listener.onSuccess(data);
					}

					@Override
					public void onFailure(String content) {
						// Unlike the invitation reply, failure is passed to the caller's listener
						// and also shown as a toast.
						listener.onFailure(content);
						Utiles.getToast(getApplicationContext(), content)
								.show();
					}
				});
	}

}
