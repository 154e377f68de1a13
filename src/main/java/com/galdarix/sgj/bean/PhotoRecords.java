package com.galdarix.sgj.bean;

import java.io.Serializable;

/**
 * One media file of a moment.
 */
public class PhotoRecords implements Serializable {
	private static final long serialVersionUID = 1L;

	public String url;
}
