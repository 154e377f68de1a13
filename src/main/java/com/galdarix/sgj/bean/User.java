package com.galdarix.sgj.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The current user or another user's profile. JSON keys equal the field names.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	public String userId;
	public String sk;
	public String name;
	/** "10" man, "20" woman */
	public String sex;
	public String mobile;
	public String password;
	public String realName;
	public String headImagePath;
	public String bannerImagePath;
	public String occupation;
	public String horoscope;
	public String withdrawalPayEmail;
	public String withdrawalPayName;
	public String openId;
	public String imei;
	public String jpushId;
	public String myCode;
	/** numeric string */
	public String starLevel;
	public String fansCount;
	public String receivedGiftCount;
	public String allFansCount;
	/** integer string */
	public String photoFeedbackNotReadCount;
	/** numeric string or empty */
	public String distance;
	public String rmbCount;
	public String jmbCount;
	public String calRmbCount;
	public String calJmbCount;
	/** "true" when on */
	public String callSwitch;
	public String sellSwitch;
	public String tryChatSwitch;
	public String notifySwitch;
	public String priceOfTextChat;
	public String priceOfVoiceChat;
	public String priceOfVideoChat;
	public String huanxinUserName;
	public String huanxinPassword;
	public boolean hideDistance;
	public boolean follow;
	public String[] tags;

	public User() {
	}

	public String getSex() {
		return sex;
	}

	public String getStarLevel() {
		return starLevel;
	}

	public String getFansCount() {
		return fansCount;
	}

	public String getReceivedGiftCount() {
		return receivedGiftCount;
	}

	public String getPhotoFeedbackNotReadCount() {
		return photoFeedbackNotReadCount;
	}

	public String getCalRmbCount() {
		return calRmbCount;
	}

	public String getCalJmbCount() {
		return calJmbCount;
	}

	/** rmbCount + jmbCount with two decimals; empty or non-numeric values count as 0. */
	public String getSumRmbJmbCount() {
		BigDecimal sum = toNumber(rmbCount).add(toNumber(jmbCount));
		return sum.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** The chat id: huanxinUserName + mobile, the same rule as the chat login in LoginActivity. */
	public String getHuanxinUsername() {
		return huanxinUserName + mobile;
	}

	private static BigDecimal toNumber(String s) {
		if (s == null || s.trim().length() == 0) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
