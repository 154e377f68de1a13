/*
 * Stand-in for the chat SDK's helper library (Easemob applib): one helper per process, set up by
 * the application, that starts the SDK, logs the chat account out and tells whether a call screen
 * is open.
 */
package com.easemob.applib.controller;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

public class HXSDKHelper {
	private static HXSDKHelper me;
	protected Context appContext;
	/** Set while a video or voice call screen is open. */
	public boolean isVideoCalling;
	public boolean isVoiceCalling;

	public static HXSDKHelper getInstance() {
		return me;
	}

	public synchronized boolean onInit(Context context) {
		appContext = context;
		me = this;
		EMChat.getInstance().init(context);
		return true;
	}

	public void logout(boolean unbindDeviceToken, EMCallBack callback) {
		EMChatManager.getInstance().logout();
		if (callback != null) {
			callback.onSuccess();
		}
	}
}
