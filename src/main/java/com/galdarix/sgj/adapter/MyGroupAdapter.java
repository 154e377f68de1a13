/*
 * Shows the user's groups, pairing each Group with the chat SDK's local conversation for it to add
 * the latest message digest, its time, the total message count and an unread badge. Conversations
 * are cached in a map keyed by conversation user name and looked up by the group's chat id, so the
 * two ids must match for a row to show chat data. The map is filled only from
 * notifyDataSetChanged, which is overridden to reload conversations before the list redraws.
 * setItemList goes through that path; the constructor does not.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.util.DateUtils;
import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.SmileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 我的群组列表适配器
 */
public class MyGroupAdapter extends BaseAdapter {

	private Context mContext;
	private ImageLoader mImageLoader;
	private List<Group> mDataList;
	/**
	 * Keyed by EMConversation user name. Entries are only added or replaced in
	 * loadConversationsWithRecentChat, and the map stays empty until notifyDataSetChanged first
	 * runs.
	 */
	private Map<String,EMConversation> chatList = new HashMap<String, EMConversation>();
 
	static public class ViewHolder {
		/** 头像 */
		ImageView ivAvatar;
		/** 未读消息数 */
		public TextView unreadLabel;
		/** 群组名称 */
		TextView tvGroupName;
		/** 在线人数/总人数 */
		TextView tvOnlineAndAll;
		/** 最新消息 */
		TextView tvMsgCountAndLast;
		/** 时间 */
		TextView tvTime;
	}

	public MyGroupAdapter(Context context, List<Group> itemList) {

		mContext = context;
		mDataList = itemList;
		mImageLoader = new ImageLoader( context);
	}
	public List<Group> getItemList() {
		return mDataList;
	}

	public void setItemList(List<Group> itemList) {
		mDataList = itemList;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mDataList != null ? mDataList.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_group_mine, null);
			viewHolder = new ViewHolder();
			viewHolder.unreadLabel = (TextView) convertView
					.findViewById(R.id.unread_msg_number);// 未读消息数量
			viewHolder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);// 头像
			viewHolder.tvGroupName = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			viewHolder.tvOnlineAndAll = (TextView) convertView
					.findViewById(R.id.tv_online_status);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.tvMsgCountAndLast = (TextView) convertView
					.findViewById(R.id.tv_msg_count_and_last);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Group item = getItem(position);
		// Null when the group has no cached conversation, which sends the row to the branch that
		// blanks the time, the digest and the badge.
		EMConversation conversation = chatList.get(item.getHxIdOfGroup());
		
		//时间和最新消息
		if (conversation != null ){
			//如果本地有消息就显示出来
			if( conversation.getMsgCount() != 0){
				EMMessage lastMessage = conversation.getLastMessage();
				String  msg = getMessageDigest(lastMessage, (mContext));
				msg = SmileUtils.getSmiledText(mContext,msg).toString();
				// The chat_value format receives the total message count and the digest, in that
				// order.
				viewHolder.tvMsgCountAndLast.setText(String.format(
						mContext.getString(R.string.chat_value),conversation.getAllMsgCount(),msg));
				Date nowData = new Date(lastMessage.getMsgTime());
				viewHolder.tvTime.setText(DateUtils.getTimestampString(nowData));
				
			} else {
				//消息已清空也清除，免得复用的行显示别的群的消息
				viewHolder.tvMsgCountAndLast.setText("");
				viewHolder.tvTime.setText("");
			}
			//未读消息
			int unreadCount = conversation.getUnreadMsgCount();
			if(unreadCount > 0){
				viewHolder.unreadLabel.setText(String.valueOf(unreadCount));
				viewHolder.unreadLabel.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
				// shift between rows with and without unread messages.
				viewHolder.unreadLabel.setVisibility(View.INVISIBLE);
			}		
		} else {
			//如果本地没有就隐藏
			viewHolder.tvMsgCountAndLast.setText("");
			viewHolder.tvTime.setText("");
			viewHolder.unreadLabel.setVisibility(View.INVISIBLE);
		}
 
		// Only an empty string selects the default icon; any other value, including null, goes to
		// the image loader.
		if (!"".equals(item.getHeadImagePath())) {
			mImageLoader.addTask(item.getHeadImagePath(), viewHolder.ivAvatar);
		} else {
			viewHolder.ivAvatar.setImageResource(R.drawable.head_icon_default);
		}
		//是否置顶
		if("true".equals(item.getIsTop())){
			viewHolder.tvGroupName.setText("[" + mContext.getString(R.string
					.has_the_top)+"]"+
					item.getName());
		} else {
			viewHolder.tvGroupName.setText(item.getName());
		}
		
		// Example: 3 online of 20 members shows as 3/20.
		viewHolder.tvOnlineAndAll.setText(new StringBuilder()
				.append(item.getOnlineCount()).append("/")
				.append(item.getMemberCount()).toString());
		return convertView;
	}

	
	@Override
	public void notifyDataSetChanged() {
		// Conversations are reloaded before the parent notifies, so the redraw that follows reads
		// the fresh map.
		loadConversationsWithRecentChat();
		super.notifyDataSetChanged();
	}
	private void loadConversationsWithRecentChat() {
		// 获取所有会话，包括陌生人
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		// 过滤掉messages size为0的conversation
		List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
		// Iterating while holding the Hashtable's own lock keeps its synchronized methods from
		// changing it mid-loop.
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				if (conversation.getAllMessages().size() != 0) {
					sortList.add(new Pair<Long, EMConversation>(
							conversation.getLastMessage().getMsgTime(),
							conversation));
				}
			}
		}
		// Each conversation with messages is stored under its user name and replaces an earlier
		// entry with the same name.
		for (Pair<Long, EMConversation> sortItem : sortList) {
			String username = sortItem.second.getUserName();
			chatList.put(username, sortItem.second);
		}
	}

	/**
	 * Builds a one-line preview by message type. A received location returns the formatted sender
	 * text at once, while a sent one gives the location prefix. An image adds its file name to the
	 * picture label. A text message gives a robot menu digest, or a voice-call label plus the text
	 * when the is_voice_call attribute is true, or else the plain text. Types without a case give
	 * an empty string.
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
		case LOCATION: // 位置消息
			if (message.direct == EMMessage.Direct.RECEIVE) {
				digest = getStrng(context, R.string.location_recv);
				digest = String.format(digest, message.getFrom());
				return digest;
			} else {
				digest = getStrng(context, R.string.location_prefix);
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			digest = getStrng(context, R.string.picture) + imageBody.getFileName();
			break;
		case VOICE: // 语音消息
			digest = getStrng(context, R.string.voice);
			break;
		case VIDEO: // 视频消息
			digest = getStrng(context, R.string.video);
			break;
		case TXT: // 文本消息
			if (((DemoHXSDKHelper) HXSDKHelper.getInstance())
					.isRobotMenuMessage(message)) {
				digest = ((DemoHXSDKHelper) HXSDKHelper.getInstance())
						.getRobotMenuMessageDigest(message);
			} else if (message.getBooleanAttribute("is_voice_call", false)) {
				// 语音通话
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = getStrng(context, R.string.voice_call) + txtBody.getMessage();
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = txtBody.getMessage();
			}
			break;
		case FILE: // 普通文件消息
			digest = getStrng(context, R.string.file);
			break;
		default:
			return "";
		}
		return digest;
	}

	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}

}
