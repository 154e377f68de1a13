/*
 * Plays the path from the intent in a VideoView with standard media controls. On any playback
 * error it shows a toast and closes.
 */
package com.galdarix.sgj;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galdarix.sgj.util.Utiles;

/**
 * Plays the video at video_file_path: a local file when is_local_file_key is set, otherwise a
 * remote url, which goes through the caching proxy.
 */
public class MomentPlayVideoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moment_play_video);
		String path = getIntent().getStringExtra(SendMomentsActivity.MOMENT_VIDEO_FILE_PATH);
		if (!getIntent().getBooleanExtra("is_local_file_key", false)) {
			// The remote url is replaced by the proxy's url before it reaches the VideoView.
			path = SGJApplication.getProxy(this).getProxyUrl(path);
		}
		VideoView videoView = (VideoView) findViewById(R.id.moment_video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Utiles.getToast(mContext, getString(R.string.video_play_failed)).show();
				finish();
				// Returning true marks the error as handled, so VideoView does not show its own
				// error dialog.
				return true;
			}
		});
		videoView.setVideoPath(path);
		videoView.start();
	}
}
