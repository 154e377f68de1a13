/*
 * Builds form parameters for each server API call, posts them through HttpUtils, and turns the
 * JSON replies into bean objects for an AsyncHttpGetDataListener. Each public request method fills
 * a list of MyMap name/value pairs, usually shows a MyProgressDialog, and hands sendPost an
 * anonymous HttpUtils.AsyncHttpResponseListener. sendPost then appends the shared imei, platform
 * and sk fields through getCommonData. Most replies pass through jsonObject or jsonList, which
 * treat errorCode "0" as success, decode the data field with JsonUtil, call UserUtil.ReLogin on
 * any other code, and toast the first server error through showFailure. A boolean isReturn decides
 * whether the helper calls onSuccess itself or leaves that to the caller, which may first persist
 * a User through UserUtil.
 */
package com.galdarix.sgj.http;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.bean.AccusationType;
import com.galdarix.sgj.bean.Catalog;
import com.galdarix.sgj.bean.CatalogGroup;
import com.galdarix.sgj.bean.ChatChargeRecord;
import com.galdarix.sgj.bean.Comment;
import com.galdarix.sgj.bean.Data;
import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.bean.GroupMember;
import com.galdarix.sgj.bean.Keyword;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.bean.Photo;
import com.galdarix.sgj.bean.PhotoRecords;
import com.galdarix.sgj.bean.RmbWithdrawRecord;
import com.galdarix.sgj.bean.SystemMessageData;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.bean.UserData;
import com.galdarix.sgj.bean.UserIncomeAndPay;
import com.galdarix.sgj.util.DesEncryptClientUtil;
import com.galdarix.sgj.util.JsonUtil;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.MyProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and hold no per-call state. The request methods return as soon as the
 * request is queued. Results reach the caller only through the AsyncHttpGetDataListener callbacks,
 * never through a return value; jsonObject, jsonList and the parameter utilities near the end are
 * the exceptions.
 */
public class RequestingServer {

	public final static String TAG = "RequestingServer";

	/**
	 * An image upload is a plain file upload whose type field is fixed at "10". On success the
	 * listener receives the ArrayList<String> of server paths that uploadFile builds.
	 */
	public static void uploadImage(final Context context,
			List<String> filePaths, final AsyncHttpGetDataListener listener) {
		uploadFile(context, filePaths, "10", listener);
	}

