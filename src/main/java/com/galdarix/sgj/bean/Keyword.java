package com.galdarix.sgj.bean;

/**
 * A search keyword.
 */
public class Keyword {
	private String name;

	public String getName() {
		return name;
	}
}
