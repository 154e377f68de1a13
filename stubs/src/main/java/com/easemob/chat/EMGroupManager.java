/*
 * Stand-in for the chat SDK (Easemob): groups are kept in memory, so loading has nothing to read.
 */
package com.easemob.chat;

public class EMGroupManager {
	private static final EMGroupManager INSTANCE = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return INSTANCE;
	}

	public void loadAllGroups() {
	}
}
