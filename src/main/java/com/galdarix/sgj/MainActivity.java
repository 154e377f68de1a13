/*
 * Builds the home screen from three independent server requests: catalogs, keywords and a position
 * report. The catalog reply creates one tab and one FragmentMainItem page per catalog. The tabs
 * and the pager stay in sync both ways, because a tab click sets the page and a page change
 * recolors the tabs. Keyword taps and the search button both open SearchActivity with a keyword.
 * The other buttons open their own screens.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.sgj.adapter.SearchKeywordAdapter;
import com.galdarix.sgj.bean.Catalog;
import com.galdarix.sgj.bean.Keyword;
import com.galdarix.sgj.fragment.FragmentMainItem;
import com.galdarix.sgj.http.RequestingServer;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：搜索与热门关键字，每个分类一页的用户列表（分类名为页签）
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	/** 关键字类型：用户搜索 */
	private static final String KEYWORD_TYPE_USER = "10";

	private EditText et_search;
	private LinearLayout ll_tabs;
	private ViewPager vp_main;
	private SearchKeywordAdapter keywordAdapter;
	/**
	 * Starts empty, so the pager has no pages until the catalog reply replaces this list.
	 */
	private List<Catalog> catalogs = new ArrayList<Catalog>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		et_search = (EditText) findViewById(R.id.et_search);
		for (int id : new int[] { R.id.btn_search, R.id.btn_group, R.id.btn_system_message,
				R.id.btn_sale_settings, R.id.btn_personal_center }) {
			findViewById(id).setOnClickListener(this);
		}
		ll_tabs = (LinearLayout) findViewById(R.id.ll_tabs);
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		// Swiping changes the page without a tab click, so the tab colors are refreshed here.
		vp_main.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}
		});

		GridView gv_keyword = (GridView) findViewById(R.id.gv_keyword);
		keywordAdapter = new SearchKeywordAdapter(this, new ArrayList<Keyword>());
		gv_keyword.setAdapter(keywordAdapter);
		gv_keyword.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tapped keyword is searched by its name, just as if it had been typed.
				search(keywordAdapter.getItem(position).getName());
			}
		});

		// The three requests are started one after another, but their replies can arrive in any
		// order. None of them depends on another.
		getCatalogs();
		getKeywords();
		refreshPosition();
	}

	private void getCatalogs() {
		RequestingServer.catalogList(this, new RequestingServer.AsyncHttpGetDataListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				// The list is replaced rather than appended to, and both the tabs and the pager
				// are rebuilt from it.
				catalogs = (List<Catalog>) data;
				showCatalogs();
			}

			@Override
			public void onFailure(String content) {
			}
		});
	}

	private void getKeywords() {
		RequestingServer.keywordList(this, KEYWORD_TYPE_USER, new RequestingServer.AsyncHttpGetDataListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				keywordAdapter.setItemList((List<Keyword>) data);
			}

			@Override
			public void onFailure(String content) {
			}
		});
	}

	/**
	 * 上报一次设备位置
	 */
	private void refreshPosition() {
		RequestingServer.refreshPosition(this, new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object data) {
			}

			@Override
			public void onFailure(String content) {
			}
		});
	}

	/**
	 * 每个分类一个页签和一页 FragmentMainItem
	 */
	private void showCatalogs() {
		// Clearing first keeps a repeated load from doubling the tabs.
		ll_tabs.removeAllViews();
		for (int i = 0; i < catalogs.size(); i++) {
			// A final copy of i lets each tab's listener jump to its own page.
			final int position = i;
			TextView tab = new TextView(this);
			tab.setText(catalogs.get(i).getName());
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vp_main.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			ll_tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		// The adapter builds each page on demand from catalogs at that position, so page i always
		// belongs to tab i.
		vp_main.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return catalogs.size();
			}

			@Override
			public Fragment getItem(int position) {
				return FragmentMainItem.newInstance(catalogs.get(position));
			}
		});
		// Setting an adapter does not fire onPageSelected for the first page, so the current tab
		// is colored here. With three tabs on page 0, tab 0 turns blue and tabs 1 and 2 turn grey.
		showTab(vp_main.getCurrentItem());
	}

	/**
	 * 选中的页签为蓝色，其余为灰色
	 */
	private void showTab(int position) {
		// A position outside the tab range leaves every tab grey.
		for (int i = 0; i < ll_tabs.getChildCount(); i++) {
			((TextView) ll_tabs.getChildAt(i)).setTextColor(i == position ? 0xFF2B7BD6 : 0xFF797979);
		}
	}

	private void search(String keyword) {
		startActivity(new Intent(this, SearchActivity.class).putExtra("keyword", keyword));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// The typed text is passed untrimmed, even when it is empty.
			search(et_search.getText().toString());
			break;
		case R.id.btn_group:
			startActivity(new Intent(this, GroupActivity.class));
			break;
		case R.id.btn_system_message:
			startActivity(new Intent(this, SystemMessageActivity.class));
			break;
		case R.id.btn_sale_settings:
			startActivity(new Intent(this, SaleSettingsActivity.class));
			break;
		case R.id.btn_personal_center:
			startActivity(new Intent(this, PersonalCenterActivity.class));
			break;
		}
	}
}
