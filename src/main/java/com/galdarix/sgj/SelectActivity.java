/*
 * Shows a dialog-style screen with two or three choices taken from string arrays chosen by the
 * "type" extra. Element 0 of the label array is the title and elements 1 to 3 label the buttons;
 * value element i-1 pairs with label i. A button tap returns RESULT_OK with "value" and "key"
 * extras and closes; cancel or any other handled tap closes without setting a result.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class SelectActivity extends Activity {
	private String TAG = "SelectActivity";
	public static final int SEX_CODE = 4;
	public static final int HUN_CODE = 5;
	private Button itme1_btn;
	private Button itme2_btn;
	private Button itme3_btn;
	private View layout;
	private View title_rl;
	private View layout2;

	private View ll_itme3;

	public static final int AVATER_CODE = 150;

	private String[] array;
	private String[] valueArray;

	private TextView title_tv;

	private String id;

	private int type;

	private boolean isHasCollection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select);
		init();
	}

	public void init() {
		id = getIntent().getStringExtra("id");
		ll_itme3 = findViewById(R.id.ll_itme3);
		layout = findViewById(R.id.layout);
		layout2 = findViewById(R.id.layout2);
		title_rl = findViewById(R.id.title_rl);
		title_tv = (TextView) findViewById(R.id.title_tv);
		itme1_btn = (Button) findViewById(R.id.itme1_btn);
		itme2_btn = (Button) findViewById(R.id.itme2_btn);
		itme3_btn = (Button) findViewById(R.id.itme3_btn);
		// Dims the backdrop with black at alpha 100 of 255.
		layout2.setBackgroundColor(Color.argb(100, 0, 0, 0));
		// Type 0, the default, gives two choices; type 1 gives three.
		type = getIntent().getIntExtra("type", 0);
		setType();
	}

	private void setType() {
		ll_itme3 = findViewById(R.id.ll_itme3);
		itme3_btn = (Button) findViewById(R.id.itme3_btn);
		switch (type) {
		case 0:
			title_rl.setVisibility(View.GONE);
			array = getResources().getStringArray(R.array.select_image_array);
			valueArray = getResources().getStringArray(R.array.dialog_value_array);
			ll_itme3.setVisibility(View.GONE);
			break;
		case 1:
			title_rl.setVisibility(View.GONE);
			array = getResources().getStringArray(R.array.select_image_array2);
			valueArray = getResources().getStringArray(R.array.dialog_value_array2);
			ll_itme3.setVisibility(View.VISIBLE);
			itme3_btn.setText(array[3]);
			break;

		default:
			break;
		}
		// Element 0 always fills the title text, even though both types hide the title row.
		title_tv.setText(array[0]);
		itme1_btn.setText(array[1]);
		itme2_btn.setText(array[2]);
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		// A tap on this layout does nothing, so the dialog stays open; the default branch closes
		// it without a result, which the caller receives as RESULT_CANCELED.
		case R.id.layout:
			break;
		case R.id.itme1_btn:
			// Each value index is one below its label index, because label element 0 is the title.
			intent.putExtra("value", valueArray[0]);
			intent.putExtra("key", array[1]);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.itme2_btn:
			intent.putExtra("value", valueArray[1]);
			intent.putExtra("key", array[2]);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.itme3_btn:
			// The third button is shown only for type 1, whose arrays hold a third value and a
			// fourth label.
			intent.putExtra("value", valueArray[2]);
			intent.putExtra("key", array[3]);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.cancel_btn:
			finish();
			break;

		default:
			finish();
			break;
		}
	}

}
