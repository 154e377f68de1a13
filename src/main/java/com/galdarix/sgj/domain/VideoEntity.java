/*
 * Holds the ID, title, duration, size and file path of one system video as public fields.
 */
package com.galdarix.sgj.domain;

/**
 * 
 * Description:系统视频
 */
public class VideoEntity {
	
	public int ID;
	public String title;
	public	int duration;
	public	int size;
	public	String filePath;
	
}
