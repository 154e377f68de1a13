/*
 * Checks the system message list against messages the backend creates from real group and gift
 * actions: helpers switch the acting user with as, perform the action through RequestingServer,
 * then switch to the receiver and open SystemMessageActivity. openMessages stores the list view in
 * a field that adapter, item and shown read, so it must run before them. Rows are found by their
 * text rather than by position, their buttons are clicked directly, and waitFor covers the
 * asynchronous request each click starts.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.bean.SystemMessageData;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.view.multicolumn.ListViewPullToRefreshView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemMessagesTest extends GroupsBase {
	/**
	 * Set by openMessages; null until then.
	 */
	private ListView list;

	private SystemMessageActivity openMessages() {
		SystemMessageActivity screen = open(SystemMessageActivity.class, new Intent());
		list = (ListView) screen.findViewById(R.id.lv_sysmsg);
		// The list starts empty while the first request runs.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return screen;
	}

	private BaseAdapter adapter() {
		return (BaseAdapter) list.getAdapter();
	}

	private SystemMessageData item(int position) {
		return (SystemMessageData) adapter().getItem(position);
	}

	/** The laid-out row whose text view shows the text. */
	private View shown(int textId, String text) {
		// Only rows currently laid out as children are searched, so a row scrolled out of view is
		// not found and the method throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(text(list.getChildAt(i), textId))) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** Ajie's groups, each joined by Xiaoya and then dissolved: a type-60 message each for her. */
	private void dissolved(String... names) {
		as(AJIE);
		List<Group> groups = new ArrayList<Group>();
		for (String name : names) {
			Group g = create(name);
			call((a, l) -> RequestingServer.updateGroup(a, g.getGroupId(), null, null, null, null, null, "false", l));
			groups.add(g);
		}
		as(XIAOYA);
		// Every group gets the second user as a member before the owner deletes it.
		for (Group g : groups) call((a, l) -> RequestingServer.applyInGroup(a, g.getGroupId(), l));
		as(AJIE);
		for (Group g : groups) call((a, l) -> RequestingServer.delGroup(a, g.getGroupId(), l));
	}

	private void invites(Group group, String userId) {
		call((a, l) -> RequestingServer.inviteUserToGroup(a, group.getGroupId(), Collections.singletonList(userId), l));
	}

	@Test
	public void listsMyMessagesNewestFirstReloadsAndPages() {
		// 21 groups, one more than a page of 20: the first page holds the 20 newest, from 解散21
		// down to 解散2, and the footer pull brings 解散1 as item 20.
		String[] names = new String[21];
		for (int i = 0; i < names.length; i++) names[i] = "解散" + (i + 1);
		dissolved(names);
		as(XIAOYA);
		// Set non-zero so the check below shows that opening the screen resets it.
		DemoHXSDKHelper.msgNum = 3;
		SystemMessageActivity screen = openMessages();
		assertEquals(0, DemoHXSDKHelper.msgNum);
		waitFor(() -> adapter().getCount() == 20);
		assertEquals("群「解散21」已被群主解散", item(0).content);
		assertEquals("60", item(0).type);

		View pullView = screen.findViewById(R.id.lstv_ptrv_sysmsg);
		pull(pullView, ListViewPullToRefreshView.OnFooterRefreshListener.class);
		waitFor(() -> adapter().getCount() > 20);
		assertEquals("群「解散1」已被群主解散", item(20).content);

		// After a 22nd message, the header pull reloads from the first page, so the count returns
		// to 20 with the new message on top.
		dissolved("解散22");
		as(XIAOYA);
		pull(pullView, ListViewPullToRefreshView.OnHeaderRefreshListener.class);
		waitFor(() -> adapter().getCount() == 20 && item(0).content.equals("群「解散22」已被群主解散"));
	}

	@Test
	public void answersInvitationsAgreeingJoinsTheGroupAndRejectingDoesNot() {
		// as returns the id of the user it switches to, used as the invitee.
		String me = as(XIAOYA);
		as(LINZI);
		Group first = create("邀请甲");
		invites(first, me);
		as(AJIE);
		invites(create("邀请乙"), me);
		as(XIAOYA);
		openMessages();
		// Agreeing replaces the buttons with a status label, joins the group and makes the head
		// icon open that group's settings as a member.
		shown(R.id.tv_msg_content, "邀请你加入群「邀请甲」").findViewById(R.id.btn_agree).performClick();
		waitFor(() -> "已同意".equals(text(shown(R.id.tv_msg_content, "邀请你加入群「邀请甲」"), R.id.tv_status)));
		View agreed = shown(R.id.tv_msg_content, "邀请你加入群「邀请甲」");
		assertEquals(View.GONE, agreed.findViewById(R.id.btn_agree).getVisibility());
		assertEquals(1, myGroups("邀请甲").size());
		agreed.findViewById(R.id.iv_head_icon).performClick();
		Intent settings = nextStarted();
		assertEquals(GroupSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(first.getGroupId(), settings.getStringExtra("groupId"));
		assertTrue(settings.getBooleanExtra("isGroupMember", false));

		// Rejecting leaves the user out of the second group.
		shown(R.id.tv_msg_content, "邀请你加入群「邀请乙」").findViewById(R.id.btn_reject).performClick();
		waitFor(() -> "已拒绝".equals(text(shown(R.id.tv_msg_content, "邀请你加入群「邀请乙」"), R.id.tv_status)));
		assertTrue(myGroups("邀请乙").isEmpty());
	}

	@Test
	public void answersApplicationsToMyGroupAgreeingAddsTheApplicant() {
		as(XIAOYA);
		Group group = create("申请测试");
		// Two users apply to the same group; the owner then answers each row, found by the
		// applicant shown as its title.
		for (String applicant : new String[] { AJIE, LINZI }) {
			as(applicant);
			call((a, l) -> RequestingServer.applyInGroup(a, group.getGroupId(), l));
		}
		as(XIAOYA);
		openMessages();
		shown(R.id.tv_title, "阿杰").findViewById(R.id.btn_agree).performClick();
		waitFor(() -> "已同意".equals(text(shown(R.id.tv_title, "阿杰"), R.id.tv_status)));
		shown(R.id.tv_title, "林子").findViewById(R.id.btn_reject).performClick();
		waitFor(() -> "已拒绝".equals(text(shown(R.id.tv_title, "林子"), R.id.tv_status)));
		Group now = (Group) call((a, l) -> RequestingServer.getGroup(a, group.getGroupId(), l));
		// Only the agreed applicant joins, so the group holds the owner and that one member,
		// second in the list.
		assertEquals(2, now.getGroupMemberList().size());
		assertEquals("10002", now.getGroupMemberList().get(1).getUserId());

		as(AJIE);
		// The accepted applicant in turn receives a type "120" message whose remark carries the
		// group id.
		SystemMessageData approved = messages().get(0);
		assertEquals("120", approved.type);
		assertEquals(group.getGroupId(), approved.remark);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void showsAReceivedGiftAndEachRowKeepsOnlyItsOwnButtons() {
		String me = as(XIAOYA);
		as(LINZI);
		invites(create("礼物旁"), me);
		String giver = as(AJIE);
		// The giver is credited first so the gift can be paid for; the first gift in the list is
		// sent.
		backend.credit(giver, "100");
		Gift gift = ((List<Gift>) call(RequestingServer::getGiftList)).get(0);
		call((a, l) -> RequestingServer.givenGift(a, me, gift.getGiftId(), null, l));
		as(XIAOYA);
		openMessages();
		// The gift message, type "110", is newer than the invitation, type "10", so it comes
		// first.
		assertEquals("110", item(0).type);
		assertEquals("10", item(1).type);
		View row = list.getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.btn_agree).getVisibility());
		row.findViewById(R.id.btn_view_gift).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("阿杰送了你一个" + gift.getName(), text(popup, R.id.tv_popup_gift_title));
		assertEquals("价值：" + gift.getPrice() + "元", text(popup, R.id.tv_popup_gift_value));
		assertEquals(gift.getBigImagePath(), popup.findViewById(R.id.iv_popup_gift_image).getTag(R.id.image_loader_url));

		// Recycling check: the gift row is drawn into the view of the invitation row, so that
		// row's buttons and status must be hidden, and drawing the invitation back into it must
		// hide the gift button and show agree again.
		View recycled = adapter().getView(0, adapter().getView(1, null, list), list);
		for (int id : new int[] { R.id.btn_agree, R.id.btn_reject, R.id.tv_status }) {
			assertEquals(View.GONE, recycled.findViewById(id).getVisibility());
		}
		recycled = adapter().getView(1, recycled, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.btn_view_gift).getVisibility());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.btn_agree).getVisibility());
	}

	@Test
	public void deletesAMessageForGood() {
		dissolved("删除测试");
		as(XIAOYA);
		SystemMessageActivity screen = openMessages();
		int before = adapter().getCount();
		shown(R.id.tv_msg_content, "群「删除测试」已被群主解散").findViewById(R.id.btn_delete).performClick();
		waitFor(() -> "删除成功".equals(lastToast()));
		assertEquals(before - 1, adapter().getCount());
		// The kept reference lets the wait detect that the header pull replaced the items; after
		// the reload no row mentions the deleted group, so the delete reached the server.
		SystemMessageData first = item(0);
		pull(screen.findViewById(R.id.lstv_ptrv_sysmsg), ListViewPullToRefreshView.OnHeaderRefreshListener.class);
		waitFor(() -> item(0) != first);
		for (int i = 0; i < adapter().getCount(); i++) {
			assertFalse(item(i).content.contains("删除测试"));
		}
	}
}
