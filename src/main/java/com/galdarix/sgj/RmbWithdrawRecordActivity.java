/*
 * Shows the user's RMB withdrawal records in a pull-to-refresh list, fetched page by page from the
 * server. Records are kept in dataMap keyed by userRmbWithdrawId, and dataQueue holds the ids in
 * display order. Ids already stored are skipped whichever page they come from. After each
 * successful fetch the ids are sorted highest first and the whole adapter is rebuilt from them.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galdarix.sgj.bean.RmbWithdrawRecord;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.multicolumn.ListViewPullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class RmbWithdrawRecordActivity extends Activity {

	/**
	 * The map rejects duplicate ids and supplies the record for each id; dataQueue supplies the
	 * order.
	 */
	private final Map<Integer, RmbWithdrawRecord> dataMap = new HashMap<Integer, RmbWithdrawRecord>();
	private final List<Integer> dataQueue = new ArrayList<Integer>();
	/**
	 * Also divides dataMap.size() to choose which page the next footer load asks for.
	 */
	private final Integer pageSize = 20;

	private ListViewPullToRefreshView rmbWithdrawRefreshView;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rmb_withdraw_record);

		listView = (ListView) findViewById(R.id.rmbWithdrawList);

		// 初始化下拉刷新视图
		rmbWithdrawRefreshView = (ListViewPullToRefreshView) findViewById(R.id.rmbWithdrawRefreshView);
		rmbWithdrawRefreshView.setOnFooterRefreshListener(new ListViewPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(ListViewPullToRefreshView view) {
				addData("foot");
			}
		});
		rmbWithdrawRefreshView.setOnHeaderRefreshListener(new ListViewPullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(ListViewPullToRefreshView view) {
				addData("top");
			}
		});

		// The first load goes through the footer path, so with an empty map it asks for page 0.
		addData("foot");
	}

	/**
	 * "top" always fetches page 0, and any other type fetches page dataMap.size()/pageSize. For
	 * example, 40 stored records request page 2, and 45 also request page 2, whose known ids are
	 * then skipped.
	 */
	@SuppressWarnings("unchecked")
	public void addData(final String type) {

		RequestingServer.getUserRmbWithDrawList(RmbWithdrawRecordActivity.this, new RequestingServer.AsyncHttpGetDataListener() {

			@Override
			public void onSuccess(Object data) {
				rmbWithdrawRefreshView.onHeaderRefreshComplete();
				rmbWithdrawRefreshView.onFooterRefreshComplete();
				List<RmbWithdrawRecord> result = (List<RmbWithdrawRecord>) data;
				if (type.equals("top")) {
					if (result != null && result.size() > 0) {
						// New ids are pushed and then popped, so they are appended in reverse
						// server order; the sort below reorders the whole list anyway.
						Stack<Integer> stack = new Stack<Integer>();
						for (RmbWithdrawRecord record : result) {
							if (!dataMap.containsKey(record.userRmbWithdrawId)) {
								dataMap.put(record.userRmbWithdrawId, record);
								stack.push(record.userRmbWithdrawId);
							}
						}
						while (!stack.empty()) {
							Integer id = stack.pop();
							if (id == null) {
								break;
							}
							dataQueue.add(id);
						}
					}
				} else {
					if (result != null && result.size() > 0) {
						for (RmbWithdrawRecord record : result) {
							if (!dataMap.containsKey(record.userRmbWithdrawId)) {
								dataMap.put(record.userRmbWithdrawId, record);
								dataQueue.add(record.userRmbWithdrawId);
							}
						}
					}
				}

				// 按编号倒序排列
				Collections.sort(dataQueue, new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						// Negating compareTo sorts in descending order, so the highest id comes
						// first.
						return lhs.compareTo(rhs) * -1;
					}
				});

				List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

				// 格式化日期
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
				// Every refresh rebuilds rows for all stored records, not only the new ones, and a
				// new SimpleAdapter replaces the previous one.
				for (Integer id : dataQueue) {
					RmbWithdrawRecord record = dataMap.get(id);

					String rmbWithdrawStatus = record.resultTypeName;// 结果
					String rmbWithdrawDate = sdf.format(record.createDate);

					String rmbWithdrawAccount = "";// 提现账户信息
					// A withdrawType of 10 shows the pay email; any other type shows wxReUserName.
					if (record.withdrawType.byteValue() == 10) {
						rmbWithdrawAccount = record.withdrawTypeName + "，" + record.withdrawalPayEmail;
					} else {
						rmbWithdrawAccount = record.withdrawTypeName + "，" + record.wxReUserName;
					}

					// A plain "失败" result is replaced with a longer message asking the user to
					// check the account details.
					if (rmbWithdrawStatus.equals("失败")) {
						rmbWithdrawStatus = "失败，请检查提现的账号信息是否正确。";
					}

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("rmbWithdrawCount", record.rmbCount);// 提现金额
					map.put("rmbWithdrawStatus", rmbWithdrawStatus);
					map.put("rmbWithdrawDate", rmbWithdrawDate);
					map.put("rmbWithdrawAccount", rmbWithdrawAccount);
					listData.add(map);
				}

				SimpleAdapter adapter = new SimpleAdapter(RmbWithdrawRecordActivity.this, // context
						listData, // 数据源
						R.layout.rmbwithdrawlist, // ListItem的XML实现
						// 动态数组与ListItem对应的子项
						new String[] { "rmbWithdrawCount", "rmbWithdrawStatus", "rmbWithdrawDate", "rmbWithdrawAccount" },
						// ListItem的XML文件里面的TextView ID
						new int[] { R.id.rmbWithdrawCount, R.id.rmbWithdrawStatus, R.id.rmbWithdrawDate, R.id.rmbWithdrawAccount });

				// 添加并且显示
				listView.setAdapter(adapter);
			}

			@Override
			public void onFailure(String content) {
				// A failure only resets both indicators; stored records and the list stay as they
				// were.
				rmbWithdrawRefreshView.onHeaderRefreshComplete();
				rmbWithdrawRefreshView.onFooterRefreshComplete();
			}

		}, type.equals("top") ? 0 : dataMap.size() / pageSize, pageSize);

	}
}
