package com.galdarix.sgj;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;

import org.robolectric.RuntimeEnvironment;

/** A seeded user logged in and stored, and RequestingServer calls made as that user. */
public abstract class SignedInTest extends BackendTest {
	/** Logs in as the seeded user (password abc123) and stores them, as the login screen does. */
	protected User logIn(String mobile) {
		User user = (User) call((a, l) -> RequestingServer.login(a, mobile, "abc123", l));
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), user);
		return user;
	}
}
