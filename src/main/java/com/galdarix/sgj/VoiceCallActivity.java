/*
 * Runs one voice call screen for both dialing and answering, and ties the call to a paid chat
 * session on the app's server. onCreate reads intent extras, registers three receivers and
 * installs the call-state listener. It then either sends the current user's profile as a CMD
 * message and dials, or loads the caller's cached profile and rings. On ACCEPTED the dialing side
 * calls feedback and the receiving side calls chatStart, and both repeat feedback each minute,
 * while trial calls get a 60 second countdown that mutes the microphone. DISCONNNECTED sets a
 * status text, saves the record and finishes; onDestroy cleans up and calls chatEnd.
 */
package com.galdarix.sgj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMCallStateChangeListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.galdarix.sgj.bean.ChatChargeRecord;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.fragment.FragmentChat;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VoiceCallActivity extends CallActivity implements View.OnClickListener {
	private TextView tv_timer;
	private TextView callStateTextView;
	/**
	 * Set only by hangUp; it picks which end-of-chat toast onDestroy shows and suppresses the
	 * "other party hung up" text in the answered branch of DISCONNNECTED.
	 */
	private boolean endCallTriggerByMe = false;

	private RelativeLayout rl_title_bar;
	private ImageView iv_avater;
	private Button btn_through;
	private ImageButton btn_cancel;
	private ImageButton btn_mute;
	private ImageButton btn_handsfree;
	private Button btn_chat;
	private View ll_btn;

	private String type;
	private String name;
	/**
	 * Filled from a ChatChargeRecord reply to chatStart (receiving side) or feedback (dialing
	 * side); while it is empty, chatEnd sends nothing to the server.
	 */
	private String chatChargeRecordId;
	private String headImagePath;
	private String userId;
	/**
	 * Set only on the incoming path: "5" when the cached CMD message had chatType "1", otherwise
	 * empty; it selects the trial countdown, the status string and the type that chatStart sends.
	 */
	private String callType;
	private String groupId;
	/**
	 * The dialing user is the master in both branches: outgoing stores self as master and the peer
	 * as slave, incoming the reverse; both values go to feedback.
	 */
	private String masterUserId;
	private String slaveUserId;
	/**
	 * Read from the intent; on the dialing side it makes sendCmdMsg tag the message as a trial,
	 * starts the countdown on ACCEPTED and gets the continue-or-stop dialog when the timer ends.
	 */
	private boolean is_try_talk;
	/**
	 * True only after answerCall returns on an incoming call; DISCONNNECTED uses it to tell an
	 * answered call from a missed or cancelled one.
	 */
	private boolean isAnswered;
	/**
	 * Stream id returned by playMakeCallSounds, kept so that ACCEPTED and hangUp can stop the dial
	 * tone through soundPool.stop.
	 */
	private int streamID;
	/**
	 * Connecting text loaded on the outgoing path; the CONNECTING case shows it again on both
	 * status views.
	 */
	String st1;
	/**
	 * Main-thread handler for the 300 ms delayed dial tone and the 200 ms delayed close after a
	 * disconnect.
	 */
	private Handler handler = new Handler();
	private RelativeLayout rl_call;
	private LinearLayout ll_chat;
	private TextView tv_call_state_chat;
	private ImageView iv_avater_chat;
	
	private ImageButton btn_mute_chat;
	private ImageButton btn_handsfree_chat;
	private RelativeLayout layout;
	/**
	 * Holds the single FragmentChat added in onCreate at index 0; onActivityResult forwards
	 * results to that entry.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private ImageLoader mImageLoader;
	
	private ImageButton btn_calling_close2;
	private ImageButton btn_chat_window;
	private Chronometer chronometer;
	private LinearLayout ll;
	/**当前是否是静音模式*/
	private boolean isMuteState;
	/**是否是扬声器模式*/
	private boolean isHandsfreeState;

	/**
	 * Trial countdown of 60 seconds that ticks once a second; it is started only from the ACCEPTED
	 * case for trial calls and cancelled in onDestroy.
	 */
	private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds left; for example, 42900 ms remaining displays
			// 42.
			tv_timer.setText(millisUntilFinished / 1000 + "\u79d2");
		}

		@Override
		public void onFinish() {
			tv_timer.setText("0s");
			// Mutes the microphone at the end of the trial unless the user had already muted it by
			// hand.
			muteTryTalk();
			
			// The dialing side of a trial gets a yes/no dialog under request code 151, which
			// onActivityResult turns into billingStart or hangUp. The receiving side only gets an
			// informational dialog and resumes when receiver sees chatType "2".
			if (is_try_talk) {
				Intent intent = new Intent(VoiceCallActivity.this, AlertDialog.class)
				.putExtra("titleIsCancel", true)
				.putExtra("isCanceReturn", true)
				.putExtra("isClickBlankReturn", true)
				.putExtra("okText", getString(R.string.yes))
				.putExtra("cancelText", getString(R.string.no))
				.putExtra("msg", getString(R.string.time_to_talk_again))
				.putExtra("cancel", true);
				startActivityForResult(intent, 151);
			} else {
				Intent intent = new Intent(VoiceCallActivity.this, AlertDialog.class)
				.putExtra("titleIsCancel", true)
				.putExtra("msg", getString(R.string.the_other_party_agrees_to_pay))
				.putExtra("cancel", false);;
				startActivity(intent);
			}
		}
	};
	

	/**
	 * Listens on the SDK's CMD broadcast action; a message whose action is "user" replaces the
	 * peer's name, avatar path and user id, and showInfo redraws them.
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("msgid");
			EMMessage message = intent.getParcelableExtra("message");

			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String aciton = cmdMsgBody.action;
			System.out.println("收到消息");
			if ("user".equals(aciton)) {
				name = Utiles.getStringAttribute(message, "name");
				headImagePath = Utiles.getStringAttribute(message, "headImagePath");
				userId = Utiles.getStringAttribute(message, "userId");
				showInfo();
				System.out.println("收到消息2==" + userId);
			}
		}
	};
	/**
	 * 主动通话发送用户透传消息（action：user）
	 * chatType{0-普通消息，1-体验对方}，name,headImagePath,userId,groupId
	 */
	private void sendCmdMsg( ) {
		// Builds a CMD message with action "user", addressed to the peer's username and carrying
		// the current user's name, avatar path and id.
		User user = getSavedUser();
		//创建透传消息
		String action = "user";
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		// A trial adds type "5" and chatType "1"; the receiving side's onCreate maps chatType "1"
		// back to callType "5".
		if (is_try_talk) {
			cmdMsg.setAttribute("type", "5");
			cmdMsg.setAttribute("chatType", "1");
		} else {
			cmdMsg.setAttribute("chatType", "0");
		}
		cmdMsg.setAttribute("name", user.name);
		cmdMsg.setAttribute("headImagePath", user.headImagePath);
		cmdMsg.setAttribute("userId", user.userId);
		// An empty or null groupId is sent as an empty string, so the attribute is always present.
		if (TextUtils.isEmpty(groupId)) {
			cmdMsg.setAttribute("groupId", "");
		} else {
			cmdMsg.setAttribute("groupId", groupId);
		}
		cmdMsg.addBody(cmdBody);
		// The callbacks only print to the console; a failed send does not stop the call.
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {

			@Override
			public void onSuccess() {
				System.out.println("1111111111111");
				
			}
			
			@Override
			public void onProgress(int progress, String status) {
				System.out.println("2222222222222=" + progress + "==" + status);
			}
			
			@Override
			public void onError(int code, String message) {
				System.out.println("3333333333=" + code + "==" + message);
				
			}
		});
	}

	/**
	 * Handles the app's "cmd_msg" broadcast. It resumes the chat only when userName equals the
	 * current peer and chatType is "2", the value that billingStart passes to Utiles.callMsg.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (username.equals(intent.getStringExtra("userName"))) {
				if ("2".equals(intent.getStringExtra("chatType"))) {
					resumeChat();
				}
			}
		}
	};
	
	/**
	 * Shows a success toast whenever GiveGiftActivity.ACTION is broadcast while this screen is
	 * registered.
	 */
	private BroadcastReceiver mGiveGiftSuccessReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Utiles.getToast(mContext, mContext.getString(R.string.give_gift_success)).show();
		}
	};
	

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A restored instance is closed instead of rebuilt, so the call screen is only set up from
		// a fresh intent.
		if (icicle != null) {
			finish();
			return;
		}
		
		// Three receivers are registered here, and onDestroy unregisters each of them.
		registerReceiver(receiver, new IntentFilter("cmd_msg"));
		registerReceiver(mGiveGiftSuccessReceiver, new IntentFilter(GiveGiftActivity.ACTION));
		registerReceiver(cmdMessageReceiver, new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction()));
		
		mImageLoader = new ImageLoader(this);
		setContentView(R.layout.activity_voice_call);
		// This flag is cleared again in onDestroy.
		HXSDKHelper.getInstance().isVoiceCalling = true;

		tv_timer = (TextView) findViewById(R.id.tv_timer);
		callStateTextView = (TextView) findViewById(R.id.tv_call_state);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		groupId = getIntent().getStringExtra("group_id");
		is_try_talk = getIntent().getBooleanExtra("is_try_talk", false);
		ll = (LinearLayout) findViewById(R.id.ll);
		layout = (RelativeLayout) findViewById(R.id.layout);
		rl_title_bar = (RelativeLayout) findViewById(R.id.rl_title_bar);
		iv_avater = (ImageView) findViewById(R.id.iv_avater);
		btn_through = (Button) findViewById(R.id.btn_through);
		btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
		btn_mute = (ImageButton) findViewById(R.id.btn_mute);
		btn_handsfree = (ImageButton) findViewById(R.id.btn_handsfree);
		btn_chat = (Button) findViewById(R.id.btn_chat);
		ll_btn = findViewById(R.id.ll_btn);
		rl_call = (RelativeLayout) findViewById(R.id.rl_call);
		ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
		tv_call_state_chat = (TextView) findViewById(R.id.tv_call_state_chat);
		iv_avater_chat = (ImageView) findViewById(R.id.iv_avater_chat);
		
		btn_mute_chat = (ImageButton) findViewById(R.id.btn_mute_chat);
		btn_handsfree_chat = (ImageButton) findViewById(R.id.btn_handsfree_chat);
		
		btn_calling_close2 = (ImageButton) findViewById(R.id.btn_calling_close2);

		// Lets the call screen appear over the lock screen, wake the display and keep it on during
		// the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// The listener is installed before makeVoiceCall is issued below, so the states of this
		// call reach it.
		addCallStateListener();
		msgid = UUID.randomUUID().toString();

		//接收 聊天 消息
		type = getIntent().getStringExtra("type");
		username = getIntent().getStringExtra("username");
		headImagePath = getIntent().getStringExtra("headImagePath");
		userId = getIntent().getStringExtra("userId");
		
		// name defaults to the peer's chat username; the outgoing branch replaces it with the
		// "name" extra and the incoming branch with the CMD message's name.
		name = username;
		isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
		if (!isInComingCall) {
			name = getIntent().getStringExtra("name");
			// 拨打电话
			soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
			outgoing = soundPool.load(this, R.raw.outgoing, 1);

			st1 = getResources().getString(R.string.Are_connected_to_each_other);
			callStateTextView.setText(st1);
			tv_call_state_chat.setText(st1);
			
			// The dial tone starts 300 ms later on the main-thread handler, and its stream id is
			// kept so it can be stopped.
			handler.postDelayed(new Runnable() {
				public void run() {
					streamID = playMakeCallSounds();
				}
			}, 300);
			//发送用户透传消息（先于拨号，对方来电界面读取）
			sendCmdMsg( );
			// If the SDK service is not ready, the error is only toasted, and the screen still
			// switches to the waiting state below.
			try {
				// 拨打语音通话
				EMChatManager.getInstance().makeVoiceCall(username);
			} catch (EMServiceNotReadyException e) {
				e.printStackTrace();
				String st2 = getResources().getString(R.string.Is_not_yet_connected_to_the_server);
				runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(VoiceCallActivity.this, st2, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			//等待对方接收
			inComingCall();
			//显示用户信息
			showInfo();
			masterUserId = getSavedUser().userId;
			slaveUserId = userId;
		} else { // 来电
			// Reads the cached CMD message for this username; its chatType, name, headImagePath,
			// userId and groupId mirror the attributes that sendCmdMsg attaches.
			EMMessage message = DemoHXSDKHelper.getCmd(username);
			callType = Utiles.getStringAttribute(message, "chatType");
			// For example, chatType "1" gives callType "5", while "0" or a missing value gives an
			// empty callType.
			if ("1".equals(callType)) {
				callType = "5";
			} else {
				callType = "";
			}
			
			name = Utiles.getStringAttribute(message, "name");
			headImagePath = Utiles.getStringAttribute(message, "headImagePath");
			userId = Utiles.getStringAttribute(message, "userId");
			groupId = Utiles.getStringAttribute(message, "groupId");
			//铃音
			Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// Rings in ringtone mode with the speaker on; ACCEPTED later turns the speaker off
			// unless handsfree was chosen.
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.setSpeakerphoneOn(true);
			//得到该铃音
			ringtone = RingtoneManager.getRingtone(this, ringUri);
			//播放铃声。
			ringtone.play();
			//等待接收
			incomingTelegram();
			//显示用户信息
			showInfo();
			masterUserId = userId;
			slaveUserId = getSavedUser().userId;
		}
		
		
		// Embeds a chat fragment for the same peer into R.id.layout; btn_chat and btn_chat_window
		// switch between it and the call panel.
		Fragment fragment = FragmentChat.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("toChatUsername", username);
		fragment.setArguments(bundle);
		fragments.add(fragment);
		getSupportFragmentManager().beginTransaction().add(R.id.layout, fragments.get(0)).show(fragments.get(0)).commit();
		// The conversation with the peer is cleared here and again in onDestroy, so earlier
		// messages do not appear in the embedded chat.
		EMChatManager.getInstance().clearConversation(username);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// endCallTriggerByMe picks between the "chat is over" text and the "other party has ended
		// the chat" text.
		Utiles.getToast(getApplicationContext(), endCallTriggerByMe ? getString(R.string.chat_is_over) : getString(R.string.the_other_party_has_ended_the_chat)).show();
		EMChatManager.getInstance().clearConversation(username);
		//让BaseActivty中的对话框消失
		sendBroadcast(new Intent(BaseDialogActivity.ACTION));
		HXSDKHelper.getInstance().isVoiceCalling = false;
		// Each cleanup step is wrapped on its own, so one failing cancel or unregister does not
		// skip the steps after it.
		try {
			timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			//注销广播
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//注销广播
		if (mGiveGiftSuccessReceiver != null) {
			try {
				unregisterReceiver(mGiveGiftSuccessReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mGiveGiftSuccessReceiver = null;
		}
		
		try {
			unregisterReceiver(cmdMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// feedbackHandler carries only the billing callbacks, so clearing it stops the minute
		// feedback loop and a pending first feedback without touching handler.
		try {
			feedbackHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//通知服务器聊天结束
		chatEnd();
	}
	
	private void chatEnd() {
		if (!TextUtils.isEmpty(chatChargeRecordId)) {
			//通知服务器聊天结束
			String chat_user_type = isInComingCall ? "20" : "10";
			RequestingServer.chatEnd(VoiceCallActivity.this, chatChargeRecordId, chat_user_type, new RequestingServer.AsyncHttpGetDataListener() {

				@Override
				public void onSuccess(Object data) {
					
				}

				@Override
				public void onFailure(String content) {
					
				}
			});
		}
		
	}
	

	/**
	 * 发送请求
	 */
	private Handler feedbackHandler = new Handler();
	
	/**
	 * Calls feedback and then re-posts itself 60000 ms later; it is first posted from ACCEPTED,
	 * and only onDestroy removes it.
	 */
	private Runnable runnable = new Runnable() {
			
		public void run() {
			//每分钟重复执行计费反馈
			feedback();
			feedbackHandler.postDelayed(this, 60000);
		}
	};
	
	private void feedback() {
		System.out.println("请求2");
		// For example, on the dialing side this sends "10", with the current user as master and
		// the peer as slave.
		String chat_user_type = isInComingCall ? "20" : "10";
		RequestingServer.feedback(VoiceCallActivity.this, chatChargeRecordId, masterUserId, slaveUserId, chat_user_type, new RequestingServer.AsyncHttpGetDataListener() {

			@Override
			public void onSuccess(Object data) {
				// A ChatChargeRecord reply stores its id for later feedback, chatEnd and
				// evaluation. A String reply is shown as a toast and the call goes on. Any other
				// reply, or a failure, hangs up.
				if (data instanceof ChatChargeRecord) {
					ChatChargeRecord chatChargeRecord = (ChatChargeRecord) data;
					chatChargeRecordId = chatChargeRecord.getChatChargeRecordId();
					System.out.println("1555=" + chatChargeRecordId);
				} else if (data instanceof String) {
					Utiles.getToast(getApplicationContext(), (String) data).show();
					System.out.println("1777=" + chatChargeRecordId);
				} else {
					Utiles.getToast(getApplicationContext(), getString(R.string.other_abnormal)).show();
					hangUp();
					System.out.println("1666=" + chatChargeRecordId);
				}
				
			}

			@Override
			public void onFailure(String content) {
				hangUp();
				
			}
		});
	}
	/**
	 * 计费开始
	 */
	private void billingStart() {
		//计费开始
		RequestingServer.billingStart(VoiceCallActivity.this, chatChargeRecordId, new RequestingServer.AsyncHttpGetDataListener() {

			@Override
			public void onSuccess(Object data) {
				// On success the chat resumes locally, voice transfer is restored, and "2" is sent
				// to the peer through Utiles.callMsg; on failure the call is hung up.
				resumeChat();
				//取消 静音
				EMChatManager.getInstance().resumeVoiceTransfer();
				//告诉 对方
				Utiles.callMsg(username, getSavedUser().userId, "2");
				Utiles.getToast(getApplicationContext(), getString(R.string.again_turn_paid_chat_chat_success)).show();
			}

			@Override
			public void onFailure(String content) {
				hangUp();
				Utiles.getToast(getApplicationContext(), getString(R.string.again_turn_paid_chat_chat_fail)).show();
			}
		});
	}
	/**
	 * 继续 聊天
	 */
	private void resumeChat() {
		// Dismisses open dialogs through BaseDialogActivity.ACTION, unmutes unless the user muted
		// by hand, and swaps the countdown for a chronometer restarted from zero.
		Utiles.getToast(getApplicationContext(), getString(R.string.agree_pay_chat)).show();
		sendBroadcast(new Intent(BaseDialogActivity.ACTION));
		closeTryTalk();
		tv_timer.setVisibility(View.GONE);
		chronometer.setVisibility(View.VISIBLE);
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}
	
	/**
	 * 通知服务器聊天开始
	 */
	private void chatStart() {
		// Trial calls send type "5" and all others "20". Only a ChatChargeRecord reply sets
		// chatChargeRecordId, and a failure leaves the call running.
		RequestingServer.chatStart(VoiceCallActivity.this, groupId, "5".equals(callType) ? callType : "20", userId, new RequestingServer.AsyncHttpGetDataListener() {

			@Override
			public void onSuccess(Object data) {
				if (data instanceof ChatChargeRecord) {
					ChatChargeRecord chatChargeRecord = (ChatChargeRecord) data;
					chatChargeRecordId = chatChargeRecord.getChatChargeRecordId();
					System.out.println("1333=" + chatChargeRecordId);
				} else {
					System.out.println("1444=" + chatChargeRecordId);
				}
				
			}

			@Override
			public void onFailure(String content) {
				
				
			}
		});
	}

	/**
	 * 显示用户信息
	 */
	private void showInfo() {
		// Both avatars load the same headImagePath with the default head icon as fallback; only an
		// incoming call rewrites the status text with the caller's name.
		mImageLoader.addTask(headImagePath, iv_avater, R.drawable.head_icon_default);
		mImageLoader.addTask(headImagePath, iv_avater_chat, R.drawable.head_icon_default);
		if (isInComingCall) {
			callStateTextView.setText(String.format(getString("5".equals(callType) ? R.string.want_to_try_talk : R.string.want_to_voice_with_you), name));
			tv_call_state_chat.setText(String.format(getString("5".equals(callType) ? R.string.want_to_try_talk : R.string.want_to_voice_with_you), name));
		}
	}

	/**
	 * 来电 话
	 */
	private void incomingTelegram() {
		// 显示 通过 按钮
		btn_through.setVisibility(View.VISIBLE);
		// 隐藏 取消 按钮
		btn_cancel.setVisibility(View.GONE);
		//显示状体提示
		callStateTextView.setVisibility(View.VISIBLE);
		//显示头像
		iv_avater.setVisibility(View.VISIBLE);
		// 隐藏 聊天 按钮
		btn_chat.setVisibility(View.GONE);
		// Ringing shows the answer button and the second close button and hides cancel; the status
		// format uses the trial string when callType is "5".
		btn_calling_close2.setVisibility(View.VISIBLE);
		callStateTextView.setText(String.format(getString("5".equals(callType) ? R.string.want_to_try_talk : R.string.want_to_voice_with_you), name));
		tv_call_state_chat.setText(String.format(getString("5".equals(callType) ? R.string.want_to_try_talk : R.string.want_to_voice_with_you), name));
	}

	/**
	 * 等待状态
	 */
	private void inComingCall() {
		// 隐藏 通过 按钮
		btn_through.setVisibility(View.GONE);
		// 显示 取消 按钮
		btn_cancel.setVisibility(View.VISIBLE);
		//显示状体提示
		callStateTextView.setVisibility(View.VISIBLE);
		//显示头像
		iv_avater.setVisibility(View.VISIBLE);
		// 隐藏 聊天 按钮
		btn_chat.setVisibility(View.GONE);
		// While dialing, only the cancel button can end the call; the answer button and the second
		// close button stay hidden.
		btn_calling_close2.setVisibility(View.GONE);
		//显示文字状态
		callStateTextView.setText(getString(R.string.in_voice_connection));
		tv_call_state_chat.setText(getString(R.string.in_voice_connection));
	}

	/**
	 * 设置通话状态监听
	 */
	void addCallStateListener() {

		// Each branch posts its view work through runOnUiThread, so the views are only touched on
		// the main thread.
		callStateListener = new EMCallStateChangeListener() {

			@Override
			public void onCallStateChanged(CallState callState, final CallError error) {

				switch (callState) {

				case CONNECTING: // 正在连接对方
					runOnUiThread(new Runnable() {
						public void run() {
							callStateTextView.setText(st1);
							tv_call_state_chat.setText(st1);
						}
					});
					break;
				case CONNECTED: // 双方已经建立连接
					runOnUiThread(new Runnable() {
						public void run() {
							String st3 = getResources().getString(R.string.have_connected_with);
							callStateTextView.setText(st3);
							tv_call_state_chat.setText(st3);
						}
					});

					break;

				case ACCEPTED: // 电话接通成功
					runOnUiThread(new Runnable() {
						public void run() {
							// Stops the dial tone once the peer accepts; any error from stop is
							// ignored.
							try {
								if (soundPool != null)
									soundPool.stop(streamID);

							} catch (Exception e) {
							}
							// Leaves the speaker on only if the user turned handsfree on, which
							// undoes the speaker that was used for ringing.
							if (!isHandsfreeState)
								closeSpeakerOn();

							String st4 = getResources().getString(R.string.In_the_call);
							callStateTextView.setText(st4);
							tv_call_state_chat.setText(st4);
							
							// Setting NORMAL here is what later makes a dialing-side DISCONNNECTED
							// show the plain hang-up text instead of the cancelled text.
							callingState = CallingState.NORMAL;
							rl_title_bar.setVisibility(View.VISIBLE);
							btn_chat.setVisibility(View.VISIBLE);
							btn_through.setVisibility(View.GONE);
							btn_cancel.setVisibility(View.GONE);
							ll_btn.setVisibility(View.VISIBLE);
							btn_calling_close2.setVisibility(View.GONE);
							// Marks an accepted call, so that evaluation can open once the call
							// closes.
							isAction = true;
							
							// The dialing side calls feedback after 3 seconds, while the receiving
							// side opens the charge record with chatStart.
							if (!isInComingCall) {
								System.out.println("请求");
								feedbackHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										feedback();
									}
								}, 3000);
							} else {
								chatStart();
							}
							// Starts the minute feedback loop on both sides. For example, a 3
							// minute outgoing call calls feedback at about 3 s, 60 s, 120 s and
							// 180 s.
							feedbackHandler.postDelayed(runnable, 60000);
							
							
							// is_try_talk covers the dialing side and callType "5" the receiving
							// side; either one runs the 60 s countdown, otherwise a chronometer
							// counts up from now.
							if (is_try_talk || "5".equals(callType)) {
								tv_timer.setVisibility(View.VISIBLE);
								timer.start();
							} else {
								tv_timer.setVisibility(View.GONE);
								chronometer.setVisibility(View.VISIBLE);
								chronometer.setBase(SystemClock.elapsedRealtime());
								chronometer.start();
								
							}
						}
					});

					break;
				case DISCONNNECTED: // 电话断了
					runOnUiThread(new Runnable() {
						// 200 ms after the status text is set, this saves the call record, fades
						// the root layout over 800 ms and finishes. For an accepted outgoing call
						// it also opens the evaluation once.
						private void postDelayedCloseMsg() {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {

									saveCallRecord(0);
									
									Animation animation = new AlphaAnimation(1.0f, 0.0f);
									animation.setDuration(800);
									findViewById(R.id.root_layout).startAnimation(animation);
									VoiceCallActivity.this.finish();
									
									evaluation();
								}

							}, 200);
						}

						@Override
						public void run() {
							chronometer.stop();
							// The chronometer text is captured as the call duration before the
							// record is saved.
							callDruationText = chronometer.getText().toString();
							String st2 = getResources().getString(R.string.The_other_party_refused_to_accept);
							String st3 = getResources().getString(R.string.Connection_failure);
							String st4 = getResources().getString(R.string.The_other_party_is_not_online);
							String st5 = getResources().getString(R.string.The_other_is_on_the_phone_please);
							String st6 = getResources().getString(R.string.The_other_party_did_not_answer_new);
							String st8 = getResources().getString(R.string.The_other_is_hang_up);
							String st9 = getResources().getString(R.string.did_not_answer);
							String st10 = getResources().getString(R.string.Has_been_cancelled);
							String st11 = getResources().getString(R.string.hang_up);
							// Listed SDK errors map to fixed states and texts; with any other
							// error, the text depends on who answered and who ended the call.
							if (error == CallError.REJECTED) {
								callingState = CallingState.BEREFUESD;
								callStateTextView.setText(st2);
								tv_call_state_chat.setText(st2);
							} else if (error == CallError.ERROR_TRANSPORT) {
								callStateTextView.setText(st3);
								tv_call_state_chat.setText(st3);
							} else if (error == CallError.ERROR_INAVAILABLE) {
								callingState = CallingState.OFFLINE;
								callStateTextView.setText(st4);
								tv_call_state_chat.setText(st4);
							} else if (error == CallError.ERROR_BUSY) {
								callingState = CallingState.BUSY;
								callStateTextView.setText(st5);
								tv_call_state_chat.setText(st5);
							} else if (error == CallError.ERROR_NORESPONSE) {
								callingState = CallingState.NORESPONSE;
								callStateTextView.setText(st6);
								tv_call_state_chat.setText(st6);
							} else {
								// isAnswered is only set by answerTelephone on an incoming call,
								// so on the dialing side the outgoing branch below decides by
								// callingState.
								if (isAnswered) {
									callingState = CallingState.NORMAL;
									if (!endCallTriggerByMe) {
										callStateTextView.setText(st8);
										tv_call_state_chat.setText(st8);
									}
								} else {
									if (isInComingCall) {
										callingState = CallingState.UNANSWERED;
										callStateTextView.setText(st9);
										tv_call_state_chat.setText(st9);
									} else {
										// For example, a caller who hangs up before ACCEPTED sees
										// the cancelled text; after ACCEPTED callingState is
										// NORMAL, so the plain hang-up text shows instead.
										if (callingState != CallingState.NORMAL) {
											callingState = CallingState.CANCED;
											callStateTextView.setText(st10);
											tv_call_state_chat.setText(st10);
										} else {
											callStateTextView.setText(st11);
											tv_call_state_chat.setText(st11);
										}
									}
								}
							}
							postDelayedCloseMsg();
						}
					});

					break;

				// Posts an empty task, so a voice pause changes nothing on screen.
				case VOICE_PAUSE:
					runOnUiThread(new Runnable() {
						public void run() {
						}
					});
					break;

				default:
					break;
				}

			}
		};
		EMChatManager.getInstance().addCallStateChangeListener(callStateListener);
	}

	/**
	 * 拒接
	 */
	private void refuseAnswer() {

		// Stops ringing and then rejects the call; only when rejectCall throws are the record
		// saved and the screen finished here.
		if (ringtone != null)
			ringtone.stop();

		try {
			EMChatManager.getInstance().rejectCall();
		} catch (Exception e1) {
			e1.printStackTrace();
			saveCallRecord(0);
			finish();
		}
		callingState = CallingState.REFUESD;
	}

	/**
	 * 接听电话
	 */
	private void answerTelephone() {
		// On an incoming call it answers through the SDK. If answerCall throws, it saves the
		// record, finishes and returns before the speaker is switched.
		if (ringtone != null)
			ringtone.stop();
		if (isInComingCall) {
			try {
				callStateTextView.setText("正在接听...");
				tv_call_state_chat.setText("正在接听...");
				EMChatManager.getInstance().answerCall();
				isAnswered = true;
			} catch (Exception e) {
				e.printStackTrace();
				saveCallRecord(0);
				finish();
				return;
			}
		}

		// Turns off the speaker that ringing switched on.
		closeSpeakerOn();
	}

	/**
	 * 挂断
	 */
	private void hangUp() {
		// Stops the dial tone, freezes the chronometer and marks the end as local before endCall;
		// if endCall throws, the record is saved and the screen closes at once.
		if (soundPool != null)
			soundPool.stop(streamID);
		chronometer.stop();
		endCallTriggerByMe = true;
		callStateTextView.setText(getResources().getString(R.string.hanging_up));
		tv_call_state_chat.setText(getResources().getString(R.string.hanging_up));
		try {
			EMChatManager.getInstance().endCall();
		} catch (Exception e) {
			e.printStackTrace();
			saveCallRecord(0);
			finish();
		}
	}

	/**
	 * 静音 体验 聊天
	 */
	private void muteTryTalk() {
		// Skipped when the user already muted by hand; both mute buttons are enabled either way.
		if (!isMuteState)
			audioManager.setMicrophoneMute(true);
		btn_mute.setEnabled(true);
		btn_mute_chat.setEnabled(true);
	}
	
	/**
	 * 取消 静音 体验 聊天
	 */
	private void closeTryTalk() {
		// Unmutes only if the user did not mute by hand, so a manual mute survives the end of the
		// trial.
		if (!isMuteState)
			audioManager.setMicrophoneMute(false);
		btn_mute.setEnabled(true);
		btn_mute_chat.setEnabled(true);
	}
	
	/**
	 * 静音
	 */
	private void mute() {
		// Toggles the microphone and keeps both mute icons, on the call panel and the chat panel,
		// in step with isMuteState.
		if (isMuteState) {
			// 关闭静音
			btn_mute.setImageResource(R.drawable.btn_mute_off);
			btn_mute_chat.setImageResource(R.drawable.btn_mute_off);
			audioManager.setMicrophoneMute(false);
			isMuteState = false;
		} else {
			// 打开静音
			btn_mute.setImageResource(R.drawable.btn_mute_on);
			btn_mute_chat.setImageResource(R.drawable.btn_mute_on);
			audioManager.setMicrophoneMute(true);
			isMuteState = true;
		}
	}
	
	/**
	 * 免提
	 */
	private void handsfree() {
		// The same toggle for the speaker; ACCEPTED also reads isHandsfreeState.
		if (isHandsfreeState) {
			// 关闭免提
			btn_handsfree.setImageResource(R.drawable.btn_megaphone_off);
			btn_handsfree_chat.setImageResource(R.drawable.btn_megaphone_off);
			closeSpeakerOn();
			isHandsfreeState = false;
		} else {
			// 打开免提
			btn_handsfree.setImageResource(R.drawable.btn_megaphone_on);
			btn_handsfree_chat.setImageResource(R.drawable.btn_megaphone_on);
			openSpeakerOn();
			isHandsfreeState = true;
		}
	}
	
	/**
	 * Set on ACCEPTED; together with isEvaluation, it lets evaluation open the rating screen at
	 * most once.
	 */
	private boolean isAction;
	private boolean isEvaluation;
	
	@Override
	public void onClick(View v) {
		// The call panel and the chat panel carry mirrored buttons that route to the same
		// handlers; btn_close rejects, and the cancel and close ids all hang up.
		switch (v.getId()) {
		case R.id.btn_close: // 拒绝接听
			refuseAnswer();
			break;
		case R.id.btn_through: // 接听电话
			answerTelephone();
			break;
		case R.id.btn_cancel: // 挂断电话
			hangUp();
			break;
		// The gift screen receives the peer's user id and group id.
		case R.id.btn_gift_1:
			Intent intent = new Intent(this, GiftActivity.class);
			intent.putExtra("user_id", userId);
			intent.putExtra("group_id", groupId);
			startActivity(intent);
			break;


		case R.id.btn_calling_close: // 挂断
			hangUp();
			break;
		case R.id.btn_handsfree:
			handsfree();
			break;
			
		case R.id.btn_mute:
			mute();
			break;
		
		case R.id.btn_chat_window:
			// Switches between the call panel and the chat panel; leaving the chat through this
			// button also closes the keyboard.
			if (ll_chat.getVisibility() == View.VISIBLE) {
				ll_chat.setVisibility(View.GONE);
				rl_call.setVisibility(View.VISIBLE);

				Utiles.closeKeybord(this);
			} else {
				ll_chat.setVisibility(View.VISIBLE);
				rl_call.setVisibility(View.GONE);
			}
			break;
			
		case R.id.btn_calling_close2:
			hangUp();
			break;
		case R.id.btn_chat:
			if (ll_chat.getVisibility() == View.VISIBLE) {
				ll_chat.setVisibility(View.GONE);
				rl_call.setVisibility(View.VISIBLE);
			} else {
				ll_chat.setVisibility(View.VISIBLE);
				rl_call.setVisibility(View.GONE);
			}
			break;
		
		case R.id.btn_gift_1_chat:
			Intent intent2 = new Intent(this, GiftActivity.class);
			intent2.putExtra("user_id", userId);
			intent2.putExtra("group_id", groupId);
			startActivity(intent2);
			break;
		
		case R.id.btn_handsfree_chat:
			handsfree();
			break;
			
		case R.id.btn_mute_chat:
			mute();
			break;

		default:
			break;
		}
	}
	
	private void evaluation() {
		// Opens only for the dialing side of an accepted call and only once, passing the charge
		// record id and the peer's id.
		if (isAction && !isInComingCall && !isEvaluation) {
			isEvaluation = true;
			Intent intent = new Intent(VoiceCallActivity.this, ChatEvaluationActivity.class);
			intent.putExtra("chatChargeRecordId", chatChargeRecordId);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
	}
	
	
	
	@Override
	public void onBackPressed() {
		// Ends the call directly, without a confirmation dialog, and saves the record with the
		// chronometer text as its duration.
		EMChatManager.getInstance().endCall();
		callDruationText = chronometer.getText().toString();
		saveCallRecord(0);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This local isAction shadows the field and only decides whether the result is passed on
		// to the chat fragment.
		boolean isAction = true;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			// The answer from the trial-end dialog: isCancel true hangs up, and anything else
			// starts paid billing.
			case 151:
				// 结束计时，显示继续聊天或结束
				if (data.getBooleanExtra("isCancel", false)) { // 取消
					hangUp();
				} else {
					billingStart();
				}
				isAction = false;
				break;
				
			// The confirmation from the back-key dialog opened in onKeyDown.
			case 152:
				hangUp();
				isAction = false;
				break;

			default:
				break;
			}
		}
		
		// Results for 151 and 152 with RESULT_OK are handled here; every other result, including a
		// cancelled 151 or 152, goes to the chat fragment at index 0.
		if (isAction) {
			fragments.get(0).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * 监听键盘
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press opens a hang-up confirmation under request code 152 instead of
		// leaving; repeated key events are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(VoiceCallActivity.this, AlertDialog.class)
			.putExtra("titleIsCancel", true)
			.putExtra("okText", getString(R.string.yes))
			.putExtra("cancelText", getString(R.string.no))
			.putExtra("msg", getString(R.string.hang_up_the_phone))
			.putExtra("cancel", true);
			startActivityForResult(intent, 152);
		}
		// Every key returns false, and super.onKeyDown is never called.
		return false;
	}
}
