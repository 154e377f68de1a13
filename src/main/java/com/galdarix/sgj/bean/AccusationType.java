package com.galdarix.sgj.bean;

/**
 * A report reason.
 */
public class AccusationType {
	public String name;
	public Integer accusationTypeId;
}
