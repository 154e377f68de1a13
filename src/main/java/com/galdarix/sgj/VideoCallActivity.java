/*
 * Runs one side of a one-to-one video call on the Easemob SDK. onCreate takes the peer's details
 * from intent extras when dialing, or from a stored command message when receiving. It then ties
 * two surfaces to EMVideoCallHelper and CameraHelper and registers a call-state listener. The
 * caller dials once the remote surface gets its size, and the callee answers or rejects with
 * buttons. After ACCEPTED, billing runs through RequestingServer: chatStart on the callee side,
 * feedback on a 60-second feedbackHandler loop, and chatEnd from onDestroy using the stored
 * chatChargeRecordId.
 */
package com.galdarix.sgj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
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
import com.easemob.chat.EMVideoCallHelper;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.galdarix.sgj.bean.ChatChargeRecord;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.fragment.FragmentChat;
import com.galdarix.sgj.fragment.FragmentGift;
import com.galdarix.sgj.fragment.FragmentGiftDetalis;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.CameraHelper;
import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VideoCallActivity extends CallActivity implements View.OnClickListener{
	private SurfaceView localSurface;
	/**
	 * Static, so one reference is shared by every instance of this activity; onDestroy sets it
	 * back to null.
	 */
	private static SurfaceView oppositeSurface;
	private SurfaceHolder localSurfaceHolder, oppositeSurfaceHolder;
	EMVideoCallHelper callHelper;
	private CameraHelper cameraHelper;
	private int camera_count;
	private RelativeLayout layout;
	private LinearLayout ll_btn,ll_chat;
	private RelativeLayout ll_hide;
	private View gift_layout;
	private FragmentGift fragmentGift;
	private LinearLayout ll, ll_calling;
	private ImageButton btn_close, btn_cancel,btn_chat_window,btn_mute,btn_handsfree;
	private TextView tv_call_state;
	private ImageView iv_avater;
	private Button btn_through,btn_hide;
	private Chronometer chronometer;
	private boolean isMuteState;
	private boolean isHandsfreeState;
	private RelativeLayout rootContainer;
	private TextView callStateTextView;
	private Camera mCamera;
	/**
	 * Holds the id returned by playMakeCallSounds for the dial tone. The tone is stopped at
	 * ACCEPTED and in hangUp, and this stays 0 until the 300 ms delayed post runs.
	 */
	private int streamID;
	/**
	 * Set true by hangUp and by the reject button. Besides choosing the toast in onDestroy, it
	 * stops DISCONNNECTED from showing the "other party hung up" text.
	 */
	private boolean endCallTriggerByMe = false;
	/**
	 * Loop condition for the startMonitor thread. stopMonitor clears it in onDestroy, and nothing
	 * sets it back to true.
	 */
	private boolean monitor = true;
	private Handler handler = new Handler();
	/**
	 * Stays null until chatStart or feedback succeeds with a ChatChargeRecord; chatEnd sends
	 * nothing while it is empty.
	 */
	private String headImagePath,userId,name,groupId,chatChargeRecordId;
	private ImageLoader mImageLoader;
	/**
	 * isAnswered is set only when the callee taps answer, and isAction is set at ACCEPTED on both
	 * sides. isEvaluation makes evaluation open the rating screen at most once.
	 */
	private boolean isAnswered,isAction,isEvaluation;
	/**
	 * On both sides master is the caller's id and slave the callee's id; the roles are swapped
	 * between the two onCreate branches and sent with each feedback.
	 */
	private String masterUserId,slaveUserId;
	/**
	 * Holds the chat fragment at index 0, which onActivityResult forwards results to.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Broadcast action that giftReceiver listens for, together with FragmentGiftDetalis.ACTION.
	 */
	public final static String ACTION_GIFT_BACK = "GiftBack";
	
	/**
	 * Handles "cmd_msg" broadcasts, but only when the userName extra matches the current peer.
	 * chatType "3" means the peer hid their video: ll_hide turns black and btn_hide is disabled.
	 * "4" undoes this, and other values are ignored. These codes are the ones the caller side
	 * sends through Utiles.callMsg from btn_hide.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("01");
			if(username.equals(intent.getStringExtra("userName"))){
				System.out.println("02");
				if("3".equals(intent.getStringExtra("chatType"))){
					System.out.println("03");
				    ll_hide.setBackgroundColor(Color.BLACK);
				    Utiles.getToast(getApplicationContext(), getString(R.string.the_other_hides_himself)).show();
					btn_hide.setEnabled(false);
				}else if("4".equals(intent.getStringExtra("chatType"))){
					System.out.println("04");
					ll_hide.setBackgroundColor(Color.TRANSPARENT);
				    Utiles.getToast(getApplicationContext(), getString(R.string.the_other_shows_himself)).show();
					btn_hide.setEnabled(true);
				}
			}
		}
	};
	/**
	 * Either action closes the gift panel: it restores the local preview, hides gift_layout, then
	 * hides and removes fragmentGift in two transactions. Only FragmentGiftDetalis.ACTION adds the
	 * success toast.
	 */
	private BroadcastReceiver giftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			localSurface.setVisibility(View.VISIBLE);
			gift_layout.setVisibility(View.GONE);
			getSupportFragmentManager().beginTransaction()
					.hide(fragmentGift).commit();
			getSupportFragmentManager().beginTransaction()
					.remove(fragmentGift).commit();
			String action = intent.getAction();
			if (action != null && action.equals(FragmentGiftDetalis.ACTION)) {
				Utiles.getToast(mContext,
						mContext.getString(R.string.give_gift_success)).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance finishes at once instead of rebuilding, so it never places or
		// answers a second call; none of the setup below runs in that case.
		if (savedInstanceState != null) {
			finish();
		}else{
		setContentView(R.layout.activity_video_call);
		
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction(VideoCallActivity.ACTION_GIFT_BACK);
		intentFilter.addAction(FragmentGiftDetalis.ACTION);
		registerReceiver(giftReceiver, intentFilter);
		
		registerReceiver(receiver, new IntentFilter("cmd_msg"));  
		
		mImageLoader = new ImageLoader(this);
		// 标记正在视频通话
		HXSDKHelper.getInstance().isVideoCalling = true;
		// Lets an incoming call wake the device and show above the lock screen, and keeps the
		// screen on for the whole call.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
		ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
		ll = (LinearLayout) findViewById(R.id.ll);
		ll_hide = (RelativeLayout) findViewById(R.id.ll_hide);
		layout = (RelativeLayout) findViewById(R.id.layout);

		ll_calling = (LinearLayout) findViewById(R.id.ll_calling);
		btn_close = (ImageButton) findViewById(R.id.btn_close);
		tv_call_state = (TextView) findViewById(R.id.tv_call_state);
		iv_avater = (ImageView) findViewById(R.id.iv_avater);
		btn_through = (Button) findViewById(R.id.btn_through);
		btn_hide = (Button) findViewById(R.id.btn_hide);
		btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
		btn_chat_window = (ImageButton) findViewById(R.id.btn_chat_window);
		btn_mute = (ImageButton) findViewById(R.id.btn_mute);
		btn_handsfree = (ImageButton) findViewById(R.id.btn_handsfree);
		
		gift_layout = findViewById(R.id.gift_layout);
		rootContainer = (RelativeLayout) findViewById(R.id.root_layout);
		callStateTextView = (TextView) findViewById(R.id.tv_call_state);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		rootContainer.setOnClickListener(this);

		// A fresh random UUID for each call screen.
		msgid = UUID.randomUUID().toString();
		groupId = getIntent().getStringExtra("group_id");
		// Picks one of the two branches below, and later the role code sent to the server ("10"
		// for caller, "20" for callee).
		isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
		username = getIntent().getStringExtra("username");
		headImagePath = getIntent().getStringExtra("headImagePath");
		userId = getIntent().getStringExtra("userId");
		// Only a default; both branches below overwrite name.
		name = username;
		localSurface = (SurfaceView) findViewById(R.id.local_surface);
		// Draws the small local preview over the full-size remote surface.
		localSurface.setZOrderMediaOverlay(true);
		localSurface.setZOrderOnTop(true);
		localSurfaceHolder = localSurface.getHolder();

		callHelper = EMVideoCallHelper.getInstance();

		cameraHelper = new CameraHelper(callHelper, localSurfaceHolder);

		// 显示对方图像的surfaceview
		oppositeSurface = (SurfaceView) findViewById(R.id.opposite_surface);
		oppositeSurfaceHolder = oppositeSurface.getHolder();

		// 设置显示对方图像的surfaceview
		callHelper.setSurfaceView(oppositeSurface);
		// 设置期望视频数据发送速率
		callHelper.setVideoBitrate(600);
		
		localSurfaceHolder.addCallback(new LocalCallback());

		// OppositeCallback is what actually places an outgoing call, so dialing waits until the
		// remote surface has been laid out.
		oppositeSurfaceHolder.addCallback(new OppositeCallback());
		
		addCallStateListener();

		if (!isInComingCall) {
			name = getIntent().getStringExtra("name");

			// 播放拨号音效
			soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
			outgoing = soundPool.load(this, R.raw.outgoing, 1);

			String st = getResources().getString(
					R.string.Are_connected_to_each_other);
			callStateTextView.setText(st);

			handler.postDelayed(new Runnable() {
				public void run() {
					streamID = playMakeCallSounds();
				}
			}, 300);
			// Shows the caller's waiting layout: only the cancel button and the "connecting" text.
			inComingCall();
			masterUserId = getSavedUser().userId;
			slaveUserId = userId;
			// Sends the caller's profile to the peer as a command message; the callee's screen
			// reads it back through DemoHXSDKHelper.getCmd.
			sendCmdMsg();
			showInfo();
		} else {
			// The callee takes the caller's name, avatar, userId and groupId from the last command
			// message stored for username, replacing the intent extras.
			EMMessage emMessage = DemoHXSDKHelper.getCmd(username);
			name = Utiles.getStringAttribute(emMessage, "name");
			headImagePath =Utiles.getStringAttribute(emMessage, "headImagePath");
			userId = Utiles.getStringAttribute(emMessage, "userId");
			groupId = Utiles.getStringAttribute(emMessage, "groupId");
			
			// The local preview stays hidden until btn_through makes it visible.
			localSurface.setVisibility(View.INVISIBLE);
			Uri ringUri;
			int sound_type = RingtoneManager.TYPE_RINGTONE;
			ringUri = RingtoneManager.getDefaultUri(sound_type);
			// Ringtone mode with the speakerphone on, so the default ringtone plays aloud until
			// btn_through or btn_close stops it.
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.setSpeakerphoneOn(true);
			ringtone = RingtoneManager.getRingtone(this, ringUri);
			ringtone.play();
			// incomingTelegram writes username into the state text, and showInfo right after
			// replaces it with the caller's name, so the order matters.
			incomingTelegram();
			showInfo();
			masterUserId = userId;
			slaveUserId = getSavedUser().userId;
		}
		
		
		// Chat fragment bound to the same peer, placed in the layout container; index 0 is relied
		// on by onActivityResult.
		Fragment fragment = FragmentChat.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("toChatUsername", username);
		fragment.setArguments(bundle);
	    fragments.add(fragment);
		getSupportFragmentManager().beginTransaction().add(R.id.layout, fragments.get(0)).show(fragments.get(0)).commit();
		
		EMChatManager.getInstance().clearConversation(username);
		}
	}
	
	/**
	 * Builds a CMD message with action "user" carrying this user's name, avatar, userId, groupId
	 * and chatType "0". The send callbacks only log.
	 */
	private void sendCmdMsg() {
		User user = getSavedUser();
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		CmdMessageBody cmdBody = new CmdMessageBody("user");
		// 设置接收人
		cmdMsg.setReceipt(username);
		cmdMsg.setAttribute("name", user.name);
		cmdMsg.setAttribute("headImagePath", user.headImagePath);
		cmdMsg.setAttribute("userId", user.userId);
		// A null or empty groupId is sent as "", so the attribute is always present when the
		// callee reads it.
		if(TextUtils.isEmpty(groupId)){
			cmdMsg.setAttribute("groupId", "");
		}else{
			cmdMsg.setAttribute("groupId", groupId);
		}
		cmdMsg.setAttribute("chatType", "0");// 0代表语音/视频
		cmdMsg.addBody(cmdBody);  
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {
			
			@Override
			public void onSuccess() {
				System.out.println("1111111111111");
			}
			
			@Override
			public void onProgress(int progress, String status) {
				System.out.println("2222222222222=" + progress +"==" +status);
			}
			
			@Override
			public void onError(int code, String message) {
				System.out.println("3333333333="+ code + "==" +message);
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wording depends on endCallTriggerByMe, which hangUp and the reject button set.
		Utiles.getToast(getApplicationContext(),
				(endCallTriggerByMe) ? getString(R.string.chat_is_over)
						: getString(R.string.the_other_party_has_ended_the_chat))
				.show();
		// History with the peer is cleared at the end as it was at the start.
		EMChatManager.getInstance().clearConversation(username);
		//恢复可接听状态
		HXSDKHelper.getInstance().isVideoCalling = false;
		// Lets the monitor thread leave its loop within one 1500 ms sleep.
		stopMonitor();
		// unregisterReceiver throws if the receiver was never registered, for example when
		// onCreate finished early on a restored state; the catch absorbs that.
		try {
			unregisterReceiver(giftReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
            // Detaches the remote surface and stops capture. Exceptions here are swallowed so the
            // billing teardown below still runs.
            callHelper.setSurfaceView(null);  
            cameraHelper.stopCapture();  
            oppositeSurface = null;  
            cameraHelper = null;  
        }catch (Exception e) {}  
        try {
			// Stops the caller's first feedback billing call and the repeating 60-second one.
			feedbackHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Runs after the feedback posts are removed, so no queued feedback runs after the end
        // request.
        chatEnd();
	}
	
	/**
	 * Closes the charge record with role code "10" for the caller or "20" for the callee, ignoring
	 * the result. If the call never reached ACCEPTED, or no request returned a record, the id is
	 * empty and nothing is sent.
	 */
	private void chatEnd(){
		if(!TextUtils.isEmpty(chatChargeRecordId)){
			RequestingServer.chatEnd(this, chatChargeRecordId,!isInComingCall ? "10" : "20", new RequestingServer.AsyncHttpGetDataListener() {
				
				@Override
				public void onSuccess(Object obj) {
				}
				
				@Override
				public void onFailure(String description) {
				}
			});
		}
	}
	
	/**
	 * Periodic billing request. A ChatChargeRecord stores its id, which is where the caller gets
	 * its id, since only the callee calls chatStart. A String result is shown as a toast and the
	 * call goes on. Any other result or a failure calls hangUp. For example, the caller's 3 s
	 * feedback returns a record, and the 60 s feedback then sends that id.
	 */
	private void feedback(){
		String chat_user_type = isInComingCall? "20" : "10";
		RequestingServer.feedback(this, chatChargeRecordId, masterUserId, slaveUserId, chat_user_type,new RequestingServer.AsyncHttpGetDataListener() {
			
			@Override
			public void onSuccess(Object obj) {
				if(obj instanceof ChatChargeRecord){
					ChatChargeRecord chatChargeRecord = (ChatChargeRecord) obj;
					chatChargeRecordId = chatChargeRecord.getChatChargeRecordId();
					System.out.println("1555=" + chatChargeRecordId);
				}else if(obj instanceof String){
					Utiles.getToast(VideoCallActivity.this.getApplicationContext(), (String) obj).show();
					System.out.println("1777=" + chatChargeRecordId);
				}else{
					Utiles.getToast(VideoCallActivity.this.getApplicationContext(), getString(R.string.other_abnormal)).show();
					hangUp();
					System.out.println("1666=" + chatChargeRecordId);
				}
			}
			
			@Override
			public void onFailure(String description) {
				hangUp();
			}
		});
	}
	
	/**
	 * Callee only. It opens the charge record with groupId, type "30" and the caller's userId from
	 * the command message. On failure, or on a non-record result, chatChargeRecordId is left as it
	 * was.
	 */
	private void chatStart(){
		RequestingServer.chatStart(this, groupId,"30", userId, new RequestingServer.AsyncHttpGetDataListener() {
			
			@Override
			public void onSuccess(Object obj) {
				if(obj instanceof ChatChargeRecord){
					ChatChargeRecord chatChargeRecord = (ChatChargeRecord) obj;
					chatChargeRecordId = chatChargeRecord.getChatChargeRecordId();
					System.out.println("1333=" + chatChargeRecordId);
				}else{
					System.out.println("1444=" + chatChargeRecordId);
				}
			}
			
			@Override
			public void onFailure(String description) {
			}
		});
	}
	
	/**
	 * Loads the avatar with a default placeholder; the callee's text uses the name taken from the
	 * command message.
	 */
	private void showInfo() {
		mImageLoader.addTask(headImagePath, iv_avater,
				R.drawable.head_icon_default);
		if (isInComingCall) {
			callStateTextView.setText(String.format(
					getString(R.string.want_to_video_with_you), name));
		}
	}

	/**
	 * Callee's ringing layout: answer and reject buttons, with the cancel button hidden.
	 */
	private void incomingTelegram() {
		btn_close.setVisibility(View.VISIBLE);
		btn_through.setVisibility(View.VISIBLE);
		btn_cancel.setVisibility(View.GONE);
		tv_call_state.setVisibility(View.VISIBLE);
		iv_avater.setVisibility(View.VISIBLE);
		tv_call_state.setText(String.format(
				getString(R.string.want_to_video_with_you), username));
	}

	/**
	 * Caller's waiting layout: only the cancel button shown.
	 */
	private void inComingCall() {
		btn_close.setVisibility(View.GONE);
		btn_through.setVisibility(View.GONE);
		btn_cancel.setVisibility(View.VISIBLE);
		tv_call_state.setVisibility(View.VISIBLE);
		iv_avater.setVisibility(View.VISIBLE);
		tv_call_state.setText(getString(R.string.in_video_connection));
	}
	
	class OppositeCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			callHelper.setRenderFlag(true);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			callHelper.onWindowResize(width, height, format);
			// isStarted keeps later surfaceChanged calls, such as resizes, from dialing again. If
			// the service is not ready the flag stays false, so the next surfaceChanged retries.
			// The callee never dials here.
			if (!cameraHelper.isStarted() && !isInComingCall) {
				try {
					EMChatManager.getInstance().makeVideoCall(username);
					cameraHelper.setStartFlag(true);
				} catch (EMServiceNotReadyException e) {
					Toast.makeText(VideoCallActivity.this,
							R.string.Is_not_yet_connected_to_the_server,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			callHelper.setRenderFlag(false);
		}

	}

	/**
	 * Every surfaceChanged restarts capture with startCapture(false); the switch-camera button
	 * calls startCapture(true).
	 */
	class LocalCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			cameraHelper.startCapture(false);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Every handled state posts its work through runOnUiThread before touching views; states other
	 * than the four below are ignored.
	 */
	void addCallStateListener() {
		callStateListener = new EMCallStateChangeListener() {

			@Override
			public void onCallStateChanged(CallState callState,
					CallError error) {
				switch (callState) {

				case CONNECTING: // 正在连接对方
					runOnUiThread(new Runnable() {
						public void run() {
							callStateTextView
									.setText(R.string.Are_connected_to_each_other);
						}

					});
					break;
				case CONNECTED: // 双方已经建立连接
					runOnUiThread(new Runnable() {

						public void run() {
							callStateTextView
									.setText(R.string.have_connected_with);
						}
					});
					break;

				case ACCEPTED: // 电话接通成功
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// The dial tone exists only on the caller side; soundPool stays
								// null for the callee.
								if(soundPool != null){
									soundPool.stop(streamID);
								}
							} catch (Exception e) {
							}
							// The speaker starts on, and isHandsfreeState is kept in step so the
							// first tap on btn_handsfree turns it off.
							openSpeakerOn();
							isHandsfreeState = true;
							chronometer.setVisibility(View.VISIBLE);
							// The base is reset to now so the shown time counts from acceptance;
							// DISCONNNECTED copies the text into callDruationText.
							chronometer.setBase(SystemClock.elapsedRealtime());
							// 开始记时
							chronometer.start();
							callStateTextView.setText(R.string.In_the_call);
							callingState = CallingState.NORMAL;
							startMonitor();
							ll.setVisibility(View.GONE);
							ll_calling.setVisibility(View.VISIBLE);
							isAction = true;
							btn_hide.setVisibility(View.VISIBLE);
							// The caller's first feedback comes 3 s after acceptance; the callee
							// opens the record with chatStart right away. Both sides then call
							// feedback every 60 s through feedbackHandler, e.g. at 60 s, 120 s, and so
							// on.
							if (!isInComingCall) {
								feedbackHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										feedback();
									}
								}, 3 * 1000);
								btn_hide.setText(R.string.hide_themselves);
							}else {
								btn_hide.setText(R.string.hide_their);
								chatStart();
							}
							feedbackHandler.postDelayed(runnable,60 *1000);
						}
					});
					break;

				case DISCONNNECTED: // 电话断了

					// Copied to a final local so the Runnable below can read it.
					final CallError fError = error;
					runOnUiThread(new Runnable() {

						private void postDelayedCloseMsg() {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									
								}
							}, 200);
						}

						@Override
						public void run() {
							chronometer.stop();
							callDruationText = chronometer.getText()
									.toString();
							String st1 = getResources().getString(
									R.string.The_other_party_refused_to_accept);
							String st2 = getResources().getString(
									R.string.Connection_failure);
							String st3 = getResources().getString(
									R.string.The_other_party_is_not_online);
							String st4 = getResources().getString(
									R.string.The_other_is_on_the_phone_please);
							String st5 = getResources().getString(
									R.string.The_other_party_did_not_answer);
							String st6 = getResources().getString(
									R.string.hang_up);
							String st7 = getResources().getString(
									R.string.The_other_is_hang_up);
							String st8 = getResources().getString(
									R.string.did_not_answer);
							String st9 = getResources().getString(
									R.string.Has_been_cancelled);

							// Specific errors are checked first, then who answered. Example: the
							// caller hangs up after the callee answered, with no error, so the
							// callee's isAnswered branch sets NORMAL and shows st7. Example: the
							// caller cancels before any answer, callingState is not NORMAL, so
							// CANCED and st9 are shown. A caller whose call was accepted reaches
							// the last branch with NORMAL and shows st6.
							if (fError == CallError.REJECTED) {
								callingState = CallingState.BEREFUESD;
								callStateTextView.setText(st1);
							} else if (fError == CallError.ERROR_TRANSPORT) {
								callStateTextView.setText(st2);
							} else if (fError == CallError.ERROR_INAVAILABLE) {
								callingState = CallingState.OFFLINE;
								callStateTextView.setText(st3);
							} else if (fError == CallError.ERROR_BUSY) {
								callingState = CallingState.BUSY;
								callStateTextView.setText(st4);
							} else if (fError == CallError.ERROR_NORESPONSE) {
								callingState = CallingState.NORESPONSE;
								callStateTextView.setText(st5);
							} else if (isAnswered) {
								callingState = CallingState.NORMAL;
								if (!endCallTriggerByMe) {
									callStateTextView.setText(st7);
								}
							} else {
								if (isInComingCall) {
									callingState = CallingState.UNANSWERED;
									callStateTextView.setText(st8);
								} else {
									if (callingState != CallingState.NORMAL) {
										callingState = CallingState.CANCED;
										callStateTextView.setText(st9);
									} else {
										callStateTextView.setText(st6);
									}
								}
							}
							// Runs before finish; it opens the rating screen only for a caller
							// whose call was accepted.
							evaluation();
							finish();
						}
					});
					break;

				default:
					break;
				}

			}
		};

		EMChatManager.getInstance().addVoiceCallStateChangeListener(
				callStateListener);
	}

	/**
	 * Stops the tone and timer and marks this side as the one ending the call. Normally the SDK
	 * then reports DISCONNNECTED, which finishes the activity. If endCall throws, the record is
	 * saved and the activity finishes here instead.
	 */
	private void hangUp() {
		if(soundPool != null){
			soundPool.stop(streamID);
		}
		chronometer.stop();
		endCallTriggerByMe = true;
		callStateTextView.setText(getResources().getString(R.string.hanging_up));
		try {
			EMChatManager.getInstance().endCall(); 
		}catch(Exception e){
			e.printStackTrace();
			saveCallRecord(1);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			if (ringtone != null)
				ringtone.stop();
			endCallTriggerByMe = true;
			try{
				// Any exception from rejectCall saves the record and finishes directly; otherwise
				// DISCONNNECTED does.
				EMChatManager.getInstance().rejectCall();
			}catch(Exception e1){
				e1.printStackTrace();
				saveCallRecord(1);
				finish();
			}
			callingState = CallingState.REFUESD;
			break;
		case R.id.btn_through:
			if (ringtone != null)
				ringtone.stop();
			if (isInComingCall) {
				try {
					callStateTextView.setText("正在接听...");
					EMChatManager.getInstance().answerCall();
					// Marks capture as started once answered; the callee never goes through the
					// dialing path in OppositeCallback.
					cameraHelper.setStartFlag(true);
					openSpeakerOn();
					isAnswered = true;
					isHandsfreeState = true;
					ll.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					saveCallRecord(1);
					finish();
					break;
				}

			}
			// 显示本地图像的surfaceview
			localSurface.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_cancel:
			hangUp();
			break;
		// 礼物
		case R.id.btn_gift_1://送礼物
			fragmentGift = FragmentGift.newInstance();
			Bundle bundleGift = new Bundle();
			bundleGift.putString("user_id", userId);
			bundleGift.putString("group_id", groupId);
			fragmentGift.setArguments(bundleGift);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.gift_layout, fragmentGift)
					.show(fragmentGift).commit();
			gift_layout.setVisibility(View.VISIBLE);
			localSurface.setVisibility(View.GONE);
			break;
		case R.id.btn_calling_close:
			hangUp();
			break;
		// Tag "1" means hidden. On the caller side it pauses or resumes its own video and tells
		// the peer with code "3" or "4", which the peer's receiver handles. On the callee side
		// only the local view of the peer is blacked out, and nothing is sent.
		case R.id.btn_hide:
			if (!isInComingCall) {
				EMChatManager.getInstance().pauseVideoTransfer();
				if ("1".equals(btn_hide.getTag())) {
					btn_hide.setTag("0");
					btn_hide.setText(R.string.hide_themselves);
					Utiles.callMsg(username, getSavedUser().userId, "4");
					EMChatManager.getInstance().resumeVideoTransfer();
				} else {
					btn_hide.setTag("1");
					btn_hide.setText(R.string.show_themselves);
					Utiles.callMsg(username, getSavedUser().userId, "3");
					EMChatManager.getInstance().pauseVideoTransfer();
				}
			}else {
				if ("1".equals(btn_hide.getTag())) {
					btn_hide.setTag("0");
					btn_hide.setText(R.string.hide_their);
					ll_hide.setBackgroundColor(Color.TRANSPARENT);
				} else {
					btn_hide.setTag("1");
					btn_hide.setText(R.string.show_their);
					ll_hide.setBackgroundColor(Color.BLACK);
				}
			}
			break;
		case R.id.btn_handsfree:
			// Swaps the icon and speaker routing, keeping isHandsfreeState in step.
			if (isHandsfreeState) {
				btn_handsfree
						.setImageResource(R.drawable.btn_megaphone_off);
				closeSpeakerOn();
				isHandsfreeState = false;
			} else {
				btn_handsfree
						.setImageResource(R.drawable.btn_megaphone_on);
				openSpeakerOn();
				isHandsfreeState = true;
			}
			break;
		case R.id.btn_mute:
			// Toggles the microphone mute, with isMuteState mirroring the current mute.
			if (isMuteState) {
				// 关闭静音
				btn_mute.setImageResource(R.drawable.btn_mute_off);
				audioManager.setMicrophoneMute(false);
				isMuteState = false;
			} else {
				// 打开静音
				btn_mute.setImageResource(R.drawable.btn_mute_on);
				audioManager.setMicrophoneMute(true);
				isMuteState = true;
			}
			break;
		case R.id.btn_switch_camera:
			cameraHelper.startCapture(true);
			break;
		// Swaps the button bar for the chat panel; btn_chat_window swaps back and closes the
		// keyboard.
		case R.id.btn_chat_window2:
			ll_btn.setVisibility(View.GONE);
			ll_chat.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_chat_window:
			ll_chat.setVisibility(View.GONE);
			ll_btn.setVisibility(View.VISIBLE);
			Utiles.closeKeybord(this);
			break;
		default:
			break;
		}
	}
	/**
	 * Opens the rating screen once, only for a caller whose call was accepted, passing the charge
	 * record id, which may still be null.
	 */
	private void evaluation(){
		if(isAction && !isInComingCall && !isEvaluation){
			isEvaluation = true;
			Intent intent = new Intent(this, ChatEvaluationActivity.class);
			intent.putExtra("chatChargeRecordId", chatChargeRecordId);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Ends the call without the confirmation dialog, then saves the record and closes.
		EMChatManager.getInstance().endCall(); 
		callDruationText = chronometer.getText().toString();
		saveCallRecord(1);
		finish();
	}
	/**
	 * Kept apart from handler so removeCallbacksAndMessages(null) in onDestroy clears only billing
	 * posts.
	 */
	private Handler feedbackHandler = new Handler();
	/**
	 * Calls feedback and then schedules itself again. With acceptance at t=0 it runs at 60 s, 120
	 * s, 180 s, and so on until onDestroy removes it.
	 */
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			feedback();
			feedbackHandler.postDelayed(runnable, 60 *1000);
		}
	};

	/**
	 * Started at ACCEPTED. A background thread posts an empty runnable to the UI thread every 1500
	 * ms while monitor is true.
	 */
	void startMonitor() {
		new Thread(new Runnable() {
			public void run() {
				while (monitor) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						}
					});
					try {
						Thread.sleep(1500);
					} catch (InterruptedException ie) {
					}
				}
			}
		}).start();

	}

	void stopMonitor() {
		monitor = false;
	}
	
	/**
	 * Request 152 is the hang-up confirmation opened by onKeyDown: OK calls hangUp and the result
	 * is not forwarded. Every other result, including a cancelled 152, goes to the chat fragment
	 * at index 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean isAction = true;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 152:
				hangUp();
				isAction = false;
				break;
			}
		}
		if (isAction) {
			fragments.get(0).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press, with repeat count 0, opens the confirmation with request code 152;
		// onActivityResult ends the call if the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			startActivityForResult(
					new Intent(this, AlertDialog.class)
							.putExtra("titleIsCancel", true)
							.putExtra("okText",getString(R.string.yes))
							.putExtra("cancelText", getString(R.string.no))
							.putExtra("msg",getString(R.string.hang_up_the_phone))
							.putExtra("cancel", true), 152);
		}
		// Returns false for every key, including the back key it handled.
		return false;
	}	
}
