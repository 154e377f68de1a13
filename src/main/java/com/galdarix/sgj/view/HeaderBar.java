/*
 * Title bar that inflates header_bar into itself. It takes its title from android:text and the
 * right button's label from android:hint in the layout, and its back button finishes the host
 * activity.
 */
package com.galdarix.sgj.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.sgj.R;

/**
 * 标题栏：返回、标题（布局中的 android:text）、右侧按钮（布局中的 android:hint，有则显示，无则隐藏）
 */
public class HeaderBar extends LinearLayout {
	private final View backBtn;
	private final TextView titleTv;
	private final Button rightBtn;

	public HeaderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.header_bar, this, true);
		backBtn = findViewById(R.id.btn_back);
		titleTv = (TextView) findViewById(R.id.header_title);
		rightBtn = (Button) findViewById(R.id.btn_right_text);
		// The attribute order fixes the indexes used below: 0 is text and 1 is hint.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text, android.R.attr.hint });
		titleTv.setText(a.getText(0));
		// Without a hint, the button keeps the visibility given in the inflated layout.
		if (a.getText(1) != null) {
			rightBtn.setText(a.getText(1));
			rightBtn.setVisibility(View.VISIBLE);
		}
		a.recycle();
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the context is not an Activity, for example a wrapper context, the back
				// button does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	public void setTitle(String title) {
		titleTv.setText(title);
	}

	public View getBackBtn() {
		return backBtn;
	}

	public View getRightBtn() {
		return rightBtn;
	}

	public void setRightShow() {
		rightBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE also releases the space the button took in the bar.
	 */
	public void setRightHide() {
		rightBtn.setVisibility(View.GONE);
	}
}
