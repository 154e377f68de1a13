/*
 * Replaces each emoji code in a text with an ImageSpan of its drawable, leaving the characters
 * underneath.
 */
package com.galdarix.sgj.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.galdarix.sgj.R;

/**
 * 聊天表情：文字中的表情代码显示为表情图片
 */
public class SmileUtils {
	private static final String[] CODES = { "[):]", "[:D]", "[;)]" };
	/**
	 * Matched to CODES by index, so both arrays must keep the same length and order.
	 */
	private static final int[] ICONS = { R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3 };

	/**
	 * 把文字中的每个表情代码换成对应的表情图片
	 */
	public static CharSequence getSmiledText(Context context, String text) {
		Spannable spannable = new SpannableString(text == null ? "" : text);
		String s = spannable.toString();
		for (int i = 0; i < CODES.length; i++) {
			// The search resumes after each match, so every occurrence gets its own span.
			for (int at = s.indexOf(CODES[i]); at >= 0; at = s.indexOf(CODES[i], at + CODES[i].length())) {
				spannable.setSpan(new ImageSpan(context, ICONS[i]), at, at + CODES[i].length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
