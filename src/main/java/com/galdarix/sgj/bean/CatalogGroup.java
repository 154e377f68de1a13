package com.galdarix.sgj.bean;

/**
 * A group catalog (group/catalogList): the same fields as a user catalog.
 */
public class CatalogGroup extends Catalog {
	private static final long serialVersionUID = 1L;
}
