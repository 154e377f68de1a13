package com.galdarix.sgj.bean;

/**
 * One system message. Equal when systemMessageId is equal.
 */
public class SystemMessageData {
	public String systemMessageId;
	/** integer string */
	public String type;
	public String typeName;
	public String triggerUserId;
	public String triggerUserName;
	public String headImagePath;
	public String createDate;
	public String content;
	/** group id for group types, giftGivenRecordId for type 110 */
	public String remark;
	/** null or "0" open, "10" agreed, "20" rejected */
	public String resultStatus;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SystemMessageData)) {
			return false;
		}
		String other = ((SystemMessageData) o).systemMessageId;
		return systemMessageId == null ? other == null : systemMessageId.equals(other);
	}

	@Override
	public int hashCode() {
		return systemMessageId == null ? 0 : systemMessageId.hashCode();
	}
}
