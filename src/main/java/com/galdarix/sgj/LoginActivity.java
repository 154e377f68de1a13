/*
 * Signs a user in through two services in sequence. login validates the phone number and password,
 * then RequestingServer.login calls back onSuccess with a User. huanxinLogin uses that User to log
 * in to the Easemob chat server with credentials built from its fields. When chat login succeeds
 * and groups and conversations load, the user is saved, and isLogin, which also runs at start,
 * opens MainActivity whenever a saved user exists. The progressShow flag ties the progress dialog
 * to the chat callbacks, so a cancelled dialog silences them.
 */
package com.galdarix.sgj;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.CommonUtils;
import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.util.Utiles;

/**
 * 登录界面
 * @ClassName: LoginActivity 
 */
public class LoginActivity extends BaseLoginActivity implements RequestingServer.AsyncHttpGetDataListener {
	private EditText et_username,et_password;
	/**
	 * Set true when the dialog opens and false when the user cancels it; both chat callbacks
	 * return early when it is false, so a cancelled login neither saves the user nor reports an
	 * error.
	 */
	private boolean progressShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		// Runs after the views are bound; with a user saved in an earlier session the main screen
		// opens straight away, and this method does not finish the activity itself.
		isLogin();
	}
	
	/**
	 * 判断当前登录状态
	 */
	private void isLogin(){
		User user = getSavedUser();
		if(user != null){
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			sendBroadcast(new Intent(ACTION));
		}
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
	}
	
	/**
	 * 登录
	 */
	private void login(){
		String username = et_username.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		// Checks stop at the first failure, in the order empty username, phone format, empty
		// password, and each failure shows a single toast.
		if (TextUtils.isEmpty(username)) {
			Utiles.getToast(getApplicationContext(), getString(R.string.please_enter_username)).show();
		}else{
			if(!Utiles.isMobileNum(username)){
				Utiles.getToast(getApplicationContext(), getString(R.string.please_enter_the_correct_phone_number)).show();
			}else{
				if (TextUtils.isEmpty(password)) {
					Utiles.getToast(getApplicationContext(), getString(R.string.please_enter_password)).show();
				}else{
					// The result comes back to onSuccess or onFailure below.
					RequestingServer.login(LoginActivity.this, username, password, LoginActivity.this);
				}
			}
		}
		
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_submit://登录
			login();
			break;
		case R.id.btn_registered://注册
			// Registration and password recovery share one screen, told apart by the "type" extra.
			intent = new Intent(LoginActivity.this, RegisteredActivity.class);
			intent.putExtra("type", "regist");
			startActivity(intent);
			break;
		case R.id.btn_forget_password://忘记密码
			intent = new Intent(LoginActivity.this, RegisteredActivity.class);
			intent.putExtra("type", "forget");
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onFailure(String content) {
		
	}

	@Override
	public void onSuccess(Object data) {
		// The listener contract passes an Object, which is cast here to the User that the login
		// request produces.
		User user = (User) data;
		huanxinLogin(user);
	}
	
	/**
	 * 环信登录
	 * @param user
	 */
	public void huanxinLogin(final User user){
		// Without a network connection no dialog is shown and no chat login is attempted.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressShow = false;
			}
		});
		pd.setMessage(getString(R.string.Is_landing));
		pd.show();

		final long start = System.currentTimeMillis();
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(user.huanxinUserName+user.mobile, user.huanxinPassword+user.mobile, new EMCallBack() {

			@Override
			public void onSuccess() {
				// Callbacks may run off the UI thread, so UI work below goes through
				// runOnUiThread (a dialog's dismiss is safe from any thread).
				if (!progressShow) {
					return;
				}
				// 登陆成功，保存用户名密码
				SGJApplication.getInstance().setUserName(user.huanxinUserName+user.mobile);
				SGJApplication.getInstance().setPassword(user.huanxinPassword+user.mobile);

				try {
					// 加载所有群组和会话到内存
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
				} catch (Exception e) {
					e.printStackTrace();
					// 加载群组或会话失败，不让进入主页面
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							DemoHXSDKHelper.getInstance().logout(true,null);
							Toast.makeText(getApplicationContext(), R.string.login_failure_failed, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				// Saved before isLogin(), which navigates only when getSavedUser() returns a non-null
				// user.
				UserUtil.saveUser(LoginActivity.this, user);
				pd.dismiss();
				// The user saved just above makes getSavedUser return non-null, so this call opens
				// MainActivity.
				isLogin();
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, final String message) {
				if (!progressShow) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						// The server's message is appended to the localized failure text.
						Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	
	
	}
}
