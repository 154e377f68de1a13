/*
 * Searches other users by keyword plus four filters (sex, comment, unit price, distance), showing
 * results in a pull-to-refresh multi-column list. Every query goes through getData, which sends
 * the keyword, the four selected filter indexes and a paging offset to
 * RequestingServer.searchUserList, with this activity as listener. itemList is shared with
 * SearchAdapter; onSuccess replaces it when the offset is 0 and appends otherwise, and toggles the
 * empty view. A new keyword, a header pull or any filter choice resets the offset to 0; a footer
 * pull sets it to the number of items shown. Each filter opens a SelectList popup placed just
 * below the filter bar, and a choice updates the label and reloads.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.sgj.adapter.SearchAdapter;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.RequestingServer.AsyncHttpGetDataListener;
import com.galdarix.sgj.view.multicolumn.MultiColumnListView;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView.OnItemClickListener;
import com.galdarix.sgj.wheeldialog.SelectList;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索
 */
public class SearchActivity extends BaseActivity implements OnClickListener, AsyncHttpGetDataListener {

	private EditText et_search;
	private TextView tv_sex;
	private TextView tv_comment_text;
	private TextView tv_unit_price;
	private TextView tv_distance;
	/**
	 * On-screen position of the filter bar, refreshed by getY before each popup; y places the
	 * popup.
	 */
	private int x;
	private int y;

	private SelectList selectSex;
	private SelectList selectComment;
	private SelectList selectUnit_price;
	private SelectList selectDistance;

	/**
	 * Selected filter indexes sent with every request; index 0 shows the filter's default title
	 * instead of the chosen label.
	 */
	private int sexIndex;
	private int commentIndex;
	private int unit_priceIndex;
	private int distanceIndex;

	private View ll_screen;

	private String sexString;
	private String commentString;
	private String unit_priceString;
	private String distanceString;
	private TextView empty;
	private SearchAdapter adapter;

	private MultiColumnListView listView;

	private ArrayList<OtherUser> itemList;

	private MulticolumPullToRefreshView pull_refresh_view;

