/*
 * Shows the signed-in user's profile as a list under a header image and lets the user edit it.
 * Text fields come back from ModifyInformationActivity, while sex and horoscope come from bottom
 * popups. Each edit changes the shared user object, refreshes the adapter and records the field in
 * a pending map, which the header's right button sends to the server. Avatar and cover changes
 * take a separate path: a chooser, then the camera or gallery, then a crop, a compress and an
 * upload, and then an immediate server update. pathIndex must be set before that path starts.
 */
package com.galdarix.sgj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galdarix.sgj.adapter.PersonalAdapter;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.ImageUtils;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.view.MyProgressDialog;
import com.galdarix.sgj.wheeldialog.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity's own onSuccess/onFailure handle only the header-button save; the image upload
 * passes its own listeners.
 */
public class PersonalInfoActivity extends BaseActivity implements
		View.OnClickListener, RequestingServer.AsyncHttpGetDataListener {
	/**
	 * Request codes for ModifyInformationActivity; each case in onActivityResult copies the
	 * returned "content" into one user field and one pending-map key.
	 */
	private static final int INFO_NICKNAME_REQUEST_CODE = 0;
	private static final int INFO_OCCUPATION__REQUEST_CODE = 1;
	private static final int INFO_HOROSCOPE__REQUEST_CODE = 2;

	/**
	 * The photo codes, the binding code and the literal 150 used by modifyAvatar must stay
	 * distinct, because onActivityResult tells results apart by code alone.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 3;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 4;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 5;// 结果

	private static final int BIND_PAYMENT_REQUEST = 6;// 绑定账号

	private User user;
	private String name;
	private String sex;
	/**
	 * path is the crop output file chosen in startPhotoZoom and read when the crop result arrives,
	 * after the activity has been away.
	 */
	private String path, localPath;

	private HeaderBar mHeader;
	private ListView listView;
	private PersonalAdapter adapter;
	private LinearLayout headview;
	private Select selectSex;
	RelativeLayout rlHeadView;
	public ImageView moments_cover_iv;
	private ImageView modify_cover_iv;

	private ImageLoader mImageLoader;
	/**
	 * 0 means the avatar and 1 means the cover; it decides both the crop size and which user field
	 * the uploaded URL is written to.
	 */
	private int pathIndex;
	private Select horoscopeSelector;
	public final static String ACTION = "Refresh";
	/**
	 * Pending edits keyed by server field name; a later edit to the same key replaces the earlier
	 * value, so only the last one is sent.
	 */
	private Map<String, Object> mapCacheUpdatedInfo;

	/**
	 * Refreshes the list whenever ACTION is broadcast, which this activity does after each
	 * successful save.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			System.out.println("刷新界面");
			adapter.refreshUserInfo();
		}
	};

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
		// catching it lets super.onDestroy() still run.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		init();
	}

	private void init() {
		mImageLoader = new ImageLoader(this);
		mapCacheUpdatedInfo = new HashMap<>();
		mHeader = (HeaderBar) findViewById(R.id.header);
		mHeader.setTitle(getString(R.string.personal_info));
		// Sends the whole pending map, with this activity as listener, so the result arrives in
		// onSuccess/onFailure below.
		mHeader.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RequestingServer.updateInfo(PersonalInfoActivity.this,
						mapCacheUpdatedInfo, PersonalInfoActivity.this);
			}
		});
		// Hidden until the first edit, because cacheUpdatedInfo and the result handlers call
		// setRightShow.
		mHeader.setRightHide();
		headview = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.user_info_head_view, null);
		rlHeadView = (RelativeLayout) headview.findViewById(R.id.rl_head_view);
		moments_cover_iv = (ImageView) headview
				.findViewById(R.id.moments_cover_iv);
		modify_cover_iv = (ImageView) headview
				.findViewById(R.id.modify_cover_img_iv);
		modify_cover_iv.setOnClickListener(this);
		Point dim = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(dim);
		// The header is half the screen width, for example 540 px on a 1080 px wide screen,
		// matching the 2:1 cover crop.
		int headViewHeight = dim.x * 1 / 2;
		ViewGroup.LayoutParams para;
		para = rlHeadView.getLayoutParams();
		para.height = headViewHeight;
		rlHeadView.setLayoutParams(para);
		listView = (ListView) findViewById(R.id.listView);
		// The header must be added before setAdapter on older Android versions, and it shifts
		// every row position by one.
		listView.addHeaderView(headview);
		adapter = new PersonalAdapter(this);
		listView.setAdapter(adapter);
		// The same User instance is shared with the adapter; edits change its fields and then call
		// setUser to redraw.
		user = adapter.getUser();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 - 1 skips the list header view
				switch (arg2 - 1) {
				// Row 0 is the avatar; rows 2 and 3 have no case, so tapping them does nothing.
				// For example, list position 5 becomes row 4, which opens the sex popup.
				case 0:
					pathIndex = 0;
					modifyAvatar();
					break;
				case 1:
					modifyInformation(arg2 - 1, INFO_NICKNAME_REQUEST_CODE);
					break;
				case 4:
					selectSex();
					break;
				case 5:

					modifyInformation(arg2 - 1, INFO_OCCUPATION__REQUEST_CODE);
					break;
				case 6:
					selectHoroscopes();

					break;
				case 7:
					// If either payment field is empty, the binding screen is opened for a result;
					// otherwise the Alipay screen opens with no result expected.
					if (TextUtils.isEmpty(user.withdrawalPayEmail)
							|| TextUtils.isEmpty(user.withdrawalPayName)) {
						Intent intent = new Intent(PersonalInfoActivity.this,
								BindingActivity.class);
						startActivityForResult(intent, BIND_PAYMENT_REQUEST);
					} else {
						Intent intent = new Intent(PersonalInfoActivity.this,
								AlipayActivity.class);
						startActivity(intent);
					}
					break;

				default:
					break;
				}
			}
		});
		registerReceiver(receiver, new IntentFilter(ACTION));
	}

	/**
	 * Passes the row's title and current value plus a fixed "length" extra of 10; the edited text
	 * returns as "content".
	 */
	private void modifyInformation(int position, int requestCode) {
		Intent intent = new Intent(PersonalInfoActivity.this,
				ModifyInformationActivity.class);
		intent.putExtra("title", adapter.getTitle(position));
		intent.putExtra("content", adapter.getItemValue(position));
		intent.putExtra("length", 10);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onClick(View v) {
		// The cover edit icon sets pathIndex to 1 before starting the same flow as the avatar row.
		if (v == modify_cover_iv) {
			pathIndex = 1;
			modifyAvatar();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled edit, photo or crop leaves the user and the
		// pending map unchanged.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case INFO_NICKNAME_REQUEST_CODE:
				name = data.getStringExtra("content");
				user.name = name;
				adapter.setUser(user);
				mHeader.setRightShow();
				cacheUpdatedInfo("name", user.name);
				break;
			case INFO_OCCUPATION__REQUEST_CODE:
				String occupation = data.getStringExtra("content");
				user.occupation = occupation;
				adapter.setUser(user);
				mHeader.setRightShow();
				cacheUpdatedInfo("occupation", user.occupation);
				break;
			case INFO_HOROSCOPE__REQUEST_CODE:
				String horoscope = data.getStringExtra("content");
				user.horoscope = horoscope;
				adapter.setUser(user);
				mHeader.setRightShow();
				cacheUpdatedInfo("horoscope", user.horoscope);
				break;
			// The camera result carries no data; the photo is read from the EXTRA_OUTPUT file.
			// This relies on ImageUtils.createCameraFile() yielding the same path here as in
			// doTakePhoto.
			case PHOTO_REQUEST_TAKEPHOTO:
				startPhotoZoom(Uri.fromFile(new File(ImageUtils
						.createCameraFile())));
				break;
			case PHOTO_REQUEST_GALLERY:
				if (data != null) {
					Uri selectedImage = data.getData();
					startPhotoZoom(selectedImage);
				}
				break;
			// The crop activity wrote into the file at path, which startPhotoZoom set before
			// launching it.
			case PHOTO_REQUEST_CUT:
				new UploadHeadImage().execute(path);
				break;
			case BIND_PAYMENT_REQUEST:
				// The binding screen stored the bound account; row 7 now opens the Alipay screen.
				User bound = getSavedUser();
				user.withdrawalPayEmail = bound.withdrawalPayEmail;
				user.withdrawalPayName = bound.withdrawalPayName;
				adapter.setUser(user);
				break;
			// This is the result from the chooser opened by modifyAvatar. A "value" of "0" picks
			// the camera; any other value, including null, opens the gallery.
			case 150:
				data.getIntExtra("type", 0);
				if ("0".equals(data.getStringExtra("value"))) {
					doTakePhoto();
				} else {
					doSelectImageSdcard();
				}
				break;

			default:
				break;
			}
	}

	/**
	 * 选择性别
	 */
	private void selectSex() {
		selectSex = new Select(PersonalInfoActivity.this, getString(R.string.sex),
				getResources().getStringArray(R.array.select_sex));
		// Preselects the wheel with the current sex's display text, when one is set.
		if (adapter.getUser() != null
				&& !TextUtils.isEmpty(adapter.getUser().sex))
			selectSex.setDefaultValue(Utiles.getSexText(mContext,
					adapter.getUser().sex));
		selectSex.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
		selectSex.getBtn_submit().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				User user = adapter.getUser();
				System.out.println("==================" + selectSex);
				// Item 0 stores "10" and item 1 stores "20"; any other index leaves user.sex as it
				// was but still caches it.
				if (selectSex.getCurrentItem() == 0) {
					sex = "10";
					user.sex = sex;
				} else if (selectSex.getCurrentItem() == 1) {
					sex = "20";
					user.sex = sex;
				}

				cacheUpdatedInfo("sex", user.sex);
				adapter.setUser(user);
				mHeader.setRightShow();
				selectSex.dismiss();
			}
		});

	}

	/**
	 * 选择星座
	 */

	private void selectHoroscopes() {
		horoscopeSelector = new Select(this, getString(R.string.horoscopes),
				getResources().getStringArray(R.array.horoscopes));
		if (user != null && !TextUtils.isEmpty(user.horoscope))
			horoscopeSelector.setDefaultValue(user.horoscope);
		horoscopeSelector.showAtLocation(findViewById(R.id.root),
				Gravity.BOTTOM, 0, 0);
		horoscopeSelector.getBtn_submit().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Writes straight into the shared user; the horoscope popup never goes
						// through onActivityResult.
						user.horoscope = horoscopeSelector.getSelected();
						cacheUpdatedInfo("horoscope", user.horoscope);
						adapter.setUser(user);
						mHeader.setRightShow();
						horoscopeSelector.dismiss();
					}
				});
	}

	/**
	 * Callers set pathIndex first; the chooser's reply comes back as request code 150.
	 */
	public void modifyAvatar() {
		Intent intent = new Intent(this, SelectActivity.class);
		intent.putExtra("type", 0);
		startActivityForResult(intent, 150);
	}

	// 从相册中选择
	private void doSelectImageSdcard() {
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, PHOTO_REQUEST_GALLERY);
	}

	// 拍照
	private void doTakePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(ImageUtils.createCameraFile())));
		startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
	}

	// 裁剪图片
	private void startPhotoZoom(Uri uri) {
		// The crop result is read from the EXTRA_OUTPUT file, not from the returned intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");

		// pathIndex 0 crops a square avatar (1:1, 300x300); any other value crops the cover (2:1,
		// 1000x500), matching the header's half-width height.
		if (pathIndex != 0) {
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 2);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 1000);
			intent.putExtra("outputY", 500);
		} else {
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
		}

		new File("/sdcard/a.jpg");
		// A new file is made for each crop and kept in the field so the PHOTO_REQUEST_CUT result
		// can upload it.
		path = ImageUtils.createFile();
		localPath = new StringBuilder().append(path).toString();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("scale", true);// 黑边
		intent.putExtra("scaleUpIfNeeded", true);// 黑边
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * A failed save leaves the pending map and the visible save button as they were, so the user
	 * can press it again.
	 */
	@Override
	public void onFailure(String content) {

	}

	/**
	 * After a save from the header button, the user is reloaded with getSavedUser(), the save button
	 * is hidden, and ACTION is broadcast so the receiver refreshes the adapter.
	 */
	@Override
	public void onSuccess(Object data) {
		Utiles.getToast(getApplicationContext(),
				getString(R.string.modify_success)).show();
		// Reloads the user from saved storage so the list shows the stored values rather than the
		// local copy.
		user = getSavedUser();
		path = null;
		name = null;
		sex = null;
		mHeader.setRightHide();
		adapter.setUser(user);
		sendBroadcast(new Intent(ACTION));
	}

	/**
	 * Compresses in the background, then uploads from the main thread in onPostExecute; the dialog
	 * stays up from onPreExecute until the upload listener answers.
	 */
	private class UploadHeadImage extends AsyncTask<String, String, List<String>> {
		private MyProgressDialog mDialog;

		public UploadHeadImage() {
			mDialog = new MyProgressDialog(mContext, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.show();
		}

		@Override
		protected List<String> doInBackground(String... params) {
			ArrayList<String> uploadImgPath = new ArrayList<>();
			System.out.println("上传=" + uploadImgPath);
			for (String s : params) {
				// Files that fail to compress, or whose result doesn't exist, are dropped, so the
				// list may come back empty.
				File file = Utiles.compress(s, 800, 400);
				if (file != null && file.exists())
					uploadImgPath.add(file.getAbsolutePath());
			}
			return uploadImgPath;
		}

		@Override
		protected void onPostExecute(List<String> imgPaths) {
			super.onPostExecute(imgPaths);
			final PersonalInfoActivity that = PersonalInfoActivity.this;
			if (imgPaths != null) {
				RequestingServer.uploadImage(that, imgPaths,
						new RequestingServer.AsyncHttpGetDataListener() {

							@Override
							public void onSuccess(Object data) {
								List<String> urls = (List<String>) data;
								if (urls != null && !urls.isEmpty()) {
									// Only the first returned URL is used, since exactly one
									// cropped image is uploaded.
									String headImagePath = urls.get(0);
									Map<String, Object> mapCacheUpdatedInfo = new HashMap<String, Object>();
									// pathIndex still holds the value set when the flow began,
									// which picks the cover or avatar field.
									if (pathIndex != 0) {
										user.bannerImagePath = headImagePath;
										mapCacheUpdatedInfo.put(
												"bannerImagePath",
												headImagePath);
									} else {
										user.headImagePath = headImagePath;
										mapCacheUpdatedInfo.put("headImagePath",
												headImagePath);
									}
									// Its own listener: the pending text edits and the save
									// button stay until the header save.
									RequestingServer.updateInfo(
											PersonalInfoActivity.this,
											mapCacheUpdatedInfo,
											new RequestingServer.AsyncHttpGetDataListener() {

												@Override
												public void onSuccess(Object data) {
													Utiles.getToast(getApplicationContext(),
															getString(R.string.modify_success)).show();
													sendBroadcast(new Intent(ACTION));
												}

												@Override
												public void onFailure(String content) {
												}
											});
									adapter.setUser(user);
									for (String s : urls)
										;
								}
								// The dialog is dismissed on success even when no URL came back,
								// and also in onFailure.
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

	/**
	 * Shows the save button and records the value; for example, picking a horoscope twice keeps
	 * only the second choice.
	 */
	public void cacheUpdatedInfo(String key, Object value) {
		mHeader.setRightShow();
		mapCacheUpdatedInfo.put(key, value);
	}
}
