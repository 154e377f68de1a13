package com.galdarix.sgj;

import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.Urls;

/**
 * 提现到微信：the same form as WithdrawalsActivity; withdraw goes with type "20" and the stored
 * WeChat openId.
 */
public class WxWithdrawsActivity extends WithdrawalsActivity {

	@Override
	protected String account() {
		return getString(R.string.withdraw_to_weixin);
	}

	@Override
	protected void withdraw(String amount, String password, RequestingServer.AsyncHttpGetDataListener listener) {
		RequestingServer.withdraw(this, amount, password, Urls.WITHDRAW_TYPE_WEIXIN, user.openId, listener);
	}
}
