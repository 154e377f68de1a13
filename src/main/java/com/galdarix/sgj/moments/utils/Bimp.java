package com.galdarix.sgj.moments.utils;

import java.util.ArrayList;

/**
 * The photos picked for the moment being composed, shared by the compose and album screens.
 */
public class Bimp {
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
