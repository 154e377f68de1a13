/*
 * Shows a paged, filterable list of users loaded through RequestingServer.searchUserList and lets
 * the caller collect a selection from it. Every load sends the current keyword, four filter
 * indices and an item offset, all held in fields. onSuccess appends the response to itemList,
 * clearing it first when the offset is 0, and hands the list back to the adapter. Pull-down
 * reloads from offset 0, pull-up continues from the adapter's count, and search or any filter
 * choice empties the list and reloads. Without a groupId extra, the header's right button returns
 * the adapter's selected users as the activity result.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.sgj.adapter.InvitationAdapter;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.view.multicolumn.MultiColumnListView;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView;
import com.galdarix.sgj.wheeldialog.SelectList;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请用户选择界面
 * 
 * @ClassName: InvitationActivity 
 */
public class InvitationActivity extends BaseActivity implements View.OnClickListener,RequestingServer.AsyncHttpGetDataListener {

	private View ll_screen;
	private EditText et_search;
	private TextView tv_sex,tv_comment_text,tv_unit_price,tv_distance;
	private MulticolumPullToRefreshView pull_refresh_view;
	private MultiColumnListView listView;
	private InvitationAdapter adapter;
	/**
	 * Backing list shared with the adapter; before each fresh load it is cleared and passed again
	 * through setItemList, so stale rows disappear at once.
	 */
	private ArrayList<OtherUser> itemList;
	/**
	 * Item offset rather than a page number: 0 asks for the first results, and a footer load sets
	 * it to the count already shown, so with 20 users loaded the next request sends "20".
	 */
	private int page;
	public final static int CODE = 2;
	private SelectList selectSex,selectComment,selectDistance,selectUnit_price;
	private String sexString,commentString,unit_priceString,distanceString;//条件字符串
	/**
	 * Positions chosen in the four popups; 0 counts as no choice and restores the filter's title
	 * text, and the raw index is what searchUserList receives.
	 */
	private int sexIndex,commentIndex,unit_priceIndex,distanceIndex;
	/**
	 * Screen coordinates of the filter bar, filled by getY just before a popup is shown.
	 */
	private int x,y;
	private String groupId,keyword;
	private HeaderBar header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);
		init();
	}
	
	private void init() {
		groupId = getIntent().getStringExtra("groupId");
		header = (HeaderBar) findViewById(R.id.header);
		// With a groupId the confirm button is hidden, and the id goes to the adapter and to every
		// search request.
		if(!TextUtils.isEmpty(groupId)){
			header.getRightBtn().setVisibility(View.GONE);
		}else{
			header.getRightBtn().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirm();
				}
			});
		}
		ll_screen = findViewById(R.id.ll_screen);
		et_search = (EditText) findViewById(R.id.et_search);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_comment_text = (TextView) findViewById(R.id.tv_comment_text);
		tv_unit_price = (TextView) findViewById(R.id.tv_unit_price);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		pull_refresh_view = (MulticolumPullToRefreshView) findViewById(R.id.pull_refresh_view);
		listView = (MultiColumnListView) findViewById(R.id.gridView);
		itemList = new ArrayList<OtherUser>();
		adapter = new InvitationAdapter(this,itemList,groupId);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,int position, long id) {
			}
		});
		pull_refresh_view.setOnHeaderRefreshListener(new MulticolumPullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(MulticolumPullToRefreshView view) {
				// Offset 0 makes onSuccess clear the list before adding the reply, so the refresh
				// replaces the rows rather than extending them; false requests no progress dialog
				// during a pull.
				page = 0;
				getData(false);
			}
		});
		pull_refresh_view.setOnFooterRefreshListener(new MulticolumPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(MulticolumPullToRefreshView view) {
				// Continuing from the adapter's count appends the next batch after the rows
				// already shown.
				page = adapter.getCount();
				getData(false);
			}
		});
		// Called before the first load; onSuccess turns it back on only when a reply contains at
		// least one user.
		pull_refresh_view.disableScroolUp();
		getData(true);
	}
	
	/**
	 * 确定
	 */
	private void confirm(){
		// The selection is sent back under the key "list"; as an ArrayList it travels as a
		// Serializable extra.
		ArrayList<OtherUser> list = adapter.getSelectList();
		setResult(RESULT_OK, new Intent().putExtra("list", list));
		finish();
	}
	
	/**
	 * 获取数据
	 */
	private void getData(boolean isShowDialog) {
		// The offset is converted to a string, and the reply arrives in onSuccess or onFailure
		// through this activity as the listener.
		RequestingServer.searchUserList(InvitationActivity.this, groupId,keyword, sexIndex, commentIndex,distanceIndex, unit_priceIndex, page+ "",isShowDialog, this);
	}

	@Override
	public void onFailure(String content) {
		// Both indicators are ended because the same callback serves header and footer loads.
		pull_refresh_view.onHeaderRefreshComplete();
        pull_refresh_view.onFooterRefreshComplete();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data) {
		// Checked before appending, so a first-page reply replaces the list while later pages
		// extend it.
		if(page == 0){
			itemList.clear();
		}
		List<OtherUser> dataList = (List<OtherUser>) data;
		// An empty or null reply disables further pull-up, and a non-empty one enables it.
		if(dataList == null || dataList.isEmpty()){
			pull_refresh_view.disableScroolUp();
		}else{
			pull_refresh_view.enableScroolUp();
		}
		pull_refresh_view.onHeaderRefreshComplete();
        pull_refresh_view.onFooterRefreshComplete();
        if(dataList != null){
        	itemList.addAll(dataList);
        }
        adapter.setItemList(itemList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back://返回
			finish();
			break;
		case R.id.btn_search://搜索
			search(et_search.getText().toString());
			break;
		case R.id.ll_sex://性别
			sex();
			break;
		case R.id.ll_comment_text://点评员
			comment();
			break;
		case R.id.ll_unit_price://价格区间
			unit_price();
			break;
		case R.id.ll_distance://距离
			distance();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 搜索
	 * @param key
	 */
	private void search(String key){
		keyword = key;
		// Clearing here as well as in onSuccess empties the view while the request is still
		// pending.
		itemList.clear();
		adapter.setItemList(itemList);
		page = 0;
		getData(true);
	}
	
	/**
	 * 获取控件在屏幕中的位置
	 */
	private void getY(){
		// getLocationOnScreen writes the x coordinate at index 0 and the y coordinate at index 1.
		int location[] = new int[2];  
		ll_screen.getLocationOnScreen(location);  
		x = location[0];   
		y = location[1];
	}
	
	/**
	 * 显示性别
	 * @param s
	 * @param i
	 */
	private void showSex(String s,int i){
		sexString = s;
		sexIndex = i;
		// Index 0 shows the field's title instead of the chosen text, so the label reads as unset.
		if(sexIndex == 0){
			sexString = getString(R.string.sex);
		}
		tv_sex.setText(sexString);
	}
	
	/**
	 * 性别
	 */
	private void sex(){
		
		getY();
		
		// The two array resources supply the popup's entries; choosing one updates the label,
		// empties the list and reloads from offset 0 with a dialog.
		selectSex = new SelectList(InvitationActivity.this, getString(R.string.sex),R.array.select_sex2, R.array.select_value, new SelectList.SelectedListener() {
			
			@Override
			public void selected(String s, int index) {
				showSex(s, index);
				itemList.clear();
				adapter.setItemList(itemList);
				page = 0;
				getData(true);
			}
		});
		// Anchored at the top at y plus the bar height, so the popup opens just below the filter
		// bar; a bar at y 300 that is 80 pixels tall puts it at 380.
		selectSex.showAtLocation(findViewById(R.id.pull_refresh_view), android.view.Gravity.TOP, 0, y+ll_screen.getHeight());
	}
	
	/**
	 * 显示点评员
	 * @param s
	 * @param i
	 */
	private void showComment(String s,int i){
		commentString = s;
		commentIndex = i;
		if(commentIndex == 0){
			commentString = getString(R.string.comment_text);
		}
		tv_comment_text.setText(commentString);
	}
	
	/**
	 * 点评员
	 */
	private void comment(){
		
		getY();
		
		// Same flow as the sex filter, driven by the comment arrays and commentIndex.
		selectComment = new SelectList(InvitationActivity.this, getString(R.string.comment_text),R.array.select_comment, R.array.select_comment_value, new SelectList.SelectedListener() {
			
			@Override
			public void selected(String s, int index) {
				showComment(s, index);
				itemList.clear();
				adapter.setItemList(itemList);
				page = 0;
				getData(true);
			}
		});
		selectComment.showAtLocation(findViewById(R.id.pull_refresh_view), android.view.Gravity.TOP, 0, y+ll_screen.getHeight());
	}
	
	/**
	 * 显示距离
	 * @param s
	 * @param i
	 */
	private void showDistance(String s,int i){
		distanceString = s;
		distanceIndex = i;
		if(distanceIndex == 0){
			distanceString = getString(R.string.distance);
		}
		tv_distance.setText(distanceString);
	}
	
	/**
	 * 距离
	 */
	private void distance(){
		
		getY();
		
		// Same flow as the sex filter, driven by the distance arrays and distanceIndex.
		selectDistance = new SelectList(InvitationActivity.this, getString(R.string.distance),R.array.select_distance, R.array.select_distance_value, new SelectList.SelectedListener() {
			
			@Override
			public void selected(String s, int index) {
				showDistance(s, index);
				itemList.clear();
				adapter.setItemList(itemList);
				page = 0;
				getData(true);
			}
		});
		selectDistance.showAtLocation(findViewById(R.id.pull_refresh_view), android.view.Gravity.TOP, 0, y+ll_screen.getHeight());
	}
	
	/**
	 * 显示价位
	 * @param s
	 * @param i
	 */
	private void showUnit_price(String s,int i){
		unit_priceString = s;
		unit_priceIndex = i;
		if(unit_priceIndex == 0){
			unit_priceString = getString(R.string.unit_price);
		}
		tv_unit_price.setText(unit_priceString);
	}
	
	/**
	 * 价位
	 */
	private void unit_price(){
		
		getY();
		
		// Same flow as the sex filter, driven by the unit price arrays and unit_priceIndex.
		selectUnit_price = new SelectList(InvitationActivity.this, getString(R.string.unit_price),R.array.select_unit_price, R.array.select_unit_price_value, new SelectList.SelectedListener() {
			
			@Override
			public void selected(String s, int index) {
				showUnit_price(s, index);
				itemList.clear();
				adapter.setItemList(itemList);
				page = 0;
				getData(true);
			}
		});
		selectUnit_price.showAtLocation(findViewById(R.id.pull_refresh_view), android.view.Gravity.TOP, 0, y+ll_screen.getHeight());
	}
}
