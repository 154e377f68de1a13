package com.galdarix.sgj.bean;

/**
 * A chat evaluation option and whether it is checked (local only).
 */
public class EvaluateItem {
	private String text;
	private boolean checkd;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isCheckd() {
		return checkd;
	}

	public void setCheckd(boolean checkd) {
		this.checkd = checkd;
	}
}
