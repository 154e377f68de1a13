/*
 * Holds what voice and video call screens share: the audio manager, the dial tone and ringtone,
 * the call listener, and the state the call ended in. Subclasses fill in username, callingState,
 * callDruationText, soundPool and outgoing while the call runs. saveCallRecord then turns that
 * state into a text message in the local conversation with the peer, and onDestroy releases the
 * sounds and restores the audio settings.
 */
package com.galdarix.sgj;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Bundle;

import com.easemob.chat.EMCallStateChangeListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * 语音、视频通话界面的基类：通话状态、拨号音和铃声、扬声器、通话记录
 */
public class CallActivity extends BaseActivity {
	protected boolean isInComingCall;
	/** 对方的聊天账号 */
	protected String username;
	/**
	 * Stays CANCED unless a subclass changes it, so saveCallRecord then writes the "cancelled"
	 * text.
	 */
	protected CallingState callingState = CallingState.CANCED;
	protected String callDruationText;
	protected String msgid;
	protected AudioManager audioManager;
	protected SoundPool soundPool;
	protected Ringtone ringtone;
	/**
	 * Sound id passed to soundPool.play. This class creates neither soundPool nor this id, so both
	 * must be set before playMakeCallSounds is called.
	 */
	protected int outgoing;
	protected EMCallStateChangeListener callStateListener;

	/** 通话结束时的状态：取消、正常、我拒接、被拒接、未接听、对方不在线、对方无响应、对方忙 */
	enum CallingState {
		CANCED, NORMAL, REFUESD, BEREFUESD, UNANSWERED, OFFLINE, NORESPONSE, BUSY
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy. Whatever mode the call left behind, the device goes back to
		// normal audio mode with the microphone unmuted.
		if (soundPool != null) {
			soundPool.release();
		}
		if (ringtone != null) {
			ringtone.stop();
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
		if (callStateListener != null) {
			EMChatManager.getInstance().removeCallStateChangeListener(callStateListener);
		}
		super.onDestroy();
	}

	/**
	 * 循环播放拨号音，返回播放的 id
	 */
	protected int playMakeCallSounds() {
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		audioManager.setSpeakerphoneOn(false);
		// Loop -1 repeats the tone until it is stopped with the returned stream id. Volume is 0.3
		// on both channels, priority 1, rate 1.
		return soundPool.play(outgoing, 0.3f, 0.3f, 1, -1, 1);
	}

	protected void openSpeakerOn() {
		audioManager.setSpeakerphoneOn(true);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	protected void closeSpeakerOn() {
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/**
	 * 在与对方的会话里存一条通话记录（type 0 语音，1 视频）
	 */
	protected void saveCallRecord(int type) {
		EMMessage message;
		// An incoming call is stored as a message received from the peer and an outgoing call as
		// one sent to the peer, so the record appears on the matching side of the conversation.
		if (isInComingCall) {
			message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			message.setFrom(username);
		} else {
			message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setReceipt(username);
		}
		String text;
		switch (callingState) {
		case NORMAL:
			// Only NORMAL includes the duration text, for example the call_duration string
			// formatted with callDruationText.
			text = getString(R.string.call_duration, callDruationText);
			break;
		case REFUESD:
			text = getString(R.string.Refused);
			break;
		case BEREFUESD:
			text = getString(R.string.The_other_party_refused_to_accept);
			break;
		case OFFLINE:
			text = getString(R.string.The_other_party_is_not_online);
			break;
		case BUSY:
			text = getString(R.string.The_other_is_on_the_phone_please);
			break;
		case NORESPONSE:
			text = getString(R.string.The_other_party_did_not_answer_new);
			break;
		case UNANSWERED:
			text = getString(R.string.did_not_answer);
			break;
		// CANCED and any state not listed fall back to the "cancelled" text.
		default:
			text = getString(R.string.Has_been_cancelled);
			break;
		}
		// Any type other than 0 is marked as a video call.
		message.setAttribute(type == 0 ? "is_voice_call" : "is_video_call", true);
		message.addBody(new TextMessageBody(text));
		EMChatManager.getInstance().saveMessage(message, false);
	}
}
