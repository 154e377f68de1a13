/*
 * Base for gift screens. It has the same receiver lifecycle and pause-time push-dialog handling as
 * BaseActivity, but listens on its own ACTION string. Unlike the other two bases, its exit
 * receiver finishes the activity with no class check, so every screen on this base closes when the
 * broadcast arrives. Subclasses must call super.onCreate and super.onDestroy so the receiver is
 * registered and released in pairs.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.util.UserUtil;

public class BaseGiftActivity extends FragmentActivity implements SGJApplication.OnJPushDialogClickListener {
	public Activity aty;
	/**
	 * Its own action string, distinct from those of BaseActivity and BaseDialogActivity.
	 */
	public static final String ACTION = "com.kg.exit.BaseGiftActivity.broadcast";
	public ExitAllBroadCast exitAllBroadCast;
	public Context mContext;
	private ShowJPushDialogBroadcast mShowJPushDialogBroadcast;
	private boolean isShowJPushDialog = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aty = this;
		exitAllBroadCast = new ExitAllBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		registerReceiver(exitAllBroadCast, filter);
		mContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releases the push-dialog receiver only while the flag is on and a receiver is held, then
		// clears the field to avoid a second unregister.
		if (isShowJPushDialog) {
			if (mShowJPushDialogBroadcast != null) {
				unregisterReceiver(mShowJPushDialogBroadcast);
				mShowJPushDialogBroadcast = null;
			}
		}
	}

	/**
	 * 设置是否启用极光推送Dialog
	 * 
	 * @param isShowDialog
	 *            是否启用
	 */
	public void setShowJPushDialog(boolean isShowDialog) {
		isShowJPushDialog = isShowDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public User getSavedUser() {
		return UserUtil.getUser(this);
	}

	public void saveUser(User data) {
		UserUtil.saveUser(this, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitAllBroadCast);
	}

	class ExitAllBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

				// No LoginActivity check here, so the receiving activity always finishes.
				aty.finish();

		}

	}

	@Override
	public void onJPushDialogClick() {
	}

	class ShowJPushDialogBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

}
