/*
 * Holds one chat group. Most fields have only getters; the setters cover the name, head image,
 * catalog and parsed member list, which a caller changes locally. groupMemberList is never built
 * from groupMembers here, so it stays null until a caller sets it, and the two can differ if only
 * one is updated. Counts and prices are text, so callers parse them before any arithmetic.
 */
package com.galdarix.sgj.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A chat group. groupMembers is the member list as JSON text; the parsed list is kept in groupMemberList.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupId;
	private String hxIdOfGroup;
	private String name;
	private String headImagePath;
	/** "true" when pinned */
	private String isTop;
	/**
	 * Counts stay strings as received, and an absent count is null rather than 0.
	 */
	private String onlineCount;
	private String memberCount;
	private String maleCount;
	private String femaleCount;
	private String catalogId;
	private String catalogName;
	/** the owner */
	private String userId;
	private String topPrice;
	private String nicknameInGroup;
	private String groupMembers;
	private List<GroupMember> groupMemberList;

	public String getGroupId() {
		return groupId;
	}

	public String getHxIdOfGroup() {
		return hxIdOfGroup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadImagePath() {
		return headImagePath;
	}

	public void setHeadImagePath(String headImagePath) {
		this.headImagePath = headImagePath;
	}

	public String getIsTop() {
		return isTop;
	}

	public String getOnlineCount() {
		return onlineCount;
	}

	public String getMemberCount() {
		return memberCount;
	}

	public String getMaleCount() {
		return maleCount;
	}

	public String getFemaleCount() {
		return femaleCount;
	}

	/**
	 * Only the id can be set here; catalogName is set separately and is not derived from it.
	 */
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getUserId() {
		return userId;
	}

	public String getTopPrice() {
		return topPrice;
	}

	public String getNicknameInGroup() {
		return nicknameInGroup;
	}

	public String getGroupMembers() {
		return groupMembers;
	}

	public List<GroupMember> getGroupMemberList() {
		return groupMemberList;
	}

	public void setGroupMemberList(List<GroupMember> groupMemberList) {
		this.groupMemberList = groupMemberList;
	}
}
