/*
 * Shows the saved user's account list through AlipayAdapter under a header bar. The bar's right
 * button opens BindingActivity with request code 4. When that screen returns RESULT_OK, the user
 * is reloaded from local storage and handed to the adapter. The photo request codes, item clicks
 * and server listener callbacks take no action here.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdarix.sgj.adapter.AlipayAdapter;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.wheeldialog.Select;

public class AlipayActivity extends BaseActivity implements View.OnClickListener,RequestingServer.AsyncHttpGetDataListener {

	private String TAG = AlipayActivity.class.getSimpleName();

	private ImageView avater_iv;
	private ListView listView;
	private HeaderBar header;
	private View headerView;
	private String name, email, sex, birthDate, path, localPath,headImagePath;
	private User user;
	private AlipayAdapter adapter;
	private ImageLoader mImageLoader;
	private Select selectSex;
	private String weixin;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);
		init();
	}

	private void init() {
		mImageLoader = new ImageLoader(this);
		header = (HeaderBar) findViewById(R.id.header);
		header.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlipayActivity.this,BindingActivity.class);
				startActivityForResult(intent, 4);
			}
		});
		header.setRightShow();
		listView = (ListView) findViewById(R.id.listView);
		adapter = new AlipayAdapter(this);
		listView.setAdapter(adapter);
		// The user is loaded here, but the adapter receives it only in onActivityResult for code
		// 4.
		user = getSavedUser();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
			}
		});
	}

	@Override
	public void onClick(View v) {


	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_REQUEST_TAKEPHOTO:
			case PHOTO_REQUEST_GALLERY:

				break;

			case PHOTO_REQUEST_CUT:

				break;
			// Matches the request code passed when the header's right button starts
			// BindingActivity.
			case 4:
				user = getSavedUser();
				adapter.setUser(user);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Codes 1 to 3 are distinct from 4, the binding screen's code, so the switch cases never
	 * collide.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1,PHOTO_REQUEST_GALLERY = 2,PHOTO_REQUEST_CUT = 3;


	@Override
	public void onSuccess(Object data) {
	}

	@Override
	public void onFailure(String content) {
	}

	
}
