package com.galdarix.sgj;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.bean.SystemMessageData;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

/** Seeded users taking turns against the backend stand-in, and the group screens' lists. */
public abstract class GroupsBase extends BackendTest {
	protected static final String XIAOYA = "13900000001", AJIE = "13900000002", LINZI = "13900000003";
	protected Activity ctx;

	@Before
	public void openContext() {
		ctx = Robolectric.buildActivity(GroupDetailsActivity.class).setup().get();
	}

	/** Logs the seeded user in and stores the login as the app does; returns the userId. */
	protected String as(String mobile) {
		User user = (User) call((a, l) -> RequestingServer.login(a, mobile, "abc123", l));
		UserUtil.saveUser(ctx, user);
		// signed in as the login screen does it: the chat account too
		EMChatManager.getInstance().login(user.huanxinUserName + user.mobile, user.huanxinPassword + user.mobile,
				new EMCallBack() {
					public void onSuccess() {
					}

					public void onError(int code, String message) {
					}

					public void onProgress(int progress, String status) {
					}
				});
		return user.userId;
	}

	protected Group create(String name) {
		return (Group) call((a, l) -> RequestingServer.applyCreateGroup(a, name, l));
	}

	/** The owner (logged in) lets anyone join the group at once, then the member joins. */
	protected void joins(Group group, String memberMobile) {
		call((a, l) -> RequestingServer.updateGroup(a, group.getGroupId(), null, null, null, null, null, "false", l));
		as(memberMobile);
		call((a, l) -> RequestingServer.applyInGroup(a, group.getGroupId(), l));
	}

	@SuppressWarnings("unchecked")
	protected List<Group> myGroups(String keyword) {
		return (List<Group>) call((a, l) -> RequestingServer.getMyInGroupList(a, keyword, l));
	}

	@SuppressWarnings("unchecked")
	protected List<SystemMessageData> messages() {
		return (List<SystemMessageData>) call((a, l) -> RequestingServer.getSystemMessageList(a, 0, 100, l));
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Fires the pull-to-refresh listener of the given type that the view holds, as a pull does. */
	protected static void pull(View view, Class<?> listenerType) {
		for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (listenerType.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						listenerType.getMethods()[0].invoke(f.get(view), view);
						return;
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new AssertionError("no " + listenerType.getSimpleName());
	}

	/** A fresh row of the adapter whose text view shows the text. */
	protected View row(BaseAdapter adapter, int textId, String text) {
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, new LinearLayout(ctx));
			if (text.equals(text(row, textId))) return row;
		}
		throw new AssertionError("no row " + text);
	}

}
