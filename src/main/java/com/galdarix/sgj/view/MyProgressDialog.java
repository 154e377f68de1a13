/*
 * Progress dialog showing the loading string. Touches outside never dismiss it, and the back key
 * does only when cancelable is true.
 */
package com.galdarix.sgj.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.galdarix.sgj.R;

/**
 * 请求进行中的等待框
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context, boolean cancelable) {
		super(context);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
		setMessage(context.getString(R.string.loading));
	}
}
