/*
 * Keeps the signed-in user's profile in one private SharedPreferences file and rebuilds a User
 * from it. saveUser merges a User in field by field, and the save and modify helpers each update
 * only one or two keys. getUser reads every key back and returns a User only when a user id is
 * stored, so a null result means no one is signed in. clearUser wipes the file, and ReLogin uses
 * getUser and clearUser to sign the user out when the server answers with code 1200. All methods
 * share the key constants at the end of the class, and every write is committed synchronously.
 */
package com.galdarix.sgj.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.galdarix.sgj.BaseActivity;
import com.galdarix.sgj.LoginActivity;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;

public class UserUtil {
	/**
	 * Merges rather than replaces: a null or empty field leaves the stored value as it was, so
	 * saving a partial User, such as one with only name set, keeps the id, sk and all other keys.
	 * A null user writes nothing.
	 */
	public static void saveUser(Context context, User user){
		if(user != null){
			// Every method opens the same file name, USER, so all reads and writes here see one
			// shared store.
			SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			if(!TextUtils.isEmpty(user.userId)){
				editor.putString(USER_ID, user.userId);
			}
			if(!TextUtils.isEmpty(user.sk)){
				editor.putString(SK, user.sk);
			}
			if(!TextUtils.isEmpty(user.headImagePath)){
				editor.putString(HEAD_IMAGE_PATH, user.headImagePath);
			}
			if(!TextUtils.isEmpty(user.name)){
				editor.putString(NAME, user.name);
			}
			if(!TextUtils.isEmpty(user.sex)){
				editor.putString(SEX, user.sex);
			}
			if(!TextUtils.isEmpty(user.mobile)){
				editor.putString(MOBILE, user.mobile);
			}
			if(!TextUtils.isEmpty(user.password)){
				editor.putString(PASSWORD, user.password);
			}
			if(!TextUtils.isEmpty(user.realName)){
				editor.putString(REALNAME, user.realName);
			}
			if(!TextUtils.isEmpty(user.withdrawalPayEmail)){
				editor.putString(WITHDRAWAL_PAY_EMAIL, user.withdrawalPayEmail);
			}
			if(!TextUtils.isEmpty(user.withdrawalPayName)){
				editor.putString(WITHDRAWAL_PAY_NAME, user.withdrawalPayName);
			}
			if(!TextUtils.isEmpty(user.imei)){
				editor.putString(IMEI, user.imei);
			}
			// The four money counts arrive as strings but are stored as floats, so getUser must
			// read them with getFloat. A value that is not a number, such as "abc", makes
			// Float.valueOf throw NumberFormatException before commit runs, and none of this
			// call's edits are saved.
			if(!TextUtils.isEmpty(user.rmbCount)){
				editor.putFloat(RMBCOUNT, Float.valueOf(user.rmbCount));
			}
			
			if(!TextUtils.isEmpty(user.jpushId)){
				editor.putString(JPUSHID, user.jpushId);
			}
			if(!TextUtils.isEmpty(user.starLevel)){
				editor.putString(STAR_LEVEL, user.starLevel);
			}
			if(!TextUtils.isEmpty(user.bannerImagePath)){
				editor.putString(BANNER_IMAGE_PATH, user.bannerImagePath);
			}
			if(!TextUtils.isEmpty(user.fansCount)){
				editor.putString(FANS_COUNT, user.fansCount);
			}
			if(!TextUtils.isEmpty(user.receivedGiftCount)){
				editor.putString(RECEIVED_GIFT_COUNT, user.receivedGiftCount);
			}
			if(!TextUtils.isEmpty(user.callSwitch)){
				editor.putString(CALL_SWITCH, user.callSwitch);
			}
			if(!TextUtils.isEmpty(user.sellSwitch)){
				editor.putString(SELL_SWITCH, user.sellSwitch);
			}
			if(!TextUtils.isEmpty(user.tryChatSwitch)){
				editor.putString(TRY_CHAT_SWITCH, user.tryChatSwitch);
			}
			if(!TextUtils.isEmpty(user.priceOfTextChat)){
				editor.putString(PRICE_OF_TEXT_CHAT, user.priceOfTextChat);
			}
			if(!TextUtils.isEmpty(user.priceOfVoiceChat)){
				editor.putString(PRICE_OF_VOICE_CHAT, user.priceOfVoiceChat);
			}
			if(!TextUtils.isEmpty(user.priceOfVideoChat)){
				editor.putString(PRICE_OF_VIDEO_CHAT, user.priceOfVideoChat);
			}
			if(!TextUtils.isEmpty(user.myCode)){
				editor.putString(MY_CODE, user.myCode);
			}
			if(!TextUtils.isEmpty(user.jmbCount)){
				editor.putFloat(JMBCOUNT, Float.valueOf(user.jmbCount));
			}
			if(!TextUtils.isEmpty(user.openId)){
				editor.putString(WX_OPEN_ID, user.openId);
			}
			if(!TextUtils.isEmpty(user.occupation)){
				editor.putString(OCCUPATION, user.occupation);
			}
			if(!TextUtils.isEmpty(user.horoscope)){
				editor.putString(HOROSCOPE, user.horoscope);
			}
			if(!TextUtils.isEmpty(user.calRmbCount)){
				editor.putFloat(CALRMBCOUNT, Float.valueOf(user.calRmbCount));
			}
			if(!TextUtils.isEmpty(user.calJmbCount)){
				editor.putFloat(CALJMBCOUNT, Float.valueOf(user.calJmbCount));
			}
			if(!TextUtils.isEmpty(user.notifySwitch)){
				editor.putString(NOTIFYSWITCH, user.notifySwitch);
			}
			// Unlike the string fields, this flag has no empty state, so it is written on every
			// save and false overwrites a stored true.
			editor.putBoolean(ISHIDELOCATION, user.hideDistance);
			// commit writes to disk before returning. Its boolean result is ignored, so a failed
			// write goes unreported.
			editor.commit();
		}
	}
	
