package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.galdarix.sgj.adapter.DiscoveryGroupAdapter;
import com.galdarix.sgj.adapter.InvitationAdapter;
import com.galdarix.sgj.adapter.MyGroupAdapter;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.bean.SystemMessageData;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.db.GroupNotDisturbHelper;
import com.galdarix.sgj.fragment.FragmentMyGroup;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.view.multicolumn.MulticolumPullToRefreshView;
import com.galdarix.sgj.wheeldialog.Select;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

public class GroupsTest extends GroupsBase {

	/** Reaches the group's settings as a member does: 我的群, the group's chat, the chat's header button. */
	private GroupSettingActivity openSettings(Group group) {
		GroupActivity groups = open(GroupActivity.class, new Intent());
		// Taps the row in the 我的群 list whose name text matches, which starts the group's chat.
		tap((ViewGroup) groups.fragments.get(0).getView().findViewById(R.id.listView), R.id.tv_group_name, group.getName());
		ChatActivity chat = open(ChatActivity.class, nextStarted());
		click(chat, R.id.btn_right_text);
		GroupSettingActivity screen = open(GroupSettingActivity.class, nextStarted());
		// The name appears only once the settings screen has loaded the group, so later clicks act
		// on loaded data.
		waitFor(() -> group.getName().equals(text(screen, R.id.tv_group_game)));
		return screen;
	}

	private Group group(String groupId) {
		// A missing or dissolved group comes back as something other than a Group, which maps to
		// null for `assertNull` after dissolving.
		Object g = call((a, l) -> RequestingServer.getGroup(a, groupId, l));
		return g instanceof Group ? (Group) g : null;
	}

	/** The screen's pending request answered RESULT_OK with the data. */
	private static void answer(Activity screen, Intent request, Intent data) {
		// Delivers the result to the screen's onActivityResult as if the started screen had
		// returned RESULT_OK.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
	}

	private static void searchIn(Fragment tab, String keyword) {
		((TextView) tab.getView().findViewById(R.id.et_search)).setText(keyword);
		tab.getView().findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void myGroupsListsMyGroupsWithTheirChatSummaryAndFiltersBySearch() {
		as(XIAOYA);
		Group books = create("读书会");
		create("跑步团");
		// One text message is sent to the reading group's chat id, so its row has a count and a
		// last message to show.
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setReceipt(books.getHxIdOfGroup());
		msg.addBody(new TextMessageBody("大家好"));
		EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
			public void onSuccess() {
			}

			public void onProgress(int progress, String status) {
			}

			public void onError(int code, String error) {
			}
		});

		GroupActivity screen = open(GroupActivity.class, new Intent());
		Fragment mine = screen.fragments.get(0);
		MyGroupAdapter groups = field(mine, "adapter");
		// The list loads asynchronously; waiting for both created groups keeps the row lookups
		// from racing it.
		waitFor(() -> groups.getCount() == 2);
		View row = row(groups, R.id.tv_group_name, "读书会");
		assertEquals("[1条] 大家好", text(row, R.id.tv_msg_count_and_last));
		assertFalse(text(row, R.id.tv_time).isEmpty());
		// With the creator as the only member, the row reads 1/1.
		assertEquals("1/1", text(row, R.id.tv_online_status));
		ViewGroup list = (ViewGroup) mine.getView().findViewById(R.id.listView);
		waitFor(() -> find(list, R.id.tv_msg_count_and_last, "[1条] 大家好") != null);
		// its messages cleared, the group's shown row is redrawn without them
		EMChatManager.getInstance().clearConversation(books.getHxIdOfGroup());
		// The broadcast makes the fragment redraw its shown rows from the now-empty conversation.
		screen.sendBroadcast(new Intent(FragmentMyGroup.ACTION_MSG));
		waitFor(() -> find(list, R.id.tv_msg_count_and_last, "[1条] 大家好") == null);

