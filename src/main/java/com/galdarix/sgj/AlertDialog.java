/*
 * Shows a message in a dialog-styled screen and reports the user's choice back to the caller
 * through the activity result. onCreate copies the intent's options into fields and configures the
 * views. onClick sends OK straight to a result. The cancel button, and the blank area when it is
 * enabled, both go through cancel(). Other code can use showMsg for a message that has no title
 * and only an OK button.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 应用自己的提示框（对话框样式的界面）
 * <p>
 * 传入：titleIsCancel 不显示标题；msg 内容；cancel 显示取消按钮；okText、cancelText 按钮文字；
 * position 原样带回；isCanceReturn 取消也返回结果；isClickBlankReturn 点击框外空白处按取消处理。
 * <p>
 * 返回：确定时 RESULT_OK，带 position 与 isCancel=false；取消时只有 isCanceReturn 才返回
 * RESULT_OK 与 isCancel=true，否则没有结果（RESULT_CANCELED）。
 */
public class AlertDialog extends BaseDialogActivity implements View.OnClickListener {
	/**
	 * Read once in onCreate. It defaults to -1 when the caller passes none and is echoed back
	 * unchanged in both kinds of result.
	 */
	private int position;
	private boolean isCanceReturn;
	private boolean isClickBlankReturn;

	/**
	 * 只显示一条消息，只有确定按钮
	 */
	public static void showMsg(Context context, String msg) {
		Intent intent = new Intent(context, AlertDialog.class).putExtra("titleIsCancel", true).putExtra("msg", msg);
		// Starting an activity from a context that is not an Activity, such as the application,
		// needs FLAG_ACTIVITY_NEW_TASK. An Activity context starts the dialog in its own task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_dialog);
		Intent intent = getIntent();
		position = intent.getIntExtra("position", -1);
		isCanceReturn = intent.getBooleanExtra("isCanceReturn", false);
		isClickBlankReturn = intent.getBooleanExtra("isClickBlankReturn", false);

		findViewById(R.id.tv_alert_title).setVisibility(
				intent.getBooleanExtra("titleIsCancel", false) ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.tv_alert_msg)).setText(intent.getStringExtra("msg"));
		Button ok = (Button) findViewById(R.id.btn_alert_ok);
		Button cancel = (Button) findViewById(R.id.btn_alert_cancel);
		// The buttons keep the layout's texts unless okText or cancelText is supplied.
		if (intent.getStringExtra("okText") != null) {
			ok.setText(intent.getStringExtra("okText"));
		}
		if (intent.getStringExtra("cancelText") != null) {
			cancel.setText(intent.getStringExtra("cancelText"));
		}
		cancel.setVisibility(intent.getBooleanExtra("cancel", false) ? View.VISIBLE : View.GONE);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// The blank area always gets the listener, but onClick ignores it unless
		// isClickBlankReturn was set.
		findViewById(R.id.alert_blank).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_alert_ok:
			setResult(RESULT_OK, new Intent().putExtra("position", position).putExtra("isCancel", false));
			finish();
			break;
		case R.id.btn_alert_cancel:
			cancel();
			break;
		case R.id.alert_blank:
			if (isClickBlankReturn) {
				cancel();
			}
			break;
		}
	}

	/**
	 * Without isCanceReturn no result is set, so the caller sees RESULT_CANCELED with no data.
	 * That is the same as leaving with the back key.
	 */
	private void cancel() {
		if (isCanceReturn) {
			setResult(RESULT_OK, new Intent().putExtra("position", position).putExtra("isCancel", true));
		}
		finish();
	}
}
