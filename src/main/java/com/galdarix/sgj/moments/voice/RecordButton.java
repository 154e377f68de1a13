/*
 * Turns a button into a hold-to-record control over an AudioRecorder given through setAudioRecord;
 * until one is set, touches get the normal Button handling. A press calls the pressed listener,
 * starts a new clip in the cache's voice folder and, outside the send page, shows the release
 * hint. Lifting the finger stops the clip and passes its path to the record listener, or shows a
 * failure toast when nothing usable was recorded. A cancelled touch discards the clip.
 */
package com.galdarix.sgj.moments.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.galdarix.sgj.R;

import java.io.File;

/**
 * Records a voice clip while it is held: pressing starts the recorder, lifting the finger stops
 * it and hands the file to RecordListener.recordEnd; a cancelled touch throws the clip away.
 */
public class RecordButton extends Button {

	public interface RecordListener {
		void recordEnd(String filePath);
	}

	public interface OnRecordBtnPressedListener {
		void onPressed();
	}

	private AudioRecorder mAudioRecorder;
	private RecordListener mRecordListener;
	private OnRecordBtnPressedListener mPressedListener;
	/** On the send page the button keeps its own label; in the comment bar it says what to do. */
	private boolean mIsSendPage;
	/**
	 * True only from a successful start until the matching up or cancel, so a failed start never
	 * leads to stop or cancel.
	 */
	private boolean mRecording;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsSendPage(boolean isSendPage) {
		mIsSendPage = isSendPage;
		if (!isSendPage) {
			setText(R.string.record_hold_to_talk);
		}
	}

	public void setAudioRecord(AudioRecorder audioRecorder) {
		mAudioRecorder = audioRecorder;
	}

	public void setRecordListener(RecordListener listener) {
		mRecordListener = listener;
	}

	public void setOnRecordBtnPressedListener(OnRecordBtnPressedListener listener) {
		mPressedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAudioRecorder == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mPressedListener != null) {
				mPressedListener.onPressed();
			}
			// Each clip gets its own file, named by the current milliseconds.
			File dir = new File(getContext().getCacheDir(), "voice");
			dir.mkdirs();
			mRecording = mAudioRecorder.start(new File(dir, "voice_" + System.currentTimeMillis() + ".amr").getAbsolutePath());
			if (!mRecording) {
				Toast.makeText(getContext(), R.string.record_failed, Toast.LENGTH_SHORT).show();
			} else if (!mIsSendPage) {
				setText(R.string.record_release_to_end);
			}
			// Returning true on DOWN makes the later UP or CANCEL come to this view, and
			// setPressed keeps the pressed look because super is not called.
			setPressed(true);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (!mRecording) {
				return true;
			}
			mRecording = false;
			if (!mIsSendPage) {
				setText(R.string.record_hold_to_talk);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				mAudioRecorder.cancel();
				return true;
			}
			String path = mAudioRecorder.stop();
			if (path == null) {
				Toast.makeText(getContext(), R.string.record_failed, Toast.LENGTH_SHORT).show();
			} else if (mRecordListener != null) {
				mRecordListener.recordEnd(path);
			}
			return true;
		// Moves are consumed and ignored, so dragging the finger off the button does not cancel
		// the recording.
		default:
			return true;
		}
	}
}
