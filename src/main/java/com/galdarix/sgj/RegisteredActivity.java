/*
 * Handles both new-account registration and password reset on one screen, switched by the "type"
 * intent extra: "forget" hides the recommended-code field and the agreement row and relabels the
 * submit button. Requesting a verification code starts a 61-second countdown that keeps its button
 * disabled until it finishes. A submit validates phone, code and passwords locally before calling
 * the server. A successful registration returns a User, which is logged in to the chat server,
 * saved, and then opens MainActivity.
 */
package com.galdarix.sgj;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisteredActivity extends BaseLoginActivity implements RequestingServer.AsyncHttpGetDataListener,View.OnClickListener{

	private EditText et_username,et_verification_code,et_password,et_password2,et_recommended_code;
	private Button btn_verification,btn_registered;
	private TimeCounter mTimeCounter;
	private String type;//forget 忘记密码
	private TextView tv_agreement;
	private ImageView iv_agree;
	private LinearLayout ll_agreement;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registered);
		type = getIntent().getStringExtra("type");
		init();
	}
	
	private void init() {
		// Runs 61 seconds with a one-second tick, so the button shows whole seconds counting down
		// from about 60 before onFinish re-enables it.
		mTimeCounter=new TimeCounter(1000 * 61, 1000);
		tv_agreement = (TextView) findViewById(R.id.tv_agreement);
		iv_agree = (ImageView) findViewById(R.id.iv_agree);
		ll_agreement = (LinearLayout) findViewById(R.id.ll_agreement);
		et_username = (EditText) findViewById(R.id.et_username);
		et_verification_code = (EditText) findViewById(R.id.et_verification_code);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password2= (EditText) findViewById(R.id.et_password2);
		btn_verification = (Button) findViewById(R.id.btn_verification); 
		et_recommended_code = (EditText) findViewById(R.id.et_recommended_code);
		btn_registered = (Button) findViewById(R.id.btn_registered);
		// Calling equals on the constant lets a missing extra (null type) fall into the
		// registration branch.
		if("forget".equals(type)){
			et_recommended_code.setVisibility(View.GONE);
			btn_registered.setText(R.string.get_back_password);
			ll_agreement.setVisibility(View.GONE);
		}else{
			ll_agreement.setVisibility(View.VISIBLE);
		}
		tv_agreement.setOnClickListener(this);
	}

	
	/**
	 * The checks run in order and stop at the first failure, each with its own toast: empty
	 * username, non-mobile username, empty code, then the password rules. Only when all of them
	 * pass does it branch on type.
	 */
	private void regist(){
		String username = et_username.getText().toString().trim();
		String verification_code = et_verification_code.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		String password2 = et_password2.getText().toString().trim();
		String recommended_code = et_recommended_code.getText().toString().trim();
		if(TextUtils.isEmpty(username)){
			Utiles.getToast(getApplicationContext(),getString(R.string.please_enter_username)).show();
		}else if(!Utiles.isMobileNum(username)){
			Utiles.getToast(getApplicationContext(),getString(R.string.please_enter_the_correct_phone_number)).show();
		}else if(TextUtils.isEmpty(verification_code)){
			Utiles.getToast(getApplicationContext(),getString(R.string.please_enter_verification_code)).show();
		}else if(passwrodFormat(password, password2)){
			if("forget".equals(type)){//重置密码
				RequestingServer.foget(this, username, verification_code, password, new RequestingServer.AsyncHttpGetDataListener() {
					
					@Override
					public void onSuccess(Object data) {
						Utiles.getToast(mContext,getString(R.string.change_password_success)).show();
						finish();
					}
					
					@Override
					public void onFailure(String content) {
						Log.d("Leo", "reset password failed: " + content);
						Utiles.getToast(getApplicationContext(), content).show();
					}
				});
			}else{
				// The agreement state lives in iv_agree's tag, and only the string "1" counts as
				// agreed, so an untagged view blocks registration. On success the activity itself
				// is the listener, which leads to onSuccess and then huanxinLogin.
				if("1".equals(iv_agree.getTag())){
					RequestingServer.regist(this, username, verification_code, password,recommended_code, this);
				}else{
					Utiles.getToast(getApplicationContext(),getString(R.string.agree_agreement)).show();
				}
			}
		}
	}
	
	/**
	 * Returns true only when both entries are non-empty, equal, 6 to 20 characters long and match
	 * the pattern below; each failed check shows its own toast and returns false.
	 */
	private boolean passwrodFormat(String pwd1,String pwd2){
		if(TextUtils.isEmpty(pwd1)||TextUtils.isEmpty(pwd2)){
			Utiles.getToast(getApplicationContext(),getString(R.string.Password_cannot_be_empty)).show();
			return false;
		}
		if(!pwd1.equals(pwd2)){
			Utiles.getToast(getApplicationContext(),getString(R.string.Two_input_password)).show();
			return false;
		}
		
		int lenght = pwd1.length();
		if(lenght<6||lenght>20){
			Utiles.getToast(getApplicationContext(),getString(R.string.password_lenght_prompt)).show();
			return false;
		}
		// The two lookaheads reject a password made only of non-digits or only of non-letters, so
		// it needs at least one digit and one letter; the class allows only letters, digits and
		// ~!@#$%^&*. For example "abc123" passes, "abcdef" fails the first lookahead and "abc 123"
		// fails on the space.
		String pwdFormat="^(?!\\D+$)(?![^a-zA-Z]+$)[A-Za-z0-9\\~\\!\\@\\#\\$\\%\\^\\&\\*\\.]{6,20}$";
		Pattern p = Pattern.compile(pwdFormat);
    	Matcher m = p.matcher(pwd1);
    	if(!m.matches()){
    		Utiles.getToast(getApplicationContext(),getString(R.string.password_format_prompt)).show();
    		return false;
    	}
		return true;
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_registered:
			regist();
			break;
		case R.id.btn_verification:
			requestVerification();
			break;
		case R.id.tv_agreement:
			Intent intent = new Intent(this, WebViewActivity.class);
			startActivity(intent);
			break;
		// Flips the tag between "0" and "1" together with the image; regist reads this tag.
		case R.id.ll_agree:
			if("1".equals(iv_agree.getTag())){
				iv_agree.setImageResource(R.drawable.disturb_normal);
				iv_agree.setTag("0");
			}else{
				iv_agree.setImageResource(R.drawable.disturb_selected);
				iv_agree.setTag("1");
			}
		default:
			break;
		}
	}

	

	/**
	 * Validates the phone number the same way regist does, then asks the server to send a code.
	 * The countdown starts and the button is disabled only on success, so a failed send leaves the
	 * button usable.
	 */
	private void requestVerification(){
		String username = et_username.getText().toString().trim();
		if(TextUtils.isEmpty(username)){
			Utiles.getToast(getApplicationContext(),getString(R.string.please_enter_username)).show();
		}else if(!Utiles.isMobileNum(username)){
			Utiles.getToast(getApplicationContext(),getString(R.string.please_enter_the_correct_phone_number)).show();
		}else {
			RequestingServer.sendValicode(mContext, username, new RequestingServer.AsyncHttpGetDataListener() {
				
				@Override
				public void onSuccess(Object data) {
					if(mTimeCounter != null){
						mTimeCounter.start();
						btn_verification.setEnabled(false);
					}
				}
				
				@Override
				public void onFailure(String content) {
				}
			});
		}
		
	}
	
	class TimeCounter extends CountDownTimer {
		public TimeCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_verification.setEnabled(true);
			btn_verification.setText(getString(R.string.get_verification_code));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The integer division truncates, so 45 300 ms left shows as (45).
			String countDowntipString = getString(R.string.get_verification_code)+"（" + (millisUntilFinished / 1000) + "）";
			btn_verification.setText(countDowntipString);
		}
	}

	/**
	 * Reached only for registration, because reset uses its own listener; a non-User value here
	 * would throw ClassCastException.
	 */
	@Override
	public void onSuccess(Object data) {
		huanxinLogin((User) data);
	}

	@Override
	public void onFailure(String content) {
		
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from touching the button after the activity is destroyed.
		mTimeCounter.cancel();
		super.onDestroy();
	}

	/**
	 * Cleared when the progress dialog is cancelled. Both login callbacks check it and drop their
	 * result, so a cancelled login neither saves the user nor opens the main screen.
	 */
	private boolean progressShow;

	/**
	 * The chat login uses huanxinUserName and huanxinPassword, each with the mobile number
	 * appended, and the same joined strings are stored in SGJApplication on success.
	 */
	public void huanxinLogin(final User user) {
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
		
		System.currentTimeMillis();
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(user.huanxinUserName + user.mobile, user.huanxinPassword + user.mobile, new EMCallBack() {

			@Override
			public void onSuccess() {
				if (!progressShow) {
					return;
				}
				// 登陆成功，保存用户名密码
				SGJApplication.getInstance().setUserName(user.huanxinUserName + user.mobile);
				SGJApplication.getInstance().setPassword(user.huanxinPassword + user.mobile);

				// If loading groups or conversations throws, the chat session is logged out, a
				// failure toast is shown and the user is never saved.
				try {
					// 加载所有本地群和会话
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							DemoHXSDKHelper.getInstance().logout(true,null);
							Toast.makeText(getApplicationContext(),R.string.login_failure_failed, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				
				// The user is saved before isLogin, and the main screen opens only if getSavedUser()
				// is non-null.
				UserUtil.saveUser(RegisteredActivity.this, user);
				pd.dismiss();
				isLogin();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(final int code, final String message) {
				// Honours the same cancel flag as onSuccess; the toast appends the chat server's
				// message to the generic failure text.
				if (!progressShow) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	/**
	 * getSavedUser and ACTION come from BaseLoginActivity; the broadcast is sent only when a saved
	 * user exists, after MainActivity is started.
	 */
	private void isLogin() {
		// 已有登录用户时进入主界面
		if (getSavedUser() != null) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			sendBroadcast(new Intent(ACTION));
		}
	}
	
}
