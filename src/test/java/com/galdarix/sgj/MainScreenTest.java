/*
 * Exercises the main screen and the search screen in Robolectric, logging in through the real
 * login screen in each test and reading results from the live view tree. A custom application puts
 * a fixed last network position into the location service before its own startup, so the position
 * the app reports can be checked on the backend. Helpers find a catalog's page among the pager's
 * fragments, collect nickname texts depth-first in view order, simulate taps and pull gestures,
 * and pick filter choices from the latest popup. Most checks poll with waitFor, because pages,
 * banners and search results fill in after the call that starts them has returned.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdarix.sgj.adapter.SearchKeywordAdapter;
import com.galdarix.sgj.bean.Catalog;
import com.galdarix.sgj.fragment.FragmentMainItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen (people by catalog, the banner) and user search, in central Beijing. */
@Config(application = MainScreenTest.InBeijing.class, qualifiers = "w320dp-h1600dp")
public class MainScreenTest extends BackendTest {

	/** The app on a device whose last network position is central Beijing. */
	public static class InBeijing extends SGJApplication {
		/**
		 * The position is set before super.onCreate so it is already in place when the
		 * application's own startup runs. The values, longitude 116.397 and latitude 39.909, are
		 * the pair the backend is later expected to hold for the logged-in user.
		 */
		@Override
		public void onCreate() {
			Location here = new Location(LocationManager.NETWORK_PROVIDER);
			here.setLongitude(116.397);
			here.setLatitude(39.909);
			shadowOf((LocationManager) getSystemService(LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
			super.onCreate();
		}
	}

	/** Logs in through the login screen and opens the main screen it leads to. */
	private MainActivity openMain(String mobile) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, mobile);
		type(login, R.id.et_password, "abc123");
		click(login, R.id.btn_submit);
		// The main activity is built from the intent that login started, so it receives whatever
		// extras login put there.
		return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
	}

