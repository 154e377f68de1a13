package com.galdarix.sgj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;
import com.google.gson.JsonObject;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app logged in as one seeded user; the other party's device is played through the chat SDK
 * (its account logged in here) and its app's server calls through plain HTTP.
 */
public abstract class ChatTestBase extends BackendTest {
	protected static final String XIAOYA = "13900000001", AJIE = "13900000002";
	protected static final String XIAOYA_ID = "10001", AJIE_ID = "10002";
	protected final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
	protected final EMChatManager hx = EMChatManager.getInstance();

	@After
	public void endTheCall() {
		hx.endCall();
	}

	protected static String hxId(String mobile) {
		return "sgj" + mobile;
	}

	/** The chat login that the login screen makes. */
	protected void chatLogin(String mobile) {
		hx.login(hxId(mobile), "hx" + mobile, new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
	}

	/** Logs the app in as the seeded user, to the server and the chat. */
	protected User logIn(String mobile) {
		User user = (User) call((a, l) -> RequestingServer.login(a, mobile, "abc123", l));
		UserUtil.saveUser(ctx, user);
		chatLogin(mobile);
		return user;
	}

	/** The peer's device acts, then the app's account is in front again. */
	protected void asPeer(String peer, String me, Runnable action) {
		chatLogin(peer);
		action.run();
		chatLogin(me);
	}

	/** The "user" command message that a caller's call screen sends before dialing. */
	protected void sendCaller(String to, String name, String userId, String chatType) {
		EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmd.addBody(new CmdMessageBody("user"));
		cmd.setReceipt(hxId(to));
		cmd.setAttribute("name", name);
		cmd.setAttribute("headImagePath", "");
		cmd.setAttribute("userId", userId);
		cmd.setAttribute("groupId", "");
		cmd.setAttribute("chatType", chatType);
		hx.sendMessage(cmd, null);
	}

	/** A server call of the user's own app (logged in afresh): the whole answer. */
	protected static JsonObject api(String mobile, String endpoint, String... fields) {
		String sk = post("login", "mobile", mobile, "password", "abc123").getAsJsonObject("data").get("sk").getAsString();
		String[] withSk = new String[fields.length + 2];
		System.arraycopy(fields, 0, withSk, 0, fields.length);
		withSk[fields.length] = "sk";
		withSk[fields.length + 1] = sk;
		return post(endpoint, withSk);
	}

	/** Recharges through the payment stand-in, the test paying the order. */
	protected static void topUp(String mobile, String amount) {
		String orderId = api(mobile, "wealth/wxRecharge", "rmbCount", amount).getAsJsonObject("data").get("orderId").getAsString();
		backend.markPaid(orderId);
		api(mobile, "wealth/wxRechargeBack");
	}

	protected static double balance(String mobile) {
		return api(mobile, "me").getAsJsonObject("data").getAsJsonObject("me").get("rmbCount").getAsDouble();
	}

	/** Lets the app's clock run on. */
	protected static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Another person's moments page, once it shows the person. */
	protected static MomentsActivity moments(String userId, String name) {
		MomentsActivity page = Robolectric.buildActivity(MomentsActivity.class, new Intent().putExtra("user_id", userId))
				.setup().get();
		waitFor(() -> name.contentEquals(((TextView) page.findViewById(R.id.tv_user_info_name)).getText()));
		return page;
	}

	protected static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}
}
