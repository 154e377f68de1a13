/*
 * Holds another user's list entry. Only select has a setter, so it is the one field the app itself
 * changes, for example to mark picks in a list. Unlike User, the switches are real booleans and
 * status is an int, so callers read them without parsing, while starLevel and the price stay text.
 */
package com.galdarix.sgj.bean;

import java.io.Serializable;

/**
 * Another user as shown in lists (userList, search, recommend, follows).
 */
public class OtherUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;
	private String name;
	private String headImagePath;
	/** 10 = idle */
	private int status;
	private String priceOfVoiceChat;
	/** numeric string */
	private String starLevel;
	private boolean callSwitch;
	private boolean sellSwitch;
	private String[] tags;
	/** local selection flag, not sent by the server */
	private boolean select;

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getHeadImagePath() {
		return headImagePath;
	}

	public int getStatus() {
		return status;
	}

	public String getPriceOfVoiceChat() {
		return priceOfVoiceChat;
	}

	public String getStarLevel() {
		return starLevel;
	}

	public boolean getCallSwitch() {
		return callSwitch;
	}

	public boolean getSellSwitch() {
		return sellSwitch;
	}

	public String[] getTags() {
		return tags;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
