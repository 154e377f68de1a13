/*
 * Shows the saved user's two balances. It refreshes them from the server each time the screen
 * resumes and whenever the "wx_pay_succeed_action" broadcast arrives. The receiver is registered
 * in onCreate and released in onDestroy. Buttons open the gold record, withdrawal record, recharge
 * and withdrawal-select screens.
 */
package com.galdarix.sgj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;

public class BalanceActivity extends BaseActivity {
	private User user;
	private TextView rmbTextView;
	private TextView jmbTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        
        rmbTextView = (TextView) findViewById(R.id.myRmbCount);
        jmbTextView = (TextView) findViewById(R.id.myJmbCount);
        
        // The locally saved values fill the views until refreshUI's request returns.
        user = getSavedUser();
        rmbTextView.setText(user.getCalRmbCount());
        jmbTextView.setText(user.getCalJmbCount());
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("wx_pay_succeed_action"); 
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	refreshUI();
    }
    private void refreshUI() {
        // On success the server copy replaces the shown values; a failure leaves the last shown
        // values in place.
        RequestingServer.getMyInfo(this,new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object data) {
				User user = (User) data;
				
				rmbTextView.setText(user.getCalRmbCount());
				jmbTextView.setText(user.getCalJmbCount());
			}
			@Override
			public void onFailure(String content) {
			}
		});		
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only the pay-success action leads to a refresh.
			if ("wx_pay_succeed_action".equals(action)) {
				refreshUI();
			} 
		}
	};
    
    
    
    @Override
    protected void onDestroy() {
    	// Clearing the field after unregistering means the receiver is released only once.
    	if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
    	super.onDestroy();
    }
    
    public void gotoGoldRecord(View view) {
    	startActivity(new Intent(this, GoldRecordActivity.class));

    }
    
    public void gotoRmbWithdrawRecord(View view) {
    	startActivity(new Intent(this, RmbWithdrawRecordActivity.class));

    }
    
    /**
     * Only the recharge and withdrawal ids start a screen; any other id falls to default and does
     * nothing.
     */
    public void onClick(View v){
    	switch (v.getId()) {
		default:
			break;
		case R.id.tv_recharge:
		{
			Intent intent=new Intent(this,RechargeActivity.class);//充值
			startActivity(intent);
		}
			break;
		case R.id.tv_withdrawals:
		{
			Intent intent= new Intent(this,WithdrawalsSelectActivity.class);//提现
			startActivity(intent);
		}
			break;
    	}
    }
}
