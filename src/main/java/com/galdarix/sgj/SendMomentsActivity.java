/*
 * Builds and posts a moment made of text plus one kind of attachment: photos, a recorded video, or
 * a voice clip, with an optional location. Photos live in the static list Bimp.tempSelectBitmap,
 * which this screen, the album screen and the grid adapter all read and change; video and voice
 * are kept only as file paths in mVideoFilePath and mVoicePath. Camera, album, video recorder and
 * location picker results return through onActivityResult, and adding one kind of attachment
 * clears the others. On send, sendMoments takes the first non-empty kind in the order photos,
 * video, voice, text; media are uploaded first, then the returned URLs are posted with the text
 * and location, after which a broadcast goes out and every registered activity is finished.
 */
package com.galdarix.sgj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.RequestingServer.AsyncHttpGetDataListener;
import com.galdarix.sgj.moments.utils.Bimp;
import com.galdarix.sgj.moments.utils.ImageItem;
import com.galdarix.sgj.moments.utils.PublicWay;
import com.galdarix.sgj.moments.utils.Res;
import com.galdarix.sgj.moments.voice.AudioRecorder;
import com.galdarix.sgj.moments.voice.RecordButton;
import com.galdarix.sgj.moments.voice.RecordButton.RecordListener;
import com.galdarix.sgj.util.ImageUtils;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;
import com.galdarix.sgj.view.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from the header, buttons, thumbnail and delete icon, taps on the photo grid, and
 * the end of a voice recording through recordEnd.
 */
public class SendMomentsActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, RecordListener {

	/**
	 * Request codes for startActivityForResult; all four must differ because onActivityResult
	 * tells the results apart only by this value.
	 */
	private static final int TAKE_PICTURE = 1;
	private static final int SELECT_PICTURE = 17;

	/**
	 * The popup offers camera, album and cancel; ll_popup is the part that fades in and whose
	 * animation is cleared whenever the popup closes.
	 */
	private LinearLayout ll_popup;
	private View parentView;
	private PopupWindow pop = null;

	private HeaderBar mHeader;

	private EditText mCommentEt;

	private TextView mAddLocationTv;

	private Button mAddPhotoBtn;

	private Button mAddVideoBtn;

	private RecordButton mVoiceBtn;

	private GridView mPhotoPreviewGv;

	private ImageView mVideoThumbnailIv;

	private ImageView mivDeleteVideo;

	private MediaPlayer mMediaPlayer;

	private GridAdapter adapter;

	/**
	 * At most one of these two paths is set at a time, because each place that sets one sets the
	 * other to null.
	 */
	private String mVideoFilePath;

	private String mVoicePath;

	private final int RECORD_VIDEO_REQUEST = 1001;
	
	private final int SELECT_LOCATION_REQ = 1002;

	/**
	 * The same extra key is read from the video recorder's result and written when opening the
	 * player for a local file.
	 */
	public static final String MOMENT_VIDEO_FILE_PATH = "video_file_path";
	
	/**
	 * Enforced on the comment box by a LengthFilter, so longer input is cut off while typing
	 * rather than rejected on send.
	 */
	private final int INPUT_MAX_LENGTH = 250;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Res.init(this);
		// Registering here lets finishCurrentActvity close this screen together with the other
		// screens in the shared list.
		PublicWay.activityList.add(this);
		parentView = getLayoutInflater().inflate(R.layout.activity_send_moments, null);
		setContentView(parentView);
		// The shared photo list is emptied so picks from an earlier visit do not show up in a new
		// moment.
		Bimp.tempSelectBitmap.clear();
		
