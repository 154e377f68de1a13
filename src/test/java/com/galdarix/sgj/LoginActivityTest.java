/*
 * Drives the login screen in Robolectric against BackendTest's backend. A good mobile and password
 * lead to the main screen, with a stored user, a session key and a connected chat client. Empty or
 * malformed input is refused by toast without a request, and a wrong password shows the server's
 * message and stores no user. A stored user skips the form, but a session the server rejects sends
 * the app back to login with the stored user cleared.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends BackendTest {

	/**
	 * Builds, creates, starts and resumes a new login activity, so each test begins from the form
	 * as the app shows it.
	 */
	private Activity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void logsInAndOpensTheMainScreen() {
		Activity login = open();
		type(login, R.id.et_username, "13900000001");
		type(login, R.id.et_password, "abc123");
		click(login, R.id.btn_submit);

		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		User user = UserUtil.getUser(login);
		assertEquals("13900000001", user.mobile);
		// Any non-empty session key passes; its value comes from the server.
		assertTrue(user.sk.length() > 0);
		assertTrue(EMChatManager.getInstance().isConnected());
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusesIncompleteFormsWithoutAsking() {
		Activity login = open();
		// Counted before the first tap, so the last check proves that none of the three refusals
		// reached the server.
		int requests = backend.requestCount();
		click(login, R.id.btn_submit);
		assertEquals("请输入手机号", lastToast());
		type(login, R.id.et_username, "12345");
		click(login, R.id.btn_submit);
		assertEquals("请输入正确的手机号码", lastToast());
		type(login, R.id.et_username, "13900000001");
		click(login, R.id.btn_submit);
		assertEquals("请输入密码", lastToast());
		assertEquals(requests, backend.requestCount());
	}

	@Test
	public void showsTheServersMessageForAWrongPassword() {
		Activity login = open();
		type(login, R.id.et_username, "13900000001");
		type(login, R.id.et_password, "wrong1");
		click(login, R.id.btn_submit);

		// waits for this answer's toast: a late one of an earlier test may come first
		waitFor(() -> "手机号或密码错误".equals(lastToast()));
		assertNull(UserUtil.getUser(login));
	}

	@Test
	public void aStoredLoginSkipsTheFormAndAStaleSessionReturnsToIt() {
		User user = new User();
		user.userId = "10002";
		user.mobile = "13900000002";
		// A session key the server will not accept: opening login still moves straight on, and
		// only the later getMyInfo call finds the session stale.
		user.sk = "stale";
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), user);
		Activity login = open();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(login.isFinishing());

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both callbacks are empty because the outcome checked is the redirect to login, not what
		// the listener receives.
		RequestingServer.getMyInfo(main, new RequestingServer.AsyncHttpGetDataListener() {
			public void onSuccess(Object obj) {
			}

			public void onFailure(String msg) {
			}
		});
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(UserUtil.getUser(main));
		assertTrue(main.isFinishing());
	}
}
