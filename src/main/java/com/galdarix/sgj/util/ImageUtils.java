package com.galdarix.sgj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.galdarix.sgj.SGJApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件的保存与读取
 */
public class ImageUtils {
	private static int sFileCount;

	/**
	 * 新的图片文件路径（每次不同，拍下的每张照片各存一个文件）
	 */
	public static synchronized String getChatBackgroundFile() {
		File dir = new File(SGJApplication.getInstance().getFilesDir(), "images");
		dir.mkdirs();
		return new File(dir, "IMG_" + System.currentTimeMillis() + "_" + (sFileCount++) + ".jpg").getAbsolutePath();
	}

	/**
	 * 把图片按 JPEG 存到 path；bitmap 为 null 时不存
	 */
	public static void saveImageToSD(Context context, String path, Bitmap bitmap, int quality) throws IOException {
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 本地视频的缩略图；取不到时为 null
	 */
	public static Bitmap getVideoThumbnail(String localPath) {
		try {
			return ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
