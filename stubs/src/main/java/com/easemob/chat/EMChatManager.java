/*
 * Stand-in for the chat SDK (Easemob): accounts, conversations, messages and calls, kept in this
 * process with no network. Every account that logs in stays reachable as a device of this process
 * until it logs out; the last one to log in is the device in front, whose app gets the SDK's
 * broadcasts and call states. A test plays another party by logging in as it and calling these
 * same members, then logging back in as the app's account.
 *
 * Deliveries, call states and incoming calls arrive later, on the main thread, as they would from
 * the network; a broadcast for an account that is not in front waits until it is.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.chat.EMCallStateChangeListener.CallError;
import com.easemob.chat.EMCallStateChangeListener.CallState;
import com.easemob.exceptions.EMServiceNotReadyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
	private static final EMChatManager INSTANCE = new EMChatManager();
	private String currentUser;
	private final Set<String> loggedIn = new HashSet<String>();
	private final Map<String, Hashtable<String, EMConversation>> conversations = new HashMap<String, Hashtable<String, EMConversation>>();
	private final List<EMCallStateChangeListener> callListeners = new CopyOnWriteArrayList<EMCallStateChangeListener>();
	/** What waits for each account's app to be in front. */
	private final Map<String, List<Runnable>> waiting = new HashMap<String, List<Runnable>>();
	/** The call that is ringing or going on; one at a time. */
	private Call call;

	private static final class Call {
		final String caller, callee;
		final boolean video;
		boolean accepted;

		Call(String caller, String callee, boolean video) {
			this.caller = caller;
			this.callee = callee;
			this.video = video;
		}
	}

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	// ---- account ----

	/** Succeeds for a non-empty user name and password, on the caller's thread. */
	public void login(String userName, String password, EMCallBack callback) {
		if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
			callback.onError(-1, "invalid user name or password");
			return;
		}
		currentUser = userName;
		loggedIn.add(userName);
		List<Runnable> due = waiting.remove(userName);
		if (due != null) {
			for (Runnable runnable : due) {
				onDevice(userName, runnable);
			}
		}
		callback.onSuccess();
	}

	public void logout() {
		loggedIn.remove(currentUser);
		currentUser = null;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public boolean isConnected() {
		return currentUser != null;
	}

	/** Conversations live in memory only, so there is nothing to load from disk. */
	public void loadAllConversations() {
	}

	// ---- conversations and messages ----

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg.sgj";
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg.sgj";
	}

	/** The logged-in account's conversations by peer or group id. */
	public Hashtable<String, EMConversation> getAllConversations() {
		return conversationsOf(currentUser);
	}

	/** The logged-in account's conversation with the peer or group, made when it is missing. */
	public EMConversation getConversation(String userName) {
		return conversation(currentUser, userName);
	}

	public boolean clearConversation(String userName) {
		if (userName == null) {
			return false;
		}
		getConversation(userName).clear();
		return true;
	}

	/**
	 * Sends from the logged-in account: the message joins the conversation (command messages are
	 * not kept) and is delivered to the peer; group members are not known here, so a group message
	 * stays in the sender's conversation.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		if (!isConnected()) {
			if (callback != null) {
				callback.onError(-1, "not logged in");
			}
			return;
		}
		message.from = currentUser;
		message.direct = EMMessage.Direct.SEND;
		if (message.type != EMMessage.Type.CMD) {
			conversation(currentUser, message.conversationId()).addMessage(message);
		}
		if (message.chatType == EMMessage.ChatType.Chat) {
			deliver(message);
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/** Keeps a local record in the logged-in account's conversation with the message's peer. */
	public void saveMessage(EMMessage message, boolean unread) {
		message.unread = unread;
		conversation(currentUser, message.conversationId()).addMessage(message);
	}

	private void deliver(EMMessage message) {
		final String to = message.to;
		MessageBody body = message.body;
		if (body instanceof FileMessageBody) {
			FileMessageBody file = (FileMessageBody) body;
			File dir = new File(EMChat.getInstance().appContext.getFilesDir(), "chat/" + to);
			body = file.received(new File(dir, file.getFileName()).getPath());
		}
		final EMMessage received = message.received(body);
		if (received.type == EMMessage.Type.CMD) {
			onDevice(to, new Runnable() {
				public void run() {
					broadcast(new Intent(getCmdMessageBroadcastAction()).putExtra("msgid", received.msgId)
							.putExtra("message", received));
				}
			});
			return;
		}
		post(new Runnable() {
			public void run() {
				conversation(to, received.conversationId()).addMessage(received);
				onDevice(to, new Runnable() {
					public void run() {
						broadcast(new Intent(getNewMessageBroadcastAction()).putExtra("msgid", received.msgId)
								.putExtra("from", received.from));
					}
				});
			}
		});
	}

	/**
	 * Fetches the remote file into the local path on a worker thread, reporting progress in
	 * percent; a refused request or a broken transfer ends in onError.
	 */
	public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers,
			final EMCallBack callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
					for (Map.Entry<String, String> header : headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						callback.onError(status, connection.getResponseMessage());
						return;
					}
					long total = connection.getContentLengthLong();
					File file = new File(localPath);
					file.getParentFile().mkdirs();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
							done += n;
							if (total > 0) {
								callback.onProgress((int) (done * 100 / total), "");
							}
						}
					} finally {
						out.close();
						in.close();
					}
					callback.onSuccess();
				} catch (IOException e) {
					callback.onError(-1, e.getMessage());
				}
			}
		}).start();
	}

	// ---- calls ----

	/** Sent to the callee's device with the extras "from" and "type" ("voice" or "video"). */
	public String getIncomingCallBroadcastAction() {
		return "easemob.incomingcall.sgj";
	}

	public void makeVoiceCall(String to) throws EMServiceNotReadyException {
		makeCall(to, false);
	}

	public void makeVideoCall(String to) throws EMServiceNotReadyException {
		makeCall(to, true);
	}

	/**
	 * Calls from the logged-in account. The callee's device rings when that account is logged in
	 * here and no other call is going on; otherwise the caller is told why not.
	 */
	private void makeCall(final String to, boolean video) throws EMServiceNotReadyException {
		if (!isConnected()) {
			throw new EMServiceNotReadyException("no account is logged in");
		}
		final Call c = new Call(currentUser, to, video);
		changeState(c, CallState.CONNECTING, CallError.ERROR_NONE, null);
		if (call != null) {
			changeState(c, CallState.DISCONNNECTED, CallError.ERROR_BUSY, null);
			return;
		}
		if (!loggedIn.contains(to)) {
			changeState(c, CallState.DISCONNNECTED, CallError.ERROR_INAVAILABLE, null);
			return;
		}
		call = c;
		changeState(c, CallState.CONNECTED, CallError.ERROR_NONE, CallError.ERROR_NONE);
		onDevice(to, new Runnable() {
			public void run() {
				if (call == c) {
					broadcast(new Intent(getIncomingCallBroadcastAction()).putExtra("from", c.caller)
							.putExtra("type", c.video ? "video" : "voice"));
				}
			}
		});
	}

	/** Answers the ringing call. */
	public void answerCall() {
		Call c = call;
		if (c == null || c.accepted) {
			throw new IllegalStateException("no call is ringing");
		}
		c.accepted = true;
		changeState(c, CallState.ACCEPTED, CallError.ERROR_NONE, CallError.ERROR_NONE);
	}

	/** Declines the ringing call; the caller is told it was rejected. */
	public void rejectCall() {
		Call c = call;
		if (c == null || c.accepted) {
			throw new IllegalStateException("no call is ringing");
		}
		call = null;
		changeState(c, CallState.DISCONNNECTED, CallError.REJECTED, CallError.ERROR_NONE);
	}

	/** Ends the ringing or going call for both parties; nothing happens without one. */
	public void endCall() {
		Call c = call;
		if (c == null) {
			return;
		}
		call = null;
		changeState(c, CallState.DISCONNNECTED, CallError.ERROR_NONE, CallError.ERROR_NONE);
	}

	/** The media are a device here, so pausing and resuming them does nothing. */
	public void pauseVideoTransfer() {
	}

	public void resumeVideoTransfer() {
	}

	public void resumeVoiceTransfer() {
	}

	public void addCallStateChangeListener(EMCallStateChangeListener listener) {
		callListeners.add(listener);
	}

	public void addVoiceCallStateChangeListener(EMCallStateChangeListener listener) {
		callListeners.add(listener);
	}

	public void removeCallStateChangeListener(EMCallStateChangeListener listener) {
		callListeners.remove(listener);
	}

	/**
	 * Tells the listeners of the device in front about the call's new state, when its account is
	 * a party of the call; each party sees its own error, and a null error means that party is not
	 * told.
	 */
	private void changeState(final Call c, final CallState state, final CallError callerError,
			final CallError calleeError) {
		post(new Runnable() {
			public void run() {
				CallError error = c.caller.equals(currentUser) ? callerError
						: c.callee.equals(currentUser) ? calleeError : null;
				if (error != null) {
					for (EMCallStateChangeListener listener : callListeners) {
						listener.onCallStateChanged(state, error);
					}
				}
			}
		});
	}

	// ---- helpers ----

	private Hashtable<String, EMConversation> conversationsOf(String owner) {
		Hashtable<String, EMConversation> all = conversations.get(owner);
		if (all == null) {
			all = new Hashtable<String, EMConversation>();
			if (owner != null) {
				conversations.put(owner, all);
			}
		}
		return all;
	}

	private EMConversation conversation(String owner, String userName) {
		Hashtable<String, EMConversation> all = conversationsOf(owner);
		EMConversation conversation = all.get(userName);
		if (conversation == null) {
			conversation = new EMConversation(userName);
			all.put(userName, conversation);
		}
		return conversation;
	}

	/** Runs on the account's app: soon when the account is in front, else once it is again. */
	private void onDevice(final String account, final Runnable runnable) {
		post(new Runnable() {
			public void run() {
				if (account.equals(currentUser)) {
					runnable.run();
				} else {
					List<Runnable> due = waiting.get(account);
					if (due == null) {
						waiting.put(account, due = new ArrayList<Runnable>());
					}
					due.add(runnable);
				}
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static void broadcast(Intent intent) {
		Context context = EMChat.getInstance().appContext;
		if (context != null) {
			context.sendBroadcast(intent);
		}
	}
}
