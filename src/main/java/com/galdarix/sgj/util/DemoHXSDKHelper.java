/*
 * Extends the chat SDK helper. onInit registers three receivers on the application context: new
 * messages are re-broadcast as FragmentMyGroup.ACTION_MSG, command messages as "cmd_msg", and
 * incoming calls go to CallReceiver. Command messages with action "user" are also kept in a static
 * map keyed by sender, which the call screens read through getCmd. The robot menu methods parse
 * the message's "msgtype" attribute as JSON.
 */
package com.galdarix.sgj.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.galdarix.sgj.fragment.FragmentMyGroup;
import com.galdarix.sgj.receiver.CallReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用的聊天帮助类：新消息广播 "msg"，透传消息广播 "cmd_msg"，来电界面
 */
public class DemoHXSDKHelper extends HXSDKHelper {
	/** 未读系统消息数 */
	public static int msgNum;
	public static Map<String, String> peopleMap = new HashMap<String, String>();
	/** 每个呼叫方最近一条 "user" 透传消息（呼叫方的资料） */
	private static Map<String, EMMessage> cmdMap = new HashMap<String, EMMessage>();

	@Override
	public synchronized boolean onInit(Context context) {
		super.onInit(context);
		EMChatManager chatManager = EMChatManager.getInstance();
		// 新消息：群列表等界面重画未读数和最后一条消息
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.sendBroadcast(new Intent(FragmentMyGroup.ACTION_MSG));
			}
		}, new IntentFilter(chatManager.getNewMessageBroadcastAction()));
		appContext.registerReceiver(cmdMessageReceiver, new IntentFilter(chatManager.getCmdMessageBroadcastAction()));
		appContext.registerReceiver(new CallReceiver(), new IntentFilter(chatManager.getIncomingCallBroadcastAction()));
		return true;
	}

	/**
	 * 透传消息："user" 留给来电界面读取呼叫方资料；每条都以 "cmd_msg" 广播发送方和 chatType
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMMessage message = intent.getParcelableExtra("message");
			if ("user".equals(((CmdMessageBody) message.getBody()).action)) {
				// A later "user" message from the same sender replaces the earlier one; entries
				// are never removed here.
				cmdMap.put(message.getFrom(), message);
			}
			// Sent for every command message, "user" ones included; chatType is empty when the
			// attribute is missing.
			context.sendBroadcast(new Intent("cmd_msg")
					.putExtra("userName", message.getFrom())
					.putExtra("chatType", message.getStringAttribute("chatType", "")));
		}
	};

	/**
	 * 该呼叫方最近发来的 "user" 透传消息，没有时为 null
	 */
	public static EMMessage getCmd(String easemobUser) {
		return cmdMap.get(easemobUser);
	}

	/**
	 * 是否机器人菜单消息：扩展属性 msgtype 中带 choice
	 */
	public boolean isRobotMenuMessage(EMMessage message) {
		try {
			// A missing attribute, or text that is not a JSON object, throws JSONException and
			// counts as not a menu.
			return new JSONObject(message.getStringAttribute("msgtype", "")).has("choice");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 机器人菜单消息的摘要：菜单标题
	 */
	public String getRobotMenuMessageDigest(EMMessage message) {
		try {
			// A missing or unparsable choice gives an empty string, and optString also gives an
			// empty string when title is absent.
			return new JSONObject(message.getStringAttribute("msgtype", "")).getJSONObject("choice").optString("title");
		} catch (JSONException e) {
			return "";
		}
	}
}
