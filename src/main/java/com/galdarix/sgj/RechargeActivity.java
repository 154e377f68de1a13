package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.sgj.bean.Data;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.Utiles;

/**
 * 充值（微信支付）. The amount makes an order (wxRecharge); the order is paid outside the app, and
 * back here "我已完成支付" asks the server to complete it (wxRechargeBack). The server credits only
 * a paid order; then this screen broadcasts "wx_pay_succeed_action", on which BalanceActivity
 * fetches the balance again.
 */
public class RechargeActivity extends BaseActivity {
	private EditText et_amount;
	private TextView tv_order;
	private View btn_paid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		et_amount = (EditText) findViewById(R.id.et_amount);
		tv_order = (TextView) findViewById(R.id.tv_order);
		btn_paid = findViewById(R.id.btn_paid);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_recharge:
			recharge();
			break;
		case R.id.btn_paid:
			completeOrder();
			break;
		default:
			break;
		}
	}

	private void recharge() {
		String amount = et_amount.getText().toString().trim();
		if (TextUtils.isEmpty(amount)) {
			Utiles.getToast(this, getString(R.string.please_enter_recharge_amount)).show();
			return;
		}
		RequestingServer.wxRecharge(this, amount, new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object obj) {
				tv_order.setText(getString(R.string.recharge_order, ((Data) obj).orderId));
				tv_order.setVisibility(View.VISIBLE);
				btn_paid.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}

	private void completeOrder() {
		RequestingServer.wxRechargeBack(this, new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object content) {
				// wxRechargeBack hands over the reply unread; jsonObject reads its errorCode and shows
				// a refusal's message (an unpaid order).
				RequestingServer.jsonObject(RechargeActivity.this, (String) content, String.class, true, true,
						new RequestingServer.AsyncHttpGetDataListener() {
							@Override
							public void onSuccess(Object obj) {
								Utiles.getToast(RechargeActivity.this, getString(R.string.recharge_success)).show();
								sendBroadcast(new Intent("wx_pay_succeed_action"));
								finish();
							}

							@Override
							public void onFailure(String msg) {
							}
						});
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}
}
