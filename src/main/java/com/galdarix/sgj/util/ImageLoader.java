/*
 * Loads network images into ImageViews. addTask tags the view with its url, shows the optional
 * default drawable, and uses a cached bitmap when there is one. Otherwise one of three shared
 * worker threads downloads and decodes the image, caches it, and posts it to the main thread. The
 * cache and the pool are static, so every ImageLoader instance shares them; the constructor
 * ignores its context.
 */
package com.galdarix.sgj.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.galdarix.sgj.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：先显示默认图，下载完成后显示（内存缓存）
 */
public class ImageLoader {
	/**
	 * Holds bitmaps up to an eighth of the heap limit, counted in bytes, and evicts the least
	 * recently used ones.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * 在列表中显示一张网络图片
	 */
	public static void bindImage(Activity activity, ImageView imageView, String url) {
		new ImageLoader(activity).addTask(url, imageView);
	}

	public void addTask(String url, ImageView imageView) {
		addTask(url, imageView, 0);
	}

	public void addTask(final String url, final ImageView imageView, int defaultRes) {
		// The tag is set before any early return, so a later check can tell whether this view
		// still wants this url.
		imageView.setTag(R.id.image_loader_url, url);
		if (defaultRes != 0) {
			imageView.setImageResource(defaultRes);
		}
		// An empty url leaves the default image.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Bitmap cached = CACHE.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				// A failed download is not cached, so the next request for that url tries again.
				if (bitmap == null) {
					return;
				}
				CACHE.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 行复用后不再属于这个地址的 ImageView 不更新
						if (url.equals(imageView.getTag(R.id.image_loader_url))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
