/*
 * Downloads a chat file attachment to its local path and opens it once the download finishes.
 * onCreate reads the message body from the intent, builds optional request headers and starts the
 * download. Progress, success and error callbacks each move their work onto the UI thread, and
 * both the success and error paths end by closing the activity.
 */
package com.galdarix.sgj;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.FileMessageBody;
import com.easemob.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载并查看普通文件
 * 
 */
public class ShowNormalFileActivity extends BaseActivity {
    private ProgressBar progressBar;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_file);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The launching intent must carry a FileMessageBody under "msgbody"; its local URL is both
        // the download target and the file opened on success.
        FileMessageBody fileMessageBody = (FileMessageBody) getIntent().getParcelableExtra("msgbody");
        // down load file
        file = new File(fileMessageBody.getLocalUrl());
		Map<String, String> maps = new HashMap<String, String>();
		// The share-secret header is sent only when the message has a non-empty secret; otherwise
		// the map stays empty.
		if (!TextUtils.isEmpty(fileMessageBody.getSecret())) {
			maps.put("share-secret", fileMessageBody.getSecret());
		}

        EMChatManager.getInstance().downloadFile(fileMessageBody.getRemoteUrl(), fileMessageBody.getLocalUrl(), maps, new EMCallBack() {
        	
            @Override
            public void onSuccess() {
                // runOnUiThread is used so that opening the file and finish() happen on the main
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        FileUtils.openFile(file, ShowNormalFileActivity.this);
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(final int progress, String status) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Each progress value from the download callback is applied to the bar as
                        // it arrives.
                        progressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onError(int code, final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure any file left at the local path is deleted, so no partial
                        // download remains to be opened later.
                        if (file != null && file.exists() && file.isFile())
                            file.delete();
                        String st1 = getResources().getString(R.string.Failed_to_download_file);
                        // The localized failure text and the SDK's message are joined with no
                        // separator.
                        Toast.makeText(ShowNormalFileActivity.this, st1 + message, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

}
