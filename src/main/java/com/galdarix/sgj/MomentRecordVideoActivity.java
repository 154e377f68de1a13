/*
 * Records a camera video with one button that both starts and stops, and returns the file path on
 * success. mRecorder is non-null exactly while recording, and onClick, onPause and release all
 * depend on that. A failed start, an empty stop, or leaving the screen releases the camera and
 * recorder, and the last two also delete the file.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.galdarix.sgj.util.Utiles;

import java.io.File;

/**
 * 用相机录一段视频：点一次开始，再点一次结束，返回 RESULT_OK 和 video_file_path（本地文件）
 */
public class MomentRecordVideoActivity extends BaseActivity implements View.OnClickListener {

	private SurfaceView mPreview;
	private Button mRecordBtn;
	private Camera mCamera;
	private MediaRecorder mRecorder;
	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moment_record_video);
		mPreview = (SurfaceView) findViewById(R.id.record_video_sv);
		mRecordBtn = (Button) findViewById(R.id.record_video_btn);
		mRecordBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// mRecorder is set only once recording has started and is cleared in release, so it tells
		// which of the two steps this click is.
		if (mRecorder == null) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void startRecording() {
		File dir = new File(getFilesDir(), "videos");
		dir.mkdirs();
		// The file goes in the app's private videos folder and is named after the current time in
		// milliseconds, so a new recording does not overwrite an earlier one.
		mPath = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.startPreview();
			// The camera must be unlocked before MediaRecorder can use it. The recorder's setters
			// then follow its required order: sources, then format, then encoders, then output
			// file, then prepare and start.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(mPath);
			mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
			mRecorder.prepare();
			mRecorder.start();
			mRecordBtn.setText(R.string.stop_record);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, even partway through setup, releases whatever was acquired and resets
			// the button.
			release();
			Utiles.getToast(this, getString(R.string.record_video_failure)).show();
		}
	}

	private void stopRecording() {
		try {
			// Stopping finalizes the file. Only after it succeeds is the path returned.
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded yet; the file is of no use then.
			release();
			new File(mPath).delete();
			Utiles.getToast(this, getString(R.string.record_video_failure)).show();
			return;
		}
		release();
		setResult(RESULT_OK, new Intent().putExtra(SendMomentsActivity.MOMENT_VIDEO_FILE_PATH, mPath));
		finish();
	}

	private void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			// The camera is locked back from the recorder before it is released.
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
		// Resets the button label on every path, whether a success, a failure or a pause.
		mRecordBtn.setText(R.string.start_record);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is given back when the screen is left; an unfinished recording is dropped.
		if (mRecorder != null) {
			release();
			new File(mPath).delete();
		}
	}
}
