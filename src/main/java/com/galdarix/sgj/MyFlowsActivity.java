/*
 * Shows the users the current user follows, loaded once from the server in onCreate. The search
 * button and the keyboard's search action both filter that list locally by the text in the search
 * box.
 */
package com.galdarix.sgj;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.sgj.adapter.MyflowAdapter;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.http.RequestingServer;

import java.util.List;

public class MyFlowsActivity extends Activity {

	/**
	 * The adapter built here is replaced in onCreate, so the list uses the one created there.
	 */
	private MyflowAdapter myflowAdapter = new MyflowAdapter(this);
	
	private EditText mEtSearch;
	private Button mBtnSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_flows);
		
		mEtSearch = (EditText) findViewById(R.id.myFlowsSearchKey);
		mBtnSearch = (Button) findViewById(R.id.btn_my_follow_seach);
		
		ListView listView = (ListView) findViewById(R.id.myFlowsList);
		
		final TextView emptyView = (TextView) findViewById(R.id.myFlowsEmpty);
		myflowAdapter = new MyflowAdapter(this);
		
		listView.setAdapter(myflowAdapter);
		
		mBtnSearch.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				search();
			}
		});
		
		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					search();
				}
				
				// Returning false lets the editor's default handling of the action continue after
				// the search.
				return false;
			}
		});
		
		RequestingServer.getUserFollowList(this, new RequestingServer.AsyncHttpGetDataListener() {
			
			@Override
			public void onSuccess(Object result) {
				List<OtherUser> users = (List<OtherUser>)result;
				// A null or empty list only sets the empty-message text and leaves the adapter
				// without users; a failed request changes nothing.
				if((null == users) || (0 == users.size()))
				{
					emptyView.setText("还没有关注别人");
				}
				else
				{
					myflowAdapter.setUsers(users);
				}
				
			}
			
			@Override
			public void onFailure(String e) {
			}
		});
	}
	
	
	private void search()
	{
		// The raw box text, possibly empty, goes to the adapter, which does the matching.
		String key = mEtSearch.getText().toString();
		myflowAdapter.filterUser(key);
	}

}
