/*
 * Collects an amount and a password, checks that both are filled, and sends them through withdraw,
 * toasting and closing on success. account() and withdraw() are the hooks a subclass overrides to
 * change the shown destination and the request it sends, while the form and the checks stay
 * shared. user is read once in onCreate and used by both hooks.
 */
package com.galdarix.sgj;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.Urls;
import com.galdarix.sgj.util.Utiles;

/**
 * 提现到支付宝：amount and login password go to withdraw with type "10". The server checks the
 * password and the balance; a refusal shows its message, a success closes the screen.
 */
public class WithdrawalsActivity extends BaseActivity {
	/**
	 * Protected so a subclass's withdraw can read fields such as openId.
	 */
	protected User user;
	private EditText et_amount, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawals);
		// Must run before account() and the balance line below, which both read user.
		user = getSavedUser();
		et_amount = (EditText) findViewById(R.id.et_amount);
		et_password = (EditText) findViewById(R.id.et_password);
		((TextView) findViewById(R.id.tv_account)).setText(account());
		((TextView) findViewById(R.id.tv_balance)).setText(getString(R.string.withdraw_balance, user.getCalRmbCount()));
	}

	/** Where the money goes, as shown above the form. */
	protected String account() {
		return getString(R.string.withdraw_to_alipay, user.withdrawalPayEmail, user.withdrawalPayName);
	}

	protected void withdraw(String amount, String password, RequestingServer.AsyncHttpGetDataListener listener) {
		RequestingServer.withdraw(this, amount, password, Urls.WITHDRAW_TYPE_ALIPAY, null, listener);
	}

	public void onClick(View v) {
		String amount = et_amount.getText().toString().trim();
		// The password is not trimmed, so its spaces are sent as typed.
		String password = et_password.getText().toString();
		// The amount is checked first, so with both fields empty only the amount prompt shows.
		if (TextUtils.isEmpty(amount)) {
			Utiles.getToast(this, getString(R.string.please_enter_withdraw_amount)).show();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Utiles.getToast(this, getString(R.string.please_enter_password)).show();
			return;
		}
		withdraw(amount, password, new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object obj) {
				Utiles.getToast(WithdrawalsActivity.this, getString(R.string.withdraw_submitted)).show();
				finish();
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}
}
