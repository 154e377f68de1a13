package com.galdarix.sgj.bean;

/**
 * The pay order returned by wxRecharge.
 */
public class Data {
	public String orderId;
	public String prepayId;
}
