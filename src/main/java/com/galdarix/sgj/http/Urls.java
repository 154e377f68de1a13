/*
 * Central table of server endpoint URLs and protocol constants. Every endpoint is the
 * concatenation of SERVER with a path, and SERVER is read once from the system property
 * sgj.server, falling back to the built-in default. Most endpoints end with '?', so the GET path
 * in HttpUtils can append the "&key=value" pairs from getGetParams directly. The other members are
 * string codes and attribute keys for chat message extensions, codes for upload and withdraw
 * types, paging values, image sizes and crop ratios, and integer call states. Several string codes
 * reuse the same values across groups ("5", "10", "20"), so a code only has meaning next to the
 * field it belongs to.
 */
package com.galdarix.sgj.http;

/**
 * SERVER is set with a runtime System.getProperty call, so neither it nor any URL built from it is
 * a compile-time constant, and other classes read the values at run time instead of inlining them.
 * The property must be set before Urls is first loaded; setting it afterwards changes nothing.
 */
public class Urls
{
	/**
	 * 服务器地址 (the system property sgj.server overrides it)
	 */
	public static final String	SERVER							= System.getProperty("sgj.server", "http://203.0.113.10:8080");
	// 环信相关的常量 ：聊天类型-普通聊天-试聊
	public static final String	HUANXIN_CHAT_TRY_TALK			= "1";
	// 聊天类型-普通聊天-文本
	public static final String	HUANXIN_CHAT_TEXT				= "5";
	// 聊天类型-普通聊天-语音/视频聊天-呼叫, 1.被动接听方的界面， 非主动呼叫方
	public static final String	HUANXIN_CHAT_TYPE_CALL			= "0";
	// 环信消息扩展 聊天类型-倒计时时主动呼叫方呼叫对方 2.主动呼叫发送消息
	public static final String	HUANXIN_CHAT_TYPE_2_CALL		= "2";
	// 聊天类型-普通聊天-视频暂停 3.暂停消息
	public static final String	HUANXIN_CHAT_VIDEO_PAUSE		= "3";
	// 聊天类型-普通聊天-视频继续 4.恢复消息
	public static final String	HUANXIN_CHAT_VIDEO_RESUME		= "4";

	// 环信消息扩展 聊天可选状态 10-不可操作
	public static final String	CHAT_USER_TYPE_CHARGER			= "10";
	// 环信消息扩展 聊天可选状态 20-可播放，可修改计费方式
	public static final String	CHAT_USESR_TYPE_SELLER			= "20";

	// 环信消息扩展 聊天文字消息
	public static final String	CHAT_TYPE_TEXT					= "10";
	// 环信消息扩展 聊天语音消息
	public static final String	CHAT_TYPE_VOICE					= "20";
	// 环信消息扩展 聊天视频消息
	public static final String	CHAT_TYPE_VIDEO					= "30";

	// 环信消息扩展 试聊对方未接听， 呼叫方要呼叫时
	public static final String	CHAT_TYPE_TRY_TALK				= "5";

	// 是否群聊 10-是
	public static final String	CHAT_ISGROUP_YES				= "10";
	// 是否群聊 20-否
	public static final String	CHAT_ISGROUP_NO					= "20";

	// 聊天背景图片宽度
	public static final int		CHAT_BACKGROUNnDIMAGE_W			= 720;

	// 聊天背景图片高度
	public static final int		CHAT_BACKGROUNnDIMAGE_H			= 768;

	// APP相关的常量 ： 图片/视频/语音选择后显示的宽度
	public static final int		IMAGE_W							= 1000;
	// APP相关的常量 ：图片/视频/语音选择后显示的高度
	public static final int		IMAGE_H							= 400;
	// APP相关的常量 ： 图片大小
	public static final int		IMAGE_SIZE						= 300;

	// 开始页码
	public static final int		START_PAGE						= 0;
	// 一页的数量
	public static final int		SIZE							= 10;

