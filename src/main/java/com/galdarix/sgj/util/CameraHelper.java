/*
 * Drives the local camera for a video call. startCapture opens the chosen side's camera at
 * 320x240, shows its preview on the given surface and tells the call helper that resolution. Each
 * preview frame reaches onPreviewFrame, which passes it to the call helper only while the start
 * flag is set, so the preview can run before any frames are sent. stopCapture clears the flag and
 * releases the camera.
 */
package com.galdarix.sgj.util;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.easemob.chat.EMVideoCallHelper;

import java.io.IOException;

/**
 * 视频通话的摄像头：本地预览，开始标志打开后把每一帧交给通话发送
 */
public class CameraHelper implements Camera.PreviewCallback {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private final EMVideoCallHelper callHelper;
	private final SurfaceHolder localSurfaceHolder;
	private Camera mCamera;
	private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private boolean startFlag;

	public CameraHelper(EMVideoCallHelper callHelper, SurfaceHolder localSurfaceHolder) {
		this.callHelper = callHelper;
		this.localSurfaceHolder = localSurfaceHolder;
	}

	/**
	 * 打开摄像头预览；switchCamera 为 true 时换到另一侧的摄像头
	 */
	public void startCapture(boolean switchCamera) {
		if (switchCamera) {
			facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
					: Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		// Any camera opened earlier is released before opening a new one, including when switching
		// sides.
		releaseCamera();
		try {
			mCamera = Camera.open(cameraId());
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(WIDTH, HEIGHT);
			mCamera.setParameters(parameters);
			mCamera.setPreviewDisplay(localSurfaceHolder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			callHelper.setResolution(WIDTH, HEIGHT);
		} catch (IOException | RuntimeException e) {
			// 没有摄像头或摄像头被占用时只是没有本地画面
			e.printStackTrace();
			// Leaves mCamera null, so a later release or restart finds no half-open camera.
			releaseCamera();
		}
	}

	/** 所选一侧的摄像头，找不到时用第一个 */
	private int cameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// When no camera faces the wanted side, camera 0 is used.
		return 0;
	}

	public void stopCapture() {
		startFlag = false;
		releaseCamera();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is removed first, so no frame is delivered for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void setStartFlag(boolean startFlag) {
		this.startFlag = startFlag;
	}

	public boolean isStarted() {
		return startFlag;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (startFlag) {
			callHelper.processPreviewData(HEIGHT, WIDTH, data);
		}
	}
}
