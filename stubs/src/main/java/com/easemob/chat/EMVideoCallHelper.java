/*
 * Stand-in for the chat SDK (Easemob): the video call's media helper. Drawing the peer's picture
 * and encoding camera frames are device work, so these members have nothing to do here.
 */
package com.easemob.chat;

import android.view.SurfaceView;

public class EMVideoCallHelper {
	private static final EMVideoCallHelper INSTANCE = new EMVideoCallHelper();

	public static EMVideoCallHelper getInstance() {
		return INSTANCE;
	}

	/** Where the peer's picture is drawn; null detaches it. */
	public void setSurfaceView(SurfaceView surfaceView) {
	}

	public void setVideoBitrate(int bitrate) {
	}

	public void setRenderFlag(boolean renderFlag) {
	}

	public void onWindowResize(int width, int height, int format) {
	}

	/** The size of the camera frames handed to processPreviewData. */
	public void setResolution(int width, int height) {
	}

	/** One camera frame to send to the peer. */
	public void processPreviewData(int height, int width, byte[] data) {
	}
}
