/*
 * Stand-in for the chat SDK (Easemob) used by the app: no network, one process.
 * Only the members that the app calls are here.
 */
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
