/*
 * Creates a group. The user types a name, picks members through InvitationActivity and taps the
 * create button. The grid shows itemList through NewAdapter, and the cell just past the last
 * member opens the member picker. Creation goes to the server with this activity as the listener.
 * A returned Group's id is then used to invite the collected member ids, and the screen closes
 * with a success toast once the invite call ends, or at once when nobody was added.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.galdarix.sgj.adapter.NewAdapter;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.Utiles;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加群界面
 * 
 */
public class AddGroupActivity extends BaseActivity implements View.OnClickListener, RequestingServer.AsyncHttpGetDataListener {
	public static final int REQUEST_CODE = 123;
	private GridView mGridView;
	private NewAdapter mAdapter;
	private ArrayList<OtherUser> itemList; // 添加到GridView当中的数据
	private EditText search_qun;
	/**
	 * Maximum group-name length, enforced by the LengthFilter on the name field.
	 */
	static private final int editTextMaxLen = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group);
		init();
	}

	private void init() {
		itemList = new ArrayList<OtherUser>();
		mAdapter = new NewAdapter(this, itemList);
		search_qun = (EditText) findViewById(R.id.search_qun);
		mGridView = (GridView) findViewById(R.id.gridView1);

		/**
		 * 设置群名输入框的输入限制
		 */
		search_qun.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editTextMaxLen), new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// A typed chunk is dropped only when it is exactly one space; returning null keeps
				// the input as typed.
				if (source.equals(" ")) { // 输入一个空格返回空字符串来去处
					return "";
				}
				return null;
			}
		} });

		/**
		 * 进行GridView条目的点击
		 */
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Log.i("ZHANGSAN", "执行了");
				// The position equal to the list size is the cell after the last member, so only
				// that cell opens the picker; clicks on members just refresh the grid.
				if (position == itemList.size()) {
					Intent intent = new Intent(AddGroupActivity.this, InvitationActivity.class);
					startActivityForResult(intent, InvitationActivity.CODE);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_create_group:
			applyCreateGroup();
			break;
		}
	}

	/**
	 * 发出创建群的申请
	 */
	private void applyCreateGroup() {

		String name = search_qun.getText().toString();

		if (TextUtils.isEmpty(name)) {
			Utiles.getToast(getApplicationContext(),getString( R.string.please_enter_group_name)).show();
			
		} else {
			// The activity is both context and listener, so the reply arrives in onSuccess or
			// onFailure below.
			RequestingServer.applyCreateGroup(this,name,this);
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case InvitationActivity.CODE:
				// The picker returns its selection as the serializable "list" extra.
				addUser((ArrayList<OtherUser>) data.getSerializableExtra("list"));
				break;
			default:
				break;
			}
		}
	}

	/** 添加Item */
	private void addUser(ArrayList<OtherUser> list) {
		System.out.println("=====");
		// Merges by user id: each picked user is added only if no current item has the same id, so
		// picking someone twice leaves one entry.
		for (OtherUser otherUser : list) {
			boolean isAction = true;
			for (OtherUser item : itemList) {
				if (item.getUserId().equals(otherUser.getUserId())) {
					isAction = false;
				}
			}

			if (isAction) {
				itemList.add(otherUser);
			}
		}
		mAdapter.setItemList(itemList);
	}

	@Override
	public void onFailure(String content) {
	}

	@Override
	public void onSuccess(Object data) {
		// RESULT_OK is set before the type check, so the caller sees success even when data is not
		// a Group.
		setResult(RESULT_OK);
		if(data instanceof Group){
			final Group group=(Group)data;
			
			inviteUserToGroup(group.getGroupId());
		}
	}

	private void inviteUserToGroup(String groupId) {
		List<String> userIds = new ArrayList<String>();
		// Collects the member ids in grid order for the invite request.
		for (OtherUser otherUser : itemList) {
			userIds.add(otherUser.getUserId());
		}
		if(userIds.isEmpty()){//没有添加用户直接关闭
			Utiles.getToast(getApplicationContext(),getString( R.string.create_group_success)).show();
			finish();
		}else{
			RequestingServer.inviteUserToGroup(this, groupId, userIds, new RequestingServer.AsyncHttpGetDataListener() {
				@Override
				public void onSuccess(Object data) {
					Utiles.getToast(getApplicationContext(),getString( R.string.create_group_success)).show();
					finish();
				}

				@Override
				public void onFailure(String content) {
					// The invite error is already shown; the group itself exists, so say so and close.
					Utiles.getToast(getApplicationContext(),getString( R.string.create_group_success)).show();
					finish();
				}
			});
		}
	}
}
