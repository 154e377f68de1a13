/*
 * Collects static helpers used across screens: input checks, unit and text conversions, keyboard
 * control, publish-time formatting, bitmap decoding and upload compression, and in-call command
 * messages sent through the chat SDK. Apart from the compiled phone pattern they hold no state.
 * compress writes its output into the application cache directory.
 */
package com.galdarix.sgj.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.http.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 工具类
 */
public class Utiles {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static Toast getToast(Context context, String msg) {
		// The toast is only created; the caller must call show().
		return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 是否为手机号码（11位，1开头）
	 */
	public static boolean isMobileNum(String mobile) {
		// Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9: "13800000000"
		// matches, "12800000000" does not, and null gives false.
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
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 停止后台服务。本应用没有常驻的后台服务，因此无事可做。
	 */
	public static void stopMyService(Context context) {
	}

	/**
	 * 性别文字："10" 男，"20" 女（与 select_sex 一致）
	 */
	public static String getSexText(Context context, String sex) {
		String[] texts = context.getResources().getStringArray(R.array.select_sex);
		// Any other value, null included, gives an empty string; select_sex must hold at least two
		// entries.
		return "10".equals(sex) ? texts[0] : "20".equals(sex) ? texts[1] : "";
	}

	public static void openKeybord(EditText editText, Context context) {
		// Focus comes first, because the input method is shown for the focused view.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeKeybord(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void closeKeybord(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With nothing focused there is no window token to hide the keyboard from, so nothing
		// happens.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 发布时间："yyyy-MM-dd HH:mm" 显示为 今天的 HH:mm、昨天 HH:mm、今年的 MM-dd HH:mm，或原样
	 */
	public static String formatSendTime(String createDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		try {
			Calendar time = Calendar.getInstance();
			time.setTime(format.parse(createDate));
			Calendar day = Calendar.getInstance();
			if (sameDay(time, day)) {
				return new SimpleDateFormat("HH:mm", Locale.CHINA).format(time.getTime());
			}
			day.add(Calendar.DAY_OF_YEAR, -1);
			if (sameDay(time, day)) {
				return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(time.getTime());
			}
			// Reached for times before yesterday. Earlier years and text that fails to parse fall
			// through to the unchanged string.
			if (time.get(Calendar.YEAR) == day.get(Calendar.YEAR)) {
				return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(time.getTime());
			}
		} catch (Exception e) {
			// 无法解析时原样显示
		}
		return createDate;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 按不超过 width x height 的大小解码图片（按 2 的幂缩小）
	 */
	public static Bitmap getScaledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the dimensions and allocates no pixels.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the sample size while the halved size still covers both targets. A 4000x3000
		// file with target 1000x750 stops at 4, giving 1000x750, because 8 would give only 500
		// wide.
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 压缩图片用于上传：缩小到约 width x height（横竖均可）后存为 JPEG；失败返回 null
	 */
	public static File compress(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The targets follow the photo's orientation: for 1280 and 720, a 3000x4000 portrait aims
		// at 720x1280 and decodes at sample 2 as 1500x2000.
		boolean portrait = options.outHeight > options.outWidth;
		Bitmap bitmap = getScaledBitmap(path, portrait ? Math.min(width, height) : Math.max(width, height),
				portrait ? Math.max(width, height) : Math.min(width, height));
		if (bitmap == null) {
			return null;
		}
		// The name mixes the time with the hash of the source name, so repeated compressions get
		// separate files.
		File file = new File(SGJApplication.getInstance().getCacheDir(), "upload_" + System.currentTimeMillis()
				+ "_" + new File(path).getName().hashCode() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 消息的字符串扩展属性；没有消息或没有该属性时为空串
	 */
	public static String getStringAttribute(EMMessage message, String key) {
		return message == null ? "" : message.getStringAttribute(key, "");
	}

	/**
	 * 通话中给对方发透传消息：chatType 见 Urls 的 HUANXIN_CHAT_*（2 转付费，3 暂停视频，4 恢复视频）
	 */
	public static void callMsg(String toEasemobUser, String myUserId, String chatType) {
		// A CMD message with action "call" carries the chat type and the sender's user id as
		// attributes.
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.addBody(new CmdMessageBody("call"));
		cmdMsg.setReceipt(toEasemobUser);
		cmdMsg.setAttribute(Urls.HUANXIN_CHAT_TYPE, chatType);
		cmdMsg.setAttribute(Urls.HUANXIN_USER_ID, myUserId);
		// No callback is passed, so the success or failure of the send is not reported here.
		EMChatManager.getInstance().sendMessage(cmdMsg, null);
	}
}
