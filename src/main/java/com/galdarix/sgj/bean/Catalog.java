/*
 * Holds a catalog id and name; it is serializable so it can be put in an Intent or Bundle.
 */
package com.galdarix.sgj.bean;

import java.io.Serializable;

/**
 * A user catalog (basic/catalogList).
 */
public class Catalog implements Serializable {
	private static final long serialVersionUID = 1L;

	private String catalogId;
	private String name;

	public String getCatalogId() {
		return catalogId;
	}

	public String getName() {
		return name;
	}
}
