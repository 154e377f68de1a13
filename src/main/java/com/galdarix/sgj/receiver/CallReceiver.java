/*
 * Opens the incoming call screen: VideoCallActivity when "type" is "video", otherwise
 * VoiceCallActivity, with the caller from "from" passed as "username".
 */
package com.galdarix.sgj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.applib.controller.HXSDKHelper;
import com.galdarix.sgj.VideoCallActivity;
import com.galdarix.sgj.VoiceCallActivity;

/**
 * 来电：打开语音或视频通话界面（呼叫方资料由界面从透传消息读取）；已在通话界面时不再打开
 */
public class CallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		HXSDKHelper helper = HXSDKHelper.getInstance();
		// No second call screen opens while either kind of call is running.
		if (helper.isVideoCalling || helper.isVoiceCalling) {
			return;
		}
		Class<?> screen = "video".equals(intent.getStringExtra("type")) ? VideoCallActivity.class : VoiceCallActivity.class;
		// NEW_TASK is needed because a receiver's context is not an activity.
		context.startActivity(new Intent(context, screen)
				.putExtra("username", intent.getStringExtra("from"))
				.putExtra("isComingCall", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
