/*
 * Hosts a one-to-one text conversation with FragmentChat. The target is the userId extra. For a
 * trial chat it also shows a 60-second countdown that ends the screen, plus a button that moves
 * the trial into a voice call. The timer is started only for trials and is cancelled in onDestroy.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galdarix.sgj.fragment.FragmentChat;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;

/**
 * 和一个人文字聊天。试聊（is_try_talk）限 60 秒，到时结束；试聊中可以改为试聊语音通话
 */
public class ChatTextActivity extends BaseActivity implements View.OnClickListener {
	private boolean is_try_talk;
	private String name, headImagePath, uId, groupId, userId;
	private TextView tv_timer;

	/**
	 * Counts down 60 seconds in one-second steps. onTick shows whole seconds left, cut down, so
	 * 59500 ms shows 59.
	 */
	private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			tv_timer.setText(getString(R.string.try_talk_left, (int) (millisUntilFinished / 1000)));
		}

		@Override
		public void onFinish() {
			// When the time is up, a toast is shown and the screen closes.
			Utiles.getToast(mContext, getString(R.string.try_talk_over)).show();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		Intent intent = getIntent();
		is_try_talk = intent.getBooleanExtra("is_try_talk", false);
		name = intent.getStringExtra("name");
		headImagePath = intent.getStringExtra("headImagePath");
		uId = intent.getStringExtra("uId");
		// Read from the "group_id" key and only passed on to the voice call.
		groupId = intent.getStringExtra("group_id");
		// 对方的聊天账号
		userId = intent.getStringExtra("userId");
		((HeaderBar) findViewById(R.id.header)).setTitle(name);
		tv_timer = (TextView) findViewById(R.id.tv_timer);

		Fragment fragment = FragmentChat.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("toChatUsername", userId);
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment).commit();

		// Outside a trial, the timer text and the voice button stay as the layout has them, and
		// the timer never starts.
		if (is_try_talk) {
			tv_timer.setVisibility(View.VISIBLE);
			View tryVoice = findViewById(R.id.btn_try_voice);
			tryVoice.setVisibility(View.VISIBLE);
			tryVoice.setOnClickListener(this);
			timer.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps onFinish from showing its toast and calling finish after the
		// screen has already been destroyed.
		timer.cancel();
		super.onDestroy();
	}

	/** 试聊改为语音：试聊在通话里继续 */
	@Override
	public void onClick(View v) {
		// The extras are remapped for VoiceCallActivity: username gets the peer's chat account,
		// while userId gets uId.
		startActivity(new Intent(this, VoiceCallActivity.class)
				.putExtra("username", userId)
				.putExtra("name", name)
				.putExtra("headImagePath", headImagePath)
				.putExtra("userId", uId)
				.putExtra("group_id", groupId)
				.putExtra("isComingCall", false)
				.putExtra("is_try_talk", true));
		// The chat screen closes, and onDestroy stops its countdown.
		finish();
	}
}
