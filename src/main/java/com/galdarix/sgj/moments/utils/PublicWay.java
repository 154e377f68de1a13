package com.galdarix.sgj.moments.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the moment posting screens share.
 */
public class PublicWay {
	/** The screens that are closed together when a moment is sent or given up. */
	public static List<Activity> activityList = new ArrayList<Activity>();

	/** The most photos one moment can hold. */
	public static int num = 9;
}
