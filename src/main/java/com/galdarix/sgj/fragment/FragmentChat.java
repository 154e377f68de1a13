/*
 * Reads one conversation from EMChatManager and shows all its messages, rereading the whole list
 * on every refresh rather than appending to it. refresh runs after setup, on each resume, on the
 * SDK's new-message broadcast and after a send succeeds. Each time it resets the unread count and
 * scrolls to the newest message. The arguments must be set before the fragment is attached,
 * because onActivityCreated reads them with no null check. The receiver is registered there
 * against the host Activity and removed in onDestroy.
 */
package com.galdarix.sgj.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.galdarix.sgj.R;
import com.galdarix.sgj.ShowNormalFileActivity;
import com.galdarix.sgj.util.Utiles;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天：与一个人（参数 toChatUsername 为对方聊天账号）或一个群（chatType 为 2，toChatUsername 为群的聊天 id）
 * 的消息列表、输入框和发送；点文件消息下载并打开
 */
public class FragmentChat extends Fragment implements View.OnClickListener {
	private String toChatUsername;
	private boolean isGroup;
	private EMConversation conversation;
	/**
	 * Starts empty so the adapter can count before the first refresh; refresh replaces it with the
	 * conversation's list.
	 */
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	private ListView listView;
	private EditText et_message;
	private MessageAdapter adapter;

	/** 收到新消息时重画，并把看到的消息记为已读 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	public static FragmentChat newInstance() {
		return new FragmentChat();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		toChatUsername = bundle.getString("toChatUsername");
		// Only chatType 2 means a group; a missing value defaults to 1, a one-to-one chat.
		isGroup = bundle.getInt("chatType", 1) == 2;
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);

		View v = getView();
		listView = (ListView) v.findViewById(R.id.lv_messages);
		et_message = (EditText) v.findViewById(R.id.et_message);
		v.findViewById(R.id.btn_send).setOnClickListener(this);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EMMessage message = messages.get(position);
				if (message.getType() == EMMessage.Type.FILE) {
					startActivity(new Intent(getActivity(), ShowNormalFileActivity.class).putExtra("msgbody",
							(FileMessageBody) message.getBody()));
				}
			}
		});
		getActivity().registerReceiver(receiver,
				new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
		// Fills the list once the adapter exists; the guard in refresh makes any earlier call do
		// nothing.
		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroy() {
		try {
			// Unregistering a receiver that was never registered throws, which happens if
			// onActivityCreated did not run; the catch lets onDestroy finish.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void refresh() {
		// The adapter is set in onActivityCreated, so a refresh before that returns without
		// touching the still-null views.
		if (adapter == null) {
			return;
		}
		conversation.resetUnreadMsgCount();
		messages = conversation.getAllMessages();
		adapter.notifyDataSetChanged();
		// Scrolls to the newest row: with 5 messages this selects index 4.
		listView.setSelection(messages.size() - 1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_send) {
			String text = et_message.getText().toString().trim();
			// The text is trimmed first, so text of only spaces is not sent.
			if (text.length() == 0) {
				return;
			}
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			// Without this, the message goes as a one-to-one chat to the id set by setReceipt.
			if (isGroup) {
				message.setChatType(EMMessage.ChatType.GroupChat);
			}
			message.addBody(new TextMessageBody(text));
			message.setReceipt(toChatUsername);
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
				@Override
				public void onSuccess() {
					// The send callbacks post to the UI thread because refresh and the toast touch
					// views.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							refresh();
						}
					});
				}

				@Override
				public void onError(int code, String error) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Utiles.getToast(getActivity(), getString(R.string.send_fail)).show();
						}
					});
				}

				@Override
				public void onProgress(int progress, String status) {
				}
			});
			// The box is cleared as soon as the send is handed to the SDK, before its result
			// arrives.
			et_message.setText("");
		}
	}

	/** 一条消息一行：自己发的靠右，收到的靠左；文件消息显示文件名 */
	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(getActivity()).inflate(R.layout.item_chat_message, parent, false));
			EMMessage message = getItem(position);
			if (message.getType() == EMMessage.Type.FILE) {
				tv.setText(getString(R.string.chat_file, ((FileMessageBody) message.getBody()).getFileName()));
			} else if (message.getType() == EMMessage.Type.TXT) {
				tv.setText(((TextMessageBody) message.getBody()).getMessage());
			} else {
				// Other message types show empty text, which also clears text left in a recycled
				// row.
				tv.setText("");
			}
			// Alignment is set on every bind because a recycled row keeps the last message's
			// gravity.
			tv.setGravity(message.direct == EMMessage.Direct.SEND ? Gravity.RIGHT : Gravity.LEFT);
			return tv;
		}
	}
}
