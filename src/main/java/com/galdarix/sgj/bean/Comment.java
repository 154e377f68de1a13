package com.galdarix.sgj.bean;

/**
 * A comment on a moment: "10" like, "20" text, "30" voice (content holds the audio path or url).
 */
public class Comment {
	public String type;
	public String content;
	public String masterUserId;
	public String masterUserName;
	public String photoId;
	public String photoFeedbackId;
	/** true while only added locally */
	public boolean isLocal;
}
