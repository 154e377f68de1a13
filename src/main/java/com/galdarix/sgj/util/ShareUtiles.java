/*
 * Opens the share page, or sends the current user's referral code through the system share
 * chooser.
 */
package com.galdarix.sgj.util;

import android.app.Activity;
import android.content.Intent;

import com.galdarix.sgj.R;
import com.galdarix.sgj.ShareRecommendActivity;
import com.galdarix.sgj.bean.User;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 分享推荐：打开分享页；把自己的推荐码交给系统的分享（ACTION_SEND）
 */
public class ShareUtiles {
	private final Activity activity;

	private ShareUtiles(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each call makes a new instance bound to the given activity; nothing is kept between calls.
	 */
	public static ShareUtiles getInstance(Activity activity) {
		return new ShareUtiles(activity);
	}

	/** 打开分享页 ShareRecommendActivity */
	public void startSharePage() {
		activity.startActivity(new Intent(activity, ShareRecommendActivity.class));
	}

	/**
	 * 分享当前用户的推荐码 myCode；platform 决定选择框的标题（微信好友或朋友圈）
	 */
	public void shareByPlatform(SHARE_MEDIA platform) {
		User user = UserUtil.getUser(activity);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, user.myCode));
		// WEIXIN_CIRCLE picks the circle title and every other platform gets the friend title; the
		// intent is the same in both cases.
		String title = activity.getString(platform == SHARE_MEDIA.WEIXIN_CIRCLE ? R.string.share_wx_circle
				: R.string.share_wx_friend);
		activity.startActivity(Intent.createChooser(send, title));
	}
}
