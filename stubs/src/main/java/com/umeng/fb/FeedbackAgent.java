/*
 * Stand-in for the Umeng feedback SDK. There is no feedback service here, and the stand-in says so
 * in a toast instead of opening the SDK's feedback screen.
 */
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Toast.makeText(context, "意见反馈服务暂不可用", Toast.LENGTH_SHORT).show();
	}
}
