/*
 * Chooses a display pattern for a message time by comparing it with today, then with yesterday,
 * then with the year, and formats it in the China locale.
 */
package com.galdarix.sgj.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 消息时间的显示
 */
public class DateUtils {

	/**
	 * 列表中的消息时间：今天的显示 HH:mm，昨天的显示 昨天 HH:mm，今年的显示 M月d日 HH:mm，更早的显示 yyyy年M月d日
	 */
	public static String getTimestampString(Date date) {
		Calendar time = Calendar.getInstance();
		time.setTime(date);
		Calendar day = Calendar.getInstance();
		String pattern;
		if (sameDay(time, day)) {
			pattern = "HH:mm";
		} else {
			// Stepping the calendar back one day lets sameDay recognise yesterday, even across a
			// month or year boundary.
			day.add(Calendar.DAY_OF_YEAR, -1);
			if (sameDay(time, day)) {
				pattern = "昨天 HH:mm";
			} else if (time.get(Calendar.YEAR) == day.get(Calendar.YEAR)) {
				pattern = "M月d日 HH:mm";
			} else {
				pattern = "yyyy年M月d日";
			}
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
