package com.galdarix.sgj.util;

import android.os.Environment;

import java.io.File;

/**
 * 图片文件：拍照与裁剪的保存位置
 */
public class ImageUtils {
	private static int fileCount;

	private static File dir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "sgj/images");
		dir.mkdirs();
		return dir;
	}

	/**
	 * 拍照保存的文件；每次返回同一个路径，拍照返回后据此找到照片
	 */
	public static String createCameraFile() {
		return new File(dir(), "camera.jpg").getAbsolutePath();
	}

	/**
	 * 新的图片文件路径（裁剪、压缩的输出），每次不同
	 */
	public static synchronized String createFile() {
		return new File(dir(), "IMG_" + System.currentTimeMillis() + "_" + (++fileCount) + ".jpg").getAbsolutePath();
	}
}
