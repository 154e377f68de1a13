/*
 * Stand-in for the chat SDK (Easemob): the chat account, kept in this process with no network.
 * Only the members that the app calls are here.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;

public class EMChatManager {
	private static final EMChatManager INSTANCE = new EMChatManager();
	private String currentUser;

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	/** Succeeds for a non-empty user name and password, on the caller's thread. */
	public void login(String userName, String password, EMCallBack callback) {
		if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
			callback.onError(-1, "invalid user name or password");
			return;
		}
		currentUser = userName;
		callback.onSuccess();
	}

	public void logout() {
		currentUser = null;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public boolean isConnected() {
		return currentUser != null;
	}

	/** Conversations live in memory only, so there is nothing to load from disk. */
	public void loadAllConversations() {
	}
}
