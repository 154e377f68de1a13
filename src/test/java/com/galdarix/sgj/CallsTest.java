/*
 * Tests call screens end to end against the backend and the hx chat helper. dial opens a call from
 * the moments page with a topped-up caller, answeredBy has the callee accept and open a charge
 * record, ring delivers an incoming call, and later moves the clock so billing ticks. The traced
 * numbers show two units moved from caller to callee per billed minute at type 20, the first at 3
 * s after answering, and one unit for a gift.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.galdarix.sgj.fragment.FragmentGift;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Voice and video calls with billing, the gift panel, try talk turned paid, rating. */
public class CallsTest extends ChatTestBase {

	/** The device has a ringtone that plays. */
	@Before
	public void ringtone() {
		// Registers the default ringtone URI with a 1000 ms duration and no preparation delay, so
		// the ringing MediaPlayer can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Me (阿杰 unless given, with money) calling 小雅 from her moments page; her device is online. */
	private <T extends Activity> ActivityController<T> dial(int button, Class<T> screen, String money) {
		return dial(AJIE, button, screen, money);
	}

	private <T extends Activity> ActivityController<T> dial(String me, int button, Class<T> screen, String money) {
		// Logs the callee into chat first so her device is online when the call goes out, then
		// signs the caller into the app and tops up the given amount.
		chatLogin(XIAOYA);
		logIn(me);
		topUp(me, money);
		click(moments(XIAOYA_ID, "小雅"), button);
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** 小雅's device answers and her app opens the charge record, as her call screen does. */
	private String answeredBy(String type) {
		return answeredBy(type, AJIE_ID);
	}

	private String answeredBy(String type, String callerId) {
		hx.answerCall();
		// The record id comes back in data.chatChargeRecordId of chatStart's answer.
		return api(XIAOYA, "chat/chatStart", "userId", callerId, "type", type).getAsJsonObject("data")
				.get("chatChargeRecordId").getAsString();
	}

	/** 阿杰 calls me (小雅) after sending his profile; my call screen opens from the incoming call. */
	private <T extends Activity> ActivityController<T> ring(Class<T> screen, boolean video) {
		// Sends the caller profile before starting the call, so the incoming screen can show his
		// name; the hx exception is turned into a test failure.
		asPeer(AJIE, XIAOYA, () -> {
			sendCaller(XIAOYA, "阿杰", AJIE_ID, "0");
			try {
				if (video) hx.makeVideoCall(hxId(XIAOYA));
				else hx.makeVoiceCall(hxId(XIAOYA));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isComingCall", false));
		return start(screen, intent);
	}

	private static void surfaceReady(Activity call, int id) {
		SurfaceView view = (SurfaceView) call.findViewById(id);
		// The surface view has no real surface, so its callbacks are fired by hand with a 320 by
		// 240 size; the camera is checked only after the local surface is made ready.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(view.getHolder());
			c.surfaceChanged(view.getHolder(), 0, 320, 240);
		}
	}

	private static boolean shown(Activity screen, int id) {
		// Only the view's own visibility flag is checked, not its parents'.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void voiceCallOutIsBilledEachMinuteAndRatedAfterHangingUp() {
		ActivityController<VoiceCallActivity> controller = dial(R.id.moments_talk_type_btn, VoiceCallActivity.class, "10");
		VoiceCallActivity call = controller.get();
		List<String> arrived = new ArrayList<String>();
		// Two receivers record the order of the chat command and incoming call broadcasts on the
		// callee side.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				arrived.add(intent.getAction());
			}
		}, new IntentFilter(hx.getCmdMessageBroadcastAction()));
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				arrived.add(intent.getAction());
			}
		}, new IntentFilter(hx.getIncomingCallBroadcastAction()));
		asPeer(XIAOYA, AJIE, () -> waitFor(() -> arrived.size() == 2));
		// The caller's command message must arrive before the call itself.
		assertEquals(Arrays.asList(hx.getCmdMessageBroadcastAction(), hx.getIncomingCallBroadcastAction()), arrived);
		double mine = balance(AJIE), hers = balance(XIAOYA);
		String recordId = answeredBy("20");
		waitFor(() -> shown(call, R.id.chronometer));
		assertEquals("通话中…", text(call, R.id.tv_call_state));
		assertTrue(shown(call, R.id.ll_btn));

		// Three seconds after answering, the first minute is billed: 2 units move from caller to
		// callee.
		later(3);
		waitFor(() -> balance(AJIE) == mine - 2);
		assertEquals(hers + 2, balance(XIAOYA), 0.001);
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		click(call, R.id.btn_mute);
		assertTrue(audio.isMicrophoneMute());
		click(call, R.id.btn_handsfree);
		assertTrue(audio.isSpeakerphoneOn());
		// Another 60 s bills the second minute, leaving the caller 4 below the start.
		later(60);
		waitFor(() -> balance(AJIE) == mine - 4);

		click(call, R.id.btn_calling_close);
		// The screen finishes on the next clock tick, then opens the rating screen with the same
		// record id.
		later(1);
		assertTrue(call.isFinishing());
		Intent rate = nextStarted();
		assertEquals(ChatEvaluationActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(recordId, rate.getStringExtra("chatChargeRecordId"));
		controller.destroy();
		// chat/isBuys for the callee and type 20 must turn true once the call is over.
		waitFor(() -> api(AJIE, "chat/isBuys", "userId", XIAOYA_ID, "type", "20").get("data").getAsBoolean());
	}

	/** The caller hangs up before the first billing, 3 s after acceptance: no minute is billed once the screen is gone. */
	@Test
	public void hangingUpWithinThreeSecondsBillsNoMinute() throws InterruptedException {
		// Runs once for video (type 30) and once for voice (type 20), with 20 units topped up each
		// round.
		for (boolean video : new boolean[] { true, false }) {
			ActivityController<? extends CallActivity> controller = video
					? dial(R.id.moments_video_type_btn, VideoCallActivity.class, "20")
					: dial(R.id.moments_talk_type_btn, VoiceCallActivity.class, "20");
			if (video) surfaceReady(controller.get(), R.id.opposite_surface);
			double before = balance(AJIE);
			String recordId = answeredBy(video ? "30" : "20");
			waitFor(() -> controller.get().findViewById(R.id.btn_calling_close).isShown());
			click(controller.get(), R.id.btn_calling_close);
			later(1);
			assertEquals(ChatEvaluationActivity.class.getName(), nextStarted().getComponent().getClassName());
			controller.destroy();
			// Moves the clock past the 3 s billing point after the screen is already destroyed.
			later(3);
			// The app's requests run one after another: this one runs once any request sent before it is answered.
			CountDownLatch sent = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
			sent.await();
			assertEquals(before, balance(AJIE), 0.001);
			// Ends this round's record as the callee before the next round opens another.
			api(XIAOYA, "chat/chatEnd", "chatChargeRecordId", recordId, "type", "20");
		}
	}

	@Test
	public void voiceCallInShowsTheCallerAndCanBeDeclinedOrAnswered() {
		// Here the chat login is AJIE as the caller and the app is signed in as the callee.
		chatLogin(AJIE);
		logIn(XIAOYA);
		ActivityController<VoiceCallActivity> declined = ring(VoiceCallActivity.class, false);
		assertEquals("阿杰 邀请你语音聊天", text(declined.get(), R.id.tv_call_state));
		// A newer caller profile sent while the call is ringing replaces the name on the screen.
		asPeer(AJIE, XIAOYA, () -> sendCaller(XIAOYA, "杰哥", AJIE_ID, "0"));
		waitFor(() -> "杰哥 邀请你语音聊天".equals(text(declined.get(), R.id.tv_call_state)));
		// btn_calling_close2 declines a ringing call; btn_through below answers it.
		click(declined.get(), R.id.btn_calling_close2);
		later(1);
		assertTrue(declined.get().isFinishing());
		declined.destroy();

		ActivityController<VoiceCallActivity> answered = ring(VoiceCallActivity.class, false);
		click(answered.get(), R.id.btn_through);
		waitFor(() -> shown(answered.get(), R.id.chronometer));
		// The timer shows at once; the record is opened when chatStart's reply arrives.
		waitFor(() -> api(AJIE, "chat/feedback", "masterUserId", AJIE_ID, "slaveUserId", XIAOYA_ID, "type", "20")
				.get("errorCode").getAsInt() == 0);
		// The far end hanging up finishes the answered screen on the next tick.
		hx.endCall();
		later(1);
		assertTrue(answered.get().isFinishing());
		answered.destroy();
	}

	@Test
	public void tryTalkVoiceCallAsksToPayOnAfterSixtySeconds() {
		chatLogin(XIAOYA);
		logIn(AJIE);
		topUp(AJIE, "10");
		// Runs once accepting the offer to pay and once refusing it.
		for (boolean pay : new boolean[] { true, false }) {
			Activity chat = start(ChatTextActivity.class, new Intent().putExtra("is_try_talk", true).putExtra("name", "小雅")
					.putExtra("uId", XIAOYA_ID).putExtra("userId", hxId(XIAOYA))).get();
			click(chat, R.id.btn_try_voice);
			Intent intent = nextStarted();
			assertTrue(intent.getBooleanExtra("is_try_talk", false));
			ActivityController<VoiceCallActivity> controller = start(VoiceCallActivity.class, intent);
			VoiceCallActivity call = controller.get();
			double before = balance(AJIE);
			// Type 5 opens the record as a try talk.
			answeredBy("5");
			waitFor(() -> shown(call, R.id.tv_timer));
			// The first 60 s are free: the dialog opens and the balance is unchanged.
			later(60);
			Intent dialog = nextStarted();
			assertEquals(AlertDialog.class.getName(), dialog.getComponent().getClassName());
			assertEquals(before, balance(AJIE), 0.001);

			// The dialog answers with isCancel, which is true when refusing. Accepting bills a
			// minute at once (2 units) and shows the timer; refusing lets the screen finish.
			shadowOf(call).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("isCancel", !pay));
			if (pay) {
				waitFor(() -> "已转为付费聊天".equals(lastToast()));
				assertTrue(shown(call, R.id.chronometer));
				assertEquals(before - 2, balance(AJIE), 0.001);
				click(call, R.id.btn_calling_close);
			}
			later(1);
			assertTrue(call.isFinishing());
			controller.destroy();
		}
	}

	@Test
	public void videoCallOutHidesSwitchesChatsAndGivesAGift() {
		ShadowCamera.clearCameraInfo();
		// Installs two cameras, id 0 front and id 1 back, so the switch below shows as a change of
		// opened id.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(id, info);
		}
		ActivityController<VideoCallActivity> controller = dial(R.id.moments_video_type_btn, VideoCallActivity.class, "20");
		VideoCallActivity call = controller.get();
		surfaceReady(call, R.id.local_surface);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		surfaceReady(call, R.id.opposite_surface);
		answeredBy("30");
		waitFor(() -> shown(call, R.id.btn_hide));

		final Intent[] told = new Intent[1];
		// When the caller hides, the callee's side should receive a cmd_msg broadcast naming the
		// caller's chat id with chatType 3.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				told[0] = intent;
			}
		}, new IntentFilter("cmd_msg"));
		click(call, R.id.btn_hide);
		assertEquals("显示自己", text(call, R.id.btn_hide));
		asPeer(XIAOYA, AJIE, () -> waitFor(() -> told[0] != null));
		assertEquals(hxId(AJIE), told[0].getStringExtra("userName"));
		assertEquals("3", told[0].getStringExtra("chatType"));

		click(call, R.id.btn_switch_camera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(call, R.id.btn_chat_window2);
		assertTrue(shown(call, R.id.ll_chat));
		click(call, R.id.btn_chat_window);
		assertFalse(shown(call, R.id.ll_chat));

		double before = balance(AJIE);
		// Opening the gift panel, tapping the item shown as 玫瑰 and giving it costs the caller 1
		// unit. The panel then closes and its FragmentGift is removed.
		click(call, R.id.btn_gift_1);
		assertTrue(shown(call, R.id.gift_layout));
		tap((ViewGroup) call.findViewById(R.id.gridView), R.id.tv_name, "玫瑰");
		click(call, R.id.btn_immediately_give_away);
		waitFor(() -> "赠送成功".equals(lastToast()));
		assertFalse(shown(call, R.id.gift_layout));
		for (android.support.v4.app.Fragment f : call.getSupportFragmentManager().getFragments()) {
			assertFalse(f instanceof FragmentGift);
		}
		assertEquals(before - 1, balance(AJIE), 0.001);

		click(call, R.id.btn_calling_close);
		// Unlike the voice call, the video screen is already finishing right after the click.
		assertTrue(call.isFinishing());
		assertEquals(ChatEvaluationActivity.class.getName(), nextStarted().getComponent().getClassName());
		controller.destroy();
	}

	@Test
	public void videoCallInBlacksOutWhileTheCallerHides() {
		chatLogin(AJIE);
		logIn(XIAOYA);
		ActivityController<VideoCallActivity> controller = ring(VideoCallActivity.class, true);
		VideoCallActivity call = controller.get();
		assertEquals("阿杰 邀请你视频聊天", text(call, R.id.tv_call_state));
		click(call, R.id.btn_through);
		waitFor(() -> shown(call, R.id.btn_hide));

		// chatType 3 from the caller hides his picture and disables the hide button with a toast;
		// 4 enables it again.
		asPeer(AJIE, XIAOYA, () -> com.galdarix.sgj.util.Utiles.callMsg(hxId(XIAOYA), AJIE_ID, "3"));
		waitFor(() -> !call.findViewById(R.id.btn_hide).isEnabled());
		assertEquals("对方已隐藏画面", lastToast());
		asPeer(AJIE, XIAOYA, () -> com.galdarix.sgj.util.Utiles.callMsg(hxId(XIAOYA), AJIE_ID, "4"));
		waitFor(() -> call.findViewById(R.id.btn_hide).isEnabled());

		hx.endCall();
		later(1);
		assertTrue(call.isFinishing());
		controller.destroy();
	}

	@Test
	public void billingThatEndsTheChatHangsUp() {
		String mobile = "13600000001";
		// Registers a fresh account over plain posts, with the code the backend issued for its
		// mobile.
		post("sendValicode", "mobile", mobile);
		String id = post("regist", "mobile", mobile, "password", "abc123", "valicode", backend.codeFor(mobile))
				.getAsJsonObject("data").getAsJsonObject("user").get("userId").getAsString();
		ActivityController<VoiceCallActivity> controller = dial(mobile, R.id.moments_talk_type_btn, VoiceCallActivity.class, "3");
		VoiceCallActivity call = controller.get();
		answeredBy("20", id);
		waitFor(() -> shown(call, R.id.chronometer));
		// With 3 topped up, the first bill of 2 leaves 1, which is under a minute's price: a
		// warning shows and the call goes on.
		later(3);
		waitFor(() -> "余额不足一分钟，请及时充值".equals(lastToast()));
		assertFalse(call.isFinishing());
		// At the next minute the balance cannot cover the bill, so the chat ends and the screen
		// finishes a tick later.
		later(60);
		waitFor(() -> "余额不足，聊天结束".equals(lastToast()));
		later(1);
		assertTrue(call.isFinishing());
		controller.destroy();
	}

	@Test
	public void ratingAChatSetsTheCalleesStarLevel() {
		logIn(AJIE);
		String recordId = answeredByXiaoyaAndEnded();
		Activity rate = start(ChatEvaluationActivity.class,
				new Intent().putExtra("chatChargeRecordId", recordId).putExtra("userId", XIAOYA_ID)).get();
		((RatingBar) rate.findViewById(R.id.rb_star)).setRating(3);
		ViewGroup choices = (ViewGroup) rate.findViewById(R.id.gv_evaluate);
		later(1);
		choices.getChildAt(1).findViewById(R.id.rl).performClick();
		click(rate, R.id.btn_submit);
		waitFor(() -> rate.isFinishing());
		assertEquals("评价成功", lastToast());
		assertEquals("3.0", api(AJIE, "user/getUserInfo", "userId", XIAOYA_ID).getAsJsonObject("data").get("starLevel").getAsString());
	}

	private String answeredByXiaoyaAndEnded() {
		// The callee opens and closes a try-talk record (type 5), which gives the rating screen a
		// finished record.
		String id = api(XIAOYA, "chat/chatStart", "userId", AJIE_ID, "type", "5").getAsJsonObject("data")
				.get("chatChargeRecordId").getAsString();
		api(XIAOYA, "chat/chatEnd", "chatChargeRecordId", id, "type", "20");
		return id;
	}
}
