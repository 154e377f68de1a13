/*
 * Stand-in for the chat SDK (Easemob): the SDK's start-up, which only keeps the application
 * context that the SDK's broadcasts are sent through.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat INSTANCE = new EMChat();
	Context appContext;

	public static EMChat getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
	}
}
