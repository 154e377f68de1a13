package com.galdarix.sgj.util;

import com.easemob.applib.controller.HXSDKHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用的聊天帮助类
 */
public class DemoHXSDKHelper extends HXSDKHelper {
	/** 未读系统消息数 */
	public static int msgNum;
	public static Map<String, String> peopleMap = new HashMap<String, String>();
}
