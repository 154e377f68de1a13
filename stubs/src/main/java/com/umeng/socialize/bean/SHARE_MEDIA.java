/*
 * Stand-in for the Umeng social SDK's list of share platforms: only the platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/** WeChat friend */
	WEIXIN,
	/** WeChat moments */
	WEIXIN_CIRCLE
}