	/** The shown page of the named catalog, once its grid has people. */
	private static View page(MainActivity main, String catalog) {
		// A one-element array, because the lambda may only capture effectively final locals but
		// still has to hand the found view back out.
		View[] page = new View[1];
		waitFor(() -> {
			List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
			// A null fragment list is treated as empty, so that poll simply fails and waitFor
			// tries again.
			for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments)
				if (f instanceof FragmentMainItem && f.getView() != null
						&& catalog.equals(((Catalog) f.getArguments().getSerializable("data")).getName()))
					page[0] = f.getView();
			// A page counts only once its grid shows at least one nickname. A catalog with no
			// people therefore never satisfies the poll.
			return page[0] != null && !names(page[0]).isEmpty();
		});
		return page[0];
	}

	/** The names shown in the grid under root, row by row, left to right. */
	private static List<String> names(View root) {
		List<String> names = new ArrayList<String>();
		// Any view that is not VISIBLE, whether invisible or gone, is skipped together with all
		// its descendants, so hidden cells add no names.
		if (root.getVisibility() != View.VISIBLE) return names;
		// The walk is pre-order: a view's own nickname comes before its children's, and children
		// are taken in index order, which for two-column rows gives row by row, left to right.
		if (root.getId() == R.id.tv_nickname) names.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) names.addAll(names(((ViewGroup) root).getChildAt(i)));
		return names;
	}

	private static void waitNames(View root, String... expected) {
		try {
			waitFor(() -> names(root).equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			assertEquals(Arrays.asList(expected), names(root));
		}
	}

	/** Taps the view that shows the text: the nearest view that takes taps. */
	private static void tap(View root, String text) {
		View v = find(root, text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	private static View find(View root, String text) {
		// Depth-first, returning the first TextView in child order whose whole text equals the
		// given one, or null when none matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** A finger drawn down (dy > 0) or up the view by half its height. */
	private static void pull(View v, int direction) {
		// Only a view that contains the grid list is scrolled first; any other view is pulled as
		// it stands.
		ListView list = (ListView) v.findViewById(R.id.listView);
		if (list != null) {
			// a user scrolls to the end of the list before pulling it up, to its top before pulling down
			list.setSelection(direction < 0 ? list.getCount() - 1 : 0);
			// Idling the main looper lets the layout pass for the new selection run before the
			// gesture is sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The gesture starts 10 px inside the edge it leaves from and travels half the height.
		// With a height of 1000 and direction -1 it runs from y 990 to 490; with direction 1 it
		// runs from 10 to 510.
		float x = v.getWidth() / 2f, from = direction > 0 ? 10 : v.getHeight() - 10, dy = direction * v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		// Four moves 10 ms apart, each a further quarter of the distance, give the view
		// intermediate positions instead of one jump. The up event at 50 ms lands at the full
		// distance.
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, from + dy * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, from + dy, 0));
	}

	/** Opens a filter of the search screen and picks its index-th choice. */
	private static void pick(Activity search, int filter, int index) {
		click(search, filter);
		// The choice list is taken as the second child of the latest popup's content view.
		// performItemClick with a null view passes only the position to the list's item listener.
		ListView choices = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(1);
		choices.performItemClick(null, index, 0);
	}

	private static void assertOpensMoments(String userId) {
		// Reads the most recent start, compares the class by name and takes the person's id from
		// the user_id extra.
		Intent next = nextStarted();
		assertEquals("com.galdarix.sgj.MomentsActivity", next.getComponent().getClassName());
		assertEquals(userId, next.getStringExtra("user_id"));
	}

	@Test
	public void opensGroupsMessagesSaleSettingsAndThePersonalCentre() {
		MainActivity main = openMain("13900000002");
		int[] entries = { R.id.btn_group, R.id.btn_system_message, R.id.btn_sale_settings, R.id.btn_personal_center };
		Class<?>[] screens = { GroupActivity.class, SystemMessageActivity.class, SaleSettingsActivity.class,
				PersonalCenterActivity.class };
		// Entries and screens are paired by index, and each click must start the screen at the
		// same index.
		for (int i = 0; i < entries.length; i++) {
			click(main, entries[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void browsesPeopleByCatalogTwoToARowWithPagingAndTheBanner() {
		// Before login the backend holds a different position for user 10017, so the later check
		// proves the app sent the device's own.
		assertTrue(Arrays.equals(new double[] {120.160, 30.270}, backend.positionOf("10017")));
		MainActivity main = openMain("13900000017");
		View page = page(main, "情感倾诉");
		// the device's position is reported on opening
		assertTrue(Arrays.equals(new double[] {116.397, 39.909}, backend.positionOf("10017")));
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.ll_tabs);
		List<String> tabNames = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) tabNames.add(((TextView) tabs.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("情感倾诉", "游戏陪玩", "唱歌", "外语陪练"), tabNames);
		ListView grid = (ListView) page.findViewById(R.id.listView);
		waitNames(grid, "小雅", "林子", "晓晴", "木木", "大海", "安安", "小北", "七七", "阿宁", "可乐");
		// The first row after the list's headers holds exactly two nicknames, which shows the grid
		// packs two people into each list row.
		assertEquals(Arrays.asList("小雅", "林子"), names(grid.getChildAt(grid.getHeaderViewsCount())));

		// pulling up loads the next page; an empty page turns load-more off
		View pullView = page.findViewById(R.id.pull_refresh_view);
		// The first pull up adds the next page, here two more people.
		pull(pullView, -1);
		waitNames(grid, "小雅", "林子", "晓晴", "木木", "大海", "安安", "小北", "七七", "阿宁", "可乐", "糖糖", "子墨");
		// From here exactly two more requests are expected: the load-more that returns an empty
		// page, and the pull-down refresh. The pull up between them must send nothing.
		int requests = backend.requestCount();
		pull(pullView, -1);
		// The footer shows its loading text while the empty page is fetched, and the text is gone
		// once the answer arrives.
		View loading = find(pullView, "正在加载…");
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitFor(() -> loading.getVisibility() == View.GONE);
		pull(pullView, -1);
		pull(pullView, 1);
		// A pull-down refresh reloads only the first page, so the two people from the second page
		// drop out.
		waitNames(grid, "小雅", "林子", "晓晴", "木木", "大海", "安安", "小北", "七七", "阿宁", "可乐");
		assertEquals(requests + 2, backend.requestCount());

		// the banner: the catalog's best-rated sellers, one page and one dot each, the first dot lit
		assertEquals(Arrays.asList("晓晴", "子墨", "小北", "小雅", "可乐"), banner(main, page));
		assertEquals(5, ((ViewPager) page.findViewById(R.id.mypagers_pager)).getAdapter().getCount());
		ViewGroup dots = (ViewGroup) page.findViewById(R.id.ll_pont);
		assertEquals(5, dots.getChildCount());
		// Lit and unlit dots are told apart by the drawable resource each was created from.
		assertEquals(R.drawable.pont_red, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.pont_grey, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// another tab shows that catalog's people
		tabs.getChildAt(1).performClick();
		// A tab click must also move the main pager to that tab's index.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_main)).getCurrentItem());
		waitNames(page(main, "游戏陪玩").findViewById(R.id.listView), "阿杰", "阿飞", "菲菲");
	}

	@Test
	public void searchesByHotKeywordAndByTheFieldNarrowedByEachFilter() {
		MainActivity main = openMain("13900000002");
		GridView keywords = (GridView) main.findViewById(R.id.gv_keyword);
		SearchKeywordAdapter adapter = (SearchKeywordAdapter) keywords.getAdapter();
		// The hot keywords arrive asynchronously, and the loop clicks each adapter item named 游戏.
		waitFor(() -> adapter.getCount() > 0);
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).getName().equals("游戏")) keywords.performItemClick(null, i, 0);
		// The search activity is built from the intent the keyword click started.
		Activity search = Robolectric.buildActivity(SearchActivity.class, nextStarted()).setup().get();
		// everyone tagged 游戏 but the searcher himself
		waitNames(search.findViewById(R.id.gridView), "可乐", "阿飞", "菲菲");

		type(main, R.id.et_search, "学生");
		click(main, R.id.btn_search);
		search = Robolectric.buildActivity(SearchActivity.class, nextStarted()).setup().get();
		View grid = search.findViewById(R.id.gridView);
		waitNames(grid, "林子", "木木", "安安", "可乐", "糖糖", "菲菲");
		// 可乐 is a student no more: on a pull-down the unrated 糖糖 takes the cell that showed his 4.2 stars
		String sk = post("login", "mobile", "13900000011", "password", "abc123").getAsJsonObject("data").get("sk").getAsString();
		post("updateInfo", "sk", sk, "occupation", "白领");
		// The pull-down makes the search screen ask again, so the grid reflects the changed
		// occupation.
		pull(search.findViewById(R.id.pull_refresh_view), 1);
		waitNames(grid, "林子", "木木", "安安", "糖糖", "菲菲");
		// Climbs two parents from the nickname label to the cell that holds the rating bar.
		View tang = (View) find(grid, "糖糖").getParent().getParent();
		assertEquals(0f, ((RatingBar) tang.findViewById(R.id.rb_search_item_star)).getRating(), 0f);
		// Choice 2 of the sex filter sets the title to 女 and leaves these five people.
		pick(search, R.id.ll_sex, 2);
		waitNames(grid, "林子", "木木", "安安", "糖糖", "菲菲");
		assertEquals("女", ((TextView) search.findViewById(R.id.tv_sex)).getText().toString());
		// Choice 4 of distance narrows the result to two people, and choice 3 of the comment
		// filter then narrows it to one.
		pick(search, R.id.ll_distance, 4);
		waitNames(grid, "木木", "糖糖");
		pick(search, R.id.ll_comment_text, 3);
		waitNames(grid, "木木");
		View empty = search.findViewById(R.id.empty);
		assertEquals(View.GONE, empty.getVisibility());
		// Choice 3 of unit price leaves nobody, so the empty view must appear.
		pick(search, R.id.ll_unit_price, 3);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		// The empty result must leave no nickname showing at all, not even stale cells.
		assertEquals(Arrays.asList(), names(grid));
		// index 0 drops the filter and shows its title again
		pick(search, R.id.ll_unit_price, 0);
		waitNames(grid, "木木");
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("价格", ((TextView) search.findViewById(R.id.tv_unit_price)).getText().toString());
	}

	@Test
	public void opensAPersonFromTheGridTheBannerAndSearchResults() {
		MainActivity main = openMain("13900000002");
		View page = page(main, "情感倾诉");
		waitNames(page.findViewById(R.id.listView), "小雅", "林子", "晓晴", "木木", "大海", "安安", "小北", "七七", "阿宁", "可乐");
		tap(page.findViewById(R.id.listView), "林子");
		assertOpensMoments("10003");

		// Called only to wait until every banner page has a view, so the second page's view can be
		// clicked.
		banner(main, page);
		((FragmentMainItem) fragmentOf(main, page)).fragments.get(1).getView().performClick();
		assertOpensMoments("10013");

		type(main, R.id.et_search, "唱歌");
		click(main, R.id.btn_search);
		Activity search = Robolectric.buildActivity(SearchActivity.class, nextStarted()).setup().get();
		waitNames(search.findViewById(R.id.gridView), "七七", "小鹿", "石头");
		tap(search.findViewById(R.id.gridView), "小鹿");
		assertOpensMoments("10016");
	}

	private static Fragment fragmentOf(MainActivity main, View page) {
		// Matches by identity of the root view and skips null slots; when no fragment matches, the
		// test fails.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f != null && f.getView() == page) return f;
		throw new AssertionError();
	}

	/** The names on the banner's pages, once they are shown. */
	private static List<String> banner(MainActivity main, View page) {
		List<Fragment> pages = ((FragmentMainItem) fragmentOf(main, page)).fragments;
		List<String> names = new ArrayList<String>();
		waitFor(() -> {
			// Cleared on each poll so a partial pass leaves no duplicates. The poll succeeds only
			// when every banner fragment has a view, so an empty banner never succeeds.
			names.clear();
			for (Fragment f : pages)
				if (f.getView() != null) names.add(((TextView) f.getView().findViewById(R.id.tv_top_name)).getText().toString());
			return !names.isEmpty() && names.size() == pages.size();
		});
		return names;
	}
}