		searchIn(mine, "跑步");
		waitFor(() -> groups.getCount() == 1 && groups.getItem(0).getName().equals("跑步团"));
	}

	@Test
	public void discoversGroupsByPagesJoinsOrAppliesAndShowsAReadOnlyDetail() {
		as(LINZI);
		// Eleven groups share one search prefix, so the first page shows 10 and only the footer
		// pull brings in the eleventh.
		for (int i = 1; i <= 11; i++) {
			create("分页群" + i);
		}
		String me = as(XIAOYA);
		GroupActivity screen = open(GroupActivity.class, new Intent());
		click(screen, R.id.btn_discovery_group);
		Fragment discovery = screen.fragments.get(1);
		DiscoveryGroupAdapter groups = field(discovery, "adapter");
		searchIn(discovery, "分页群");
		waitFor(() -> groups.getCount() == 10);
		pull(discovery.getView().findViewById(R.id.pull_refresh_view),
				MulticolumPullToRefreshView.OnFooterRefreshListener.class);
		waitFor(() -> groups.getCount() == 11);

		searchIn(discovery, "一起");
		waitFor(() -> groups.getCount() == 1);
		row(groups, R.id.tv_group_name, "一起听歌").findViewById(R.id.btn_apply_join_group).performClick();
		waitFor(() -> "已申请，等待审核".equals(lastToast()));
		// Applying to this group puts it straight into my groups, even though the toast says it
		// awaits review.
		assertEquals(1, myGroups("一起听歌").size());

		ShadowToast.reset();
		searchIn(discovery, "周末");
		waitFor(() -> groups.getCount() == 1);
		String travelId = groups.getItem(0).getGroupId();
		View travel = row(groups, R.id.tv_group_name, "周末去旅行");
		travel.findViewById(R.id.btn_apply_join_group).performClick();
		waitFor(() -> "已申请，等待审核".equals(lastToast()));
		// The same toast for this group leaves it out of my groups, so this one waits for
		// approval.
		assertTrue(myGroups("周末去旅行").isEmpty());

		travel.findViewById(R.id.btn_group_detail).performClick();
		Intent detail = nextStarted();
		assertEquals(travelId, detail.getStringExtra("groupId"));
		// The default is true, so this passes only if the intent carries an explicit false.
		assertFalse(detail.getBooleanExtra("isGroupMember", true));
		GroupSettingActivity readOnly = open(GroupSettingActivity.class, detail);
		waitFor(() -> "周末去旅行".equals(text(readOnly, R.id.tv_group_game)));
		assertEquals("群详情", text(readOnly, R.id.header_title));
		// Opened by a non-member, the avatar, nickname, invite and leave rows are all hidden.
		for (int id : new int[] { R.id.rl_avater, R.id.rl_group_nickname, R.id.rl_invite_to_join, R.id.btn_group_del_exit }) {
			assertEquals(View.GONE, readOnly.findViewById(id).getVisibility());
		}

		as(AJIE);
		// AJIE, the account that receives the application, sees it first, as type 40, naming the
		// applicant and the group.
		SystemMessageData application = messages().get(0);
		assertEquals("40", application.type);
		assertEquals(me, application.triggerUserId);
		assertEquals(travelId, application.remark);
	}

	@Test
	public void createsAGroupWithMeAsOwnerAndInvitesEachPickedPerson() {
		String me = as(XIAOYA);
		AddGroupActivity add = open(AddGroupActivity.class, new Intent());
		// Creating with no name shows a toast, and the unchanged request count proves nothing
		// reached the server.
		int requests = backend.requestCount();
		click(add, R.id.btn_create_group);
		assertEquals("请输入群名称", lastToast());
		assertEquals(requests, backend.requestCount());

		GridView grid = (GridView) add.findViewById(R.id.gridView1);
		// The grid's first item opens the person picker.
		grid.performItemClick(null, 0, 0);
		Intent pick = nextStarted();
		assertEquals(InvitationActivity.class.getName(), pick.getComponent().getClassName());
		InvitationActivity picker = open(InvitationActivity.class, pick);
		InvitationAdapter people = field(picker, "adapter");
		waitFor(() -> people.getCount() >= 2);
		row(people, R.id.tv111, "阿杰").findViewById(R.id.btn_shenq2).performClick();
		row(people, R.id.tv111, "林子").findViewById(R.id.btn_shenq2).performClick();
		assertEquals("已邀请", ((Button) row(people, R.id.tv111, "阿杰").findViewById(R.id.btn_shenq2)).getText());
		View confirm = ((HeaderBar) picker.findViewById(R.id.header)).getRightBtn();
		assertEquals(View.VISIBLE, confirm.getVisibility());
		confirm.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's own result intent is handed back to the create screen, as a real return
		// would do.
		answer(add, pick, shadowOf(picker).getResultIntent());
		// The two picked people bring the grid to 3 items.
		assertEquals(3, grid.getAdapter().getCount());

		type(add, R.id.search_qun, "新建的群");
		click(add, R.id.btn_create_group);
		waitFor(add::isFinishing);
		assertEquals("创建群成功", lastToast());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		Group created = myGroups("新建的群").get(0);
		assertEquals(me, created.getUserId());
		// Each invitee, logged in in turn, finds a type 10 invitation from me for the new group.
		for (String invitee : new String[] { AJIE, LINZI }) {
			as(invitee);
			SystemMessageData invitation = messages().get(0);
			assertEquals("10", invitation.type);
			assertEquals(created.getGroupId(), invitation.remark);
			assertEquals(me, invitation.triggerUserId);
		}
	}

	@Test
	public void invitesFromTheSettingsOneInvitationPerTap() {
		as(AJIE);
		Group group = create("邀请测试");
		joins(group, XIAOYA);
		as(AJIE);
		GroupSettingActivity settings = openSettings(group);
		click(settings, R.id.rl_invite_to_join);
		Intent intent = nextStarted();
		assertEquals(group.getGroupId(), intent.getStringExtra("groupId"));
		InvitationActivity invite = open(InvitationActivity.class, intent);
		// Opened with a group id, the picker sends an invitation on each tap, so no confirm button
		// is shown.
		assertEquals(View.GONE, ((HeaderBar) invite.findViewById(R.id.header)).getRightBtn().getVisibility());
		InvitationAdapter people = field(invite, "adapter");
		waitFor(() -> people.getCount() >= 1);
		// XIAOYA is already a member and is not offered.
		for (OtherUser person : people.getItemList()) assertNotEquals("小雅", person.getName());
		row(people, R.id.tv111, "林子").findViewById(R.id.btn_shenq2).performClick();
		waitFor(() -> "邀请成功".equals(lastToast()));
		Button again = (Button) row(people, R.id.tv111, "林子").findViewById(R.id.btn_shenq2);
		assertEquals("已邀请", again.getText());
		int requests = backend.requestCount();
		again.performClick();
		// A second tap on an already invited person sends no request.
		assertEquals(requests, backend.requestCount());

		as(LINZI);
		SystemMessageData invitation = messages().get(0);
		assertEquals("10", invitation.type);
		assertEquals(group.getGroupId(), invitation.remark);
	}

	@Test
	public void theOwnerRenamesChangesAvatarAndPartitionPinsRemovesAMemberAndDissolves() throws Exception {
		String owner = as(AJIE);
		Group group = create("设置测试");
		joins(group, LINZI);
		as(AJIE);
		GroupSettingActivity settings = openSettings(group);
		assertEquals("解散该群", text(settings, R.id.btn_group_del_exit));
		// The pin cost is shown beforehand, and it is the 10.00 charged later.
		assertEquals("10.00元", text(settings, R.id.tv_yuan));

		click(settings, R.id.rl_group_game);
		Intent edit = nextStarted();
		assertEquals(ModifyInformationActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("设置测试", edit.getStringExtra("content"));
		answer(settings, edit, new Intent().putExtra("content", "新群名"));
		waitFor(() -> "新群名".equals(text(settings, R.id.tv_group_game)));
		assertEquals("新群名", group(group.getGroupId()).getName());

		click(settings, R.id.rl_group_partition);
		// The partition wheel is created by the click, so its field is polled until it exists.
		waitFor(() -> field(settings, "select") != null);
		Select partition = field(settings, "select");
		// Submitting the wheel's default choice sets the partition to 交友.
		partition.getBtn_submit().performClick();
		waitFor(() -> "交友".equals(text(settings, R.id.tv_group_partition)));
		assertEquals("交友", group(group.getGroupId()).getCatalogName());

		click(settings, R.id.rl_avater);
		Intent select = nextStarted();
		assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
		// The gallery: under Robolectric the camera intent's file uri cannot be turned into a media uri.
		answer(settings, select, new Intent().putExtra("value", "1"));
		Intent gallery = nextStarted();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The picked image is written to the app's cache dir, so the gallery reply points at a
		// real file.
		String picked = ctx.getCacheDir() + "/picked.png";
		writeImage(picked);
		answer(settings, gallery, new Intent().setData(Uri.fromFile(new java.io.File(picked))));
		Intent crop = nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("JPEG", crop.getStringExtra("outputFormat"));
		// A file is written at the crop's output path, so the crop reply finds an image to upload.
		writeImage(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		answer(settings, crop, new Intent());
		// Waits until the screen's loaded group has a non-empty head image path, which the upload
		// sets.
		waitFor(() -> !"".equals(field(settings, "data") == null ? "" : ((Group) field(settings, "data")).getHeadImagePath()));
		assertTrue(group(group.getGroupId()).getHeadImagePath().startsWith(backend.url() + "/files/"));

		click(settings, R.id.rl_group_top);
		Intent confirm = nextStarted();
		// The first confirm fails for lack of money. After a credit of 25 and the 10.00 pin, 15.00
		// is left, so the owner had 0 before the credit.
		assertEquals("置顶需花费10.00元，确定置顶吗？", confirm.getStringExtra("msg"));
		answer(settings, confirm, new Intent());
		waitFor(() -> "余额不足，请先充值".equals(lastToast()));
		backend.credit(owner, "25");
		click(settings, R.id.rl_group_top);
		answer(settings, nextStarted(), new Intent());
		waitFor(() -> "已置顶".equals(lastToast()));
		assertEquals("true", group(group.getGroupId()).getIsTop());
		assertEquals("15.00", ((User) call(RequestingServer::getMyInfo)).rmbCount);

		GridView members = (GridView) settings.findViewById(R.id.gridView1);
		// A long press on grid position 1 targets LINZI, as the confirm message shows.
		members.getOnItemLongClickListener().onItemLongClick(members, null, 1, 1);
		Intent remove = nextStarted();
		assertEquals("确定将林子移出本群吗？", remove.getStringExtra("msg"));
		// The position the request carried is returned, so the screen removes that member.
		answer(settings, remove, new Intent().putExtra("position", remove.getIntExtra("position", -1)));
		waitFor(() -> "已删除该成员".equals(lastToast()));
		assertEquals(1, members.getAdapter().getCount());
		assertEquals(1, group(group.getGroupId()).getGroupMemberList().size());

		click(settings, R.id.btn_group_del_exit);
		waitFor(settings::isFinishing);
		assertEquals("解散成功", lastToast());
		assertNull(group(group.getGroupId()));
		// opened again from the group's chat, the dissolved group does not load and its buttons do nothing
		GroupSettingActivity gone = open(GroupSettingActivity.class, new Intent().putExtra("groupId", group.getGroupId()));
		waitFor(() -> "该群不存在或已解散".equals(lastToast()));
		click(gone, R.id.rl_group_top);
		click(gone, R.id.btn_group_del_exit);
		assertFalse(gone.isFinishing());
	}

	/**
	 * A 40×40 PNG is enough to pass as a picked or cropped image; PNG ignores the quality value of
	 * 100.
	 */
	private static void writeImage(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void aMemberSetsANicknameMutesTheGroupAndLeaves() {
		// `joins` ends logged in as XIAOYA, so the settings open as a plain member.
		as(LINZI);
		Group group = create("成员测试");
		joins(group, XIAOYA);
		GroupSettingActivity settings = openSettings(group);
		assertEquals("退出该群", text(settings, R.id.btn_group_del_exit));
		// Pinning is an owner's action, so its row is hidden for a member.
		assertEquals(View.GONE, settings.findViewById(R.id.rl_group_top).getVisibility());

		click(settings, R.id.rl_group_nickname);
		Intent edit = nextStarted();
		assertEquals("我在本群的昵称", edit.getStringExtra("title"));
		answer(settings, edit, new Intent().putExtra("content", "小雅雅"));
		waitFor(() -> "小雅雅".equals(text(settings, R.id.tv_group_nickname)));
		assertEquals("小雅雅", group(group.getGroupId()).getNicknameInGroup());

		((Switch) settings.findViewById(R.id.sw)).setChecked(true);
		// Flipping the switch writes the mute straight to the local GroupNotDisturbHelper store.
		assertTrue(GroupNotDisturbHelper.isNotDisturb(settings, group.getGroupId()));
		// A second settings screen reads the mute back from that store.
		GroupSettingActivity again = openSettings(group);
		assertTrue(((Switch) again.findViewById(R.id.sw)).isChecked());
		// reading and toggling the mute leave no database open
		for (SQLiteDatabase db : ReflectionHelpers.<List<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases"))
			assertFalse(db.getPath(), db.isOpen() && db.getPath().endsWith(GroupNotDisturbHelper.BD));

		click(again, R.id.btn_group_del_exit);
		waitFor(again::isFinishing);
		assertEquals("已退出该群", lastToast());
		// After leaving, the group no longer appears in my groups on the server.
		assertTrue(myGroups("成员测试").isEmpty());
	}
}
