/*
 * Picks file locations for pictures, and decodes, saves and thumbnails them. Camera and numbered
 * image files go under sgj/images on external storage. Video thumbnails are named from their url
 * inside the cache's thumbnails folder.
 */
package com.galdarix.sgj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import com.galdarix.sgj.SGJApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 图片文件与图片处理：拍照与裁剪的保存位置、解码、视频缩略图
 */
public class ImageUtils {
	/**
	 * createFile and getChatBackgroundFile share this counter; both are static synchronized, so
	 * the increments do not race, and names made in the same millisecond still differ.
	 */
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
		// A new photo overwrites the previous one at this path.
		return new File(dir(), "camera.jpg").getAbsolutePath();
	}

	/**
	 * 新的图片文件路径（裁剪、压缩的输出），每次不同
	 */
	public static synchronized String createFile() {
		return new File(dir(), "IMG_" + System.currentTimeMillis() + "_" + (++fileCount) + ".jpg").getAbsolutePath();
	}


	/** 视频缩略图的缓存文件（同一地址总是同一文件） */
	public static String getThumbnailImagePath(String url) {
		File dir = new File(SGJApplication.getInstance().getCacheDir(), "thumbnails");
		// The url "abc" hashes to 96354, which gives "17862_3.jpg". The folder is not created
		// here; saveImageToSD creates it when writing.
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length() + ".jpg").getAbsolutePath();
	}

	public static Bitmap getBitmapByPath(String path, int width, int height) {
		return Utiles.getScaledBitmap(path, width, height);
	}

	public static Bitmap getBitmapByPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** 远程视频的第一帧，缩放到 width x height；取不到时返回 null */
	public static Bitmap getBitMap(String url, int width, int height) {
		Bitmap frame = getBitMap(url);
		// extractThumbnail scales and centre-crops the frame to exactly width x height.
		return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, width, height);
	}

	/** 远程视频的第一帧；取不到时返回 null */
	public static Bitmap getBitMap(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Errors from release are ignored, so they cannot replace the frame or null being
				// returned.
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	/** 以 JPEG 保存图片；bitmap 为 null 时不保存 */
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
			// The stream is closed even when compress throws.
			out.close();
		}
	}

	/**
	 * 新的图片文件路径（每次不同，拍下的每张照片各存一个文件）
	 */
	public static synchronized String getChatBackgroundFile() {
		File dir = new File(SGJApplication.getInstance().getFilesDir(), "images");
		dir.mkdirs();
		return new File(dir, "IMG_" + System.currentTimeMillis() + "_" + (fileCount++) + ".jpg").getAbsolutePath();
	}

	/**
	 * 本地视频的缩略图；取不到时为 null
	 */
	public static Bitmap getVideoThumbnail(String localPath) {
		try {
			// A failure inside the thumbnail call is turned into null, the same result as a file
			// with no frame.
			return ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