	/**
	 * Offset rather than page number: after a footer pull with 20 items loaded it is 20, sent as
	 * the string "20".
	 */
	private int page;
	private String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		init();
	}

	public void init() {
		// Replaces the "" default; null when the starting intent has no "keyword" extra.
		keyword = getIntent().getStringExtra("keyword");
		empty = (TextView) findViewById(R.id.empty);
		ll_screen = findViewById(R.id.ll_screen);
		et_search = (EditText) findViewById(R.id.et_search);
		et_search.setText(keyword);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_comment_text = (TextView) findViewById(R.id.tv_comment_text);
		tv_unit_price = (TextView) findViewById(R.id.tv_unit_price);
		tv_distance = (TextView) findViewById(R.id.tv_distance);

		pull_refresh_view = (MulticolumPullToRefreshView) findViewById(R.id.pull_refresh_view);
		listView = (MultiColumnListView) findViewById(R.id.gridView);

		itemList = new ArrayList<OtherUser>();

		adapter = new SearchAdapter(this, itemList);
		listView.setAdapter(adapter);

		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					// Searches the field's current text, which may differ from the keyword the
					// screen opened with.
					search(et_search.getText().toString());

				}

				return false;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				System.out.println(SGJApplication.getLongtitude() + "==" + SGJApplication.getLatitude());
				// position indexes itemList directly, which works because the adapter was given
				// this same list.
				OtherUser item = itemList.get(position);
				startActivity(new Intent(SearchActivity.this, MomentsActivity.class).putExtra("user_id",
						item.getUserId()));
			}

		});

		pull_refresh_view.setOnHeaderRefreshListener(new MulticolumPullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(MulticolumPullToRefreshView view) {

				// A header pull restarts at offset 0 without a dialog; onSuccess then clears the
				// list before adding the reply.
				page = 0;

				getData(false);
				// The empty view is hidden while reloading; onSuccess or onFailure sets it again.
				empty.setVisibility(View.GONE);
			}
		});
		pull_refresh_view.setOnFooterRefreshListener(new MulticolumPullToRefreshView.OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(MulticolumPullToRefreshView view) {

				// The next offset is the count already shown, so the server returns the following
				// items.
				page = adapter.getCount();

				getData(false);

			}
		});
		// Loading more stays off until a reply with items arrives and onSuccess enables it.
		pull_refresh_view.disableScroolUp();
		// The opening search shows a progress dialog, unlike pull refreshes.
		search(keyword);
	}

	private void getData(boolean isShowDialog) {
		// The indexes go in the order sex, comment, distance, unit price, which differs from the
		// field order.
		RequestingServer.searchUserList(this, null, keyword, sexIndex, commentIndex, distanceIndex, unit_priceIndex,
				page + "", isShowDialog, this);
	}

	@Override
	public void onFailure(String content) {
		// Both indicators are stopped because either pull may have started the request.
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
		if (itemList.isEmpty()) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSuccess(Object data) {
		// Offset 0 means a fresh result set; any other offset appends to what is shown.
		if (page == 0) {
			itemList.clear();
		}

		// The listener hands back an untyped object, cast to the list this search expects.
		List<OtherUser> dataList = (List<OtherUser>) data;

		// A null or empty reply turns load-more off: with 40 items shown and nothing returned,
		// footer pulls stay off until a later reply has items.
		if (dataList == null || dataList.isEmpty()) {
			pull_refresh_view.disableScroolUp();
		} else {
			pull_refresh_view.enableScroolUp();
		}

		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();

		if (dataList != null) {
			itemList.addAll(dataList);
		}
		// The same list object is passed back so the adapter redraws with the new contents.
		adapter.setItemList(itemList);
		if (itemList.isEmpty()) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids not listed are ignored.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_search:

			search(et_search.getText().toString());

			break;
		case R.id.ll_sex:
			sex();
			break;
		case R.id.ll_comment_text:
			comment();
			break;
		case R.id.ll_unit_price:
			unit_price();
			break;
		case R.id.ll_distance:
			distance();
			break;
		}
	}

	/**
	 * The parameter shadows the field and replaces it. The list is emptied at once so old results
	 * vanish before the reply, and the request shows a dialog.
	 */
	private void search(String keyword) {
		this.keyword = keyword;
		itemList.clear();
		adapter.setItemList(itemList);
		page = 0;
		getData(true);
	}

	/**
	 * Stores the filter bar's on-screen coordinates in x and y.
	 */
	private void getY() {
		int[] location = new int[2];
		ll_screen.getLocationOnScreen(location);
		x = location[0];
		y = location[1];
	}

	private void showSex(String s, int index) {
		sexString = s;
		sexIndex = index;
		// Index 0 puts back the generic "sex" title instead of the chosen label.
		if (sexIndex == 0) {
			sexString = getString(R.string.sex);
		}
		tv_sex.setText(sexString);
	}

	private void sex() {
		getY();
		// The callback returns the chosen label and its index; the index becomes the request
		// filter.
		selectSex = new SelectList(this, getString(R.string.sex), R.array.select_sex2, R.array.select_value,
				new SelectList.SelectedListener() {

					@Override
					public void selected(String s, int index) {
						// A choice restarts the search from offset 0 with a dialog, like a new
						// keyword.
						showSex(s, index);
						itemList.clear();
						adapter.setItemList(itemList);
						page = 0;
						getData(true);
					}
				});
		// The popup's top is offset by the bar's y plus its height, so it opens just below the
		// bar: y 200 and height 48 give 248.
		selectSex.showAtLocation(findViewById(R.id.pull_refresh_view), Gravity.TOP, 0, y
				+ ll_screen.getHeight());
	}

	private void showComment(String s, int index) {
		commentString = s;
		commentIndex = index;
		if (commentIndex == 0) {
			commentString = getString(R.string.comment_text);
		}
		tv_comment_text.setText(commentString);
	}

	private void comment() {
		getY();
		selectComment = new SelectList(this, getString(R.string.comment_text), R.array.select_comment,
				R.array.select_comment_value, new SelectList.SelectedListener() {
					@Override
					public void selected(String s, int index) {
						// Same reload as the other filters: new label, empty list, offset 0,
						// dialog.
						showComment(s, index);
						itemList.clear();
						adapter.setItemList(itemList);
						page = 0;
						getData(true);
					}
				});
		selectComment.showAtLocation(findViewById(R.id.pull_refresh_view), Gravity.TOP, 0, y
				+ ll_screen.getHeight());
	}

	private void showDistance(String s, int index) {
		distanceString = s;
		distanceIndex = index;
		// Index 0 restores the generic distance title.
		if (distanceIndex == 0) {
			distanceString = getString(R.string.distance);
		}
		tv_distance.setText(distanceString);
	}

	private void distance() {
		getY();
		selectDistance = new SelectList(this, getString(R.string.distance), R.array.select_distance,
				R.array.select_distance_value, new SelectList.SelectedListener() {
					@Override
					public void selected(String s, int index) {
						showDistance(s, index);
						itemList.clear();
						adapter.setItemList(itemList);
						page = 0;
						getData(true);
					}
				});
		selectDistance.showAtLocation(findViewById(R.id.pull_refresh_view), Gravity.TOP, 0, y
				+ ll_screen.getHeight());
	}

	private void showUnit_price(String s, int index) {
		unit_priceString = s;
		unit_priceIndex = index;
		// Index 0 restores the generic unit price title.
		if (unit_priceIndex == 0) {
			unit_priceString = getString(R.string.unit_price);
		}
		tv_unit_price.setText(unit_priceString);
	}

	private void unit_price() {
		getY();
		selectUnit_price = new SelectList(this, getString(R.string.unit_price), R.array.select_unit_price,
				R.array.select_unit_price_value, new SelectList.SelectedListener() {
					@Override
					public void selected(String s, int index) {
						showUnit_price(s, index);
						itemList.clear();
						adapter.setItemList(itemList);
						page = 0;
						getData(true);
					}
				});
		selectUnit_price.showAtLocation(findViewById(R.id.pull_refresh_view), Gravity.TOP, 0, y
				+ ll_screen.getHeight());
	}

}
