/*
 * Lets the user choose Alipay or WeChat for a withdrawal, then opens the matching flow. select
 * records the choice in payType and updates both check icons. withdraws reads payType: Alipay goes
 * to binding if account details are missing, or to withdrawal if they are present, while WeChat
 * goes straight to its own screen.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.galdarix.sgj.bean.User;

/**
 * 提现方式选择
 */
public class WithdrawalsSelectActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_alipay, iv_wxpay;

	/**
	 * 0 means Alipay and 1 means WeChat, as set by select.
	 */
	private int payType;

	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_withdraws_select);

		init();
	}

	private void init() {
		iv_alipay = (ImageView) findViewById(R.id.iv_alipay);
		iv_wxpay = (ImageView) findViewById(R.id.iv_wxpay);

		// Alipay is selected by default.
		select(0);
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by view id: the two option rows and the confirm button.
		switch (v.getId()) {

		case R.id.ll_alipay:
			select(0);
			break;

		case R.id.ll_wxpay:
			select(1);
			break;

		case R.id.btn_pay:
			withdraws();
			break;

		default:
			break;
		}

	}

	private void withdraws() {
		User user = getSavedUser();
		if (payType == 0) {
			//支付宝
			if (TextUtils.isEmpty(user.withdrawalPayEmail) || TextUtils.isEmpty(user.withdrawalPayName)) {
				// 没有绑定账号信息，则需要先绑定
				Intent intent=new Intent(this,BindingActivity.class);
				// Request code 4 starts the binding screen for a result.
				startActivityForResult(intent, 4);
			} else {
				Intent intent = new Intent(this,WithdrawalsActivity.class);
				startActivity(intent);
			}
		} else if (payType == 1) {
			//微信
			intent = new Intent(this,WxWithdrawsActivity.class);
			startActivity(intent);
		}

	}

	private void select(int payType) {
		this.payType = payType;
		// Any value other than 0 shows WeChat as selected.
		if (payType == 0) {
			iv_alipay.setImageResource(R.drawable.selected_like);
			iv_wxpay.setImageResource(R.drawable.not_selected_like);
		} else {
			iv_alipay.setImageResource(R.drawable.not_selected_like);
			iv_wxpay.setImageResource(R.drawable.selected_like);
		}
	}

}
