package com.galdarix.sgj;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.Utiles;

/**
 * 绑定支付宝：账号和真实姓名。bindingAlipay stores the user the server returns; the screen then
 * answers RESULT_OK, which AlipayActivity (request code 4) takes as the cue to reload the stored
 * user.
 */
public class BindingActivity extends BaseActivity {
	private EditText et_account, et_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding);
		et_account = (EditText) findViewById(R.id.et_alipay_account);
		et_name = (EditText) findViewById(R.id.et_alipay_name);
		// Changing a binding starts from the bound values.
		User user = getSavedUser();
		if (user != null) {
			et_account.setText(user.withdrawalPayEmail);
			et_name.setText(user.withdrawalPayName);
		}
	}

	public void onClick(View v) {
		String account = et_account.getText().toString().trim();
		String name = et_name.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			Utiles.getToast(this, getString(R.string.please_enter_alipay_account)).show();
			return;
		}
		if (TextUtils.isEmpty(name)) {
			Utiles.getToast(this, getString(R.string.please_enter_real_name)).show();
			return;
		}
		RequestingServer.bindingAlipay(this, account, name, new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object obj) {
				Utiles.getToast(BindingActivity.this, getString(R.string.binding_success)).show();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}
}
