/*
 * Read-only gift data with getters only, so the fields can be set only through reflection or
 * serialization. The price is kept as text, for the caller to parse or show.
 */
package com.galdarix.sgj.bean;

import java.io.Serializable;

/**
 * A gift from getGiftList / getGiftInfoByMsg.
 */
public class Gift implements Serializable {
	private static final long serialVersionUID = 1L;

	private String giftId;
	private String name;
	private String smallImagePath;
	private String bigImagePath;
	private String price;
	private String description;

	public String getGiftId() {
		return giftId;
	}

	public String getName() {
		return name;
	}

	public String getSmallImagePath() {
		return smallImagePath;
	}

	public String getBigImagePath() {
		return bigImagePath;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