	// 引导用户登录
	public static final String	LOGIN							= SERVER + "/api/login?";
	// 注销用户登录
	public static final String	LOGOUT							= SERVER + "/api/logout?";
	// 快速登录
	public static final String	AUTO_LOGIN						= SERVER + "/api/auto_login?";
	// 用户注册
	public static final String	REGIST							= SERVER + "/api/regist?";
	// 发送验证码
	public static final String	SEND_VALICODE					= SERVER + "/api/sendValicode?";
	// 创建群
	public static final String	APPLY_CREATE_GROUP				= SERVER + "/api/group/applyCreateGroup?";
	// 取回群
	public static final String	GET_GROUP						= SERVER + "/api/group/getGroup?";
	// 找回密码
	public static final String	FOGET							= SERVER + "/api/resetPassword?";
	// 刷新地址
	public static final String	REFRESH_POSITION				= SERVER + "/api/refreshPosition?";
	// 取消关注
	public static final String	CANCEL_WATCH					= SERVER + "/api/user/cancelWatch?";
	// 关注
	public static final String	WATCH							= SERVER + "/api/user/watch?";
	// 上传文件
	public static final String	UPLOAD							= SERVER + "/api/upload?";
	// 更新用户信息
	public static final String	UPDATE_INFO						= SERVER + "/api/updateInfo?";
	// 修改密码
	public static final String	UPDATE_PASSWORD					= SERVER + "/api/updatePassword?";

	/**
	 * These use the same "10"/"20"/"30" values as the chat message type codes, but they are
	 * separate constants, so changing one group leaves the other unchanged.
	 */
	public static final String	UPLOAD_FILE_TYPE_IMAGE			= "10";
	public static final String	UPLOAD_FILE_TYPE_VOICE			= "20";
	public static final String	UPLOAD_FILE_TYPE_VIDEO			= "30";

	/*************************************************
	 * 头像相关常量
	 **********************************************/
	// 头像图片裁剪比例
	public static final int		AVATAR_IMAGE_CROP_WIDTH_RATE	= 1;
	/**
	 * Width rate over height rate gives the crop aspect ratio. Avatars are 1:1, so a
	 * 720-pixel-wide crop is 720 tall. The banner ratio defined further down is 2:1, so the same
	 * width gives 360.
	 */
	public static final int		AVATAR_IMAGE_CROP_HEIGHT_RATE	= 1;

	/*************************************************
	 * 提现相关常量
	 **********************************************/
	// 提现类型 支付宝方式
	public static final String	WITHDRAW_TYPE_ALIPAY			= "10";
	// 提现类型 微信方式
	public static final String	WITHDRAW_TYPE_WEIXIN			= "20";

	/*************************************************
	 * 聊天相关接口
	 **********************************************/
	// 环信消息扩展 聊天类型的键
	public static final String	HUANXIN_CHAT_TYPE				= "chatType";
	// 环信消息扩展 聊天文字的键
	public static final String	HUANXIN_CHAT_TEXT_TYPE			= "chatText";
	// 聊天文字消息  type
	public static final String	HUANXIN_TYPE					= "type";


