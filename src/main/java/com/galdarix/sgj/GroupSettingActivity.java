/*
 * Shows and edits one chat group's settings, selected by the "groupId" extra. init binds the
 * views, then getGroup fetches the group with the activity itself as listener; onSuccess stores
 * the Group, its member list and the current user's own member entry, and showInfo draws them and
 * turns on owner-only controls. Each edit opens another screen for a result, and onActivityResult
 * picks the server call by request code. Those calls' success callbacks patch the local data and
 * call showInfo again. A new avatar goes through a chooser, then camera or gallery, then the
 * system crop, then UploadHeadImage, and ends in updateGroup with the uploaded URL.
 */
package com.galdarix.sgj;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galdarix.sgj.adapter.GroupSettingAdapter;
import com.galdarix.sgj.bean.CatalogGroup;
import com.galdarix.sgj.bean.Group;
import com.galdarix.sgj.bean.GroupMember;
import com.galdarix.sgj.db.GroupNotDisturbHelper;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.RequestingServer.AsyncHttpGetDataListener;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.ImageUtils;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.view.MyProgressDialog;
import com.galdarix.sgj.wheeldialog.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupSettingActivity extends BaseActivity implements OnClickListener,
		RequestingServer.AsyncHttpGetDataListener {
	/**
	 * Broadcast action sent after the group is dissolved or left, with a "groupId" extra, and
	 * after a member is removed, with no extra.
	 */
	public static final String GROUP_REFRESH = "group_refresh";
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on these values.
	 */
	public static final int NAME_CODE = 0;
	public static final int HEAD_IMAGE_PATH_CODE = 1;
	public static final int NICKNAME_IN_GROUP = 4;
	private HeaderBar mHeaderBar;
	private GridView mGridView;
	private View rl_avater, rl_group_nickname, rl_group_game, rl_group_top, rl_group_partition, rl_group_number,
			rl_do_not_disturb, rl_invite_to_join;
	private ImageView iv_avater, iv_upload, iv_group_partition, iv_rl_group_game;
	private TextView tv_yuan, tv_group_game, tv_group_partition, tv_group_number, tv_group_nickname;
	private Switch sw;
	/**
	 * Starts empty and is replaced by the server's member list on load; grid positions from clicks
	 * and long presses index into this list.
	 */
	private List<GroupMember> itemList;
	private List<CatalogGroup> catalogGroupList;
	private GroupSettingAdapter mAdapter;
	/**
	 * Null until getGroup succeeds, so code reading the owner id or price checks it first.
	 */
	private Group data;
	/**
	 * The current user's own entry in the member list; stays null if the user is not in the list.
	 */
	private GroupMember groupMember;
	private Select select;
	private String groupId;
	private Button btnGroupDelExit;
	/**
	 * Defaults to true when the caller passes no flag, so the full member view is shown.
	 */
	private boolean isGroupMember;
	private ImageLoader mImageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_setting);
		init();
	}

	private void init() {
		mImageLoader = new ImageLoader(mContext);
		Intent intent = getIntent();
		groupId = intent.getStringExtra("groupId");
		isGroupMember = intent.getBooleanExtra("isGroupMember", true);
		mHeaderBar = (HeaderBar) findViewById(R.id.header);
		mGridView = (GridView) findViewById(R.id.gridView1);
		rl_group_number = findViewById(R.id.rl_group_number);
		rl_avater = findViewById(R.id.rl_avater);
		rl_group_nickname = findViewById(R.id.rl_group_nickname);
		rl_group_game = findViewById(R.id.rl_group_game);
		rl_group_top = findViewById(R.id.rl_group_top);
		rl_group_partition = findViewById(R.id.rl_group_partition);
		rl_do_not_disturb = findViewById(R.id.rl_do_not_disturb);
		rl_invite_to_join = findViewById(R.id.rl_invite_to_join);
		iv_group_partition = (ImageView) findViewById(R.id.iv_group_partition);
		iv_rl_group_game = (ImageView) findViewById(R.id.iv_rl_group_game);
		btnGroupDelExit = (Button) findViewById(R.id.btn_group_del_exit);
		// Viewers who are not members see only read-only fields, with no personal rows, edit
		// arrows or exit button.
		if (!isGroupMember) {
			mHeaderBar.setTitle(getString(R.string.group_detail));
			rl_avater.setVisibility(View.GONE);
			rl_group_nickname.setVisibility(View.GONE);
			rl_group_top.setVisibility(View.GONE);
			rl_do_not_disturb.setVisibility(View.GONE);
			rl_invite_to_join.setVisibility(View.GONE);
			iv_group_partition.setVisibility(View.INVISIBLE);
			iv_rl_group_game.setVisibility(View.INVISIBLE);
			btnGroupDelExit.setVisibility(View.GONE);
		}
		tv_group_nickname = (TextView) findViewById(R.id.tv_group_nickname);
		iv_avater = (ImageView) findViewById(R.id.iv_avater);
		iv_upload = (ImageView) findViewById(R.id.iv_upload);
		tv_yuan = (TextView) findViewById(R.id.tv_yuan);
		tv_group_game = (TextView) findViewById(R.id.tv_group_game);
		tv_group_partition = (TextView) findViewById(R.id.tv_group_partition);
		tv_group_number = (TextView) findViewById(R.id.tv_group_number);
		sw = (Switch) findViewById(R.id.sw);

		itemList = new ArrayList<GroupMember>();
		mAdapter = new GroupSettingAdapter(this, itemList);
		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The tapped grid position picks the member, whose group and user ids open
				// MomentsActivity.
				GroupMember item = itemList.get(arg2);
				startActivity(new Intent(GroupSettingActivity.this, MomentsActivity.class)
						.putExtra("group_id", item.getGroupId()).putExtra("user_id", item.getUserId()));
			}
		});
		mGridView.setAdapter(mAdapter);
		// The fetch is asynchronous; the views fill in later when onSuccess calls showInfo.
		getGroup();
		setNotDisturb();
	}

	private void setNotDisturb() {
		// The initial state is set before the listener is attached, so restoring the saved value
		// does not trigger an upload.
		sw.setChecked(GroupNotDisturbHelper.isNotDisturb(this, groupId));
		sw.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isChecked is ignored; only the group id is passed to the helper.
				GroupNotDisturbHelper.uploadData(GroupSettingActivity.this, groupId);
			}
		});
	}

	/**
	 * Called after the group loads, after a group edit succeeds and after the nickname changes, so
	 * it must be safe to run again on the same views.
	 */
	private void showInfo() {
		if (data != null) {
			tv_group_game.setText(data.getName());
			// Only an exactly empty path skips loading the image.
			if (!"".equals(data.getHeadImagePath())) {
				mImageLoader.addTask(data.getHeadImagePath(), iv_avater);
			}
			tv_group_partition.setText(data.getCatalogName());
			tv_group_number.setText(data.getGroupId());
			// 我是群主权限
			if (getSavedUser().userId.equals(data.getUserId())) {
				btnGroupDelExit.setText(R.string.dissolution);
				rl_group_top.setVisibility(View.VISIBLE);
				iv_group_partition.setVisibility(View.VISIBLE);
				// The top price fills the yuan2 format string for the pin row.
				tv_yuan.setText(String.format(getString(R.string.yuan2), data.getTopPrice()));
				rl_group_partition.setEnabled(true);
				rl_avater.setEnabled(true);
				rl_group_game.setEnabled(true);
				iv_rl_group_game.setVisibility(View.VISIBLE);
				iv_upload.setVisibility(View.VISIBLE);
				// Long-press removal is set up only in the owner branch.
				mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						GroupMember item = itemList.get(arg2);
						// The owner's own tile returns false, leaving the long press unhandled, so
						// the owner cannot remove themself.
						if (getSavedUser().userId.equals(item.getUserId())) {
							return false;
						}
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						// Pattern {0, 50} means no delay, then 50 ms of vibration; -1 means it
						// does not repeat.
						vibrator.vibrate(new long[] { 0, 50 }, -1);
						// The grid position rides through the confirm dialog and comes back in the
						// DELETE_MEMBER_CODE result, so removeGroupMember knows which member to
						// remove.
						startActivityForResult(
								new Intent(GroupSettingActivity.this, AlertDialog.class).putExtra("titleIsCancel", true)
										.putExtra("position", arg2).putExtra("msg", String.format(
												getString(R.string.play_tips), item.getNicknameInGroup()))
										.putExtra("cancel", true), DELETE_MEMBER_CODE);
						System.out.println("昵称=" + data.getNicknameInGroup());
						return true;
					}
				});
			} else {
				btnGroupDelExit.setText(R.string.sign_out);
				rl_group_top.setVisibility(View.GONE);
				iv_group_partition.setVisibility(View.INVISIBLE);
				rl_group_partition.setEnabled(false);
				rl_avater.setEnabled(false);
				rl_group_game.setEnabled(false);
				iv_rl_group_game.setVisibility(View.INVISIBLE);
				iv_upload.setVisibility(View.INVISIBLE);
			}
			// The adapter receives the owner's id for its own rendering.
			mAdapter.setUserId(data.getUserId());
		}
		if (groupMember != null) {
			tv_group_nickname.setText(groupMember.getNicknameInGroup());
		}
	}

	/**
	 * 修改群信息
	 */
	private void updateGroup(final String name, final String catalogId, final String catalogName,
			final String headImagePath, String groupNotice) {
		// Callers pass null for fields they leave unchanged. For example, a rename sends name
		// "abc" and nulls elsewhere, so on success only setName runs before showInfo redraws. The
		// callback's parameter hides the data field, hence the qualified this.data.
		RequestingServer.updateGroup(this, groupId, name, catalogId, headImagePath, groupNotice, null, null,
				new RequestingServer.AsyncHttpGetDataListener() {

					@Override
					public void onFailure(String content) {

					}

					@Override
					public void onSuccess(Object data) {
						// 刷新界面
						if (GroupSettingActivity.this.data != null) {
							if (!TextUtils.isEmpty(name)) {
								GroupSettingActivity.this.data.setName(name);
							}
							if (!TextUtils.isEmpty(catalogId)) {
								GroupSettingActivity.this.data.setCatalogId(catalogId);
							}
							if (!TextUtils.isEmpty(catalogName)) {
								GroupSettingActivity.this.data.setCatalogName(catalogName);
							}
							if (!TextUtils.isEmpty(headImagePath)) {
								GroupSettingActivity.this.data.setHeadImagePath(headImagePath);
							}
							showInfo();
						}
					}
				});
	}

	/**
	 * 修改群昵称
	 */
	private void updateGroupMember(String nicknameInGroup) {
		if (groupMember != null) {
			RequestingServer.updateGroupMember(this, groupMember.getGroupMemberId(), nicknameInGroup,
					new RequestingServer.AsyncHttpGetDataListener() {

						@Override
						public void onFailure(String content) {

						}

						@Override
						public void onSuccess(Object data) {
							// The server's updated member replaces the first entry in itemList
							// whose user id matches the current user, and the adapter is refreshed
							// with the list.
							if (data instanceof GroupMember) {
								groupMember = (GroupMember) data;
								for (int i = 0; i < itemList.size(); i++) {
									if (getSavedUser().userId.equals(itemList.get(i).getUserId())) {
										itemList.set(i, groupMember);
										break;
									}
								}
								GroupSettingActivity.this.showInfo();
								mAdapter.setItemList(itemList);
							}
						}
					});
		}

	}

	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	private static final int DELETE_MEMBER_CODE = 10;

	/**
	 * 修改头像
	 */
	public void modifyAvatar() {
		Intent intent = new Intent(this, SelectActivity.class);
		intent.putExtra("type", 0);
		startActivityForResult(intent, SelectActivity.AVATER_CODE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_group_del_exit:
			// data must already be loaded, since this reads the owner id; if the group failed to load
			// (e.g. it was dissolved) the tap does nothing. The owner dissolves the group, and
			// everyone else leaves it.
			if (data == null) {
				break;
			}
			if (getSavedUser().userId.equals(data.getUserId())) {
				delGroup();
			} else {
				exitGroup();
			}
			break;
		case R.id.rl_group_game:
			Intent intent = new Intent(this, ModifyInformationActivity.class);
			intent.putExtra("title", getString(R.string.group_game));
			intent.putExtra("content", data != null ? data.getName() : "");
			intent.putExtra("length", 10);
			intent.putExtra("type", 2);
			startActivityForResult(intent, NAME_CODE);
			break;
		case R.id.rl_group_nickname:
			intent = new Intent(this, ModifyInformationActivity.class);
			intent.putExtra("title", getString(R.string.group_nickname));
			intent.putExtra("content", groupMember != null ? groupMember.getNicknameInGroup() : "");
			intent.putExtra("length", 10);
			startActivityForResult(intent, NICKNAME_IN_GROUP);
			break;
		case R.id.rl_avater:
			modifyAvatar();
			break;
		case R.id.rl_invite_to_join:
			intent = new Intent(this, InvitationActivity.class);
			intent.putExtra("groupId", groupId);
			startActivity(intent);
			break;
		case R.id.rl_group_top:
			// Result 151 triggers top() only when the user confirms, so cancelling charges
			// nothing. The price comes with the group, so nothing is asked before it has loaded.
			if (data == null) {
				break;
			}
			startActivityForResult(
					new Intent(this, AlertDialog.class)
							.putExtra("titleIsCancel", true).putExtra("msg",
									String.format(getString(R.string.top_tips), data.getTopPrice())).putExtra("cancel",
									true), 151);
			break;
		case R.id.rl_group_partition:
			catalogListGroup();
			break;
		}
	}

	/**
	 * 获取群组
	 */
	private void getGroup() {
		// The activity is its own listener, so the reply arrives in this class's onSuccess or
		// onFailure.
		RequestingServer.getGroup(this, groupId, this);
	}

	/**
	 * 解散群组
	 */
	private void delGroup() {
		// On success the user is told, listeners get GROUP_REFRESH with this group id, and the
		// screen closes. On failure nothing changes.
		RequestingServer.delGroup(this, groupId, new RequestingServer.AsyncHttpGetDataListener() {

			@Override
			public void onFailure(String content) {
			}

			@Override
			public void onSuccess(Object data) {
				Utiles.getToast(getApplicationContext(), getString(R.string.successful_dissolution)).show();
				sendBroadcast(new Intent(GroupSettingActivity.GROUP_REFRESH).putExtra("groupId", groupId));
				finish();
			}
		});
	}

	/**
	 * 退出群组
	 */
	private void exitGroup() {
		RequestingServer.exitGroup(this, groupId, new RequestingServer.AsyncHttpGetDataListener() {

			@Override
			public void onFailure(String content) {
			}

			@Override
			public void onSuccess(Object data) {
				Utiles.getToast(getApplicationContext(), getString(R.string.successful_exit)).show();
				sendBroadcast(new Intent(GroupSettingActivity.GROUP_REFRESH).putExtra("groupId", groupId));
				finish();
			}
		});
	}

	@Override
	public void onFailure(String content) {

	}

	@Override
	public void onSuccess(Object data) {
		// Replies that are not a Group are ignored.
		if (data instanceof Group) {
			this.data = (Group) data;
			// The adapter is pointed at the new list, which replaces the empty one created in
			// init.
			itemList = this.data.getGroupMemberList();
			mAdapter.setItemList(itemList);
			// The loop does not stop early, so if the user appears twice the last match becomes
			// groupMember.
			for (GroupMember item : itemList) {
				if (getSavedUser().userId.equals(item.getUserId())) {
					groupMember = item;
				}
			}
			showInfo();
		}
	}

	/**
	 * 从本地相册选取图片作为头像
	 */
	private void doSelectImageSdcard() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * 拍照选择图片
	 */
	private void doTakePhoto()// 拍照获取图片
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its photo to the file from createCameraFile; the
		// PHOTO_REQUEST_TAKEPHOTO result reads it from there.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageUtils.createCameraFile())));
		startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
	}

	/**
	 * Picks the crop shape: 0 gives a 1:1 crop at 300x300, and any other value gives 5:2 at
	 * 1000x400.
	 */
	private int pathIndex;
	/**
	 * Where the cropped image is written; the PHOTO_REQUEST_CUT result uploads this file.
	 */
	private String path;
	private String localPath;

	/**
	 * 调用系统的裁剪功能
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		if (pathIndex != 0) {
			intent.putExtra("aspectX", 5);
			intent.putExtra("aspectY", 2);
			intent.putExtra("outputX", 1000);
			intent.putExtra("outputY", 400);
		} else {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
		}
		File f = new File("/sdcard/a.jpg");
		// A fresh output file is made for each crop, so path always refers to the latest crop.
		path = ImageUtils.createFile();
		localPath = path + "";
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);// 黑边
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every cancelled or failed result stops here, for dialogs, crops and pickers alike.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 151:
			top();
			break;
		case PHOTO_REQUEST_CUT:// 裁剪
			// The crop has already written to path, so that file is compressed and uploaded.
			new UploadHeadImage().execute(path);
			break;
		case PHOTO_REQUEST_GALLERY:// 读取相册缩放图片
			if (data != null) {
				Uri selectedImage = data.getData();
				startPhotoZoom(selectedImage);
			}
			break;
		case PHOTO_REQUEST_TAKEPHOTO: // 拍照
			// 获取拍照照片
			startPhotoZoom(Uri.fromFile(new File(ImageUtils.createCameraFile())));
			break;
		case SelectActivity.AVATER_CODE:
			int type = data.getIntExtra("type", 0);
			// A chooser value of "0" opens the camera; any other value opens the gallery.
			if ("0".equals(data.getStringExtra("value"))) {
				doTakePhoto();
			} else {
				doSelectImageSdcard();
			}
			break;
		case NAME_CODE:
			String content = data.getStringExtra("content");
			updateGroup(content, null, null, null, null);
			break;
		case DELETE_MEMBER_CODE:
			// If the extra is missing the position falls back to -1.
			final int position = data.getIntExtra("position", -1);
			removeGroupMember(position);
			break;
		case NICKNAME_IN_GROUP:
			String nicknameInGroup = data.getStringExtra("content");
			updateGroupMember(nicknameInGroup);
			break;
		}
	}

	/**
	 * 删除群成员
	 */
	private void removeGroupMember(final int position) {
		// The position is the one from the long press, so it indexes itemList as it was then.
		GroupMember item = itemList.get(position);
		RequestingServer.removeGroupMember(this, groupId, item.getUserId(),
				new RequestingServer.AsyncHttpGetDataListener() {

					@Override
					public void onFailure(String content) {

					}

					@Override
					public void onSuccess(Object data) {
						Utiles.getToast(getApplicationContext(), getString(R.string.deleted_group_members)).show();
						System.out.println(getString(R.string.deleted_group_members) + "=" + position + "="
								+ itemList.size());
						// The entry is removed locally only after the server confirms, keeping the
						// grid in step with the server.
						itemList.remove(position);
						mAdapter.setItemList(itemList);
						sendBroadcast(new Intent(GROUP_REFRESH));
					}
				});
	}

	/**
	 * 置顶
	 */
	private void top() {
		RequestingServer.top(this, groupId, new AsyncHttpGetDataListener() {
			@Override
			public void onSuccess(Object data) {
				Utiles.getToast(getApplicationContext(), getString(R.string.has_the_top)).show();
			}

			@Override
			public void onFailure(String content) {
			}
		});
	}

	/**
	 * 列出群目录
	 */
	private void catalogListGroup() {
		RequestingServer.catalogListGroup(this, new AsyncHttpGetDataListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				catalogGroupList = (List<CatalogGroup>) data;
				showPartition();
			}

			@Override
			public void onFailure(String content) {

			}
		});
	}

	/**
	 * 显示分区
	 */
	private void showPartition() {
		// With no catalogs loaded, no picker is shown.
		if ((catalogGroupList == null) || (catalogGroupList.isEmpty())) {
			return;
		}
		// The array is built in list order, so a wheel index maps straight back to
		// catalogGroupList.
		String[] array = new String[catalogGroupList.size()];
		for (int i = 0; i < catalogGroupList.size(); i++) {
			array[i] = catalogGroupList.get(i).getName();
		}
		select(array);
	}

	/**
	 * 弹出分区选择框
	 * 
	 * @param array
	 */
	private void select(String[] array) {
		select = new Select(this, getString(R.string.partition), array);
		select.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
		select.getBtn_submit().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the catalog id and name are sent; the other fields are null and stay
				// unchanged.
				updateGroup(null, catalogGroupList.get(select.getCurrentItem()).getCatalogId(), catalogGroupList.get(
						select.getCurrentItem()).getName(), null, null);
				select.dismiss();
			}
		});
	}

	/**
	 * Runs compression off the UI thread, then uploads on the UI thread. The progress dialog stays
	 * up from onPreExecute until the upload succeeds or fails.
	 */
	private class UploadHeadImage extends AsyncTask<String, String, List<String>> {
		private MyProgressDialog mDialog = new MyProgressDialog(mContext, false);

		public UploadHeadImage() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.show();
		}

		@Override
		protected List<String> doInBackground(String... params) {
			List<String> uploadImgPath = new ArrayList<String>();
			for (String item : params) {
				// Each input is compressed with bounds 800 and 400; inputs that yield no existing
				// file are skipped.
				File file = Utiles.compress(item, 800, 400);
				if (file != null && file.exists())
					uploadImgPath.add(file.getAbsolutePath());
			}
			return uploadImgPath;
		}

		@Override
		protected void onPostExecute(List<String> imgPaths) {
			super.onPostExecute(imgPaths);
			if (imgPaths != null) {
				RequestingServer.uploadImage(GroupSettingActivity.this, imgPaths,
						new RequestingServer.AsyncHttpGetDataListener() {

							@SuppressWarnings("unchecked")
							@Override
							public void onSuccess(Object data) {
								List<String> urls = (List<String>) data;
								// An empty or null URL list changes nothing, but the dialog is
								// still dismissed below.
								if ((urls == null) || (urls.isEmpty())) {
								} else {
									// Only one image is uploaded, so the first URL becomes the
									// group's new head image.
									String headImagePath = urls.get(0);
									updateGroup(null, null, null, headImagePath, null);
								}
								mDialog.dismiss();
							}

							@Override
							public void onFailure(String content) {
								mDialog.dismiss();
							}
						});
			}
		}
	}
}