	/**
	 * Posts one or more local files to Urls.UPLOAD and reports the returned paths. Unlike most
	 * calls here, it parses the reply itself and reads errorCode as an int, so it does not go
	 * through jsonObject.
	 */
	public static void uploadFile(final Context context,
			final List<String> filePaths, String type,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// Each file is followed by its own type entry, so the type is repeated once per file. For
		// paths a and b the body holds file(a), type, file(b), type. An empty list sends only the
		// common fields.
		for (String path : filePaths) {
			datas.add(new MyMap("file", new File(path)));
			datas.add(new MyMap("type", type));
		}

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject jSONObject = new JSONObject(content);
					// getInt throws JSONException when errorCode is absent or not numeric. That
					// exception lands in the catch below, which reports data_error.
					int errorCode = jSONObject.getInt("errorCode");
					switch (errorCode) {
					case 0:

						jSONObject = jSONObject.getJSONObject("data");

						// Calling getString and then new JSONArray accepts filePaths either as a
						// real JSON array or as a string that contains one, because getString
						// returns an array's text form.
						JSONArray array = new JSONArray(
								jSONObject.getString("filePaths"));
						ArrayList<String> urls = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++) {
							urls.add(array.get(i).toString());
						}
						// An empty path list is reported as a failure with a fixed message. Unlike
						// the other branches, this one shows no toast.
						if (urls.size() > 0) {
							listener.onSuccess(urls);
						} else {
							listener.onFailure("urls  is null");
						}
						break;
					// Code 1 carries a list of messages. Only the first is toasted and forwarded.
					// If the errors array is empty, neither callback fires.
					case 1:
						String errors = jSONObject.getString("errors");
						JSONArray errorArray = new JSONArray(errors);
						ArrayList<String> messages = new ArrayList<String>();
						for (int i = 0; i < errorArray.length(); i++) {
							String message = errorArray.getString(i);
							messages.add(message);
						}
						if (messages.size() > 0) {
							listener.onFailure(showFailure(context, messages.get(0)));
						}
						break;
					// Every code other than 0 and 1 is first passed to UserUtil.ReLogin as text.
					// The generic data_error message is then toasted and forwarded.
					default:
						UserUtil.ReLogin(context, errorCode + "");
						listener.onFailure(showFailure(context,
								context.getString(R.string.data_error)));
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					listener.onFailure(showFailure(context,
							context.getString(R.string.data_error)));
				}

			}

			// Transport-level failures forward the HTTP layer's content string as the message. The
			// status code is ignored.
			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.UPLOAD,
				datas, true, postListener);
	}

	/**
	 * Sends every entry of map as a form field to Urls.UPDATE_INFO. Keys and values go out
	 * unchanged, in the map's iteration order, so the caller chooses which profile fields to
	 * change.
	 */
	public static void updateInfo(final Context context,
			Map<String, Object> map, final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		Set<Entry<String, Object>> set = map.entrySet();
		Iterator<Entry<String, Object>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			datas.add(new MyMap(entry.getKey(), entry.getValue()));
		}

		// The dialog is shown before the request is queued and hidden at the start of both
		// callbacks, so it stays up for exactly one round trip.
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// isReturn is false, so jsonObject does not call onSuccess. This callback persists
				// the User with UserUtil.saveUser and then notifies once. Passing true here would
				// notify the listener twice.
				User user = jsonObject(context, content, User.class, true,
						false, listener);
				if (user != null) {
					UserUtil.saveUser(context, user);
					listener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.UPDATE_INFO,
				datas, true, postListener);

	}

	/**
	 * 更新群Group
	 * 
	 * @param context
	 * 
	 * @param listener
	 */
	public static void updateGroup(final Context context, String groupId,
			final String name, String catalogId, String headImagePath,
			String groupNotice, String isPublic,String isApproval,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));

		// The flags arrive as strings. "true" becomes "1", any other non-empty text becomes "0",
		// and null or empty leaves the field out of the request. Example: isPublic "false" with
		// isApproval null sends only isPublic=0.
		if(!TextUtils.isEmpty(isPublic))
			datas.add(new MyMap("isPublic", "true".equals(isPublic) ? "1" : "0"));
		if(!TextUtils.isEmpty(isApproval))
			datas.add(new MyMap("isApproval", "true".equals(isApproval) ? "1" : "0"));
		
		
		// The remaining optional fields follow the same rule: only non-empty values are sent, so
		// callers pass null for anything they leave unchanged. groupId is always sent.
		if(!TextUtils.isEmpty(name))
			datas.add(new MyMap("name", name));
		
		if(!TextUtils.isEmpty(catalogId))
			datas.add(new MyMap("catalogId", catalogId));
		if(!TextUtils.isEmpty(headImagePath))
			datas.add(new MyMap("headImagePath", headImagePath));
		if(!TextUtils.isEmpty(groupNotice))
			datas.add(new MyMap("groupNotice", groupNotice));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// isReturn is true, so jsonObject itself delivers the decoded Group, with its
				// groupMembers text already expanded into a GroupMember list.
				Group group = jsonObject(context, content, Group.class, true,
						true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.UPDATE_GROUP,
				datas, true, postListener);

	}

	/**
	 * 更新用户在群中的信息GroupMember <br/>
	 * 
	 * @param groupMemberId
	 *            ,群成员id <br/>
	 * @param nicknameInGroup
	 * @param listener
	 */
	public static void updateGroupMember(final Context context,
			String groupMemberId, String nicknameInGroup,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// Unlike updateGroup, this method does no emptiness check, so both fields are sent even
		// when they are null or empty.
		datas.add(new MyMap("groupMemberId", groupMemberId));
		datas.add(new MyMap("nicknameInGroup", nicknameInGroup));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// The GroupMember is delivered by jsonObject. Errors are toasted and then
				// forwarded to onFailure.
				GroupMember groupMember = jsonObject(context, content,
						GroupMember.class, true, true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.UPDATE_GROUP_MEMBER,
				datas, true, postListener);

	}
	
	public static void top(final Context context,String groupId,final AsyncHttpGetDataListener listener){
		// Posts only groupId to Urls.TOP. jsonObject decodes the reply's data as a String and
		// passes it to onSuccess.
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content,
						String.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.TOP,
				datas, true, postListener);		
	}

	/**
	 * 移除群成员<br/>
	 * groupId<br/>
	 * userId<br/>
	 */
	public static void removeGroupMember(final Context context, String groupId,
			String userId, final AsyncHttpGetDataListener listener) {
		// The membership is identified by both the group id and the user id. Success and failure
		// are handled in the same String-result pattern as top.
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));
		datas.add(new MyMap("userId", userId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content,
						String.class, true, true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.REMOVE_GROUP_MEMBER,
				datas, true, postListener);
	}

	/**
	 * 申请创建群类别列表<br/>
	 */
	public static void catalogListGroup(final Context context,
			final AsyncHttpGetDataListener listener) {

		// The request carries no fields of its own. getCommonData still appends imei, platform and
		// sk before sending.
		List<MyMap> datas = new ArrayList<MyMap>();
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// jsonList decodes the data array into CatalogGroup objects. Because isReturn is
				// true, it passes the List to onSuccess.
				List<CatalogGroup> catalog = jsonList(context, content,
						CatalogGroup.class, true, true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.CATALOG_LIST_GROUP,
				datas, true, postListener);
	}

	/**
	 * 提现
	 * 
	 * @param withdrawType
	 * @param openId
	 *            仅在 withdrawType 为 "20" 时上传
	 */
	public static void withdraw(final Context context, String rmbCount,
			String password, String withdrawType, String openId,
			final AsyncHttpGetDataListener listener) {

		// rmbCount and password are sent as given. No local check is made on the amount or its
		// format.
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("rmbCount", rmbCount));
		datas.add(new MyMap("password", password));
		datas.add(new MyMap("withdrawType", withdrawType));
		if ("20".equals(withdrawType))
			datas.add(new MyMap("openId", openId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// The decoded String result goes to onSuccess through jsonObject. A server error
				// is toasted before onFailure is called.
				String result = jsonObject(context, content,
						String.class, true, true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.WITHDRAW,
				datas, true, postListener);
	}

	/**
	 * 更新用户信息
	 * 
	 * @param context
	 * @param map
	 * @param listener
	 */
	public static void updateOnlineInfo(final Context context,
			Map<String, Object> map, final AsyncHttpGetDataListener listener) {
		// Request building and reply handling match updateInfo, including the target
		// Urls.UPDATE_INFO and the order of saving the user before notifying.
		List<MyMap> datas = new ArrayList<MyMap>();
		Set<Entry<String, Object>> set = map.entrySet();
		Iterator<Entry<String, Object>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			datas.add(new MyMap(entry.getKey(), entry.getValue()));
		}

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				User user = jsonObject(context, content, User.class, true,
						false, listener);
				if (user != null) {
					UserUtil.saveUser(context, user);
					listener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.UPDATE_INFO,
				datas, true, postListener);
	}
	
	/**
	 * 绑定支付宝
	 * @param context
	 * @param withdrawalPayEmail
	 * @param withdrawalPayName
	 * @param listener
	 */
	public static void bindingAlipay(final Context context,String withdrawalPayEmail,String withdrawalPayName,final AsyncHttpGetDataListener listener){
		// Binds the withdrawal account by posting the two fields to the same Urls.UPDATE_INFO
		// endpoint used for profile edits. The reply is therefore a full User, and it replaces the
		// saved one.
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("withdrawalPayEmail", withdrawalPayEmail));
		datas.add(new MyMap("withdrawalPayName", withdrawalPayName));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				User user = jsonObject(context, content, User.class, true,
						false, listener);
				if (user != null) {
					UserUtil.saveUser(context, user);
					listener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.UPDATE_INFO,
				datas, true, postListener);
	}
	/**
	 * 消息提醒开关
	 * 
	 * @param context
	 * @param listener
	 */
	public static void remindSwitch(final Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// Reads the cached user, so UserUtil.getUser must return a non-null user here. Its field
		// is dereferenced without a check.
		String notifySwitch = UserUtil.getUser(context).notifySwitch;
		// Sends the inverse of the cached setting: "true" gives "0", and anything else, including
		// null, gives "1". The new state becomes local only when the returned User is saved in the
		// callback below.
		notifySwitch = "true".equals(notifySwitch) ? "0" : "1";
		datas.add(new MyMap("notifySwitch", notifySwitch));
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				User user = jsonObject(context, content, User.class, true,
						false, listener);
				if (user != null) {
					UserUtil.saveUser(context, user);
					listener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.UPDATE_INFO,
				datas, true, postListener);

	}

	/**
	 * 保存用户信息
	 * 
	 * @param context
	 * @param content
	 * @param listener
	 */
	public static void saveUser(Context context, String content,
			final AsyncHttpGetDataListener listener) {
		// Parses a reply body the caller has already received; no request is made. isShowFailure
		// is true, so a non-zero errorCode toasts the first error and calls onFailure.
		UserData userData = jsonObject(context, content, UserData.class, true,
				false, listener);
		if (userData != null) {
			@SuppressWarnings("static-access")
			User me = JsonUtil.convertJsonToObject(userData.user, User.class);
			me.sk = userData.sk;
			UserUtil.saveUser(context, me);
			listener.onSuccess(me);
		}
	}

	/**
	 * 发送验证码
	 * 
	 * @param mobile
	 * @param listener
	 */
	public static void sendValicode(final Context context, String mobile,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// Only the mobile number is sent. On success the listener receives the decoded String
		// data.
		datas.add(new MyMap("mobile", mobile));
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content, String.class,
						true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.SEND_VALICODE,
				datas, true, postListener);
	}

	/**
	 * 聊天开始
	 * 
	 * @param context
	 * @param groupId
	 * @param type
	 * @param userId
	 * @param listener
	 */
	public static void chatStart(final Context context, String groupId,
			final String type, String userId,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// groupId is left out when it is empty. isGroup is always sent, derived from that same
		// groupId through Utiles.isGroup.
		if(!TextUtils.isEmpty(groupId))
			datas.add(new MyMap("groupId", groupId));
		datas.add(new MyMap("isGroup", Utiles.isGroup(groupId)));
		datas.add(new MyMap("type", type));
		datas.add(new MyMap("userId", userId));

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				System.out.println("2222222222=" + content);
				// isShowFailure is false: a non-zero errorCode shows no toast, and onFailure
				// receives the first entry of the errors array directly. No progress dialog is
				// created for this call.
				ChatChargeRecord record = jsonObject(context, content,
						ChatChargeRecord.class, false, true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.CHAT_START,
				datas, true, postListener);
	}
	
	/**
	 * 上传忙闲系统通知<br/>
	 * 
	 * @param chatChargeRecordId
	 *            聊天计费记录id<br/>
	 * @param masterUserId
	 * @param slaveUserId
	 * @param type
	 */
	public static void feedback(final Context context,String chatChargeRecordId,String masterUserId,String slaveUserId,String type,
			final AsyncHttpGetDataListener listener){
		// Each of the four fields is sent only when it is non-empty, so any subset may be posted.
		List<MyMap> datas = new ArrayList<MyMap>();
		if(!TextUtils.isEmpty(chatChargeRecordId))
			datas.add(new MyMap("chatChargeRecordId", chatChargeRecordId));
		if(!TextUtils.isEmpty(masterUserId))
			datas.add(new MyMap("masterUserId", masterUserId));
		if(!TextUtils.isEmpty(slaveUserId))
			datas.add(new MyMap("slaveUserId", slaveUserId));
		if(!TextUtils.isEmpty(type))
			datas.add(new MyMap("type", type));
		
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject jSONObject = new JSONObject(content);
					// The reply is parsed here instead of through jsonObject, because a failed
					// errorCode can still carry a data code that selects the outcome.
					String errorCode = jSONObject.getString("errorCode");
					if ("0".equals(errorCode)) {
						// On "0" the data is decoded into a ChatChargeRecord and delivered. On the
						// "20" branch below, onSuccess instead receives a String message, so the
						// listener must handle both types.
						ChatChargeRecord data = JsonUtil.convertJsonToObject(jSONObject.getString("data"), ChatChargeRecord.class);
						listener.onSuccess(data);
					} else {
						UserUtil.ReLogin(context, errorCode);
						// When data is present, "20" toasts the first error and passes it to
						// onSuccess, "10" passes the first error to onFailure, and any other value
						// reports other_abnormal. When data is absent, the first error is toasted
						// and passed to onFailure.
						if (!jSONObject.isNull("data")) {
							String code = jSONObject.getString("data");
							if("20".equals(code))
								listener.onSuccess(showFailure(context, jSONObject));
							else if ("10".equals(code))
								listener.onFailure(showFailure(context,showFailure(context, jSONObject)));
							else
								listener.onFailure(showFailure(context,
										context.getString(R.string.other_abnormal)));
						} else {
							listener.onFailure(showFailure(context, jSONObject));
						}
					}

				} catch (JSONException e) {
					// A malformed reply reports other_abnormal with a toast.
					e.printStackTrace();
					listener.onFailure(showFailure(context,
							context.getString(R.string.other_abnormal)));
				}
				System.out.println("11111111111111="+content);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};
		
		sendPost(context,
				Urls.FEEDBACK,
				datas, true, postListener);
	}


	/**
	 * 开始计费
	 * 
	 * @param context
	 * @param chatChargeRecordId
	 * @param listener
	 */
	public static void billingStart(final Context context,
			String chatChargeRecordId,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// Only the record id is sent. Errors are toasted because isShowFailure is true, and the
		// decoded ChatChargeRecord goes to onSuccess.
		datas.add(new MyMap("chatChargeRecordId", chatChargeRecordId));

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				ChatChargeRecord record = jsonObject(context, content,
						ChatChargeRecord.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.BILLING_START,
				datas, true, postListener);
	}

	/**
	 * 结束聊天
	 * 
	 * @param context
	 * @param chatChargeRecordId
	 * @param type
	 * @param listener
	 */
	public static void chatEnd(final Context context,
			String chatChargeRecordId, String type,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("chatChargeRecordId", chatChargeRecordId));
		datas.add(new MyMap("type", type));

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				System.out.println("555=" + content);
				// Unlike billingStart, errors here are not toasted. isShowFailure is false, so the
				// first raw error reaches onFailure unchanged.
				ChatChargeRecord record = jsonObject(context, content,
						ChatChargeRecord.class, false, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {

				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.CHAT_END,
				datas, true, postListener);
	}

	/**
	 * 系统消息列表<br/>
	 * 
	 * @param start
	 * @param size
	 */
	public static void getSystemMessageList(final Context context, int start,
			int size, final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// start and size are added as int values rather than strings, unlike the string-valued
		// paging fields in searchGroupList.
		datas.add(new MyMap("start", start));
		datas.add(new MyMap("size", size));

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				// No dialog is shown. jsonList delivers the reply as a List<SystemMessageData>.
				List<SystemMessageData> list = jsonList(context, content,
						SystemMessageData.class, true, true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}

		};

		sendPost(context,
				Urls.GET_SYSTEM_MESSAGE_LIST,
				datas, true, postListener);

	}

	/**
	 * 用户同意或拒绝加群邀请
	 * 
	 * @param systemMessageId
	 * @param type
	 * @param listener
	 */
	public static void agreeOrRejectInGroup(final Context context,
			String systemMessageId, String type,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("systemMessageId", systemMessageId));
		// type is passed through as given. The decoded String result is delivered by jsonObject.
		datas.add(new MyMap("type", type));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content, String.class,
						true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.AGREE_OR_REJECT_IN_GROUP,
				datas, true, postListener);
	}

	/**
	 * 登陆
	 * 
	 * @param mobile
	 * @param password
	 * @param listener
	 */
	public static void login(final Context context, final String mobile,
			String password, final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// type is fixed at "10" and jpushId at a constant value for every login.
		datas.add(new MyMap("mobile", mobile));
		datas.add(new MyMap("password", password));
		datas.add(new MyMap("type", "10"));
		datas.add(new MyMap("jpushId", "123456"));
		// esk is computed by DesEncryptClientUtil from the device id, the mobile number and the
		// password. getIMei returns the same fallback here as in the imei common field whenever no
		// device id is available.
		datas.add(new MyMap("esk", DesEncryptClientUtil.encrypt(
				getIMei(context), mobile, password)));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				UserData userData = jsonObject(context, content, UserData.class,
						true, false, listener);
				// login reads userData.user, while regist, auto_login and getMyInfo read
				// userData.me, so the two reply shapes must not be swapped. Unlike regist, login
				// does not save the User; persisting it is left to the listener.
				if (userData != null) {
					@SuppressWarnings("static-access")
					User me = JsonUtil.convertJsonToObject(userData.user,
							User.class);
					me.sk = userData.sk;
					listener.onSuccess(me);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context, Urls.LOGIN,
				datas, true, postListener);
	}

	/**
	 * 注册
	 * 
	 * @param context
	 * @param mobile
	 * @param valicode
	 * @param password
	 * @param listener
	 */
	public static void regist(final Context context, final String mobile,
			final String valicode, String password, String inviterId,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();

		// Every field is sent even when empty. The inviterId argument goes out under the key
		// inviterUid.
		datas.add(new MyMap("mobile", mobile));
		datas.add(new MyMap("password", password));
		datas.add(new MyMap("jpushId", "123456"));
		datas.add(new MyMap("valicode", valicode));
		datas.add(new MyMap("inviterUid", inviterId));
		// The coordinates are concatenated with "" so they are sent in the string form of whatever
		// SGJApplication returns at call time.
		datas.add(new MyMap("longitude", SGJApplication.getLongtitude() + ""));
		datas.add(new MyMap("latitude", SGJApplication.getLatitude() + ""));
		// Here esk is computed from the verification code and the mobile number only, unlike
		// login, which uses the device id, mobile and password.
		datas.add(new MyMap("esk", DesEncryptClientUtil.encrypt(valicode,
				mobile)));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				UserData userData = jsonObject(context, content, UserData.class,
						true, false, listener);
				if (userData != null) {
					@SuppressWarnings("static-access")
					User me = JsonUtil.convertJsonToObject(userData.me, User.class);
					me.sk = userData.sk;
					UserUtil.saveUser(context, me);
					listener.onSuccess(me);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context, Urls.REGIST,
				datas, true, postListener);

	}

	/**
	 * 忘记密码
	 * 
	 * @param context
	 * @param mobile
	 * @param valicode
	 * @param password
	 * @param listener
	 */
	public static void foget(final Context context, final String mobile,
			final String valicode, String password,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> dates = new ArrayList<MyMap>();
		dates.add(new MyMap("mobile", mobile));
		// The new password goes out under the key nPassword, the same key that updatePassword
		// uses.
		dates.add(new MyMap("nPassword", password));
		dates.add(new MyMap("valicode", valicode));
		dates.add(new MyMap("esk", DesEncryptClientUtil.encrypt(valicode,
				mobile)));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				UserData userData = jsonObject(context, content, UserData.class,
						true, false, listener);
				if (userData != null) {
					// A successful reset calls onSuccess(null). The decoded UserData serves only
					// to confirm that errorCode was "0".
					listener.onSuccess(null);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));

			}
		};

		sendPost(context, Urls.FOGET,
				dates, true, postListener);

	}

	/**
	 * 退出
	 * 
	 * @param context
	 * @param listener
	 */
	public static void logout(final Context context,
			final AsyncHttpGetDataListener listener) {
		// The body is empty, so the session is identified only by the sk that getCommonData
		// appends from the stored user.
		List<MyMap> dates = new ArrayList<MyMap>();
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content, String.class,
						true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context, Urls.LOGOUT,
				dates, true, postListener);
	}

	/**
	 * 自动登陆
	 * 
	 * @param context
	 * @param listener
	 */
	public static void auto_login(final Context context,
			final AsyncHttpGetDataListener listener) {
		// As with logout, the request relies on the stored sk appended by getCommonData. With no
		// stored user or sk, only imei and moblieType are sent.
		List<MyMap> dates = new ArrayList<MyMap>();
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				UserData userData = jsonObject(context, content, UserData.class,
						true, false, listener);
				if (userData != null) {
					@SuppressWarnings("static-access")
					User me = JsonUtil.convertJsonToObject(userData.me, User.class);
					UserUtil.saveUser(context, me);
					listener.onSuccess(me);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));

			}
		};

		sendPost(context, Urls.AUTO_LOGIN,
				dates, true, postListener);

	}

	/**
	 * 更新位置
	 * 
	 * @param context
	 * @param listener
	 */
	public static void refreshPosition(final Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> dates = new ArrayList<MyMap>();
		// Location is read from SGJApplication at call time.
		dates.add(new MyMap("longitude", SGJApplication.getLongtitude() + ""));
		dates.add(new MyMap("latitude", SGJApplication.getLatitude() + ""));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// isShowFailure is false, so server errors reach onFailure without a toast. A
				// transport failure only hides the dialog and never calls the listener.
				String result = jsonObject(context, content, String.class,
						false, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
			}
		};

		sendPost(context, Urls.REFRESH_POSITION,
				dates, true, postListener);

	}

	/**
	 * 自动反馈
	 * 
	 * @param context
	 * @param listener
	 */
	public static void auto_feedback(final Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> dates = new ArrayList<MyMap>();
		// Requires a cached user. sellSwitch is sent as "1" only when the cached flag is "true";
		// otherwise the field is absent rather than "0".
		User me = UserUtil.getUser(context);
		String sellSwitch = me.sellSwitch;
		if ("true".equals(sellSwitch)) {
			dates.add(new MyMap("sellSwitch", "1"));
		}

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				// jsonObject delivers the decoded String and reports errors without a toast. No
				// dialog is used.
				String result = jsonObject(context, content, String.class,
						false, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context, Urls.AUTO_FEEDBACK,
				dates, true, postListener);

	}

	/**
	 * 分类列表 basic
	 */
	public static void catalogList(final Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> dates = new ArrayList<MyMap>();
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// The Catalog list is delivered by jsonList. Errors are toasted.
				List<Catalog> catalog = jsonList(context, content,
						Catalog.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context, Urls.CATALOG_LIST,
				dates, true, postListener);

	}

	/**
	 * 类别用户列表
	 * 
	 * @param context
	 * @param catalogId
	 * @param start
	 * @param listener
	 */
	public static void userList(final Context context, String catalogId,
			String start, final AsyncHttpGetDataListener listener) {

		List<MyMap> dates = new ArrayList<MyMap>();
		dates.add(new MyMap("catalogId", catalogId));
		dates.add(new MyMap("start", start));
		// size is fixed at 10 and sent as an Integer, while start is passed through as a string,
		// so each call returns at most ten users from the given offset.
		dates.add(new MyMap("size", 10));

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				List<OtherUser> list = jsonList(context, content,
						OtherUser.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}

		};

		sendPost(context, Urls.USER_LIST,
				dates, true, postListener);

	}

	/**
	 * 搜索群列表<br/>
	 */

	public static void searchGroupList(final Context context, String keyword,
			String type, String start, final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// keyword and type are always sent. size is the string "10", and the current coordinates
		// are attached to every search.
		datas.add(new MyMap("keyword", keyword));
		datas.add(new MyMap("start", start));
		datas.add(new MyMap("type", type));
		datas.add(new MyMap("size", "10"));
		datas.add(new MyMap("longitude", SGJApplication.getLongtitude() + ""));
		datas.add(new MyMap("latitude", SGJApplication.getLatitude() + ""));

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				// The results are delivered as a List<Group>. Unlike jsonObject, jsonList does not
				// expand groupMembers for these groups.
				List<Group> searchGroup = jsonList(context, content,
						Group.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.SEARCH_GROUP_LIST,
				datas, true, postListener);
	}

	/**
	 * 我所在的全部群列表<br/>
	 * 
	 */
	public static void getMyInGroupList(final Context context, String keyword,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// keyword is sent even when it is null or empty; no check is made.
		datas.add(new MyMap("keyword", keyword));
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				List<Group> searchGroup = jsonList(context, content,
						Group.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.GET_MY_IN_GROUP_LIST,
				datas, true, postListener);
	}

	/**
	 * 获取群信息<br/>
	 * 
	 * @param groupId
	 *            ,群id<br/>
	 * @param listener
	 */
	public static void getGroup(final Context context, String groupId,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// The Group that jsonObject returns has groupMemberList filled from its
				// groupMembers JSON whenever that text is non-empty.
				Group group = jsonObject(context, content, Group.class, true,
						true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.GET_GROUP,
				datas, true, postListener);
	}

	/**
	 * 删除群<br/>
	 * groupId,String,群id<br/>
	 */
	public static void delGroup(final Context context, String groupId,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// The reply is decoded as a Group even though this is a delete. Whatever data the
				// server returns is passed to onSuccess.
				Group group = jsonObject(context, content, Group.class, true,
						true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.DEL_GROUP, datas,
				true, postListener);
	}

	/**
	 * 退群<br/>
	 * groupId,String,群id<br/>
	 */
	public static void exitGroup(final Context context, String groupId,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// Handled in the same way as delGroup: the reply's data is decoded as a Group and
				// delivered.
				Group group1 = jsonObject(context, content, Group.class, true,
						true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.EXIT_GROUP, datas,
				true, postListener);
	}

	/**
	 * 申请加入群<br/>
	 * groupId,String,群id<br/>
	 */
	public static void applyInGroup(final Context context, String groupId,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// Only groupId is sent. On success the decoded String data is delivered.
				String result = jsonObject(context, content, String.class,
						true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.APPLY_IN_GROUP,
				datas, true, postListener);
	}

	/**
	 * 查找陪爱友
	 * 
	 * @param context
	 * @param groupId
	 * @param keyword
	 * @param sex
	 * @param starLevel
	 * @param distance
	 * @param unitPrice
	 * @param start
	 * @param isShowDialog
	 * @param listener
	 */

	public static void searchUserList(final Context context, String groupId,
			String keyword, int sex, int starLevel, int distance, int unitPrice,
			String start, boolean isShowDialog,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// keyword is always sent. groupId is sent only when non-empty.
		datas.add(new MyMap("keyword", keyword));
		if (!TextUtils.isEmpty(groupId))
			datas.add(new MyMap("groupId", groupId));
		// The numeric filters are sent only when positive, so 0 or a negative value means no
		// filter. Example: sex 0, starLevel 3, distance 0 and unitPrice 50 add only starLevel=3
		// and unitPrice=50.
		if (sex > 0)
			datas.add(new MyMap("sex", sex + ""));
		if (starLevel > 0)
			datas.add(new MyMap("starLevel", starLevel + ""));
		System.out.println("====" + distance);
		if (distance > 0)
			datas.add(new MyMap("distance", distance + ""));
		if (unitPrice > 0)
			datas.add(new MyMap("unitPrice", unitPrice + ""));

		datas.add(new MyMap("longitude", SGJApplication.getLongtitude() + ""));
		datas.add(new MyMap("latitude", SGJApplication.getLatitude() + ""));

		datas.add(new MyMap("start", start));
		datas.add(new MyMap("size", "10"));

		// The dialog is always constructed but shown only when isShowDialog is true. hide is still
		// called in both callbacks.
		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		if (isShowDialog)
			dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				List<OtherUser> list = jsonList(context, content,
						OtherUser.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context, Urls.SEARCH_USER_LIST,
				datas, true, postListener);

	}

	/**
	 * 申请创建群
	 * 
	 * @param context
	 * @param name
	 * @param listener
	 */
	public static void applyCreateGroup(final Context context, String name,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// Only the name is sent. jsonObject delivers the returned Group with its member list
		// expanded.
		datas.add(new MyMap("name", name));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				Group group = jsonObject(context, content, Group.class, true,
						true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.APPLY_CREATE_GROUP,
				datas, true, postListener);
	}

	/**
	 * 邀请别人进群<br/>
	 * 
	 * @param groupId
	 *            ：群id <br/>
	 * @param userIds
	 *            ：被邀请用户的id <br/>
	 */
	public static void inviteUserToGroup(final Context context, String groupId,
			List<String> userIds, final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("groupId", groupId));
		// Each invited user becomes a separate field under the same userIds key. A null or empty
		// list sends groupId alone.
		if (userIds != null) {
			for (String userId : userIds) {
				datas.add(new MyMap("userIds", userId));
			}
		}

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content, String.class,
						true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.INVITE_USER_TO_GROUP,
				datas, true, postListener);
	}

	/**
	 * 关键字列表<br/>
	 * 
	 */
	public static void keywordList(final Context context, String type,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// type is sent as given. The List<Keyword> is delivered by jsonList.
		datas.add(new MyMap("type", type));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				List<Keyword> keyword = jsonList(context, content,
						Keyword.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context, Urls.KEYWORD_LIST,
				datas, true, postListener);
	}

	/**
	 * 礼物列表<br/>
	 * 
	 */
	public static void getGiftList(final Context context,
			final AsyncHttpGetDataListener listener) {

		// The body is empty and no dialog is shown. The gift list is delivered by jsonList.
		List<MyMap> datas = new ArrayList<MyMap>();

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				List<Gift> gift = jsonList(context, content, Gift.class, true,
						true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.GET_GIFT_LIST, datas,
				true, postListener);

	}

	/**
	 * 赠送礼物<br/>
	 * userId<br/>
	 * giftId <br/>
	 * groupId, String,群id<br/>
	 * <br/>
	 * 
	 */
	public static void givenGift(final Context context, String userId, 
			String giftId, String groupId, final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		
		if(!TextUtils.isEmpty(groupId))
			datas.add(new MyMap("groupId", groupId));
		// As in chatStart, groupId is omitted when empty, while isGroup is always derived from it.
		datas.add(new MyMap("isGroup", Utiles.isGroup(groupId)));
		datas.add(new MyMap("userId", userId));
		datas.add(new MyMap("giftId", giftId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content, String.class,
						true, true, listener);

			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.GIVEN_GIFT,
				datas, true, postListener);
	}

	/**
	 * chatChargeRecordId，String，聊天计费的id star，String，评价星级 content，String，评论 <br/>
	 * 
	 */
	public static void comment(final Context context, String chatChargeRecordId,
			String star, String content,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("chatChargeRecordId", chatChargeRecordId));
		datas.add(new MyMap("star", star));
		// star is always sent. content is optional and left out when empty.
		if(!TextUtils.isEmpty(content))
			datas.add(new MyMap("content", content));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				String result = jsonObject(context, content, String.class,
						true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.COMMENT,
				datas, true, postListener);

	}

	/**
	 * 缺省等待搭讪列表<br/>
	 */
	public static void recommendUserList(final Context context,
			String catalogId, final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// catalogId is always sent. No paging fields are added.
		datas.add(new MyMap("catalogId", catalogId));
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				List<OtherUser> otherUser = jsonList(context, content,
						OtherUser.class, true, true, listener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				listener.onFailure(showFailure(context, content));
			}
		};

		sendPost(context,
				Urls.RECOMMEND_USER_LIST,
				datas, true, postListener);
	}

	/**
	 * data数组格式的封装。
	 * 
	 * @param context
	 * @param content
	 * @param returnClass
	 * @param isShowFailure
	 * @param isReturn
	 * @param listener
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> jsonList(final Context context, String content,
			Class<T> returnClass, boolean isShowFailure, boolean isReturn,
			final AsyncHttpGetDataListener listener) {

		try {
			JSONObject jSONObject = new JSONObject(content);
			// Android's org.json getString also converts a numeric errorCode to text, so both 0
			// and "0" count as success.
			String errorCode = jSONObject.getString("errorCode");
			if ("0".equals(errorCode)) {
				// A null returnClass short-circuits: onSuccess receives an empty string, and the
				// method returns null.
				if (returnClass == null) {
					listener.onSuccess("");
					return null;
				}
				// The list is returned whether or not isReturn is set. With isReturn false,
				// callers get the list back and call onSuccess themselves, as
				// getAccusationTypeList and getUserFollowList do.
				List<T> list = JsonUtil.convertJsonToList(
						jSONObject.getString("data"), returnClass);
				if (isReturn) {
					listener.onSuccess(list);
				}
				return list;
			} else {
				// Every non-zero code goes to UserUtil.ReLogin first. isShowFailure then chooses
				// between toasting the first error through showFailure and forwarding optString(0)
				// with no toast, which gives an empty string when the array is empty.
				UserUtil.ReLogin(context, errorCode);
				if (isShowFailure)
					listener.onFailure(showFailure(context, jSONObject));
				else
					listener.onFailure(jSONObject.getJSONArray("errors").optString(0));
			}
		} catch (JSONException e) {
			// A malformed body, or a missing errorCode, data or errors field, reports
			// request_failed with a toast and returns null.
			e.printStackTrace();
			listener.onFailure(showFailure(context, context.getResources()
					.getString(R.string.request_failed)));
		}

		// Null is returned on every failure path. This is why callers with isReturn false test for
		// null before their own onSuccess.
		return null;
	}

	/**
	 * data单个对象的封装
	 * 
	 * @param context
	 * @param content
	 * @param returnClass
	 * @param isShowFailure
	 * @param isReturn
	 * @param listener
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T jsonObject(final Context context, String content,
			Class<T> returnClass, boolean isShowFailure, boolean isReturn,
			final AsyncHttpGetDataListener listener) {
		try {
			JSONObject jSONObject = new JSONObject(content);
			String errorCode = jSONObject.getString("errorCode");
			// The success test is the same as in jsonList: errorCode is read as text and compared
			// with "0".
			if ("0".equals(errorCode)) {
				if (returnClass == null) {
					listener.onSuccess("");
					return null;
				}
				T data = JsonUtil.convertJsonToObject(
						jSONObject.getString("data"), returnClass);
				// Group replies get a second pass. The member list arrives as a JSON string in
				// groupMembers and is decoded into GroupMember objects before delivery. Any Group
				// returned from here therefore has groupMemberList set whenever that string is
				// non-empty.
				if (data instanceof Group) {
					Group group = (Group) data;
					if (!TextUtils.isEmpty(group.getGroupMembers())) {
						group.setGroupMemberList(JsonUtil
								.convertJsonToList(group.getGroupMembers(),
										GroupMember.class));
					}
				}
				if (isReturn) {
					listener.onSuccess(data);
				}
				return data;
			} else {
				// Failure handling matches jsonList: ReLogin first, then either a toast of the
				// first error or that error forwarded without a toast.
				UserUtil.ReLogin(context, errorCode);
				if (isShowFailure)
					listener.onFailure(showFailure(context, jSONObject));
				else
					listener.onFailure(jSONObject.getJSONArray("errors").optString(0));
			}
		} catch (JSONException e) {
			// Unlike jsonList, a JSON error here passes an empty message to onFailure and shows no
			// toast.
			e.printStackTrace();
			listener.onFailure("");
		}
		return null;
	}

	/**
	 * Toasts and returns the first entry of the errors array. If errors is missing, is not an
	 * array, or is empty, getJSONArray or getString(0) throws, and the default message already
	 * held in msg is toasted and returned instead.
	 */
	private static String showFailure(Context context, JSONObject jSONObject) {
		String msg = "JOSN数据异常";
		try {
			JSONArray errors = jSONObject.getJSONArray("errors");
			msg = errors == null || errors.length() < 0 ? errors.toString()
					: errors.getString(0);
			Utiles.getToast(context, msg).show();

		} catch (JSONException e) {
			e.printStackTrace();
			Utiles.getToast(context, msg).show();
		}
		return msg;
	}

	/**
	 * Toasts string unchanged and returns it, so a callback can show a message and forward it in
	 * one expression.
	 */
	private static String showFailure(Context context, String string) {
		Utiles.getToast(context, string).show();
		return string;
	}

	/**
	 * POST方式请求数据
	 * 
	 * @param context
	 * @param url
	 * @param datas
	 * @param isAction
	 *            是否附加公共参数
	 * @param listener
	 */
	public static void sendPost(Context context, String url,
			List<MyMap> datas, boolean isAction,
			HttpUtils.AsyncHttpResponseListener listener) {
		// isAction selects whether getCommonData appends imei, platform and sk; every request
		// method in this class passes true. getCommonData adds these fields to the caller's list
		// in place.
		HttpUtils.httpPost(context, url, isAction ? getCommonData(datas,
				context) : datas, true, listener);
	}

	/**
	 * GET方式请求数据
	 * 
	 * @param context
	 * @param url
	 * @param datas
	 * @param isAction
	 *            是否附加公共参数
	 * @param listener
	 */
	public static void sendGet(Context context, String url,
			List<MyMap> datas, boolean isAction,
			HttpUtils.AsyncHttpResponseListener listener) {
		// Parameters are handled as in sendPost, but the request is issued through
		// HttpUtils.httpGet.
		HttpUtils.httpGet(context, url, isAction ? getCommonData(datas, context)
				: datas, true, listener);
	}

	/***
	 * 公共参数封装
	 * 
	 * @param datas
	 * @return
	 */
	public static List<MyMap> getCommonData(List<MyMap> datas, Context context) {
		// A null list is replaced by a new one. Otherwise the entries are appended to the list
		// passed in, after the request's own fields, so running this twice on one list would add
		// the fields twice.
		if (datas == null) {
			datas = new ArrayList<MyMap>();
		}
		String imei = getIMei(context);
		datas.add(new MyMap("imei", imei));
		datas.add(new MyMap("moblieType", "android"));

		User user = UserUtil.getUser(context);
		String sk;
		// sk is attached only when a user is stored and has a non-null sk, so requests made before
		// login carry just imei and moblieType.
		if (user != null && user.sk != null) {
			sk = user.sk;
			datas.add(new MyMap("sk", sk));
		}
		return datas;
	}

	/**
	 * 获得设备IMEI号
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMei(Context context) {
		// This fallback is returned when there is no context, no TelephonyManager or no device id;
		// every such path returns the same literal.
		String IMei = "123456";
		if (context == null) {
			return IMei;
		}
		// On Android, getDeviceId needs the READ_PHONE_STATE permission, and a SecurityException
		// from it is not caught here.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return IMei;
		IMei = telephonyManager.getDeviceId();
		return IMei != null ? telephonyManager.getDeviceId() : "123456";
	}

	/**
	 * 获得本机号码
	 * 
	 * @param context
	 * @return
	 */
	public static String getIPhoneNumber(Context context) {
		// There are no null checks. context must be non-null, and getLine1Number may return null
		// or an empty string when the SIM does not expose the number.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}
	


	/**
	 * 收入或支出记录
	 * 
	 * @param api
	 * @param context
	 * @param listener
	 * @param start
	 * @param size
	 */
	public static void fetchIncomesOrPays(String api, Context context,
			AsyncHttpGetDataListener listener, int start, int size) {

		// The endpoint comes from the caller through api, so one method serves any paged list
		// whose reply decodes into a UserIncomeAndPay object. start and size are sent as ints.
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("start", start));
		datas.add(new MyMap("size", size));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		// The parameters are not declared final, so final copies are made for the anonymous
		// listener to capture. The same pattern recurs in the methods below.
		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// isReturn is false, so onSuccess is called here only when jsonObject returns
				// non-null, and the listener sees exactly one callback.
				UserIncomeAndPay uip = jsonObject(mContext, content,
						UserIncomeAndPay.class, true, false, httpListener);
				if (uip != null) {
					httpListener.onSuccess(uip);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, api, datas, true, postListener);
	}

	public static void getUserInfo(Integer userId, Context context,
			AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// userId is sent as an Integer. The URL is built by appending the path and a trailing "?"
		// to Urls.SERVER.
		datas.add(new MyMap("userId", userId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// The User is delivered but not saved, unlike updateInfo, because it describes
				// another account.
				User user = jsonObject(mContext, content, User.class, true,
						false, httpListener);
				if (user != null) {
					httpListener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.SERVER + "/api/user/getUserInfo?",
				datas, true, postListener);
	}

	public static void getAccusationTypeList(Context context,
			AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// onSuccess is called only when jsonList returns non-null. An empty list is still
				// non-null and is delivered.
				List<AccusationType> atl = jsonList(mContext, content,
						AccusationType.class, true, false, httpListener);
				if (atl != null) {
					httpListener.onSuccess(atl);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.SERVER + "/api/basic/accusationTypeList?",
				datas, true, postListener);
	}

	public static void accusation(Integer userId,
			List<Integer> accusationTypeIds, String content, Context context,
			AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("userId", userId));
		datas.add(new MyMap("content", content));
		// accusationTypeIds must be non-null. Each id becomes a separate field under the same
		// accusationTypeIds key.
		for (Integer accusationTypeId : accusationTypeIds) {
			datas.add(new MyMap("accusationTypeIds", accusationTypeId));
		}

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.SERVER + "/api/basic/accusation?",
				datas, true, postListener);
	}

	public static void getUserFollowList(Context context,
			AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// The current coordinates are the only fields besides the common ones.
		datas.add(new MyMap("longitude", SGJApplication.getLongtitude() + ""));
		datas.add(new MyMap("latitude", SGJApplication.getLatitude() + ""));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				List<OtherUser> list = jsonList(mContext, content,
						OtherUser.class, true, false, httpListener);
				if (list != null) {
					httpListener.onSuccess(list);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.SERVER + "/api/user/getUserFollowList", datas,
				true, postListener);
	}

	public static void getUserRmbWithDrawList(Context context,
			AsyncHttpGetDataListener listener, int start, int size) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// Paging is left to the caller: start and size are sent as ints, exactly as given.
		datas.add(new MyMap("start", start));
		datas.add(new MyMap("size", size));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				List<RmbWithdrawRecord> list = jsonList(mContext, content,
						RmbWithdrawRecord.class, true, false, httpListener);
				if (list != null) {
					httpListener.onSuccess(list);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.SERVER + "/api/wealth/withdrawList", datas,
				true, postListener);
	}

	public static void getMyInfo(Context context,
			AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				UserData userData = jsonObject(mContext, content,
						UserData.class, true, false, httpListener);
				// The User is decoded from userData.me, saved, and then delivered. The sk from
				// UserData is not assigned to it.
				if (userData != null) {
					User user = JsonUtil.convertJsonToObject(userData.me,
							User.class);
					UserUtil.saveUser(mContext, user);
					httpListener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.SERVER + "/api/me", datas, true,
				postListener);
	}

	public static void getUserPhotoList(Context context, String userId,
			int page, boolean isShowDialog,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		int start, size;
		// page 为 -1 时只取前 3 条
		if (page == -1) {
			start = 0;
			size = 3;
		} else {
			start = page * 10;
			size = 10;
		}
		datas.add(new MyMap("userId", userId));
		datas.add(new MyMap("start", Integer.toString(start)));
		datas.add(new MyMap("size", Integer.toString(size)));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		if (isShowDialog)
			dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				if (isShowDialog)
					dialog.hide();
				List<Photo> photoArray = jsonList(mContext, content,
						Photo.class, true, false, httpListener);
				// Each Photo carries photoRecords and photoFeedbacks as JSON strings, which are
				// decoded into mPhotoRecords and mPhotoCommentList before the list is delivered.
				// The cast requires convertJsonToList to return an ArrayList at runtime, or a
				// ClassCastException is thrown.
				if (photoArray != null) {
					for (int i = 0, len = photoArray.size(); i < len; i++) {
						Photo photo = photoArray.get(i);
						ArrayList<PhotoRecords> photoRecords= (ArrayList<PhotoRecords>) JsonUtil
								.convertJsonToList(photo.photoRecords,PhotoRecords.class);
						photo.mPhotoRecords = photoRecords;
						photo.mPhotoCommentList = JsonUtil.convertJsonToList(
								photo.photoFeedbacks, Comment.class);
					}
					httpListener.onSuccess(photoArray);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				if (isShowDialog)
					dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.GET_USER_PHOTO_LIST,
				datas, true, postListener);
	}

	public static void addPhoto(Context context, String contentType,
			String content, String location, ArrayList<String> photos,
			boolean isShowProgress, final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// contentType, content and location are sent even when null.
		datas.add(new MyMap("contentType", contentType));
		datas.add(new MyMap("content", content));
		datas.add(new MyMap("location", location));
		// photos must be non-null. Each URL is sent under the repeated key url.
		for (String url : photos) {
			datas.add(new MyMap("url", url));
		}

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		if (isShowProgress)
			dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				if (isShowProgress)
					dialog.hide();
				// Only the decoded String result is delivered, through jsonObject. No photo object
				// is returned.
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				if (isShowProgress)
					dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.ADD_PHOTO,
				datas, true, postListener);

	}

	public static void addComments(Context context,
			String contentType, String content, String photoId,
			boolean isShowProgress, final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// The contentType argument goes out under the key type.
		datas.add(new MyMap("type", contentType));
		datas.add(new MyMap("content", content));
		datas.add(new MyMap("photoId", photoId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		if (isShowProgress)
			dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				if (isShowProgress)
					dialog.hide();
				// The reply data is a list of Comment objects. It is delivered only when jsonList
				// returns non-null.
				List<Comment> mCommentList = jsonList(mContext, content,
						Comment.class, true, false, httpListener);
				if (mCommentList != null) {
					httpListener.onSuccess(mCommentList);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				if (isShowProgress)
					dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.ADD_COMMENT,
				datas, true, postListener);
	}

	public static void delComments(Context context, String photoFeedbackId,
			boolean isShowProgress, final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("photoFeedbackId", photoFeedbackId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		if (isShowProgress)
			dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				if (isShowProgress)
					dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				if (isShowProgress)
					dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.DEL_COMMENT,
				datas, true, postListener);
	}

	public static void getCommentList(Context context, String photoId, int page,
			boolean isShowProgress, final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// Pages hold ten comments: page 0 gives start 0, and page 3 gives start 30.
		int start = page * 10;
		datas.add(new MyMap("photoId", photoId));
		datas.add(new MyMap("start", Integer.toString(start)));
		datas.add(new MyMap("size", Integer.toString(10)));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		if (isShowProgress)
			dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				if (isShowProgress)
					dialog.hide();
				// The reply is decoded with String.class and passed to onSuccess as is. Parsing it
				// into comments is left to the listener.
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				if (isShowProgress)
					dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.GET_COMMENT_LIST,
				datas, true, postListener);
	}

	public static void getUserInfo(Context context,
			final AsyncHttpGetDataListener listener) {

		// This overload takes no user id, so the body holds only the common fields. The reply is
		// decoded as OtherUser rather than User.
		List<MyMap> datas = new ArrayList<MyMap>();

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				OtherUser user = jsonObject(mContext, content,
						OtherUser.class, true, false, httpListener);
				if (user != null) {
					httpListener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.GET_USER_INFO,
				datas, true, postListener);
	}

	public static void watch(String uid, Context context,
			final AsyncHttpGetDataListener listener) {

		List<MyMap> datas = new ArrayList<MyMap>();
		// The uid argument is sent under the key userId.
		datas.add(new MyMap("userId", uid));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context, Urls.WATCH, datas,
				true, postListener);
	}

	public static void cancelWatch(String uid, Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// Same request shape as watch, posted to Urls.CANCEL_WATCH.
		datas.add(new MyMap("userId", uid));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};
		sendPost(context, Urls.CANCEL_WATCH,
				datas, true, postListener);
	}

	public static void chatIsBuys(final String userId, Context context,
			final String type, final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("userId", userId));
		datas.add(new MyMap("type", type));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				try {
					JSONObject jSONObject = new JSONObject(content);
					// errorCode is read here as an int rather than through jsonObject. Code 0
					// delivers the Boolean data, code 1 forwards the first error with no toast,
					// and any other code reaches neither callback.
					int errorCode = jSONObject.getInt("errorCode");
					switch (errorCode) {
					case 0:
						boolean isBuys = jSONObject.getBoolean("data");
						if (isBuys)
							httpListener.onSuccess(true);
						else
							httpListener.onSuccess(false);
						break;
					case 1:
						String errors = jSONObject.getJSONArray("errors")
								.getString(0);
						httpListener.onFailure(errors);
						break;
					default:
						break;
					}
					// ReLogin is called after the switch for every errorCode, including 0.
					UserUtil.ReLogin(mContext, errorCode + "");
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply is treated as not bought: onSuccess(false) is called
					// rather than onFailure.
					httpListener.onSuccess(false);
				}

			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};
		sendPost(context, Urls.CHAT_IS_BUYS,
				datas, true, postListener);
	}

	public static void cancelLike(String photoId, Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// Only photoId is sent. The decoded String result is delivered by jsonObject.
		datas.add(new MyMap("photoId", photoId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};
		sendPost(context, Urls.CANCEL_LIKE,
				datas, true, postListener);

	}

	public static void delPhoto(String photoId, Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// Same shape as cancelLike, posted to Urls.DEL_PHOTO.
		datas.add(new MyMap("photoId", photoId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};
		sendPost(context, Urls.DEL_PHOTO,
				datas, true, postListener);

	}

	public static void readComment(Context context, boolean isShowDialog,
			final AsyncHttpGetDataListener listener) {
		// The body is empty, so the request acts for whoever the appended sk identifies.
		List<MyMap> datas = new ArrayList<MyMap>();

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		if (isShowDialog)
			dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				if (isShowDialog)
					dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				if (isShowDialog)
					dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};
		sendPost(context, Urls.READ_COMMENT,
				datas, true, postListener);
	}

	public static void delSystemMessage(Context context, String id,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// The id argument is sent under the key systemMessageId.
		datas.add(new MyMap("systemMessageId", id));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};
		sendPost(context, Urls.DEL_SYSTEM_MESSAGE_LIST,
				datas, true, postListener);

	}

	public static void replyGroupInvitaionMessage(Context context, String id,
			String repStatus, final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// The fields match agreeOrRejectInGroup, but the request is posted to
		// Urls.GROUP_INVITTATION_REPLY.
		datas.add(new MyMap("systemMessageId", id));
		datas.add(new MyMap("type", repStatus));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.GROUP_INVITTATION_REPLY,
				datas, true, postListener);

	}

	public static void replyGroupApplicationMessage(Context context,
			String id, String uid, String repStatus,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// The id argument is the group id, and uid is sent under the key triggerUserId.
		datas.add(new MyMap("groupId", id));
		datas.add(new MyMap("triggerUserId", uid));
		datas.add(new MyMap("type", repStatus));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				jsonObject(mContext, content, String.class, true, true,
						httpListener);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.GROUP_APPLICATION_REPLY,
				datas, true, postListener);
	}

	public static void updatePassword(Context context, String opassword,
			String nPassword, final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		datas.add(new MyMap("oldPassword", opassword));
		datas.add(new MyMap("nPassword", nPassword));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				User user = jsonObject(mContext, content, User.class, true,
						false, httpListener);
				if (user != null) {
					// Only the sk is stored, through UserUtil.saveSk. The rest of the cached user
					// stays as it was, while the listener receives the full returned User.
					UserUtil.saveSk(mContext, user.sk);
					httpListener.onSuccess(user);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.UPDATE_PASSWORD,
				datas, true, postListener);

	}

	public static void wxRecharge(Context context, String rmbCount,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// rmbCount is sent as a string. The decoded Data object is delivered only when non-null.
		datas.add(new MyMap("rmbCount", rmbCount));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);
		dialog.show();

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				Data data = jsonObject(mContext, content, Data.class, true,
						false, httpListener);
				if (data != null) {
					httpListener.onSuccess(data);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.WX_RECHARGE,
				datas, true, postListener);

	}

	public static void wxRechargeBack(Context context,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();

		// The dialog is created but never shown, and hide runs in both callbacks.
		final MyProgressDialog dialog = new MyProgressDialog(context, false);

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				// The raw body is passed to onSuccess without checking errorCode, so error replies
				// also arrive through onSuccess.
				httpListener.onSuccess(content);
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.WX_RECHARGE_BACK,
				datas, true, postListener);

	}

	public static void getGiftInfo(Context context, String giftRecordId,
			final AsyncHttpGetDataListener listener) {
		List<MyMap> datas = new ArrayList<MyMap>();
		// The giftRecordId argument is sent under the key giftGivenRecordId. As in wxRechargeBack,
		// the dialog is never shown.
		datas.add(new MyMap("giftGivenRecordId", giftRecordId));

		final MyProgressDialog dialog = new MyProgressDialog(context, false);

		final Context mContext = context;
		final AsyncHttpGetDataListener httpListener = listener;
		HttpUtils.AsyncHttpResponseListener postListener = new HttpUtils.AsyncHttpResponseListener() {

			@Override
			public void onSuccess(String content) {
				dialog.hide();
				Gift data = jsonObject(mContext, content, Gift.class, true,
						false, httpListener);
				if (data != null) {
					httpListener.onSuccess(data);
				}
			}

			@Override
			public void onFailure(String statusCode, String content) {
				dialog.hide();
				httpListener.onFailure(showFailure(mContext, content));
			}
		};

		sendPost(context,
				Urls.GET_GIFT_INFO,
				datas, true, postListener);

	}

	/**
	 * Callback contract for every request method. onSuccess receives an Object whose type depends
	 * on the call: a decoded bean, a List, a Boolean (chatIsBuys), a String, the raw body
	 * (wxRechargeBack) or null (foget). Callers cast it to match. onFailure receives a message,
	 * which may be empty.
	 */
	public interface AsyncHttpGetDataListener {
		void onSuccess(Object obj);

		void onFailure(String msg);
	}

}
