/*
 * Hosts two group fragments, the user's groups and a discovery list, in one container and switches
 * between them by showing one and hiding the other. Two buttons act as a segmented control, with
 * backgrounds and text colours marking the selected side. A button press must call setSelectMarke
 * before switchfragement, because the first compares against mcurrentindex and the second updates
 * it. A successful return from group creation reloads the first fragment.
 */
package com.galdarix.sgj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.galdarix.sgj.fragment.FragmentDiscoveryGroup;
import com.galdarix.sgj.fragment.FragmentMyGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends BaseActivity {
	private ArrayList<Button> btns;
	private Button btn_my_group, btn_discovery_group;

	/**
	 * Index of the shown side into fragments, btns, btnBg and btnBgDown: 0 is my groups and 1 is
	 * discovery.
	 */
	private int mcurrentindex;

	public List<Fragment> fragments = new ArrayList<Fragment>();
	private Fragment currentFragement;

	/**
	 * Backgrounds by button index; the down variants mark the selected button.
	 */
	private int[] btnBg = new int[] { R.drawable.group_left,
			R.drawable.group_right };
	private int[] btnBgDown = new int[] { R.drawable.group_left_down,
			R.drawable.group_right_down };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		init();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case AddGroupActivity.REQUEST_CODE:// 创建群
				((FragmentMyGroup) fragments.get(0)).getData();
				break;

			default:
				break;
			}
		}
	}

	private void init() {

		btn_my_group = (Button) findViewById(R.id.btn_my_group);
		btn_discovery_group = (Button) findViewById(R.id.btn_discovery_group);

		fragments.add(FragmentMyGroup.newInstance());
		fragments.add(FragmentDiscoveryGroup.newInstance());
		currentFragement = fragments.get(0);
		// Both fragments are added at once with the second hidden, so switching only hides and
		// shows them and each keeps its state.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.layout, fragments.get(0))
				// 初始换界面
				.add(R.id.layout, fragments.get(1))
				// 初始换界面

				.hide(fragments.get(1)).show(fragments.get(0)).commit();
		mcurrentindex = 0;
		btns = new ArrayList<Button>();
		btns.add(btn_my_group);
		btns.add(btn_discovery_group);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_my_group:
			setSelectMarke(0);

			switchfragement(0);
			break;
		case R.id.btn_discovery_group:
			setSelectMarke(1);
			switchfragement(1);
			break;
		case R.id.btn_add_group:
			startActivityForResult(new Intent(this, AddGroupActivity.class), AddGroupActivity.REQUEST_CODE);
			break;

		default:

			break;
		}

	}

	@SuppressLint("ResourceAsColor")
	public void setSelectMarke(int index) {
		// Repaints only when the side changes; pressing the selected button again does nothing.
		if (index != mcurrentindex) {

			for (int i = 0; i < btns.size(); i++) {
				if (i == index) {
					btns.get(i).setBackgroundResource(btnBgDown[i]);
					btns.get(i).setTextColor(Color.WHITE);
				} else {
					btns.get(i).setBackgroundResource(btnBg[i]);
					btns.get(i).setTextColor(Color.parseColor("#797979"));
				}
			}
		}

	}

	public void switchfragement(int index) {
		if (mcurrentindex != index) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			trx.hide(fragments.get(mcurrentindex));
			// init adds both fragments, so this only adds a fragment that is not yet attached.
			if (!fragments.get(index).isAdded()) {
				trx.add(R.id.layout, fragments.get(index));
			}
			trx
					.show(fragments.get(index))
					.commit();
		}
		// Updated even when the index is unchanged, which makes a repeated press harmless.
		currentFragement = fragments.get(index);
		mcurrentindex = index;
		
		
	}

}
