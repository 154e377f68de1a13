/*
 * An activity whose creation only runs the base class setup, with no layout of its own.
 */
package com.galdarix.sgj;

import android.os.Bundle;

public class GroupDetailsActivity extends BaseActivity {
	public static GroupDetailsActivity instance ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
