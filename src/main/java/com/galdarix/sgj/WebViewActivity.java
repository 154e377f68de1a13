/*
 * Shows the user agreement, loaded from a page bundled in the app's assets, in a WebView under a
 * header titled with the agreement string.
 */
package com.galdarix.sgj;

import android.os.Bundle;
import android.webkit.WebView;

import com.galdarix.sgj.view.HeaderBar;

/**
 * 用户协议
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		((HeaderBar) findViewById(R.id.header)).setTitle(getString(R.string.user_agreement));
		((WebView) findViewById(R.id.webview)).loadUrl("file:///android_asset/agreement.html");
	}
}