	// 关注一起聊天和关注一起直播的群信息---群id
	public static final String	HUANXIN_GROUP_ID				= "groupId";
	/**
	 * These strings are attribute key names, not values, like HUANXIN_CHAT_TYPE. Editing one
	 * renames the key that is written or looked up.
	 */
	public static final String	HUANXIN_GROUP_NAME				= "groupName";
	public static final String	HUANXIN_GROUP_HEAD_IMAGE_PATH	= "groupHeadImagePath";
	public static final String	HUANXIN_USER					= "user";
	public static final String	HUANXIN_USER_ID					= "userId";
	public static final String	HUANXIN_USER_NAME				= "userName";
	public static final String	HUANXIN_NAME					= "name";
	public static final String	HUANXIN_HEAD_IMAGE_PATH			= "headImagePath";
	// 种类表
	public static final String	CATALOG_LIST					= SERVER + "/api/basic/catalogList?";
	// 种类表/关键词
	public static final String	CATALOG_LIST_GROUP				= SERVER + "/api/group/catalogList?";
	// 关键字表
	public static final String	KEYWORD_LIST					= SERVER + "/api/basic/keywordList?";
	// 搜索群列表
	public static final String	SEARCH_GROUP_LIST				= SERVER + "/api/group/searchGroupList?";
	// 搜索人列表
	public static final String	SEARCH_USER_LIST				= SERVER + "/api/user/searchUserList?";
	// 推荐人列表
	public static final String	RECOMMEND_USER_LIST				= SERVER + "/api/basic/recommendUserList?";
	// 获取用户列表
	public static final String	USER_LIST						= SERVER + "/api/basic/userList?";
	// 获取 礼物列表
	public static final String	GET_GIFT_LIST					= SERVER + "/api/gift/getGiftList?";
	// 获取 礼物消息
	public static final String	GET_GIFT_INFO					= SERVER + "/api/gift/getGiftInfoByMsg?";
	// 获取 礼物接口
	public static final String	GIVEN_GIFT						= SERVER + "/api/gift/givenGift?";
	// 个人相册
	public static final String	GET_CURRENT_USER_PHOTO_LIST		= SERVER + "/api/user/getUserPhotoList?";
	// 我加入的群列表
	public static final String	GET_MY_IN_GROUP_LIST			= SERVER + "/api/group/getMyInGroupList?";


	/*************************************************
	 * 交易相关常量
	 **********************************************/
	// 计费开始
	public static final String	BILLING_START					= SERVER + "/api/chat/billingStart?";
	// 聊天开始
	public static final String	CHAT_START						= SERVER + "/api/chat/chatStart?";
	// 聊天结束
	public static final String	CHAT_END						= SERVER + "/api/chat/chatEnd?";
	// 提交评论
	public static final String	ADD_COMMENT						= SERVER + "/api/photo/addComment?";
	// 行为反馈
	public static final String	AUTO_FEEDBACK					= SERVER + "/api/auto_feedback?";
	// 聊天反馈
	public static final String	FEEDBACK						= SERVER + "/api/chat/feedback?";
	// 聊天评价
	public static final String	COMMENT							= SERVER + "/api/chat/comment?";
	// 取消喜欢
	public static final String	CANCEL_LIKE						= SERVER + "/api/photo/cancelLike?";
	// 加群申请回复
	public static final String	GROUP_APPLICATION_REPLY			= SERVER + "/api/group/auditInGroup?";
	// 加群邀请回复
	public static final String	GROUP_INVITTATION_REPLY			= SERVER + "/api/group/agreeOrRejectInGroup?";
	// 是否购买
	public static final String	CHAT_IS_BUYS					= SERVER + "/api/chat/isBuys?";

	/*************************************************
	 * 交易相关常量
	 **********************************************/
	public static final String	FETCH_INCOMES					= SERVER + "/api/wealth/getInList?";
	/**
	 * Same pattern as the other endpoints: SERVER plus a fixed path with a trailing '?', ready for
	 * the query built by getGetParams.
	 */
	public static final String	FETCH_PAYS						= SERVER + "/api/wealth/getOutList?";
	/**
	 * This endpoint ends without '?'. That makes no difference with httpPost, which builds its URI
	 * from this string alone and sends the fields in the multipart body.
	 */
	public static final String	RECHARGE						= SERVER + "/api/wealth/recharge";
	public static final String	WX_RECHARGE						= SERVER + "/api/wealth/wxRecharge?";
	public static final String	WX_RECHARGE_BACK				= SERVER + "/api/wealth/wxRechargeBack?";
	public static final String	WITHDRAW						= SERVER + "/api/wealth/withdraw?";

