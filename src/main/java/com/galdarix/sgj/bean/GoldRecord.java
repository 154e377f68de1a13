package com.galdarix.sgj.bean;

/**
 * A row of the gold record list (built locally).
 */
public class GoldRecord {
	public String date;
	public String name;
	public String remark;
	public String detail;
}
