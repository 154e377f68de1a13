package com.galdarix.sgj;

import android.app.Activity;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;

import org.robolectric.Robolectric;

import java.util.function.BiConsumer;

/** A seeded user logged in and stored, and RequestingServer calls made as that user. */
public abstract class SignedInTest extends BackendTest {
	protected Activity host;

	/** Logs in as the seeded user (password abc123) and stores them, as the login screen does. */
	protected User logIn(String mobile) {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		User user = (User) call((a, l) -> RequestingServer.login(a, mobile, "abc123", l));
		UserUtil.saveUser(host, user);
		return user;
	}

	/** Calls the method and waits for its first answer: the success value, or "failure: " + text. */
	protected Object call(BiConsumer<Activity, RequestingServer.AsyncHttpGetDataListener> method) {
		return answer(l -> method.accept(host, l));
	}
}
