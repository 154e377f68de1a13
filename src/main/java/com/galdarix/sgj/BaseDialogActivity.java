/*
 * Same exit-broadcast base as BaseActivity, but it listens on its own ACTION string. Only screens
 * built on this class close when that broadcast is sent, and it has no pause-time push-dialog
 * handling. Registration in onCreate pairs with release in onDestroy, so subclasses must call both
 * super methods. User storage goes through UserUtil.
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

public class BaseDialogActivity extends FragmentActivity implements SGJApplication.OnJPushDialogClickListener {
	public Activity aty;
	/**
	 * Differs from BaseActivity.ACTION, so that base's exit broadcast does not reach these
	 * screens.
	 */
	public static final String ACTION = "com.kg.exit.BaseDialogActivity.broadcast";
	public ExitAllBroadCast exitAllBroadCast;
	public Context mContext;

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
			// A LoginActivity stays open; an instance of any other class finishes.
			if (aty.getClass() != LoginActivity.class) {
				aty.finish();
			}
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
