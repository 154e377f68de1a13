/*
 * Tests chat screens as the AJIE account, with XIAOYA's messages sent through asPeer. It covers
 * text chat order and unread counts, the balance and busy checks before a chat opens, and the 60 s
 * try-talk limit. It also covers a group message showing in the group list, and file messages that
 * download and open or, on a failed download, delete the partial file.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.galdarix.sgj.http.RequestingServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Text chat and try talk from the moments page, group chat from my groups, chat files. */
public class ChatTest extends ChatTestBase {

	private static void send(Activity chat, String text) {
		((TextView) chat.findViewById(R.id.et_message)).setText(text);
		click(chat, R.id.btn_send);
	}

	private static List<String> shown(Activity chat) {
		ListView list = (ListView) chat.findViewById(R.id.lv_messages);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row afresh with no recycled view and reads it as a TextView, so the list
			// need not be laid out.
			texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return texts;
	}

	private static List<String> texts(EMConversation conversation) {
		List<String> texts = new ArrayList<String>();
		// Every message here is read as a text body.
		for (EMMessage m : conversation.getAllMessages()) texts.add(((TextMessageBody) m.getBody()).getMessage());
		return texts;
	}

	private void peerSends(EMMessage.Type type, Object body) {
		// Runs as XIAOYA sending to AJIE's chat id; a TXT body is built from the string, and any
		// other type takes the given FileMessageBody.
		asPeer(XIAOYA, AJIE, () -> {
			EMMessage message = EMMessage.createSendMessage(type);
			message.addBody(type == EMMessage.Type.TXT ? new TextMessageBody((String) body) : (FileMessageBody) body);
			message.setReceipt(hxId(AJIE));
			hx.sendMessage(message, null);
		});
	}

	private Activity chatWithXiaoya() {
		return start(ChatTextActivity.class, new Intent().putExtra("name", "小雅").putExtra("uId", XIAOYA_ID)
				.putExtra("userId", hxId(XIAOYA))).get();
	}

	@Test
	public void textChatFromTheMomentsPageKeepsTheMessagesInOrder() {
		logIn(AJIE);
		topUp(AJIE, "10");
		// Clears the earlier conversation so only this test's messages are compared.
		hx.clearConversation(hxId(XIAOYA));
		click(moments(XIAOYA_ID, "小雅"), R.id.moments_text_type_btn);
		Intent intent = nextStarted();
		assertEquals(ChatTextActivity.class.getName(), intent.getComponent().getClassName());
		// The default is true, so the assertion needs the extra to be present and false.
		assertFalse(intent.getBooleanExtra("is_try_talk", true));
		Activity chat = start(ChatTextActivity.class, intent).get();

		send(chat, "你好");
		send(chat, "在吗");
		assertEquals(java.util.Arrays.asList("你好", "在吗"), shown(chat));
		assertEquals(java.util.Arrays.asList("你好", "在吗"), texts(hx.getConversation(hxId(XIAOYA))));

		peerSends(EMMessage.Type.TXT, "在的");
		waitFor(() -> shown(chat).size() == 3);
		assertEquals("在的", shown(chat).get(2));
		// With the chat screen open, the peer's message arrives already read.
		assertEquals(0, hx.getConversation(hxId(XIAOYA)).getUnreadMsgCount());
		chatLogin(XIAOYA);
		// Seen from XIAOYA's login, both of AJIE's messages count as unread; AJIE is logged back
		// in after.
		assertEquals(2, hx.getConversation(hxId(AJIE)).getUnreadMsgCount());
		chatLogin(AJIE);
	}

	@Test
	public void noChatOpensWhenTheBalanceIsShortOrThePersonIsBusy() {
		logIn(AJIE);
		MomentsActivity page = moments(XIAOYA_ID, "小雅");
		click(page, R.id.moments_text_type_btn);
		// Without a top-up, the text chat is refused for the balance.
		waitFor(() -> "余额不足，请先充值".equals(lastToast()));

		topUp(AJIE, "10");
		// XIAOYA opening a record with another user makes her busy; the record is ended at the end
		// of the test.
		String recordId = api(XIAOYA, "chat/chatStart", "userId", "10003", "type", "20").getAsJsonObject("data")
				.get("chatChargeRecordId").getAsString();
		click(page, R.id.moments_text_type_btn);
		waitFor(() -> page.getString(R.string.ta_is_busy).equals(lastToast()));
		// The busy refusal starts no screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		api(XIAOYA, "chat/chatEnd", "chatChargeRecordId", recordId, "type", "20");
	}

