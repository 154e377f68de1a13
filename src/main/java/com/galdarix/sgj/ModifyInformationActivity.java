/*
 * Edits a single value and hands it back to the caller. The intent sets the title, the starting
 * text, a length limit and, for type 1, a decimal-number keyboard. The header's right button
 * saves. It refuses blank text, and otherwise returns the trimmed content with RESULT_OK.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;

/**
 * 修改一项资料：传入 title、content（当前值，可无）、length（最多字数）、type（1 为价格，
 * 2 为群名称，不传为文字）；保存时以 RESULT_OK 返回 content。
 */
public class ModifyInformationActivity extends BaseActivity {
	private EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_information);
		Intent intent = getIntent();
		HeaderBar header = (HeaderBar) findViewById(R.id.header);
		header.setTitle(intent.getStringExtra("title"));
		header.setRightShow();
		header.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		etContent = (EditText) findViewById(R.id.et_content);
		// A missing length, or 0, leaves the field without any length limit.
		int length = intent.getIntExtra("length", 0);
		if (length > 0) {
			etContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
		}
		// Only type 1 changes the keyboard. Type 2 and missing types keep plain text input.
		if (intent.getIntExtra("type", 0) == 1) {
			etContent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		String content = intent.getStringExtra("content");
		if (content != null) {
			etContent.setText(content);
			// Places the cursor after the existing text, ready for editing.
			etContent.setSelection(etContent.getText().length());
		}
	}

	private void save() {
		String content = etContent.getText().toString().trim();
		// Whitespace-only input trims to empty and is rejected. The screen stays open.
		if (TextUtils.isEmpty(content)) {
			Utiles.getToast(getApplicationContext(), getString(R.string.content_cannot_be_empty)).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("content", content));
		finish();
	}
}
