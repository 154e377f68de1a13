package com.galdarix.sgj;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.fragment.FragmentChat;
import com.galdarix.sgj.view.HeaderBar;

/**
 * 群聊：chatType 为 2，group 为群，groupId 为群的聊天 id
 */
public class ChatActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		Group group = (Group) getIntent().getSerializableExtra("group");
		((HeaderBar) findViewById(R.id.header)).setTitle(group.getName());

		Fragment fragment = FragmentChat.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("toChatUsername", getIntent().getStringExtra("groupId"));
		bundle.putInt("chatType", getIntent().getIntExtra("chatType", 1));
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment).commit();
	}
}
