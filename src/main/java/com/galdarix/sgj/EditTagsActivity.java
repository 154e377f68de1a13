/*
 * Keeps the tag list in mTags and rebuilds the whole tag layout after each change. A new tag has
 * its commas stripped, and empty or duplicate tags are refused.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.view.tag.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits my tags, starting from tags_key: add from the text field, tap a tag to remove it. Saving
 * sends them through updateInfo and broadcasts user_info_changed_action so the moments page
 * reloads its header.
 */
public class EditTagsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * List order is both the display order and the order the tags are saved in.
	 */
	private final List<String> mTags = new ArrayList<String>();
	private FlowLayout mTagsLayout;
	private EditText mTagEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_tags);
		String[] tags = getIntent().getStringArrayExtra("tags_key");
		if (tags != null) {
			mTags.addAll(Arrays.asList(tags));
		}
		HeaderBar header = (HeaderBar) findViewById(R.id.header);
		header.setRightShow();
		header.getRightBtn().setOnClickListener(this);
		mTagEt = (EditText) findViewById(R.id.tag_et);
		findViewById(R.id.add_tag_btn).setOnClickListener(this);
		mTagsLayout = (FlowLayout) findViewById(R.id.tags_layout);
		showTags();
	}

	/**
	 * Clears and rebuilds every label, so each label's click handler captures its own tag text.
	 */
	private void showTags() {
		mTagsLayout.removeAllViews();
		for (final String tag : mTags) {
			TextView label = new TextView(this);
			label.setText(tag);
			label.setTextColor(Color.WHITE);
			label.setPadding(10, 0, 10, 0);
			label.setBackgroundResource(R.drawable.moment_lable_bg);
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the first entry equal to the tapped text.
					mTags.remove(tag);
					showTags();
				}
			});
			mTagsLayout.addView(label);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_tag_btn) {
			// ASCII and full-width commas are stripped because the tags are saved joined by ','.
			// For example "a,b" becomes "ab".
			String tag = mTagEt.getText().toString().trim().replace(",", "").replace("，", "");
			if (TextUtils.isEmpty(tag)) {
				Utiles.getToast(this, getString(R.string.tag_empty)).show();
			} else if (mTags.contains(tag)) {
				Utiles.getToast(this, getString(R.string.tag_exists)).show();
			} else {
				mTags.add(tag);
				mTagEt.setText("");
				showTags();
			}
		} else {
			save();
		}
	}

	private void save() {
		Map<String, Object> info = new HashMap<String, Object>();
		// An empty list joins to an empty string.
		info.put("tags", TextUtils.join(",", mTags));
		RequestingServer.updateInfo(this, info, new RequestingServer.AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object obj) {
				// The broadcast is sent before finish, only on success. A failure keeps the screen
				// and its edits.
				sendBroadcast(new Intent("user_info_changed_action"));
				Utiles.getToast(getApplicationContext(), getString(R.string.modify_success)).show();
				finish();
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}
}
