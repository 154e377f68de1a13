/*
 * Settings screen that routes button clicks to other screens, the Umeng feedback page, an update
 * check or logout. Logout ends the helper session, opens the login screen, broadcasts the
 * inherited ACTION string and asks the server to log out. It stops the app's service only after
 * that server call succeeds, and clears the stored user. The update check shows a progress dialog,
 * and a listener turns the Umeng status code into an update dialog or a toast.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.MyProgressDialog;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class MoreSettingActivity extends BaseActivity implements
		View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moresetting);

		initView();
	}

	private void initView() 
	{
	}


	@Override
	public void onClick(View v) {
		// Dispatches by view id; any id not listed reaches default and does nothing.
		switch (v.getId()) {
		case R.id.btn_about:
			Intent intent = new Intent(MoreSettingActivity.this,
					AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_modify_pwd:
			Intent modifyPwdIntent = new Intent(MoreSettingActivity.this,
					ChangePasswordActivity.class);
			startActivity(modifyPwdIntent);
			break;
		case R.id.btn_report_us:
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.btn_version_update:
			checkUpdate();
			break;
		case R.id.btn_exit_sign:
			logout();
			break;
		default:
			break;
		}

	}

	private void logout() 
	{
		// Ends the helper's session; the stored user is cleared at the end of this method, before
		// the login screen opens, so the login screen starts with no saved user.
		DemoHXSDKHelper.getInstance().logout(true,null);
		startActivity(new Intent(MoreSettingActivity.this, LoginActivity.class));
       	// Sends the ACTION string inherited from the base class as a broadcast.
       	sendBroadcast(new Intent(ACTION));
		RequestingServer.logout(this, new RequestingServer.AsyncHttpGetDataListener()
		{

			@Override
			public void onSuccess(Object result)
			{
				// Runs only when the server logout succeeds; onFailure is empty, so a failed
				// request leaves the service running.
				Utiles.stopMyService(MoreSettingActivity.this);
			}

			@Override
			public void onFailure(String e)
			{

			}
		});
		UserUtil.clearUser(this);
	}


	private void checkUpdate() 
	{
		final MyProgressDialog dialog = new MyProgressDialog(mContext, false);
		dialog.show();
		
		// With the automatic popup off, the listener below is the only place that reacts to the
		// result, including showing the update dialog for status 0.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() 
		{

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) 
			{
				switch (updateStatus) 
				{
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					dialog.dismiss();
					
					break;
				case 1: // has no update
					Toast.makeText(mContext, "当前已经是最新版本", Toast.LENGTH_SHORT)
							.show();
					dialog.dismiss();
					break;
				case 2: // none wifi
					Toast.makeText(mContext, "没有wifi连接， 只在wifi下更新",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				case 3: // time out
					Toast.makeText(mContext, "超时", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				}
				
			}
		});
		// Starts the check; its result goes to the listener set above, so the listener must be set
		// before this call.
		UmengUpdateAgent.forceUpdate(this);
	}

}
