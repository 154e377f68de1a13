/*
 * Checks the password fields locally and then sends the old and new passwords to the server. The
 * screen finishes only on success. On failure it stays open with the fields as entered, because
 * the failure callback does nothing here.
 */
package com.galdarix.sgj;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.Utiles;

/**
 * 修改密码：原密码、新密码、再次输入新密码；成功后服务器给出新的 sk（RequestingServer 已保存）
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText etOldPassword, etNewPassword, etNewPassword2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		etOldPassword = (EditText) findViewById(R.id.et_old_password);
		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etNewPassword2 = (EditText) findViewById(R.id.et_new_password2);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Passwords are not trimmed, so leading and trailing spaces count as part of the password.
		String oldPassword = etOldPassword.getText().toString();
		String newPassword = etNewPassword.getText().toString();
		// The checks run in order: old password empty, new password empty, confirmation mismatch.
		// The first failed check shows its toast and stops.
		if (TextUtils.isEmpty(oldPassword)) {
			Utiles.getToast(getApplicationContext(), getString(R.string.please_enter_old_password)).show();
			return;
		}
		if (TextUtils.isEmpty(newPassword)) {
			Utiles.getToast(getApplicationContext(), getString(R.string.Password_cannot_be_empty)).show();
			return;
		}
		// An exact comparison: "abc" and "abc " count as different and are rejected.
		if (!newPassword.equals(etNewPassword2.getText().toString())) {
			Utiles.getToast(getApplicationContext(), getString(R.string.Two_input_password)).show();
			return;
		}
		// 失败时 RequestingServer 已经提示服务器的消息
		RequestingServer.updatePassword(this, oldPassword, newPassword, new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object data) {
				Utiles.getToast(getApplicationContext(), getString(R.string.modify_password_success)).show();
				finish();
			}

			@Override
			public void onFailure(String content) {
			}
		});
	}
}
