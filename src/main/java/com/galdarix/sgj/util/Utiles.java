package com.galdarix.sgj.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdarix.sgj.http.Urls;

import java.util.regex.Pattern;

/**
 * 工具类
 */
public class Utiles {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static Toast getToast(Context context, String msg) {
		return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 是否为手机号码（11位，1开头）
	 */
	public static boolean isMobileNum(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/**
	 * 是否群聊：有群 id 时为 Urls.CHAT_ISGROUP_YES，否则 Urls.CHAT_ISGROUP_NO
	 */
	public static String isGroup(String groupId) {
		return TextUtils.isEmpty(groupId) ? Urls.CHAT_ISGROUP_NO : Urls.CHAT_ISGROUP_YES;
	}

	/**
	 * dp 换算为像素（四舍五入）
	 */
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 停止后台服务。本应用没有常驻的后台服务，因此无事可做。
	 */
	public static void stopMyService(Context context) {
	}
}
