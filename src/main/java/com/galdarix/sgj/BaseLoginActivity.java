/*
 * Gives login and registration screens a receiver that finishes the screen when an ACTION
 * broadcast arrives. The receiver is registered in onCreate and removed in onDestroy, so one
 * broadcast closes each such screen that is still open.
 */
package com.galdarix.sgj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 登录、注册界面的基类：收到 ACTION 广播后关闭（登录成功进入主界面时发送）
 */
public class BaseLoginActivity extends BaseActivity {
	public static final String ACTION = "com.kg.exit.BaseLoginActivity.broadcast";
	private BroadcastReceiver loginExitReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginExitReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(loginExitReceiver, new IntentFilter(ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This must stay paired with the registration in onCreate, because each instance owns its
		// own receiver.
		unregisterReceiver(loginExitReceiver);
	}
}
