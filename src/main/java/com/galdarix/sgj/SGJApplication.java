/*
 * Captures the screen size and the last known network location into static fields when the process
 * starts, and starts the chat helper. Any code can then read these values through static getters
 * without a Context. The values are 0 until onCreate runs, and the coordinates stay 0.0 when no
 * location is stored or the permission is missing. getProxy builds one shared cache server on
 * first use.
 */
package com.galdarix.sgj;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;

import com.galdarix.sgj.util.DemoHXSDKHelper;
import com.galdarix.sgj.videocache.HttpProxyCacheServer;

/**
 * 应用入口：屏幕尺寸、设备位置、聊天帮助类的初始化
 */
public class SGJApplication extends Application {
	private static SGJApplication instance;
	private static int mWidth;
	private static int mHeight;
	private static double longitude;
	private static double latitude;
	private static HttpProxyCacheServer proxy;
	private String userName;
	private String password;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		locate();
		new DemoHXSDKHelper().onInit(this);
	}

	/**
	 * 读取设备最近一次的网络定位
	 */
	private void locate() {
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// With no stored fix the result is null, and the coordinates keep their previous
			// values.
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public static SGJApplication getInstance() {
		return instance;
	}

	public static int getmWidth() {
		return mWidth;
	}

	public static int getmHeight() {
		return mHeight;
	}

	public static double getLongtitude() {
		return longitude;
	}

	public static double getLatitude() {
		return latitude;
	}

	/** 聊天账号 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** 聊天密码 */
	public void setPassword(String password) {
		this.password = password;
	}

	/** 远程音视频的本地缓存代理（首次使用时启动） */
	public static synchronized HttpProxyCacheServer getProxy(Context context) {
		if (proxy == null) {
			proxy = new HttpProxyCacheServer(context.getApplicationContext());
		}
		return proxy;
	}

	public interface OnJPushDialogClickListener {
		void onJPushDialogClick();
	}
}
