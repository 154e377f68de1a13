/*
 * Tests the registration and password-reset screen, opened with a "type" extra of "regist" or
 * "forget", by typing into its fields and clicking its buttons, then checking the toast, the next
 * started screen, the stored user and the chat login. requestCode is the first step of both flows:
 * it asks the screen for a code, waits for the send button to disable and reads the code the
 * backend recorded for that mobile, which fill then types along with the two passwords. login
 * calls RequestingServer directly and waits for either callback, so the reset test can check which
 * password the server now accepts.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.easemob.chat.EMChatManager;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegisteredActivityTest extends BackendTest {

	/**
	 * setup() creates, starts and resumes the screen, so its views exist before any typing; the
	 * type extra picks registration or reset.
	 */
	private Activity open(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisteredActivity.class);
		intent.putExtra("type", type);
		return Robolectric.buildActivity(RegisteredActivity.class, intent).setup().get();
	}

	/** Asks for a code through the screen and returns the one the backend logged. */
	private String requestCode(Activity screen, String mobile) {
		type(screen, R.id.et_username, mobile);
		click(screen, R.id.btn_verification);
		final Button button = (Button) screen.findViewById(R.id.btn_verification);
		// The button turns disabled and switches to its countdown label once the request is under
		// way; reading the code only after that gives the request time to reach the backend.
		waitFor(() -> !button.isEnabled());
		assertTrue(button.getText().toString().startsWith("获取验证码（"));
		return backend.codeFor(mobile);
	}

	private void fill(Activity screen, String code, String password, String password2) {
		type(screen, R.id.et_verification_code, code);
		type(screen, R.id.et_password, password);
		type(screen, R.id.et_password2, password2);
	}

	@Test
	public void registersLogsIntoChatAndOpensTheMainScreen() {
		Activity screen = open("regist");
		String code = requestCode(screen, "13800000011");
		fill(screen, code, "pass123", "pass123");
		// Without ticking the agreement row the screen refuses to register, as the last case of
		// the refusal test shows.
		click(screen, R.id.ll_agree);
		click(screen, R.id.btn_registered);

		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		User user = UserUtil.getUser(screen);
		assertEquals("13800000011", user.mobile);
		// A successful registration also logs into the chat service, under the mobile with "sgj"
		// in front.
		assertTrue(EMChatManager.getInstance().isConnected());
		assertEquals("sgj13800000011", EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void refusesBadPasswordsAndAnUntickedAgreement() {
		Activity screen = open("regist");
		type(screen, R.id.et_username, "13800000012");
		// Taken before the loop so the final check proves every case was refused on the device,
		// without a single request reaching the backend.
		int requests = backend.requestCount();
		String[][] cases = {
				{ "abc123", "abc124", "两次输入的密码不一致" },
				{ "ab12", "ab12", "密码长度为6-20位" },
				{ "abcdefg", "abcdefg", "密码须包含字母和数字" },
				{ "abc123", "abc123", "请先同意用户协议" } };
		// Each case refills all three fields and breaks one rule: mismatched passwords, a
		// 4-character password, letters only, and finally valid passwords with the agreement still
		// unticked.
		for (String[] c : cases) {
			fill(screen, "123456", c[0], c[1]);
			click(screen, R.id.btn_registered);
			assertEquals(c[2], lastToast());
		}
		assertEquals(requests, backend.requestCount());
	}

	@Test
	public void theAgreementLinkOpensTheAgreement() {
		Activity screen = open("regist");
		click(screen, R.id.tv_agreement);
		assertEquals(WebViewActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resetsThePasswordSoOnlyTheNewOneLogsIn() {
		Activity screen = open("forget");
		String code = requestCode(screen, "13900000003");
		fill(screen, code, "newpass9", "newpass9");
		click(screen, R.id.btn_registered);
		// On success the reset screen finishes itself rather than starting another screen.
		waitFor(screen::isFinishing);
		assertEquals("密码重置成功", lastToast());

		// abc123 is the seeded user's password before the reset; login yields null when the server
		// refuses.
		assertNull(login("13900000003", "abc123"));
		assertNotNull(login("13900000003", "newpass9"));
	}

	/** The server's answer to a login: the user, or null when it refused. */
	private Object login(String mobile, String password) {
		// result[0] holds the returned user and result[1] whether a callback has run; an array
		// lets the anonymous listener write back, and the flag starts as false so the cast in
		// waitFor never meets null.
		final Object[] result = { null, false };
		RequestingServer.login(RuntimeEnvironment.getApplication(), mobile, password,
				new RequestingServer.AsyncHttpGetDataListener() {
					public void onSuccess(Object obj) {
						result[0] = obj;
						result[1] = true;
					}

					public void onFailure(String msg) {
						result[1] = true;
					}
				});
		// Either callback ends the wait; a failure leaves result[0] null.
		waitFor(() -> (Boolean) result[1]);
		return result[0];
	}
}
