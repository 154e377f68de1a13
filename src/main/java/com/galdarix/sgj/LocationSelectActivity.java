/*
 * Returns a location name to the caller: the trimmed text for OK, or an empty name for the hide
 * button.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * 选择动态的位置：输入地点名称，或不显示位置（返回空名称）
 */
public class LocationSelectActivity extends BaseActivity implements View.OnClickListener {

	private EditText mNameEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_select);
		mNameEt = (EditText) findViewById(R.id.location_name_et);
		findViewById(R.id.location_ok_btn).setOnClickListener(this);
		findViewById(R.id.location_hide_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The OK button can also return an empty string if the field is blank, so the caller
		// cannot tell that case apart from hiding the location.
		String name = v.getId() == R.id.location_ok_btn ? mNameEt.getText().toString().trim() : "";
		setResult(RESULT_OK, new Intent().putExtra("location_name", name));
		finish();
	}
}