	/**
	 * Stops the service first and then removes every key in the file, including the head icon
	 * saved by saveWxHead. After this, getUser returns null.
	 */
	public static void clearUser(Context context){
		Utiles.stopMyService(context);
		SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Replaces only the sk key. An empty or null sk is ignored and leaves the old value in place.
	 */
	public static void saveSk(Context context, String sk){
		if(!TextUtils.isEmpty(sk)){
			SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putString(SK, sk);
			editor.commit();
		}
	}
	
	/**
	 * Stored in its own key, separate from headImagePath, and not copied into the User that
	 * getUser builds. It can be read back only through getWxHead.
	 */
	public static void saveWxHead(Context context, String path){
		if(!TextUtils.isEmpty(path)){
			SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putString(WX_HEAD_ICON, path);
			editor.commit();
		}
	}
	
	public static String getWxHead(Context ctx){
		SharedPreferences preferences = ctx.getSharedPreferences(USER, Context.MODE_PRIVATE);
		// Returns "" when nothing has been saved, never null.
		return preferences.getString(WX_HEAD_ICON, "");
	}
	
	/**
	 * An empty path still reaches commit, but with no pending edits, so the stored avatar path
	 * stays the same.
	 */
	public static void modifyAvater(Context context, String path){
		SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		if(!TextUtils.isEmpty(path)){
			editor.putString(HEAD_IMAGE_PATH, path);
		}
		editor.commit();
	}
	
	/**
	 * A missing userId reads as null here, not "", so that the emptiness check further down
	 * catches both a cleared file and a user saved without an id.
	 */
	public static User getUser(Context context){
		User user = null;
		SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		String userId = preferences.getString(USER_ID, null);
		String sk = preferences.getString(SK, "");
		String headImagePath = preferences.getString(HEAD_IMAGE_PATH, "");
		String name = preferences.getString(NAME, "");
		String sex = preferences.getString(SEX, "");
		String mobile = preferences.getString(MOBILE, "");
		String password = preferences.getString(PASSWORD, "");
		String realName = preferences.getString(REALNAME, "");
		// These two values are read but not placed on the User.
		String idCard = preferences.getString(IDCARD,"");
		String checkStatus = preferences.getString(CHECKSTATUS, "");
		// Defaults to "true" rather than "", so a user who never saved this setting is treated as
		// switched on.
		String notifySwitch = preferences.getString(NOTIFYSWITCH, "true");
		String withdrawalPayEmail = preferences.getString(WITHDRAWAL_PAY_EMAIL, "");
		String withdrawalPayName = preferences.getString(WITHDRAWAL_PAY_NAME, "");
		String starLevel = preferences.getString(STAR_LEVEL, "");
		String receivedGiftCount = preferences.getString(RECEIVED_GIFT_COUNT, "");
		String bannerImagePath = preferences.getString(BANNER_IMAGE_PATH, "");
		String fansCount = preferences.getString(FANS_COUNT, "");
		String callSwitch = preferences.getString(CALL_SWITCH, "");
		String sellSwitch = preferences.getString(SELL_SWITCH, "");
		String tryChatSwitch = preferences.getString(TRY_CHAT_SWITCH, "");
		String priceOfTextChat = preferences.getString(PRICE_OF_TEXT_CHAT, "");
		String priceOfVoiceChat= preferences.getString(PRICE_OF_VOICE_CHAT, "");
		String priceOfVideoChat= preferences.getString(PRICE_OF_VIDEO_CHAT, "");
		String myCode = preferences.getString(MY_CODE, "");
		String imei = preferences.getString(IMEI, "");
		String openId = preferences.getString(WX_OPEN_ID, "");
		// Missing counts default to 0 and become "0.0" once turned into strings. A stored 12.5
		// comes back as "12.5", so callers see float formatting, not the string originally saved.
		float rmbCount = preferences.getFloat(RMBCOUNT, 0);
		float jmbCount = preferences.getFloat(JMBCOUNT, 0);
		float calRmbCount = preferences.getFloat(CALRMBCOUNT, 0);
		float calJmbCount = preferences.getFloat(CALJMBCOUNT, 0);
		String jpushId = preferences.getString(JPUSHID, "");
		String occupation = preferences.getString(OCCUPATION, "");
		String horoscope = preferences.getString(HOROSCOPE, "");
		boolean isHideLocation = preferences.getBoolean(ISHIDELOCATION, false);
		// Only a stored, non-empty id produces a User. Otherwise every value read above is
		// discarded and null is returned.
		if(!TextUtils.isEmpty(userId)){
			user = new User();
			user.userId = userId;
			user.sk = sk;
			user.headImagePath = headImagePath;
			user.name = name;
			user.sex = sex;
			user.mobile = mobile;
			user.password = password;
			user.realName = realName;
			user.withdrawalPayEmail = withdrawalPayEmail;
			user.withdrawalPayName = withdrawalPayName;
			user.starLevel = starLevel;
			user.receivedGiftCount = receivedGiftCount;
			user.bannerImagePath = bannerImagePath;
			user.fansCount = fansCount;
			user.callSwitch = callSwitch;
			user.sellSwitch = sellSwitch;
			user.tryChatSwitch = tryChatSwitch;
			user.priceOfTextChat = priceOfTextChat;
			user.priceOfVoiceChat = priceOfVoiceChat;
			user.priceOfVideoChat = priceOfVideoChat;
			user.imei = imei;
			// String.valueOf already yields the final text; the StringBuilder wrapper does not
			// change it.
			user.rmbCount = new StringBuilder(
				String.valueOf(rmbCount)).toString();
			user.jmbCount = new StringBuilder(
				String.valueOf(jmbCount)).toString();
			user.calRmbCount = new StringBuilder(
				String.valueOf(calRmbCount)).toString();
			user.calJmbCount = new StringBuilder(
				String.valueOf(calJmbCount)).toString();
			user.jpushId = jpushId;
			user.myCode = myCode;
			user.openId = openId;
			user.occupation = occupation;
			user.horoscope = horoscope;
			user.hideDistance = isHideLocation;
			user.notifySwitch = notifySwitch;
		}
		return user;
	}
	
	/**
	 * Only the non-empty arguments are written, so modifyProfile(ctx, null, "1") updates sex and
	 * keeps the stored name.
	 */
	public static void modifyProfile(Context context, String name, String sex){
		SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		
		if(!TextUtils.isEmpty(name)){
			editor.putString(NAME, name);
		}
		if(!TextUtils.isEmpty(sex)){
			editor.putString(SEX, sex);
		}
		editor.commit();
	}
	
	/**
	 * Written under a key that getUser never reads, so this value is not part of the returned
	 * User.
	 */
	public static void modifyDroitImageUrl(Context context, String droitImageUrl){
		SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		
		if(!TextUtils.isEmpty(droitImageUrl)){
			editor.putString(DROITIMAGEPAHT, droitImageUrl);
		}
		editor.commit();
	}
	
	/**
	 * Also stored outside the set of keys getUser reads.
	 */
	public static void modifyIdCardImageUrl(Context context, String idCardImageUrl){
		SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		
		if(!TextUtils.isEmpty(idCardImageUrl)){
			editor.putString(IDCARDIMAGEPATH, idCardImageUrl);
		}
		editor.commit();
	}
	
	// On server code "1200" for a logged-in user: log out everywhere and return to the login screen.
	public static void ReLogin(final Context mContext, String code) {
		
		// Both conditions must hold. Because clearUser removes the user id, a second 1200 response
		// after logout finds getUser null and does nothing, so the login screen is not opened
		// twice.
		if(getUser(mContext) != null && "1200".equals(code)) {
			DemoHXSDKHelper.getInstance().logout(true, null);
			// Both callbacks are empty. The local logout below does not wait for the server's
			// reply or depend on whether it succeeds.
			RequestingServer.logout(mContext, new RequestingServer.AsyncHttpGetDataListener() {
				
				@Override
				public void onSuccess(Object data) {
				}
				
				@Override
				public void onFailure(String content) {
				}
			});
			// Local data is cleared before the broadcast and the new screen, so any receiver or
			// the login screen that calls getUser already sees null.
			clearUser(mContext);
			Utiles.stopMyService(mContext);
			Intent intent = new Intent(BaseActivity.ACTION);
			mContext.sendBroadcast(intent);
			intent = new Intent(mContext,LoginActivity.class);
			// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a Context that is
			// not an Activity, and this method accepts any Context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
	}
	
	/**
	 * These values are the actual keys on disk. Renaming one leaves data already stored under the
	 * old key unreachable. Each key must also be read with the same type it was written with, such
	 * as getFloat for the count keys, or the read throws ClassCastException.
	 */
	private static final String USER = "user";
	private static final String USER_ID = "userId";
	private static final String SK = "sk";
	private static final String HEAD_IMAGE_PATH = "headImagePath";
	private static final String NAME = "name";
	private static final String SEX = "sex";
	private static final String MOBILE = "mobile";
	private static final String PASSWORD = "password";
	private static final String REALNAME = "realname";
	private static final String USER_INTEGRATION = "use_integrationr";
	private static final String DROITIMAGEPAHT = "droitimagepaht";
	private static final String IDCARDIMAGEPATH = "idcardimagepath";
	private static final String IDCARD = "idcard";
	private static final String CHECKSTATUS = "checkstatus";
	private static final String NOTIFYSWITCH = "notifySwitch";
	private static final String WITHDRAWAL_PAY_EMAIL = "withdrawalPayEmail";
	private static final String WITHDRAWAL_PAY_NAME = "withdrawalPayName";
	private static final String STAR_LEVEL = "starLevel";
	private static final String RECEIVED_GIFT_COUNT = "receivedGiftCount";
	private static final String BANNER_IMAGE_PATH = "bannerImagePath";
	private static final String FANS_COUNT = "fansCount";
	private static final String CALL_SWITCH = "callSwitch";
	private static final String SELL_SWITCH = "sellSwitch";
	private static final String TRY_CHAT_SWITCH = "tryChatSwitch";
	private static final String PRICE_OF_TEXT_CHAT = "priceOfTextChat";
	private static final String PRICE_OF_VOICE_CHAT = "priceOfVoiceChat";
	private static final String PRICE_OF_VIDEO_CHAT = "priceOfVideoChat";
	private static final String MY_CODE = "myCode";
	/**
	 * Float key, unlike the string keys around it.
	 */
	private static final String RMBCOUNT = "rmbcount";
	private static final String IMEI = "imei";
	private static final String JPUSHID = "jpushid";
	/**
	 * Float key, written from jmbCount in saveUser.
	 */
	private static final String JMBCOUNT = "jmbCount";
	private static final String WX_HEAD_ICON = "wx_head_icon";
	private static final String WX_OPEN_ID = "wx_open_id";
	private static final String OCCUPATION = "occupation";
	private static final String HOROSCOPE = "horoscope";
	/**
	 * Float key, as is CALJMBCOUNT below.
	 */
	private static final String CALRMBCOUNT = "calRmbcount";
	private static final String CALJMBCOUNT = "calJmbCount";
	/**
	 * Holds User.hideDistance under a different name. It is the only boolean key and defaults to
	 * false in getUser.
	 */
	private static final String ISHIDELOCATION = "isHideLocation";
}
