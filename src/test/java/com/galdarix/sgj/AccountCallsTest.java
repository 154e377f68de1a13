/*
 * Tests, with an account signed in, that remindSwitch flips the stored notifySwitch on each call.
 * Also tests that saveUser parses a login answer, returns its user and stores it with the sk, and
 * that SQLiteHelper's getData returns the last path stored for a user id until that id is deleted.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.db.SQLiteHelper;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The account calls that no screen makes yet, and the chat background store. */
public class AccountCallsTest extends SignedInTest {
	private final Context screen = RuntimeEnvironment.getApplication();

	@Before
	public void logIn() {
		logIn("13900000002");
	}

	@Test
	public void remindSwitchFlipsTheStoredSwitch() {
		// The switch starts at "true" for this account, so two calls must bring it back.
		assertEquals("true", UserUtil.getUser(screen).notifySwitch);
		call(RequestingServer::remindSwitch);
		assertEquals("false", UserUtil.getUser(screen).notifySwitch);
		call(RequestingServer::remindSwitch);
		assertEquals("true", UserUtil.getUser(screen).notifySwitch);
	}

	@Test
	public void saveUserStoresTheUserOfAnAnswer() {
		String content = "{\"errorCode\":0,\"data\":{\"user\":{\"userId\":\"77\",\"name\":\"阿七\"},\"sk\":\"s7\"},\"errors\":[]}";
		// saveUser is given the raw answer text rather than making a request, and the value passed
		// to onSuccess is the User.
		User saved = (User) call((a, l) -> RequestingServer.saveUser(a, content, l));
		assertEquals("77", saved.userId);
		User stored = UserUtil.getUser(screen);
		assertEquals("阿七", stored.name);
		assertEquals("s7", stored.sk);
	}

	@Test
	public void chatBackgroundsAreStoredReadAndDeleted() {
		SQLiteHelper.uploadData(screen, "10002", "/sdcard/bg1.jpg");
		SQLiteHelper.uploadData(screen, "10002", "/sdcard/bg2.jpg");
		SQLiteHelper.uploadData(screen, "10003", "/sdcard/other.jpg");
		// The second path stored for 10002 is the one read back, and the delete below leaves 10003
		// untouched.
		assertEquals("/sdcard/bg2.jpg", SQLiteHelper.getData(screen, "10002"));
		SQLiteHelper.delete(screen, "10002");
		assertNull(SQLiteHelper.getData(screen, "10002"));
		assertEquals("/sdcard/other.jpg", SQLiteHelper.getData(screen, "10003"));
		// Each call closes the database it opened.
		for (SQLiteDatabase db : ReflectionHelpers.<List<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")) {
			assertFalse(db.getPath(), db.getPath().endsWith(SQLiteHelper.BD));
		}
	}
}