	@Test
	public void tryTalkOpensTheChatAndEndsItAfterSixtySeconds() {
		logIn(AJIE);
		click(moments(XIAOYA_ID, "小雅"), R.id.moments_try_talk);
		Intent intent = nextStarted();
		assertTrue(intent.getBooleanExtra("is_try_talk", false));
		Activity chat = start(ChatTextActivity.class, intent).get();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.tv_timer).getVisibility());

		// At 59 s the chat is still open; the 60th second ends it with a toast.
		later(59);
		assertFalse(chat.isFinishing());
		later(1);
		assertTrue(chat.isFinishing());
		assertEquals("试聊时间到", lastToast());
	}

	@Test
	public void aMessageSentInAGroupChatShowsInMyGroups() {
		logIn(AJIE);
		ActivityController<GroupActivity> groups = start(GroupActivity.class, new Intent());
		// The first fragment lists the user's own groups.
		Fragment mine = groups.get().fragments.get(0);
		tap((ViewGroup) mine.getView().findViewById(R.id.listView), R.id.tv_group_name, "周末去旅行");
		Intent intent = nextStarted();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("chatType", 0));

		Activity chat = start(ChatActivity.class, intent).get();
		send(chat, "周六几点集合？");
		chat.finish();
		// Pausing and resuming the group screen lets it refresh after the chat closes.
		groups.pause().resume();
		waitFor(() -> {
			later(1);
			View row = find(mine.getView(), R.id.tv_group_name, "周末去旅行");
			while (row.findViewById(R.id.tv_msg_count_and_last) == null) row = (View) row.getParent();
			// The row's last-message text must end with the sent text, and the row must show a
			// time.
			return text(row, R.id.tv_msg_count_and_last).endsWith("周六几点集合？") && !text(row, R.id.tv_time).isEmpty();
		});
	}

	@Test
	public void aFileInTheChatDownloadsAndOpens() throws Exception {
		logIn(AJIE);
		File notes = File.createTempFile("notes", ".txt");
		Files.write(notes.toPath(), "周六九点集合".getBytes(StandardCharsets.UTF_8));
		// Uploads the file through the app's own call; the first entry of the answer list is its
		// URL.
		String url = ((List<?>) call((a, l) -> RequestingServer.uploadFile(a, Collections.singletonList(notes.getPath()), "10", l)))
				.get(0).toString();
		peerSends(EMMessage.Type.FILE, new FileMessageBody("notes.txt", url));
		Activity chat = chatWithXiaoya();
		waitFor(() -> shown(chat).contains("[文件] notes.txt"));

		ListView list = (ListView) chat.findViewById(R.id.lv_messages);
		int position = shown(chat).indexOf("[文件] notes.txt");
		// Clicking the file row should open the download screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent open = nextStarted();
		assertEquals(ShowNormalFileActivity.class.getName(), open.getComponent().getClassName());
		Activity download = start(ShowNormalFileActivity.class, open).get();

		// Once downloaded, the file is opened with ACTION_VIEW as text/plain and the download
		// screen finishes.
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("周六九点集合", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
		assertTrue(download.isFinishing());
	}

	@Test
	public void aFailedDownloadRemovesThePartialFile() throws Exception {
		logIn(AJIE);
		// The test expects the download of the file at this URL to fail.
		peerSends(EMMessage.Type.FILE, new FileMessageBody("gone.txt", backend.url() + "/files/gone.txt"));
		waitFor(() -> hx.getConversation(hxId(XIAOYA)).getLastMessage() != null);
		FileMessageBody body = (FileMessageBody) hx.getConversation(hxId(XIAOYA)).getLastMessage().getBody();
		File partial = new File(body.getLocalUrl());
		partial.getParentFile().mkdirs();
		// Three bytes at the message's local path stand for a partly downloaded file.
		Files.write(partial.toPath(), new byte[] { 1, 2, 3 });

		Activity download = start(ShowNormalFileActivity.class, new Intent().putExtra("msgbody", body)).get();
		waitFor(() -> download.isFinishing());
		assertFalse(partial.exists());
		// A failed download deletes that file and shows a toast with the failure prefix.
		assertTrue(lastToast().startsWith("文件下载失败："));
	}
}
