/*
 * Opens a group conversation. The header shows the group's name, and the header's right button
 * leads to the group settings. FragmentChat, hosted in the layout, does the messaging, with its
 * target and chat type taken from the intent.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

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
		// The group extra is required, because its name and id are used right away.
		final Group group = (Group) getIntent().getSerializableExtra("group");
		HeaderBar header = (HeaderBar) findViewById(R.id.header);
		header.setTitle(group.getName());
		// The header's button opens the group's settings as a member: the owner's and members' rows.
		header.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChatActivity.this, GroupSettingActivity.class)
						.putExtra("groupId", group.getGroupId()).putExtra("isGroupMember", true));
			}
		});

		Fragment fragment = FragmentChat.newInstance();
		Bundle bundle = new Bundle();
		// The conversation target is the groupId extra, not the group object. chatType falls back
		// to 1 when it is absent.
		bundle.putString("toChatUsername", getIntent().getStringExtra("groupId"));
		bundle.putInt("chatType", getIntent().getIntExtra("chatType", 1));
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment).commit();
	}
}
