/*
 * Shows one catalog's users in a multi-column, pull-to-refresh list, with a banner pager of
 * recommended users as the list header. The catalog comes from the argument bundle in
 * onActivityCreated, and init then wires the views and starts two requests. The user list arrives
 * through this fragment's own onSuccess/onFailure, paging by an offset held in page. The banner
 * list arrives through an anonymous listener in getToData, which fills dataListTop and rebuilds
 * the pager and its dot indicators in setTop. MyAdapter serves pages straight from the shared
 * fragments list, so setTop must refill that list before the adapter is set.
 */
package com.galdarix.sgj.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galdarix.sgj.MomentsActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.adapter.MainItemAdapter;
import com.galdarix.sgj.bean.Catalog;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.multicolumn.MultiColumnListView;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.view.multicolumn.PLA_AdapterView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FragmentMainItem extends Fragment implements View.OnClickListener, RequestingServer.AsyncHttpGetDataListener {
	private MultiColumnListView listView;// 列表View
	private MulticolumPullToRefreshView pull_refresh_view;
	private MainItemAdapter adapter;
	private Catalog data;
	/**
	 * Request offset sent to the server as text: 0 for a fresh load, else the adapter's count when
	 * more is asked for.
	 */
	private int page;
	/**
	 * Number of list headers ahead of the data rows; onItemClick subtracts it to turn a list
	 * position into an itemList index.
	 */
	int headerCount;
	private List<OtherUser> itemList,dataListTop;
	/**
	 * Holds the instance most recently made by newInstance; nothing in this class reads it.
	 */
	private static FragmentMainItem newFragment;
	private LinearLayout viewpager_main_top;
	private RelativeLayout rlHomeBannerViewPager;
	private LinearLayout ll_pont;
	private ViewPager mPager;
	private ArrayList<ImageView> titleList = new ArrayList<ImageView>();
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private MyAdapter adapterPager;
	/**
	 * Index of the dot drawn red when setTop runs; this class never changes it, so the first dot
	 * starts highlighted.
	 */
	private int position = 0;
	
	public FragmentMainItem() {
		System.out.println("FragmentMainItem contructor");
	}
	
	public FragmentMainItem(Catalog data) {
		this.data = data;
	}

	/**
	 * Puts the catalog in the argument bundle as well as the field, so a copy recreated through
	 * the no-argument constructor still finds it in onActivityCreated.
	 */
	public static FragmentMainItem newInstance(Catalog data) {
		newFragment = new FragmentMainItem(data);
		Bundle args = new Bundle();
		args.putSerializable("data", data);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order_deal, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reads the catalog back from the arguments, overwriting the constructor value, because
		// only the bundle outlives recreation.
		data = (Catalog) getArguments().getSerializable("data");
		init(getView());
	}

	@SuppressWarnings("deprecation")
	private void init(View v) {
		pull_refresh_view = (MulticolumPullToRefreshView)v.findViewById(R.id.pull_refresh_view);
		listView = (MultiColumnListView) v.findViewById(R.id.listView);
		
		itemList = new ArrayList<OtherUser>();
		
		// Runs before setAdapter, and sets headerCount to match the one header it adds.
		setHeader();
		
		adapter = new MainItemAdapter(getActivity(), itemList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println(SGJApplication.getLongtitude()
						+ "==" + SGJApplication.getLatitude());

				// list positions include the banner header
				OtherUser item = itemList.get(position - headerCount);
				startActivity(new Intent(getActivity(),
						MomentsActivity.class).putExtra("user_id",item.getUserId()));
			}
		});
		pull_refresh_view.setOnHeaderRefreshListener(new MulticolumPullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(MulticolumPullToRefreshView view) {
				// A zero offset makes onSuccess clear the list before adding, so a pull-down
				// refresh replaces rather than appends.
				page = 0;
				getData();
			}
		});

		pull_refresh_view.setOnFooterRefreshListener(new MulticolumPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(MulticolumPullToRefreshView view) {
				// Loading more asks from the current item count onward; onSuccess then appends
				// because page is non-zero.
				page = adapter.getCount();
				getData();
			}
		});
		// Pull-up loading stays off until a non-empty page arrives in onSuccess.
		pull_refresh_view.disableScroolUp();
		getData();
		getToData();
	}

	private void setHeader() {
		
		headerCount = 1;
		viewpager_main_top = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.viewpager_main_top, null);
		listView.addHeaderView(viewpager_main_top);

		rlHomeBannerViewPager = (RelativeLayout) viewpager_main_top
				.findViewById(R.id.rl_home_banner_view_pager);
		mPager = (ViewPager) viewpager_main_top
				.findViewById(R.id.mypagers_pager);
		ll_pont = (LinearLayout) viewpager_main_top.findViewById(R.id.ll_pont);

		Point outSize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);

		// The banner is half the screen width tall, e.g. a 1080-pixel-wide display gives a
		// 540-pixel banner.
		int headViewHeight = outSize.x * 1 / 2;
		ViewGroup.LayoutParams para = rlHomeBannerViewPager
				.getLayoutParams(); // 获取当前控件的布局对象
		para.height = headViewHeight;// 设置高度
		rlHomeBannerViewPager.setLayoutParams(para);

	}

	/**
	 * Rebuilds the banner from dataListTop; an empty list returns early and leaves any earlier
	 * banner in place.
	 */
	private void setTop() {
		if (dataListTop.isEmpty()) {
			return;
		}
		// Clears the old pages and dots first, so a repeated call does not pile up pages.
		fragments.clear();
		titleList.clear();
		ll_pont.removeAllViews();

		for (int i = 0; i < dataListTop.size(); i++) {
			OtherUser user = dataListTop.get(i);

			if (user != null) {

				FragmentMainTopItem mainItemFragment = new FragmentMainTopItem();
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", dataListTop.get(i));
				mainItemFragment.setArguments(bundle);
				FragmentActivity activity = getActivity();
				// A page and its dot are only added together while attached, so dot i always
				// matches page i.
				if (activity != null) {
					fragments.add(mainItemFragment);

					ImageView viewpager_pont = (ImageView) activity
							.getLayoutInflater().inflate(
									R.layout.viewpager_pont, null);
					titleList.add(viewpager_pont);
					ll_pont.addView(viewpager_pont);
				}
			}
		}
		showPosition(position);

		// Keeps up to 50 pages on each side of the current one alive instead of letting the pager
		// destroy and recreate them.
		mPager.setOffscreenPageLimit(50);
		adapterPager = new MyAdapter(getChildFragmentManager(), fragments);
		mPager.setAdapter(adapterPager);
		adapterPager.finishUpdate(mPager);
		mPager.setOnPageChangeListener(new GuidePageChangeListener());
		
	}

	/**
	 * Paints the dot at the given index red and every other one grey; an index outside the range
	 * leaves all dots grey.
	 */
	private void showPosition(int position) {
		for (int i = 0; i < titleList.size(); i++) {
			if (i == position) {
				titleList.get(i).setImageResource(R.drawable.pont_red);
			} else {
				titleList.get(i).setImageResource(R.drawable.pont_grey);
			}
		}
	}
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			showPosition(arg0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	/**
	 * Results come back to this fragment's onSuccess or onFailure.
	 */
	private void getData() {
		RequestingServer.userList(getActivity(), data.getCatalogId(), page + "",
				this);
	}
	
	private void getToData() {
		RequestingServer.recommendUserList(getActivity(), data.getCatalogId(), new RequestingServer.AsyncHttpGetDataListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				dataListTop = (List<OtherUser>) data;
				// A null result is swapped for an empty list, which makes setTop return at once.
				if (dataListTop == null) {
					dataListTop =  new ArrayList<OtherUser>();
				}
				setTop();
			}
			
			@Override
			public void onFailure(String content) {
				
			}
		});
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
		// Both indicators are ended because the request may have come from either a pull-down or a
		// pull-up; itemList is left unchanged.
		pull_refresh_view.onHeaderRefreshComplete();
		pull_refresh_view.onFooterRefreshComplete();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data) {
		if (page == 0) {
			itemList.clear();
		}
		List<OtherUser> dataList = (List<OtherUser>) data;
		// No more rows means nothing further to page in, so pull-up loading is switched off until
		// a later load returns rows.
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
		adapter.setItemList(itemList);
	}
	
	/**
	 * Serves banner pages from the list handed in, not a copy, so changes setTop makes to
	 * fragments show up through getCount and getItem.
	 */
	public class MyAdapter extends FragmentStatePagerAdapter {
		public List<Fragment> fragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
			System.out.println("======" + fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			System.out.println("fragment="
					+ String.valueOf(fragments.get(position)));
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

	}
	
	@Override
	public void onDetach() {  
	    super.onDetach();  
	    // reset the private child fragment manager so a later attach starts with a fresh one
	    try {  
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");  
	        childFragmentManager.setAccessible(true);  
	        childFragmentManager.set(this, null);  

	    } catch (NoSuchFieldException e) {  
	        e.printStackTrace();  
	    } catch (IllegalAccessException e) {  
	        e.printStackTrace();  
	    } catch (IllegalArgumentException e) {
			e.printStackTrace();
		}  
	} 
}
