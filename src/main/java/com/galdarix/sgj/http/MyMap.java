package com.galdarix.sgj.http;

/**
 * One request field: the part name and its value (String, Integer or File).
 * Keys may repeat, so requests are sent as a list of these rather than a Map.
 */
public class MyMap {
	private String key;
	private Object value;

	public MyMap(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
