/*
 * Stand-in for the Umeng update SDK. There is no update server here: a check always answers
 * through the listener that no newer version is known (status 1).
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	/** Status given to the listener when no newer version is known. */
	private static final int NO_UPDATE = 1;
	private static UmengUpdateListener listener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/** Checks for a newer version; the answer goes to the listener. */
	public static void forceUpdate(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(NO_UPDATE, null);
		}
	}

	/** Never reached here, as no newer version is ever known. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
