/*
 * Holds one member of a group, with getters only. It is serializable so it can travel inside a
 * serialized Group's member list; userId ties the member to a user and groupId ties it back to its
 * group.
 */
package com.galdarix.sgj.bean;

import java.io.Serializable;

/**
 * One member of a group.
 */
public class GroupMember implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupMemberId;
	private String groupId;
	private String userId;
	private String nicknameInGroup;
	private String headImagePath;
	/** "true" when on */
	private String callSwitch;

	public String getGroupMemberId() {
		return groupMemberId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getUserId() {
		return userId;
	}

	public String getNicknameInGroup() {
		return nicknameInGroup;
	}

	public String getHeadImagePath() {
		return headImagePath;
	}

	public String getCallSwitch() {
		return callSwitch;
	}
}
