package com.galdarix.sgj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdarix.sgj.R;
import com.galdarix.sgj.http.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
	 * 停止后台服务。本应用没有常驻的后台服务，因此无事可做。
	 */
	public static void stopMyService(Context context) {
	}

	/**
	 * 性别文字："10" 为 select_sex 第一项（男），"20" 为第二项（女），其他为空
	 */
	public static String getSexText(Context context, String sex) {
		String[] texts = context.getResources().getStringArray(R.array.select_sex);
		if ("10".equals(sex)) {
			return texts[0];
		}
		if ("20".equals(sex)) {
			return texts[1];
		}
		return "";
	}

	/**
	 * 把图片缩小到不超过 width x height（按 2 的倍数取样）并存为新的 JPEG 文件；失败返回 null
	 */
	public static File compress(String path, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			while (options.outWidth / sample > width || options.outHeight / sample > height) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			File file = new File(ImageUtils.createFile());
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
