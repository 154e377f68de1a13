/*
 * Wraps a focusable PopupWindow that holds a title, a cancel button that dismisses it, a submit
 * view for the caller to wire, and a NumberPicker whose rows are the given strings. The caller
 * shows it and may preselect a row with setDefaultValue. On submit it reads the row index or the
 * row text, both taken from the picker's value used as an index into items.
 */
package com.galdarix.sgj.wheeldialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdarix.sgj.R;

import java.util.Arrays;

/**
 * 底部弹出的滚轮选择框：标题、取消、确定（getBtn_submit，由调用方设置点击事件）和一列选项。
 * 包着一个 PopupWindow，只有 showAtLocation(View, ...) 一种显示方法。
 */
public class Select {
	private final PopupWindow popup;
	private final String[] items;
	private final NumberPicker picker;
	private final View btn_submit;

	public Select(Activity activity, String title, String[] items) {
		View view = LayoutInflater.from(activity).inflate(R.layout.popup_select, null);
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.items = items;
		((TextView) view.findViewById(R.id.tv_select_title)).setText(title);
		picker = (NumberPicker) view.findViewById(R.id.np_select);
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so rows
		// cannot be typed over.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// With an empty array the range and the labels are left unset.
		if (items.length > 0) {
			picker.setMinValue(0);
			picker.setMaxValue(items.length - 1);
			picker.setDisplayedValues(items);
		}
		picker.setWrapSelectorWheel(false);
		btn_submit = view.findViewById(R.id.btn_select_submit);
		view.findViewById(R.id.btn_select_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popup.dismiss();
	}

	/**
	 * 选中与 value 相同的选项；没有相同的则不变
	 */
	public void setDefaultValue(String value) {
		// indexOf compares with equals and takes the first match, so with {"A","B","B"} and "B"
		// the picker moves to 1.
		int index = Arrays.asList(items).indexOf(value);
		if (index >= 0) {
			picker.setValue(index);
		}
	}

	public View getBtn_submit() {
		return btn_submit;
	}

	/** 当前选项的下标 */
	public int getCurrentItem() {
		return picker.getValue();
	}

	/** 当前选项的文字 */
	public String getSelected() {
		return items[picker.getValue()];
	}
}