		initView();
	}

	public void initView() {

		mMediaPlayer = new MediaPlayer();

		mHeader = (HeaderBar) findViewById(R.id.header);
		mHeader.setTitle(getString(R.string.send_moments));
		mHeader.getRightBtn().setOnClickListener(this);
		mHeader.getBackBtn().setOnClickListener(this);

		mCommentEt = (EditText) findViewById(R.id.moment_comment_et);
		mCommentEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				INPUT_MAX_LENGTH) });

		mAddLocationTv = (TextView) findViewById(R.id.add_location_tv);
		mAddLocationTv.setText(R.string.add_location);
		// The tag, not the visible text, is what gets sent, so an empty tag means no location and
		// the placeholder label never reaches the server.
		mAddLocationTv.setTag("");
		mAddLocationTv.setOnClickListener(this);

		mAddPhotoBtn = (Button) findViewById(R.id.moments_photo_type_btn);
		mAddVideoBtn = (Button) findViewById(R.id.moments_video_type_btn);
		mAddPhotoBtn.setOnClickListener(this);
		mAddVideoBtn.setOnClickListener(this);

		mVoiceBtn = (RecordButton) findViewById(R.id.moments_voice_type_btn);
		mVoiceBtn.setIsSendPage(true);
		mVoiceBtn.setAudioRecord(new AudioRecorder());
		mVoiceBtn.setRecordListener(this);
		mVoiceBtn
				.setOnRecordBtnPressedListener(new RecordButton.OnRecordBtnPressedListener() {

					@Override
					public void onPressed() {
						// Hides the keyboard when recording starts so it does not cover the record
						// controls.
						Utiles.closeKeybord(mCommentEt, mContext);
					}
				});

		mPhotoPreviewGv = (GridView) findViewById(R.id.photo_preview_gv);
		mPhotoPreviewGv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		// update only posts a message, so the grid refreshes on a later pass of the main loop,
		// after setAdapter below.
		adapter.update();
		mPhotoPreviewGv.setAdapter(adapter);
		mPhotoPreviewGv.setOnItemClickListener(this);

		mVideoThumbnailIv = (ImageView) findViewById(R.id.video_thumbnail_iv);
		mVideoThumbnailIv.setOnClickListener(this);

		mivDeleteVideo = (ImageView) findViewById(R.id.iv_moments_send_video_del);
		mivDeleteVideo.setOnClickListener(this);

		pop = new PopupWindow(this);

		View view = getLayoutInflater().inflate(R.layout.item_popupwindows,
				null);

		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that, together with outside touch, tapping outside the
		// popup can dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		Button cameraBtn = (Button) view
				.findViewById(R.id.item_popupwindows_camera);
		Button albumBtn = (Button) view
				.findViewById(R.id.item_popupwindows_Photo);
		Button cancelBtn = (Button) view
				.findViewById(R.id.item_popupwindows_cancel);
		// Tapping the popup's own backdrop outside the buttons closes it like cancel.
		parent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		cameraBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				photo();
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		albumBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The album screen edits the shared photo list itself; its result is handled under
				// SELECT_PICTURE.
				Intent intent = new Intent(SendMomentsActivity.this,
						MomentsAlbumActivity.class);
				startActivityForResult(intent, SELECT_PICTURE);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}

	/**
	 * Finishes every activity in the shared list, skipping null entries, then this one; since
	 * onCreate added this activity, it may be finished twice, which has no further effect.
	 */
	private void finishCurrentActvity() {
		for (int i = 0; i < PublicWay.activityList.size(); i++) {
			if (null != PublicWay.activityList.get(i)) {
				PublicWay.activityList.get(i).finish();
			}
		}
		this.finish();
	}

	/**
	 * Returns an empty string for null input; every other call in this class passes an int
	 * resource id and so reaches the inherited getString(int) instead.
	 */
	public String getString(String s) {
		String path = null;
		if (s == null) {
			return "";
		}
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}

	@Override
	protected void onRestart() {
		// Refreshes the grid on return because the album screen may have changed the shared list
		// while this screen was stopped.
		adapter.update();
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Frees the player used for voice preview; it is not used after this.
		mMediaPlayer.release();
		super.onDestroy();
	}

	public void photo() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// No output file is given, so the result comes back under TAKE_PICTURE with only a bitmap
		// extra.
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("AAA", "onActivityResult requestCode = " + requestCode
				+ " , resultCode = " + resultCode);

		// Each branch acts only on RESULT_OK, so a cancelled camera, album, recorder or location
		// screen leaves the draft unchanged.
		switch (requestCode) {
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// Without an output file, the camera returns only a small bitmap in the "data"
				// extra. That bitmap is saved to a file because sending works from file paths. If
				// the save throws, the photo is not added.
				if (Bimp.tempSelectBitmap.size() < PublicWay.num) {
					Bitmap bm = (Bitmap) data.getExtras().get("data");
					String path = ImageUtils.getChatBackgroundFile();
					try {
						ImageUtils.saveImageToSD(mContext, path, bm, 100);
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					ImageItem takePhoto = new ImageItem();
					takePhoto.setBitmap(bm);
					takePhoto.setImagePath(path);
					Bimp.tempSelectBitmap.add(takePhoto);

					mPhotoPreviewGv.setVisibility(View.VISIBLE);
					mVideoThumbnailIv.setVisibility(View.GONE);
					mivDeleteVideo.setVisibility(View.GONE);

					// A photo replaces any recorded video or voice clip.
					mVideoFilePath = null;
					mVoicePath = null;
				} else {
					Utiles.getToast(mContext,
							getString(R.string.photo_num_limitation)).show();
				}
			}
			break;
		case SELECT_PICTURE:
			// The album screen has already changed the shared list, so only the views are switched
			// here, and the hidden video or voice clip is dropped. A cancelled album keeps them.
			if (Bimp.tempSelectBitmap.size() <= PublicWay.num
					&& resultCode == RESULT_OK) {
				
				mPhotoPreviewGv.setVisibility(View.VISIBLE);
				mVideoThumbnailIv.setVisibility(View.GONE);
				mivDeleteVideo.setVisibility(View.GONE);
				
				// Registered again so tapping a thumbnail reopens the album after the grid becomes
				// visible.
				mPhotoPreviewGv.setOnItemClickListener(this);

				mVideoFilePath = null;
				mVoicePath = null;
			}

			break;
		case RECORD_VIDEO_REQUEST:
			if (resultCode == RESULT_OK) {
				onVideoRecordFinished(data);
				// The voice path is cleared even when the recorder returned no file path, while
				// photos are kept in that case.
				mVoicePath = null;
			}
			break;
		case SELECT_LOCATION_REQ:
			if (resultCode == RESULT_OK){
				String location = data.getStringExtra("location_name");
				// A missing or empty name resets both label and tag, which removes any previously
				// chosen location.
				if (TextUtils.isEmpty(location)) {
					mAddLocationTv.setText(R.string.add_location);
					mAddLocationTv.setTag("");
				}else {
					mAddLocationTv.setText(location);
					mAddLocationTv.setTag(location);
				}
			}
			break;
		}

	}

	/**
	 * Does nothing visible when the path is empty; otherwise it drops all selected photos, shows
	 * the video thumbnail, and tags it with the video type so a tap opens the video player. The
	 * thumbnail bitmap may be null if no frame could be read.
	 */
	private void onVideoRecordFinished(Intent intent) {
		mVideoFilePath = intent.getStringExtra(MOMENT_VIDEO_FILE_PATH);
		Log.d("AAA", "onVideoRecordFinished mVideoFilePath = " + mVideoFilePath);
		if (!TextUtils.isEmpty(mVideoFilePath)) {
			File file = new File(mVideoFilePath);
			Log.e("AAA",
					"onVideoRecordFinished file.exists() = " + file.exists());

			Bimp.tempSelectBitmap.clear();
			Bitmap bmp = ImageUtils.getVideoThumbnail(mVideoFilePath);
			Log.e("AAA", "onVideoRecordFinished getVideoThumbnail = " + bmp);

			mPhotoPreviewGv.setVisibility(View.GONE);
			mVideoThumbnailIv.setVisibility(View.VISIBLE);
			mivDeleteVideo.setVisibility(View.VISIBLE);
			mVideoThumbnailIv.setTag(MomentsActivity.MOMENT_CONTENT_VIDEO_TYPE);
			mVideoThumbnailIv.setImageBitmap(bmp);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes all registered screens and still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishCurrentActvity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishCurrentActvity();
			break;
		case R.id.moments_photo_type_btn:
			// The chooser opens only below the photo limit; at the limit only the toast is shown.
			if (Bimp.tempSelectBitmap.size() < PublicWay.num) {
				ll_popup.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.fade_in));
				pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
				Utiles.closeKeybord(mCommentEt, mContext);
			} else {
				Utiles.getToast(mContext,
						getString(R.string.photo_num_limitation)).show();
			}
			break;
		case R.id.moments_video_type_btn:
			addVideoMoment();
			Utiles.closeKeybord(mCommentEt, mContext);
			break;
		case R.id.add_location_tv:
			addLocation();
			break;
		case R.id.video_thumbnail_iv:
			playVoiceOrVideo();
			break;
		case R.id.iv_moments_send_video_del:
			deleteVoiceOrVideo();
			break;
		// The header's right text button is the send action.
		case R.id.btn_right_text:
			sendMoments();
			break;
		default:
			break;
		}
	}
	
	private void addLocation(){
		Intent intent = new Intent(this, LocationSelectActivity.class);
		startActivityForResult(intent, SELECT_LOCATION_REQ);
	}

	/**
	 * Uses the thumbnail's tag, set by onVideoRecordFinished or recordEnd, to choose between
	 * opening the video player and playing the voice clip in place; an empty tag does nothing.
	 */
	private void playVoiceOrVideo() {
		String type = (String) mVideoThumbnailIv.getTag();
		if (!TextUtils.isEmpty(type)) {
			if (MomentsActivity.MOMENT_CONTENT_VIDEO_TYPE.equals(type)) {
				if (!TextUtils.isEmpty(mVideoFilePath)) {
					Intent intent = new Intent(mContext,
							MomentPlayVideoActivity.class);
					intent.putExtra("is_local_file_key",
							true);
					intent.putExtra(MOMENT_VIDEO_FILE_PATH, mVideoFilePath);
					mContext.startActivity(intent);
				}
			} else if (MomentsActivity.MOMENT_CONTENT_VOICE_TYPE.equals(type)) {
				if (!TextUtils.isEmpty(mVoicePath)) {
					try {
						// The player is stopped and reset before setDataSource because a player
						// that already holds a source cannot take a new one; prepare runs
						// synchronously on the main thread.
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(mVoicePath);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void addVideoMoment() {
		Intent intent = new Intent(mContext, MomentRecordVideoActivity.class);
		startActivityForResult(intent, RECORD_VIDEO_REQUEST);
	}

	/**
	 * Deletes the video or voice file from disk, not just the reference, stopping voice playback
	 * first. The photo grid stays hidden until a photo is taken or picked.
	 */
	private void deleteVoiceOrVideo() {
		if (mVideoFilePath != null) {
			File videoFile = new File(mVideoFilePath);
			if (videoFile.isFile()) {
				if (videoFile.exists()) {
					videoFile.delete();
				}
			}
		}

		if (mVoicePath != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}

			File voicefile = new File(mVoicePath);
			if (voicefile.isFile()) {
				if (voicefile.exists()) {
					voicefile.delete();
				}
			}
		}
		mVideoFilePath = null;
		mVoicePath = null;

		mVideoThumbnailIv.setVisibility(View.GONE);
		mivDeleteVideo.setVisibility(View.GONE);
	}

	private void sendMoments() {

		String content = mCommentEt.getText().toString();

		// Only the first matching branch runs: with photos and text, a photo moment carrying that
		// text is sent; with no photos, video, voice or text, nothing is sent.
		if (Bimp.tempSelectBitmap.size() > 0) {
			String[] imgPaths = new String[Bimp.tempSelectBitmap.size()];
			for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
				imgPaths[i] = Bimp.tempSelectBitmap.get(i).getImagePath();
			}

			new SendPhotoMoments(content).execute(imgPaths);
		} else if (!TextUtils.isEmpty(mVideoFilePath)) {
			new SendVideoOrVoiceMoment(content, mVideoFilePath,
					MomentsActivity.MOMENT_CONTENT_VIDEO_TYPE).run();
		} else if (!TextUtils.isEmpty(mVoicePath)) {
			new SendVideoOrVoiceMoment(content, mVoicePath,
					MomentsActivity.MOMENT_CONTENT_VOICE_TYPE).run();
		} else if (!TextUtils.isEmpty(content)) {
			sendTextMoment(content);
		}
	}

	private void sendTextMoment(String content) {
		// A text-only moment goes through the same call as photos, with the photo type and an
		// empty URL list.
		RequestingServer.addPhoto(mContext, MomentsActivity.MOMENT_CONTENT_PHOTO_TYPE,
				content, mAddLocationTv.getTag().toString(),
				new ArrayList<String>(), true,
				new AsyncHttpGetDataListener() {

					@Override
					public void onSuccess(Object data) {
						Utiles.getToast(mContext,
								getString(R.string.send_moments_succeed))
								.show();
						sendMomentSendSucceedBroadcast();
						finishCurrentActvity();
					}

					@Override
					public void onFailure(String content) {
						Utiles.getToast(mContext,
								getString(R.string.send_moments_failure))
								.show();
					}
				});
	}

	/**
	 * Compresses the chosen images off the main thread, uploads them, then posts the moment with
	 * the returned URLs. The progress dialog is created with the task and shown before the
	 * background work starts.
	 */
	private class SendPhotoMoments extends
			AsyncTask<String, String, List<String>> {

		private MyProgressDialog mDialog = new MyProgressDialog(mContext,
				false);

		private final String mContent;

		public SendPhotoMoments(String content) {
			mContent = content;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.show();
		}

		@Override
		protected List<String> doInBackground(String... params) {
			ArrayList<String> uploadImgPath = new ArrayList<String>();
			for (String s : params) {
				// Each image is scaled with the bounds 480 and 800; images whose compressed file
				// is missing are skipped silently, so fewer images than selected may be uploaded.
				File file = Utiles.compress(s, 480, 800);
				if (file != null && file.exists()) {
					uploadImgPath.add(file.getAbsolutePath());
				}
			}

			return uploadImgPath;
		}

		@Override
		protected void onPostExecute(List<String> imgPaths) {
			super.onPostExecute(imgPaths);

			if (imgPaths != null) {
				// Runs on the main thread after compression; the moment itself is posted only once
				// the upload reports the image URLs.
				RequestingServer.uploadImage(mContext, imgPaths,
						new AsyncHttpGetDataListener() {

							@Override
							public void onSuccess(Object data) {
								if (data != null) {
									// The upload listener is expected to deliver an ArrayList of
									// URL strings; a different type would fail here with a
									// ClassCastException.
									ArrayList<String> urls = (ArrayList<String>) data;
									sendPhoto(urls);
								}
							}

							@Override
							public void onFailure(String content) {
								mDialog.dismiss();
							}
						});
			}
		}

		private void sendPhoto(ArrayList<String> urls) {
			RequestingServer.addPhoto(mContext, MomentsActivity.MOMENT_CONTENT_PHOTO_TYPE,
					mContent, mAddLocationTv.getTag().toString(), urls, false, new AsyncHttpGetDataListener() {

						@Override
						public void onSuccess(Object data) {
							mDialog.dismiss();
							Utiles.getToast(mContext,
									getString(R.string.send_moments_succeed))
									.show();
							sendMomentSendSucceedBroadcast();
							finishCurrentActvity();
						}

						@Override
						public void onFailure(String content) {
							mDialog.dismiss();
							Utiles.getToast(mContext,
									getString(R.string.send_moments_failure))
									.show();
						}
					});
		}
	}

	/**
	 * Despite being a Runnable, it is run directly from sendMoments on the main thread, which
	 * showing the dialog requires; the network work is left to the asynchronous RequestingServer
	 * calls. It uploads one file, then posts the moment using the returned URLs.
	 */
	private class SendVideoOrVoiceMoment implements Runnable {

		private final MyProgressDialog mDialog = new MyProgressDialog(mContext,
				false);

		private final String mContent;

		private final String mResPath;

		private final String mType;
		
		private final String mUploadFileType;

		public SendVideoOrVoiceMoment(String content, String path, String type) {
			mContent = content;
			mResPath = path;
			mType = type;
			// upload file type differs from the moment type
			if (MomentsActivity.MOMENT_CONTENT_VOICE_TYPE.equals(mType)) {
				mUploadFileType = "20";
			} else {
				mUploadFileType = "30";
			}
		}

		@Override
		public void run() {
			mDialog.show();

			ArrayList<String> fileList = new ArrayList<String>();
			// The upload always carries exactly one file: the recorded video or voice clip.
			fileList.add(mResPath);

			RequestingServer.uploadFile(mContext, fileList,
					mUploadFileType,
					new AsyncHttpGetDataListener() {

						@Override
						public void onSuccess(Object data) {
							if (data != null) {
								ArrayList<String> urls = (ArrayList<String>) data;

								// The moment is posted with its own type, video or voice, and the
								// URLs from the upload.
								RequestingServer
										.addPhoto(mContext, mType, mContent, mAddLocationTv.getTag().toString(),
												urls, false,
												new AsyncHttpGetDataListener() {

													@Override
													public void onSuccess(
															Object data) {
														mDialog.dismiss();
														Utiles.getToast(
																mContext,
																getString(R.string.send_moments_succeed))
																.show();
														sendMomentSendSucceedBroadcast();
														finishCurrentActvity();
													}

													@Override
													public void onFailure(
															String content) {
														mDialog.dismiss();
														Utiles.getToast(
																mContext,
																getString(R.string.send_moments_failure))
																.show();
													}
												});
							}
						}

						@Override
						public void onFailure(String content) {
							mDialog.dismiss();
						}
					});
		}
	}

	/**
	 * Tells receivers of the moments-list action that a new moment exists, so the list can reload.
	 */
	private void sendMomentSendSucceedBroadcast() {
		Intent intent = new Intent();
		intent.setAction(MomentsActivity.MOMENTS_LIST_CHANGED_ACTION);
		sendBroadcast(intent);
	}

	/**
	 * Any thumbnail tap reopens the album, whatever the position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, MomentsAlbumActivity.class);
		startActivityForResult(intent, SELECT_PICTURE);
	}

	/**
	 * Shows the shared photo list directly, without copying it, so changes from the album or
	 * delete icons appear after update.
	 */
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private int selectedPosition = -1;
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void update() {
			loading();
		}

		public int getCount() {
			// Both branches give the list size, since the first one applies only when size equals
			// PublicWay.num; with 3 photos the grid shows 3 cells.
			return (Bimp.tempSelectBitmap.size() == PublicWay.num) ? PublicWay.num
					: Bimp.tempSelectBitmap.size();
		}

		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_published_grida,
						parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				holder.ivImgDel = (ImageView) convertView
						.findViewById(R.id.iv_moments_send_img_del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Position indexes the shared list directly, which relies on getCount matching the
			// list size.
			holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position)
					.getBitmap());
			// A new listener is set on each bind so a recycled cell deletes the photo it now
			// shows, not the one it showed before.
			holder.ivImgDel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Bimp.tempSelectBitmap.remove(position);
					update();
				}
			});
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
			public ImageView ivImgDel;
		}

		/**
		 * Created on the main thread along with the adapter, so notifyDataSetChanged runs there
		 * even when loading is called from a callback.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					adapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		public void loading() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	@Override
	public void recordEnd(String filePath) {

		mVoicePath = filePath;
		mVideoFilePath = null;

		Bimp.tempSelectBitmap.clear();
		mVideoThumbnailIv.setImageResource(R.drawable.moment_voice_btn);
		mVideoThumbnailIv.setVisibility(View.VISIBLE);
		mivDeleteVideo.setVisibility(View.VISIBLE);
		mPhotoPreviewGv.setVisibility(View.GONE);
		mVideoThumbnailIv.setTag(MomentsActivity.MOMENT_CONTENT_VOICE_TYPE);
	}
}
