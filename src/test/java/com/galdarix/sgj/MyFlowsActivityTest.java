/*
 * Robolectric tests of the screen that lists the users the signed-in account follows. Each test
 * signs in, sets up follows on the server through the inherited helpers, opens the activity and
 * waits for its adapter to reach an expected row count. Only then does it check rows, search,
 * unfollowing or the empty state. Rows are read by asking the adapter to build each view, so the
 * checks never depend on what the ListView has laid out.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The people I follow: the list, the local name filter, unfollowing, their moments, no follows. */
public class MyFlowsActivityTest extends SignedInTest {

	/** 林子 follows 阿杰 and 小雅 (again, if a test unfollowed one). */
	private void follow() {
		// Signs in before the watch calls, so both follows are made for this account.
		logIn("13900000003");
		call((a, l) -> RequestingServer.watch("10002", a, l));
		call((a, l) -> RequestingServer.watch("10001", a, l));
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.myFlowsList);
	}

	/** The row of the user, built by the adapter as the list shows it. */
	private static View row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as convertView makes the adapter inflate a fresh row for position i, so
			// the view matches that item even when the list has not laid it out.
			View row = adapter.getView(i, null, list);
			if (name.contentEquals(((TextView) row.findViewById(R.id.myflowUserName)).getText())) return row;
		}
		// Failing here instead of returning null turns a missing row into an assertion message
		// that names the user.
		throw new AssertionError("no row for " + name);
	}

	private static Activity openLoaded(int rows) {
		Activity screen = Robolectric.buildActivity(MyFlowsActivity.class).setup().get();
		// setup() takes the activity through create, start and resume, but the follow list arrives
		// asynchronously, so this polls until the adapter holds exactly the expected number of
		// rows.
		waitFor(() -> list(screen).getAdapter().getCount() == rows);
		return screen;
	}

	@Test
	public void listsMyFollowsFiltersThemByNameAndOpensTheirMoments() {
		follow();
		Activity screen = openLoaded(2);
		// Position 0 is checked through the adapter's item, which pins the order: the user with id
		// 10002 comes first.
		assertEquals("阿杰", ((OtherUser) list(screen).getAdapter().getItem(0)).getName());
		View row = row(list(screen), "小雅");
		assertEquals(View.VISIBLE, row.findViewById(R.id.myflowUserLable1).getVisibility());
		assertEquals("爱旅行", ((TextView) row.findViewById(R.id.myflowUserLable1)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_follow_item_online_status).getVisibility());

		// A one-character prefix plus the search button narrows the two rows to a single match.
		type(screen, R.id.myFlowsSearchKey, "阿");
		click(screen, R.id.btn_my_follow_seach);
		assertEquals(1, list(screen).getAdapter().getCount());
		row(list(screen), "阿杰");
		EditText key = (EditText) screen.findViewById(R.id.myFlowsSearchKey);
		// Clearing the key and firing the keyboard's search action checks that the editor action
		// filters too, and that an empty key restores every row.
		key.setText("");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(2, list(screen).getAdapter().getCount());

		// The click goes to the name view inside the row, and the started intent must carry that
		// user's id as the user_id extra.
		row(list(screen), "阿杰").findViewById(R.id.myflowUserName).performClick();
		Intent next = nextStarted();
		assertEquals(MomentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10002", next.getStringExtra("user_id"));
	}

	@Test
	public void unfollowRemovesTheRowAndTheFollow() {
		follow();
		Activity screen = openLoaded(2);
		row(list(screen), "小雅").findViewById(R.id.myflowCancel).performClick();
		// Unfollowing answers asynchronously, so the test waits for the count to drop from two to
		// one before checking which row is left.
		waitFor(() -> list(screen).getAdapter().getCount() == 1);
		row(list(screen), "阿杰");
		// The server must agree: one entry in the follow list, and the unfollowed user's info
		// reports follow as false.
		List<OtherUser> follows = (List<OtherUser>) call(RequestingServer::getUserFollowList);
		assertEquals(1, follows.size());
		assertFalse(((User) call((a, l) -> RequestingServer.getUserInfo(10001, a, l))).follow);
	}

	@Test
	public void unfollowingTwoBeforeEitherReplyRemovesBoth() {
		follow();
		Activity screen = openLoaded(2);
		// Both taps land before either server reply is handled, and afterwards both rows and both
		// follows must be gone.
		row(list(screen), "阿杰").findViewById(R.id.myflowCancel).performClick();
		row(list(screen), "小雅").findViewById(R.id.myflowCancel).performClick();
		waitFor(() -> list(screen).getAdapter().getCount() == 0);
		assertEquals(0, ((List<OtherUser>) call(RequestingServer::getUserFollowList)).size());
	}

	@Test
	public void saysSoWhenIFollowNobody() {
		// This account follows nobody, so the test waits for the empty-state text; the row count
		// would already be zero before loading finishes.
		logIn("13900000001");
		Activity screen = Robolectric.buildActivity(MyFlowsActivity.class).setup().get();
		TextView empty = (TextView) screen.findViewById(R.id.myFlowsEmpty);
		waitFor(() -> empty.getText().length() > 0);
		assertEquals("还没有关注别人", empty.getText().toString());
		assertEquals(0, list(screen).getAdapter().getCount());
	}
}
