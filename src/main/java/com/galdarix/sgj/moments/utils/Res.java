package com.galdarix.sgj.moments.utils;

import android.content.Context;

/**
 * Resources of the photo picking screens. They use R directly, so there is nothing to look up by
 * name and init has nothing to prepare.
 */
public class Res {

	public static void init(Context context) {
	}
}
