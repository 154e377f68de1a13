package com.galdarix.sgj.bean;

/**
 * The charge record of a voice or video chat.
 */
public class ChatChargeRecord {
	private String chatChargeRecordId;

	public String getChatChargeRecordId() {
		return chatChargeRecordId;
	}
}
