package com.galdarix.sgj.bean;

/**
 * A group catalog (group/catalogList).
 */
public class CatalogGroup {
	private String catalogId;
	private String name;

	public String getCatalogId() {
		return catalogId;
	}

	public String getName() {
		return name;
	}
}