	/*************************************************
	 * Friend Circle
	 **********************************************/
	// 发布图片
	public static final String	ADD_PHOTO						= SERVER + "/api/photo/addPhoto?";
	// 用户朋友圈信息
	public static final String	GET_USER_PHOTO_LIST				= SERVER + "/api/photo/getUserPhotoList?";
	// 评论列表
	public static final String	GET_COMMENT_LIST				= SERVER + "/api/photo/getCommentList?";
	// 删除图片
	public static final String	DEL_PHOTO						= SERVER + "/api/photo/delPhoto?";
	// 删除评论
	public static final String	DEL_COMMENT						= SERVER + "/api/photo/delComment?";
	// 删除群
	public static final String	DEL_GROUP						= SERVER + "/api/group/delGroup?";

	// 退出群
	public static final String	EXIT_GROUP						= SERVER + "/api/group/exitGroup?";

	// 修改聊天群成员
	public static final String	UPDATE_GROUP_MEMBER				= SERVER + "/api/group/updateGroupMember?";
	// 修改群
	public static final String	UPDATE_GROUP					= SERVER + "/api/group/updateGroup?";
	// 删除聊天群成员
	public static final String	REMOVE_GROUP_MEMBER				= SERVER + "/api/group/removeGroupMember?";
	// 邀请用户入群
	public static final String	INVITE_USER_TO_GROUP			= SERVER + "/api/group/inviteUserToGroup?";
	// 群置顶
	public static final String	TOP								= SERVER + "/api/group/top?";
	// 获取个人信息
	public static final String	GET_USER_INFO					= SERVER + "/api/getUserInfo?";
	// 获取当前个人信息
	public static final String	ME_INFO							= SERVER + "/api/me?";
	// 申请加入群
	public static final String	APPLY_IN_GROUP					= SERVER + "/api/group/applyInGroup?";
	// 群同意
	public static final String	AGREE_OR_REJECT_IN_GROUP		= SERVER + "/api/group/agreeOrRejectInGroup?";
	// 读取评论
	public static final String	READ_COMMENT					= SERVER + "/api/photo/readComment?";
	// 横幅图片裁剪宽度比例
	public static final int		BANNER_IMAGE_CROP_WIDTH_RATE	= 2;
	// 横幅图片裁剪高度比例
	public static final int		BANNER_IMAGE_CROP_HEIGHT_RATE	= 1;
	// 获取系统消息列表
	public static final String	GET_SYSTEM_MESSAGE_LIST			= SERVER + "/api/getSystemMessageList?";
	// 删除系统消息
	public static final String	DEL_SYSTEM_MESSAGE_LIST			= SERVER + "/api/delSystemMessage";


	/**
	 * Integer call states numbered 1 to 7. They are separate from the string chat-type codes such
	 * as HUANXIN_CHAT_TYPE_CALL, so a state of 2 does not match the code "2".
	 */
	public static final int		TEXT_CHAT_CALL					= 1;																// 聊天通话呼叫状态
	public static final int		TEXT_CHAT_CALL_2_OTHER_PARTY	= 2;																// 聊天通话主动呼叫状态
	public static final int		TEXT_CHAT_CALL_ANSWER			= 3;															// 聊天通话接听状态
	public static final int		TEXT_CHAT_CALL_ANSWER_2_OTHER_PARTY	= 4;														// 聊天通话应答对面的主动呼叫
	public static final int		TEXT_CHAT_CALL_REFUSE_ANSWER	= 5;															// 聊天通话未应答状态
	public static final int		TEXT_CHAT_CALL_DISCONNNECTED	= 6;															// 聊天通话断开状态
	public static final int		TEXT_CHAT_CALL_CALLING			= 7;															// 聊天通话正在对话中的状态

	// 环信计费错误的通用代码
	public static final String	ERROR_LOCKING					= "1200";
}
