/*
 * Stand-in for the Umeng social SDK's share API. No share SDK runs here (the app shares through
 * Android's share intent, see util.ShareUtiles), so there is no share result to hand on.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
	private static final UMShareAPI INSTANCE = new UMShareAPI();

	public static UMShareAPI get(Context context) {
		return INSTANCE;
	}

	/** Nothing to do: no share started by this SDK is waiting for a result. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
