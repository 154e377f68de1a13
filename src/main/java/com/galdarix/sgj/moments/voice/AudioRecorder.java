package com.galdarix.sgj.moments.voice;

import android.media.MediaRecorder;

import java.io.File;

/**
 * Records the microphone into an AMR file with MediaRecorder, one clip at a time.
 */
public class AudioRecorder {
	private MediaRecorder mRecorder;
	private String mFilePath;

	public AudioRecorder() {
	}

	/** Starts recording into the file; false when the recorder could not start. */
	boolean start(String filePath) {
		mFilePath = filePath;
		mRecorder = new MediaRecorder();
		try {
			// the clip's file exists from the press on; the recorder writes into it
			new File(filePath).createNewFile();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(filePath);
			mRecorder.prepare();
			mRecorder.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			release();
			new File(filePath).delete();
			return false;
		}
	}

	/**
	 * Stops recording. Returns the file, or null (and deletes it) when nothing was recorded:
	 * MediaRecorder fails to stop a clip that got no data.
	 */
	String stop() {
		boolean stopped = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			stopped = false;
		}
		release();
		File file = new File(mFilePath);
		if (!stopped || file.length() == 0) {
			file.delete();
			return null;
		}
		return mFilePath;
	}

	/** Stops and throws the clip away. */
	void cancel() {
		String path = stop();
		if (path != null) {
			new File(path).delete();
		}
	}

	private void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}
}
