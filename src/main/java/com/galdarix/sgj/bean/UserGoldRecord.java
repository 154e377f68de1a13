package com.galdarix.sgj.bean;

/**
 * One income or payment. A type above 10000 is outgoing; createDate is epoch ms.
 */
public class UserGoldRecord {
	private Long userRmbRecordId;
	private Long createDate;
	private String name;
	private String detail;
	private Integer type;
	private String rmbCount;

	public Long getUserRmbRecordId() {
		return userRmbRecordId;
	}

	public Long getCreateDate() {
		return createDate;
	}

	public String getName() {
		return name;
	}

	public String getDetail() {
		return detail;
	}

	public Integer getType() {
		return type;
	}

	public String getRmbCount() {
		return rmbCount;
	}
}
